/*
 * Builds and runs a sub-action that applies web application settings to the isolated region
 * reached through the configured object store. createFromJSON resolves connection values from its
 * own config or from the parent action, and enforces required parameters only when the sub-action
 * is enabled outside validation mode. It also converts the nested settings object into an
 * IsolatedRegionSettings through parseConfig. run connects through connectToCEAndPE, passes the
 * settings to PEManagerUtil.manageIsolatedRegionSettings, maps the outcome to a status, and
 * releases the connection in a finally block. toJSON rebuilds the nested settings layout that
 * parseConfig reads.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.pe;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.ACTION;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.IsolatedRegionSettings;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.ManageIsolatedRegionSettingsResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.PEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.PESession;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageIsolatedRegionSettingsAction extends AbstractPESubAction implements ISubAction {

	public static final String CLASSNAME = ManageIsolatedRegionSettingsAction.class.getName();
	public static final String IDENTIFIER = "MANAGEISOLATEDREGIONSETTINGS";
	
	/**
	 * Key of the nested object that holds applyOnlyProvidedSettings and the webApps array; those
	 * two keys are read from inside it, not from the top level of config.
	 */
	protected static final String SETTINGS = "settings";
	
	protected static final String SETTINGS_APPLYONLYPROVIDEDSETTINGS = "applyOnlyProvidedSettings";
	protected static final String SETTINGS_WEBAPPS = "webApps";
	protected static final String SETTINGS_WEBAPP_ACTION = "action";
	protected static final String SETTINGS_WEBAPP_WEBAPPLICATION = "webApplication";
	protected static final String SETTINGS_WEBAPP_ID = "id";
	protected static final String SETTINGS_WEBAPP_ISDEFAULT = "isDefault";
	protected static final String SETTINGS_WEBAPP_SERVERBASEURL = "serverBaseUrl";
	protected static final String SETTINGS_WEBAPP_LSPURLTEMPLATE = "lspURLTemplate";
	protected static final String SETTINGS_WEBAPP_SPURLTEMPLATE = "spURLTemplate";
	
	/**
	 * names of all configured properties under "config"
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(
		new String[]{"objectStoreName"});
	/**
	 * Only the settings key is listed here; the keys inside it are named in neither list.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(
		new String[]{SETTINGS});
	
	private String objectStoreName;
	private String username;
	private String password;
	private String connectionPoint;
	/**
	 * Built once by parseConfig in createFromJSON and then read by run and toJSON.
	 */
	private IsolatedRegionSettings targetIsolatedRegionSettings;
	
	/**
	 * Reads one settings object. applyOnlyProvidedSettings defaults to false, and each webApps
	 * entry becomes a WebAppSetting in array order. action and webApplication are required and
	 * must get a non-null result from their parse methods; otherwise the method throws
	 * IllegalArgumentException. Example: an entry with only webApplication fails with "Parameter
	 * 'action' is missing", because action is checked first.
	 */
	private static IsolatedRegionSettings parseConfig(JSONObject config) {
		//applyOnlyProvidedSettings attribute is optional
		boolean applyOnlyProvidedSettings = false;
		if (config.has(SETTINGS_APPLYONLYPROVIDEDSETTINGS)) {
			applyOnlyProvidedSettings = config.getBoolean(SETTINGS_APPLYONLYPROVIDEDSETTINGS);
		}
		IsolatedRegionSettings result = new IsolatedRegionSettings(applyOnlyProvidedSettings);
		JSONArray webApps = null;
		if (config.has(SETTINGS_WEBAPPS)) {
			webApps = config.getJSONArray(SETTINGS_WEBAPPS);
		}
		if (webApps != null) {
			for (int i=0; i<webApps.length(); i++) {
				//Entry is JSONObject==setting for a web application
				JSONObject webAppJSON = webApps.getJSONObject(i);
				String actionName = null;
				if (webAppJSON.has(SETTINGS_WEBAPP_ACTION)) {
					actionName = webAppJSON.getString(SETTINGS_WEBAPP_ACTION);
				}
				if (actionName == null) {
					throw new IllegalArgumentException("Parameter '"+SETTINGS_WEBAPP_ACTION+"' is missing");
				}
				ACTION action = ACTION.parse(actionName, true);
				if (action == null) {
					throw new IllegalArgumentException("Value '"+actionName+"' specified for parameter '"+SETTINGS_WEBAPP_ACTION+"' is invalid - Allowed ADD or DELETE");
				}
				String webApplicationStr = null;
				if (webAppJSON.has(SETTINGS_WEBAPP_WEBAPPLICATION)) {
					webApplicationStr = webAppJSON.getString(SETTINGS_WEBAPP_WEBAPPLICATION);
				}
				if (webApplicationStr == null) {
					throw new IllegalArgumentException("Parameter '"+SETTINGS_WEBAPP_WEBAPPLICATION+"' is missing");
				}
				IsolatedRegionSettings.WEBAPPTYPE webAppType = IsolatedRegionSettings.WEBAPPTYPE.parse(webApplicationStr, true);
				if (webAppType == null) {
					throw new IllegalArgumentException("Value '"+webApplicationStr+"' specified for parameter '"+SETTINGS_WEBAPP_WEBAPPLICATION+"' is invalid");
				}
				// Optional fields keep the default shown when their key is absent, so a setting
				// without an id is passed on with id null rather than 0.
				boolean isDefault = false;
				if (webAppJSON.has(SETTINGS_WEBAPP_ISDEFAULT)) {
					isDefault = webAppJSON.getBoolean(SETTINGS_WEBAPP_ISDEFAULT);
				}
				Integer id = null;
				if (webAppJSON.has(SETTINGS_WEBAPP_ID)) {
					// getInt follows org.json rules, so an id that is not a number throws
					// JSONException rather than IllegalArgumentException.
					id = webAppJSON.getInt(SETTINGS_WEBAPP_ID);
				}
				String serverBaseUrl = null;
				if (webAppJSON.has(SETTINGS_WEBAPP_SERVERBASEURL)) {
					serverBaseUrl = webAppJSON.getString(SETTINGS_WEBAPP_SERVERBASEURL);
				}
				String lspURLTemplate = null;
				if (webAppJSON.has(SETTINGS_WEBAPP_LSPURLTEMPLATE)) {
					lspURLTemplate = webAppJSON.getString(SETTINGS_WEBAPP_LSPURLTEMPLATE);
				}
				String spURLTemplate = null;
				if (webAppJSON.has(SETTINGS_WEBAPP_SPURLTEMPLATE)) {
					spURLTemplate = webAppJSON.getString(SETTINGS_WEBAPP_SPURLTEMPLATE);
				}
				result.addWebAppSetting(
					new IsolatedRegionSettings.WebAppSetting(
						action, 
						webAppType, 
						id, 
						isDefault, 
						serverBaseUrl, 
						lspURLTemplate, 
						spURLTemplate)
				);
			}
		}
		return result;
	}
	
	/**
	 * creates a ManageIsolatedRegionSettingsAction from JSON
	 * @param debug
	 * @param indent
	 * @param localConfig
	 * @param parent
	 * @param stats
	 * @param config
	 * @return
	 */
	public static ManageIsolatedRegionSettingsAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		AbstractActionSubActionBase.CommonData commonData = getCommonData(debug, parent, localConfig, config);
		// For each value below, an explicit config key wins and is passed through resolve;
		// otherwise the parent's value of the same name is used, and that value may be null.
		String objectStoreName = (config.has("objectStoreName") ? resolve(debug, localConfig, config.getString("objectStoreName")) : parent.getValue("objectStoreName"));
		String username = (config.has("username") ? resolve(debug, localConfig, config.getString("username")) : parent.getValue("username"));
		String password = (config.has("password") ? resolve(debug, localConfig, config.getString("password")) : parent.getValue("password"));
		// In validation-only mode only the expected key lists are checked, and the
		// required-parameter checks below are skipped.
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false,
					ManageIsolatedRegionSettingsAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(),
					stats, parent, localConfig, config,
					EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null, null);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null result from isEnabled is handled like false, so objectStoreName and settings
			// are required only for an explicit true.
			if (isEnabled != null && isEnabled.booleanValue() == true) {
				if (objectStoreName == null) {
					throw new IllegalArgumentException("Parameter 'objectStoreName' is missing");
				}
				if (!config.has(SETTINGS)) {
					throw new IllegalArgumentException("Parameter '"+SETTINGS+"' is missing");
				}
			}
		}
		String connectionPoint = (config.has("connectionPoint") ? config.getString("connectionPoint") : null);
		// settings can be absent here only in validation mode or when the sub-action is not
		// enabled. In that case an empty object is parsed, giving the flag false and no web app
		// settings.
		JSONObject settings = (config.has(SETTINGS) ? config.getJSONObject(SETTINGS) : new JSONObject());
		// parseConfig runs in every mode, so a bad webApps entry throws even during validation or
		// when the sub-action is disabled.
		IsolatedRegionSettings isolatedRegionSettings = parseConfig(settings);
		ManageIsolatedRegionSettingsAction result = new ManageIsolatedRegionSettingsAction(
				commonData, 
				objectStoreName,
				username,
				password,
				connectionPoint,
				isolatedRegionSettings
				);
		return result;
	}
	
	/**
	 * constructor
	 * @param commonData
	 * @param objectStoreName
	 * @param username
	 * @param password
	 * @param connectionPoint
	 * @param targetIsolatedRegionSettings
	 */
	public ManageIsolatedRegionSettingsAction(
			AbstractActionSubActionBase.CommonData commonData, 
			String objectStoreName,
			String username,
			String password,
			String connectionPoint,
			IsolatedRegionSettings targetIsolatedRegionSettings
			) {
		super(commonData, false);
		this.objectStoreName = objectStoreName;
		this.username = username;
		this.password = password;
		this.connectionPoint = connectionPoint;
		this.targetIsolatedRegionSettings = targetIsolatedRegionSettings;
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
		JSONArray webApps = new JSONArray();
		// Each setting is written under seven keys, but org.json removes keys with null values.
		// Example: a setting with a null id and no URLs comes out with only action, webApplication
		// and isDefault.
		for (IsolatedRegionSettings.WebAppSetting webAppSetting : this.targetIsolatedRegionSettings.webAppSettings) {
			JSONObject webAppSettingJSON = new JSONObject();
			webAppSettingJSON.put(SETTINGS_WEBAPP_ACTION, webAppSetting.action.label);
			webAppSettingJSON.put(SETTINGS_WEBAPP_WEBAPPLICATION, webAppSetting.webAppType.label);
			webAppSettingJSON.put(SETTINGS_WEBAPP_ISDEFAULT, webAppSetting.isDefault);
			webAppSettingJSON.put(SETTINGS_WEBAPP_ID, webAppSetting.id);
			webAppSettingJSON.put(SETTINGS_WEBAPP_SERVERBASEURL, webAppSetting.serverBaseUrl);
			webAppSettingJSON.put(SETTINGS_WEBAPP_LSPURLTEMPLATE, webAppSetting.lspURLTemplate);
			webAppSettingJSON.put(SETTINGS_WEBAPP_SPURLTEMPLATE, webAppSetting.spURLTemplate);
			webApps.put(webAppSettingJSON);
		}
		JSONObject settings = new JSONObject();
		// The field applyOnlyProvidedWebAppSettings is written under the key
		// applyOnlyProvidedSettings, the name parseConfig reads.
		settings.put(SETTINGS_APPLYONLYPROVIDEDSETTINGS, this.targetIsolatedRegionSettings.applyOnlyProvidedWebAppSettings);
		settings.put(SETTINGS_WEBAPPS, webApps);
		JSONObject result = toJSONCommon();
		// A null objectStoreName leaves this key out, because org.json removes keys with null
		// values.
		result.put("objectStoreName", this.objectStoreName);
		if (this.username != null) result.put("username", this.username);
		if (this.password != null) result.put("password", this.password);
		if (this.connectionPoint != null) result.put("connectionPoint", this.connectionPoint);
		result.put(SETTINGS, settings);
		return result;
	}

	@Override
	protected String getSubActionLabel(ILog debug, Class actionClass, boolean isTestForDisabledSubAction, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		String superLabel = super.getSubActionLabel(debug, actionClass, isTestForDisabledSubAction, localConfig, globalContext, internalContext);
		// Example: a base label followed by " - ObjectStore=OS1, ConnectionPoint=CP1", or only " -
		// ObjectStore=OS1" when connectionPoint is null.
		return superLabel+" - ObjectStore="+this.objectStoreName+(this.connectionPoint != null ? ", ConnectionPoint="+this.connectionPoint : "");
	}
	
	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		
		// A non-null status means the disabled check has already decided the outcome. The method
		// then returns before the start message and before any connection, and the finally block
		// is not reached.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}
		
		printStartSubAction(debug, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();
		ConnectionInfo conInfo = null;
		try {
			// If this call throws, conInfo stays null and release in the finally block receives
			// null.
			conInfo = this.connectToCEAndPE(
				debug, isFineLoggable, 
				CLASSNAME, 
				indentStr, rConfig, cpeUrlPrefix, 
				this.isSkipSubactionsOnFailure, 
				this.objectStoreName, 
				this.username, this.password, this.connectionPoint
				);
			// A non-null result is the status connectToCEAndPE chose instead of a session.
			// Returning it still passes through the finally block, so release and the completion
			// message run.
			if (conInfo.result != null) {
				return conInfo.result;
			}
			PESession peSession = conInfo.peSession;
			ManageIsolatedRegionSettingsResult isolatedRegionSettingsResult = PEManagerUtil.manageIsolatedRegionSettings(debug, peSession, this.targetIsolatedRegionSettings);
			// The messages are printed for every outcome, before the status is chosen.
			printMessages(indentStr, isolatedRegionSettingsResult.getMessages());
			if (isolatedRegionSettingsResult.isSucess() == true) {
				//success or skipped
				if (isolatedRegionSettingsResult.isSkipped() == true) {
					return AutomationActionStatus.SKIP;
				} else {
					return AutomationActionStatus.SUCCESS;
				}
			} else {
				// The failure message identifies the target only by the session's isolated region
				// name.
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure managing settings for isolated region '"+peSession.getIsolatedRegionName()+"' - Error: '"+isolatedRegionSettingsResult.getErrorMessage()+"'");
				// isSkipSubactionsOnFailure decides whether the failure also signals that the
				// remaining sub-actions should be skipped.
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

		} finally {
			// Runs on every exit after the start message, including early returns and exceptions,
			// so each start message gets a matching completion message.
			release(debug, conInfo);
			printCompleteSubAction(debug, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}

}
