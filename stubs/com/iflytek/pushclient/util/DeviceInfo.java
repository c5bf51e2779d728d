package com.iflytek.pushclient.util;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor push client's missing DeviceInfo: a short JSON description of the
 * phone (model, Android release, package) for the client's app-info log record.
 */
public final class DeviceInfo {

    public static String getInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            info.put("model", Build.MODEL);
            info.put("os", Build.VERSION.RELEASE);
            info.put("pkg", context.getPackageName());
        } catch (JSONException e) {
            Logger.debug("DeviceInfo", "getInfo error", e);
        }
        return info.toString();
    }
}
