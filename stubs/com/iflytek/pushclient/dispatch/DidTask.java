package com.iflytek.pushclient.dispatch;

import com.iflytek.pushclient.core.callback.DidCallback;

/**
 * Stand-in for the vendor push client's missing DidTask: asks the push server for the did
 * (DidManager.requestDid) on a worker thread and reports to the callback.
 */
class DidTask implements Runnable {
    private final PushSdk sdk;
    private final DidCallback callback;
    private final String appId;

    DidTask(PushSdk sdk, DidCallback callback, String appId) {
        this.sdk = sdk;
        this.callback = callback;
        this.appId = appId;
    }

    @Override
    public void run() {
        if (sdk.didManager.requestDid(appId)) {
            callback.onGetDidSuccess(sdk.didManager.getDid(), sdk.didManager.getSid());
        } else {
            callback.onGetDidFailed();
        }
    }
}
