package com.ibm.dba.swat.cp4ba.deployment.util.bas.result;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import org.json.JSONObject;

/**
 * Answer of a studio request: success or the error, and the JSON data it returned.
 */
public class BasicResponse extends AbstractBaseResult {
	public JSONObject data;

	public void parseData(JSONObject data) {
		this.data = data;
	}

	/**
	 * An empty or non-JSON body leaves data unset.
	 */
	public void parseData(String body) {
		if (body != null && body.trim().startsWith("{")) parseData(new JSONObject(body));
	}
}
