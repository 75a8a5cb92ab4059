/*
 * Records a click on an offer by POSTing an urlencoded form to offer_clicks.json. Offer details
 * come from the constructor, and two optional values can be supplied through setters before
 * execution: a security token and the user's credit count. loadDataFromNetwork puts them in a
 * fresh map with user token, app id and a seconds timestamp, gets a vkey from HMACHelper over that
 * map and the secret, adds it, and posts the form, mapping the reply to PostResponse.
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

public class PostOfferClickRequest extends SpringAndroidSpiceRequest<PostResponse> {

	final String TAG = "PostOfferClickRequest";
	
	private String appKey;
	private String externalOfferId;
	private int credits;
	private String offerTitle;
	private String offerRequiredActions;
	private long timestamp;
	private String url;
	private String securityToken;
	private String userToken;
	private String verifySecret;
	/**
	 * -1 means not set; any value of 0 or more is sent as user_credits.
	 */
	private int userCredits = -1;
	private String baseUrl;
	private String offerUrl;

	
	/**
	 * APP_ID becomes the a value, pURL the base URL, which must end with '/', and APP_KEY the
	 * secret for the vkey.
	 */
	public PostOfferClickRequest(String NetworkExternalOfferId, String offerUrl,
			int NetworkCredits, String offerTitle, String offerRequiredActions,
			String APP_ID, String pUserToken, String pURL, String APP_KEY) {
		super(PostResponse.class);
		externalOfferId = NetworkExternalOfferId;
		this.offerUrl = offerUrl;
		credits = NetworkCredits;
		this.offerTitle = offerTitle;
		this.offerRequiredActions = offerRequiredActions;
		appKey = APP_ID;
		userToken = pUserToken;
		baseUrl = pURL;
		verifySecret = APP_KEY;
	}
	
	/**
	 * Takes effect only if called before execution; while the token is null, security_token is
	 * left out of the form.
	 */
	public void setSecurityToken(String security_token) {
		this.securityToken = security_token;
	}
	
	
	/**
	 * @param userCredits the userCredits to set
	 */
	public void setUserCredits(int userCredits) {
		this.userCredits = userCredits;
	}

	@Override
	public PostResponse loadDataFromNetwork() throws Exception {
		this.url = baseUrl + "api/v2/offer_clicks.json"; 

		this.timestamp = System.currentTimeMillis()/1000;
		
		MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();


		params.set("external_offer_id", externalOfferId);
		params.set("offer_url", offerUrl);
		// Numbers are sent as strings, so credits 50 becomes "50".
		params.set("credits", "" + credits);
		params.set("offer_title", offerTitle);
		params.set("offer_required_actions", offerRequiredActions);
		if(securityToken != null){
			params.set("security_token", securityToken);
		}
		// Zero counts as set: setUserCredits(0) sends user_credits=0, while the default -1 omits
		// the field.
		if(userCredits >= 0){
			params.set("user_credits", "" + userCredits);
		}
		
		params.set("u", userToken);
		params.set("a", appKey);
		params.set("timestamp", "" + timestamp);
		// Computed after every other field, so the helper also sees the optional values when
		// present; vkey itself is added last.
		String vKey = HMACHelper.getHMACParamString(verifySecret, params, true);	
		params.set("vkey", vKey);
		
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<MultiValueMap<String, String>>(
				params, headers);

		// The form converter, added once, lets the template write the form map as an urlencoded
		// body.
		JsonSpiceService.addFormConverter(getRestTemplate());

		Log.d(TAG, "POST: " + url);
		// log only the parameter names, the values carry the user's auth key and security token
		Log.d(TAG, "params:: " + params.keySet().toString());

		
		try {
			// Locks on the template so exchanges through it run one at a time; a
			// ConcurrentModificationException is converted to a SpiceException.
			RestTemplate restTemplate = getRestTemplate();
			synchronized(restTemplate) {
				return getRestTemplate().postForObject(url, request, PostResponse.class);
			}

		} catch (ConcurrentModificationException e) {
			Log.d(TAG, "Concurrent Error");		
			throw new SpiceException("Concurrent Exception");
		}
	}

	/**
	 * Null until loadDataFromNetwork has run.
	 */
	public String getUrl() {
		return url;
	}

}
