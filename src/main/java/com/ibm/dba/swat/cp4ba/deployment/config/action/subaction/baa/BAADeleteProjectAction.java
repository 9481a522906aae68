/*
 * Deletes BAA projects by specializing the shared delete-project sub-action. createFromJSON
 * delegates to the inherited factory, limiting it to the BAA application, template and toolkit
 * project types. getValidation picks the expected parameters for either a single project or all
 * projects. The constructor and run forward everything to the superclass, adding fixed flag
 * values.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.baa;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.AbstractDeleteProjectAction;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.bas.BAS_PROJECT_TYPE;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BAADeleteProjectAction extends AbstractDeleteProjectAction {
	public static final String CLASSNAME = BAADeleteProjectAction.class.getName();

	/**
	 * When every project is targeted, both projectName and projectType are required.
	 */
	protected static final List<String> EXPECTEDCONFIGPARAMS_ALL_TYPE = Arrays.asList("projectName", "projectType");		
	
	/**
	 * The choice of expected parameters depends only on hasProjectAll; both leading Validation
	 * arguments are passed as null.
	 */
	public static Validation getValidation(final JSONObject config, boolean hasOneProjectAttribute, boolean hasProjectAll) {
		return new Validation(null, null, (hasProjectAll ? EXPECTEDCONFIGPARAMS_ALL_TYPE : EXPECTEDCONFIGPARAMS_GENERAL), OPTIONALCONFIGPARAMS_GENERAL);
	}

	public static AbstractDeleteProjectAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		// Supplies the concrete class, its simple name and the three BAA project types the
		// inherited factory works with.
		return createFromJSON(BAADeleteProjectAction.class, debug, indent, localConfig, parent, stats, config, 
				BAADeleteProjectAction.class.getSimpleName(), Arrays.asList(BAS_PROJECT_TYPE.BAA_APP, BAS_PROJECT_TYPE.BAA_TEMPLATE, BAS_PROJECT_TYPE.BAA_TK), null);
	}
	
	public BAADeleteProjectAction(AbstractActionSubActionBase.CommonData commonData, Integer maxBASQueryRetries, Integer maxPublishCompletionPolls, Integer delayBetweenPublishCompletionPolls, 
			String projectName, String projectAcronym, String projectType, List<String> excludeProjectNames, List<String> excludeProjectAcronyms, 
			boolean unpublishAutomationServices, boolean deleteReferencingProjects) {
		// Same order as the parameters received, with a fixed false inserted between
		// unpublishAutomationServices and deleteReferencingProjects.
		super(commonData, maxBASQueryRetries, maxPublishCompletionPolls, delayBetweenPublishCompletionPolls, 
				projectName, projectAcronym, projectType, excludeProjectNames, excludeProjectAcronyms, unpublishAutomationServices, false, deleteReferencingProjects);
	}
	
	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		// Passing this.getClass() lets the inherited run log and report under the concrete class;
		// the final true is fixed for this type.
		return run(debug, indent, this.getClass(), rConfig, localConfig, globalContext, internalContext, true);
	}

}
