/*
 * Adds or removes user and group members of workflow groups as listed in an activities array, and
 * makes only the changes the current membership does not already show. createFromJSON parses each
 * entry into an Activity (type, group name, group members, user members) with names resolved
 * against the local config, and toJSON writes them back. run reads each group's details, compares
 * each listed member with the wanted state, calls add or remove only on a mismatch, and keeps the
 * group object each call returns for the next checks. reportChange logs each change and turns a
 * failed call into the failure status, and run returns SKIP when no change was made at all.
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
import com.ibm.dba.swat.cp4ba.tools.util.workflow.types.Group;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds users and groups to workflow (BPM) groups or removes them. Members already in the wanted
 * state are left alone, so the sub action is skipped when nothing needed a change.
 */
public class ManageGroupsAction extends AbstractWFSubAction implements ISubAction {

	/**
	 * The label is the value of an activity's action key, both when parsing and when writing
	 * config.
	 */
	public static enum TYPE {
		ADDMEMBERS("AddMembers"), REMOVEMEMBERS("RemoveMembers");

		public final String label;

		TYPE(String label) {
			this.label = label;
		}

		/** Case-insensitive match on the label; unknown or null input throws. */
		public static TYPE parse(String type) {
			if (ADDMEMBERS.label.equalsIgnoreCase(type))
				return ADDMEMBERS;
			if (REMOVEMEMBERS.label.equalsIgnoreCase(type))
				return REMOVEMEMBERS;
			throw new IllegalArgumentException("Unknown type '" + type + "'");
		}
	}

	/**
	 * One entry of the "activities" config array: an action on one group with the group and user
	 * names it applies to.
	 */
	public static class Activity {
		public TYPE type;
		public String groupName;
		/**
		 * After parse neither list is null: a missing groups or users key gives an empty list.
		 */
		public List<String> groupMembers;
		public List<String> userMembers;

		public Activity(TYPE type, String groupName, List<String> groupMembers, List<String> userMembers) {
			this.type = type;
			this.groupName = groupName;
			this.groupMembers = groupMembers;
			this.userMembers = userMembers;
		}

		/**
		 * action and groupName must be present, since getString throws a JSONException otherwise.
		 * An unknown action throws IllegalArgumentException from TYPE.parse.
		 */
		public static Activity parse(ILog debug, ILocalConfig localConfig, JSONObject json) {
			return new Activity(TYPE.parse(json.getString(ACTION)), resolve(debug, localConfig, json.getString(GROUPNAME)),
					toList(debug, localConfig, json.optJSONArray(GROUPMEMBERS)), toList(debug, localConfig, json.optJSONArray(USERMEMBERS)));
		}

		public JSONObject toJSON() {
			JSONObject result = new JSONObject();
			result.put(ACTION, type.label);
			result.put(GROUPNAME, groupName);
			// Empty lists are written as empty arrays, so the output keeps both keys even when the
			// input had neither.
			result.put(GROUPMEMBERS, new JSONArray(groupMembers));
			result.put(USERMEMBERS, new JSONArray(userMembers));
			return result;
		}

		/**
		 * A null array gives an empty list; each entry goes through resolve with the local config,
		 * the same as the group name.
		 */
		private static List<String> toList(ILog debug, ILocalConfig localConfig, JSONArray array) {
			List<String> result = new ArrayList<String>();
			for (int i = 0; array != null && i < array.length(); i++)
				result.add(resolve(debug, localConfig, array.getString(i)));
			return result;
		}
	}

	public static final String CLASSNAME = ManageGroupsAction.class.getName();
	public static final String IDENTIFIER = "MANAGEGROUPS";
	private static final String ACTIVITIES = "activities";
	private static final String ACTION = "action";
	private static final String GROUPNAME = "groupName";
	private static final String GROUPMEMBERS = "groups";
	private static final String USERMEMBERS = "users";
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(ACTIVITIES);
	private static final Map<String, AbstractActionSubActionBase.Optional> OPTIONALCONFIGPARAMS = new HashMap<String, AbstractActionSubActionBase.Optional>();

	private List<Activity> activities;

	/**
	 * Validation-only mode checks the config and then builds from whatever activities exist.
	 * Otherwise an enabled entry without activities throws, while a disabled one may omit them and
	 * gets an empty list.
	 */
	public static ManageGroupsAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		AbstractActionSubActionBase.CommonData commonData = getCommonData(debug, parent, localConfig, config);
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, ManageGroupsAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config,
					null, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if ((isEnabled != null) && isEnabled.booleanValue() && !config.has(ACTIVITIES))
				throw new IllegalArgumentException("Parameter '" + ACTIVITIES + "' is missing" + (commonData.description != null ? " for '" + commonData.description + "'" : ""));
		}
		// Parsing runs in both modes, so a malformed activity throws even when only validating.
		List<Activity> activities = new ArrayList<Activity>();
		JSONArray activitiesJSON = config.optJSONArray(ACTIVITIES);
		for (int i = 0; activitiesJSON != null && i < activitiesJSON.length(); i++)
			activities.add(Activity.parse(debug, localConfig, activitiesJSON.getJSONObject(i)));
		return new ManageGroupsAction(commonData, activities);
	}

	public ManageGroupsAction(AbstractActionSubActionBase.CommonData commonData, List<Activity> activities) {
		super(commonData, false);
		this.activities = activities;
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
		JSONArray activitiesJSON = new JSONArray();
		for (Activity activity : activities)
			activitiesJSON.put(activity.toJSON());
		JSONObject result = toJSONCommon();
		result.put(ACTIVITIES, activitiesJSON);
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
		AutomationActionStatus failure = this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		String bawRESTEndpointUrl = localConfig.getBAWAuthoringRESTEndpointUrl();
		// Counts successful add and remove calls across all activities; zero at the end gives the
		// SKIP status.
		int changes = 0;
		try {
			for (Activity activity : activities) {
				// Read again for each activity, so a later activity on the same group works from
				// the server's state after the earlier changes.
				Group group = WorkflowManagerUtil.getBPMGroupDetails(log, rConfig, bawRESTEndpointUrl, activity.groupName, false, false, true);
				if (group.isFailure()) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure retrieving group '" + activity.groupName + "' - " + group.getErrorMessage());
					return failure;
				}
				// REMOVEMEMBERS is the only other type, so false here means remove.
				boolean add = activity.type == TYPE.ADDMEMBERS;
				for (String member : activity.groupMembers) {
					// Skipped when membership already matches, that is, adding an existing member
					// or removing a non-member. For example, removing group 'sales' from a group
					// that does not contain it makes no call and counts no change.
					if (group.hasGroupMember(member) == add)
						continue;
					// The group returned by the call replaces the current one, so its failure
					// state is checked next and later members are compared against it. For group
					// members the user argument is null.
					group = add ? WorkflowManagerUtil.addMemberToBPMGroup(log, rConfig, bawRESTEndpointUrl, group, false, true, member, null)
							: WorkflowManagerUtil.removeMemberFromBPMGroup(log, rConfig, bawRESTEndpointUrl, group, false, true, member, null);
					// A failure ends the run at once; changes already made for earlier members and
					// activities stay in place.
					if (!reportChange(log, isFineLoggable, indentStr, activity, "group", member, group))
						return failure;
					changes++;
				}
				for (String member : activity.userMembers) {
					if (group.hasUserMember(member) == add)
						continue;
					// Same as for groups, but the member goes in the user slot and the group slot
					// is null.
					group = add ? WorkflowManagerUtil.addMemberToBPMGroup(log, rConfig, bawRESTEndpointUrl, group, false, true, null, member)
							: WorkflowManagerUtil.removeMemberFromBPMGroup(log, rConfig, bawRESTEndpointUrl, group, false, true, null, member);
					if (!reportChange(log, isFineLoggable, indentStr, activity, "user", member, group))
						return failure;
					changes++;
				}
			}
			// An empty activities list also ends here with SKIP.
			if (changes == 0) {
				printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping - All groups already have the requested members");
				return AutomationActionStatus.SKIP;
			}
			return AutomationActionStatus.SUCCESS;
		} finally {
			printCompleteSubAction(log, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}

	/**
	 * Builds one phrase for both messages, for example "removing group 'sales' from group
	 * 'managers'". It returns false and logs the group's error when the call failed; otherwise it
	 * logs success and returns true.
	 */
	private boolean reportChange(ILog log, boolean isFineLoggable, String indentStr, Activity activity, String memberType, String member, Group group) {
		String what = (activity.type == TYPE.ADDMEMBERS ? "adding " : "removing ") + memberType + " '" + member + "' " + (activity.type == TYPE.ADDMEMBERS ? "to" : "from") + " group '" + activity.groupName + "'";
		if (group.isFailure()) {
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure " + what + " - " + group.getErrorMessage());
			return false;
		}
		printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully completed " + what);
		return true;
	}
}
