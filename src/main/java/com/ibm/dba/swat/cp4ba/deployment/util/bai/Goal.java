package com.ibm.dba.swat.cp4ba.deployment.util.bai;

import org.json.JSONObject;

/**
 * A BAI goal as the BPC REST API returns it. A goal that was not found has doesExist() false, a
 * failed request has hasError() true and the reason in outputMessage.
 */
public class Goal {
	public String id;
	public String name;
	public String displayableDashboardName;
	public String outputMessage;
	protected boolean exists;
	protected boolean error;
	protected JSONObject json;

	public static Goal notFound(String name) {
		Goal goal = new Goal();
		goal.name = name;
		return goal;
	}

	public static Goal error(String name, String message) {
		Goal goal = notFound(name);
		goal.error = true;
		goal.outputMessage = message;
		return goal;
	}

	public Goal() {
	}

	public Goal(JSONObject json) {
		this.json = json;
		this.id = json.optString("id", null);
		this.name = json.optString("name", null);
		this.displayableDashboardName = json.optString("dashboardName", null);
		this.exists = true;
	}

	public boolean doesExist() {
		return exists;
	}

	public boolean hasError() {
		return error;
	}

	public boolean isUsedInDashboard() {
		return displayableDashboardName != null && !displayableDashboardName.isEmpty();
	}

	public boolean isBuiltIn() {
		return json != null && json.optBoolean("builtIn", false);
	}
}
