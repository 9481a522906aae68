/*
 * Builds a sample BAI action with up to six sub-actions chosen by flags and checks that it
 * survives a JSON round trip. getSample creates the BAIAction with a null config. It appends
 * import data, import dashboard, create goal, dashboard visibility, export layout and
 * goal-to-visualization steps in that order, each linked to the parent through CommonData. main
 * enables all six and prints the serialized JSON. It then constructs a new BAIAction from that
 * JSON and prints it too.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.sampledata;

import com.ibm.dba.swat.cp4ba.deployment.config.DeploymentAutomationParamReader;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.BAIAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bai.ApplyGoalsToVisualizationsAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bai.CreateGoalAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bai.ExportFinalDashboardLayoutAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bai.ImportDashboardAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bai.ImportDataAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bai.SetDashboardVisibilityAction;
import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BAIActionSampleConfig {
	
	/**
	 * A false flag simply skips its block, so any subset of steps is valid, and all false returns
	 * the parent with no sub-actions. Every CommonData uses baiAction as parent and the literal
	 * "id".
	 */
	public static BAIAction getSample(boolean importData, boolean importDashboard, boolean createGoal, boolean setDashboardVisibility, boolean exportFinalDashboardLayout, boolean applyGoalsToVisualizations) {
		JSONObject config = null;
		boolean isEnabled = true;
		boolean isSkipSubactionsOnFailure = false;
		String description = "A BAI Action doing something";
		String relativeBasePath = "Business Automation Insights";
		BAIAction baiAction = new BAIAction(config, isEnabled, isSkipSubactionsOnFailure, description, relativeBasePath);
		
		if (importData) {
			String file = "process.json";
			// Both import steps take a display name and a JSON file name, and pass false as their
			// last argument.
			ImportDataAction importDataSubAction =  new ImportDataAction(new AbstractActionSubActionBase.CommonData(baiAction, null, isEnabled, false, "id", "Import Process Data", 0, 0, null, null, false), "Process Data", file, false);
			baiAction.addSubAction(importDataSubAction);
		}
		
		if (importDashboard) {
			String file = "dashboard.json";
			ImportDashboardAction importDashboardSubAction = new ImportDashboardAction(new AbstractActionSubActionBase.CommonData(baiAction, null, isEnabled, false, "id", "Import Dashbboard", 0, 0, null, null, false), "Dashboard name", file, false);
			baiAction.addSubAction(importDashboardSubAction);
		}
		
		if (createGoal) {
			// The goal gets the value High, the color #6929c4 and an empty string argument. Its
			// two times come from separate ZonedDateTime.now() calls, so they can differ slightly
			// and the JSON changes on every run.
			CreateGoalAction createGoalSubAction = new CreateGoalAction(new AbstractActionSubActionBase.CommonData(baiAction, null, isEnabled, false, "id", "Create Goal", 0, 0, null, null, false), "Goal name", "description", "", "High", "#6929c4", 
					ZonedDateTime.now(), ZonedDateTime.now());
			baiAction.addSubAction(createGoalSubAction);
		}
		
		if (setDashboardVisibility) {
			// The visibility, export and apply-goals steps pass the same Dashboard name literal,
			// so they all refer to one dashboard.
			SetDashboardVisibilityAction setDashboardVisibilitySubAction = new SetDashboardVisibilityAction(new AbstractActionSubActionBase.CommonData(baiAction, null, isEnabled, false, "id", "Change Dashboard Visibility", 0, 0, null, null, false), "Dashboard name", false);
			baiAction.addSubAction(setDashboardVisibilitySubAction);
		}
		
		if (exportFinalDashboardLayout) {
			ExportFinalDashboardLayoutAction exportFinalDashboardLayoutAction = new ExportFinalDashboardLayoutAction(new AbstractActionSubActionBase.CommonData(baiAction, null, isEnabled, false, "id", "Export Final Dashboard Layout", 0, 0, null, null, false), "Dashboard name", "file");
			baiAction.addSubAction(exportFinalDashboardLayoutAction);
		}
		
		if (applyGoalsToVisualizations) {
			// Two mappings tie one goal to two visualizations, goalName to visualizationName1 and
			// goalName to visualizationName2. The list goes to the sub-action together with
			// layoutFile.json.
			List<ApplyGoalsToVisualizationsAction.GoalToVisualization> visualizationGoalMapping = new ArrayList<ApplyGoalsToVisualizationsAction.GoalToVisualization>();
			visualizationGoalMapping.add(new ApplyGoalsToVisualizationsAction.GoalToVisualization("goalName", "visualizationName1"));
			visualizationGoalMapping.add(new ApplyGoalsToVisualizationsAction.GoalToVisualization("goalName", "visualizationName2"));
			ApplyGoalsToVisualizationsAction applyGoalsToVisualizationsAction = new ApplyGoalsToVisualizationsAction(new AbstractActionSubActionBase.CommonData(baiAction, null, isEnabled, false, "id", "Apply Goals to Visualization", 0, 0, null, null, false), "Dashboard name", visualizationGoalMapping, "layoutFile.json");
			baiAction.addSubAction(applyGoalsToVisualizationsAction);
		}
		
		return baiAction;
	}
	
	public static void main(String[] args) {
		
		// This setup is needed only for the restore constructor below: an EMEA GEO, a FINEST debug
		// logger, a parameter reader for CP4BA21_0_3 and a fresh stats object.
		GEO geo = GEO.parse("EMEA");
		ILog debug = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
		ILocalConfig localConfig = new DeploymentAutomationParamReader(CP4BAVERSION.CP4BA21_0_3, geo, "", "", "", null, false, false, null);
		AutomationScriptValidationStats stats = new AutomationScriptValidationStats();

		// All six flags are true, so every sub-action type appears in the JSON.
		BAIAction baiAction = getSample(true, true, true, true, true, true);
		
		JSONObject jsonObj = baiAction.toJSONObject();
		
		SysOut.println(jsonObj.toString(1));
		
		// Rebuilds from the JSON just printed; comparing the two outputs checks that serialization
		// and this constructor agree.
		BAIAction restoredBAIAction = new BAIAction(debug, 0, null, localConfig, stats, jsonObj);
		
		SysOut.println(restoredBAIAction);

	}

}
