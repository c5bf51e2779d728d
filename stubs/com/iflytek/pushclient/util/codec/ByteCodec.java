package com.iflytek.pushclient.util.codec;

import android.util.Base64;

/**
 * Stand-in for the vendor push client's missing ByteCodec: Base64, so that serialized
 * notification builders can be kept as preference strings.
 */
public final class ByteCodec {

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] bytes) {
        return Base64.decode(bytes, Base64.DEFAULT);
    }
}
