/*
 * Fetches campaign data from the server for the signed-in user and hands the raw JSON to whichever
 * listener was registered. getCampaign reads the API key, base URL and signing secret from
 * resources, and the user token from shared preferences. It adds a timestamp and the caller's
 * parameters, signs them through HMACHelper, and sends a GET through the shared VolleyHelper. The
 * response or error is then routed to the single stored GetCampaignCallback, so
 * setCampaignCallback has to be called before the request completes.
 */
package net.telrerio.android.net.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashMap;
import java.util.Map;

import net.telrerio.android.R;
import net.telrerio.android.net.HMACHelper;
import net.telrerio.android.net.VolleyHelper;
import net.telrerio.android.ui.common.ABOLog;

import org.json.JSONObject;

public class ABOCampaignManager {
	private static final String TAG = "ABOCampaignManager";
	/**
	 * Single shared instance; the Context given on the first getInstance call is kept for every
	 * later request.
	 */
	private static ABOCampaignManager mInstance;
	private Context mContext;

	private GetCampaignCallback campaignCallback;

	/**
	 * ================================================================================> PART 0 -
	 * Constructors and methods
	 */

	// constructor
	private ABOCampaignManager(Context context) {
		mContext = context;
	}

	// methods
	public static ABOCampaignManager getInstance(Context context) {
		// Later calls return the existing instance and ignore the context they pass in.
		if (mInstance == null) {
			mInstance = new ABOCampaignManager(context);
		}
		return mInstance;
	}


	/**
	 * ================================================================================> PART 1 - GET
	 * Campaign
	 */

	// web service part
	private final static String GET_CAMPAIGN = "api/v2/campaigns.json?";

	// interface part
	public interface GetCampaignCallback {
		void onGetCampaignSuccessCallback(JSONObject response);
		void onGetCampaignFailedCallback();
	}

	/**
	 * The listener reads this field when the response arrives, not when getCampaign is called, so
	 * the last callback set before then receives the result.
	 */
	public void setCampaignCallback(GetCampaignCallback callback) {
		campaignCallback = callback;
	}

	// GET CAMPAIGN
	public void getCampaign(Map<String, String> params) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(
		        mContext.getString(R.string.shared_prefs), 0);
		String api_key = (String) mContext.getResources().getString(R.string.api_key);
		String user_token = sharedPrefs.getString(
		        mContext.getString(R.string.user_auth_token_key), null);
		String appServer = mContext.getResources().getString(R.string.base_url);
		String correctSecretKey = mContext.getString(R.string.hmac_request_secret);

		// Unix time in whole seconds; for example 12,345 ms becomes 12.
		long timeStamp = System.currentTimeMillis() / 1000;

		Map<String, String> request = new HashMap<String, String>();
		request.put("u", user_token);
		request.put("a", api_key);
		// Caller entries are merged after "u" and "a", so a caller key named "u" or "a" replaces
		// those values, while the "timestamp" put below overwrites any caller timestamp.
		request.putAll(params);
		request.put("timestamp", String.valueOf(timeStamp));

		// The signed parameter string is appended directly after the "?" already present at the
		// end of GET_CAMPAIGN.
		String hmacString = HMACHelper.getHMACParamString(correctSecretKey, request);

		VolleyHelper volley = VolleyHelper.getInstance(mContext, appServer);

		volley.get(GET_CAMPAIGN + hmacString, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				ABOLog.d(TAG, "JSON response: "
						+ JSONObjectInstrumentation.toString(response));
				// The JSON object is passed on unparsed; interpreting it is left to the callback.
				campaignCallback.onGetCampaignSuccessCallback(response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ABOLog.d(TAG, "Error..." + error.getMessage());
				campaignCallback.onGetCampaignFailedCallback();
			}
		});

	}
}
