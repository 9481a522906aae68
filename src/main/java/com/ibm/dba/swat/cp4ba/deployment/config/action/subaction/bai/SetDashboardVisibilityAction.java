/*
 * Sets the visible flag of a named BAI dashboard. run looks the dashboard up by name to get its
 * id, then loads its full details, which hold the current "visible" value. If that value already
 * matches, it returns SKIP. Otherwise it changes the loaded dashboard and sends it back through
 * updateDashboard. A missing dashboard, or an error from the details or update call, returns a
 * failure status.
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
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Makes a BAI dashboard visible to all users or hides it.
 */
public class SetDashboardVisibilityAction extends AbstractActionSubActionBase implements ISubAction {
	public final static String CLASSNAME = SetDashboardVisibilityAction.class.getName();
	public final static String IDENTIFIER = "SETDASHBOARDVISIBILITY";
	/**
	 * Both keys are required; no optional keys are passed to validateConfig.
	 */
	private final static List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] { "name", "visible" });

	private String dashboardName;
	private boolean isVisible;

	public static SetDashboardVisibilityAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "SetDashboardVisibilityAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null,
					EXPECTEDCONFIGPARAMS, null, null);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled) {
				if (config.has("name") == false) throw new IllegalArgumentException("Parameter 'name' is missing");
				if (config.has("visible") == false) throw new IllegalArgumentException("Parameter 'visible' is missing");
			}
		}
		// optBoolean("visible") gives false when the key is absent or not a boolean, so a disabled
		// sub-action without it ends up with isVisible false.
		return new SetDashboardVisibilityAction(commonData, config.has("name") ? resolve(debug, localConfig, config.getString("name")) : null, config.optBoolean("visible"));
	}

	public SetDashboardVisibilityAction(CommonData commonData, String dashboardName, boolean isVisible) {
		super(commonData, false);
		this.dashboardName = dashboardName;
		this.isVisible = isVisible;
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
		result.put("visible", isVisible);
		return result;
	}

	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		// The dashboard name is appended only when no description is set on the base class.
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
		try {
			// The lookup by name only supplies the id; the visibility state comes from the details
			// call that follows.
			Dashboard dashboard = BAIManagerUtil.getDashboard(debug, rConfig, baiBPCRESTEndpointUrl, dashboardName);
			// Unlike the goal sub-action, a dashboard that is not found is a failure, not a skip.
			if (dashboard.hasError() || !dashboard.doesExist()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to find dashboard '" + dashboardName + "' - Message: '" + dashboard.outputMessage + "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			dashboard = BAIManagerUtil.getDashboardDetails(debug, rConfig, baiBPCRESTEndpointUrl, dashboard.id);
			// An absent "visible" counts as hidden. For example, details without the key and
			// isVisible false give SKIP. If the details call fails, this check is bypassed and the
			// failure is reported below.
			if (!dashboard.hasError() && dashboard.getJSON().optBoolean("visible", false) == isVisible) {
				printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping visibility change of dashboard '" + dashboardName + "' - Dashboard is already " + (isVisible ? "visible" : "hidden"));
				return AutomationActionStatus.SKIP;
			}
			// The update is sent only when the details were loaded; otherwise the details error
			// falls through to the failure branch.
			if (!dashboard.hasError()) {
				dashboard.setVisible(isVisible);
				dashboard = BAIManagerUtil.updateDashboard(debug, rConfig, baiBPCRESTEndpointUrl, dashboard);
			}
			// This one branch covers a failed details call and a failed update; outputMessage
			// comes from whichever call ran last.
			if (dashboard.hasError()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure changing visibility of dashboard '" + dashboardName + "' - Message: '" + dashboard.outputMessage + "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully made dashboard '" + dashboardName + "' " + (isVisible ? "visible" : "hidden"));
			return AutomationActionStatus.SUCCESS;
		} finally {
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
