/*
 * Registers the device with the backend as a RoboSpice request. loadDataFromNetwork gathers the
 * device and account fields held by the instance into a form-encoded body, POSTs it to baseUrl +
 * "api/v2/users.json" through the request's Spring rest template, and returns the response mapped
 * to AppUserData. Both constructors fix the URL, but only the long one fills the device fields. A
 * request built with the short one therefore sends those keys with null values, apart from the
 * three handled specially below.
 */
package net.telrerio.android.net.request;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ConcurrentModificationException;

import net.telrerio.android.model.AppUserData;
import net.telrerio.android.net.JsonSpiceService;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class PostUserDataRequest extends SpringAndroidSpiceRequest<AppUserData> {

	final String TAG = "PostUserDataRequest";
	
	private   String appKey;
	private   String verifySecret;	
	/**
	 * Whole seconds since the epoch. The value set by the first constructor is replaced on every
	 * load, so the timestamp sent is when the request runs, not when it was built.
	 */
	private   long timestamp;
	private   String url;
	
	private String androidId;
	private String mac;
	private String deviceName;
	private String device;
	private String osVersion;
	private String googleId;
	private String fbUid;
	private String fbAccessToken;
	private String screenSize;
	private String androidImei;
	private String googleAdId;

	public PostUserDataRequest(String appKey, String verifyKey, String baseUrl) {
		// indicate the type of object you are expecting from the web-service
		super(AppUserData.class);
		this.appKey = appKey;
		this.timestamp = System.currentTimeMillis() / 1000;
		this.url = baseUrl + "api/v2/users.json";
	}
	
	public PostUserDataRequest(String androidId, String mac, String deviceName, 
			String device, String osVersion, String googleId, String fbUid, 
			String fbAccessToken, String screenSize, String appKey, String baseUrl, String imei, String gooadid) {
		// indicate the type of object you are expecting from the web-service
		super(AppUserData.class);
		this.appKey = appKey;
		this.androidImei = imei;
		this.googleAdId = gooadid;
		this.androidId = androidId;
		this.mac = mac;
		this.deviceName = deviceName;
		this.device = device;
		this.osVersion = osVersion;
		this.googleId = googleId;
		this.fbUid = fbUid;
		this.fbAccessToken = fbAccessToken;
		this.screenSize = screenSize;
		this.url = baseUrl + "api/v2/users.json";
	}

	@Override
	public AppUserData loadDataFromNetwork() throws Exception {
		
		// Integer division drops the milliseconds, e.g. 1999 ms gives 1.
		timestamp = System.currentTimeMillis() / 1000;
		
		MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
		
		// set replaces any earlier value for a key, so each key carries exactly one value, and
		// LinkedMultiValueMap keeps the body in insertion order.
		params.set("android_id", androidId);
    	params.set("mac", mac);
    	params.set("device_name", deviceName);
    	params.set("device", device);
    	params.set("os_version", osVersion);
    	params.set("google_id", googleId);
    	// The phone id key is left out entirely when no IMEI was given, while the two Facebook
    	// fields below are sent as empty strings instead.
    	if (androidImei != null) {
    		params.set("android_phone_id", androidImei);
    	}
    	params.set("google_advertising_id", googleAdId);
    	if (fbUid != null) {
    		params.set("fb_uid", fbUid);
    	} else {
    		params.set("fb_uid", "");
    	}
    	
    	if (fbAccessToken != null) {
    		params.set("fb_access_token", fbAccessToken);
    	} else {
    		params.set("fb_access_token", "");
    	}
    	params.set("screen_size", screenSize);
		
		params.set("a", appKey);
		params.set("timestamp", "" + timestamp);
		
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<MultiValueMap<String, String>>(params, headers);
		JsonSpiceService.addFormConverter(getRestTemplate());
		Log.d(TAG, "POST: " + url);
		// Only key names are logged, so values such as the Facebook access token stay out of the
		// log.
		Log.d(TAG, "params: " + params.keySet());
		try {
			// Locking on the template object serialises this post with any other code that
			// synchronises on the same template.
			synchronized (getRestTemplate())
            {
    			return getRestTemplate().postForObject(url, request, AppUserData.class);
            }
		} catch (ConcurrentModificationException e) {
			Log.d(TAG, "Concurrent Error");
			// A concurrent-modification failure is rethrown as a SpiceException, so RoboSpice
			// reports it as an ordinary request failure.
			throw new SpiceException("Concurrent Exception");
		}
	}

	public String getUrl() {
		return url;
	}
}
