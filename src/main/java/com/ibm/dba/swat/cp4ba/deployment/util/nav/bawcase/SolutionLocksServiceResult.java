/*
 * Parses a service reply that lists solution locks and can write each lock back out as JSON.
 * setJSON turns each payload item into a Lock whose seven string fields mirror its keys,
 * getAllLocks hands out a copy of the collected list, and toString prints a summary. main runs
 * that path on a sample reply.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolutionLocksServiceResult extends AbstractBaseResult {

	public static class Lock { 
		public String resourceLockTask;
		
		public String resourceLockOwner;
		
		public String resourceLockTimestamp;
		
		public String resourceLockCaseType;
		
		public String resourceName;
		
		public String lockType;
		
		public String resourceType;

		/**
		 * A key that is missing or holds JSON null becomes a null field, so a lock with no case
		 * type, as in the sample, parses without error.
		 */
		public Lock(JSONObject json) {
			resourceLockTask = json.has("resourceLockTask") && !json.isNull("resourceLockTask") ? json.getString("resourceLockTask") : null;
			resourceLockOwner = json.has("resourceLockOwner") && !json.isNull("resourceLockOwner") ? json.getString("resourceLockOwner") : null;
			resourceLockTimestamp = json.has("resourceLockTimestamp") && !json.isNull("resourceLockTimestamp") ? json.getString("resourceLockTimestamp") : null;
			resourceLockCaseType = json.has("resourceLockCaseType") && !json.isNull("resourceLockCaseType") ? json.getString("resourceLockCaseType") : null;
			resourceName = json.has("resourceName") && !json.isNull("resourceName") ? json.getString("resourceName") : null;
			lockType = json.has("lockType") && !json.isNull("lockType") ? json.getString("lockType") : null;
			resourceType = json.has("resourceType") && !json.isNull("resourceType") ? json.getString("resourceType") : null;
		}
		
		/**
		 * The caller supplies id, which is written as a string; for example, 3 becomes "3". Each
		 * null field is written as JSONObject.NULL rather than passed as null, because org.json's
		 * put with a null value removes the key; this way all seven keys always appear in the
		 * output.
		 */
		public JSONObject toJSON(int id) {
			JSONObject result = new JSONObject();
			
			result.put("id", String.valueOf(id));
			
			if(lockType!=null) {
				result.put("lockType", lockType);
			} else {
				result.put("lockType", JSONObject.NULL);
			}
			if(resourceLockCaseType!=null) {
				result.put("resourceLockCaseType", resourceLockCaseType);
			} else {
				result.put("resourceLockCaseType", JSONObject.NULL);
			}
			if(resourceLockOwner!=null) {
				result.put("resourceLockOwner", resourceLockOwner);
			} else {
				result.put("resourceLockOwner", JSONObject.NULL);
			}
			if(resourceLockTask!=null) {
				result.put("resourceLockTask", resourceLockTask);
			} else {
				result.put("resourceLockTask", JSONObject.NULL);
			}
			if(resourceLockTimestamp!=null) {
				result.put("resourceLockTimestamp", resourceLockTimestamp);
			} else {
				result.put("resourceLockTimestamp", JSONObject.NULL);
			}
			if(resourceName!=null) {
				result.put("resourceName", resourceName);
			} else {
				result.put("resourceName", JSONObject.NULL);
			}
			if(resourceType!=null) {
				result.put("resourceType", resourceType);
			} else {
				result.put("resourceType", JSONObject.NULL);
			}
			
			return result;
		}
		
		@Override
		public String toString() {
			// Only the case type falls back to 'n/a'; the other null fields print as the word
			// null.
			return "Resource name '"+resourceName+"', "
					+ "Case Type '"+(resourceLockCaseType!=null?resourceLockCaseType:"n/a")+"', "
					+ "ResourceType '"+resourceType+"', "
					+ "Lock owner '"+resourceLockOwner+"', "
					+ "Lock date '"+resourceLockTimestamp+"'"
					;
		}
	}
	
	/**
	 * Private and reached only through getAllLocks, which returns a copy, so callers cannot add
	 * locks to this result or remove them from it.
	 */
	private List<Lock> locks = new ArrayList<>();

	public SolutionLocksServiceResult() {
		super();
	}

	public SolutionLocksServiceResult(String errorMessage) {
		super();
		setError(errorMessage);
	}
	
	/**
	 * Appends to locks without clearing them; a missing payload adds nothing, and a missing
	 * success key counts as false.
	 */
	public void setJSON(JSONObject json) {
		success = json.has("success") ? json.getBoolean("success") : false;
		
		JSONArray payload = json.has("payload") ? json.getJSONArray("payload") : null;
		int size = payload != null ? payload.length() : 0;
		
		for(int i=0; i<size; i++) {
			Lock solution = new Lock(payload.getJSONObject(i));
			locks.add(solution);
		}
	}
	
	public List<Lock> getAllLocks() {
		return new ArrayList<>(locks);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("Locks: success '"+success+"'"+"\n");
		
		if(locks.isEmpty()) {
			sb.append("    -none-\n");
		}
		for(Lock lock : locks) {
			sb.append("    ").append(lock).append("\n");
		}

		return sb.toString();
	}
	
	/**
	 * Parses an inline sample reply holding one lock and prints the result; its null
	 * resourceLockCaseType shows up as 'n/a' in the output.
	 */
	public static void main(String [] args) {
		String json = "{\r\n"
				+ "    \"ACCMtype\": \"service-response\",\r\n"
				+ "    \"payload\": [\r\n"
				+ "        {\r\n"
				+ "            \"resourceLockTask\": \"sdf\",\r\n"
				+ "            \"resourceLockOwner\": \"usr051\",\r\n"
				+ "            \"resourceLockTimestamp\": \"2024-01-24T15:12:57.892Z\",\r\n"
				+ "            \"resourceLockCaseType\": null,\r\n"
				+ "            \"resourceName\": \"Solution Definition File\",\r\n"
				+ "            \"lockType\": \"0\",\r\n"
				+ "            \"resourceType\": \"SDF_FILE\"\r\n"
				+ "        }\r\n"
				+ "    ],\r\n"
				+ "    \"success\": true\r\n"
				+ "}";
		
		SolutionLocksServiceResult r = new SolutionLocksServiceResult();
		r.setJSON(new JSONObject(json));
		
		System.out.println(r);
	}
	
}
