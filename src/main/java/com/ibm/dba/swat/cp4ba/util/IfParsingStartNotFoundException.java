package com.ibm.dba.swat.cp4ba.util;

/**
 * No start of an if statement was found.
 */
public class IfParsingStartNotFoundException extends IfParsingException {
	private static final long serialVersionUID = 1L;

	public IfParsingStartNotFoundException(String message, String statement, int pos) {
		super(message, statement, pos);
	}
}
