/*
 * Accepts an invitation by POSTing a form to a path holding the invite code. Each execution builds
 * the URL and a fresh params map with user token, app id and a seconds timestamp, adds a vkey
 * obtained from HMACHelper with the secret, and sends the map urlencoded. The stored Context is
 * used only for user feedback when the server answers with a client error; any such failure ends
 * as a SpiceException.
 */
package net.telrerio.android.net.request;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ConcurrentModificationException;

import net.telrerio.android.model.PostResponse;
import net.telrerio.android.net.HMACHelper;
import net.telrerio.android.net.JsonSpiceService;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class PostInviteRequest extends SpringAndroidSpiceRequest<PostResponse> {

	final String TAG = "PostInviteRequest";
	private String appKey;
	private long timestamp;
	private String baseUrl;
	private String inviteCode;
	private String url;
	private String userToken;
	private String verifySecret;
	/**
	 * Used only on the main thread to build the error dialog, so it must be one that can host a
	 * dialog, such as an Activity still on screen.
	 */
	Context context = null;

	/**
	 * PATH is the base URL, APP_KEY the secret and APP_ID the value sent as a.
	 */
	public PostInviteRequest(Context ctx, String NetworkInviteCode, String APP_ID,
			String pUserToken, String PATH, String APP_KEY) {
		super(PostResponse.class);
		inviteCode = NetworkInviteCode;
		appKey = APP_ID;
		userToken = pUserToken;
		baseUrl = PATH;
		verifySecret = APP_KEY;
		context = ctx;
	}

	@Override
	public PostResponse loadDataFromNetwork() throws Exception {

		// For invite code ABC the path is api/v2/invitations/accept/ABC.json, after a baseUrl
		// ending in '/'.
		this.url = baseUrl + "api/v2/invitations/accept/" + inviteCode + ".json";

		this.timestamp = System.currentTimeMillis()/1000;
		MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();

		params.set("u", userToken);
		params.set("a", appKey);
		params.set("timestamp", "" + timestamp);
		// Derived from u, a and timestamp only, before vkey itself is added to the form.
		String vKey = HMACHelper.getHMACParamString(verifySecret, params, true);	
		params.set("vkey", vKey);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<MultiValueMap<String, String>>(
				params, headers);

		// The form converter, added once, lets the template write the form map as an urlencoded
		// body.
		JsonSpiceService.addFormConverter(getRestTemplate());

		Log.d(TAG, "POST: " + url);
		// log only the parameter names, the values carry the user's auth key
		Log.d(TAG, "params: " + params.keySet().toString());

	
		try {
			RestTemplate restTemplate = getRestTemplate();
			synchronized(restTemplate) {
				return restTemplate.postForObject(url, request, PostResponse.class);
			}
		} catch (HttpClientErrorException e) {
			// A 4xx response shows its status code and text in a dialog on the main thread, and
			// the request still fails with a SpiceException.
			String code = e.getStatusCode().toString();
			Log.e(TAG, "HTTP Error: " + code);
			// loadDataFromNetwork runs on a RoboSpice worker thread, and a dialog must be built on
			// the UI thread, hence the Handler on the main Looper; the throw below happens at
			// once, not after the dialog is shown.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Error");
					builder.setMessage("Sorry, there was an Error: " + e.getStatusCode() + " " + e.getStatusText());
					builder.setNegativeButton("Cancel", null);
					builder.show();
				}
			});
			throw new SpiceException("Http Client Error Exception");
		} catch (ConcurrentModificationException e) {
			// Unlike the client-error branch, nothing is logged or shown here.
			throw new SpiceException("Concurrent Exception");
		}


	}

	public String getUrl() {
		return url;
	}

}
