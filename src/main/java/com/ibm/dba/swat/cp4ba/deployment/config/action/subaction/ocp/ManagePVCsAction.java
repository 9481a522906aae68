/*
 * Builds a sub-action from a JSON config that holds a namespace and a "pvcs" array of entries, and
 * runs it against the cluster described by the "OCPEnv" global parameter. createFromJSON checks
 * the config: it runs full validation in validation-only mode, and otherwise only checks the two
 * required keys when the sub-action is enabled. It then resolves the namespace and parses each
 * entry into a PVCEntity, and toJSON writes the same keys back. run confirms the namespace and
 * reads its PVC list once. For each DELETE entry that names an existing PVC, it calls
 * OCPManagerUtil to delete it, and it ends in SKIP, SUCCESS or a failure status.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.OCPManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.PersistentVolumeClaim;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.PersistentVolumeClaims;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Project;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sub-action that deletes the listed PVCs in one namespace; adding is rejected when parsed
 * and again when run.
 */
public class ManagePVCsAction extends AbstractActionSubActionBase implements ISubAction {
	
	/**
	 * Logger category for the loggability checks, also passed as the source class in each log
	 * message.
	 */
	public static final String CLASSNAME = ManagePVCsAction.class.getName();

	/**
	 * Returned by getIdentifier to name this sub-action type.
	 */
	public static final String IDENTIFIER = "MANAGEPVCS";
	
	// json keys:
	protected static final String NAMESPACE  = "namespaceName";
	protected static final String PVCS = "pvcs";
	
	protected static final String ACTION = "action";
	protected static final String PVCNAME = "pvcName";

	
	/**
	 * Handed to validateConfig as the full set of parameters this sub-action expects.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] {NAMESPACE, PVCS});
	
	/**
	 * Already resolved at creation, so toJSON writes this resolved value, not the raw config text.
	 */
	private String namespace;
	/**
	 * One entry of the pvcs array; action stays null when the entry has no action key.
	 */
	public static class PVCEntity {
		private ACTION_ADD_DELETE action;
		private String pvcName;

		public PVCEntity(ACTION_ADD_DELETE action, String pvcName) {
			this.action = action;
			this.pvcName = pvcName;
		}

		public static PVCEntity fromJSON(JSONObject json) {
			ACTION_ADD_DELETE action = json.has(ACTION) ? ACTION_ADD_DELETE.parse(json.getString(ACTION)) : null;
			// Names are lowercased with a fixed locale so the lookup does not depend on the
			// default locale; PVC names are lowercase in Kubernetes.
			String pvcName = json.has(PVCNAME) ? json.getString(PVCNAME).toLowerCase(Locale.ENGLISH) : null;

			// ADD is refused here, so an ADD entity can only reach run through the public
			// constructor.
			if (action == ACTION_ADD_DELETE.ADD) {
				throw new IllegalArgumentException("Add PVC is currently not supported");
			}
			return new PVCEntity(action, pvcName);
		}
		
		/**
		 * org.json's put drops a key whose value is null, so an entry read without action or
		 * pvcName is written back without that key and reads back the same.
		 */
		public JSONObject toJSON() {
			JSONObject result = new JSONObject();
			result.put(ACTION, action != null ? action.label : null);
			result.put(PVCNAME, pvcName);
			return result;
		}
	}
	/**
	 * The constructor replaces this initial list with the one it is given, stored as is.
	 */
	private List<PVCEntity> entities = new ArrayList<>();
	
	/**
	 * Throws IllegalArgumentException for a missing required key when enabled, or for any ADD
	 * entry, so one bad entry fails the whole sub-action.
	 */
	public static ManagePVCsAction createFromJSON(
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
			// In validation-only mode, findings go to stats rather than exceptions, and the logger
			// is passed only when info logging is on; building the action still goes on after
			// this.
			validateConfig(	debug.isInfoLoggable(CLASSNAME) ? debug : null, 
							indent,
							false, // no enumeration wildcard allowed
							ManagePVCsAction.class.getSimpleName(), 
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
			// A null result counts as not enabled, so a disabled sub-action may omit both keys.
			if (isEnabled != null && isEnabled) {
				if (!config.has(NAMESPACE)) {
					throw new IllegalArgumentException("Parameter '"+NAMESPACE+"' is missing");
				}
				if (!config.has(PVCS)) {
					throw new IllegalArgumentException("Parameter '"+PVCS+"' is missing");
				}
			}
		}
		
		// Without its own namespace key, the value comes from the parent action under the same
		// key.
		String namespace = config.has(NAMESPACE) ? resolve(debug, localConfig, config.getString(NAMESPACE)) : parent.getValue(NAMESPACE);
		// getJSONArray throws a JSONException when the value is not an array; likewise
		// getJSONObject below for an element that is not an object.
		JSONArray entitiesArr = config.has(PVCS) ? config.getJSONArray(PVCS) : null;
		
		List<PVCEntity> entities = new ArrayList<>();
		// A missing pvcs array yields an empty entity list, which makes run return SKIP.
		final int size = entitiesArr != null ? entitiesArr.length() : 0;
		for (int i = 0; i < size; i++) {
			entities.add(PVCEntity.fromJSON(entitiesArr.getJSONObject(i)));
		}

		return new ManagePVCsAction(commonData, namespace, entities);
	}
	
	public ManagePVCsAction(CommonData commonData, String namespace, List<PVCEntity> entities) {
		super(commonData, false);  // not wildcard enabled	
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

	/**
	 * Entries are written in list order, after the common fields from toJSONCommon.
	 */
	@Override
	public JSONObject toJSON() {
		JSONArray entities = new JSONArray();
		for (PVCEntity entity : this.entities) {
			entities.put(entity.toJSON());
		}
		JSONObject result = toJSONCommon();
		result.put(NAMESPACE, this.namespace);
		result.put(PVCS, entities);
		return result;
	}

	/**
	 * Returns the disabled status, a failure status, SKIP or SUCCESS; an ADD entity makes it throw
	 * instead.
	 */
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
		// Start time for the elapsed time that printCompleteSubAction reports in the finally
		// block.
		long start = System.currentTimeMillis();

						
		// check if disabled:
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext,
				internalContext);
		// Returning before the try means a disabled sub-action logs neither start nor completion.
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}

		printStartSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);

		EnvironmentInformation envInfo = (EnvironmentInformation) localConfig.getGlobalParamObj("OCPEnv");

		try {
			//
			// check namespace
			//
			Project project = envInfo.getNamespace(namespace);
			// The namespace must be readable before its PVCs are listed; a failure here stops the
			// run before any deletion.
			if (project.isFailure()) {
				printFineFailureMsg(
						log, 
						isFineLoggable, 
						indentStr, 
						CLASSNAME, 
						"run", 
						"Failed to manage PVCs in namespace '"+namespace+"' - Error "+project.errorMessage);
				// isSkipSubactionsOnFailure, from the base class, decides whether the failure also
				// skips the remaining sub-actions.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			}
			// The PVC list is fetched once, and every entity is looked up in that list.
			final PersistentVolumeClaims pvcs = envInfo.getPersistentVolumeClaims(namespace);
			if (pvcs.isFailure()) {
				printFineFailureMsg(
						log, 
						isFineLoggable, 
						indentStr, 
						CLASSNAME, 
						"run", 
						"Failed to manage PVCs for namespace '"+namespace+"' - Error "+pvcs.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			}
			
			// Stays true when the list is empty or every named PVC is absent, so nothing
			// deleted means SKIP rather than SUCCESS.
			boolean allSkipped = true;
			// Entities run in order and the first failure returns at once; PVCs already
			// deleted stay deleted and later entries are not tried.
			for (PVCEntity entity : entities) {
				// An entity whose action is neither ADD nor DELETE, such as null, matches no
				// branch and leaves allSkipped as it is. The ADD branch ends by throwing, which
				// passes through the finally block's completion message to the caller.
				if (entity.action == ACTION_ADD_DELETE.ADD) {
					if (project.isFailure()) {
						printFineFailureMsg(
								log, 
								isFineLoggable, 
								indentStr, 
								CLASSNAME, 
								"run", 
								"Failed to add PVC '"+entity.pvcName+ "' for namespace '"+namespace+"' - Error "+project.errorMessage);
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
								: AutomationActionStatus.FAILURE;
					}
					// TODO: Implement adding
					throw new IllegalArgumentException("Adding PVC this way is currently not supported");
					
				} else if (entity.action == ACTION_ADD_DELETE.DELETE) {
					// The lowercased name from fromJSON is matched against the list read before
					// the loop, so PVCs created or removed since then are not seen.
					PersistentVolumeClaim pvc = pvcs.getPVC(namespace, entity.pvcName);
					// A PVC that is already gone is not an error, so repeated runs stay
					// harmless.
					if (pvc == null) {
						printFineMsg(
								log, 
								isFineLoggable, 
								indentStr, 
								CLASSNAME, 
								"run", 
								"Skipping deletion of PVC '"+entity.pvcName+"' in namespace '"+namespace+"' - PVC does not exist in namespace");
						continue;
					}
					// The call uses the URL, token and SSL setting from the environment's read
					// info. Its result replaces pvc, so the checks below read the outcome of the
					// deletion rather than the listed claim.
					pvc = OCPManagerUtil.deletePersistentVolumeClaim(log, envInfo.getOCPReadInfo().disableSSLCheck, envInfo.getOCPReadInfo().ocpURL, envInfo.getOCPReadInfo().ocpToken, pvc);
					// Success needs both flags. For example, with entries a and b, where a is
					// absent and b is deleted, the result is SUCCESS; with only a, which is
					// absent, the result is SKIP.
					if (pvc.isSuccess() && pvc.deleted()) {
						printFineSuccessMsg(
								log, 
								isFineLoggable, 
								indentStr, 
								CLASSNAME, 
								"run", 
								"Successfully deleted PVC '"+entity.pvcName+"' in namespace '"+namespace+"'");
					} else if (pvc.isFailure()) { 
						printFineFailureMsg(
								log, 
								isFineLoggable, 
								indentStr, 
								CLASSNAME, 
								"run", 
								"Failed to delete PVC '"+entity.pvcName+"' in namespace '"+namespace+"' - Error "+pvc.getErrorMessage());
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
								: AutomationActionStatus.FAILURE;
					} else {
						// this should never happen
						printFineFailureMsg(
								log, 
								isFineLoggable, 
								indentStr, 
								CLASSNAME, 
								"run", 
								"Failed to delete PVC '"+entity.pvcName+"' in namespace '"+namespace+"' - Unexpected state: Error "+pvc.getErrorMessage());
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
								: AutomationActionStatus.FAILURE;
					}
					// Reached only after a confirmed deletion, so one deleted PVC turns the result
					// into SUCCESS.
					allSkipped = false;
				}
			}

			if (allSkipped) {
				return AutomationActionStatus.SKIP;
			} else {
				return AutomationActionStatus.SUCCESS;
			}
			
		} finally {
			// Runs on every return and on any exception thrown inside the try.
			printCompleteSubAction(log, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
	
}
