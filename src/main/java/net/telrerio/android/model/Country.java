/*
 * A country's name and code, exposed only through getters.
 */
package net.telrerio.android.model;

public class Country {

	String name;
	String code;

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}
}
