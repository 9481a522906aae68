/*
 * Builds the FNCM deployment action and holds its settings. The JSON constructor resolves the
 * top-level values and turns each entry of the "subActions" array into an ISubAction. It does this
 * by matching the entry's key against a fixed set of type names and calling that class's
 * createFromJSON factory with this object as parent. Validation counts go into a local stats
 * object, which is merged into the caller's stats in a finally block, so they are kept even when
 * parsing fails. The second constructor takes plain values, and sub actions are then appended with
 * addSubAction. hasKey, getValue and getValueBool answer lookups by key name, ignoring case, and
 * toJSONObject writes the state back in the same shape the JSON constructor reads.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.impl;

import com.ibm.dba.swat.cp4ba.deployment.config.action.ACTIONS;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.TestCPEConnectionAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.AddAddOnAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.AddAdminToObjectStoreAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.CheckObjectStoreExistsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.CheckUserOrGroupExistsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.ConfgureGenAIAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.CreateChoiceListAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.CreateClassDefinitionAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.CreateFolderAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.CreateIndexAreaAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.CreatePropertyTemplateAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.CreateStoragePolicyAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.DeleteContentDesignArtifactAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.DocumentUploadAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.ExecuteGraphQLStmtsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.ManageAuditDefinitionsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.ManageBulkMoveContentSweepsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.ManageClassDefinitionsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.ManageEventActionsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.ManagePersistentTextExtractAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.ManageSubscriptionsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.ModifyDocOrFolderSecurityAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.ModifyObjectStoreAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.ModifySecurityDefaultInstanceSecurityAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce.UpdateClassDefinitionAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.pe.ManageAppSpaceRolesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.pe.ManageAppSpaceSecurityAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.pe.ManageIsolatedRegionSettingsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.pe.ManageQueueExposedSystemFieldsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.pe.ManageQueueSecurityAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.pe.ManageQueueWorkBasketsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.pe.ManageWFSecurityGoupsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.general.DownloadResourcesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.general.PrintMessageAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.CleanupUserDataAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.RestartPodsAction;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FNCMAction extends AbstractActionBase {
	public static final String CLASSNAME = FNCMAction.class.getName();


	/**
	 * Identifier of this action kind; getIdentifier returns its id, so every instance reports the
	 * same identifier.
	 */
	public static final ACTIONS ACTION = ACTIONS.FNCM;


	/**
	 * Base path used by the JSON constructor only when the config has no "relativeBasePath"; the
	 * value-based constructor never falls back to it.
	 */
	public static final String DEFAULTBASEPATH = "FileNet Content Manager";
	
	// json properties
	public static final String OBJECTSTORENAME = "objectStoreName";
	/**
	 * These key names serve three purposes: reading the config, matching lookup keys in hasKey,
	 * getValue and getValueBool, and writing toJSONObject output. The lookups compare them
	 * ignoring case.
	 */
	public static final String REPLACEEXISTINGDOCUMENTS = "replaceExistingDocuments";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	
	/**
	 * False unless the config sets it; hasKey always reports this key as present because a value
	 * always exists.
	 */
	private boolean isReplaceExistingDocuments;
	/**
	 * Null when the config omits the key; in that case hasKey reports the key as absent and
	 * toJSONObject leaves it out.
	 */
	private String objectStoreName;
	private String loginUser;
	private String loginPwd;
	
	public FNCMAction(
			ILog debug,
			int indent,
			IAction parent,
			ILocalConfig localConfig,
			AutomationScriptValidationStats stats,
			JSONObject config) {
		// getCommonData derives the shared settings from the config, and the base path is passed
		// through resolve only when it is given. For example, without "relativeBasePath" the base
		// path is exactly DEFAULTBASEPATH.
		super(
				getCommonData(
						debug,
						parent,
						localConfig,
						config),
				config.has("relativeBasePath") ? resolve(debug, localConfig, config.getString("relativeBasePath")) :  DEFAULTBASEPATH);

		// Counts are kept per action so the finished message can report this action's totals
		// before they are merged into the caller's stats.
		AutomationScriptValidationStats localStats = new AutomationScriptValidationStats();

		if (debug.isFineLoggable(CLASSNAME)) {
			debug.log(LogLevel.FINE, CLASSNAME, "FNCMAction-Constructor", "Starting to load configuration for 'FNCMAction'");
		}
		// In validation-only mode, progress is printed to the console in addition to the debug
		// log.
		if (localConfig.isOnlyValidation()) {
			SysOut.println("\n" + getIndent(indent) + "Starting to load configuration for 'FNCMAction'");
		}

		try {
			// general per action values				
			this.isReplaceExistingDocuments = config.has(REPLACEEXISTINGDOCUMENTS) ? config.getBoolean(REPLACEEXISTINGDOCUMENTS) : false;
			this.objectStoreName = config.has(OBJECTSTORENAME) ? resolve(debug, localConfig, config.getString(OBJECTSTORENAME)) : null;
			this.loginUser = config.has(USERNAME) ? resolve(debug, localConfig, config.getString(USERNAME)) : null;
			this.loginPwd = config.has(PASSWORD) ? resolve(debug, localConfig, config.getString(PASSWORD)) : null;
			
			// parsing sub actions
			JSONArray subActions = (config.has("subActions")) ? config.getJSONArray("subActions") : null;
			if (subActions != null) {
				for (int i=0; i<subActions.length(); i++) {
					JSONObject subActionJSON = subActions.getJSONObject(i);
					// The entry is expected to hold a single key naming the type, for example
					// {"CREATEFOLDER": {...}} gives type "CREATEFOLDER" with the inner object as
					// its settings. With more keys, only the one the iterator yields first is
					// used. An empty entry makes next() throw NoSuchElementException, which the
					// JSONException handler does not catch, although the finally block still runs.
					String subActionType = subActionJSON.keys().next();
					
					ISubAction subAction = null;
					
					// Every branch passes indent+1 so nested output is indented one level deeper,
					// this as the parent, and localStats so the factory's counts land in this
					// action's totals.
					if ("DOWNLOADRESOURCES".equals(subActionType)) {
						subAction = DownloadResourcesAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("PRINTMESSAGE".equals(subActionType)) {
						subAction = PrintMessageAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("TESTCONNECTION".equals(subActionType)) {
						subAction = TestCPEConnectionAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("ADDADDON".equals(subActionType)) {
						subAction = AddAddOnAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("ADDADMINTOOBJECTSTORE".equals(subActionType)) {
						subAction = AddAdminToObjectStoreAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));							
					} else if ("CREATEFOLDER".equals(subActionType)) {
						subAction = CreateFolderAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
						
					} else if ("CREATEDOCUMENT".equals(subActionType)) {
						// The key CREATEDOCUMENT maps to the document upload sub action.
						subAction = DocumentUploadAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
						
					} else if ("MODIFYCLASSSECURITY".equals(subActionType)) {
						// The key MODIFYCLASSSECURITY maps to the default instance security sub
						// action.
						subAction = ModifySecurityDefaultInstanceSecurityAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
						
					} else if ("MODIFYDOCORFOLDERSECURITY".equals(subActionType)) {
						subAction = ModifyDocOrFolderSecurityAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("MODIFYOBJECTSTORE".equals(subActionType)) {
						subAction = ModifyObjectStoreAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("CREATEINDEXAREA".equals(subActionType)) {
						subAction = CreateIndexAreaAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("CREATESTORAGEPOLICY".equals(subActionType)) {
						subAction = CreateStoragePolicyAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("CREATECHOICELIST".equals(subActionType)) {
						subAction = CreateChoiceListAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("CREATEPROPERTYTEMPLATE".equals(subActionType)) {
						subAction = CreatePropertyTemplateAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("CREATECLASSDEFINITION".equals(subActionType)) {
						subAction = CreateClassDefinitionAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("UPDATECLASSDEFINITION".equals(subActionType)) {
						subAction = UpdateClassDefinitionAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("MANAGEPERSISTENTTEXTEXTRACT".equals(subActionType)) {
						subAction = ManagePersistentTextExtractAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("CONFIGUREGENAI".equals(subActionType)) {
						subAction = ConfgureGenAIAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("MANAGEISOLATEDREGIONSETTINGS".equals(subActionType)) {
						// The branches from here through MANAGEWFSECURITYGROUPS build sub actions
						// from the pe package rather than the ce package.
						subAction = ManageIsolatedRegionSettingsAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("MANAGEQUEUEEXPOSEDSYSTEMFIELDS".equals(subActionType)) {
						subAction = ManageQueueExposedSystemFieldsAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("MANAGEQUEUESECURITY".equals(subActionType)) {
						subAction = ManageQueueSecurityAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("MANAGEQUEUEWORKBASKETS".equals(subActionType)) {
						subAction = ManageQueueWorkBasketsAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("MANAGEAPPSPACESECURITY".equals(subActionType)) {
						subAction = ManageAppSpaceSecurityAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("MANAGEAPPSPACEROLES".equals(subActionType)) {
						subAction = ManageAppSpaceRolesAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("MANAGEWFSECURITYGROUPS".equals(subActionType)) {
						subAction = ManageWFSecurityGoupsAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("DELETEDESIGNARTIFACT".equals(subActionType)) {
						subAction = DeleteContentDesignArtifactAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("CHECKOBJECTSTOREEXISTS".equals(subActionType)) {
						subAction = CheckObjectStoreExistsAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("RESTARTPODS".equals(subActionType)) {
						// RESTARTPODS comes from the ocp package and CLEANUPUSERCREATEDDATA from
						// the nav package, so this action can also run those non-FNCM steps in
						// sequence.
						subAction = RestartPodsAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("CHECKCPEUSERORGROUPEXISTS".equals(subActionType)) {
						subAction = CheckUserOrGroupExistsAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("MANAGEAUDITDEFINITIONS".equals(subActionType)) {
						subAction = ManageAuditDefinitionsAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("MANAGEBULKMOVECONTENTSWEEPJOBS".equals(subActionType)) {
						subAction = ManageBulkMoveContentSweepsAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("MANAGEEVENTACTIONS".equals(subActionType)) {
						subAction = ManageEventActionsAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("MANAGESUBSCRIPTIONS".equals(subActionType)) {
						subAction = ManageSubscriptionsAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("MANAGECLASSDEFINITIONS".equals(subActionType)) {
						subAction = ManageClassDefinitionsAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("EXECUTEGRAPHQL".equals(subActionType)) {
						subAction = ExecuteGraphQLStmtsAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
					} else if ("CLEANUPUSERCREATEDDATA".equals(subActionType)) {
						subAction = CleanupUserDataAction.createFromJSON(
								debug,
								indent+1,
								localConfig,
								this,
								localStats,
								subActionJSON.getJSONObject(subActionType));
						
					} else
						{
							// An unknown type ends parsing. IllegalArgumentException is not a
							// JSONException, so it bypasses the logging catch block. Sub actions
							// parsed before it remain in the list, and the finally block still
							// merges their counts.
							SysOut.println(getIndent(indent) + "Failure - Unknown FNCM sub action of type '" + subActionType + "'");
							throw new IllegalArgumentException("Failure - Unknown FNCM sub action of type '" + subActionType + "'");
						}
					
					// A factory that returns null is skipped. The list keeps the order of the JSON
					// array, which is also the order toJSONObject writes back.
					if (subAction != null) {
						this.subActions.add(subAction);
					}
				}
			}
		} catch (JSONException e) {
			// The masked copy keeps the top-level password out of the log and console output;
			// toString(1) indents the JSON by one space per level.
			String configText = maskPassword(config).toString(1);
			debug.log(LogLevel.SEVERE, CLASSNAME, "FNCMAction-Constructor", "Error parsing JSON" + "\n" +
	    			"JSON" + "\n" +
	    			configText + "\n" +
	    			"Error: " + e.getLocalizedMessage() + "\n"  + "\n" + "Stacktrace:" + "\n" + Util.getStacktrace(e));	    			
			SysOut.println("FNCMAction-Constructor" + " - " + "Error parsing JSON" + "\n" +
	    			"JSON" + "\n" +
	    			configText + "\n" +
	    			"Error: " + e.getLocalizedMessage() + "\n"  + "\n" + "Stacktrace:" + "\n" + Util.getStacktrace(e));
			// The error is rethrown after logging so the caller still sees the parse failure; the
			// finally block runs before it propagates.
			throw e;
		} finally {
			if (debug.isFineLoggable(CLASSNAME)) {
				debug.log(LogLevel.FINE, CLASSNAME, "FNCMAction-Constructor", "Finished loading configuration for 'FNCMAction' - " + localStats.toString());
			}
			if (localConfig.isOnlyValidation()) {
				SysOut.println(getIndent(indent) + "Finished loading configuration for 'FNCMAction' - " + localStats.toString());
			}
			// Runs on success and on every exception path, so the caller's stats always include
			// whatever this action counted.
			stats.add(localStats);
		}
	}
	
	/**
	 * Builds the action from plain values without touching JSON parsing. The strings are stored
	 * exactly as given, without resolve, and relativeBasePath is used as is with no default. The
	 * action starts with no sub actions, and addSubAction fills it afterwards.
	 */
	public FNCMAction(
			final JSONObject config,
			final boolean isEnabled,
			final boolean isSkipSubactionsOnFailure,
			final boolean isReplaceExistingDocuments,
			final String description,
			final String relativeBasePath,
			final String objectStoreName,
			final String username,
			final String password
			) {
		// Fields of CommonData not covered by the parameters are filled with nulls, zeros and
		// false, so anything that relies on them must not assume they are set.
		super(
				new AbstractActionSubActionBase.CommonData(
						null,
						config,
						isEnabled,
						isSkipSubactionsOnFailure,
						null,
						description,
						0, 0,
						null,
						null,
						false),
				relativeBasePath);
		
		this.isReplaceExistingDocuments = isReplaceExistingDocuments;
		this.objectStoreName = objectStoreName;
		this.loginUser = username;
		this.loginPwd = password;
	}
	
	// copy of the configuration with the password hidden, used for logging
	private static JSONObject maskPassword(final JSONObject config) {
		JSONObject masked = new JSONObject(config.toString());
		if (masked.has(PASSWORD)) {
			masked.put(PASSWORD, "********");
		}
		return masked;
	}
	
	/**
	 * Appends to the end of the list with no check for duplicates, so adding the same sub action
	 * twice makes it appear twice in the order.
	 */
	public void addSubAction(ISubAction subAction) {
		this.subActions.add(subAction);
	}

	@Override
	public String getIdentifier() {
		return ACTION.id;
	}
	
	/**
	 * The three string keys count as present only when their value is non-null. The replace flag
	 * and "skipRemainingSubactionOnFailure" always count as present because they are booleans with
	 * defaults. Matching ignores case, so hasKey("USERNAME") is true whenever a login user is set.
	 */
	@Override
	public boolean hasKey(final String key) {
		if (OBJECTSTORENAME.equalsIgnoreCase(key) && this.objectStoreName != null) {
			return true;
		}
		if (USERNAME.equalsIgnoreCase(key) && this.loginUser != null) {
			return true;
		}
		if (PASSWORD.equalsIgnoreCase(key) && this.loginPwd != null) {
			return true;
		}
		if (REPLACEEXISTINGDOCUMENTS.equalsIgnoreCase(key)) {
			return true;
		}
		if ("skipRemainingSubactionOnFailure".equalsIgnoreCase(key)) {
			return true;
		}

		return false;
	}
	
	@Override
	public String getValue(final String key) {
		if (OBJECTSTORENAME.equalsIgnoreCase(key)) {
			return this.objectStoreName;
		}
		if (USERNAME.equalsIgnoreCase(key)) {
			return this.loginUser;
		}
		if (PASSWORD.equalsIgnoreCase(key)) {
			return this.loginPwd;
		}
		return null;
	}
	
	@Override
	public Boolean getValueBool(final String key) {
		if (REPLACEEXISTINGDOCUMENTS.equalsIgnoreCase(key)) {
			return this.isReplaceExistingDocuments;
		}
		if ("skipRemainingSubactionOnFailure".equalsIgnoreCase(key)) {
			// This flag comes from the common data set in the constructors, not from a field
			// declared in this class.
			return this.isSkipSubactionsOnFailure;
		}

		throw new IllegalArgumentException();
	}
	
	@Override
	public JSONObject toJSONObject() {
		// toJSONCommon supplies the shared settings, and the rest of this method adds the
		// FNCM-specific ones.
		JSONObject result = toJSONCommon();
		JSONArray arr = new JSONArray();
		JSONObject tmp = null;
		for (ISubAction subAction : subActions) {
			// Each sub action is wrapped as a one-key object keyed by its identifier, which is the
			// same shape the JSON constructor dispatches on.
			tmp = new JSONObject();
			tmp.put(subAction.getIdentifier(), subAction.toJSON());
			arr.put(tmp);
		}

		// The resolved values are written, not the raw config text, so a value that resolve
		// changed is saved in its changed form.
		result.put(REPLACEEXISTINGDOCUMENTS, this.isReplaceExistingDocuments);
		// Written even when it came from DEFAULTBASEPATH, so the output states the default path
		// explicitly.
		result.put("relativeBasePath", this.relativeBasePath);
		if (this.objectStoreName != null) {
			result.put(OBJECTSTORENAME, this.objectStoreName);
		}
		if (this.loginUser != null) {
			result.put(USERNAME, this.loginUser);
		}
		// The password is written in its stored, unmasked form; only the logging path uses
		// maskPassword.
		if (this.loginPwd != null) {
			result.put(PASSWORD, this.loginPwd);
		}
		result.put("subActions", arr);
		
		return result;			
	}


}
