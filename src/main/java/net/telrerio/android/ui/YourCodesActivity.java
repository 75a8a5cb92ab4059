/*
 * Shows the signed-in user's gift cards in a list, which is fetched through a RoboSpice manager
 * that starts in onStart and stops in onStop. Each onResume sends a new request when an app user
 * exists and shows a progress dialog until the listener answers. On success the listener either
 * fills the adapter and refreshes the list, or clears it and shows the no-cards text. On failure
 * it only dismisses the dialog.
 */
package net.telrerio.android.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.R;
import net.telrerio.android.adapter.MyGiftCardsAdapter;
import net.telrerio.android.model.AppUser;
import net.telrerio.android.model.MyCardsList;
import net.telrerio.android.net.JsonSpiceService;
import net.telrerio.android.net.request.GetMyGiftCardsRequest;
import net.telrerio.android.ui.dialogs.MyProgressDialog;

public class YourCodesActivity extends TelreRioActivity {

	final String TAG = YourCodesActivity.class.getSimpleName();

	private MyProgressDialog mProgressDialog;

	/**
	 * Requests sent through this manager need it started, and onStart makes sure it is.
	 */
	protected SpiceManager spiceManager = new SpiceManager(JsonSpiceService.class);

	private String JSON_CACHE_KEY = "";

	private ListView myGiftCardsView;

	private GetMyGiftCardsRequest myOGiftCardsRequest = null;

	private MyGiftCardsAdapter myGiftCardsAdapter = null;

	private TextView noCardsView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_your_codes);

		noCardsView = (TextView) findViewById(R.id.currentlyNoCardsTextView);
		// Stays hidden until a request returns no cards, so the empty message does not appear
		// while loading.
		noCardsView.setVisibility(View.GONE);

		myGiftCardsView = (ListView) findViewById(R.id.myGiftCardsListView);

		// create and set the adapter for the my gift cards
		myGiftCardsAdapter = new MyGiftCardsAdapter(this, R.layout.list_my_gift_cards_item, new ArrayList<>());
		// The adapter starts with an empty list, and the listener later replaces its cards.
		myGiftCardsView.setAdapter(myGiftCardsAdapter);

	}

	@Override
	public void onStart() {
		super.onStart();

		// The guard keeps a manager that is already running from being started again.
		if (!spiceManager.isStarted()) {
			spiceManager.start(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (spiceManager.isStarted()) {
			spiceManager.shouldStop();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so coming back to this screen reloads the cards.
		requestMyGiftCards();
	}

	private void requestMyGiftCards() {

		AppUser user = DroidBountyApplication.getAppUser();

		// With no app user nothing is requested, and the list keeps whatever it showed.
		if (user != null) {

			String userAuthToken = user.getAuthToken();

			// A dialog that is still showing is reused, so repeated resumes don't stack dialogs.
			if (!(mProgressDialog != null && mProgressDialog.isShowing())) {
				mProgressDialog = MyProgressDialog.show(YourCodesActivity.this, "", "");
			}

			myOGiftCardsRequest = new GetMyGiftCardsRequest(userAuthToken, getString(R.string.api_key), getResources().getString(R.string.base_url),
					getResources().getString(R.string.hmac_request_secret));

			// execute the request
			spiceManager.execute(myOGiftCardsRequest, JSON_CACHE_KEY, -1L, new MyGiftCardsRequestListener());

		}

	}

	private class MyGiftCardsRequestListener implements RequestListener<MyCardsList> {

		@Override
		public void onRequestFailure(SpiceException e) {

			// The list and the no-cards text are left as they were.
			Log.d(TAG, "onRequestFailure(): " + e.toString());

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

		}

		@Override
		public void onRequestSuccess(final MyCardsList giftCards) {

			// stop dialog
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			// For example, three cards take this branch, while zero cards or a null result go to
			// the else branch.
			if (giftCards != null && giftCards.size() > 0) {
				noCardsView.setVisibility(View.GONE);

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// update the UI here
						myGiftCardsAdapter.setGiftCards(giftCards);
						// update the list view
						myGiftCardsAdapter.notifyDataSetChanged();

					}

				});

			} else {
				// Shown for a null or empty result, in place of any cards listed before.
				myGiftCardsAdapter.reset();
				noCardsView.setVisibility(View.VISIBLE);
			}

		}

	}

}
