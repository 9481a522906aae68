// Stand-in for the content engine client API (com.filenet.api): ExceptionCode, the key and error id of an engine error (ids the callers check, others numbered 9xxx by the stand-in).
package com.filenet.api.exception;

public final class ExceptionCode {
	public static final ExceptionCode E_OBJECT_NOT_FOUND = new ExceptionCode("E_OBJECT_NOT_FOUND", "FNRCE0051");
	public static final ExceptionCode E_BAD_CLASSID = new ExceptionCode("E_BAD_CLASSID", "FNRCE0002");
	public static final ExceptionCode E_NOT_UNIQUE = new ExceptionCode("E_NOT_UNIQUE", "FNRCE9001");
	public static final ExceptionCode E_NOT_AUTHENTICATED = new ExceptionCode("E_NOT_AUTHENTICATED", "FNRCE9002");
	public static final ExceptionCode E_BAD_VALUE = new ExceptionCode("E_BAD_VALUE", "FNRCE9003");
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
