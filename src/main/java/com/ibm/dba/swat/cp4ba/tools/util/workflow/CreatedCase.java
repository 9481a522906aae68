/*
 * Holds the result of a case creation: user, tos and caseType come from the constructor, while
 * setData fills the title, identifier and folder id from the CaseTitle, CaseIdentifier and
 * CaseFolderId keys of a JSON object. toString shows the inherited errorMessage when isSucess() is
 * false, otherwise the case fields.
 */
package com.ibm.dba.swat.cp4ba.tools.util.workflow;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import org.json.JSONObject;

public class CreatedCase extends AbstractBaseResult {

	public String user;
	public String tos;
	public String caseType;
	public String caseTitle;
	public String caseIdentifier;
	public String caseFolderId;
	
	
	public CreatedCase() {
	}
	
	public CreatedCase(String user, String tos, String caseType) {
		this.user = user;
		this.tos = tos;
		this.caseType = caseType;
	}
	
	/**
	 * Each call overwrites all three fields, so a key missing from data resets its field to null.
	 */
	public void setData(JSONObject data) {
		this.caseTitle = getValue(data, "CaseTitle");
		this.caseIdentifier = getValue(data, "CaseIdentifier");
		this.caseFolderId = getValue(data, "CaseFolderId");
	}

	/**
	 * Returns null for a null object, an absent key or a JSON null, and the string value
	 * otherwise.
	 */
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
			return "CreatedCase - Failure: " + errorMessage;
		}
		return "CreatedCase - identifier '" + caseIdentifier + "', title '" + caseTitle + "', folderId '" + caseFolderId + "' (" + caseType + ")";
	}
	
}
