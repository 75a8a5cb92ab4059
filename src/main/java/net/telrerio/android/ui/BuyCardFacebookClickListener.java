package net.telrerio.android.ui;

import android.view.View;

/**
 * Passes a tap to the hosting BuyCardActivity's Facebook login handler. The cast only works while
 * the fragment is attached to a BuyCardActivity.
 */
class BuyCardFacebookClickListener implements View.OnClickListener {
	
	final BuyCardActivity.PlaceholderFragment fragment;
	
	BuyCardFacebookClickListener(BuyCardActivity.PlaceholderFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {

		BuyCardActivity activity = (BuyCardActivity)fragment.getActivity();		
		activity.facebookLoginClicked();
	}
}
