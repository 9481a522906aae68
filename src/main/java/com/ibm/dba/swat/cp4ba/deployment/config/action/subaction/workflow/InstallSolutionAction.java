/*
 * Installs a workflow solution from a TWX file through the workflow REST endpoint. Before
 * installing, it checks for acronym clashes with projects and toolkits that are already installed.
 * createFromJSON turns a JSON step into an instance, with UndeployOptions holding the retry and
 * poll settings that are handed to the delete-project superclass. run first replaces placeholder
 * values with data an earlier action stored in the internal context. It then checks for clashes
 * and compares environment variables. It may export and patch the installed snapshot and delete it
 * through runInternal, and it installs the file only when the solution is absent.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.AbstractDeleteProjectAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.PatchTWXBase;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASManagerFacade;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASTypeBaseImpl;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.WF_PA;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.WF_TK;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.bas.BAS_PROJECT_TYPE;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.AsyncStatus;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.ExportSolutionResult;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.TWXFileHandler;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.WorkflowManagerUtil;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reuses the delete-project superclass so that an installed application whose environment
 * variables differ can be removed before reinstalling; the constructor fixes its project type to
 * the workflow application type.
 */
public class InstallSolutionAction extends AbstractDeleteProjectAction implements ISubAction {
	public static final String CLASSNAME = InstallSolutionAction.class.getName();
	
	/**
	 * Groups the optional undeploy settings. A null number means "not configured", so the
	 * constructor and run can apply their own defaults.
	 */
	public static class UndeployOptions {
		public Integer maxBASQueryRetries;
		public Integer maxUnpublishCompletionPolls;
		public Integer delayBetweenUnpublishCompletionPolls;
		public boolean unpublishAutomationServices;
		
		/**
		 * Passing null, or an object without a key, leaves the matching number null; for example,
		 * {"maxBASQueryRetries":3} yields 3, null, null and true.
		 */
		public static UndeployOptions fromJSON(JSONObject _updateOptionsJSON) {
			Integer _maxBASQueryRetries = _updateOptionsJSON != null && _updateOptionsJSON.has("maxBASQueryRetries") ? _updateOptionsJSON.getInt("maxBASQueryRetries") : null;
			Integer _maxUnpublishCompletionPolls= _updateOptionsJSON != null && _updateOptionsJSON.has("maxUnpublishCompletionPolls") ? _updateOptionsJSON.getInt("maxUnpublishCompletionPolls") : null;
			Integer _delayBetweenUnpublishCompletionPolls = _updateOptionsJSON != null && _updateOptionsJSON.has("delayBetweenUnpublishCompletionPolls") ? _updateOptionsJSON.getInt("delayBetweenUnpublishCompletionPolls") : null;
			// Unpublishing automation services defaults to true when the key is missing or the
			// whole object is null.
			boolean _unpublishAutomationServices = _updateOptionsJSON != null && _updateOptionsJSON.has("unpublishAutomationServices") ? _updateOptionsJSON.getBoolean("unpublishAutomationServices") : true;
			return new UndeployOptions(_maxBASQueryRetries, _maxUnpublishCompletionPolls, _delayBetweenUnpublishCompletionPolls, _unpublishAutomationServices);
		}
		
		public UndeployOptions(Integer _maxBASQueryRetries, Integer _maxUnpublishCompletionPolls, Integer _delayBetweenUnpublishCompletionPolls, boolean _unpublishAutomationServices) {
			this.maxBASQueryRetries = _maxBASQueryRetries;
			this.maxUnpublishCompletionPolls = _maxUnpublishCompletionPolls;
			this.delayBetweenUnpublishCompletionPolls = _delayBetweenUnpublishCompletionPolls;
			this.unpublishAutomationServices = _unpublishAutomationServices;
		}
		
		/**
		 * Writes only the numbers that are set but always writes the boolean, so fromJSON on this
		 * output rebuilds equal values.
		 */
		public JSONObject toJSON() {
			JSONObject json = new JSONObject();
			if (maxBASQueryRetries != null) {
				json.put("maxBASQueryRetries", maxBASQueryRetries);
			}
			if (maxUnpublishCompletionPolls != null) {
				json.put("maxUnpublishCompletionPolls", maxUnpublishCompletionPolls);
			}
			if (delayBetweenUnpublishCompletionPolls != null) {
				json.put("delayBetweenUnpublishCompletionPolls", delayBetweenUnpublishCompletionPolls);
			}
			json.put("unpublishAutomationServices", unpublishAutomationServices);
			return json;
		}
	}
	
	public static final String IDENTIFIER = "INSTALLSOLUTION";
	private static final String TWXFILE = "twxFile";
	private static final String PADISPLAYNAME = "paDisplayName";
	private static final String PAACRONYM = "paAcronym";
	private static final String PASNAPSHOT = "paSnapshot";
	private static final String CHECKFORUPDATEDENVVARS = "checkForUpdatedEnvironmentVariables";
	private static final String UPDATEENVVARSONLY = "updatedEnvironmentVariablesOnly";
	private static final String ALLOWPAACRONYMCHANGE = "allowPAAcronymChange";
	private static final String ALLOWTKACRONYMCHANGE = "allowTKAcronymChange";
	private static final String UPDATEOPTIONS = "undeployOptions";
	private static final String ENVVARIABLES = "environmentVariables";
	
	/**
	 * The four keys every enabled step must carry; validateConfig receives them as the expected
	 * parameters.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] 
			{
					TWXFILE,
					PADISPLAYNAME,
					PAACRONYM,
					PASNAPSHOT
			});
	/**
	 * Optional keys for validateConfig; the default strings mirror the defaults createFromJSON
	 * applies when a key is absent.
	 */
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();

	static {
		OPTIONALCONFIGPARAMS.put(CHECKFORUPDATEDENVVARS, new Optional(true,"false"));
		OPTIONALCONFIGPARAMS.put(UPDATEENVVARSONLY, new Optional(true,"false"));
		OPTIONALCONFIGPARAMS.put(ALLOWPAACRONYMCHANGE, new Optional(true,"true"));
		OPTIONALCONFIGPARAMS.put(ALLOWTKACRONYMCHANGE, new Optional(true,"true"));
		OPTIONALCONFIGPARAMS.put(UPDATEOPTIONS, new Optional(true,"unpublishAutomationServices=true"));
		OPTIONALCONFIGPARAMS.put(ENVVARIABLES, new Optional(true,"-empty-"));
	}

	private String paDisplayName;
	private String paAcronym;
	private String paSnapshot;
	private String twxFile;
	/**
	 * File name that run actually works with: the configured name, a name resolved from a
	 * placeholder, or the name of a patched export. getSubActionLabel shows it.
	 */
	private String localTWXFile;
	private Boolean checkForUpdatedEnvironmentVariables;
	private Boolean updateEnvironmentVariablesOnly;
	private Boolean allowPAAcronymChange;
	private Boolean allowTKAcronymChange;
	private UndeployOptions undeployOptions;
	/**
	 * Variable name to value pairs from the step configuration; they are compared with the
	 * installed solution and resolved before patching.
	 */
	private Map<String, String> envVars = new HashMap<String, String>(); 

	/**
	 * Builds the action from one JSON step, either validating it or enforcing the required keys.
	 * String values pass through resolve, and absent optional keys get their defaults.
	 */
	public static InstallSolutionAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig,
			IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		
		// In validation-only mode the problems are reported through validateConfig and stats
		// instead of exceptions, and an instance is still built from whatever keys exist.
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, InstallSolutionAction.class.getSimpleName(),
					localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
			
			// Required keys are enforced only for enabled steps; a disabled step may leave them
			// out, and the matching fields then stay null.
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled) {
				if (!config.has(TWXFILE)) {
					throw new IllegalArgumentException("Parameter '" + TWXFILE + "' is missing" + (commonData.description != null ? " for '" + commonData.description + "'" : ""));
				}
				if (!config.has(PADISPLAYNAME)) {
					throw new IllegalArgumentException("Parameter '" + PADISPLAYNAME + "' is missing" + (commonData.description != null ? " for '" + commonData.description + "'" : ""));
				}
				if (!config.has(PAACRONYM)) {
					throw new IllegalArgumentException("Parameter '" + PAACRONYM + "' is missing" + (commonData.description != null ? " for '" + commonData.description + "'" : ""));
				}
				if (!config.has(PASNAPSHOT)) {
					throw new IllegalArgumentException("Parameter '" + PASNAPSHOT + "' is missing" + (commonData.description != null ? " for '" + commonData.description + "'" : ""));
				}
			}
		}
		
		String twxFile = config.has(TWXFILE) ? resolve(debug, localConfig, config.getString(TWXFILE)) : null;
		String paDisplayName = config.has(PADISPLAYNAME) ? resolve(debug, localConfig, config.getString(PADISPLAYNAME)) : null;
		String paAcronym = config.has(PAACRONYM) ? resolve(debug, localConfig, config.getString(PAACRONYM)) : null;
		String paSnapshot = config.has(PASNAPSHOT) ? resolve(debug, localConfig, config.getString(PASNAPSHOT)) : null;
		// Environment-variable checking and update-only mode default to false, while both
		// acronym-change permissions default to true.
		Boolean checkForUpdatedEnvironmentVariables = config.has(CHECKFORUPDATEDENVVARS) ? config.getBoolean(CHECKFORUPDATEDENVVARS) : Boolean.FALSE;
		Boolean updatedEnvironmentVariablesOnly = config.has(UPDATEENVVARSONLY) ? config.getBoolean(UPDATEENVVARSONLY) : Boolean.FALSE;
		Boolean allowPAAcronymChange = config.has(ALLOWPAACRONYMCHANGE) ? config.getBoolean(ALLOWPAACRONYMCHANGE) : Boolean.TRUE;
		Boolean allowTKAcronymChange = config.has(ALLOWTKACRONYMCHANGE) ? config.getBoolean(ALLOWTKACRONYMCHANGE) : Boolean.TRUE;
		// A missing undeployOptions object still produces an UndeployOptions instance via
		// fromJSON(null), so the constructor can dereference it without a null check.
		JSONObject undeployOptionsJSON = config.has(UPDATEOPTIONS) ? config.getJSONObject(UPDATEOPTIONS) : null; 
		UndeployOptions undeployOptions = UndeployOptions.fromJSON(undeployOptionsJSON);
		Map<String, String> envVars = new HashMap<String, String>();
		// Expects an array of single-entry objects such as [{"URL":"x"},{"PORT":"1"}], which
		// becomes the map URL=x, PORT=1.
		JSONArray envPropsArr = config.has(ENVVARIABLES) ? config.getJSONArray(ENVVARIABLES) : null;
		if (envPropsArr != null && !envPropsArr.isEmpty()) {
			for (int i = 0, size = envPropsArr.length(); i < size; i++) {
				JSONObject prop = envPropsArr.getJSONObject(i);
				// Only the first key of each object is read, and empty objects are skipped; a
				// repeated name keeps the last value.
				if (prop.keys().hasNext()) {
					String name = prop.keys().next();
					envVars.put(name, prop.getString(name));
				}				
			}
		}
		
		
		return new InstallSolutionAction(commonData, twxFile, paDisplayName, paAcronym, paSnapshot, checkForUpdatedEnvironmentVariables, updatedEnvironmentVariablesOnly, allowPAAcronymChange, allowTKAcronymChange, undeployOptions, envVars);
	}
	
	/**
	 * Stores the parameters for run and passes the undeploy settings to the superclass. The
	 * display name and acronym passed here are the raw configured values, possibly still
	 * placeholders.
	 */
	public InstallSolutionAction(CommonData commonData, String twxFile, String paDisplayName, String paAcronym, String paSnapshot,
			boolean checkForUpdatedEnvironmentVariables, Boolean updatedEnvironmentVariablesOnly, Boolean allowPAAcronymChange, Boolean allowTKAcronymChange, UndeployOptions undeployOptions, Map<String, String> envVars) {
		// Unset undeploy numbers fall back to 5 query retries, 12 completion polls and a poll
		// delay of 5.
		super(commonData,
				undeployOptions.maxBASQueryRetries != null ? undeployOptions.maxBASQueryRetries : 5,
				undeployOptions.maxUnpublishCompletionPolls != null ? undeployOptions.maxUnpublishCompletionPolls : 12,
				undeployOptions.delayBetweenUnpublishCompletionPolls != null ? undeployOptions.delayBetweenUnpublishCompletionPolls : 5,
				paDisplayName,
				paAcronym,
				BAS_PROJECT_TYPE.WF_PA.longName,
				null,
				null,
				undeployOptions.unpublishAutomationServices,
				false,
				false);
		
		this.twxFile = twxFile;
		this.paDisplayName = paDisplayName;
		this.paAcronym = paAcronym;
		this.paSnapshot = paSnapshot;
		this.checkForUpdatedEnvironmentVariables = checkForUpdatedEnvironmentVariables;
		this.updateEnvironmentVariablesOnly = updatedEnvironmentVariablesOnly;
		this.allowPAAcronymChange = allowPAAcronymChange;
		this.allowTKAcronymChange = allowTKAcronymChange;
		this.undeployOptions = undeployOptions;
		this.envVars = envVars;
	}
	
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
	 * Serialises the step back to the key names createFromJSON reads; the booleans appear only
	 * when non-null.
	 */
	public JSONObject toJSON() {
		JSONObject result = toJSONCommon();
		
		result.put(TWXFILE, twxFile);
		result.put(PADISPLAYNAME, paDisplayName);
		result.put(PAACRONYM, paAcronym);
		result.put(PASNAPSHOT, paSnapshot);
		if (this.checkForUpdatedEnvironmentVariables != null) {
			result.put(CHECKFORUPDATEDENVVARS, checkForUpdatedEnvironmentVariables);
		}
		if (this.updateEnvironmentVariablesOnly != null) {
			result.put(UPDATEENVVARSONLY, updateEnvironmentVariablesOnly);
		}
		if (this.allowPAAcronymChange != null) {
			result.put(ALLOWPAACRONYMCHANGE, allowPAAcronymChange);
		}
		if (this.allowTKAcronymChange != null) {
			result.put(ALLOWTKACRONYMCHANGE, allowTKAcronymChange);
		}
		// The nested options object is always written, even when all its numbers are null.
		result.put(UPDATEOPTIONS, undeployOptions.toJSON());
		// Environment variables go back out as one single-entry object per pair, which matches the
		// format createFromJSON parses; an empty map leaves the key out.
		if (!envVars.isEmpty()) {
			JSONArray arr = new JSONArray();
			for (Map.Entry<String, String> entry : envVars.entrySet()) {
				arr.put(new JSONObject().put(entry.getKey(), entry.getValue()));
			}
			result.put(ENVVARIABLES, arr);
		}
		
		return result;
	}
	
	/**
	 * Adds the TWX file chosen by the latest run to the inherited label.
	 */
	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
		return superLabel + " - Source=" + localTWXFile;
	}
	
	/**
	 * Resolves placeholders, stops on disabled or unresolved input, and checks toolkit and
	 * application acronym clashes. It may delete and reinstall when environment variables differ,
	 * and it installs only when the solution and snapshot are absent. Any failure returns
	 * FAILUREANDSKIPREMAINING when isSkipSubactionsOnFailure is set, otherwise FAILURE.
	 */
	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext,
			Map<String, Object> internalContext) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		
		// Project details stored by an earlier extraction action; they are null when no such
		// action ran, and each project placeholder then stays unresolved.
		TWXFileHandler.ProjectInfo projectInfo = (TWXFileHandler.ProjectInfo) internalContext.get("projectInfo");
		
		// Each placeholder is matched only by exact string equality, so a value that merely
		// contains a placeholder passes through unchanged.
		localTWXFile = this.twxFile;
		boolean resolvedTWXFileNameVariable = false;
		// Two file placeholders are supported, each read from its own internal-context key. On
		// failure, localTWXFile holds an explanatory message so that the later failure log can
		// print it.
		if ("!patchedTWXFileName!".equals(this.twxFile)) {
			if (internalContext.containsKey("patchedTWXFileName")) {
				this.localTWXFile = (String) internalContext.get("patchedTWXFileName");
				resolvedTWXFileNameVariable = true;
			} else {
				localTWXFile = "Placeholder '" + this.twxFile + "' could not be resolved - Likely no proceeding (active) '" + "PATCHSOLUTION" + "' action";
			}
		} else if ("!twxFileName!".equals(this.twxFile)) {
			if (internalContext.containsKey("twxFileName")) {
				this.localTWXFile = (String) internalContext.get("twxFileName");
				resolvedTWXFileNameVariable = true;
			} else {
				localTWXFile = "Placeholder '" + this.twxFile + "' could not be resolved - Likely no proceeding (active) '" + "EXTRACTTWXPROJECTINFO" + "' action";
			}
		} else {
			resolvedTWXFileNameVariable = true;
		}
		
		// A successful resolution overwrites the field itself, so a later call to run on the same
		// instance uses the resolved value; on failure the field is replaced by an explanatory
		// message.
		boolean resolvedPADisplayNameVariable = false;
		if ("!projectDisplayName!".equals(this.paDisplayName)) {
			if (projectInfo != null) {
				this.paDisplayName = projectInfo.projectName;
				resolvedPADisplayNameVariable = true;
			} else {
				paDisplayName = "Placeholder '" + this.paDisplayName + "' could not be resolved - Likely no proceeding (active) '" + "EXTRACTTWXPROJECTINFO" + "' action";
			}
		} else {
			resolvedPADisplayNameVariable = true;
		}
		
		boolean resolvedPAAcronymVariable = false;
		if ("!projectAcronym!".equals(this.paAcronym)) {
			if (projectInfo != null) {
				this.paAcronym = projectInfo.projectAcronym;
				resolvedPAAcronymVariable = true;
			} else {
				paAcronym = "Placeholder '" + this.paAcronym + "' could not be resolved - Likely no proceeding (active) '" + "EXTRACTTWXPROJECTINFO" + "' action";
			}
		} else {
			resolvedPAAcronymVariable = true;
		}
		
		boolean resolvedSnapshotVariable = false;
		if ("!snapshotAcronym!".equals(this.paSnapshot)) {
			if (projectInfo != null) {
				this.paSnapshot = projectInfo.snapshotAcronym;
				resolvedSnapshotVariable = true;
			} else {
				paSnapshot = "Placeholder '" + this.paSnapshot + "' could not be resolved - Likely no proceeding (active) '" + "EXTRACTTWXPROJECTINFO" + "' action";
			}
		} else {
			resolvedSnapshotVariable = true;
		}
		
		// The project id exists only when projectInfo does; without it, the application clash
		// check below is skipped.
		String projectId = projectInfo != null ? projectInfo.projectId : null;
		
		// A non-null status means the disabled-subaction handling already decided the outcome, and
		// run returns it before logging any placeholder failure.
		AutomationActionStatus status = handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (status != null) {
			return status;
		}
		
		if (!resolvedTWXFileNameVariable) {
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", localTWXFile);
		}
		
		if (!resolvedPADisplayNameVariable) {
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", paDisplayName);
		}
		
		if (!resolvedPAAcronymVariable) {
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", paAcronym);
		}
		
		if (!resolvedSnapshotVariable) {
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", paSnapshot);
		}
		
		// Every unresolved placeholder is logged before this single check, so one run reports all
		// of them at once.
		if (!resolvedTWXFileNameVariable || !resolvedPAAcronymVariable|| !resolvedPADisplayNameVariable|| !resolvedSnapshotVariable) {
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}
		
		printStartSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		String bawRESTEndpointUrl = localConfig.getBAWAuthoringRESTEndpointUrl();
		String basePath = localConfig.getResourcesBasePath();
		try {				
			AsyncStatus installStatus = null;
			String csrfToken = WorkflowManagerUtil.getCsrfToken(log, rConfig, bawRESTEndpointUrl);
			String basRESTEndpointUrl = localConfig.getBASRESTEndpointUrl();
			// Query retries come from the inherited setting and fall back to 2 when it is null.
			int localMaxBASQueryRetries = maxBASQueryRetries != null ? maxBASQueryRetries : 2;
			
			// When toolkit acronyms must not change, each dependent toolkit's acronym must be free
			// or already belong to the same toolkit id.
			if (!allowTKAcronymChange && projectInfo != null) {
				for (Iterator<TWXFileHandler.ProjectInfo> iter = projectInfo.dependantTKs.iterator(); iter.hasNext();) {
					TWXFileHandler.ProjectInfo tk = iter.next();
					
					// System and hidden toolkits are excluded from the clash check.
					if (tk.isSystem || tk.isHidden) {
						continue;
					}
					// get currently installed toolkit in environment that has same acronym as tk 
					WF_TK prj = BASManagerFacade.searchForWFTK(log, rConfig, basRESTEndpointUrl, null, tk.projectAcronym, localMaxBASQueryRetries);
					// A toolkit with the same acronym but another id blocks the install; for
					// example, an acronym "TK1" held by id A while the TWX carries id B fails the
					// step.
					if (prj != null && !prj.id.equals(tk.projectId)) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
								"Found workflow tk '" + prj.displayName + "' with acronym '" + prj.acronym + "'" + 
								(prj.snapshot != null ? " snapshot '" + prj.snapshot + "'" : "") +
								" that prevents installation of solution '" + projectInfo.projectName + "', Acronym '" +
								this.paAcronym + "', Snapshot '" + this.paSnapshot + "' from TWX '" + this.localTWXFile + "'" +  
								" due to clash with tk '" + tk.projectName + "', snapshot '" + tk.projectAcronym + "'");
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
				}
			}
			
			// Checks whether the target acronym is already taken by a different application.
			if (projectId != null) {
				// get currently installed app in environment that has same acronym as app
				BASTypeBaseImpl prj = BASManagerFacade.searchForWFPA(log, rConfig, basRESTEndpointUrl, null, this.paAcronym, localMaxBASQueryRetries);
				// Same acronym and same id counts as the same application and falls to the plain
				// log branch below.
				if (prj != null && prj.id != null && !prj.id.equals(projectId)) {
					// Same display name with a different id is rejected whether or not acronym
					// changes are allowed.
					if (prj.displayName != null && prj.displayName.equals(this.paDisplayName)) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
								"Found workflow application '" + prj.displayName + "' with acronym '" + prj.acronym + "'" + 
								(prj.snapshot != null ? " snapshot '" + prj.snapshot + "'" : " (-no snapshot-)") +
								" that prevents installation of solution '" + ((TWXFileHandler.ProjectInfo) internalContext.get("projectInfo")).projectName + "'" +
								", Acronym '" + this.paAcronym + "', Snapshot '" + this.paSnapshot + "' from TWX '" + this.localTWXFile + "' - Different project ids but identical name, import would fail!");
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					} else if (!allowPAAcronymChange) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
								"Found workflow application '" + prj.displayName + "' with acronym '" + prj.acronym + "'" + 
								(prj.snapshot != null ? " snapshot '" + prj.snapshot + "'" : "") +
								" that prevents installation of solution '" + ((TWXFileHandler.ProjectInfo) internalContext.get("projectInfo")).projectName + "'" +
								", Acronym '" + this.paAcronym + "', Snapshot '" + this.paSnapshot + "' from TWX '" + this.localTWXFile + "'");
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					} else {
						// If this project id is already installed under some acronym, that acronym
						// is adopted for the existence check and the install.
						WF_PA prjById = BASManagerFacade.searchForWFPAByProjectId(log, rConfig, basRESTEndpointUrl, null, projectId, localMaxBASQueryRetries);
						if (prjById != null) {
							// project has been imported and solution came with a different project acronym
							String newAcronym = prjById.acronym;
							// Updating both the field and the shared projectInfo lets later
							// actions that read projectInfo use the acronym actually in use.
							this.paAcronym = newAcronym;
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Project was imported getting a different acronym '" + newAcronym + "'");
							if (projectInfo != null) {
								projectInfo.projectAcronym = newAcronym;
								printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Patched project information in context to get the new project acronym '" + newAcronym + "'");
							}
						}
					}
				} else if (prj != null) {
					if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "run", "Found existing workflow application '" + prj.displayName + "' with acronym '" + prj.acronym + "'" + (prj.snapshot != null ? " snapshot '" + prj.snapshot + "'" : ""));
				} else {
					if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "run", "Did not find existing workflow application '" + this.projectName + "', Acronym '" + this.paAcronym + "', Snapshot '" + this.paSnapshot +  "'");
				}
			}
			// Existence is checked for this exact acronym and snapshot pair, and the result
			// decides between skipping and installing.
			boolean wfSolutionExists = WorkflowManagerUtil.checkPAExistence(log, rConfig, bawRESTEndpointUrl, this.paAcronym, this.paSnapshot, csrfToken);
			// Environment variables are compared only when the snapshot already exists and
			// checking is enabled; otherwise an existing snapshot is simply skipped.
			if (wfSolutionExists && this.checkForUpdatedEnvironmentVariables) {
				JSONObject envVars = WorkflowManagerUtil.getEnvVars(log, rConfig, bawRESTEndpointUrl, this.paAcronym, this.paSnapshot, csrfToken);
				Map<String, String> envVarsMap = WorkflowManagerUtil.getEnvVars(envVars, this.paAcronym);
				boolean envVarsDiffer = false;
				// Update-only mode compares just the configured variables. The first differing
				// value ends the loop, and variables missing from the solution are logged without
				// counting as a difference.
				if (this.updateEnvironmentVariablesOnly) {
					for (Iterator<Map.Entry<String, String>> iter = this.envVars.entrySet().iterator(); iter.hasNext();) {
						Map.Entry<String, String> entry = iter.next();
						String currentValue = envVarsMap.get(entry.getKey());
						// A configured variable the solution doesn't define can't trigger an
						// update.
						if (currentValue == null) {
							if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "run", "Environment variable '" + entry.getKey() + "' does not exist in solution");
						} else if (!currentValue.equals(entry.getValue())) {
							envVarsDiffer = true;
							break;
						}
					}
				} else {
					// Otherwise the whole installed variable set must equal the set read from the
					// TWX file. A differing value, or a key present on only one side, counts as a
					// difference.
					Map<String, String> twxEnvVars = TWXFileHandler.getEnviromentVariables(log, basePath + "/" + parent.getRelativeBasePath() + "/", this.localTWXFile);
					if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "run", "Environment variables are '" + (envVarsMap.equals(twxEnvVars) ? "identical" : "different") + "'");
					if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "run", "Changes in environment variables '" + compareMaps(envVarsMap, twxEnvVars) + "'");
					envVarsDiffer = !envVarsMap.equals(twxEnvVars);
				}
				// On a difference the installed application is deleted and wfSolutionExists is
				// cleared, so the install branch below runs.
				if (envVarsDiffer) {
					// In update-only mode the installed snapshot is exported, its variables are
					// patched, and that patched file is installed instead of the configured TWX.
					if (this.updateEnvironmentVariablesOnly) {
						long startExport = System.currentTimeMillis();
						// The export is written next to the configured file, with "exported_"
						// prefixed to its name.
						ExportSolutionResult result = WorkflowManagerUtil.exportTWX(log, rConfig, bawRESTEndpointUrl, csrfToken, this.paAcronym, this.paSnapshot, 
								basePath + "/" + this.parent.getRelativeBasePath() + "/" + "exported_" + this.localTWXFile);
						if (!result.isSuccessful()) {
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
									"Failure to export solution '" + this.paDisplayName + "', Acronym '" + this.paAcronym + "', Snapshot '" + this.paSnapshot + "'" + " - Error: " + result.getException() + "\n" + Util.getStacktrace(result.getException()));
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						} else {
							printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", System.currentTimeMillis() - startExport,
									"Successfully exported solution '" + this.paDisplayName + "', Acronym '" + this.paAcronym + "', Snapshot '" + this.paSnapshot + "'" + ". Saved as '" + result.getFile() + "'" + " - Took '" + DateUtil.convertMillisToString(System.currentTimeMillis() - startExport, true) + "'");
						}
						
						Map<String, String> updatedEnvVars = new HashMap<String, String>();
						// Configured values are resolved into updatedEnvVars first; a non-null
						// status means resolution failed and is returned as the outcome.
						AutomationActionStatus resolveResult = PatchTWXBase.resolveMap(log, logInfo, isFineLoggable, indentStr, isSkipSubactionsOnFailure, rConfig, localConfig, globalContext, internalContext, this.envVars, updatedEnvVars); 
						if (resolveResult != null) {
							return resolveResult;
						}
						String geo = localConfig.getGEOAsString();
						// Patches the exported copy with the resolved variables; the GEO setting
						// from local config is passed to the patcher.
						String patchedTwxFile = TWXFileHandler.generatePatchedTWX(log, GEO.parse(geo), basePath + "/" + this.parent.getRelativeBasePath(), "exported_" + this.localTWXFile, updatedEnvVars, null);
						// Keeps only the file name after the last slash, because later reads
						// rebuild the path from basePath and the relative base path.
						this.localTWXFile = patchedTwxFile.substring(patchedTwxFile.lastIndexOf("/") + 1);
						printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
								"Successfully patched TWX file '/" + this.parent.getRelativeBasePath() + "/" +  "exported_" + this.localTWXFile + "', generated patched file '" + patchedTwxFile + "'");
						
					}
					
					// The application must be found again by acronym to hand it to runInternal for
					// deletion; not finding it fails the step.
					BASTypeBaseImpl prj = BASManagerFacade.searchForWFPA(log, rConfig, basRESTEndpointUrl, null, this.paAcronym, localMaxBASQueryRetries);
					if (prj == null) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", System.currentTimeMillis() - start,
								"Failure finding " + BAS_PROJECT_TYPE.WF_PA.label + " with acronym '" + this.projectAcronym + "'");
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					// runInternal runs the inherited delete flow with the undeploy settings from
					// the constructor. Any status other than SUCCESS is reported as a failed
					// delete.
					AutomationActionStatus result = runInternal(log, isFineLoggable, indent, start, CLASSNAME, rConfig, localConfig, prj, globalContext, internalContext, false, false);
					if (result != AutomationActionStatus.SUCCESS) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", System.currentTimeMillis() - start,
								"Failure deleting " + BAS_PROJECT_TYPE.WF_PA.label + " with acronym '" + this.paAcronym + "'");
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					// After a successful delete the solution is treated as absent, so it is
					// reinstalled from localTWXFile.
					wfSolutionExists = false;
				}
			}
			// Reads the whole TWX into memory and installs it; if the file is missing, the
			// FileNotFoundException handler below reports the full path.
			if (!wfSolutionExists) {
				long startLoad = System.currentTimeMillis();
				printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Starting to read TWX file from disk - '/" + this.parent.getRelativeBasePath() + "/" + this.localTWXFile + "'");
				// The path is the resources base path plus the parent's relative base path plus
				// localTWXFile, which may be the patched export chosen above.
				byte[] content = FileUtil.readFileIntoByteArray(basePath + "/" + this.parent.getRelativeBasePath() + "/" + this.localTWXFile);
				printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Completed to read TWX file from disk - '/" + this.parent.getRelativeBasePath() + "/" + this.localTWXFile + "'" + " - Took '" + DateUtil.convertMillisToString(System.currentTimeMillis() - startLoad, true) + "'");
				
				long startDeployment = System.currentTimeMillis();
				printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
						"Starting to install TWX file - "
								+ "TWX '/" + this.parent.getRelativeBasePath() + "/" + this.localTWXFile + "'" + ", Acronym '" + this.paAcronym + "', Snapshot '" + this.paSnapshot + "'");
				installStatus = WorkflowManagerUtil.installTWX(log, rConfig, bawRESTEndpointUrl, csrfToken, this.localTWXFile, content, 24, 5l);
				if (installStatus.isSuccessful()) {
					printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", System.currentTimeMillis() - startDeployment,
							"Successfully installed '" + this.localTWXFile + "', Acronym '" + this.paAcronym + "', Snapshot '" + this.paSnapshot + "'" + " - Took '" + DateUtil.convertMillisToString(System.currentTimeMillis() - startDeployment, true) + "'");
					// After the install, the project is looked up by id; if it received another
					// acronym, the shared projectInfo is patched, while this.paAcronym keeps the
					// earlier value.
					if (allowPAAcronymChange) {
						WF_PA prjById = BASManagerFacade.searchForWFPAByProjectId(log, rConfig, basRESTEndpointUrl, null, projectId, localMaxBASQueryRetries);
						if (prjById != null && !prjById.acronym.equals(this.paAcronym)) {
							// project has been imported and solution came with a different project acronym
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Project was imported getting a different acronym '" + prjById.acronym + "'");
							if (projectInfo != null) {
								projectInfo.projectAcronym = prjById.acronym;
								printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Patched project information in context to get the new project acronym '" + prjById.acronym + "'");
							}
						}
					}
					// SUCCESS is only assigned here; it is returned after the finally block logs
					// completion.
					status = AutomationActionStatus.SUCCESS;
				} else {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
							System.currentTimeMillis() - startDeployment,
							"Failure to install '" + this.localTWXFile + "', Acronym '" + this.paAcronym + "', Snapshot '" + this.paSnapshot + "'"
									+ ", Message '" + installStatus.getMessage() + "'" + " - Took '" + DateUtil.convertMillisToString(System.currentTimeMillis() - startDeployment, true) + "'");
					status = isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
			} else {
				// The same acronym and snapshot are already installed, with no
				// environment-variable difference found or none checked, so the step reports SKIP.
				printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping installation of solution '" + this.localTWXFile + "' and snapshot '" + this.paSnapshot + "' - Same solution and snapshot is already installed");
				status = AutomationActionStatus.SKIP;
			}
		} catch (FileNotFoundException e) {
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Error installing TWX '" + this.localTWXFile + "'" + "\nError: " + "File '" + basePath + "/" + this.parent.getRelativeBasePath() + "/" + this.localTWXFile + "' not found");
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		} finally {
			printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
		
		return status;
	}
	
	/**
	 * Lists the differences between installed and TWX variables as readable lines for the fine log
	 * only; the install decision uses map equality. For example, installed {A=1,B=2} against new
	 * {A=1,B=3,C=4} gives "Changed B" then "New C".
	 */
	private static List<String> compareMaps(Map<String, String> existingValues, Map<String, String> newValues) {
		List<String> result = new ArrayList<String>();
		for (Iterator<Map.Entry<String, String>> iterExistingValues = existingValues.entrySet().iterator(); iterExistingValues.hasNext();) {
			Map.Entry<String, String> entry = iterExistingValues.next();
			String newValue = newValues.get(entry.getKey());
			// Keys missing from newValues make newValue null, so an installed variable absent from
			// the TWX is reported as removed.
			if (entry.getValue() == null && newValue != null) {
				result.add("New env var '" + entry.getKey() + "', value '" + newValue + "'");
			} else if (newValue == null && entry.getValue() != null) {
				result.add("Removed env var '" + entry.getKey() + "', current value '" + entry.getValue() + "'");
			} else if (!entry.getValue().equals(newValue)) {
				result.add("Changed env var '" + entry.getKey() + "', current value '" + entry.getValue() + "', new value '" + newValue + "'");
			}
		}
		// The second pass catches keys only the new map has, which the first pass can't see.
		for (Iterator<Map.Entry<String, String>> iterNewValues = newValues.entrySet().iterator(); iterNewValues.hasNext();) {
			Map.Entry<String, String> entry = iterNewValues.next();
			if (!existingValues.containsKey(entry.getKey())) {
				result.add("New env var '" + entry.getKey() + "', value '" + entry.getValue()+ "'");
			}
		}
		
		return result;
	}
}
