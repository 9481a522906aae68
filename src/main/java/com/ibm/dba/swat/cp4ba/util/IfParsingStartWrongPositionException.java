/*
 * Subtype of IfParsingException whose three constructors only pass their arguments on, so a wrong
 * start position can be caught apart from other parsing failures.
 */
package com.ibm.dba.swat.cp4ba.util;

public class IfParsingStartWrongPositionException extends IfParsingException {
	private static final long serialVersionUID = 1L;

	public IfParsingStartWrongPositionException(String message, String statement, int pos) {
		super(message, statement, pos);
	}

	public IfParsingStartWrongPositionException(String message, Throwable t, String statement, int pos) {
		super(message, t, statement, pos);
	}

	public IfParsingStartWrongPositionException(Throwable t, String statement, int pos) {
		super(t, statement, pos);
	}

}
