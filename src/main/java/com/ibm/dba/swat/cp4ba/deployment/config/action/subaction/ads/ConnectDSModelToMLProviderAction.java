/*
 * Builds a sub-action from JSON that points a decision service's model at a deployment of an ML
 * provider, and runs it against the decision designer REST endpoint. createFromJSON takes the
 * project name from the config or from the parent action. It checks the five required parameters
 * when the sub-action is enabled, and keeps the test input as text and the expected output as a
 * JSON object. run finds or reuses the project cached under "project" in the internal context and
 * reads the model's current binding. It compares that binding with the one built from the three ML
 * fields, writes the new binding only when they differ, and then optionally runs a test
 * prediction. binding() rebuilds the desired binding each time, so the comparison, the update and
 * toJSON all use the same three keys.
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
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Binds a predictive model of a decision service to a model deployed at one of the project's ML
 * providers. With a test input, the prediction the binding gives must equal the expected output.
 * Ends in SKIP when the model is already bound that way.
 */
public class ConnectDSModelToMLProviderAction extends AbstractActionSubActionBase implements ISubAction {
	public static final String CLASSNAME = ConnectDSModelToMLProviderAction.class.getName();
	public static final String IDENTIFIER = "CONNECTDSMODELTOMLPROVIDER";
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList("decisionsPrjDisplayName");
	/**
	 * createFromJSON loops over this list, so adding a name here makes that parameter mandatory
	 * for an enabled sub-action.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList("decisionServiceName", "modelName", "mlProviderName", "mlModelName", "mlDeploymentName");
	private static final Map<String, Optional> OPTIONALCONFIGPARAMSWITHPARENT = new HashMap<String, Optional>();
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
	static {
		OPTIONALCONFIGPARAMSWITHPARENT.put("maxBASQueryRetries", new Optional(true, "5"));
		// The test input and expected output are optional; the default text only appears in
		// validation output.
		OPTIONALCONFIGPARAMS.put("testPredictionInput", new Optional(true, "-not used-"));
		OPTIONALCONFIGPARAMS.put("testPredictionExpectedOutput", new Optional(true, "-not used-"));
	}

	private String decisionsPrjDisplayName;
	private String decisionServiceName;
	private String modelName;
	private String mlProviderName;
	private String mlModelName;
	private String mlDeploymentName;
	/**
	 * Kept as JSON text, the form in which it is passed to testPrediction.
	 */
	private String testPredictionInput;
	/**
	 * Null when the key is absent or not a JSON object; then any non-null prediction is accepted.
	 */
	private JSONObject testPredictionExpectedOutput;
	private int maxBASQueryRetries;

	public static ConnectDSModelToMLProviderAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		// A config value is resolved and wins over the parent's value, which is used as it is.
		String decisionsPrjDisplayName = config.has("decisionsPrjDisplayName") ? resolve(debug, localConfig, config.getString("decisionsPrjDisplayName")) : parent.getValue("decisionsPrjDisplayName");
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "ConnectDSModelToMLProviderAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig,
					config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, OPTIONALCONFIGPARAMSWITHPARENT, OPTIONALCONFIGPARAMS);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// Required parameters are enforced only for an enabled sub-action outside
			// validation-only mode; a disabled one is built with nulls.
			if (isEnabled != null && isEnabled.booleanValue()) {
				if (decisionsPrjDisplayName == null) throw new IllegalArgumentException("Parameter 'decisionsPrjDisplayName' is missing and no value available from parent action");
				for (String param : EXPECTEDCONFIGPARAMS) {
					if (!config.has(param)) throw new IllegalArgumentException("Parameter '" + param + "' is missing");
				}
			}
		}
		// Retries come from the config, else from the parent, else 5.
		Integer maxBASQueryRetries = config.has("maxBASQueryRetries") ? Integer.valueOf(config.getInt("maxBASQueryRetries")) : parent.getValueInt("maxBASQueryRetries");
		// Each string parameter is resolved; the test input is taken raw through toString and is
		// not resolved, so a JSON object and a string in the config both end up as text.
		return new ConnectDSModelToMLProviderAction(commonData, decisionsPrjDisplayName, config.has("decisionServiceName") ? resolve(debug, localConfig, config.getString("decisionServiceName")) : null,
				config.has("modelName") ? resolve(debug, localConfig, config.getString("modelName")) : null, config.has("mlProviderName") ? resolve(debug, localConfig, config.getString("mlProviderName")) : null,
				config.has("mlModelName") ? resolve(debug, localConfig, config.getString("mlModelName")) : null, config.has("mlDeploymentName") ? resolve(debug, localConfig, config.getString("mlDeploymentName")) : null,
				config.has("testPredictionInput") ? config.get("testPredictionInput").toString() : null, config.optJSONObject("testPredictionExpectedOutput"),
				maxBASQueryRetries != null ? maxBASQueryRetries : 5);
	}

	public ConnectDSModelToMLProviderAction(CommonData commonData, String decisionsPrjDisplayName, String decisionServiceName, String modelName, String mlProviderName, String mlModelName,
			String mlDeploymentName, String testPredictionInput, JSONObject testPredictionExpectedOutput, int maxBASQueryRetries) {
		super(commonData, false);
		this.decisionsPrjDisplayName = decisionsPrjDisplayName;
		this.decisionServiceName = decisionServiceName;
		this.modelName = modelName;
		this.mlProviderName = mlProviderName;
		this.mlModelName = mlModelName;
		this.mlDeploymentName = mlDeploymentName;
		this.testPredictionInput = testPredictionInput;
		this.testPredictionExpectedOutput = testPredictionExpectedOutput;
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

	/**
	 * The desired binding with the keys mlProviderName, mlModelName and mlDeploymentName; a null
	 * field leaves its key out, because JSONObject.put with a null value removes the key.
	 */
	private JSONObject binding() {
		return new JSONObject().put("mlProviderName", mlProviderName).put("mlModelName", mlModelName).put("mlDeploymentName", mlDeploymentName);
	}

	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONCommon();
		result.put("decisionsPrjDisplayName", decisionsPrjDisplayName);
		result.put("decisionServiceName", decisionServiceName);
		result.put("modelName", modelName);
		JSONObject binding = binding();
		// The binding's keys are written flat into the result, under the same names that
		// createFromJSON reads.
		for (String key : binding.keySet()) result.put(key, binding.get(key));
		// Parsed back into an object so the output holds JSON rather than a quoted string.
		if (testPredictionInput != null) result.put("testPredictionInput", new JSONObject(testPredictionInput));
		result.put("testPredictionExpectedOutput", testPredictionExpectedOutput);
		result.put("maxBASQueryRetries", maxBASQueryRetries);
		return result;
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		final long start = System.currentTimeMillis();
		// A non-null result means the sub-action is disabled and already handled, before the start
		// message and the try block.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null)
			return disabledCheckResult;
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		final String adsRESTEndpointUrl = localConfig.getADSDesignerRESTEndpointUrl();
		try {
			// A cached project is reused only when its display name matches; otherwise BAS is
			// searched, and the result is cached for later sub-actions.
			ADS_PRJ prj = (ADS_PRJ) internalContext.get("project");
			if (prj == null || !decisionsPrjDisplayName.equals(prj.displayName)) {
				prj = BASManagerFacade.searchForADSProject(debug, rConfig, localConfig.getBASRESTEndpointUrl(), decisionsPrjDisplayName, maxBASQueryRetries);
				if (prj == null) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to find decision project '" + decisionsPrjDisplayName + "'");
					// isSkipSubactionsOnFailure chooses between a plain failure and a failure that
					// also skips the remaining sub-actions.
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				internalContext.put("project", prj);
			}
			// A null binding means the model was not found, which counts as a failure rather than
			// a skip.
			JSONObject current = ADSManagerUtil.getModelBinding(debug, rConfig, adsRESTEndpointUrl, prj, decisionServiceName, modelName);
			if (current == null) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Model '" + modelName + "' of decision service '" + decisionServiceName + "' not found");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// similar() compares content regardless of key order; a matching binding ends in SKIP
			// without writing it and without running the test prediction.
			if (current.similar(binding())) {
				printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping connecting model '" + modelName + "' - Already connected to ML model '" + mlModelName + "'");
				return AutomationActionStatus.SKIP;
			}
			// The binding is rebuilt here, so it carries exactly the keys that were just compared.
			if (!ADSManagerUtil.setModelBinding(debug, rConfig, adsRESTEndpointUrl, prj, decisionServiceName, modelName, binding())) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to connect model '" + modelName + "' to ML provider '" + mlProviderName + "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// The test runs only when an input was configured. A null output always fails, and the
			// expected output is compared only when one was given; for example, an input with no
			// expected output passes on any non-null result.
			if (testPredictionInput != null) {
				JSONObject output = ADSManagerUtil.testPrediction(debug, rConfig, adsRESTEndpointUrl, prj, decisionServiceName, modelName, testPredictionInput);
				if (output == null || (testPredictionExpectedOutput != null && !output.similar(testPredictionExpectedOutput))) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed test prediction of model '" + modelName + "' - Output '" + output + "', expected '"
							+ testPredictionExpectedOutput + "'");
					// The binding has already been written at this point, so a failed test leaves
					// the new binding in place.
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
			}
			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully connected model '" + modelName + "' of decision service '" + decisionServiceName
					+ "' to ML model '" + mlModelName + "' of provider '" + mlProviderName + "'");
			return AutomationActionStatus.SUCCESS;
		} finally {
			// Runs after every return inside the try, so the completion message is printed on
			// success, skip and failure.
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
