/*
 * Ensures a BAI goal with the configured name exists. createFromJSON checks the configuration,
 * resolves the string values and parses both dates into an instance. run asks the BAI BPC REST
 * endpoint for a goal of that name and returns SKIP if one is found; otherwise it posts the body
 * built by getGoalJSON and checks the reply. getGoalJSON is shared by run and toJSON, so the
 * request body and the serialized configuration come from the same fields.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bai;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.bai.BAIManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.bai.Goal;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Creates a BAI goal unless a goal with the configured name already exists. Start and end are
 * ISO-8601 date-times with zone.
 */
public class CreateGoalAction extends AbstractActionSubActionBase implements ISubAction {
	public final static String CLASSNAME = CreateGoalAction.class.getName();
	public final static String IDENTIFIER = "CREATEGOAL";
	/**
	 * Required keys; outside validation-only mode they are enforced only when the sub-action is
	 * enabled.
	 */
	private final static List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] { "name", "priority", "startDate", "endDate" });
	/**
	 * Optional keys handed to validateConfig; createFromJSON reads each of them with optString and
	 * an empty-string default.
	 */
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<>();
	static {
		OPTIONALCONFIGPARAMS.put("goalDescription", new Optional(true, ""));
		OPTIONALCONFIGPARAMS.put("target", new Optional(true, ""));
		OPTIONALCONFIGPARAMS.put("color", new Optional(true, ""));
	}

	private String name;
	private String goalDescription;
	private String target;
	private String priority;
	private String color;
	/**
	 * These are null when the key is absent; getGoalJSON calls toString on both, so run and toJSON
	 * need them set.
	 */
	private ZonedDateTime startDate;
	private ZonedDateTime endDate;

	public static CreateGoalAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		// In validation-only mode the checks are left to validateConfig, which gets the logger
		// only when info logging is on; construction still follows in both modes.
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "CreateGoalAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null,
					EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null result counts as not enabled, so a disabled sub-action may omit required keys
			// without throwing.
			if (isEnabled != null && isEnabled) {
				for (String param : EXPECTEDCONFIGPARAMS) {
					if (config.has(param) == false) throw new IllegalArgumentException("Parameter '" + param + "' is missing");
				}
			}
		}
		// Absent name and priority become null, and absent optional strings become "" before
		// resolve runs. Each date is resolved first and then parsed, so a resolved value without a
		// zone or offset makes ZonedDateTime.parse throw.
		return new CreateGoalAction(commonData, config.has("name") ? resolve(debug, localConfig, config.getString("name")) : null, resolve(debug, localConfig, config.optString("goalDescription", "")),
				resolve(debug, localConfig, config.optString("target", "")), config.has("priority") ? resolve(debug, localConfig, config.getString("priority")) : null, resolve(debug, localConfig, config.optString("color", "")),
				config.has("startDate") ? ZonedDateTime.parse(resolve(debug, localConfig, config.getString("startDate"))) : null,
				config.has("endDate") ? ZonedDateTime.parse(resolve(debug, localConfig, config.getString("endDate"))) : null);
	}

	public CreateGoalAction(CommonData commonData, String name, String goalDescription, String target, String priority, String color, ZonedDateTime startDate, ZonedDateTime endDate) {
		super(commonData, false);
		this.name = name;
		this.goalDescription = goalDescription;
		this.target = target;
		this.priority = priority;
		this.color = color;
		this.startDate = startDate;
		this.endDate = endDate;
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
	 * The BAI API key is "description" while the configuration key is "goalDescription". With
	 * org.json, put with a null value removes the key, so a null name or priority is left out of
	 * the body.
	 */
	private JSONObject getGoalJSON() {
		return new JSONObject().put("name", name).put("description", goalDescription).put("target", target).put("priority", priority).put("color", color)
				.put("startDate", startDate.toString()).put("endDate", endDate.toString());
	}

	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONCommon();
		JSONObject goal = getGoalJSON();
		// Maps "description" back to "goalDescription" so the output uses the key that
		// createFromJSON reads; every other key already matches.
		for (String key : goal.keySet()) result.put("description".equals(key) ? "goalDescription" : key, goal.get(key));
		return result;
	}

	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		// The goal name is appended only when no description is set on the base class.
		return super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext) + (description == null ? " - goal " + name : "");
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		// A non-null result means the disabled handling has already chosen the status, so the
		// method returns before the start and completion messages.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null)
			return disabledCheckResult;
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		final String baiBPCRESTEndpointUrl = localConfig.getBAIBPCRESTEndpointUrl();
		// The finally block prints completion on every return and exception after the start
		// message.
		try {
			Goal goal = BAIManagerUtil.getGoal(debug, rConfig, baiBPCRESTEndpointUrl, name);
			// A failed existence check is a failure, not a skip; isSkipSubactionsOnFailure decides
			// whether the remaining sub-actions are skipped as well.
			if (goal.hasError()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to determine existance of goal '" + name + "' - Message: '" + goal.outputMessage + "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// Only the name is compared, so an existing goal with a different target, dates or
			// priority is left as it is.
			if (goal.doesExist()) {
				printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping creation of goal '" + name + "' - Goal already exists");
				return AutomationActionStatus.SKIP;
			}
			goal = BAIManagerUtil.createGoal(debug, rConfig, baiBPCRESTEndpointUrl, getGoalJSON());
			// The create call counts as successful only when it has no error and the returned goal
			// exists; its id is then logged.
			if (goal.hasError() || !goal.doesExist()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure creating goal '" + name + "' - Message: '" + goal.outputMessage + "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully created goal '" + name + "' (Id '" + goal.id + "')");
			return AutomationActionStatus.SUCCESS;
		} finally {
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
