/*
 * Bridges broadcasts to PushService. A METHOD broadcast is forwarded with all its extras as a
 * start request. The removal, but not the replacement, of a registered app's package becomes an
 * unbind request. BIND_SYNC either rebroadcasts a bind request for this package with its stored
 * appId ("relogin"), or stores a notification builder sent in the intent
 * ("setNotificationBuilder").
 */
package com.iflytek.pushclient.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.iflytek.pushclient.dispatch.AppRegistry;
import com.iflytek.pushclient.core.app.AppInfo;
import com.iflytek.pushclient.notification.NotificationBuilder;
import com.iflytek.pushclient.notification.NotificationBuilderManager;
import com.iflytek.pushclient.util.Logger;
import com.iflytek.pushclient.util.PreferenceStore;

public class RegistrationReceiver extends BroadcastReceiver
{
    private final String tag = "RegistrationReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (context == null || intent == null) {
            return;
        }
        String action = intent.getAction();
        Logger.debug(tag, "onReceive | action = "+action);
        if ("com.iflytek.pushclient.action.METHOD".equals(action)) {
            Intent service = new Intent(context, PushService.class);
            // Only the extras are copied, not the action. PushService's action branches therefore
            // stay idle, and its "method" extra does the routing.
            service.putExtras(intent.getExtras());
            try
            {
                context.startService(service);
            } catch (Exception e)
            {
                Logger.debug(tag, "", e);
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // For a package broadcast, the package name is the scheme-specific part of the
            // package: URI.
            String packageName = intent.getData().getSchemeSpecificPart();
            boolean replacing = intent
                    .getBooleanExtra(Intent.EXTRA_REPLACING, false);
            Logger.info(tag, "onPackageRemoved | packageName: "
                    + packageName + ", replacing: " + replacing);
            // findByPackage yielding null means the removed package was never registered, so no
            // unbind is sent.
            AppInfo appInfo = AppRegistry.getInstance(
                    context.getApplicationContext()).findByPackage(packageName);
            if (!replacing && appInfo != null) {
                Intent i = new Intent();
                i.setAction("com.iflytek.pushclient.action.METHOD");
                i.putExtra("method", "method_unbind");
                i.putExtra("pkgName", appInfo.getPackageName());
                i.putExtra("appId", appInfo.getAppId());
                try {
                    // setClass makes the intent explicit to PushService. The METHOD action set
                    // above matches none of PushService's action branches, so only the
                    // "method_unbind" extra matters there.
                    i.setClass(context, PushService.class);
                    context.startService(i);
                } catch (Exception e) {
                    Logger.info(tag, "onPushAppRemoved | error", e);
                }
            }
        } else if ("com.iflytek.pushclient.action.BIND_SYNC".equals(action)) {
            String type = intent.getStringExtra("method");
            if("relogin".equals(type)) {
                String appId = "";
                // The store may not be initialised in this process yet, so it is initialised
                // lazily. With no stored value, appId is sent as an empty string.
                PreferenceStore appIdStorage = PreferenceStore.getInstance();
                if (null == appIdStorage) {
                    appIdStorage = PreferenceStore.init(context);
                }
                appId = appIdStorage.getString("appId", "");
                try {
                    Intent i = new Intent("com.iflytek.pushclient.action.METHOD");
                    i.putExtra("method", "method_bind");
                    i.putExtra("appId", appId);
                    i.putExtra("pkgName", context.getPackageName());
                    // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in apps that are still in the
                    // stopped state receive the bind request.
                    i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    // A receiver that handles METHOD, such as this class's own METHOD branch,
                    // turns this broadcast into a PushService start with method_bind.
                    context.sendBroadcast(i);
                } catch (Exception e) {
                    Logger.info(tag, "startWork", e);
                }
            } else if ("setNotificationBuilder".equals(type)) {
                onSetNotificationBuilder(context, intent);
            }
        }
    }  
    
    /**
     * Reads a serialized builder from the intent and saves it under its id. An absent id reads as
     * 0 and lands in the default slot. A null builder saves nothing, and a wrong extra type raises
     * a cast exception that is logged and dropped.
     */
    private void onSetNotificationBuilder(Context context, Intent intent)
    {
        try
        {
            NotificationBuilder builder = (NotificationBuilder) intent.getSerializableExtra("pushNotificationBuilder");
            String pkgName = intent.getStringExtra("pkgName");
            int notificationBuilderId = intent.getIntExtra("notificationBuilderId", 0);
            if (null != builder) {
                // Id 0 goes to saveDefaultBuilder, which writes the same key that saveBuilder
                // would use for id 0.
                if (notificationBuilderId == 0) {
                    NotificationBuilderManager.saveDefaultBuilder(context, builder);
                } else {
                    NotificationBuilderManager.saveBuilder(context, notificationBuilderId, builder);
                }
            }
        } catch (Exception e) {
            Logger.info(tag, "onSetNotificationBuilder error", e);
        }
    }
}
