/*
 * Holds the fields of one automation service entry read from a JSON object, and gives a short text
 * form of it for logging.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import org.json.JSONObject;

public class AutmationServiceImporter {

	public String url;
	public String processId;	
	public Boolean hasConfigurator;
	public String containerId;
	public String snapshotName;
	public String acronym;	
	public String viewUUID;
	
	
	/**
	 * Each field is null when its key is absent or holds JSON null. The isNull check keeps
	 * getString and getBoolean from throwing on a JSON null value.
	 */
	public AutmationServiceImporter(JSONObject jObj) {
		this.url = jObj.has("url") && !jObj.isNull("url") ? jObj.getString("url") : null;
		this.processId = jObj.has("processId") && !jObj.isNull("processId") ? jObj.getString("processId") : null;
		this.hasConfigurator = jObj.has("hasConfigurator") && !jObj.isNull("hasConfigurator") ? jObj.getBoolean("hasConfigurator") : null;
		this.containerId = jObj.has("containerId") && !jObj.isNull("containerId") ? jObj.getString("containerId") : null;
		this.snapshotName = jObj.has("snapshotName") && !jObj.isNull("snapshotName") ? jObj.getString("snapshotName") : null;
		this.acronym = jObj.has("acronym") && !jObj.isNull("acronym") ? jObj.getString("acronym") : null;
		this.viewUUID = jObj.has("viewUUID") && !jObj.isNull("viewUUID") ? jObj.getString("viewUUID") : null;
	}
	
	@Override
	public String toString() {
		// Only acronym, processId, snapshotName and url appear in the text; hasConfigurator,
		// containerId and viewUUID are left out.
		return new StringBuilder().append("AutmationServiceImporter - Acronym '").append(this.acronym).append("' (processId '").append(processId).append("'), snapshotName '").append(snapshotName).append("', url '").append(url).append("'").toString();
	}	
}
