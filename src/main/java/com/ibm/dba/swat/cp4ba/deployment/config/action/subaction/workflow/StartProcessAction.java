/*
 * Starts one workflow process instance for each entry of a configured JSON array, in a project
 * found by name or acronym. createFromJSON reads the JSON config and builds the sub-action. It
 * only validates the config when validation-only mode is on, and enforces the required keys when
 * the sub-action is enabled. run resolves the stored values again against the global and internal
 * contexts. It then finds the workflow project through BAS and the exposed process for the user,
 * and starts each instance in array order. If a variable name is set, each instance's piid and
 * result object are published into internalContext. Any failure ends run with FAILURE, or
 * FAILUREANDSKIPREMAINING when isSkipSubactionsOnFailure is set.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASManagerFacade;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASTypeBaseImpl;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.StartedProcessInfo;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.WorkflowManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.types.ExposedProcessInfo;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartProcessAction extends AbstractWFSubAction implements ISubAction {

	public static final String CLASSNAME = StartProcessAction.class.getName();

	public static final String IDENTIFIER = "STARTPROCESS";
	
	private static final String PROJECTNAME = "projectName";
	private static final String PROJECTACRONYM = "projectAcronym";
	private static final String PROCESSNAME = "processName";
	private static final String INCLUDETK = "includeTK";
	private static final String VARIABLENAME = "variableName";
	private static final String PROCESSDATA = "processData";
	private static final String USERID = "userId";
	private static final String PASSWORD = "password";
	private static final String MAXBASQUERYRETRIES = "maxBASQueryRetries";

	/**
	 * Passed to validateConfig as the required keys, and used only in validation-only mode.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays
			.asList(new String[] { PROJECTNAME, PROCESSNAME, PROCESSDATA });
	/**
	 * Each optional key is paired with an Optional holding a text default, such as "5" for the
	 * retry count; that value matches the fallback of 5 that run applies when no retry count is
	 * stored.
	 */
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<>();
	static {
		OPTIONALCONFIGPARAMS.put(PROJECTACRONYM, new Optional(true, "-none-"));
		OPTIONALCONFIGPARAMS.put(INCLUDETK, new Optional(true, "false"));
		OPTIONALCONFIGPARAMS.put(VARIABLENAME, new Optional(true, "-none-"));
		OPTIONALCONFIGPARAMS.put(USERID, new Optional(true, "-none-"));
		OPTIONALCONFIGPARAMS.put(PASSWORD, new Optional(true, "-none-"));
		OPTIONALCONFIGPARAMS.put(MAXBASQUERYRETRIES, new Optional(true, "5"));
	}
	
	public static StartProcessAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig,
			IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		boolean isEnabled;
		// In validation-only mode the config is checked against the expected and optional key
		// lists, with stats passed along. The debug log is handed over only when info logging is
		// enabled for this class.
		if (localConfig.isOnlyValidation()) {
			AbstractActionSubActionBase.validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false,
					StartProcessAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig,
					config, null, EXPECTEDCONFIGPARAMS, OPTIONALCONFIGPARAMS, null);
		} else {
			Boolean enabled = isEnabled(debug, parent, localConfig, config);
			// A null result from isEnabled counts as disabled, so the required-key checks below
			// are skipped.
			isEnabled = enabled != null && enabled.booleanValue();
			if (isEnabled) {
				// Either projectName or projectAcronym is enough to locate the project. These
				// checks run only for an enabled sub-action, so a disabled one can still be built
				// with null fields.
				if (!config.has(PROJECTNAME) && !config.has(PROJECTACRONYM)) {
					throw new IllegalArgumentException("Either parameter '" + PROJECTNAME + "' or '" + PROJECTACRONYM
							+ "' need to be provided but both are missing");
				}
				if (!config.has(PROCESSNAME)) {
					throw new IllegalArgumentException("Parameter '" + PROCESSNAME + "' is missing");
				}
				if (!config.has(PROCESSDATA)) {
					throw new IllegalArgumentException("Parameter '" + PROCESSDATA + "' is missing");
				}
			}
		}
		// Project name and acronym go through resolveStatic here and through the context-aware
		// resolve again in run. processName, userId, password and the retry count use resolve.
		// includeTK and variableName are stored raw and resolved only in run.
		String projectName = config.has(PROJECTNAME) ? resolveStatic(debug, localConfig, config.getString(PROJECTNAME))
				: null;
		String projectAcronym = config.has(PROJECTACRONYM)
				? resolveStatic(debug, localConfig, config.getString(PROJECTACRONYM))
				: null;
		String processName = config.has(PROCESSNAME) ? resolve(debug, localConfig, config.getString(PROCESSNAME)) : null;
		// Kept as an unresolved JSONArray; run serializes it, resolves placeholders in the text
		// and parses it again, so values inside the elements are substituted at run time.
		JSONArray processData = config.has(PROCESSDATA) ? config.getJSONArray(PROCESSDATA) : null;
		String userId = config.has(USERID) ? resolve(debug, localConfig, config.getString(USERID)) : null;
		String password = config.has(PASSWORD) ? resolve(debug, localConfig, config.getString(PASSWORD)) : null;
		String maxBASQueryRetriesStr = config.has(MAXBASQUERYRETRIES) ? config.getString(MAXBASQUERYRETRIES) : null;
		// Integer.valueOf throws NumberFormatException when the resolved text is not an integer,
		// so a bad retry value fails here at creation rather than in run.
		Integer maxBASQueryRetries = maxBASQueryRetriesStr != null
				? Integer.valueOf(resolve(debug, localConfig, maxBASQueryRetriesStr))
				: null;
		String includeTK = config.has(INCLUDETK) ? config.getString(INCLUDETK) : null;
		String variableName = config.has(VARIABLENAME) ? config.getString(VARIABLENAME) : null;
		return new StartProcessAction(commonData, projectName, projectAcronym, processName, includeTK, variableName,
				processData, userId, password, maxBASQueryRetries);
	}

	private String projectName;
	private String projectAcronym;
	private String processName;
	private String includeTK;
	private String variableName;
	private JSONArray processData;
	private String userId;
	private String password;
	private Integer maxBASQueryRetries;
	
	public StartProcessAction(CommonData commonData,
			String projectName, String projectAcronym, String processName,
			String includeTK, String variableName, JSONArray processData, 
			String userId, String password, Integer maxBASQueryRetries) {
		super(commonData, false);
		this.projectName = projectName;
		this.projectAcronym = projectAcronym;
		this.processName = processName;
		this.includeTK = includeTK;
		this.variableName = variableName;
		this.processData = processData;
		this.userId = userId;
		this.password = password;
		this.maxBASQueryRetries = maxBASQueryRetries;
	}

	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}
	
	@Override
	public boolean isDownloadResourceSubAction() {
		// this is not a downloadSubaction
		return false;
	}
	
	@Override
	public boolean isTestConnectionSubAction() {
		// this is not a testConnectionSubaction
		return false;
	}
	
	@Override
	public JSONObject toJSON() {
		// org.json's put removes a key whose value is null, so a missing projectName or
		// processName simply does not appear in the output.
		JSONObject result = toJSONCommon();
		result.put(PROJECTNAME, this.projectName);
		if (this.projectAcronym != null) {
			result.put(PROJECTACRONYM, this.projectAcronym);
		}
		result.put(PROCESSNAME, this.processName);
		if (this.includeTK != null) {
			result.put(INCLUDETK, this.includeTK);
		}
		if (this.variableName != null) {
			result.put(VARIABLENAME, this.variableName);
		}
		result.put(PROCESSDATA, this.processData);
		if (this.userId != null) {
			result.put(USERID, this.userId);
		}
		if (this.password != null) {
			result.put(PASSWORD, this.password);
		}
		if (this.maxBASQueryRetries != null) {
			// Written as a string because createFromJSON reads this key with getString, which
			// keeps the round trip through JSON consistent.
			result.put(MAXBASQUERYRETRIES, String.valueOf(this.maxBASQueryRetries));
		}
		return result;
	}
	
	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		final long start = System.currentTimeMillis();
		// A non-null status means the sub-action is disabled. run returns it before the try block,
		// so the completion message in the finally clause is not printed for it.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null)  {
			return disabledCheckResult;
		}
		printStartSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		String bawRESTEndpointUrl = localConfig.getBAWAuthoringRESTEndpointUrl();
		String basRESTEndpointUrl = localConfig.getBASRESTEndpointUrl();
		// These start with the raw values so that the catch block can still name the project and
		// process if resolving them throws.
		String localProjectName = projectName;
		String localProjectAcronym = projectAcronym;
		String localProcessName = processName;
		// Declared outside the try so that the catch block can report which instance (i + 1) was
		// being started when an exception occurred.
		int i = 0;
		try {
			localProjectName = (projectName != null ? resolve(log, localConfig, globalContext, internalContext, false, projectName) : null);
			localProjectAcronym = (projectAcronym != null ? resolve(log, localConfig, globalContext, internalContext, false, projectAcronym) : null);
			localProcessName = (processName != null ? resolve(log, localConfig, globalContext, internalContext, false, processName) : null);
			String localVariableName = (variableName != null ? resolve(log, localConfig, globalContext, internalContext, false, variableName) : null);
			// A resolved value that breaks the JSON syntax makes the JSONArray constructor throw.
			// That exception is a RuntimeException in org.json and is handled by the catch below.
			JSONArray localProcessData = new JSONArray(resolve(log, localConfig, globalContext, internalContext, false, processData.toString()));
			String localUserId = (userId != null ? resolve(log, localConfig, globalContext, internalContext, false, userId) : null);
			String localPassword = (password != null ? resolve(log, localConfig, globalContext, internalContext, false, password) : null);
			int localMaxBASQueryRetries = maxBASQueryRetries != null ? maxBASQueryRetries.intValue() : 5;
			// Boolean.valueOf yields true only for "true" in any letter case; any other text, or a
			// missing value, means false.
			boolean localIncludeTK = includeTK != null ? Boolean.valueOf(resolve(log, localConfig, globalContext, internalContext, false, includeTK)).booleanValue() : false;
			int len = processData.length();
			// With an empty array nothing is looked up or started, and run falls through to
			// SUCCESS.
			if (len > 0) {
				// retrieve project and check it's WF type
				BASTypeBaseImpl prj = 
					BASManagerFacade.searchForWFPA(log, rConfig, basRESTEndpointUrl, 
								localProjectName, localProjectAcronym, localMaxBASQueryRetries);
				// The failure text adapts to the names given. With only the acronym CLM it reads
				// "Project 'CLM' does not exist"; with both, the acronym follows the quoted name
				// in parentheses.
				if (prj == null) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
							System.currentTimeMillis()-start,
							"Failure finding WF project - Project "
							+ (localProjectName != null ? "'" + localProjectName + "'" : "")
							+ (localProjectAcronym != null ? 
									(localProjectName != null ? " (" + localProjectAcronym + ") " : "'" + localProjectAcronym + "'")
									: "")
							+ " does not exist");
					return this.isSkipSubactionsOnFailure ? 
							AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
						"Starting to create '" + len + "' process instance" + (len > 1 ? "s" : "") 
						+ " based on process '" + localProcessName + "'"
						+ " in project '" + prj.displayName + "'"
						+ " (" + prj.acronym + ")");
				
				// retrieve information about the exposed process
				ExposedProcessInfo exposedProcessInfo =
					WorkflowManagerUtil.getExposedProcessInfoForUser(log, rConfig, bawRESTEndpointUrl, prj.acronym, localProcessName, localUserId, localIncludeTK);
				if (exposedProcessInfo.isFailure()) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
							"Failure to find exposed process with name '" + localProcessName + "'"
							+ " in project '" + prj.displayName + "'"
							+ " (" + prj.acronym + ")"
							+ " - " + exposedProcessInfo.getErrorMessage());
					return this.isSkipSubactionsOnFailure ? 
							AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				
				// iterate all process instances that should be created and start them with provided input data
				for (; i < len; i++) {
					// getJSONObject throws when an entry is not a JSON object; the catch below
					// turns that into a failure status for instance i + 1.
					JSONObject inputDataObj = localProcessData.getJSONObject(i);
					StartedProcessInfo startedProcess = 
						WorkflowManagerUtil.startExposedProcessForUser(log, rConfig, bawRESTEndpointUrl, exposedProcessInfo, inputDataObj, localUserId, localPassword);
					if (startedProcess.isFailure()) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
								"Failure to start process '" + (i + 1) + "' - " + startedProcess.getErrorMessage());
						return this.isSkipSubactionsOnFailure ? 
								AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
							"Succcessfully started process '" + (i + 1) + "'" 
							+ " - Name '" + startedProcess.name + "'"
							+ " (" + startedProcess.piid + ")");
					if (localVariableName != null) {
						// With 3 entries and variable name pi, the keys are pi0, pi1 and pi2, plus
						// piObj0 to piObj2. With a single entry they are just pi and piObj,
						// without an index.
						internalContext.put(localVariableName + (len > 1 ? i : "" ), startedProcess.piid);
						internalContext.put(localVariableName + "Obj" + (len > 1 ? i : "" ), startedProcess);
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
								"Added piid '" + startedProcess.piid + "'" 
								+ " of started process into internalContext using variable name '" + localVariableName + (len > 1 ? i : "" ) + "'"
								+ " and StartedProcess object with variable name '" + localVariableName + "Obj" + (len > 1 ? i : "" ) + "'");
					}
				}
				// Reached only after the loop completes, so i equals len here.
				printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
						"Completed to start '" + i + "' process instance" + (len > 1 ? "s" : "") 
						+ " based on process '" + localProcessName + "'"
						+ " in project '" + prj.displayName + "'"
						+ " (" + prj.acronym + ")");
			}
		} catch (RuntimeException e) {
			// Runtime exceptions from resolution, the BAS and workflow calls and JSON handling end
			// up here. Because the message uses i + 1, a failure before the loop reports instance
			// 1.
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
					"Failure - Could not start process "
					+ "'" + (i + 1) + "'"
					+ " based on process '" + localProcessName + "'"
					+ " in project '" + localProjectName + "'"
					+ (localProjectAcronym != null ? " (" + localProjectAcronym + ")" : "") + "'"
					+ " - " + e);
			return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		} finally {
			// Runs on every exit after the disabled check, including the early failure returns, so
			// the completion message and elapsed time are always logged.
			printCompleteSubAction(log, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
		return AutomationActionStatus.SUCCESS;
	}
	
}
