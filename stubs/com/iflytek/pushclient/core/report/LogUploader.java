package com.iflytek.pushclient.core.report;

import android.content.Context;

import com.iflytek.pushclient.core.config.PushConfig;
import com.iflytek.pushclient.dispatch.ConnectManager;
import com.iflytek.pushclient.util.Logger;
import com.iflytek.pushclient.util.TaskExecutor;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor push client's missing LogUploader: the record* calls append one JSON
 * line per event (app info, message received, notification action, error) to a file in the
 * app's files; upload sends each line to the push server as "LOG <json>" (reply "OK") and
 * empties the file when all were taken.
 */
public final class LogUploader {
    private static final String FILE = "pushclient_log";

    private static synchronized void record(Context context, JSONObject record) {
        FileWriter out = null;
        try {
            out = new FileWriter(context.getFileStreamPath(FILE), true);
            out.write(record.toString() + "\n");
        } catch (IOException e) {
            Logger.warn("LogUploader", "record | " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.warn("LogUploader", "record | close " + e);
                }
            }
        }
    }

    private static JSONObject entry(String type, Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            o.put("type", type);
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            Logger.warn("LogUploader", "entry | " + e);
        }
        return o;
    }

    public static void recordAppInfo(Context context, String did, String version, String appId, String deviceInfo) {
        record(context, entry("appinfo", "did", did, "version", version, "appId", appId, "device", deviceInfo));
    }

    public static void recordReceive(Context context, String msgId, String source, String msgType, long recvTime, String appId) {
        record(context, entry("receive", "msgId", msgId, "source", source, "msgType", msgType, "recvTime", recvTime, "appId", appId));
    }

    public static void recordAction(Context context, String msgId, String action, long recvTime, long actTime, String appId) {
        record(context, entry("action", "msgId", msgId, "action", action, "recvTime", recvTime, "actTime", actTime, "appId", appId));
    }

    public static void recordError(Context context, int code, String error, String path, long time) {
        record(context, entry("error", "code", code, "error", error, "path", path, "time", time));
    }

    public static void upload(final Context context) {
        final String server = PushConfig.init(context).getServers().getConnectServer();
        TaskExecutor.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (LogUploader.class) {
                    File file = context.getFileStreamPath(FILE);
                    if (!file.exists()) {
                        return;
                    }
                    List<String> lines = new ArrayList<String>();
                    try {
                        BufferedReader in = new BufferedReader(new FileReader(file));
                        String line;
                        while ((line = in.readLine()) != null) {
                            lines.add("LOG " + line);
                        }
                        in.close();
                        for (String reply : ConnectManager.request(server, lines)) {
                            if (!"OK".equals(reply)) {
                                Logger.warn("LogUploader", "upload | refused: " + reply);
                                return;
                            }
                        }
                        file.delete();
                    } catch (IOException e) {
                        Logger.warn("LogUploader", "upload | " + e);
                    }
                }
            }
        });
    }
}
