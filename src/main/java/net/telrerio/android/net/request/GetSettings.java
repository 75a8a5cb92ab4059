/*
 * Builds a GET for the settings groups, with its whole query string fixed in the constructor from
 * the user key, app key, a seconds timestamp and the test value, handed with the secret to
 * HMACHelper. When RoboSpice runs the request, loadDataFromNetwork fetches that stored URL with
 * the shared RestTemplate and maps the body to SettingsList.
 */
package net.telrerio.android.net.request;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ConcurrentModificationException;

import net.telrerio.android.model.SettingsList;
import net.telrerio.android.net.HMACHelper;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class GetSettings extends SpringAndroidSpiceRequest<SettingsList> {

	final String TAG = "GetSettingsRequest";
	MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
	private String url;
	
	public GetSettings(String tests, String userAuthKey, String appKey, String baseUrl, String verifySecret) {
		super(SettingsList.class);
		// Taken once here, so a request executed later still sends the construction-time value;
		// 5,999 ms divides down to 5 seconds.
		long timeStamp = System.currentTimeMillis()/1000;
	
		params.set("u", userAuthKey);
		params.set("a", appKey);
		params.set("timestamp", ""+timeStamp);
		params.set("test", tests);

		// The path has no leading slash, so baseUrl must end with '/'; the trailing '?' comes
		// before the helper's parameter string.
		url = baseUrl + "api/v2/settings/groups.json?";
		String paramString = HMACHelper.getHMACParamString(verifySecret, params);
		url = url + paramString;
		
	}

	@Override
	public SettingsList loadDataFromNetwork() throws Exception {

		// log only the endpoint, the query carries the user's auth key
		Log.d(TAG, "url: " + url.substring(0, url.indexOf('?') + 1));
		try {		
			RestTemplate restTemplate = getRestTemplate();
			// Requests sharing one template run their exchanges one at a time, and a
			// ConcurrentModificationException from it is rethrown as a SpiceException so RoboSpice
			// reports a failed request.
			synchronized(restTemplate) {
				return restTemplate.getForObject(url, SettingsList.class);
			}
		} catch (ConcurrentModificationException e) {
			Log.d(TAG, "Concurrent Error");		
			throw new SpiceException("Concurrent Exception");
		}
	}

	public String getUrl(){
		return url;
	}
	
}
