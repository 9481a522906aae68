/*
 * Deploys one named decision service of a decision project at a given version and reports the
 * outcome as an AutomationActionStatus. createFromJSON reads the sub-action's JSON config, falling
 * back to the parent action for the project name, service name and BAS retry count, and either
 * records validation results or rejects missing required values. run finds the project (from a
 * cache under "project" in internalContext or by a BAS search), skips if already deployed,
 * resolves the project folder path, starts the deployment and polls until it completes. The
 * internalContext cache is shared with other sub-actions run against the same project.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.ads.ADSManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.ads.DecisionService;
import com.ibm.dba.swat.cp4ba.deployment.util.ads.DecisionServices;
import com.ibm.dba.swat.cp4ba.deployment.util.ads.DeploymentStatus;
import com.ibm.dba.swat.cp4ba.deployment.util.ads.DeploymentStatusDetails;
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

/**
 * Sub-action identified as DEPLOYPROJECT; each instance holds the settings it needs to deploy one
 * decision service version, fixed at construction.
 */
public class DeployDecisionsProjectAction extends AbstractActionSubActionBase implements ISubAction {
	public static final String CLASSNAME = DeployDecisionsProjectAction.class.getName();
	
	public static final String IDENTIFIER = "DEPLOYPROJECT";
	
	private static final String DECISIONSPRJDISPLAYNAME = "decisionsPrjDisplayName";
	private static final String DECISIONSSERVICENAME = "decisionServiceName";
	private static final String VERSION = "version";
	private static final String MAXBASQUERYRETRIES = "maxBASQueryRetries";
	private static final String MAXDEPLOYCOMPLETIONPOLLS = "maxDeployCompletionPolls";
	private static final String DELAYBETWEENDEPLOYCOMPLETIONSPOLLS = "delayBetweenDeployCompletionPolls";
	
	/**
	 * Keys that may be set on this sub-action or inherited from the parent action, as
	 * createFromJSON does for the project and service names.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(DECISIONSPRJDISPLAYNAME, DECISIONSSERVICENAME);
	/**
	 * Keys that must come from this sub-action's own config, with no parent fallback.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(VERSION);
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<>();
	private static final Map<String, Optional> OPTIONALCONFIGPARAMSWITHPARENT = new HashMap<>();
	
	static {
		// These defaults, 12 polls and a delay of 5, match the literal fallbacks createFromJSON
		// uses when the keys are absent.
		OPTIONALCONFIGPARAMS.put(MAXDEPLOYCOMPLETIONPOLLS, new Optional(true, "12"));
		OPTIONALCONFIGPARAMS.put(DELAYBETWEENDEPLOYCOMPLETIONSPOLLS, new Optional(true, "5"));
		// Default of 5 matches the fallback applied in createFromJSON when neither config nor
		// parent supplies a value.
		OPTIONALCONFIGPARAMSWITHPARENT.put(MAXBASQUERYRETRIES, new Optional(true, "5"));		
	}
	
	private String decisionsPrjDisplayName;
	private String decisionServiceName;
	private String version;
	/**
	 * Upper bound on status polls after deployment starts; passed unchanged to
	 * waitForDeploymentCompletion.
	 */
	private int maxDeployCompletionPolls;
	private int delayBetweenDeployCompletionPolls;
	/**
	 * Retry limit for the BAS project search in run.
	 */
	private int maxBASQueryRetries;
	
	/**
	 * Builds the sub-action from config; in validation-only mode it never throws for missing
	 * values, while in normal mode an enabled sub-action must have both names and a version.
	 */
	public static DeployDecisionsProjectAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = AbstractActionSubActionBase.getCommonData(debug, parent, localConfig, config);
		
		// A value set in config is passed through resolve, while a value taken from the parent is
		// used as returned, unresolved.
		String decisionsPrjDisplayName = config.has(DECISIONSPRJDISPLAYNAME) ? 
				resolve(debug, localConfig, config.getString(DECISIONSPRJDISPLAYNAME)) : parent.getValue(DECISIONSPRJDISPLAYNAME);
		String decisionServiceName = config.has(DECISIONSSERVICENAME) ? 
				resolve(debug, localConfig, config.getString(DECISIONSSERVICENAME)) : parent.getValue(DECISIONSSERVICENAME);
		// Validation mode only reports into stats; the debug log is passed only when info logging
		// is on for this class.
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, DeployDecisionsProjectAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), 
					stats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, OPTIONALCONFIGPARAMSWITHPARENT, OPTIONALCONFIGPARAMS);
		} else {
			// A null result from isEnabled is treated as disabled, so the required-parameter
			// checks below are skipped for it.
			Boolean isEnabled = AbstractActionSubActionBase.isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled) {
				if (decisionsPrjDisplayName == null) throw new IllegalArgumentException("Parameter '" + DECISIONSPRJDISPLAYNAME + "' is missing and also not specified in parent");
				if (decisionServiceName == null) throw new IllegalArgumentException("Parameter '" + DECISIONSSERVICENAME + "' is missing and also not specified in parent");
				if (!config.has(VERSION)) throw new IllegalArgumentException("Parameter '" + VERSION + "' is missing");
			}
		}
		
		// The version is read here regardless of mode or enabled state; it stays null when missing
		// (validation-only or disabled). Only its value is resolved, and there is no parent fallback.
		String versionTag = config.has(VERSION) ? resolve(debug, localConfig, config.getString(VERSION)) : null;
		
		// Order is config, then parent, then 5; for example, no key in config and none in the
		// parent gives 5 retries.
		Integer maxBASQueryRetries = config.has(MAXBASQUERYRETRIES) ? Integer.valueOf(config.getInt(MAXBASQUERYRETRIES)) : parent.getValueInt(MAXBASQUERYRETRIES);
		if (maxBASQueryRetries == null) maxBASQueryRetries = 5;
		
		// Unlike the BAS retries, these two values have no parent fallback: config or the literal
		// default only.
		int deployCompletionMaxRetries = config.has(MAXDEPLOYCOMPLETIONPOLLS) ? config.getInt(MAXDEPLOYCOMPLETIONPOLLS) : 12;
		int depoyCompletionSleepBetweenRetries = config.has(DELAYBETWEENDEPLOYCOMPLETIONSPOLLS) ? config.getInt(DELAYBETWEENDEPLOYCOMPLETIONSPOLLS) : 5;
		
		return new DeployDecisionsProjectAction(commonData, decisionsPrjDisplayName, decisionServiceName, versionTag, 
				deployCompletionMaxRetries, depoyCompletionSleepBetweenRetries, maxBASQueryRetries);
	}
	
	public DeployDecisionsProjectAction(CommonData commonData, String decisionsPrjDisplayName, String decisionServiceName, 
			String version, int maxDeployCompletionPolls, int delayBetweenDeployCompletionPolls, int maxBASQueryRetries) {
		super(commonData, false);
		this.decisionsPrjDisplayName = decisionsPrjDisplayName;
		this.decisionServiceName = decisionServiceName;
		this.version = version;
		this.maxDeployCompletionPolls = maxDeployCompletionPolls;
		this.delayBetweenDeployCompletionPolls = delayBetweenDeployCompletionPolls;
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
		// Starts from the common fields and adds this sub-action's settings; org.json's put
		// removes a key when its value is null, so a missing version or name is omitted rather
		// than written as null.
		JSONObject result = toJSONCommon();
		result.put(DECISIONSPRJDISPLAYNAME, this.decisionsPrjDisplayName);
		result.put(DECISIONSSERVICENAME, this.decisionServiceName);
		result.put(VERSION, this.version);
		result.put(MAXDEPLOYCOMPLETIONPOLLS, this.maxDeployCompletionPolls);
		result.put(DELAYBETWEENDEPLOYCOMPLETIONSPOLLS, this.delayBetweenDeployCompletionPolls);
		result.put(MAXBASQUERYRETRIES, this.maxBASQueryRetries);
		return result;
	}
	
	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
		// Appends project and version to the base label; a null version prints as "null".
		return superLabel + " - Project=" + this.decisionsPrjDisplayName + ", Version " + this.version;
	}
	
	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		// Computed once so every message helper below checks the same logging level.
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		// A non-null result means the sub-action is disabled; it returns before the start message
		// is printed.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) return disabledCheckResult;
		printStartSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		
		// The BAS endpoint serves the project search, deployment status and details; the ADS
		// designer endpoint serves the service list and the deploy call.
		String basRESTEndpointUrl = localConfig.getBASRESTEndpointUrl();
		String adsRESTEndpointUrl = localConfig.getADSDesignerRESTEndpointUrl();
		
		// Reuse a project already looked up by an earlier sub-action
		ADS_PRJ prj;
		// The project found by the first sub-action is cached under "project" in internalContext,
		// so later sub-actions of the same project skip the BAS search; whatever is stored under
		// that key must be an ADS_PRJ or the cast fails.
		if (internalContext.containsKey("project") && this.decisionsPrjDisplayName.equals(((ADS_PRJ) internalContext.get("project")).displayName)) {
			// Cache hit: reuses the project another sub-action stored, so no BAS query is made.
			prj = (ADS_PRJ) internalContext.get("project");
		} else {
			// A null result after up to maxBASQueryRetries attempts means the project was not
			// found.
			prj = BASManagerFacade.searchForADSProject(log, rConfig, basRESTEndpointUrl, this.decisionsPrjDisplayName, this.maxBASQueryRetries);
			if (prj == null) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to find decision project '" + this.decisionsPrjDisplayName + "'");
				// This return comes before the try block, so printCompleteSubAction is not called
				// on this path.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// Replaces any cached project with a different display name, so the cache holds only
			// the most recently searched project.
			internalContext.put("project", prj);
		}
		
		// Every return and exception inside this block passes through the finally, which prints
		// the completion message with the elapsed time since start.
		try {
			// Checked before any deployment work so that rerunning the script for an already
			// deployed version ends in SKIP instead of deploying again.
			DeploymentStatus deploymentStatus = ADSManagerUtil.getDeploymentStatus(log, rConfig, basRESTEndpointUrl, prj, this.version);
			
			if (deploymentStatus.isDeployed(this.decisionServiceName)) {
				printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deployment of decision project '" + this.decisionsPrjDisplayName + "', decision service '" + this.decisionServiceName + "' and version '" + this.version + "' - Decision project is already deployed");
				return AutomationActionStatus.SKIP;
			}
			
			// Lists the project's decision services from the designer; a failed call is reported
			// with its error message.
			DecisionServices result = ADSManagerUtil.getDecisionServices(log, rConfig, adsRESTEndpointUrl, prj);
			if (result.isFailure()) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to deploy of decision project '" + this.decisionsPrjDisplayName + "', decision service '" + this.decisionServiceName + "', and version '" + this.version + "' - Error: " + result.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// Lookup is by the configured service name; null means the project has no service with
			// that name.
			DecisionService decisionService = result.getDecisionService(this.decisionServiceName);
			if (decisionService == null) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to deploy of decision project '" + this.decisionsPrjDisplayName + "', decision service '" + this.decisionServiceName + "', and version '" + this.version + "' - Decision service not found");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// When isCP4BA2202OrNewer holds, the folder comes from the designer's service entry;
			// otherwise from the deployment status fetched above.
			String projectFolderPath = rConfig.cp4baVersion.isCP4BA2202OrNewer() ? 
					decisionService.designProjectFolder : deploymentStatus.getProjectPath(this.decisionServiceName);
			if (projectFolderPath == null) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to deploy of decision project '" + this.decisionsPrjDisplayName + "', decision service '" + this.decisionServiceName + "', and version '" + this.version + "' - ProjectFolderPath could not be determined");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			// A false return means the deployment could not be started, so no polling is
			// attempted.
			boolean startedDeployment = ADSManagerUtil.deployProject(log, rConfig, adsRESTEndpointUrl, prj, projectFolderPath, this.version);
			if (!startedDeployment) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to initiate deployment of decision project '" + this.decisionsPrjDisplayName + "' and version '" + this.version + "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			// Replaces the earlier status with the one returned after polling up to
			// maxDeployCompletionPolls times, waiting delayBetweenDeployCompletionPolls between
			// polls; with defaults that is 12 polls at a delay of 5.
			deploymentStatus = ADSManagerUtil.waitForDeploymentCompletion(log, rConfig, basRESTEndpointUrl, prj, this.decisionServiceName, this.version, this.maxDeployCompletionPolls, this.delayBetweenDeployCompletionPolls);
			// Only a successful deployment of this service counts; any other final status,
			// including one still pending when polls run out, leads to the failure branch.
			if (deploymentStatus.isSuccessfullyDeployed(this.decisionServiceName)) {
				printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully deployed decision project '" + this.decisionsPrjDisplayName + "' and version '" + this.version + "'");
				return AutomationActionStatus.SUCCESS;
			} else {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to deploy of decision project '" + this.decisionsPrjDisplayName + "' and version '" + this.version + "' - Status '" + deploymentStatus.getDeploymentStatus(decisionServiceName) + "'");
				// Detailed output is fetched only on failure, using the same folder path and
				// version as the deploy call, to log why the deployment did not succeed.
				DeploymentStatusDetails details = ADSManagerUtil.getDeploymentStatusDetails(log, rConfig, basRESTEndpointUrl, prj, projectFolderPath, this.version);
				printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Deployment details: " + details.getDetailedOutput());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
		} finally {
			// Runs for all outcomes inside the try, including SKIP and exceptions, so the
			// completion line and duration are always logged for them.
			printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
