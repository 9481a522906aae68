/*
 * Builds a sub action from JSON config that deletes named services in one namespace, and runs it
 * against the EnvironmentInformation held in the local config's "OCPEnv" global parameter.
 * createFromJSON validates or checks the config, resolves the namespace, and parses each entry of
 * the "services" array into a ServiceEntity; toJSON emits the same layout. run fetches the
 * namespace and its service list once, then goes through the entities in order and deletes every
 * service that is present. Any failure returns at once with FAILURE, or with
 * FAILUREANDSKIPREMAINING when isSkipSubactionsOnFailure is set. If no failure occurs, the result
 * is SKIP when nothing was deleted and SUCCESS otherwise.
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
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Service;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Services;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A sub action to manage services in a namespace.
 */
public class ManageServicesAction extends AbstractActionSubActionBase implements ISubAction {

	public static final String CLASSNAME = ManageServicesAction.class.getName();
	/**
	 * Returned by getIdentifier.
	 */
	public static final String IDENTIFIER = "MANAGESERVICES";
	
	/**
	 * These keys are shared by parsing and serialization, so the output of toJSON can be fed back
	 * into createFromJSON.
	 */
	protected static final String NAMESPACE = "namespaceName";
	protected static final String SERVICES = "services";
	protected static final String ACTION = "action";
	protected static final String SERVICENAME = "serviceName";
	
	/**
	 * Passed to validateConfig as the expected parameter list.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(NAMESPACE, SERVICES);
	
	/**
	 * One requested operation on one service; either field is null when its key is missing.
	 */
	public static class ServiceEntity {
		
		
		private ACTION_ADD_DELETE action;
		private String serviceName;
		
		
		public ServiceEntity(final ACTION_ADD_DELETE action, final String serviceName) {
			super();
			this.action = action;
			this.serviceName = serviceName;
		}


		/**
		 * Missing keys become null fields, while an ADD action is rejected here, before run ever
		 * sees it.
		 */
		public static ServiceEntity fromJSON(final JSONObject json) {
			final ACTION_ADD_DELETE action = json.has(ACTION) ? ACTION_ADD_DELETE.parse(json.getString(ACTION)) : null;
			final String serviceName = json.has(SERVICENAME) ? json.getString(SERVICENAME) : null;
			if (action == ACTION_ADD_DELETE.ADD)
				throw new IllegalArgumentException("Add service is currently not supported");			
			return new ServiceEntity(action, serviceName);
		}
		
		/**
		 * Because org.json's put removes a key for a null value, null fields are simply absent
		 * from the output.
		 */
		public JSONObject toJSON() {
			final JSONObject result = new JSONObject();			
			result.put(ACTION, action != null ? action.label : null);
			result.put(SERVICENAME, serviceName);
			return result;
		}		
	}
	
	/*
	 **********************************************
	 * Instance variables
	 */
	private String namespace;
	private List<ServiceEntity> entities = new ArrayList<ServiceEntity>();

	/**
	 * Validation-only mode hands the config to validateConfig instead of throwing for missing
	 * parameters; in both modes it still builds the action from whatever the config contains.
	 */
	static public ManageServicesAction createFromJSON(final ILog debug, final int indent, final ILocalConfig localConfig, final IAction parent, final AutomationScriptValidationStats stats, final JSONObject config) {
		final CommonData commonData = getCommonData(debug, parent, localConfig, config);
		
		if (localConfig.isOnlyValidation()) {
			validateConfig(
					debug.isInfoLoggable(CLASSNAME) ? debug : null,
					indent,
					false,
					ManageServicesAction.class.getSimpleName(),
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
			// The required-parameter checks run only when isEnabled returns true; null or false
			// skips them.
			final Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled.booleanValue()) {
				if (!config.has(NAMESPACE))			
					throw new IllegalArgumentException("Parameter '" + NAMESPACE + "' is missing");
				if (!config.has(SERVICES))			
					throw new IllegalArgumentException("Parameter '" + SERVICES + "' is missing");
			}
		}
		// Falls back to the parent action's namespace value when the config names none.
		final String namespace = config.has(NAMESPACE) ?  resolve(debug, localConfig, config.getString(NAMESPACE)) : parent.getValue(NAMESPACE);
		
		final JSONArray entitiesArr = config.has(SERVICES) ? config.getJSONArray(SERVICES) : null;
		final List<ServiceEntity> entities = new ArrayList<ServiceEntity>();		
	
		// Without a "services" array the list is empty, and run then returns SKIP.
		final int size = entitiesArr != null ? entitiesArr.length() : 0;			
		for (int i = 0 ; i < size ; ++i) {
			final JSONObject serviceConfig = entitiesArr.getJSONObject(i);
			// An ADD entry throws from fromJSON and stops the whole sub action from being created.
			entities.add(ServiceEntity.fromJSON(serviceConfig));
		}

		return new ManageServicesAction(commonData, namespace, entities);
	}
	
	
	public ManageServicesAction(final CommonData commonData, final String namespace, final List<ServiceEntity> entities) {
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
		// The services array keeps list order, matching the order run uses.
		final JSONArray entities = new JSONArray();
		for (ServiceEntity entity : this.entities) 
			entities.put(entity.toJSON());
					
		final JSONObject result = toJSONCommon();
		result.put(NAMESPACE, namespace);
		result.put(SERVICES, entities);
			
		return result;
	}

	
	@Override
	public AutomationActionStatus run(final ILog log, final int indent, final RetrievalConfig rConfig, final ILocalConfig localConfig, final Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		final long start = System.currentTimeMillis();

		// A non-null status means the disabled check handled the call, so run returns it without
		// the start or completion messages.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null)
			return disabledCheckResult;
			

		printStartSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		final EnvironmentInformation envInfo = (EnvironmentInformation)localConfig.getGlobalParamObj("OCPEnv");				
		try {	
			// The namespace must resolve before the service list is requested.
			Project project = envInfo.getNamespace(namespace);
			if (project.isFailure()) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage services in namespace '" + namespace + "' - Error " + project.errorMessage);					
				return isSkipSubactionsOnFailure ?  AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// Fetched once; all name lookups in the loop use this list.
			Services services = envInfo.getServices(namespace);
			if (services.isFailure()) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage services for namespace '" + namespace + "' - Error "+ services.getErrorMessage());					
				return isSkipSubactionsOnFailure ?  AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
		
			// Becomes false only after a successful deletion: if every named service is absent,
			// the result is SKIP.
			boolean allSkipped = true;
			
			for (ServiceEntity entity : entities) {
				// The project failure case has already returned earlier, so an ADD entity here
				// always throws.
				if (entity.action == ACTION_ADD_DELETE.ADD) {
					if (project.isFailure()) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to add service '" + entity.serviceName  + "' for namespace '" + namespace+ "' - Error "+ project.errorMessage);					
						return isSkipSubactionsOnFailure ?  AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					throw new IllegalArgumentException("Adding service this way is currently not supported");
				}
				else if (entity.action == ACTION_ADD_DELETE.DELETE) {
					Service service = services.getService(entity.serviceName);
					// A missing service is logged and skipped, and does not count as a deletion.
					if (service == null) {
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of service '" + entity.serviceName  + "' in namespace '" + namespace+ "' - Service does not exist in namespace");					
						continue;
					}
					// The result of deleteService replaces the looked-up object, and its status
					// drives the branches below.
					service = envInfo.deleteService(service);
					// Both isSuccess and deleted must hold for the deletion to count.
					if (service.isSuccess() && service.deleted()) {
						printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully deleted service '" + entity.serviceName  + "' in namespace '" + namespace+ "'");					
						allSkipped = false;
						continue;
					}
					else if (service.isFailure()) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to delete service '" + entity.serviceName  + "' in namespace '" + namespace+ "' - Error "+ service.getErrorMessage());						
						return isSkipSubactionsOnFailure ?  AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					else {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to delete service '" + entity.serviceName  + "' in namespace '" + namespace+ "' - Unexpected state: Error "+ service.getErrorMessage());						
						return isSkipSubactionsOnFailure ?  AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;						
					}
				}					
			}

			return allSkipped ? AutomationActionStatus.SKIP : AutomationActionStatus.SUCCESS;
		}
		finally { 
			// Runs on every path after the start message, thrown exceptions included, and passes
			// the start time for the completion log.
			printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);								
		}
	}
}
