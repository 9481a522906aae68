package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of polling an asynchronous studio task, with the messages collected on the way.
 */
public class AsyncStatusResult {
	public boolean success;
	public List<String> messages = new ArrayList<>();

	public AsyncStatusResult(boolean success) {
		this.success = success;
	}

	public void addMessage(String message) {
		messages.add(message);
	}

	@Override
	public String toString() {
		return "success '" + success + "'" + (messages.isEmpty() ? "" : ", messages " + messages);
	}
}
