package com.ibm.dba.swat.cp4ba.util;

/**
 * A condition or expression could not be evaluated.
 */
public class EvaluationFailedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public EvaluationFailedException(String message) {
		super(message);
	}
}
