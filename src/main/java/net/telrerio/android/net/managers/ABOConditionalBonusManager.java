/*
 * Signs the user up for the special-mission conditional bonus and turns the reply into a
 * ConditionalBonus. putConditionalBonus takes its callback as an argument instead of storing it in
 * a field. It reads the mission id from shared preferences, signs the key, timestamp and user
 * token, and sends a bodiless PUT. The reply's "status" and "messages" array are then mapped into
 * the model. An empty message list marks the bonus as a comeback, and JSON errors are reported to
 * the same callback as network errors.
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
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.telrerio.android.R;
import net.telrerio.android.model.ConditionalBonus;
import net.telrerio.android.model.Message;
import net.telrerio.android.net.HMACHelper;
import net.telrerio.android.net.VolleyHelper;
import net.telrerio.android.ui.common.ABOLog;
import net.telrerio.android.ui.common.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ABOConditionalBonusManager {
	private static final String TAG = "ABOConditionalBonusManager";
	private final static String GET_CONDITIONAL_BONUS = "api/v2/conditional_bonus/";
	private final static String SIGN_UP = "/sign_up";
	private final static String CONDITIONAL_BONUS = "conditionalBonus";
	private static ABOConditionalBonusManager mInstance;
	private Context mContext;


	/**
	 * ================================================================================> PART 0 -
	 * Constructors and methods
	 */

	// constructor
	private ABOConditionalBonusManager(Context context) {
		mContext = context;
	}

	// methods
	public static ABOConditionalBonusManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ABOConditionalBonusManager(context);
		}
		return mInstance;
	}
	
	/**
	 * ================================================================================> PUT sign up conditional bonus
	 */

	public interface PutConditionalBonusCallback {
		/**
		 * Success receives the built ConditionalBonus. Failure receives a VolleyError, which is
		 * either the network error itself or a ParseError wrapping a JSONException raised while
		 * reading the reply.
		 */
		void onPutConditionalBonusCallback(ConditionalBonus conditionalBonus);
		void onPutConditionalBonusFailed(VolleyError error);
	}

	// PUT 
	public void putConditionalBonus(final PutConditionalBonusCallback callback) {
		// The callback may be null: the request is still sent and the reply still parsed, but
		// nobody is notified of either outcome.
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(
		        mContext.getString(R.string.shared_prefs), 0);
		String apiKey = mContext.getResources().getString(R.string.api_key);
		String user_token = sharedPrefs.getString(
		        mContext.getString(R.string.user_auth_token_key), null);
		String appServer = mContext.getResources().getString(R.string.base_url);
		String correctSecretKey = mContext.getString(R.string.hmac_request_secret);

		long timeStamp = System.currentTimeMillis() / 1000;

		// Only these three entries are signed; the mission id travels in the path and is not part
		// of the signature.
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("a", apiKey);
		requestParams.put("timestamp", timeStamp + "");
		requestParams.put("u", user_token);

		String hmac = HMACHelper.getHMACParamString(correctSecretKey, requestParams);
		// If no mission id was saved, the default Constants.PREF_NO_MISSION_ID is used in the path
		// in its place.
		String missionId = sharedPrefs.getString(Constants.PREF_SPECIAL_MISSION_ID, Constants.PREF_NO_MISSION_ID);

		VolleyHelper volley = VolleyHelper.getInstance(mContext, appServer);

		// Resulting URL: "api/v2/conditional_bonus/" + missionId + "/sign_up?" + signed string.
		// The request body is null, so all data is carried in the URL.
		volley.put(GET_CONDITIONAL_BONUS + missionId + SIGN_UP + "?" + hmac, null,
		        new Response.Listener<JSONObject>() {

			        @Override
			        public void onResponse(JSONObject response) {
				        ABOLog.d(TAG,
						        "JSON response GET: "
								+ JSONObjectInstrumentation.toString(response));

				        try {

					        // initialize the Gson
							Gson gson = new GsonBuilder()
									.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT,
											Modifier.STATIC)
									.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
									.create();

					        // Get the messages from the response and create a JSONArray
					        JSONArray messagesJson = response.getJSONArray("messages");

					        // Create a new Conditional Bonus object
					        ConditionalBonus conditionalBonus = new ConditionalBonus();

					        // Put the status key into the conditional bonus
					        conditionalBonus.setStatus(response.getString("status"));

					        // Create an array of Message objects
					        Message[] messagesArray = GsonInstrumentation.fromJson(gson,
									JSONArrayInstrumentation.toString(messagesJson),
											Message[].class);

					        // Arrays.asList returns a fixed-size view, so the messages are copied
					        // into an ArrayList that setMessages receives as a normal list.
					        ArrayList<Message> messagesArrayList = new ArrayList<Message>(
					                Arrays.asList(messagesArray));

					        // The "status" from the reply is already stored on the bonus at this
					        // point, and the branch below may overwrite it.
					        if (callback != null) {
						        // check if the message array have at least one message
						        // if not then is a comeback conditional bonus
						        if (messagesArrayList.size() == 0) {
							        // With zero messages the server status is replaced by
							        // STATUS_COMEBACK and setMessages is never called, so the
							        // bonus keeps whatever message list its constructor gives it.
							        conditionalBonus.setStatus(Constants.STATUS_COMEBACK);
						        } else {
							        conditionalBonus.setMessages(messagesArrayList);
						        }

						        callback.onPutConditionalBonusCallback(conditionalBonus);
					        }

				        } catch (JSONException e) {
					        // A missing "messages" or "status" key lands here and goes to the
					        // failure method.
					        e.printStackTrace();
					        if (callback != null) {
						        // The JSONException is wrapped in Volley's ParseError so the
						        // failure method keeps a single parameter type.
						        callback.onPutConditionalBonusFailed(new ParseError(e));
					        }
				        }

			        }
		        }, new Response.ErrorListener() {

			        @Override
			        public void onErrorResponse(VolleyError error) {
				        ABOLog.d(TAG, "Error:" + error);
				        // The network error is passed through unchanged, so the caller can inspect
				        // details such as the response status.
				        if (callback != null) {
					        callback.onPutConditionalBonusFailed(error);
				        }
			        }
		        });
	}
}
