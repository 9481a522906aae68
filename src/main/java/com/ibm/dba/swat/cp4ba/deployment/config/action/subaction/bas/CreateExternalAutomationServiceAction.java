/*
 * Builds a studio automation service for one service of an external workflow server.
 * createFromJSON keeps the raw config strings, and run resolves them only at run time. run then
 * works through a fixed chain of REST calls in which each step writes ids into internalContext
 * that the next request template needs, so the step order cannot change. template() reads and
 * resolves each request body, and failed() turns any unsuccessful result into a logged failure.
 * The finally block removes the temp project whenever one was created with a container id, whether
 * run succeeded, failed or threw.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.AS_PRJ;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASManageUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASManagerFacade;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.ConnectionAsset;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.TempProject;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.result.AddRemoteCallableItemResponse;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.bas.BAS_PROJECT_TYPE;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Makes a service of an external workflow server callable as automation service in the studio:
 * publishes the connection asset to that server (when no asset of that name exists), builds the
 * automation service in a temp project from the server's remote callable item, publishes it,
 * registers its version as common asset and sets its permissions. The request bodies come from
 * JSON template files below the action's resource path; their variables are resolved from
 * the context, where this sub action puts connectionName, externalServiceName, externalServerUrl,
 * externalServerUser, externalServerPwd, connectionAssetId, tempContainerId, tempProjectId,
 * projectAcronym, snapshotDisplayName and automationServiceProjectId as it goes.
 */
public class CreateExternalAutomationServiceAction extends AbstractActionSubActionBase implements ISubAction {

	public static final String CLASSNAME = CreateExternalAutomationServiceAction.class.getName();
	public static final String IDENTIFIER = "CREATEEXTERNALAUTOMATIONSERVICE";
	private static final String CONNECTIONNAME = "connectionName";
	private static final String EXTERNALSERVICENAME = "externalServiceName";
	private static final String EXTERNALSERVERURL = "externalServerUrl";
	private static final String EXTERNALSERVERUSER = "externalServerUser";
	private static final String EXTERNALSERVERPWD = "externalServerPwd";
	private static final String PREPAREFILE = "prepareAutomationServiceFileName";
	private static final String CREATEVERSIONFILE = "createAutomationServiceVersionFileName";
	private static final String CONNECTIONTEMPLATE1 = "publishConnectionAssetTemplate1";
	private static final String CONNECTIONTEMPLATE2 = "publishConnectionAssetTemplate2";
	private static final String PERMISSIONSTEMPLATE = "setPermissionsTemplate";
	private static final String MAXBASQUERYRETRIES = "maxBASQueryRetries";
	/**
	 * Required keys, checked one by one in createFromJSON when the action is enabled and reported
	 * by validateConfig in validation-only mode; CONNECTIONTEMPLATE2 and PERMISSIONSTEMPLATE are
	 * left out because run skips them when they are null.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(CONNECTIONNAME, EXTERNALSERVICENAME, EXTERNALSERVERURL, EXTERNALSERVERUSER, EXTERNALSERVERPWD,
			PREPAREFILE, CREATEVERSIONFILE, CONNECTIONTEMPLATE1);
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();

	static {
		OPTIONALCONFIGPARAMS.put(CONNECTIONTEMPLATE2, new Optional(true, "-not used-"));
		OPTIONALCONFIGPARAMS.put(PERMISSIONSTEMPLATE, new Optional(true, "-not used-"));
		// The default of 4 shown here matches the optInt fallback used in createFromJSON.
		OPTIONALCONFIGPARAMS.put(MAXBASQUERYRETRIES, new Optional(true, "4"));
	}

	private String connectionName;
	private String externalServiceName;
	private String externalServerUrl;
	private String externalServerUser;
	private String externalServerPwd;
	private String prepareAutomationServiceFileName;
	private String createAutomationServiceVersionFileName;
	private String publishConnectionAssetTemplate1;
	private String publishConnectionAssetTemplate2;
	private String setPermissionsTemplate;
	/**
	 * Passed as the retry limit to both searchForASProject calls in run, the existence check
	 * before any change and the lookup after publishing.
	 */
	private int maxBASQueryRetries;

	/**
	 * In validation-only mode nothing throws here and findings go to stats; otherwise a missing
	 * required key throws IllegalArgumentException, but only when isEnabled is true. Either way an
	 * action is returned.
	 */
	public static CreateExternalAutomationServiceAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, CreateExternalAutomationServiceAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config,
					null, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null from isEnabled counts as disabled, so no required-key check is made.
			if ((isEnabled != null) && isEnabled.booleanValue()) {
				for (String param : EXPECTEDCONFIGPARAMS)
					if (!config.has(param)) throw new IllegalArgumentException("Parameter '" + param + "' is missing" + (commonData.description != null ? " for '" + commonData.description + "'" : ""));
			}
		}
		// The strings are stored unresolved because they may refer to context values that only
		// exist at run time; absent keys become null, and maxBASQueryRetries falls back to 4.
		return new CreateExternalAutomationServiceAction(commonData, config.optString(CONNECTIONNAME, null), config.optString(EXTERNALSERVICENAME, null),
				config.optString(EXTERNALSERVERURL, null), config.optString(EXTERNALSERVERUSER, null), config.optString(EXTERNALSERVERPWD, null),
				config.optString(PREPAREFILE, null), config.optString(CREATEVERSIONFILE, null), config.optString(CONNECTIONTEMPLATE1, null),
				config.optString(CONNECTIONTEMPLATE2, null), config.optString(PERMISSIONSTEMPLATE, null), config.optInt(MAXBASQUERYRETRIES, 4));
	}

	public CreateExternalAutomationServiceAction(CommonData commonData, String connectionName, String externalServiceName, String externalServerUrl,
			String externalServerUser, String externalServerPwd, String prepareAutomationServiceFileName, String createAutomationServiceVersionFileName,
			String publishConnectionAssetTemplate1, String publishConnectionAssetTemplate2, String setPermissionsTemplate, int maxBASQueryRetries) {
		super(commonData, false);
		this.connectionName = connectionName;
		this.externalServiceName = externalServiceName;
		this.externalServerUrl = externalServerUrl;
		this.externalServerUser = externalServerUser;
		this.externalServerPwd = externalServerPwd;
		this.prepareAutomationServiceFileName = prepareAutomationServiceFileName;
		this.createAutomationServiceVersionFileName = createAutomationServiceVersionFileName;
		this.publishConnectionAssetTemplate1 = publishConnectionAssetTemplate1;
		this.publishConnectionAssetTemplate2 = publishConnectionAssetTemplate2;
		this.setPermissionsTemplate = setPermissionsTemplate;
		this.maxBASQueryRetries = maxBASQueryRetries;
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
		result.put(CONNECTIONNAME, connectionName);
		result.put(EXTERNALSERVICENAME, externalServiceName);
		result.put(EXTERNALSERVERURL, externalServerUrl);
		result.put(EXTERNALSERVERUSER, externalServerUser);
		result.put(EXTERNALSERVERPWD, externalServerPwd);
		result.put(PREPAREFILE, prepareAutomationServiceFileName);
		result.put(CREATEVERSIONFILE, createAutomationServiceVersionFileName);
		result.put(CONNECTIONTEMPLATE1, publishConnectionAssetTemplate1);
		// The optional templates are written only when set, so a read-back through createFromJSON
		// sees them as absent rather than as null values.
		if (publishConnectionAssetTemplate2 != null) result.put(CONNECTIONTEMPLATE2, publishConnectionAssetTemplate2);
		if (setPermissionsTemplate != null) result.put(PERMISSIONSTEMPLATE, setPermissionsTemplate);
		result.put(MAXBASQUERYRETRIES, maxBASQueryRetries);
		return result;
	}

	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		// A disabled sub action returns here before the start message, and the finally block below
		// is never reached.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}
		printStartSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		// Chosen once so every failing path below returns the same status.
		AutomationActionStatus failure = isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		String basUrl = localConfig.getBASRESTEndpointUrl();
		// Declared outside the try so the finally block can remove the temp project on every exit
		// path.
		TempProject tempProject = null;
		try {
			// All config values are resolved and stored in internalContext before any template is
			// read, because the request templates refer to them by these keys.
			String name = resolve(log, localConfig, globalContext, internalContext, false, externalServiceName);
			internalContext.put(CONNECTIONNAME, resolve(log, localConfig, globalContext, internalContext, false, connectionName));
			internalContext.put(EXTERNALSERVICENAME, name);
			internalContext.put(EXTERNALSERVERURL, resolve(log, localConfig, globalContext, internalContext, false, externalServerUrl));
			internalContext.put(EXTERNALSERVERUSER, resolve(log, localConfig, globalContext, internalContext, false, externalServerUser));
			internalContext.put(EXTERNALSERVERPWD, resolve(log, localConfig, globalContext, internalContext, false, externalServerPwd));
			// An existing automation service with this name ends the run as SKIP; tempProject is
			// still null, so the finally block removes nothing.
			if (BASManageUtil.searchForASProject(log, rConfig, basUrl, name, null, maxBASQueryRetries) != null) {
				printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping - Automation service '" + name + "' already exists");
				return AutomationActionStatus.SKIP;
			}
			// The repository id of the WF_PA project type is the scope in which the connection
			// asset is looked up and published.
			String repoId = BASManagerFacade.getStudioConfig(log, rConfig, basUrl).getProjectType(log, BAS_PROJECT_TYPE.WF_PA, true).repoId;
			ConnectionAsset connectionAsset = BASManageUtil.getConnectionAssetByName(log, rConfig, basUrl, repoId, (String) internalContext.get(CONNECTIONNAME));
			if (connectionAsset == null) {
				// Template 1 is published first, then template 2 if it is configured; a null entry
				// is skipped, and the first failed publish returns failure without trying the
				// rest.
				for (String template : new String[] { publishConnectionAssetTemplate1, publishConnectionAssetTemplate2 }) {
					if (template == null) continue;
					connectionAsset = BASManageUtil.publishConnectionAsset(log, rConfig, basUrl, repoId, template(log, localConfig, globalContext, internalContext, template));
					if (failed(log, isFineLoggable, indentStr, connectionAsset, "publishing connection asset '" + internalContext.get(CONNECTIONNAME) + "'")) return failure;
				}
				// The asset is read again by name so its id comes from the server, not from the
				// publish responses.
				connectionAsset = BASManageUtil.getConnectionAssetByName(log, rConfig, basUrl, repoId, (String) internalContext.get(CONNECTIONNAME));
				if (connectionAsset == null) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Connection asset '" + internalContext.get(CONNECTIONNAME) + "' not found after publishing it");
					return failure;
				}
			}
			// Needed by the prepare template resolved below.
			internalContext.put("connectionAssetId", connectionAsset.id);

			tempProject = BASManageUtil.createTempProject(log, rConfig, basUrl);
			if (failed(log, isFineLoggable, indentStr, tempProject, "creating temp project")) return failure;
			// The container and project ids must be in the context before the prepare template is
			// resolved on the next step.
			internalContext.put("tempContainerId", tempProject.container_id);
			internalContext.put("tempProjectId", tempProject.project_id);

			AddRemoteCallableItemResponse item = BASManageUtil.addRemoteCallableItemToTempProject(log, rConfig, basUrl,
					template(log, localConfig, globalContext, internalContext, prepareAutomationServiceFileName));
			if (failed(log, isFineLoggable, indentStr, item, "adding service '" + name + "' to temp project")) return failure;
			// Both values are stored for the version template; snapshot_display_name is also
			// passed directly to the permissions call.
			internalContext.put("projectAcronym", item.project_acronym);
			internalContext.put("snapshotDisplayName", item.snapshot_display_name);
			if (failed(log, isFineLoggable, indentStr, BASManageUtil.publishExternalAutomationService(log, rConfig, basUrl, item), "publishing automation service '" + name + "'")) return failure;

			// Searched again after publishing because the project id is only known once the
			// service exists; a null here fails even though the publish call reported success.
			AS_PRJ project = BASManageUtil.searchForASProject(log, rConfig, basUrl, name, null, maxBASQueryRetries);
			if (project == null) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Automation service project '" + name + "' not found after publishing it");
				return failure;
			}
			internalContext.put("automationServiceProjectId", project.id);
			// The version template can only be resolved now, since it refers to
			// automationServiceProjectId set just above.
			if (failed(log, isFineLoggable, indentStr, BASManageUtil.publishCommonAsset(log, rConfig, basUrl, template(log, localConfig, globalContext, internalContext, createAutomationServiceVersionFileName)),
					"publishing version of automation service '" + name + "'")) return failure;
			// The && skips the permissions call entirely when no template is configured, so the
			// action then succeeds without it.
			if (setPermissionsTemplate != null && failed(log, isFineLoggable, indentStr, BASManageUtil.setPermissionsForAutomationService(log, rConfig, basUrl, project.repoId, project.id,
					item.snapshot_display_name, template(log, localConfig, globalContext, internalContext, setPermissionsTemplate)), "setting permissions of automation service '" + name + "'")) return failure;
			printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully created automation service '" + name + "' for '" + internalContext.get(EXTERNALSERVERURL) + "'");
			return AutomationActionStatus.SUCCESS;
		} catch (IOException e) {
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure reading template - " + e);
			return failure;
		} finally {
			// The container_id check also covers a temp project whose creation reported failure
			// and whose result has no container.
			if (tempProject != null && tempProject.container_id != null)
				BASManageUtil.removeTempProject(log, rConfig, basUrl, tempProject);
			printCompleteSubAction(log, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}

	private String template(ILog log, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext, String fileName) throws IOException {
		// The path is plain concatenation, e.g. base "res", relative path "/bas1" and file
		// "prep.json" give "res/bas1/prep.json".
		String text = FileUtil.readFileToString(localConfig.getResourcesBasePath() + parent.getRelativeBasePath() + "/" + fileName);
		// Resolution runs against the contexts as they are at call time, so a variable written to
		// internalContext later is not yet available to this template.
		return resolve(log, localConfig, globalContext, internalContext, false, text);
	}

	/**
	 * Returns false on success; on failure it logs the caller's step text with the result's error
	 * message and returns true, so the caller can return its failure status.
	 */
	private boolean failed(ILog log, boolean isFineLoggable, String indentStr, AbstractBaseResult result, String what) {
		if (result.isSucess())
			return false;
		printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure " + what + " - " + result.getErrorMessage());
		return true;
	}
}
