/*
 * Reads an application-space role configuration from JSON, checks it, and at run time applies each
 * configured role through a PE session. createFromJSON takes the connection values from this
 * action's config or from the parent action, then either validates or checks the required
 * parameters, and finally builds a Roles tree with parseConfig. run connects to CE and PE, loads
 * the queue definition and passes each role to PEManagerUtil.manageAppSpaceRole in list order. It
 * stops at the first failure and always releases the connection in a finally block. toJSON writes
 * the same settings back out in the input key layout.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.pe;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.ACTION;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.AccessRights;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.ManageRoleForAppSpaceResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.PEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.PESession;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.Roles;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.WorkBaskets;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageAppSpaceRolesAction extends AbstractPESubAction implements ISubAction {

	public static final String CLASSNAME = ManageAppSpaceRolesAction.class.getName();

	public static final String IDENTIFIER = "MANAGEAPPSPACEROLES";

	protected static final String OBJECTSTORENAME = "objectStoreName";
	protected static final String CONNECTIONPOINT = "connectionPoint";
	protected static final String QUEUENAME = "queueName";
	protected static final String APPSPACENAME = "appSpaceName";

	protected static final String ROLES_REMOVEUNMENTIONEDROLES = "removeUnmentionedRoles";
	protected static final String ROLES = "roles";
	protected static final String ROLE_ACTION = "action";
	protected static final String ROLE_NAME = "name";
	protected static final String ROLE_DESCRIPTION = "description";
	protected static final String ROLE_HOMEPAGEURL = "homePageURL";
	protected static final String ROLES_REMOVEUNMENTIONEDWORKBASKETS = "removeUnmentionedWorkbaskets";
	protected static final String ROLES_REMOVEUNMENTIONEDMEMBERS = "removeUnmentionedMembers";

	protected static final String ROLE_WORKBASKETS = "workBaskets";
	protected static final String ROLE_MEMBERS = "members";

	protected static final String WORKBASKET_ACTION = "action";
	protected static final String WORKBASKET_NAME = "name";

	protected static final String MEMBER_ACTION = "action";
	protected static final String MEMBER_NAME = "name";

	/**
	 * objectStoreName may be supplied by the parent, so it is listed separately from the keys this
	 * action must carry itself; both lists go to validateConfig.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays
			.asList(new String[] { OBJECTSTORENAME });
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays
			.asList(new String[] { APPSPACENAME, ROLES });

	/**
	 * Builds the Roles tree in one pass and throws IllegalArgumentException at the first bad
	 * entry, naming the missing or invalid key. Absent boolean flags default to false, and absent
	 * description or homePageURL stay null.
	 */
	private static Roles parseConfig(JSONObject config) {
		boolean removeUnmentionedRoles = (config.has(ROLES_REMOVEUNMENTIONEDROLES) ? config.getBoolean(ROLES_REMOVEUNMENTIONEDROLES) : false);
		Roles result = new Roles(removeUnmentionedRoles);
		// With no roles array the result is an empty Roles that carries only the
		// removeUnmentionedRoles flag, and run then applies nothing and returns SKIP.
		JSONArray roles = (config.has(ROLES) ? config.getJSONArray(ROLES) : null);
		if (roles != null) {
			for (int rolesI=0; rolesI<roles.length(); rolesI++) {
				JSONObject roleJSON = roles.getJSONObject(rolesI);
				String roleActionName = (roleJSON.has(ROLE_ACTION) ? roleJSON.getString(ROLE_ACTION) : null);
				if (roleActionName == null) throw new IllegalArgumentException("Parameter '"+ROLE_ACTION+"' is missing");
				// Role entries reject UPDATE and REFERENCE, so a role is only added or deleted.
				ACTION roleAction = ACTION.parse(roleActionName, true);
				if (roleAction == null || roleAction == ACTION.UPDATE || roleAction == ACTION.REFERENCE) throw new IllegalArgumentException("Value '"+roleActionName+"' specified for parameter '"+ROLE_ACTION+"' is invalid - Allowed ADD or DELETE");
				String roleName = (roleJSON.has(ROLE_NAME) ? roleJSON.getString(ROLE_NAME) : null);
				if (roleName == null) throw new IllegalArgumentException("Parameter '"+ROLE_NAME+"' is missing");
				String roleDescription = (roleJSON.has(ROLE_DESCRIPTION) ? roleJSON.getString(ROLE_DESCRIPTION) : null);
				String roleHomepageURL = (roleJSON.has(ROLE_HOMEPAGEURL) ? roleJSON.getString(ROLE_HOMEPAGEURL) : null);
				boolean removeUnmentionedWorkbaskets = (roleJSON.has(ROLES_REMOVEUNMENTIONEDWORKBASKETS) ? roleJSON.getBoolean(ROLES_REMOVEUNMENTIONEDWORKBASKETS) : false);
				WorkBaskets workBasketsForRole = new WorkBaskets(removeUnmentionedWorkbaskets);
				JSONArray workBasketReferences = (roleJSON.has(ROLE_WORKBASKETS) ? roleJSON.getJSONArray(ROLE_WORKBASKETS) : null);
				if (workBasketReferences != null) {
					for (int i=0; i<workBasketReferences.length(); i++) {
						JSONObject workBasketRefJSON = workBasketReferences.getJSONObject(i);
						String wbActionName = (workBasketRefJSON.has(WORKBASKET_ACTION) ? workBasketRefJSON.getString(WORKBASKET_ACTION) : null);
						if (wbActionName == null) throw new IllegalArgumentException("Parameter '"+WORKBASKET_ACTION+"' is missing");
						ACTION wbAction = ACTION.parse(wbActionName, true);
						// Workbasket entries follow a different rule from roles and members: they
						// allow REFERENCE or DELETE, so an entry with action "add" throws here.
						if (wbAction == null || wbAction == ACTION.UPDATE || wbAction == ACTION.ADD) throw new IllegalArgumentException("Value '"+wbActionName+"' specified for parameter '"+WORKBASKET_ACTION+"' is invalid - Allowed REFERENCE or DELETE");
						String wbName = (workBasketRefJSON.has(WORKBASKET_NAME) ? workBasketRefJSON.getString(WORKBASKET_NAME) : null);
						if (wbName == null) throw new IllegalArgumentException("Parameter '"+WORKBASKET_NAME+"' is missing");
						workBasketsForRole.addWorkBasket(new WorkBaskets.WorkBasket(wbAction, wbName, null));
					}
				}
				boolean removeUnmentionedMembers = (roleJSON.has(ROLES_REMOVEUNMENTIONEDMEMBERS) ? roleJSON.getBoolean(ROLES_REMOVEUNMENTIONEDMEMBERS) : false);
				AccessRights accessRightsForRole = new AccessRights(removeUnmentionedMembers);
				JSONArray roleMembers = (roleJSON.has(ROLE_MEMBERS) ? roleJSON.getJSONArray(ROLE_MEMBERS) : null);
				if (roleMembers != null) {
					for (int i=0; i<roleMembers.length(); i++) {
						JSONObject roleMemberJSON = roleMembers.getJSONObject(i);
						String memberActionName = (roleMemberJSON.has(MEMBER_ACTION) ? roleMemberJSON.getString(MEMBER_ACTION) : null);
						if (memberActionName == null) throw new IllegalArgumentException("Parameter '"+MEMBER_ACTION+"' is missing");
						ACTION memberAction = ACTION.parse(memberActionName, true);
						// Members accept only ADD or DELETE, the same as roles.
						if (memberAction == null || memberAction == ACTION.UPDATE || memberAction == ACTION.REFERENCE) throw new IllegalArgumentException("Value '"+memberActionName+"' specified for parameter '"+MEMBER_ACTION+"' is invalid - Allowed ADD or DELETE");
						String memberName = (roleMemberJSON.has(MEMBER_NAME) ? roleMemberJSON.getString(MEMBER_NAME) : null);
						if (memberName == null) throw new IllegalArgumentException("Parameter '"+MEMBER_NAME+"' is missing");
						accessRightsForRole.addEntity(new AccessRights.EntityAccessRight(memberAction, memberName));
					}
				}
				// The role is added only after all of its workbaskets and members have parsed, so
				// a bad nested entry throws before its role is recorded.
				result.addRole(new Roles.Role(roleAction, roleName, roleDescription, roleHomepageURL, workBasketsForRole, accessRightsForRole));
			}
			// This return and the one below hand back the same object, so a config with or without
			// roles yields a Roles of the same shape.
			return result;
		}
		return result;
	}

	/**
	 * Instantiates an action from JSON. Any unrecoverable problem discovered results in an IllegalArgumentException with an explanation.
	 */
	public static ManageAppSpaceRolesAction createFromJSON(ILog debug,
			int indent, ILocalConfig localConfig, IAction parent,
			AutomationScriptValidationStats stats, JSONObject config) {
		// Values present in this action's config are passed through resolve. objectStoreName,
		// username and password fall back to the parent's values, while appSpaceName and queueName
		// have no fallback and stay null when absent.
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		String objectStoreName = (config.has(OBJECTSTORENAME) ? resolve(debug, localConfig, config.getString(OBJECTSTORENAME)) : parent.getValue(OBJECTSTORENAME));
		String username = (config.has("username") ? resolve(debug, localConfig, config.getString("username")) : parent.getValue("username"));
		String password = (config.has("password") ? resolve(debug, localConfig, config.getString("password")) : parent.getValue("password"));
		String appSpaceName = (config.has(APPSPACENAME) ? resolve(debug, localConfig, config.getString(APPSPACENAME)) : null);
		String queueName = (config.has(QUEUENAME) ? resolve(debug, localConfig, config.getString(QUEUENAME)) : null);
		// In validation-only mode the config is checked against the expected key lists, and the
		// logger is passed only when info logging is on. The required-parameter checks below are
		// not made in this mode.
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, ManageAppSpaceRolesAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null, null);
		}
		else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null result from isEnabled counts as disabled, so the required parameters are
			// enforced only for an enabled action.
			if (isEnabled != null && isEnabled) {
				if (objectStoreName == null) throw new IllegalArgumentException("Parameter '"+OBJECTSTORENAME+"' is missing");
				if (queueName == null) throw new IllegalArgumentException("Parameter '"+QUEUENAME+"' is missing");
				if (appSpaceName == null) throw new IllegalArgumentException("Parameter '"+APPSPACENAME+"' is missing");
				// Only the presence of the roles key is checked here; its contents are checked by
				// parseConfig.
				if (!config.has(ROLES)) throw new IllegalArgumentException("Parameter '"+ROLES+"' is missing");
			}
		}
		// connectionPoint is read as written, without resolve, unlike the other string values.
		String connectionPoint = (config.has(CONNECTIONPOINT) ? config.getString(CONNECTIONPOINT) : null);
		// parseConfig runs in both modes and on disabled actions, so a malformed role entry throws
		// even during validation.
		Roles targetRoles = parseConfig(config);
		return new ManageAppSpaceRolesAction(commonData, objectStoreName, username, password, connectionPoint, queueName, appSpaceName, targetRoles);
	}

	private String objectStoreName;
	private String username;
	private String password;
	private String connectionPoint;
	private String queueName;
	private String appSpaceName;
	private Roles targetRoles;

	public ManageAppSpaceRolesAction(CommonData commonData, String objectStoreName, String username, String password, String connectionPoint, String queueName, String appSpaceName, Roles targetRoles) {
		super(commonData, false);
		this.objectStoreName = objectStoreName;
		this.username = username;
		this.password = password;
		this.connectionPoint = connectionPoint;
		this.queueName = queueName;
		this.appSpaceName = appSpaceName;
		this.targetRoles = targetRoles;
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
		// Each role becomes an object with the same keys parseConfig reads. Both removeUnmentioned
		// flags are always written, even when they came from defaults.
		JSONArray rolesJSON = new JSONArray();
		for (Roles.Role role : targetRoles.roles) {
			JSONArray workBasketRefs = new JSONArray();
			for (WorkBaskets.WorkBasket workBasket : role.workBaskets.allWorkBaskets) {
				JSONObject workBasketRef = new JSONObject();
				workBasketRef.put(WORKBASKET_ACTION, workBasket.action.label);
				workBasketRef.put(WORKBASKET_NAME, workBasket.name);
				workBasketRefs.put(workBasketRef);
			}
			JSONArray members = new JSONArray();
			for (AccessRights.EntityAccessRight member : role.members.allEntities) {
				JSONObject entity = new JSONObject();
				entity.put(MEMBER_ACTION, member.action.label);
				entity.put(MEMBER_NAME, member.entityName);
				members.put(entity);				
			}
			JSONObject roleJSON = new JSONObject();
			roleJSON.put(ROLE_ACTION, role.action.label);
			roleJSON.put(ROLE_NAME, role.name);
			// description and homePageURL are left out when null, so parsing the output gives null
			// again.
			if (role.description != null) roleJSON.put(ROLE_DESCRIPTION, role.description);
			if (role.homePageURL != null) roleJSON.put(ROLE_HOMEPAGEURL, role.homePageURL);
			roleJSON.put(ROLES_REMOVEUNMENTIONEDWORKBASKETS, role.workBaskets.applyOnlyProvidedWorkBaskets);
			roleJSON.put(ROLES_REMOVEUNMENTIONEDMEMBERS, role.members.applyOnlyProvidedEntities);
			roleJSON.put(ROLE_WORKBASKETS, workBasketRefs);
			roleJSON.put(ROLE_MEMBERS, members);
			rolesJSON.put(roleJSON);
		}
		// The common fields come first, then this action's keys are added. With org.json, put with
		// a null value removes the key, so a null objectStoreName, queueName or appSpaceName does
		// not appear in the output.
		JSONObject result = toJSONCommon();
		result.put(OBJECTSTORENAME, objectStoreName);
		if (username != null) result.put("username", username);
		if (password != null) result.put("password", password);
		if (connectionPoint != null) result.put(CONNECTIONPOINT, connectionPoint);
		result.put(QUEUENAME, queueName);
		result.put(APPSPACENAME, appSpaceName);
		result.put(ROLES_REMOVEUNMENTIONEDROLES, targetRoles.removeUnmentionedRoles);
		result.put(ROLES, rolesJSON);
		return result;
	}
	
	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig, Map<String,Object> globalContext, Map<String,Object> internalContext) {
		// Adds the object store, and the connection point when one is set, to the base label so
		// log lines show which target the sub-action used.
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
		return 
			superLabel + 
			" - ObjectStore=" + this.objectStoreName +
			(this.connectionPoint != null ? ", ConnectionPoint=" + this.connectionPoint : "");
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		final long start = System.currentTimeMillis();
		// A disabled sub-action returns here before the start message and before the try block, so
		// no completion message is printed and there is no connection to release.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) return disabledCheckResult;
		printStartSubAction(debug, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();
		ConnectionInfo conInfo = null;
		try {
			// If connecting reports a status through conInfo.result, that status is returned at
			// once. The finally block still passes conInfo to release. If the call throws instead,
			// conInfo is still null when release runs.
			conInfo = connectToCEAndPE(debug, isFineLoggable, CLASSNAME, indentStr, rConfig, cpeUrlPrefix, isSkipSubactionsOnFailure, objectStoreName, username, password, connectionPoint);
			if (conInfo.result != null) return conInfo.result;
			PESession peSession = conInfo.peSession; 
			// The queue definition is loaded once, before any role is handled, and every
			// manageAppSpaceRole call uses it. A lookup failure returns its status without
			// touching any role.
			QueueInfo queueInfo = getQueueDefinition(debug, isFineLoggable, CLASSNAME, indentStr, peSession, queueName);
			if (queueInfo.result != null) return queueInfo.result;
			// isSkipped starts true and is cleared by any role that was not skipped. For example,
			// three roles of which two are skipped and one applied give SUCCESS, all three skipped
			// give SKIP, and an empty role list also gives SKIP.
			boolean isSkipped = true;
			for (Roles.Role role : targetRoles.roles) {
				ManageRoleForAppSpaceResult roleResult = PEManagerUtil.manageAppSpaceRole(debug, peSession, queueInfo.queueDef, appSpaceName, role);
				// The role's messages are printed before its success is checked, so the messages
				// of a failing role still reach the output.
				printMessages(indentStr, roleResult.getMessages());
				// The first failing role ends the loop and the remaining roles are not attempted;
				// changes already made by earlier roles are kept. The status becomes
				// FAILUREANDSKIPREMAINING when isSkipSubactionsOnFailure is set, otherwise
				// FAILURE.
				if (!roleResult.isSucess()) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure managing roles for application space '"+appSpaceName+"' in isolated region '"+peSession.getIsolatedRegionName()+"' - Error: '"+ roleResult.getErrorMessage()+"'");
					return isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;
				}
				if (!roleResult.isSkipped()) isSkipped = false;
			}
			return isSkipped ? AutomationActionStatus.SKIP : AutomationActionStatus.SUCCESS;
		}
		finally {
			// The finally block runs after every return inside the try, including the early
			// returns for connection and queue failures, so release and the completion message
			// happen on each of those paths.
			release(debug, conInfo);
			printCompleteSubAction(debug, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
