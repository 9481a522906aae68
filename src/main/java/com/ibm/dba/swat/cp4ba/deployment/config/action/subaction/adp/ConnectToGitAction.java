/*
 * Sub-action that connects an ADP designer instance to a Git organization. createFromJSON reads
 * the server, user, API key and org values from the JSON config or the parent action, and decides
 * whether the environment's local Gitea is used instead. run then picks the effective connection
 * values and resolves the org name and description. If ADP already reports a Git connection, run
 * skips. Otherwise it checks that the org exists, creating it only on Gitea, makes a Gitea token
 * when none is known, tests the connection through ADP and finally sets it.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.adp.ADPManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.adp.GitServerConnectionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.adp.SetTestGitConnectionResult;
import com.ibm.dba.swat.cp4ba.tools.git.GitManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.git.GitToken;
import com.ibm.dba.swat.cp4ba.tools.git.GiteaScopes;
import com.ibm.dba.swat.cp4ba.tools.git.OrgInfo;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ConnectToGitAction extends AbstractActionSubActionBase implements ISubAction, IADPActionSubAction {
	public static final String CLASSNAME = ConnectToGitAction.class.getName();

	/**
	 * Written to JSON configs and returned by getIdentifier; the value is used exactly as spelled
	 * here.
	 */
	public static final String IDENTIFIER = "CONECTTOGIT";

	/**
	 * Parameters validated for an external Git server; with local Gitea only the org name is
	 * expected, as in the list below.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList("gitServerUrl", "gitUserName", "gitApiKey", "gitOrgName");

	private static final List<String> EXPECTEDCONFIGPARAMS_LOCALGITEA = Arrays.asList("gitOrgName");

	/**
	 * The default description given here matches the fallback that createFromJSON applies when
	 * gitOrgDescription is absent.
	 */
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
	static {
		OPTIONALCONFIGPARAMS.put("gitOrgDescription", new Optional(true, "Deployment Automation generated org"));
	}

	/**
	 * Builds the sub-action from its JSON config. It throws IllegalArgumentException only when not
	 * in validation-only mode, the sub-action is enabled, and a required value is null.
	 */
	public static ConnectToGitAction createFromJSON(ILog log, int indent, ILocalConfig localConfig, IAction parent,
			AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = AbstractActionSubActionBase.getCommonData(log, parent, localConfig, config);

		// A value given in the config is resolved against the local config, while one inherited
		// from the parent is used as returned by getValue. The same pattern applies to the user
		// name and API key below.
		String gitServerUrl = (config.has("gitServerUrl") ? AbstractActionSubActionBase.resolve(log, localConfig, config.getString("gitServerUrl"))
				: parent.getValue("gitServerUrl"));

		String gitUserName = (config.has("gitUserName") ? AbstractActionSubActionBase.resolve(log, localConfig, config.getString("gitUserName"))
				: parent.getValue("gitUserName"));

		String gitApiKey = (config.has("gitApiKey") ? AbstractActionSubActionBase.resolve(log, localConfig, config.getString("gitApiKey"))
				: parent.getValue("gitApiKey"));
		// Either placeholder, compared case-insensitively, is swapped for the local Gitea API key,
		// which may itself be null.
		if ("$GITREPOAPIKEY$".equalsIgnoreCase(gitApiKey) || "$ADSGITREPOAPIKEY$".equalsIgnoreCase(gitApiKey)) {
			gitApiKey = localConfig.getLocalGiteaRepoAPIKey();
		}

		boolean useGitea = false;
		// Gitea is chosen only when the URL, user and key are all null after the placeholder swap
		// and local Gitea is available. For example, a config whose only credential is
		// $GITREPOAPIKEY$, with no local key configured, leaves all three null, so local
		// availability decides.
		if (gitServerUrl == null && gitUserName == null && gitApiKey == null) {
			useGitea = localConfig.isLocalGiteaAvailable();
		} else {
			useGitea = false;
		}

		String orgName = (config.has("gitOrgName") ? AbstractActionSubActionBase.resolve(log, localConfig, config.getString("gitOrgName")) : null);

		String orgDescription = (config.has("gitOrgDescription") ? AbstractActionSubActionBase.resolve(log, localConfig, config.getString("gitOrgDescription"))
				: "Deployment Automation generated org");

		List<String> expectedConfigParams = (useGitea ? EXPECTEDCONFIGPARAMS_LOCALGITEA : EXPECTEDCONFIGPARAMS);
		// In validation-only mode the config is checked against the expected and optional lists
		// and nothing is thrown here; the log is handed over only when info logging is on.
		if (localConfig.isOnlyValidation()) {
			validateConfig((log.isInfoLoggable(CLASSNAME) ? log : null), indent, false, "CreateGitRepoAction", localConfig.isOnlyValidationWithInfo(), stats, parent,
					localConfig, config, null, expectedConfigParams, null, OPTIONALCONFIGPARAMS);

		} else {
			// A null or false enabled state skips every required-value check, so a disabled
			// sub-action is still built even with missing values.
			Boolean isEnabled = AbstractActionSubActionBase.isEnabled(log, parent, localConfig, config);
			if (isEnabled != null && isEnabled) {
				if (!useGitea) {
					if (gitServerUrl == null) {
						throw new IllegalArgumentException("Parameter 'gitServerUrl' is missing or could not be resolved");
					}

					if (gitUserName == null) {
						throw new IllegalArgumentException("Parameter 'gitUserName' is missing or could not be resolved");
					}

					if (gitApiKey == null) {
						throw new IllegalArgumentException("Parameter 'gitApiKey' is missing or could not be resolved");
					}
				}

				if (orgName == null) {
					throw new IllegalArgumentException("Parameter 'gitOrgName' is missing or could not be resolved");
				}
			}
		}

		return new ConnectToGitAction(commonData, useGitea, gitServerUrl, gitUserName, gitApiKey, orgName, orgDescription);

	}

	private boolean useGitea;

	private String gitServerUrl;

	private String gitUserName;

	private String gitApiKey;

	/**
	 * Effective connection values, filled at the start of each run from either the local Gitea
	 * settings or the configured fields. They are null until run is first called.
	 */
	private String localGitServerType = null;

	private String localGitServerUrl = null;
	private String localGitUserName = null;
	private String localGitUserPwd = null;
	private String localGitToken = null;

	private String orgName;

	private String orgDescription;

	public ConnectToGitAction(CommonData commonData, boolean useGitea, String gitServerUrl, String userName, String apiKey, String orgName, String orgDescription) {
		super(commonData, false);

		this.useGitea = useGitea;
		this.gitServerUrl = gitServerUrl;
		this.gitUserName = userName;
		this.gitApiKey = apiKey;

		this.orgName = orgName;
		this.orgDescription = orgDescription;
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
		// Null server, user and key values are left out. Org name and description are always
		// written, and after a run they hold the resolved values, because run overwrites those
		// fields.
		JSONObject result = super.toJSONCommon();

		if (this.gitServerUrl != null) {
			result.put("gitServerUrl", this.gitServerUrl);
		}

		if (this.gitUserName != null) {
			result.put("gitUserName", this.gitUserName);
		}

		if (this.gitApiKey != null) {
			result.put("gitApiKey", this.gitApiKey);
		}

		result.put("gitOrgName", this.orgName);

		result.put("gitOrgDescription", this.orgDescription);

		return result;
	}

	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig, Map<String, Object> globalContext,
			Map<String, Object> internalContext) {
		// localGitServerUrl is only assigned in run, so a label built before any run shows null
		// for the server.
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
		return superLabel + " - GitOrg=" + this.localGitServerUrl + "/" + this.orgName;
	}

	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext,
			Map<String, Object> internalContext) {

		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);

		long start = System.currentTimeMillis();

		// With Gitea, the URL, user, token and password all come from the local config. Otherwise
		// the configured URL, user and API key are used, with no password, and the server type is
		// reported as github.
		if (this.useGitea) {
			this.localGitServerType = "gitea";
			this.localGitServerUrl = localConfig.getGiteaRESTEndpointUrl();
			this.localGitUserName = localConfig.getLocalGiteaRepoUser();
			this.localGitToken = localConfig.getLocalGiteaRepoAPIKey();
			this.localGitUserPwd = localConfig.getLocalGiteaRepoPwd();
		} else {
			this.localGitServerType = "github";
			this.localGitServerUrl = this.gitServerUrl;
			this.localGitUserName = this.gitUserName;
			this.localGitUserPwd = null;
			this.localGitToken = this.gitApiKey;
		}

		// The field is overwritten with its resolved value, so a later run resolves the already
		// resolved text again.
		this.orgName = resolve(log, localConfig, globalContext, internalContext, false, this.orgName);

		this.orgDescription = resolve(log, localConfig, globalContext, internalContext, false, this.orgDescription);

		// Runs after the connection fields are set, so a disabled sub-action returns here without
		// printing a start message, and the finally block below is never reached.
		AutomationActionStatus disabledCheckResult = super.handleTestForDisabledSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext,
				internalContext);
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}

		printStartSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);

		String adpRESTEndpointUrl = localConfig.getADPDesignerRESTEndpointUrl();

		try {
			// check ADP connection info
			GitServerConnectionResult gitConnectionInfo = ADPManagerUtil.getGitServerConnection(log, rConfig, adpRESTEndpointUrl);
			if (gitConnectionInfo.connected) {
				// test for connected ADP instance and skip
				printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
						"Skipping connecting to Git instance '" + this.localGitServerUrl + "' and org '" + this.orgName + "' as already connected");
				return AutomationActionStatus.SKIP;
			}

			// if not connected - check if org available
			OrgInfo orgInfo = GitManagerUtil.canCreateProjectsInOrg(log, rConfig.disableSSLCheck, this.useGitea, this.localGitServerUrl, this.localGitUserName,
					this.localGitUserPwd, this.localGitToken, this.orgName);
			// A missing org is a failure on an external server; only the Gitea path goes on to
			// create it.
			if (orgInfo.doesExist == false) {

				if (this.useGitea == false) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to create Git org - Git org '" + this.orgName
							+ "' to connect ADP instance to does not exist - Message: '" + orgInfo.errorMessage + "'");
					// The failure status depends on isSkipSubactionsOnFailure, as in every failure
					// return below.
					return (this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);
				}

				// if not exist - create org
				orgInfo = GitManagerUtil.createOrg(log, rConfig.disableSSLCheck, this.useGitea, this.localGitServerUrl, this.localGitUserName, this.localGitUserPwd,
						this.localGitToken, this.orgName, this.orgDescription);
				// Creation counts as successful only when the result reports the org both existing
				// and created.
				if (orgInfo.doesExist == false || orgInfo.created == false) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to create missing Git org '" + this.orgName
							+ "' to connect ADP instance to - Message: '" + orgInfo.errorMessage + "'");
					return (this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);
				}
				printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully created Git org '" + this.orgName + "' to connect ADP instance to as it did not exist");

			} else {
				printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Git org '" + this.orgName + "' to connect ADP instance to found");
			}

			// The platform's Git credentials may come without a token: one is made from the user and
			// password as for the environment's own, replacing one of that name whose value is unknown
			if (this.useGitea && this.localGitToken == null) {
				// The true flag matches useGitea, which this branch already requires, so all token
				// calls go to the local Gitea with user and password.
				if (GitManagerUtil.hasToken(log, rConfig.disableSSLCheck, true, this.localGitServerUrl, this.localGitUserName, this.localGitUserPwd, "DeploymentAutomation-Token")) {
					GitManagerUtil.deleteToken(log, rConfig.disableSSLCheck, true, this.localGitServerUrl, this.localGitUserName, this.localGitUserPwd, "DeploymentAutomation-Token");
				}
				// The token gets org admin, repo and repo delete scopes. Its value becomes
				// localGitToken for the test and set calls below, and the next run resets that
				// field from the local config.
				GitToken token = GitManagerUtil.createToken(log, rConfig.disableSSLCheck, true, this.localGitServerUrl, this.localGitUserName, this.localGitUserPwd,
						"DeploymentAutomation-Token", Arrays.asList(GiteaScopes.SCOPE_ORG_ADMIN, GiteaScopes.SCOPE_REPO, GiteaScopes.SCOPE_REPO_DELETE));
				if (token.success == false) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to create a Git token for user '" + this.localGitUserName + "' - " + token);
					return (this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);
				}
				this.localGitToken = token.value;
			}

			// test connection
			SetTestGitConnectionResult testResult = ADPManagerUtil.testGitServerConnection(log, rConfig, adpRESTEndpointUrl, this.localGitServerType, this.localGitServerUrl,
					this.localGitUserName, "token", this.localGitToken, this.orgName);
			// The test call comes first, so a failed test returns before setGitServerConnection is
			// ever called and ADP is left unchanged. Both calls pass the literal "token" together
			// with the token value.
			if (testResult.isSuccessfulCall() == false) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failure to validate Git server connection information - Message: '" + testResult.apiStatus + ": " + testResult.apiErrorMessage + "'");
				return (this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);
			}

			// actually set connection
			SetTestGitConnectionResult setConnectionResult = ADPManagerUtil.setGitServerConnection(log, rConfig, adpRESTEndpointUrl, this.localGitServerType,
					this.localGitServerUrl, this.localGitUserName, "token", this.localGitToken, this.orgName);
			// Unlike the other failure messages, this one appends the whole result object.
			if (setConnectionResult.isSuccessfulCall() == false) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failure to connect ADP instance to Git server - Message: '" + setConnectionResult);
				return (this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);
			}

			// Success is reported only after the set call succeeds; an exception from any step
			// propagates after the finally block.
			printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
					"Successfully connected ADP instance to Git server - Message: '" + setConnectionResult.status + ": " + setConnectionResult.message + "'");
			return AutomationActionStatus.SUCCESS;

		} finally {
			// Runs for the skip, failure and success returns, and for exceptions, after the start
			// message, logging completion with the time measured from start.
			printCompleteSubAction(log, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}

}
