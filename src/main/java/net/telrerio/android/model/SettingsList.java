/*
 * Holds a JSON array of SettingsTest entries as deserialized by Jackson, with unknown properties
 * ignored or passed to an any-setter, and lets callers pick one entry uniformly at random.
 */
package net.telrerio.android.model;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SettingsList extends ArrayList<SettingsTest>{
	private Map<String, Object> unknownParameters;

	@JsonAnySetter
	protected void handleUnknown(String key, Object value) {
		this.unknownParameters.put(key, value);
	}

	private Random randomGenerator = new Random();

	/**
	 * Returns a settings entry despite its name; on an empty list nextInt(0) throws
	 * IllegalArgumentException, otherwise each entry is equally likely.
	 */
	public SettingsTest anyOffer() {
		// I get a random number between this object bounds
		int index = randomGenerator.nextInt(this.size());   
		SettingsTest item = this.get(index);   
		return item;
	}

}
