package com.iflytek.pushclient.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the vendor push client's missing TimeFormatter: a time in milliseconds as
 * "yyyy-MM-dd HH:mm:ss" for the log.
 */
public final class TimeFormatter {

    public static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }
}
