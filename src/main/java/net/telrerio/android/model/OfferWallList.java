/*
 * Bundles one offer-wall result: its offers, a MetaOffer listing the offer types, and a Contest,
 * all exposed through getters.
 */
package net.telrerio.android.model;

import java.util.ArrayList;

public class OfferWallList {

	ArrayList<Offer> offers;
	MetaOffer meta;
	Contest contest;

	public Contest getContest() {
		return contest;
	}
	
	public ArrayList<Offer> getOffers() {
		return offers;
	}

	public MetaOffer getMeta() {
		return meta;
	}

}
