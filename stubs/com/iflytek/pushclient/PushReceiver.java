package com.iflytek.pushclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.iflytek.pushclient.model.CachedMessage;

/**
 * Stand-in for the vendor push client's missing receiver base: turns what the push client
 * broadcasts to the app into calls - "action.RECEIVE" method_bind / method_unbind (did, appId,
 * errorCode) into onBind / onUnbind, "action.MESSAGE" (msgId, msgContent bytes) into onMessage,
 * and "action.notification.CLICK" (msgId and the message JSON) into onNotificationClicked.
 */
public abstract class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.iflytek.pushclient.action.RECEIVE".equals(action)) {
            String method = intent.getStringExtra("method");
            String did = intent.getStringExtra("did");
            String appId = intent.getStringExtra("appId");
            int errorCode = intent.getIntExtra("errorCode", 0);
            if ("method_bind".equals(method)) {
                onBind(context, did, appId, errorCode);
            } else if ("method_unbind".equals(method)) {
                onUnbind(context, did, appId, errorCode);
            }
        } else if ("com.iflytek.pushclient.action.MESSAGE".equals(action)) {
            onMessage(context, intent.getStringExtra("msgId"), intent.getByteArrayExtra("msgContent"));
        } else if ("com.iflytek.pushclient.action.notification.CLICK".equals(action)) {
            CachedMessage msg = CachedMessage.fromJson(intent.getStringExtra("message"));
            if (msg != null) {
                onNotificationClicked(context, intent.getStringExtra("msgId"), msg.getSource(), msg.getTitle(), msg.getContent());
            }
        }
    }

    /** The app was bound (errorCode 0) or not. */
    protected abstract void onBind(Context context, String did, String appId, int errorCode);

    /** The app was unbound. */
    protected abstract void onUnbind(Context context, String did, String appId, int errorCode);

    /** A notification message was clicked. */
    protected abstract void onNotificationClicked(Context context, String msgId, String serverId, String title, String content);

    /** A message for the app itself arrived. */
    protected abstract void onMessage(Context context, String msgId, byte[] content);
}
