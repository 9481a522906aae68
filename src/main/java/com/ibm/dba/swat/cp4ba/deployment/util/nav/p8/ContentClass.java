/*
 * Holds a raw content-class JSON object with an inherited success/error state, and prints either
 * the error or the object indented by one space.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.p8;

import com.ibm.dba.swat.cp4ba.deployment.util.nav.AbstractBaseResult;

import org.json.JSONObject;

public class ContentClass extends AbstractBaseResult {
	
	private JSONObject contentClass;

	public ContentClass() {
	}
	
	public ContentClass(String errorMessage) {
		setError(errorMessage);
	}
	
	public void setJSON(JSONObject json) {
		contentClass = json;
	}

	public String toString() {
		if (!success) return new StringBuilder("ContentClass - Error: ").append(getErrorMessage()).toString();
		return contentClass.toString(1);
	}
}
