/*
 * Fetches the gift cards for a country as a RewardList with a GET to the gift cards endpoint. The
 * constructor records the user key, the app key and the country in params. Each load adds a
 * timestamp in seconds, appends the query string from HMACHelper to the path, and calls the shared
 * RestTemplate while holding its lock.
 */
package net.telrerio.android.net.request;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ConcurrentModificationException;

import net.telrerio.android.model.RewardList;
import net.telrerio.android.net.HMACHelper;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class GetGiftCardsRequest extends SpringAndroidSpiceRequest<RewardList>{


	private String baseUrl;

	private String verifySecret;

	private String url;

	final String TAG = "GetGiftCardsRequest";

	MultiValueMap<String,String> params = new LinkedMultiValueMap<String, String>();

	public GetGiftCardsRequest(String country,String userAuthKey, String appKey, String baseUrl,String verifySecret) {
		super(RewardList.class);
		this.baseUrl = baseUrl;
		this.verifySecret = verifySecret;
		params.set("u", userAuthKey);
		params.set("a", appKey);
		// Because the country is already in params when the query is built, it goes through
		// HMACHelper together with the keys and the timestamp.
		params.set("country", country);
	}

	@Override
	public RewardList loadDataFromNetwork() throws Exception {
		long timestamp = System.currentTimeMillis()/1000;
		params.set("timestamp", ""+timestamp);
		url = baseUrl + "api/v2/gift_cards.json?";
		// Logged before the query is appended, so only the address appears in the log.
		Log.d(TAG,"url: "+url);
		String paramString = HMACHelper.getHMACParamString(verifySecret, params);
		url = url + paramString;

		try{
			RestTemplate restTemplate = getRestTemplate();
			synchronized (restTemplate) {
				return restTemplate.getForObject(url, RewardList.class);
			}

		}catch(ConcurrentModificationException e){
			// The concurrency failure is rethrown as a SpiceException with a fixed message; the
			// original exception is dropped.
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
