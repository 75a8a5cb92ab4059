/*
 * Asks the server whether the installed app version is valid. getVersion collects the API key, a
 * timestamp in seconds, the platform and the installed versionName, passes them with the secret to
 * HMACHelper.getHMACParamString, and appends the result to the GET path. Gson maps the JSON reply
 * into ValidVersionData. Success and each failure go to the listener stored by setVersionCallback,
 * which must be set before getVersion runs.
 */
package net.telrerio.android.net.managers;

import android.content.Context;
import android.content.pm.PackageManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import net.telrerio.android.R;
import net.telrerio.android.model.ValidVersionData;
import net.telrerio.android.net.HMACHelper;
import net.telrerio.android.net.VolleyHelper;
import net.telrerio.android.ui.common.ABOLog;

import org.json.JSONObject;

public class ABOVersionManager {
    private static final String TAG = "ABOVersionManager";
    /**
     * Created lazily and reused; it keeps the Context from the first getInstance call.
     */
    private static ABOVersionManager mInstance;
    private Context mContext;
    private GetVersionCallback versionCallback;
    /**
     * The trailing '?' lets the query string from HMACHelper be appended directly.
     */
    private static final String GET_VERSION = "api/v2/versions/valid.json?";

    private static final String VERSION = "version";
    private static final String PLATFORM = "platform";

    public interface GetVersionCallback {
        void onGetVersionSuccessCallback(ValidVersionData validVersionData);

        /**
         * Carries no error detail, so package lookup, network and mapping failures all look the
         * same to the listener.
         */
        void onGetVersionFailedCallback();
    }

    private ABOVersionManager(Context c) {
        mContext = c;
    }

    public static ABOVersionManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ABOVersionManager(context);
        }
        return mInstance;
    }

    public void setVersionCallback(GetVersionCallback versionCallback) {
        this.versionCallback = versionCallback;
    }

    public void getVersion() {
        String apiKey = mContext.getResources().getString(R.string.api_key);
        String baseUrl = mContext.getResources().getString(R.string.base_url);
        String secretKey = mContext.getString(R.string.hmac_request_secret);

        long apiTimestamp = System.currentTimeMillis() / 1000; //current api timestamp

        String versionName = "";

        Map<String, String> params = new HashMap<>();
        params.put("a", apiKey);
        // Unix time in whole seconds, so for example 12,345 ms becomes 12.
        params.put("timestamp", String.valueOf(apiTimestamp));
        params.put(PLATFORM, "android");

        try {

            versionName = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionName;

            // version is added only if the package lookup succeeds; on failure the failed callback
            // fires and the request is still sent without this key.
            params.put(VERSION, versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionCallback.onGetVersionFailedCallback();
        }

        String paramsString = HMACHelper.getHMACParamString(secretKey, params);


        VolleyHelper.getInstance(mContext, baseUrl).get(GET_VERSION + paramsString, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ABOLog.d(TAG, "JSON response: " + response.toString());
                        try {

                            // Skips final, transient and static fields and maps snake_case JSON
                            // keys to camelCase fields.
                            GsonBuilder gsonBuilder = new GsonBuilder()
                                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
                            Gson gson = gsonBuilder.create();

                            ValidVersionData validVersionData = gson.fromJson(response.toString(), ValidVersionData.class);

                            versionCallback.onGetVersionSuccessCallback(validVersionData);

                        } catch (Exception e) {
                            // A parse failure goes to the failed callback.
                            e.printStackTrace();
                            versionCallback.onGetVersionFailedCallback();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ABOLog.d(TAG, "Error..." + error.getMessage());
                        // The VolleyError is only logged; the listener receives no argument.
                        versionCallback.onGetVersionFailedCallback();
                    }
                });
    }
}
