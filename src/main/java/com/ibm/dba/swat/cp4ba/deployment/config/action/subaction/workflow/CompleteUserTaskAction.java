/*
 * Builds a workflow sub-action from a JSON configuration and, when run, completes the user tasks
 * that a query against the local config's authoring REST endpoint returns. createFromJSON
 * validates and reads the configuration, and the constructor keeps those values unresolved; toJSON
 * writes them back under the same keys. run resolves each value against the global and internal
 * contexts, fetches a CSRF token, polls for tasks until some appear or the retries run out, then
 * claims where possible and completes each task with its matching taskData entry. Completed task
 * ids and task objects can be stored in the shared internalContext for later sub-actions.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.WorkflowManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.types.TASKACTION;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.types.TASKSTATE;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.types.UserTaskInfo;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.types.UserTaskInfos;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered under IDENTIFIER; the string constants below are both the config keys read by
 * createFromJSON and the keys written by toJSON, so renaming one changes the stored format.
 */
public class CompleteUserTaskAction extends AbstractWFSubAction implements ISubAction {

	public final static String CLASSNAME = CompleteUserTaskAction.class.getName();
    public final static String IDENTIFIER = "COMPLETETASK";
    
    private final static String PIID = "piid";
    private final static String MODELNAME = "modelName";
    private final static String TASKSTATES = "states";
    private final static String VARIABLENAME = "variableName";
    private final static String TASKDATA = "taskData";
    private final static String USERID = "userId";
    private final static String PASSWORD = "password";
    private final static String DELAYBETWEENRETRIES = "delayBetweenRetries";
    private final static String MAXQUERYRETRIES = "maxQueryRetries";
    
    
    /**
     * taskData is the only required parameter; everything else is listed as optional for
     * validation.
     */
    private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] { TASKDATA });

    
    /**
     * Defaults used by validateConfig; the retry defaults of "1" second and "5" attempts match the
     * fallbacks hard-coded in run.
     */
    private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
    static {
    	 OPTIONALCONFIGPARAMS.put(PIID, new Optional(true, "-none-"));
    	 OPTIONALCONFIGPARAMS.put(MODELNAME, new Optional(true, "-none-"));
    	 OPTIONALCONFIGPARAMS.put(TASKSTATES, new Optional(true, "-none-"));
    	 OPTIONALCONFIGPARAMS.put(VARIABLENAME, new Optional(true, "-none-"));
    	 OPTIONALCONFIGPARAMS.put(USERID, new Optional(true, "-none-"));
    	 OPTIONALCONFIGPARAMS.put(PASSWORD, new Optional(true, "-none-"));
    	 OPTIONALCONFIGPARAMS.put(DELAYBETWEENRETRIES, new Optional(true, "1"));
    	 OPTIONALCONFIGPARAMS.put(MAXQUERYRETRIES, new Optional(true, "5"));
    	 
    }
    
	/**
	 * In validation-only mode the config is checked against the expected and optional parameter
	 * lists. Otherwise the only check is that an enabled sub-action has taskData. Values are then
	 * read whether or not the sub-action is enabled.
	 */
	public static CompleteUserTaskAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent,
			AutomationScriptValidationStats stats, JSONObject config) {
		CommonData cdata = getCommonData(debug, parent, localConfig, config);
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false,
					CompleteUserTaskAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent,
					localConfig, config, null, EXPECTEDCONFIGPARAMS, OPTIONALCONFIGPARAMS,
					null);
		} else  {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled) {
				// A disabled sub-action skips this check, but config.getJSONArray below still
				// throws a JSONException when taskData is absent or not an array.
				if (!config.has(TASKDATA)) {
					throw new IllegalArgumentException("Parameter '"+TASKDATA+"' is missing");	
				}
			}
		}
		// piid and states go through resolveStatic and the other string values through resolve;
		// both are resolved again at run time against the contexts.
		String piid = config.has(PIID) ? resolveStatic(debug, localConfig, config.getString(PIID)) : null;
		String modelName = config.has(MODELNAME) ? resolve(debug, localConfig, config.getString(MODELNAME)) : null;
		String states = config.has(TASKSTATES)? resolveStatic(debug, localConfig, config.getString(TASKSTATES)) : null;
		JSONArray taskData = config.getJSONArray(TASKDATA);
		String userId = config.has(USERID) ? resolve(debug, localConfig, config.getString(USERID)) : null;
		String password = config.has(PASSWORD) ? resolve(debug, localConfig, config.getString(PASSWORD)) : null;
		// Integer.valueOf throws NumberFormatException if the resolved text is not a decimal
		// integer, for example "2s".
		Integer delayBetweenRetries = config.has(DELAYBETWEENRETRIES) ? Integer.valueOf(resolve(debug, localConfig, config.getString(DELAYBETWEENRETRIES))) : null;
		Integer maxQueryRetries = config.has(MAXQUERYRETRIES) ? Integer.valueOf(resolve(debug, localConfig, config.getString(MAXQUERYRETRIES))) : null;
		// variableName is kept as given here and only resolved in run.
		String variableName = config.has(VARIABLENAME) ? config.getString(VARIABLENAME) : null;
		
		return new CompleteUserTaskAction(cdata, piid, modelName, states, variableName, taskData, userId, password, delayBetweenRetries, maxQueryRetries);
	}
	
	private String piid;
	private String modelName;
	private String states;
	private String variableName;
	private JSONArray taskData;
	private String userId;
	private String password;
	private Integer delayBetweenRetries;
	private Integer maxQueryRetries;
	
	/**
	 * Stores the unresolved values; null means the parameter was absent, and run and toJSON both
	 * rely on that.
	 */
	public CompleteUserTaskAction(CommonData cdata, String piid, String modelName, String states, String variableName, JSONArray taskData, String userId, String password, Integer delayBetweenRetries, Integer maxQueryRetries) {
		super(cdata, false);
		this.piid = piid;
		this.modelName = modelName;
		this.states = states;
		this.variableName = variableName;
		this.taskData = taskData;
		this.userId = userId;
		this.password = password;
		this.maxQueryRetries = maxQueryRetries;
		this.delayBetweenRetries = delayBetweenRetries;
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
	 * Omits null optional values so that an absent parameter stays absent when the JSON is read
	 * back. Retry values are written as strings because createFromJSON reads them with getString.
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONCommon();
		if (this.piid != null) {
			result.put(PIID, piid);
		}
		if (this.modelName != null) {
			result.put(MODELNAME, modelName);
		}
		if (this.states != null) {
			result.put(TASKSTATES, states);
		}
		if (this.variableName != null) {
    		result.put(VARIABLENAME, this.variableName);
    	}
		result.put(TASKDATA, taskData);
		if (userId != null) {
			result.put(USERID, userId);
		}
		if (password != null) {
			result.put(PASSWORD, password);
		}
		if (maxQueryRetries != null) {
			result.put(MAXQUERYRETRIES, maxQueryRetries.toString());
		}
		if (delayBetweenRetries != null) {
			result.put(DELAYBETWEENRETRIES, delayBetweenRetries.toString());
		}
		
		return result;
	}
	
	/**
	 * Returns SUCCESS only when every found task is completed; any query, count, claim or
	 * completion failure returns FAILURE, or FAILUREANDSKIPREMAINING when
	 * isSkipSubactionsOnFailure is set.
	 */
	@Override
    public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean bPrintFine = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		
		long start = System.currentTimeMillis();
		
		// A non-null result here ends the run before the start message, so the finally block below
		// is not reached either.
		AutomationActionStatus testResult = handleTestForDisabledSubAction(debug, bPrintFine, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (testResult != null) {
			return testResult;
		}
		
		printStartSubAction(debug, bPrintFine, getClass(), indentStr, localConfig, globalContext, internalContext);
		
		String bawRESTEndpointUrl = localConfig.getBAWAuthoringRESTEndpointUrl();
		String localPiid = piid;
		String localModelName = modelName;

		
		List<TASKSTATE> localStates = states != null ? TASKSTATE.parseList(states)  : null;
		List<UserTaskInfo> userTasksList = null;
		int taskIndex = 0;
		// The finally block prints the completion message on every exit from here on, including
		// the early failure returns.
		try {
			
			localPiid = piid != null ? resolve(debug, localConfig, globalContext, internalContext, false, piid) : null;			
			localModelName = modelName != null ? resolve(debug, localConfig, globalContext, internalContext, false, modelName) : null;
			localStates = states != null ? TASKSTATE.parseList(resolve(debug, localConfig, globalContext, internalContext, false, states)) : null;
			String localVariableName = variableName != null ? resolve(debug, localConfig, globalContext, internalContext, false, variableName) : null;
			// taskData is resolved as one JSON string and parsed again, so placeholders inside
			// nested entries are replaced before the data is sent.
			JSONArray localTaskData = new JSONArray(resolve(debug, localConfig, globalContext, internalContext, false, taskData.toString()));
			String localUserId = userId != null ? resolve(debug, localConfig, globalContext, internalContext, false, userId) : null;
			String localPassword = password != null ? resolve(debug, localConfig, globalContext, internalContext, false, password) : null;
			int localMaxRetries = maxQueryRetries != null ? maxQueryRetries.intValue() : 5;
			// The delay is configured in seconds and converted to milliseconds, so
			// delayBetweenRetries=2 sleeps 2000 ms between empty queries.
			int localDelay = delayBetweenRetries != null ? delayBetweenRetries.intValue()*1000 : 1000;
			
			
			// One CSRF token is obtained up front and reused for the query, claim and complete
			// calls.
			String csrfToken = WorkflowManagerUtil.getCsrfTokenForUser(debug, rConfig, bawRESTEndpointUrl, localUserId, localPassword);
			int taskCount = 0;
			int loopCounter = 0;
			
			// Polls until at least one task is found. With the defaults (5 tries, 1000 ms) an
			// empty result is retried up to 5 times, with a sleep after each one, roughly 5
			// seconds in total. If maxQueryRetries is 0 or negative, no query runs and the
			// zero-task failure below is reported.
			while (taskCount == 0 && loopCounter < localMaxRetries) {
				UserTaskInfos userTasks = WorkflowManagerUtil.getTasksForUser(debug, rConfig, bawRESTEndpointUrl, csrfToken, localPiid, localModelName, localStates, localUserId, localPassword);
				// A failed query ends the run at once instead of being retried; only an empty
				// successful result is retried.
				if (userTasks.isFailure()) {
					printFineFailureMsg(debug, bPrintFine, indentStr, CLASSNAME, "run", "Failure to query for user tasks"+
							(localPiid !=  null ? " for process instance '"+localPiid+"'" : "")+
							((localPiid != null && localModelName != null) ? " and " : (localModelName != null) ? " for " : "") +
							((localModelName != null) ? " model name '"+localModelName+"'" : "") +
							(localPiid !=  null || localModelName != null ? " and " : " for ") +
							((localStates != null) ? 
							" task states '"+TASKSTATE.toString(localStates, false)+"'" : "") + " - "+userTasks.getErrorMessage());
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				userTasksList = userTasks.getUserTasks();
				taskCount = userTasksList.size();
				printFineMsg(debug, bPrintFine, indentStr, CLASSNAME, "run", "Found '"+taskCount+"' user task"+
				(taskCount > 1 ? "s" : "")+
				(localPiid !=  null ? " for process instance '"+localPiid+"'" : "")+
				((localPiid != null && localModelName != null) ? " and" : (localModelName != null) ? " for" : "") +
				((localModelName != null) ? " model name '"+localModelName+"'" : "") +
				(localPiid !=  null || localModelName != null ? " and" : " for") +
				((localStates != null) ? 
				" task states '"+TASKSTATE.toString(localStates, false)+"'" : "") + 
				" - Task Id"+(taskCount > 1 ? "s " : " ") + getTaskIds(userTasksList));
				
				if (taskCount != 0) {
					break;
				}
				loopCounter++;
				try {
					// An interrupted sleep is swallowed and the loop goes on to the next query.
					Thread.sleep(localDelay);
				} catch (Exception e) {
					// Ignore
				}
			}
			
			if (taskCount == 0) {
				printFineFailureMsg(debug, bPrintFine, indentStr, CLASSNAME, "run", "Failure to complete user tasks - Did not find any user task"+
				(localPiid !=  null ? " for process instance '"+localPiid+"'" : "")+
				((localPiid != null && localModelName != null) ? " and" : (localModelName != null) ? " for" : "") +
				((localModelName != null) ? " model name '"+localModelName+"'" : "") +
				(localPiid !=  null || localModelName != null ? " and" : " for") +
				((localStates != null) ? 
				" task states '"+TASKSTATE.toString(localStates, false)+"'" : ""));
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			} else {
				// There must be exactly one taskData entry per found task; entries are paired with
				// tasks by their position in the returned list.
				if (taskData.length() != taskCount) {
					printFineFailureMsg(debug, bPrintFine, indentStr, CLASSNAME, "run", "Failure to complete task"+(taskCount > 1 ? "s" : "")+"' - Found '"+taskCount+"' task"+
					(taskCount > 1 ? "s" : "")+" but expected '"+taskData.length()+"' task"+(taskData.length() > 1 ? "s" : ""));
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;	
				}
				printFineMsg(debug, bPrintFine, indentStr, CLASSNAME, "run", "Starting to complete '"+taskCount+"' user task"+
				(taskCount > 1 ? "s" : ""));

				// Tasks are handled one at a time, and the first failure stops processing, so
				// tasks before it stay completed.
				for (taskIndex=0; taskIndex < taskCount; taskIndex++) {
					UserTaskInfo origTask = userTasksList.get(taskIndex);
					UserTaskInfo task = origTask;
					try {
						// Claiming is attempted only when the task offers a CLAIM action. After a
						// claim, the returned task replaces the original so that its actions
						// decide whether completion is allowed.
						if (task.actions.containsKey(TASKACTION.CLAIM)) {
							task = WorkflowManagerUtil.claimTaskForUser(debug, rConfig, bawRESTEndpointUrl, csrfToken, task, localUserId, localPassword);
							if (task.isFailure()) {
								printFineFailureMsg(debug, bPrintFine, indentStr, CLASSNAME, "run", "Failure to claim task '"+
								(taskIndex+1)+"' name '"+origTask.name+"' ("+origTask.id+") - "+task.getErrorMessage());
								return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
							}
							// Updates origTask so that later failure messages report the claimed
							// task's name, id and state.
							origTask = task;
							printFineSuccessMsg(debug, bPrintFine, indentStr, CLASSNAME, "run", "Succcessfully claimed task '"+
									(taskIndex+1)+"' name '"+task.name+"' ("+task.id+")");
						}
						
						if (!task.actions.containsKey(TASKACTION.COMPLETE)) {
							printFineFailureMsg(debug, bPrintFine, indentStr, CLASSNAME, "run", "Failure to complete task '"+
									(taskIndex+1)+"' name '"+task.name+"' ("+task.id+") in state '"+task.state+"' as state does allow to complete task");
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						}
						// Each taskData entry must itself be a JSON array. Otherwise getJSONArray
						// throws a JSONException, which the RuntimeException handler below reports
						// as a failure for this task.
						task = WorkflowManagerUtil.completeTaskForUser(debug, rConfig, bawRESTEndpointUrl, csrfToken, task, localTaskData.getJSONArray(taskIndex), localUserId, localPassword);
						if (task.isFailure()) {
							printFineFailureMsg(debug, bPrintFine, indentStr, CLASSNAME, "run", "Failure to complete task '"+
							(taskIndex+1)+"' name '"+origTask.name+"' ("+origTask.id+") - "+task.getErrorMessage());
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						}
						origTask = task;
						printFineSuccessMsg(debug, bPrintFine, indentStr, CLASSNAME, "run", "Succcessfully completed task '"+
						(taskIndex+1)+"' name '"+task.name+"' ("+task.id+")");
						
						if (localVariableName != null) {
							// With one task the keys are the plain name, for example "t" and
							// "tObj". With several tasks the index is appended, giving "t0",
							// "tObj0", "t1", "tObj1", and so on.
							internalContext.put(localVariableName+(taskCount > 1 ? taskIndex : ""), task.id);
							internalContext.put(localVariableName+"Obj"+(taskCount > 1 ? taskIndex : ""), task);
							printFineMsg(debug, bPrintFine, indentStr, CLASSNAME, "run", "Added taskid '"+task.id+"' of completed task into internalContext using variable name '"+localVariableName+(taskCount > 1 ? taskIndex : "")+"' and UserTaskInfo object with variable name '"+localVariableName+"Obj"+(taskCount > 1 ? taskIndex : "")+"'");
						}						
					} catch (RuntimeException re) {
						printFineFailureMsg(debug, bPrintFine, indentStr, CLASSNAME, "run", "Failure - Could not complete task '"+
						(taskIndex+1)+"' name '"+origTask.name+"' ("+origTask.id+") in state '"+origTask.state+"' - "+re);
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;	
					}
				}
				printFineMsg(debug, bPrintFine, indentStr, CLASSNAME, "run", "Completed to complete '"+taskCount+"' user task"+
				(taskCount > 1 ? "s" : ""));
			}
		} finally {
			printCompleteSubAction(debug, bPrintFine, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
		return AutomationActionStatus.SUCCESS;
	}
	
	/**
	 * Formats ids for the log, for example ids a and b give "[a, b]" and an empty list gives "[]".
	 */
	private static String getTaskIds(List<UserTaskInfo> userTasksList) {
		StringBuilder sb = new StringBuilder("[");
		int len = userTasksList.size();
		for (int i=0; i < len; i++) {
			sb.append(userTasksList.get(i).id);
			if (i < len -1) {
				sb.append(", ");
			}
		}
		sb.append("]");
		return sb.toString();
	}
}
