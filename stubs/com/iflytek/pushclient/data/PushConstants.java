package com.iflytek.pushclient.data;

/**
 * Stand-in for the vendor push client's missing PushConstants: the tag under which the client
 * posts its notifications.
 */
public final class PushConstants {
    public static final String CATEGORY = "com.iflytek.pushclient";
}
