/*
 * Workflow variant of the generic BAS delete-project sub-action. createFromJSON limits the targets
 * to workflow process apps, templates and toolkits. run delegates to the inherited run, passing
 * true. Before a project is deleted, performCustomPreDeletionStep looks up the connection
 * definition for the design object store and commits pending project changes if required.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.AbstractDeleteProjectAction;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASType;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.bas.BAS_PROJECT_TYPE;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.ConnectionDefinitions;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.WorkflowManagerUtil;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WFDeleteProjectAction extends AbstractDeleteProjectAction {

	public static final String CLASSNAME = WFDeleteProjectAction.class.getName();
	
	/**
	 * Used only when hasProjectAll is true: deleting by type requires both projectName and
	 * projectType.
	 */
	protected static final List<String> EXPECTEDCONFIGPARAMS_ALL_TYPE = Arrays
			.asList(new String[] { "projectName", "projectType" });

	/**
	 * config and hasOneProjectAttribute are ignored; only hasProjectAll chooses between the
	 * type-based and the general list of required keys.
	 */
	public static Validation getValidation(JSONObject config, boolean hasOneProjectAttribute, boolean hasProjectAll) {
		return new Validation(null, null, (hasProjectAll ? EXPECTEDCONFIGPARAMS_ALL_TYPE : EXPECTEDCONFIGPARAMS_GENERAL), OPTIONALCONFIGPARAMS_GENERAL);
	}
	
	public static AbstractDeleteProjectAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats,
			JSONObject config) {
		// Restricts the project types this sub-action accepts to WF_PA, WF_TEMPLATE and WF_TK.
		return createFromJSON(WFDeleteProjectAction.class, debug, indent, localConfig, parent, stats, config, WFDeleteProjectAction.class.getSimpleName(), 
				Arrays.asList(BAS_PROJECT_TYPE.WF_PA, BAS_PROJECT_TYPE.WF_TEMPLATE, BAS_PROJECT_TYPE.WF_TK),
				null);
	}

	public WFDeleteProjectAction(AbstractActionSubActionBase.CommonData commonData,
			Integer maxBASQueryRetries, Integer maxPublishCompletionPolls, Integer delayBetweenPublishCompletionPolls,
			String projectName, String projectAcronym, String projectType, List<String> excludeProjectNames, List<String> excludeProjectAcronyms, 
			boolean unpublishAutomationServices, boolean deleteReferencingProjects) {
		// The parameter between unpublishAutomationServices and deleteReferencingProjects has no
		// constructor argument and is always false for this class.
		super(commonData, maxBASQueryRetries, maxPublishCompletionPolls, delayBetweenPublishCompletionPolls, projectName, projectAcronym, projectType, excludeProjectNames, excludeProjectAcronyms, 
				unpublishAutomationServices, false, deleteReferencingProjects);
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		return run(debug, indent, this.getClass(), rConfig, localConfig, globalContext, internalContext, true);
	}

	@Override
	protected AutomationActionStatus performCustomPreDeletionStep(ILog debug, boolean isFineLoggable, int indent, String indentStr, long start,
		String subactionName, RetrievalConfig rConfig, ILocalConfig localConfig, BASType basProject, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		
		String bawRESTEndpointUrl = localConfig.getBAWAuthoringRESTEndpointUrl();
		// The design object store name comes from the global parameter $BAW_DOS$.
		String dosName = localConfig.getGlobalParam("$BAW_DOS$");
		ConnectionDefinitions connectionDefinitions =
				WorkflowManagerUtil.getConnectionDefinitions(debug, rConfig, bawRESTEndpointUrl, dosName);
		// The checks run in this order because each later one dereferences the earlier result. Any
		// of the three cases ends with a failure status before any commit is attempted.
		if (connectionDefinitions == null || connectionDefinitions.hasNoConnections() || connectionDefinitions.getFirstConnection().connectionDefinitionName == null) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", 
					System.currentTimeMillis()-start, 
					"Could not retrieve ConnectionDefinitionName for design object store '" + dosName + "'");
			return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}
		// Only the first connection definition is used. The commit is flagged as a process-app
		// commit only for WF_PA projects; templates and toolkits pass false.
		ConnectionDefinitions.ConnectionDefinition connectionDefinition = connectionDefinitions.getFirstConnection();
		// commit pending changes of the project if required
		return commitIfRequired(debug, isFineLoggable, CLASSNAME, indent, indentStr, start, rConfig, basProject.getDisplayName(), basProject.getAcronym(), 
				basProject.getType() == BAS_PROJECT_TYPE.WF_PA, bawRESTEndpointUrl, dosName, connectionDefinition);
	}

}
