package com.iflytek.pushclient.core.app;

/**
 * Stand-in for the vendor push client's missing AppInfo: one app bound to the push client -
 * its package, its appId and the did it was bound with.
 */
public final class AppInfo {
    private final String packageName;
    private final String appId;
    private final String did;

    public AppInfo(String packageName, String appId, String did) {
        this.packageName = packageName;
        this.appId = appId;
        this.did = did;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppId() {
        return appId;
    }

    public String getDid() {
        return did;
    }
}
