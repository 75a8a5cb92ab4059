/*
 * Starts a card purchase when the buy button is tapped, disabling that button first so further
 * taps are ignored; nothing here enables it again.
 */
package net.telrerio.android.ui;

import android.view.View;
import android.widget.Button;

class BuyCardBuyClickListener implements View.OnClickListener {
	
	final Button buyButton;
	final BuyCardActivity.PlaceholderFragment fragment;
	
	BuyCardBuyClickListener(BuyCardActivity.PlaceholderFragment fragment, Button buyButton) {
		this.fragment = fragment;
		this.buyButton = buyButton;
	}

	@Override
	public void onClick(View view) {
		
		buyButton.setClickable(false);
		
		fragment.buyCard();
	}
}
