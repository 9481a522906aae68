/*
 * Holds an operation's outcome: it starts as a success, setError turns it into a failure with a
 * message, and toString reports the flag with the error or any success message.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav;

public abstract class AbstractBaseResult {

	/**
	 * Defaults to true, so a result with no setError call counts as success.
	 */
	protected  boolean success = true;
	protected String errorMessage;
	protected String successMessage;

	public AbstractBaseResult() {}

	public AbstractBaseResult( final String errorMessage ) {
		setError(errorMessage);
	}
	
	public void setError( final String errorMessage ) {
		this.success = false;
		this.errorMessage = errorMessage;
	}
	
	public boolean isSucess() {
		return success;
	}

	public boolean isFailure() {
		return !success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
	
	public String getSuccessMessage() {
		return successMessage;
	}
	@Override
	public String toString() {
		// A failure prints its error even when that is null; a success adds its message only if
		// one is set.
		return "isSuccess '" + isSucess() + "'"
				+ ((isSucess()==false) ? ( ", Error '" + errorMessage + "'")
										:
							( (successMessage != null) ? ( ", Message '" + successMessage + "'")
									:""));
	}

}
