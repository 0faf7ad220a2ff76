/*
 * Form-encodes text as UTF-8: spaces become "+" and "/" becomes "%2F".
 */
package com.dranero.escore.sdk.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UrlUtil {
    public static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
