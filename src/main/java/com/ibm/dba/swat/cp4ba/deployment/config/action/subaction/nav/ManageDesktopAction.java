/*
 * Runs one desktop operation on ICN (import, copy, update or delete) as a configurable sub-action.
 * createFromJSON checks the JSON config, or in validation-only mode just validates it, then
 * resolves the desktop names and picks one of four constructors by action. run fills in the action
 * if it is still unset and substitutes the import file placeholder from internalContext. It then
 * logs in as admin, fetches the desktop list once and hands that login and list to handleImport,
 * handleDelete or handleCopyOrUpdate. handleCopyOrUpdate applies each setting only when it is
 * non-null and saves only when the admin data reports a change; toJSON writes back the keys the
 * factory reads.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNLogin;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop.Desktop;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop.DesktopAdminData;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop.DesktopDeletionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop.DesktopImportCheckResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop.DesktopImportResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop.Desktops;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop.SaveDesktopResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.plugins.Plugin;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.viewerMapping.ViewerMap;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.viewerMapping.ViewerMaps;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageDesktopAction extends AbstractActionSubActionBase implements ISubAction {
	public static final String CLASSNAME = ManageDesktopAction.class.getName();

	public static final String IDENTIFIER = "MANAGEDESKTOP";

	/**
	 * JSON keys read by createFromJSON and written by toJSON; both sides use the same constants,
	 * so the serialized form uses the key names the factory reads.
	 */
	private static final String ACTION_KEY = "action";
	private static final String DESKTOPNAME = "desktopName";
	/**
	 * List form of desktopName; the factory rejects it together with desktopName and accepts it
	 * only for the update action.
	 */
	private static final String DESKTOPNAMES = "desktopNames";

	private static final String DESKTOPDESCRIPTION = "desktopDescription";
	private static final String DESKTOPNEWID = "desktopNewId";
	private static final String COPYSOURCENAME = "copySourceDesktopName";

	private static final String MAKEDEFAULT = "makeDefault";

	private static final String ONLYSPECIFIEDPLUGINNAMES = "onlySpecifiedPluginNames";
	private static final String PLUGINNAMES = "pluginNames";

	private static final String ENABLEDESKTOPFORWFNOTIFICATIONS = "enableDesktopForWorkflowNotification";
	private static final String ENABLEDESKTOPEMAILCLIENT = "enabledDesktopEmailClient";
	private static final String ALLOWUSERTOCHANGEENTRYTEMPLATEDURINGCHECKIN = "allowUsersToChangeEntryTemplateDuringCheckIn";
	private static final String SHOWDOCUMENTHISTORY = "showDocumentHistory";
	
	private static final String VIEWERMAPNAME = "viewerMapName";

	private static final String FILE = "file";
	private static final String ENFORCEIMPORT = "enforceImport";

	/**
	 * Required keys handed to validateConfig in validation-only mode; the runtime checks further
	 * down also accept desktopNames in place of desktopName.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(ACTION_KEY, DESKTOPNAME);

	/**
	 * Optional keys, each paired with a note on its default or on when it becomes required; these
	 * are passed only to validateConfig, and the conditional requirements are enforced by the
	 * explicit checks in the non-validation branch.
	 */
	private static final Map<String, AbstractActionSubActionBase.Optional> OPTIONALCONFIGPARAMS = new HashMap<String, AbstractActionSubActionBase.Optional>();
	static {
		OPTIONALCONFIGPARAMS.put(DESKTOPDESCRIPTION, new AbstractActionSubActionBase.Optional(true, "from copied desktop or not changed"));

		OPTIONALCONFIGPARAMS.put(DESKTOPNEWID, new AbstractActionSubActionBase.Optional(true, "required for ACTION = COPY"));
		OPTIONALCONFIGPARAMS.put(COPYSOURCENAME, new AbstractActionSubActionBase.Optional(true, "required for ACTION = COPY"));

		OPTIONALCONFIGPARAMS.put(MAKEDEFAULT, new AbstractActionSubActionBase.Optional(true, "if not present will not be made default"));

		OPTIONALCONFIGPARAMS.put(ONLYSPECIFIEDPLUGINNAMES, new AbstractActionSubActionBase.Optional(true, "if not present will not be changed"));
		OPTIONALCONFIGPARAMS.put(PLUGINNAMES, new AbstractActionSubActionBase.Optional(true, "required when onlySpecifiedPluginNames is set to true"));

		OPTIONALCONFIGPARAMS.put(ENABLEDESKTOPFORWFNOTIFICATIONS, new AbstractActionSubActionBase.Optional(true, "false"));
		OPTIONALCONFIGPARAMS.put(ENABLEDESKTOPEMAILCLIENT, new AbstractActionSubActionBase.Optional(true, "if not present will not be changed"));

		OPTIONALCONFIGPARAMS.put(ALLOWUSERTOCHANGEENTRYTEMPLATEDURINGCHECKIN, new AbstractActionSubActionBase.Optional(true, "if not present will not be changed"));
		OPTIONALCONFIGPARAMS.put(SHOWDOCUMENTHISTORY, new AbstractActionSubActionBase.Optional(true, "if not present will not be changed"));
		
		OPTIONALCONFIGPARAMS.put(VIEWERMAPNAME, new AbstractActionSubActionBase.Optional(true, "if not present will not be changed"));

		OPTIONALCONFIGPARAMS.put(FILE, new AbstractActionSubActionBase.Optional(true, "required for ACTION = IMPORT"));
		OPTIONALCONFIGPARAMS.put(ENFORCEIMPORT, new AbstractActionSubActionBase.Optional(true, "false"));
	}

	/*
	 * FACTORY
	 */
	public static ManageDesktopAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig,
			IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		// Common data from the base class, passed unchanged to whichever constructor is chosen
		// below.
		CommonData commonData = getCommonData(debug, parent, localConfig, config);

		ACTION action = null;
		// In validation-only mode the config is only checked against the key lists and action
		// stays null, so the code below falls through to the final else branch and builds an
		// update-style instance.
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false,
					ManageDesktopAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats,
					parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
			// isEnabled can return null; only an explicit true runs the strict checks, otherwise
			// action also stays null here.
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled) {
				if (!config.has(ACTION_KEY)) {
					throw new IllegalArgumentException("Parameter 'action' is missing");
				}

				if (!config.has(DESKTOPNAME) && !config.has(DESKTOPNAMES)) {
					throw new IllegalArgumentException("Parameter 'desktopName' is missing");
				}

				if (config.has(DESKTOPNAME) && config.has(DESKTOPNAMES)) {
					throw new IllegalArgumentException("Only one of parameters 'desktopName' and 'desktopNames' can be specified");
				}

				// ACTION_KEY is known to be present at this point, so the ternary always takes its
				// parse branch; parse reads the label against the IMPORT_COPY_UPDATE_DELETE set.
				action = config.has(ACTION_KEY) ? ACTION.parse(ACTION.IMPORT_COPY_UPDATE_DELETE, config.getString(ACTION_KEY)) : null;

				// Both names together were rejected above, so a missing desktopName means
				// desktopNames was given, which only update allows. Example: action delete with
				// desktopNames [A, B] throws here.
				if (action != ACTION.UPDATE && !config.has(DESKTOPNAME)) {
					throw new IllegalArgumentException("Specifying parameter 'desktopNames' is only allowed for action '" + ACTION.UPDATE.label + "'");
				}

				// Import needs a file; copy needs both the new desktop id and the source desktop
				// name; update and delete need nothing beyond the name.
				if (action == ACTION.IMPORT) {
					if (!config.has(FILE)) {
						throw new IllegalArgumentException("Parameter 'file' is missing");
					}
				} else if (action == ACTION.COPY) {
					if (!config.has(DESKTOPNEWID)) {
						throw new IllegalArgumentException("Parameter 'desktopNewId' is missing");
					}

					if (!config.has(COPYSOURCENAME)) {
						throw new IllegalArgumentException("Parameter 'copySourceDesktopName' is missing");
					}
				}
			}
		}

		// Only desktopName, desktopNames and the import file go through resolve; description,
		// newId, copySourceName, pluginNames and viewerMapName are used exactly as written in the
		// config.
		String desktopName = config.has(DESKTOPNAME) ?
				resolve(debug, localConfig, config.getString(DESKTOPNAME)) : null;

		List<String> desktopNames = null;
		JSONArray desktopNamesArr = config.has(DESKTOPNAMES) ?
				config.getJSONArray(DESKTOPNAMES) : null;
		if (desktopNamesArr != null) {
			desktopNames = new ArrayList<String>();
			for (int i = 0; i < desktopNamesArr.length(); i++) {
				desktopNames.add(resolve(debug, localConfig, desktopNamesArr.getString(i)));
			}
		}

		// The action picks the constructor: import and delete keep only the fields they use, while
		// copy and update share the settings read in the else branch.
		if (action == ACTION.IMPORT) {
			String file = resolve(debug, localConfig, config.getString(FILE));
			// Without the key enforceImport is false, so an already existing desktop is skipped
			// rather than imported over.
			boolean enforceImport = config.has(ENFORCEIMPORT) ? config.getBoolean(ENFORCEIMPORT) : false;
			return new ManageDesktopAction(commonData, action, desktopName, enforceImport, file);
		} else if (action == ACTION.DELETE) {
			return new ManageDesktopAction(commonData, action, desktopName);
		} else {
			String description = config.has(DESKTOPDESCRIPTION) ? config.getString(DESKTOPDESCRIPTION) : null;

			// makeDefault stays null unless the key is true, so a configured false behaves like a
			// missing key; the setting can make a desktop the default but never clears that flag.
			Boolean makeDefault = null;
			if (config.has(MAKEDEFAULT)) {
				if (config.getBoolean(MAKEDEFAULT)) {
					makeDefault = Boolean.TRUE;
				}
			}

			// Each of these stays null when its key is absent, which handleCopyOrUpdate reads as
			// leave this setting as it is.
			Boolean onlySpecifiedPluginNames = config.has(ONLYSPECIFIEDPLUGINNAMES) ? config.getBoolean(ONLYSPECIFIEDPLUGINNAMES) : null;

			List<String> pluginNames = null;
			if (config.has(PLUGINNAMES)) {
				pluginNames = new ArrayList<String>();
				JSONArray pluginNamesArr = config.getJSONArray(PLUGINNAMES);
				for (int i = 0; i < pluginNamesArr.length(); i++) {
					pluginNames.add(pluginNamesArr.getString(i));
				}
			}

			Boolean enableDesktopForWorkflowNotification = config.has(ENABLEDESKTOPFORWFNOTIFICATIONS) ? config.getBoolean(ENABLEDESKTOPFORWFNOTIFICATIONS) : null;
			Boolean enabledDesktopEmailClient = config.has(ENABLEDESKTOPEMAILCLIENT) ? config.getBoolean(ENABLEDESKTOPEMAILCLIENT) : null;

			Boolean allowUsersToChangeEntryTemplateDuringCheckIn = config.has(ALLOWUSERTOCHANGEENTRYTEMPLATEDURINGCHECKIN) ? config.getBoolean(ALLOWUSERTOCHANGEENTRYTEMPLATEDURINGCHECKIN) : null;
			Boolean showDocumentHistory = config.has(SHOWDOCUMENTHISTORY) ? config.getBoolean(SHOWDOCUMENTHISTORY) : null;
			

			String viewerMapName = config.has(VIEWERMAPNAME) ? config.getString(VIEWERMAPNAME) : null;

			if (action == ACTION.COPY) {
				// Falls back to an empty string when the key is absent.
				String newId = config.has(DESKTOPNEWID) ? config.getString(DESKTOPNEWID) : "";
				String copySourceName = config.has(COPYSOURCENAME) ? config.getString(COPYSOURCENAME) : "";

				// Copy passes null for desktopNames, so a copy always targets the single
				// desktopName.
				return new ManageDesktopAction(commonData, action, desktopName, null, newId,
						description, copySourceName, makeDefault, viewerMapName,
						onlySpecifiedPluginNames, pluginNames, enableDesktopForWorkflowNotification, enabledDesktopEmailClient,
						allowUsersToChangeEntryTemplateDuringCheckIn, showDocumentHistory);
			} else {
				// Reached for update and also whenever action is still null, as in validation mode
				// or for a disabled sub-action.
				return new ManageDesktopAction(commonData, action, desktopName, desktopNames,
						description, makeDefault, viewerMapName,
						onlySpecifiedPluginNames, pluginNames, enableDesktopForWorkflowNotification, enabledDesktopEmailClient,
						allowUsersToChangeEntryTemplateDuringCheckIn, showDocumentHistory);
			}
		}
	}

	/**
	 * Parsed action; null after createFromJSON in validation mode or when disabled, and then
	 * filled in by run.
	 */
	private ACTION action;
	private String desktopName;
	private List<String> desktopNames;
	/**
	 * Import only: when true, a desktop that already exists under desktopName is imported over
	 * instead of being skipped.
	 */
	private boolean enforceImport;
	private String file;

	/**
	 * Tri-state settings: null means leave the desktop as it is, non-null means apply that value.
	 */
	private Boolean makeDefault;
	private Boolean onlySpecifiedPluginNames;
	private List<String> pluginNames;

	private Boolean enableDesktopForWorkflowNotification;
	private Boolean enabledDesktopEmailClient;

	private Boolean allowUsersToChangeEntryTemplateDuringCheckIn;
	private Boolean showDocumentHistory;

	private String viewerMapName;

	/**
	 * Copy only: id of the desktop to create and name of the desktop whose data is copied.
	 */
	private String newId;
	private String copySourceName;

	/**
	 * Import constructor; all copy and update settings stay null.
	 */
	public ManageDesktopAction(CommonData commonData, ACTION action, String desktopName, boolean enforceImport, String file) {
		super(commonData, false);

		this.action = action;
		this.desktopName = desktopName;
		this.enforceImport = enforceImport;
		this.file = file;
	}

	/**
	 * Delete constructor; only the action and the target name are set.
	 */
	public ManageDesktopAction(CommonData commonData, ACTION action, String desktopName) {
		super(commonData, false);

		this.action = action;
		this.desktopName = desktopName;
	}

	/**
	 * Update constructor, also used when the action is not yet known at creation time; newId and
	 * copySourceName stay null.
	 */
	public ManageDesktopAction(CommonData commonData, ACTION action, String desktopName, List<String> desktopNames,
			String description, Boolean makeDefault, String viewerMapName,
			Boolean onlySpecifiedPluginNames, List<String> pluginNames,
			Boolean enableDesktopForWFNotifications, Boolean enabledDesktopEmailClient,
			Boolean allowUsersToChangeEntryTemplateDuringCheckIn, Boolean showDocumentHistory) {
		super(commonData, false);

		this.action = action;

		this.desktopName = desktopName;
		this.desktopNames = desktopNames;
		this.description = description;

		this.makeDefault = makeDefault;

		this.viewerMapName = viewerMapName;
		this.onlySpecifiedPluginNames = onlySpecifiedPluginNames;
		this.pluginNames = pluginNames;

		this.enableDesktopForWorkflowNotification = enableDesktopForWFNotifications;
		this.enabledDesktopEmailClient = enabledDesktopEmailClient;

		this.allowUsersToChangeEntryTemplateDuringCheckIn = allowUsersToChangeEntryTemplateDuringCheckIn;
		this.showDocumentHistory = showDocumentHistory;
	}

	/**
	 * Copy constructor; same fields as the update one plus newId and copySourceName.
	 */
	public ManageDesktopAction(CommonData commonData, ACTION action, String desktopName, List<String> desktopNames,
			String newId, String description, String copySourceName, Boolean makeDefault, String viewerMapName,
			Boolean onlySpecifiedPluginNames, List<String> pluginNames,
			Boolean enableDesktopForWFNotifications, Boolean enabledDesktopEmailClient,
			Boolean allowUsersToChangeEntryTemplateDuringCheckIn, Boolean showDocumentHistory) {
		super(commonData, false);

		this.action = action;

		this.desktopName = desktopName;
		this.desktopNames = desktopNames;
		this.newId = newId;
		this.description = description;
		this.copySourceName = copySourceName;

		this.makeDefault = makeDefault;

		this.viewerMapName = viewerMapName;
		this.onlySpecifiedPluginNames = onlySpecifiedPluginNames;
		this.pluginNames = pluginNames;

		this.enableDesktopForWorkflowNotification = enableDesktopForWFNotifications;
		this.enabledDesktopEmailClient = enabledDesktopEmailClient;

		this.allowUsersToChangeEntryTemplateDuringCheckIn = allowUsersToChangeEntryTemplateDuringCheckIn;
		this.showDocumentHistory = showDocumentHistory;
	}

	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	/**
	 * This sub-action neither downloads resources nor tests a connection, so both flags are false.
	 */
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
		// Adds only non-null values on top of toJSONCommon, so settings absent here stay absent
		// when the JSON is read back by createFromJSON.
		try {
			JSONObject result = toJSONCommon();

			if (action != null) {
				result.put(ACTION_KEY, action.label);
			}

			if (desktopName != null) {
				result.put(DESKTOPNAME, desktopName);
			}

			if (desktopNames != null) {
				JSONArray desktopNamesArr = new JSONArray();
				for (String desktopName : desktopNames) {
					desktopNamesArr.put(desktopName);
				}

				result.put(DESKTOPNAMES, desktopNamesArr);
			}

			// Which keys are written depends on the action: import adds file and enforceImport,
			// delete nothing beyond the name, copy and update their settings, and copy
			// additionally its new id and source name.
			if (action == ACTION.IMPORT) {
				result.put(ENFORCEIMPORT, enforceImport);
				result.put(FILE, file);
			} else if (action == ACTION.COPY || action == ACTION.UPDATE) {
				if (description != null) {
					result.put(DESKTOPDESCRIPTION, description);
				}

				// makeDefault is written only when true, matching the factory, which treats false
				// like a missing key.
				if (makeDefault != null && makeDefault) {
					result.put(MAKEDEFAULT, makeDefault);
				}

				if (onlySpecifiedPluginNames != null) {
					result.put(ONLYSPECIFIEDPLUGINNAMES, onlySpecifiedPluginNames);
				}

				if (pluginNames != null) {
					JSONArray pluginNamesArr = new JSONArray();
					for (String pluginName : pluginNames) {
						pluginNamesArr.put(pluginName);
					}

					result.put(PLUGINNAMES, pluginNamesArr);
				}

				if (enableDesktopForWorkflowNotification != null) {
					result.put(ENABLEDESKTOPFORWFNOTIFICATIONS, enableDesktopForWorkflowNotification);
				}

				if (enabledDesktopEmailClient != null) {
					result.put(ENABLEDESKTOPEMAILCLIENT, enabledDesktopEmailClient);
				}

				if (allowUsersToChangeEntryTemplateDuringCheckIn != null) {
					result.put(ALLOWUSERTOCHANGEENTRYTEMPLATEDURINGCHECKIN, allowUsersToChangeEntryTemplateDuringCheckIn);
				}

				if (showDocumentHistory != null) {
					result.put(SHOWDOCUMENTHISTORY, showDocumentHistory);
				}

				if (viewerMapName != null) {
					result.put(VIEWERMAPNAME, viewerMapName);
				}

				if (action == ACTION.COPY) {
					if (newId != null) {
						result.put(DESKTOPNEWID, newId);
					}

					if (copySourceName != null) {
						result.put(COPYSOURCENAME, copySourceName);
					}
				}
			}

			return result;
		} catch (Exception e) {
			System.err.println(" desktopName '" + desktopName + " - " + description);
			throw new RuntimeException(e);
		}
	}

	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		// The desktop name is appended to the base label only when no description is set; for a
		// multi-desktop update the list's toString is appended, e.g. " - [A, B]".
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);

		if (desktopName != null) {
			return superLabel + (description == null ? " - " + desktopName : "");
		}
		
		return superLabel + (description == null ? " - " + desktopNames : "");
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig,
			ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		// Computed once and passed to every handler so each log call avoids a fresh level check.
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

		final String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();

		// A non-null result means the sub-action is disabled, and that status is returned before
		// any login.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug,
				isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}

		if (action == null && !config.has(ACTION_KEY)) {
			throw new IllegalArgumentException("Parameter 'action' is missing");
		}

		// The parsed action is stored in the field, so a later call of run reuses it instead of
		// parsing again.
		if (action == null) {
			action = config.has(ACTION_KEY) ? ACTION.parse(ACTION.IMPORT_COPY_UPDATE_DELETE, config.getString(ACTION_KEY)) : null;
		}

		if (action == ACTION.IMPORT) {
			boolean resolvedPropertiesFileNameVariable = false;
			// The literal placeholder is replaced by the file name a preceding PATCHDESKTOP action
			// left in internalContext. If none is there, the file field is overwritten with an
			// error text that is printed below, and run fails before logging in.
			if ("!patchedDesktopPropertiesFileName!".equals(file)) {
				if (internalContext.containsKey("patchedDesktopPropertiesFileName")) {
					file = (String) internalContext.get("patchedDesktopPropertiesFileName");
					resolvedPropertiesFileNameVariable = true;
				} else {
					file = "Placeholder '" + 
							file + "' could not be resolved - Likely no proceeding (active) '" + "PATCHDESKTOP" + "' action";
				}
			} else {
				// No placeholder, the configured file name is used as is
				resolvedPropertiesFileNameVariable = true;
			}

			// Only an unresolved placeholder reaches this failure; a plain file name always counts
			// as resolved.
			if (!resolvedPropertiesFileNameVariable) {
				if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "run", file);
				SysOut.println(indentStr + file);

				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
		}

		// The start message is printed before login; the completion message in the finally block
		// covers only runs that get past the login check.
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		String basePath = localConfig.getResourcesBasePath();
		String icnRESTEndpointUrl = localConfig.getICNRESTEndpointUrl();

		// The resulting login is passed to every ICN call below, including those inside the
		// handlers.
		ICNLogin icnLogin = ICNManagerUtil.loginCP4BAAdminToICNAdminDesktop(debug, rConfig, icnRESTEndpointUrl);

		if (icnLogin.isFailure()) {
			printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Unable to login to ICN");
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}

		try {
			// The desktop list is fetched once; the handlers look desktops up in it by name or id
			// instead of querying ICN again.
			Desktops desktops = ICNManagerUtil.getDesktops(icnLogin);
			if (!desktops.isSucess()) {
				if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "run",
						"Error managing desktop - Error: " + desktops.getErrorMessage());
				SysOut.println(indentStr + "Error managing desktop - Error: " + desktops.getErrorMessage());

				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			if (action == ACTION.IMPORT) {
				return handleImport(debug, isFineLoggable, indentStr, basePath, icnLogin, desktops);
			} else if (action == ACTION.DELETE) {
				return handleDelete(debug, isFineLoggable, indentStr, icnLogin, desktops);
			} else if (action == ACTION.COPY) {
				return handleCopyOrUpdate(debug, isFineLoggable, indentStr, rConfig, icnLogin, desktops, desktopName, true);
			} else if (action == ACTION.UPDATE) {
				// Each listed desktop is updated in order with the same settings. A failure
				// returns at once, leaving earlier desktops already saved, and skips count only if
				// all are skips. Example: [A skipped, B updated] gives SUCCESS; [A skipped, B
				// skipped] gives SKIP.
				if (desktopNames != null) {
					boolean allSkipped = true;
					for (String desktopName : desktopNames) {
						AutomationActionStatus localStatus = handleCopyOrUpdate(debug, isFineLoggable, indentStr, rConfig, icnLogin, desktops, desktopName, false);

						if (localStatus == AutomationActionStatus.SUCCESS) {
							allSkipped = false;
						} else if (localStatus == AutomationActionStatus.FAILURE || localStatus == AutomationActionStatus.FAILUREANDSKIPREMAINING){
							return localStatus;
						}
					}

					if (allSkipped) {
						return AutomationActionStatus.SKIP;
					} else {
						return AutomationActionStatus.SUCCESS;
					}
				} else {
					return handleCopyOrUpdate(debug, isFineLoggable, indentStr, rConfig, icnLogin, desktops, desktopName, false);
				}
			}
		} finally {
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}

		// Reached only when action matches none of the four handled values.
		return AutomationActionStatus.SUCCESS;
	}

	private AutomationActionStatus handleImport(ILog debug, boolean isFineLoggable, final String indentStr, String basePath,
			ICNLogin desktop, Desktops desktops) {
		try {
			// An existing desktop of the same name is skipped unless enforceImport is set, in
			// which case the import goes ahead after a log line.
			if (desktops.hasDesktop(desktopName)) {
				if (!enforceImport) {
					printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleImport",
							"Skipping importing desktop '" + desktopName + "' - Desktop already exists");
					return AutomationActionStatus.SKIP;
				} else {
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleImport",
							"Desktop '" + desktopName + "' already exists but flag to enforce import set");
				}
			}
			
			// The path is the resources base path, then the parent action's relative base path,
			// then a slash and the configured file name.
			byte[] desktopProps = FileUtil.readFileIntoByteArray(basePath + parent.getRelativeBasePath() + "/" + file);
			// The check step has to run first because importDesktop takes its result rather than
			// the raw file bytes.
			DesktopImportCheckResult checkImportResult = ICNManagerUtil.checkImportDesktop(desktop, file, desktopProps);

			DesktopImportResult importResult = ICNManagerUtil.importDesktop(desktop, checkImportResult);

			// Import errors carry a number, explanation and text, all logged together before the
			// failure status is returned.
			if (importResult.hasErrors()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleImport",
						"Failure importing desktop '" + desktopName + "' - Error code '" + importResult.getErrorNum() + "', explanation '" + importResult.getErrorExplanation() + "', text '" + importResult.getErrorText() + "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleImport",
					"Successfully imported desktop '" + desktopName + "' - Messages: " + importResult.getMessages());
			
			return AutomationActionStatus.SUCCESS;
		} catch (IOException e) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleImport",
					"Failure importing desktop '" + desktopName + "'\nError: File '" + file + "' (Path: '" + basePath + parent.getRelativeBasePath() + "/" + file + "') not found");
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}
	}

	private AutomationActionStatus handleDelete(ILog debug, boolean isFineLoggable, final String indentStr,
			ICNLogin desktop, Desktops desktops) {
		// A missing desktop is a SKIP, since there is nothing to delete; the default desktop is a
		// failure because it cannot be deleted.
		Desktop desktopToBeDeleted = desktops.getDesktopByName(desktopName);
		if (desktopToBeDeleted == null) {
			printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleDelete",
					"Skipping deletion of desktop '" + desktopName + "' - Desktop does not exist");
			return AutomationActionStatus.SKIP;
		}

		if (desktopToBeDeleted.isDefaultDesktop()) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleDelete",
					"Failure to delete desktop '" + desktopName + "' (" + desktopToBeDeleted.getId() + ") - Desktop to be deleted is the default desktop which cannot be deleted");
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}

		// The desktop object from the list is passed, so its id and not just its name is available
		// to the delete call.
		DesktopDeletionResult deletionResult = ICNManagerUtil.deleteDesktop(desktop, desktopToBeDeleted);
		if (!deletionResult.isSucess()) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleDelete",
					"Failure to delete desktop '" + desktopName + "' (" + desktopToBeDeleted.getId() + ") - Error: " + deletionResult.getErrorMessage());
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}

		printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleDelete",
				"Successfully deleted desktop '" + desktopToBeDeleted.getName() + "' (" + desktopToBeDeleted.getId() + ")");

		return AutomationActionStatus.SUCCESS;
	}

	private AutomationActionStatus handleCopyOrUpdate(ILog debug, boolean isFineLoggable, final String indentStr,
			RetrievalConfig rConfig, ICNLogin desktop, Desktops desktops, String desktopName, boolean isCopy) {
		String baseMsgSkip = isCopy ?
				"Skipping creation of new desktop '" + desktopName + "' (" + newId + ") based on desktop '" + copySourceName + "'"
				: "Skipping update of desktop '" + desktopName + "' (" + newId + ") ";
		String baseMsgFailure = isCopy ?
				"Failure to create new desktop '" + desktopName + "' (" + newId + ") based on desktop '" + copySourceName + "'"
				: "Failure to update desktop '" + desktopName + "' (" + newId + ") ";

		// Copy looks the target up by newId and it must not exist yet; update looks it up by name
		// and it must exist. Example: copy with a newId that already exists returns SKIP, while
		// update of an unknown name fails.
		Desktop newDesktop = isCopy ? desktops.getDesktopById(newId) : desktops.getDesktopByName(desktopName);
		if (newDesktop != null && isCopy) {
			printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
					baseMsgSkip + " - Desktop already exists");
			return AutomationActionStatus.SKIP;
		} else if (newDesktop == null && !isCopy) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
					baseMsgFailure + " - Desktop '" + desktopName + "' does not exist");
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}

		// Copy reads its data from the desktop named copySourceName; update edits the desktop it
		// just found.
		Desktop sourceDesktop = isCopy ? desktops.getDesktopByName(copySourceName) : newDesktop;
		if (sourceDesktop == null) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
					baseMsgFailure + " - Source desktop does not exist");
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}

		// Copy and edit fetch their admin data through different calls, but both results are
		// changed in place and saved the same way below.
		DesktopAdminData existingOrCopiedDesktop =
				isCopy ?ICNManagerUtil.getDesktopDataForCopyDesktop(desktop, sourceDesktop) : ICNManagerUtil.getDesktopForEditData(desktop, sourceDesktop);
		if (!existingOrCopiedDesktop.isSucess()) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
					baseMsgSkip + " - Error getting source desktop " + existingOrCopiedDesktop.getErrorMessage());
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}

		// Each setter's boolean result picks between the updated and already set log lines;
		// isModified further down decides whether anything is saved.
		if (desktopName != null) {
			if (existingOrCopiedDesktop.setName(desktopName)) {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
						"Updated dekstop name to '" + desktopName + "'");
			} else {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
						"Skipping updating desktop name to '" + desktopName + "' as already set");
			}
		}

		// A copy gets newId as its id; an update keeps the existing id.
		if (isCopy) {
			existingOrCopiedDesktop.setId(newId);
		}

		if (description != null) {
			if (existingOrCopiedDesktop.setDescription(description)) {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
						"Updated description to '" + description + "'");
			} else {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
						"Skipping updating description to '" + description + "' as already set");
			}
		}

		// makeDefault is only ever TRUE when non-null, so setIsDefault needs no argument.
		if (makeDefault != null) {
			if (existingOrCopiedDesktop.setIsDefault()) {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
						"Updated 'is default desktop' to '" + makeDefault + "'");
			} else {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
						"Skipping updating 'is default desktop' to '" + makeDefault + "' as already set");
			}
		}

		if (onlySpecifiedPluginNames != null) {
			// Choosing only specified plugins with a missing or empty pluginNames list fails
			// before any plugin setting is changed.
			if (onlySpecifiedPluginNames && (pluginNames == null || pluginNames.isEmpty())) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
						"Specified to only load specific plug-ins but no plug-ins configured");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			// The desktop flag is the inverse of onlySpecifiedPluginNames: false enables all
			// plugins and leaves the plugin list alone.
			if (existingOrCopiedDesktop.setEnableAllPlugins(!onlySpecifiedPluginNames)) {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
						"Updated 'use only specified plugins' to '" + onlySpecifiedPluginNames + "'");
			} else {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
						"Skipping updating 'use only sepcific plugins' to '" + onlySpecifiedPluginNames + "' as already set");
			}

			if (onlySpecifiedPluginNames) {
				List<Plugin> pluginsToUse = new ArrayList<Plugin>();

				List<Plugin> allExceptPluginsToUse = new ArrayList<Plugin>();

				// A leading '!' marks a plugin to exclude. Every name, with or without '!', must
				// resolve through translateByName, otherwise the method returns a failure status.
				for (String pluginName : pluginNames) {
					Plugin plugin = null;

					if (pluginName.startsWith("!")) {
						pluginName = pluginName.substring(1);
						plugin = existingOrCopiedDesktop.translateByName(pluginName);
						if (plugin != null) {
							allExceptPluginsToUse.add(plugin);
						} else {
							printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
									baseMsgFailure + " - Plugin '" + pluginName + "' to be excluded not found, ignoring it");
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						}
					} else {
						plugin = existingOrCopiedDesktop.translateByName(pluginName);
						if (plugin != null) {
							pluginsToUse.add(plugin);
						} else {
							printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
									baseMsgFailure + " - Plugin '" + pluginName + "' to be used not found");
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						}
					}
				}

				// If any exclusion is listed, the positive names are dropped and the result is
				// every available plugin except the excluded ones. Example: ['A', '!X'] with
				// plugins A, B and X yields A and B, while ['A', 'B'] alone yields A and B.
				if (!allExceptPluginsToUse.isEmpty()) {
					pluginsToUse.clear();

					for (Plugin plugin : existingOrCopiedDesktop.getAllAvailablePlugins()) {
						if (!allExceptPluginsToUse.contains(plugin)) {
							pluginsToUse.add(plugin);
						}
					}
				}

				// The log lines show the configured names, not the resolved plugin list.
				if (existingOrCopiedDesktop.setPlugins(pluginsToUse, true)) {
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
							"Updated 'plugins to be used' to '" + pluginNames + "'");
				} else {
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
							"Skipping updating 'plugins to be used' to '" + pluginNames + "' as already set");
				}
			}
		}

		// Like the settings below, this is applied only when configured; the setter compares
		// against the current value.
		if (enableDesktopForWorkflowNotification != null) {
			if (existingOrCopiedDesktop.setEnableDesktopForWorkflowNotification(enableDesktopForWorkflowNotification)) {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
						"Updated 'enable desktop for workflow notification' to '" + enableDesktopForWorkflowNotification + "'");
			} else {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
						"Skipping updating 'enable desktop for workflow notification' to '" + enableDesktopForWorkflowNotification + "' as already set");
			}
		}

		if (enabledDesktopEmailClient != null) {
			if (existingOrCopiedDesktop.setEnableDesktopEmailClient(enabledDesktopEmailClient)) {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
						"Updated 'enable desktop email client' to '" + enabledDesktopEmailClient + "'");
			} else {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
						"Skipping updating 'enable desktop email client' to '" + enabledDesktopEmailClient + "' as already set");
			}
		}

		// These two settings are applied only when rConfig.cp4baVersion.isCP4BA2301OrNewer() is
		// true; otherwise they are ignored without a message.
		if (allowUsersToChangeEntryTemplateDuringCheckIn != null && rConfig.cp4baVersion.isCP4BA2301OrNewer()) {
			if (existingOrCopiedDesktop.setAllowUsersToChangeEntryTemplateDuringCheckIn(allowUsersToChangeEntryTemplateDuringCheckIn)) {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
						"Updated 'allow users to change entry template during check-in' to '" + allowUsersToChangeEntryTemplateDuringCheckIn + "'");
			} else {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
						"Skipping updating 'allow users to change entry template during check-in' to '" + allowUsersToChangeEntryTemplateDuringCheckIn + "' as already set");
			}
		}

		if (showDocumentHistory != null && rConfig.cp4baVersion.isCP4BA2301OrNewer()) {
			if (existingOrCopiedDesktop.setShowDocumentHistory(showDocumentHistory)) {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
						"Updated 'show document history' to '" + showDocumentHistory + "'");
			} else {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
						"Skipping updating 'show document history' to '" + showDocumentHistory + "' as already set");
			}
		}

		// Viewer maps are fetched only when a map name is configured; a failed fetch or an unknown
		// name fails the sub-action before any save.
		if (viewerMapName != null) {
			ViewerMaps viewerMaps = ICNManagerUtil.getViewerMaps(desktop);
			if (!viewerMaps.isSucess()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
						baseMsgFailure + " - Error getting Viewer Maps " + viewerMaps.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			ViewerMap viewerMap = viewerMaps.getViewerMapByName(viewerMapName);
			if (viewerMap == null) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
						baseMsgFailure + "' - Viewer map '" + viewerMapName + "' to be used could not be found");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;

			}

			if (existingOrCopiedDesktop.setViewerId(viewerMap)) {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
						"Updated 'ViewerMap' to '" + viewerMapName + "'");
			} else {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
						"Skipping updating 'ViewerMap' to '" + viewerMapName + "' as already set");
			}
		}

		// Saving happens only if some setter changed the data. For copy, no change means nothing
		// would be created, so it is a failure; for update it is a SKIP.
		if (existingOrCopiedDesktop.isModified()) {
			SaveDesktopResult saveResult = ICNManagerUtil.saveDesktop(desktop, existingOrCopiedDesktop);
			if (!saveResult.isSucess()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
						baseMsgSkip + "' - Error: " + saveResult.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			// The success message for update takes the id from the saved admin data, since newId
			// is not set for updates.
			String msg = isCopy ? "Successfully created desktop '" + desktopName + "' (" + newId + ") based on desktop '" + copySourceName + "'"
					: "Successfully updated desktop '" + desktopName + "' (" + existingOrCopiedDesktop.getId() + ")";
			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
					msg);
			return AutomationActionStatus.SUCCESS;
		} else {
			if (isCopy) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
						baseMsgSkip + " - Desktop is unexpectantly unchanged");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			} else {
				printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "handleCopyOrUpdate",
						"Skipping to update desktop '" + desktopName + "' (" + existingOrCopiedDesktop.getId() + ") - Desktop is not modified");
				return AutomationActionStatus.SKIP;
			}
		}
	}
}
