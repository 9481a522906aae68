/*
 * Builds and runs a configured sub-action that changes the security and default instance security
 * of Content Engine classes in one object store. createFromJSON reads the action config, falling
 * back to the parent action for the object store, username and password. Depending on the mode, it
 * validates the config or checks the required parameters, then parses each "classes" entry into a
 * ClassDefinition holding its GranteeSettings. run connects to the object store and resolves its
 * realm. It then checks that each enabled grantee exists, gathers per-class modifications into one
 * DISSSecurityChanges, and passes them to CEManagerUtil in a single apply call. Its status follows
 * from the connection, lookup and apply outcomes, and the connection is closed in finally whenever
 * one was opened.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.filenet.api.security.Group;
import com.filenet.api.security.Realm;
import com.filenet.api.security.User;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ApplyPermissionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.DISSModification;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.DISSSecurityChanges;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.GRANTEETYPE;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifySecurityDefaultInstanceSecurityAction extends AbstractModifySecurityBase
		implements
		ISubAction {

	/**
	 * Used as the logger key for the isInfoLoggable and isFineLoggable checks and as the class
	 * name in every log and failure message.
	 */
	public final static String CLASSNAME = ModifySecurityDefaultInstanceSecurityAction.class.getName();

	public static final String IDENTIFIER = "MODIFYCLASSSECURITY";
	/**
	 * Config key read at both action level and class level; at run time the class-level value
	 * takes precedence over the action-level one.
	 */
	private static final String IGNOREMISSINGGRANTEES = "ignoreMissingGrantees";

	/**
	 * Passed to validateConfig as the parameter list checked together with the parent action's
	 * values.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(new String[] {
			"objectStoreName"
	, "classes"
	});

	/**
	 * Empty, so validateConfig gets no parameter that must come from this config alone.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] {
	});

	/**
	 * The default registered for "name" is the same literal createFromJSON uses when the key is
	 * absent.
	 */
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<>();
	static {
		OPTIONALCONFIGPARAMS
				.put("name", new Optional(true, "-No name specified-"));
	}

	/**
	 * One entry of the "classes" array: the target class symbolic name, the two replace flags, an
	 * optional per-class override of ignoreMissingGrantees, and the grantee settings read by run.
	 */
	public static class ClassDefinition extends BaseDefinition {

		private ModifySecurityDefaultInstanceSecurityAction parent;

		private boolean isEnabled;
		private String symbolicName;
		private Boolean disReplaceInstance;
		private Boolean sReplaceInstance;
		private String ignoreMissingGrantees;
		private List<GranteeSetting> granteeSettings = new ArrayList<>();

		/**
		 * Read data from a JSONObject
		 * 
		 * @param localConfig
		 *            - Config containing specified variable values
		 */
		public static ClassDefinition createFromJSON(ILog log,
				ILocalConfig localConfig, ModifySecurityDefaultInstanceSecurityAction parent, JSONObject config) {

			// A missing "enabled" key means the class is processed.
			boolean isEnabled = config.has("enabled") ? config.getBoolean("enabled") : true;
			// Stays null when the key is absent; org.json drops a key put with a null value, so
			// toJSON then omits "classSymbolicName".
			String symbolicName = config.has("classSymbolicName")
					? resolve(log, localConfig, config.getString("classSymbolicName")) : null;
			// Both replace flags default to FALSE, so definitions parsed here never carry null
			// flags and toJSON always writes them.
			Boolean isDefaultInstanceSecurityReplaceAccessRights = config
					.has("defaultInstanceSecurityReplaceAccessRights")
							? config.getBoolean("defaultInstanceSecurityReplaceAccessRights"): Boolean.FALSE;
			Boolean isSecurityReplaceAccessRights = config.has("securityReplaceAccessRights")
					? config.getBoolean("securityReplaceAccessRights") : Boolean.FALSE;
			// Kept as the raw string; run resolves it against the runtime global and internal
			// contexts only when a grantee is missing.
			String ignoreMissingGrantees = config.has(IGNOREMISSINGGRANTEES)
					? config.getString(IGNOREMISSINGGRANTEES) : null;

			// The definition is created before its settings so that each GranteeSetting can be
			// given it as parent.
			ClassDefinition classDefinition = new ClassDefinition(parent, isEnabled, symbolicName,
					isDefaultInstanceSecurityReplaceAccessRights, isSecurityReplaceAccessRights,
					ignoreMissingGrantees);

			List<GranteeSetting> granteeSesttings = new ArrayList<>();
			JSONArray arr = config.has("granteeSettings") ? config.getJSONArray("granteeSettings") : null;

			// A missing "granteeSettings" array yields an empty list, and such a class adds no
			// changes at run time.
			int size = arr != null ? arr.length() : 0;
			for (int i = 0; i < size; i++) {
				granteeSesttings.add(GranteeSetting.createFromJSON(log, localConfig, classDefinition,
						arr.getJSONObject(i), true, true));
			}
			// Replaces the default empty list with the parsed one.
			classDefinition.addGranteeSettings(granteeSesttings);

			return classDefinition;
		}

		public ClassDefinition(ModifySecurityDefaultInstanceSecurityAction parent, boolean isEnabled, String symbolicName,
				Boolean disReplaceInstance, Boolean sReplaceInstance, String ignoreMissingGrantees) {
			this.isEnabled = isEnabled;
			this.parent = parent;
			this.symbolicName = symbolicName;
			this.disReplaceInstance = disReplaceInstance;
			this.sReplaceInstance = sReplaceInstance;
			this.ignoreMissingGrantees = ignoreMissingGrantees;
		}
		
		public void addGranteeSettings(List<GranteeSetting> granteeSesttings) {
			// Stores the list reference itself rather than copying entries into the existing list.
			this.granteeSettings = granteeSesttings;
		}
		
		public JSONObject toJSON () {
			JSONArray arr = new JSONArray();
			for (GranteeSetting setting : granteeSettings) {
				arr.put(setting.toJSON());
			}
			JSONObject result = new JSONObject();
			// Written as the string "true" or "false"; org.json getBoolean accepts these strings,
			// so the output can be read back by createFromJSON.
			result.put("enabled", String.valueOf(isEnabled));
			result.put("classSymbolicName", symbolicName);
			// Each optional value is written only when set, mirroring the defaults applied when
			// parsing.
			if (disReplaceInstance != null) result.put("defaultInstanceSecurityReplaceAccessRights", disReplaceInstance);
			if (sReplaceInstance != null) result.put("securityReplaceAccessRights", sReplaceInstance);
			if (ignoreMissingGrantees != null) result.put(IGNOREMISSINGGRANTEES, ignoreMissingGrantees);
			result.put("granteeSettings", arr);
			return result;
		}
	}

	private String name;
	private String objectStoreName;
	private String username;
	private String password;
	private String ignoreMissingGrantees;

	/**
	 * Processed in list order by run; replaced wholesale by setClassDefinitions.
	 */
	private List<ClassDefinition> classDefinitions = new ArrayList<>();

	/**
	 * Factory method to read data from a JSONObject
	 */
	public static ModifySecurityDefaultInstanceSecurityAction createFromJSON(ILog log, int indent,
			ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		List<ClassDefinition> changes = new ArrayList<>();

		CommonData commonData = getCommonData(log, parent, localConfig, config);

		// Each connection setting uses the action's own key, resolved through localConfig, and
		// otherwise takes the parent's value for the same key.
		String objectStoreName = config.has("objectStoreName")
				? resolve(log, localConfig, config.getString("objectStoreName")) : parent.getValue("objectStoreName");
		String username = config.has("username") ? resolve(log, localConfig, config.getString("username"))
				: parent.getValue("username");
		String password = config.has("password") ? resolve(log, localConfig, config.getString("password"))
				: parent.getValue("password");

		// In validation mode only the config is checked; the runtime checks below are skipped, but
		// the action is still built and returned.
		if (localConfig.isOnlyValidation()) {
			// -------------------- validation mode

			// validate config
			validateConfig((log.isInfoLoggable(CLASSNAME) ? log : null), indent, false,
					"ModifySecurityDefaultInstanceSecurityAction", localConfig.isOnlyValidationWithInfo(), stats, parent,
					localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null,
					OPTIONALCONFIGPARAMS);

		} else {
			// -------------------- runtime mode

			Boolean isEnabled = isEnabled(log, parent, localConfig, config);
			// Only an enabled action must have objectStoreName and classes; a null isEnabled
			// counts as disabled here, so such actions are built even with those values missing.
			if ((isEnabled != null) && isEnabled.booleanValue()) {

				if (objectStoreName == null)
					throw new IllegalArgumentException("Parameter 'objectStoreName' is missing");

				if (!config.has("classes"))
					throw new IllegalArgumentException("Parameter 'classes' is missing");

			}
		}
		// Unlike objectStoreName, name has no parent fallback and uses the same default text as
		// OPTIONALCONFIGPARAMS.
		String name = config.has("name") ? resolve(log, localConfig, config.getString("name")) : "-No name specified-";
		// Left unresolved, like the class-level value, so run can resolve it with its runtime
		// contexts.
		String ignoreMissingGrantees = config.has(IGNOREMISSINGGRANTEES)
				? config.getString(IGNOREMISSINGGRANTEES) : null;

		// The action is created before its classes are parsed so that each ClassDefinition
		// receives it as parent.
		ModifySecurityDefaultInstanceSecurityAction result = new ModifySecurityDefaultInstanceSecurityAction(commonData,
				name, objectStoreName, username, password, ignoreMissingGrantees);

		// Absent "classes" (allowed when disabled or validating) gives an action with no class
		// definitions.
		JSONArray arr = config.has("classes") ? config.getJSONArray("classes") : null;
		int size = arr != null ? arr.length() : 0;
		for (int i = 0; i < size; i++) {
			JSONObject obj = arr.getJSONObject(i);
			changes.add(ClassDefinition.createFromJSON(log, localConfig, result, obj));
		}

		// Null is ignored, keeping the initial empty list.
		result.setClassDefinitions(changes);

		return result;

	}

	public ModifySecurityDefaultInstanceSecurityAction(CommonData commonData,
			String name, String objectStoreName, String username, String password, String ignoreMissingGrantees) {
		super(commonData, false);
		this.name = name;
		this.username = username;
		this.password = password;
		this.objectStoreName = objectStoreName;
		this.ignoreMissingGrantees = ignoreMissingGrantees;
	}

	public void setClassDefinitions(List<ClassDefinition> classDefinitions) {
		if (classDefinitions != null) this.classDefinitions = classDefinitions;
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
		// Starts from the base class's common JSON, then adds this action's keys in the same names
		// createFromJSON reads.
		JSONObject result = toJSONCommon();
		result.put("objectStoreName", objectStoreName);
		if (username != null) result.put("username", username);
		if (password != null) result.put("password", password);
		result.put("name", name);
		if (ignoreMissingGrantees != null) result.put(IGNOREMISSINGGRANTEES, ignoreMissingGrantees);

		JSONArray arr = new JSONArray();
		for (ClassDefinition change:classDefinitions) {
			arr.put(change.toJSON());
		}
		result.put("classes", arr);
		return result;
	}


	@Override
	protected String getSubActionLabel(ILog debug, @SuppressWarnings("rawtypes") Class clazz, boolean isDisabled,
			ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext,
				internalContext);
		// The name is appended only when no description is set; e.g. base label "Modify" with name
		// "Docs" gives "Modify - Docs".
		return new StringBuilder().append(superLabel).append((description == null) ? (" - " + name) : "")
				.toString();
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();

		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();

		// Collects changes for every class and is applied once after the loop, so a failed grantee
		// check leaves the object store untouched.
		DISSSecurityChanges changes = new DISSSecurityChanges();

		// A non-null status means the sub-action is disabled, and it returns before any connection
		// is made.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(),
				indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		CPEConnection cpeConnection = null;
		try {
			// connect to CP/E OS
			try {
				// Any RuntimeException from connecting is turned into a failure status instead of
				// propagating; isSkipSubactionsOnFailure chooses whether the remaining sub-actions
				// are skipped too.
				cpeConnection = CEManagerUtil.connectToCPEObjectStore(debug, rConfig, cpeUrlPrefix, username, password,
						objectStoreName);
			} catch (RuntimeException e) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
						new StringBuilder()
						.append("Failure - ")
						.append("Logging into object store '")
						.append(objectStoreName)
						.append("' failed - ")
						.append(e)
						.toString());
				return (isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			// A connection that did not reach the object store is reported as a missing store.
			if (!cpeConnection.isConnectedToObjectStore()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
						new StringBuilder()
						.append("Failure - ")
						.append("Object store '")
						.append(objectStoreName)
						.append("' does not exist")
						.toString());
				return (isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			// The realm is needed for the user and group lookups below; without it no grantee can
			// be checked.
			Realm realm = CEManagerUtil.getRealmForOS(debug, cpeConnection);
			if (realm == null) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
						new StringBuilder()
						.append("Failure - ")
						.append("Realm for object store '")
						.append(objectStoreName)
						.append("' could not be determined")
						.toString());
				return (isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			// check that the grantees exist and collect the modifications per class

			List<String> messages = new ArrayList<>();
			// Caches existence results by grantee name across all classes in this run, so each
			// name is looked up at most once; the key is the name alone, not the grantee type.
			Map<String, Boolean> lookedupEntities = new HashMap<>();

			for(ClassDefinition classDefinition : classDefinitions) {
				if (classDefinition.isEnabled) {
					// TreeMaps keyed by grantee name give a sorted order, and a later setting for
					// the same name in one class replaces the earlier one.
					Map<String, DISSModification> disMods = new TreeMap<>();
					Map<String, DISSModification> sMods = new TreeMap<>();
					for(GranteeSetting granteeSetting : classDefinition.granteeSettings) {
						if (granteeSetting.isEnabled) {

							// E.g. grantee "Admins" marked non-case-sensitive becomes "admins" for
							// lookup, cache and map key, while the DISSModification still gets
							// "Admins".
							String granteeName = granteeSetting.isNonCaseSensitive
									? granteeSetting.grantee.toLowerCase(Locale.ENGLISH)
											: granteeSetting.grantee;
							boolean entityExists;
							Boolean cachedExists = lookedupEntities.get(granteeName);
							if (cachedExists != null) {
								entityExists = cachedExists;
							} else {
								// Names starting with "#" count as existing without any realm
								// lookup.
								if (granteeName.startsWith("#")) {
									// one of the special principals not to be looked up
									entityExists = true;
								} else {
									Group group = null;
									User user = null;
									// Every type other than GROUP is looked up as a user.
									if(granteeSetting.granteeType == GRANTEETYPE.GROUP) {
										// lookup group
										group = CEManagerUtil.findGroup(debug, cpeConnection, realm, granteeName);
									} else {
										// lookup user
										user = CEManagerUtil.findUser(debug, cpeConnection, realm, granteeName);
									}
									entityExists = (group != null) || (user != null);
								}
								lookedupEntities.put(granteeName, entityExists);
							}
							if (!entityExists) {
								// Precedence is class value, then action value, then TRUE;
								// resolved strings go through Boolean.valueOf, so anything but
								// "true" in any case means false, e.g. class null and action "no"
								// makes a missing grantee fail the run.
								Boolean finalIgnoreMissingGrantees = (classDefinition.ignoreMissingGrantees == null)
										? ((ignoreMissingGrantees == null) ? Boolean.TRUE
												: Boolean.valueOf(
														resolve(debug, localConfig, globalContext, internalContext, true,
																ignoreMissingGrantees)))
												: Boolean
														.valueOf(resolve(debug, localConfig, globalContext,
																internalContext, true, classDefinition.ignoreMissingGrantees));
								// When ignored, the warning goes both to the FINE log and to the
								// printed messages, and neither modification of this grantee is
								// recorded.
								if (finalIgnoreMissingGrantees) {
									if (isFineLoggable) {
										debug.log(LogLevel.FINE, CLASSNAME, "run",
												new StringBuilder()
												.append("WARNING - ")
												.append("Skipping grantee '")
												.append(granteeName)
												.append("' for class '")
												.append(classDefinition.symbolicName)
												.append("' - ")
												.append(granteeSetting.granteeType)
												.append(" not found in user repository")
												.toString());
									}
									messages.add(new StringBuilder().append("WARNING - ")
											.append("Skipping grantee '")
											.append(granteeName)
											.append("' for class '")
											.append(classDefinition.symbolicName)
											.append("' - ")
											.append(granteeSetting.granteeType)
											.append(" not found in user repository").toString());
									continue;
								} else {
									// grantee not found
									if (isFineLoggable) {
										debug.log(LogLevel.FINE, CLASSNAME, "run",
												new StringBuilder()
												.append("Error modifying security for class '")
												.append(classDefinition.symbolicName)
												.append("' - ")
												.append("Grantee '")
												.append(granteeName)
												.append("' not found in user repository")
												.toString());
									}

									printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
											new StringBuilder()
											.append("Error modifying security for class '")
											.append(classDefinition.symbolicName)
											.append("' - ")
											.append("Grantee '")
											.append(granteeName)
											.append("' not found in user repository")
											.toString());
									// Returning here aborts before CEManagerUtil applies anything,
									// including changes already collected for earlier classes.
									return (isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING
											: AutomationActionStatus.FAILURE;
								}
							}
							// A default instance security change is added only when the setting
							// has a disAction; the sAction check below works the same way for
							// security.
							if (granteeSetting.disAction != null) {
								DISSModification disMod = new DISSModification(
										granteeSetting.grantee, granteeSetting.granteeType,
										granteeSetting.isNonCaseSensitive, granteeSetting.disAction,
										granteeSetting.disAccessType, granteeSetting.disInheritableDepth,
										granteeSetting.disAccessRights);
								disMods.put(granteeName, disMod);
							}
							if (granteeSetting.sAction != null) {
								DISSModification sMod = new DISSModification(
										granteeSetting.grantee, granteeSetting.granteeType,
										granteeSetting.isNonCaseSensitive, granteeSetting.sAction, granteeSetting.sAccessType,
										granteeSetting.sInheritableDepth, granteeSetting.sAccessRights);
								sMods.put(granteeName, sMod);
							}
						}
					}
					// Classes where every grantee was disabled or skipped add nothing to changes.
					if(!disMods.isEmpty() || !sMods.isEmpty()) {
						changes.addClassChanges(classDefinition.symbolicName, classDefinition.disReplaceInstance, disMods, classDefinition.sReplaceInstance, sMods);
					}
				}
			}

			// call CE manager to apply class changes
			ApplyPermissionResult result = null;
			// No Content Engine call is made when no class produced modifications.
			if (changes.isEmpty()) {
				messages.add("Skipping applying security to classes - No changes to be applied");
				result = new ApplyPermissionResult(false);
			} else {
				// The apply call takes the credentials and object store name rather than the open
				// cpeConnection.
				result = CEManagerUtil.applyClassPermissionChanges(debug, rConfig, cpeUrlPrefix, username, password,
						objectStoreName, changes);
				messages.addAll(result.getMessages());
			}
			// Warnings and apply messages are printed before the status is decided, so they appear
			// on success and failure alike.
			printMessages(indentStr, messages);

			// Success with modifications gives SUCCESS, success with nothing modified gives SKIP,
			// and anything else gives a failure status.
			if (result.isSuccess()) {
				if (result.isModified()) {
					printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
							"Successfully applied security and/or default instance security changes");
					return AutomationActionStatus.SUCCESS;
				} else {
					printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
							"Skipped applying security and/or default instance security changes - All settings already in place");
					return AutomationActionStatus.SKIP;
				}
			} else {
				return (isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

		} finally {
			// Runs on every return path after the disabled check, including early failure returns,
			// so completion is always printed.
			if (cpeConnection != null) {
				CEManagerUtil.closeCPEConnection(debug, cpeConnection);
			}

			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext,
					internalContext);
		}

		
	}

	/**
	 * Prints each message on its own line, prefixed with the sub-action's indent, through
	 * SysOut.printlnDetailed.
	 */
	protected void printMessages(String indentStr, List<String> msgs) {
		for (String msg : msgs) {
			SysOut.printlnDetailed(new StringBuilder().append(indentStr).append(msg).toString());
		}
	}


}
