package com.ibm.dba.swat.cp4ba.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.hc.client5.http.cookie.CookieStore;
import org.json.JSONArray;
import org.json.JSONObject;

public class HTTPResponseWrapper{
	
	private CookieStore cookieStore;
	private int responseCode;
	private String reasonPhrase;
	private boolean isJSON;
	private String mimeType;
	private String body;
	private Map<String, String> headers = new HashMap<String, String>();
	
	
	/**
	 * Constructor using raw values
	 * @param responseCode
	 * @param reasonPhrase
	 * @param mimeType, potentially null 
	 * @param isJSON true to signal that body is a JSON string
	 * @param headers response headers
	 * @param body the raw response body
	 */
	public HTTPResponseWrapper(int responseCode, String reasonPhrase, String mimeType, boolean isJSON, Map<String, String> headers, String body) {
		this.responseCode = responseCode;
		this.reasonPhrase = reasonPhrase;
		this.mimeType = mimeType;
		this.isJSON = isJSON;
		this.headers = headers;
		this.body = body;
	}
	
	/**
	 * Constructs an instance from raw values, taking into account if this is an ICN JSON response
	 * @see #isICNJSONResponse(String, String)
	 * @param responseCode
	 * @param reasonPhrase
	 * @param mimeType, potentially null 
	 * @param isJSON true to signal that body is a JSON string
	 * @param isICN true if ICN response, written with {}&&{ in the beginning
	 * @param headers response headers
	 * @param body the raw response body
	 */
	public HTTPResponseWrapper(int responseCode, String reasonPhrase, String mimeType, boolean isJSON, boolean isICN, Map<String, String> headers, String body) {
		this.responseCode = responseCode;
		this.reasonPhrase = reasonPhrase;
		this.mimeType = mimeType;
		this.isJSON = isJSON;
		this.headers = headers;
		
		if(isICN && isJSON){
			
			this.body = body.substring(4);
			
		} else {
			
			this.body = body;
		}
		
	}
	
	/**
	 * Transports cookie store object which is relevant to retrieve cookies, required for session based
	 * @param cookieStore
	 */
	public void setCookieStore(CookieStore cookieStore){
		this.cookieStore = cookieStore;
	}
	
	
	public CookieStore getCookieStore(){
		return cookieStore;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	/**
	 * Heuristic check to determine if this is a JSON array
	 * or a JSON object. 
	 * @return
	 */
	public boolean isJSONArray() {
		
		if(isJSON && body!=null && body.trim().length()>0 && body.trim().charAt(0) == '['){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return A JSONObject, can be an empty one
	 * @exception RuntimeException if the response is not of type JSON
	 */
	public JSONObject getAsJSONObject() {
	
		if(isJSON){
			
			if(body == null || body.length()==0){
				return new JSONObject();
			} else { 
				return new JSONObject(body);
			}
			
		} else {
			throw new RuntimeException("Response is not of type JSON");
		}
	}

	/**
	 * @return A JSON array, can be an empty one
	 * @exception RuntimeException if the response is not of type JSON
	 */
	public JSONArray getAsJSONArray() {
	
		if(isJSON){
			
			if(body == null || body.length()==0){
				return new JSONArray();
			} else {
				return new JSONArray(body);
			}
			
		} else {
			throw new RuntimeException("Response is not of type JSON");
		}
	}

	/**
	 * @return The Body as a string, can be empty
	 */
	public String getAsString() {
		return body;
	}

	/**
	 * @return to signal if method {@link #getAsJSONObject()} or {@link #getAsJSONArray()} potentially returns a valid value
	 */
	public boolean isJSON() {
		return isJSON;
	}

	/**
	 * @return Potentially null.
	 */
	public String getMimeType() {
		return mimeType;
	}
	
	/**
	 * The HTTP response body is returned as a pretty formatted string
	 * @return The pretty string or the body if no JSON, can be empty string
	 * @see JSONObject#toString(int)
	 * @see JSONArray#toString(int)
	 */
	public String getPrettyFormatted(){
		if(body!=null && body.trim().length()!=0 ){
	    	if(body.trim().charAt(0) == '['){
				return new JSONArray(body).toString(1);
	    	} else if(body.trim().charAt(0) == '{'){
				return new JSONObject(body).toString(1);
			} else {
				return body;
			}
	    } else {
			return body;
		}
	}
	
	/**
	 * Checks for a JSON body with ICN style, based on the mime type and the {}&&{ prefix.
	 * @param mimeType
	 * @param responseBody
	 * @return true if seems we have an ICN prefixed JSON object
	 */
	public static boolean isICNJSONResponse(String mimeType, String responseBody){
		
		if(!"text/plain".equals(mimeType)){ 
			return false;
		} else if(responseBody.startsWith("{}&&{")) {
			return true;
		} else {
			return false;
		}
	}

	public String getHeaderValue(String name) {
		if(headers!=null){
			return headers.get(name);
		} else {
			return null;
		}
	}
	
	@Override
	public String toString(){
		return toString(true);
	}
	
	/**
	 * @param bodyInNewLine if true, the body is on a new line immediately following this info line.
	 * If false, the body is in the same line (JSON object, array or string w/o no line breaks inside)
	 * This can make this line unreadable if the body is non JSON but contains nasty chars.
	 * In any case, json - either object or array - is always nicely printed in pretty format
	 * @return The response details as info for humans, including the pretty formatted body if JSON
	 */
	public String toString(boolean bodyInNewLine){
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("Response code '").append(responseCode).append("', Reason phrase '").append(reasonPhrase)
			.append("', isJSON '").append(isJSON).append("', Body:");
		
		if(isJSON){
			
			String trimmedBody = body != null ? body.trim() : null;
			
			if(trimmedBody!=null && trimmedBody.startsWith("[")){
				
				sb.append("\n").append(this.getAsJSONArray().toString(1));
				
			} else if(trimmedBody!=null && trimmedBody.startsWith("{")){
				
				sb.append("\n").append(this.getAsJSONObject().toString(1));
				
			} else {
				
				sb.append(" ").append((body!=null ? body : "-none-"));
			}
			
		} else {
			
			//raw HTML, XML or such
			if(bodyInNewLine)
				sb.append("\n");
			else
				sb.append(" ");
			
			
			sb.append(body);
			
		}
		
		return sb.toString();
	}
}
