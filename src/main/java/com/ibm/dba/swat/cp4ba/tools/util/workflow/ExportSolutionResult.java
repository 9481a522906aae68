/*
 * Carries the outcome of a solution export as a success flag, a message, an optional exception and
 * the exported file, all public fields with plain getters.
 */
package com.ibm.dba.swat.cp4ba.tools.util.workflow;

import java.io.File;

public class ExportSolutionResult {
	public boolean success;
	public Exception e;
	public String message;
	public File file;
	
	public ExportSolutionResult(boolean success, String message, File file) {
		this.success = success;
		this.e = null;
		this.message = message;
		this.file = file;
	}
	
	/**
	 * Failure form: success is always false and file is null, with the exception kept for
	 * getException.
	 */
	public ExportSolutionResult(String message, Exception e) {
		this.success = false;
		this.e = e;
		this.message = message;
		this.file = null;
	}
	
	public boolean isSuccessful() {
		return success;
	}
	
	public boolean isFailure() {
		return (!success);
	}
	
	public Exception getException() {
		return e;
	}
	
	public String getMessage() {
		return message;
	}
	
	public File getFile() {
		return file;
	}
	
	@Override
	public String toString() {
		return "ExportSolutionResult - isSuccessful '" + success + "', message '" + message + "', File '" + file + "'";
	}
}
