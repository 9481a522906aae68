/*
 * Builds and runs a sub-action that links a decision project, looked up through BAS by display
 * name, to a Git repository through the ADS designer REST API. createFromJSON reads the JSON step,
 * resolves placeholders and checks the required values, then passes them to the constructor;
 * toJSON writes them back out. run may first check the Git server from inside an ads-git-service
 * pod with curl, creating egress NetworkPolicies if the call times out. It skips a project that is
 * already connected and then connects. When a local Gitea connection fails with an SSL error,
 * tryToFixSSLCertForLocalGitea copies the ingress router certificate into the CP4BA namespace,
 * adds it to the cluster's trusted certificates and polls until connecting works. The internal
 * context is shared with other sub-actions through the keys "GITREPOURL", "GITREPOEMPTY" and
 * "project".
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.ads.ADSManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.ADS_PRJ;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASManagerFacade;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ACTION;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ExecuteCmdResult;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.NetworkPolicy;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Pod;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Pods;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Project;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secret;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance holds one resolved configuration. run can overwrite gitRepoUrl, so that field is
 * not fixed once the object is built.
 */
public class ConnectWithGitAction extends AbstractActionSubActionBase implements ISubAction
{
	public final static String CLASSNAME = ConnectWithGitAction.class.getName();
	/**
	 * Returned by getIdentifier as the type key for this sub-action.
	 */
	public final static String IDENTIFIER = "CONNECTWITHGIT";

	/**
	 * Label value matched against 'app.kubernetes.io/name' to find the pods that run the curl
	 * check. It is also part of the pod-name pattern shown in network error messages.
	 */
	private final static String ADSGITSERVICEPODNAME = "ads-git-service";
	/**
	 * Name given to the copied router certificate secret in the CP4BA namespace. The same name is
	 * later looked up in, and added to, the cluster's trusted certificate list.
	 */
	private final static String GITEA_TLS_SECRET = "gitea-tls-cert";
	/**
	 * Namespace and name of the source secret that holds the default router TLS certificate. It is
	 * copied only when GITEA_TLS_SECRET is not yet present.
	 */
	private final static String OPENSHIFT_INGRESS_NS = "openshift-ingress";
	private final static String OPENSHIFT_INGRESS_ROUTER_TLS_SECRET = "router-certs-default";
	private final static String PARAM_CHECKCONNECTION = "checkConnection";
	private final static String PARAM_EGRESSNETWORKPOLICIES = "egressNetworkPolicies";
	private final static String PARAM_TRYFIXINGGITEACERTIFICATEISSUE = "tryFixingLocalGiteaCertificateIssue";
	private final static String PARAM_POLLFORTRUSTEDCERTIFICATEUPDATE = "pollForTrustedCertificateUpdate";
	private final static String PARAM_POLLFORTRUSTEDCERTIFICATEUPDATEMAXTIMES = "pollForTrustedCertificateUpdateMaxTimes";
	private final static String PARAM_POLLFORTRUSTEDCERTIFICATEUPDATEPOLLDELAYINMINUTES = "pollForTrustedCertificateUpdatePollDelayInMinutes";
	private final static String PARAM_RESTARTCP4BAOPERATOR = "restartCP4BAOperator";
	private final static String PARAM_CP4BAOPERATORRESTARTMAXREPEAT = "cp4baOperatorRestartMaxRepeat";
	private final static String PARAM_CP4BAOPERATORRESTARTSLEEPSECONDS = "cp4baOperatorRestartSleepSeconds";

	/**
	 * The one-second connect timeout makes an unreachable host fail fast. This turns blocked
	 * egress into a "timed out" curl error, which validateGitConnection handles as a network
	 * problem.
	 */
	private final static String CURLBASE = "curl --connect-timeout 1 ";
	private final static String CURLINSECUREBASE = "curl --connect-timeout 1 --insecure ";
	
	/**
	 * Parameters that may instead be inherited from the parent action, as createFromJSON does for
	 * the project display name.
	 */
	private final static List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList("decisionsPrjDisplayName");
	/**
	 * The local Gitea list leaves out gitApiKey because run then takes the token from the local
	 * configuration.
	 */
	private final static List<String> EXPECTEDCONFIGPARAMS = Arrays.asList("gitRepoUrl","gitApiKey");
	private final static List<String> EXPECTEDCONFIGPARAMS_LOCALGITEA = Arrays.asList("gitRepoUrl");
	
	/**
	 * Maps each optional parameter name to an Optional entry with its default written as text. The
	 * fields below still stay null when a key is missing, and the methods apply their own numeric
	 * fallbacks.
	 */
	private final static Map<String,Optional> OPTIONALCONFIGPARAMS = new HashMap<>();
	private final static Map<String,Optional> OPTIONALCONFIGPARAMSWITHPARENT = new HashMap<>();
	
	static
	{
		OPTIONALCONFIGPARAMS.put(PARAM_CHECKCONNECTION, new Optional(true,"false"));
		OPTIONALCONFIGPARAMS.put(PARAM_EGRESSNETWORKPOLICIES, new Optional(true,"-not set-"));
		OPTIONALCONFIGPARAMS.put(PARAM_TRYFIXINGGITEACERTIFICATEISSUE, new Optional(true,"false"));
		OPTIONALCONFIGPARAMS.put(PARAM_POLLFORTRUSTEDCERTIFICATEUPDATE, new Optional(true,"false"));
		OPTIONALCONFIGPARAMS.put(PARAM_POLLFORTRUSTEDCERTIFICATEUPDATEMAXTIMES, new Optional(true,"60"));
		OPTIONALCONFIGPARAMS.put(PARAM_POLLFORTRUSTEDCERTIFICATEUPDATEPOLLDELAYINMINUTES, new Optional(true,"5"));
		OPTIONALCONFIGPARAMS.put(PARAM_RESTARTCP4BAOPERATOR, new Optional(true,"false"));
		OPTIONALCONFIGPARAMS.put(PARAM_CP4BAOPERATORRESTARTMAXREPEAT, new Optional(true,"12"));
		OPTIONALCONFIGPARAMS.put(PARAM_CP4BAOPERATORRESTARTSLEEPSECONDS, new Optional(true,"5"));
		// Matches the fallback of 5 that createFromJSON uses when neither the step nor the parent
		// gives a value.
		OPTIONALCONFIGPARAMSWITHPARENT.put("maxBASQueryRetries", new Optional(true,"5"));
		
	}

	/**
	 * Set once in createFromJSON: false whenever an API key resolved, otherwise whatever the local
	 * configuration reports about Gitea availability.
	 */
	private boolean useGitea;
	/**
	 * The Boolean and Integer fields stay null when their key is absent, so toJSON can leave them
	 * out. Each use checks for null before reading them.
	 */
	private Boolean checkConnection;
	private List<String> egressNetworkPolicies;
	private Boolean tryFixingLocalGiteaCertificateIssue;
	private Boolean pollForTrustedCertificateUpdate;
	private Integer pollForTrustedCertificateUpdateMaxTimes;
	private Integer pollForTrustedCertificateUpdatePollDelayInMinutes;
	private Boolean restartCP4BAOperator;
	private Integer cp4baOperatorRestartMaxRepeat;
	private Integer cp4baOperatorRestartSleepSeconds;
	/**
	 * Required when the step is enabled. It is compared with the cached project's displayName to
	 * decide whether a new BAS search is needed.
	 */
	private String decisionsPrjDisplayName;
	private String gitRepoUrl;
	private String gitApiKey;
	/**
	 * Always set, because createFromJSON falls back to the parent value and then to 5.
	 */
	private int maxBASQueryRetries;
		
	/**
	 * Resolves and checks a JSON step, then builds the instance. In validation-only mode problems
	 * are reported through validateConfig and nothing is thrown. Otherwise an enabled step with
	 * missing values throws IllegalArgumentException. Optional values are parsed in both modes, so
	 * a malformed number fails here either way.
	 */
	public static ConnectWithGitAction createFromJSON(ILog debug,
			int indent,
			ILocalConfig localConfig,
			IAction parent,
			AutomationScriptValidationStats stats,
			JSONObject config
			)
	{
		
		CommonData commonData = getCommonData(debug, parent, localConfig, config);

		// A value in the step, after placeholder resolution, wins over the parent. Without either
		// it stays null and counts as missing.
		String decisionsPrjDisplayName = config.has("decisionsPrjDisplayName") ? resolve(debug,localConfig, config.getString("decisionsPrjDisplayName")) : parent.getValue("decisionsPrjDisplayName");
		String gitRepoUrl = config.has("gitRepoUrl") ? resolve(debug,localConfig, config.getString("gitRepoUrl")) : null;
		String gitApiKey = config.has("gitApiKey") ? resolve(debug,localConfig, config.getString("gitApiKey")) : null;
		// Either placeholder, in any letter case, is swapped for the local Gitea API key. If the
		// local configuration returns null here, the key counts as absent when useGitea is chosen
		// below.
		if("$GITREPOAPIKEY$".equalsIgnoreCase(gitApiKey) || "$ADSGITREPOAPIKEY$".equalsIgnoreCase(gitApiKey))
		{
			gitApiKey = localConfig.getLocalGiteaRepoAPIKey();
		}

		// Worked cases: a resolved key gives false; no key with a local Gitea available gives
		// true; no key and no Gitea gives false, and then the gitApiKey check below throws for an
		// enabled step.
		boolean useGitea = false;
		if(gitApiKey!=null)
			useGitea = false;
		else
			useGitea = localConfig.isLocalGiteaAvailable();

		// Decides which required-parameter list validation enforces, so Gitea steps are not asked
		// for a key.
		List<String> expectedConfigParams = useGitea ? EXPECTEDCONFIGPARAMS_LOCALGITEA : EXPECTEDCONFIGPARAMS;

		if(localConfig.isOnlyValidation())
		{
			// The logger is passed only when info logging is on for this class; otherwise null is
			// passed.
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "ConnectWithGitAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, expectedConfigParams, OPTIONALCONFIGPARAMSWITHPARENT, null);
		}
		else
		{
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null result from isEnabled counts as disabled, so the required-value checks are
			// skipped and a disabled step may lack them.
			if(isEnabled!=null && isEnabled)
			{
				if(decisionsPrjDisplayName==null)
					throw new IllegalArgumentException("Parameter 'decisionsPrjDisplayName' is missing and no value available from parent action");
				
				if(gitRepoUrl==null)
					throw new IllegalArgumentException("Parameter 'gitRepoUrl' is missing or could not be resolved");
				
				if(!useGitea && gitApiKey==null)
	    			throw new IllegalArgumentException("Parameter 'gitApiKey' is missing or could not be resolved");
			}
		}

		// Boolean.valueOf yields true only for the text "true", in any case; any other string
		// gives false. getString expects a JSON string, so a bare JSON boolean is not read here.
		Boolean checkConnection = config.has(PARAM_CHECKCONNECTION) ? Boolean.valueOf(config.getString(PARAM_CHECKCONNECTION)) : null;
		
		//egressNetworkPolicies
		JSONArray egressNetworkPoliciesArr = config.has(PARAM_EGRESSNETWORKPOLICIES) ? config.getJSONArray(PARAM_EGRESSNETWORKPOLICIES) : null;
		List<String> egressNetworkPolicies = new ArrayList<>();
		int len = egressNetworkPoliciesArr != null ? egressNetworkPoliciesArr.length() : 0;
		for(int i=0; i<len; i++)
			egressNetworkPolicies.add(egressNetworkPoliciesArr.getString(i));
		
		Boolean tryFixingGiteaCertificateIssue = config.has(PARAM_TRYFIXINGGITEACERTIFICATEISSUE) ? Boolean.valueOf(config.getString(PARAM_TRYFIXINGGITEACERTIFICATEISSUE)) : null;
		Boolean pollForTrustedCertificateUpdate = config.has(PARAM_POLLFORTRUSTEDCERTIFICATEUPDATE) ? Boolean.valueOf(config.getString(PARAM_POLLFORTRUSTEDCERTIFICATEUPDATE)) : null;
		// Numeric options are also read as strings. Text that is not a number makes
		// Integer.valueOf throw NumberFormatException while the step is built.
		Integer pollForTrustedCertificateUpdateMaxTimes = config.has(PARAM_POLLFORTRUSTEDCERTIFICATEUPDATEMAXTIMES) ? Integer.valueOf(config.getString(PARAM_POLLFORTRUSTEDCERTIFICATEUPDATEMAXTIMES)) : null;
		Integer pollForTrustedCertificateUpdatePollDelayInMinutes = config.has(PARAM_POLLFORTRUSTEDCERTIFICATEUPDATEPOLLDELAYINMINUTES) ? Integer.valueOf(config.getString(PARAM_POLLFORTRUSTEDCERTIFICATEUPDATEPOLLDELAYINMINUTES)) : null;
		Boolean restartCP4BAOperator = config.has(PARAM_RESTARTCP4BAOPERATOR) ? Boolean.valueOf(config.getString(PARAM_RESTARTCP4BAOPERATOR)) : null;
		Integer cp4baOperatorRestartMaxRepeat = config.has(PARAM_CP4BAOPERATORRESTARTMAXREPEAT) ? Integer.valueOf(config.getString(PARAM_CP4BAOPERATORRESTARTMAXREPEAT)) : null;
		Integer cp4baOperatorRestartSleepSeconds = config.has(PARAM_CP4BAOPERATORRESTARTSLEEPSECONDS) ? Integer.valueOf(config.getString(PARAM_CP4BAOPERATORRESTARTSLEEPSECONDS)) : null;
		
		// Unlike the other numeric options, this one is read with getInt, so a JSON number is
		// taken directly.
		Integer maxBASQueryRetries = config.has("maxBASQueryRetries") ? Integer.valueOf(config.getInt("maxBASQueryRetries")) : parent.getValueInt("maxBASQueryRetries");
		if(maxBASQueryRetries==null)
			maxBASQueryRetries = 5; //Default

		return new ConnectWithGitAction(commonData, useGitea, decisionsPrjDisplayName, gitRepoUrl, gitApiKey, checkConnection, egressNetworkPolicies, tryFixingGiteaCertificateIssue, pollForTrustedCertificateUpdate, pollForTrustedCertificateUpdateMaxTimes, pollForTrustedCertificateUpdatePollDelayInMinutes, restartCP4BAOperator, cp4baOperatorRestartMaxRepeat, cp4baOperatorRestartSleepSeconds, maxBASQueryRetries);
	}
	
	/**
	 * Stores the values exactly as createFromJSON resolved them. Nulls in the boxed options mean
	 * "not configured".
	 */
	public ConnectWithGitAction(
			CommonData commonData,
			boolean useGitea,
			String decisionsPrjDisplayName, 
			String gitRepoUrl,
			String gitApiKey,
			Boolean checkConnection,
			List<String> egressNetworkPolicies,
			Boolean tryFixingCertificateIssue,
			Boolean pollForTrustedCertificateUpdate,
			Integer pollForTrustedCertificateUpdateMaxTimes,
			Integer pollForTrustedCertificateUpdatePollDelayInMinutes,
			Boolean restartCP4BAOperator,
			Integer cp4baOperatorRestartMaxRepeat,
			Integer cp4baOperatorRestartSleepSeconds,
			int maxBASQueryRetries
			)
	{
		super(commonData, false);
		this.useGitea = useGitea;
		this.decisionsPrjDisplayName = decisionsPrjDisplayName;
		this.gitRepoUrl = gitRepoUrl;
		this.gitApiKey = gitApiKey;
		this.checkConnection = checkConnection;
		this.egressNetworkPolicies = egressNetworkPolicies;
		this.tryFixingLocalGiteaCertificateIssue = tryFixingCertificateIssue;
		this.pollForTrustedCertificateUpdate = pollForTrustedCertificateUpdate;
		this.pollForTrustedCertificateUpdateMaxTimes = pollForTrustedCertificateUpdateMaxTimes;
		this.pollForTrustedCertificateUpdatePollDelayInMinutes = pollForTrustedCertificateUpdatePollDelayInMinutes;
		this.restartCP4BAOperator = restartCP4BAOperator;
		this.cp4baOperatorRestartMaxRepeat = cp4baOperatorRestartMaxRepeat;
		this.cp4baOperatorRestartSleepSeconds = cp4baOperatorRestartSleepSeconds;
		this.maxBASQueryRetries = maxBASQueryRetries;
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
	
	/**
	 * Writes the resolved values. A placeholder key is therefore written as the key it resolved
	 * to. Unset options are left out so they read back as null. maxBASQueryRetries is always
	 * written, even when it came from the parent or the default.
	 */
	@Override
	public JSONObject toJSON()
	{		
		JSONObject result = toJSONCommon();
		result.put("decisionsPrjDisplayName", this.decisionsPrjDisplayName);
		result.put("gitRepoUrl", this.gitRepoUrl);
		if(this.gitApiKey!=null)
			result.put("gitApiKey", this.gitApiKey);
		if(this.checkConnection!=null)
			result.put(PARAM_CHECKCONNECTION,String.valueOf(this.checkConnection));
		if(this.egressNetworkPolicies!=null && !this.egressNetworkPolicies.isEmpty())
		{
			JSONArray egressNetworkPoliciesArr = new JSONArray();
			for(String egressNetworkPolicy : this.egressNetworkPolicies)
				egressNetworkPoliciesArr.put(egressNetworkPolicy);
			result.put(PARAM_EGRESSNETWORKPOLICIES, egressNetworkPoliciesArr);
		}
		if(this.tryFixingLocalGiteaCertificateIssue!=null)
			result.put(PARAM_TRYFIXINGGITEACERTIFICATEISSUE,String.valueOf(this.tryFixingLocalGiteaCertificateIssue));
		if(this.pollForTrustedCertificateUpdate!=null)
			result.put(PARAM_POLLFORTRUSTEDCERTIFICATEUPDATE,String.valueOf(this.pollForTrustedCertificateUpdate));
		if(this.pollForTrustedCertificateUpdateMaxTimes!=null)
			result.put(PARAM_POLLFORTRUSTEDCERTIFICATEUPDATEMAXTIMES,String.valueOf(this.pollForTrustedCertificateUpdateMaxTimes));
		if(this.pollForTrustedCertificateUpdatePollDelayInMinutes!=null)
			result.put(PARAM_POLLFORTRUSTEDCERTIFICATEUPDATEPOLLDELAYINMINUTES,String.valueOf(this.pollForTrustedCertificateUpdatePollDelayInMinutes));
		if(this.restartCP4BAOperator!=null)
			result.put(PARAM_RESTARTCP4BAOPERATOR,String.valueOf(this.restartCP4BAOperator));
		if(this.cp4baOperatorRestartMaxRepeat!=null)
			result.put(PARAM_CP4BAOPERATORRESTARTMAXREPEAT,String.valueOf(this.cp4baOperatorRestartMaxRepeat));
		if(this.cp4baOperatorRestartSleepSeconds!=null)
			result.put(PARAM_CP4BAOPERATORRESTARTSLEEPSECONDS,String.valueOf(this.cp4baOperatorRestartSleepSeconds));
		result.put("maxBASQueryRetries", this.maxBASQueryRetries);
		return result;
	}
	
	/**
	 * Adds the repository URL to the base label for enabled steps. When run has replaced the
	 * placeholder, the resolved URL is shown.
	 */
	@Override
	protected String getSubActionLabel(ILog debug,
			Class clazz,
			boolean isDisabled,
			ILocalConfig localConfig,
			Map<String,Object> globalContext, 
			Map<String, Object> internalContext)
	{
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
		if(isEnabled)
			return new StringBuilder()
			.append(superLabel)
			.append(" - gitRepo=")
			.append(gitRepoUrl)
			.toString();
		else
			return superLabel;
	}

	/**
	 * Returns SKIP when the project is already connected, SUCCESS after a connection, and FAILURE
	 * or FAILUREANDSKIPREMAINING depending on isSkipSubactionsOnFailure. The direct return after a
	 * failed pre-check and every failure inside the certificate repair return plain FAILURE, and
	 * the repair path turns them into the configured failure status.
	 */
	@Override
	public AutomationActionStatus run(ILog debug,
			int indent,
			RetrievalConfig rConfig,
			ILocalConfig localConfig,
			Map<String,Object> globalContext,
			Map<String,Object> internalContext)
	{
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);

		long start = System.currentTimeMillis();

		// The GITREPOURL key marks a repository created by an earlier sub-action in the same run.
		// GITREPOEMPTY is false when it is absent, so a created repository with no emptiness flag
		// counts as not empty.
		boolean isGitRepoCreatedByAction = internalContext.containsKey("GITREPOURL");
		boolean isGitRepoEmpty = internalContext.containsKey("GITREPOEMPTY") ? (boolean) internalContext.get("GITREPOEMPTY") : false;
		
		// The field itself is overwritten. If the context has no GITREPOURL, it becomes null and
		// the check below fails the step.
		if("!GITREPOURL!".equalsIgnoreCase(gitRepoUrl))
			this.gitRepoUrl = (String) internalContext.get("GITREPOURL");

		// The disabled check comes before the null URL check, so a disabled step never fails
		// because of an unresolved placeholder.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(),indentStr,localConfig,globalContext,internalContext);
		if(disabledCheckResult != null)
			return disabledCheckResult;

		// Returns before printStartSubAction, so no start or completion lines are printed for this
		// case.
		if(gitRepoUrl==null )
		{
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to resolve placeholder '!GITREPOURL!' - Likely no proceeding (active) 'CREATEGITREPO' action");
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}
		
		printStartSubAction(debug, isFineLoggable, getClass(),indentStr,localConfig,globalContext,internalContext);

		String basRESTEndpointUrl = localConfig.getBASRESTEndpointUrl();
		String adsRESTEndpointUrl = localConfig.getADSDesignerRESTEndpointUrl();

		ADS_PRJ prj = null;
		// The project is cached in the shared internal context, so later sub-actions reuse it
		// instead of searching BAS again when its display name matches; a failed search is not cached.
		if(internalContext.containsKey("project") && decisionsPrjDisplayName.equals(((ADS_PRJ) internalContext.get("project")).displayName))
		{
			prj = (ADS_PRJ) internalContext.get("project");	
		}
		else
		{
			// A null result ends the step with failure and nothing is cached. The next sub-action
			// therefore searches BAS again.
			prj = BASManagerFacade.searchForADSProject(debug, rConfig, basRESTEndpointUrl, decisionsPrjDisplayName,maxBASQueryRetries);  
			if(prj==null)
			{
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to find decision project '" + decisionsPrjDisplayName + "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			internalContext.put("project", prj);
		}

		// The finally block prints the completion line for every return from this block. The
		// project-lookup failure above returns before it, so no completion line is printed in that
		// case.
		try
		{
			//Check connectivity to git server first if requested and skip connecting if not available
			AutomationActionStatus gitServerConnectionCheckResult = null;
			// No check is made when checkConnection is null or false.
			// gitServerConnectionCheckResult then stays null, which later blocks the SSL repair
			// path.
			if(checkConnection!=null && checkConnection)
			{
				gitServerConnectionCheckResult = validateGitConnection(debug, indent, isFineLoggable, indentStr, localConfig, useGitea, gitRepoUrl);
				// Only FAILURE stops here. FAILUREINTERNAL, the SSL status, goes on to the connect
				// attempt so the certificate repair can be tried when that attempt also fails.
				if(gitServerConnectionCheckResult == AutomationActionStatus.FAILURE)
					return gitServerConnectionCheckResult;
			}
			
			String connectedGitRepo = ADSManagerUtil.getConncectedGitRepo(debug, rConfig, adsRESTEndpointUrl, prj);
			// An empty string counts as not connected, just like null.
			if(connectedGitRepo!=null && connectedGitRepo.length()!=0)
			{
				printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping connecting decision project '" + prj.displayName + "' to Git repo '" + gitRepoUrl + "' - Decision project is already connected to Git repo '" + connectedGitRepo + "'");
				return AutomationActionStatus.SKIP;
			}
			else
			{
				// Connecting is refused only for a repository created earlier in this run that the
				// context marks as not empty. Repositories given directly by URL are not checked.
				if(isGitRepoCreatedByAction && !isGitRepoEmpty)
				{
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to connect decision project '" + prj.displayName + "' to Git repo '" + gitRepoUrl + "' as repo is not empty (see warning from previous action");
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				
				String localGitToken;
				if(useGitea)
					localGitToken = localConfig.getLocalGiteaRepoAPIKey();
				else
					localGitToken = gitApiKey;

				// Not retried here. A non-SSL failure, or an SSL failure without the conditions
				// below, ends the step.
				ConnectWithGitResult connectionResult = ADSManagerUtil.connectWithGit(debug, rConfig, adsRESTEndpointUrl, prj, gitRepoUrl, localGitToken);
				if(connectionResult.isSucess())
				{
					printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully connected decision project '" + prj.displayName + "' to Git repo '" + gitRepoUrl + "'");
					return AutomationActionStatus.SUCCESS;
				}
				else
				{
					// The repair runs only when all of these hold: the curl pre-check ran and saw
					// an SSL error, the target is the local Gitea, repair was requested, and the
					// connect call itself reports an SSL error.
					if(gitServerConnectionCheckResult==AutomationActionStatus.FAILUREINTERNAL &&
							useGitea &&
							tryFixingLocalGiteaCertificateIssue!=null && tryFixingLocalGiteaCertificateIssue==Boolean.TRUE &&
							connectionResult.isSSLConnectionError())
					{
						// Any status other than SUCCESS from the repair becomes this step's
						// configured failure status.
						AutomationActionStatus fixSSLResult = tryToFixSSLCertForLocalGitea(debug,indent,isFineLoggable,indentStr,rConfig,localConfig,adsRESTEndpointUrl,prj,localGitToken);
						if(fixSSLResult == AutomationActionStatus.SUCCESS)
							return AutomationActionStatus.SUCCESS;
						else
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					else //Error somewhere else
					{
						printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to connect decision project '" + prj.displayName + "' to Git repo '" + gitRepoUrl + "'");
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
				}

			}
		}
		finally
		{
			printCompleteSubAction(debug, isFineLoggable, getClass(),indentStr,start,localConfig,globalContext,internalContext);
		}
	}

	/**
	 * Makes ADS trust the Gitea route certificate and retries the connection. The route must use
	 * edge TLS termination. The steps are: ensure the copied secret exists, ensure it is in the
	 * trusted list, then poll the connection. Without polling enabled, it returns FAILURE after
	 * its setup, leaving the operator to apply the change before the deployment is rerun.
	 */
	private AutomationActionStatus tryToFixSSLCertForLocalGitea(ILog log, int indent, boolean isFineLoggable, String indentStr, RetrievalConfig rConfig,
			ILocalConfig localConfig, String adsRESTEndpointUrl, ADS_PRJ prj, String localGitToken)
	{
		//1. Copy the router TLS secret from the openshift-ingress namespace to the CP4BA namespace as gitea-tls-cert
		EnvironmentInformation envInfo = (EnvironmentInformation)localConfig.getGlobalParamObj("OCPEnv");
		// The copy of the router certificate goes into the same namespace whose trusted list is
		// updated.
		String cp4baNamespace = envInfo.getCP4BANamespace();
		Route giteaRoute = envInfo.getGiteaRoute();
		
		if(giteaRoute==null || !giteaRoute.isTLSEdgeTermination())
		{
			//Only edge terminated routes are handled
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "tryToFixSSLCertForLocalGitea", "SSL connection issue to Gitea could not be automatically resolved - TLS for the gitea route is not edge terminated which cannot be handled automatically at this point");
			return AutomationActionStatus.FAILURE;
		}

		// An existing secret with this name is used as it is; it is not compared with the router
		// secret.
		boolean doesCertSecretExist = envInfo.getSecret(cp4baNamespace, GITEA_TLS_SECRET).found();
				
		if(!doesCertSecretExist) //Copy of secret not yet existing in CP4BA namespace
		{
			//Read source secret
			Secret secret = envInfo.getSecret(OPENSHIFT_INGRESS_NS, OPENSHIFT_INGRESS_ROUTER_TLS_SECRET);
			if(!secret.found())
			{
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "tryToFixSSLCertForLocalGitea", "Error finding secret with name '" + OPENSHIFT_INGRESS_ROUTER_TLS_SECRET + "' in namespace '" + OPENSHIFT_INGRESS_NS +"'");
				return AutomationActionStatus.FAILURE;
			}
			
			//Create new secret
			Secret newSecret = new Secret(ACTION.CREATE, GITEA_TLS_SECRET, cp4baNamespace, secret);
			// The secret is built from the source secret's data with ACTION.CREATE and the new
			// name and namespace, then saved. A failed save ends the repair.
			Secret savedSecret = envInfo.createSecret(cp4baNamespace, newSecret.getPutDataAsJSON()); 
			if(!savedSecret.isSuccess())
			{
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "tryToFixSSLCertForLocalGitea", "Error creating new secret with name '" + savedSecret.getName() + "' in namespace '" + savedSecret.getNamespace() + "' as a copy of secret '" + secret.getName() + "' from namespace '" + secret.getNamespace()+"' - Error: " + savedSecret.getErrorMessage());
				return AutomationActionStatus.FAILURE;
			}
			printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "tryToFixSSLCertForLocalGitea", "Successfully created new secret '" + savedSecret.getName() + "' in namespace '" + savedSecret.getNamespace() + "' as a copy of secret '" + secret.getName() + "' from namespace '" + secret.getNamespace()+"'");
		}

		//2. Add copied secret to trusted certificate list in CP4BA
		boolean doesClusterContainTLSSecret = envInfo.hasTrustedCertificateInCP4BACluster(GITEA_TLS_SECRET);
		
		// When unset, these fallbacks give 12 polls of 5 minutes, so the wait message reports 12 *
		// 5 = 60 minutes.
		int localPollForTrustedCertificateUpdateMaxTimes = pollForTrustedCertificateUpdateMaxTimes != null ? pollForTrustedCertificateUpdateMaxTimes.intValue() : 12;
		int localPollForTrustedCertificateUpdatePollDelayInMinutes = pollForTrustedCertificateUpdatePollDelayInMinutes != null ? pollForTrustedCertificateUpdatePollDelayInMinutes.intValue() : 5 ;
		
		if(!doesClusterContainTLSSecret)
		{
			try
			{
				// If this call returns false, nothing is logged and execution falls through to the
				// polling loop below, whatever pollForTrustedCertificateUpdate says.
				if(envInfo.addTrustedCertificateToCP4BACluster(GITEA_TLS_SECRET, true))
				{
					printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "tryToFixSSLCertForLocalGitea", "Successfully added secret '" + GITEA_TLS_SECRET + "' to trusted certificate list of cluster");
					
					// Without polling, the certificate has been added but ADS does not trust it
					// yet, so FAILURE is returned on purpose after the operator restart, if one
					// was requested.
					if(pollForTrustedCertificateUpdate==null || pollForTrustedCertificateUpdate == Boolean.FALSE)
					{
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "tryToFixSSLCertForLocalGitea", "Successfully updated trusted certificate list for CP4BA cluster to trust Gitea route certificate - You need to wait for the CP4BA operator to pick up these changes which may take a considerable amount of time (up to an hour).An indication for that is, that the ads-git-sevice pod(s) have been restarted. After that please rerun the deployment.");
						if(restartCP4BAOperator!=null && restartCP4BAOperator==Boolean.TRUE)
							restartCP4BAOperator(log,isFineLoggable,indentStr,localConfig);
						return AutomationActionStatus.FAILURE;
					}
					else
					{
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "tryToFixSSLCertForLocalGitea", "Successfully updated trusted certificate list for CP4BA cluster to trust Gitea route certificate - Starting to wait up to " + localPollForTrustedCertificateUpdateMaxTimes * localPollForTrustedCertificateUpdatePollDelayInMinutes + " minutes for the update to take place.");
						// The restart is requested before the wait starts, so the operator may
						// pick up the trusted-list change sooner than its own schedule.
						if(restartCP4BAOperator!=null && restartCP4BAOperator==Boolean.TRUE)
							restartCP4BAOperator(log,isFineLoggable,indentStr,localConfig);
					}
				}
			}
			catch (Exception e)
			{
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "tryToFixSSLCertForLocalGitea", "Error adding secret '" + GITEA_TLS_SECRET + "' to trusted certificate list of cluster - Error: " + e + "\n" + Util.getStacktrace(e));
				return AutomationActionStatus.FAILURE;
			}
		}
		else
		{	
			// The certificate is already listed but connecting still fails. Without polling there
			// is nothing left to do in this run.
			if(pollForTrustedCertificateUpdate==null || pollForTrustedCertificateUpdate == Boolean.FALSE)
			{
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "tryToFixSSLCertForLocalGitea", "Skipping update of trusted certificate list for CP4BA cluster, as it already includes the certificate for Gitea route - CP4BA operator has likely not yet reconciled changes to trust store. This may take a considerable amount of time (up to an hour).An indication for that is, that the ads-git-sevice pod(s) have been restarted. After that please rerun the deployment.");
				return AutomationActionStatus.FAILURE;
			}
			else
			{
				printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "tryToFixSSLCertForLocalGitea", "Skipping update of trusted certificate list for CP4BA cluster, as it already includes the certificate for Gitea route");
			}
		}
		
		//Need to wait for operator to apply the change
		SysOut.println(indentStr + "INFO - " + "Starting to wait for the CP4BA operator to apply trusted certificate list change. Expect no visible progress for up to " + localPollForTrustedCertificateUpdateMaxTimes * localPollForTrustedCertificateUpdatePollDelayInMinutes + " minutes");
		
		//3. Try to connect project to GIT repo in a loop until successful or cutoff is reached
		int current = 0;
		// Starting at null lets the loop run at least once when maxTimes is above zero. A maxTimes
		// of zero or less skips the loop and goes straight to the final failure.
		ConnectWithGitResult connectionResult = null;
		// Each pass sleeps first and then connects. With the fallbacks, the first attempt comes
		// after 5 minutes and the last after 60 minutes.
		while((connectionResult==null || connectionResult.isFailure()) && current < localPollForTrustedCertificateUpdateMaxTimes)
		{
			printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "tryToFixSSLCertForLocalGitea", (current + 1) + " time waiting '" + localPollForTrustedCertificateUpdatePollDelayInMinutes + "' minutes before trying to connect project to Gitea again");
			try
			{
				// Converts minutes to milliseconds: 5 * 60 * 1000 = 300000 ms. An interrupt only
				// prints a stack trace, and the attempt goes ahead.
				Thread.sleep(localPollForTrustedCertificateUpdatePollDelayInMinutes*60*1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			current++;
			
			connectionResult = ADSManagerUtil.connectWithGit(log, rConfig, adsRESTEndpointUrl, prj, gitRepoUrl, localGitToken);
			
			if(connectionResult.isSucess())
			{
				printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully connected decision project '" + prj.displayName + "' to Git repo '" + gitRepoUrl + "'");
				return AutomationActionStatus.SUCCESS;
			}
			else //something else than SSL problem : return failure at this point
			{
				// Only SSL errors count as "trust not yet applied" and keep the loop going. Any
				// other error returns at once.
				if(!connectionResult.isSSLConnectionError())
				{
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to connect decision project '" + prj.displayName + "' to Git repo '" + gitRepoUrl+"' - Error: " + connectionResult.getErrorMessage());
					return AutomationActionStatus.FAILURE;
				}
				else
				{
					printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to connect decision project '" + prj.displayName + "' to Git repo '" + gitRepoUrl+"' due to SSL error. Trusted certificate list likely not yet applied. Continue waiting");
				}
			}
		}
		
		// Reached after maxTimes SSL failures in a row.
		printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "tryToFixSSLCertForLocalGitea", "Failed " + localPollForTrustedCertificateUpdateMaxTimes + "times to connect ADS project to Gitea due to certificates issues. Please validate manually that the operator applied the trust certifcate and rerun the deployment");
		return AutomationActionStatus.FAILURE;
	}

	/**
	 * Runs curl against the Git server's scheme and host inside the first ads-git-service pod. It
	 * returns SUCCESS when the command succeeds, FAILUREINTERNAL for a curl error line containing
	 * "SSL", and FAILURE otherwise. After a timeout it can create the configured egress
	 * NetworkPolicies once and then run curl again.
	 */
	private AutomationActionStatus validateGitConnection(ILog log, int indent, boolean isFineLoggable, String indentStr, ILocalConfig localConfig, boolean useGitea, String gitRepoUrl)
	{
		
		EnvironmentInformation envInfo = (EnvironmentInformation)localConfig.getGlobalParamObj("OCPEnv");
		String namespace = envInfo.getCP4BANamespace();
		// Confirms the CP4BA namespace can be read before any pods are queried in it.
		Project project = envInfo.getNamespace(namespace);
		if(project.isFailure())
		{
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "validateGitConnection", "Failed to validate connectivity to git - Error " + project.errorMessage);
			return AutomationActionStatus.FAILURE;
		}
		
		//Find the ads-git-service pod(s)
		Pods pods = envInfo.getPodsWithLabel(namespace, "app.kubernetes.io/name", ADSGITSERVICEPODNAME);
		if(pods.isFailure())
		{
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "validateGitConnection", "Failed to validate connectivity to git - Error " + pods.getErrorMessage());
			return AutomationActionStatus.FAILURE;
		}
		
		List<Pod> podsWithLabel = pods.getPods();
		if(podsWithLabel.isEmpty())
		{
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "validateGitConnection", "No pod(s) with label: Name 'app.kubernetes.io/name' and selector '" + ADSGITSERVICEPODNAME + "' found");
			return AutomationActionStatus.FAILURE;
		}
		
		// Only the first matching pod and its first container are used for the check.
		Pod pod = podsWithLabel.get(0);
		String podName = pod.name;
		String containerName = pod.getFirstContainerName();
		
		String gitUrl = gitRepoUrl.substring(0, gitRepoUrl.indexOf("/",9));  //Includes the first few part of the URL and strips off remainder
		// Only reachability matters: curl fails on timeouts or certificate errors, and a completed
		// request of any kind counts as success.
		String command = CURLBASE + gitUrl;  

		
		// Set after a NetworkPolicy is created successfully. On the next timeout it makes the
		// check return FAILURE instead of creating the policies again.
		boolean networkPolicyCreationAttempt = false; //To prevent multiple attempts
		
		//Run command; after creating network policies the check is repeated
		while(true)
		{
			// Each pass runs the same curl command again. A pass can only loop back through the
			// NetworkPolicy branch; every other outcome returns.
			ExecuteCmdResult result = envInfo.executeRemoteCommand(Duration.ofSeconds(1*60), Duration.ofMinutes(1), namespace, podName,containerName, command);
			if(!result.isFailure())  //success - nice
			{
				printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "validateGitConnection", "Successfuly execute CURL command to check connectivity to Git server '" + gitUrl + "'");
				return AutomationActionStatus.SUCCESS;
			}
			else //Check error
			{
				// Without a "curl:" marker the output cannot be classified, so the full error text
				// is logged and FAILURE is returned.
				int pos = result.error.indexOf("curl:");
				if(pos==-1) //Didn't find  curl error message 
				{
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "validateGitConnection", "Error connecting to Git server '" + gitUrl + "' via CURL\n" + indentStr + "Error:\n" + indentStr + result.getError());
					return AutomationActionStatus.FAILURE;
				}
				else
				{
					int endOfLine = result.error.indexOf("\n",pos);
					// Skips the six characters of "curl: ". For example, "curl: (28) Connection
					// timed out after 1001 milliseconds" leaves "(28) Connection timed out after
					// 1001 milliseconds". When no newline follows, the full error text is used
					// instead.
					String errorLine = endOfLine != -1 && endOfLine > pos ? result.error.substring(pos + 6, endOfLine) : "\n" + indentStr + result.getError();
					// A DNS or connect timeout is taken as blocked network access, which
					// configured NetworkPolicies may fix.
					if((errorLine.indexOf("Resolving timed out") != -1) || (errorLine.indexOf("Connection timed out") != -1))
					{
						String networkMsg = null;
						// The message depends on whether the cluster reports restricted egress and
						// whether the target is the in-cluster Gitea or an external Git server.
						if(envInfo.isRestrictedEgress())
						{
							if(useGitea)
								networkMsg = " - CP4BA cluster configured with restricted internet access with no NetworkPolicy defined to allow access for pod(s) '" + envInfo.getCP4BAClusterName() + "-" + ADSGITSERVICEPODNAME + "-*' to gitea pod in same cluster";
							else
								networkMsg = " - CP4BA cluster configured with restricted internet access with no NetworkPolicy defined to allow internet access for pod(s) '" + envInfo.getCP4BAClusterName() + "-" + ADSGITSERVICEPODNAME + "-*'";
						}
						else
						{
							if(useGitea)
								networkMsg = " - Pod(s) '" + envInfo.getCP4BAClusterName() + "-" + ADSGITSERVICEPODNAME + "-*' have no access to gitea pod in same cluster - Likely internet access restricted and no NetworkPolicy defined";
							else
								networkMsg = " - Pod(s) '" + envInfo.getCP4BAClusterName() + "-" + ADSGITSERVICEPODNAME + "-*' has no access to git server - Likely internet access restricted and no NetworkPolicy defined";
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "validateGitConnection", "Error connecting to Git server '" + gitUrl + "' via CURL\n" + indentStr + networkMsg + " (Error: " + errorLine + ")");
						}
						
						// With policies configured, every policy file is created, and the while
						// loop then runs curl again once.
						if(egressNetworkPolicies!=null && !egressNetworkPolicies.isEmpty()) //Create NetworkPolicies
						{
							if(networkPolicyCreationAttempt) //Already created an attempt -> no further attempt diuring this run
							{
								printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "validateGitConnection", "Error connecting to Git server '" + gitUrl + "' via CURL\n" + indentStr + networkMsg + " (Error: " + errorLine+") - Creating NetworkPolic" + (egressNetworkPolicies.size()==1 ? "y" : "ies") + " did not resolve the issue");
								return AutomationActionStatus.FAILURE;
							}
							
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "validateGitConnection", "Error connecting to Git server '" + gitUrl + "' via CURL\n" + indentStr + networkMsg + " (Error: " + errorLine+") - Attempting to create NetworkPolic" + (egressNetworkPolicies.size()==1 ? "y" : "ies"));
							//Create all configured network policies, then retry the connection check
							for(String egressNetworkPolicy : egressNetworkPolicies)
							{
								String basePath = localConfig.getResourcesBasePath();
								// Policy file names are relative to the parent action's resource
								// folder under the resources base path.
								String finalFileName = basePath + parent.getRelativeBasePath()+"/"+egressNetworkPolicy;
								String  networkPolicyDefinition = null;
								try
								{
									networkPolicyDefinition = FileUtil.readFileToString(finalFileName);
									
									// Placeholders in the policy file are resolved before the text
									// is parsed as JSON. Invalid JSON makes the JSONObject
									// constructor throw, and IOException does not catch that.
									String resolvedNetworkPolicyDefinition = resolve(log, localConfig, null,null, false, networkPolicyDefinition);
									
									//Now create NetworkPolicy
									NetworkPolicy networkPolicy = envInfo.createNetworkPolicy(namespace, new JSONObject(resolvedNetworkPolicyDefinition));
									// Policies are created in list order. The first failure
									// returns FAILURE, and any policies created before it stay in
									// place.
									if(networkPolicy.isSuccess())
									{
										printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "validateGitConnection", "Successfully created NetworkPolicy '" + networkPolicy.getName() + "' in namespace '" + networkPolicy.getNamespace() + "' to allow ads pod(s) to access the internet");
										networkPolicyCreationAttempt = true;
									}
									else
									{
										printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "validateGitConnection", "Failure to create NetworkPolicy to allow ads pod(s) to communicate with the internet - Error: " + networkPolicy.getErrorMessage());
										return AutomationActionStatus.FAILURE;
									}
								}
								catch (IOException e)
								{
									printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "validateGitConnection", "Could not read network policy file '" + finalFileName + "' - Error: " + e + "\n" + Util.getStacktrace(e));
									return AutomationActionStatus.FAILURE;
								}
							}
						}
						else
						{
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "validateGitConnection", "Error connecting to Git server '" + gitUrl + "' via CURL\n" + indentStr + networkMsg + " (Error: " + errorLine+")");
							return AutomationActionStatus.FAILURE;
						}
					}
					else if(errorLine.indexOf("SSL") != -1) // SSL issue
					{
						// This separate status tells run that certificate repair may help, instead
						// of a plain failure.
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "validateGitConnection", "Error connecting to Git server '" + gitUrl + "' via CURL due to SSL issue. Likely self-signed certificate being used\n" + indentStr + " (Error: " + errorLine+")");
						return AutomationActionStatus.FAILUREINTERNAL; //Dedicated status return
					}
					else
					{
						String additionErrMsg = errorLine.indexOf("SSL") != -1 ? " - Likely using self-signed certificate that cannot be validated by ADS" : ""; 
						// Any other curl error, such as a refused connection or an unknown host,
						// ends the check with FAILURE.
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "validateGitConnection", "Error connecting to Git server '" + gitUrl + "' via CURL\n" + indentStr + " - Error: " + errorLine + additionErrMsg);
						return AutomationActionStatus.FAILURE;
					}
				}
			}
		}
		

	}

	/**
	 * Deletes the CP4BA operator pods, selected by label name=ibm-cp4a-operator, and waits for
	 * them to return. With the fallbacks this means up to 12 checks 5 seconds apart. The pods are
	 * deleted so the new trusted certificate list is applied sooner.
	 */
	private void restartCP4BAOperator(ILog log, boolean isFineLoggable, String indentStr, ILocalConfig localConfig)
	{
		int localCp4baOperatorRestartMaxRepeat = cp4baOperatorRestartMaxRepeat != null ? cp4baOperatorRestartMaxRepeat.intValue() : 12;
		int localCp4baOperatorRestartSleepSeconds = cp4baOperatorRestartSleepSeconds != null ? cp4baOperatorRestartSleepSeconds.intValue() : 5;
		
		EnvironmentInformation envInfo = (EnvironmentInformation)localConfig.getGlobalParamObj("OCPEnv");
		String namespace = envInfo.getCP4BANamespace();
		printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "restartCP4BAOperator", "About to restart CP4BA operator pod (selector 'name=ibm-cp4a-operator' in namespace '" + namespace + "')");
		envInfo.deletePodsAndWaitForRestart(namespace, "name", "ibm-cp4a-operator", localCp4baOperatorRestartMaxRepeat, localCp4baOperatorRestartSleepSeconds);
		printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "restartCP4BAOperator", "Successfully restarted CP4BA operator pod (selector 'name=ibm-cp4a-operator' in namespace '" + namespace + "')");
		
	}

	
}
