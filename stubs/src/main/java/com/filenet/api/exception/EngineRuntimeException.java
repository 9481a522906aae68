// Stand-in for the content engine client API (com.filenet.api): EngineRuntimeException, thrown by the in-memory store.
package com.filenet.api.exception;

public class EngineRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final ExceptionCode code;

	public EngineRuntimeException(ExceptionCode code, String message) {
		super(code + ": " + message);
		this.code = code;
	}

	public ExceptionCode getExceptionCode() {
		return code;
	}
}
