/*
 * Builds a platform user-management sub-action from a JSON config and hands its run to
 * ManageCloudPakUsersBase.run, which does the lookups and changes. In validation-only mode
 * createFromJSON passes the config to validateConfig; otherwise, when the sub-action is enabled,
 * it requires the entities array. In both modes it then resolves the optional config map name and
 * parses each entity. toJSON writes the entities and config map name back beside the common
 * fields. run checks the disabled state first, then wraps the delegated work in start and
 * completion logging, turning any runtime exception into a failure status.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser.ManageCloudPakUsersEntity;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sub-action that adds, updates or deletes Cloud Pak Platform users (and their roles) for the listed
 * entities; with a config map name, a run is skipped when that config map exists.
 */
public class ManageCloudPakUsersAction extends AbstractActionSubActionBase implements ISubAction {

	public static final String CLASSNAME = ManageCloudPakUsersAction.class.getName();

	public static final String IDENTIFIER = "PLATFORM_USERMGT";

	// json keys:
	protected static final String ENTITIES = "entities";
	protected static final String CONFIGMAPNAME = "configMapName";

	/**
	 * Only entities is listed as expected, so configMapName stays optional.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] {ENTITIES});

	private List<ManageCloudPakUsersEntity> entities;
	/**
	 * Null when the config has no configMapName; the base run then neither checks for nor creates
	 * a tracking config map.
	 */
	private String configMapName;

	public static ManageCloudPakUsersAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent,
			AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		// In validation-only mode no exception is thrown here for a missing entities key, and
		// entities are still parsed below.
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, ManageCloudPakUsersAction.class.getSimpleName(),
					localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, null);
		} else {
			// isEnabled may return null, which, like false, allows a missing entities key.
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled && !config.has(ENTITIES)) {
				throw new IllegalArgumentException("Parameter '" + ENTITIES + "' is missing");
			}
		}
		String configMapName = config.has(CONFIGMAPNAME) ? resolve(debug, localConfig, config.getString(CONFIGMAPNAME)) : null;
		JSONArray entitiesArr = config.has(ENTITIES) ? config.getJSONArray(ENTITIES) : null;
		List<ManageCloudPakUsersEntity> entities = new ArrayList<>();
		// Without an entities array the size is 0, so the action holds an empty list, and the base
		// run reports SKIP once roles load.
		final int size = entitiesArr != null ? entitiesArr.length() : 0;
		for (int i = 0; i < size; i++) {
			entities.add(ManageCloudPakUsersEntity.fromJSON(entitiesArr.getJSONObject(i)));
		}
		return new ManageCloudPakUsersAction(commonData, entities, configMapName);
	}

	public ManageCloudPakUsersAction(CommonData commonData, List<ManageCloudPakUsersEntity> entities, String configMapName) {
		super(commonData, false); // not wildcard enabled
		this.entities = entities;
		this.configMapName = configMapName;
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
		JSONArray entitiesArr = new JSONArray();
		for (ManageCloudPakUsersEntity entity : entities) {
			entitiesArr.put(entity.toJSON());
		}
		JSONObject result = toJSONCommon();
		result.put(ENTITIES, entitiesArr);
		// A null configMapName makes org.json drop the key, so it is absent from the output.
		result.put(CONFIGMAPNAME, configMapName);
		return result;
	}

	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();

		// A non-null status means the sub-action is disabled; it is returned before start logging
		// and without the finally block's completion logging.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}
		printStartSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		try {
			// Failure statuses from the base run are returned normally; only a RuntimeException
			// reaches the catch.
			return ManageCloudPakUsersBase.run(log, CLASSNAME, isFineLoggable, logInfo, indentStr, rConfig, localConfig, isSkipSubactionsOnFailure, entities, configMapName);
		} catch (RuntimeException e) {
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage Cloud Pak users - Error: " + e + "\n" + Util.getStacktrace(e));
			// isSkipSubactionsOnFailure decides whether later sub-actions still run after this
			// failure.
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		} finally {
			// Runs after both the normal return and the catch, so completion is logged with the
			// time elapsed since start.
			printCompleteSubAction(log, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
