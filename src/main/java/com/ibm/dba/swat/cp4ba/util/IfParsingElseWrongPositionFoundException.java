package com.ibm.dba.swat.cp4ba.util;

/**
 * An else branch comes before the condition end of its if statement.
 */
public class IfParsingElseWrongPositionFoundException extends IfParsingException {
	private static final long serialVersionUID = 1L;

	public IfParsingElseWrongPositionFoundException(String message, String statement, int pos) {
		super(message, statement, pos);
	}
}
