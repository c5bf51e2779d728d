package com.iflytek.pushclient.dispatch;

import com.iflytek.pushclient.core.callback.BindCallback;

/**
 * Stand-in for the vendor push client's missing BindTask: a bind waiting for the did; run once
 * the did is known, it binds the app with it. Two tasks for the same package and appId are
 * equal, so one is queued only once.
 */
class BindTask implements Runnable {
    private final PushSdk sdk;
    private final BindCallback callback;
    private final String pkgName;
    private final String appId;

    BindTask(PushSdk sdk, BindCallback callback, String pkgName, String appId) {
        this.sdk = sdk;
        this.callback = callback;
        this.pkgName = pkgName;
        this.appId = appId;
    }

    @Override
    public void run() {
        new RegisterTask(sdk.registry, pkgName, appId, sdk.didManager.getDid(), callback).run();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BindTask)) {
            return false;
        }
        BindTask other = (BindTask) o;
        return String.valueOf(pkgName).equals(String.valueOf(other.pkgName))
                && String.valueOf(appId).equals(String.valueOf(other.appId));
    }

    @Override
    public int hashCode() {
        return String.valueOf(pkgName).hashCode() * 31 + String.valueOf(appId).hashCode();
    }
}
