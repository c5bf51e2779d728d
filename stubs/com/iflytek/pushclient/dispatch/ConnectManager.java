package com.iflytek.pushclient.dispatch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.iflytek.pushclient.core.protocol.CmdType;
import com.iflytek.pushclient.core.protocol.MessageBatch;
import com.iflytek.pushclient.core.protocol.PushCommand;
import com.iflytek.pushclient.core.protocol.PushMessage;
import com.iflytek.pushclient.util.Logger;
import com.iflytek.pushclient.util.TaskExecutor;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the vendor push client's missing ConnectManager: the long TCP connection to the
 * push server ("host:port"), in UTF-8 text lines. The client sends "CONNECT <did>" and expects
 * "OK"; then the server may send at any time "MSG <json>" (a PushMessage) or
 * "CMD <id> <command> <source>" (command ReLogin), which go to the MsgListener; the client sends
 * "PING" on each heartbeat and the server answers "PONG". When the connection drops, the
 * router tries again a little later. request() is the short exchange the other parts use: one
 * connection, one reply line per request line.
 */
public class ConnectManager {
    private static final String TAG = "ConnectManager";
    private static final int TIMEOUT = 10000;
    private final Context context;
    private final String server;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String did;
    private int heartbeatInterval;
    private MsgListener msgListener;
    private PushRouter router;
    private Socket socket;
    private Writer writer;
    private boolean connecting;

    public ConnectManager(Context context, String server) {
        this.context = context;
        this.server = server;
    }

    private static Socket open(String server) throws IOException {
        int colon = server.lastIndexOf(':');
        Socket s = new Socket();
        s.connect(new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1))), TIMEOUT);
        return s;
    }

    public static List<String> request(String server, List<String> lines) throws IOException {
        Socket s = open(server);
        try {
            s.setSoTimeout(TIMEOUT);
            Writer out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            List<String> replies = new ArrayList<String>();
            for (String line : lines) {
                out.write(line + "\n");
                out.flush();
                String reply = in.readLine();
                if (reply == null) {
                    throw new IOException("push server closed the connection");
                }
                replies.add(reply);
            }
            return replies;
        } finally {
            s.close();
        }
    }

    public static String request(String server, String line) throws IOException {
        return request(server, Collections.singletonList(line)).get(0);
    }

    public void setHeartbeatInterval(int interval) {
        this.heartbeatInterval = interval;
    }

    public void setMsgListener(MsgListener listener) {
        this.msgListener = listener;
    }

    public void setRouter(PushRouter router) {
        this.router = router;
    }

    public synchronized void setDid(String did) {
        this.did = did;
    }

    public synchronized boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    public synchronized void connect() {
        if (connecting || isConnected() || TextUtils.isEmpty(did)) {
            return;
        }
        connecting = true;
        final String connectDid = did;
        TaskExecutor.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                readLoop(connectDid);
            }
        });
    }

    public synchronized void reset() {
        did = null;
        close();
    }

    public void sendHeartbeat() {
        TaskExecutor.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (ConnectManager.this) {
                    if (writer == null) {
                        return;
                    }
                    try {
                        writer.write("PING\n");
                        writer.flush();
                    } catch (IOException e) {
                        Logger.warn(TAG, "sendHeartbeat | " + e);
                        close();
                    }
                }
            }
        });
    }

    private synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.warn(TAG, "close | " + e);
            }
        }
        socket = null;
        writer = null;
    }

    private void readLoop(String connectDid) {
        Socket s = null;
        try {
            s = open(server);
            // two missed heartbeats mean the connection is dead
            s.setSoTimeout(heartbeatInterval * 2);
            Writer out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            out.write("CONNECT " + connectDid + "\n");
            out.flush();
            String reply = in.readLine();
            if (!"OK".equals(reply)) {
                throw new IOException("connect refused: " + reply);
            }
            synchronized (this) {
                socket = s;
                writer = out;
                connecting = false;
            }
            Logger.debug(TAG, "connected to " + server + " as " + connectDid);
            String line;
            while ((line = in.readLine()) != null) {
                dispatch(line);
            }
        } catch (IOException e) {
            Logger.warn(TAG, "readLoop | " + e);
            if (msgListener != null) {
                msgListener.onMsgError(0, server, e);
            }
        } finally {
            boolean retry;
            synchronized (this) {
                connecting = false;
                if (socket == s) {
                    close();
                }
                retry = did != null;
            }
            if (s != null && !s.isClosed()) {
                try {
                    s.close();
                } catch (IOException e) {
                    Logger.warn(TAG, "readLoop | close " + e);
                }
            }
            if (retry && router != null) {
                handler.postDelayed(router, 3000L);
            }
        }
    }

    private void dispatch(String line) {
        List<PushMessage> messages = new ArrayList<PushMessage>();
        List<PushCommand> commands = new ArrayList<PushCommand>();
        try {
            if (line.startsWith("MSG ")) {
                messages.add(PushMessage.fromJson(new JSONObject(line.substring(4))));
            } else if (line.startsWith("CMD ")) {
                String[] parts = line.split(" ");
                commands.add(new PushCommand(parts[1], CmdType.valueOf(parts[2]), parts.length > 3 ? parts[3] : ""));
            } else {
                return;
            }
        } catch (Exception e) {
            Logger.warn(TAG, "dispatch | bad line: " + line);
            return;
        }
        if (msgListener != null) {
            msgListener.onMessageBatch(new MessageBatch(messages, commands));
        }
    }
}
