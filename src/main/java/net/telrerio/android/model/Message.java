package net.telrerio.android.model;

import java.io.Serializable;

/**
 * An inbox message of the user, by subject; a special mission's message carries its title and
 * credits.
 */
public class Message implements Serializable {

	String subject;
	Content content;

	public String getSubject() {
		return subject;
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
