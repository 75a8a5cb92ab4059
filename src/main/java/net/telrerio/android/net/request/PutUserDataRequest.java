/*
 * Sends a signed PUT to baseUrl + "api/v2/users/me.json" to update the current user.
 * loadDataFromNetwork adds the app key, a timestamp in seconds and the user token to the caller's
 * parameter map. It then derives two strings from that map with HMACHelper and verifySecret, sends
 * the map as the form body and puts one of the strings in the query. The response is discarded and
 * the method returns null.
 */
package net.telrerio.android.net.request;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.net.URI;
import java.net.URL;
import java.util.ConcurrentModificationException;

import net.telrerio.android.model.AppUserData;
import net.telrerio.android.net.HMACHelper;
import net.telrerio.android.net.JsonSpiceService;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class PutUserDataRequest extends SpringAndroidSpiceRequest<AppUserData> {

	final String TAG = "PutUserDataRequest";
	
	private   String appKey;
	private   String userAuthToken;
	private   String verifySecret;	
	private   String url;
	private   String baseUrl;
	
	/**
	 * This is the map the caller passed in, not a copy, so loading adds the keys a, timestamp, u
	 * and vkey to it.
	 */
	MultiValueMap<String, String> params = null;
	
	public PutUserDataRequest(MultiValueMap<String, String> params, String userAuthToken,  
			String appKey, String baseUrl, String verifySecret) {
		// indicate the type of object you are expecting from the web-service
		super(null);
		this.appKey = appKey;
		this.userAuthToken = userAuthToken;
		this.verifySecret = verifySecret;
		this.baseUrl = baseUrl;
		this.params = params;
	}

	@Override
	public AppUserData loadDataFromNetwork() throws Exception {
		
		long timestamp = System.currentTimeMillis() / 1000;
		
		// The URL is only built at load time, so getUrl returns null until the request has run.
		url = baseUrl + "api/v2/users/me.json";
		
		params.set("a", appKey);
		params.set("timestamp", "" + timestamp);
		params.set("u", userAuthToken);		
		
		// Both strings are computed before vkey is put into the map, so neither one covers vkey
		// itself.
		String vKey = HMACHelper.getHMACParamString(verifySecret, params, true);	
		String paramString = HMACHelper.getHMACParamString(verifySecret, params);
		params.set("vkey", vKey);
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		
		HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<MultiValueMap<String, String>>(params, headers);
		JsonSpiceService.addFormConverter(getRestTemplate());
		
		Log.d(TAG, "PUT: " + url);
		Log.d(TAG, "params: " + params.keySet());
		try {
			
			synchronized (getRestTemplate())
            {
    			RestTemplate r = getRestTemplate();
    			URL aURL = new URL(url + "?" + paramString);
    			// The multi-argument URI constructor quotes characters that are illegal in each
    			// component, which the single-string constructor would reject.
    			URI uri = new URI(aURL.getProtocol(), aURL.getUserInfo(),
    			                 aURL.getHost(), aURL.getPort(), aURL.getPath(), aURL.getQuery(), aURL.getRef());
    			r.exchange(uri, HttpMethod.PUT, request, AppUserData.class);
            }
		} catch (ConcurrentModificationException e) {
			Log.d(TAG, "Concurrent Error");
			throw new SpiceException("Concurrent Exception");
		}
		return null;
	}

	public String getUrl() {
		return url;
	}
}
