package com.iflytek.pushclient.core.protocol;

import com.google.protobuf.ByteString;

import org.json.JSONObject;

/**
 * Stand-in for the vendor push client's missing PushMessage: one message from the push server,
 * read from the JSON object of its "MSG {...}" line: msgId, appId, type (NOTIFICATION or
 * MESSAGE), content, and for notifications title, description, icon, extras, source,
 * actionType, actionParam, expireTime, builderId.
 */
public final class PushMessage {
    private String appId;
    private String msgId;
    private MessageType msgType;
    private ByteString title;
    private ByteString description;
    private String source;
    private String actionType;
    private String actionParam;
    private ByteString icon;
    private long expireTime;
    private int builderId;
    private ByteString content;
    private ByteString extras;

    private static ByteString text(JSONObject json, String key) {
        return json.has(key) ? ByteString.copyFromUtf8(json.optString(key)) : null;
    }

    public static PushMessage fromJson(JSONObject json) {
        PushMessage msg = new PushMessage();
        msg.appId = json.optString("appId");
        msg.msgId = json.optString("msgId");
        msg.msgType = "NOTIFICATION".equals(json.optString("type")) ? MessageType.NOTIFICATION : MessageType.MESSAGE;
        msg.title = text(json, "title");
        msg.description = text(json, "description");
        msg.source = json.optString("source", null);
        msg.actionType = json.optString("actionType", null);
        msg.actionParam = json.optString("actionParam", null);
        msg.icon = text(json, "icon");
        msg.expireTime = json.optLong("expireTime");
        msg.builderId = json.optInt("builderId");
        msg.content = text(json, "content");
        msg.extras = text(json, "extras");
        return msg;
    }

    public String getAppId() {
        return appId;
    }

    public String getMsgId() {
        return msgId;
    }

    public MessageType getMsgType() {
        return msgType;
    }

    public ByteString getTitle() {
        return title;
    }

    public ByteString getDescription() {
        return description;
    }

    public String getSource() {
        return source;
    }

    public String getActionType() {
        return actionType;
    }

    public String getActionParam() {
        return actionParam;
    }

    public ByteString getIcon() {
        return icon;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public int getBuilderId() {
        return builderId;
    }

    public ByteString getContent() {
        return content;
    }

    public ByteString getExtras() {
        return extras;
    }
}
