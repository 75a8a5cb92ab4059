/*
 * Fetches contest data as a PostResponse with a GET to the contests endpoint. The constructor puts
 * the user key and the app key into params. Each loadDataFromNetwork call adds a timestamp in
 * seconds, appends the query string that HMACHelper builds from the secret and params, and calls
 * the shared RestTemplate while holding its lock.
 */
package net.telrerio.android.net.request;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ConcurrentModificationException;

import net.telrerio.android.model.PostResponse;
import net.telrerio.android.net.HMACHelper;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class GetContestRequest extends SpringAndroidSpiceRequest<PostResponse>{


	protected String baseUrl;

	protected String verifySecret;

	protected String url;

	final String TAG = "GetContestRequest";

	final String path = "api/v2/contests.json?";

	MultiValueMap<String,String> params = new LinkedMultiValueMap<String, String>();

	public GetContestRequest(String userAuthKey, String appKey, String baseUrl,String verifySecret) {
		super(PostResponse.class);
		this.baseUrl = baseUrl;
		this.verifySecret = verifySecret;
		params.set("u", userAuthKey);
		params.set("a", appKey);
	}

	@Override
	public PostResponse loadDataFromNetwork() throws Exception {
		long timestamp = System.currentTimeMillis()/1000;
		url = baseUrl + path;
		// Replaces the timestamp of any earlier attempt, so each load is built with the current
		// time.
		params.set("timestamp", ""+timestamp);
		String paramString = HMACHelper.getHMACParamString(verifySecret, params);
		url = url + paramString;
		// Logs only the base address and path, leaving out the appended query.
		Log.d(TAG,"url: "+baseUrl + path);

		Log.d(TAG, "GET CONTEST with URL "+baseUrl + path);

		try{
			RestTemplate restTemplate = getRestTemplate();
			synchronized (restTemplate) {
				return restTemplate.getForObject(url, PostResponse.class);
			}

		}catch(ConcurrentModificationException e){
			// A ConcurrentModificationException from the template is turned into a SpiceException
			// with a fixed message; the original exception is not kept.
			Log.d(TAG,"Concurrent Error");
			throw new SpiceException("Concurrent Exception");
		}
	}

}
