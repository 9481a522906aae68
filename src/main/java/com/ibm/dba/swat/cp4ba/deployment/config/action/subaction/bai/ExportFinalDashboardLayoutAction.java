/*
 * Builds a sub-action from a JSON config that exports the layouts of one BAI dashboard to a file,
 * and runs it. createFromJSON checks the parameters, resolves "name" and "file", and passes them
 * to the constructor. run then finds the dashboard, fetches its details and all goals, and writes
 * the layout JSON under the parent's relative base path. The "dashboard" entry of internalContext
 * is the state run reads and updates, so a later run for the same name skips the lookup.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bai;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.bai.BAIManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.bai.Dashboard;
import com.ibm.dba.swat.cp4ba.deployment.util.bai.Goals;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ExportFinalDashboardLayoutAction extends AbstractActionSubActionBase implements ISubAction {
	public final static String CLASSNAME = ExportFinalDashboardLayoutAction.class.getName();
	public final static String IDENTIFIER = "EXPORTFINALDASHBOARDLAYOUT";
	/**
	 * Config keys handed to validateConfig as the expected parameters in validation-only mode.
	 */
	private final static List<String> EXPECTEDCONFIGPARAMS = Arrays
			.asList(new String[] { "name", "file" });

	private String dashboardName;
	/**
	 * Path of the output file, relative to the resources base path joined with the parent's
	 * relative base path.
	 */
	public String file;

	public static ExportFinalDashboardLayoutAction createFromJSON(ILog debug, int indent,
			ILocalConfig localConfig, IAction parent,
			AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		if (localConfig.isOnlyValidation()) {
			// Validation-only mode reports problems through validateConfig and throws nothing
			// here; the logger is passed only when info logging is enabled for this class.
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "ExportFinalDashboardLayoutAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, null);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null result counts as disabled, so a disabled sub-action may omit "name" or "file"
			// without an exception.
			if (isEnabled != null && isEnabled) {
				if (config.has("name") == false)
					throw new IllegalArgumentException(
							"Parameter 'name' is missing");
				if (config.has("file") == false)
					throw new IllegalArgumentException(
							"Parameter 'file' is missing");
			}
		}
		// These reads run in every mode. A missing "name" or "file" stays null.
		String dashboardName = config.has("name") ? resolve(debug, localConfig, config.getString("name")) : null;
		String file = config.has("file") ? resolve(debug, localConfig, config.getString("file")) : null;
		return new ExportFinalDashboardLayoutAction(commonData, dashboardName, file);
	}

	public ExportFinalDashboardLayoutAction(CommonData commonData, String dashboardName, String file) {
		super(commonData, false);
		this.dashboardName = dashboardName;
		this.file = file;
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
		return result;
	}

	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
		// The dashboard name is appended only when no description is set, so a base label "Step"
		// with dashboardName "Sales" becomes "Step - dashboard Sales".
		return superLabel + (description == null ? " - dashboard " + dashboardName : "");
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig,
			ILocalConfig localConfig, Map<String, Object> globalContext,
			Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

		final String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		// A non-null result ends the run before the start message is printed and before the try
		// block, so no completion message is printed either.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null)
			return disabledCheckResult;
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		final String basePath = localConfig.getResourcesBasePath();
		final String baiBPCRESTEndpointUrl = localConfig.getBAIBPCRESTEndpointUrl();

		try {
			Dashboard dashboard = (Dashboard) internalContext.get("dashboard");
			// The cached dashboard is reused only when its name matches exactly; otherwise a
			// successful lookup replaces the cached entry.
			if (dashboard == null || dashboard.name.equals(dashboardName) == false) {
				dashboard = BAIManagerUtil.getDashboard(debug, rConfig, baiBPCRESTEndpointUrl, dashboardName);
				if (dashboard.hasError()) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to find dashboard '" + dashboardName + "' - Message: '" + dashboard.outputMessage + "'");
					// Both failure paths return FAILUREANDSKIPREMAINING when
					// isSkipSubactionsOnFailure is set, and FAILURE otherwise.
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				if (dashboard.doesExist()) {
					internalContext.put("dashboard", dashboard);
				} else {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Dashboard '" + dashboardName + "' does not exist");
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
			}
			// The cached or looked-up dashboard supplies only its id; details are fetched on every
			// run into the local variable, and the cached entry is left as it was.
			dashboard = BAIManagerUtil.getDashboardDetails(debug, rConfig, baiBPCRESTEndpointUrl, dashboard.id);
			Goals goals = BAIManagerUtil.getGoals(debug, rConfig, baiBPCRESTEndpointUrl, false, null);
			// The goals map keyed by id is passed so the layout output can refer to goals by their
			// ids.
			JSONObject output = dashboard.getDashboardLayouts(goals.goalsById);
			// Path parts are joined with no separator between basePath and the relative base path,
			// so "/res" + "/app" + "/" + "d.json" gives "/res/app/d.json". toString(1) indents the
			// JSON by one space per level.
			FileUtil.writeStringToFile(basePath + parent.getRelativeBasePath() + "/" + file, output.toString(1));
			SysOut.println(indentStr + "Wrote file '" + basePath + parent.getRelativeBasePath() + "/" + file + "' with dashboard layout data to disk");
			if (isFineLoggable)
				debug.log(LogLevel.FINE, CLASSNAME, "run", "Wrote file '" + basePath + parent.getRelativeBasePath() + "/" + file + "' with dashboard layout data to disk");
			return AutomationActionStatus.SUCCESS;
		}
		finally {
			// Runs on success, on both early failure returns and on exceptions, reporting the time
			// elapsed since start.
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}

}
