/*
 * Deletes studio artifacts of external automation services and named connection assets through the
 * BAS REST endpoint. createFromJSON builds AutomationService entries and the list of asset names;
 * it has no required keys and builds the lists in both modes. run first prints the existing
 * connection assets and automation service projects if asked. For each service found it then runs
 * the selected deletion steps in a fixed order, followed by the named connection assets. The first
 * failed step ends run with a failure status. Found services plus deleted assets decide between
 * SUCCESS and SKIP.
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
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.bas.BAS_PROJECT_TYPE;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Removes what CREATEEXTERNALAUTOMATIONSERVICE left in the studio: per automation service its
 * published version, its common asset, its project and its connection asset (as its actions
 * say), then the named connection assets. Can list the existing connection assets and automation
 * services first. Missing artifacts are skipped.
 */
public class CleanupExternalAutomationServiceArtifactsAction extends AbstractActionSubActionBase implements ISubAction {

	/**
	 * Step selectors used in a service's "actions" array; ALL selects every step in does.
	 */
	public static enum AS_ACTION {
		ALL("All"), AUTOMATIONSERVICE("AutomationService"), COMMONASSET("CommonAsset"), AUTOMATIONSERVICEPROJECT("AutomationServiceProject"), CONNECTIONASSET("ConnectionAsset");

		public final String label;

		AS_ACTION(String label) {
			this.label = label;
		}

		/** Case-insensitive match on the label; unknown or null input throws. */
		public static AS_ACTION parse(String label) {
			// Case-insensitive: "commonasset" gives COMMONASSET. equalsIgnoreCase(null) is false,
			// so null input reaches the throw.
			for (AS_ACTION action : values())
				if (action.label.equalsIgnoreCase(label))
					return action;
			throw new IllegalArgumentException("Unknown automation service action '" + label + "'");
		}
	}

	/** One automation service to clean up, with the snapshot it was published as. */
	public static class AutomationService {
		public String name;
		public String version;
		/**
		 * When null, the CONNECTIONASSET step is passed over for this service even if selected.
		 */
		public String connectionAssetName;
		/**
		 * An empty list means no step runs, yet a found service still counts toward the deletions
		 * total in run.
		 */
		public List<AS_ACTION> actions;
		/**
		 * Defaults to true in parse, so a missing service is skipped unless the entry sets this to
		 * false.
		 */
		public boolean skipIfMissing;

		public AutomationService(String name, String version, String connectionAssetName, List<AS_ACTION> actions, boolean skipIfMissing) {
			this.name = name;
			this.version = version;
			this.connectionAssetName = connectionAssetName;
			this.actions = actions;
			this.skipIfMissing = skipIfMissing;
		}

		public static AutomationService parse(JSONObject json) {
			List<AS_ACTION> actions = new ArrayList<AS_ACTION>();
			// An absent array gives an empty action list; an unknown label throws
			// IllegalArgumentException while the configuration is parsed.
			JSONArray actionsJSON = json.optJSONArray(ACTIONS);
			for (int i = 0; actionsJSON != null && i < actionsJSON.length(); i++)
				actions.add(AS_ACTION.parse(actionsJSON.getString(i)));
			// name is required and getString throws JSONException without it; name and version are
			// kept unresolved here and resolved in run against the global and internal contexts.
			return new AutomationService(json.getString(NAME), json.optString(VERSION, null), json.optString(CONNECTIONASSETNAME, null), actions, json.optBoolean(SKIPIFMISSING, true));
		}

		public JSONObject toJSON() {
			JSONArray actionsJSON = new JSONArray();
			for (AS_ACTION action : actions)
				actionsJSON.put(action.label);
			// org.json drops keys put with null, so a null version or connection asset name is
			// simply missing, which parse reads back as null.
			return new JSONObject().put(NAME, name).put(VERSION, version).put(CONNECTIONASSETNAME, connectionAssetName).put(ACTIONS, actionsJSON).put(SKIPIFMISSING, skipIfMissing);
		}

		boolean does(AS_ACTION action) {
			// ALL in the list makes every step apply, whatever else is listed.
			return actions.contains(AS_ACTION.ALL) || actions.contains(action);
		}
	}

	public static final String CLASSNAME = CleanupExternalAutomationServiceArtifactsAction.class.getName();
	public static final String IDENTIFIER = "CLEANUPEXTERNALAUTOMATIONSERVICEARTIFACTS";
	private static final String LISTCONNECTIONS = "listConnections";
	private static final String LISTAUTOMATIONSERVICES = "listAutomationServices";
	private static final String AUTOMATIONSERVICES = "automationServices";
	private static final String CONNECTIONASSETNAMES = "connectionAssetNames";
	private static final String MAXBASQUERYRETRIES = "maxBASQueryRetries";
	private static final String NAME = "name";
	private static final String VERSION = "version";
	private static final String CONNECTIONASSETNAME = "connectionAssetName";
	private static final String ACTIONS = "actions";
	private static final String SKIPIFMISSING = "skipIfMissing";
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();

	static {
		OPTIONALCONFIGPARAMS.put(LISTCONNECTIONS, new Optional(true, "false"));
		OPTIONALCONFIGPARAMS.put(LISTAUTOMATIONSERVICES, new Optional(true, "false"));
		OPTIONALCONFIGPARAMS.put(AUTOMATIONSERVICES, new Optional(true, "-none-"));
		OPTIONALCONFIGPARAMS.put(CONNECTIONASSETNAMES, new Optional(true, "-none-"));
		OPTIONALCONFIGPARAMS.put(MAXBASQUERYRETRIES, new Optional(true, "4"));
	}

	private boolean listConnections;
	private boolean listAutomationServices;
	private List<AutomationService> automationServices;
	private List<String> connectionAssetNames;
	private int maxBASQueryRetries;

	public static CleanupExternalAutomationServiceArtifactsAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		// There is no else branch: with no required keys, the lists below are built in both modes.
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, CleanupExternalAutomationServiceArtifactsAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig,
					config, null, new ArrayList<String>(), null, OPTIONALCONFIGPARAMS);
		}
		List<AutomationService> automationServices = new ArrayList<AutomationService>();
		// Absent arrays give empty lists. Asset names are resolved here with the local
		// configuration only, and again in deleteConnectionAsset with the run contexts.
		JSONArray servicesJSON = config.optJSONArray(AUTOMATIONSERVICES);
		for (int i = 0; servicesJSON != null && i < servicesJSON.length(); i++)
			automationServices.add(AutomationService.parse(servicesJSON.getJSONObject(i)));
		List<String> connectionAssetNames = new ArrayList<String>();
		JSONArray namesJSON = config.optJSONArray(CONNECTIONASSETNAMES);
		for (int i = 0; namesJSON != null && i < namesJSON.length(); i++)
			connectionAssetNames.add(resolve(debug, localConfig, namesJSON.getString(i)));
		// The retry count, default 4, is passed to the project list and the project search.
		return new CleanupExternalAutomationServiceArtifactsAction(commonData, config.optBoolean(LISTCONNECTIONS, false), config.optBoolean(LISTAUTOMATIONSERVICES, false),
				automationServices, connectionAssetNames, config.optInt(MAXBASQUERYRETRIES, 4));
	}

	public CleanupExternalAutomationServiceArtifactsAction(CommonData commonData, boolean listConnections, boolean listAutomationServices, List<AutomationService> automationServices,
			List<String> connectionAssetNames, int maxBASQueryRetries) {
		super(commonData, false);
		this.listConnections = listConnections;
		this.listAutomationServices = listAutomationServices;
		this.automationServices = automationServices;
		this.connectionAssetNames = connectionAssetNames;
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
		JSONArray servicesJSON = new JSONArray();
		for (AutomationService service : automationServices)
			servicesJSON.put(service.toJSON());
		JSONObject result = toJSONCommon();
		result.put(LISTCONNECTIONS, listConnections);
		result.put(LISTAUTOMATIONSERVICES, listAutomationServices);
		result.put(AUTOMATIONSERVICES, servicesJSON);
		result.put(CONNECTIONASSETNAMES, new JSONArray(connectionAssetNames));
		result.put(MAXBASQUERYRETRIES, maxBASQueryRetries);
		return result;
	}

	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}
		printStartSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		// Computed once so every failure exit returns the same status.
		AutomationActionStatus failure = isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		String basUrl = localConfig.getBASRESTEndpointUrl();
		// Counts found services plus deleted connection assets; zero at the end gives SKIP.
		int deletions = 0;
		try {
			// This repository id of the WF_PA project type is used for every connection asset
			// lookup and deletion; project deletion uses the project's own repoId.
			String repoId = BASManagerFacade.getStudioConfig(log, rConfig, basUrl).getProjectType(log, BAS_PROJECT_TYPE.WF_PA, true).repoId;
			// The listings are printed with SysOut whatever the log level, and they are only
			// informational.
			List<ConnectionAsset> assets = listConnections ? BASManageUtil.getConnectionAssets(log, rConfig, basUrl, repoId) : null;
			for (int i = 0; assets != null && i < assets.size(); i++)
				SysOut.println(indentStr + "Connection asset '" + assets.get(i).name + "' (" + assets.get(i).id + ")");
			List<AS_PRJ> projects = listAutomationServices ? BASManageUtil.getAutomationServiceProjects(log, rConfig, basUrl, maxBASQueryRetries) : null;
			for (int i = 0; projects != null && i < projects.size(); i++)
				SysOut.println(indentStr + "Automation service '" + projects.get(i).displayName + "' (" + projects.get(i).acronym + ", " + projects.get(i).id + ")");
			// Services are processed in list order; a failure returns at once and leaves later
			// services and all named assets untouched.
			for (AutomationService service : automationServices) {
				String name = resolve(log, localConfig, globalContext, internalContext, false, service.name);
				AS_PRJ project = BASManageUtil.searchForASProject(log, rConfig, basUrl, name, null, maxBASQueryRetries);
				// A missing service is a failure when skipIfMissing is false; otherwise it is
				// skipped and adds nothing to deletions.
				if (project == null) {
					if (!service.skipIfMissing) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Automation service '" + name + "' not found");
						return failure;
					}
					printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping automation service '" + name + "' - not found");
					continue;
				}
				String version = service.version != null ? resolve(log, localConfig, globalContext, internalContext, false, service.version) : null;
				// Fixed order: published service, common asset, project, connection asset. Each
				// selected step must succeed before the next runs. A null version is passed on as
				// it is.
				if (service.does(AS_ACTION.AUTOMATIONSERVICE) && failed(log, isFineLoggable, indentStr, BASManageUtil.deleteExternalAutomationService(log, rConfig, basUrl, name, version), "deleting published automation service '" + name + "'"))
					return failure;
				if (service.does(AS_ACTION.COMMONASSET) && failed(log, isFineLoggable, indentStr, BASManageUtil.deleteCommonAsset(log, rConfig, basUrl, project.id), "deleting common asset of automation service '" + name + "'"))
					return failure;
				if (service.does(AS_ACTION.AUTOMATIONSERVICEPROJECT) && failed(log, isFineLoggable, indentStr, BASManageUtil.deleteExternalAutomationServiceProject(log, rConfig, basUrl, project.repoId, project.id), "deleting project of automation service '" + name + "'"))
					return failure;
				// A connection asset that is not found returns 0 and does not fail; only -1
				// aborts.
				if (service.does(AS_ACTION.CONNECTIONASSET) && service.connectionAssetName != null && deleteConnectionAsset(log, isFineLoggable, indentStr, rConfig, localConfig, globalContext, internalContext, basUrl, repoId, service.connectionAssetName) < 0)
					return failure;
				printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully cleaned up automation service '" + name + "'");
				// Counted even when no step ran because the service's action list was empty.
				deletions++;
			}
			for (String assetName : connectionAssetNames) {
				// A named asset that is not found adds 0; a failed delete aborts.
				int deleted = deleteConnectionAsset(log, isFineLoggable, indentStr, rConfig, localConfig, globalContext, internalContext, basUrl, repoId, assetName);
				if (deleted < 0)
					return failure;
				deletions += deleted;
			}
			// For example, one service cleaned and two assets not found gives deletions 1 and
			// SUCCESS; if everything is missing, deletions is 0 and the result is SKIP.
			return deletions > 0 ? AutomationActionStatus.SUCCESS : AutomationActionStatus.SKIP;
		} finally {
			printCompleteSubAction(log, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}

	/** 1 when deleted, 0 when there is none of that name, -1 on failure. */
	private int deleteConnectionAsset(ILog log, boolean isFineLoggable, String indentStr, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext,
			Map<String, Object> internalContext, String basUrl, String repoId, String assetName) {
		// Resolved against the run contexts; names from connectionAssetNames were already resolved
		// once in createFromJSON.
		String name = resolve(log, localConfig, globalContext, internalContext, false, assetName);
		ConnectionAsset asset = BASManageUtil.getConnectionAssetByName(log, rConfig, basUrl, repoId, name);
		if (asset == null) {
			printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping connection asset '" + name + "' - not found");
			return 0;
		}
		// Maps the delete result to -1 on failure and 1 on success; the skip case above returns 0.
		return failed(log, isFineLoggable, indentStr, BASManageUtil.deleteConnectionAsset(log, rConfig, basUrl, asset.id), "deleting connection asset '" + name + "'") ? -1 : 1;
	}

	/**
	 * Returns true and logs the result's error message when the result is not successful; it never
	 * throws.
	 */
	private boolean failed(ILog log, boolean isFineLoggable, String indentStr, AbstractBaseResult result, String what) {
		if (result.isSucess())
			return false;
		printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure " + what + " - " + result.getErrorMessage());
		return true;
	}
}
