/*
 * Builds a sub action from JSON config that deletes named secrets in one namespace, and runs it
 * against the EnvironmentInformation stored in the local config's "OCPEnv" global parameter.
 * createFromJSON checks the config, resolves the namespace, and turns each entry of the "secrets"
 * array into a SecretEntity; toJSON writes the same keys back out. run looks up the namespace and
 * its secret list once, then walks the entities in list order and deletes each secret that exists.
 * The first failure ends the run with FAILURE, or with FAILUREANDSKIPREMAINING when
 * isSkipSubactionsOnFailure is set. Otherwise run returns SKIP if nothing was deleted and SUCCESS
 * if at least one secret was.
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

/**
 * A sub action to manage secrets in a namespace.
 */
public class ManageSecretsAction extends AbstractActionSubActionBase implements ISubAction {

	public static final String CLASSNAME = ManageSecretsAction.class.getName();
	/**
	 * Returned by getIdentifier.
	 */
	public static final String IDENTIFIER = "MANAGESECRETS";
	
	/**
	 * These JSON keys are read by createFromJSON and fromJSON and written by both toJSON methods,
	 * so changing one changes the config format in both directions.
	 */
	protected static final String NAMESPACE = "namespaceName";
	protected static final String SECRETS = "secrets";
	protected static final String ACTION = "action";
	protected static final String SECRETNAME = "secretName";
	
	/**
	 * Handed to validateConfig as the parameters this sub action expects.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(NAMESPACE, SECRETS);
	
	/**
	 * One requested operation on one secret; the action is null when the config entry has no
	 * "action" key.
	 */
	public static class SecretEntity {
		
		
		private ACTION_ADD_DELETE action;
		private String secretName;
		
		
		public SecretEntity(final ACTION_ADD_DELETE action, final String secretName) {
			super();
			this.action = action;
			this.secretName = secretName;
		}


		/**
		 * A missing key yields a null field rather than an error, but an ADD action throws here,
		 * so a parsed config can never hold an ADD entity.
		 */
		public static SecretEntity fromJSON(final JSONObject json) {
			final ACTION_ADD_DELETE action = json.has(ACTION) ? ACTION_ADD_DELETE.parse(json.getString(ACTION)) : null;
			final String secretName = json.has(SECRETNAME) ? json.getString(SECRETNAME) : null;
			if (action == ACTION_ADD_DELETE.ADD)
				throw new IllegalArgumentException("Add secret is currently not supported");			
			return new SecretEntity(action, secretName);
		}
		
		/**
		 * org.json's put drops a key whose value is null, so a null action or name is left out and
		 * fromJSON reads it back as null.
		 */
		public JSONObject toJSON() {
			final JSONObject result = new JSONObject();			
			result.put(ACTION, action != null ? action.label : null);
			result.put(SECRETNAME, secretName);
			return result;
		}		
	}
	
	/*
	 **********************************************
	 * Instance variables
	 */
	private String namespace;
	private List<SecretEntity> entities = new ArrayList<SecretEntity>();

	/**
	 * In validation-only mode it reports problems through validateConfig instead of throwing for
	 * missing parameters; in both modes it still builds the action from whatever the config holds.
	 */
	static public ManageSecretsAction createFromJSON(final ILog debug, final int indent, final ILocalConfig localConfig, final IAction parent, final AutomationScriptValidationStats stats, final JSONObject config) {
		final CommonData commonData = getCommonData(debug, parent, localConfig, config);
		
		if (localConfig.isOnlyValidation()) {
			validateConfig(
					debug.isInfoLoggable(CLASSNAME) ? debug : null,
					indent,
					false,
					ManageSecretsAction.class.getSimpleName(),
					localConfig.isOnlyValidationWithInfo(),
					stats,
					parent, localConfig,
					config,
					null,
					EXPECTEDCONFIGPARAMS,
					null,
					null);			
		}
		else {
			// Only an explicit true makes the two parameters mandatory, so a disabled or undecided
			// sub action may omit them.
			final Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled.booleanValue()) {
				if (!config.has(NAMESPACE))			
					throw new IllegalArgumentException("Parameter '" + NAMESPACE + "' is missing");
				if (!config.has(SECRETS))			
					throw new IllegalArgumentException("Parameter '" + SECRETS + "' is missing");
			}
		}
		// An explicit namespace goes through resolve; without one, the parent action's namespace
		// value is used.
		final String namespace = config.has(NAMESPACE) ?  resolve(debug, localConfig, config.getString(NAMESPACE)) : parent.getValue(NAMESPACE);
		
		final JSONArray entitiesArr = config.has(SECRETS) ? config.getJSONArray(SECRETS) : null;
		final List<SecretEntity> entities = new ArrayList<SecretEntity>();		
	
		// A missing "secrets" array gives an empty list, and run then returns SKIP.
		final int size = entitiesArr != null ? entitiesArr.length() : 0;			
		for (int i = 0 ; i < size ; ++i) {
			final JSONObject secretConfig = entitiesArr.getJSONObject(i);
			// An ADD entry makes fromJSON throw, which aborts creation of the whole sub action.
			entities.add(SecretEntity.fromJSON(secretConfig));
		}

		return new ManageSecretsAction(commonData, namespace, entities);
	}
	
	
	public ManageSecretsAction(final CommonData commonData, final String namespace, final List<SecretEntity> entities) {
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
		// Entities are serialized in list order, which is also the order run processes them.
		final JSONArray entities = new JSONArray();
		for (SecretEntity entity : this.entities) 
			entities.put(entity.toJSON());
					
		final JSONObject result = toJSONCommon();
		result.put(NAMESPACE, namespace);
		result.put(SECRETS, entities);
			
		return result;
	}

	
	@Override
	public AutomationActionStatus run(final ILog log, final int indent, final RetrievalConfig rConfig, final ILocalConfig localConfig, final Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		final long start = System.currentTimeMillis();

		// A non-null result means the disabled check produced the status, and run returns it
		// before the start message is logged.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null)
			return disabledCheckResult;
			

		printStartSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		final EnvironmentInformation envInfo = (EnvironmentInformation)localConfig.getGlobalParamObj("OCPEnv");				
		try {	
			// The namespace lookup must succeed before the secrets are listed.
			Project project = envInfo.getNamespace(namespace);
			if (project.isFailure()) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage secrets in namespace '" + namespace + "' - Error " + project.errorMessage);					
				return isSkipSubactionsOnFailure ?  AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// The secret list is fetched once; every lookup below uses this snapshot, not a fresh
			// query.
			Secrets secrets = envInfo.getSecrets(namespace);
			if (secrets.isFailure()) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage secrets for namespace '" + namespace + "' - Error "+ secrets.getErrorMessage());					
				return isSkipSubactionsOnFailure ?  AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
		
			// Stays true unless a deletion succeeds: two entries naming absent secrets give SKIP,
			// while one absent and one deleted give SUCCESS.
			boolean allSkipped = true;
			
			for (SecretEntity entity : entities) {
				// A failed project has already returned above, so an ADD entity here always ends
				// run with an IllegalArgumentException.
				if (entity.action == ACTION_ADD_DELETE.ADD) {
					if (project.isFailure()) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to add secret '" + entity.secretName  + "' for namespace '" + namespace+ "' - Error "+ project.errorMessage);					
						return isSkipSubactionsOnFailure ?  AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					throw new IllegalArgumentException("Adding secret this way is currently not supported");
				}
				else if (entity.action == ACTION_ADD_DELETE.DELETE) {
					Secret secret = secrets.getSecret(entity.secretName);
					// An absent secret is only logged and leaves allSkipped unchanged.
					if (secret == null) {
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of secret '" + entity.secretName  + "' in namespace '" + namespace+ "' - Secret does not exist in namespace");					
						continue;
					}
					// deleteSecret returns a result object, which replaces the looked-up secret
					// for the checks below.
					secret = envInfo.deleteSecret(secret);
					// Success needs both the success flag and the deleted flag.
					if (secret.isSuccess() && secret.deleted()) {
						printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully deleted secret '" + entity.secretName  + "' in namespace '" + namespace+ "'");					
						allSkipped = false;
						continue;
					}
					else if (secret.isFailure()) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to delete secret '" + entity.secretName  + "' in namespace '" + namespace+ "' - Error "+ secret.getErrorMessage());						
						return isSkipSubactionsOnFailure ?  AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					else {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to delete secret '" + entity.secretName  + "' in namespace '" + namespace+ "' - Unexpected state: Error "+ secret.getErrorMessage());						
						return isSkipSubactionsOnFailure ?  AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;						
					}
				}					
			}

			return allSkipped ? AutomationActionStatus.SKIP : AutomationActionStatus.SUCCESS;
		}
		finally { 
			// Runs on every exit after the start message, including returns and exceptions, so
			// start and completion messages stay paired.
			printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);								
		}
	}
}
