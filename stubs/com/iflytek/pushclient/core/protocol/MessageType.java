package com.iflytek.pushclient.core.protocol;

/**
 * Stand-in for the vendor push client's missing MessageType: a message shown as a
 * notification, or handed to the app as it is (MESSAGE).
 */
public enum MessageType {
    NOTIFICATION, MESSAGE
}
