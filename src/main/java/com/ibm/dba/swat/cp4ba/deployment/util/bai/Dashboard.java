package com.ibm.dba.swat.cp4ba.deployment.util.bai;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A BAI dashboard as the BPC REST API returns it. The details hold its visualizations, each with
 * the ids of the goals shown in it. A dashboard that was not found has doesExist() false, a failed
 * request has hasError() true and the reason in outputMessage.
 */
public class Dashboard {
	public String id;
	public String name;
	public String outputMessage;
	protected boolean exists;
	protected boolean error;
	protected JSONObject json;

	public static Dashboard notFound(String name) {
		Dashboard dashboard = new Dashboard();
		dashboard.name = name;
		return dashboard;
	}

	public static Dashboard error(String name, String message) {
		Dashboard dashboard = notFound(name);
		dashboard.error = true;
		dashboard.outputMessage = message;
		return dashboard;
	}

	public Dashboard() {
	}

	public Dashboard(JSONObject json) {
		this.json = json;
		this.id = json.optString("id", null);
		this.name = json.optString("name", null);
		this.exists = true;
	}

	public boolean doesExist() {
		return exists;
	}

	public boolean hasError() {
		return error;
	}

	public boolean isBuiltIn() {
		return json != null && json.optBoolean("builtIn", false);
	}

	public JSONObject getJSON() {
		return json;
	}

	public void setVisible(boolean visible) {
		json.put("visible", visible);
	}

	/**
	 * Adds the goal to the named visualization. Returns false when the dashboard has no such
	 * visualization, true otherwise (also when the goal was already shown there).
	 */
	public boolean addGoalToVisualization(String visualizationName, String goalId) {
		JSONArray visualizations = json.optJSONArray("visualizations");
		for (int i = 0; visualizations != null && i < visualizations.length(); i++) {
			JSONObject visualization = visualizations.getJSONObject(i);
			if (visualizationName.equals(visualization.optString("name"))) {
				if (!visualization.has("goals")) visualization.put("goals", new JSONArray());
				if (!visualization.getJSONArray("goals").toList().contains(goalId)) visualization.getJSONArray("goals").put(goalId);
				return true;
			}
		}
		return false;
	}

	/**
	 * The layout of the dashboard: its name and, per visualization, the names of the goals shown
	 * in it (goal ids are looked up in goalsById, unknown ids are written as they are).
	 */
	public JSONObject getDashboardLayouts(Map<String, Goal> goalsById) {
		JSONObject result = new JSONObject();
		result.put("name", name);
		JSONArray layouts = new JSONArray();
		JSONArray visualizations = json.optJSONArray("visualizations");
		for (int i = 0; visualizations != null && i < visualizations.length(); i++) {
			JSONObject visualization = visualizations.getJSONObject(i);
			JSONArray goalNames = new JSONArray();
			JSONArray goalIds = visualization.optJSONArray("goals");
			for (int j = 0; goalIds != null && j < goalIds.length(); j++) {
				Goal goal = goalsById.get(goalIds.getString(j));
				goalNames.put(goal != null ? goal.name : goalIds.getString(j));
			}
			layouts.put(new JSONObject().put("name", visualization.optString("name")).put("goals", goalNames));
		}
		result.put("visualizations", layouts);
		return result;
	}
}
