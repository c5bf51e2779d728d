package com.iflytek.pushclient.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the vendor push client's missing ActionHandler: what a clicked notification
 * asks for - start an app, open a web page, or a custom action given as an intent URI.
 */
public final class ActionHandler {

    public static void startApp(Context context, String pkgName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
        if (intent == null) {
            Logger.warn("ActionHandler", "startApp | no launcher activity in " + pkgName);
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void handleCustom(Context context, String param) {
        try {
            Intent intent = Intent.parseUri(param, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.error("ActionHandler", "handleCustom | error", e);
        }
    }
}
