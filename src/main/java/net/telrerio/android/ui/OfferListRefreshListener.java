package net.telrerio.android.ui;

import eu.erikw.PullToRefreshListView;

/**
 * Refreshes the offer list when the user pulls it down, by calling requestOffers(false) on the
 * fragment.
 */
class OfferListRefreshListener implements PullToRefreshListView.OnRefreshListener {

	final OfferListFragment fragment;
	
	OfferListRefreshListener(OfferListFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onRefresh() {
		fragment.requestOffers(false);
	}

}
