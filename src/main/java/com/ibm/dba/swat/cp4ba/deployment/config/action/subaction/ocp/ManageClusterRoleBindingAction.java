/*
 * Parses one cluster role binding sub action from configuration JSON and applies it to an
 * OpenShift cluster. createFromJSON either validates the config in validation-only mode or checks
 * that an enabled config names a namespace and a binding list. It then reads the namespace,
 * falling back to the parent's value, and builds one entity per binding entry. run looks the
 * namespace up through the EnvironmentInformation kept in the local config under "OCPEnv", then
 * adds or deletes each entity's binding in list order and stops at the first failure. The result
 * is SUCCESS if anything changed, SKIP if nothing did, and FAILURE or FAILUREANDSKIPREMAINING on
 * error.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ClusterRoleBinding;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Project;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sub-action that binds the 'default' service account of one namespace to the listed security context
 * constraints' cluster roles (ADD), or removes it from those bindings (DELETE).
 */
public class ManageClusterRoleBindingAction extends AbstractActionSubActionBase implements ISubAction {
	
	public static final String CLASSNAME = ManageClusterRoleBindingAction.class.getName();

	/**
	 * Returned by getIdentifier as the name this sub action type is known by.
	 */
	public static final String IDENTIFIER = "MANAGEOCPCLUSTERROLEBINDING";
	
	// json keys:
	protected static final String NAMESPACE  = "namespaceName";
	protected static final String CLUSTERROLEBINDINGS = "clusterRoleBindings";
	
	/**
	 * These two keys belong inside each element of the clusterRoleBindings array, not at the top
	 * level of the config.
	 */
	protected static final String ACTION = "action";
	protected static final String CLUSTERROLEBINDINGNAME = "clusterRoleBindingName";

	
	/**
	 * Passed to validateConfig as the top-level keys this sub action expects when only validating.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] {NAMESPACE, CLUSTERROLEBINDINGS});
	
	/**
	 * Resolved namespace from the config or, when "namespaceName" is absent, whatever the parent's
	 * getValue returns for that key.
	 */
	private String namespace;
	public static class ClusterRoleBindingEntity {
		private ACTION_ADD_DELETE action;
		private String clusterRoleBindingName;

		public ClusterRoleBindingEntity(ACTION_ADD_DELETE action, String clusterRoleBindingName) {
			this.action = action;
			this.clusterRoleBindingName = clusterRoleBindingName;
		}

		public static ClusterRoleBindingEntity fromJSON(JSONObject json) {
			// A missing action gives null, which run skips. A present but unknown word such as
			// "update" throws IllegalArgumentException.
			ACTION_ADD_DELETE action = json.has(ACTION) ? ACTION_ADD_DELETE.parse(json.getString(ACTION)) : null;
			String clusterRoleBindingName = json.has(CLUSTERROLEBINDINGNAME) ? json.getString(CLUSTERROLEBINDINGNAME) : null;
			return new ClusterRoleBindingEntity(action, clusterRoleBindingName);
		}
		
		public JSONObject toJSON() {
			JSONObject result = new JSONObject();
			// org.json drops keys whose value is null, so an entity without an action or a name
			// serializes without those keys.
			result.put(ACTION, action != null ? action.label : null);
			result.put(CLUSTERROLEBINDINGNAME, clusterRoleBindingName);
			return result;
		}
	}
	/**
	 * This initial empty list is replaced by whatever the constructor receives.
	 */
	private List<ClusterRoleBindingEntity> entities = new ArrayList<>();
	
	public static ManageClusterRoleBindingAction createFromJSON(
			ILog debug,
			int indent,
			ILocalConfig localConfig,
			IAction parent,
			AutomationScriptValidationStats stats,
			JSONObject config
			) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);

		//		
		// validation only
		//
		if (localConfig.isOnlyValidation()) {
			// The logger is passed only when info logging is on for this class; otherwise
			// validateConfig gets null.
			validateConfig(	debug.isInfoLoggable(CLASSNAME) ? debug : null, 
							indent,
							false, // no enumeration wildcard allowed
							ManageClusterRoleBindingAction.class.getSimpleName(), 
							localConfig.isOnlyValidationWithInfo(), 
							stats, 
							parent, 
							localConfig, 
							config, 
							null, // no lower level actions allowed
							EXPECTEDCONFIGPARAMS, 
							null, // no additional parameters to check 
							null);
		} else {
			//
			// check for required variables if enabled
			//
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// The checks run only when isEnabled returns exactly true. A null or false result lets
			// a config without these keys through.
			if (isEnabled != null && isEnabled) {
				if (!config.has(NAMESPACE)) {
					throw new IllegalArgumentException("Parameter '"+NAMESPACE+"' is missing");
				}
				if (!config.has(CLUSTERROLEBINDINGS)) {
					throw new IllegalArgumentException("Parameter '"+CLUSTERROLEBINDINGS+"' is missing");
				}
			}
		}
		
		// This is read after the checks in both modes, so a validation-only run also builds a
		// complete object.
		String namespace = config.has(NAMESPACE) ? resolve(debug, localConfig, config.getString(NAMESPACE)) : parent.getValue(NAMESPACE);
		JSONArray entitiesArr = config.has(CLUSTERROLEBINDINGS) ? config.getJSONArray(CLUSTERROLEBINDINGS) : null;
		
		List<ClusterRoleBindingEntity> entities = new ArrayList<>();
		// A missing clusterRoleBindings array yields an empty entity list, which makes run return SKIP.
		final int size = entitiesArr != null ? entitiesArr.length() : 0;
		for (int i = 0; i < size; i++) {
			// Each element must be a JSON object; any other value makes getJSONObject throw
			// JSONException.
			entities.add(ClusterRoleBindingEntity.fromJSON(entitiesArr.getJSONObject(i)));
		}

		return new ManageClusterRoleBindingAction(commonData, namespace, entities);
	}
	
	public ManageClusterRoleBindingAction(CommonData commonData, String namespace, List<ClusterRoleBindingEntity> entities) {
		super(commonData, false);  // not wildcard enabled	
		this.namespace = namespace;
		// The given list is kept itself, not copied, so later changes to it change what run
		// processes.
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
		JSONArray entities = new JSONArray();
		for (ClusterRoleBindingEntity entity : this.entities) {
			entities.put(entity.toJSON());
		}
		JSONObject result = toJSONCommon();
		// The namespace written is the resolved one, or the parent's value, not the raw config
		// text.
		result.put(NAMESPACE, this.namespace);
		result.put(CLUSTERROLEBINDINGS, entities);
		return result;
	}

	@Override
	public AutomationActionStatus run(
			ILog log, 
			int indent, 
			RetrievalConfig rConfig, 
			ILocalConfig localConfig,
			Map<String, Object> globalContext,
			Map<String, Object> internalContext
	) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		// Start time for the elapsed time that printCompleteSubAction reports.
		long start = System.currentTimeMillis();

						
		// check if disabled:
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext,
				internalContext);
		// A non-null result ends the run before the start message and outside the try, so no
		// completion message is printed for a disabled sub action.
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}

		printStartSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);

		// run needs an EnvironmentInformation stored in the local config under "OCPEnv" before it
		// is called, and this one object makes every cluster call below.
		EnvironmentInformation envInfo = (EnvironmentInformation) localConfig.getGlobalParamObj("OCPEnv");

		try {
			//
			// check namespace
			//
			Project project = envInfo.getNamespace(namespace);
			if (project.isFailure()) {
				printFineFailureMsg(
						log, 
						isFineLoggable, 
						indentStr, 
						CLASSNAME, 
						"run", 
						"Failed to manage config maps in namespace '"+namespace+"' - Error "+project.errorMessage);
				// With the skip flag set, the failure also ends the parent action's remaining sub
				// actions.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			}
			// Stays true when the list is empty or when every entity has a null action or needed
			// no change, which gives SKIP below.
			boolean allSkipped = true;
			// Entities run in order and the first failure returns at once.
			for (ClusterRoleBindingEntity entity : entities) {
				if (entity.action == null) {
					continue;
				}
				// ADD creates the binding or updates an existing one. DELETE calls the
				// delete-or-update variant, which per the class description removes the
				// namespace's default service account from that binding.
				ClusterRoleBinding binding = entity.action == ACTION_ADD_DELETE.ADD
						? envInfo.createOrUpdateClusterRoleBinding(namespace, entity.clusterRoleBindingName)
						: envInfo.deleteOrUpdateClusterRoleBindingDefault(namespace, entity.clusterRoleBindingName);
				// Bindings changed by earlier entities stay changed; nothing here reverts them
				// before returning.
				if (binding.isFailure()) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
							"Failed to " + entity.action.label + " cluster role binding '" + entity.clusterRoleBindingName + "' for namespace '" + namespace + "' - Error " + binding.errorMessage);
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				if (binding.created || binding.updated || binding.deleted) {
					// If more than one flag is set, the reported verb prefers created, then
					// deleted, then updated.
					printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
							"Successfully " + (binding.created ? "created" : binding.deleted ? "deleted" : "updated") + " cluster role binding '" + entity.clusterRoleBindingName + "' for namespace '" + namespace + "'");
					allSkipped = false;
				} else {
					printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
							"Skipping cluster role binding '" + entity.clusterRoleBindingName + "' for namespace '" + namespace + "' - Nothing to change");
				}
			}

			// Example: [ADD a gives created, DELETE b needs no change] sets allSkipped to false
			// and returns SUCCESS. If both needed no change, the result is SKIP.
			if (allSkipped) {
				return AutomationActionStatus.SKIP;
			} else {
				return AutomationActionStatus.SUCCESS;
			}
			
		} finally {
			// Runs on every path after the start message, including failure returns and thrown
			// exceptions, so each start message gets a matching completion message with the
			// elapsed time.
			printCompleteSubAction(log, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
	
}
