/*
 * Fetches the current user's data as AppUserData with a GET whose query string is rebuilt on every
 * execution. The constructor fixes the user id and app key in params. loadDataFromNetwork then
 * overwrites the timestamp, passes params with the secret to HMACHelper and appends the result to
 * baseUrl plus path.
 */
package net.telrerio.android.net.request;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ConcurrentModificationException;

import net.telrerio.android.model.AppUserData;
import net.telrerio.android.net.HMACHelper;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class GetUserDataRequest extends SpringAndroidSpiceRequest<AppUserData> {

	final String TAG = "GetUserDataRequest";
	final String path = "api/v2/users/me.json?";
	MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
	protected String baseUrl;
	protected String url;
	protected String verifySecret;
	
	
	/**
	 * pProdUrl is the base URL and must end with '/'; pSecret is only handed to HMACHelper.
	 */
	public GetUserDataRequest(String userId, String appKey, String pProdUrl, String pSecret) {
		super(AppUserData.class);
		baseUrl = pProdUrl;
		verifySecret = pSecret;
		params.set("u", userId);
		params.set("a", appKey);
	}

	@Override
	public AppUserData loadDataFromNetwork() throws Exception {
		
		long timestamp = System.currentTimeMillis()/1000;
		
		url = baseUrl + path;	
		// set replaces any earlier value, so a rerun of the same request carries one fresh
		// timestamp rather than a growing list.
		params.set("timestamp", ""+timestamp);

		String paramString = HMACHelper.getHMACParamString(verifySecret, params);
		url = url + paramString;
		
		// log only the endpoint, the query carries the user's auth key
		Log.d(TAG, "url: " + baseUrl + path);
		
		Log.d(TAG, "GET USER wit URL " + baseUrl + path);
		
		try {
			RestTemplate restTemplate = getRestTemplate();
			// Exchanges on a shared template are serialized; a ConcurrentModificationException is
			// converted to a SpiceException.
			synchronized(restTemplate) {
				return restTemplate.getForObject(url, AppUserData.class);
			}
		} catch (ConcurrentModificationException e) {
			Log.d(TAG, "Concurrent Error");		
			throw new SpiceException("Concurrent Exception");
		}
	}
}
