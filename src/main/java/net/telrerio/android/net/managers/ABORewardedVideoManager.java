/*
 * Requests rewarded videos and video-on-demand parameters from a signed HTTP API and hands the
 * parsed results to callers through callback interfaces. Each public method first gathers the same
 * inputs: the API key, base URL and HMAC secret from resources, and the user token from shared
 * preferences. It then adds a timestamp in seconds plus request-specific values, signs the map
 * with HMACHelper and sends it through VolleyHelper. Successful responses are parsed with Gson
 * into model objects, stored on DroidBountyApplication and passed to a callback. The single
 * instance keeps the first Context and one registered VideoCallback, which postRequestVideo always
 * uses and postOnDemandVideo falls back to.
 */
package net.telrerio.android.net.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.R;
import net.telrerio.android.model.RewardedVideo;
import net.telrerio.android.model.VideoOnDemandParams;
import net.telrerio.android.net.HMACHelper;
import net.telrerio.android.net.VolleyHelper;
import net.telrerio.android.ui.common.ABOLog;

import org.json.JSONObject;

/**
 * Process-wide singleton; callers reach it only through getInstance, because the constructor is
 * private.
 */
public class ABORewardedVideoManager {

    private final static String TAG = "ABORewardedVideoManager";

    private Context mContext;

    /**
     * Created lazily by the first getInstance call and then reused, so the Context given on that
     * first call is the one every later request uses.
     */
    private static ABORewardedVideoManager mInstance;

    /**
     * Set by setVideoCallback; postRequestVideo calls it without a null check, so it must be set
     * before that request's response or error arrives.
     */
    private VideoCallback videoCallback;

    /**
     * Ends with "?" so the signed parameter string can be appended directly as the query; both
     * post methods use this endpoint and differ only in the placement value.
     */
    private final static String POST_VIDEO = "api/v2/video_intents?";

    private final static String POST_ON_DEMAND_VIDEO = "api/v2/video_on_demand?";

    private final static String GET_PARAMS = "api/v2/video_placements.json?";

    private final static String PARAM_VIDEO_PLACEMENTS = "video_placements";

    private final static String PARAM_REQUEST_PARAMS = "request_params";

    private final static String PARAM_VIDEO_ON_DEMAND = "video_on_demand";

    private final static String PARAM_REWARD = "reward";

    private final static String PARAM_PLATFORM = "platform";

    private final static String PARAM_ANDROID = "android";

    private final static String PARAM_NAME = "name";

    private final static String PARAM_PLACEMENT = "placement";

    private final static String PLACEMENT_COLLECTION_SCREEN = "collection_screen";

    /**
     * Same string as PARAM_VIDEO_ON_DEMAND, so the on-demand placement sent to the video endpoint
     * matches the name used to look up its parameters.
     */
    private final static String PLACEMENT_VIDEO_ON_DEMAND = PARAM_VIDEO_ON_DEMAND;


    private ABORewardedVideoManager(Context context) {
        this.mContext = context;
    }

    /**
     * A later call with a different Context still returns the existing instance and ignores its
     * argument.
     */
    public static ABORewardedVideoManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ABORewardedVideoManager(context);
        }

        return mInstance;
    }

    /**
     * Replaces any earlier callback, so responses to requests already in flight go to whichever
     * callback is registered when they arrive.
     */
    public void setVideoCallback(VideoCallback callback) {
        this.videoCallback = callback;
    }

    /**
     * Posts a new Request for a video with placement to the collection screen
     */
    public void postRequestVideo() {
        SharedPreferences sharedPrefs = mContext.getSharedPreferences(mContext.getString(R.string.shared_prefs), Context.MODE_PRIVATE);

        String apiKey = mContext.getResources().getString(R.string.api_key);
        // Null when no token has been saved; the value is still placed under "u" in the signed
        // parameters.
        String userID = sharedPrefs.getString(mContext.getString(R.string.user_auth_token_key), null);
        String baseUrl = mContext.getResources().getString(R.string.base_url);
        String hmacSecret = mContext.getString(R.string.hmac_request_secret);
        // Seconds, not milliseconds: for example, 1700000000123 ms becomes 1700000000.
        long epoch = System.currentTimeMillis() / 1000L;

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("a", apiKey);
        requestParams.put("timestamp", epoch + "");
        requestParams.put("u", userID);
        requestParams.put(PARAM_PLACEMENT, PLACEMENT_COLLECTION_SCREEN);

        // Sent empty; every value travels in the signed query string instead.
        JSONObject body = new JSONObject();

        // Signs the whole parameter map, including the timestamp, so the signature changes on
        // every call even for the same user and placement.
        String param = HMACHelper.getHMACParamString(hmacSecret, requestParams);

        VolleyHelper.getInstance(mContext, baseUrl)
                .post(POST_VIDEO + param, body, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ABOLog.d(TAG, "JSON response: " + JSONObjectInstrumentation.toString(response));

                        try {
                            // Skips final, transient and static fields of the model and maps
                            // camelCase field names to snake_case JSON keys, so a field named
                            // videoUrl would be filled from "video_url".
                            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                                    Modifier.FINAL,
                                    Modifier.TRANSIENT,
                                    Modifier.STATIC)
                                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                                    .create();

                            String jsonInString = JSONObjectInstrumentation.toString(response);
                            RewardedVideo reward = GsonInstrumentation.fromJson(gson, jsonInString, RewardedVideo.class);

                            // Stored globally before the callback runs, so code reacting to the
                            // callback can already read the current video from the application.
                            DroidBountyApplication.setCurrentRewardedVideo(reward);

                            // A video request was made, give the RewardedVideo a callback
                            videoCallback.onVideoRequestedSuccess(reward);

                        } catch (Exception e) {
                            // A parse failure or an exception thrown by the callback ends here and
                            // goes to the failure callback.
                            e.printStackTrace();
                            // A successful HTTP response with a body that can't be mapped is still
                            // reported as a failure, wrapped in a Volley ParseError.
                            videoCallback.onVideoRequestedFailed(new ParseError(e));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Reached for network, timeout or HTTP error status failures, before any
                        // parsing happens.
                        ABOLog.d(TAG, "Error:" + error);
                        // A video request call was made, but it failed, allow this callback
                        videoCallback.onVideoRequestedFailed(error);
                    }
                });

    }


    /**
     * Requests a video with the on-demand placement; a non-null argument takes precedence over the
     * registered callback field, and with a null argument the field must be set.
     */
    public void postOnDemandVideo(final VideoCallback videoCallback) {
        SharedPreferences sharedPrefs = mContext.getSharedPreferences(mContext.getString(R.string.shared_prefs), Context.MODE_PRIVATE);

        String apiKey = mContext.getResources().getString(R.string.api_key);
        String userID = sharedPrefs.getString(mContext.getString(R.string.user_auth_token_key), null);
        String baseUrl = mContext.getResources().getString(R.string.base_url);
        String hmacSecret = mContext.getString(R.string.hmac_request_secret);
        long epoch = System.currentTimeMillis() / 1000L;

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("a", apiKey);
        requestParams.put("timestamp", epoch + "");
        requestParams.put("u", userID);
        requestParams.put(PARAM_PLACEMENT, PLACEMENT_VIDEO_ON_DEMAND);

        JSONObject body = new JSONObject();

        String param = HMACHelper.getHMACParamString(hmacSecret, requestParams);
        VolleyHelper.getInstance(mContext, baseUrl)
                .post(POST_VIDEO + param, body, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ABOLog.d(TAG, "JSON response: " + JSONObjectInstrumentation.toString(response));
                        try {
                            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                                    Modifier.FINAL,
                                    Modifier.TRANSIENT,
                                    Modifier.STATIC)
                                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                                    .create();

                            String jsonInString = JSONObjectInstrumentation.toString(response);
                            RewardedVideo reward = GsonInstrumentation.fromJson(gson, jsonInString, RewardedVideo.class);

                            DroidBountyApplication.setCurrentRewardedVideo(reward);

                            // The choice is made when the response arrives, so with a null
                            // argument the callback registered at that moment is the one notified.
                            if (videoCallback != null) {
                                videoCallback.onVideoOnDemandRequestedSuccess(reward);
                            } else {
                                ABORewardedVideoManager.this.videoCallback.onVideoOnDemandRequestedSuccess(reward);
                            }

                        } catch (Exception e) {
                            // Any parse failure, or an exception thrown by the success callback
                            // itself, lands here and becomes an on-demand failure.
                            e.printStackTrace();
                            if (videoCallback != null) {
                                videoCallback.onVideoOnDemandRequestedFailed(new ParseError(e));
                            } else {
                                ABORewardedVideoManager.this.videoCallback.onVideoOnDemandRequestedFailed(new ParseError(e));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ABOLog.d(TAG, "Error:" + error);
                        // Same precedence as on success: the argument first, otherwise the
                        // registered field.
                        if (videoCallback != null) {
                            videoCallback.onVideoOnDemandRequestedFailed(error);
                        } else {
                            ABORewardedVideoManager.this.videoCallback.onVideoOnDemandRequestedFailed(error);
                        }
                    }
                });
    }


    /**
     * Fetches the video-on-demand placement configuration with a GET request; a null callback is
     * allowed and simply means nothing is stored or reported.
     */
    public void getVoDParams(final VideoOnDemandParamsCallback callback) {
        SharedPreferences sharedPrefs = mContext.getSharedPreferences(mContext.getString(R.string.shared_prefs), Context.MODE_PRIVATE);

        String apiKey = mContext.getResources().getString(R.string.api_key);
        String userID = sharedPrefs.getString(mContext.getString(R.string.user_auth_token_key), null);
        String baseUrl = mContext.getResources().getString(R.string.base_url);
        String hmacSecret = mContext.getString(R.string.hmac_request_secret);
        long epoch = System.currentTimeMillis() / 1000L;

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("a", apiKey);
        requestParams.put("timestamp", epoch + "");
        requestParams.put("u", userID);
        // Passed as a string because every signed parameter is a string; it asks for at most 20
        // placements.
        requestParams.put("limit", "20");
        requestParams.put(PARAM_PLATFORM, PARAM_ANDROID);
        requestParams.put(PARAM_NAME, PARAM_VIDEO_ON_DEMAND);

        String param = HMACHelper.getHMACParamString(hmacSecret, requestParams);

        VolleyHelper.getInstance(mContext, baseUrl)
                .get(GET_PARAMS + param, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ABOLog.d(TAG, "JSON response: " + JSONObjectInstrumentation.toString(response));

                        try {
                            // Uses only the first placement in the returned array; a missing key
                            // or an empty array throws a JSONException, which goes to the failure
                            // callback.
                            JSONObject requestParams = response.getJSONArray(PARAM_VIDEO_PLACEMENTS).getJSONObject(0);

                            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                                    Modifier.FINAL,
                                    Modifier.TRANSIENT,
                                    Modifier.STATIC)
                                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                                    .create();

                            String jsonString = JSONObjectInstrumentation.toString(requestParams);
                            VideoOnDemandParams videoParams = GsonInstrumentation.fromJson(gson, jsonString, VideoOnDemandParams.class);

                            // With a null callback the parsed parameters are dropped without being
                            // stored on the application, so any earlier stored value stays in
                            // place.
                            if (callback != null) {
                                DroidBountyApplication.setCurrentVideoOnDemandParams(videoParams);

                                callback.onVideoOnDemandParamsSuccessCallback(videoParams);
                            }

                        } catch (Exception e) {
                            // Covers JSON lookup errors, Gson mapping errors and exceptions from
                            // the success callback alike.
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onVideoOnDemandParamsFailedCallback(new ParseError(e));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ABOLog.d(TAG, "Error:" + error);

                        // Errors are silently ignored when no callback was given.
                        if (callback != null) {
                            callback.onVideoOnDemandParamsFailedCallback(error);
                        }
                    }
                });
    }

    /**
     * Receives results of both post methods; postRequestVideo triggers only the first pair and
     * postOnDemandVideo only the on-demand pair, so an implementer can tell the two flows apart.
     */
    public interface VideoCallback {
        void onVideoRequestedSuccess(RewardedVideo reward);

        void onVideoRequestedFailed(VolleyError error);

        void onVideoOnDemandRequestedSuccess(RewardedVideo reward);

        void onVideoOnDemandRequestedFailed(VolleyError error);
    }


    /**
     * One callback pair for getVoDParams; exactly one of the two runs per request when the
     * callback is non-null.
     */
    public interface VideoOnDemandParamsCallback {
        void onVideoOnDemandParamsSuccessCallback(VideoOnDemandParams params);

        void onVideoOnDemandParamsFailedCallback(VolleyError error);
    }
}
