/*
 * Creates a decisions project unless one with the configured display name already exists.
 * createFromJSON reads the project name from the action's own JSON and the display name from the
 * JSON or the parent action, and checks both when the action is enabled. run searches BAS by
 * display name with retries. If nothing is found, it creates the project through the ADS designer
 * endpoint. Either way, the existing or new project is stored under the internal context key
 * "project", which ConnectProjectToMLProviderAction reads to skip its own search.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.ADS_PRJ;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASManagerFacade;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CreateDecisionsProjectAction extends AbstractActionSubActionBase implements ISubAction {
	public static final String CLASSNAME = CreateDecisionsProjectAction.class.getName();

	public static final String IDENTIFIER = "CREATEPROJECT";

	/**
	 * May come from this action's JSON or from the parent action.
	 */
	private static final List<String>              EXPECTEDCONFIGPARAMSWITHPARENT  = Arrays.asList("decisionsPrjDisplayName");
	/**
	 * Must be in this action's own JSON when the action is enabled.
	 */
	private static final List<String>              EXPECTEDCONFIGPARAMS            = Arrays.asList("name");
	private static final Map<String, Optional>     OPTIONALCONFIGPARAMSWITHPARENT  = new HashMap<String, Optional>(); 
	
	static {
		OPTIONALCONFIGPARAMSWITHPARENT.put("maxBASQueryRetries", new Optional(true, "5"));
	}

	/**
	 * In validation-only mode, problems go through validateConfig instead of being thrown. For an
	 * enabled action, a missing display name or name throws IllegalArgumentException. A disabled
	 * action is still built with null in any absent fields.
	 */
	public static CreateDecisionsProjectAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		String decisionsPrjDisplayName = config.has("decisionsPrjDisplayName") ? resolve(debug, localConfig, config.getString("decisionsPrjDisplayName")) : parent.getValue("decisionsPrjDisplayName");
		
		if(localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "CreateDecisionsProjectAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, OPTIONALCONFIGPARAMSWITHPARENT, null);
		}
		else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null result from isEnabled is treated like false, so no parameter is checked.
			if (isEnabled != null && isEnabled.booleanValue()) {
				if (decisionsPrjDisplayName == null) {
					throw new IllegalArgumentException("Parameter 'decisionsPrjDisplayName' is missing and no value available from parent action");
				}
				if (!config.has("name")) {
					throw new IllegalArgumentException("Parameter 'name' is missing");
				}
			}
		}
		
		String name = config.has("name") ? resolve(debug, localConfig, config.getString("name")) : null;
		// Own config first, then parent, then 5; this integer is not passed through resolve.
		Integer maxBASQueryRetries = config.has("maxBASQueryRetries") ? Integer.valueOf(config.getInt("maxBASQueryRetries")) : parent.getValueInt("maxBASQueryRetries");
		if (maxBASQueryRetries == null) {
			maxBASQueryRetries = 5;
		}
		
		return new CreateDecisionsProjectAction(commonData, name, decisionsPrjDisplayName, maxBASQueryRetries);
	}
	
	private String name;
	private String decisionsPrjDisplayName;
	private int maxBASQueryRetries;

	/**
	 * The parameter order is name first, then display name, and createFromJSON passes its
	 * arguments in that same order; swapping them would create the project with the wrong names.
	 */
	public CreateDecisionsProjectAction(CommonData commonData, String name, String displayName, int maxBASQueryRetries) {
		super(commonData, false);
		this.name = name;
		this.decisionsPrjDisplayName = displayName;
		this.maxBASQueryRetries = maxBASQueryRetries;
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
		result.put("decisionsPrjDisplayName", decisionsPrjDisplayName);
		result.put("maxBASQueryRetries", maxBASQueryRetries);
		return result;
	}
	
	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		final long start = System.currentTimeMillis();

		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		try {
			final String basRESTEndpointUrl = localConfig.getBASRESTEndpointUrl();
			final String adsRESTEndpointUrl = localConfig.getADSDesignerRESTEndpointUrl();
			
			// Searches by display name rather than by name, retrying up to maxBASQueryRetries
			// times.
			ADS_PRJ adsPrj = BASManagerFacade.searchForADSProject(debug, rConfig, basRESTEndpointUrl, decisionsPrjDisplayName, maxBASQueryRetries);
			if (adsPrj != null) {
				printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping creation of decision project '" + decisionsPrjDisplayName + "' - Decision project already exists");
				// The existing project is cached even on SKIP, so downstream sub-actions still
				// find it under "project".
				internalContext.put("project", adsPrj);
				return AutomationActionStatus.SKIP;
			}
			
			// Creation goes to the ADS designer endpoint with the "decisionsRepo" repository and
			// project type "decision". The result is cast to ADS_PRJ.
			ADS_PRJ project = (ADS_PRJ)BASManagerFacade.createProject(debug, rConfig, adsRESTEndpointUrl, "decisionsRepo", name, decisionsPrjDisplayName, null, "decision", false, false);
			// A null project or one whose isSuccess is false counts as failure. The error text is
			// appended to the message only when a project object came back.
			if (project != null && project.isSuccess()) {
				printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully created decision project '" + decisionsPrjDisplayName + "'");
				internalContext.put("project", project);
				return AutomationActionStatus.SUCCESS;
			}
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to create decision project '" + decisionsPrjDisplayName + "'" + (project != null ? " - Error: " + project.getError() : ""));
			// With isSkipSubactionsOnFailure set, FAILUREANDSKIPREMAINING tells the caller to skip
			// the remaining sub-actions.
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}
		finally {
			// Because the endpoint lookups and the search are inside the try block, every path
			// after printStartSubAction prints the completion message with its duration.
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
