package com.iflytek.pushclient.dispatch;

/**
 * Stand-in for the vendor push client's missing HeartbeatTask: on each heartbeat, sends a PING
 * on the long connection and sets the next alarm, or connects (which sets it) when the
 * connection is down.
 */
class HeartbeatTask implements Runnable {
    private final PushSdk sdk;

    HeartbeatTask(PushSdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public void run() {
        if (sdk.connectManager.isConnected()) {
            sdk.connectManager.sendHeartbeat();
            sdk.scheduleHeartbeat();
        } else {
            sdk.connect();
        }
    }
}
