/*
 * Fetches the country list from the server with a signed GET request and hands the parsed list to
 * one registered listener. getCountries reads the API key, base URL and signing secret from
 * resources and the user token from shared preferences. It signs them with a timestamp in seconds
 * and sends the request through VolleyHelper. The JSON array that comes back is mapped element by
 * element into Country objects with Gson. The outcome arrives through GetCountriesCallback, so
 * setCountriesCallback must have been called by the time a response comes in.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.telrerio.android.R;
import net.telrerio.android.model.Country;
import net.telrerio.android.net.HMACHelper;
import net.telrerio.android.net.VolleyHelper;
import net.telrerio.android.ui.common.ABOLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class ABOCountriesManager {

    private final static String TAG = "ABOCountriesManager";

    private static ABOCountriesManager mInstance;
    private Context mContext;

    private ABOCountriesManager(Context context) {
        mContext = context;
    }

    /**
     * Lazily creates one shared instance; the context passed on the first call is kept, and
     * contexts passed on later calls are ignored.
     */
    public static ABOCountriesManager getInstance(Context context) {
        if(mInstance == null)
            mInstance = new ABOCountriesManager(context);

        return mInstance;
    }

    /**
     * Read inside both response listeners when the request finishes, not when getCountries is
     * called, so the listener set most recently at that moment receives the result.
     */
    private GetCountriesCallback countriesCallback;
    public void setCountriesCallback(GetCountriesCallback listener) {
        countriesCallback = listener;
    }

    public interface GetCountriesCallback {
        void onGetCountriesSuccessCallback(ArrayList<Country> countries);
        void onGetCountriesFailedCallback();
    }

    /**
     * Relative to the base URL and ending in "?", so the signed parameter string appended below
     * becomes the query.
     */
    private final static String GET_COUNTRIES = "api/v2/countries.json?";

    public void getCountries() {
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.shared_prefs), Context.MODE_PRIVATE);

        String api_key = mContext.getResources().getString(R.string.api_key);
        // Null when no token has been stored; the null is still put into the map under "u".
        String userAuthToken = prefs.getString(mContext.getString(R.string.user_auth_token_key), null);
        String baseUrl = mContext.getResources().getString(R.string.base_url);
        String hmac_req_secret = mContext.getString(R.string.hmac_request_secret);
        // Whole seconds since the epoch; for example 1234567 milliseconds becomes 1234.
        long timestamp = System.currentTimeMillis()/1000;


        Map<String, String> params = new HashMap<>();
        params.put("u", userAuthToken);
        params.put("a", api_key);
        params.put("timestamp", String.valueOf(timestamp));

        // Signs the three entries with the request secret; the returned string is appended
        // directly after the "?" of GET_COUNTRIES.
        String paramString = HMACHelper.getHMACParamString(hmac_req_secret, params);

        // Uses the array variant because the endpoint's top-level JSON is an array rather than an
        // object.
        VolleyHelper.getInstance(mContext, baseUrl).getArray(
                GET_COUNTRIES+ paramString,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        JSONArray jrArray = response;
                        ABOLog.d(TAG, "JSON response: " + response.toString());

                        try {
                            ArrayList<Country> countries = new ArrayList<>();

                            GsonBuilder gBuilder = new GsonBuilder();
                            // Fields marked final, transient or static are skipped during mapping,
                            // and the naming policy reads a field such as fooBar from the key
                            // "foo_bar".
                            gBuilder.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
                            gBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);

                            // Each element is turned back into text and parsed separately; an
                            // empty array leaves the loop at once and reports success with an
                            // empty list.
                            for(int i = 0; i < jrArray.length(); i++) {
                                JSONObject json = jrArray.getJSONObject(i);
                                Gson gson = gBuilder.create();
                                Country country = gson.fromJson(jrArray.getJSONObject(i).toString(), Country.class);

                                countries.add(country);
                            }

                            // This runs only if every element parsed. Any exception drops the
                            // whole list and reaches the failed callback.
                            countriesCallback.onGetCountriesSuccessCallback(countries);

                        } catch (Exception e ) {
                            e.printStackTrace();
                            // Reached for any failure while reading or mapping an element, so the
                            // listener gets no partial list.
                            countriesCallback.onGetCountriesFailedCallback();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ABOLog.d(TAG, "Error..." +error.getMessage());
                        // Covers transport and HTTP errors; the listener learns only that the
                        // request failed, with no reason.
                        countriesCallback.onGetCountriesFailedCallback();
                    }
                }
        );
    }

}
