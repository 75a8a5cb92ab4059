/*
 * Fetches the user's own gift cards as a MyCardsList with a GET to the my-cards path. The
 * constructor puts the user key and the app key into params. Each loadDataFromNetwork call adds a
 * timestamp in seconds, appends the query string that HMACHelper builds from the secret and
 * params, and calls the shared RestTemplate while holding its lock.
 */
package net.telrerio.android.net.request;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ConcurrentModificationException;

import net.telrerio.android.model.MyCardsList;
import net.telrerio.android.net.HMACHelper;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class GetMyGiftCardsRequest extends SpringAndroidSpiceRequest<MyCardsList>{


	private String baseUrl;

	private String verifySecret;

	private String url;

	final String TAG = "GetMyGiftCardsRequest";
	
	final String path = "api/v2/gift_cards/my.json?";

	MultiValueMap<String,String> params = new LinkedMultiValueMap<String, String>();

	public GetMyGiftCardsRequest(String userAuthKey, String appKey, String baseUrl,String verifySecret) {
		super(MyCardsList.class);
		this.baseUrl = baseUrl;
		this.verifySecret = verifySecret;
		params.set("u", userAuthKey);
		params.set("a", appKey);
	}

	@Override
	public MyCardsList loadDataFromNetwork() throws Exception {
		long timestamp = System.currentTimeMillis()/1000;
		url = baseUrl + path;
		// set replaces the timestamp of an earlier attempt, so a repeated load is built with the
		// current time.
		params.set("timestamp", ""+timestamp);
		String paramString = HMACHelper.getHMACParamString(verifySecret, params);
		url = url + paramString;
		// Logs the base address and path only, without the appended query.
		Log.d(TAG,"url: "+baseUrl + path);

		try{
			RestTemplate restTemplate = getRestTemplate();
			synchronized (restTemplate) {
				return restTemplate.getForObject(url, MyCardsList.class);
			}

		}catch(ConcurrentModificationException e){
			// A ConcurrentModificationException becomes a SpiceException carrying a fixed message,
			// without the original as its cause.
			Log.d(TAG,"Concurrent Error");
			throw new SpiceException("Concurrent Exception");
		}
	}

	/**
	 * Null until loadDataFromNetwork has run; after that it holds the full address of the most
	 * recent load.
	 */
	public String getUrl() {
		return url;
	}

}
