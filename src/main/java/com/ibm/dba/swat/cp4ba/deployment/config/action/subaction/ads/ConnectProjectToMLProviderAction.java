/*
 * Builds and runs a sub-action that attaches a named ML provider to a decisions project.
 * createFromJSON reads the JSON config, falling back to the parent action for the project display
 * name and retry count, and returns a configured instance. run then gets the project, either from
 * the internal context key "project" (which CreateDecisionsProjectAction also writes) or from a
 * BAS search. It then checks whether the provider already exists, tests the connection to the ML
 * service, and finally connects. The project it finds is stored back under "project" so that later
 * sub-actions sharing the same internal context can reuse it.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.ads.ADSManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.ads.MLProvider;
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

public class ConnectProjectToMLProviderAction extends AbstractActionSubActionBase implements ISubAction {
	public static final String CLASSNAME = ConnectProjectToMLProviderAction.class.getName();

	public static final String IDENTIFIER = "CONNECTPROJECTTOMLPROVIDER";

	/**
	 * Keys that may come from this action's own JSON or, when absent there, from the parent action
	 * through parent.getValue.
	 */
	private static final List<String>              EXPECTEDCONFIGPARAMSWITHPARENT  = Arrays.asList("decisionsPrjDisplayName");
	/**
	 * Keys that must be in this action's own JSON when the action is enabled; createFromJSON
	 * throws IllegalArgumentException for the first one that is missing.
	 */
	private static final List<String>              EXPECTEDCONFIGPARAMS            = Arrays.asList("mlProviderType", "name", "mlServiceUrl");
	private static final Map<String, Optional>     OPTIONALCONFIGPARAMSWITHPARENT  = new HashMap<String, Optional>();
	
	static {
		// Optional with a default of "5", matching the fallback of 5 that createFromJSON applies
		// when neither config nor parent supplies a value.
		OPTIONALCONFIGPARAMSWITHPARENT.put("maxBASQueryRetries", new Optional(true, "5"));
	}

	/**
	 * In validation-only mode, problems are reported through validateConfig and stats rather than
	 * thrown. Otherwise an enabled action with a missing required value fails at once. A disabled
	 * action is still built, with null in any absent string fields.
	 */
	public static ConnectProjectToMLProviderAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		// A local value wins and goes through resolve; the parent's value is used as returned and
		// may be null.
		String decisionsPrjDisplayName = config.has("decisionsPrjDisplayName") ? resolve(debug, localConfig, config.getString("decisionsPrjDisplayName")) : parent.getValue("decisionsPrjDisplayName");
		
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "ConnectProjectToMLProviderAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, OPTIONALCONFIGPARAMSWITHPARENT, null);
		}
		else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null result from isEnabled is treated like false, so the required-parameter checks
			// are skipped.
			if (isEnabled != null && isEnabled.booleanValue()) {
				if (decisionsPrjDisplayName == null) {
					throw new IllegalArgumentException("Parameter 'decisionsPrjDisplayName' is missing and no value available from parent action");
				}
				if (!config.has("mlProviderType")) {
					throw new IllegalArgumentException("Parameter 'mlProviderType' is missing");
				}
				if (!config.has("name")) {
					throw new IllegalArgumentException("Parameter 'name' is missing");
				}
				if (!config.has("mlServiceUrl")) {
					throw new IllegalArgumentException("Parameter 'mlServiceUrl' is missing");
				}
			}
		}
		
		String mlProviderType = config.has("mlProviderType") ? resolve(debug, localConfig, config.getString("mlProviderType")) : null;
		String name = config.has("name") ? resolve(debug, localConfig, config.getString("name")) : null;
		String mlServiceUrl = config.has("mlServiceUrl") ? resolve(debug, localConfig, config.getString("mlServiceUrl")) : null;
		
		// Resolution order is own config, then parent, then 5; for example, with no key in config
		// and null from the parent, the value becomes 5. Unlike the string parameters, this
		// integer is not passed through resolve.
		Integer maxBASQueryRetries = config.has("maxBASQueryRetries") ? Integer.valueOf(config.getInt("maxBASQueryRetries")) : parent.getValueInt("maxBASQueryRetries");
		if (maxBASQueryRetries == null) {
			maxBASQueryRetries = 5;
		}
		
		return new ConnectProjectToMLProviderAction(commonData, decisionsPrjDisplayName, mlProviderType, name, mlServiceUrl, maxBASQueryRetries);
	}
	
	private String decisionsPrjDisplayName;
	private String mlProviderType, name, mlServiceUrl;
	/**
	 * Retry count passed to the BAS project search; it is used only when the project is not
	 * already cached in the internal context.
	 */
	private int    maxBASQueryRetries;

	public ConnectProjectToMLProviderAction(CommonData commonData, String decisionsPrjDisplayName, String mlProviderType, String name, String mlServiceUrl, int maxBASQueryRetries) {
		super(commonData, false);
		this.decisionsPrjDisplayName = decisionsPrjDisplayName;
		this.mlProviderType = mlProviderType; 
		this.name = name; 
		this.mlServiceUrl = mlServiceUrl;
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
		result.put("decisionsPrjDisplayName", decisionsPrjDisplayName);
		result.put("mlProviderType", mlProviderType);
		result.put("name", name);
		result.put("mlServiceUrl", mlServiceUrl);
		result.put("maxBASQueryRetries", maxBASQueryRetries);
		return result;
	}

	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
		// Appends type and name, for example "... - mlProvider=<type>|<name>"; a null field prints
		// as "null".
		return superLabel + " - mlProvider=" + mlProviderType + "|" + name;
	}

	/**
	 * Steps run in a fixed order: disabled check, project lookup, existing-provider check,
	 * connection test, connect. Returning SKIP when a provider with this name already exists lets
	 * a repeated run leave the project unchanged.
	 */
	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		final long start = System.currentTimeMillis();
		
		// Placeholder URL is replaced by the configured OPS REST endpoint
		if ("$MLSERVICEPROVIDERURL$".equals(mlServiceUrl)) {
			mlServiceUrl = localConfig.getOPSRESTEndpointUrl();
		}

		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		final String basRESTEndpointUrl = localConfig.getBASRESTEndpointUrl();
		final String adsRESTEndpointUrl = localConfig.getADSDesignerRESTEndpointUrl();
		
		ADS_PRJ prj;
		// The project may already be in the shared context under "project", for example from
		// CreateDecisionsProjectAction. Using it when its display name matches avoids another BAS search.
		if (internalContext.containsKey("project") && (decisionsPrjDisplayName == null || decisionsPrjDisplayName.equals(((ADS_PRJ)internalContext.get("project")).displayName))) {
			prj = (ADS_PRJ)internalContext.get("project");
		}
		else {
			prj = BASManagerFacade.searchForADSProject(debug, rConfig, basRESTEndpointUrl, decisionsPrjDisplayName, maxBASQueryRetries);
			if (prj == null) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to find decision project '" + decisionsPrjDisplayName + "'");
				// With isSkipSubactionsOnFailure set, FAILUREANDSKIPREMAINING tells the caller to
				// skip the remaining sub-actions; otherwise plain FAILURE is returned.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// Caching the found project lets later sub-actions in the same internal context avoid
			// another BAS search.
			internalContext.put("project", prj);
		}
		try {
			// A non-null result means a provider with this name is already attached to the
			// project.
			MLProvider mlProvider = ADSManagerUtil.getMLProvider(debug, rConfig, adsRESTEndpointUrl, prj, name, false);
			if (mlProvider != null) {
				printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping adding ML provider '" + name + "' to decision project '" + prj.displayName + "' - Decision project already has ML provider");
				return AutomationActionStatus.SKIP;
			}
			
			// Testing first means an unreachable mlServiceUrl ends the action with a failure
			// status before connectToMLServer is ever called.
			boolean success = ADSManagerUtil.testConnectionToMLServer(debug, rConfig, adsRESTEndpointUrl, prj, mlProviderType, name, mlServiceUrl);
			if (!success) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to test connection to ML provider '" + name + "', mlServiceUrl '" + mlServiceUrl + "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully tested connection to ML provider '" + name + "'");
			
			// A null provider is the only failure signal from the connect step; on success the
			// message reports the returned provider's own displayName and name.
			mlProvider = ADSManagerUtil.connectToMLServer(debug, rConfig, adsRESTEndpointUrl, prj, mlProviderType, name, mlServiceUrl);
			if (mlProvider != null) {
				printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully added ML provider '" + mlProvider.displayName + "' (" + mlProvider.name + ") to decision project '" + prj.displayName + "'");
				return AutomationActionStatus.SUCCESS;
			}
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to add ML provider '" + name + "' to decision project '" + prj.displayName + "'");
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}
		finally {
			// Runs on every return inside the try block, including SKIP, and uses start to report
			// the duration.
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
