package com.iflytek.pushclient.dispatch;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.pushclient.core.app.AppInfo;
import com.iflytek.pushclient.core.callback.BindCallback;
import com.iflytek.pushclient.util.Logger;
import com.iflytek.pushclient.util.PreferenceStore;
import com.iflytek.pushclient.util.TaskExecutor;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;

/**
 * Stand-in for the vendor push client's missing AppRegistry: the apps bound to the push client
 * (package -> appId and did, kept in the client's preferences as JSON). register sends
 * "BIND <did> <appId> <pkgName>", unbind "UNBIND <did> <appId> <pkgName>"; the server answers
 * "OK" or "ERR <code> <text>". A network failure is reported as code -9000.
 */
public class AppRegistry {
    private static final String KEY_APPS = "com.iflytek.pushclient.apps";
    private static AppRegistry instance;
    private final Context context;
    private String bindServer;

    private AppRegistry(Context context) {
        this.context = context;
    }

    public static synchronized AppRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new AppRegistry(context.getApplicationContext());
        }
        return instance;
    }

    public void setBindServer(String server) {
        this.bindServer = server;
    }

    private JSONObject apps() {
        String json = PreferenceStore.of(context).get(KEY_APPS);
        try {
            return TextUtils.isEmpty(json) ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private synchronized void save(String pkgName, JSONObject app) {
        JSONObject apps = apps();
        try {
            if (app == null) {
                apps.remove(pkgName);
            } else {
                apps.put(pkgName, app);
            }
        } catch (JSONException e) {
            Logger.warn("AppRegistry", "save | " + e);
        }
        PreferenceStore.of(context).putString(KEY_APPS, apps.toString());
    }

    public AppInfo getAppInfo(String pkgName) {
        JSONObject app = apps().optJSONObject(pkgName);
        return app == null ? null : new AppInfo(pkgName, app.optString("appId"), app.optString("did"));
    }

    public AppInfo findByPackage(String pkgName) {
        return getAppInfo(pkgName);
    }

    public String findPackageByAppId(String appId) {
        JSONObject apps = apps();
        Iterator keys = apps.keys();
        while (keys.hasNext()) {
            String pkgName = (String) keys.next();
            JSONObject app = apps.optJSONObject(pkgName);
            if (app != null && app.optString("appId").equals(appId)) {
                return pkgName;
            }
        }
        return null;
    }

    public boolean isBound(String pkgName, String appId) {
        AppInfo info = getAppInfo(pkgName);
        return info != null && info.getAppId().equals(appId);
    }

    public void clear() {
        PreferenceStore.of(context).putString(KEY_APPS, "");
    }

    public void register(String pkgName, String appId, String did, BindCallback callback) {
        String reply;
        try {
            reply = ConnectManager.request(bindServer, "BIND " + did + " " + appId + " " + pkgName);
        } catch (IOException e) {
            callback.onBindFailed(-9000, e.toString(), pkgName, appId);
            return;
        }
        if ("OK".equals(reply)) {
            JSONObject app = new JSONObject();
            try {
                app.put("appId", appId);
                app.put("did", did);
            } catch (JSONException e) {
                Logger.warn("AppRegistry", "register | " + e);
            }
            save(pkgName, app);
            callback.onBindSuccessWithDid(pkgName, appId, did);
            return;
        }
        String[] err = reply.split(" ", 3);
        int code;
        try {
            code = Integer.parseInt(err[1]);
        } catch (Exception e) {
            code = -1;
        }
        callback.onBindFailed(code, err.length > 2 ? err[2] : reply, pkgName, appId);
    }

    public void unbind(final String pkgName, final String appId, final BindCallback callback) {
        final AppInfo info = getAppInfo(pkgName);
        save(pkgName, null);
        TaskExecutor.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String did = info == null ? "" : info.getDid();
                    String reply = ConnectManager.request(bindServer, "UNBIND " + did + " " + appId + " " + pkgName);
                    if ("OK".equals(reply)) {
                        callback.onUnbindSuccess(pkgName, appId);
                    } else {
                        Logger.warn("AppRegistry", "unbind | refused: " + reply);
                    }
                } catch (IOException e) {
                    Logger.warn("AppRegistry", "unbind | " + e);
                }
            }
        });
    }
}
