/*
 * Adds or deletes entry templates in the repository a navigator desktop uses by default.
 * createFromJSON parses each "entryTemplates" element into an EntryTemplate, whose JSON
 * constructor and toJSON convert to and from the script format. run logs in to the navigator,
 * finds the desktop's default repository connection and logs on to it. It reads the repository's
 * directories and existing templates once, then walks the list in order, skipping templates
 * already in the wanted state. For an add, it checks the target class and builds the template JSON
 * with options, layout and permissions; permissions resolves each added entity through the
 * repository's directory.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.shared.Entity;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNLogin;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNManagerP8Util;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop.Desktop;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.entryTemplate.P8ContentClasses;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.entryTemplate.P8EntryTemplate;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.entryTemplate.P8EntryTemplates;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.ACCESSTYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.P8InstancePermission;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.P8InstancePermissions;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.P8LoginResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.user.P8DirectoriesResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.user.P8UserGroupSearchResult.P8UserGroup;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.repository.Connection;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.repository.Connections;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds or deletes entry templates in the default repository of a desktop. An added template gets
 * its target class, default save location, options ("params": customLayoutFile, showSaveIn,
 * hideClass, itemPermissions, showSecuritySection) and the security of the template itself.
 * Config: {"desktopName": "...", "entryTemplates": [{"action": "add", "type": "document", "name": "...",
 * "defaultSaveLocation": "/...", "classDefinitionName": "...", "params": {...}, "securityPermissions": [entities]}]}
 */
public class ManageEntryTemplateAction extends AbstractP8BasedAction implements ISubAction {
	public static final String CLASSNAME = ManageEntryTemplateAction.class.getName();

	public static final String IDENTIFIER = "MANAGEENTRYTEMPLATES";

	private static final String DESKTOPNAME = "desktopName";
	private static final String ENTRYTEMPLATES = "entryTemplates";
	private static final String ET_ACTION = "action";
	private static final String ET_TYPE = "type";
	private static final String ET_NAME = "name";
	private static final String ET_SAVELOCATION = "defaultSaveLocation";
	private static final String ET_CLASS = "classDefinitionName";
	private static final String ET_PARAMS = "params";
	private static final String ET_SECURITY = "securityPermissions";
	private static final String PARAM_ITEMPERMISSIONS = "itemPermissions";
	private static final String PARAM_CUSTOMLAYOUTFILE = "customLayoutFile";

	/**
	 * Only the desktop and the list are required at top level; the keys of each template are
	 * checked in the EntryTemplate constructor.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(DESKTOPNAME, ENTRYTEMPLATES);

	/**
	 * One entry template to add or delete.
	 */
	public static class EntryTemplate {
		public ACTION action;
		public P8EntryTemplate.TYPE type;
		public String name;
		public String defaultSaveLocation;
		public String classDefinitionName;
		public Map<String, Object> params;
		public List<Entity> securityPermissions;

		public EntryTemplate(ACTION action, P8EntryTemplate.TYPE type, String name, String defaultSaveLocation, String classDefinitionName,
				Map<String, Object> params, List<Entity> securityPermissions) {
			this.action = action;
			this.type = type;
			this.name = name;
			this.defaultSaveLocation = defaultSaveLocation;
			this.classDefinitionName = classDefinitionName;
			this.params = params;
			this.securityPermissions = securityPermissions;
		}

		/**
		 * A missing "action" or "name" throws from getString; ACTION.parse is given only ADD and
		 * DELETE as allowed values.
		 */
		public EntryTemplate(JSONObject json) {
			this.action = ACTION.parse(Arrays.asList(ACTION.ADD, ACTION.DELETE), json.getString(ET_ACTION));
			// Without "type", the template is a document template.
			this.type = json.has(ET_TYPE) ? P8EntryTemplate.TYPE.parse(json.getString(ET_TYPE)) : P8EntryTemplate.TYPE.DOCUMENT;
			this.name = json.getString(ET_NAME);
			this.defaultSaveLocation = json.optString(ET_SAVELOCATION, null);
			this.classDefinitionName = json.optString(ET_CLASS, null);
			this.params = new HashMap<String, Object>();
			JSONObject paramsObj = json.optJSONObject(ET_PARAMS, new JSONObject());
			// The itemPermissions param is turned into Entity objects so that run can look them up
			// in the directory; every other param keeps its raw JSON value and later goes into the
			// template options or, for customLayoutFile, is used as a file name.
			for (String key : paramsObj.keySet()) {
				this.params.put(key, PARAM_ITEMPERMISSIONS.equals(key) ? entities(paramsObj.getJSONArray(key)) : paramsObj.get(key));
			}
			// An absent securityPermissions array gives an empty list, so the template is then
			// added with no entities in its own security.
			this.securityPermissions = entities(json.optJSONArray(ET_SECURITY, new JSONArray()));
			// A delete needs only the name, so this check applies to add alone; a delete entry
			// without classDefinitionName is accepted.
			if (this.action == ACTION.ADD && this.classDefinitionName == null) {
				throw new IllegalArgumentException("Parameter 'classDefinitionName' is missing for entry template '" + this.name + "'");
			}
		}

		private static List<Entity> entities(JSONArray arr) {
			List<Entity> result = new ArrayList<Entity>();
			for (int i = 0; i < arr.length(); i++) {
				// All entities, whether from params or from the template's own security, are read
				// with ACCESSTYPE.OWNER_AUTHOR_READER as their access type set.
				result.add(new Entity(ACCESSTYPE.OWNER_AUTHOR_READER, arr.getJSONObject(i)));
			}
			return result;
		}

		private static JSONArray toJSON(List<Entity> entities) {
			JSONArray arr = new JSONArray();
			for (Entity entity : entities) {
				arr.put(entity.toJSON());
			}
			return arr;
		}

		@SuppressWarnings("unchecked")
		public JSONObject toJSON() {
			JSONObject paramsObj = new JSONObject();
			for (Map.Entry<String, Object> param : params.entrySet()) {
				// Reverses the constructor's conversion; the cast holds because only the
				// itemPermissions value was stored as an Entity list.
				paramsObj.put(param.getKey(), PARAM_ITEMPERMISSIONS.equals(param.getKey()) ? toJSON((List<Entity>) param.getValue()) : param.getValue());
			}
			// org.json drops a key that is put with a null value, so a delete entry without a save
			// location or class is written without those keys.
			return new JSONObject().put(ET_ACTION, action.label).put(ET_TYPE, type.label).put(ET_NAME, name).put(ET_SAVELOCATION, defaultSaveLocation)
					.put(ET_CLASS, classDefinitionName).put(ET_PARAMS, paramsObj).put(ET_SECURITY, toJSON(securityPermissions));
		}
	}

	private String desktopName;
	private List<EntryTemplate> entryTemplates;

	public static ManageEntryTemplateAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig,
			IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);

		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false,
					ManageEntryTemplateAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats,
					parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, null);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled) {
				if (!config.has(DESKTOPNAME)) throw new IllegalArgumentException("Parameter 'desktopName' is missing");
				if (!config.has(ENTRYTEMPLATES)) throw new IllegalArgumentException("Parameter 'entryTemplates' is missing");
			}
		}
		List<EntryTemplate> entryTemplates = new ArrayList<EntryTemplate>();
		// Entries are parsed even in validation mode, so a malformed entry throws here instead of
		// only being counted by validateConfig.
		JSONArray arr = config.has(ENTRYTEMPLATES) ? config.getJSONArray(ENTRYTEMPLATES) : new JSONArray();
		for (int i = 0; i < arr.length(); i++) {
			entryTemplates.add(new EntryTemplate(arr.getJSONObject(i)));
		}
		return new ManageEntryTemplateAction(commonData, config.has(DESKTOPNAME) ? resolve(debug, localConfig, config.getString(DESKTOPNAME)) : null, entryTemplates);
	}

	public ManageEntryTemplateAction(CommonData commonData, String desktopName, List<EntryTemplate> entryTemplates) {
		super(commonData, false);
		this.desktopName = desktopName;
		this.entryTemplates = entryTemplates;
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
		result.put(DESKTOPNAME, desktopName);
		JSONArray arr = new JSONArray();
		for (EntryTemplate entryTemplate : entryTemplates) {
			arr.put(entryTemplate.toJSON());
		}
		result.put(ENTRYTEMPLATES, arr);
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

		final String METHOD = "run";
		// The failure status is chosen once, FAILUREANDSKIPREMAINING when
		// isSkipSubactionsOnFailure is set and FAILURE otherwise, and every failure return below
		// uses it.
		final AutomationActionStatus failure = isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		try {
			ICNLogin icnLogin = ICNManagerUtil.loginCP4BAAdminToICNAdminDesktop(debug, rConfig, localConfig.getICNRESTEndpointUrl());
			if (icnLogin.isFailure()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure - Unable to login to ICN");
				return failure;
			}
			// The desktop name is resolved again here, this time with the global and internal
			// contexts as well.
			Desktop desktop = ICNManagerUtil.getDesktop(icnLogin, resolve(debug, localConfig, globalContext, internalContext, false, desktopName));
			Connections connections = ICNManagerUtil.getConnections(icnLogin);
			// conConfig stays null when the desktop or the connection list cannot be read, or when
			// no connection has the desktop's default repository id; all three cases end in the
			// same failure.
			Connection conConfig = desktop.isFailure() || connections.isFailure() ? null : connections.getRepositoryConfigById(desktop.getDefaultRepository());
			if (conConfig == null) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure to manage entry templates - No repository found for desktop '" + desktopName + "'");
				return failure;
			}
			P8LoginResult p8Login = ICNManagerP8Util.logonToP8Repository(icnLogin, conConfig);
			// Both lookups run only after a successful P8 logon; on logon failure both stay null,
			// and the directories == null test catches that before existing is touched.
			P8DirectoriesResult directories = p8Login.isFailure() ? null : ICNManagerP8Util.getP8Directories(icnLogin, conConfig);
			P8EntryTemplates existing = p8Login.isFailure() ? null : ICNManagerP8Util.getEntryTemplates(icnLogin, conConfig);
			if (directories == null || directories.isFailure() || existing.isFailure()) {
				// The message carries the error of the first step that failed, checked in the
				// order logon, directories, entry templates.
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure to manage entry templates - Repository '" + conConfig.getId() + "' could not be read - " + (p8Login.isFailure() ? p8Login.getErrorMessage() : directories.isFailure() ? directories.getErrorMessage() : existing.getErrorMessage()));
				return failure;
			}

			// Stays true unless an entry is actually deleted or created, so an empty list, or one
			// where every entry is skipped, ends as SKIP. Example: [delete of a missing template,
			// add of an existing one] gives SKIP; [delete of a missing template, add of a new one]
			// gives SUCCESS.
			boolean allSkipped = true;
			for (EntryTemplate entryTemplate : entryTemplates) {
				// Names are looked up in the list read before the loop, so a later entry with the
				// same name does not see a template created or deleted by an earlier entry of this
				// run.
				P8EntryTemplate existingTemplate = existing.getEntryTemplateByName(entryTemplate.name);
				P8EntryTemplate result;
				if (entryTemplate.action == ACTION.DELETE) {
					if (existingTemplate == null) {
						printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Skipping deletion of entry template '" + entryTemplate.name + "' - Entry template does not exist");
						continue;
					}
					result = ICNManagerP8Util.deleteEntryTemplate(icnLogin, conConfig, existingTemplate);
				} else {
					if (existingTemplate != null) {
						printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Skipping creation of entry template '" + entryTemplate.name + "' - Entry template already exists");
						continue;
					}
					// Content classes are read again for each template to add; a missing class
					// stops the whole run, and templates handled by earlier entries stay as they
					// are.
					P8ContentClasses classes = ICNManagerP8Util.getContentClasses(icnLogin, conConfig);
					if (classes.isFailure() || !classes.hasContentClassWithName(entryTemplate.classDefinitionName)) {
						printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure to create entry template '" + entryTemplate.name + "' - Class '" + entryTemplate.classDefinitionName + "' not found" + (classes.isFailure() ? " - " + classes.getErrorMessage() : ""));
						return failure;
					}
					JSONObject json = new JSONObject().put("name", entryTemplate.name).put("type", entryTemplate.type.label)
							.put("targetClass", entryTemplate.classDefinitionName).put("defaultSaveLocation", entryTemplate.defaultSaveLocation);
					JSONObject options = new JSONObject();
					for (Map.Entry<String, Object> param : entryTemplate.params.entrySet()) {
						// itemPermissions and the custom layout go to top-level keys of the
						// template JSON; only the remaining params, such as showSaveIn or
						// hideClass, end up under "options".
						if (PARAM_ITEMPERMISSIONS.equals(param.getKey())) {
							@SuppressWarnings("unchecked")
							P8InstancePermissions itemPermissions = permissions(debug, isFineLoggable, indentStr, icnLogin, conConfig, directories, (List<Entity>) param.getValue());
							if (itemPermissions == null) return failure;
							json.put("itemPermissions", itemPermissions.getPermissionsForEntryTemplateAttributesUpdate());
						} else if (PARAM_CUSTOMLAYOUTFILE.equals(param.getKey())) {
							// The path joins the resources base path, the parent's relative base
							// path, "/" and the given name; for example, "/res", "/nav" and
							// "layout.json" give "/res/nav/layout.json".
							String file = localConfig.getResourcesBasePath() + parent.getRelativeBasePath() + "/" + param.getValue();
							try {
								json.put("customLayout", FileUtil.readFileToString(file));
							} catch (IOException e) {
								printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure to create entry template '" + entryTemplate.name + "' - Custom layout file '" + file + "' not found");
								return failure;
							}
						} else {
							options.put(param.getKey(), param.getValue());
						}
					}
					json.put("options", options);
					// The template's own security is built last, so a lookup failure here also
					// aborts before anything is sent for this template.
					P8InstancePermissions security = permissions(debug, isFineLoggable, indentStr, icnLogin, conConfig, directories, entryTemplate.securityPermissions);
					if (security == null) return failure;
					json.put("permissions", security.getPermissionsForEntryTemplateAttributesUpdate());
					result = ICNManagerP8Util.addEntryTemplate(icnLogin, conConfig, new P8EntryTemplate(json));
				}
				// For a delete, result comes from deleteEntryTemplate, and for an add from
				// addEntryTemplate; either failure stops the loop and leaves later entries
				// untouched.
				if (result.isFailure()) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure to " + entryTemplate.action.label + " entry template '" + entryTemplate.name + "' - Error: " + result.getErrorMessage());
					return failure;
				}
				allSkipped = false;
				printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Successfully " + (entryTemplate.action == ACTION.DELETE ? "deleted" : "created") + " entry template '" + entryTemplate.name + "'");
			}
			return allSkipped ? AutomationActionStatus.SKIP : AutomationActionStatus.SUCCESS;
		} finally {
			// Runs on every return inside the try, so completion is logged for failures and skips
			// too; the disabled-check return precedes the try and logs no completion.
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}

	/**
	 * The permissions of the entities to add, each looked up in the repository's directory; null
	 * when one cannot be found.
	 */
	private P8InstancePermissions permissions(ILog debug, boolean isFineLoggable, String indentStr, ICNLogin icnLogin, Connection conConfig, P8DirectoriesResult directories, List<Entity> entities) {
		P8InstancePermissions result = new P8InstancePermissions(false);
		for (Entity entity : entities) {
			// Entities with any action other than add are left out of the result.
			if (entity.action != ACTION.ADD) continue;
			P8UserGroup userOrGroup = lookupUserOrGroup(debug, CLASSNAME, isFineLoggable, indentStr, "entry template permissions", icnLogin, conConfig, directories, entity.entityType, entity.name);
			// One entity that cannot be found makes the whole set null, and run then returns
			// failure without creating the template.
			if (userOrGroup == null) return null;
			// The access level is carried over by label, from the Entity's permission value to the
			// P8 permission type.
			result.addInstancePermission(new P8InstancePermission(P8InstancePermission.ACCESSTYPE.parse(entity.permission.label), userOrGroup));
		}
		return result;
	}
}
