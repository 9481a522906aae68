/*
 * Adds or removes users and groups in the membership of a case project area, driven by a JSON
 * sub-action config. createFromJSON reads the config into fields, and Security.parse turns each
 * element of the "security" array into an operation plus lists of names; both toJSON methods write
 * the same keys back. run logs in to the ICN bawadmin desktop and walks domain metadata, object
 * stores and project areas to find the target area. It then logs in to the P8 repository behind
 * the design object store, resolves each configured name to one directory principal and edits the
 * project area in memory. Only when at least one membership changed does it submit the area and
 * poll a progress monitor until the change completes.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNLogin;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNManagerBAWCaseUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNManagerP8Util;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase.DomainMetadataServiceResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase.ModifyProjectAreaServiceResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase.ObjectStoreServiceResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase.ProgressServiceCompleteResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase.ProgressServiceMonitorIdResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase.ProgressServiceProgressResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase.ProjectAreaServiceResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.bawcase.ProjectAreasServiceResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop.Desktop;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.P8LoginResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.PRINCIPLETYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.user.P8DirectoriesResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.user.P8UserGroupSearchResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.repository.Connection;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.repository.Connections;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageProjectAreaAction extends AbstractWFSubAction implements ISubAction
{
	/**
	 * The two membership operations; each label is the text expected in a security entry's
	 * "action" value, compared without regard to case.
	 */
	public static enum TYPE
	{
		ADDMEMBERS("AddMembers"), REMOVEMEMBERS("RemoveMembers");

		public final String label;

		TYPE(String label)
		{
			this.label = label;
		}

		/**
		 * Compares the input with each label ignoring case, so "addmembers" yields ADDMEMBERS; a
		 * null or unknown string returns null when failSilent is true and throws
		 * IllegalArgumentException otherwise.
		 */
		public static TYPE parse(String type, boolean failSilent)
		{
			if (ADDMEMBERS.label.equalsIgnoreCase(type))
			{
				return ADDMEMBERS;
			}
			else if (REMOVEMEMBERS.label.equalsIgnoreCase(type))
			{
				return REMOVEMEMBERS;
			}
			if (failSilent)
			{
				return null;
			}
			else
			{
				throw new IllegalArgumentException("Unknown type '" + type + "'");
			}
		}

		/**
		 * Parses every element as a string in array order with failSilent false, so one unknown
		 * value aborts the whole list with an exception; an empty array gives an empty list.
		 */
		public static List<TYPE> parse(JSONArray type)
		{
			List<TYPE> result = new ArrayList<TYPE>();
			int length = type.length();
			for (int i = 0; i < length; i++)
			{
				result.add(parse(type.getString(i), false));
			}
			return result;
		}
	}

	/**
	 * One element of the "security" config: the operation to apply and the group and user names it
	 * applies to.
	 */
	public static class Security
	{
		public TYPE type = null;
		public List<String> groupMembers = null;
		public List<String> userMembers = null;

		/**
		 * A missing "action" leaves the type null, while missing "groups" or "users" give empty
		 * lists rather than null, so run and toJSON can iterate both lists without null checks;
		 * for example {"action":"AddMembers","users":["a","b"]} gives ADDMEMBERS, groups [] and
		 * users [a, b].
		 */
		public static Security parse(JSONObject securityEntry)
		{
			TYPE type = securityEntry.has(ACTION) ? TYPE.parse(securityEntry.getString(ACTION), false) : null;
			List<String> groupMembers = new ArrayList<String>();
			JSONArray groupsMembersJSON = securityEntry.has(GROUPMEMBERS) ? securityEntry.getJSONArray(GROUPMEMBERS) : null;
			int length = groupsMembersJSON != null ? groupsMembersJSON.length() : 0;
			for (int i = 0; i < length; i++)
			{
				groupMembers.add(groupsMembersJSON.getString(i));
			}
			List<String> userMembers = new ArrayList<String>();
			JSONArray usersMembersJSON = securityEntry.has(USERMEMBERS) ? securityEntry.getJSONArray(USERMEMBERS) : null;
			length = usersMembersJSON != null ? usersMembersJSON.length() : 0;
			for (int i = 0; i < length; i++)
			{
				userMembers.add(usersMembersJSON.getString(i));
			}
			return new Security(type, groupMembers, userMembers);
		}

		public Security(TYPE type, List<String> groupMembers, List<String> userMembers)
		{
			super();
			this.type = type;
			this.groupMembers = groupMembers;
			this.userMembers = userMembers;
		}

		/**
		 * Uses the same keys that parse reads, so the output parses back to an equal entry; an
		 * absent "groups" or "users" key comes back as an empty array after one round trip.
		 */
		public JSONObject toJSON()
		{
			JSONArray groupsMembersJSON = new JSONArray();
			for (String groupMember : groupMembers)
			{
				groupsMembersJSON.put(groupMember);
			}
			JSONArray usersMembersJSON = new JSONArray();
			for (String userMember : userMembers)
			{
				usersMembersJSON.put(userMember);
			}
			JSONObject result = new JSONObject();
			// An entry parsed without "action" has a null type and is written without that key.
			if (type != null)
				result.put(ACTION, type.label);
			result.put(GROUPMEMBERS, groupsMembersJSON);
			result.put(USERMEMBERS, usersMembersJSON);
			return result;
		}
	}

	/**
	 * Logger category used for the loggable checks and every message this class prints.
	 */
	public static final String CLASSNAME = ManageProjectAreaAction.class.getName();
	// --------------------------------------------------------------------------------------------------------
	// Config specific
	public static final String IDENTIFIER = "MANAGEPROJECTAREA";
	/**
	 * Keys of the sub-action config object; ACTION, GROUPMEMBERS and USERMEMBERS are the keys
	 * inside each security entry and are also read by the nested Security class.
	 */
	private static final String PROJECTAREANAME = "projectAreaName";
	private static final String DEFAULTPROJECTAREA = "useDefaultProjectArea";
	private static final String MAXCOMPLETIONPOLLS = "maxCompletionPolls";
	private static final String DELAYBETWEENPOLLS = "delayBetweenCompletionPolls";
	private static final String SECURITY = "security";
	private static final String ACTION = "action";
	private static final String GROUPMEMBERS = "groups";
	private static final String USERMEMBERS = "users";

	/**
	 * Required parameters handed to validateConfig in validation-only mode; "security" is the only
	 * one listed.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(
			SECURITY
	);

	/**
	 * Optional parameters handed to validateConfig; nothing in this class adds to the map, so it
	 * stays empty.
	 */
	private static final Map<String, AbstractActionSubActionBase.Optional> OPTIONALCONFIGPARAMS = new HashMap<String, AbstractActionSubActionBase.Optional>();

	/**
	 * The name is consulted only when useDefaultProjectArea is not TRUE; the flag is a Boolean so
	 * that an absent key stays absent when toJSON writes the config back.
	 */
	private String projectAreaName = null;
	private Boolean useDefaultProjectArea = null;
	/**
	 * Both values are passed unchanged to waitForModifyToComplete; createFromJSON supplies 20 and
	 * 5 when the keys are absent.
	 */
	private int maxCompletionPolls = 0;
	private int delayBetweenCompletionPolls = 0;
	/**
	 * Processed in list order by run; createFromJSON always supplies a list, possibly empty.
	 */
	private List<Security> securityEntries = null;
	// -----------------------------------------------------------------------------------------------------

	public static ManageProjectAreaAction createFromJSON(ILog log, int indent, ILocalConfig localConfig, IAction parentAction, AutomationScriptValidationStats validationStats, JSONObject config)
	{
		// In validation-only mode the config is reported through validateConfig, which gets the
		// log only when info logging is enabled; in both modes parsing then continues below and
		// can still throw.
		AbstractActionSubActionBase.CommonData commonData = AbstractActionSubActionBase.getCommonData(log, parentAction, localConfig, config);
		if (localConfig.isOnlyValidation())
		{
			validateConfig(log.isInfoLoggable(CLASSNAME) ? log : null, indent, false, ManageProjectAreaAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(),
					validationStats, parentAction, localConfig, config, null,
					EXPECTEDCONFIGPARAMS, OPTIONALCONFIGPARAMS, null);
		}
		else
		{
			// isEnabled may return null; only an explicit true makes "security" mandatory, so a
			// disabled sub-action may omit it.
			Boolean isEnabled = AbstractActionSubActionBase.isEnabled(log, parentAction, localConfig, config);
			if (isEnabled != null && isEnabled)
			{
				if (!config.has(SECURITY))
				{
					throw new IllegalArgumentException("Parameter '" + SECURITY + "' is missing");
				}
			}
		}
		// Optional keys; absent polling keys fall back to 20 polls with a delay of 5.
		String projectAreaName = config.has(PROJECTAREANAME) ? config.getString(PROJECTAREANAME) : null;
		Boolean useDefaultProjectArea = config.has(DEFAULTPROJECTAREA) ? Boolean.valueOf(config.getBoolean(DEFAULTPROJECTAREA)) : null;
		int maxCompletionPolls = config.has(MAXCOMPLETIONPOLLS) ? config.getInt(MAXCOMPLETIONPOLLS) : 20;
		int delayBetweenCompletionPolls = config.has(DELAYBETWEENPOLLS) ? config.getInt(DELAYBETWEENPOLLS) : 5;
		// Only the presence of either key is checked here, not its value.
		if (projectAreaName == null && useDefaultProjectArea == null)
		{
			throw new IllegalArgumentException("Either parameter '" + PROJECTAREANAME + "' or '" + DEFAULTPROJECTAREA + "' need to be specified");
		}
		// An absent "security" array yields an empty list, and run then reports SKIP after its
		// lookups because no membership can change.
		List<Security> security = new ArrayList<ManageProjectAreaAction.Security>();
		JSONArray securityEntries = config.has(SECURITY) ? config.getJSONArray(SECURITY) : null;
		int length = securityEntries != null ? securityEntries.length() : 0;
		for (int i = 0; i < length; i++)
		{
			security.add(Security.parse(securityEntries.getJSONObject(i)));
		}
		return new ManageProjectAreaAction(commonData, projectAreaName, useDefaultProjectArea, maxCompletionPolls, delayBetweenCompletionPolls, security);
	}

	/**
	 * Stores the security list as given; the caller's list is the one run later iterates.
	 */
	public ManageProjectAreaAction(AbstractActionSubActionBase.CommonData commonData, String projectAreaName, Boolean useDefaultProjectArea, int maxCompletionPolls, int delayBetweenCompletionPolls, List<Security> security)
	{
		super(commonData, false);
		this.projectAreaName = projectAreaName;
		this.useDefaultProjectArea = useDefaultProjectArea;
		this.maxCompletionPolls = maxCompletionPolls;
		this.delayBetweenCompletionPolls = delayBetweenCompletionPolls;
		this.securityEntries = security;
	}

	@Override
	public String getIdentifier()
	{
		return IDENTIFIER;
	}

	/**
	 * This sub-action neither downloads resources nor only tests a connection, so both flags
	 * report false.
	 */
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

	/**
	 * Mirrors createFromJSON: the name and default flag are written only when set, while the
	 * polling values are always written, including their defaults, so reparsing the output yields
	 * the same settings.
	 */
	@Override
	public JSONObject toJSON()
	{
		JSONArray securityJSON = new JSONArray();
		for (Security security : securityEntries)
		{
			securityJSON.put(security.toJSON());
		}
		JSONObject json = toJSONCommon();
		if (projectAreaName != null)
			json.put(PROJECTAREANAME, projectAreaName);
		if (useDefaultProjectArea != null)
			json.put(DEFAULTPROJECTAREA, useDefaultProjectArea);
		json.put(MAXCOMPLETIONPOLLS, maxCompletionPolls);
		json.put(DELAYBETWEENPOLLS, delayBetweenCompletionPolls);
		json.put(SECURITY, securityJSON);
		return json;
	}

	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig retrievalConfig, ILocalConfig localConfig, Map<String, Object> sharedContext, Map<String, Object> context)
	{
		// Computed once and passed to every print helper below.
		boolean isFine = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long startMillis = System.currentTimeMillis();
		// -----------------------------------------------------------------------------------------------------
		AutomationActionStatus result = handleTestForDisabledSubAction(log, isFine, this.getClass(), indentStr, localConfig, sharedContext, context);
		if (result != null)
		{
			return result;
		}
		// -----------------------------------------------------------------------------------------------------
		printStartSubAction(log, isFine, this.getClass(), indentStr, localConfig, sharedContext, context);
		String icnEndpoint = localConfig.getICNRESTEndpointUrl();
		// From here on the outer finally prints the completion message for every return and for
		// any exception that escapes.
		try
		{

			// -------------------------------------
			// Login to bawadmin desktop in ICN
			// -------------------------------------
			ICNLogin login = ICNManagerUtil.loginCP4BAAdminToICN(log, retrievalConfig, icnEndpoint, "bawadmin");
			// The ICN session obtained here is passed to every later service call, so each step
			// depends on this login succeeding.
			if (login.isFailure())
			{
				printFineFailureMsg(log, isFine, indentStr, CLASSNAME, "run", "Failure - Unable to login to bawadmin desktop in ICN");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			// -----------------------------------------------
			// Get bawadmin desktop from icn
			// -----------------------------------------------
			Desktop bawAdminDesktop = ICNManagerUtil.getDesktop(login, "bawadmin");
			if (bawAdminDesktop.isFailure())
			{
				printFineFailureMsg(log, isFine, indentStr, CLASSNAME, "run", "Failure - Unable to retrieve bawadmin desktop");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			// -----------------------------------------------
			// Get domain metadata
			// -----------------------------------------------
			DomainMetadataServiceResult domainMetadata = ICNManagerBAWCaseUtil.getDomainMetadata(login, bawAdminDesktop);
			if (domainMetadata.isFailure())
			{
				printFineFailureMsg(log, isFine, indentStr, CLASSNAME, "run", System.currentTimeMillis() - startMillis, "Failure to manage ProjectArea '" + "" + "' - Message '" + domainMetadata.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			// -----------------------------------------------
			// Get ObjectStores
			// -----------------------------------------------
			ObjectStoreServiceResult objectStoreResult = ICNManagerBAWCaseUtil.getObjectStores(login, bawAdminDesktop);
			if (objectStoreResult.isFailure())
			{
				printFineFailureMsg(log, isFine, indentStr, CLASSNAME, "run", System.currentTimeMillis() - startMillis, "Failure to manage ProjectArea '" + "" + "' - Message '" + objectStoreResult.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// The design object store drives the project area lookups, the repository match and
			// the repository name in failure messages.
			ObjectStoreServiceResult.ObjectStore designOS = objectStoreResult.dos;

			// -----------------------------------------------
			// Get Project Areas
			// -----------------------------------------------
			ProjectAreasServiceResult projectAreas = ICNManagerBAWCaseUtil.getProjectAreas(login, bawAdminDesktop, designOS);
			if (projectAreas.isFailure())
			{
				printFineFailureMsg(log, isFine, indentStr, CLASSNAME, "run", System.currentTimeMillis() - startMillis, "Failure to manage ProjectArea '" + "" + "' - Message '" + projectAreas.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			// -----------------------------------------------
			// Get project area details
			// -----------------------------------------------
			ProjectAreaServiceResult projectArea = null;
			// Boolean.TRUE.equals treats null and false alike, so with the flag absent and name
			// "Sales" the area named "Sales" is looked up.
			if (Boolean.TRUE.equals(useDefaultProjectArea))
			{
				projectArea = ICNManagerBAWCaseUtil.getProjectArea(login, bawAdminDesktop, designOS, projectAreas.defaultProjectArea);
			}
			else
			{
				// A null reference means no area has that name, and the run fails without fetching
				// any details.
				ProjectAreasServiceResult.ProjectArea projectAreaRef = projectAreas.getProjectArea(projectAreaName);
				if (projectAreaRef != null)
				{
					projectArea = ICNManagerBAWCaseUtil.getProjectArea(login, bawAdminDesktop, designOS, projectAreaRef);
				}
				else
				{
					printFineFailureMsg(log, isFine, indentStr, CLASSNAME, "run", System.currentTimeMillis() - startMillis, "Failure to manage ProjectArea '" + "" + "' - ProjectArea with name '" + projectAreaName + "' not found");
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
			}

			// projectArea is non-null here because each branch above either assigns it or returns.
			if (projectArea.isFailure())
			{
				printFineFailureMsg(log, isFine, indentStr, CLASSNAME, "run", System.currentTimeMillis() - startMillis, "Failure to manage ProjectArea '" + "" + "' - Message '" + projectArea.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			// ----------------------------------------------------------------
			// Get details of repository
			// ----------------------------------------------------------------
			Connections connections = ICNManagerUtil.getConnections(login);
			// The ICN repository configurations are needed to find the P8 repository that backs
			// the design object store.
			if (!connections.isSucess())
			{
				printFineFailureMsg(log, isFine, indentStr, CLASSNAME, "run", "Failure to manage ProjectArea" + " - " + "Error: " + connections.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			// Matches the repository by the design object store's symbolic name; the resulting
			// connection is used for the P8 login and for every principal lookup.
			Connection connection = connections.getRepositoryConfigByObjectStoreSymbolicName(objectStoreResult.dos.getSymbolicName());
			if (connection == null)
			{
				printFineFailureMsg(log, isFine, indentStr, CLASSNAME, "run", "Failure to manage ProjectArea" + " - " + "Repository '" + designOS.getSymbolicName() + "' not found");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			// ----------------------------------------------------------------
			// Login to target P8 repository
			// ----------------------------------------------------------------
			P8LoginResult p8Login = ICNManagerP8Util.logonToP8Repository(login, connection);
			if (p8Login.isFailure())
			{
				printFineFailureMsg(log, isFine, indentStr, CLASSNAME, "run", "Failure to manage ProjectArea" + " - "
						+ "Could not login to repository '" + designOS.getSymbolicName() + "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// ----------------------------------------------------------------
			// Get target P8 Directory configuration
			// ----------------------------------------------------------------
			P8DirectoriesResult p8Directories = ICNManagerP8Util.getP8Directories(login, connection);
			// The directory configuration is passed to each user and group lookup in the loop
			// below.
			if (!p8Directories.isSucess())
			{
				printFineFailureMsg(log, isFine, indentStr, CLASSNAME, "run", "Failure to manage ProjectArea" + " - " + "Error: " + p8Directories.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// Stays true until some add or remove reports a change; it decides between returning
			// SKIP and submitting the modified area.
			boolean skipped = true;
			// Entries run in order and, within each, users before groups, so a later entry sees
			// the in-memory result of earlier ones; adding "u1" and then removing "u1" reports two
			// changes and submits the area even though membership ends as it began.
			for (Security security : this.securityEntries)
			{
				for (String user : security.userMembers)
				{
					P8UserGroupSearchResult userResult = ICNManagerP8Util.lookupUsersOrGroups(login, connection, p8Directories, PRINCIPLETYPE.USER, user);
					// The lookup status only adds a log line; which branch follows is decided by
					// getSearchResultCount below.
					if (!userResult.isSucess())
					{
						printFineMsg(log, isFine, indentStr, CLASSNAME, "run", "Failure to manage ProjectArea" + " - " + "Error: " + userResult.getErrorMessage());
					}
					P8UserGroupSearchResult.P8UserGroup p8UserToManage = null;
					// Exactly one hit is used directly, zero hits fails the whole run, and several
					// hits are narrowed with getUserOrGroupByShortName, failing the run when that
					// returns null.
					int resultCount = userResult.getSearchResultCount();
					if (resultCount == 1)
					{
						p8UserToManage = userResult.getFirstUserOrGroup();
					}
					else if (resultCount == 0)
					{
						printFineFailureMsg(log, isFine, indentStr, CLASSNAME, "run", "Failure to manage ProjectArea" + " - " + "No user with name '" + user + "' found");
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					else
					{
						p8UserToManage = userResult.getUserOrGroupByShortName(user);
						if (p8UserToManage == null)
						{
							printFineFailureMsg(log, isFine, indentStr, CLASSNAME, "run", "Failure to manage ProjectArea" + " - " + "Multiple users with whose name contain '" + user + "' found");
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						}
					}
					// Only REMOVEMEMBERS removes; ADDMEMBERS and an entry without an action both
					// take the add branch. Removal goes by distinguished name while addition
					// passes the whole principal, and the boolean result tells whether membership
					// changed.
					if (security.type == TYPE.REMOVEMEMBERS)
					{
						if (projectArea.removeUser(p8UserToManage.distinguishedName))
						{
							printFineMsg(log, isFine, indentStr, CLASSNAME, "run", "Removed user '" + p8UserToManage.distinguishedName + "' from project area");
							skipped = false;
						}
						else
						{
							printFineMsg(log, isFine, indentStr, CLASSNAME, "run", "Skipping removing user '" + p8UserToManage.distinguishedName + "' from project area as is not a member");
						}
					}
					else
					{
						if (projectArea.addUser(p8UserToManage))
						{
							printFineMsg(log, isFine, indentStr, CLASSNAME, "run", "Added user '" + p8UserToManage.distinguishedName + "' to project area");
							skipped = false;
						}
						else
						{
							printFineMsg(log, isFine, indentStr, CLASSNAME, "run", "Skipping adding user '" + p8UserToManage.distinguishedName + "' to project area as is already a member");
						}
					}
				}
				// Groups are resolved and applied exactly as users are, but searched with
				// PRINCIPLETYPE.GROUP.
				for (String group : security.groupMembers)
				{
					P8UserGroupSearchResult userResult = ICNManagerP8Util.lookupUsersOrGroups(login, connection, p8Directories, PRINCIPLETYPE.GROUP, group);
					if (!userResult.isSucess())
					{
						printFineFailureMsg(log, isFine, indentStr, CLASSNAME, "run", "Failure to manage ProjectArea" + " - " + "Error: " + userResult.getErrorMessage());
					}
					P8UserGroupSearchResult.P8UserGroup p8GroupToManage = null;
					int resultCount = userResult.getSearchResultCount();
					if (resultCount == 1)
					{
						p8GroupToManage = userResult.getFirstUserOrGroup();
					}
					else if (resultCount == 0)
					{
						printFineFailureMsg(log, isFine, indentStr, CLASSNAME, "run", "Failure to manage ProjectArea" + " - " + "No group with name '" + group + "' found");
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					else
					{
						p8GroupToManage = userResult.getUserOrGroupByShortName(group);
						if (p8GroupToManage == null)
						{
							printFineFailureMsg(log, isFine, indentStr, CLASSNAME, "run", "Failure to manage ProjectArea" + " - " + "Multiple groups with whose name contain '" + group + "' found");
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						}
					}
					if (security.type == TYPE.REMOVEMEMBERS)
					{
						if (projectArea.removeGroup(p8GroupToManage.distinguishedName))
						{
							printFineMsg(log, isFine, indentStr, CLASSNAME, "run", "Removed group '" + p8GroupToManage.distinguishedName + "' from project area");
							skipped = false;
						}
						else
						{
							printFineMsg(log, isFine, indentStr, CLASSNAME, "run", "Skipping removing group '" + p8GroupToManage.distinguishedName + "' from project area as is not a member");
						}
					}
					else
					{
						if (projectArea.addGroup(p8GroupToManage))
						{
							printFineMsg(log, isFine, indentStr, CLASSNAME, "run", "Added group '" + p8GroupToManage.distinguishedName + "' to project area");
							skipped = false;
						}
						else
						{
							printFineMsg(log, isFine, indentStr, CLASSNAME, "run", "Skipping adding group '" + p8GroupToManage.distinguishedName + "' to project area as is already a member");
						}
					}
				}
			}
			// Returning here happens before a progress monitor is requested, so nothing is
			// submitted and no monitor needs completing.
			if (skipped)
			{
				printFineSkipMsg(log, isFine, indentStr, CLASSNAME, "run", "Skipping updating ProjectArea '" + projectArea.name + "' - Security is already set correctly");
				return AutomationActionStatus.SKIP;
			}
			// -----------------------------------------------
			// Get progress monitor id
			// -----------------------------------------------
			ProgressServiceMonitorIdResult progressMonitorId = ICNManagerBAWCaseUtil.getProgressMonitorId(login);
			// The monitor id is passed to both the modify call and the wait, which ties the poll
			// to this submission.
			if (progressMonitorId.isFailure())
			{
				printFineFailureMsg(log, isFine, indentStr, CLASSNAME, "run", System.currentTimeMillis() - startMillis, "Failure to manage ProjectArea '" + "" + "' - Message '" + progressMonitorId.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// Once a monitor id exists, the finally below completes the monitor on every exit from
			// this block.
			try
			{
				ModifyProjectAreaServiceResult modifyResult = ICNManagerBAWCaseUtil.modifyProjectArea(login, bawAdminDesktop, projectArea, designOS, progressMonitorId);
				if (modifyResult.isFailure())
				{
					printFineFailureMsg(log, isFine, indentStr, CLASSNAME, "run", System.currentTimeMillis() - startMillis, "Failure to manage ProjectArea '" + "" + "' - Message '" + modifyResult.getErrorMessage());
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				// Polls with the configured limit and delay and returns the final progress state.
				ProgressServiceProgressResult progressStatus = ICNManagerBAWCaseUtil.waitForModifyToComplete(login, progressMonitorId, this.maxCompletionPolls, this.delayBetweenCompletionPolls);
				// isFailure covers the poll call itself, while failed reports that applying the
				// modification failed, so both are checked.
				if (progressStatus.isFailure())
				{
					printFineFailureMsg(log, isFine, indentStr, CLASSNAME, "run", "Failure to manage ProjectArea" + " - " + "Error: " + progressStatus.getErrorMessage());
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				if (progressStatus.failed)
				{
					printFineFailureMsg(log, isFine, indentStr, CLASSNAME, "run", "Failure to manage ProjectArea" + " - " + "Applying modified ProjectArea failed: " + progressStatus.getFailureMessages(indent + 1));
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				// indent + 1 nests the milestone messages one level below this sub-action's own
				// output.
				printFineSuccessMsg(log, isFine, indentStr, CLASSNAME, "run", "Successfuly updated ProjectArea" + " '" + projectArea.name + "' - Output messages:\n" + progressStatus.getMilestoneMessages(indent + 1));

				return AutomationActionStatus.SUCCESS;
			}
			finally
			{
				// Runs after any return in the try; when completing the monitor fails, this return
				// replaces the status chosen there, including SUCCESS.
				ProgressServiceCompleteResult completeProgressResult = ICNManagerBAWCaseUtil.completeProgressMonitor(login, progressMonitorId);
				if (completeProgressResult.isFailure())
				{
					printFineFailureMsg(log, isFine, indentStr, CLASSNAME, "run", System.currentTimeMillis() - startMillis, "Failure to manage ProjectArea '" + "" + "' - Message '" + completeProgressResult.getErrorMessage());
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
			}
		}
		finally
		{
			// Also runs when an exception propagates, so the completion message is printed on
			// every exit after the disabled-check.
			this.printCompleteSubAction(log, isFine, this.getClass(), indentStr, startMillis, localConfig, sharedContext, context);
		}
	}
}
