/*
 * Defines a sub-action that changes an existing Content Platform Engine object store: its text
 * search settings and the access entries of its grantees. createFromJSON reads the action's
 * config, falling back to the parent action for the store name and credentials. It checks the
 * config in validation-only mode, builds the action and attaches one GranteeSetting per entry of
 * the granteeSettings array. run resolves each grantee's enabled flag and name against the runtime
 * contexts and gathers the enabled ones, with the text search values, into one ObjectStoreChanges.
 * It then connects, applies the changes through CEManagerUtil and maps the outcome to SKIP,
 * FAILURE or SUCCESS, closing the connection and logging completion in a finally block. toJSON
 * writes the stored, still unresolved values back out.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ACCESSTYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.GRANTEETYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.OBJECTSTOREACCESSRIGHT;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ObjectStoreChangeResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ObjectStoreChanges;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ObjectStoreModification;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.SECURITYACTION;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.SECURITYINHERITABLEDEPTH;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifyObjectStoreAction extends AbstractActionSubActionBase implements ISubAction {

	/**
	 * Used as the logger category for the isInfoLoggable and isFineLoggable checks and passed into
	 * the printFine messages of run.
	 */
	public static final String CLASSNAME = ModifyObjectStoreAction.class.getName();

	public static final String IDENTIFIER = "MODIFYOBJECTSTORE";

	/**
	 * These three values are read from this config when present and otherwise taken from the
	 * parent action, so a group of sub-actions can share one store and login.
	 */
	private static final String OBJECTSTORENAME = "objectStoreName";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";

	/**
	 * When either key is absent its field stays null and run leaves that store setting untouched.
	 */
	private static final String ENABLETEXTSEARCH = "enableTextSearch";
	private static final String DEFAULTTEXTSEARCHINDEXINGLANGUAGE = "defaultTextSearchIndexingLanguage";

	private static final String REPLACEACCESSRIGHTS = "replaceAccessRights";
	private static final String IGNOREMISSINGGRANTEES = "ignoreMissingGrantees";
	private static final String GRANTEESETTINGS = "granteeSettings";

	/**
	 * Passed to validateConfig in validation-only mode; objectStoreName is the only entry of the
	 * first list and the second list is empty.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(new String[] { OBJECTSTORENAME });
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] {});
	/**
	 * Filled once at class load; the keys are the optional JSON keys plus "name", each paired with
	 * a placeholder string.
	 */
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
	static {
		OPTIONALCONFIGPARAMS.put(ENABLETEXTSEARCH, new Optional(true, "-no change-"));
		OPTIONALCONFIGPARAMS.put(DEFAULTTEXTSEARCHINDEXINGLANGUAGE, new Optional(true, "-no change-"));
		OPTIONALCONFIGPARAMS.put(REPLACEACCESSRIGHTS, new Optional(true, "false"));
		OPTIONALCONFIGPARAMS.put(IGNOREMISSINGGRANTEES, new Optional(true, "true"));
		OPTIONALCONFIGPARAMS.put(GRANTEESETTINGS, new Optional(true, "-none-"));
		OPTIONALCONFIGPARAMS.put("name", new Optional(true, "-No name specified-"));
	}

	public static ModifyObjectStoreAction createFromJSON(ILog log, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats,
			JSONObject config) {

		CommonData commonData = getCommonData(log, parent, localConfig, config);

		// Only a value present in this config is passed through resolve; a value taken from
		// parent.getValue is used as it is returned.
		String objectStoreName = config.has(OBJECTSTORENAME) ? resolve(log, localConfig, config.getString(OBJECTSTORENAME)) : parent.getValue(OBJECTSTORENAME);
		String username = config.has(USERNAME) ? resolve(log, localConfig, config.getString(USERNAME)) : parent.getValue(USERNAME);
		String password = config.has(PASSWORD) ? resolve(log, localConfig, config.getString(PASSWORD)) : parent.getValue(PASSWORD);

		// In validation-only mode the config is only reported on. Otherwise a missing object store
		// name is fatal only when the action is enabled, and username and password are not
		// checked.
		if (localConfig.isOnlyValidation()) {

			validateConfig(log.isInfoLoggable(CLASSNAME) ? log : null, indent, false, ModifyObjectStoreAction.class.getSimpleName(),
					localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null,
					OPTIONALCONFIGPARAMS);

		} else {

			// check modify object store vars
			Boolean isEnabled = isEnabled(log, parent, localConfig, config);
			// A null result from isEnabled is treated like false, so no exception is thrown.
			if (isEnabled != null && isEnabled) {

				if (objectStoreName == null) {
					throw new IllegalArgumentException("Parameter '" + OBJECTSTORENAME + "' is missing");
				}

			}

		}

		// The fallback text matches the placeholder registered for "name" in OPTIONALCONFIGPARAMS.
		String name = config.has("name") ? resolve(log, localConfig, config.getString("name")) : "-No name specified-";

		// These two values are read directly, without resolve, and stay null when absent.
		Boolean isEnableTextSearch = config.has(ENABLETEXTSEARCH) ? config.getBoolean(ENABLETEXTSEARCH) : null;
		String defaultTextSearchIndexingLanguage = config.has(DEFAULTTEXTSEARCHINDEXINGLANGUAGE) ? config.getString(DEFAULTTEXTSEARCHINDEXINGLANGUAGE) : null;

		// Defaults to FALSE rather than null, so toJSON always writes this key.
		Boolean isReplaceAccessRights = config.has(REPLACEACCESSRIGHTS) ? config.getBoolean(REPLACEACCESSRIGHTS) : Boolean.FALSE;
		// Kept as a raw string and resolved only inside run; a null here later counts as true.
		String ignoreMissingGrantees = config.has(IGNOREMISSINGGRANTEES) ? config.getString(IGNOREMISSINGGRANTEES) : null;

		// The action is built before its grantees because GranteeSetting.createFromJSON reads the
		// action's isEnabled value as the default for each grantee's flag.
		ModifyObjectStoreAction result = new ModifyObjectStoreAction(commonData, name, objectStoreName, username, password, isEnableTextSearch,
				defaultTextSearchIndexingLanguage, isReplaceAccessRights, ignoreMissingGrantees);

		// get grantees
		List<GranteeSetting> granteeSesttings = new ArrayList<GranteeSetting>();
		JSONArray arr = config.has(GRANTEESETTINGS) ? config.getJSONArray(GRANTEESETTINGS) : null;
		// A missing array gives size 0, so the action keeps an empty list of grantees.
		int size = arr != null ? arr.length() : 0;
		for (int i = 0; i < size; i++) {
			granteeSesttings.add(GranteeSetting.createFromJSON(log, localConfig, objectStoreName, result, arr.getJSONObject(i)));
		}
		// Replaces the empty list the field starts with.
		result.addGranteeSettings(granteeSesttings);

		return result;

	}

	private String name;
	private String objectStoreName;
	private String username;
	private String password;
	private Boolean isEnableTextSearch;
	private String ignoreMissingGrantees;
	private String defaultTextSearchIndexingLanguage;
	private Boolean isReplaceAccessRights;

	/**
	 * One grantee entry to apply to the store; its enabled flag and name stay unresolved strings
	 * until run supplies the runtime contexts.
	 */
	public static class GranteeSetting {

		private ModifyObjectStoreAction parent;
		/**
		 * Kept as text so a placeholder can be resolved per run; Boolean.valueOf makes anything
		 * other than "true" (ignoring case) false.
		 */
		private String isEnabledStr;
		private String grantee;
		private boolean isNonCaseSensitive;
		private boolean isNonCaseSensitiveOrg;

		private GRANTEETYPE granteeType;
		private SECURITYACTION action;
		private ACCESSTYPE accessType;
		private SECURITYINHERITABLEDEPTH inheritableDepth;

		/**
		 * Null when the entry had no accessRights key.
		 */
		private List<OBJECTSTOREACCESSRIGHT> accessRights;

		public static GranteeSetting createFromJSON(ILog log, ILocalConfig localConfig, String objectStoreName, ModifyObjectStoreAction parent, JSONObject config) {

			// Without its own "enabled" key an entry takes the parent action's isEnabled value,
			// turned into a string.
			String isEnabled = config.has("enabled") ? config.getString("enabled") : String.valueOf(parent.isEnabled);
			boolean isNonCaseSensitive = config.has("isNonCaseSensitive") ? config.getBoolean("isNonCaseSensitive") : false;
			// With these defaults a distinguished name keeps the case of its part before the first
			// comma and has the rest lowercased.
			boolean isNonCaseSensitiveOrg = config.has("isNonCaseSensitiveOrg") ? config.getBoolean("isNonCaseSensitiveOrg") : true;

			// Stored unresolved; getResolvedGranteeName resolves it at run time.
			String granteeName = config.has("granteeName") ? config.getString("granteeName") : null;

			String granteeTypeStr = config.has("granteeType") ? resolve(log, localConfig, config.getString("granteeType")) : null;
			// parse is called even when the key is absent, whereas the three enums below are
			// parsed only when a string is present and otherwise stay null.
			GRANTEETYPE granteeType = GRANTEETYPE.parse(granteeTypeStr);

			String actionStr = config.has("action") ? resolve(log, localConfig, config.getString("action")) : null;
			SECURITYACTION action = SECURITYACTION.parse(actionStr);
			String accessTypeStr = config.has("accessType") ? resolve(log, localConfig, config.getString("accessType")) : null;
			ACCESSTYPE accessType = accessTypeStr != null ? ACCESSTYPE.parse(accessTypeStr) : null;
			String inheritableDepthStr = config.has("inheritableDepth") ? resolve(log, localConfig, config.getString("inheritableDepth")) : null;
			SECURITYINHERITABLEDEPTH inheritableDepth = inheritableDepthStr != null ? SECURITYINHERITABLEDEPTH.parse(inheritableDepthStr) : null;
			String accessRightsStr = config.has("accessRights") ? resolve(log, localConfig, config.getString("accessRights")) : null;
			List<OBJECTSTOREACCESSRIGHT> accessRights = accessRightsStr != null ? OBJECTSTOREACCESSRIGHT.parseStringList(accessRightsStr) : null;

			GranteeSetting result = new GranteeSetting(parent, isEnabled, isNonCaseSensitive, isNonCaseSensitiveOrg, granteeName, granteeType, action, accessType,
					inheritableDepth, accessRights);

			return result;
		}

		/**
		 * 
		 * @param isNonCaseSensitive
		 *            if true the grantee is converted into lower case
		 * @param isNonCaseSensitiveOrg
		 *            if true (and isNonCaseSensitive is false) the grantee is converted into lower case except the leading part up to the first comma ","
		 *            (this is the part which is case sensitive for distinguished names)
		 */
		public GranteeSetting(ModifyObjectStoreAction parent, String isEnabled, boolean isNonCaseSensitive, boolean isNonCaseSensitiveOrg, String grantee,
				GRANTEETYPE granteeType, SECURITYACTION action, ACCESSTYPE accessType, SECURITYINHERITABLEDEPTH inheritableDepth,
				List<OBJECTSTOREACCESSRIGHT> accessRights) {
			super();
			this.parent = parent;
			this.isEnabledStr = isEnabled;
			this.isNonCaseSensitive = isNonCaseSensitive;
			this.isNonCaseSensitiveOrg = isNonCaseSensitiveOrg;
			this.grantee = grantee;
			this.granteeType = granteeType;
			this.action = action;
			this.accessType = accessType;
			this.inheritableDepth = inheritableDepth;
			this.accessRights = accessRights;
		}

		/**
		 * Resolves the stored name against both contexts, then applies the case rules. Example:
		 * "CN=Admins,OU=Groups,DC=Org" becomes "cn=admins,ou=groups,dc=org" with
		 * isNonCaseSensitive, or "CN=Admins,ou=groups,dc=org" with only isNonCaseSensitiveOrg.
		 */
		public String getResolvedGranteeName(ILog debug, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext,
				Map<String, Object> internalContext) {
			String grantee = resolve(debug, localConfig, globalContext, internalContext, true, this.grantee);

			// Full lowercasing takes precedence over the organisation rule.
			if (isNonCaseSensitive) {
				return grantee.toLowerCase();
			}

			// A name without a comma is returned unchanged under the organisation rule.
			if (isNonCaseSensitiveOrg && grantee.indexOf(",") != -1) {
				// The second substring starts at the comma itself, which lowercasing leaves as it
				// is.
				return grantee.substring(0, grantee.indexOf(",")) + grantee.substring(grantee.indexOf(",")).toLowerCase();
			}

			return grantee;
		}

		/**
		 * Writes the raw, unresolved settings; the enums are written through their labels and
		 * optional parts only when set.
		 */
		public JSONObject toJSON() {
			JSONObject result = new JSONObject();
			result.put("enabled", String.valueOf(isEnabledStr));
			result.put("granteeName", grantee);
			result.put("granteeType", granteeType.labelUpper);

			if (action != null) {
				result.put("action", action.getLabel());
			}
			if (accessType != null) {
				result.put("accessType", accessType.getLabel());
			}
			if (inheritableDepth != null) {
				result.put("inheritableDepth", inheritableDepth.getLabel2());
			}
			if (accessRights != null) {
				result.put("accessRights", OBJECTSTOREACCESSRIGHT.serializeToString(accessRights));
			}

			return result;
		}

	}

	/**
	 * Starts empty so that run and toJSON can iterate without a null check even if no grantees are
	 * added.
	 */
	private List<GranteeSetting> granteeSettings = new ArrayList<ModifyObjectStoreAction.GranteeSetting>();

	public ModifyObjectStoreAction(CommonData commonData, String name, String objectStoreName, String username, String password, Boolean isEnableTextSearch,
			String defaultTextSearchIndexingLanguage, Boolean isReplaceAccessRights, String ignoreMissingGrantees) {
		super(commonData, false);
		this.name = name;
		this.objectStoreName = objectStoreName;
		this.username = username;
		this.password = password;
		this.isEnableTextSearch = isEnableTextSearch;
		this.defaultTextSearchIndexingLanguage = defaultTextSearchIndexingLanguage;
		this.isReplaceAccessRights = isReplaceAccessRights;
		this.ignoreMissingGrantees = ignoreMissingGrantees;
	}

	/**
	 * Replaces the whole list rather than appending; a null argument keeps the current list.
	 */
	public void addGranteeSettings(List<GranteeSetting> granteeSesttings) {
		if (granteeSesttings != null) {
			this.granteeSettings = granteeSesttings;
		}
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

	/**
	 * Serialises the stored configuration; username and password are written only when non-null,
	 * and the grantee array is always present, possibly empty.
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONCommon();

		result.put("name", name);
		result.put(OBJECTSTORENAME, objectStoreName);
		if (username != null)
			result.put(USERNAME, username);
		if (password != null)
			result.put(PASSWORD, password);

		if (isEnableTextSearch != null) {
			result.put(ENABLETEXTSEARCH, isEnableTextSearch);
		}
		if (defaultTextSearchIndexingLanguage != null) {
			result.put(DEFAULTTEXTSEARCHINDEXINGLANGUAGE, defaultTextSearchIndexingLanguage);
		}

		if (isReplaceAccessRights != null) {
			result.put(REPLACEACCESSRIGHTS, isReplaceAccessRights);
		}
		if (ignoreMissingGrantees != null) {
			result.put(IGNOREMISSINGGRANTEES, ignoreMissingGrantees);
		}

		JSONArray arr = new JSONArray();
		for (GranteeSetting setting : granteeSettings) {
			arr.put(setting.toJSON());
		}
		result.put(GRANTEESETTINGS, arr);
		return result;
	}

	/**
	 * The object store label is appended only when no description is set; for example, a super
	 * label "Modify" and name "Setup" give "Modify - Setup".
	 */
	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig, Map<String, Object> globalContext,
			Map<String, Object> internalContext) {

		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
		return superLabel + (description == null ? " - " + name : "");
	}

	/**
	 * Nothing touches the store until every change is gathered, so one connection applies them
	 * all. Every return after the outer try passes through the finally block.
	 */
	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext,
			Map<String, Object> internalContext) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);

		// Passed to printCompleteSubAction in the finally block to report the elapsed time.
		long start = System.currentTimeMillis();

		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();

		ObjectStoreChanges changes = new ObjectStoreChanges();

		// *** check global condition to skip this action as a whole
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig,
				globalContext, internalContext);
		// A disabled sub-action returns here, before the start message is printed and before any
		// connection is opened.
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}
		// start log sub action
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		// create changes
		// grantee settings
		if (granteeSettings != null) {
			for (GranteeSetting granteeSetting : granteeSettings) {

				// The enabled flag and the name are resolved on every run; the name is resolved
				// even for a disabled entry.
				boolean isEnabled = Boolean.valueOf(resolve(debug, localConfig, globalContext, internalContext, true, granteeSetting.isEnabledStr));
				String granteeName = granteeSetting.getResolvedGranteeName(debug, rConfig, localConfig, globalContext, internalContext);
				if (isEnabled) {

					// Carries the already resolved name together with the entry's
					// isNonCaseSensitive flag and its enums and rights.
					ObjectStoreModification mod = new ObjectStoreModification(granteeName, granteeSetting.isNonCaseSensitive, granteeSetting.granteeType,
							granteeSetting.action, granteeSetting.accessType, granteeSetting.inheritableDepth, granteeSetting.accessRights);

					changes.addObjectStoreChange(mod);

				}

			}
		}

		// other settings
		if (defaultTextSearchIndexingLanguage != null) {
			// Text search values are set on the changes only when configured, so absent keys leave
			// the store as it is.
			changes.setDefaultTextSearchIndexingLanguage(defaultTextSearchIndexingLanguage);
		}
		if (isEnableTextSearch != null) {
			changes.setTextSearchEnabled(isEnableTextSearch);
		}

		// now change object store
		CPEConnection cpeConnection = null;
		try {

			// log into object store
			try {
				// A RuntimeException during login ends the run here; cpeConnection then stays null
				// when the finally block closes it.
				cpeConnection = CEManagerUtil.connectToCPEObjectStore(debug, rConfig, cpeUrlPrefix, username, password, objectStoreName);
			} catch (RuntimeException e) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failure - Logging into object store '" + objectStoreName + "' failed - " + e);

				// isSkipSubactionsOnFailure decides whether the remaining sub-actions are skipped
				// after this failure.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			// A login can succeed while the named store is absent; this counts as a failure too.
			if (!cpeConnection.isConnectedToObjectStore()) {

				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure modifying object store - Object store '" + objectStoreName + "' does not exist");

				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;

			} else {

				// An absent setting means true, matching the "true" placeholder in
				// OPTIONALCONFIGPARAMS; a set value is resolved and then parsed with
				// Boolean.valueOf.
				Boolean ignoreMissingGranteesLocal = ignoreMissingGrantees == null ? Boolean.TRUE
						: Boolean.valueOf(resolve(debug, localConfig, globalContext, internalContext, true, ignoreMissingGrantees));

				ObjectStoreChangeResult result = CEManagerUtil.applyObjectStoreChanges(debug, cpeConnection, isReplaceAccessRights, ignoreMissingGranteesLocal, changes);

				// The messages are printed before the outcome is checked, so they appear on
				// success and on failure alike.
				printMessages(indentStr, result.getMessages());

				// A successful apply that changed nothing is reported as SKIP, not SUCCESS.
				if (result.isSucess() && !result.hasBeenModified()) {

					printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
							"Skipping modification of object store '" + objectStoreName + "' - Object store settings already set correctly");

					return AutomationActionStatus.SKIP;

				} else if (!result.isSucess()) {

					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
							"Failure to modify object store '" + objectStoreName + "' - Error: '" + result.getErrorMessage() + "'");

					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;

				} else {

					printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully modified object store '" + objectStoreName + "'");

					return AutomationActionStatus.SUCCESS;
				}

			}

		} finally {
			// Also reached on every early return, including the one where no connection was made.
			CEManagerUtil.closeCPEConnection(debug, cpeConnection);

			// complete sub action
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);

		}

	}

	/**
	 * Prints each message on its own line with the sub-action's indent; the list must not be null.
	 */
	protected void printMessages(String indentStr, List<String> msgs) {
		for (String msg : msgs) {
			SysOut.printlnDetailed(indentStr + msg);
		}
	}

}
