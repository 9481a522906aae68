/*
 * Parses the Studio configuration JSON into ProjectType records and resolves a BAS_PROJECT_TYPE to
 * the matching record. The constructor reads the supported_projects array once. It fills both a
 * list in input order and a map keyed by each entry's type. getProjectType then maps groups of
 * enum values onto fixed type keys and looks them up in that map, throwing
 * StudioProjectTypeNotExistsException when Studio did not report the type. Logging goes through
 * the ILog passed to each call.
 */
package com.ibm.dba.swat.cp4ba.tools.util.bas;

import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.exceptions.StudioProjectTypeNotExistsException;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudioConfig {

	public static final String CLASSNAME = StudioConfig.class.getName();
	
	/**
	 * One supported project entry; its fields stay null when the JSON lacks them, and they are
	 * public so callers read them directly.
	 */
	public static class ProjectType {

		public String type;
		public String displayName;
		public String repoId;
		public String repoType;

		public ProjectType(JSONObject jo) {
			this.type = jo.has("type") ? jo.getString("type") : null;
			this.displayName = jo.has("display_name") ? jo.getString("display_name") : null;

			// repoId and repoType come from name/value pairs in platform_properties; if a name
			// repeats, the last value wins, and an element without a name makes getString throw a
			// JSONException.
			if (jo.has("platform_properties")) {
				JSONArray jaPlatformProperties = jo.getJSONArray("platform_properties");
				for (int ii = 0; ii < jaPlatformProperties.length(); ii ++) {
					JSONObject joPlatformProperty = jaPlatformProperties.getJSONObject(ii);
					if ("repoId".equals(joPlatformProperty.getString("name"))) {
						this.repoId = joPlatformProperty.getString("value");
					}
					if ("repoType".equals(joPlatformProperty.getString("name"))) {
						this.repoType = joPlatformProperty.getString("value");
					}
				}
			}
		}

		@Override
		public String toString() {
			return new StringBuilder()
					.append("ProjectType")
					.append(" - type '")
					.append(this.type)
					.append("'")
					.append(", displayName '")
					.append(this.displayName)
					.append("'")
					.append(", repoId '")
					.append(this.repoId)
					.append("'")
					.append(", repoType '")
					.append(this.repoType)
					.append("'")
					.toString();			
		}
		
	}

	public List<ProjectType> projectTypes = new ArrayList<>();
	/**
	 * Keyed by ProjectType.type: a duplicate type replaces the earlier map entry while the list
	 * keeps both, and an entry without type is stored under the null key.
	 */
	public Map<String, ProjectType> projectTypesByType = new HashMap<>();

	public StudioConfig(ILog logger, JSONObject joStudioConfig) {

		boolean isFinestLoglevel = logger.isFinestLoggable(CLASSNAME);
		if (isFinestLoglevel) logger.log(LogLevel.FINEST, CLASSNAME, "StudioConfig-Constructor", "> Entering");

		try {
			// Without supported_projects both collections stay empty, so every later
			// getProjectType call throws StudioProjectTypeNotExistsException.
			if (joStudioConfig.has("supported_projects")) {
				JSONArray jaProjectTypes = joStudioConfig.getJSONArray("supported_projects");
				for (int ii = 0; ii < jaProjectTypes.length(); ii ++) {
					ProjectType pt = new ProjectType(jaProjectTypes.getJSONObject(ii));
					this.projectTypes.add(pt);
					this.projectTypesByType.put(pt.type, pt);
					if (isFinestLoglevel) logger.log(LogLevel.FINEST, CLASSNAME, "StudioConfig-Constructor", "Added project type '"+pt.type+"'");
				}
			}
		} finally {
			// Runs in finally so the exit trace, with the count parsed so far, is written even
			// when a malformed entry throws.
			if (isFinestLoglevel) logger.log(LogLevel.FINEST, CLASSNAME, "StudioConfig-Constructor", "< Exiting - Parsed '"+this.projectTypes.size()+"' project types");
		}
	}

	public ProjectType getProjectType(ILog logger, BAS_PROJECT_TYPE projectType, boolean throw_exception) {

		// Computes the lookup key only for the FINE log message; it repeats the mapping below, so
		// both must change together.
		if (logger.isFineLoggable(CLASSNAME)) {
			String key = null;
			if (projectType==BAS_PROJECT_TYPE.WF_PA || projectType==BAS_PROJECT_TYPE.WF_TEMPLATE || projectType==BAS_PROJECT_TYPE.WF_TK) {
				key = "casesolution";
			} else
			if (projectType==BAS_PROJECT_TYPE.ADS) {
				key = "decision";
			} else
			if (projectType==BAS_PROJECT_TYPE.BAA_APP || projectType==BAS_PROJECT_TYPE.BAA_TEMPLATE || projectType==BAS_PROJECT_TYPE.BAA_TK) {
				key = "app";
			} else
			if (projectType==BAS_PROJECT_TYPE.CONTENT) {
				key = "content";
			} else
			if (projectType==BAS_PROJECT_TYPE.GENERAL) {
				key = "general";
			}
			logger.log(LogLevel.FINE, CLASSNAME, "getProjectType", "Searching for type '"+projectType.label+"' using key '"+key+"'");
		}

		ProjectType projectTypeConfig = null;
		String projectTypeName = null;
		// Several enum values share one key, e.g. WF_PA, WF_TEMPLATE and WF_TK all resolve to the
		// casesolution entry and BAA_TK to app; the name is used only in the error message.
		if (projectType==BAS_PROJECT_TYPE.WF_PA || projectType==BAS_PROJECT_TYPE.WF_TEMPLATE || projectType==BAS_PROJECT_TYPE.WF_TK) {
			projectTypeConfig = this.projectTypesByType.get("casesolution");
			projectTypeName = "Workflow";
		} else
		if (projectType==BAS_PROJECT_TYPE.ADS) {
			projectTypeConfig = this.projectTypesByType.get("decision");
			projectTypeName = "Descision";
		} else
		if (projectType==BAS_PROJECT_TYPE.BAA_APP || projectType==BAS_PROJECT_TYPE.BAA_TEMPLATE || projectType==BAS_PROJECT_TYPE.BAA_TK) {
			projectTypeConfig = this.projectTypesByType.get("app");
			projectTypeName = "Application";
		} else
		if (projectType==BAS_PROJECT_TYPE.CONTENT) {
			projectTypeConfig = this.projectTypesByType.get("content");
			projectTypeName = "Document processing";
		} else
		if (projectType==BAS_PROJECT_TYPE.GENERAL) {
			projectTypeConfig = this.projectTypesByType.get("general");
			projectTypeName = "General";
		} else {
			// Any enum value outside these groups is rejected before the map is consulted.
			throw new RuntimeException("Unsupported ProjectType '"+projectType.label+"'");
		}

		// A null lookup means Studio did not list that type, e.g. ADS with no decision entry in
		// supported_projects.
		if (projectTypeConfig == null) {
			throw new StudioProjectTypeNotExistsException(
					  "Project type '"+projectTypeName+"' is not available in Studio. "
					+"Please login to Studio and check if the capability is available there.\n"
					+"Depending on what is not available you might need to restart the Studio or capability pod.\n"
					+"Before attempting a new deployment, please ensure that the project type is not greyed out in Studio."
					);
		}

		return projectTypeConfig;
	}

	@Override
	public String toString(){
		// Prints one indented line per ProjectType in parsing order, or a -none- line when the
		// list is empty.
		StringBuilder sb = new StringBuilder();
		
		sb.append("StudioConfig - ProjectTypes:\n");
		if (this.projectTypes==null || this.projectTypes.isEmpty()) {
			sb.append("    -none-\n");
		} else {
			for (ProjectType pt : this.projectTypes) {
				sb.append("    "+pt+"\n");			
			}
		}
		
		return sb.toString();
	}
}
