package com.iflytek.pushclient.core.protocol;

/**
 * Stand-in for the vendor push client's missing ActionType: what clicking a notification
 * message does.
 */
public enum ActionType {
    StartApp, OpenWeb, CUSTOM
}
