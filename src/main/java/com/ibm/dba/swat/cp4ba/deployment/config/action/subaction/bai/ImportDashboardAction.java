/*
 * Sets up a dashboard import from a JSON config, then at run time asks the BAI REST endpoint
 * whether a dashboard with the configured name exists. If it does, the import is skipped.
 * Otherwise the file under the resources base path and the parent's relative path is read and its
 * content is sent to the import call. createFromJSON builds the instance and run does the work.
 * Both the skip and the success path store the dashboard under the "dashboard" key of the internal
 * context, which later sub-actions read.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bai;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.bai.BAIManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.bai.Dashboard;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Imports a dashboard from a file unless a dashboard with the configured name already exists. In
 * both cases the dashboard is left in the internal context for later sub-actions.
 */
public class ImportDashboardAction extends AbstractActionSubActionBase implements ISubAction {
	public final static String CLASSNAME = ImportDashboardAction.class.getName();
	public final static String IDENTIFIER = "IMPORTDASHBOARD";
	/**
	 * In validation-only mode validateConfig checks the config against these required keys.
	 * Outside that mode createFromJSON tests the same two keys itself.
	 */
	private final static List<String> EXPECTEDCONFIGPARAMS = Arrays
			.asList(new String[] { "name", "file" });
	/**
	 * keepId may be omitted. Its default of "false" matches the fallback used in createFromJSON.
	 */
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<>();
	static {
		OPTIONALCONFIGPARAMS.put("keepId", new Optional(true, "false"));
	}

	private String dashboardName;
	private String file;
	/**
	 * Passed unchanged to importDashboard and set only from the keepId config entry.
	 */
	private boolean isKeepId;

	/**
	 * Outside validation-only mode, an explicitly enabled sub-action throws
	 * IllegalArgumentException when name or file is missing. A disabled sub-action, or one whose
	 * isEnabled is null, is still built, with null fields for any missing key.
	 */
	public static ImportDashboardAction createFromJSON(ILog debug, int indent,
			ILocalConfig localConfig, IAction parent,
			AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null,
					indent, false, "ImportDashboardAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null,
					EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// isEnabled may be null, so the check needs an explicit true. A disabled sub-action
			// may therefore omit name and file without an error.
			if (isEnabled != null && isEnabled) {
				if (config.has("name") == false)
					throw new IllegalArgumentException(
							"Parameter 'name' is missing");
				if (config.has("file") == false)
					throw new IllegalArgumentException(
							"Parameter 'file' is missing");
			}
		}
		// These reads run in every mode, so a validation-only run still gets an instance. A
		// missing key leaves the field null rather than throwing.
		String dashboardName = config.has("name") ? resolve(debug, localConfig,
				config.getString("name")) : null;
		String file = config.has("file") ? resolve(debug, localConfig, config.getString("file")) : null;
		// A missing keepId means false. org.json getBoolean also accepts the strings "true" and
		// "false".
		boolean isKeepId = config.has("keepId") ? config.getBoolean("keepId") : false;
		return new ImportDashboardAction(commonData, dashboardName, file,
				isKeepId);
	}

	public ImportDashboardAction(CommonData commonData, String dashboardName,
			String file, boolean isKeepId) {
		super(commonData, false);
		this.dashboardName = dashboardName;
		this.file = file;
		this.isKeepId = isKeepId;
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
		result.put("name", dashboardName);
		result.put("file", file);
		// keepId is always written, so a serialized action carries the resolved value even when
		// the input omitted it.
		result.put("keepId", isKeepId);
		return result;
	}

	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled,
			ILocalConfig localConfig, Map<String, Object> globalContext,
			Map<String, Object> internalContext) {
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig,
				globalContext, internalContext);
		// With no description and the name 'Sales', the label ends in " - dashboard Sales". A set
		// description drops that suffix.
		return superLabel
				+ (description == null ? " - dashboard " + dashboardName : "");
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent,
			RetrievalConfig rConfig,ILocalConfig localConfig,
			Map<String, Object> globalContext,
			Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

		final String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		// A non-null result means the sub-action is disabled. It returns before the try, so
		// printCompleteSubAction is not reached for it.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(
				debug, isFineLoggable, getClass(), indentStr, localConfig,
				globalContext, internalContext);
		if (disabledCheckResult != null)
			return disabledCheckResult;
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr,
				localConfig, globalContext, internalContext);

		// The file path is built by plain concatenation as basePath + relative base path + "/" +
		// file, with no separator added after basePath. For example, base "/res/", relative "bai"
		// and file "d.json" give "/res/bai/d.json".
		final String basePath = localConfig.getResourcesBasePath();
		final String baiBPCRESTEndpointUrl = localConfig
				.getBAIBPCRESTEndpointUrl();
		try {
			{
				// Existence is checked before the file is read. This makes re-running idempotent,
				// and a missing file is not an error when the dashboard is already there.
				Dashboard dashboard = BAIManagerUtil.getDashboard(debug, rConfig,
						baiBPCRESTEndpointUrl, dashboardName);
				if (dashboard.hasError()) {
					printFineFailureMsg(debug, isFineLoggable, indentStr,
							CLASSNAME, "run", "Failure to determine existance of dashboard '" + dashboardName + "' - Message: '" + dashboard.outputMessage + "'");
					// When isSkipSubactionsOnFailure is set, a failure also tells the caller to
					// skip the remaining sub-actions.
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				if (dashboard.doesExist()) {
					printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping import of dashboard '" + dashboardName + "' - Dashboard already exists");
					// The existing dashboard is cached even on skip, so following sub-actions such
					// as the layout export can find it without another lookup.
					internalContext.put("dashboard", dashboard);
					return AutomationActionStatus.SKIP;
				}
			}
			{
				// This line is reached only when the dashboard is absent. A read failure raises
				// FileNotFoundException or IOException, which the catch blocks below turn into a
				// failure status.
				String fileContent = FileUtil.readFileToString(basePath + parent.getRelativeBasePath() + "/" + file);
				// dashboardName is not passed to the import call. It serves only the existence
				// check and the messages.
				Dashboard dashboard = BAIManagerUtil.importDashboard(debug, rConfig,
						baiBPCRESTEndpointUrl, isKeepId, fileContent);
				if (dashboard.hasError()) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure importing dashboard '" + dashboardName + "' - Message: '" + dashboard.outputMessage + "'");
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				// An import without an error flag still counts as a failure unless the returned
				// dashboard exists.
				if (dashboard.doesExist()) {
					printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully imported dashboard '" + dashboardName + "' sucessfully completed (Id '" + dashboard.id + "')");
					// The dashboard is stored under the same key as on the skip path, so later
					// sub-actions find one entry whichever branch ran.
					internalContext.put("dashboard", dashboard);
					return AutomationActionStatus.SUCCESS;
				}
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure importing dashboard '" + dashboardName + "' - Message: '" + dashboard.outputMessage + "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first.
			// Both handlers log and return the same status.
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure importing dashboard '" + dashboardName + "'\nError: File '" + file + " (Path: " + basePath + parent.getRelativeBasePath() + "/" + file + ") not found");
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		} catch (IOException e) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure importing dashboard '" + dashboardName + "'\nError: File '" + file + " (Path: " + basePath + parent.getRelativeBasePath() + "/" + file + ") not found");
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		} finally {
			// This runs on every return after the disabled check, including the skip, failure and
			// exception paths, and reports the time elapsed since start.
			printCompleteSubAction(debug, isFineLoggable, getClass(),
					indentStr, start, localConfig, globalContext,
					internalContext);
		}
	}

}
