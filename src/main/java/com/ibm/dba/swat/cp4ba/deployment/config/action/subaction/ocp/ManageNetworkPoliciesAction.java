/*
 * Adds or deletes cluster NetworkPolicies in one namespace as a configurable sub-action.
 * createFromJSON reads a config object, checks it or enforces its required parameters, resolves
 * the namespace and turns each networkPolicies entry into a NetworkPolicyEntity; toJSON writes the
 * same shape back. run takes the environment from the "OCPEnv" global parameter, checks the
 * namespace, fetches its existing policies once, then handles entries in list order: ADD loads a
 * YAML file and creates the policy, DELETE removes a named policy. The first failure ends the run,
 * and a run that neither created nor deleted anything reports SKIP.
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
import com.ibm.dba.swat.cp4ba.tools.ocp.types.NetworkPolicies;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.NetworkPolicy;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Project;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.YAMLUtil;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageNetworkPoliciesAction extends AbstractActionSubActionBase implements ISubAction {
	
	public static final String CLASSNAME = ManageNetworkPoliciesAction.class.getName();
	
	/**
	 * Returned by getIdentifier as the type identifier of this sub-action.
	 */
	public static final String IDENTIFIER = "MANAGENETWORKPOLICIES";
	
	/**
	 * JSON keys shared by createFromJSON, toJSON and the entity's fromJSON/toJSON, so that parsed
	 * and serialized configs keep the same shape.
	 */
	protected static final String NAMESPACE = "namespaceName";
	protected static final String NETWORKPOLICIES = "networkPolicies";
	protected static final String ACTION = "action";
	protected static final String POLICYNAME = "policyName";
	protected static final String POLICYFILENAME = "policyFileName";
	protected static final String ONLYWHENRESTRICTEDINTERNETACCESS = "onlyWhenRestrictedInternetAccess";
	
	/**
	 * Passed to validateConfig in validation-only mode; they are also the two keys createFromJSON
	 * requires when the sub-action is enabled.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(NAMESPACE, NETWORKPOLICIES);
	
	/**
	 * One configured policy operation; any field is null when its key was absent from the config.
	 */
	public static class NetworkPolicyEntity {
		
		private ACTION_ADD_DELETE action;
		private String policyName;
		private String policyFileName;
		private Boolean onlyWhenRestrictedInternetAccess;
		
		public NetworkPolicyEntity(ACTION_ADD_DELETE action, String policyName, String policyFileName, Boolean onlyWhenRestrictedInternetAccess) {
			this.action = action; 
			this.policyName = policyName;
			this.policyFileName = policyFileName;
			this.onlyWhenRestrictedInternetAccess = onlyWhenRestrictedInternetAccess;
		}
		
		/**
		 * Every key is optional and maps to null when missing. The restricted-access flag is read
		 * as text and parsed with Boolean.valueOf, so only a case-insensitive "true" gives true,
		 * and "yes" or "1" give false.
		 */
		public static NetworkPolicyEntity fromJSON(JSONObject json) {
			ACTION_ADD_DELETE action = json.has(ACTION) ? ACTION_ADD_DELETE.parse(json.getString(ACTION)) : null;
			String policyName = json.has(POLICYNAME) ? json.getString(POLICYNAME) : null;
			String policyFileName = json.has(POLICYFILENAME) ? json.getString(POLICYFILENAME) : null;
			Boolean onlyWhenRestrictedInternetAccess = json.has(ONLYWHENRESTRICTEDINTERNETACCESS) ? Boolean.valueOf(json.getString(ONLYWHENRESTRICTEDINTERNETACCESS)) : null;
			return new NetworkPolicyEntity(action, policyName, policyFileName, onlyWhenRestrictedInternetAccess);
		}
		
		public JSONObject toJSON() {
			JSONObject result = new JSONObject();
			// The action key is always put, while the other keys are written only when set, so
			// fromJSON on the output restores the same nulls.
			result.put(ACTION, this.action != null ? this.action.label : null);
			if (this.policyName != null) {
				result.put(POLICYNAME, this.policyName);
			}
			if (this.policyFileName != null) {
				result.put(POLICYFILENAME, this.policyFileName);
			}
			if (this.onlyWhenRestrictedInternetAccess != null) {
				// Written as a string because fromJSON reads this key with getString and
				// Boolean.valueOf.
				result.put(ONLYWHENRESTRICTEDINTERNETACCESS, String.valueOf(this.onlyWhenRestrictedInternetAccess));
			}
			
			return result;
		}
	}
	
	/**
	 * In validation-only mode the config is only checked against EXPECTEDCONFIGPARAMS, with debug
	 * passed only when info logging is on. Otherwise a missing namespace or networkPolicies key
	 * throws IllegalArgumentException, but only when isEnabled returns true; a disabled or
	 * undetermined sub-action tolerates both being absent.
	 */
	public static ManageNetworkPoliciesAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		if (localConfig.isOnlyValidation()) {
			AbstractActionSubActionBase.validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, ManageNetworkPoliciesAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, null);
		} else {
			Boolean isEnabled = AbstractActionSubActionBase.isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled.booleanValue()) {
				if (!config.has(NAMESPACE)) {
					throw new IllegalArgumentException("Parameter '" + NAMESPACE + "' is missing");
				}
				if (!config.has(NETWORKPOLICIES)) {
					throw new IllegalArgumentException("Parameter '" + NETWORKPOLICIES + "' is missing");
				}
			}
			
		}
		// Only a namespace from this config goes through resolve; without the key the parent's
		// value under the same key is used as is.
		String namespace = config.has(NAMESPACE) ? AbstractActionSubActionBase.resolve(debug, localConfig, config.getString(NAMESPACE)) : parent.getValue(NAMESPACE);

		// A missing array gives size 0 and an empty entity list; otherwise entries keep array
		// order, which is the order run processes them in.
		JSONArray entitiesArr = config.has(NETWORKPOLICIES) ? config.getJSONArray(NETWORKPOLICIES) : null;
		List<NetworkPolicyEntity> entities = new ArrayList<>();
		int size = entitiesArr != null ? entitiesArr.length() : 0;
		for(int i = 0; i < size; i++) {
			entities.add(NetworkPolicyEntity.fromJSON(entitiesArr.getJSONObject(i)));
		}
		
		return new ManageNetworkPoliciesAction(commonData, namespace, entities);
	}
	
	private String namespace;
	private List<NetworkPolicyEntity> entities = new ArrayList<>();

	
	/**
	 * Keeps a reference to the caller's list instead of a copy.
	 */
	public ManageNetworkPoliciesAction(CommonData commonData, String namespace, List<NetworkPolicyEntity> entities) {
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
		// Entities are serialized in list order and added after the common fields from
		// toJSONCommon.
		JSONArray entities = new JSONArray();
		for(NetworkPolicyEntity entity : this.entities) {
			entities.put(entity.toJSON());
		}
		JSONObject result = super.toJSONCommon();
		result.put(NAMESPACE, this.namespace);
		result.put(NETWORKPOLICIES, entities);

		return result;
	}

	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		// A disabled sub-action returns here before the try block, so neither the start nor the
		// completion message is printed for it.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}
		printStartSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		
		// The environment must already be stored under "OCPEnv"; run relies on it for the
		// namespace lookup, policy listing, create and delete calls.
		EnvironmentInformation envInfo = (EnvironmentInformation) localConfig.getGlobalParamObj("OCPEnv");
		
		// The finally block prints the completion message on every return below, failures
		// included.
		try {
		
			Project project = envInfo.getNamespace(namespace);
			if (project.isFailure()) {
				// The message speaks of adding even when the entries are deletions; the plural
				// depends on the entity count, one entry giving "NetworkPolicy".
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder().append("Failed to add NetworkPolic").append(entities.size() == 1 ? "y" : "ies").append(" in namespace '").append(namespace).append("' - Error ").append(project.errorMessage).toString());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			// This listing is fetched once; every later existence check, for adds and deletes,
			// uses it and not the live cluster state.
			NetworkPolicies networkPolicies = envInfo.getNetworkPolicies(namespace);
			if (networkPolicies.isFailure()) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder().append("Error retrieving NetworkPolicies ' in namespace '").append(namespace).append("' - Error: ").append(networkPolicies.getErrorMessage()).toString());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			// Stays true unless a create or delete succeeds; entries whose action is neither ADD
			// nor DELETE, including a null action, are passed over without changing it.
			boolean allSkipped = true;
			for(NetworkPolicyEntity entity : entities) {
				if (entity.action == ACTION_ADD_DELETE.ADD) {
					
					String yamlFileName = entity.policyFileName;
					boolean resolvedYAMLFileNameVariable = false;
					// The "!yamlFileName!" placeholder takes its file name from internalContext;
					// when that key is absent, the variable holds the error text instead, which
					// then becomes the failure message.
					if ("!yamlFileName!".equals(yamlFileName)) {
						if (internalContext.containsKey("yamlFileName")) {
							yamlFileName = (String) internalContext.get("yamlFileName");
							resolvedYAMLFileNameVariable = true;
						} else {
							yamlFileName = new StringBuilder().append("Placeholder '").append(yamlFileName).append("' could not be resolved").toString();
						}
					} else {
						resolvedYAMLFileNameVariable = true;
					}
					if (!resolvedYAMLFileNameVariable) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", yamlFileName);
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					
					String basePath = localConfig.getResourcesBasePath();
					// Plain concatenation of base path, parent relative path, "/" and file name;
					// String.valueOf turns a null base path into the text "null". Example: "/res"
					// + "/dir" + "/" + "np.yaml" gives "/res/dir/np.yaml".
					String finalYAMLFileName = new StringBuilder(String.valueOf(basePath)).append(parent.getRelativeBasePath()).append("/").append(yamlFileName).toString();
					
					JSONObject yamlDoc = YAMLUtil.loadYAMLAsJSONFromFile(log, localConfig, globalContext, internalContext, true, finalYAMLFileName);
					String kind = yamlDoc.has("kind") ? yamlDoc.getString("kind") : null;
					// A file whose kind is missing or not exactly "NetworkPolicy" fails the whole
					// run rather than skipping the entry.
					if (!"NetworkPolicy".equals(kind)) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder().append("Failed to add NetworkPolicy '").append(entity.policyName).append("' in namespace '").append(namespace).append("' - YAML file does not contain a definition of kind NetworkPolicy").toString());
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					// The policy name comes from metadata.name in the YAML, not from the entity's
					// policyName, and is null when metadata or its name is absent.
					String name = yamlDoc.has("metadata") && yamlDoc.getJSONObject("metadata").has("name") ? yamlDoc.getJSONObject("metadata").getString("name") : null;
					
					// The restricted-access check comes after the YAML is loaded and validated, so
					// a bad file fails the run even for an entry that would have been skipped.
					if (!envInfo.isRestrictedEgress()) {
						if (entity.onlyWhenRestrictedInternetAccess != null && entity.onlyWhenRestrictedInternetAccess == Boolean.TRUE) {
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder().append("Skipping creation of NetworkPolicy '").append(name).append("' in namespace '").append(namespace).append("' as Internet access is not restricted for the CP4BA cluster").toString());
							continue;
						}
					}
					
					// Creation is idempotent against the snapshot: a policy already listed under
					// that name is skipped, not replaced.
					if (networkPolicies.hasNetworkPolicy(namespace, name)) {
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder().append("Skipping creation of NetworkPolicy '").append(name).append("' in namespace '").append(namespace).append("' - NetworkPolicy already exists").toString());
						continue;
					}
					
					// Overwrites any namespace given in the YAML so the policy is created in the
					// configured namespace.
					if (yamlDoc.has("metadata")) {
						yamlDoc.getJSONObject("metadata").put("namespace", this.namespace);
					}
					
					NetworkPolicy networkPolicy = networkPolicies.createNetworkPolicy(envInfo, namespace, yamlDoc);
					if (networkPolicy.isFailure()) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder().append("Failure creating NetworkPolicy '").append(networkPolicy.getName()).append("' in namespace '").append(networkPolicy.getNamespace()).append("' - Error: ").append(networkPolicy.getErrorMessage()).toString());
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder().append("Successfully added NetworkPolicy '").append(networkPolicy.getName()).append("' to namespace '").append(networkPolicy.getNamespace()).append("'").toString());
					// Only a successful create marks the run as having changed something.
					allSkipped = false;
					
				} else if (entity.action == ACTION_ADD_DELETE.DELETE) {
					if (project.isFailure()) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder().append("Failed to delete NetworkPolicy '").append(entity.policyName).append("' in namespace '").append(namespace).append("' - Error ").append(project.errorMessage).toString());
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}

					// Deletion targets the entity's policyName and is attempted only when the
					// snapshot lists it; otherwise the entry is logged as skipped.
					if (networkPolicies.hasNetworkPolicy(namespace, entity.policyName)) {
						NetworkPolicy networkPolicy = networkPolicies.deleteNetworkPolicy(envInfo, namespace, entity.policyName);
						// A not-found reply from the delete call counts as a skip, not a failure;
						// only a success that reports the policy deleted clears allSkipped, and
						// any other state ends the run.
						if (networkPolicy.notFound()) {
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder().append("Skipping deletion of NetworkPolicy '").append(entity.policyName).append("' in namespace '").append(namespace).append("' - NetworkPolicy does not exist in namespace").toString());
						} else if (networkPolicy.isSuccess() && networkPolicy.deleted()) {
							printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder().append("Successfully deleted NetworkPolicy '").append(entity.policyName).append("' in namespace '").append(namespace).append("'").toString());
							allSkipped = false;
						} else if (networkPolicy.isFailure()) {
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder().append("Failed to delete NetworkPolicy '").append(entity.policyName).append("' in namespace '").append(namespace).append("' - Error ").append(networkPolicy.getErrorMessage()).toString());
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						} else {
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder().append("Failed to delete NetworkPolicy '").append(entity.policyName).append("' in namespace '").append(namespace).append("' - Unexpected state: Error ").append(networkPolicy.getErrorMessage()).toString());
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						}
					} else {
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder().append("Skipping deletion of NetworkPolicy '").append(entity.policyName).append("' in namespace '").append(namespace).append("' - NetworkPolicy does not exist in namespace").toString());
					}
				}
			}
			// Also reached with an empty entity list, which therefore reports SKIP.
			if (allSkipped) {
				return AutomationActionStatus.SKIP;
			}
			return AutomationActionStatus.SUCCESS;
		} finally {
			printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
	
}
