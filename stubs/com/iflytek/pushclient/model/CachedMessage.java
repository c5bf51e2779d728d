package com.iflytek.pushclient.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor push client's missing CachedMessage: a received message as the client
 * keeps it and passes it between its parts (notification SHOW, CLICK and DELETE intents) as
 * JSON text; fromJson gives null for text that is not such JSON.
 */
public final class CachedMessage {
    private String appId;
    private String msgId;
    private String msgType;
    private String title;
    private String description;
    private String source;
    private String actionType;
    private String actionParam;
    private String icon;
    private long recvTime;
    private long expireTime;
    private int builderId;
    private String content;
    private String extras;

    public static CachedMessage fromJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            CachedMessage m = new CachedMessage();
            m.appId = o.optString("appId", null);
            m.msgId = o.optString("msgId", null);
            m.msgType = o.optString("msgType", null);
            m.title = o.optString("title", null);
            m.description = o.optString("description", null);
            m.source = o.optString("source", null);
            m.actionType = o.optString("actionType", null);
            m.actionParam = o.optString("actionParam", null);
            m.icon = o.optString("icon", null);
            m.recvTime = o.optLong("recvTime");
            m.expireTime = o.optLong("expireTime");
            m.builderId = o.optInt("builderId");
            m.content = o.optString("content", null);
            m.extras = o.optString("extras", null);
            return m;
        } catch (JSONException e) {
            return null;
        }
    }

    public String toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("appId", appId);
            o.put("msgId", msgId);
            o.put("msgType", msgType);
            o.put("title", title);
            o.put("description", description);
            o.put("source", source);
            o.put("actionType", actionType);
            o.put("actionParam", actionParam);
            o.put("icon", icon);
            o.put("recvTime", recvTime);
            o.put("expireTime", expireTime);
            o.put("builderId", builderId);
            o.put("content", content);
            o.put("extras", extras);
        } catch (JSONException e) {
            // put only fails for non-finite numbers, which none of these are
        }
        return o.toString();
    }

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getMsgId() { return msgId; }
    public void setMsgId(String msgId) { this.msgId = msgId; }
    public String getMsgType() { return msgType; }
    public void setMsgType(String msgType) { this.msgType = msgType; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public void setDescription(String description) { this.description = description; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getActionType() { return actionType; }
    public void setActionType(String actionType) { this.actionType = actionType; }
    public String getActionParam() { return actionParam; }
    public void setActionParam(String actionParam) { this.actionParam = actionParam; }
    public void setIcon(String icon) { this.icon = icon; }
    public long getRecvTime() { return recvTime; }
    public void setRecvTime(long recvTime) { this.recvTime = recvTime; }
    public void setExpireTime(long expireTime) { this.expireTime = expireTime; }
    public int getBuilderId() { return builderId; }
    public void setBuilderId(int builderId) { this.builderId = builderId; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public void setExtras(String extras) { this.extras = extras; }
}
