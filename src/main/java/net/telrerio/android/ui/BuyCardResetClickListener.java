/*
 * Forwards a tap to reset() on the fragment given at construction.
 */
package net.telrerio.android.ui;

import android.view.View;

class BuyCardResetClickListener implements View.OnClickListener {
	
	final BuyCardActivity.PlaceholderFragment fragment;
	
	BuyCardResetClickListener(BuyCardActivity.PlaceholderFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		
		fragment.reset();
	}
}
