/*
 * An event's name, with a getter and no setter.
 */
package net.telrerio.android.model;

public class ABOEvent {

	String name;

	public String getName() {
		return name;
	}
}
