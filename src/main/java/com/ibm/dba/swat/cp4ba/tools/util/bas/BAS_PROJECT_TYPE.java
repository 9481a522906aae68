package com.ibm.dba.swat.cp4ba.tools.util.bas;

import java.util.Arrays;
import java.util.List;

/**
 * The project types of the studio. longName is the value used in configs ("APP", "WF_TK", ...),
 * shortName the type the studio repository names, label the text for messages.
 */
public enum BAS_PROJECT_TYPE {
	BAA_APP("APP", "app", "Application"),
	BAA_TEMPLATE("APP_Template", "app", "Application template"),
	BAA_TK("APP_TK", "app", "Application toolkit"),
	WF_PA("WF_PA", "processapp", "Workflow solution"),
	WF_TEMPLATE("WF_Template", "processapp", "Workflow template"),
	WF_TK("WF_TK", "processapp", "Workflow toolkit"),
	ADS("ADS", "decision", "Decision project"),
	CONTENT("ADP", "content", "Document processing project"),
	AS("AS", "automation_srvc", "Automation service project"),
	GENERAL("GENERAL", "general", "General project");

	public final String longName;
	public final String shortName;
	public final String label;

	private BAS_PROJECT_TYPE(String longName, String shortName, String label) {
		this.longName = longName;
		this.shortName = shortName;
		this.label = label;
	}

	/**
	 * Accepts the long name or the constant name, case-insensitive.
	 */
	public static BAS_PROJECT_TYPE parse(String value) {
		for (BAS_PROJECT_TYPE type : values()) {
			if (type.longName.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) return type;
		}
		throw new IllegalArgumentException("Unknown project type '" + value + "'");
	}

	/**
	 * The types of the same group (applications or workflow) that can reference a project of the
	 * given type; other types have none.
	 */
	public static List<BAS_PROJECT_TYPE> getOtherInGroup(BAS_PROJECT_TYPE type) {
		if (type == BAA_APP || type == BAA_TEMPLATE || type == BAA_TK) return Arrays.asList(BAA_APP, BAA_TEMPLATE, BAA_TK);
		if (type == WF_PA || type == WF_TEMPLATE || type == WF_TK) return Arrays.asList(WF_PA, WF_TEMPLATE, WF_TK);
		return Arrays.asList();
	}
}
