package net.telrerio.android.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import net.telrerio.android.DroidBountyApplication;
import net.telrerio.android.R;
import net.telrerio.android.model.Offer;

/**
 * Handles a tap on an offer row. It opens a banner placeholder's link in an external browser, or
 * else sends a click request to the API and shows a progress dialog.
 */
class OfferListItemClickListener implements AdapterView.OnItemClickListener {
	
	final OfferListFragment fragment;
	
	OfferListItemClickListener(OfferListFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		Offer o = (fragment.offerListAdapter.getItem(position));
		// A null item for the tapped position means the handler does nothing.
		if (o != null) {
			
			Log.w("OfferListFragment", "click id: " + o.getId());
			Log.w("OfferListFragment", "click link: " + o.getLink());
			
			DroidBountyApplication.getAppUser().getAuthToken();
			fragment.getResources().getString(R.string.api_key);
			
			// banner placeholder: open the banner link in a browser
			if (o.getIsBannerPlaceholder()) {
				String url = o.getBanner().getLink();
				// Uri.parse does not validate the link, so a bad or unhandled URL shows up as
				// ActivityNotFoundException when no app can open it.
				try {
					Log.d("OfferListFragment", "open banner url: " + url); 
		            Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
		            	Uri.parse(url));
		            fragment.startActivity(browserIntent);
	            } 
	            catch (ActivityNotFoundException e) {
	            	
	            	// The error dialog offers only Cancel, whose null listener just dismisses it.
	            	AlertDialog.Builder builder = new AlertDialog.Builder(fragment.mActivity);
	            	builder.setTitle("Error: invalid URL");
	            	builder.setMessage("Unable to open this URL: " + url);
	            	
	    			// add a button
	    			builder.setNegativeButton("Cancel", null);

	       			// create and show the alert dialog
	    			AlertDialog dialog = builder.create();
	    			dialog.show();
	            }
			} else {
				// send request to api
				fragment.postOfferClickRequest(o);
								
				// The tapped offer is stored on the fragment after the request is sent, replacing
				// any offer stored by an earlier tap.
				fragment.offerUnderClickRequest = o;
				
				// Reuses a dialog that is already showing, e.g. after two quick taps, so progress
				// dialogs are not stacked.
				if (fragment.mProgressDialog == null || !fragment.mProgressDialog.isShowing()) {
					fragment.mProgressDialog = MyProgressDialog.show(fragment.mActivity, "", "");
				}
			}
		}
	}
}
