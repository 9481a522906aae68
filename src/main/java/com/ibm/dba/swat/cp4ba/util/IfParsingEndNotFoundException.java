package com.ibm.dba.swat.cp4ba.util;

/**
 * No end was found for an if statement.
 */
public class IfParsingEndNotFoundException extends IfParsingException {
	private static final long serialVersionUID = 1L;

	public IfParsingEndNotFoundException(String message, String statement, int pos) {
		super(message, statement, pos);
	}
}
