/*
 * Adds names to or removes them from the navigator's administrator list in its administration
 * settings. createFromJSON parses a list of add or delete entries, and toJSON writes them back.
 * run logs in, reads the settings, and edits a copy of the administrators array in memory, one
 * entry at a time in list order. It sends the whole settings object back only when at least one
 * entry changed the list, and otherwise returns SKIP.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNLogin;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.UpdateAdminSettingsResult;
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
 * Adds users to or removes them from the navigator's administrators (administration settings).
 * Config: {"users": [{"action": "add", "name": "alex"}, ...]}
 */
public class UpdateAdminSettingsAction extends AbstractActionSubActionBase implements ISubAction {
	public static final String CLASSNAME = UpdateAdminSettingsAction.class.getName();

	public static final String IDENTIFIER = "UPDATEADMINSETTINGS";

	private static final String USERS = "users";
	private static final String USER_ACTION = "action";
	private static final String USER_NAME = "name";
	private static final String ADMINISTRATORS = "administrators";

	/**
	 * "users" is the only key, and it is required.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(USERS);

	/**
	 * One administrator to add or remove.
	 */
	public static class User {
		public ACTION_ADD_DELETE action;
		public String name;

		public User(ACTION_ADD_DELETE action, String name) {
			this.action = action;
			this.name = name;
		}

		public JSONObject toJSON() {
			return new JSONObject().put(USER_ACTION, action.label).put(USER_NAME, name);
		}
	}

	private List<User> users;

	/**
	 * Each entry needs string action and name fields, or org.json throws. Names are resolved here
	 * without run context and resolved again in run with it.
	 */
	public static UpdateAdminSettingsAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig,
			IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);

		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false,
					UpdateAdminSettingsAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats,
					parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, null);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled && !config.has(USERS)) {
				throw new IllegalArgumentException("Parameter 'users' is missing");
			}
		}

		List<User> users = new ArrayList<User>();
		JSONArray usersArr = config.has(USERS) ? config.getJSONArray(USERS) : new JSONArray();
		for (int i = 0; i < usersArr.length(); i++) {
			JSONObject user = usersArr.getJSONObject(i);
			users.add(new User(ACTION_ADD_DELETE.parse(user.getString(USER_ACTION)), resolve(debug, localConfig, user.getString(USER_NAME))));
		}
		return new UpdateAdminSettingsAction(commonData, users);
	}

	public UpdateAdminSettingsAction(CommonData commonData, List<User> users) {
		super(commonData, false);
		this.users = users;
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
		JSONArray usersArr = new JSONArray();
		for (User user : users) {
			usersArr.put(user.toJSON());
		}
		result.put(USERS, usersArr);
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

		try {
			ICNLogin icnLogin = ICNManagerUtil.loginCP4BAAdminToICNAdminDesktop(debug, rConfig, localConfig.getICNRESTEndpointUrl());
			if (icnLogin.isFailure()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Unable to login to ICN");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			JSONObject settings = ICNManagerUtil.getAdminSettings(icnLogin);
			// A settings object without an administrators key is handled as an empty list, so the
			// first add creates it.
			JSONArray administrators = settings.has(ADMINISTRATORS) ? settings.getJSONArray(ADMINISTRATORS) : new JSONArray();
			// toList returns a separate Java list. It is edited below and written back only if
			// something changed.
			List<Object> current = administrators.toList();
			boolean modified = false;
			for (User user : users) {
				// Resolving again with the global and internal context lets a name carry
				// placeholders that have values only at run time.
				String name = resolve(debug, localConfig, globalContext, internalContext, false, user.name);
				// An add applies only when the name is absent, so duplicates are never added.
				// Example: current [a] with entries add a, add b, delete c leaves a unchanged,
				// adds b, and ignores c because remove returns false; modified ends true and the
				// list is [a, b].
				if (user.action == ACTION_ADD_DELETE.ADD && !current.contains(name)) {
					current.add(name);
					modified = true;
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Adding administrator '" + name + "'");
				} else if (user.action == ACTION_ADD_DELETE.DELETE && current.remove(name)) {
					modified = true;
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Removing administrator '" + name + "'");
				}
			}

			// When no entry changed the list, no update call is made and the result is SKIP, so
			// running the action again leaves the settings alone.
			if (!modified) {
				printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping to update administration settings - Administrators are already correct");
				return AutomationActionStatus.SKIP;
			}

			// The whole settings object read above is sent back, so other settings keep the values
			// they had when read.
			settings.put(ADMINISTRATORS, new JSONArray(current));
			UpdateAdminSettingsResult result = ICNManagerUtil.updateAdminSettings(icnLogin, settings);
			if (result.isFailure()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to update administration settings - Error: " + result.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully updated administration settings");
			return AutomationActionStatus.SUCCESS;
		} finally {
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
