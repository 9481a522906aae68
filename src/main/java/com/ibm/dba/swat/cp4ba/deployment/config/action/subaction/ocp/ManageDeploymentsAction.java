/*
 * Builds a sub-action from JSON config that deletes listed deployments in one namespace and then
 * waits for their pods to go away. createFromJSON either validates the config or checks the
 * required keys, resolves the namespace and the polling settings, and turns each entry of the
 * deployments array into a DeploymentEntity. toJSON writes the same keys back. run reads the
 * EnvironmentInformation stored under the global param "OCPEnv", looks up the namespace and its
 * deployments, and deletes each matching entry. After each deletion it polls once per pod label of
 * that deployment, and it returns SKIP when nothing was deleted.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Deployment;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Deployments;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Project;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageDeploymentsAction extends AbstractActionSubActionBase implements ISubAction {
	public static final String CLASSNAME = ManageDeploymentsAction.class.getName();
	public static final String IDENTIFIER = "MANAGEDEPLOYMENTS";

	protected static final String NAMESPACE = "namespaceName";
	protected static final String DELETEPOD_MAXPOLLS = "maximumNumPollsForDeletion";
	protected static final String DELETEPOD_SLEEPSECONDS = "sleepBetweenPollsInSecondsForDeletion";
	
	protected static final String DEPLOYMENTS = "deployments";
	protected static final String ACTION = "action";
	protected static final String DEPLOYMENTNAME = "deploymentName";
	protected static final String IMAGEPULLSECRETNAME = "imagePullSecretName";

	/**
	 * Required keys, handed to validateConfig only in validation-only mode.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] { NAMESPACE, DEPLOYMENTS });
	/**
	 * Both polling keys are registered as optional for validation with the string "10", the same
	 * number run falls back to when the field is null.
	 */
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
	
	static {
		OPTIONALCONFIGPARAMS.put(DELETEPOD_MAXPOLLS, new Optional(true, "10"));
		OPTIONALCONFIGPARAMS.put(DELETEPOD_SLEEPSECONDS, new Optional(true, "10"));
	}


	public static ManageDeploymentsAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig,
			IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		// Common data is gathered before the mode branch, so validation-only runs still return a
		// full action object.
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		
		// Validation-only mode reports problems into stats instead of throwing, and passes the log
		// only when info logging is on for this class. Otherwise the required keys are enforced
		// only when isEnabled is TRUE, so a disabled action or one with a null result may lack
		// them.
		if(localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, ManageDeploymentsAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		}else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);

			if ((isEnabled != null) && isEnabled.booleanValue()) {
				if (!config.has(NAMESPACE)) {
					throw new IllegalArgumentException("Parameter '" + NAMESPACE + "' is missing");
				}
				if (!config.has(DEPLOYMENTS)) {
					throw new IllegalArgumentException("Parameter '" + DEPLOYMENTS + "' is missing");
				}
			}
		}

		// Without its own namespaceName the parent's value is used, and resolve is applied only to
		// the locally configured value.
		String namespace = config.has(NAMESPACE)
				? resolve(debug, localConfig, config.getString(NAMESPACE))
				: parent.getValue(NAMESPACE);
		
		String maxRepeatStr = config.has(DELETEPOD_MAXPOLLS) ? config.getString(DELETEPOD_MAXPOLLS) : null;
		String sleepSecondsStr = config.has(DELETEPOD_SLEEPSECONDS) ? config.getString(DELETEPOD_SLEEPSECONDS) : null;

		// Values are resolved before parsing, so text that is not an integer after resolving
		// throws NumberFormatException here. A missing key stays null, which makes run use 10 and
		// makes toJSON omit the key.
		Integer maxRepeat = maxRepeatStr != null ? Integer.valueOf(resolve(debug, localConfig, maxRepeatStr)) : null;
		Integer sleepSeconds = sleepSecondsStr != null ? Integer.valueOf(resolve(debug, localConfig, sleepSecondsStr)) : null;

		// A missing deployments array gives an empty list, and run then returns SKIP because no
		// deletion happens.
		JSONArray entitiesArr = config.has(DEPLOYMENTS) ? config.getJSONArray(DEPLOYMENTS) : null;
		List<DeploymentEntity> entities = new ArrayList<DeploymentEntity>();
		int size = entitiesArr != null ? entitiesArr.length() : 0;
		for (int i = 0; i < size; i++) {
			entities.add(DeploymentEntity.fromJSON(entitiesArr.getJSONObject(i)));
		}


		return new ManageDeploymentsAction(commonData, namespace, maxRepeat, sleepSeconds, entities);
	}

	/**
	 * One entry of the deployments array. The action is null when the key is absent, and run
	 * ignores such entries because neither of its branches matches null.
	 */
	public static class DeploymentEntity {
		private ACTION_ADD_DELETE action;
		private String deploymentName;
		private String imagePullSecretNameName;

		public DeploymentEntity(ACTION_ADD_DELETE action, String deploymentName, String imagePullSecretNameName) {
			this.action = action;
			this.deploymentName = deploymentName;
			this.imagePullSecretNameName = imagePullSecretNameName;
		}

		public static DeploymentEntity fromJSON(JSONObject json) {
			ACTION_ADD_DELETE action = json.has(ACTION) ? ACTION_ADD_DELETE.parse(json.getString(ACTION)) : null;
			String deploymentName = json.has(DEPLOYMENTNAME) ? json.getString(DEPLOYMENTNAME) : null;
			String imagePullSecretNameName = json.has(IMAGEPULLSECRETNAME) ? json.getString(IMAGEPULLSECRETNAME) : null;

			// ADD is rejected at parse time, so entities built through fromJSON only ever hold
			// DELETE or null. The ADD branch in run can only be reached through the public
			// constructor.
			if(action == ACTION_ADD_DELETE.ADD) {
				throw new IllegalArgumentException("Add deployment is currently not supported");
			}
			
			return new DeploymentEntity(action, deploymentName, imagePullSecretNameName);
		}

		public JSONObject toJSON() {
			JSONObject result = new JSONObject();

			// With org.json, putting a null value removes the key, so absent fields stay absent
			// and read back as null through fromJSON.
			result.put(ACTION, action != null ? action.label : null);
			result.put(DEPLOYMENTNAME, deploymentName);
			result.put(IMAGEPULLSECRETNAME, imagePullSecretNameName);

			return result;
		}
	}

	private String namespace;
	private Integer maxRepeat;
	private Integer sleepSeconds;
	private List<DeploymentEntity> entities = new ArrayList<DeploymentEntity>();

	public ManageDeploymentsAction(CommonData commonData, String namespace, Integer maxRepeat, Integer sleepSeconds, List<DeploymentEntity> entities) {
		super(commonData, false);
		this.namespace = namespace;
		this.maxRepeat = maxRepeat;
		this.sleepSeconds = sleepSeconds;
		this.entities = entities;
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
		// Mirrors the keys createFromJSON reads. The namespace written out is the already resolved
		// one (or the parent's), not the raw configured text.
		JSONArray entities = new JSONArray();
		for (DeploymentEntity entity : this.entities) {
			entities.put(entity.toJSON());
		}

		JSONObject result = toJSONCommon();
		result.put(NAMESPACE, namespace);
		if (this.maxRepeat != null) {
			// Written as strings because createFromJSON reads these keys with getString.
			result.put(DELETEPOD_MAXPOLLS, String.valueOf(this.maxRepeat));
		}
		if (this.sleepSeconds != null) {
			result.put(DELETEPOD_SLEEPSECONDS, String.valueOf(this.sleepSeconds));
		}
		result.put(DEPLOYMENTS, entities);
		return result;
	}

	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);

		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();

		// A non-null status means the sub-action must not run. Returning here, outside the try,
		// means neither the start message nor the completion message is printed.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if(disabledCheckResult != null) {
			return disabledCheckResult;
		}

		printStartSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		// If "OCPEnv" is not set, envInfo is null and the first call inside the try throws. The
		// finally block still prints completion.
		EnvironmentInformation envInfo = (EnvironmentInformation) localConfig.getGlobalParamObj("OCPEnv");

		try {
			// The namespace is checked first, so a missing namespace fails before the deployments
			// are listed.
			Project project = envInfo.getNamespace(this.namespace);
			if(project.isFailure()) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage deployments in namespace '" + this.namespace + "' - Error " + project.errorMessage);
				// isSkipSubactionsOnFailure, from the base class, decides whether a failure also
				// skips the remaining sub-actions. Every failure exit below uses the same choice.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			Deployments deployments = envInfo.getDeployments(this.namespace);
			if(deployments.isFailure()) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage deployments for namespace '" + this.namespace + "' - Error " + deployments.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			// These fallbacks match the optional defaults. Each pod label gets the same poll
			// budget, and it is not shared across labels.
			int maxRepeatLocal = maxRepeat != null ? maxRepeat.intValue() : 10;
			int sleepSecondsLocal = sleepSeconds != null ? sleepSeconds.intValue() : 10;
			
			
			// Becomes false only after a confirmed deletion. Entries missing from the namespace,
			// or with a null action, leave it true.
			boolean allSkipped = true;
			for(DeploymentEntity entity : this.entities) {
				if(entity.action == ACTION_ADD_DELETE.ADD) {
					if(project.isFailure()) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to add deployment '" + entity.deploymentName + "' for namespace '" + this.namespace + "' - Error " + project.errorMessage);
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					throw new IllegalArgumentException("Adding deployments this way is currently not supported");
				}else if(entity.action == ACTION_ADD_DELETE.DELETE) {
					// The lookup is by name in the list fetched before the loop. A missing name is
					// skipped rather than failed, so a second run after a successful deletion
					// skips instead of failing.
					Deployment deployment = deployments.getDeployment(entity.deploymentName);
					if(deployment == null) {
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of deployment '" + entity.deploymentName + "' in namespace '" + this.namespace + "' - Deployment does not exist in namespace");
						continue;
					}
					
					Deployment deletedDeployment = envInfo.deleteDeployment(deployment);
					// Success requires both isSuccess and deleted(). A result that is neither a
					// failure nor deleted is reported as an unexpected state. Either failure stops
					// the loop, leaving later entries untouched, and earlier deletions stay done.
					if(deletedDeployment.isSuccess() && deletedDeployment.deleted()) {
						printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully deleted deployment '" + entity.deploymentName + "' in namespace '" + this.namespace + "'");
						allSkipped = false;
					}else {
						if(deletedDeployment.isFailure()) {
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to delete deployment '" + entity.deploymentName + "' in namespace '" + this.namespace + "' - Error " + deletedDeployment.getErrorMessage());
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						}else {
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to delete deployment '" + entity.deploymentName + "' in namespace '" + this.namespace + "' - Unexpected state: Error " + deletedDeployment.getErrorMessage());
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						}
					}
					
					
					// Wait until the pods selected by each of the deployment's pod labels are gone
					Iterator<Map.Entry<String,String>> iter = deployment.podLabels.entrySet().iterator();
					while(iter.hasNext()) {
						Map.Entry<String,String> podLabel = iter.next();
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Starting to wait for pods with label '" + podLabel.getKey() + "=" + podLabel.getValue() + "' in namespace '" + this.namespace + "' to be deleted");
						long startWait = System.currentTimeMillis();
						// The labels come from the deployment object read before deletion. A null
						// result means the pods are gone, and any other string is the error text
						// that ends the run.
						String result = envInfo.waitForPodsToBeDeleted(this.namespace, podLabel.getKey(), podLabel.getValue(), maxRepeatLocal, sleepSecondsLocal);
						if(result != null) {
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to wait for all pods with label '" + podLabel.getKey() + "=" + podLabel.getValue() + "' from deployment '" + entity.deploymentName + "' in namespace '" + this.namespace + "' to get deleted - " + result);
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						}else {
							// Elapsed time is measured per label from startWait, not from the
							// start of the sub-action.
							printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully waited for all pods with label '" + podLabel.getKey() + "=" + podLabel.getValue() + "' in namespace '" + this.namespace + "' to be deleted - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
						}
					}
					continue;
				}
			}
			
			// For example, with entries for an absent deployment "a" and a present deployment "b",
			// b's deletion flips the flag and the result is SUCCESS. If both are absent, the
			// result is SKIP.
			if(allSkipped) {
				return AutomationActionStatus.SKIP;
			}else {
				return AutomationActionStatus.SUCCESS;
			}
		} finally {
			// Runs on every exit after the start message, including failure returns and
			// exceptions, and reports the time elapsed since start.
			printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
