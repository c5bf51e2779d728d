/*
 * Callback contract for delivery events: message-channel errors, received message batches, and
 * per-app bind and unbind results.
 */
package com.iflytek.pushclient.dispatch;

import com.iflytek.pushclient.core.protocol.MessageBatch;

public interface MsgListener
{
    void onMsgError(int errorType, String path, Exception e);
    void onMessageBatch(MessageBatch batch);
    void onAppUnbind(String packageName, String appId);
    void onAppBind(String packageName, String appId, String did, int errorCode);
}
