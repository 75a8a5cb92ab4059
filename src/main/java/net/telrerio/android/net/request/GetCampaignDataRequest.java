/*
 * Fetches campaign data as a PostResponse with a GET to the campaigns endpoint. The constructor
 * stores the base address and secret, and puts the user key, the app key and any extra parameters
 * into params. loadDataFromNetwork adds a timestamp in seconds, appends the query string that
 * HMACHelper builds from the secret and params, and calls the shared RestTemplate while holding
 * its lock.
 */
package net.telrerio.android.net.request;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ConcurrentModificationException;
import java.util.Map;

import net.telrerio.android.model.PostResponse;
import net.telrerio.android.net.HMACHelper;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class GetCampaignDataRequest extends SpringAndroidSpiceRequest<PostResponse>{


	protected String baseUrl;

	protected String verifySecret;

	protected String url;

	final String TAG = "GetCampaignDataRequest";
	
	final String path = "api/v2/campaigns.json?";
	
	MultiValueMap<String,String> params = new LinkedMultiValueMap<String, String>();

	public GetCampaignDataRequest(String userAuthKey, String appKey, String baseUrl,String verifySecret,Map<String, String> extraParams) {
		super(PostResponse.class);
		this.baseUrl = baseUrl;
		this.verifySecret = verifySecret;
		params.set("u", userAuthKey);
		params.set("a", appKey);
		// Extra entries keyed u or a replace the values set just above, because setAll sets values
		// rather than adding them.
		params.setAll(extraParams);
	}

	@Override
	public PostResponse loadDataFromNetwork() throws Exception {
		// Whole seconds since the epoch; e.g. 1234567890123 ms becomes 1234567890.
		long timestamp = System.currentTimeMillis()/1000;
		url = baseUrl + path;
		// set replaces any timestamp from an earlier attempt, so a repeated load is built with the
		// current time instead of holding two values.
		params.set("timestamp", ""+timestamp);
		String paramString = HMACHelper.getHMACParamString(verifySecret, params);
		url = url + paramString;
		Log.d(TAG,"url: "+baseUrl + path);

		Log.d("GetCampaignDataRequest", "GET CAMPAIGN with URL "+baseUrl + path);

		try{
			RestTemplate restTemplate = getRestTemplate();
			synchronized (restTemplate) {
				return restTemplate.getForObject(url, PostResponse.class);
			}

		}catch(ConcurrentModificationException e){
			// The ConcurrentModificationException becomes a SpiceException with a fixed message,
			// and the original is not attached as its cause.
			Log.d(TAG,"Concurrent Error");
			throw new SpiceException("Concurrent Exception");
		}
	}

}
