package com.iflytek.pushclient.core.config;

import android.content.Context;

/**
 * Stand-in for the vendor push client's missing PushConfig: where the push server is (did,
 * bind and connection all on push.example, TCP port 9886), the heartbeat interval in
 * milliseconds, the client version and whether the daemon keeps the service alive.
 */
public final class PushConfig {
    private final Servers servers = new Servers();
    private final Heartbeat heartbeat = new Heartbeat();
    private final Client client = new Client();

    PushConfig() {
    }

    public static PushConfig init(Context context) {
        return ConfigManager.init(context).getConfig();
    }

    public Servers getServers() {
        return servers;
    }

    public Heartbeat getHeartbeat() {
        return heartbeat;
    }

    public Client getClient() {
        return client;
    }

    public static final class Servers {
        private static final String PUSH_SERVER = "push.example:9886";

        public String getDidServer() {
            return PUSH_SERVER;
        }

        public String getBindServer() {
            return PUSH_SERVER;
        }

        public String getConnectServer() {
            return PUSH_SERVER;
        }
    }

    public static final class Heartbeat {
        public int getInterval() {
            return 240000;
        }
    }

    public static final class Client {
        public String getVersion() {
            return "1.0";
        }

        public boolean isDaemonEnabled() {
            return true;
        }
    }
}
