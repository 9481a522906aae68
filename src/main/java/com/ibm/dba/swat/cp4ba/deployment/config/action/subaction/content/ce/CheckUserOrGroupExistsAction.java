/*
 * Builds, from a JSON step configuration, a sub-action that logs into a CPE object store, looks up
 * a list of users and groups in the store's realm and writes the outcome into the shared global
 * context. createFromJSON resolves the store name and credentials with fallback to the parent
 * action and parses each usersAndGroups entry into a UserOrGroup. It then either validates the
 * config or, when the step is enabled, requires the store name, the list and the exists-variable
 * name. run connects and fails if the store or its realm cannot be reached. It looks up each entry
 * and sets the exists flag to "true" only when every user and group entry was found, optionally
 * storing the distinguished and short name of the last entry found, and closes any opened
 * connection in a finally block.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.filenet.api.security.Group;
import com.filenet.api.security.Realm;
import com.filenet.api.security.User;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.GRANTEETYPE;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckUserOrGroupExistsAction extends AbstractActionSubActionBase implements ISubAction
{
	public static final String CLASSNAME = CheckUserOrGroupExistsAction.class.getName();

	public final static String IDENTIFIER = "CHECKCPEUSERORGROUPEXISTS";

	/**
	 * One entry of the usersAndGroups list: a grantee type plus the name to look up. Both fields
	 * are public and mutable, and run reads them directly.
	 */
	public static class UserOrGroup
	{
		public GRANTEETYPE type;
		public String name;

		public UserOrGroup(GRANTEETYPE type, String name)
		{
			this.type = type;
			this.name = name;
		}

		/**
		 * A missing type defaults to "user" before GRANTEETYPE.parse, and a missing name stays
		 * null and is handed unchanged to the lookup in run.
		 */
		public static UserOrGroup fromJSON(JSONObject config)
		{
			// type
			GRANTEETYPE type = GRANTEETYPE.parse(config.has(TYPE) ? config.getString(TYPE) : "user");

			// name
			String name = config.has(NAME) ? config.getString(NAME) : null;

			return new UserOrGroup(type, name);
		}

		/**
		 * Keys are written only for non-null fields, and the type is written as its label.
		 */
		public JSONObject toJSON()
		{
			JSONObject config = new JSONObject();

			if (type != null) config.put(TYPE, type.label);
			if (name != null) config.put(NAME, name);

			return config;
		}
	}

	private static final String OBJECTSTORENAME = "objectStoreName";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String USERSANDGROUPS = "usersAndGroups";
	private static final String GLOBALEXISTSVARIABLENAME = "variableName";
	private static final String GLOBALFULLYQUALIFIEDENTITYVARIABLENAME = "fullyQualifiedEntityVariableName";
	private static final String GLOBALCNENTITYVARIABLENAME = "cnEntityVariableName";
	private static final String TYPE = "type";
	private static final String NAME = "name";

	/**
	 * objectStoreName goes to validateConfig in a separate list from the other required keys, and
	 * createFromJSON can also take it from the parent.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(OBJECTSTORENAME);
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(USERSANDGROUPS, GLOBALEXISTSVARIABLENAME);

	public static CheckUserOrGroupExistsAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config)
	{
		CommonData commonData = getCommonData(debug, parent, localConfig, config);

		// Each of these three falls back to the parent's value under the same key when the config
		// lacks it, and config values pass through resolve first.
		String objectStoreName = config.has(OBJECTSTORENAME) ? resolve(debug, localConfig, config.getString(OBJECTSTORENAME)) : parent.getValue(OBJECTSTORENAME);
		String username = config.has(USERNAME) ? resolve(debug, localConfig, config.getString(USERNAME)) : parent.getValue(USERNAME);
		String password = config.has(PASSWORD) ? resolve(debug, localConfig, config.getString(PASSWORD)) : parent.getValue(PASSWORD);

		// In validation-only mode nothing throws for missing parameters, so the instance below may
		// hold a null store name, an empty list or a null variable name.
		if (localConfig.isOnlyValidation())
		{
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, CheckUserOrGroupExistsAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats,
					parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null, null);
		}
		else
		{
			// A null result counts as not enabled, so a disabled step skips all three
			// required-parameter checks.
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);

			if (isEnabled != null && isEnabled)
			{
				if (objectStoreName == null) throw new IllegalArgumentException("Parameter '" + OBJECTSTORENAME + "' is missing");

				if (!config.has(USERSANDGROUPS)) throw new IllegalArgumentException("Parameter '" + USERSANDGROUPS + "' is missing");

				if (!config.has(GLOBALEXISTSVARIABLENAME)) throw new IllegalArgumentException("Parameter '" + GLOBALEXISTSVARIABLENAME + "' is missing");
			}
		}

		List<UserOrGroup> usersAndGroups = new ArrayList<>();
		// An absent list becomes empty, while a present key that is not an array, or an element
		// that is not an object, makes getJSONArray or getJSONObject throw a JSONException.
		JSONArray usersAndGroupsArr = config.has(USERSANDGROUPS) ? config.getJSONArray(USERSANDGROUPS) : new JSONArray();
		for (int i = 0; i < usersAndGroupsArr.length(); i++)
		{
			JSONObject obj = usersAndGroupsArr.getJSONObject(i);
			UserOrGroup userOrGroup = UserOrGroup.fromJSON(obj);
			usersAndGroups.add(userOrGroup);
		}

		// Unlike the store name and credentials, these three variable names are taken verbatim
		// without resolve.
		String globalExistsVariableName = config.has(GLOBALEXISTSVARIABLENAME) ? config.getString(GLOBALEXISTSVARIABLENAME) : null;

		// Both entity variable names are optional; when either is null, run writes no value for
		// it.
		String globalFullyQualifiedEntityVariableName = config.has(GLOBALFULLYQUALIFIEDENTITYVARIABLENAME) ? config.getString(GLOBALFULLYQUALIFIEDENTITYVARIABLENAME) : null;

		String globalCNEntityVariableName = config.has(GLOBALCNENTITYVARIABLENAME) ? config.getString(GLOBALCNENTITYVARIABLENAME) : null;

		return new CheckUserOrGroupExistsAction(commonData, objectStoreName, username, password, usersAndGroups, globalExistsVariableName, globalFullyQualifiedEntityVariableName,
				globalCNEntityVariableName);
	}

	private String objectStoreName;
	private String username;
	private String password;
	private List<UserOrGroup> usersAndGroups;
	private String globalExistsVariableName;
	private String globalFullyQualifiedEntityVariableName;
	private String globalCNEntityVariableName;

	public CheckUserOrGroupExistsAction(final CommonData commonData, String objectStoreName, String username, String password, List<UserOrGroup> usersAndGroups, String globalExistsVariableName,
			String globalFullyQualifiedEntityVariableName, String globalCNEntityVariableName)
	{
		super(commonData, false);

		this.objectStoreName = objectStoreName;
		this.username = username;
		this.password = password;
		this.usersAndGroups = usersAndGroups;
		this.globalExistsVariableName = globalExistsVariableName;
		this.globalFullyQualifiedEntityVariableName = globalFullyQualifiedEntityVariableName;
		this.globalCNEntityVariableName = globalCNEntityVariableName;
	}

	@Override
	public String getIdentifier()
	{
		return IDENTIFIER;
	}

	@Override
	public boolean isDownloadResourceSubAction()
	{
		return false;
	}

	@Override
	public boolean isTestConnectionSubAction()
	{
		return false;
	}

	@Override
	public JSONObject toJSON()
	{
		JSONObject result = toJSONCommon();
		result.put(OBJECTSTORENAME, objectStoreName);
		if (username != null) result.put(USERNAME, username);
		if (password != null) result.put(PASSWORD, password);
		JSONArray usersAndGroupsArr = new JSONArray();
		// Entries are written in list order; usersAndGroups is never null when built by
		// createFromJSON, which always supplies a list.
		for (int i = 0; i < usersAndGroups.size(); i++)
		{
			JSONObject obj = usersAndGroups.get(i).toJSON();
			usersAndGroupsArr.put(obj);
		}
		result.put(USERSANDGROUPS, usersAndGroupsArr);
		result.put(GLOBALEXISTSVARIABLENAME, globalExistsVariableName);
		// The optional entity variable names are written only when set, but the exists-variable
		// name is always put.
		if (globalFullyQualifiedEntityVariableName != null) result.put(GLOBALFULLYQUALIFIEDENTITYVARIABLENAME, globalFullyQualifiedEntityVariableName);
		if (globalCNEntityVariableName != null) result.put(GLOBALCNENTITYVARIABLENAME, globalCNEntityVariableName);
		return result;
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext,
			Map<String, Object> internalContext)
	{
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		final long start = System.currentTimeMillis();
		// A non-null result means the step is disabled and is returned before any connection is
		// made or message printed.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) return disabledCheckResult;

		printStartSubAction(debug, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);

		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();

		CPEConnection cpeConnection = null;

		try
		{
			// try to log in with credentials to CPE
			try
			{
				// Any RuntimeException from the login becomes a failure status;
				// isSkipSubactionsOnFailure decides whether remaining sub-actions are skipped.
				cpeConnection = CEManagerUtil.connectToCPEObjectStore(debug, rConfig, cpeUrlPrefix, username, password, objectStoreName);
			}
			catch (RuntimeException e)
			{
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Logging into object store '" + objectStoreName + "' failed - " + e);
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			// check if object store is accessible
			if (!cpeConnection.isConnectedToObjectStore())
			{
				// Here a missing store is a failure and no variable is set, unlike the existence
				// check where it only sets a flag.
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to determine if users/groups exist - Object store '" + objectStoreName + "' does not exist");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			// Starts true so that an empty list yields "true"; each lookup result is ANDed in, so
			// a single missing entry keeps it false.
			boolean overallFound = true;

			// get the domain/realm of the object store
			Realm realm = CEManagerUtil.getRealmForOS(debug, cpeConnection);
			// Without a realm no lookup is possible, so the step fails before any variable is
			// written.
			if (realm == null)
			{
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Realm for object store '" + objectStoreName + "' could not be determined");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			// These hold the details of the most recent entry that was found; each hit overwrites
			// them and a later miss does not clear them.
			boolean isGroup = false;
			String fullyQualifiedName = null;
			String commonName = null;

			// check each user/group
			for (UserOrGroup userOrGroup : usersAndGroups)
			{
				// Entries whose type is neither USER nor GROUP match no branch, so they are not
				// looked up and leave overallFound unchanged.
				if (userOrGroup.type == GRANTEETYPE.USER)
				{
					User user = CEManagerUtil.findUser(debug, cpeConnection, realm, userOrGroup.name);

					boolean found = user != null;
					if (found)
					{
						fullyQualifiedName = user.get_DistinguishedName();
						// A user's common name comes from get_Name, whereas the group branch below
						// uses get_ShortName.
						commonName = user.get_Name();
						isGroup = false;
					}
					overallFound = overallFound && found;

					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "User '" + userOrGroup.name + "'" + (found ? "" : " not") + " found");
				}
				else if (userOrGroup.type == GRANTEETYPE.GROUP)
				{
					Group group = CEManagerUtil.findGroup(debug, cpeConnection, realm, userOrGroup.name);

					boolean found = group != null;
					if (found)
					{
						fullyQualifiedName = group.get_DistinguishedName();
						commonName = group.get_ShortName();
						isGroup = true;
					}
					overallFound = overallFound && found;

					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Group '" + userOrGroup.name + "'" + (found ? "" : " not") + " found");
				}
			}

			// set values
			if (overallFound)
			{
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "All users and/or groups were found - Setting variable '" + globalExistsVariableName + "' to 'true'");

				// The flag is stored as the string "true", not as a Boolean.
				globalContext.put(globalExistsVariableName, "true");

				// With an empty list nothing was looked up and the name variables are left
				// untouched. For example, entries user u1 (found) then group g1 (found) set the
				// flag to "true", and both name variables take g1's values with the Group label,
				// since g1 was found last.
				if (usersAndGroups.size() > 0)
				{
					// A name variable is written only when the variable name was configured and
					// the lookup returned a non-null name.
					if (fullyQualifiedName != null && globalFullyQualifiedEntityVariableName != null)
					{
						printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
								(isGroup ? "Group" : "User") + " was found - Setting variable '" + globalFullyQualifiedEntityVariableName + "' to '" + fullyQualifiedName + "'");

						if (globalFullyQualifiedEntityVariableName != null) globalContext.put(globalFullyQualifiedEntityVariableName, fullyQualifiedName);
					}

					if (commonName != null && globalCNEntityVariableName != null)
					{
						printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
								(isGroup ? "Group" : "User") + " was found - Setting variable '" + globalCNEntityVariableName + "' to '" + commonName + "'");

						if (globalCNEntityVariableName != null) globalContext.put(globalCNEntityVariableName, commonName);
					}
				}
			}
			else
			{
				// When any entry is missing, only the exists flag is written, as "false"; names
				// captured from earlier hits are discarded.
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Not all users and/or groups were found - Setting variable '" + globalExistsVariableName + "' to 'false'");

				globalContext.put(globalExistsVariableName, "false");
			}

			// everything went well
			return AutomationActionStatus.SUCCESSCONSIDERSKIPPED;
		}
		finally
		{
			// Runs on every return after the start message, including each failure return; the
			// connection is null only when the login threw.
			if (cpeConnection != null)
			{
				CEManagerUtil.closeCPEConnection(debug, cpeConnection);
			}

			printCompleteSubAction(debug, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
