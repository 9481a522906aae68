package com.ibm.dba.swat.cp4ba.util.http;

import java.nio.charset.Charset;
import java.util.Map;

import org.apache.hc.core5.http.ContentType;

/**
 * What HTTPRspHandler read from a response: status, the requested headers, content type and the
 * body as text, or the exception that stopped reading it.
 */
public class HTTPStringBodyResponse {
	public final Exception exception;
	public final int code;
	public final String reasonPhrase;
	public final Map<String, String> responseHeadersMap;
	public final ContentType contentTypeObj;
	public final String mimeType;
	public final Charset charSet;
	public final String responseBody;

	public HTTPStringBodyResponse(Exception exception, int code, String reasonPhrase, Map<String, String> responseHeadersMap,
			ContentType contentTypeObj, String mimeType, Charset charSet, String responseBody) {
		this.exception = exception;
		this.code = code;
		this.reasonPhrase = reasonPhrase;
		this.responseHeadersMap = responseHeadersMap;
		this.contentTypeObj = contentTypeObj;
		this.mimeType = mimeType;
		this.charSet = charSet;
		this.responseBody = responseBody;
	}
}
