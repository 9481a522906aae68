/*
 * Adds or deletes one navigator plug-in as a script sub-action. createFromJSON checks the keys,
 * resolves the names, the jar path and string-valued configuration parameters, and builds the
 * action; toJSON writes back only the keys that carry a value. run logs in as admin, reads the
 * installed plug-ins once and branches. Delete removes a plug-in found by name; add loads the jar,
 * saves it at the next position with its parameters and, when requested, verifies its external
 * data services. A plug-in already in the wanted state gives SKIP instead of a change.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNLogin;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.plugins.DeletePluginResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.plugins.LoadPluginResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.plugins.Plugin;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.plugins.Plugins;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.plugins.SavePluginResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.plugins.VerifyEDSPluginResult;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Adds a navigator plug-in from a jar on the navigator's file system (loaded, then saved with its
 * configuration parameters) or deletes a plug-in by name. For the external data services plug-in
 * the data source can be verified after the save.
 * Config: {"action": "add", "pluginName": "...", "jarFilePath": "...", "configParameters": {...},
 * "edsIsRequired": false, "dataSourcePluginName": "..."}
 */
public class ManagePluginsAction extends AbstractActionSubActionBase implements ISubAction {
	public static final String CLASSNAME = ManagePluginsAction.class.getName();

	public static final String IDENTIFIER = "MANAGEPLUGINS";

	private static final String ACTION_KEY = "action";
	private static final String PLUGINNAME = "pluginName";
	private static final String JARFILEPATH = "jarFilePath";
	private static final String CONFIGPARAMETERS = "configParameters";
	private static final String EDSISREQUIRED = "edsIsRequired";
	private static final String DATASOURCEPLUGINNAME = "dataSourcePluginName";

	/**
	 * Only action and pluginName are always required; jarFilePath is listed as optional because
	 * delete does not need it, and createFromJSON enforces it for add.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(ACTION_KEY, PLUGINNAME);
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
	static {
		OPTIONALCONFIGPARAMS.put(JARFILEPATH, new Optional(true, "required for action add"));
		OPTIONALCONFIGPARAMS.put(CONFIGPARAMETERS, new Optional(true, "no configuration"));
		OPTIONALCONFIGPARAMS.put(EDSISREQUIRED, new Optional(true, "false"));
		OPTIONALCONFIGPARAMS.put(DATASOURCEPLUGINNAME, new Optional(true, "none"));
	}

	private ACTION_ADD_DELETE action;
	private String pluginName;
	private String jarFilePath;
	private Map<String, Object> configParameters;
	private Boolean edsIsRequired;
	private String dataSourcePluginName;

	public static ManagePluginsAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig,
			IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);

		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false,
					ManagePluginsAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats,
					parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled) {
				if (!config.has(ACTION_KEY)) throw new IllegalArgumentException("Parameter 'action' is missing");
				if (!config.has(PLUGINNAME)) throw new IllegalArgumentException("Parameter 'pluginName' is missing");
				// The jar path check applies to add only, so a delete with no jarFilePath passes.
				if (ACTION_ADD_DELETE.parse(config.getString(ACTION_KEY)) == ACTION_ADD_DELETE.ADD && !config.has(JARFILEPATH)) {
					throw new IllegalArgumentException("Parameter 'jarFilePath' is missing");
				}
			}
		}

		// Stays empty when configParameters is absent, so the save in run receives an empty map
		// rather than null.
		Map<String, Object> configParameters = new HashMap<String, Object>();
		if (config.has(CONFIGPARAMETERS)) {
			JSONObject params = config.getJSONObject(CONFIGPARAMETERS);
			for (String key : params.keySet()) {
				Object value = params.get(key);
				// Only string values go through resolve; numbers, booleans and nested objects are
				// kept as parsed.
				configParameters.put(key, value instanceof String ? resolve(debug, localConfig, (String) value) : value);
			}
		}
		return new ManagePluginsAction(commonData,
				config.has(ACTION_KEY) ? ACTION_ADD_DELETE.parse(config.getString(ACTION_KEY)) : null,
				config.has(PLUGINNAME) ? resolve(debug, localConfig, config.getString(PLUGINNAME)) : null,
				config.has(JARFILEPATH) ? resolve(debug, localConfig, config.getString(JARFILEPATH)) : null,
				configParameters,
				config.has(EDSISREQUIRED) ? config.getBoolean(EDSISREQUIRED) : null,
				config.has(DATASOURCEPLUGINNAME) ? resolve(debug, localConfig, config.getString(DATASOURCEPLUGINNAME)) : null);
	}

	public ManagePluginsAction(CommonData commonData, ACTION_ADD_DELETE action, String pluginName, String jarFilePath,
			Map<String, Object> configParameters, Boolean edsIsRequired, String dataSourcePluginName) {
		super(commonData, false);
		this.action = action;
		this.pluginName = pluginName;
		this.jarFilePath = jarFilePath;
		this.configParameters = configParameters;
		this.edsIsRequired = edsIsRequired;
		this.dataSourcePluginName = dataSourcePluginName;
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
		JSONObject result = toJSONCommon();
		result.put(ACTION_KEY, action.label);
		result.put(PLUGINNAME, pluginName);
		if (jarFilePath != null) result.put(JARFILEPATH, jarFilePath);
		// Absent and empty parameter maps both come out without the key.
		if (configParameters != null && !configParameters.isEmpty()) result.put(CONFIGPARAMETERS, new JSONObject(configParameters));
		if (edsIsRequired != null) result.put(EDSISREQUIRED, edsIsRequired);
		if (dataSourcePluginName != null) result.put(DATASOURCEPLUGINNAME, dataSourcePluginName);
		return result;
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) return disabledCheckResult;
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		try {
			ICNLogin icnLogin = ICNManagerUtil.loginCP4BAAdminToICNAdminDesktop(debug, rConfig, localConfig.getICNRESTEndpointUrl());
			if (icnLogin.isFailure()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Unable to login to ICN");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// The plug-in list is read once and serves both branches' existence checks and the
			// position of a new plug-in.
			Plugins plugins = ICNManagerUtil.getPlugins(icnLogin);
			if (plugins.isFailure()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to manage plugin '" + pluginName + "' - Error: " + plugins.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			// The delete branch returns on every path, so the code below runs for any action other
			// than delete.
			if (action == ACTION_ADD_DELETE.DELETE) {
				Plugin plugin = plugins.getPluginByName(pluginName);
				if (plugin == null) {
					printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of plugin '" + pluginName + "' - Plugin does not exist");
					// Deleting a plug-in that is not there counts as a skip, not a failure, so a
					// repeated run ends as SKIP.
					return AutomationActionStatus.SKIP;
				}
				DeletePluginResult deleteResult = ICNManagerUtil.deletePlugin(icnLogin, plugin);
				if (deleteResult.isFailure()) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to delete plugin '" + pluginName + "' - Error: " + deleteResult.getErrorMessage());
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully deleted plugin '" + pluginName + "'");
				return AutomationActionStatus.SUCCESS;
			}

			// An add is skipped on the name alone; the installed plug-in's jar and parameters are
			// not compared.
			if (plugins.hasPluginWithName(pluginName)) {
				printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping adding plugin '" + pluginName + "' - Plugin already exists");
				return AutomationActionStatus.SKIP;
			}
			// The load result supplies the id that the save and the external data services check
			// below both use.
			LoadPluginResult loadResult = ICNManagerUtil.loadPlugin(icnLogin, jarFilePath);
			if (loadResult.isFailure()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to load plugin '" + pluginName + "' from '" + jarFilePath + "' - Error: " + loadResult.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// The new plug-in is placed after the existing ones: with 3 plug-ins installed, it is
			// saved at position 4.
			SavePluginResult saveResult = ICNManagerUtil.savePlugin(icnLogin, loadResult, plugins.getCurrentNumberOfPlugins() + 1, configParameters);
			if (saveResult.isFailure()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to save plugin '" + pluginName + "' - Error: " + saveResult.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// Verification runs only when edsIsRequired is true; a failing check returns failure
			// even though the plug-in is already saved.
			if (edsIsRequired != null && edsIsRequired) {
				// dataSourcePluginName is null here when the key was left out of the config.
				VerifyEDSPluginResult verifyResult = ICNManagerUtil.verifyEDSPlugin(icnLogin, loadResult.getId(), dataSourcePluginName);
				if (verifyResult.isFailure()) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to verify external data services of plugin '" + pluginName + "' - Error: " + verifyResult.getErrorMessage());
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
			}
			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully added plugin '" + pluginName + "' (" + loadResult.getId() + ") - " + saveResult.getSuccessMessage());
			return AutomationActionStatus.SUCCESS;
		} finally {
			// Runs on every return inside the try, including skips and failures; the
			// disabled-check return before the try logs no completion.
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
