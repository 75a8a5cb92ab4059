/*
 * Loads the current contest into application-wide state and enrolls the user in a contest.
 * getContest sends a signed GET, maps the reply into a Contest with Gson, and stores it through
 * DroidBountyApplication.setContest. It notifies no callback, and failures are only logged.
 * postContest sends a signed POST to a URL the caller supplies, after removing the base URL, and
 * reports the raw reply or the failure through the stored PostContestCallback.
 */
package net.telrerio.android.net.managers;

import android.content.Context;
import android.content.SharedPreferences;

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
import net.telrerio.android.model.Contest;
import net.telrerio.android.net.HMACHelper;
import net.telrerio.android.net.VolleyHelper;
import net.telrerio.android.ui.common.ABOLog;

import org.json.JSONObject;

public class ABOContestManager {
	
	/**
	 * Unlike the other endpoints in these managers, this path starts with "/", and the signed
	 * string is appended after the trailing "?".
	 */
	private final static String GET_CONTEST = "/api/v2/contests.json?";
	private final static String TAG = "ABOContestManager";
	private static ABOContestManager mInstance;
	private Context mContext;

	/**
	 * Read only by postContest's listeners; getContest never calls it.
	 */
	private PostContestCallback postContestCallback;

	/**
	 * ==============================================================================> PART 0 Constructors
	 * and methods
	 */

	// constructor
	private ABOContestManager(Context context) {
		mContext = context;
	}

	// methods
	public static ABOContestManager getInstance(Context context) {
		// The instance keeps the Context from its first creation; contexts passed in later calls
		// are not used.
		if (mInstance == null) {
			mInstance = new ABOContestManager(context);
		}
		return mInstance;
	}

	/**
	 * ====================================================================> PART 1 - GET contest
	 */

	// interface part
	public interface PostContestCallback {
		void onPostContestSuccessCallback(JSONObject response);
		void onPostContestFailedCallback();
	}

	public void setPostContestCallback(PostContestCallback callback) {
		postContestCallback = callback;
	}

	// GET
	public void getContest() {
		// Reads the API key, base URL and signing secret from resources and the user token from
		// shared preferences, then signs "u", "a" and a timestamp in seconds.
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(
		        mContext.getString(R.string.shared_prefs), 0);
		String apiKey = mContext.getResources().getString(R.string.api_key);
		String userToken = sharedPrefs.getString(
		        mContext.getString(R.string.user_auth_token_key), null);
		String appServer = mContext.getResources().getString(R.string.base_url);
		String correctSecretKey = mContext.getString(R.string.hmac_request_secret);

		long timeStamp = System.currentTimeMillis() / 1000;

		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("u", userToken);
		requestParams.put("a", apiKey);
		requestParams.put("timestamp", String.valueOf(timeStamp));

		String hmacString = HMACHelper.getHMACParamString(correctSecretKey, requestParams);

		VolleyHelper volley = VolleyHelper.getInstance(mContext, appServer);

		// Callers learn the outcome only by reading the stored contest afterwards, because this
		// request has no listener of its own.
		volley.get(GET_CONTEST + hmacString, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				ABOLog.d(TAG, "JSON response: "
						+ JSONObjectInstrumentation.toString(response));

				try {
					// initialize the Gson
					Gson gson = new GsonBuilder()
							.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT,
									Modifier.STATIC)
							.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
							.create();

					// Final, transient and static fields are excluded, and keys are matched using
					// lower-case names with underscores, so a field endDate reads the key
					// "end_date".
					DroidBountyApplication.setContest(GsonInstrumentation.fromJson(gson,
							JSONObjectInstrumentation.toString(response),
									Contest.class));

				} catch (Exception ex) {
					// On any parse exception the stack trace is printed and setContest is not
					// called, so whatever contest was stored before stays in place.
					ex.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Network errors are only logged; the stored contest is left unchanged.
				ABOLog.d(TAG, "Error..." + error.getMessage());
			}
		});

	}

	/**
	 * ====================================================================> PART 2 - POST contest
	 * enrollment
	 */

	public void postContest(String aUrl) {
		// aUrl is expected to be a full URL; the base URL is removed from it below to get the
		// request path.
		String appServer = mContext.getResources().getString(R.string.base_url);
		final Map<String, String> params = new HashMap<String, String>();

		SharedPreferences sharedPrefs = mContext.getSharedPreferences(
		        mContext.getString(R.string.shared_prefs), 0);
		String api_key = (String) mContext.getResources().getString(R.string.api_key);
		String user_token = sharedPrefs.getString(
		        mContext.getString(R.string.user_auth_token_key), null);
		long timeStamp = System.currentTimeMillis() / 1000;

		String hmacKey = mContext.getString(R.string.hmac_request_secret);

		params.put("u", user_token);
		params.put("a", api_key);
		params.put("timestamp", timeStamp + "");
		// The signature covers only "u", "a" and "timestamp", because it is computed before "vkey"
		// is put into the same map that becomes the POST body.
		params.put("vkey", HMACHelper.getHMACMapString(hmacKey, params, true));

		// String.replace removes every occurrence of the base URL. For example, the base URL
		// followed by "x/y" becomes "x/y", and a URL that does not contain the base URL is sent
		// unchanged.
		VolleyHelper volley = VolleyHelper.getInstance(mContext, appServer);

		// the request path is the given URL without the base URL
		volley.post(aUrl.replace(appServer, ""), params, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				ABOLog.d(TAG, "JSON response: "
						+ JSONObjectInstrumentation.toString(response));
				// The enrollment reply is forwarded as raw JSON; the stored contest from
				// getContest is not updated here.
				postContestCallback.onPostContestSuccessCallback(response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ABOLog.d(TAG, "Error..." + error.getMessage());
				// The failure callback receives no error details; the message is only written to
				// the log.
				postContestCallback.onPostContestFailedCallback();
			}
		});

	}

}
