/*
 * Registers, fetches and updates the app's user record on a REST backend through VolleyHelper
 * requests. getUser sends a GET with the API key, a timestamp in seconds and the stored auth
 * token. It maps the reply with Gson into AppUserData and copies the user, banners, test groups,
 * uncollected offers and messages into DroidBountyApplication static state before notifying a
 * listener. postUser and putUser each gather device details (Android ID, Wi-Fi MAC, model, brand,
 * OS release, first Google account, advertising ID, timezone offset, app version) and send them as
 * a JSON body or a signed map. They report only to the listeners stored by setUserCallback and
 * setPutUserCallback, so those setters must run first.
 */
package net.telrerio.android.net.managers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.swrve.sdk.SwrveSDK;

import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.R;
import net.telrerio.android.model.AppUserData;
import net.telrerio.android.model.Message;
import net.telrerio.android.net.HMACHelper;
import net.telrerio.android.net.VolleyHelper;
import net.telrerio.android.ui.common.ABOLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ABOUserManager {
    private static final String TAG = "ABOUserManager";
    /**
     * Created lazily by getInstance and then reused; it keeps the Context from the first call, and
     * later calls ignore their argument.
     */
    private static ABOUserManager mInstance;
    private Context mContext;
    /**
     * Used by getUser when its own callback is null, and the only listener postUser reports to.
     */
    private UserCallback userCallback;
    /**
     * The only listener putUser reports to; set it with setPutUserCallback before calling putUser.
     */
    private PutUserCallback putUserCallback;
    private static final String POST_USER = "api/v2/users.json";
    private static final String PUT_USER = "api/v2/users/me.json";
    /**
     * Ends with '?' because getUser appends the query string returned by HMACHelper directly after
     * it.
     */
    private static final String GET_USER = "api/v2/users/me.json?";

    // Post parameters
    private static final String ANDROID_ID = "android_id";
    /**
     * These keys, with ANDROID_ID above, name the fields in the postUser JSON body and in the
     * putUser map.
     */
    private static final String MAC = "mac";
    private static final String DEVICE_NAME = "device_name";
    private static final String DEVICE = "device";
    private static final String OS_VERSION = "os_version";
    private static final String GOOGLE_ID = "google_id";
    private static final String FB_UID = "fb_uid";
    private static final String FB_TOKEN = "fb_access_token";
    private static final String SCREEN_SIZE = "screen_size";
    private static final String GOOGLE_AD_ID = "google_advertising_id";
    private static final String SRWVE_ID = "sw_id";
    private static final String TIMEZONE_OFFSET = "time_zone_offset";
    private static final String VERSION = "version";


    // Put parameters
    private static final String DEVICE_TOKEN = "device_token";
    /**
     * Used only by putUser; postUser sends the same offset string under TIMEZONE_OFFSET instead.
     */
    private static final String TIMEZONE = "ltz";



    /**
     * Receives getUser and postUser outcomes; the failed method can receive null when getUser got
     * a reply but could not map or store it.
     */
    public interface UserCallback {
        void onUserSuccessCallback(AppUserData appUserData);
        void onUserFailedCallback(VolleyError error);
    }

    public interface PutUserCallback {
        void onPutUserSuccessCallback(AppUserData appUserData);
        void onPutUserFailedCallback(VolleyError error);
    }

    private ABOUserManager(Context c) {
        mContext = c;
    }

    /**
     * Once an instance exists the argument is ignored, so every request uses the Context given on
     * the first call.
     */
    public static ABOUserManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ABOUserManager(context);
        }
        return mInstance;
    }

    public void setUserCallback(UserCallback userCallback) {
        this.userCallback = userCallback;
    }

    public void setPutUserCallback(PutUserCallback putUserCallback) {
        this.putUserCallback = putUserCallback;
    }

    /**
     * Fetches the user identified by the stored auth token; passing null for callback routes the
     * outcome to the listener set with setUserCallback.
     */
    public void getUser(final UserCallback callback) {
        ABOLog.d(TAG, "ABOUserManager getUser");

        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.shared_prefs), Context.MODE_PRIVATE);

        String apiKey = mContext.getResources().getString(R.string.api_key);
        // Null when no token has been saved; it is still put into the map under 'u'.
        String authToken = prefs.getString(mContext.getString(R.string.user_auth_token_key), null);
        String baseUrl = mContext.getResources().getString(R.string.base_url);
        String secretKey = mContext.getString(R.string.hmac_request_secret);

        // Unix time in whole seconds, so for example 12,345 ms becomes 12.
        long apiTimestamp = System.currentTimeMillis() / 1000;
        Map params = new HashMap();
        params.put("a", apiKey);
        params.put("timestamp", "" + apiTimestamp);
        params.put("u", authToken);

        // Builds the query string from the params and the secret; it is appended after the
        // trailing '?' of GET_USER.
        String paramsString = HMACHelper.getHMACParamString(secretKey, params);

        VolleyHelper.getInstance(mContext, baseUrl).get(GET_USER + paramsString, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ABOLog.d(TAG, "JSON response: " + response.toString());
                        try {

                            // Skips final, transient and static fields, and maps snake_case JSON
                            // keys to camelCase fields, so a key like active_test_groups fills a
                            // field named activeTestGroups.
                            GsonBuilder gsonBuilder = new GsonBuilder()
                                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
                            Gson gson = gsonBuilder.create();

                            AppUserData appUserData = gson.fromJson(response.toString(), AppUserData.class);

                            // A response without a user object throws here, before any state is
                            // written, and is reported through the failure path below.
                            DroidBountyApplication.setOfferTypes(appUserData.getUser().getTabPositions());
                            // These setters run in order, so an exception thrown by a later one
                            // leaves the earlier ones already applied.
                            DroidBountyApplication.setBanners(appUserData.getBanners());
                            DroidBountyApplication.setAppUser(appUserData.getUser());
                            DroidBountyApplication.setActiveTestGroups(appUserData.getActiveTestGroups());
                            DroidBountyApplication.setUncollectedOffers(appUserData.getUncollectedOffers());


                            // Messages are mapped from the raw JSON array apart from AppUserData;
                            // a reply with no 'messages' key leaves the stored inbox untouched.
                            if (response.has("messages")) {
                                JSONArray messagesJson = response.getJSONArray("messages");
                                gson = gsonBuilder.create();
                                Message[] messages = gson.fromJson(messagesJson.toString(), Message[].class);
                                // Arrays.asList returns a fixed-size view, so the elements are
                                // copied into a growable ArrayList before being handed on.
                                List inboxMessages = new ArrayList(Arrays.asList(messages));
                                DroidBountyApplication.addMessages(new ArrayList(inboxMessages));
                            }

                            // The per-call callback takes precedence over the stored userCallback,
                            // both here and on every failure path below.
                            if (callback != null) {
                                ABOLog.d(TAG, "ABOUserManager getUser calling callback");
                                callback.onUserSuccessCallback(appUserData);
                            } else {
                                ABOLog.d(TAG, "ABOUserManager getUser calling userCallback");
                                userCallback.onUserSuccessCallback(appUserData);
                            }

                        } catch (Exception e) {
                            // Any exception from mapping or storing is reported as null rather
                            // than as a VolleyError, so listeners cannot tell it from other
                            // detail-free failures.
                            e.printStackTrace();

                            if (callback != null) {
                                callback.onUserFailedCallback(null);
                            } else {
                                userCallback.onUserFailedCallback(null);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ABOLog.e(TAG, "Error:" + error);

                        // Network and HTTP errors pass the VolleyError through unchanged.
                        if (callback != null) {
                            callback.onUserFailedCallback(error);
                        } else {
                            userCallback.onUserFailedCallback(error);
                        }

                    }
                });
    }

    /**
     * Registers this device with the server. userName and token are sent as fb_uid and
     * fb_access_token, with empty strings when they are null. The body carries the API key and
     * timestamp but no auth token or signature, and the outcome goes only to userCallback.
     */
    public void postUser(String userName,
                         String token,
                         String screenSize,
                         String swrveId) {
        WifiManager wManager;
        String macAddress = "";

        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        wManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        // With no Wi-Fi service available the MAC stays an empty string.
        if (wManager != null) {
            final WifiInfo wInfo = wManager.getConnectionInfo();

            macAddress = wInfo.getMacAddress();
        }

        String deviceName = android.os.Build.MODEL;
        String device = android.os.Build.BRAND;
        String androidVersion = android.os.Build.VERSION.RELEASE;
        String googleAdId = DroidBountyApplication.getGoogleAdId();

        String accountName = "";

        AccountManager accountManager = (AccountManager) mContext.getSystemService(Context.ACCOUNT_SERVICE);
        if (accountManager != null) {
            // Only the first account of type com.google is used; with none, google_id is sent as
            // an empty string.
            for (Account account : accountManager.getAccounts()) {
                if (account.type.equalsIgnoreCase("com.google")) {
                    accountName = account.name;
                    break;
                }
            }
        }

        Date currentLocalTime = Calendar.getInstance().getTime();
        // The pattern Z yields the RFC 822 offset of the default time zone, for example +0530 for
        // five and a half hours ahead of UTC.
        DateFormat date = new SimpleDateFormat("Z", Locale.getDefault());
        String localTime = date.format(currentLocalTime);



        String apiKey = mContext.getResources().getString(R.string.api_key);
        String baseUrl = mContext.getResources().getString(R.string.base_url);

        String versionName = "";
        String versionCode = "";

        long apiTimestamp = System.currentTimeMillis() / 1000; //current api timestamp

        // Name and code are read in two lookups; if the package is not found both stay empty and
        // version becomes just '-'.
        try {
            versionName = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionName;
            versionCode = String.valueOf(mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            ABOLog.e(TAG, "Error obtaining version" + e.getMessage());
        }

        // Joins name and code with a dash, so 2.1.0 and 45 give 2.1.0-45.
        String version = versionName + "-" + versionCode;



        // In org.json, putting a null value removes the key, so a null screenSize or swrveId is
        // left out of the body.
        JSONObject jsonParams = new JSONObject();

        try {
            jsonParams.put(ANDROID_ID, deviceId);
            jsonParams.put(MAC, macAddress);
            jsonParams.put(DEVICE_NAME, deviceName);
            jsonParams.put(DEVICE, device);
            jsonParams.put(OS_VERSION, androidVersion);
            jsonParams.put(GOOGLE_ID, accountName);
            jsonParams.put(GOOGLE_AD_ID, googleAdId);
            if (userName != null) {
                jsonParams.put(FB_UID, userName);

            } else {
                jsonParams.put(FB_UID, "");
            }
            if (token != null) {
                jsonParams.put(FB_TOKEN, token);
            } else {
                jsonParams.put(FB_TOKEN, "");
            }

            jsonParams.put(SCREEN_SIZE, screenSize);
            jsonParams.put(SRWVE_ID, swrveId);
            jsonParams.put(TIMEZONE_OFFSET, localTime);
            jsonParams.put(VERSION, version);
            jsonParams.put("a", apiKey);
            jsonParams.put("timestamp", "" + apiTimestamp);

        } catch (JSONException e) {
            e.printStackTrace();
            userCallback.onUserFailedCallback(null);
        }

        // The body is posted as JSON through VolleyHelper; success and failure both reach only
        // userCallback.
        VolleyHelper.getInstance(mContext, baseUrl).post(POST_USER, jsonParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ABOLog.d(TAG, "JSON response: " + response.toString());
                try {

                    GsonBuilder gsonBuilder = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
                    Gson gson = gsonBuilder.create();

                    AppUserData appUserData = gson.fromJson(response.toString(), AppUserData.class);

                    // A parse failure here goes to the listener's failure method.
                    userCallback.onUserSuccessCallback(appUserData);

                } catch (Exception e) {
                    e.printStackTrace();
                    // Wraps the exception in ParseError, so here the listener receives a non-null
                    // error, unlike getUser's mapping failure.
                    userCallback.onUserFailedCallback(new ParseError(e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ABOLog.d(TAG, "Error..." + error.getMessage());
                // The VolleyError is passed through unchanged.
                userCallback.onUserFailedCallback(error);
            }
        });

    }

    /**
     * Updates the current user's record. Unlike postUser, it also sends the stored push
     * registration id, the Swrve user id, the auth token and a vkey computed over the other
     * fields. The outcome goes only to putUserCallback.
     */
    public void putUser(String userName, String token, String screenSize) {
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.shared_prefs), Context.MODE_PRIVATE);

        String apiKey = mContext.getResources().getString(R.string.api_key);
        String authToken = prefs.getString(mContext.getString(R.string.user_auth_token_key), null);
        String baseUrl = mContext.getResources().getString(R.string.base_url);
        String secretKey = mContext.getString(R.string.hmac_request_secret);

        WifiManager wManager;
        String macAddress = "";

        long apiTimestamp = System.currentTimeMillis() / 1000; //current api timestamp
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        wManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        if (wManager != null) {
            final WifiInfo wInfo = wManager.getConnectionInfo();

            macAddress = wInfo.getMacAddress();
        }

        String deviceName = android.os.Build.MODEL;
        String device = android.os.Build.BRAND;
        String androidVersion = android.os.Build.VERSION.RELEASE;

        String accountName = "";

        AccountManager accountManager = (AccountManager) mContext.getSystemService(Context.ACCOUNT_SERVICE);
        if (accountManager != null) {
            for (Account account : accountManager.getAccounts()) {
                if (account.type.equalsIgnoreCase("com.google")) {
                    accountName = account.name;
                    break;
                }
            }
        }

        String googleAdId = DroidBountyApplication.getGoogleAdId();

        // Sent as device_token only when a registration_id has been stored in the shared
        // preferences.
        String registrationId = prefs.getString("registration_id", null);
        // Read from SwrveSDK here rather than passed in like in postUser, and added to the map
        // only when non-null.
        String swrveId = SwrveSDK.getUserId();

        Date currentLocalTime = Calendar.getInstance().getTime();
        DateFormat date = new SimpleDateFormat("Z", Locale.getDefault());
        String localTime = date.format(currentLocalTime);

        String versionName = "";
        String versionCode = "";


        try {
            versionName = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionName;
            versionCode = String.valueOf(mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            ABOLog.e(TAG, "Error obtaining version" + e.getMessage());
        }

        String version = versionName + "-" + versionCode;

        Map params = new HashMap();
        params.put(ANDROID_ID, deviceId);
        params.put(MAC, macAddress);
        params.put(DEVICE_NAME, deviceName);
        params.put(DEVICE, device);
        params.put(OS_VERSION, androidVersion);
        params.put(GOOGLE_ID, accountName);
        if (userName != null) {
            params.put(FB_UID, userName);
        } else {
            params.put(FB_UID, "");
        }
        if (token != null) {
            params.put(FB_TOKEN, token);
        } else {
            params.put(FB_TOKEN, "");
        }
        params.put(SCREEN_SIZE, screenSize);
        params.put(GOOGLE_AD_ID, googleAdId);
        if (registrationId != null) {
            params.put(DEVICE_TOKEN, registrationId);
        }
        if (swrveId != null) {
            params.put(SRWVE_ID, swrveId);
        }
        // Sent under ltz, while postUser sends the same value under time_zone_offset.
        params.put(TIMEZONE, localTime);
        params.put(VERSION, version);

        params.put("a", apiKey);
        params.put("timestamp", "" + apiTimestamp);
        params.put("u", authToken);

        // Receives the complete map of fields together with the secret; its result is then added
        // as vkey, so any field put after this line would not be passed to it.
        String paramsHash = HMACHelper.getHMACMapString(secretKey, params, true);

        params.put("vkey", paramsHash);

        // The map is sent through VolleyHelper.put to the same me.json path that getUser reads.
        VolleyHelper.getInstance(mContext, baseUrl).put(PUT_USER, params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ABOLog.d(TAG, "JSON response: " + response.toString());
                        try {

                            GsonBuilder gsonBuilder = new GsonBuilder()
                                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
                            Gson gson = gsonBuilder.create();

                            // Mapped with the same Gson settings as getUser, but nothing is copied
                            // into DroidBountyApplication here.
                            AppUserData appUserData = gson.fromJson(response.toString(), AppUserData.class);

                            putUserCallback.onPutUserSuccessCallback(appUserData);

                        } catch (Exception e) {
                            e.printStackTrace();
                            if (putUserCallback != null) {
                                // Mapping failures are wrapped in ParseError before being
                                // reported.
                                putUserCallback.onPutUserFailedCallback(new ParseError(e));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ABOLog.d(TAG, "Error..." + error.getMessage());
                        // The VolleyError is passed through unchanged.
                        putUserCallback.onPutUserFailedCallback(error);
                    }
                });
    }
}
