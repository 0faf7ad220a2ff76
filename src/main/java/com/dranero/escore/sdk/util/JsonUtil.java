/*
 * Decodes a response body as UTF-8 and parses it as one JSON object, throwing JSONException when
 * the text is not one.
 */
package com.dranero.escore.sdk.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class JsonUtil {
    public static JSONObject parse(byte[] body) throws JSONException {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }
}
