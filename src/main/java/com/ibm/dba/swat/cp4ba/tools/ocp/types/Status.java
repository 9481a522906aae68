/*
 * Models a status object of the shape apiVersion/kind/code/message/reason/status as three nested
 * plain types. Status holds the top-level fields and an optional StatusDetails, which in turn
 * holds a list of StatusCause entries. Each level has a static parse that reads an org.json
 * JSONObject, maps each absent key to null and hands nested objects to the next level's parse. A
 * single call to Status.parse therefore builds the whole tree. All fields are public and mutable.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is a complex type that represents a status object with optional details and causes.
 * 
 */
public class Status {
	/**
	 * Candidate values for the status field; parse copies whatever string is present without
	 * comparing it against these.
	 */
	public static final String SUCCESS ="Success";
	public static final String FAILURE ="Failure";
	public static final String REASON_NONZEROEXITCODE ="NonZeroExitCode";
	public static final String REASON_EXITCODE ="ExitCode";
	
	public String apiVersion = null;
	/**
	 * Boxed so that a missing "code" key can be represented as null rather than 0.
	 */
	public Integer code = null;
	public String kind = null;
	public String message = null;
	public String reason = null;
	public String status = null;
	public StatusDetails details = null;

	public Status(String apiVersion, Integer code, String kind, String message, String reason, String status, StatusDetails details) {
		super();
		this.apiVersion = apiVersion;
		this.code = code;
		this.kind = kind;
		this.message = message;
		this.reason = reason;
		this.status = status;
		this.details = details;
	}
	
	/**
	 * Throws org.json's JSONException if the text is not a JSON object; otherwise it behaves like
	 * the JSONObject overload.
	 */
	public static Status parse(String jsonStr) {
		return Status.parse(new JSONObject(jsonStr));
	}

	public static Status parse(JSONObject json) {
		// Each key is optional: has() guards the read so a missing key yields null, while a
		// present value that the getter cannot convert makes it throw JSONException.
		String apiVersion = json.has("apiVersion") ? json.getString("apiVersion") : null;
		Integer code = json.has("code") ? json.getInt("code") : null;
		String kind = json.has("kind") ? json.getString("kind") : null;
		String message = json.has("message") ? json.getString("message") : null;
		String reason = json.has("reason") ? json.getString("reason") : null;
		String status = json.has("status") ? json.getString("status") : null;
		// Only a present "details" key is parsed; its value must be a JSON object or getJSONObject
		// throws.
		StatusDetails details = json.has("details") ? StatusDetails.parse(json.getJSONObject("details")) : null;
		return new Status(apiVersion, code, kind, message, reason, status, details);
	}

	public static class StatusDetails {
		/**
		 * parse below reads the same key names as string literals rather than through these
		 * constants, so renaming one does not change parsing.
		 */
		public static final String SERIALIZED_NAME_CAUSES = "causes";
		public static final String SERIALIZED_NAME_GROUP = "group";
		public static final String SERIALIZED_NAME_KIND = "kind";
		public static final String SERIALIZED_NAME_NAME = "name";
		public static final String SERIALIZED_NAME_RETRY_AFTER_SECONDS = "retryAfterSeconds";
		public static final String SERIALIZED_NAME_UID = "uid";

		public String group = null;		
		public String kind = null;
		public String name = null;
		public Integer retryAfterSeconds = null;
		public String uid = null;
		public List<StatusCause> causes = null;
		
		public StatusDetails(String group, String kind, String name, Integer retryAfterSeconds, String uid,
				List<StatusCause> causes) {
			super();
			this.group = group;
			this.kind = kind;
			this.name = name;
			this.retryAfterSeconds = retryAfterSeconds;
			this.uid = uid;
			this.causes = causes;
		}

		public static StatusDetails parse(JSONObject json) {
			String group = json.has("group") ? json.getString("group") : null;
			String kind = json.has("kind") ? json.getString("kind") : null;
			String name = json.has("name") ? json.getString("name") : null;
			// An absent retryAfterSeconds becomes -1 after autoboxing, not null, so a parsed
			// instance never holds null here, while a directly constructed one can.
			int retryAfterSeconds = json.has("retryAfterSeconds") ? json.getInt("retryAfterSeconds") : -1;
			String uid = json.has("uid") ? json.getString("uid") : null;
			JSONArray causesArr = json.has("causes") ? json.getJSONArray("causes") : null;
			// causes is always a non-null list after parse; when the key is absent len is 0, the
			// loop is skipped and the list stays empty.
			List<StatusCause> causes = new ArrayList<StatusCause>();
			int len = (causesArr!=null ? causesArr.length() : 0);
			for (int i = 0; i < len; i++) {
				// Each array element must be a JSON object; any other element type makes
				// getJSONObject throw and aborts the whole parse.
				StatusCause statusCause = StatusCause.parse(causesArr.getJSONObject(i));
				causes.add(statusCause);
			}
			return new StatusDetails(group, kind, name, retryAfterSeconds, uid, causes);
		}
	}

	public static class StatusCause {
		
		public String field = null;
		public String message = null;
		public String reason = null;
		
		public StatusCause(String field, String message, String reason) {
			super();
			this.field = field;
			this.message = message;
			this.reason = reason;
		}

		/**
		 * Missing field, message or reason keys each become null independently.
		 */
		public static StatusCause parse(JSONObject json) {
			String field = json.has("field") ? json.getString("field") : null;
			String message = json.has("message") ? json.getString("message") : null;
			String reason = json.has("reason") ? json.getString("reason") : null;
			return new StatusCause(field, message, reason);
		}		
	}
}
