/*
 * Imports a project export file into the studio as a project of the configured type.
 * createFromJSON resolves the config values once against the local config and rejects missing
 * required keys when the action is enabled. run optionally checks whether the project already
 * holds the snapshot, then reads the file, starts the import and polls the asynchronous task until
 * it reports a result.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.AsyncStatusResult;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASManageUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASManagerFacade;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASType;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.ImportProjectResult;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.bas.BAS_PROJECT_TYPE;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Imports a project export (e.g. a .twx file) into the studio and waits for the asynchronous
 * import to complete. With skipIfExists, a project with the acronym that already holds the
 * snapshot is left as it is.
 */
public class ImportProjectAction extends AbstractActionSubActionBase implements ISubAction {
	public final static String CLASSNAME = ImportProjectAction.class.getName();
	public final static String IDENTIFIER = "IMPORTPROJECT";
	/**
	 * All five are required when the action is enabled; maxBASQueryRetries and skipIfExists are
	 * optional, with defaults 5 and true.
	 */
	private final static List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] { "name", "type", "acronym", "snapshot", "file" });
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<>();
	static {
		OPTIONALCONFIGPARAMS.put("maxBASQueryRetries", new Optional(true, "5"));
		OPTIONALCONFIGPARAMS.put("skipIfExists", new Optional(true, "true"));
	}

	private String name;
	private String type;
	private String acronym;
	private String snapshot;
	private String file;
	private int maxBASQueryRetries;
	private boolean skipIfExists;

	/**
	 * Returns an action in either mode, but in normal mode throws IllegalArgumentException for a
	 * missing required key of an enabled action.
	 */
	public static ImportProjectAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "ImportProjectAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null,
					EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled) {
				for (String param : EXPECTEDCONFIGPARAMS) {
					if (config.has(param) == false) throw new IllegalArgumentException("Parameter '" + param + "' is missing");
				}
				// The type is parsed here as well as in run, so whatever parse does with an
				// unknown type already happens when the script is loaded.
				BAS_PROJECT_TYPE.parse(resolve(debug, localConfig, config.getString("type")));
			}
		}
		// Unlike run-time resolution, these values are resolved at creation with no context maps,
		// and optString gives an empty string for any absent key.
		return new ImportProjectAction(commonData, resolve(debug, localConfig, config.optString("name")), resolve(debug, localConfig, config.optString("type")),
				resolve(debug, localConfig, config.optString("acronym")), resolve(debug, localConfig, config.optString("snapshot")), resolve(debug, localConfig, config.optString("file")),
				config.has("maxBASQueryRetries") ? config.getInt("maxBASQueryRetries") : 5, config.has("skipIfExists") ? config.getBoolean("skipIfExists") : true);
	}

	public ImportProjectAction(CommonData commonData, String name, String type, String acronym, String snapshot, String file, int maxBASQueryRetries, boolean skipIfExists) {
		super(commonData, false);
		this.name = name;
		this.type = type;
		this.acronym = acronym;
		this.snapshot = snapshot;
		this.file = file;
		this.maxBASQueryRetries = maxBASQueryRetries;
		this.skipIfExists = skipIfExists;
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
		result.put("name", name);
		result.put("type", type);
		result.put("acronym", acronym);
		result.put("snapshot", snapshot);
		result.put("file", file);
		result.put("maxBASQueryRetries", maxBASQueryRetries);
		result.put("skipIfExists", skipIfExists);
		return result;
	}

	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		// The project name and acronym are appended only when no description is set, since a
		// description already labels the step.
		return super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext) + (description == null ? " - project " + name + " (" + acronym + ")" : "");
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null)
			return disabledCheckResult;
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		final String basRESTEndpointUrl = localConfig.getBASRESTEndpointUrl();
		// Built before the try so the IOException handler can report the full path.
		final String path = localConfig.getResourcesBasePath() + parent.getRelativeBasePath() + "/" + file;
		try {
			BAS_PROJECT_TYPE projectType = BAS_PROJECT_TYPE.parse(type);
			// The import is skipped only when the project exists and already has the snapshot; an
			// existing project without it is imported again.
			if (skipIfExists) {
				BASType project = BASManagerFacade.searchForBASProject(debug, rConfig, basRESTEndpointUrl, projectType, name, acronym, maxBASQueryRetries);
				if (project != null && BASManageUtil.hasSnapshot(debug, rConfig, basRESTEndpointUrl, project, snapshot, maxBASQueryRetries)) {
					printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping import of " + projectType.label + " '" + name + "' (" + acronym + ") - Snapshot '" + snapshot + "' already exists");
					return AutomationActionStatus.SKIP;
				}
			}
			// The whole export is read into memory and sent as one byte array.
			byte[] content = Files.readAllBytes(Paths.get(path));
			// Only the last path element is sent as the upload name, e.g. file "exports/Demo.twx"
			// is sent as "Demo.twx".
			ImportProjectResult importResult = BASManageUtil.importProject(debug, rConfig, basRESTEndpointUrl, projectType, Paths.get(file).getFileName().toString(), content);
			if (!importResult.successful) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure importing " + projectType.label + " '" + name + "' - " + importResult.errorMessage);
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// importProject only starts the task, so success is decided by polling the task's
			// status by taskId.
			AsyncStatusResult status = BASManageUtil.queryAsyncExecStatus(debug, rConfig, basRESTEndpointUrl, importResult.taskId, 60, 5);
			if (!status.success) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure importing " + projectType.label + " '" + name + "' - " + status);
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully imported " + projectType.label + " '" + name + "' (" + acronym + "), snapshot '" + snapshot + "'");
			return AutomationActionStatus.SUCCESS;
		} catch (IOException e) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure importing project '" + name + "'\nError: File '" + file + " (Path: " + path + ") could not be read");
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		} finally {
			// Runs after every path past the start message, including a skip, so each started sub
			// action logs its completion.
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
