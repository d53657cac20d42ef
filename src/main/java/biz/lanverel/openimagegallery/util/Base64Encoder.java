package biz.lanverel.openimagegallery.util;

import android.util.Base64;

/**
 * Base64 with the flags of android.util.Base64 (3 = NO_PADDING | NO_WRAP).
 */
public class Base64Encoder {

    public static String encode(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }

    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }

    public static byte[] decode(String input, int flags) {
        return Base64.decode(input, flags);
    }
}
