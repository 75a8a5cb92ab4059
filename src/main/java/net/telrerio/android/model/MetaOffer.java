/*
 * Carries the list of offer types that accompanies an offer list.
 */
package net.telrerio.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class MetaOffer implements Serializable{

	public MetaOffer() {
		super();
	}

	public MetaOffer(ArrayList<OfferType> offerTypes) {
		super();
		this.offerTypes = offerTypes;
	}
	
	/**
	 * Gson fills this from the JSON key offer_types, because the field name differs from the key.
	 */
	@SerializedName("offer_types")
	ArrayList<OfferType> offerTypes;

	public ArrayList<OfferType> getOfferTypes() {
		return offerTypes;
	}
	
}
