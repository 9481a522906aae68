/*
 * Holds the result of starting an exposed process: the ExposedProcessInfo plus the name and piid
 * that setData reads from a response JSON. An invalid response goes to the inherited setError
 * instead, and toString prints errorMessage when isSucess() is false, otherwise piid, name and
 * fields of processInfo.
 */
package com.ibm.dba.swat.cp4ba.tools.util.workflow;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.types.ExposedProcessInfo;

import org.json.JSONObject;

public class StartedProcessInfo extends AbstractBaseResult {

	public String user;
	public ExposedProcessInfo processInfo;
	public String name;
	public String piid;
	
	public StartedProcessInfo() {
	}
	
	public StartedProcessInfo(String user, ExposedProcessInfo processInfo) {
		this.user = user;
		this.processInfo = processInfo;
	}
		
	public StartedProcessInfo(ExposedProcessInfo processInfo, JSONObject data) {
		this.processInfo = processInfo;
		setData(data);
	}

	public void setData(JSONObject data) {
		// The status must be the string "200"; for {"status":"404"} the message reads Status
		// '404', and a null object or a missing status gives '-not available-'.
		if (data == null || !data.has("status") || !"200".equals(data.getString("status"))) {
			setError("Response data is invalid - Status '" + ((data!=null && data.has("status"))?data.getString("status"):"-not available-") + "'");			
		} else if (!data.has("data")) {
			setError("Response data is invalid - Item 'data' not found");
		} else {
			// Only the nested data object is read, so
			// {"status":"200","data":{"name":"N","piid":"7"}} yields name N and piid 7; the error
			// branches leave both fields untouched.
			JSONObject nestedData = data.getJSONObject("data");
			this.name = getValue(nestedData, "name");
			this.piid = getValue(nestedData, "piid");
		}
	}

	private String getValue(JSONObject data, String element) {
		String value = null;
		if (data!=null && data.has(element)) {
			if (data.isNull(element)) {
				// Treat this as not present
			} else {
				value = data.getString(element);
			}			
		}
		return value;
	}
	
	@Override
	public String toString() {
		if (!isSucess()) {
			return "StartedProcessInfo - Failure: " + errorMessage;
		}
		return "StartedProcessInfo - piid '" + piid + "', name '" + name + "', paName '" + processInfo.processAppName + "' (" + processInfo.processAppAcronym + "), Process Name '" + processInfo.display + "'";
	}
}
