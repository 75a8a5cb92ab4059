/*
 * Fetches the user's daily gift box and redeems it, and stores each result both globally and with
 * the caller. getGiftBox sends a signed GET, maps the nested "daily_gift" object into a GiftBox,
 * saves it on the application object, and records its day in shared preferences before notifying.
 * postRedeemGift sends a signed POST, maps the whole reply into a GiftBoxReward, and saves it on
 * the application object before notifying. Each method takes its own callback argument. When that
 * argument is null, it falls back to the matching instance field, so one of the two must be
 * non-null when a response arrives.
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

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.R;
import net.telrerio.android.model.GiftBox;
import net.telrerio.android.model.GiftBoxReward;
import net.telrerio.android.net.HMACHelper;
import net.telrerio.android.net.VolleyHelper;
import net.telrerio.android.ui.common.ABOLog;
import net.telrerio.android.ui.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class ABOGiftBoxManager {

    private final static String TAG = "ABOGiftBoxManager";
    /**
     * Key of the nested object inside the GET response that holds the gift box itself.
     */
    private static final String DAILY_GIFT = "daily_gift";

    private static ABOGiftBoxManager mInstance;
    private Context mContext;

    private ABOGiftBoxManager(Context context) {
        mContext = context;
    }

    /**
     * Lazily creates one shared instance, keeping only the first caller's context.
     */
    public static ABOGiftBoxManager getInstance(Context context) {
        if(mInstance == null)
            mInstance = new ABOGiftBoxManager(context);

        return mInstance;
    }

    /**
     * Fallback listener for getGiftBox, used only when that method is given a null callback.
     */
    private GetGiftBoxCallback getGiftBoxCallback;

    public interface GetGiftBoxCallback {
        void onGetGiftBoxSuccessCallback(GiftBox giftBox);
        void onGetGiftBoxFailedCallback(VolleyError error);
    }

    /**
     * Fallback listener for postRedeemGift, used only when that method is given a null callback.
     */
    private RedeemGiftBoxCallback redeemGiftBoxCallback;

    public interface RedeemGiftBoxCallback {
        void onRedeemGiftBoxSuccessCallback(GiftBoxReward giftBoxReward);
        void onRedeemGiftBoxFailedCallback(VolleyError error);
    }


    /**
     * Ends in "?" so the signed parameter string appended below forms the query.
     */
    private final static String GET_REWARDS = "api/v2/daily_rewards.json?";

    /**
     * The callback is final so that the anonymous listeners below can use it when the response
     * arrives.
     */
    public void getGiftBox(final GetGiftBoxCallback callback) {

        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.shared_prefs), Context.MODE_PRIVATE);

        String api_key = mContext.getResources().getString(R.string.api_key);
        String userAuthToken = prefs.getString(mContext.getString(R.string.user_auth_token_key), null);
        String baseUrl = mContext.getResources().getString(R.string.base_url);
        String hmac_req_secret = mContext.getString(R.string.hmac_request_secret);
        long timestamp = System.currentTimeMillis()/1000;

        Map<String, String> params = new HashMap<>();
        params.put("a", api_key);
        params.put("timestamp", timestamp + "");
        params.put("u", userAuthToken);

        // Signs the API key, timestamp and user token; the result is appended after the "?" of
        // GET_REWARDS.
        String paramString = HMACHelper.getHMACParamString(hmac_req_secret, params);

        VolleyHelper.getInstance(mContext, baseUrl).get(
                GET_REWARDS + paramString,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        ABOLog.d(TAG, "JSON response GET: " + response.toString());

                        try {
                            // get throws JSONException when "daily_gift" is absent, which the
                            // catch below handles by only printing it.
                            JSONObject daily_gift = (JSONObject) response.get(DAILY_GIFT);

                            GsonBuilder gBuilder = new GsonBuilder();
                            // Skips final, transient and static fields, and maps keys such as
                            // "foo_bar" to fields such as fooBar.
                            gBuilder.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
                            gBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
                            Gson gson = gBuilder.create();
                            GiftBox mGiftBox = gson.fromJson(daily_gift.toString(), GiftBox.class);

                            // Stored on the application object before any listener runs, so
                            // listeners and other screens can read the same gift box.
                            DroidBountyApplication.setCurrentGiftBox(mGiftBox);

                            SharedPreferences.Editor prefsEdit = mContext.getSharedPreferences(mContext.getString(R.string.shared_prefs),Context.MODE_PRIVATE).edit();
                            // Saves the gift's day number under PREF_GIFT_DAY; apply writes in the
                            // background, while the in-memory preferences reflect the change
                            // immediately.
                            prefsEdit.putInt(Constants.PREF_GIFT_DAY,mGiftBox.getDay());
                            prefsEdit.apply();

                            // A callback passed to this method takes priority over the instance
                            // field.
                            if (callback != null)
                                callback.onGetGiftBoxSuccessCallback(mGiftBox);
                            else getGiftBoxCallback.onGetGiftBoxSuccessCallback(mGiftBox);

                        } catch (JSONException e) {

                            // On a JSON error, the gift box is neither stored nor saved, and no
                            // callback fires.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ABOLog.d(TAG, "Error:" + error);
                        // The raw VolleyError is passed on, so listeners can inspect details such
                        // as the status code themselves.
                        if (callback != null)
                            callback.onGetGiftBoxFailedCallback(error);
                        else getGiftBoxCallback.onGetGiftBoxFailedCallback(error);
                    }
                }
        );
    }


    /**
     * Ends in "?" so the signed parameter string appended below forms the query.
     */
    private final static String POST_REDEEM = "api/v2/daily_rewards/redeem?";

    public void postRedeemGift(final RedeemGiftBoxCallback callback){

        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.shared_prefs), Context.MODE_PRIVATE);

        String api_key = mContext.getResources().getString(R.string.api_key);
        String userAuthToken = prefs.getString(mContext.getString(R.string.user_auth_token_key), null);
        String baseUrl = mContext.getResources().getString(R.string.base_url);
        String hmac_req_secret = mContext.getString(R.string.hmac_request_secret);
        long timestamp = System.currentTimeMillis()/1000;

        Map<String, String> params = new HashMap<>();
        params.put("a", api_key);
        params.put("timestamp", timestamp + "");
        params.put("u", userAuthToken);

        String paramString = HMACHelper.getHMACParamString(hmac_req_secret, params);

        // The same map is used both to build the signed query and as the POST body, so the body
        // carries the key, timestamp and token but not the signature.
        VolleyHelper.getInstance(mContext,baseUrl).post(POST_REDEEM + paramString, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ABOLog.d(TAG, "JSON response: " + response.toString());

                try{
                    GsonBuilder gBuilder = new GsonBuilder();
                    gBuilder.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
                    gBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
                    Gson gson = gBuilder.create();
                    // Unlike the GET, the whole response object is mapped, with no nested key.
                    GiftBoxReward mGiftBoxReward = gson.fromJson(response.toString(), GiftBoxReward.class);

                    // Saved globally before notifying, in the same way as the gift box in
                    // getGiftBox.
                    DroidBountyApplication.setCurrentGiftBoxReward(mGiftBoxReward);

                    if (callback != null)
                        callback.onRedeemGiftBoxSuccessCallback(mGiftBoxReward);
                    else
                        redeemGiftBoxCallback.onRedeemGiftBoxSuccessCallback(mGiftBoxReward);


                } catch (Exception e){
                    // Any exception is only printed; the reward is not stored and no callback
                    // fires.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ABOLog.d(TAG, "Error..." + error.getMessage());
                // The argument callback again takes priority over the redeemGiftBoxCallback field.
                if (callback != null)
                    callback.onRedeemGiftBoxFailedCallback(error);
                else
                    redeemGiftBoxCallback.onRedeemGiftBoxFailedCallback(error);
            }
        });
    }
}
