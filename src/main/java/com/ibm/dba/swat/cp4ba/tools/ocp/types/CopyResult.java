/*
 * Records the outcome of one file copy: success flag, info messages, error text, source and target
 * paths, and an optional stream of a retrieved file. A result can be built fresh or derived from
 * an earlier one, which carries its messages and errors forward so a chain of steps builds up one
 * history. Being AutoCloseable, it should be used in try-with-resources so close releases
 * retrievedFile.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import com.ibm.dba.swat.cp4ba.util.Util;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class CopyResult implements AutoCloseable {
	public boolean success ;
	public List<String> messages = new ArrayList<String> ();
	public String errorStr;
	public boolean hasInput;
	public boolean hasError;
	public boolean inMemorySourceFile;
	public Path srcFile;
	public Path destFile;
	public InputStream retrievedFile;
	public String remoteError;

	
	public CopyResult ( Path srcFile, Path destFile ) {
		success = true;
		// A null source means the content came from memory, and toString then prints "-in memory-"
		// rather than calling srcFile.toString() on null.
		this.inMemorySourceFile = (srcFile==null );
		this.srcFile = srcFile;
		this.destFile = destFile;
	}	
	/**
	 * Chains onto an earlier step's result, copying its paths, messages and error text; hasInput,
	 * hasError, retrievedFile and remoteError are not copied and start at their defaults.
	 */
	public CopyResult ( boolean success, String errorOrMessage, CopyResult copyResult ) {
		this.success = success;
		this.srcFile = copyResult.srcFile;
		this.inMemorySourceFile = copyResult.inMemorySourceFile;
		this.destFile = copyResult.destFile;
		this.messages.addAll ( copyResult.messages );
		this.errorStr = copyResult.errorStr;
		if ( !success ) {
			// Errors build up line by line, e.g. an earlier "A" plus a new "B" gives "A\nB".
			this.errorStr = this.errorStr==null ? errorOrMessage : (this.errorStr + "\n" + errorOrMessage );
		} 
 		else {
			if ( errorOrMessage!=null ) {
				this.messages.add(errorOrMessage);
			}
		}
	}	
	public CopyResult ( boolean success, String errorOrMessage, Path srcFile, Path destFile ) {
		// The delegated constructor sets success to true, so the next line must override it.
		this(srcFile,destFile);
		this.success = success;
		if ( !success ) 
			this.errorStr = errorOrMessage;
 		else {
			if ( errorOrMessage!=null ) {
				this.messages.add(errorOrMessage);
			}
		}
	}
	public void setError(String errorStr) {
		// Null or empty text leaves the result unchanged, so raw error output can be passed
		// without checking it first.
		if ( errorStr != null && errorStr.length()>0) {
			this.success = false;
			this.errorStr=errorStr;
		}
	}
	public void setFlags(boolean hasInput, boolean hasError) {
		this.hasInput = hasInput;
		this.hasError = hasError;
		// This can only turn a result into a failure; passing false never sets success back to
		// true.
		if ( hasError ) 
			this.success = false;
	}
	public boolean isSuccess() {
		return this.success;
	}
	public boolean isFailure() { 
		return !this.success;
	}
	public boolean hasInput() {
		return this.hasInput;
	}
	public boolean hasError() {
		return this.hasError;
	}
	public String getError () {
		// Joins the remote and local errors with a newline, e.g. "Error from remote command
		// 'x'\nError 'y'"; returns "" when both are null.
		StringBuilder sb = new StringBuilder();
		if ( this.remoteError != null) {
			sb.append ( "Error from remote command '").append( this.remoteError ).append("'");
			if ( this.errorStr != null) 
				sb.append("\n");
		}
		if ( this.errorStr != null) {
			sb.append ( "Error '").append( this.errorStr ).append("'");
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append ( "CopyResult - Success: '").append( this.success).append("' from '").append( (this.inMemorySourceFile ? "-in memory-" : this.srcFile.toString() )).append("'");
		if ( this.destFile != null )
			sb.append(" to '").append ( this.destFile.toString() ).append("'");
		if ( !this.success ) {
			sb.append(", ").append ( "error: ").append ( this.errorStr );
		}
		if ( !this.messages.isEmpty() ) {
			sb.append("\n");
		}
		final int size = this.messages.size();
		for ( int i=0; i<size; i++ ) {
			sb.append("   ").append(this.messages.get(i));
			if ( i < size-1)
				sb.append("\n");
		}
		return sb.toString();
	}
	@Override
	public void close() {
		// close stream to read remote file
		try {
			if(retrievedFile != null)
				retrievedFile.close();
		}
		catch ( Exception e ) {

			// A failure while closing is added only when an error is already recorded; otherwise
			// it is dropped.
			if ( this.errorStr != null )
				this.errorStr = this.errorStr + "\n" + e + "\n" + Util.getStacktrace(e) ;
		}
		
		// Clearing the reference makes a second close do nothing.
		retrievedFile = null;		
	}
}
