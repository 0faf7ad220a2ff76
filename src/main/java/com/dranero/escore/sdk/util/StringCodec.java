/*
 * Base64-encodes text from its UTF-8 bytes. NO_WRAP leaves out the line breaks that the default
 * flags insert every 76 characters.
 */
package com.dranero.escore.sdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class StringCodec {
    // The request encoding of the "m" field: Base64 of the UTF-8 text.
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
