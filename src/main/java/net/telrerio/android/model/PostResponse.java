/*
 * Response holder whose map starts empty with room for 20 entries.
 */
package net.telrerio.android.model;

import java.util.HashMap;
import java.util.Map;

public class PostResponse {

	private Map<String, Object> unknownParameters;

	public PostResponse() {
		super();
		unknownParameters = new HashMap<>(20);
	}

	/**
	 * Returns the map itself, so changes made by callers show in this object.
	 */
	public Map<String, Object> getUnknownParameters() {
		return unknownParameters;
	}

}
