/*
 * Loads the gift card catalogue and the user's own cards, and reserves a card for purchase,
 * through three signed requests. Each request follows the same pattern: it reads keys and the base
 * URL from resources and the user token from shared preferences, signs the parameters with
 * HMACHelper, and sends the call through the shared VolleyHelper. The two GET responses are mapped
 * with Gson into RewardList and MyCardsList, while the reservation response is passed on as raw
 * JSON. Each request reports to its own stored callback field, which must be set through its
 * setter before that request's response arrives.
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
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import net.telrerio.android.R;
import net.telrerio.android.model.MyCardsList;
import net.telrerio.android.model.RewardList;
import net.telrerio.android.net.HMACHelper;
import net.telrerio.android.net.VolleyHelper;
import net.telrerio.android.ui.common.ABOLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class ABOCardManager {
	
	private final static String COUNTRY = "country"; 
	private final static String GET_GIFT_CARDS = "api/v2/gift_cards.json?"; 
	private final static String GET_MY_CARD = "api/v2/gift_cards/my.json?"; 
	/**
	 * The reservation path is built as POST_BUY_CARD_1 + id + POST_BUY_CARD_2; for id 42 it
	 * becomes "api/v2/gift_cards/42/reserve.json".
	 */
	private final static String POST_BUY_CARD_1 = "api/v2/gift_cards/"; 
	private final static String POST_BUY_CARD_2 = "/reserve.json"; 
	private final static String TAG = "ABOCardManager";
	private static ABOCardManager mInstance;
	private Context mContext;

	/**
	 * Each request type has its own listener field, so setting one callback does not affect the
	 * others; each field is read only when its response comes back.
	 */
	private GetCardsCallback cardsCallback;
	private GetMyCardCallback myCardCallback;
	private PostBuyCardCallback postBuyCardCallback;

	/**
	 * ==================================================================================> PART 0 -
	 * Constructors and methods
	 */

	// constructor
	private ABOCardManager(Context context) {
		mContext = context;
	}

	// methods
	public static ABOCardManager getInstance(Context context) {
		// The first Context passed in is kept for the life of the instance; later ones are
		// ignored.
		if (mInstance == null) {
			mInstance = new ABOCardManager(context);
		}
		return mInstance;
	}
	
	/**
	 * ===================================================================================> PART 1 - GET
	 * GiftCards
	 */

	// interface part
	public interface GetCardsCallback {
		void onGetCardsSuccessCallback(RewardList response);
		void onGetCardsFailedCallback();
	}

	public void setCardsCallback(GetCardsCallback callback) {
		cardsCallback = callback;
	}

	// GET GIFT CARDS
	public void getGiftCards(String country) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(
		        mContext.getString(R.string.shared_prefs), 0);
		String api_key = (String) mContext.getResources().getString(R.string.api_key);
		String user_token = sharedPrefs.getString(
		        mContext.getString(R.string.user_auth_token_key), null);
		String appServer = mContext.getResources().getString(R.string.base_url);
		String correctSecretKey = mContext.getString(R.string.hmac_request_secret);

		// The signed map for the catalogue holds only "u", "a" and the country; the other requests
		// in this class also add a timestamp.
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("u", user_token);
		requestParams.put("a", api_key);
		requestParams.put(COUNTRY, country);

		String hmacString = HMACHelper.getHMACParamString(correctSecretKey, requestParams);

		VolleyHelper volley = VolleyHelper.getInstance(mContext, appServer);

		volley.get(GET_GIFT_CARDS + hmacString, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				ABOLog.d(TAG, "GET GIFTCARDS JSON response: "
						+ JSONObjectInstrumentation.toString(response));

				try {
					// Final, transient and static model fields are skipped. JSON keys are matched
					// to Java fields by converting the field name to lower case with underscores,
					// so a field pointsNeeded maps to the key "points_needed".
					Gson gson = new GsonBuilder()
							.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT,
									Modifier.STATIC)
							.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
							.create();

					// The response object is turned back into text and parsed again with the
					// configured Gson. Any exception in this step goes to the catch block.
					RewardList rewardList = GsonInstrumentation.fromJson(gson,
							JSONObjectInstrumentation.toString(response),
									RewardList.class);
					cardsCallback.onGetCardsSuccessCallback(rewardList);
				} catch (Exception ex) {
					// A parse failure reaches the listener through the failed callback.
					ex.printStackTrace();
					cardsCallback.onGetCardsFailedCallback();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ABOLog.d(TAG, "GET GIFTCARDS Error..." + error.getMessage());
				cardsCallback.onGetCardsFailedCallback();
			}
		});

	}
	
	
	/**
	 * ===================================================================================> PART 2 - GET
	 * My own GiftCard
	 */

	// interface part
	public interface GetMyCardCallback {
		void onMyGetCardSuccessCallback(MyCardsList response);
		void onMyGetCardFailedCallback();
	}

	public void setMyCardCallback(GetMyCardCallback callback1) {
		myCardCallback = callback1;
	}

	// GET MY GIFT CARD
	public void getMyGiftCard() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(
		        mContext.getString(R.string.shared_prefs), 0);
		String api_key = (String) mContext.getResources().getString(R.string.api_key);
		String user_token = sharedPrefs.getString(
		        mContext.getString(R.string.user_auth_token_key), null);
		String appServer = mContext.getResources().getString(R.string.base_url);
		String correctSecretKey = mContext.getString(R.string.hmac_request_secret);

		// Request time in whole seconds, so a value of 9,999 ms gives 9.
		long timeStamp = System.currentTimeMillis() / 1000;

		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("u", user_token);
		requestParams.put("a", api_key);
		requestParams.put("timestamp", String.valueOf(timeStamp));

		String hmacString = HMACHelper.getHMACParamString(correctSecretKey, requestParams);

		VolleyHelper volley = VolleyHelper.getInstance(mContext, appServer);

		// getArray is used because this endpoint answers with a top-level JSON array rather than
		// an object.
		volley.getArray(GET_MY_CARD + hmacString, new Response.Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray response) {
				ABOLog.d(TAG, "GET MY GIFTCARDS JSON response: "
						+ JSONArrayInstrumentation.toString(response));
				try {
					Gson gson = new GsonBuilder()
							.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT,
									Modifier.STATIC)
							.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
							.create();

					// The array's text is handed to Gson as a whole, using the same naming rules
					// as the catalogue request.
					MyCardsList myCardList = GsonInstrumentation.fromJson(gson,
							JSONArrayInstrumentation.toString(response),
									MyCardsList.class);

					myCardCallback.onMyGetCardSuccessCallback(myCardList);
				} catch (Exception ex) {
					// As with the gift card list, a parse failure reaches the failed callback.
					ex.printStackTrace();
					myCardCallback.onMyGetCardFailedCallback();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ABOLog.d(TAG, "GET MY GIFTCARDS Error..." + error.getMessage());
				myCardCallback.onMyGetCardFailedCallback();
			}
		});

	}
	
	/**
	 * ===================================================================================> PART 3 - POST Buy
	 * GiftCard
	 */

	// interface part
	public interface PostBuyCardCallback {
		void onPostBuyCardSuccessCallback(JSONObject response);
		void onPostBuyCardFailedCallback();
	}

	public void setPostBuyCardCallback(PostBuyCardCallback callback2) {
		postBuyCardCallback = callback2;
	}

	// POST BUY GIFT CARD
	public void postBuyCard(final int id) {
		final String appServer = mContext.getResources().getString(R.string.base_url);
		// Declared final because the same map is both signed and sent as the POST body.
		final Map<String, String> params = new HashMap<String, String>();

		SharedPreferences sharedPrefs = mContext.getSharedPreferences(
		        mContext.getString(R.string.shared_prefs), 0);
		String api_key = (String) mContext.getResources().getString(R.string.api_key);
		String user_token = sharedPrefs.getString(
		        mContext.getString(R.string.user_auth_token_key), null);
		long timeStamp = System.currentTimeMillis() / 1000;

		String correctSecretKey = mContext.getString(R.string.hmac_request_secret);

		params.put("u", user_token);
		params.put("a", api_key);
		params.put("timestamp", timeStamp + "");
		// The signature is computed while the map holds only "u", "a" and "timestamp", because the
		// argument is evaluated before "vkey" is added. The body therefore carries three signed
		// fields plus their signature.
		params.put("vkey", HMACHelper.getHMACMapString(correctSecretKey, params, true));

		VolleyHelper volley = VolleyHelper.getInstance(mContext, appServer);

		// Unlike the GET requests, the parameters go in the POST body instead of the URL.
		volley.post(POST_BUY_CARD_1 + id + POST_BUY_CARD_2, params, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				ABOLog.d(TAG, "BUY CARD JSON response: "
						+ JSONObjectInstrumentation.toString(response));
				// The raw reservation result is forwarded to the callback unparsed.
				postBuyCardCallback.onPostBuyCardSuccessCallback(response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ABOLog.d(TAG, "BUY CARD Error..." + error.getMessage());
				postBuyCardCallback.onPostBuyCardFailedCallback();
			}
		});

	}
}
