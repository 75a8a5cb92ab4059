/*
 * Talks to the events endpoint in two directions: getEvents fetches the user's events with a
 * signed GET, and postEvents sends an events string with a signed POST. Both read the API key,
 * signing secret and base URL from resources and the user token from shared preferences, and both
 * stamp the request with the current time in seconds. getEvents maps the whole JSON object into
 * EventsData and reports through the EventsCallback set with setEventsCallback. postEvents only
 * logs the server's reply or error.
 */
package net.telrerio.android.net.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import net.telrerio.android.R;
import net.telrerio.android.model.EventsData;
import net.telrerio.android.net.HMACHelper;
import net.telrerio.android.net.VolleyHelper;
import net.telrerio.android.ui.common.ABOLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ABOEventsManager {

    private static final String TAG = "ABOEventsManager";

    private static ABOEventsManager mInstance;
    private Context mContext;

    private ABOEventsManager(Context context) {
        mContext = context;
    }

    /**
     * Lazily creates one shared instance; only the context from the first call is kept.
     */
    public static ABOEventsManager getInstance(Context context) {
        if(mInstance == null)
            mInstance = new ABOEventsManager(context);

        return mInstance;
    }

    /**
     * Read when a getEvents response arrives, so it must be set by then; postEvents never uses it.
     */
    private EventsCallback eventsCallback;
    public void setEventsCallback(EventsCallback listener) {
        eventsCallback = listener;
    }

    public interface EventsCallback {
        void onEventsSuccessCallback(EventsData eventsData);
        void onEventsFailedCallback();
    }

    /**
     * Ends in "?" so the signed parameter string appended below forms the query.
     */
    private final static String GET_EVENTS = "api/v2/events.json?";

    public void getEvents() {
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.shared_prefs), Context.MODE_PRIVATE);

        String api_key = mContext.getResources().getString(R.string.api_key);
        String userAuthToken = prefs.getString(mContext.getString(R.string.user_auth_token_key), null);
        String baseUrl = mContext.getResources().getString(R.string.base_url);
        String hmac_req_secret = mContext.getString(R.string.hmac_request_secret);
        long timestamp = System.currentTimeMillis()/1000;


        Map<String, String> params = new HashMap<>();
        params.put("u", userAuthToken);
        params.put("a", api_key);
        params.put("timestamp", String.valueOf(timestamp));

        String paramString = HMACHelper.getHMACParamString(hmac_req_secret, params);

        // Uses the object variant because this endpoint answers with a single JSON object.
        VolleyHelper.getInstance(mContext, baseUrl).get(
                GET_EVENTS + paramString,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        ABOLog.d(TAG, "JSON response: " + response.toString());

                        try {
                            GsonBuilder gBuilder = new GsonBuilder();
                            // Skips final, transient and static fields, and maps snake_case keys
                            // such as "foo_bar" to camelCase fields such as fooBar.
                            gBuilder.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
                            gBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
                            Gson gson = gBuilder.create();

                            // The entire response object is mapped at once, so the EventsData
                            // field names must match the top-level keys after the naming policy is
                            // applied.
                            EventsData eventsData = gson.fromJson(response.toString(), EventsData.class);

                            eventsCallback.onEventsSuccessCallback(eventsData);

                        } catch (Exception e ) {
                            // A parsing exception is only printed; neither callback is invoked in
                            // that case.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ABOLog.d(TAG, "Error..." +error.getMessage());
                        // Transport and HTTP errors reach the listener without any detail.
                        eventsCallback.onEventsFailedCallback();
                    }
                }
        );
    }

    private final static String POST_EVENTS = "/api/v2/events?";
    private static final String EVENTS = "events";

    /**
     * The events string is stored as a plain JSON string value, so passing "[1,2]" sends the body
     * {"events":"[1,2]"} rather than a nested array.
     */
    public void postEvents(String userEvents) {
        String baseUrl = mContext.getResources().getString(R.string.base_url);
        JSONObject events = new JSONObject();

        // Stays empty if the try block throws before signing finishes, and the request below is
        // then sent with no signed query.
        String paramString = "";
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.shared_prefs), Context.MODE_PRIVATE);

            String api_key = mContext.getResources().getString(R.string.api_key);
            String userAuthToken = prefs.getString(mContext.getString(R.string.user_auth_token_key), null);
            long timestamp = System.currentTimeMillis() / 1000;

            String hmac_req_secret = mContext.getString(R.string.hmac_request_secret);

            // Uses a JSONObject instead of a map because the JSON variant of the signing helper
            // takes one; the timestamp is put in as a string.
            JSONObject params = new JSONObject();
            params.put("u", userAuthToken);
            params.put("a", api_key);
            params.put("timestamp", timestamp + "");

            // Signing here uses the JSON variant of the helper, in its query form, which is
            // appended to POST_EVENTS.
            paramString = HMACHelper.getHMACJSONString(hmac_req_secret, params, false);

            // Filled only after signing, so the events payload is not part of the signed values.
            events.put(EVENTS, userEvents);

        } catch (JSONException e) {
            e.printStackTrace();
            ABOLog.d(TAG, "Error..." + e.getMessage());
        }

        // Runs whether or not the try block succeeded, so a JSON error still sends a request,
        // possibly with an empty body.
        VolleyHelper.getInstance(mContext, baseUrl).post(
                POST_EVENTS + paramString,
                events,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The reply is only logged; callers get no notice of success or failure.
                        ABOLog.d(TAG, "JSON response: " + response.toString());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ABOLog.d(TAG, "Error..." + error.getMessage());
                    }
                }
        );
    }

}
