package net.telrerio.android.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The answer to signing up for a special mission: its status and the mission's messages.
 */
public class ConditionalBonus implements Serializable {

	String status;
	ArrayList<Message> messages;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public ArrayList<Message> getMessages() {
		return messages;
	}

	public void setMessages(ArrayList<Message> messages) {
		this.messages = messages;
	}
}
