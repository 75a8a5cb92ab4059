package net.telrerio.android.net;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs request parameters with the app's secret: HMAC-SHA256, in lowercase hex, over
 * "k1=v1&k2=v2..." with the keys sorted and the raw values (null is empty). The server checks the
 * signature under the name "vkey".
 */
public class HMACHelper {

    public static final String SIGNATURE_PARAM = "vkey";

    /**
     * The whole query for a path that ends in "?": every parameter, URL-encoded, then vkey.
     */
    public static String getHMACParamString(String secret, Map<String, ?> params) {
        TreeMap<String, String> sorted = canonical(params);
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue())).append('&');
        }
        return query.append(SIGNATURE_PARAM).append('=').append(sign(secret, sorted)).toString();
    }

    /**
     * The signature alone, for a body that carries it as vkey.
     */
    public static String getHMACParamString(String secret, Map<String, ?> params, boolean signatureOnly) {
        return signatureOnly ? sign(secret, canonical(params)) : getHMACParamString(secret, params);
    }

    public static String getHMACParamObject(String secret, Map<String, ?> params) {
        return getHMACParamString(secret, params);
    }

    public static String getHMACMapString(String secret, Map<String, ?> params, boolean signatureOnly) {
        return getHMACParamString(secret, params, signatureOnly);
    }

    public static String getHMACJSONString(String secret, JSONObject params, boolean signatureOnly) throws JSONException {
        Map<String, Object> map = new TreeMap<>();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, params.get(key));
        }
        return getHMACParamString(secret, map, signatureOnly);
    }

    /** Sorted keys with string values; a list (of a multi-value map) gives its first value. */
    private static TreeMap<String, String> canonical(Map<String, ?> params) {
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof List) {
                value = ((List<?>) value).isEmpty() ? null : ((List<?>) value).get(0);
            }
            if (!SIGNATURE_PARAM.equals(entry.getKey())) {
                sorted.put(entry.getKey(), value == null ? "" : String.valueOf(value));
            }
        }
        return sorted;
    }

    private static String sign(String secret, TreeMap<String, String> params) {
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (content.length() > 0) {
                content.append('&');
            }
            content.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(content.toString().getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
