/*
 * Groups the offers that belong to one OfferType in a mutable list that callers either fill one
 * offer at a time or replace wholesale.
 */
package net.telrerio.android.model;

import java.io.Serializable;
import java.util.ArrayList;

public class CategoryPowerOffers implements Serializable {

	ArrayList<Offer> offers;
	OfferType        offerType;

	public CategoryPowerOffers() {
		super();
	}

	public CategoryPowerOffers(ArrayList<Offer> offers, OfferType offerType) {
		super();
		this.offers = offers;
		this.offerType = offerType;
	}

	/**
	 * Starts with an empty list, so addOffer and addAllOffers can be called straight away.
	 */
	public CategoryPowerOffers(OfferType offerType) {
		super();
		this.offerType = offerType;
		offers = new ArrayList<>();
	}

	public ArrayList<Offer> getOffers() {
		return offers;
	}

	public OfferType getOfferType() {
		return offerType;
	}
	
	public void clearOffers() {
		offers.clear();
	}

	public void addOffer(final Offer o) {
		offers.add(o);
	}

	/**
	 * Clears before adding, so the list ends up holding exactly the contents of newOffers rather
	 * than having them appended.
	 */
	public void addAllOffers(final ArrayList<Offer> newOffers) {
		offers.clear();
		offers.addAll(newOffers);
	}

}
