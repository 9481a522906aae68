/*
 * Builds and runs a sub-action that changes access permissions on named documents and folders in
 * one object store. createFromJSON reads the object store name and credentials, falling back to
 * the parent action's values. In a validation pass it only validates the config; in a processing
 * pass it checks the required parameters. It then turns each entry of "entities" into an
 * EntityDefinition holding its grantee settings. run logs in, turns each enabled entity into
 * pending changes, applies them all in one call and closes the connection in its finally block;
 * toJSON writes the same structure back out.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ApplyPermissionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.DISSModification;
import com.ibm.dba.swat.cp4ba.deployment.util.content.DocumentSearchResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.FolderSearchResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.SecurityChanges;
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

public class ModifyDocOrFolderSecurityAction extends AbstractModifySecurityBase implements ISubAction {
	/**
	 * Entity kinds an entry can target; the label is the text used in the JSON "entityType" value.
	 */
	public static enum ENTITYTYPE {
		FOLDER("Folder"), DOCUMENT("Document");
		public final String label;

		private ENTITYTYPE(String label) {
			this.label = label;
		}

		/**
		 * Matching ignores case, so "folder", "FOLDER" and "Folder" all give FOLDER; any other
		 * text, including null, throws IllegalArgumentException.
		 */
		public static ENTITYTYPE parse(String value) {
			if (FOLDER.label.equalsIgnoreCase(value)) {
				return FOLDER;
			} else if (DOCUMENT.label.equalsIgnoreCase(value)) {
				return DOCUMENT;
			} else {
				throw new IllegalArgumentException(value + " is not a known entity type");
			}
		}

	};

	public static final String CLASSNAME = ModifyDocOrFolderSecurityAction.class.getName();

	public final static String IDENTIFIER = "MODIFYDOCORFOLDERSECURITY";

	public final static String ENTITIES = "entities";
	public final static String ENTITYTYPEPARAM = "entityType";
	public final static String FULLPATHNAME = "fullPathName";
	public final static String REPLACEACCESSRIGHTS = "replaceAccessRights";

	public final static String GRANTEESETTINGS = "granteeSettings";

	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays
			.asList(new String[] { "objectStoreName", ENTITIES });

	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] {});
	/**
	 * Holds the default for "name", which matches the fallback createFromJSON uses when the key is
	 * absent.
	 */
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<>();

	static {
		OPTIONALCONFIGPARAMS.put("name", new Optional(true, "-No name specified-"));
	}

	public static class EntityDefinition extends AbstractModifySecurityBase.BaseDefinition {

		private ModifyDocOrFolderSecurityAction parent;
		private boolean isEnabled;
		private ENTITYTYPE entityType;
		private String fullPathName;
		private Boolean replaceAccessRights;
		private List<GranteeSetting> granteeSettings = new ArrayList<>();

		public static EntityDefinition createFromJSON(ILog log, ILocalConfig localConfig,
				ModifyDocOrFolderSecurityAction parent, JSONObject config) {
			// An entity without an "enabled" key is treated as enabled.
			boolean isEnabled = config.has("enabled") ? config.getBoolean("enabled") : true;
			// An absent "entityType" leaves null, which run handles through its folder branch
			// because it only checks for DOCUMENT.
			ENTITYTYPE entityType = config.has(ENTITYTYPEPARAM)
					? ENTITYTYPE.parse(config.getString(ENTITYTYPEPARAM))
					: null;
			// resolveValues
			String symbolicName = config.has(FULLPATHNAME)
					? resolve(log, localConfig, config.getString(FULLPATHNAME))
					: null;
			// Defaults to false, so a definition built from JSON always has a non-null value and
			// toJSON always writes this key for it.
			Boolean isReplaceAccessRights = config.has(REPLACEACCESSRIGHTS)
					? config.getBoolean(REPLACEACCESSRIGHTS)
					: Boolean.valueOf(false);
			// The definition is created before its grantee settings because each
			// GranteeSetting.createFromJSON call receives it as its parent.
			EntityDefinition classDefinition = new EntityDefinition(parent, isEnabled, entityType, symbolicName,
					isReplaceAccessRights);
			List<GranteeSetting> granteeSesttings = new ArrayList<>();
			{
				// parse and add granteeSettings
				JSONArray arr = config.has(GRANTEESETTINGS) ? config.getJSONArray(GRANTEESETTINGS) : null;
				// A missing "granteeSettings" array gives size 0, so the entity ends up with an
				// empty grantee list.
				int size = arr != null ? arr.length() : 0;
				for (int i = 0; i < size; i++) {
					granteeSesttings.add(GranteeSetting.createFromJSON(log, localConfig, classDefinition,
							arr.getJSONObject(i), false, true));
				}
			}
			// Replaces the list instead of appending, so calling it again discards the earlier
			// settings.
			classDefinition.addGranteeSettings(granteeSesttings);
			return classDefinition;
		}

		public EntityDefinition(ModifyDocOrFolderSecurityAction parent, boolean isEnabled, ENTITYTYPE entityType,
				String fullPathName, Boolean replaceAccessRights) {
			super();
			this.isEnabled = isEnabled;
			this.parent = parent;
			this.entityType = entityType;
			this.fullPathName = fullPathName;
			this.replaceAccessRights = replaceAccessRights;
		}

		public void addGranteeSettings(List<GranteeSetting> granteeSesttings) {
			this.granteeSettings = granteeSesttings;
		}

		/**
		 * "enabled" is written as the string "true" or "false", not as a JSON boolean; a null
		 * fullPathName leaves its key out, since org.json's put removes a key given null.
		 */
		public JSONObject toJSON() {
			JSONArray arr = new JSONArray();
			for (GranteeSetting setting : granteeSettings) {
				arr.put(setting.toJSON());
			}
			JSONObject result = new JSONObject();
			result.put("enabled", String.valueOf(isEnabled));
			if (entityType != null) {
				result.put(ENTITYTYPEPARAM, entityType.label);
			}
			result.put(FULLPATHNAME, fullPathName);
			if (replaceAccessRights != null) {
				result.put(REPLACEACCESSRIGHTS, replaceAccessRights);
			}
			result.put(GRANTEESETTINGS, arr);
			return result;
		}

	}

	/**
	 * Resolves top-level values, then either validates or checks the required parameters, builds
	 * the action, and finally parses every entity with the new action as parent.
	 */
	public static ModifyDocOrFolderSecurityAction createFromJSON(final ILog log, int indent, ILocalConfig localConfig,
			IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		final List<EntityDefinition> changes = new ArrayList<>();
		final CommonData commonData = getCommonData(log, parent, localConfig, config);
		// The object store, username and password each come from this config when present,
		// otherwise from the parent action's value of the same name.
		final String objectStoreName = config.has("objectStoreName")
				? resolve(log, localConfig, config.getString("objectStoreName"))
				: parent.getValue("objectStoreName");

		final String username = config.has("username") ? resolve(log, localConfig, config.getString("username"))
				: parent.getValue("username");
		final String password = config.has("password") ? resolve(log, localConfig, config.getString("password"))
				: parent.getValue("password");

		{ // common values for validation
			// The logger is passed to validateConfig only when info logging is on for this class;
			// otherwise null is passed.
			if (localConfig.isOnlyValidation()) { // validation pass
				validateConfig(log.isInfoLoggable(CLASSNAME) ? log : null, indent, false,
						"ModifyDocOrFolderSecurityAction", localConfig.isOnlyValidationWithInfo(), stats,
						parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null,
						OPTIONALCONFIGPARAMS);
			} else { // processing pass
				// Required parameters are checked only for an enabled sub-action; a disabled or
				// undecided one is still built, even without an object store or entities.
				Boolean isEnabled = isEnabled(log, parent, localConfig, config);
				if (isEnabled != null && isEnabled.booleanValue()) {
					if (objectStoreName == null) {
						throw new IllegalArgumentException("Parameter 'objectStoreName' is missing");
					}
					if (!config.has(ENTITIES)) {
						throw new IllegalArgumentException("Parameter 'entities' is missing");
					}
				}
			}
		}
		final String name = config.has("name") ? resolve(log, localConfig, config.getString("name"))
				: "-No name specified-";

		final ModifyDocOrFolderSecurityAction result = new ModifyDocOrFolderSecurityAction(commonData, name,
				objectStoreName, username, password);
		// Without an "entities" array the loop runs zero times and the action holds an empty list.
		JSONArray arr = config.has(ENTITIES) ? config.getJSONArray(ENTITIES) : null;
		int size = arr != null ? arr.length() : 0;
		for (int i = 0; i < size; i++) {
			JSONObject obj = arr.getJSONObject(i);
			EntityDefinition change = EntityDefinition.createFromJSON(log, localConfig, result, obj);
			changes.add(change);
		}
		result.setEntityDefinitions(changes);
		return result;
	}

	private String name;
	private String objectStoreName;

	private String username;
	private String password;

	public ModifyDocOrFolderSecurityAction(CommonData commonData, String name, String objectStoreName, String username,
			String password) {
		super(commonData, false);
		this.name = name;
		this.username = username;
		this.password = password;
		this.objectStoreName = objectStoreName;
	}

	private List<EntityDefinition> entityDefinitions = new ArrayList<>();

	/**
	 * A null argument is ignored, leaving the current list (initially empty) in place.
	 */
	public void setEntityDefinitions(List<EntityDefinition> classDefinitions) {
		if (classDefinitions != null) {
			this.entityDefinitions = classDefinitions;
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

	@Override
	public JSONObject toJSON() {
		// Username and password are written only when non-null, while objectStoreName and name are
		// always put.
		JSONObject result = toJSONCommon();
		result.put("objectStoreName", objectStoreName);
		if (username != null) {
			result.put("username", username);
		}
		if (password != null) {
			result.put("password", password);
		}
		result.put("name", name);
		JSONArray arr = new JSONArray();
		for (EntityDefinition change : entityDefinitions) {
			arr.put(change.toJSON());
		}
		result.put(ENTITIES, arr);
		return result;
	}

	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext,
				internalContext);
		// The configured name is appended only when no description is set, for example "<label> -
		// -No name specified-".
		return superLabel + (description == null ? (" - " + name) : "");
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		// Runs in three phases: log in, collect changes for every enabled entity, then apply them
		// in one call. Any exit, early or not, passes through the finally block.
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		final long start = System.currentTimeMillis();
		final String cpeUrlPrefix = localConfig.getCPEUrlPrefix();

		final SecurityChanges changes = new SecurityChanges();
		{ // check if sub action is disabled
			// A disabled sub-action returns here before any connection is opened.
			AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable,
					getClass(), indentStr, localConfig, globalContext, internalContext);
			if (disabledCheckResult != null) {
				return disabledCheckResult;
			}
		}
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		CPEConnection cpeConnection = null;
		try {
			try {
				cpeConnection = CEManagerUtil.connectToCPEObjectStore(debug, rConfig, cpeUrlPrefix, username, password,
						objectStoreName);
			} catch (RuntimeException e) {
				// On login failure cpeConnection stays null, so the finally block skips closing it
				// but still prints completion.
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failure - Logging into object store '" + objectStoreName + "' failed - " + e);
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			}
			for (EntityDefinition entityDefinition : entityDefinitions) {
				if (entityDefinition.isEnabled) {
					// Keys are grantee names, so a later enabled setting for the same key
					// overwrites an earlier one. With two non-case-sensitive settings for "Admins"
					// and "ADMINS", both map to "admins" and only the second is kept.
					Map<String, DISSModification> sMods = new TreeMap<>();
					for (GranteeSetting granteeSetting : entityDefinition.granteeSettings) {
						if (granteeSetting.isEnabled) { // only consider enabled grantee definitions
							DISSModification securityMod = new DISSModification(granteeSetting.grantee,
									granteeSetting.granteeType, granteeSetting.isNonCaseSensitive,
									granteeSetting.sAction, granteeSetting.sAccessType, granteeSetting.sInheritableDepth,
									granteeSetting.sAccessRights);

							if (granteeSetting.isNonCaseSensitive) {
								// Locale.ENGLISH keeps lowercasing the same whatever the default
								// locale is.
								sMods.put(granteeSetting.grantee.toLowerCase(Locale.ENGLISH), securityMod);
							} else {
								sMods.put(granteeSetting.grantee, securityMod);
							}
						}
					}
					// Only DOCUMENT takes this branch; FOLDER and a null type both go to the
					// folder lookup.
					if (entityDefinition.entityType == ENTITYTYPE.DOCUMENT) {
						// document
						DocumentSearchResult doc = CEManagerUtil.getDocument(debug, cpeConnection,
								entityDefinition.fullPathName);
						// A failed or empty lookup aborts the whole run before anything is
						// applied, because changes are only sent after the loop.
						if (doc.isSucess() == false || !doc.doesExist()) {
							// if document does not exist fail
							printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
									"Failure modifying security for document '" + entityDefinition.fullPathName
											+ "' - Document does not exist");
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
									: AutomationActionStatus.FAILURE;
						}
						// The change is only recorded here; nothing is written to the object store
						// until the apply call after the loop.
						changes.addDocumentChanges(doc.getDocument(), entityDefinition.fullPathName,
								entityDefinition.replaceAccessRights, sMods);
					} else {
						// folder
						FolderSearchResult folder = CEManagerUtil.getFolder(debug, cpeConnection,
								entityDefinition.fullPathName);
						if (folder.isSucess() == false || !folder.doesExist()) {
							// if folder does not exist fail
							printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
									"Failure modifying security for folder '" + entityDefinition.fullPathName
											+ "' - Folder does not exist");
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
									: AutomationActionStatus.FAILURE;
						}
						changes.addFolderChanges(folder.getFolder(), entityDefinition.fullPathName,
								entityDefinition.replaceAccessRights, sMods);
					}
				}
			}
			// Every collected document and folder change goes to the object store in this one
			// call, whose result drives the returned status.
			ApplyPermissionResult result = CEManagerUtil.applyDocumentAndFolderSecurityChanges(debug, rConfig,
					cpeUrlPrefix, objectStoreName, changes);
			// Messages from the apply step are printed before the status is decided, so they
			// appear on both success and failure.
			printMessages(indentStr, result.getMessages());
			if (result.isSuccess()) { // success
				// Success with no modification means every setting was already in place, which is
				// reported as SKIP, not SUCCESS.
				if (result.isModified()) {
					printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
							"Successfully applied security changes");
					return AutomationActionStatus.SUCCESS;
				} else {
					printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
							"Skipped applying security changes - All settings already in place");
					return AutomationActionStatus.SKIP;
				}
			} else { // failed
				// Each failure path returns FAILUREANDSKIPREMAINING instead of FAILURE when
				// isSkipSubactionsOnFailure is set.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			}
		} finally {
			// Runs on every exit after login, including the early returns for missing entities, so
			// the connection is always closed once opened.
			if (cpeConnection != null) {
				CEManagerUtil.closeCPEConnection(debug, cpeConnection);

			}
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext,
					internalContext);
		}
	}

	/**
	 * Prints each message on its own line, prefixed with the current indent.
	 */
	protected void printMessages(String indentStr, List<String> msgs) {
		for (String msg : msgs) {
			SysOut.printlnDetailed(indentStr + msg);
		}
	}

}
