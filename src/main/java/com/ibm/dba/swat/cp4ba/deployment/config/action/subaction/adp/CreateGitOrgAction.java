/*
 * Builds and runs a sub-action that makes sure a Git organization exists on a co-installed Gitea
 * server. createFromJSON reads the server URL, user name and API key from the config or the parent
 * action. It accepts only the case where none of them is given and local Gitea is available, and
 * throws otherwise. It then validates the config or checks that the org name and description are
 * present. run loads the Gitea URL, user, password and token from the local config, resolves the
 * org fields again against the run contexts, and asks GitManagerUtil whether the org exists; an
 * existing org gives SKIP, a missing one is created, and a failed creation gives a failure status.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp;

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

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CreateGitOrgAction extends AbstractActionSubActionBase implements ISubAction, IADPActionSubAction
{
    public static final String CLASSNAME = CreateGitOrgAction.class.getName();

    public static final String IDENTIFIER = "CREATEGITORG";

    /**
     * Full parameter list for an external Git server. EXPECTEDCONFIGPARAMS_LOCALGITEA holds only
     * the two org parameters, for when Gitea supplies the connection.
     */
    private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(
        "gitServerUrl", "gitUserName", "gitApiKey", "gitOrgName", "gitOrgDescription"
    );

    private static final List<String> EXPECTEDCONFIGPARAMS_LOCALGITEA = Arrays.asList(
        "gitOrgName", "gitOrgDescription"
    );

    /**
     * True only when config and parent supply no server URL, user name or API key and local Gitea
     * is available; createFromJSON throws in every other case.
     */
    private boolean useGitea;

    private String gitServerUrl;
    private String gitUserName;
    private String gitApiKey;

    /**
     * These are the connection values run actually uses, refilled at the start of each run.
     * getSubActionLabel appends localGitServerUrl, so a label built before run shows "null" there.
     */
    private String localGitServerUrl = null;
    private String localGitUserName = null;
    private String localGitUserPwd = null;
    private String localGitToken = null;

    private String orgName;
    private String orgDescription;

    public static CreateGitOrgAction createFromJSON
        (ILog debug,
         int indent,
         ILocalConfig localConfig,
         IAction parent,
         AutomationScriptValidationStats stats,
         JSONObject config)
    {
        AbstractActionSubActionBase.CommonData commonData = getCommonData(debug, parent, localConfig, config);

        String gitServerUrl = null;
        if (config.has("gitServerUrl"))
        {
            gitServerUrl = resolve(debug, localConfig, config.getString("gitServerUrl"));
        }
        else
        {
            gitServerUrl = parent.getValue("gitServerUrl");
        }

        String gitUserName = null;
        if (config.has("gitUserName"))
        {
            gitUserName = resolve(debug, localConfig, config.getString("gitUserName"));
        }
        else
        {
            gitUserName = parent.getValue("gitUserName");
        }

        String gitApiKey = null;
        if (config.has("gitApiKey"))
        {
            gitApiKey = resolve(debug, localConfig, config.getString("gitApiKey"));
        }
        else
        {
            gitApiKey = parent.getValue("gitApiKey");
        }

        // The two placeholder key values are replaced by the local Gitea API key from the local
        // config.
        if ("$GITREPOAPIKEY$".equalsIgnoreCase(gitApiKey) ||
            "$ADSGITREPOAPIKEY$".equalsIgnoreCase(gitApiKey))
        {
            gitApiKey = localConfig.getLocalGiteaRepoAPIKey();
        }

        boolean useGitea = false;
        // Gitea mode requires all three connection values to be absent; supplying any one of them
        // means an external server, which the next check rejects.
        if (gitServerUrl == null && gitUserName == null && gitApiKey == null)
        {
            useGitea = localConfig.isLocalGiteaAvailable();
        }
        else
        {
            useGitea = false;
        }

        if (!useGitea)
        {
            throw new RuntimeException("Action is only supported with a co-installed Gitea respository");
        }

        // run resolves these values a second time, with the global and internal contexts included.
        String orgName = (config.has("gitOrgName")) ? resolve(debug, localConfig, config.getString("gitOrgName")) : null;
        String orgDescription = (config.has("gitOrgDescription")) ? resolve(debug, localConfig, config.getString("gitOrgDescription")) : null;

        // After the throw above only the Gitea case remains, so this selects the two org
        // parameters as the expected list.
        List<String> expectedConfigParams = (useGitea) ? EXPECTEDCONFIGPARAMS_LOCALGITEA : EXPECTEDCONFIGPARAMS;

        if (localConfig.isOnlyValidation())
        {
            // The nulls declare no inheritable expected parameters and no optional parameters for
            // this sub-action.
            validateConfig
               (debug.isInfoLoggable(CLASSNAME) ? debug : null,
                indent,
                false,
                "CreateGitRepoAction",
                localConfig.isOnlyValidationWithInfo(),
                stats,
                parent,
                localConfig,
                config,
                null,
                expectedConfigParams,
                null,
                null);
        }
        else
        {
            Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
            if (isEnabled != null && isEnabled)
            {
                if (!useGitea && gitServerUrl == null)
                {
                    throw new IllegalArgumentException("Parameter 'gitServerUrl' is missing or could not be resolved");
                }
                if (!useGitea && gitUserName == null)
                {
                    throw new IllegalArgumentException("Parameter 'gitUserName' is missing or could not be resolved");
                }
                if (!useGitea && gitApiKey == null)
                {
                    throw new IllegalArgumentException("Parameter 'gitApiKey' is missing or could not be resolved");
                }
                // For an enabled sub-action only the org name and description can fail these
                // checks; a disabled one is built without them.
                if (orgName == null)
                {
                    throw new IllegalArgumentException("Parameter 'gitOrgName' is missing or could not be resolved");
                }
                if (orgDescription == null)
                {
                    throw new IllegalArgumentException("Parameter 'gitOrgDescription' is missing or could not be resolved");
                }
            }
        }

        return new CreateGitOrgAction(commonData, useGitea, gitServerUrl, gitUserName, gitApiKey, orgName, orgDescription);
    }

    public CreateGitOrgAction(CommonData commonData,
                              boolean useGitea,
                              String gitServerUrl,
                              String userName,
                              String apiKey,
                              String orgName,
                              String orgDescription)
    {
        super(commonData, false);

        this.useGitea = useGitea;
        this.gitServerUrl = gitServerUrl;
        this.gitUserName = userName;
        this.gitApiKey = apiKey;
        this.orgName = orgName;
        this.orgDescription = orgDescription;
    }

    @Override
    public String getIdentifier()
    {
        return IDENTIFIER;
    }

    @Override
    public boolean isDownloadResourceSubAction()
    {
        return false;
    }

    @Override
    public boolean isTestConnectionSubAction()
    {
        return false;
    }

    @Override
    public JSONObject toJSON()
    {
        JSONObject result = toJSONCommon();

        // Null connection fields are omitted. In Gitea mode all three are null, so only the org
        // keys follow the common data.
        if (this.gitServerUrl != null)
        {
            result.put("gitServerUrl", this.gitServerUrl);
        }
        if (this.gitUserName != null)
        {
            result.put("gitUserName", this.gitUserName);
        }
        if (this.gitApiKey != null)
        {
            result.put("gitApiKey", this.gitApiKey);
        }
        result.put("gitOrgName", this.orgName);
        result.put("gitOrgDescription", this.orgDescription);

        return result;
    }

    @Override
    protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext)
    {
        // String.valueOf turns a null base label into the text "null" rather than throwing.
        String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);

        return new StringBuilder(String.valueOf(superLabel))
                   .append(" - GitOrg=")
                   .append(this.localGitServerUrl)
                   .append("/")
                   .append(this.orgName)
                   .toString();
    }

    @Override
    public AutomationActionStatus run
        (ILog debug,
         int indent,
         RetrievalConfig rConfig,
         ILocalConfig localConfig,
         Map<String, Object> globalContext,
         Map<String, Object> internalContext)
    {
        boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
        String indentStr = getIndent(indent);

        long start = System.currentTimeMillis();

        // Connection values are chosen before the disabled check and the start message, so
        // localGitServerUrl is already set for any label built from this point on.
        if (this.useGitea)
        {
            this.localGitServerUrl = localConfig.getGiteaRESTEndpointUrl();
            this.localGitUserName = localConfig.getLocalGiteaRepoUser();
            this.localGitToken = localConfig.getLocalGiteaRepoAPIKey();
            this.localGitUserPwd = localConfig.getLocalGiteaRepoPwd();
        }
        else
        {
            this.localGitServerUrl = this.gitServerUrl;
            this.localGitUserName = this.gitUserName;
            // Only Gitea mode supplies a password; this branch passes null and relies on the token
            // alone.
            this.localGitUserPwd = null;
            this.localGitToken = this.gitApiKey;
        }

        AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
        if (disabledCheckResult != null)
        {
            return disabledCheckResult;
        }

        printStartSubAction(debug, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);

        // The resolved values overwrite the fields, so a later toJSON or label shows the resolved
        // org name and description.
        this.orgName = resolve(debug, localConfig, globalContext, internalContext, false, this.orgName);

        this.orgDescription = resolve(debug, localConfig, globalContext, internalContext, false, this.orgDescription);

        try
        {
            OrgInfo orgInfo = GitManagerUtil.canCreateProjectsInOrg(debug, rConfig.disableSSLCheck, this.useGitea, this.localGitServerUrl, this.localGitUserName, this.localGitUserPwd, this.localGitToken, this.orgName);
            // The existence check decides the path: an existing org returns SKIP with no further
            // Git calls.
            if (!orgInfo.doesExist)
            {
                if (this.useGitea)
                {
                    // create org

                    orgInfo = GitManagerUtil.createOrg(debug, rConfig.disableSSLCheck, this.useGitea, this.localGitServerUrl, this.localGitUserName, this.localGitUserPwd, this.localGitToken, this.orgName, this.orgDescription);
                    // Success requires the result to report both that the org exists and that this
                    // call created it; otherwise the errorMessage is logged and a failure status
                    // is returned.
                    if (orgInfo.doesExist && orgInfo.created)
                    {
                        printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully created Git org '" + this.orgName + "'");

                        return AutomationActionStatus.SUCCESS;
                    }
                    else
                    {
                        printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to create Git org '" + this.orgName + "' - Message: '" + orgInfo.errorMessage + "'");

                        return (this.isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
                    }
                }
                else
                {
                    // Outside Gitea mode a missing org is not created and counts as a failure.
                    printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to create org '" + this.orgName + "' - Message: '" + orgInfo.errorMessage + "'");

                    return (this.isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
                }
            }
            else
            {
                // org already exists - nothing to be done

                printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping creation of Git org '" + this.orgName + "' - Org already exists");

                return AutomationActionStatus.SKIP;
            }
        }
        finally
        {
            // Logs completion and elapsed time for every outcome inside the try; the
            // disabled-check return happens earlier and does not reach this.
            printCompleteSubAction(debug, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
        }
    }
}
