/*
 * Builds, serializes and runs a sub action that adds or deletes docker pull secrets in one OCP
 * namespace. createFromJSON reads the namespace and a "secrets" array of SecretEntity objects, and
 * toJSON writes the same keys back. run takes the OCP environment from the local config's "OCPEnv"
 * global param, checks the namespace and lists its secrets once, then walks the entities in list
 * order. It creates missing secrets and deletes existing ones, stopping at the first failed call.
 * The status is SKIP when no entity changed anything, otherwise SUCCESS.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Project;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secret;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secrets;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// defines a subaction to manage docker repo pull secrets in a namespace on OCP
public class ManageDockerPullSecretsAction extends AbstractActionSubActionBase implements ISubAction {
	public static final String CLASSNAME = ManageDockerPullSecretsAction.class.getName();

	public static final String IDENTIFIER = "MANAGEDOCKERPULLSECRETS";

	protected static final String NAMESPACE = "namespaceName";
	protected static final String SECRETS = "secrets";

	protected static final String ACTION = "action";
	protected static final String SECRETNAME = "secretName";
	protected static final String DOCKERSERVER = "dockerServer";
	protected static final String DOCKERUSERNAME = "dockerUserName";
	protected static final String DOCKERTOKEN = "dockerToken";

	/**
	 * Only used in validation-only mode, where validateConfig checks the config keys against these
	 * two names.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays
			.asList(new String[] { NAMESPACE, SECRETS });

	/**
	 * In validation-only mode the config is checked by validateConfig and a missing key never
	 * throws here. Otherwise an enabled sub action with no namespaceName or secrets key fails with
	 * IllegalArgumentException.
	 */
	public static ManageDockerPullSecretsAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig,
			IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		// commmon stuff
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		// now specific
		if (localConfig.isOnlyValidation()) {
			// The logger is handed on only when info logging is on for this class; otherwise
			// validateConfig gets null.
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false,
					ManageDockerPullSecretsAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats,
					parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, null);
		} else {
			// A null result counts like disabled, so the mandatory parameter checks are skipped.
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled.booleanValue()) {
				// if enabled, check for mandatory params
				if (!config.has(NAMESPACE)) {
					throw new IllegalArgumentException("Parameter '" + NAMESPACE + "' is missing");
				}
				if (!config.has(SECRETS)) {
					throw new IllegalArgumentException("Parameter '" + SECRETS + "' is missing");
				}
			}
		}
		// A configured namespace goes through resolve; without the key the parent's namespaceName
		// value is inherited.
		String namespace = config.has(NAMESPACE) ? resolve(debug, localConfig, config.getString(NAMESPACE))
				: parent.getValue(NAMESPACE);
		JSONArray entitiesArr = config.has(SECRETS) ? config.getJSONArray(SECRETS) : null;
		List<SecretEntity> entities = new ArrayList<SecretEntity>();
		// A missing secrets array yields an empty list, so run only does the namespace and secret
		// lookups and then returns SKIP.
		int size = entitiesArr != null ? entitiesArr.length() : 0;
		for (int i = 0; i < size; i++) {
			// Each array element must be a JSON object, or org.json's getJSONObject throws.
			entities.add(SecretEntity.fromJSON(entitiesArr.getJSONObject(i)));
		}
		return new ManageDockerPullSecretsAction(commonData, namespace, entities);
	}

	// ---- helper class for the entities to manage

	public static class SecretEntity {
		private ACTION_ADD_DELETE action;
		private String secretName;
		private String dockerServer;
		private String dockerUserName;
		private String dockerToken;

		public SecretEntity(ACTION_ADD_DELETE action, String secretName, String dockerServer, String dockerUserName,
				String dockerToken) {
			super();
			this.action = action;
			this.secretName = secretName;
			this.dockerServer = dockerServer;
			this.dockerUserName = dockerUserName;
			this.dockerToken = dockerToken;
		}

		/**
		 * Every key is optional and an absent key leaves its field null. An entity with a null
		 * action is neither ADD nor DELETE, so run passes over it without changing allSkipped.
		 */
		public static SecretEntity fromJSON(JSONObject json) {
			ACTION_ADD_DELETE action = json.has(ACTION) ? ACTION_ADD_DELETE.parse(json.getString(ACTION)) : null;
			String secretName = json.has(SECRETNAME) ? json.getString(SECRETNAME) : null;
			String dockerServer = json.has(DOCKERSERVER) ? json.getString(DOCKERSERVER) : null;
			String dockerUserName = json.has(DOCKERUSERNAME) ? json.getString(DOCKERUSERNAME) : null;
			String dockerToken = json.has(DOCKERTOKEN) ? json.getString(DOCKERTOKEN) : null;
			return new SecretEntity(action, secretName, dockerServer, dockerUserName, dockerToken);
		}

		public JSONObject toJSON() {
			JSONObject result = new JSONObject();
			// The action is stored by its label; org.json's put with a null value removes the key,
			// so null fields are left out of the result.
			result.put(ACTION, action != null ? action.label : null);
			result.put(SECRETNAME, secretName);
			result.put(DOCKERSERVER, dockerServer);
			result.put(DOCKERUSERNAME, dockerUserName);
			result.put(DOCKERTOKEN, dockerToken);
			return result;
		}
	}

	// ---- instance methods
	private String namespace;
	/**
	 * The constructor replaces this initial list with the list it is given.
	 */
	private List<SecretEntity> entities = new ArrayList<ManageDockerPullSecretsAction.SecretEntity>();

	public ManageDockerPullSecretsAction(CommonData commonData, String namespace, List<SecretEntity> entities) {
		super(commonData, false);
		this.namespace = namespace;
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
		// Entities are written in list order, which is also the order run processes them.
		JSONArray entities = new JSONArray();
		for (SecretEntity entity : this.entities) {
			entities.put(entity.toJSON());
		}
		JSONObject result = toJSONCommon();
		result.put(NAMESPACE, namespace);
		result.put(SECRETS, entities);
		return result;
	}

	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		// check whether in test mode and sub action is marked as such
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, getClass(),
				indentStr, localConfig, globalContext, internalContext);
		// A non-null result returns before the start message and outside the try, so no completion
		// message is printed for it.
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}
		printStartSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		// The cast assumes the "OCPEnv" global param holds an EnvironmentInformation.
		EnvironmentInformation envInfo = (EnvironmentInformation) localConfig.getGlobalParamObj("OCPEnv");
		// The finally block prints the completion message on every return below, success or
		// failure.
		try {
			Project project = envInfo.getNamespace(namespace);
			if (project.isFailure()) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failed to manage docker pull secrets in namespace '" + namespace + "' - Error "
								+ project.errorMessage);
				// Whether later sub actions are skipped depends on isSkipSubactionsOnFailure from
				// the common data.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			}
			// The secret list is read once before the loop and is not refreshed after a create or
			// delete, so each lookup below sees this snapshot.
			Secrets secrets = envInfo.getSecrets(namespace);
			if (secrets.isFailure()) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failed to manage docker pull secrets for namespace '" + namespace + "' - Error "
								+ secrets.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			}
			// Becomes false only after a real create or delete, not after a skipped entity.
			boolean allSkipped = true;
			for (SecretEntity entity : entities) {
				Secret secret = secrets.getSecret(entity.secretName);
				// A missing secret is created; an existing one is left untouched and skipped.
				if (entity.action == ACTION_ADD_DELETE.ADD) {
					if (secret != null) {
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
								"Skipping adding docker pull secret '" + entity.secretName + "' in namespace '"
										+ namespace + "' - Secret already exists");
						continue; // try next one
					} else {
						secret = envInfo.createDockerPullSecret(namespace, entity.secretName, entity.dockerServer,
								entity.dockerUserName, entity.dockerToken);
						// Success needs both isSuccess and created(); any other result that is not
						// a failure lands in the unexpected-state branch.
						if (secret.isSuccess() && secret.created()) {
							printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
									"Successfully created docker pull secret '" + entity.secretName
											+ "' in namespace '" + namespace + "'");
							allSkipped = false;
							continue; // try the next if any
						} else if (secret.isFailure()) {
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
									"Failed to create docker pull secret '" + entity.secretName + "' in namespace '"
											+ namespace + "' - Error " + secret.getErrorMessage());
							// Returning here leaves the remaining entities unprocessed, while
							// secrets already created or deleted stay as they are.
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
									: AutomationActionStatus.FAILURE;
						} else {
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
									"Failed to create docker pull secret '" + entity.secretName + "' in namespace '"
											+ namespace + "' - Unexpected state: Error " + secret.getErrorMessage());
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
									: AutomationActionStatus.FAILURE;
						}
					}
				} else if (entity.action == ACTION_ADD_DELETE.DELETE) {
					if (secret == null) {
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
								"Skipping deletion of docker pull secret '" + entity.secretName + "' in namespace '"
										+ namespace + "' - Secret does not exist in namespace");
						continue; // try next one
					} else {
						// The Secret object from the snapshot is passed, not just its name.
						secret = envInfo.deleteSecret(secret);
						// As with create, both isSuccess and deleted() are needed to count as
						// done.
						if (secret.isSuccess() && secret.deleted()) {
							printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
									"Successfully deleted secret '" + entity.secretName + "' in namespace '"
											+ namespace + "'");
							allSkipped = false;
							continue; // try the next if any
						} else if (secret.isFailure()) {
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
									"Failed to delete secret '" + entity.secretName + "' in namespace '" + namespace
											+ "' - Error " + secret.getErrorMessage());
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
									: AutomationActionStatus.FAILURE;
						} else {
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
									"Failed to delete secret '" + entity.secretName + "' in namespace '" + namespace
											+ "' - Unexpected state: Error " + secret.getErrorMessage());
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
									: AutomationActionStatus.FAILURE;
						}
					}
				}
			}
			// For example, [ADD of an existing secret, DELETE of an existing secret] skips the
			// first and deletes the second, giving SUCCESS; if both had been skipped the result
			// would be SKIP.
			return allSkipped ? AutomationActionStatus.SKIP : AutomationActionStatus.SUCCESS;
		} finally {
			printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext,
					internalContext);
		}

	}

}
