/*
 * Transfers workflow definition documents from a desktop's default repository into the workflow
 * system behind that repository's connection point. createFromJSON parses the desktop name and the
 * list of document paths with their force flags, and toJSON writes them back. run logs in, reads
 * the desktop and its details to get the repository id and connection point shared by all
 * documents, and then handles each document in list order. For each one it asks for the current
 * transfer state and transfers the document unless its work class already exists and forceTransfer
 * is off. The first failure ends the run, and documents transferred before it stay transferred.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNLogin;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop.Desktop;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.workflow.TransferedWorkflowResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.workflow.TransferedWorkflows;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Transfers workflow definitions (documents in the default repository of a desktop) to the
 * workflow system of the repository's workflow connection point. A definition whose work class
 * already exists is skipped unless forceTransfer is set.
 * Config: {"desktopName": "...", "workflows": [{"path": "/Workflows/x.pep", "forceTransfer": false}]}
 */
public class TransferWorkflows extends AbstractActionSubActionBase implements ISubAction {
	public static final String CLASSNAME = TransferWorkflows.class.getName();

	public static final String IDENTIFIER = "TRANSFERWORKFLOW";

	private static final String DESKTOPNAME = "desktopName";
	private static final String WORKFLOWS = "workflows";
	private static final String PATH = "path";
	private static final String FORCETRANSFER = "forceTransfer";

	/**
	 * Both keys are required. There are no optional keys, so validateConfig receives null in that
	 * position.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(DESKTOPNAME, WORKFLOWS);

	/**
	 * One workflow definition document, by path in the repository.
	 */
	public static class WorkflowDoc {
		public String path;
		/**
		 * When true, the document is transferred even though its work class already exists.
		 */
		public boolean forceTransfer;

		public WorkflowDoc(String path, boolean forceTransfer) {
			this.path = path;
			this.forceTransfer = forceTransfer;
		}

		public JSONObject toJSON() {
			return new JSONObject().put(PATH, path).put(FORCETRANSFER, forceTransfer);
		}
	}

	private String desktopName;
	private List<WorkflowDoc> workflowDocs;

	/**
	 * Each path passes through resolve, and forceTransfer defaults to false through optBoolean. A
	 * workflows entry without a string path makes org.json throw, even in validation-only mode.
	 */
	public static TransferWorkflows createFromJSON(ILog debug, int indent, ILocalConfig localConfig,
			IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);

		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false,
					TransferWorkflows.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats,
					parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, null);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled) {
				if (!config.has(DESKTOPNAME)) throw new IllegalArgumentException("Parameter 'desktopName' is missing");
				if (!config.has(WORKFLOWS)) throw new IllegalArgumentException("Parameter 'workflows' is missing");
			}
		}

		List<WorkflowDoc> workflowDocs = new ArrayList<WorkflowDoc>();
		JSONArray arr = config.has(WORKFLOWS) ? config.getJSONArray(WORKFLOWS) : new JSONArray();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject doc = arr.getJSONObject(i);
			workflowDocs.add(new WorkflowDoc(resolve(debug, localConfig, doc.getString(PATH)), doc.optBoolean(FORCETRANSFER, false)));
		}
		// The desktop name is null only when the key is absent, which the enabled check above
		// allows only for disabled or validation-only entries.
		return new TransferWorkflows(commonData, config.has(DESKTOPNAME) ? resolve(debug, localConfig, config.getString(DESKTOPNAME)) : null, workflowDocs);
	}

	public TransferWorkflows(CommonData commonData, String desktopName, List<WorkflowDoc> workflowDocs) {
		super(commonData, false);
		this.desktopName = desktopName;
		this.workflowDocs = workflowDocs;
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
		result.put(DESKTOPNAME, desktopName);
		JSONArray arr = new JSONArray();
		for (WorkflowDoc doc : workflowDocs) {
			arr.put(doc.toJSON());
		}
		result.put(WORKFLOWS, arr);
		return result;
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) return disabledCheckResult;
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		final String METHOD = "run";
		try {
			ICNLogin icnLogin = ICNManagerUtil.loginCP4BAAdminToICNAdminDesktop(debug, rConfig, localConfig.getICNRESTEndpointUrl());
			if (icnLogin.isFailure()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure - Unable to login to ICN");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			Desktop desktop = ICNManagerUtil.getDesktop(icnLogin, desktopName);
			// Details are fetched only when the basic lookup succeeded. Otherwise the failed
			// desktop object is reused, so the single check below covers both calls.
			Desktop details = desktop.isFailure() ? desktop : ICNManagerUtil.getDesktopDetails(icnLogin, desktop);
			if (details.isFailure()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure to transfer workflows - Desktop '" + desktopName + "' could not be read - Error: " + details.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// Every document below uses the same repository id and connection point, taken from
			// the desktop's default repository.
			String repositoryId = details.getDefaultRepository();
			String connectionPoint = details.getConnectionPointForDefaultRepo();

			// The flag stays true until a transfer succeeds. An empty workflows list therefore
			// yields SKIP, as does a list in which every document was skipped.
			boolean allSkipped = true;
			for (WorkflowDoc doc : workflowDocs) {
				// Transfer state is queried per document, and the query tells whether its work
				// class already exists.
				TransferedWorkflows transfered = ICNManagerUtil.getTransferedWorkflows(icnLogin, repositoryId, connectionPoint, doc.path);
				if (transfered.isFailure()) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure to transfer workflow '" + doc.path + "' - Error: " + transfered.getErrorMessage());
					// Returning here leaves any documents already transferred in this loop in
					// place; nothing is rolled back.
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				// An existing work class without the force flag only skips this document; the loop
				// goes on with the next one.
				if (transfered.workClassNameExists() && !doc.forceTransfer) {
					printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Skipping transfer of workflow '" + doc.path + "' - Work class '" + transfered.getWorkClassName() + "' already exists");
					continue;
				}
				TransferedWorkflowResult result = ICNManagerUtil.transferWorkflow(icnLogin, repositoryId, connectionPoint, doc.path);
				if (result.isFailure()) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure to transfer workflow '" + doc.path + "' - Error: " + result.getErrorMessage());
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				allSkipped = false;
				printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Successfully transferred workflow '" + doc.path + "' to connection point '" + connectionPoint + "'");
			}
			// SUCCESS means at least one document was transferred and none failed.
			return allSkipped ? AutomationActionStatus.SKIP : AutomationActionStatus.SUCCESS;
		} finally {
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
