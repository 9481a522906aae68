/*
 * Builds, serializes and runs a sub action that creates or deletes one OCP namespace, which the
 * code calls a project. createFromJSON reads the action and namespace, falling back to the
 * parent's namespace value, and toJSON writes both back. getSubActionLabel adds the namespace to
 * the label printed for this sub action. run looks the namespace up through the "OCPEnv"
 * EnvironmentInformation. It then creates the namespace only when it does not exist, or deletes it
 * only when the lookup succeeded, and maps the outcome to SUCCESS, SKIP or a failure status.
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
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

// defines a subaction to create or delete a namespace on an OCP cluster
@SuppressWarnings("rawtypes")
public class ManageNamespaceAction extends AbstractActionSubActionBase implements ISubAction {
	public static final String CLASSNAME = ManageNamespaceAction.class.getName();

	public static final String IDENTIFIER = "MANAGEOCPNAMESPACE";
	
	protected static final String ACTION = "action";
	protected static final String NAMESPACE = "namespaceName";

	/**
	 * Only used in validation-only mode to check the config keys.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays
			.asList(new String[] { ACTION, NAMESPACE });

	/**
	 * Follows the same two modes as the other sub actions: validation-only mode never throws on
	 * missing keys, while an enabled sub action needs both action and namespaceName.
	 */
	public static ManageNamespaceAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent,
			AutomationScriptValidationStats stats, JSONObject config) {
		// commmon stuff
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		// now specific
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false,
					ManageNamespaceAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats,
					parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, null);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled.booleanValue()) {
				// if enabled, check for mandatory params
				if (!config.has(ACTION)) {
					throw new IllegalArgumentException("Parameter '" + ACTION + "' is missing");
				}
				if (!config.has(NAMESPACE)) {
					throw new IllegalArgumentException("Parameter '" + NAMESPACE + "' is missing");
				}
			}
		}
		// A missing action stays null; run then does the lookup but neither branch matches, and it
		// returns SKIP.
		ACTION_ADD_DELETE action = config.has(ACTION) ? ACTION_ADD_DELETE.parse(config.getString(ACTION)) : null;
		// A configured name goes through resolve; otherwise the parent's namespaceName value is
		// used.
		String namespace = config.has(NAMESPACE) ? resolve(debug, localConfig, config.getString(NAMESPACE))
				: parent.getValue(NAMESPACE);
		return new ManageNamespaceAction(commonData, action, namespace);
	}

	// ---- instance methods
	private ACTION_ADD_DELETE action;
	private String namespace;

	public ManageNamespaceAction(CommonData commonData, ACTION_ADD_DELETE action, String namespace) {
		super(commonData, false);
		this.action = action;
		this.namespace = namespace;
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
		// A null action puts null, which org.json treats as removing the key.
		result.put(ACTION, action == null ? null : action.label);
		result.put(NAMESPACE, namespace);
		return result;
	}

	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled,
			ILocalConfig localConfig, Map<String, Object> globalContext,
			Map<String, Object> internalContext) {
		// determine the default label
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
		// A null or empty namespace is shown as "-not specified-" rather than an empty value.
		if (namespace != null && namespace.length() != 0) {
			return superLabel + " - Namespace=" + namespace;
		} else {
			return superLabel + " - Namespace=-not specified-";
		}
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
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}
		printStartSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		EnvironmentInformation envInfo = (EnvironmentInformation) localConfig.getGlobalParamObj("OCPEnv");
		try {
			// The lookup runs before the action is checked, so both add and delete decide from the
			// same Project result.
			Project project = envInfo.getNamespace(namespace);
			if (action == ACTION_ADD_DELETE.ADD) {
				// if adding
				if (project.doesNotExist) {
					// if does not exist, try to create
					project = envInfo.createNamespace(namespace);
					// Failure is checked first; a result that is neither failed nor created falls
					// through to the final SKIP.
					if (project.isFailure()) {
						// failed to create?
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
								"Failed to create project '" + namespace + "' - Error " + project.errorMessage);
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
								: AutomationActionStatus.FAILURE;
					} else if (project.created) {
						// created
						printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
								"Successfully created project '" + namespace + "'");
						return AutomationActionStatus.SUCCESS;
					}
				} else if (project.success && project.alreadyExists) {
					// An existing namespace is not an error for ADD; it returns SKIP without
					// touching it.
					printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
							"Skipping creation of project '" + namespace + "' - Project already exists");
					return AutomationActionStatus.SKIP;
				} else {
					// Any other lookup outcome, for example a failed lookup that is not
					// doesNotExist, counts as a failure to create.
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
							"Failed to create project '" + namespace + "' - Error " + project.errorMessage);
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
							: AutomationActionStatus.FAILURE;
				}
			} else if (action == ACTION_ADD_DELETE.DELETE) {
				// Deleting a namespace that is not there returns SKIP, although the message is
				// logged through the failure printer.
				if (project.doesNotExist) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
							"Skipping deletion of project '" + namespace + "' - Project does not exist");
					return AutomationActionStatus.SKIP;
				} else if (!project.success) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
							"Failed to delete project '" + namespace + "' - Error " + project.errorMessage);
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
							: AutomationActionStatus.FAILURE;
				}
				// try to delete
				project = envInfo.deleteNamespace(project);
				// deleteNamespace gets the Project from the lookup, not just the name.
				if (project.isFailure()) {
					// failed to delete?
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
							"Failed to delete project '" + namespace + "' - Error " + project.errorMessage);
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
							: AutomationActionStatus.FAILURE;
				} else if (project.deleted) {
					// deleted
					printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
							"Successfully deleted project '" + namespace + "'");
					// A result that is neither failed nor deleted falls through to the SKIP below.
					return AutomationActionStatus.SUCCESS;
				}
			}
			// Reached for a null action or a create or delete result that reports neither failure
			// nor change.
			return AutomationActionStatus.SKIP;
		} finally {
			// Runs for every return inside the try, so the completion message always follows the
			// start message.
			printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext,
					internalContext);
		}
	}

}
