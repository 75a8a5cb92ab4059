/*
 * Reserves a gift card by POSTing a form to a path that embeds the offer card id. Each execution
 * builds the URL and a fresh params map with user token, app id and a seconds timestamp, asks
 * HMACHelper for a value from the secret and those params, adds it as vkey, and sends the map as
 * an urlencoded body. The reply is mapped to PostResponse.
 */
package net.telrerio.android.net.request;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ConcurrentModificationException;

import net.telrerio.android.model.PostResponse;
import net.telrerio.android.net.HMACHelper;
import net.telrerio.android.net.JsonSpiceService;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class PostBuyCardRequest extends SpringAndroidSpiceRequest<PostResponse> {

	final String TAG = "PostBuyCardRequest";
	private String appKey;


	private String baseUrl;
	private int offerCardId;
	private String url;
	private String userToken;
	private String verifySecret;

	/**
	 * Arguments are cross-assigned: APP_KEY becomes the secret and APP_ID the value sent as a.
	 */
	public PostBuyCardRequest(String APP_KEY,
			int NetworkOfferCardId, String APP_ID, String pUserToken, String url) {
		super(PostResponse.class);
		appKey = APP_ID;
		verifySecret = APP_KEY;
		userToken = pUserToken;
		offerCardId = NetworkOfferCardId;
		baseUrl = url;
	}

	@Override
	public PostResponse loadDataFromNetwork() throws Exception {
		long timestamp = System.currentTimeMillis()/1000;
		
		// For card id 42 this gives api/v2/gift_cards/42/reserve.json, appended to a baseUrl that
		// must end with '/'.
		url = baseUrl + "api/v2/gift_cards/" + offerCardId + "/reserve.json";

		MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();

		
		params.set("u", userToken);
		params.set("a", appKey);
		params.set("timestamp", ""+timestamp);	
		// vkey is computed before it is put in the map, so the helper sees only u, a and
		// timestamp.
		String vKey = HMACHelper.getHMACParamString(verifySecret, params, true);		
		params.set("vkey", vKey);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<MultiValueMap<String, String>>(params, headers);

		// The form converter, added once, lets the template write the form map as an urlencoded
		// body.
		JsonSpiceService.addFormConverter(getRestTemplate());

		Log.d(TAG, "POST: " + url);
		// log only the parameter names, the values carry the user's auth key
		Log.d(TAG, "params: " + params.keySet().toString());

		try {
			RestTemplate restTemplate = getRestTemplate();
			// Serializes exchanges on the shared template; a ConcurrentModificationException
			// becomes a SpiceException.
			synchronized(restTemplate) {
				return restTemplate.postForObject(url, request, PostResponse.class);
			}
		} catch (ConcurrentModificationException e) {
			Log.d("PostBuyCardRequest", "Concurrent Error");		
			throw new SpiceException("Concurrent Exception");
		}
	}

	/**
	 * Null before the first execution.
	 */
	public String getUrl(){
		return url;
	}

}
