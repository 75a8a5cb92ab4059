/*
 * Asks the server whether an app version is valid for the android platform and returns
 * ValidVersionData. The constructor stores app id, platform and version in params. Each execution
 * adds a fresh seconds timestamp, builds the query through HMACHelper with the secret and issues a
 * GET on the shared template.
 */
package net.telrerio.android.net.request;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ConcurrentModificationException;

import net.telrerio.android.model.ValidVersionData;
import net.telrerio.android.net.HMACHelper;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class GetValidateVersionRequest extends SpringAndroidSpiceRequest<ValidVersionData> {

	final String TAG = "GetValidateVersionRequest";

	MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
	private String baseUrl;
	private String verifySecret;

	private String url;
	
	public GetValidateVersionRequest(String appID, String PATH, String APP_KEY, String pVersion) {
		super(ValidVersionData.class);

		// The PATH argument is used as the base URL and APP_KEY as the secret given to HMACHelper.
		baseUrl = PATH;
		verifySecret = APP_KEY;
	
		params.set("a", appID);
		params.set("platform", "android");
		params.set("version", pVersion);
	}

	@Override
	public ValidVersionData loadDataFromNetwork() throws Exception {

		long timestamp = System.currentTimeMillis()/1000;
		// Overwritten on every run, so params holds a single timestamp, placed after a, platform
		// and version in insertion order.
		params.set("timestamp", ""+timestamp);
		url = baseUrl + "api/v2/versions/valid.json?";
		
		
		String paramString = HMACHelper.getHMACParamString(verifySecret, params);
		url = url + paramString;

		Log.d(TAG, "url: " + url);
		
		try {
			RestTemplate restTemplate = getRestTemplate();
			synchronized(restTemplate) {
				return restTemplate.getForObject(url, ValidVersionData.class);
			}
		} catch (ConcurrentModificationException e) {
			Log.d(TAG, "Concurrent Error");		
			throw new SpiceException("Concurrent Exception");
		}
	}

	/**
	 * Null until loadDataFromNetwork has run once.
	 */
	public String getUrl(){
		return url;
	}

}
