/*
 * Builds a sub-action from a JSON config that holds a namespace and a "routes" array of entries,
 * and runs it against the cluster described by the "OCPEnv" global parameter. createFromJSON
 * checks the config: it runs full validation in validation-only mode, and otherwise only checks
 * the two required keys when the sub-action is enabled. It then resolves the namespace and turns
 * each entry into a RouteEntity, and toJSON writes the same keys back. run confirms the namespace
 * and reads its routes once. For each DELETE entry naming a route that is present, it asks the
 * environment to delete it, finishing with SKIP, SUCCESS or a failure status.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Routes;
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
 * Sub-action that deletes the listed routes in one namespace; adding is rejected when parsed
 * and again when run.
 */
public class ManageRoutesAction extends AbstractActionSubActionBase implements ISubAction {
	
	/**
	 * Logger category for the loggability checks, and the source class named in each log message.
	 */
	public static final String CLASSNAME = ManageRoutesAction.class.getName();

	/**
	 * Returned by getIdentifier as the type name of this sub-action.
	 */
	public static final String IDENTIFIER = "MANAGEROUTES";
	
	// json keys:
	protected static final String NAMESPACE  = "namespaceName";
	protected static final String ROUTES = "routes";
	
	protected static final String ACTION = "action";
	protected static final String ROUTENAME = "routeName";

	
	/**
	 * Passed to validateConfig as the complete list of parameters expected here.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] {NAMESPACE, ROUTES});
	
	/**
	 * Holds the resolved namespace, which toJSON writes back instead of the original config text.
	 */
	private String namespace;
	/**
	 * One element of the routes array; action is null when the element lacks an action key.
	 */
	public static class RouteEntity {
		private ACTION_ADD_DELETE action;
		private String routeName;

		public RouteEntity(ACTION_ADD_DELETE action, String routeName) {
			this.action = action;
			this.routeName = routeName;
		}

		public static RouteEntity fromJSON(JSONObject json) {
			ACTION_ADD_DELETE action = json.has(ACTION) ? ACTION_ADD_DELETE.parse(json.getString(ACTION)) : null;
			// Names are lowercased with a fixed locale so the lookup does not depend on the
			// default locale; route names are lowercase in Kubernetes.
			String routeName = json.has(ROUTENAME) ? json.getString(ROUTENAME).toLowerCase(Locale.ENGLISH) : null;

			// Rejecting ADD while parsing means an ADD entity reaches run only through the public
			// constructor.
			if (action == ACTION_ADD_DELETE.ADD) {
				throw new IllegalArgumentException("Add route is currently not supported");
			}
			return new RouteEntity(action, routeName);
		}
		
		/**
		 * org.json's put removes a key given a null value, so an element missing action or
		 * routeName is written without it and parses back unchanged.
		 */
		public JSONObject toJSON() {
			JSONObject result = new JSONObject();
			result.put(ACTION, action != null ? action.label : null);
			result.put(ROUTENAME, routeName);
			return result;
		}
	}
	/**
	 * Overwritten by the constructor with the list it receives, kept without copying.
	 */
	private List<RouteEntity> entities = new ArrayList<>();
	
	/**
	 * A missing required key on an enabled sub-action, or any ADD element, throws
	 * IllegalArgumentException, so a single bad element stops the whole sub-action from being
	 * built.
	 */
	public static ManageRoutesAction createFromJSON(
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
			// Validation-only mode records findings in stats instead of throwing, and logs only if
			// info logging is enabled; construction continues afterwards.
			validateConfig(	debug.isInfoLoggable(CLASSNAME) ? debug : null, 
							indent,
							false, // no enumeration wildcard allowed
							ManageRoutesAction.class.getSimpleName(), 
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
			// A null answer is treated as disabled, in which case both keys may be left out.
			if (isEnabled != null && isEnabled) {
				if (!config.has(NAMESPACE)) {
					throw new IllegalArgumentException("Parameter '"+NAMESPACE+"' is missing");
				}
				if (!config.has(ROUTES)) {
					throw new IllegalArgumentException("Parameter '"+ROUTES+"' is missing");
				}
			}
		}
		
		// If the config has no namespace key, the parent action's value for that key is used.
		String namespace = config.has(NAMESPACE) ? resolve(debug, localConfig, config.getString(NAMESPACE)) : parent.getValue(NAMESPACE);
		// A value that is not an array makes getJSONArray throw a JSONException, as getJSONObject
		// below does for an element that is not an object.
		JSONArray entitiesArr = config.has(ROUTES) ? config.getJSONArray(ROUTES) : null;
		
		List<RouteEntity> entities = new ArrayList<>();
		// A missing routes array yields an empty entity list, which makes run return SKIP.
		final int size = entitiesArr != null ? entitiesArr.length() : 0;
		for (int i = 0; i < size; i++) {
			entities.add(RouteEntity.fromJSON(entitiesArr.getJSONObject(i)));
		}

		return new ManageRoutesAction(commonData, namespace, entities);
	}
	
	public ManageRoutesAction(CommonData commonData, String namespace, List<RouteEntity> entities) {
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
	 * Common fields come from toJSONCommon, then the namespace and the entries in list order.
	 */
	@Override
	public JSONObject toJSON() {
		JSONArray entities = new JSONArray();
		for (RouteEntity entity : this.entities) {
			entities.put(entity.toJSON());
		}
		JSONObject result = toJSONCommon();
		result.put(NAMESPACE, this.namespace);
		result.put(ROUTES, entities);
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
		// Start time from which printCompleteSubAction computes the elapsed time in the finally
		// block.
		long start = System.currentTimeMillis();

						
		// check if disabled:
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext,
				internalContext);
		// Because this return precedes the try, a disabled sub-action writes no start or
		// completion message.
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
			// Routes are only listed once the namespace reads back; a failure here ends the run
			// before anything is deleted.
			if (project.isFailure()) {
				printFineFailureMsg(
						log, 
						isFineLoggable, 
						indentStr, 
						CLASSNAME, 
						"run", 
						"Failed to manage routes in namespace '"+namespace+"' - Error "+project.errorMessage);
				// The inherited isSkipSubactionsOnFailure flag chooses whether the remaining
				// sub-actions are skipped as well.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			}
			// The route list is fetched once, and every entity is looked up in that list.
			final Routes routes = envInfo.getRoutes(namespace, null);
			if (routes.isFailure()) {
				printFineFailureMsg(
						log, 
						isFineLoggable, 
						indentStr, 
						CLASSNAME, 
						"run", 
						"Failed to manage routes for namespace '"+namespace+"' - Error "+routes.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			}
			
			// Stays true when the list is empty or every named route is absent, so nothing
			// deleted means SKIP rather than SUCCESS.
			boolean allSkipped = true;
			// Entities run in order and the first failure returns at once; routes already
			// deleted stay deleted and later entries are not tried.
			for (RouteEntity entity : entities) {
				// An action other than ADD or DELETE, such as null, falls through both branches
				// without touching allSkipped. The ADD branch finishes by throwing; the finally
				// block still logs completion before the exception reaches the caller.
				if (entity.action == ACTION_ADD_DELETE.ADD) {
					if (project.isFailure()) {
						printFineFailureMsg(
								log, 
								isFineLoggable, 
								indentStr, 
								CLASSNAME, 
								"run", 
								"Failed to add route '"+entity.routeName+ "' for namespace '"+namespace+"' - Error "+project.errorMessage);
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
								: AutomationActionStatus.FAILURE;
					}
					// TODO: Implement adding
					throw new IllegalArgumentException("Adding route this way is currently not supported");
					
				} else if (entity.action == ACTION_ADD_DELETE.DELETE) {
					// Looked up by the lowercased name in the snapshot taken before the loop, so
					// changes made since that read are not reflected.
					Route route = routes.getRouteByName(namespace, entity.routeName);
					// A route that is already gone is not an error, so repeated runs stay
					// harmless.
					if (route == null) {
						printFineMsg(
								log, 
								isFineLoggable, 
								indentStr, 
								CLASSNAME, 
								"run", 
								"Skipping deletion of route '"+entity.routeName+"' in namespace '"+namespace+"' - Route does not exist in namespace");
						continue;
					}
					// Deletes by the name of the fetched route rather than the config text. The
					// returned route replaces the looked-up one, so the checks below see the
					// deletion outcome.
					route = envInfo.deleteRoute(namespace, route.getName());
					// Both flags must hold. For example, entries x and y, where x is missing and y
					// is deleted, give SUCCESS, while x alone, missing, gives SKIP.
					if (route.isSuccess() && route.deleted()) {
						printFineSuccessMsg(
								log, 
								isFineLoggable, 
								indentStr, 
								CLASSNAME, 
								"run", 
								"Successfully deleted route '"+entity.routeName+"' in namespace '"+namespace+"'");
					} else if (route.isFailure()) { 
						printFineFailureMsg(
								log, 
								isFineLoggable, 
								indentStr, 
								CLASSNAME, 
								"run", 
								"Failed to delete route '"+entity.routeName+"' in namespace '"+namespace+"' - Error "+route.getErrorMessage());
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
								"Failed to delete route '"+entity.routeName+"' in namespace '"+namespace+"' - Unexpected state: Error "+route.getErrorMessage());
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
								: AutomationActionStatus.FAILURE;
					}
					// Only a confirmed deletion gets here, and one is enough to make the result
					// SUCCESS.
					allSkipped = false;
				}
			}

			if (allSkipped) {
				return AutomationActionStatus.SKIP;
			} else {
				return AutomationActionStatus.SUCCESS;
			}
			
		} finally {
			// Executes on each return and whenever an exception leaves the try.
			printCompleteSubAction(log, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
	
}
