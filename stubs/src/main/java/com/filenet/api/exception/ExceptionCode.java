package com.filenet.api.exception;

/** Stand-in for the content engine client API (com.filenet.api): ExceptionCode, the key and error id of an engine error. */
public final class ExceptionCode {
	public static final ExceptionCode E_OBJECT_NOT_FOUND = new ExceptionCode("E_OBJECT_NOT_FOUND", "FNRCE0051");
	public static final ExceptionCode E_BAD_CLASSID = new ExceptionCode("E_BAD_CLASSID", "FNRCE0052");
	public static final ExceptionCode E_NOT_UNIQUE = new ExceptionCode("E_NOT_UNIQUE", "FNRCE0068");
	public static final ExceptionCode E_NOT_AUTHENTICATED = new ExceptionCode("E_NOT_AUTHENTICATED", "FNRCE0040");
	public static final ExceptionCode E_BAD_VALUE = new ExceptionCode("E_BAD_VALUE", "FNRCE0066");
	private final String key;
	private final String errorId;

	private ExceptionCode(String key, String errorId) {
		this.key = key;
		this.errorId = errorId;
	}

	public String getKey() {
		return key;
	}

	public String getErrorId() {
		return errorId;
	}

	@Override
	public String toString() {
		return errorId + " " + key;
	}
}
