/*
 * Keeps one lazily created Volley RequestQueue, with a disk cache under the app's cache directory
 * and an HttpURLConnection network, behind get, getArray, post, put and patch calls. Each call
 * prefixes its path with the base URL that the latest getInstance set, so that base is shared by
 * all callers. Form calls go through formRequest, which replaces Volley's JSON body with a form
 * body.
 */
package net.telrerio.android.net;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

/**
 * One Volley queue for the app. Paths are relative to base_url; answers come back on the main
 * thread. A Map body is sent as a form, a JSONObject body as JSON.
 */
public class VolleyHelper {

    /**
     * Created on the first getInstance; later calls reuse it.
     */
    private static VolleyHelper mInstance;
    private final RequestQueue requestQueue;
    private String baseUrl;

    private VolleyHelper(Context context) {
        requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        // Without start, no dispatcher threads run, and added requests would wait forever.
        requestQueue.start();
    }

    public static synchronized VolleyHelper getInstance(Context context, String baseUrl) {
        if (mInstance == null) {
            mInstance = new VolleyHelper(context);
        }
        // Set on every call, so the last caller's base applies to every later request. Requests
        // already added keep the URL they were built with.
        mInstance.baseUrl = baseUrl;
        return mInstance;
    }

    public void get(String path, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The cast selects the JSONObject constructor, and the null body means the GET sends no
        // body.
        requestQueue.add(new JsonObjectRequest(Request.Method.GET, baseUrl + path, (JSONObject) null, listener, errorListener));
    }

    public void getArray(String path, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        requestQueue.add(new JsonArrayRequest(baseUrl + path, listener, errorListener));
    }

    public void post(String path, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        requestQueue.add(new JsonObjectRequest(Request.Method.POST, baseUrl + path, body, listener, errorListener));
    }

    public void post(String path, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        requestQueue.add(formRequest(Request.Method.POST, path, params, listener, errorListener));
    }

    public void put(String path, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        requestQueue.add(formRequest(Request.Method.PUT, path, params, listener, errorListener));
    }

    /**
     * Sent as a POST that names PATCH in X-HTTP-Method-Override, since not every HttpURLConnection
     * can send PATCH.
     */
    public void patch(String path, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        requestQueue.add(new JsonObjectRequest(Request.Method.POST, baseUrl + path, (JSONObject) null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                // This one header is all the request's getHeaders supplies.
                return Collections.singletonMap("X-HTTP-Method-Override", "PATCH");
            }
        });
    }

    private Request<JSONObject> formRequest(int method, String path, final Map<String, String> params,
                                            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null JSON body, plus the getBody and getBodyContentType overrides, sends a form while
        // still parsing the answer as a JSONObject.
        return new JsonObjectRequest(method, baseUrl + path, (JSONObject) null, listener, errorListener) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            public byte[] getBody() {
                // A null map sends an empty body instead of failing.
                if (params == null) {
                    return new byte[0];
                }
                StringBuilder body = new StringBuilder();
                try {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        // Pairs follow the map's iteration order, joined by '&'. For example,
                        // {a=1, b="x y"} becomes a=1&b=x+y.
                        if (body.length() > 0) {
                            body.append('&');
                        }
                        // A null value is sent as an empty string, giving "key=".
                        String value = entry.getValue() == null ? "" : entry.getValue();
                        body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(value, "UTF-8"));
                    }
                    return body.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this branch is not expected to
                    // run.
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
