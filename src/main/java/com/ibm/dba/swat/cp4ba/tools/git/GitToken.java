package com.ibm.dba.swat.cp4ba.tools.git;

/**
 * A created access token: its value, or the error why it could not be created.
 */
public class GitToken {
	public final boolean success;
	public final String name;
	public final String value;
	public final String errorMessage;

	public GitToken(boolean success, String name, String value, String errorMessage) {
		this.success = success;
		this.name = name;
		this.value = value;
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "Token '" + name + "' - " + (success ? "created" : "Error '" + errorMessage + "'");
	}
}
