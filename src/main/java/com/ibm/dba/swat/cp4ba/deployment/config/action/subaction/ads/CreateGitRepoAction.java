/*
 * Builds and runs a sub-action that makes sure a Git organization and repository exist, using
 * either the local Gitea or a Git server given in the config. createFromJSON decides which of the
 * two is used and therefore which parameters are required. run picks the matching URL and
 * credentials and checks the organization, creating it only on Gitea. It then looks the repository
 * up and creates it as a private repository when the lookup does not return it. The private call
 * helper sends each REST request and returns the status and body, and every outcome of run is
 * reported as a status rather than an exception.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.tools.git.GitManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.git.OrgInfo;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;
import com.ibm.dba.swat.cp4ba.util.http.HttpUtil;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates the Git repository a decision project is connected to, in an organization of the local
 * Gitea (created when missing) or of the configured Git server. The repository's URL is left in
 * the internal context as GITREPOURL, and GITREPOEMPTY tells whether it is new, for a following
 * CONNECTWITHGIT with gitRepoUrl '!GITREPOURL!'. An existing repository is not created again.
 */
public class CreateGitRepoAction extends AbstractActionSubActionBase implements ISubAction {
	public static final String CLASSNAME = CreateGitRepoAction.class.getName();
	public static final String IDENTIFIER = "CREATEGITREPO";
	/**
	 * Required when an external Git server is used.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList("gitServerUrl", "gitUserName", "gitApiKey", "gitOrgName", "gitRepoName");
	/**
	 * Required when the local Gitea is used; the server URL, user and key then come from the local
	 * configuration.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS_LOCALGITEA = Arrays.asList("gitOrgName", "gitRepoName");
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
	static {
		// An absent description becomes the empty string, both in validation and in
		// createFromJSON.
		OPTIONALCONFIGPARAMS.put("gitRepoDescription", new Optional(true, ""));
	}

	private boolean useGitea;
	private String gitServerUrl;
	private String gitUserName;
	private String gitApiKey;
	private String orgName;
	private String repoName;
	private String repoDescription;

	public static CreateGitRepoAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		String gitServerUrl = config.has("gitServerUrl") ? resolve(debug, localConfig, config.getString("gitServerUrl")) : null;
		String gitUserName = config.has("gitUserName") ? resolve(debug, localConfig, config.getString("gitUserName")) : null;
		String gitApiKey = config.has("gitApiKey") ? resolve(debug, localConfig, config.getString("gitApiKey")) : null;
		// Either placeholder, compared case-insensitively, is replaced by the local Gitea API key;
		// when that key is non-null, useGitea becomes false and the full parameter list applies.
		if ("$GITREPOAPIKEY$".equalsIgnoreCase(gitApiKey) || "$ADSGITREPOAPIKEY$".equalsIgnoreCase(gitApiKey)) {
			gitApiKey = localConfig.getLocalGiteaRepoAPIKey();
		}
		// The local Gitea is used only when no Git server is configured at all.
		boolean useGitea = gitServerUrl == null && gitUserName == null && gitApiKey == null && localConfig.isLocalGiteaAvailable();
		// For example, with no server, user or key and Gitea available, only gitOrgName and
		// gitRepoName are needed; a server URL alone switches to the list of five.
		List<String> expectedConfigParams = useGitea ? EXPECTEDCONFIGPARAMS_LOCALGITEA : EXPECTEDCONFIGPARAMS;
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "CreateGitRepoAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null,
					expectedConfigParams, null, OPTIONALCONFIGPARAMS);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// Missing parameters throw only for an enabled sub-action outside validation-only
			// mode.
			if (isEnabled != null && isEnabled) {
				for (String param : expectedConfigParams) {
					if (!config.has(param)) throw new IllegalArgumentException("Parameter '" + param + "' is missing or could not be resolved");
				}
			}
		}
		// The server fields were resolved above; the organization, repository and description are
		// resolved here.
		return new CreateGitRepoAction(commonData, useGitea, gitServerUrl, gitUserName, gitApiKey, config.has("gitOrgName") ? resolve(debug, localConfig, config.getString("gitOrgName")) : null,
				config.has("gitRepoName") ? resolve(debug, localConfig, config.getString("gitRepoName")) : null, config.has("gitRepoDescription") ? resolve(debug, localConfig, config.getString("gitRepoDescription")) : "");
	}

	public CreateGitRepoAction(CommonData commonData, boolean useGitea, String gitServerUrl, String gitUserName, String gitApiKey, String orgName, String repoName, String repoDescription) {
		super(commonData, false);
		this.useGitea = useGitea;
		this.gitServerUrl = gitServerUrl;
		this.gitUserName = gitUserName;
		this.gitApiKey = gitApiKey;
		this.orgName = orgName;
		this.repoName = repoName;
		this.repoDescription = repoDescription;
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
		// Null server fields are left out, so the output for a Gitea-based action carries no
		// server fields.
		if (gitServerUrl != null) result.put("gitServerUrl", gitServerUrl);
		if (gitUserName != null) result.put("gitUserName", gitUserName);
		if (gitApiKey != null) result.put("gitApiKey", gitApiKey);
		result.put("gitOrgName", orgName);
		result.put("gitRepoName", repoName);
		result.put("gitRepoDescription", repoDescription);
		return result;
	}

	/** Calls the Git server's REST API (Gitea's under /api/v1); answers the status and the body. */
	private static Object[] call(ILog debug, boolean disableSSLCheck, boolean useGitea, String method, String url, String apiPath, String user, String pwd, String token, JSONObject body)
			throws Exception {
		// One trailing slash is cut from the base before the prefix and path are added; for
		// example, a base ending in '/' with Gitea and path '/orgs/o/repos' gives the base plus
		// 'api/v1/orgs/o/repos'.
		HttpUriRequestBase request = new HttpUriRequestBase(method, URI.create((url.endsWith("/") ? url.substring(0, url.length() - 1) : url) + (useGitea ? "/api/v1" : "") + apiPath));
		// A token takes precedence and is sent with the 'token' scheme; without a token, basic
		// authentication with the user and password is used.
		if (token != null) request.setHeader("Authorization", "token " + token);
		else request.setHeader(HttpUtil.getBasicAuthHeader(user, pwd));
		if (body != null) request.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
		// A new client is opened and closed for each call; Gitea requests use the CP target and
		// all others use the GITHUB target.
		try (CloseableHttpClient httpclient = HttpUtil.getHttpclient(debug, disableSSLCheck, useGitea ? HttpUtil.TARGET.CP : HttpUtil.TARGET.GITHUB)) {
			// The result is a two-element array of the status code as an Integer and the body
			// text, which is empty when the response has no entity.
			return httpclient.execute(request, response -> new Object[] { response.getCode(),
					response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "" });
		}
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		final long start = System.currentTimeMillis();
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null)
			return disabledCheckResult;
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		// Gitea credentials come from the local configuration; for an external server the password
		// stays null, so call authenticates with the required API key.
		String url = useGitea ? localConfig.getGiteaRESTEndpointUrl() : gitServerUrl;
		String user = useGitea ? localConfig.getLocalGiteaRepoUser() : gitUserName;
		String pwd = useGitea ? localConfig.getLocalGiteaRepoPwd() : null;
		String token = useGitea ? localConfig.getLocalGiteaRepoAPIKey() : gitApiKey;
		// Clone URL built with one trailing slash trimmed; for example, a base ending in '/', org
		// 'o' and repo 'r' give the base plus 'o/r.git'.
		String repoUrl = (url.endsWith("/") ? url.substring(0, url.length() - 1) : url) + "/" + orgName + "/" + repoName + ".git";
		try {
			OrgInfo orgInfo = GitManagerUtil.canCreateProjectsInOrg(debug, rConfig.disableSSLCheck, useGitea, url, user, pwd, token, orgName);
			// A missing organization is created only on Gitea; on an external server it must
			// already exist.
			if (!orgInfo.doesExist && useGitea) {
				orgInfo = GitManagerUtil.createOrg(debug, rConfig.disableSSLCheck, useGitea, url, user, pwd, token, orgName, "Automatically generated org '" + orgName + "' for usage by ADS");
			}
			if (!orgInfo.doesExist) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to create Git repo '" + repoName + "' - Git org '" + orgName + "' not available - Message: '" + orgInfo.errorMessage + "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			Object[] repos = call(debug, rConfig.disableSSLCheck, useGitea, "GET", url, "/repos/" + orgName + "/" + repoName, user, pwd, token, null);
			// The repository counts as existing only when the lookup returns 200 and the body's
			// name equals repoName exactly; any other status falls through to creation, and a 200
			// body that is not a JSON object throws into the catch.
			if ((int) repos[0] == 200 && repoName.equals(new JSONObject((String) repos[1]).optString("name"))) {
				internalContext.put("GITREPOURL", repoUrl);
				internalContext.put("GITREPOEMPTY", false);
				printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping creation of Git repo '" + repoUrl + "' - Repo already exists");
				return AutomationActionStatus.SKIP;
			}
			// Created as a private repository in the organization; only status 201 counts as
			// success.
			Object[] created = call(debug, rConfig.disableSSLCheck, useGitea, "POST", url, "/orgs/" + orgName + "/repos", user, pwd, token,
					new JSONObject().put("name", repoName).put("description", repoDescription).put("private", true));
			if ((int) created[0] != 201) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to create Git repo '" + repoUrl + "' - HTTP status " + created[0] + " - " + created[1]);
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// These keys are set only after the repository exists, so a failed run leaves any
			// earlier values untouched.
			internalContext.put("GITREPOURL", repoUrl);
			internalContext.put("GITREPOEMPTY", true);
			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully created Git repo '" + repoUrl + "'");
			return AutomationActionStatus.SUCCESS;
		} catch (Exception e) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to create Git repo '" + repoUrl + "' - Error: " + e);
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		} finally {
			// Runs after every return inside the try, including the catch path.
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
