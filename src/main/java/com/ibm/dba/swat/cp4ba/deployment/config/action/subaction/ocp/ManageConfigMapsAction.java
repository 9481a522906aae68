/*
 * Builds a sub-action from JSON that names a namespace and a list of config map entries, and at
 * run time deletes each listed config map that exists in that namespace. createFromJSON either
 * only validates the config or, when the action is enabled, requires both keys. It then resolves
 * the namespace, falling back to the parent's value, and parses each entry through
 * ConfigMapEntity.fromJSON, which rejects ADD. run checks the namespace and fetches its config
 * maps once through the EnvironmentInformation stored under the global parameter "OCPEnv". It then
 * walks the entries in order, skipping absent maps and stopping at the first failed deletion.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMaps;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Project;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageConfigMapsAction extends AbstractActionSubActionBase implements ISubAction {
	
	public static final String CLASSNAME = ManageConfigMapsAction.class.getName();

	public static final String IDENTIFIER = "MANAGECONFIGMAPS";
	
	// json keys:
	protected static final String NAMESPACE  = "namespaceName";
	/**
	 * Top-level keys of the action's JSON, also written back by toJSON.
	 */
	protected static final String CONFIGMAPS = "configMaps";
	
	protected static final String ACTION = "action";
	/**
	 * Per-entry keys inside the configMaps array.
	 */
	protected static final String CONFIGMAPNAME = "configMapName";

	
	/**
	 * Key list handed to validateConfig when the run is validation only.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] {NAMESPACE, CONFIGMAPS});
	
	private String namespace;
	/**
	 * One requested change: an action plus a config map name held in lowercase.
	 */
	public static class ConfigMapEntity {
		private ACTION_ADD_DELETE action;
		private String configMapName;

		public ConfigMapEntity(ACTION_ADD_DELETE action, String configMapName) {
			this.action = action;
			this.configMapName = configMapName;
		}

		public static ConfigMapEntity fromJSON(JSONObject json) {
			// A missing action leaves null, and run then matches neither ADD nor DELETE, so the
			// entry is passed over without counting as work done.
			ACTION_ADD_DELETE action = json.has(ACTION) ? ACTION_ADD_DELETE.parse(json.getString(ACTION)) : null;
			// Lowercased with the English locale so the later lookup uses a fixed case, for
			// example "My-CM" becomes "my-cm"; a missing name stays null.
			String configMapName = json.has(CONFIGMAPNAME) ? json.getString(CONFIGMAPNAME).toLowerCase(Locale.ENGLISH) : null;

			// Rejecting ADD here means run's ADD branch can only be reached by an entity built
			// through the constructor.
			if (action == ACTION_ADD_DELETE.ADD) {
				throw new IllegalArgumentException("Add config map is currently not supported");
			}
			return new ConfigMapEntity(action, configMapName);
		}
		
		public JSONObject toJSON() {
			JSONObject result = new JSONObject();
			// With org.json, putting a null value removes the key, so an entity without an action
			// or name serializes without that key.
			result.put(ACTION, action != null ? action.label : null);
			result.put(CONFIGMAPNAME, configMapName);
			return result;
		}
	}
	/**
	 * Replaced by the list passed to the constructor.
	 */
	private List<ConfigMapEntity> entities = new ArrayList<>();
	
	public static ManageConfigMapsAction createFromJSON(
			ILog debug,
			int indent,
			ILocalConfig localConfig,
			IAction parent,
			AutomationScriptValidationStats stats,
			JSONObject config
			) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);

		//		
		// validation only
		//
		if (localConfig.isOnlyValidation()) {
			// The logger is passed only when info logging is on for this class; otherwise
			// validateConfig gets null.
			validateConfig(	debug.isInfoLoggable(CLASSNAME) ? debug : null, 
							indent,
							false, // no enumeration wildcard allowed
							ManageConfigMapsAction.class.getSimpleName(), 
							localConfig.isOnlyValidationWithInfo(), 
							stats, 
							parent, 
							localConfig, 
							config, 
							null, // no lower level actions allowed
							EXPECTEDCONFIGPARAMS, 
							null, // no additional parameters to check 
							null);
		} else {
			//
			// check for required variables if enabled
			//
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null result counts as not enabled, so the required-key checks are skipped.
			if (isEnabled != null && isEnabled) {
				if (!config.has(NAMESPACE)) {
					throw new IllegalArgumentException("Parameter '"+NAMESPACE+"' is missing");
				}
				if (!config.has(CONFIGMAPS)) {
					throw new IllegalArgumentException("Parameter '"+CONFIGMAPS+"' is missing");
				}
			}
		}
		
		// Only a namespace given in the config goes through resolve; the parent's value is used as
		// is.
		String namespace = config.has(NAMESPACE) ? resolve(debug, localConfig, config.getString(NAMESPACE)) : parent.getValue(NAMESPACE);
		JSONArray entitiesArr = config.has(CONFIGMAPS) ? config.getJSONArray(CONFIGMAPS) : null;
		
		List<ConfigMapEntity> entities = new ArrayList<>();
		// With no configMaps array the list stays empty, and run later returns SKIP.
		final int size = entitiesArr != null ? entitiesArr.length() : 0;
		for (int i = 0; i < size; i++) {
			// An ADD entry throws from fromJSON, which aborts creation of the whole action.
			entities.add(ConfigMapEntity.fromJSON(entitiesArr.getJSONObject(i)));
		}

		return new ManageConfigMapsAction(commonData, namespace, entities);
	}
	
	public ManageConfigMapsAction(CommonData commonData, String namespace, List<ConfigMapEntity> entities) {
		super(commonData, false);  // not wildcard enabled	
		this.namespace = namespace;
		this.entities = entities;
	}

	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public boolean isDownloadResourceSubAction() {
		return false;
	}

	@Override
	public boolean isTestConnectionSubAction() {
		return false;
	}

	@Override
	public JSONObject toJSON() {
		// Entities are serialized in list order, matching the order run processes them.
		JSONArray entities = new JSONArray();
		for (ConfigMapEntity entity : this.entities) {
			entities.put(entity.toJSON());
		}
		JSONObject result = toJSONCommon();
		result.put(NAMESPACE, this.namespace);
		result.put(CONFIGMAPS, entities);
		return result;
	}

	@Override
	public AutomationActionStatus run(
			ILog log, 
			int indent, 
			RetrievalConfig rConfig, 
			ILocalConfig localConfig,
			Map<String, Object> globalContext,
			Map<String, Object> internalContext
	) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();

						
		// check if disabled:
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext,
				internalContext);
		// A disabled sub-action returns here, before the try, so no completion message is printed
		// for it.
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}

		printStartSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);

		// The global parameter must hold an EnvironmentInformation, or the cast fails.
		EnvironmentInformation envInfo = (EnvironmentInformation) localConfig.getGlobalParamObj("OCPEnv");

		// The finally block logs completion on every exit from here, including early failure
		// returns and thrown exceptions.
		try {
			//
			// check namespace
			//
			Project project = envInfo.getNamespace(namespace);
			// The namespace is checked first, so a missing namespace fails before config maps are
			// listed.
			if (project.isFailure()) {
				printFineFailureMsg(
						log, 
						isFineLoggable, 
						indentStr, 
						CLASSNAME, 
						"run", 
						"Failed to manage config maps in namespace '"+namespace+"' - Error "+project.errorMessage);
				// isSkipSubactionsOnFailure decides whether the caller is told to skip the
				// remaining sub-actions.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			}
			// Fetched once; every later lookup uses this list, which is not refreshed after
			// deletions.
			final ConfigMaps configMaps = envInfo.getConfigMaps(namespace);
			if (configMaps.isFailure()) {
				printFineFailureMsg(
						log, 
						isFineLoggable, 
						indentStr, 
						CLASSNAME, 
						"run", 
						"Failed to manage config maps for namespace '"+namespace+"' - Error "+configMaps.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			}
			
			// Stays true unless at least one deletion succeeds. For entries [delete "a" (absent),
			// delete "b" (present)], "a" is skipped, "b" is deleted, and the result is SUCCESS.
			boolean allSkipped = true;
			for (ConfigMapEntity entity : entities) {
				if (entity.action == ACTION_ADD_DELETE.ADD) {
					if (project.isFailure()) {
						printFineFailureMsg(
								log, 
								isFineLoggable, 
								indentStr, 
								CLASSNAME, 
								"run", 
								"Failed to add config map '"+entity.configMapName+ "' for namespace '"+namespace+"' - Error "+project.errorMessage);
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
								: AutomationActionStatus.FAILURE;
					}
					// TODO: Implement adding
					throw new IllegalArgumentException("Adding config map this way is currently not supported");
					
				} else if (entity.action == ACTION_ADD_DELETE.DELETE) {
					// The name is already lowercase from fromJSON, so it must match the stored
					// config map name in that case.
					ConfigMap configMap = configMaps.getConfigMap(entity.configMapName);
					if (configMap == null) {
						printFineMsg(
								log, 
								isFineLoggable, 
								indentStr, 
								CLASSNAME, 
								"run", 
								"Skipping deletion of config map '"+entity.configMapName+"' in namespace '"+namespace+"' - Config map does not exist in namespace");
						continue;
					}
					// The returned object replaces the looked-up one and carries the outcome of
					// the delete.
					configMap = envInfo.deleteConfigMap(configMap);
					// Success needs both a successful call and the deleted flag; a successful call
					// that did not delete falls to the last branch.
					if (configMap.isSuccess() && configMap.deleted()) {
						printFineSuccessMsg(
								log, 
								isFineLoggable, 
								indentStr, 
								CLASSNAME, 
								"run", 
								"Successfully deleted config map '"+entity.configMapName+"' in namespace '"+namespace+"'");
					} else if (configMap.isFailure()) { 
						printFineFailureMsg(
								log, 
								isFineLoggable, 
								indentStr, 
								CLASSNAME, 
								"run", 
								"Failed to delete config map '"+entity.configMapName+"' in namespace '"+namespace+"' - Error "+configMap.getErrorMessage());
						// The first failed deletion ends the run, so later entries are not
						// processed and earlier deletions stay done.
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
								: AutomationActionStatus.FAILURE;
					} else {
						// this should never happen
						printFineFailureMsg(
								log, 
								isFineLoggable, 
								indentStr, 
								CLASSNAME, 
								"run", 
								"Failed to delete config map '"+entity.configMapName+"' in namespace '"+namespace+"' - Unexpected state: Error "+configMap.getErrorMessage());
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
								: AutomationActionStatus.FAILURE;
					}
					// Reached only after a successful deletion, since every other path in this
					// branch continues or returns.
					allSkipped = false;
				}
			}

			// An empty list, or one where every named map was absent or had no action, gives SKIP.
			if (allSkipped) {
				return AutomationActionStatus.SKIP;
			} else {
				return AutomationActionStatus.SUCCESS;
			}
			
		} finally {
			printCompleteSubAction(log, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
	
}
