/*
 * Tests connectivity for the ADP action: first the document processing designer, then optionally a
 * Git server. createFromJSON takes each setting from config or from the parent action and decides
 * whether the local Gitea replaces an explicit Git server. run calls
 * ADPManagerUtil.testADPConnection on the designer endpoint from localConfig, then
 * GitManagerUtil.canConnectToGit with either the local Gitea credentials or the configured Git
 * user and key. toJSON writes back the explicit settings but not the Gitea choice.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.adp.ADPManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.git.GitManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Map;

import org.json.JSONObject;

/**
 * Checks that the document processing designer answers and, when a Git server is configured (or
 * the local Gitea is used), that the Git server accepts the credentials. The server, user and
 * object store settings are taken from the config or from the parent ADP action.
 */
public class TestADPConnectionAction extends AbstractActionSubActionBase implements ISubAction, IADPActionSubAction {
	public static final String CLASSNAME = TestADPConnectionAction.class.getName();
	public static final String IDENTIFIER = "TESTCONNECTION";

	private String ocpBaseUrl;
	private String iamUrlPrefix;
	private String cpdUrlPrefix;
	private String cpeUrlPrefix;
	private String adpUrlPrefix;
	private String userId;
	private String userPassword;
	private String objectStoreName;
	/**
	 * Decided once in createFromJSON. It is true only when no Git server URL, user name or API key
	 * was given and the local Gitea is available.
	 */
	private boolean useGitea;
	private String gitServerUrl;
	private String gitUserName;
	private String gitApiKey;

	/**
	 * Config value (resolved) first, else the parent action's value for the same key.
	 */
	private static String value(ILog debug, ILocalConfig localConfig, IAction parent, JSONObject config, String key) {
		return config.has(key) ? resolve(debug, localConfig, config.getString(key)) : parent.getValue(key);
	}

	public static TestADPConnectionAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		String gitServerUrl = value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_GITSERVERURL);
		String gitUserName = value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_GITUSERNAME);
		String gitApiKey = value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_GITAAPIKEY);
		// A key equal to this marker, ignoring case, is replaced by the local Gitea repository API
		// key before the other Git settings are looked at.
		if ("$GITREPOAPIKEY$".equalsIgnoreCase(gitApiKey)) {
			gitApiKey = localConfig.getLocalGiteaRepoAPIKey();
		}
		// Because the marker has already been replaced by a key, using it makes gitApiKey non-null
		// and so turns useGitea off.
		boolean useGitea = gitServerUrl == null && gitUserName == null && gitApiKey == null && localConfig.isLocalGiteaAvailable();
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "TestADPConnectionAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null,
					null, null, null);
		}
		return new TestADPConnectionAction(commonData, value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_OCPBASEURL),
				value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_IAMURL), value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_CPDURL),
				value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_CPEURL), value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_ADPURL),
				value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_ADPUSERNAME), value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_ADPUSERPWD),
				value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_OBJECTSTORENAME), useGitea, gitServerUrl, gitUserName, gitApiKey);
	}

	public TestADPConnectionAction(CommonData commonData, String ocpBaseUrl, String iamUrlPrefix, String cpdUrlPrefix, String cpeUrlPrefix, String adpUrlPrefix, String userId,
			String userPassword, String objectStoreName, boolean useGitea, String gitServerUrl, String gitUserName, String gitApiKey) {
		super(commonData, false);
		this.ocpBaseUrl = ocpBaseUrl;
		this.iamUrlPrefix = iamUrlPrefix;
		this.cpdUrlPrefix = cpdUrlPrefix;
		this.cpeUrlPrefix = cpeUrlPrefix;
		this.adpUrlPrefix = adpUrlPrefix;
		this.userId = userId;
		this.userPassword = userPassword;
		this.objectStoreName = objectStoreName;
		this.useGitea = useGitea;
		this.gitServerUrl = gitServerUrl;
		this.gitUserName = gitUserName;
		this.gitApiKey = gitApiKey;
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
		return true;
	}

	/**
	 * useGitea is not written, and createFromJSON derives it again from the three Git settings.
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONCommon();
		result.put(AbstractADPBaseAction.CONFIG_OCPBASEURL, ocpBaseUrl);
		result.put(AbstractADPBaseAction.CONFIG_IAMURL, iamUrlPrefix);
		result.put(AbstractADPBaseAction.CONFIG_CPDURL, cpdUrlPrefix);
		result.put(AbstractADPBaseAction.CONFIG_CPEURL, cpeUrlPrefix);
		result.put(AbstractADPBaseAction.CONFIG_ADPURL, adpUrlPrefix);
		result.put(AbstractADPBaseAction.CONFIG_ADPUSERNAME, userId);
		result.put(AbstractADPBaseAction.CONFIG_ADPUSERPWD, userPassword);
		result.put(AbstractADPBaseAction.CONFIG_OBJECTSTORENAME, objectStoreName);
		result.put(AbstractADPBaseAction.CONFIG_GITSERVERURL, gitServerUrl);
		result.put(AbstractADPBaseAction.CONFIG_GITUSERNAME, gitUserName);
		result.put(AbstractADPBaseAction.CONFIG_GITAAPIKEY, gitApiKey);
		return result;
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
		try {
			// The designer endpoint comes from localConfig, not from the URL fields held by this
			// action. Failure here returns before any Git check.
			if (!ADPManagerUtil.testADPConnection(debug, rConfig, localConfig.getADPDesignerRESTEndpointUrl())) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to succesfully perform connection test to ADP");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfuly performed connection test to ADP");
			// With neither Gitea nor a server URL, the Git check is skipped entirely, even if a
			// user name or key was given, and the result is SUCCESS.
			if (useGitea || gitServerUrl != null) {
				String localGitServerUrl = useGitea ? localConfig.getGiteaRESTEndpointUrl() : gitServerUrl;
				// For Gitea, the local repo user, password and API key are used. For an explicit
				// server, the configured user and key are passed with a null password.
				String result = GitManagerUtil.canConnectToGit(debug, isFineLoggable, rConfig.disableSSLCheck, useGitea, localGitServerUrl, useGitea ? localConfig.getLocalGiteaRepoUser() : gitUserName,
						useGitea ? localConfig.getLocalGiteaRepoPwd() : null, useGitea ? localConfig.getLocalGiteaRepoAPIKey() : gitApiKey);
				// Only a result equal to "OK", ignoring case, counts as connected. Any other text,
				// or null, is a failure.
				if (!"OK".equalsIgnoreCase(result)) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to succesfully perform connection test to Git server '" + localGitServerUrl + "'");
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfuly performed connection test to Git server '" + localGitServerUrl + "'");
			}
			// Reached only when the designer check passed and the Git check either passed or was
			// not needed.
			return AutomationActionStatus.SUCCESS;
		} finally {
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
