/*
 * Fetches events as EventsData with a GET whose full address is fixed when the object is built.
 * The constructor fills params with a timestamp in seconds and appends the query string from
 * HMACHelper to the events path. loadDataFromNetwork only logs and calls the shared RestTemplate
 * while holding its lock, so every attempt reuses the same address and timestamp.
 */
package net.telrerio.android.net.request;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ConcurrentModificationException;

import net.telrerio.android.model.EventsData;
import net.telrerio.android.net.HMACHelper;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class GetEvents extends SpringAndroidSpiceRequest<EventsData>{


	private String url;

	final String TAG = "GetEventsRequest";

	MultiValueMap<String,String> params = new LinkedMultiValueMap<String, String>();

	public GetEvents(String userAuthKey, String appKey, String baseUrl,String verifySecret) {
		super(EventsData.class);
		// Taken when the request object is built, not when it runs; e.g. a request built and then
		// executed ten seconds later still carries the earlier time.
		long timestamp = System.currentTimeMillis()/1000;
		params.set("u", userAuthKey);
		params.set("a", appKey);
		params.set("timestamp", ""+timestamp);
		url = baseUrl + "api/v2/events.json?";
		String paramString = HMACHelper.getHMACParamString(verifySecret, params);
		url = url + paramString;
	}

	@Override
	public EventsData loadDataFromNetwork() throws Exception {
		// log the address without its signed query string
		Log.d(TAG,"url: "+url.substring(0, url.indexOf('?') + 1));

		try{
			RestTemplate restTemplate = getRestTemplate();
			// Holding the template's lock keeps addFormConverter from changing the converter list
			// while this call iterates it.
			synchronized (restTemplate) {
				return restTemplate.getForObject(url, EventsData.class);
			}

		}catch(ConcurrentModificationException e){
			// The ConcurrentModificationException is replaced by a SpiceException with a fixed
			// message and no cause.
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
