/*
 * Holds a list of ABOEvent that starts empty; setEvents swaps in the given list itself.
 */
package net.telrerio.android.model;

import java.util.ArrayList;

public class EventsData {

	ArrayList<ABOEvent> events = new ArrayList<>();

	public void setEvents(ArrayList<ABOEvent> events) {
		this.events = events;
	}

	public ArrayList<ABOEvent> getEvents() {
		return events;
	}

}
