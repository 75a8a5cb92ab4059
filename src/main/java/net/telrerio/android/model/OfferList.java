/*
 * Holds a JSON array of offers as deserialized by Jackson, with unknown properties ignored or
 * passed to an any-setter, and lets callers draw one offer uniformly at random.
 */
package net.telrerio.android.model;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferList extends ArrayList<Offer>{
	private Map<String, Object> unknownParameters;

	@JsonAnySetter
	protected void handleUnknown(String key, Object value) {
		this.unknownParameters.put(key, value);
	}

	private Random randomGenerator = new Random();

	/**
	 * The list must not be empty: nextInt(0) throws IllegalArgumentException. With three offers
	 * the index is 0, 1 or 2.
	 */
	public Offer anyOffer() {
		// I get a random number between this object bounds
		int index = randomGenerator.nextInt(this.size());   
		Offer item = this.get(index);   
		return item;
	}

}
