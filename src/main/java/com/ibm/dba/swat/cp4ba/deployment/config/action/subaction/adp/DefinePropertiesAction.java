/*
 * Adds configured properties to document types of an ADP project, working from a map of type name
 * to property list that is built from the JSON config and written back by toJSON. runOnProject
 * reads all document types once and finds each configured type by name, or builds a new type
 * object for it. It appends only properties whose names the type lacks and sends each changed type
 * through ADPManagerUtil.updateDocumentType. When anything was added, it sets the project-modified
 * flag in the internal context.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.util.adp.ADPManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Defines properties on document types of an ADP project. A type that does not exist yet is
 * created; properties a type already has (by name) are left as they are.
 */
public class DefinePropertiesAction extends AbstractADPProjectAction {
	public static final String CLASSNAME = DefinePropertiesAction.class.getName();
	public static final String IDENTIFIER = "DEFINEPROPERTIES";
	/**
	 * Required config key, passed to validateConfig when only validation is run.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(AbstractADPBaseAction.CONFIG_PROPERTYDEFINITIONSBYTYPE);

	/** A property: its name and the name shown for it. */
	public static class PropDef {
		public final String name;
		public final String displayName;

		public PropDef(String name, String displayName) {
			this.name = name;
			this.displayName = displayName;
		}
	}

	/** A document type and the properties it is to have. */
	public static class ConfigType {
		public final String name;
		public final List<PropDef> propertyDefs;

		public ConfigType(String name, List<PropDef> propertyDefs) {
			this.name = name;
			this.propertyDefs = propertyDefs;
		}
	}

	/**
	 * Keyed by type name. The LinkedHashMap keeps the config's key order, and toJSON and
	 * runOnProject both walk the types in that order.
	 */
	private Map<String, ConfigType> propDefsByType;

	/**
	 * Outside validation mode, a missing definitions object only fails when the action is enabled.
	 * Validation mode never throws here and still builds the action, with an empty map if the key
	 * is absent.
	 */
	public static DefinePropertiesAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "DefinePropertiesAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config,
					null, EXPECTEDCONFIGPARAMS, null, null);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null result from isEnabled counts as not enabled, so the missing-parameter error
			// is raised only for an explicit TRUE.
			if (isEnabled != null && isEnabled && !config.has(AbstractADPBaseAction.CONFIG_PROPERTYDEFINITIONSBYTYPE)) {
				throw new IllegalArgumentException("Parameter '" + AbstractADPBaseAction.CONFIG_PROPERTYDEFINITIONSBYTYPE + "' is missing");
			}
		}
		Map<String, ConfigType> propDefsByType = new LinkedHashMap<>();
		JSONObject byType = config.optJSONObject(AbstractADPBaseAction.CONFIG_PROPERTYDEFINITIONSBYTYPE);
		// Without the definitions object, the loop runs over the empty key set of a fresh
		// JSONObject and the map stays empty.
		for (String type : byType != null ? byType.keySet() : new JSONObject().keySet()) {
			List<PropDef> propDefs = new ArrayList<>();
			JSONArray arr = byType.getJSONArray(type);
			for (int i = 0; i < arr.length(); i++) {
				// Each entry must hold both "name" and "displayName" as strings, or getString
				// throws JSONException. Both values go through resolve before they are stored.
				propDefs.add(new PropDef(resolve(debug, localConfig, arr.getJSONObject(i).getString("name")), resolve(debug, localConfig, arr.getJSONObject(i).getString("displayName"))));
			}
			propDefsByType.put(type, new ConfigType(type, propDefs));
		}
		return new DefinePropertiesAction(commonData, value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_PROJECTACRONYM),
				value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_PROJECTDISPLAYNAME), propDefsByType, maxBASQueryRetries(parent, config));
	}

	public DefinePropertiesAction(CommonData commonData, String projectAcronym, String projectDisplayName, Map<String, ConfigType> propDefsByType, int maxBASQueryRetries) {
		super(commonData, projectAcronym, projectDisplayName, maxBASQueryRetries);
		this.propDefsByType = propDefsByType;
	}

	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONProject();
		JSONObject byType = new JSONObject();
		// Writes the same shape that createFromJSON reads: each type name maps to an array of
		// {name, displayName} objects.
		for (ConfigType type : propDefsByType.values()) {
			JSONArray arr = new JSONArray();
			for (PropDef propDef : type.propertyDefs) arr.put(new JSONObject().put("name", propDef.name).put("displayName", propDef.displayName));
			byType.put(type.name, arr);
		}
		result.put(AbstractADPBaseAction.CONFIG_PROPERTYDEFINITIONSBYTYPE, byType);
		return result;
	}

	@Override
	protected AutomationActionStatus runOnProject(ILog debug, boolean isFineLoggable, String indentStr, RetrievalConfig rConfig, String adpRESTEndpointUrl, String caProjectId,
			Map<String, Object> internalContext) {
		// All types are read once up front. Matching and in-place edits below work on this one
		// array.
		JSONArray documentTypes = ADPManagerUtil.getDocumentTypes(debug, rConfig, adpRESTEndpointUrl, caProjectId);
		if (documentTypes == null) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure reading the document types of ADP project '" + projectDisplayName + "'");
			// With isSkipSubactionsOnFailure set, the failure also tells the caller to skip the
			// remaining sub actions.
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}
		int added = 0;
		for (ConfigType type : propDefsByType.values()) {
			JSONObject documentType = null;
			for (int i = 0; i < documentTypes.length(); i++) {
				// The scan does not stop at the first match, so if the server lists a name twice,
				// the last matching object is the one edited.
				if (type.name.equals(documentTypes.getJSONObject(i).getString("name"))) documentType = documentTypes.getJSONObject(i);
			}
			// An unknown type is built locally with only a name and markForDeployment false, then
			// goes through the same property merge and updateDocumentType call as an existing one.
			if (documentType == null) documentType = new JSONObject().put("name", type.name).put("markForDeployment", false);
			if (!documentType.has("properties")) documentType.put("properties", new JSONArray());
			JSONArray properties = documentType.getJSONArray("properties");
			int addedToType = 0;
			for (PropDef propDef : type.propertyDefs) {
				boolean exists = false;
				// Every existing entry is checked, including ones appended earlier in this loop. A
				// duplicate name in the config is therefore skipped on its second occurrence
				// rather than added twice.
				for (int i = 0; i < properties.length(); i++) exists |= propDef.name.equals(properties.getJSONObject(i).getString("name"));
				if (exists) continue;
				properties.put(new JSONObject().put("name", propDef.name).put("displayName", propDef.displayName));
				addedToType++;
			}
			// Types that gain no properties are never sent. For example, if type A already has x
			// and the config asks for x and y, only y is appended, and A is updated with
			// addedToType 1.
			if (addedToType == 0) continue;
			// A failed update returns at once. Types updated earlier in the loop keep their new
			// properties.
			if (!ADPManagerUtil.updateDocumentType(debug, rConfig, adpRESTEndpointUrl, caProjectId, documentType)) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure defining properties of document type '" + type.name + "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			added += addedToType;
		}
		// For example, A gaining y and a new type B gaining z makes added 2 and the result
		// SUCCESS. Zero across all types gives SKIP and leaves the modified flag unset.
		if (added == 0) {
			printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping defining properties - All properties already defined");
			return AutomationActionStatus.SKIP;
		}
		// This flag is how later actions learn that the project content changed.
		internalContext.put(AbstractADPBaseAction.CONTEXT_PROJECTMODIFIED, Boolean.TRUE);
		printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully defined " + added + " properties");
		return AutomationActionStatus.SUCCESS;
	}
}
