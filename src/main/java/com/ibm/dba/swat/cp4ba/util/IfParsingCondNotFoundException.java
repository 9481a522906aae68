package com.ibm.dba.swat.cp4ba.util;

/**
 * No condition was found for an if/elseif statement.
 */
public class IfParsingCondNotFoundException extends IfParsingException {
	private static final long serialVersionUID = 1L;

	public IfParsingCondNotFoundException(String message, String statement, int pos) {
		super(message, statement, pos);
	}
}
