package net.telrerio.android.model;

import java.io.Serializable;

/**
 * An inbox message of the user; a banner message carries a special mission's title and credits.
 */
public class Message implements Serializable {

	String type;
	Content content;

	public String getType() {
		return type;
	}

	public Content getContent() {
		return content;
	}

	public static class Content implements Serializable {

		String title;
		int credits;

		public String getTitle() {
			return title;
		}

		public int getCredits() {
			return credits;
		}
	}
}
