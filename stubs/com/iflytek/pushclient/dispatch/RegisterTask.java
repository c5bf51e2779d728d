package com.iflytek.pushclient.dispatch;

import com.iflytek.pushclient.core.callback.BindCallback;

/**
 * Stand-in for the vendor push client's missing RegisterTask: binds one app with the known did
 * (AppRegistry.register) on a worker thread.
 */
class RegisterTask implements Runnable {
    private final AppRegistry registry;
    private final String pkgName;
    private final String appId;
    private final String did;
    private final BindCallback callback;

    RegisterTask(AppRegistry registry, String pkgName, String appId, String did, BindCallback callback) {
        this.registry = registry;
        this.pkgName = pkgName;
        this.appId = appId;
        this.did = did;
        this.callback = callback;
    }

    @Override
    public void run() {
        registry.register(pkgName, appId, did, callback);
    }
}
