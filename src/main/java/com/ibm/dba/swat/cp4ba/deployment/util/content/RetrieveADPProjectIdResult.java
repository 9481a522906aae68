/*
 * Holds the result of looking up a project id. It carries either the id passed to the constructor,
 * or, after setError, a failure flag and a message. success starts true and only setError changes
 * it.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content;

public class RetrieveADPProjectIdResult {

	private boolean success = true;
	private String errorMessage;
	private String adpProjectID;

	public RetrieveADPProjectIdResult() {
	}

	public RetrieveADPProjectIdResult(String adpProjectID) {
		this.adpProjectID = adpProjectID;
	}
	
	public void setError(String errorMessage) {
		this.success = false;
		this.errorMessage = errorMessage;	
	}	
	
	public boolean isSucess() {
		return success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getADPProjectId() {
		return adpProjectID;
	}	


}
