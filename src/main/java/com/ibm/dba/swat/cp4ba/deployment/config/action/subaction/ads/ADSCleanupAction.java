/*
 * Implements the CLEANUPADS sub-action, which cleans up decision projects in up to three steps
 * chosen by the adsCleanupActions list: undeploying decision services, deleting Git organizations
 * or repositories, and deleting the projects through the inherited project-deletion run. run
 * executes these steps in the fixed order undeploy, Git, project. It returns at once on FAILURE or
 * FAILUREANDSKIPREMAINING and otherwise merges the step statuses into one result. When
 * handleAllProjects resolves to true, it first installs a helper workflow solution from a TWX
 * file, calls that solution's REST service with the admin principal, and removes the solution and
 * any network policy it created afterwards. During project deletion, the pre- and post-deletion
 * hooks pass each project's connected Git repository through internalContext, so the repository
 * can be removed after the project.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.AbstractDeleteProjectAction;
import com.ibm.dba.swat.cp4ba.deployment.util.ads.ADSManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.ads.DecisionServices;
import com.ibm.dba.swat.cp4ba.deployment.util.ads.DeletedStorageArtifact;
import com.ibm.dba.swat.cp4ba.deployment.util.ads.DeployedDecisions;
import com.ibm.dba.swat.cp4ba.deployment.util.ads.DeploymentStatus;
import com.ibm.dba.swat.cp4ba.deployment.util.ads.DeploymentStatusDetails;
import com.ibm.dba.swat.cp4ba.deployment.util.ads.Versions;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.ADS_PRJ;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASManagerFacade;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASType;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.DeleteProjectResult;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.WF_PA;
import com.ibm.dba.swat.cp4ba.tools.enums.AUTHTARGET;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.exceptions.GatewayTimeoutException;
import com.ibm.dba.swat.cp4ba.tools.git.GitManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.git.OrgInfo;
import com.ibm.dba.swat.cp4ba.tools.git.RepoInfo;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secret;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.bas.BAS_PROJECT_TYPE;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.AsyncStatus;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.TWXFileHandler;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.WorkflowManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.WorkflowRESTAPIBase;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.ReplacementVarResolver;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;
import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class ADSCleanupAction extends AbstractDeleteProjectAction {
	/**
	 * Used as the logger category for every isFineLoggable check and log call in this file,
	 * including those in the static nested executor, which has no instance to ask for its class.
	 */
	public static final String CLASSNAME = ADSCleanupAction.class.getName();
	public static final String IDENTIFIER = "CLEANUPADS";

	private static final String TWXFILE = "ADSCleanupHelper.twx";
	/**
	 * The %s is filled with the acronym of the installed helper solution. The resulting path is
	 * appended to the workflow authoring REST endpoint URL in executeAutomationService.
	 */
	private static final String ADSCLEANUPHELPERSERVICE_INVOKE = "/automationservices/rest/%s/adsCleanupService/invoke";

	private static final String HANDLEALLPROJECTS = "handleAllProjects";

	/**
	 * Raw configured value, kept unresolved so replacement variables are evaluated only when run
	 * executes. It is null when the key is absent from the JSON config, and run treats null as
	 * false.
	 */
	private String handleAllProjects;

	/**
	 * Builds the action through the generic factory with BAS_PROJECT_TYPE.ADS, which fills all the
	 * inherited settings. It then copies the optional handleAllProjects string, which the generic
	 * factory does not read. toJSON writes the same key back, so a config survives a round trip.
	 */
	public static AbstractDeleteProjectAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		ADSCleanupAction cleanupAction = (ADSCleanupAction) createFromJSON(ADSCleanupAction.class, debug, indent, localConfig, parent, stats, config, ADSCleanupAction.class.getSimpleName(), null, BAS_PROJECT_TYPE.ADS);
		cleanupAction.handleAllProjects   = config.has(HANDLEALLPROJECTS) ? config.getString(HANDLEALLPROJECTS) : null;

		return cleanupAction;
	}

	/**
	 * Hands every setting unchanged to AbstractDeleteProjectAction. handleAllProjects is not a
	 * parameter here, so an instance built this way keeps it null and run never performs the
	 * permission step.
	 */
	public ADSCleanupAction(AbstractActionSubActionBase.CommonData commonData, Integer maxBASQueryRetries, Integer maxPublishCompletionPolls, Integer delayBetweenPublishCompletionPolls, String projectName, String projectAcronym, String projectType, List<String> excludeProjectNames, List<String> excludeProjectAcronyms, boolean unpublishAutomationServices, boolean undeployDecisionService, boolean deleteReferencingProjects, List<ADSCLEANUPTYPE> adsCleanupTypes, GITDELETIONTYPE gitDeletionType, String gitServerUrl, String gitUserName, String gitApiKey, String gitOrgName, String gitRepoName, String adsDecisionServiceName, String adsVersion, Integer maxUndeployCompletionPolls, Integer delayBetweenUndeployCompletionPolls) {
		super(commonData, maxBASQueryRetries, maxPublishCompletionPolls, delayBetweenPublishCompletionPolls, projectName, projectAcronym, projectType, excludeProjectNames, excludeProjectAcronyms, unpublishAutomationServices, undeployDecisionService, deleteReferencingProjects, adsCleanupTypes, gitDeletionType, gitServerUrl, gitUserName, gitApiKey, gitOrgName, gitRepoName, adsDecisionServiceName, adsVersion, maxUndeployCompletionPolls, delayBetweenUndeployCompletionPolls);
	}

	/**
	 * Derives which config keys are required and which are optional from the parsed
	 * adsCleanupActions list. For example, the list [GIT] with gitDeletionType "REPO" yields the
	 * expected keys adsCleanupActions, gitDeletionType and gitRepoName, and no optional keys.
	 * PROJECT and UNDEPLOY each add projectName and the general optional parameters, but only once
	 * between them.
	 */
	public static Validation getValidation(JSONObject config, boolean hasOneProjectAttribute, boolean hasProjectAll) {
		// Without the list, the cleanup types cannot be parsed. The method then returns a
		// Validation with null types and null Git deletion type, and its expected list names both
		// projectName and adsCleanupActions.
		if (!config.has("adsCleanupActions")) {
			List<String> expectedConfigParams = new ArrayList<>();
			expectedConfigParams.add("projectName");
			expectedConfigParams.add("adsCleanupActions");
			Map<String, Optional> optionalConfigParams = new HashMap<>();

			return new Validation(null, null, expectedConfigParams, optionalConfigParams);
		}

		List<ADSCLEANUPTYPE> adsCleanupActions = ADSCLEANUPTYPE.parse(config.getJSONArray("adsCleanupActions"));

		GITDELETIONTYPE gitDeletionType = null;

		List<String> expectedConfigParams = new ArrayList<>();
		expectedConfigParams.add("adsCleanupActions");

		Map<String, Optional> optionalConfigParams = new HashMap<>();

		// Project deletion needs a project to match, so projectName becomes required and the
		// shared optional parameters of the base class are merged in.
		if (adsCleanupActions.contains(ADSCLEANUPTYPE.PROJECT)) {
			expectedConfigParams.add("projectName");
			optionalConfigParams.putAll(OPTIONALCONFIGPARAMS_GENERAL);
		}
		if (adsCleanupActions.contains(ADSCLEANUPTYPE.GIT)) {
			expectedConfigParams.add("gitDeletionType");
			// When gitDeletionType is missing, the method returns early with the parameters
			// collected so far. Any UNDEPLOY-specific keys are therefore not added in that case.
			if (!config.has("gitDeletionType"))
				return new Validation(adsCleanupActions, null, expectedConfigParams, optionalConfigParams);

			gitDeletionType = GITDELETIONTYPE.parse(config.getString("gitDeletionType"), false);
			// ORG and ORGWITHREPOS need the organization name, while REPO and ORGANDREPO need the
			// repository name. Any other parsed value adds no further required key.
			if (gitDeletionType == GITDELETIONTYPE.ORG || gitDeletionType == GITDELETIONTYPE.ORGWITHREPOS) {
				expectedConfigParams.add("gitOrgName");
			} else if (gitDeletionType == GITDELETIONTYPE.REPO || gitDeletionType == GITDELETIONTYPE.ORGANDREPO) {
				expectedConfigParams.add("gitRepoName");
			}
		}

		if (adsCleanupActions.contains(ADSCLEANUPTYPE.UNDEPLOY)) {
			// This guard avoids adding projectName and the general optional parameters twice when
			// PROJECT was already handled above.
			if (!adsCleanupActions.contains(ADSCLEANUPTYPE.PROJECT)) {
				expectedConfigParams.add("projectName");
				optionalConfigParams.putAll(OPTIONALCONFIGPARAMS_GENERAL);
			}

			expectedConfigParams.add("decisionServiceName");
			expectedConfigParams.add("version");
			// These defaults of 5 polls and 12 between polls match the fallbacks that undeploy
			// applies when the fields are null.
			optionalConfigParams.put("maxUndeployCompletionPolls",         new Optional(true, "5"));
			optionalConfigParams.put("delayBetweenUndeployCompletionPolls", new Optional(true, "12"));
		}
		return new Validation(adsCleanupActions, gitDeletionType, expectedConfigParams, optionalConfigParams);
	}

	@Override
	public JSONObject toJSON() {
		// Starts from the base-class serialization and adds handleAllProjects only when it was
		// configured, so an absent key stays absent.
		JSONObject result = super.toJSON();

		if (this.handleAllProjects != null)
			result.put(HANDLEALLPROJECTS, this.handleAllProjects);

		return result;
	}

	// ***************************************************************************************

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		// Runs the enabled cleanup steps in order: optional permission grant, undeploy, Git
		// deletion, then project deletion. result keeps the merged status. For example, UNDEPLOY
		// giving SUCCESS followed by GIT giving SKIP leaves SUCCESS, because a later status
		// replaces an earlier non-null one only when it is SUCCESS.
		AutomationActionStatus result = null;

		//***********************************************
		// Set up logging and check skip flag
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();

		// A non-null status means the sub-action is disabled. That status is returned before the
		// start message is printed and before the try block, so no completion message is printed
		// either.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null)
			return disabledCheckResult;

		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		try {
			boolean handleAllProjects = false;
			if (this.handleAllProjects != null) {
				// The stored string may hold replacement variables. It is resolved against the
				// global context first and then evaluated by resolveBooleanLogic into the flag.
				String handleAllProjectsResolved = resolve(debug, localConfig, globalContext, null, false, this.handleAllProjects);
				handleAllProjects = resolveBooleanLogic(debug, handleAllProjectsResolved);
			}

			// The permission step runs only when handleAllProjects is true and a step that works
			// on projects is requested. Git-only cleanups never install the helper solution.
			if (handleAllProjects && (adsCleanupActions.contains(ADSCLEANUPTYPE.UNDEPLOY) || adsCleanupActions.contains(ADSCLEANUPTYPE.PROJECT))) {
				result = addPermissionsForAdminToAllProjects(debug, indent, isFineLoggable, indentStr, rConfig, localConfig, globalContext, internalContext);
				if (result == AutomationActionStatus.FAILUREANDSKIPREMAINING || result == AutomationActionStatus.FAILURE)
					return result;
			}

			if (adsCleanupActions.contains(ADSCLEANUPTYPE.UNDEPLOY)) {
				// Passing null as the project makes undeploy choose projects from projectName,
				// which may be "*" for all projects.
				result = undeploy(debug, isFineLoggable, indentStr, localConfig, rConfig, null);
				if (result == AutomationActionStatus.FAILUREANDSKIPREMAINING || result == AutomationActionStatus.FAILURE)
					return result;
			}

			if (adsCleanupActions.contains(ADSCLEANUPTYPE.GIT)) {
				AutomationActionStatus localResult = deleteGitInfo(debug, isFineLoggable, indent, indentStr, localConfig, rConfig);

				if (localResult == AutomationActionStatus.FAILUREANDSKIPREMAINING || localResult == AutomationActionStatus.FAILURE)
					return localResult;
				// A null result means no earlier step set a status, so the Git status is taken as
				// is. Otherwise only SUCCESS replaces it. For example, an earlier SKIP followed by
				// a Git SUCCESS becomes SUCCESS.
				if (result == null || localResult == AutomationActionStatus.SUCCESS)
					result = localResult;
			}

			// Without PROJECT, the merged status of the earlier steps is returned. It can be null
			// when neither UNDEPLOY nor GIT is in the list either.
			if (!adsCleanupActions.contains(ADSCLEANUPTYPE.PROJECT))
				return result;

			// Delegates the actual project deletion to the inherited run overload. The returned
			// status is merged with the same rule as the Git step.
			AutomationActionStatus localResult = run(debug, indent, this.getClass(), rConfig, localConfig, globalContext, internalContext, false);
			if (localResult == AutomationActionStatus.FAILUREANDSKIPREMAINING || localResult == AutomationActionStatus.FAILURE)
				return localResult;
			else if (result == null || localResult == AutomationActionStatus.SUCCESS)
				result = localResult;

			return result;
		} finally {
			// Placed in finally so the completion message and elapsed time are logged on every
			// return path, including early failures and thrown exceptions.
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}

	//*****************************************************************************************
	// REST service helper classes
	//*****************************************************************************************

	private static class Result {
		/**
		 * Holds the raw response text when the service reply had no jsonResponse field. When it is
		 * set, toString prints only this text.
		 */
		private String simpleMsg;

		/**
		 * Boxed so toString can print "-undefined-". Both constructors assign it, however, so
		 * isFailure never unboxes null.
		 */
		private Boolean success;
		private Boolean skipped;
		private String  errorMessage;
		/**
		 * -1 means the reply carried no count, and toString leaves the Count line out in that
		 * case.
		 */
		private int     count;

		private List<JSONObject> debugMsgs  = new ArrayList<>();
		private List<JSONObject> resultMsgs = new ArrayList<>();

		/**
		 * Builds a failed result that carries only an error message. success is false, so
		 * isFailure is true for callers.
		 */
		public Result(String errorMessage) {
			success      = false;
			skipped      = false;
			count        = -1;

			this.errorMessage = errorMessage;
		}

		/**
		 * The service reply wraps its real payload as a string under jsonResponse. In the branch
		 * without it, count keeps the int default of 0, but toString returns simpleMsg before
		 * count is consulted.
		 */
		public Result(JSONObject result) {
			if (!result.has("jsonResponse")) {
				// No JSON response available, keep the raw content as message
				success = false;
				skipped = false;

				simpleMsg = result.toString();
				return;
			}

			// The payload is a JSON document encoded as a string, so it is parsed a second time.
			// Missing success or skipped flags default to false, and a missing count defaults to
			// -1.
			JSONObject resultJSON = new JSONObject(result.getString("jsonResponse"));

			success = resultJSON.has("success") ? resultJSON.getBoolean("success") : false;
			skipped = resultJSON.has("skipped") ? resultJSON.getBoolean("skipped") : false;
			count   = resultJSON.has("count")   ? resultJSON.getInt("count")       : -1;

			// A missing message array is treated as empty: size becomes 0 and the loop adds
			// nothing.
			JSONArray resultMsgsArr = resultJSON.has("resultMsgs") ? resultJSON.getJSONArray("resultMsgs") : null;
			int size = resultMsgsArr != null ? resultMsgsArr.length() : 0;
			for (int i = 0 ; i < size ; ++i )
				this.resultMsgs.add(resultMsgsArr.getJSONObject(i));

			JSONArray debugMsgsArr = resultJSON.has("debugMsgs") ? resultJSON.getJSONArray("debugMsgs") : null;
			size = debugMsgsArr != null ? debugMsgsArr.length() : 0;
			for (int i = 0 ; i < size ; ++i )
				this.debugMsgs.add(debugMsgsArr.getJSONObject(i));
		}

		public Boolean isSuccess() {
			return success;
		}

		public Boolean isFailure() {
			return !success;
		}

		public Boolean isSkipped() {
			return skipped;
		}

		public int getCount() {
			return count;
		}

		public List<JSONObject> getDebugMsgs() {
			return debugMsgs;
		}

		public List<JSONObject> getResultMsgs() {
			return resultMsgs;
		}

		@Override
		public String toString() {
			return toString(0);
		}

		public String toString(int indent) {
			return toString(indent, true);
		}

		/**
		 * Renders the result with indent levels, placing message entries one level deeper. With
		 * printDebug false the debug section is omitted. For example, success true, skipped false,
		 * count -1 and no messages gives Success, Skipped and "Result messages:" followed by
		 * "-None-", with no Count line.
		 */
		public String toString(int indent, boolean printDebug) {
			String indentStr  = getIndent(indent);
			if (simpleMsg != null)
				return indentStr + simpleMsg;

			String indentStr2 = getIndent(indent + 1);

			StringBuilder sb = new StringBuilder();
			sb.append(indentStr).append("Success: ").append((success != null ? success : "-undefined-")).append("\n");
			// An error result prints only its Success and error lines. Its skipped flag and
			// message lists are not shown.
			if (errorMessage != null) {
				sb.append(indentStr).append("error: ").append(errorMessage).append("\n");
			} else {
				sb.append(indentStr).append("Skipped: ").append((skipped != null ? skipped : "-undefined-")).append("\n");

				if (count != -1)
					sb.append(indentStr).append("Count: ").append(count).append("\n");

				sb.append(indentStr).append("Result messages:\n");
				if (resultMsgs.size() != 0) {
					for (int i = 0 ; i < resultMsgs.size() ; ++i ) {
						sb.append(indentStr2).append(resultMsgs.get(i).toString()).append("\n");
					}
				} else {
					sb.append(indentStr2).append("-None-\n");
				}

				if (printDebug) {
					sb.append("\n").append(indentStr).append("Debug messages:\n");
					if (debugMsgs.size() != 0) {
						for (int i = 0 ; i < debugMsgs.size() ; ++i ) {
							sb.append(indentStr2).append(debugMsgs.get(i).toString()).append("\n");
						}
					} else {
						sb.append(indentStr2).append("-None-\n");
					}
				}
			}
			return sb.toString();
		}
	}

	/**
	 * Extends WorkflowRESTAPIBase so that the static executeRESTPostRequest helper is reachable
	 * from this static context. It keeps no state of its own.
	 */
	private static class AutomationServiceExecutor extends WorkflowRESTAPIBase {
		/**
		 * Posts principal, principalType, permissions, simulateOnly and debugFlag as JSON to the
		 * helper solution's invoke URL. A 200 reply with a JSON body becomes a parsed Result, and
		 * a 504 reply throws GatewayTimeoutException. Any other reply becomes an error Result that
		 * carries the status code, reason phrase and body.
		 */
		private static Result executeAutomationService(ILog log, int indent, RetrievalConfig rConfig, String bawRESTEndpointUrl, String paAcronym, String principal, String principalType, String permissions, boolean simulateOnly, boolean debug) {
			boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
			long start = System.currentTimeMillis();
			if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "executeAutomationService", "> Entering");

			try {
				JSONObject inputData = new JSONObject();
				inputData.put("principal", principal);
				inputData.put("principalType", principalType);
				inputData.put("permissions", permissions);
				inputData.put("simulateOnly", simulateOnly);
				inputData.put("debugFlag", debug);


				String url = bawRESTEndpointUrl + String.format(ADSCLEANUPHELPERSERVICE_INVOKE, paAcronym);
				HttpEntity httpEntity = new StringEntity(inputData.toString(), ContentType.APPLICATION_JSON);

				HTTPResponseWrapper response = executeRESTPostRequest(log, rConfig, url, null, AUTHTARGET.AUTOMATIONSERVICE, "Give user permission on projects", null, httpEntity);
				// Both conditions are needed. A 200 reply that is not JSON falls through to the
				// error Result instead of failing in the JSON parsing of Result.
				if (response.getResponseCode() == 200 && response.isJSON()) {
					// service call was completed
					JSONObject respObj = response.getAsJSONObject();
					if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "executeAutomationService", "REST service response:\n" + respObj.toString(1));

					return new Result(respObj);
				} else if (response.getResponseCode() == 504) {
					if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "executeAutomationService", "REST service response - status code 504 - Timeout throwing GatewayTimeoutException");
					throw new GatewayTimeoutException(response);
				}

				return new Result("Unable to handle call to ADSCleanupHelperService - Response: " + response.getResponseCode() + " - " + response.getReasonPhrase() +
				                  "\n" + response.getAsString());

			} catch (Exception e) {
				// Unchecked exceptions, including those thrown in the try block, pass through
				// unchanged. Checked ones are wrapped in a RuntimeException, so callers only ever
				// see unchecked exceptions.
				if (e instanceof RuntimeException) throw e;
				throw new RuntimeException("Error executing ADSCleanupHelperService GET request " + e, e);
			} finally {
				if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "executeAutomationService", System.currentTimeMillis()-start, "< Exiting");
			}
		}
	}

	//*****************************************************************************************
	// Helper methods
	//*****************************************************************************************

	private AutomationActionStatus addPermissionsForAdminToAllProjects(ILog log, int indent, boolean isFineLoggable, String indentStr, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		// Reads the database connection URI from the ibm-dba-ads-mongo-secret secret and installs
		// the helper solution from ADSCleanupHelper.twx when it is not present. It then calls the
		// solution's service with the resolved admin principal and "admin" permissions. The
		// finally block deletes a network policy created here and deletes the helper project
		// whenever it is known to exist, including when it was already installed before this call.
		EnvironmentInformation envInfo = (EnvironmentInformation) localConfig.getGlobalParamObj("OCPEnv");
		Secret secret = envInfo.getSecret(envInfo.getCP4BANamespace(), "ibm-dba-ads-mongo-secret");
		if (secret == null) {
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure giving admin user access to all ADS projects - Secret 'ibm-dba-ads-mongo-secret' not found");
			// A missing secret or key fails before anything is created, so the finally block below
			// has nothing to undo.
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}

		String mongoConnectionURL = secret.getData("mongoUri");
		if (mongoConnectionURL == null) {
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure giving admin user access to all ADS projects - Secret 'ibm-dba-ads-mongo-secret' does not contain key 'mongoUri'");
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}

		String bawRESTEndpointUrl = localConfig.getBAWAuthoringRESTEndpointUrl();
		String basePath = localConfig.getResourcesBasePath();

		boolean wfSolutionExists = false;
		boolean networkPolicyAdded = false;

		String paName     = null;
		String paSnapshot = null;
		String paAcronym  = null;

		AsyncStatus installStatus = null;

		try {
			//***********************************************************
			// Create networkpolicy to allow Workflow pod to talk to MongoDB
			String principal = ReplacementVarResolver.resolve(log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, localConfig, globalContext, internalContext, false, "$$(cp4baAdminUsr)$$");

			// Project name, acronym and snapshot are read from the unpatched TWX before
			// installation. The existence check, the service URL and the later project deletion
			// all depend on them.
			TWXFileHandler.ProjectInfo projectInfo = TWXFileHandler.extractProjectInfo(log, basePath + parent.getRelativeBasePath(), TWXFILE, null);
			paName     = projectInfo.projectName;
			paAcronym  = projectInfo.projectAcronym;
			paSnapshot = projectInfo.snapshotAcronym;

			String csrfToken = WorkflowManagerUtil.getCsrfToken(log, rConfig, bawRESTEndpointUrl);

			// When the same solution and snapshot already exist, installation and policy creation
			// are skipped. wfSolutionExists is already true, so the finally block still deletes
			// that project afterwards.
			wfSolutionExists = WorkflowManagerUtil.checkPAExistence(log, rConfig, bawRESTEndpointUrl, paAcronym, paSnapshot, csrfToken);

			if (!wfSolutionExists) {
				// A policy is created only when none exists yet and the deployment is either not
				// an Apollo deployment or a Cloud Pak deployer deployment. The policy file name is
				// built from the resource path plus the short label of the CP4BA version.
				if (!envInfo.hasADSBAWtoMongoNetworkPolicy() && (!envInfo.isApolloDeployment() || envInfo.isCloudPakDeployerDeployment())) {
					try {
						String networkPolicyDefinition = FileUtil.readFileToString(basePath + "/" + parent.getRelativeBasePath() + "/" + "ADSMongoDB_NetworkPolicy" + localConfig.getCP4BAVersion().getLabelShort() + ".json");
						String resolvedNetworkPolicyDefinition = ReplacementVarResolver.resolve(log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, localConfig, null, null, true, networkPolicyDefinition);

						envInfo.createADSBAWtoMongoNetworkPolicy(resolvedNetworkPolicyDefinition);
						// Set only after creation succeeds. The finally block therefore deletes
						// only a policy that this call created, never one that already existed.
						networkPolicyAdded = true;
						printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully created network policy for Workflow to connect to ADS Mongo");
					} catch (Exception e) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Error creating network policy for Workflow to connect to ADS Mongo - Error: '" + e + "\n" + Util.getStacktrace(e));
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
				} else {
					printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping creation of network policy for Workflow to connect to ADS Mongo DB as it already exists");
				}

				//***********************************************************
				// Patch TWX file
				Map<String, String> envVars = new HashMap<>();
				// These values are injected into the TWX copy by generatePatchedTWX. The helper
				// solution thus receives the database connection and the default principal without
				// extra service input.
				envVars.put("MONGOCONNECTION", mongoConnectionURL);
				envVars.put("DEFAULTPRINCIPAL", principal);
				envVars.put("DEFAULTPRINCIPLETYPE", "user");

				String patchedTwxFile = TWXFileHandler.generatePatchedTWX(log, GEO.DEFAULT, basePath + parent.getRelativeBasePath(), TWXFILE, envVars, null);
				printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully patched TWX file '" + patchedTwxFile + "'");

				//***********************************************************
				// Deploy service to BAW
				paName     = projectInfo.projectName;
				paAcronym  = projectInfo.projectAcronym;
				paSnapshot = projectInfo.snapshotAcronym;

				long startLoad = System.currentTimeMillis();
				printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Starting to read TWX file from disk - '" + patchedTwxFile + "'");
				byte[] content = null;
				try {
					content = FileUtil.readFileIntoByteArray(patchedTwxFile);
				} catch (FileNotFoundException e) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
					                "Error installing TWX '" + patchedTwxFile + "'\nError: File '"+patchedTwxFile+"' not found");
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Completed to read TWX file from disk - '" + patchedTwxFile + "' - Took '" + DateUtil.convertMillisToString(System.currentTimeMillis()-startLoad, true) + "'");

				long startDeployment = System.currentTimeMillis();
				printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Starting to install TWX file - TWX '" + patchedTwxFile + "', Acronym '" + paAcronym + "', Snapshot '" + paSnapshot + "'");
				// Installs the patched copy rather than the original TWX. A failed install returns
				// a failure status, and the finally block does not delete a project in that case
				// because wfSolutionExists is still false.
				installStatus = WorkflowManagerUtil.installTWX(log, rConfig, bawRESTEndpointUrl, csrfToken, patchedTwxFile, content, 24, 5L);
				if (!installStatus.isSuccessful()) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", System.currentTimeMillis()-startDeployment, "Failure to install '" + patchedTwxFile + "', Acronym '" + paAcronym + "', Snapshot '" + paSnapshot + "', Message '" + installStatus.getMessage() + "' - Took '" + DateUtil.convertMillisToString(System.currentTimeMillis()-startDeployment, true) + "'");
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}

				printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", System.currentTimeMillis()-startDeployment, "Successfully installed '" + patchedTwxFile + "', Acronym '" + paAcronym + "', Snapshot '" + paSnapshot + "' - Took '" + DateUtil.convertMillisToString(System.currentTimeMillis()-startDeployment, true) + "'");

				// Marks the solution as present so that the finally block removes it even if the
				// following service call fails.
				wfSolutionExists = true;
			} else {
				printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping installation of solution '" + TWXFILE + "' and snapshot '" + paSnapshot + "' - Same solution and snapshot is already installed");
			}

			//***********************************************************
			// Invoke ADSCleanup Helper service
			// execute automation service to add permission to user on all projects
			String principalType = "User";
			String permissions = "admin";
			boolean simulateOnly = false;
			boolean debug = isFineLoggable;

			Result output = AutomationServiceExecutor.executeAutomationService(log, indent, rConfig, bawRESTEndpointUrl, paAcronym, principal, principalType, permissions, simulateOnly, debug);
			// A reply without jsonResponse, an error reply and a reply with success false all
			// count as failure here.
			if (output.isFailure()) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure during invocation of ADSCleanupHelper service - Output:\n" + output.toString(indent));
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			// Fine logging shows the output without debug messages. The full output including
			// debug messages is logged only when finest logging is enabled.
			printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Output from invoking ADSCleanupHelper service:\n" + output.toString(indent+1, false));
			if (log.isFinestLoggable(CLASSNAME))
				log.logFinest(CLASSNAME, "run", "Output from invoking ADSCleanupHelper service:\n" + output.toString(indent+1, true));

			printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully completed execution ADSCleanupHelper service");
			// A skipped flag in the service reply is reported as SUCCESSCONSIDERSKIPPED, so
			// callers can tell it apart from plain SUCCESS.
			return output.isSkipped() ? AutomationActionStatus.SUCCESSCONSIDERSKIPPED : AutomationActionStatus.SUCCESS;
		} finally {
			// The network policy is removed before the helper project is deleted. Errors thrown
			// while deleting the policy are not caught here.
			if (networkPolicyAdded) {
				envInfo.deleteADSBAWtoMongoNetworkPolicy();

				printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully deleted network policy for Workflow to connect to ADS Mongo DB");
			}
			if (wfSolutionExists) {
				// Errors while deleting the helper project are only logged. They never change the
				// status already returned by the try block.
				try {
					String basRESTEndpointUrl = localConfig.getBASRESTEndpointUrl();
					WF_PA basProject = BASManagerFacade.searchForWFPA(log, rConfig, basRESTEndpointUrl, paName, paAcronym, 5);

					long startDelete = System.currentTimeMillis();
					DeleteProjectResult deleteProjectResult = BASManagerFacade.deleteProject(log, rConfig, basRESTEndpointUrl, basProject.getRepoId(), basProject.getId(), basProject.getType().shortName);
					long endDelete = System.currentTimeMillis();

					if (deleteProjectResult.successful)
						printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully deleted " + basProject.getType().label + " '" + basProject.getDisplayName() + "' (" + basProject.getAcronym()  + ") - Took '" + DateUtil.convertMillisToString(endDelete - startDelete, true) + "'");
					else
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure deleting " + basProject.getType().label + " '" + basProject.getDisplayName() + "' (" + basProject.getAcronym() + ")" + "\n" +  deleteProjectResult.toString());
				} catch (Exception e) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to deleting '" + paName + "' - Error: " + e + "\n" + Util.getStacktrace(e));
				}
			}
		}
	}

	/**
	 * Undeploys decision services for one explicit project, for all ADS projects when projectName
	 * is "*", or for the project named projectName. For each project it resolves the versions, and
	 * for each version it resolves the decision services, polls until each undeployment completes,
	 * and optionally cleans the runtime. It returns SKIP when nothing was undeployed and SUCCESS
	 * otherwise, and returns early on failures.
	 */
	private AutomationActionStatus undeploy(ILog log, boolean isFineLoggable, String indentStr, ILocalConfig localConfig, RetrievalConfig rConfig, ADS_PRJ adsProject) {
		String basRESTEndpointUrl = localConfig.getBASRESTEndpointUrl();
		String adsRESTEndpointUrl = localConfig.getADSDesignerRESTEndpointUrl();

		//********************************************************************
		// Search for project
		int localMaxBASQueryRetries = (maxBASQueryRetries != null ? maxBASQueryRetries : 5);

		List<BASType> adsProjects = null;
		if (adsProject != null) {
			adsProjects = new ArrayList<>();
			adsProjects.add(adsProject);
		} else if ("*".equals(this.projectName)) {
			// With "*", every ADS project except those listed in excludeProjectNames is processed.
			// An empty search result returns SKIP before any version lookup.
			adsProjects = BASManagerFacade.searchForAllBASProjects(log, rConfig, basRESTEndpointUrl, BAS_PROJECT_TYPE.ADS, true, this.excludeProjectNames, null, localMaxBASQueryRetries);
			if (adsProjects.isEmpty()) {
				printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping undeployment of all existing decision projects - No projects found");
				return AutomationActionStatus.SKIP;
			}
		} else {
			ADS_PRJ prj = BASManagerFacade.searchForADSProject(log, rConfig, basRESTEndpointUrl, projectName, localMaxBASQueryRetries);
			if (prj == null) {
				printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping undeployment of decision project '" + projectName + "' and version '" + adsDecisionServiceVersion + "' - Project was not found");
				return AutomationActionStatus.SKIP;
			} else {
				adsProjects = new ArrayList<>();
				adsProjects.add(prj);
			}
		}

		// Becomes false as soon as one decision service is undeployed. Projects and versions that
		// are skipped therefore leave the overall status at SKIP.
		boolean allSkipped = true;
		for (BASType basPrj : adsProjects) {
			ADS_PRJ prj = (ADS_PRJ) basPrj;

			//********************************************************************
			// Retrieve versions
			Versions versions = ADSManagerUtil.getVersions(log, rConfig, adsRESTEndpointUrl, prj);
			// A null Versions object and an unsuccessful lookup both fail the whole undeployment
			// immediately, and the remaining projects are not processed.
			if (versions == null || !versions.success) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure undeploying decision project '" + projectName + "' and version '" + adsDecisionServiceVersion + "' - Versions could not be determined" + (versions != null ? " Error: " + versions.errorMessage : ""));
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			List<String> adsProjectVersions = null;
			// "*" selects every version tag of the project. A named version that the project lacks
			// only skips this project, and the loop moves on to the next one.
			if ("*".equals(adsDecisionServiceVersion)) {
				adsProjectVersions = versions.getVersionTagNames();
			} else if (!versions.hasVersion(adsDecisionServiceVersion)) {
				printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping undeployment of decision project '" + prj.displayName + "' and version '" + adsDecisionServiceVersion + "' - Version '" + adsDecisionServiceVersion + "' does not exist");
				continue;
			} else {
				adsProjectVersions = new ArrayList<>();
				adsProjectVersions.add(adsDecisionServiceVersion);
			}

			for (String version : adsProjectVersions) {
				//********************************************************************
				// Check if project is deployed
				DeploymentStatus deploymentStatus = ADSManagerUtil.getDeploymentStatus(log, rConfig, basRESTEndpointUrl, prj, version);
				if (deploymentStatus == null) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure undeploying decision project '" + prj.displayName + "' and version '" + version + "' - Error determining deployment status");
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}

				AutomationActionStatus result = null;

				// Runtime cleanup is considered only for CP4BA 21.0.3. requiresUndeployFromRuntime
				// starts false for each version.
				boolean generalADSRuntimeUndeployment = rConfig.cp4baVersion.isCP4BA2103();
				boolean requiresUndeployFromRuntime = false;

				//********************************************************************
				// Undeploy project
				List<String> decisionServicesNames = null;

				// "*" undeploys every decision service of the project; any other value is treated
				// as a single service name.
				if("*".equals(this.adsDecisionServiceName)) {
					// Undeploy all decision services for project
					DecisionServices decisionServices = ADSManagerUtil.getDecisionServices(log, rConfig, adsRESTEndpointUrl, prj);

					decisionServicesNames = decisionServices.getDecisionServicesNames();
				} else {
					// Undeploy only the specified decision service
					decisionServicesNames = new ArrayList<>();
					decisionServicesNames.add(this.adsDecisionServiceName);
				}

				// Null poll settings fall back to 5 polls with a delay value of 12, matching the
				// optional defaults declared in getValidation.
				int localMaxUndeployCompletionPolls         = maxUndeployCompletionPolls         != null ? maxUndeployCompletionPolls         :  5;
				int localDelayBetweenUndeployCompletionPolls = delayBetweenUndeployCompletionPolls != null ? delayBetweenUndeployCompletionPolls : 12;

				for(String decisionServiceName : decisionServicesNames) {

					// A service that is not deployed is skipped. The flag is then set to
					// generalADSRuntimeUndeployment, so after the loop requiresUndeployFromRuntime
					// is true exactly when the version is 21.0.3 and at least one service was
					// skipped.
					if (!deploymentStatus.isDeployed(decisionServiceName)) {
						printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping undeployment - Decision project '" + prj.displayName + "' and version '" + version + "' is not deployed");

						if (!generalADSRuntimeUndeployment)
							requiresUndeployFromRuntime = false;
						else
							requiresUndeployFromRuntime = true;

						continue;
					}

					// From 22.0.2 onwards, the undeploy call takes the design project folder.
					// Older versions take the project path instead.
					String projectFolderPath = rConfig.cp4baVersion.isCP4BA2202OrNewer() ? deploymentStatus.getDesignProjectFolder(decisionServiceName) : deploymentStatus.getProjectPath(decisionServiceName);

					// **********************************************************************************************************************
					// Undeploy the project
					boolean startedUndeployment = ADSManagerUtil.undeployProject(log, rConfig, adsRESTEndpointUrl, prj, projectFolderPath, version);
					if (!startedUndeployment) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to initiate undeployment of decision project '" + prj.displayName + "' and version '" + version + "'");
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}

					// The status returned by the wait replaces deploymentStatus. Services later in
					// the loop and the runtime cleanup below read this newer status.
					deploymentStatus = ADSManagerUtil.waitForUndeploymentCompletion(log, rConfig, basRESTEndpointUrl, prj, decisionServiceName, version, localMaxUndeployCompletionPolls, localDelayBetweenUndeployCompletionPolls);
					if (!deploymentStatus.isSuccessfullyUndeployed(decisionServiceName)) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to undeploy of decision project '" + prj.displayName + "' and version '" + adsDecisionServiceVersion + "' - Status '" + deploymentStatus.getDeploymentStatus(adsDecisionServiceName) + "'");
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}

					printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully undeployed decision project '" + prj.displayName + "' and version '" + version + "'");
					allSkipped = false;
					result = AutomationActionStatus.SUCCESS;
				}

				// **********************************************************************************************************************
				// Clean up the ADS runtime if required
				if(requiresUndeployFromRuntime) {
					printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Starting check ADS runtime if manual undeployment is required (only for CP4BA 21.0.3)");

					String projectFolderPath = rConfig.cp4baVersion.isCP4BA2202OrNewer() ? deploymentStatus.getDesignProjectFolder(adsDecisionServiceName) : deploymentStatus.getProjectPath(adsDecisionServiceName);

					DeploymentStatusDetails deploymentStatusDetails = null;
					if(deploymentStatus.isDeployed(adsDecisionServiceName)) {
						deploymentStatusDetails = ADSManagerUtil.getDeploymentStatusDetails(log, rConfig, basRESTEndpointUrl, prj, projectFolderPath, adsDecisionServiceVersion);
					}
					else {
						deploymentStatusDetails = ADSManagerUtil.getUndeploymentStatusDetails(log, rConfig, basRESTEndpointUrl, prj, projectFolderPath, adsDecisionServiceVersion);
					}
					DeployedDecisions deployedDecisions = ADSManagerUtil.getDeployedDecisionServicesOnRuntime(log, rConfig, adsRESTEndpointUrl, projectFolderPath);
					if (!deployedDecisions.successful) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to determine decision services deployed to runtime - Error:" + deployedDecisions.getError());
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}

					// An exact match on the decision service id from the status details is
					// preferred. Otherwise a name is searched by the id's start and ending, and
					// null means nothing was found.
					String deployedDecisionName = deployedDecisions.hasDecisionServiceWithName(deploymentStatusDetails.decisionServiceId)
												? deploymentStatusDetails.decisionServiceId
												: deployedDecisions.getDecisionServiceWithName(deploymentStatusDetails.getDecisionServiceIdStart(prj, adsDecisionServiceName, deploymentStatus), deploymentStatusDetails.getDecisionServiceIdEnding());
					// Returning here ends the whole undeploy call, so any remaining versions and
					// projects are not processed.
					if (deployedDecisionName==null) {
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of metadata and archive on runtime server - Deployed decision service not found");
						if (result == AutomationActionStatus.SKIP)
							return AutomationActionStatus.SKIP;
						else
							return AutomationActionStatus.SUCCESS;
					}

					// Delete from runtime ADS services
					DeletedStorageArtifact deletedMetadata = ADSManagerUtil.deleteDeployedDecisionServicesMetadataOnRuntime(log, rConfig, basRESTEndpointUrl, null, deployedDecisionName);
					// A metadata entry that is not found counts as already removed. Only other
					// outcomes fail the step, and then the archive is not attempted.
					if (deletedMetadata.deleted())
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully deleted metadata for decisionService '" + deployedDecisionName + "' from runtime server");
					else if (deletedMetadata.notFound())
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of metadata for decisionService '" + deployedDecisionName + "' from runtime server - Metadata not found");
					else {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to delete metadata for decisionService '" + deployedDecisionName + "' from runtime server - Error:" + deletedMetadata.getError());
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}

					DeletedStorageArtifact deletedArchive = ADSManagerUtil.deleteDeployedDecisionServicesArchiveOnRuntime(log, rConfig, basRESTEndpointUrl, null, deployedDecisionName);
					if (deletedArchive.deleted())
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully deleted archive for decisionService '" + deployedDecisionName + "' from runtime server");
					else if (deletedArchive.notFound())
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of archive for decisionService '" + deployedDecisionName + "' from runtime server - Archive not found");
					else {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to delete archive for decisionService '" + deployedDecisionName + "' from runtime server - Error:" + deletedArchive.getError());
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
				}
			}
		}

		// SKIP means no decision service was undeployed in any project or version. This also
		// covers runs where every version was missing or every service was not deployed.
		if (allSkipped)
			return AutomationActionStatus.SKIP;

		return AutomationActionStatus.SUCCESS;
	}

	/**
	 * Deletes the Git organization and/or repository named by gitOrgName and gitRepoName according
	 * to gitDeletionType. It returns SKIP when the organization or repository does not exist, a
	 * failure status when a deletion reports an error, and SUCCESS otherwise.
	 */
	private AutomationActionStatus deleteGitInfo(ILog debug, boolean isFineLoggable, int indent, String indentStr, ILocalConfig localConfig, RetrievalConfig rConfig) {
		boolean useGitea;
		// The local Git server is used only when none of gitServerUrl, gitUserName and gitApiKey
		// is configured and localConfig reports it as available. Setting any one of the three
		// selects the configured server instead.
		if (this.gitServerUrl == null && this.gitUserName == null && this.gitApiKey == null)
			useGitea = localConfig.isLocalGiteaAvailable();
		else
			useGitea = false;

		String localGitServerUrl;
		String localGitUserName;
		String localGitToken;
		String localGitUserPwd;
		if (useGitea) {
			localGitServerUrl = localConfig.getGiteaRESTEndpointUrl();
			localGitUserName  = localConfig.getLocalGiteaRepoUser();
			localGitToken     = localConfig.getLocalGiteaRepoAPIKey();
			localGitUserPwd   = localConfig.getLocalGiteaRepoPwd();
		} else {
			localGitServerUrl = this.gitServerUrl;
			localGitUserName  = this.gitUserName;
			// No password is configured for an explicit server, so authentication relies on the
			// API key.
			localGitUserPwd   = null;
			localGitToken     = this.gitApiKey;
		}

		// This check runs whether or not useGitea is set. Without a locally available server, the
		// Git step fails even when explicit server settings are configured.
		if (!localConfig.isLocalGiteaAvailable()) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to clean up Git data as deleting an organization or repository is only supported with a local gitea instance not a remote Git server");
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}

		// With an explicit server, only REPO deletion is carried out. The other deletion types
		// reach the final SUCCESS without any Git call.
		if (!useGitea) {
			OrgInfo orgInfo = GitManagerUtil.canCreateProjectsInOrg(debug, rConfig.disableSSLCheck, useGitea, localGitServerUrl, localGitUserName, localGitUserPwd, localGitToken, gitOrgName);
			if (gitDeletionType == GITDELETIONTYPE.REPO) {
				if (!orgInfo.doesExist) {
					printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of repository '" + this.gitRepoName + "' in Git organization '" + this.gitOrgName + "' - Organization does not exist");
					return AutomationActionStatus.SKIP;
				}

				RepoInfo deletedRepo = GitManagerUtil.deleteRepo(debug, rConfig.disableSSLCheck, useGitea, localGitServerUrl, localGitUserName, localGitUserPwd, localGitToken, this.gitOrgName, this.gitRepoName);
				if (!deletedRepo.isDeleted) {
					if (!deletedRepo.doesExist) {
						printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of Git repository '" + this.gitRepoName + "' in Git organization '" + this.gitOrgName + "' - Repository does not exist");
						return AutomationActionStatus.SKIP;
					}

					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure deleting Git repository '" + this.gitRepoName + "' in org '" + this.gitOrgName + "' - Error '" + deletedRepo.errorMessage + "'");
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully deleted Git repository '" + this.gitRepoName + "' in Git organization '" + this.gitOrgName + "'");
			}
		} else {
			// The local-server branch first reads the organization. Its existence decides between
			// SKIP and the deletion calls below.
			OrgInfo orgInfo = GitManagerUtil.getOrg(debug, rConfig.disableSSLCheck, useGitea, localGitServerUrl, localGitUserName, localGitUserPwd, localGitToken, this.gitOrgName);
			// Only the REPO type deletes a single repository here. ORGANDREPO and ORGWITHREPOS are
			// handled by the organization block that follows.
			if (gitDeletionType == GITDELETIONTYPE.REPO) {
				if (!orgInfo.doesExist) {
					printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of repository '" + this.gitRepoName + "' in Git organization '" + this.gitOrgName + "' - Organization does not exist");
					return AutomationActionStatus.SKIP;
				}

				RepoInfo deletedRepo = GitManagerUtil.deleteRepo(debug, rConfig.disableSSLCheck, useGitea, localGitServerUrl, localGitUserName, localGitUserPwd, localGitToken, this.gitOrgName, this.gitRepoName);
				if (!deletedRepo.isDeleted) {
					if (!deletedRepo.doesExist) {
						printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of Git repository '" + this.gitRepoName + "' in Git organization '" + this.gitOrgName + "' - Repository does not exist");
						return AutomationActionStatus.SKIP;
					}

					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure deleting Git repository '" + this.gitRepoName + "' in org '" + this.gitOrgName + "' - Error '" + deletedRepo.errorMessage + "'");
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully deleted Git repository '" + this.gitRepoName + "' in Git organization '" + this.gitOrgName + "'");
			}
			if (gitDeletionType == GITDELETIONTYPE.ORG || gitDeletionType == GITDELETIONTYPE.ORGANDREPO || gitDeletionType == GITDELETIONTYPE.ORGWITHREPOS) {
				if (!orgInfo.doesExist) {
					printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of Git organization '" + this.gitOrgName + "' - Organization does not exist");
					return AutomationActionStatus.SKIP;
				}

				// The final argument is true only for ORGWITHREPOS, which tells deleteOrg to
				// handle the organization's repositories as well. Details on deleted repositories
				// are appended to the log message when present.
				OrgInfo org = GitManagerUtil.deleteOrg(debug, rConfig.disableSSLCheck, useGitea, localGitServerUrl, localGitUserName, localGitUserPwd, localGitToken, this.gitOrgName, (gitDeletionType == GITDELETIONTYPE.ORGWITHREPOS));
				if (org.wasDeleted()) {
					printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully deleted Git organization '" + this.gitOrgName + "'" + (org.hasDeletedReposMsg() ? " - Details:\n" + org.getDeletedReposMsg(indent+1) : ""));
				} else if (org.hasError()) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure deleting Git organization '" + this.gitOrgName + "' - Error '" + org.errorMessage + "'" + (org.hasDeletedReposMsg() ? " - Details:\n" + org.getDeletedReposMsg(1) : ""));
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
			}
		}

		return AutomationActionStatus.SUCCESS;
	}

	/**
	 * Runs before each project is deleted. It records the project's connected Git repository for
	 * the post-deletion step, and when undeployDecisionService is set it undeploys that project's
	 * decision services first. Only the two failure statuses of undeploy stop the deletion; SKIP
	 * still returns SUCCESS.
	 */
	@Override
	protected AutomationActionStatus performCustomPreDeletionStep(ILog debug, boolean isFineLoggable, int indent, String indentStr, long start, String subactionName, RetrievalConfig rConfig, ILocalConfig localConfig, BASType basProject, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		String adsRESTEndpointUrl = localConfig.getADSDesignerRESTEndpointUrl();

		String gitRepo = ADSManagerUtil.getConncectedGitRepo(debug, rConfig, adsRESTEndpointUrl, (ADS_PRJ)basProject);
		// The repository value must be read before the project is deleted, so it is stored under
		// PROJECTGITREPO in internalContext. This key is how it is handed to
		// performCustomPostDeletionStep.
		internalContext.put("PROJECTGITREPO", gitRepo);

		if (undeployDecisionService) {
			AutomationActionStatus result = undeploy(debug, isFineLoggable, indentStr, localConfig, rConfig, (ADS_PRJ)basProject);
			if (result == AutomationActionStatus.FAILUREANDSKIPREMAINING || result == AutomationActionStatus.FAILURE)
				return result;
		}

		return AutomationActionStatus.SUCCESS;
	}

	@Override
	protected AutomationActionStatus performCustomPostDeletionStep(ILog debug, boolean isFineLoggable, int indent, String indentStr, long start, String subactionName, RetrievalConfig rConfig, ILocalConfig localConfig, BASType basProject, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		// remove rather than get clears the key, so a value from one project cannot be reused for
		// the next project in the same context. A null or empty value means the project had no
		// connected repository.
		String gitRepo = (String) internalContext.remove("PROJECTGITREPO");
		if (gitRepo == null || gitRepo.length() == 0) {
			printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "performCustomPostDeletionStep", "Skipping deletion of Git repository - Not connected");
			return AutomationActionStatus.SUCCESS;
		}

		boolean useGitea = localConfig.isLocalGiteaAvailable();
		if (useGitea) {
			String localGitServerUrl = localConfig.getGiteaRESTEndpointUrl();
			String localGitUserName  = localConfig.getLocalGiteaRepoUser();
			String localGitToken     = localConfig.getLocalGiteaRepoAPIKey();
			String localGitUserPwd   = localConfig.getLocalGiteaRepoPwd();

			// The organization and repository names are taken from the last two path segments, and
			// the final 4 characters are dropped. For example, "base/myorg/myrepo.git" gives
			// lastSlash 10 and secondLastSlash 4, so gitOrgName is "myorg" and gitRepoName is
			// "myrepo".
			int lastSlash  = gitRepo.lastIndexOf("/");
			int secondLastSlash = gitRepo.lastIndexOf("/", lastSlash-1);
			String gitOrgName  = gitRepo.substring(secondLastSlash + 1, lastSlash);
			String gitRepoName = gitRepo.substring(lastSlash + 1, gitRepo.length()-4);

			// When the global parameter ISADSAUTOCONNECTTOGIT is "true" (compared without case),
			// the repository is kept and the step still reports SUCCESS.
			String adsAutoCommitStr = (String) localConfig.getGlobalParamObj("ISADSAUTOCONNECTTOGIT");
			if (adsAutoCommitStr != null && "true".equalsIgnoreCase(adsAutoCommitStr)) {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "performCustomPostDeletionStep", "Skipping deletion of Git repository '" + gitRepoName + " in org '" + gitOrgName + "' as automatically connected by ADS");
				return AutomationActionStatus.SUCCESS;
			}

			// Only repositories whose URL starts with the local server URL are deleted. A
			// repository elsewhere is logged and left in place, and SUCCESS is returned.
			if (gitRepo.startsWith(localGitServerUrl)) {
				RepoInfo deletedRepo = GitManagerUtil.deleteRepo(debug, rConfig.disableSSLCheck, useGitea, localGitServerUrl, localGitUserName, localGitUserPwd, localGitToken, gitOrgName, gitRepoName);
				if (deletedRepo.hasError()) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "performCustomPostDeletionStep", "Failure deleting Git repository '" + gitRepoName + "' in org '" + gitOrgName + "' - Error '" + deletedRepo.errorMessage + "'");
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "performCustomPostDeletionStep", "Successfully deleted Git repository '" + gitRepoName + " in org '" + gitOrgName + "'");
			} else
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "performCustomPostDeletionStep", "Skipping deletion Git repository '" + gitRepoName + " in org '" + gitOrgName + "' as connected to an external git service");

			return AutomationActionStatus.SUCCESS;
		}

		// Without a locally available server, no repository is deleted and the step still returns
		// SUCCESS, so the project deletion is not marked as failed.
		printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "performCustomPostDeletionStep", "Skipping deletion of Git repository '" + this.gitRepoName + " in org '" + this.gitOrgName + "' as connected to an external git service");
		return AutomationActionStatus.SUCCESS;
	}
}
