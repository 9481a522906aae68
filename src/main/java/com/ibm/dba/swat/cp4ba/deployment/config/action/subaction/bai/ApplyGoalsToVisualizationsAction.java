/*
 * Builds and runs a sub-action that attaches BAI goals to named visualizations of one dashboard.
 * createFromJSON reads the dashboard name and the configured goal and visualization pairs. run
 * adds the pairs found in the optional layout file, then loads the dashboard and all goals. It
 * fetches the dashboard's details, applies each pair to that in-memory dashboard and writes it
 * back with one updateDashboard call. Any pair that cannot be applied ends the run before the
 * update, so nothing is sent. The updated dashboard is left in the internal context under
 * "dashboard".
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bai;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.bai.BAIManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.bai.Dashboard;
import com.ibm.dba.swat.cp4ba.deployment.util.bai.Goal;
import com.ibm.dba.swat.cp4ba.deployment.util.bai.Goals;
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
 * Shows goals in visualizations of a BAI dashboard. The pairs come from "goalsToVisualizations"
 * and, when "layoutFile" is given, from a layout file as EXPORTFINALDASHBOARDLAYOUT writes it.
 */
public class ApplyGoalsToVisualizationsAction extends AbstractActionSubActionBase implements ISubAction {
	public final static String CLASSNAME = ApplyGoalsToVisualizationsAction.class.getName();
	public final static String IDENTIFIER = "APPLYGOALSTOVISUALIZATIONS";
	private final static List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] { "name" });
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<>();
	static {
		// An absent list gives no configured pairs; the default text only appears in validation
		// output.
		OPTIONALCONFIGPARAMS.put("goalsToVisualizations", new Optional(true, "[]"));
		OPTIONALCONFIGPARAMS.put("layoutFile", new Optional(true, "-not used-"));
	}

	/**
	 * One goal name and the visualization it is shown in, both matched by name at run time.
	 */
	public static class GoalToVisualization {
		public final String goalName;
		public final String visualizationName;

		public GoalToVisualization(String goalName, String visualizationName) {
			this.goalName = goalName;
			this.visualizationName = visualizationName;
		}
	}

	private String dashboardName;
	private List<GoalToVisualization> goalsToVisualizations;
	private String layoutFile;

	public static ApplyGoalsToVisualizationsAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "ApplyGoalsToVisualizationsAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null,
					EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// The name is required only for an enabled sub-action outside validation-only mode.
			if (isEnabled != null && isEnabled && config.has("name") == false) throw new IllegalArgumentException("Parameter 'name' is missing");
		}
		List<GoalToVisualization> pairs = new ArrayList<>();
		JSONArray arr = config.optJSONArray("goalsToVisualizations");
		// Each entry must hold the string keys goal and visualization; a missing key makes
		// getString throw here, when the action is built.
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject pair = arr.getJSONObject(i);
			pairs.add(new GoalToVisualization(resolve(debug, localConfig, pair.getString("goal")), resolve(debug, localConfig, pair.getString("visualization"))));
		}
		return new ApplyGoalsToVisualizationsAction(commonData, config.has("name") ? resolve(debug, localConfig, config.getString("name")) : null, pairs,
				config.has("layoutFile") ? resolve(debug, localConfig, config.getString("layoutFile")) : null);
	}

	public ApplyGoalsToVisualizationsAction(CommonData commonData, String dashboardName, List<GoalToVisualization> goalsToVisualizations, String layoutFile) {
		super(commonData, false);
		this.dashboardName = dashboardName;
		this.goalsToVisualizations = goalsToVisualizations;
		this.layoutFile = layoutFile;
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
		JSONArray arr = new JSONArray();
		for (GoalToVisualization pair : goalsToVisualizations) {
			arr.put(new JSONObject().put("goal", pair.goalName).put("visualization", pair.visualizationName));
		}
		result.put("goalsToVisualizations", arr);
		if (layoutFile != null) result.put("layoutFile", layoutFile);
		return result;
	}

	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		// Appends the dashboard name to the label only when no description is set.
		return super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext) + (description == null ? " - dashboard " + dashboardName : "");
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

		final String baiBPCRESTEndpointUrl = localConfig.getBAIBPCRESTEndpointUrl();
		// The layout path is relative to the parent action's resource folder under the resources
		// base path.
		final String path = localConfig.getResourcesBasePath() + parent.getRelativeBasePath() + "/" + layoutFile;
		try {
			// A copy, so the pairs from the layout file are added to this run's list and not to
			// the configured field.
			List<GoalToVisualization> pairs = new ArrayList<>(goalsToVisualizations);
			if (layoutFile != null) {
				// The layout is read as an object with a visualizations array, each entry having a
				// name and a goals array of names; for example, an entry V with goals [A, B] adds
				// the pairs (A, V) and (B, V).
				JSONArray visualizations = new JSONObject(FileUtil.readFileToString(path)).getJSONArray("visualizations");
				for (int i = 0; i < visualizations.length(); i++) {
					JSONObject visualization = visualizations.getJSONObject(i);
					JSONArray goalNames = visualization.getJSONArray("goals");
					for (int j = 0; j < goalNames.length(); j++) pairs.add(new GoalToVisualization(goalNames.getString(j), visualization.getString("name")));
				}
			}
			Dashboard dashboard = BAIManagerUtil.getDashboard(debug, rConfig, baiBPCRESTEndpointUrl, dashboardName);
			// All goals are loaded once and then looked up by name for each pair.
			Goals goals = BAIManagerUtil.getGoals(debug, rConfig, baiBPCRESTEndpointUrl, false, null);
			// Missing goals are reported with the dashboard's output message as well, since both
			// cases share this branch.
			if (dashboard.hasError() || !dashboard.doesExist() || goals == null) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to find dashboard '" + dashboardName + "' or the goals - Message: '" + dashboard.outputMessage + "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// Only the id of the dashboard found above is used; the detailed dashboard replaces it
			// and is what the pairs are applied to.
			dashboard = BAIManagerUtil.getDashboardDetails(debug, rConfig, baiBPCRESTEndpointUrl, dashboard.id);
			for (GoalToVisualization pair : pairs) {
				Goal goal = goals.goalsByName.get(pair.goalName);
				// A pair fails when its goal name is unknown, when the details came back with an
				// error, or when addGoalToVisualization returns false; the first failing pair
				// stops the run before any update.
				if (goal == null || dashboard.hasError() || !dashboard.addGoalToVisualization(pair.visualizationName, goal.id)) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure applying goal '" + pair.goalName + "' to visualization '" + pair.visualizationName + "' of dashboard '" + dashboardName + "' - Goal or visualization not found");
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
			}
			// All pairs go to the server in one update, and its result replaces the local
			// dashboard so the error check sees the server's answer.
			dashboard = BAIManagerUtil.updateDashboard(debug, rConfig, baiBPCRESTEndpointUrl, dashboard);
			if (dashboard.hasError()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure updating dashboard '" + dashboardName + "' - Message: '" + dashboard.outputMessage + "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// Later sub-actions can take the updated dashboard from the internal context.
			internalContext.put("dashboard", dashboard);
			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully applied " + pairs.size() + " goals to visualizations of dashboard '" + dashboardName + "'");
			return AutomationActionStatus.SUCCESS;
		} catch (IOException e) {
			// An IOException is reported as the layout file being unreadable, giving both its
			// configured name and the full path.
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure applying goals to dashboard '" + dashboardName + "'\nError: File '" + layoutFile + " (Path: " + path + ") could not be read");
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		} finally {
			// Runs after every return inside the try, so the completion message is printed on
			// success and on every failure path.
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
