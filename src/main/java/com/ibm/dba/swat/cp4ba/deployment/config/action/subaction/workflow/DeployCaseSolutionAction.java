/*
 * Builds the deploy-case-solution sub action from its JSON config and runs it against the workflow
 * authoring REST endpoint. createFromJSON either only validates the config, or checks that the
 * solution name is present when the entry is enabled, and then hands resolved values to the
 * constructor; toJSON writes them back under the same keys. run finds the design object store,
 * takes the first connection definition and its target object store, optionally upgrades the
 * solution, hands the commit decision to commitIfRequired, and then deploys with the configured
 * poll count and delay. Each failing step logs a message and returns one shared failure status,
 * and after the start message every return path ends in the completion message.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.CaseSolutionDeploymentStatus;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.CaseSolutionInfo;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.CaseSolutionUpgradeStatus;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.ConnectionDefinitions;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.WorkflowManagerUtil;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Deploys the case part of a workflow solution from its design object store (DOS) to the target
 * object store of the first connection definition (project area). The solution may first be
 * upgraded and its pending changes committed. Deployment completion is polled.
 */
public class DeployCaseSolutionAction extends AbstractWFSubAction implements ISubAction {
	public final static String CLASSNAME = DeployCaseSolutionAction.class.getName();
	public final static String IDENTIFIER = "DEPLOYCASESOLUTION";
	private final static String DOSNAME = "dosName";
	private final static String SOLUTIONNAME = "solutionName";
	private final static String SOLUTIONACRONYM = "solutionAcronym";
	private final static String MAXCOMPLETIONPOLLS = "maxCompletionPolls";
	private final static String DELAYBETWEENPOLLS = "delayBetweenCompletionPolls";
	private final static String UPGRADESOLUTION = "upgradeSolution";
	private final static String COMMITSOLUTION = "commitSolution";
	/**
	 * Handed to validateConfig as the only required key; the map below gives it the optional keys
	 * with their defaults.
	 */
	private final static List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(SOLUTIONNAME);
	private final static Map<String, AbstractActionSubActionBase.Optional> OPTIONALCONFIGPARAMS = new HashMap<String, AbstractActionSubActionBase.Optional>();

	static {
		// These defaults are what validation is given, while createFromJSON applies its own: 20
		// and 5 for the poll settings, false for both flags, and null for the store name and
		// acronym. So a config without dosName leads run to ask the server for the store.
		OPTIONALCONFIGPARAMS.put(DOSNAME, new Optional(true, "$BAW_DOS$"));
		OPTIONALCONFIGPARAMS.put(SOLUTIONACRONYM, new Optional(true, "-not used-"));
		OPTIONALCONFIGPARAMS.put(MAXCOMPLETIONPOLLS, new Optional(true, "20"));
		OPTIONALCONFIGPARAMS.put(DELAYBETWEENPOLLS, new Optional(true, "5"));
		OPTIONALCONFIGPARAMS.put(UPGRADESOLUTION, new Optional(true, "false"));
		OPTIONALCONFIGPARAMS.put(COMMITSOLUTION, new Optional(true, "false"));
	}

	/**
	 * Both poll values are passed unchanged to WorkflowManagerUtil.deployCaseSolution, which
	 * decides how they bound the wait.
	 */
	private int maxCompletionPolls;
	private int delayBetweenCompletionPolls;
	/**
	 * Null means run looks the design object store up through WorkflowManagerUtil.getDOSName.
	 */
	private String dosName;
	private String solutionName;
	/**
	 * May be null; together with the name it picks the solution when upgrading and is passed on to
	 * commitIfRequired.
	 */
	private String solutionAcronym;
	/**
	 * When set, the upgrade runs before the commit and the deployment, and a failed upgrade stops
	 * the run.
	 */
	private boolean upgradeSolution;
	private boolean commitSolution;

	/**
	 * In validation-only mode the config is checked and counted in stats, and this method makes no
	 * check of its own. Otherwise a missing solutionName throws only for an enabled entry, so a
	 * disabled entry may omit it. In both modes an object is built, with solutionName null when
	 * the key is absent.
	 */
	public static DeployCaseSolutionAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		AbstractActionSubActionBase.CommonData commonData = getCommonData(debug, parent, localConfig, config);
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, DeployCaseSolutionAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config,
					null, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if ((isEnabled != null) && isEnabled.booleanValue()) {
				// Example message: "Parameter 'solutionName' is missing for 'Deploy claims'" when
				// the common data has that description.
				if (!config.has(SOLUTIONNAME)) throw new IllegalArgumentException("Parameter '" + SOLUTIONNAME + "' is missing" + (commonData.description != null ? " for '" + commonData.description + "'" : ""));
			}
		}
		// getInt and getBoolean throw a JSONException when a present value cannot be read as that
		// type. String values go through resolve with the local config before they are stored.
		return new DeployCaseSolutionAction(commonData,
				config.has(MAXCOMPLETIONPOLLS) ? config.getInt(MAXCOMPLETIONPOLLS) : 20,
				config.has(DELAYBETWEENPOLLS) ? config.getInt(DELAYBETWEENPOLLS) : 5,
				config.has(DOSNAME) ? resolve(debug, localConfig, config.getString(DOSNAME)) : null,
				config.has(SOLUTIONNAME) ? resolve(debug, localConfig, config.getString(SOLUTIONNAME)) : null,
				config.has(SOLUTIONACRONYM) ? resolve(debug, localConfig, config.getString(SOLUTIONACRONYM)) : null,
				config.has(UPGRADESOLUTION) && config.getBoolean(UPGRADESOLUTION),
				config.has(COMMITSOLUTION) && config.getBoolean(COMMITSOLUTION));
	}

	public DeployCaseSolutionAction(AbstractActionSubActionBase.CommonData commonData, int maxCompletionPolls, int delayBetweenCompletionPolls,
			String dosName, String solutionName, String solutionAcronym, boolean upgradeSolution, boolean commitSolution) {
		super(commonData, false);
		this.maxCompletionPolls = maxCompletionPolls;
		this.delayBetweenCompletionPolls = delayBetweenCompletionPolls;
		this.dosName = dosName;
		this.solutionName = solutionName;
		this.solutionAcronym = solutionAcronym;
		this.upgradeSolution = upgradeSolution;
		this.commitSolution = commitSolution;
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
		// The store name and acronym are written only when set, but the poll settings and flags
		// are always written, so a round trip fills in their defaults.
		JSONObject result = toJSONCommon();
		if (this.dosName != null) result.put(DOSNAME, this.dosName);
		// In org.json a put with a null value removes the key, so a null solution name leaves the
		// key out instead of writing null.
		result.put(SOLUTIONNAME, this.solutionName);
		if (this.solutionAcronym != null) result.put(SOLUTIONACRONYM, this.solutionAcronym);
		result.put(MAXCOMPLETIONPOLLS, this.maxCompletionPolls);
		result.put(DELAYBETWEENPOLLS, this.delayBetweenCompletionPolls);
		result.put(UPGRADESOLUTION, this.upgradeSolution);
		result.put(COMMITSOLUTION, this.commitSolution);
		return result;
	}

	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		// A non-null status is returned at once, before the start message and outside the try, so
		// no completion message is printed for it.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}
		printStartSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		// Chosen once so that every failure below returns the same status; FAILUREANDSKIPREMAINING
		// is used when this sub action is set to skip the remaining ones after a failure.
		AutomationActionStatus failure = this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		String bawRESTEndpointUrl = localConfig.getBAWAuthoringRESTEndpointUrl();
		try {
			// Without a configured name the design object store is the one the case builder reports
			String dos = this.dosName != null ? this.dosName : WorkflowManagerUtil.getDOSName(log, rConfig, bawRESTEndpointUrl);
			// Connection definitions are read for the chosen store; only the first one is used
			// from here on.
			ConnectionDefinitions connectionDefinitions = WorkflowManagerUtil.getConnectionDefinitions(log, rConfig, bawRESTEndpointUrl, dos);
			// dos can still be null when the server reported no store. That case, an empty
			// listing, or a first connection without a name all leave nothing to deploy to.
			if (dos == null || connectionDefinitions.hasNoConnections() || connectionDefinitions.getFirstConnection().connectionDefinitionName == null) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Could not retrieve connection definition for design object store '" + dos + "' - " + connectionDefinitions);
				return failure;
			}
			// The listing gives only the name; the details call fills in the target object store
			// (tos) that the deployment writes to.
			ConnectionDefinitions.ConnectionDefinition connectionDefinition = WorkflowManagerUtil.getConnectionDefinitionDetails(log, rConfig, bawRESTEndpointUrl, dos,
					connectionDefinitions.getFirstConnection());
			if (connectionDefinition.tos == null) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Could not retrieve target object store - " + connectionDefinition);
				return failure;
			}
			// The upgrade needs the solution's info from the design store; getSolution matches it
			// by name and acronym, and a null result stops the run before anything is changed.
			if (this.upgradeSolution) {
				CaseSolutionInfo solutionInfo = WorkflowManagerUtil.getCaseSolutionsInfo(log, rConfig, bawRESTEndpointUrl, connectionDefinition, dos, this.solutionName)
						.getSolution(this.solutionName, this.solutionAcronym);
				if (solutionInfo == null) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Case solution '" + this.solutionName + "' not found in design object store '" + dos + "'");
					return failure;
				}
				CaseSolutionUpgradeStatus upgradeStatus = WorkflowManagerUtil.upgradeCaseSolution(log, rConfig, bawRESTEndpointUrl, connectionDefinition, solutionInfo);
				if (upgradeStatus.isFailure()) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure upgrading case solution '" + this.solutionName + "' - " + upgradeStatus);
					return failure;
				}
			}
			// Any status other than SUCCESS is returned as it is, and the deployment does not
			// start.
			AutomationActionStatus commitResult = commitIfRequired(log, isFineLoggable, CLASSNAME, indent, indentStr, start, rConfig, this.solutionName, this.solutionAcronym,
					this.commitSolution, bawRESTEndpointUrl, dos, connectionDefinition);
			if (commitResult != AutomationActionStatus.SUCCESS)
				return commitResult;

			// Timed separately from start, so the success message reports only the deployment and
			// not the lookups, upgrade and commit.
			long startDeploy = System.currentTimeMillis();
			// The poll settings go to deployCaseSolution, which waits for completion; only its
			// success flag decides the outcome here.
			CaseSolutionDeploymentStatus deploymentStatus = WorkflowManagerUtil.deployCaseSolution(log, rConfig, bawRESTEndpointUrl, connectionDefinition, connectionDefinition.tos,
					this.solutionName, this.maxCompletionPolls, this.delayBetweenCompletionPolls);
			if (!deploymentStatus.success) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure deploying case solution '" + this.solutionName + "' to target object store '" + connectionDefinition.tos + "' - " + deploymentStatus);
				return failure;
			}
			printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully deployed case solution '" + this.solutionName + "' to target object store '"
					+ connectionDefinition.tos + "' - Took '" + DateUtil.convertMillisToString(System.currentTimeMillis() - startDeploy, true) + "'");
			return AutomationActionStatus.SUCCESS;
		} finally {
			// Runs on every return and on any exception after the start message. It gets the start
			// time taken before the disabled check.
			printCompleteSubAction(log, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
