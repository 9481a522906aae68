/*
 * Reads an ADP action from its JSON config. It first reads the shared settings, passing each
 * through resolve and keeping it under its config key, then builds each entry of subActions with
 * the factory its type selects. Sub actions look the shared settings up through hasKey, getValue
 * and getValueInt, which match keys regardless of case. Validation messages go to a local count,
 * which is added to the caller's stats whether loading succeeds or fails. toJSONObject writes the
 * same shape back.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.impl;

import com.ibm.dba.swat.cp4ba.deployment.config.action.ACTIONS;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp.AbstractADPBaseAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp.ConnectToGitAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp.CreateADPProjectAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp.CreateGitOrgAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp.CreateVersionAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp.DefinePropertiesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp.DeployVersionAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp.GetProjectIdAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp.SetTypesMarkForDeploymentAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp.TestADPConnectionAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.general.DownloadResourcesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.general.PrintMessageAction;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action of type ADP (document processing). It keeps the settings its sub actions take when they
 * do not set their own (servers, user, project, object store, Git server) and the ordered list of
 * sub actions read from "subActions".
 */
public class ADPAction extends AbstractActionBase {
	public static final String CLASSNAME = ADPAction.class.getName();
	public static final ACTIONS ACTION = ACTIONS.ADP;
	public static final String DEFAULTBASEPATH = "Automation Document Processing";

	/** The settings read from the config, in the order they are written back. */
	private static final List<String> KEYS = Arrays.asList(AbstractADPBaseAction.CONFIG_OCPBASEURL, AbstractADPBaseAction.CONFIG_IAMURL, AbstractADPBaseAction.CONFIG_CPDURL,
			AbstractADPBaseAction.CONFIG_CPEURL, AbstractADPBaseAction.CONFIG_ADPUSERNAME, AbstractADPBaseAction.CONFIG_ADPUSERPWD, AbstractADPBaseAction.CONFIG_PROJECTDISPLAYNAME,
			AbstractADPBaseAction.CONFIG_PROJECTACRONYM, AbstractADPBaseAction.CONFIG_OBJECTSTORENAME, AbstractADPBaseAction.CONFIG_GITSERVERURL, AbstractADPBaseAction.CONFIG_GITUSERNAME,
			AbstractADPBaseAction.CONFIG_GITAAPIKEY);

	/**
	 * Both constructors fill this in KEYS order, so the insertion order, and with it the order
	 * toJSONObject writes, follows KEYS. Only keys present in the config, or passed as non-null,
	 * are stored.
	 */
	private final Map<String, String> values = new LinkedHashMap<>();
	/**
	 * Null when the config leaves it out; the code-built constructor never sets it.
	 */
	private Integer maxBASQueryRetries;

	public ADPAction(ILog debug, int indent, IAction parent, ILocalConfig localConfig, AutomationScriptValidationStats stats, JSONObject config) {
		// relativeBasePath is resolved when present; otherwise the default folder name is used.
		// This argument and getCommonData are evaluated before the try, so anything they throw
		// escapes without adding any stats.
		super(getCommonData(debug, parent, localConfig, config), (config.has("relativeBasePath") ? resolve(debug, localConfig, config.getString("relativeBasePath")) : ADPAction.DEFAULTBASEPATH));
		// Kept separate so this action's totals can be printed at the end and then added to the
		// caller's stats in one step.
		AutomationScriptValidationStats localStats = new AutomationScriptValidationStats();

		if(debug.isFineLoggable(CLASSNAME)) debug.log(LogLevel.FINE, CLASSNAME, "ADPAction-Constructor", "Starting to load configuration for 'ADPAction'");
		if(localConfig.isOnlyValidation()) {
			SysOut.println("\n"+getIndent(indent) + "Starting to load configuration for 'ADPAction'");
		}

		try {
			for (String key : KEYS) {
				// Absent keys are left out of values, so getValue returns null and hasKey returns
				// false for them.
				if (config.has(key)) values.put(key, resolve(debug, localConfig, config.getString(key)));
			}
			// getInt throws a JSONException when the value cannot be read as a number, and the
			// catch below then ends loading.
			maxBASQueryRetries = (config.has(AbstractADPBaseAction.CONFIG_MAXBASRETRIES) ? config.getInt(AbstractADPBaseAction.CONFIG_MAXBASRETRIES) : null);

			JSONArray subActions = (config.has("subActions") ? config.getJSONArray("subActions") : null);
			if(subActions != null) {
				for(int i=0; i<subActions.length(); i++) {
					JSONObject subActionJSON = subActions.getJSONObject(i);
					// Each entry is a one-key object {type: config}, and only one key is read, so
					// an entry must hold exactly one. An empty entry makes next() throw
					// NoSuchElementException, which the JSONException catch does not handle.
					String subActionType = subActionJSON.keys().next().toString();
					JSONObject subActionConfig = subActionJSON.getJSONObject(subActionType);
					ISubAction subAction = null;

					if("DOWNLOADRESOURCES".equals(subActionType)) {
						// Each factory gets indent+1 so its validation output nests under this
						// action. It also gets this as parent, so it can take the settings held
						// here, and localStats to count its messages.
						subAction = DownloadResourcesAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionConfig);
					} else if("PRINTMESSAGE".equals(subActionType)) {
						subAction = PrintMessageAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionConfig);
					} else if(TestADPConnectionAction.IDENTIFIER.equals(subActionType)) {
						subAction = TestADPConnectionAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionConfig);
					} else if(CreateGitOrgAction.IDENTIFIER.equals(subActionType)) {
						subAction = CreateGitOrgAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionConfig);
					} else if(ConnectToGitAction.IDENTIFIER.equals(subActionType)) {
						subAction = ConnectToGitAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionConfig);
					} else if(CreateADPProjectAction.IDENTIFIER.equals(subActionType)) {
						subAction = CreateADPProjectAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionConfig);
					} else if(SetTypesMarkForDeploymentAction.IDENTIFIER.equals(subActionType)) {
						subAction = SetTypesMarkForDeploymentAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionConfig);
					} else if(DefinePropertiesAction.IDENTIFIER.equals(subActionType)) {
						subAction = DefinePropertiesAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionConfig);
					} else if(CreateVersionAction.IDENTIFIER.equals(subActionType)) {
						subAction = CreateVersionAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionConfig);
					} else if(DeployVersionAction.IDENTIFIER.equals(subActionType)) {
						subAction = DeployVersionAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionConfig);
					} else if(GetProjectIdAction.IDENTIFIER.equals(subActionType)) {
						subAction = GetProjectIdAction.createFromJSON(debug, indent+1, localConfig, this, localStats, subActionConfig);
					} else {
						SysOut.println(getIndent(indent) + "Failure - Unknown ADP sub action of type '"+subActionType+"'");
						// IllegalArgumentException is not a JSONException, so the catch below does
						// not log it. The finally block still adds the counts collected so far.
						throw new IllegalArgumentException("Failure - Unknown ADP sub action of type '"+subActionType+"'");
					}

					// When a factory returns null, the entry is dropped instead of added.
					if(subAction != null) {
						this.subActions.add(subAction);
					}
				}
			}
		} catch(JSONException e) {
			// Logs the whole config indented by one space, then rethrows so the caller sees the
			// parse failure.
			debug.log(LogLevel.SEVERE, CLASSNAME, "ADPAction-Constructor", "Error parsing JSON\nJSON\n"+config.toString(1)+"\nError: "+e.getLocalizedMessage()+"\n\nStacktrace:\n"+Util.getStacktrace(e));
			SysOut.println("ADPAction-Constructor - Error parsing JSON\nJSON\n"+config.toString(1)+"\nError: "+e.getLocalizedMessage()+"\n\nStacktrace:\n"+Util.getStacktrace(e));
			throw e;
		} finally {
			if(debug.isFineLoggable(CLASSNAME)) debug.log(LogLevel.FINE, CLASSNAME, "ADPAction-Constructor", "Finished loading configuration for 'ADPAction' - "+localStats.toString());
			if(localConfig.isOnlyValidation()) {
				SysOut.println(getIndent(indent) + "Finished loading configuration for 'ADPAction' - "+localStats.toString());
			}
			// Runs on success and on every failure inside the try, so messages found before a
			// failure still reach the caller's totals.
			stats.add(localStats);
		}
	}

	/**
	 * Builds the action in code with no parsing and no stats. Sub actions are added afterwards
	 * through addSubAction.
	 */
	public ADPAction(JSONObject config, boolean isEnabled, boolean isSkipSubactionsOnFailure, String description, String relativeBasePath, String ocpBaseUrl, String iamUrlPrefix, String cpdUrlPrefix,
			String cpeUrlPrefix, String adpServerUserName, String adpServerUserPassword, String projectDisplayName, String projectAcronym, String objectStoreName, String gitServerUrl,
			String gitUserName, String gitApiKey) {
		// Stores the values as given, without resolve. maxBASQueryRetries stays null, so hasKey
		// reports it absent.
		super(new AbstractActionSubActionBase.CommonData(null, config, isEnabled, isSkipSubactionsOnFailure, null, description, 0, 0, null, null, false), relativeBasePath);
		// The order here must match KEYS exactly, because entry i is stored under KEYS.get(i). For
		// example, gitApiKey, the twelfth argument, goes under CONFIG_GITAAPIKEY.
		String[] given = { ocpBaseUrl, iamUrlPrefix, cpdUrlPrefix, cpeUrlPrefix, adpServerUserName, adpServerUserPassword, projectDisplayName, projectAcronym, objectStoreName, gitServerUrl, gitUserName, gitApiKey };
		for (int i = 0; i < given.length; i++) {
			// Null arguments are skipped, so they behave like keys absent from a parsed config.
			if (given[i] != null) values.put(KEYS.get(i), given[i]);
		}
	}

	public void addSubAction(ISubAction subAction) {
		this.subActions.add(subAction);
	}

	@Override
	public String getIdentifier() {
		return ACTION.id;
	}

	@Override
	public boolean hasKey(String key) {
		// Always reported as present, because getValueBool answers it from the inherited
		// isSkipSubactionsOnFailure field.
		if("skipRemainingSubactionOnFailure".equalsIgnoreCase(key)) return true;
		if(AbstractADPBaseAction.CONFIG_MAXBASRETRIES.equalsIgnoreCase(key)) return maxBASQueryRetries != null;
		// Any other key counts as present only when a non-null value is stored for it.
		return getValue(key) != null;
	}

	@Override
	public String getValue(String key) {
		// A linear scan instead of a map lookup, so a key that differs only in case still finds
		// the stored entry.
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(key)) return entry.getValue();
		}
		return null;
	}

	@Override
	public Integer getValueInt(String key) {
		// Only the retries setting is numeric; every other key gives null.
		if(AbstractADPBaseAction.CONFIG_MAXBASRETRIES.equalsIgnoreCase(key)) return maxBASQueryRetries;
		return null;
	}

	@Override
	public Boolean getValueBool(String key) {
		if("skipRemainingSubactionOnFailure".equalsIgnoreCase(key)) return isSkipSubactionsOnFailure;
		throw new IllegalArgumentException();
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject result = toJSONCommon();
		JSONArray arr = new JSONArray();
		for(ISubAction subAction : subActions) {
			JSONObject tmp = new JSONObject();
			// Wraps each sub action as {identifier: config}, the shape the constructor reads back.
			tmp.put(subAction.getIdentifier(), subAction.toJSON());
			arr.put(tmp);
		}
		result.put("relativeBasePath", this.relativeBasePath);
		// Writes the stored settings under their config keys, in KEYS order.
		values.forEach(result::put);
		// org.json drops a key put with a null value, so an absent retries setting is left out
		// instead of being written as null.
		result.put(AbstractADPBaseAction.CONFIG_MAXBASRETRIES, this.maxBASQueryRetries);
		result.put("subActions", arr);
		return result;
	}
}
