/*
 * Fetches offers as an OfferList with a GET whose full address is built in the constructor. The
 * constructor fills params with the user key, the app key, a timestamp in seconds and an optional
 * limit, then appends the query string from HMACHelper to the offers path. loadDataFromNetwork
 * logs the address and calls the shared RestTemplate while holding its lock, reusing the same
 * address and timestamp on every attempt.
 */
package net.telrerio.android.net.request;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ConcurrentModificationException;

import net.telrerio.android.model.OfferList;
import net.telrerio.android.net.HMACHelper;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class GetOffersRequest extends SpringAndroidSpiceRequest<OfferList>{

	private String url;

	final String TAG = "GetOffersRequest";

	MultiValueMap<String,String> params = new LinkedMultiValueMap<String, String>();

	public GetOffersRequest(int limit, String userAuthKey, String appKey, String baseUrl,String verifySecret) {
		super(OfferList.class);
		// Fixed at construction, so the time sent is when the request was built, not when it runs.
		long timestamp = System.currentTimeMillis()/1000;
		params.set("u", userAuthKey);
		params.set("a", appKey);
		params.set("timestamp", ""+timestamp);
		// A limit of 0 leaves the parameter out; e.g. 3 adds a limit entry of 3 before HMACHelper
		// builds the query, so it becomes part of that query.
		if(limit!=0) {
			params.set("limit", ""+limit);
		}
		url = baseUrl + "api/v2/offers.json?";
		String paramString = HMACHelper.getHMACParamString(verifySecret, params);
		url = url + paramString;
	}

	@Override
	public OfferList loadDataFromNetwork() throws Exception {
		// log the address without its signed query string
		Log.d(TAG,"url: "+url.substring(0, url.indexOf('?') + 1));

		try{
			RestTemplate restTemplate = getRestTemplate();
			synchronized (restTemplate) {
				return restTemplate.getForObject(url, OfferList.class);
			}

		}catch(ConcurrentModificationException e){
			// The concurrency failure is rethrown as a SpiceException with a fixed message; the
			// original exception is not attached.
			Log.d(TAG,"Concurrent Error");
			throw new SpiceException("Concurrent Exception");
		}
	}

	/**
	 * Already complete after construction, with the query string included.
	 */
	public String getUrl() {
		return url;
	}

}
