/*
 * Fetches offer lists, reports offer clicks and tracks staged offers against a remote JSON API
 * through the shared VolleyHelper, then turns the replies into model objects with Gson and hands
 * them to listener interfaces. Each request reads the app key and the stored user auth token and
 * adds a Unix time in seconds. It passes these, with the HMAC request secret, to HMACHelper, which
 * builds either the signed query string or the "vkey" body field. The list and bonus-click methods
 * report to listeners held in fields, so the matching setter must be called before the request.
 * The stage methods take their listener as an argument and skip it when it is null. All requests
 * are asynchronous, so results arrive later in the Volley listeners, not as return values.
 */
package net.telrerio.android.net.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Modifier;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.R;
import net.telrerio.android.model.Offer;
import net.telrerio.android.model.OfferWallList;
import net.telrerio.android.model.StatusStage;
import net.telrerio.android.net.HMACHelper;
import net.telrerio.android.net.SHA1Helper;
import net.telrerio.android.net.VolleyHelper;
import net.telrerio.android.ui.common.ABOLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance is built from the first Context given to getInstance, and later calls ignore
 * their context argument, so every request resolves resources, preferences and the base URL
 * through that first context.
 */
public class ABOOffersManager {

    private static final String TAG = "ABOOffersManager";
    public static final int OFFERS_LIMIT = 20;

    /**
     * Paths are relative to the base_url resource given to VolleyHelper; the GET paths end in "?"
     * so the signed query text can be appended as is.
     */
    private static final String GET_OFFERS = "api/v2/offerwalls/android.json?";
    private static final String GET_POWER = "api/v2/offerwalls/power.json?";
    private static final String GET_BONUS = "api/v2/offerwalls/bonus.json?";
    private static final String POST_OFFER = "api/v2/offer_clicks.json";
    /**
     * JSON keys used in the click body that postOffer sends, and in the reply it reads.
     */
    private static final String REDIRECT_URL = "redirect_url";
    private static final String OFFER_URL = "offer_url";
    private static final String OFFER_TITLE = "offer_title";
    private static final String CREDITS = "credits";
    private static final String LIMIT = "limit";
    private static final String EX_OFFER_ID = "external_offer_id";
    private static final String OFFER_ACTIONS = "offer_required_actions";
    private static final String USER_CREDITS = "user_credits";
    private static final String SECURITY_TOKEN = "security_token";
    private static final String CONTEST = "contest";
    public static final String DEFAULT_FLAVOR_PROD = "defaultFlavor";

    /**
     * Listeners held for the list requests and the bonus click; each is shared by every request of
     * its kind until its setter replaces it, so a reply goes to whichever listener is set when it
     * arrives.
     */
    private OffersCallback offersCallback;
    private OffersPowerCallback offersPowerCallback;
    private BonusOffersCallback bonusOffersCallback;
    private PostBonusCallback postBonusCallback;
    /**
     * Stage endpoints; the stage listener is passed per call rather than read from these fields.
     */
    private static final String GET_STAGE_OFFERS = "api/v2/offerwalls/stage_offers.json?";
    private StageOffersCallback stageOffersCallback;
    private static final String GET_STAGE_STATUSES = "api/v2/offer_stages/status.json?";
    private StageOffersStatusCallback stageOffersStatusCallback;
    /**
     * Base of the PATCH path; completeStageEndpoint appends the stage id, "/", COMPLETE and "?"
     * before the signed query.
     */
    private static final String PATCH_OFFER_STAGE = "api/v2/offer_stages/";
    private static final String COMPLETE = "complete";
    private CompleteStageCallback completeStageCallback;

    /**
     * Created on first use by getInstance and kept for the life of the process.
     */
    private static ABOOffersManager mInstance = null;
    private Context mContext;

    private ABOOffersManager(Context context) {
        this.mContext = context;
    }

    /**
     * Returns the single instance, creating it only when none exists yet, so the context matters
     * only on the first call.
     */
    public static ABOOffersManager getInstance(Context context) {
        if (mInstance == null)
            mInstance = new ABOOffersManager(context);

        return mInstance;
    }

    public void setPostBonusCallback(ABOOffersManager.PostBonusCallback postBonusCallback) {
        this.postBonusCallback = postBonusCallback;
    }

    public void setOffersCallback(ABOOffersManager.OffersCallback offersCallback) {
        this.offersCallback = offersCallback;
    }

    public void setPowerOffersCallback(ABOOffersManager.OffersPowerCallback offersPowerCallback) {
        this.offersPowerCallback = offersPowerCallback;
    }

    public void setBonusOffersCallback(ABOOffersManager.BonusOffersCallback bonusOffersCallback) {
        this.bonusOffersCallback = bonusOffersCallback;
    }

    public void setCompleteStageCallback(ABOOffersManager.CompleteStageCallback completeStageCallback) {
        this.completeStageCallback = completeStageCallback;
    }

    /**
     * Fetches the main offer wall with u, a, timestamp and limit signed into the query. A parsed
     * OfferWallList goes to offersCallback, and both a parse exception and a Volley error end in
     * onOffersFailedCallback, which carries no cause.
     */
    public void getOffers(int limit) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.shared_prefs), Context.MODE_PRIVATE);
        String appKey = mContext.getResources().getString(R.string.api_key);
        // Null when no token has been stored for the user; it is still put into the params.
        String authToken = sharedPref.getString(mContext.getString(R.string.user_auth_token_key), null);
        String baseUrl = mContext.getResources().getString(R.string.base_url);

        String secretKey = mContext.getString(R.string.hmac_request_secret);
        // Integer division drops the milliseconds, for example 1700000000999 / 1000 gives
        // 1700000000, so two calls within the same second carry the same timestamp.
        long timestamp = System.currentTimeMillis() / 1000;
        Map<String, String> params = new HashMap<>();
        params.put("u", authToken);
        params.put("a", appKey);
        params.put("timestamp", String.valueOf(timestamp));
        params.put(LIMIT, String.valueOf(limit));
        // The returned text is the whole query string and goes straight after the "?" that
        // GET_OFFERS ends with.
        String hMACParamString = HMACHelper.getHMACParamString(secretKey, params);
        VolleyHelper.getInstance(mContext, baseUrl).get(GET_OFFERS + hMACParamString, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ABOLog.d(TAG, "GET OFFERS - JSON response: " + response.toString());
                try {
                    // Gson skips final, static and transient fields and maps camelCase Java fields
                    // to snake_case JSON keys, so a field named requiredActions is filled from
                    // required_actions.
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC, Modifier.TRANSIENT).setFieldNamingPolicy
                            (FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                    // Gson parses text, so the org.json object is turned back into a string first.
                    String jsonGson = response.toString();
                    OfferWallList offersGson = gson.fromJson(jsonGson, OfferWallList.class);
                    offersCallback.onOffersSuccessCallback(offersGson);

                } catch (Exception e) {
                    e.printStackTrace();
                    offersCallback.onOffersFailedCallback();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ABOLog.d(TAG, "GET OFFERS - Error..." + error.getMessage());
                offersCallback.onOffersFailedCallback();
            }
        });
    }

    /**
     * Same flow as getOffers but against the power endpoint, reporting to offersPowerCallback,
     * which setPowerOffersCallback must set first.
     */
    public void getPowerOffers(int limit) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.shared_prefs), Context.MODE_PRIVATE);
        String appKey = mContext.getResources().getString(R.string.api_key);
        String authToken = sharedPref.getString(mContext.getString(R.string.user_auth_token_key), null);
        String baseUrl = mContext.getResources().getString(R.string.base_url);

        String secretKey = mContext.getString(R.string.hmac_request_secret);
        long timestamp = System.currentTimeMillis() / 1000;
        Map<String, String> params = new HashMap<>();
        params.put("u", authToken);
        params.put("a", appKey);
        params.put("timestamp", String.valueOf(timestamp));
        params.put(LIMIT, String.valueOf(limit));
        String hMACParamString = HMACHelper.getHMACParamString(secretKey, params);
        VolleyHelper.getInstance(mContext, baseUrl).get(GET_POWER + hMACParamString, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ABOLog.d(TAG, "GET POWER - JSON response: " + response.toString());
                try {
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC, Modifier.TRANSIENT).setFieldNamingPolicy
                            (FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                    String jsonGson = response.toString();
                    OfferWallList offersGson = gson.fromJson(jsonGson, OfferWallList.class);
                    offersPowerCallback.onPowerOffersSuccessCallback(offersGson);

                } catch (Exception e) {
                    e.printStackTrace();
                    offersPowerCallback.onPowerOffersFailedCallback();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ABOLog.d(TAG, "GET POWER - Error..." + error.getMessage());
                offersPowerCallback.onPowerOffersFailedCallback();
            }
        });
    }

    /**
     * Fetches bonus offers with no limit but with a contest flag, reporting to
     * bonusOffersCallback.
     */
    public void getBonusOffers() {
        SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.shared_prefs), Context.MODE_PRIVATE);
        String appKey = mContext.getResources().getString(R.string.api_key);
        String authToken = sharedPref.getString(mContext.getString(R.string.user_auth_token_key), null);
        String baseUrl = mContext.getResources().getString(R.string.base_url);

        String secretKey = mContext.getString(R.string.hmac_request_secret);
        long timestamp = System.currentTimeMillis() / 1000;
        // Typed Object rather than String because the contest value is an Integer, which is why
        // getHMACParamObject is used here instead of getHMACParamString.
        Map<String, Object> params = new HashMap<>();
        params.put("u", authToken);
        params.put("a", appKey);
        params.put("timestamp", String.valueOf(timestamp));
        params.put(CONTEST, 1);

        String hMACParamString = HMACHelper.getHMACParamObject(secretKey, params);
        VolleyHelper.getInstance(mContext, baseUrl).get(GET_BONUS + hMACParamString, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ABOLog.d(TAG, "GET BONUS - JSON response: " + response.toString());

                try {
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC, Modifier.TRANSIENT).setFieldNamingPolicy
                            (FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                    String jsonGson = response.toString();
                    OfferWallList offersGson = gson.fromJson(jsonGson, OfferWallList.class);
                    bonusOffersCallback.onBonusOffersSuccessCallback(offersGson);

                } catch (Exception e) {
                    e.printStackTrace();
                    bonusOffersCallback.onBonusOffersFailedCallback();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ABOLog.d(TAG, "GET BONUS - Error..." + error.getMessage());
                bonusOffersCallback.onBonusOffersFailedCallback();
            }
        });
    }

    /**
     * Sends an offer click as a signed JSON POST. The body carries the offer fields plus u, a and
     * timestamp, then vkey, which is computed over all of them. A redirect URL from the reply goes
     * to postBonusCallback when bonus is true and to the postOfferCallback argument otherwise, so
     * bonus clicks need setPostBonusCallback first.
     */
    public void postOffer(Offer offer, final boolean bonus, final PostOfferCallback postOfferCallback) {
        String baseUrl = mContext.getResources().getString(R.string.base_url);

        final JSONObject postOffer = new JSONObject();
        try {
            postOffer.put(EX_OFFER_ID, offer.getId());
            postOffer.put(OFFER_URL, offer.getLink());
            // Credits travel as text, for example 150 is sent as "150".
            postOffer.put(CREDITS, String.valueOf(offer.getCredits()));
            postOffer.put(OFFER_TITLE, offer.getTitle());
            postOffer.put(OFFER_ACTIONS, offer.getRequiredActions());
            // The key is added only when the offer has a token, so the body has no security_token
            // entry otherwise.
            if (offer.getSecurityToken() != null)
                postOffer.put(SECURITY_TOKEN, offer.getSecurityToken());

            // Zero or more is sent as text, so 0 gives "0", while any negative value leaves the
            // user_credits key out.
            if (offer.getUserCredits() >= 0)
                postOffer.put(USER_CREDITS, String.valueOf(offer.getUserCredits()));

            SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.shared_prefs), Context.MODE_PRIVATE);
            String appKey = mContext.getResources().getString(R.string.api_key);
            String authToken = sharedPref.getString(mContext.getString(R.string.user_auth_token_key), null);
            long timestamp = System.currentTimeMillis() / 1000;
            String secretKey = mContext.getString(R.string.hmac_request_secret);
            postOffer.put("u", authToken);
            postOffer.put("a", appKey);
            postOffer.put("timestamp", "" + timestamp);
            // Must stay the last put: the signature is computed over the body as it stands here
            // and returned as a String, so a field added after this line would not be covered by
            // it.
            postOffer.put("vkey", HMACHelper.getHMACJSONString(secretKey, postOffer, true));

        } catch (JSONException e) {
            if (bonus) postBonusCallback.onPostOfferFailedCallback(e);
            else postOfferCallback.onPostOfferFailedCallback(e);
        }

        // No "?" on this path, because the signed data travels in the JSON body instead of the
        // query.
        VolleyHelper.getInstance(mContext, baseUrl).post(POST_OFFER, postOffer, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ABOLog.d(TAG, "JSON response: " + response.toString());
                // Stays null when the reply has no redirect_url key, and the success callback then
                // receives null.
                String redirectionURL = null;

                try {
                    // Checking has first keeps a missing key from raising JSONException.
                    if (response.has(REDIRECT_URL)) redirectionURL = response.getString(REDIRECT_URL);
                } catch (JSONException e) {
                    if (bonus) postBonusCallback.onPostOfferFailedCallback(e);
                    else postOfferCallback.onPostOfferFailedCallback(e);
                }
                if (bonus)
                    postBonusCallback.onPostOfferSuccessCallback(redirectionURL);
                else
                    postOfferCallback.onPostOfferSuccessCallback(redirectionURL);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ABOLog.d(TAG, "Error..." + error.getMessage());
                if (bonus)
                    postBonusCallback.onPostOfferFailedCallback(error);
                else
                    postOfferCallback.onPostOfferFailedCallback(error);
            }
        });
    }

    /**
     * Listener for getOffers; success gets the parsed wall, and failure gets no cause for either
     * HTTP or parse errors.
     */
    public interface OffersCallback {
        void onOffersSuccessCallback(OfferWallList offerWall);

        void onOffersFailedCallback();
    }

    /**
     * Listener for getPowerOffers, with the same success and failure split as OffersCallback.
     */
    public interface OffersPowerCallback {
        void onPowerOffersSuccessCallback(OfferWallList offerWall);

        void onPowerOffersFailedCallback();
    }

    /**
     * Listener for getBonusOffers, with the same success and failure split as OffersCallback.
     */
    public interface BonusOffersCallback {
        void onBonusOffersSuccessCallback(OfferWallList offerWall);

        void onBonusOffersFailedCallback();
    }

    /**
     * Passed on each postOffer call made with bonus false; the redirection URL may be null, and
     * the failure gets either a JSONException or a VolleyError.
     */
    public interface PostOfferCallback {
        void onPostOfferSuccessCallback(String redirectionURL);

        void onPostOfferFailedCallback(Exception e);
    }

    /**
     * Same shape as PostOfferCallback, but held in a field and used only when postOffer is called
     * with bonus true.
     */
    public interface PostBonusCallback {
        void onPostOfferSuccessCallback(String redirectionURL);

        void onPostOfferFailedCallback(Exception e);
    }

    /**
     * Builds the helper and a freshly signed u, a and timestamp query, then delegates to the
     * endpoint method, which takes both as arguments so a caller can supply its own helper or
     * query.
     */
    public void getStageOffers(ABOOffersManager.StageOffersCallback callback) {
        String baseUrl = mContext.getResources().getString(R.string.base_url);
        VolleyHelper volleyHelper = VolleyHelper.getInstance(mContext, baseUrl);
        String mGetParams = getParamsStringGetStageOffers(mContext);
        getStageOffersEndpoint(volleyHelper, mGetParams, callback);
    }


    /**
     * Parses the reply as an OfferWallList. A parse failure reports null while an HTTP failure
     * reports the VolleyError, so a null error means the body arrived but could not be read.
     */
    public void getStageOffersEndpoint(VolleyHelper volleyHelper, String mGetParams, final ABOOffersManager.StageOffersCallback callback) {
        volleyHelper.get(GET_STAGE_OFFERS + mGetParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ABOLog.d(TAG, "GET BONUS - JSON response: " + response.toString());

                        try {
                            GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC, Modifier.TRANSIENT).setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
                            Gson gson = gsonBuilder.create();
                            OfferWallList offersGson = gson.fromJson(response.toString(), OfferWallList.class);
                            if (callback != null)
                                callback.onStageOffersSuccessCallback(offersGson);
                        } catch (Exception e) {
                            if (callback != null)
                                callback.onStageOffersFailedCallback(null);

                            ABOLog.d(TAG, "GET getStageOffersEndpoint - Error GSON: " + e.getMessage());
                        }


                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ABOLog.d(TAG, "GET getStageOffersEndpoint - Error: " + error.getMessage());
                        if (callback != null)
                            callback.onStageOffersFailedCallback(error);
                    }
                }
        );
    }

    /**
     * Reuses the stage-offer query builder, so the status request is signed with the same u, a and
     * timestamp keys.
     */
    public void getStageStatuses(ABOOffersManager.StageOffersStatusCallback callback) {
        String baseUrl = mContext.getResources().getString(R.string.base_url);
        VolleyHelper volleyHelper = VolleyHelper.getInstance(mContext, baseUrl);
        String mGetParams = getParamsStringGetStageOffers(mContext);
        getStageStatusesEndpoint(volleyHelper, mGetParams, callback);
    }

    /**
     * Uses getArray because the reply is a JSON array of statuses rather than an object; the null
     * and VolleyError failure cases match getStageOffersEndpoint.
     */
    public void getStageStatusesEndpoint(VolleyHelper volleyHelper, String mGetParams, final ABOOffersManager.StageOffersStatusCallback callback) {

        volleyHelper.getArray(GET_STAGE_STATUSES + mGetParams,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        ABOLog.d(TAG, "GET StageStatuses - JSON response: " + response.toString());

                        try {

                            GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC, Modifier.TRANSIENT).setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
                            Gson gson = gsonBuilder.create();
                            StatusStage[] statusStage = gson.fromJson(response.toString(), StatusStage[].class);
                            // Arrays.asList returns a fixed-size view, so it is copied into an
                            // ArrayList that callers can add to and remove from.
                            ArrayList<StatusStage> statusStageList = new ArrayList<>(Arrays.asList(statusStage));

                            if (callback != null)
                                callback.onStageOffersStatusSuccessCallback(statusStageList);

                        } catch (Exception e) {
                            if (callback != null)
                                callback.onStageOffersStatusFailedCallback(null);

                            ABOLog.e(TAG, "GET getStageStatusesEndpoint - Error GSON: " + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ABOLog.e(TAG, "GET getStageStatusesEndpoint - Error: " + error.getMessage());
                        if (callback != null)
                            callback.onStageOffersStatusFailedCallback(error);
                    }
                }
        );
    }

    /**
     * Marks one stage complete; the signed query adds a stage signature built from the stage id,
     * so the same id must reach both the query builder and the path.
     */
    public void completeStage(String stageId, ABOOffersManager.CompleteStageCallback callback) {
        String baseUrl = mContext.getResources().getString(R.string.base_url);
        VolleyHelper volleyHelper = VolleyHelper.getInstance(mContext, baseUrl);
        String mGetParams = getParamsStringCompleteStage(mContext, stageId);
        completeStageEndpoint(volleyHelper, stageId, mGetParams, callback);
    }

    /**
     * Sends a PATCH with no body to a path such as "api/v2/offer_stages/42/complete?" plus the
     * query for stage id "42", and parses the reply as a single StatusStage.
     */
    public void completeStageEndpoint(VolleyHelper volleyHelper, String stageId, String mGetParams, final ABOOffersManager.CompleteStageCallback callback) {

        volleyHelper.patch(PATCH_OFFER_STAGE + stageId + "/" + COMPLETE + "?" + mGetParams,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ABOLog.d(TAG, "completeStageEndpoint JSON response GET: " + response.toString());

                        try {

                            GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC, Modifier.TRANSIENT).setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
                            Gson gson = gsonBuilder.create();
                            StatusStage statusStage = gson.fromJson(response.toString(), StatusStage.class);

                            if (callback != null)
                                callback.onCompleteStageSuccessCallback(statusStage);

                        } catch (Exception e) {
                            if (callback != null)
                                callback.onCompleteStageFailedCallback(null);

                            ABOLog.e(TAG, "completeStageEndpoint Error GSON:" + e.getLocalizedMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ABOLog.e(TAG, "completeStageEndpoint Error:" + error);
                        if (callback != null)
                            callback.onCompleteStageFailedCallback(error);
                    }
                }
        );
    }

    /**
     * Returns a signed query of u, a and timestamp, with a new timestamp on each call. The app key
     * is read through the manager's own context and the rest through the argument.
     */
    public String getParamsStringGetStageOffers(Context mContext) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.shared_prefs), Context.MODE_PRIVATE);
        String appKey = this.mContext.getResources().getString(R.string.api_key);
        String authToken = sharedPref.getString(mContext.getString(R.string.user_auth_token_key), null);
        String baseUrl = mContext.getResources().getString(R.string.base_url);

        String secretKey = mContext.getString(R.string.hmac_request_secret);
        long timestamp = System.currentTimeMillis() / 1000;
        Map<String, Object> params = new HashMap<>();
        params.put("u", authToken);
        params.put("a", appKey);
        params.put("timestamp", String.valueOf(timestamp));
        String hMACParamString = HMACHelper.getHMACParamObject(secretKey, params);

        return hMACParamString;
    }

    public String getParamsStringCompleteStage(Context context, String stageId) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.shared_prefs), Context.MODE_PRIVATE);
        String appKey = this.mContext.getResources().getString(R.string.api_key);
        String authToken = sharedPref.getString(mContext.getString(R.string.user_auth_token_key), null);
        String baseUrl = mContext.getResources().getString(R.string.base_url);

        String secretKey = mContext.getString(R.string.hmac_request_secret);
        long timestamp = System.currentTimeMillis() / 1000;
        String secret_key_pe = mContext.getResources().getString(R.string.secret_key_pe);

        // Stage signature: SHA1 of stage id + advertising id + stage secret
        String stageS = stageId + DroidBountyApplication.getGoogleAdId() + secret_key_pe;
        // If hashing throws, sig stays null and String.valueOf turns it into the text "null",
        // which is still signed and sent as ssig.
        String sig = null;
        try {
            sig = SHA1Helper.SHA1(stageS);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Same keys as the stage-offer query plus ssig, so the HMAC covers the stage signature
        // along with u, a and timestamp.
        Map<String, Object> params = new HashMap<>();
        params.put("ssig", String.valueOf(sig));
        params.put("a", appKey);
        params.put("timestamp", String.valueOf(timestamp));
        params.put("u", authToken);
        String hMACParamString = HMACHelper.getHMACParamObject(secretKey, params);

        return hMACParamString;
    }


    /**
     * Failure receives null when the reply could not be parsed, and the VolleyError when the
     * request itself failed.
     */
    public interface StageOffersCallback {
        void onStageOffersSuccessCallback(OfferWallList offerWall);

        void onStageOffersFailedCallback(VolleyError error);
    }

    /**
     * Success gets a mutable list of statuses; failure follows the null or VolleyError rule of
     * StageOffersCallback.
     */
    public interface StageOffersStatusCallback {
        void onStageOffersStatusSuccessCallback(ArrayList<StatusStage> statusStageList);

        void onStageOffersStatusFailedCallback(VolleyError error);
    }

    /**
     * Success gets the single updated StatusStage; failure follows the null or VolleyError rule of
     * StageOffersCallback.
     */
    public interface CompleteStageCallback {
        void onCompleteStageSuccessCallback(StatusStage statusStage);

        void onCompleteStageFailedCallback(VolleyError error);
    }
}
