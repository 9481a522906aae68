/*
 * Collects an operation result as an optional counter plus an ordered list of messages. The
 * messages can be printed as one bracketed list or one per indented line.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.bai;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;
import com.ibm.dba.swat.cp4ba.util.Util;

import java.util.ArrayList;
import java.util.List;

public class BAIOperationResult extends AbstractBaseResult {
	
	protected Integer counter;
	protected List<String> messages = new ArrayList<>();
	
	
	public BAIOperationResult() {
	}
	
	public BAIOperationResult(String errorMessage) {
		super(errorMessage);
	}
	
	public void setCounter(int counter) {
		this.counter = counter;
	}
	public Integer getCounter() {
		return this.counter;
	}
	public void addMessage(String msg) {
		this.messages.add(msg);
	}
	public String getMessageArrayStyle() {
		return this.messages.toString();
	}
	/**
	 * Builds one line per message, each prefixed by the indent string from Util.indent and ending
	 * in a newline. No messages gives an empty string.
	 */
	public String getMessage(int indent) {
		String indentStr = Util.indent(indent);
		StringBuilder sb = new StringBuilder();
		final int size = this.messages.size();
		for (int i=0; i<size; ++i) {
			sb.append(indentStr).append(this.messages.get(i)).append("\n");
		}
		return sb.toString();
	}

	public String toString() {
		String result = super.toString();

		// The counter text, when set, goes straight before the base text with no separator. For
		// example, counter 3 gives counter '3' immediately followed by it.
		return new StringBuilder(this.counter!=null? "counter '"+this.counter+"'" : "").append(result).toString();
	}
}
