package com.ibm.dba.swat.cp4ba.deployment.util.ads;

import org.json.JSONObject;

/**
 * A decision service of a decision project, with the design folder it is deployed from.
 */
public class DecisionService {
	public String name;
	public String designProjectFolder;

	public DecisionService(JSONObject json) {
		this.name = json.optString("name", null);
		this.designProjectFolder = json.optString("designProjectFolder", null);
	}

	@Override
	public String toString() {
		return "DecisionService '" + name + "', designProjectFolder '" + designProjectFolder + "'";
	}
}
