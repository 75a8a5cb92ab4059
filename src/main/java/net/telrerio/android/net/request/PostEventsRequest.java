/*
 * Posts event data to the events endpoint. On each execution the query string is made from user
 * token, app id and a seconds timestamp, passed with the secret to HMACHelper and appended after
 * '?'. The body is a map carrying the json string under events, sent with an application/json
 * content type, and the server reply is mapped to PostResponse.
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

public class PostEventsRequest extends SpringAndroidSpiceRequest<PostResponse> {

	final String TAG = "PostEventsRequest";
	private String appKey;


	private String baseUrl;
	private String json;
	
	private String url;
	private String userToken;
	private String verifySecret;

	/**
	 * The json string is kept unchanged and only placed into the body at execution time.
	 */
	public PostEventsRequest(String json, String verifySecret, String appID, String pSessionToken, String pBaseUrl) {
		super(PostResponse.class);
		appKey = appID;
		this.verifySecret = verifySecret;
		this.userToken = pSessionToken;
		this.baseUrl = pBaseUrl;
		this.json = json;
	}

	@Override
	public PostResponse loadDataFromNetwork() throws Exception {
		long timeStamp = System.currentTimeMillis()/1000;
		// The path begins with '/', so baseUrl is expected without a trailing slash.
		url = baseUrl + "/api/v2/events?";

		MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();

		params.set("u", userToken);
		params.set("a", appKey);
		params.set("timestamp", String.valueOf(timeStamp));
		String paramString = HMACHelper.getHMACParamString(verifySecret, params);
		url = url + paramString;

		
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		// The map is built anew on each run, so add leaves a single events entry.
		form.add("events", this.json);
		HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        

        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
        // The form converter is added once, for all requests.
        JsonSpiceService.addFormConverter(getRestTemplate());
		// log only the endpoint and parameter names, the values carry the user's auth key
		Log.d(TAG, "POST: " + baseUrl + "/api/v2/events?");
		// Only the three key names u, a and timestamp appear in the log.
		Log.d(TAG, "params: " + params.keySet().toString());
		
		try {
			RestTemplate restTemplate = getRestTemplate();
			synchronized(restTemplate) {
				// Requests sharing the template take turns on it; a
				// ConcurrentModificationException is rethrown as a SpiceException.
				return restTemplate.postForObject(url, request, PostResponse.class);
			}
		} catch (ConcurrentModificationException e) {
			Log.d(TAG, "Concurrent Error");		
			throw new SpiceException("Concurrent Exception");
		}
	}

	/**
	 * Returns the URL with its parameter string after execution, null before.
	 */
	public String getUrl(){
		return url;
	}

}
