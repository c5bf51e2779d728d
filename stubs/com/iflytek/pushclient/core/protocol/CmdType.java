package com.iflytek.pushclient.core.protocol;

/**
 * Stand-in for the vendor push client's missing CmdType: the commands the push server can
 * send (ReLogin: forget the did and bind again).
 */
public enum CmdType {
    ReLogin
}
