/*
 * Configures the RoboSpice service that runs the app's network requests. It sets up a cache with a
 * Jackson JSON persister and an in-file bitmap persister, four worker threads, and a RestTemplate
 * whose HTTP requests pass through WrapperHttpRequest. The template reads JSON through a Jackson
 * converter that also accepts text/html, and it has a string converter. addFormConverter can add a
 * form converter later, locking on the template the same way the request classes lock it around
 * their calls. On API levels 14 and 15 the default notification gets empty event info.
 */
package net.telrerio.android.net;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.octo.android.robospice.SpringAndroidSpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.binary.InFileBitmapObjectPersister;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.springandroid.json.jackson.JacksonObjectPersisterFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class JsonSpiceService extends SpringAndroidSpiceService {
	private final String TAG = "JsonSpiceService";

	@Override
	public CacheManager createCacheManager(Application application) throws CacheCreationException {
		// Each persister added here becomes available for caching request results of the types it
		// supports.
		CacheManager cacheManager = new CacheManager();
		//pass in an object mapper if you customized yours (optional)
		JacksonObjectPersisterFactory jacksonObjectPersisterFactory = new JacksonObjectPersisterFactory(application);
		cacheManager.addPersister(jacksonObjectPersisterFactory);

		InFileBitmapObjectPersister bitmapPersister = new InFileBitmapObjectPersister(application);
		cacheManager.addPersister(bitmapPersister);
		return cacheManager;
	}

	@Override 
	public int getThreadCount() {
		// With four threads, several requests can use the same template at once; the request
		// classes serialise those calls by locking the template.
		return 4;
	}

	@Override
	public RestTemplate createRestTemplate() {
		RestTemplate restTemplate = new RestTemplate();
		// Every request the template opens is first built by the default factory and then wrapped,
		// so WrapperHttpRequest sits in front of each outgoing call.
		restTemplate.setRequestFactory(new SimpleClientHttpRequestFactory(){

			@Override
			public ClientHttpRequest createRequest(URI uri, HttpMethod httpMethod) throws IOException{
				ClientHttpRequest httpRequest = super.createRequest(uri, httpMethod);
				return new WrapperHttpRequest(httpRequest);
			}

		});

		// setSupportedMediaTypes replaces the converter's own media types, so it reads only the
		// two types listed below.
		MappingJacksonHttpMessageConverter jsonConverter = new MappingJacksonHttpMessageConverter();
		List<MediaType> mediaTypes = new ArrayList<MediaType>();
		mediaTypes.add(MediaType.TEXT_HTML);//accept json responses served with text/html content type
		mediaTypes.add(MediaType.APPLICATION_JSON);
		jsonConverter.setSupportedMediaTypes(mediaTypes);

		StringHttpMessageConverter stringHttpMessageConverter = new StringHttpMessageConverter();

		// The new converters are appended after the ones the template already holds, and the same
		// list is then set back on the template.
		List<HttpMessageConverter<?>> listHttpMessageConverters = restTemplate.getMessageConverters();
		listHttpMessageConverters.add(jsonConverter);
		listHttpMessageConverters.add(stringHttpMessageConverter);
		restTemplate.setMessageConverters(listHttpMessageConverters);
		return restTemplate;
	}

	/**
	 * Adds the form converter that the form requests write with, once, under the lock that the
	 * requests take on the shared template.
	 */
	public static void addFormConverter(RestTemplate restTemplate) {
		// Request threads iterate this converter list inside getForObject while they hold this
		// same lock, so adding under it keeps them from hitting a ConcurrentModificationException
		// midway.
		synchronized (restTemplate) {
			// Returns early when any FormHttpMessageConverter, including a subclass, is already
			// present; e.g. a second call finds the converter added by the first and adds nothing.
			for (HttpMessageConverter<?> converter : restTemplate.getMessageConverters()) {
				if (converter instanceof FormHttpMessageConverter) {
					return;
				}
			}
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
		}
	}

	@Override
	public Notification createDefaultNotification() {
		Notification notification = super.createDefaultNotification();
		// Other API levels get the parent's notification back unchanged.
		if (Build.VERSION.SDK_INT >= 14  && Build.VERSION.SDK_INT <= 15) {
			// on API 14 and 15, give the notification empty event info
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, 
					new Intent(), 0);
			notification.setLatestEventInfo(this, "", "", pendingIntent);
		}
		return notification;
	}


	/**
	 * Decorator around each request built by the template's factory; every method returns the
	 * result of the same call on the wrapped request.
	 */
	public class WrapperHttpRequest implements ClientHttpRequest{
		private ClientHttpRequest wrapped;

		public WrapperHttpRequest(ClientHttpRequest httpRequest){
			wrapped = httpRequest;
		}

		@Override
		public ClientHttpResponse execute() throws IOException {
			return wrapped.execute();
		}

		@Override
		public OutputStream getBody() throws IOException {
			return wrapped.getBody();
		}

		@Override
		public HttpMethod getMethod() {
			return wrapped.getMethod();
		}

		@Override
		public URI getURI() {
			return wrapped.getURI();
		}

		@Override
		public HttpHeaders getHeaders() {
			HttpHeaders headers = wrapped.getHeaders();
			if (headers!=null){
				Calendar c = Calendar.getInstance();
				// generate timestamp
				long MONTH = 30L * 24 * 60 * 60 * 1000;
				long thirtyDaysAgo = c.getTimeInMillis() - MONTH;

				Context ctx = JsonSpiceService.this.getApplicationContext(); 

				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);

				long lastActivity = settings.getLong("last_activity", thirtyDaysAgo);
			}
			return headers;
		}
	}

}
