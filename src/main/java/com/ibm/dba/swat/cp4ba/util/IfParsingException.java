/*
 * Unchecked exception for a failed parse that keeps the parsed statement and the position where
 * parsing stopped, besides the usual message and cause.
 */
package com.ibm.dba.swat.cp4ba.util;

public class IfParsingException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	protected String statement = null;
	protected int position = 0;

	public IfParsingException(String message, String statement, int pos) {
		super(message);
		this.position = pos;
		this.statement = statement;
	}

	public IfParsingException(String message, Throwable t, String statement, int pos) {
		super(message, t);
		this.position = pos;
		this.statement = statement;
	}

	public IfParsingException(Throwable t, String statement, int pos) {
		super(t);
		this.position = pos;
		this.statement = statement;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The text is the message, the position in quotes, the statement on its own line, then a
		// separator line. A null statement prints as "null".
		sb.append(super.getMessage()).append(" at position '").append(this.position).append("' of string:\n").append(this.statement).append("\n------------------------");	
		return sb.toString();
	}
	
}
