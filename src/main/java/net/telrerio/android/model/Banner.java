/*
 * A banner holding only its link, serializable as a whole.
 */
package net.telrerio.android.model;

import java.io.Serializable;

public class Banner implements Serializable {

	String link;

	public String getLink() {
		return link;
	}
}
