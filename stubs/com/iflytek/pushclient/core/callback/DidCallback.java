package com.iflytek.pushclient.core.callback;

/**
 * Stand-in for the vendor push client's missing DidCallback: the outcome of asking the push
 * server for this phone's device id (did) and session id (sid).
 */
public interface DidCallback {
    void onGetDidSuccess(String did, String sid);

    void onGetDidFailed();
}
