package com.iflytek.pushclient.dispatch;

/**
 * Stand-in for the vendor push client's missing ConnectCallback: marks the side (PushSdk) that
 * owns the long connection; nothing in the client calls through it.
 */
public interface ConnectCallback {
}
