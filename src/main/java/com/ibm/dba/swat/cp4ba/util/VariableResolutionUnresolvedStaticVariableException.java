package com.ibm.dba.swat.cp4ba.util;

/**
 * A static variable could not be resolved where it had to be.
 */
public class VariableResolutionUnresolvedStaticVariableException extends IfParsingException {
	private static final long serialVersionUID = 1L;

	public VariableResolutionUnresolvedStaticVariableException(String message, String statement, int pos) {
		super(message, statement, pos);
	}
}
