/*
 * Builds a navigator deployment action from a JSON configuration and turns each entry of its
 * "subActions" array into a sub action object. The first constructor resolves the optional base
 * path, name, username and password through resolve. It then reads each sub action entry's single
 * key and passes that entry's body to the matching factory, appending each result to the
 * subActions list held by AbstractActionBase. Validation counts from those factories go into a
 * local stats object, which is merged into the caller's stats in a finally block. toJSONObject
 * writes the action back in the same nested shape, and hasKey, getValue and getValueBool answer
 * lookups for the credentials and the skip flag.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.impl;

import com.ibm.dba.swat.cp4ba.deployment.config.action.ACTIONS;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.DetermineDeployedInfoAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.CheckObjectStoreExistsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.general.DownloadResourcesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.general.PrintMessageAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.CleanupUserDataAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.DeleteNavArtifactAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.DetermineAppEngineServerId;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.DetermineRepoNameFromObjectStoreAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.ImportApplicationOrAutomationServiceAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.ImportDesktopAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.ManageDesktopAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.ManageEntryTemplateAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.ManagePluginsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.ManageRedactionAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.ManageViewerMapsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.PatchApplicationAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.PatchDesktopAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.SetAppPermissionsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.TestICNConnectionAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.TransferWorkflows;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.UpdateAdminSettingsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.UpdateDefinedEndpointForAutomationServiceAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.UpdateP8RepositorySettingsAction;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ICN Action including the subactions
 *
 */
public class ICNAction extends AbstractActionBase {

	public static final String CLASSNAME = ICNAction.class.getName();
	public static final ACTIONS ACTION = ACTIONS.ICN;
	/**
	 * Base path used when the configuration has no "relativeBasePath" key.
	 */
	public static final String DEFAULTBASEPATH = "Business Automation Navigator";
	/**
	 * These three keys are read from the configuration in the constructor and also matched,
	 * ignoring case, by hasKey and getValue.
	 */
	public final static String NAME = "name";
	public final static String USERNAME = "username";
	public final static String PASSWORD = "password";
	
	/**
	 * Each of these stays null when its key is absent, and hasKey relies on that null to report
	 * the credential as missing.
	 */
	private String name = null;
	private String loginUser = null;
	private String loginPwd = null;
	
	/**
	 * Create the Config action
	 * @param debug the debug switch
	 * @param indent the number of indents to use
	 * @param parent the parent action 
	 * @param localConfig the global config
	 * @param stats the validation stats
	 * @param config the Configuration as json
	 */
	public ICNAction(ILog debug, int indent, IAction parent, ILocalConfig localConfig, AutomationScriptValidationStats stats,  JSONObject config) {
		// The base path is resolved before the superclass is built, so a configured
		// "relativeBasePath" replaces DEFAULTBASEPATH; with no such key the path is exactly
		// "Business Automation Navigator".
		super(getCommonData(debug, parent, localConfig, config), config.has("relativeBasePath")?resolve(debug, localConfig, config.getString("relativeBasePath")): DEFAULTBASEPATH);
		// Collects counts only from the sub actions created here; the caller's stats receive them
		// once, in the finally block.
		AutomationScriptValidationStats localStats= new AutomationScriptValidationStats();
		
		final String METHODNAME = "ICNAction-Constructor";
		if (debug.isFineLoggable(CLASSNAME))
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Starting to load configuration for 'ICNAction'");
		// In validation-only mode progress also goes to standard output, indented to show nesting
		// under the parent action.
		if (localConfig.isOnlyValidation())
			SysOut.println("\n"+getIndent(indent)+"Starting to load configuration for 'ICNAction'");

		try {
			this.name = config.has(NAME) ?resolve(debug, localConfig, config.getString(NAME)):null;
			this.loginUser = config.has(USERNAME) ?resolve(debug, localConfig, config.getString(USERNAME)):null;
			this.loginPwd = config.has(PASSWORD) ? resolve(debug, localConfig, config.getString(PASSWORD)):null;
			// A missing "subActions" key is not an error; the action is simply left with no sub
			// actions.
			JSONArray subActions = config.has("subActions")?config.getJSONArray("subActions"):null;
			if (subActions != null) {
				for (int i=0; i<subActions.length();i++) {
					JSONObject subActionJSON = subActions.getJSONObject(i);
					// Only the first key of each entry is used as the type; for {"PRINTMESSAGE":
					// {...}} the type is PRINTMESSAGE and the inner object is the factory input.
					// An empty entry makes the iterator's next() throw NoSuchElementException,
					// which the JSONException handler below does not catch.
					String subActionType = subActionJSON.keys().next();

					// Stays null if a factory returns null, and the check before adding relies on
					// that.
					ISubAction subAction=null;

					// Every factory gets indent+1 so its output nests one level under this action,
					// and gets this action as parent and the shared localStats.
					if ("DOWNLOADRESOURCES".equals(subActionType)) {
						subAction=  DownloadResourcesAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));	
					} else if ("PRINTMESSAGE".equals(subActionType)) {
						subAction=  PrintMessageAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if ("TESTCONNECTION".equals(subActionType)) {
						subAction=  TestICNConnectionAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if ("PATCHAPPLICATION".equals(subActionType)) {
						subAction=  PatchApplicationAction.createFromJSON(debug, indent+1, localConfig, this, localStats, true, subActionJSON.getJSONObject(subActionType));
					}else if ("IMPORTAPPLICATION".equals(subActionType)) {
						// One factory serves both import types; the boolean is true for
						// IMPORTAPPLICATION and false for IMPORTAUTOMATIONSERVICE.
						subAction=  ImportApplicationOrAutomationServiceAction.createFromJSON(debug, indent+1, localConfig, this, localStats, true, subActionJSON.getJSONObject(subActionType));
					} else if ("IMPORTAUTOMATIONSERVICE".equals(subActionType)) {
						subAction=  ImportApplicationOrAutomationServiceAction.createFromJSON(debug, indent+1, localConfig, this, localStats, false, subActionJSON.getJSONObject(subActionType));
					} else if ("SETAPPPERMISSIONS".equals(subActionType)) {
						subAction=  SetAppPermissionsAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));		
					} else if ("UPDATEAUTOMATIONSERVICEDEFINEDENDPOINT".equals(subActionType)) {
						subAction=  UpdateDefinedEndpointForAutomationServiceAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if ("PATCHDESKTOP".equals(subActionType)) {
						subAction=  PatchDesktopAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if ("IMPORTDESKTOP".equals(subActionType)) {
						subAction=  ImportDesktopAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if ("DELETEARTIFACT".equals(subActionType)) {
						subAction=  DeleteNavArtifactAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if ("UPDATEADMINSETTINGS".equals(subActionType)) {
						subAction=  UpdateAdminSettingsAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if ("UPDATEP8REPOSETTINGS".equals(subActionType)) {
						subAction=  UpdateP8RepositorySettingsAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if ("MANAGEVIEWERMAPS".equals(subActionType)) {
						subAction=  ManageViewerMapsAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if ("MANAGEDESKTOP".equals(subActionType)) {
						subAction=  ManageDesktopAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));	
					} else if ("TRANSFERWORKFLOW".equals(subActionType)) {
						subAction=  TransferWorkflows.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if ("MANAGEREDACTION".equals(subActionType)) {
						subAction=  ManageRedactionAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if ("MANAGEENTRYTEMPLATES".equals(subActionType)) {
						subAction=  ManageEntryTemplateAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if ("DETERMINEREPONAMEFROMOBJECTSTORE".equals(subActionType)) {
						subAction=  DetermineRepoNameFromObjectStoreAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));	
					} else if ("CHECKOBJECTSTOREEXISTS".equals(subActionType)) {
						subAction=  CheckObjectStoreExistsAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));	
					} else if ("MANAGEPLUGINS".equals(subActionType)) {
						subAction=  ManagePluginsAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if ("CLEANUPUSERCREATEDDATA".equals(subActionType)) {
						subAction=  CleanupUserDataAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if ("DETERMINEDEPLOYEDINFO".equals(subActionType)) {
						subAction=  DetermineDeployedInfoAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					} else if ("DETERMINEAPPENGINESERVERID".equals(subActionType)) {
						subAction=  DetermineAppEngineServerId.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionJSON.getJSONObject(subActionType));
					}else {
						SysOut.println(getIndent(indent)+"Failure - Unknown ICN sub action of type '"+subActionType+"'");
						throw new IllegalArgumentException("Failure - Unknown ICN sub action of type '"+subActionType+"'");
					}
					// A null result from a factory is dropped, so the list keeps configuration
					// order for the sub actions that were created.
					if (subAction != null) this.subActions.add(subAction); 
				}
			}
		} catch (JSONException e) {
			// mask the password before the configuration is written out
			JSONObject logConfig = new JSONObject(config.toString());
			// Works on a parsed copy, so the password in the caller's config object is left as it
			// was.
			if (logConfig.has(PASSWORD))
				logConfig.put(PASSWORD, "********");
			debug.log(LogLevel.SEVERE, CLASSNAME, "ICMAction-Constructor", "Error parsing JSON"+"\n"+"JSON"+"\n"+logConfig.toString(1)+"\n"+"Error: "+e.getLocalizedMessage()+"\n"+"\n"+"Stacktrace:"+"\n"+Util.getStacktrace(e));
			SysOut.println("ICMAction-Constructor"+" - Error parsing JSON"+"\n"+"JSON"+"\n"+logConfig.toString(1)+"\n"+"Error: "+e.getLocalizedMessage()+"\n"+"\n"+"Stacktrace:"+"\n"+Util.getStacktrace(e));
			// The exception is rethrown after logging, so the caller sees the failure; the finally
			// block still runs first.
			throw e;
		} finally {
			if (debug.isFineLoggable(CLASSNAME))
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME,  "Finished loading configuration for 'ICNAction' - "+localStats.toString());
			if (localConfig.isOnlyValidation())
				SysOut.println(getIndent(indent)+"Finished loading configuration for 'ICNAction' - "+localStats.toString());
			// Runs whether loading succeeded or failed, so the caller's stats always include
			// whatever the sub actions reported.
			stats.add(localStats);
		}
	} // end public ICNAction(ILog debug, int indent, IAction parent, ILocalConfig localConfig, AutomationScriptValidationStats stats,  JSONObject config)  	

	
	/**
	 * Builds the action from given values instead of parsing; config is passed to CommonData but
	 * its "subActions" are not read, so sub actions must be added later through addSubAction.
	 */
	public ICNAction(JSONObject config, 
			boolean isEnabled, 
			boolean isSkipSubactionsOnFailure, 
			String description, 
			String relativeBasePath,
			String name,
			String username,
			String password) {
		// Most CommonData fields are set to null, zero or false here, and the base path is taken
		// as given, without resolve or a default.
		super(new CommonData(
				null, 
				config, 
				isEnabled, 
				isSkipSubactionsOnFailure, 
				null, 
				description, 
				0, 
				0, 
				null, 
				null, 
				false), 
				relativeBasePath);
		this.name = name;
		this.loginUser = username;
		this.loginPwd = password;
	}
	
	@Override
	public JSONObject toJSONObject() {
		// The common fields come from toJSONCommon, and this method adds the base path, name and
		// sub actions.
		JSONObject result = toJSONCommon();
		JSONArray arr = new JSONArray();
		for (ISubAction subAction:this.subActions) {
			// Each sub action is wrapped as a one-key object under its identifier, the same shape
			// the parsing constructor reads back through the first key of each entry.
			JSONObject tmp =  new JSONObject();
			tmp.put(subAction.getIdentifier(), subAction.toJSON());
			arr.put(tmp);
		}
		
		
		result.put("relativeBasePath", this.relativeBasePath);
		// Only the name is written; username and password are not part of the output.
		result.put(NAME, this.name);
		result.put("subActions", arr);
		
		return result;
	}
	
	/**
	 * Appends to the end, so sub actions keep the order in which they were added.
	 */
	public void addSubAction (ISubAction subAction) {
		this.subActions.add(subAction);
	}

	@Override
	public String getIdentifier() {
		return ACTION.id;
	}

	@Override
	public boolean hasKey(String key) {
		// The skip flag always counts as present, because getValueBool can always answer for it.
		if ("skipRemainingSubactionOnFailure".equalsIgnoreCase(key))
			return true;
		
		// A credential key counts as present only when a value was set; for example, with no
		// "username" in the configuration, hasKey("USERNAME") returns false.
		if (USERNAME.equalsIgnoreCase(key) && this.loginUser != null)
			return true;
		if (PASSWORD.equalsIgnoreCase(key) && this.loginPwd != null)
			return true;
		
		return false;
	}

	@Override
	public String getValue(String key) {
		// Matches ignoring case and returns the stored value, which may be null; any other key
		// also gives null, so hasKey is what tells an unset key apart.
		if (USERNAME.equalsIgnoreCase(key))
			return this.loginUser;
		if (PASSWORD.equalsIgnoreCase(key))
			return this.loginPwd;
		
		return null;
	}

	@Override
	public Boolean getValueBool(String key) {
		// Only the skip flag is handled; every other key throws an IllegalArgumentException with
		// no message.
		if ("skipRemainingSubactionOnFailure".equalsIgnoreCase(key))
			return this.isSkipSubactionsOnFailure;
		throw new IllegalArgumentException();
	}

} // end public class ICNAction extends AbstractActionBase
