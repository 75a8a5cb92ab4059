/*
 * Fetches the country list as a CountriesList with a GET to the countries endpoint. The
 * constructor records the user key and the app key in params. loadDataFromNetwork adds a timestamp
 * in seconds, builds the address, appends the query string from HMACHelper, and calls the shared
 * RestTemplate while holding its lock.
 */
package net.telrerio.android.net.request;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ConcurrentModificationException;

import net.telrerio.android.model.CountriesList;
import net.telrerio.android.net.HMACHelper;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class GetCountriesRequest extends SpringAndroidSpiceRequest<CountriesList>{


	private String baseUrl;

	private String verifySecret;

	private String url;

	final String TAG = "GetCountriesRequest";

	MultiValueMap<String,String> params = new LinkedMultiValueMap<String, String>();

	public GetCountriesRequest(String userAuthKey, String appKey, String baseUrl,String verifySecret) {
		super(CountriesList.class);
		this.baseUrl = baseUrl;
		this.verifySecret = verifySecret;
		params.set("u", userAuthKey);
		params.set("a", appKey);
	}

	@Override
	public CountriesList loadDataFromNetwork() throws Exception {
		long timestamp = System.currentTimeMillis()/1000;
		// Uses set, so a repeated load swaps in the current time rather than adding a second
		// timestamp.
		params.set("timestamp", ""+timestamp);
		url = baseUrl + "api/v2/countries.json?";
		// Logged before the query is appended, so the log shows only the address.
		Log.d(TAG,"url: "+url);
		String paramString = HMACHelper.getHMACParamString(verifySecret, params);
		url = url + paramString;

		try{
			RestTemplate restTemplate = getRestTemplate();
			synchronized (restTemplate) {
				return restTemplate.getForObject(url, CountriesList.class);
			}

		}catch(ConcurrentModificationException e){
			// The concurrency failure is rethrown as a SpiceException with a fixed message; the
			// original exception is not attached.
			Log.d(TAG,"Concurrent Error");
			throw new SpiceException("Concurrent Exception");
		}
	}

	/**
	 * Null until loadDataFromNetwork has run; after that it holds the full address, query
	 * included, of the most recent load.
	 */
	public String getUrl() {
		return url;
	}

}
