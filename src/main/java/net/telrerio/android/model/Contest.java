/*
 * A contest's link, image and link type, exposed only through getters.
 */
package net.telrerio.android.model;

import java.io.Serializable;

public class Contest implements Serializable {

	String link;
	String image;
	String linkType;

	public String getLink() {
		return link;
	}

	public String getImage() {
		return image;
	}

	public String getLinkType() {
		return linkType;
	}
}
