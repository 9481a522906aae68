/*
 * Builds and runs a sub-action that makes sure a content-type ADP project exists in BAS and has
 * been bootstrapped through the ADP designer endpoint. createFromJSON reads the project display
 * name, acronym and description from the JSON config, taking the name and acronym from the parent
 * action when the config lacks them. It then either validates the config or checks the required
 * parameters before it builds the object. run first searches for a matching project and returns
 * SKIP if one exists; otherwise it creates the project, polls its bootstrap, and deletes the
 * project again if bootstrapping fails with a state other than still initializing. On skip or
 * success the project is stored under "project" in the internal context, where later sub-actions
 * can read it.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.adp.ADPManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.adp.BootstrapProjectResult;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.ADP_PRJ;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASManagerFacade;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.DeleteProjectResult;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.bas.BAS_PROJECT_TYPE;
import com.ibm.dba.swat.cp4ba.tools.util.bas.StudioConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CreateADPProjectAction extends AbstractActionSubActionBase implements ISubAction, IADPActionSubAction
{
    public static final String CLASSNAME = CreateADPProjectAction.class.getName();

    public static final String IDENTIFIER = "CREATEADPPROJECT";

    /**
     * Parameters that may come either from this sub-action's config or from the parent action;
     * they are passed to validateConfig as the with-parent list.
     */
    private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(
        "projectDisplayName",
        "projectAcronym"
    );
    /**
     * Parameter that has no parent fallback and must be in this sub-action's own config; when the
     * sub-action is enabled, createFromJSON throws if it is absent.
     */
    private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(
        "projectDescription"
    );
    /**
     * Optional parameters with their defaults, split like the expected lists into inheritable and
     * non-inheritable ones; they are filled once in the static block and read here only by
     * validateConfig.
     */
    private static final Map<String, Optional> OPTIONALCONFIGPARAMSWITHPARENT = new HashMap<String, Optional>();
    private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();

    static
    {
        // These defaults (5 retries, 15 polls and a delay of 10) are the same values that
        // createFromJSON and run fall back to, so the validation report and the runtime behaviour
        // agree.
        OPTIONALCONFIGPARAMSWITHPARENT.put("maxBASQueryRetries", new AbstractActionSubActionBase.Optional(true, "5"));

        OPTIONALCONFIGPARAMS.put("maxBootstrapCompletionPolls", new AbstractActionSubActionBase.Optional(true, "15"));
        OPTIONALCONFIGPARAMS.put("delayBetweenBootstrapCompletionPolls", new AbstractActionSubActionBase.Optional(true, "10"));
    }

    private String projectDisplayName;
    private String projectAcronym;
    private String projectDescription;

    /**
     * Never left unset: createFromJSON substitutes 5 when neither the config nor the parent
     * supplies a value.
     */
    private int maxBASQueryRetries;
    /**
     * Null means not configured. run then falls back to 15 polls and a delay of 10, and toJSON
     * omits the key, so the config is written back as it was read.
     */
    protected Integer maxBootstrapCompletionPolls;
    protected Integer delayBetweenBootstrapCompletionPolls;

    public static CreateADPProjectAction createFromJSON
        (ILog debug,
         int indent,
         ILocalConfig localConfig,
         IAction parent,
         AutomationScriptValidationStats stats,
         JSONObject config)
    {
        // Data common to all sub-actions is read by the base class first and is passed through to
        // the constructor unchanged.
        AbstractActionSubActionBase.CommonData commonData = getCommonData(debug, parent, localConfig, config);

        // Config values go through resolve, while parent values are used as the parent returns
        // them; either may end up null.
        String prjDisplayName = null;
        if (config.has("projectDisplayName"))
        {
            prjDisplayName = resolve(debug, localConfig, config.getString("projectDisplayName"));
        }
        else
        {
            prjDisplayName = parent.getValue("projectDisplayName");
        }

        String acronym = null;
        if (config.has("projectAcronym"))
        {
            acronym = resolve(debug, localConfig, config.getString("projectAcronym"));
        }
        else
        {
            acronym = parent.getValue("projectAcronym");
        }

        // In validation-only mode the parameters are reported through validateConfig and the
        // missing-value checks below are not applied; the object is still built, possibly with
        // null fields.
        if (localConfig.isOnlyValidation())
        {
            validateConfig
               (debug.isInfoLoggable(CLASSNAME) ? debug : null,
                indent,
                false,
                "CreateADPProjectAction",
                localConfig.isOnlyValidationWithInfo(),
                stats,
                parent,
                localConfig,
                config,
                EXPECTEDCONFIGPARAMSWITHPARENT,
                EXPECTEDCONFIGPARAMS,
                OPTIONALCONFIGPARAMSWITHPARENT,
                OPTIONALCONFIGPARAMS);
        }
        else
        {
            // Missing parameters are an error only for an enabled sub-action; a disabled or
            // undetermined (null) one is built even if incomplete.
            Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
            if (isEnabled != null && isEnabled)
            {
                if (prjDisplayName == null)
                {
                    throw new IllegalArgumentException("Parameter 'projectDisplayName' is missing and no value available from parent action");
                }
                if (acronym == null)
                {
                    throw new IllegalArgumentException("Parameter 'projectAcronym' is missing");
                }

                if (!config.has("projectDescription"))
                {
                    throw new IllegalArgumentException("Parameter 'projectDescription' is missing");
                }
            }
        }

        // Example: a description "Demo" is stored as "<HTML><p>Demo<br /></p></HTML>", and
        // unwrapDescription turns it back into "Demo" for toJSON.
        String projectDescription = null;
        if (config.has("projectDescription"))
        {
            // wrap the description as HTML text
            projectDescription = new StringBuilder()
               .append("<HTML><p>")
               .append(resolve(debug, localConfig, config.getString("projectDescription")))
               .append("<br /></p></HTML>")
               .toString();
        }

        // Unlike the bootstrap settings, the retry count can be inherited from the parent; if
        // neither source has it, 5 is used below.
        Integer maxBASQueryRetries = null;
        if (config.has("maxBASQueryRetries"))
        {
            maxBASQueryRetries = config.getInt("maxBASQueryRetries");
        }
        else
        {
            maxBASQueryRetries = parent.getValueInt("maxBASQueryRetries");
        }

        // The bootstrap poll settings stay null when absent, and their defaults are applied only
        // when run starts polling.
        Integer maxBootstrapCompletionPolls = null;
        if (config.has("maxBootstrapCompletionPolls"))
        {
            maxBootstrapCompletionPolls = config.getInt("maxBootstrapCompletionPolls");
        }

        Integer delayBetweenBootstrapCompletionPolls = null;
        if (config.has("delayBetweenBootstrapCompletionPolls"))
        {
            delayBetweenBootstrapCompletionPolls = config.getInt("delayBetweenBootstrapCompletionPolls");
        }

        if (maxBASQueryRetries == null)
        {
            maxBASQueryRetries = 5;
        }

        return new CreateADPProjectAction(commonData, acronym, prjDisplayName, projectDescription, maxBASQueryRetries,
                                          maxBootstrapCompletionPolls, delayBetweenBootstrapCompletionPolls);
    }

    public CreateADPProjectAction(CommonData commonData,
                                  String projectAcronym,
                                  String projectDisplayName,
                                  String projectDescription,
                                  int maxBASQueryRetries,
                                  Integer maxBootstrapCompletionPolls,
                                  Integer delayBetweenBootstrapCompletionPolls)
    {
        super(commonData, false);

        this.projectAcronym = projectAcronym;
        this.projectDisplayName = projectDisplayName;
        this.projectDescription = projectDescription;
        this.maxBASQueryRetries = maxBASQueryRetries;
        this.maxBootstrapCompletionPolls = maxBootstrapCompletionPolls;
        this.delayBetweenBootstrapCompletionPolls = delayBetweenBootstrapCompletionPolls;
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

        result.put("projectDisplayName", this.projectDisplayName);
        result.put("projectAcronym", this.projectAcronym);
        // The stored HTML wrapper is removed, so the written value matches what the config
        // originally held.
        result.put("projectDescription", unwrapDescription(this.projectDescription));

        result.put("maxBASQueryRetries", this.maxBASQueryRetries);

        if (this.maxBootstrapCompletionPolls != null)
        {
            result.put("maxBootstrapCompletionPolls", this.maxBootstrapCompletionPolls);
        }
        if (this.delayBetweenBootstrapCompletionPolls != null)
        {
            result.put("delayBetweenBootstrapCompletionPolls", this.delayBetweenBootstrapCompletionPolls);
        }

        return result;
    }

    /**
     * Reverses the wrapping done in createFromJSON. The middle part is returned only when the
     * value is long enough for both markers (9 + 17 = 26 characters), starts with the prefix and
     * ends with the suffix. Anything else, including null, is returned unchanged.
     */
    private static String unwrapDescription(String description)
    {
        String prefix = "<HTML><p>";
        String suffix = "<br /></p></HTML>";
        if (description != null && description.length() >= prefix.length() + suffix.length()
            && description.startsWith(prefix) && description.endsWith(suffix))
        {
            return description.substring(prefix.length(), description.length() - suffix.length());
        }
        return description;
    }

    @Override
    public AutomationActionStatus run
        (ILog log,
         int indent,
         RetrievalConfig rConfig,
         ILocalConfig localConfig,
         Map<String, Object> globalContext,
         Map<String, Object> internalContext)
    {
        boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
        String indentStr = getIndent(indent);

        long start = System.currentTimeMillis();

        // A non-null result ends the run before the try block, so printCompleteSubAction is not
        // called for a disabled sub-action.
        AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
        if (disabledCheckResult != null) return disabledCheckResult;

        printStartSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);

        // The BAS endpoint is used for search, creation and deletion; the ADP designer endpoint is
        // used only for bootstrapping.
        String basRESTEndpointUrl = localConfig.getBASRESTEndpointUrl();
        String adpRESTEndpointUrl = localConfig.getADPDesignerRESTEndpointUrl();

        try
        {
            // Verify if project with same name already exists
            // If yes -> Skip

            ADP_PRJ adpPrj = BASManagerFacade.searchForADPProject(log, rConfig, basRESTEndpointUrl, this.projectDisplayName, this.projectAcronym, this.maxBASQueryRetries);
            // The search matches on both display name and acronym, with maxBASQueryRetries passed
            // to the facade. An existing project is put into the context just as a new one would
            // be, so later sub-actions see the same result either way.
            if (adpPrj != null)
            {
                printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping project creation - ADP project '" + this.projectDisplayName + "' already exists");

                // add project to context
                internalContext.put("project", adpPrj);

                return AutomationActionStatus.SKIP;
            }
            else
            {
                StudioConfig basConfig = BASManagerFacade.getStudioConfig(log, rConfig, basRESTEndpointUrl);

                // The CONTENT project type supplies the repoId that both creation and, on failure,
                // deletion of the project need.
                StudioConfig.ProjectType projectType = basConfig.getProjectType(log, BAS_PROJECT_TYPE.CONTENT, false);
                if (projectType == null)
                {
                    printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to find ProjectType - Check if expected project types can be found in BA Studio");

                    // isSkipSubactionsOnFailure chooses between failing only this sub-action and
                    // also skipping the remaining ones; every failure path in run makes the same
                    // choice.
                    return (this.isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
                }

                // Create ADP project
                adpPrj = (ADP_PRJ) BASManagerFacade.createProject(log, rConfig, basRESTEndpointUrl, projectType.repoId, this.projectAcronym, this.projectDisplayName, this.projectDescription, "content", false, false);
                // The createProject result is cast to ADP_PRJ. A failed creation is reported
                // through isSuccess and getError, not through an exception, so it is checked here
                // before bootstrapping.
                if (!adpPrj.isSuccess())
                {
                    printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to create ADP project '" + this.projectDisplayName + "' - Error '" + adpPrj.getError() + "'");

                    return (this.isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
                }

                printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully created ADP project '" + this.projectDisplayName + "'");

                // Bootstrap the project
                int localMaxBootstrapCompletionPolls = (this.maxBootstrapCompletionPolls != null) ? this.maxBootstrapCompletionPolls : 15;
                // Example: with neither setting configured, bootstrapProject is given 15 polls
                // with a delay of 10 between them; bootstrapProject interprets the delay value.
                int localDelayBetweenBootstrapCompletionPolls = (this.delayBetweenBootstrapCompletionPolls != null) ? this.delayBetweenBootstrapCompletionPolls : 10;

                BootstrapProjectResult bootstrapResult = ADPManagerUtil.bootstrapProject(log, rConfig, adpRESTEndpointUrl, adpPrj, localMaxBootstrapCompletionPolls, localDelayBetweenBootstrapCompletionPolls);
                // There are three outcomes. Ready stores the project and succeeds. Still
                // initializing after all polls returns a failure and keeps the project. Any other
                // state falls through to the deletion below.
                if (bootstrapResult.ready)
                {
                    printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully bootstrapped ADP project - Display name '" + adpPrj.displayName + "' (Name '" + adpPrj.acronym + "')");

                    // add it to context
                    internalContext.put("project", adpPrj);

                    return AutomationActionStatus.SUCCESS;
                }
                else
                {
                    if (bootstrapResult.initializing)
                    {
                        printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to bootstrap ADP project - Display name '" + adpPrj.displayName + "' (Name '" + adpPrj.acronym + "') - Bootstrapping did not complete in time");

                        return (this.isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
                    }
                    else
                    {
                        printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to bootstrap ADP project - Display name '" + adpPrj.displayName + "' (Name '" + adpPrj.acronym + "')\n" + bootstrapResult);
                    }
                }

                // Delete project since bootstrapping has failed
                DeleteProjectResult result = BASManagerFacade.deleteProject(log, rConfig, basRESTEndpointUrl, projectType.repoId, adpPrj.acronym, "content");
                // Deletion names the project by its acronym. Its outcome is only logged, and the
                // sub-action reports failure whether or not the delete worked.
                if (result.successful)
                {
                    printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully deleted ADP project - Display name '" + adpPrj.displayName + "' (Name '" + adpPrj.acronym + "') after bootstrapping failed");
                }
                else
                {
                    printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to delete ADP project - Display name '" + adpPrj.displayName + "' (Name '" + adpPrj.acronym + "') after bootstrapping failed\n" + result);
                }

                return (this.isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
            }
        }
        finally
        {
            // Runs for every return inside the try, including SKIP, so each started sub-action
            // logs its completion together with the time elapsed since start.
            printCompleteSubAction(log, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
        }
    }
}
