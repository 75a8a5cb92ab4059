/*
 * Periodically fetches a small set of offers in the background and hands them to the application
 * for the lock screen. startActionUpdateOffers stores the caller's context in a static field and
 * starts the service; onHandleIntent then schedules RequestTask on a static Timer, first after one
 * minute and then every three hours. Each run starts the SpiceManager if needed and executes a
 * GetOffersRequest, but only when an app user exists and the device is on Wi-Fi;
 * OfferBackgroundRequestListener filters the result and stores it. RequestTask reads the static
 * context, so the service has to be launched through startActionUpdateOffers.
 */
package net.telrerio.android.net;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.Timer;
import java.util.TimerTask;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.R;
import net.telrerio.android.model.Offer;
import net.telrerio.android.model.OfferList;
import net.telrerio.android.net.request.GetOffersRequest;

public class BackgroundIntentService extends IntentService {

	/**
	 * Passed as the limit of GetOffersRequest; because it is nonzero, the request carries a limit
	 * entry of 3.
	 */
	private final int OFFERS_LIMIT = 3;
	private String JSON_CACHE_KEY = "";
	private final String TAG = "BackgroundIntentService";
	private static final String ACTION_UPDATE_OFFERS = "net.telrerio.android.net.action.update_offers";
	private final int UPDATE_LOOP_HOURS = 3;
	private final int MILISECONDS_IN_HOUR = 1000*60*60;//3600000
	private final int DELAY = 60 * 1000;// 1 minute
	/**
	 * Set by startActionUpdateOffers and read by every timer run for resources, connectivity
	 * checks and starting the SpiceManager; it stays null until that method has been called.
	 */
	private static Context ctx;
	private static Timer timer = new Timer();
	protected SpiceManager spiceManager = new SpiceManager(JsonSpiceService.class);

	public static void startActionUpdateOffers(Context context) {
		ctx = context;
		Intent intent = new Intent(context, BackgroundIntentService.class);
		intent.setAction(ACTION_UPDATE_OFFERS);
		context.startService(intent);
	}

	public BackgroundIntentService() {
		super("BackgroundIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_UPDATE_OFFERS.equals(action)) {
				// The period is 3 * 3600000 = 10800000 ms, and the first run waits DELAY, which is
				// 60000 ms.
				timer.scheduleAtFixedRate(new RequestTask(), DELAY, UPDATE_LOOP_HOURS * MILISECONDS_IN_HOUR);
			}
		}
	}

	private class RequestTask extends TimerTask {
		@Override
		public void run() {
			// The first run starts the manager with the stored context; later runs find it started
			// and skip this.
			if(!spiceManager.isStarted())
				spiceManager.start(ctx);
			String apiKeyOffer = ctx.getResources().getString(R.string.api_key_lockscreen);
			boolean isWifi = isConnectedWifi(ctx);
			// Skips the fetch when no user is logged in or the active network is not Wi-Fi; the
			// next scheduled run tries again three hours later.
			if(DroidBountyApplication.getAppUser()!=null&&isWifi){
				String userToken = DroidBountyApplication.getAppUser().getAuthToken();
				GetOffersRequest offerListRequest = new GetOffersRequest(OFFERS_LIMIT,userToken,apiKeyOffer,ctx.getResources().getString(R.string.base_url),ctx.getString(R.string.hmac_request_secret_lockscreen));
				spiceManager.execute(offerListRequest, JSON_CACHE_KEY, -1L, new OfferBackgroundRequestListener());
			}

		}
	}
	private class OfferBackgroundRequestListener implements RequestListener<OfferList> {
		@Override
		public void onRequestFailure(SpiceException e) {
			Log.d(TAG, "onRequestFailure(): " + e.toString());
		}

		@Override
		public void onRequestSuccess(OfferList offers) {
			if(offers != null){
				Log.d(TAG, "successfully downloaded "+offers.size()+"offers");
				// Copies only entries that are non-null and have a non-null id, so the stored list
				// holds no offer without an id; e.g. five downloaded offers with one null id leave
				// four.
				OfferList cleanedOffers = new OfferList();
				for(Offer o : offers) {
					if(o!=null && o.getId()!=null) {
						cleanedOffers.add(o);
					}
				}
				DroidBountyApplication.setOffersLockScreen(cleanedOffers);
			}else{
				Log.d(TAG,"No offers found");
			}
		}
	}
	
	/**
	 * Returns false when there is no active network, when it is not connected, or when its type is
	 * anything other than Wi-Fi.
	 */
	private static boolean isConnectedWifi(Context context){
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo info = connManager.getActiveNetworkInfo();
	    return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

}
