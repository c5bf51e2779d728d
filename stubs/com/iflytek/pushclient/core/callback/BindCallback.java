package com.iflytek.pushclient.core.callback;

/**
 * Stand-in for the vendor push client's missing BindCallback: the outcome of binding an app
 * (onBindSuccessWithDid, onBindFailed) and of unbinding it (onUnbindSuccess).
 */
public interface BindCallback {
    void onBindFailed(int code, String info, String pkgName, String appId);

    void onUnbindSuccess(String pkgName, String appId);

    void onBindSuccessWithDid(String pkgName, String appId, String did);
}
