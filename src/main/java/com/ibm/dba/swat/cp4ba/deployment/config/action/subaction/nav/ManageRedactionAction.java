/*
 * Applies role-based redaction settings from a JSON configuration to one repository. The settings
 * cover four areas: permissions held in the repository's connection details, redaction reasons,
 * redaction roles and redaction policies. createFromJSON parses the configuration into four lists
 * of nested value classes, each of which can write itself back to JSON through toJSON. run logs
 * in, finds the repository by its resolved id, loads its connection details and directories, and
 * hands them to one handler per list, in forward or reverse order. Each handler compares the
 * wanted entries with what the repository returns and writes changes only where entries differ,
 * returning SKIP when nothing changed, SUCCESS otherwise, or a failure status at the first error.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav.shared.Entity;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNLogin;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNManagerP8Util;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.ACCESSTYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.P8ConnectionConfigurationDetails;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.P8LoginResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.PRINCIPLETYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction.DeleteRoleBasedRedactionPolicyResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction.DeleteRoleBasedRedactionRoleResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction.P8ManageRedactionReasonResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction.P8UpdateRedactionPermissionsResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction.RoleBasedRedactionAssignee;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction.RoleBasedRedactionPolicies;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction.RoleBasedRedactionPolicy;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction.RoleBasedRedactionReason;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction.RoleBasedRedactionReasons;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction.RoleBasedRedactionRole;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction.RoleBasedRedactionRoles;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.user.P8DirectoriesResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.user.P8UserGroupSearchResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.repository.Connection;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.repository.Connections;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sub-action whose configuration is built by createFromJSON and whose work happens in run. An
 * instance holds only the parsed lists and flags; all repository state (login, connection details,
 * roles, policies, reasons) is fetched inside each call to run, so nothing from a previous run is
 * reused.
 */
public class ManageRedactionAction extends AbstractP8BasedAction implements ISubAction {

	/* Constants */

	public static final String CLASSNAME = ManageRedactionAction.class.getName ();
	/**
	 * Identifier returned by getIdentifier, which names this sub-action.
	 */
	public static final String IDENTIFIER = "MANAGEREDACTION";

	/* Private static properties */

	private static final String REPOSITORY = "repository";
	/**
	 * Config key for a boolean that flips the order in which run calls the four handlers; it
	 * defaults to false when absent.
	 */
	private static final String REVERSEORDER = "reverseOrder";
	/**
	 * Config key for an optional text that run resolves and prints before doing any work, but only
	 * when both the raw and the resolved text are non-blank.
	 */
	private static final String WARNING = "warning";

	/**
	 * Config keys of the four top-level arrays; each is optional, and a missing array leaves its
	 * list empty so the matching handler returns SKIP.
	 */
	private static final String REDACTION_PERMISSIONS = "redactionPermissions";
	private static final String REDACTION_REASONS = "redactionReasons";
	private static final String REDACTION_ROLES = "redactionRoles";
	private static final String REDACTION_POLICIES = "redactionPolicies";

	/**
	 * Keys inside one entry of the redactionPermissions array, read by RedactionPermission's JSON
	 * constructor and written by its toJSON.
	 */
	private static final String REDACTION_PERMISSIONS_ACTION = "action";
	private static final String REDACTION_PERMISSIONS_TYPE = "type";
	private static final String REDACTION_PERMISSIONS_ENTITYNAME = "entityName";
	private static final String REDACTION_PERMISSIONS_ENTITYTYPE = "entityType";

	/**
	 * Keys inside one reason entry. They are used both in the top-level redactionReasons array and
	 * in a policy's reasons array.
	 */
	private static final String REDACTION_REASONS_ACTION = "action";
	private static final String REDACTION_REASONS_NAME = "name";
	private static final String REDACTION_REASONS_NEWNAME = "newName";
	private static final String REDACTION_REASONS_DESCRIPTION = "description";
	
	/**
	 * Keys inside one role entry. They are used in the top-level redactionRoles array and in a
	 * policy's editors and viewers arrays; type and entities only matter for top-level roles.
	 */
	private static final String REDACTION_ROLE_ACTION = "action";
	private static final String REDACTION_ROLE_NAME = "name";
	private static final String REDACTION_ROLE_NEWNAME = "newName";
	private static final String REDACTION_ROLE_DESCRIPTION = "description";
	private static final String REDACTION_ROLE_TYPE = "type";
	private static final String REDACTION_ROLE_ENTITIES = "entities";
	
	/**
	 * Keys inside one entry of the redactionPolicies array; reasons, editors and viewers hold
	 * nested reason and role entries.
	 */
	private static final String REDACTION_POLICY_ACTION = "action";
	private static final String REDACTION_POLICY_NAME = "name";
	private static final String REDACTION_POLICY_NEWNAME = "newName";
	private static final String REDACTION_POLICY_DESCRIPTION = "description";
	private static final String REDACTION_POLICY_REASONS = "reasons";
	private static final String REDACTION_POLICY_EDITORS = "editors";
	private static final String REDACTION_POLICY_VIEWERS = "viewers";

	/**
	 * Only the repository key is required; validateConfig receives this list in validation-only
	 * mode, and outside that mode createFromJSON checks the key itself when the action is enabled.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList ( REPOSITORY );

	/**
	 * Stays empty, so validateConfig is told there are no optional parameters with special
	 * handling.
	 */
	private static final Map<String, AbstractActionSubActionBase.Optional> OPTIONALCONFIGPARAMS = new HashMap<String, AbstractActionSubActionBase.Optional> ();

	/**
	 * One requested change to who may edit redactions or redaction policies in the repository's
	 * connection details: add or remove a user or group, named by entityName and typed by
	 * entityType.
	 */
	public static class RedactionPermission {
		
		public ACTION action;
		public RoleBasedRedactionAssignee.REDACTION redactionArtifactType;
		public PRINCIPLETYPE entityType;
		public String entityName;
		
		/**
		 * Every field is optional in the JSON and stays null when its key is missing. The action
		 * string is parsed against the ADD_REMOVE set, because permissions can only be granted or
		 * withdrawn.
		 */
		public RedactionPermission (final JSONObject json) {
			this.action = json.has ( REDACTION_PERMISSIONS_ACTION ) ? ACTION.parse ( ACTION.ADD_REMOVE, json.getString ( REDACTION_PERMISSIONS_ACTION ) ) : null;
			this.redactionArtifactType = json.has ( REDACTION_PERMISSIONS_TYPE ) ? RoleBasedRedactionAssignee.REDACTION.parse ( json.getString ( REDACTION_PERMISSIONS_TYPE ) ) : null;
			this.entityType = json.has ( REDACTION_PERMISSIONS_ENTITYTYPE ) ? PRINCIPLETYPE.parse ( json.getString ( REDACTION_PERMISSIONS_ENTITYTYPE ) ) : null;
			this.entityName = json.has ( REDACTION_PERMISSIONS_ENTITYNAME ) ? json.getString ( REDACTION_PERMISSIONS_ENTITYNAME ) : null;
		}
		
		public RedactionPermission (final ACTION action, final RoleBasedRedactionAssignee.REDACTION redactionArtifactType, final PRINCIPLETYPE entityType, final String entityName) {
			this.action = action;
			this.redactionArtifactType = redactionArtifactType;
			this.entityName = entityName;
			this.entityType = entityType;
		}
		
		/**
		 * Writes the same four keys the JSON constructor reads, using each enum's label, so the
		 * output can be parsed back into an equal permission.
		 */
		public JSONObject toJSON () {
			final JSONObject result = new JSONObject ();
			result.put ( REDACTION_PERMISSIONS_ACTION, this.action.label );
			result.put ( REDACTION_PERMISSIONS_TYPE, this.redactionArtifactType.label );
			result.put ( REDACTION_PERMISSIONS_ENTITYNAME, this.entityName );
			result.put ( REDACTION_PERMISSIONS_ENTITYTYPE, this.entityType.label );
			return result;
		}
		
		@Override
		public String toString () {
			return (this.action.label + " - " + this.redactionArtifactType.label + " - " + this.entityName + "(" + this.entityType.label + ")");
		}
		
	}
	
	/**
	 * One redaction reason, either managed on its own at the top level (add, delete or update,
	 * with an optional rename through newName) or referenced by name from a policy (add, remove or
	 * update).
	 */
	public static class RedactionReason {
		
		public ACTION action;
		public String name;
		public String newName;
		public String description;
		
		/**
		 * forPolicy selects the allowed action set: ADD_REMOVE_UPDATE when the reason belongs to a
		 * policy, because a policy only links or unlinks it, and ADD_DELETE_UPDATE at the top
		 * level, where the reason itself is created or deleted.
		 */
		public RedactionReason (final boolean forPolicy, final JSONObject json) {
			this.action = json.has ( REDACTION_REASONS_ACTION ) ? ACTION.parse ( forPolicy ? ACTION.ADD_REMOVE_UPDATE : ACTION.ADD_DELETE_UPDATE, json.getString ( REDACTION_REASONS_ACTION ) ) : null;
			this.name = json.has ( REDACTION_REASONS_NAME ) ? json.getString ( REDACTION_REASONS_NAME ) : null;
			this.newName = json.has ( REDACTION_REASONS_NEWNAME ) ? json.getString ( REDACTION_REASONS_NEWNAME ) : null;
			this.description = json.has ( REDACTION_REASONS_DESCRIPTION ) ? json.getString ( REDACTION_REASONS_DESCRIPTION ) : null;
		}
		
		/**
		 * newName is not set here and stays null, so toJSON leaves that key out and toString shows
		 * no rename.
		 */
		public RedactionReason (final ACTION action, final String name, final String description) {
			this.action = action;
			this.name = name;
			this.description = description;
		}
		
		/**
		 * With org.json, putting a null value removes the key, so a reason without newName or
		 * description is written without those keys rather than with JSON nulls.
		 */
		public JSONObject toJSON () {
			final JSONObject result = new JSONObject ();
			result.put ( REDACTION_REASONS_ACTION, this.action.label );
			result.put ( REDACTION_REASONS_NAME, this.name );
			result.put ( REDACTION_REASONS_NEWNAME, this.newName );
			result.put ( REDACTION_REASONS_DESCRIPTION, this.description );
			return result;
		}
		
		@Override
		public String toString () {
			// Example: action UPDATE, name "A", newName "B" and description "d" give "<UPDATE
			// label> - name 'A', newName 'B', description 'd'"; without newName the middle part is
			// left out.
			return this.action.labelUpper + " - name '" + this.name + "'" + (this.newName!=null ? (", newName '" + this.newName + "'") : "") + ", description '" + this.description + "'";
		}
		
	}
	
	/**
	 * One redaction role request. At the top level it creates, updates or deletes a role with its
	 * type and user or group entities; inside a policy only action and name are used, to link or
	 * unlink an existing role.
	 */
	public static class RedactionRole {
		
		/**
		 * Set only by the JSON constructor. It decides which action set is parsed, whether an ADD
		 * needs a type, and how much toString prints.
		 */
		public boolean forPolicy;
		public ACTION action;
		public String name;
		public String newName;
		public String description;
		public RoleBasedRedactionRole.TYPE type;
		public List<Entity> entities;
		
		/**
		 * Parses the optional fields the same way as RedactionReason. Entities are read as Entity
		 * objects with ACCESSTYPE.ALLOW_DENY, so each entity can carry its own allow or deny
		 * permission.
		 */
		public RedactionRole (final boolean forPolicy, final JSONObject json) {
			this.forPolicy = forPolicy;
			this.action = json.has ( REDACTION_ROLE_ACTION ) ? ACTION.parse ( forPolicy ? ACTION.ADD_REMOVE_UPDATE : ACTION.ADD_DELETE_UPDATE, json.getString ( REDACTION_ROLE_ACTION ) ) : null;
			this.name = json.has ( REDACTION_ROLE_NAME ) ? json.getString ( REDACTION_ROLE_NAME ) : null;
			this.newName = json.has ( REDACTION_ROLE_NEWNAME ) ? json.getString ( REDACTION_ROLE_NEWNAME ) : null;
			this.description = json.has ( REDACTION_ROLE_DESCRIPTION ) ? json.getString ( REDACTION_ROLE_DESCRIPTION ) : null;
			this.type = json.has ( REDACTION_ROLE_TYPE ) ? RoleBasedRedactionRole.TYPE.parse ( json.getString ( REDACTION_ROLE_TYPE ) ) : null;
			this.entities = new ArrayList<> ();
			final JSONArray entityArr = json.has ( REDACTION_ROLE_ENTITIES ) ? json.getJSONArray ( REDACTION_ROLE_ENTITIES ) : null;
			// A missing entities array gives a length of 0, so entities is always a list and is
			// never null, even when the key is absent.
			int len = (entityArr!=null ? entityArr.length():0);
			for ( int i=0; i<len; ++i ) {
				this.entities.add ( new Entity ( ACCESSTYPE.ALLOW_DENY, entityArr.getJSONObject ( i ) ) );
			}
			// A top-level ADD must name a type, because handleRedactionRoles chooses between
			// createViewerRole and createEditorRole from it. Example: {"action":"add","name":"R"}
			// throws here when read at the top level, but is accepted inside a policy's editors
			// array.
			if ( (this.action == ACTION.ADD) && (this.type == null) && (!forPolicy) ) {
				throw new IllegalArgumentException ( "type must be specified for action" );
			}
		}
		
		public RedactionRole (final ACTION action, final String name, final String newName, final String description, final RoleBasedRedactionRole.TYPE type, final List<Entity> entities) {
			this.action = action;
			this.name = name;
			this.newName = newName;
			this.description = description;
			this.type = type;
			this.entities = entities;
		}
		
		/**
		 * Unlike the other toJSON methods, each optional field is checked before writing, so this
		 * works for policy role entries that have no type; the entities array is always written,
		 * possibly empty.
		 */
		public JSONObject toJSON () {
			final JSONObject result = new JSONObject ();
			final JSONArray entityArr = new JSONArray ();
			for ( Entity entity:this.entities ) {
				entityArr.put ( entity.toJSON () );
			}
			if ( this.action != null ) {
				result.put ( REDACTION_ROLE_ACTION, this.action.label );
			}
			if ( this.name != null ) {
				result.put ( REDACTION_ROLE_NAME, this.name );
			}
			if ( this.newName != null ) {
				result.put ( REDACTION_ROLE_NEWNAME, this.newName );
			}
			if ( this.description != null ) {
				result.put ( REDACTION_ROLE_DESCRIPTION, this.description );
			}
			if ( this.type != null ) {
				result.put ( REDACTION_ROLE_TYPE, this.type.label );
			}
			result.put ( REDACTION_ROLE_ENTITIES, entityArr );
			return result;
		}
		
		@Override
		public String toString () {
			// For policy entries only action and name are printed, since type, newName and
			// description are not used there; for top-level roles type.label is appended as well.
			return (this.action.labelUpper + " - name '" + this.name + "'" + (!this.forPolicy ? ((this.newName!=null ? (", newName '" + this.newName + "'") : "") + ", description '" + this.description + "', type '" + this.type.label + "'") : "") );
		}
		
	}
	
	/**
	 * One redaction policy request. Its nested reasons, editors and viewers lists name existing
	 * reasons and roles to link when the policy is created, or to add to or remove from it when it
	 * is updated.
	 */
	public static class RedactionPolicy {
		
		public ACTION action;
		public String name;
		public String newName;
		public String description;
		public List<RedactionReason> reasons;
		public List<RedactionRole> editors;
		public List<RedactionRole> viewers;
		
		/**
		 * The policy's own action uses ADD_DELETE_UPDATE, while every nested entry is built with
		 * forPolicy true, so nested actions are add, remove or update and a nested role ADD needs
		 * no type.
		 */
		public RedactionPolicy (final JSONObject json) {
			this.action = json.has ( REDACTION_POLICY_ACTION ) ? ACTION.parse ( ACTION.ADD_DELETE_UPDATE, json.getString ( REDACTION_POLICY_ACTION ) ) : null;
			this.name = json.has ( REDACTION_POLICY_NAME ) ? json.getString ( REDACTION_POLICY_NAME ) : null;
			this.newName = json.has ( REDACTION_POLICY_NEWNAME ) ? json.getString ( REDACTION_POLICY_NEWNAME ) : null;
			this.description = json.has ( REDACTION_POLICY_DESCRIPTION ) ? json.getString ( REDACTION_POLICY_DESCRIPTION ) : null;
			this.reasons = new ArrayList<> ();
			this.editors = new ArrayList<> ();
			this.viewers = new ArrayList<> ();
			// Each nested array is optional; a missing one leaves an empty list, which
			// handleRedactionPolicies treats as nothing to change for that part.
			final JSONArray reasonsArr = json.has ( REDACTION_POLICY_REASONS ) ? json.getJSONArray ( REDACTION_POLICY_REASONS ) : null;
			int len = (reasonsArr!=null ? reasonsArr.length():0);
			for ( int i=0; i<len; ++i ) {
				this.reasons.add ( new RedactionReason ( true, reasonsArr.getJSONObject ( i ) ) );
			}
			final JSONArray editorsArr = json.has ( REDACTION_POLICY_EDITORS ) ? json.getJSONArray ( REDACTION_POLICY_EDITORS ) : null;
			len = (editorsArr!=null ? editorsArr.length():0);
			for ( int i=0; i<len; ++i ) {
				this.editors.add ( new RedactionRole ( true, editorsArr.getJSONObject ( i ) ) );
			}
			final JSONArray viewersArr = json.has ( REDACTION_POLICY_VIEWERS ) ? json.getJSONArray ( REDACTION_POLICY_VIEWERS ) : null;
			len = (viewersArr!=null ? viewersArr.length():0);
			for ( int i=0; i<len; ++i ) {
				this.viewers.add ( new RedactionRole ( true, viewersArr.getJSONObject ( i ) ) );
			}
		}
		
		public RedactionPolicy (final ACTION action, final String name, final String newName, final String description, final List<RedactionReason> reasons, final List<RedactionRole> editors, final List<RedactionRole> viewers) {
			this.action = action;
			this.name = name;
			this.newName = newName;
			this.description = description;
			this.reasons = reasons;
			this.editors = editors;
			this.viewers = viewers;
		}
		
		/**
		 * Always writes all seven keys; the nested lists are written as arrays, even when empty,
		 * by delegating to the nested toJSON methods.
		 */
		public JSONObject toJSON () {
			final JSONObject result = new JSONObject ();
			final JSONArray reasonArr = new JSONArray ();
			for ( RedactionReason reason:this.reasons ) {
				reasonArr.put ( reason.toJSON () );
			}
			final JSONArray editorsArr = new JSONArray ();
			for ( RedactionRole editor:this.editors ) {
				editorsArr.put ( editor.toJSON () );
			}
			final JSONArray viewersArr = new JSONArray ();
			for ( RedactionRole viewer:this.viewers ) {
				viewersArr.put ( viewer.toJSON () );
			}
			result.put ( REDACTION_POLICY_ACTION, this.action.label );
			result.put ( REDACTION_POLICY_NAME, this.name );
			result.put ( REDACTION_POLICY_NEWNAME, this.newName );
			result.put ( REDACTION_POLICY_DESCRIPTION, this.description );
			result.put ( REDACTION_POLICY_REASONS, reasonArr );
			result.put ( REDACTION_POLICY_EDITORS, editorsArr );
			result.put ( REDACTION_POLICY_VIEWERS, viewersArr );
			return result;
		}
		
		@Override
		public String toString () {
			return (this.action.labelUpper + " - name '" + this.name + "'" + (this.newName!=null ? ("newName '" + this.newName + "'") : "") + ", description '" + this.description + "'\nReasons:\n" + this.reasons + "\nEditors:\n" + this.editors + "\nViewers:\n" + this.viewers);
		}
		
	}
	
    /* Static methods */

	public static ManageRedactionAction createFromJSON (final ILog debug, final int indent,
			final ILocalConfig localConfig, final IAction parent, final AutomationScriptValidationStats stats,
			final JSONObject config) {
		// Reads the settings that all actions share (handled by the base class) before any of this
		// action's own keys.
		final AbstractActionSubActionBase.CommonData commonData = getCommonData ( debug, parent, localConfig, config );

		// In validation-only mode the configuration is checked and reported through stats instead
		// of throwing. Either way the parsing below still runs, so a malformed entry (for example
		// a role ADD without type) can still throw.
		if ( localConfig.isOnlyValidation () ) {
			validateConfig (debug.isInfoLoggable ( CLASSNAME ) ? debug : null, indent, false,
					ManageRedactionAction.class.getSimpleName (), localConfig.isOnlyValidationWithInfo (), stats, parent,
					localConfig, config, null, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
			// isEnabled returns a Boolean that may be null; only an explicit true makes a missing
			// repository key a hard error, so a disabled action may leave it out.
			final Boolean isEnabled = isEnabled ( debug, parent, localConfig, config );
			if (isEnabled != null && isEnabled) {
				if (!config.has ( REPOSITORY )) {
					throw new IllegalArgumentException ( "Parameter '" + REPOSITORY + "' is missing" );
				}
			}
		}
		// Values are stored unresolved; repository and warning are resolved against the run's
		// context inside run.
		final String repository = config.has ( REPOSITORY ) ? config.getString ( REPOSITORY ) : null;
		final boolean inReverseOrder = config.has ( REVERSEORDER ) ? config.getBoolean ( REVERSEORDER ) : false;
		final String warning = config.has ( WARNING ) ? config.getString ( WARNING ) : null;
		
		final List<RedactionPermission> permissions = new ArrayList<> ();
		final List<RedactionReason> reasons = new ArrayList<> ();
		final List<RedactionRole> roles = new ArrayList<> ();
		final List<RedactionPolicy> policies = new ArrayList<> ();
		
		// Entries keep their array order, and the handlers process them in that order. Within one
		// list an entry can therefore depend on an earlier one, such as an update following the
		// add of the same reason.
		final JSONArray permissionsArr = config.has ( REDACTION_PERMISSIONS ) ? config.getJSONArray ( REDACTION_PERMISSIONS ) : null;
		int len = (permissionsArr!=null ? permissionsArr.length ():0);
		for ( int i=0; i<len; ++i ) {
			permissions.add ( new RedactionPermission ( permissionsArr.getJSONObject ( i ) ) );
		}
		final JSONArray reasonsArr = config.has ( REDACTION_REASONS ) ? config.getJSONArray ( REDACTION_REASONS ) : null;
		len = (reasonsArr!=null ? reasonsArr.length ():0);
		for ( int i=0; i<len; ++i ) {
			reasons.add ( new RedactionReason ( false, reasonsArr.getJSONObject ( i ) ) );
		}
		final JSONArray rolesArr = config.has ( REDACTION_ROLES ) ? config.getJSONArray ( REDACTION_ROLES ) : null;
		len = (rolesArr!=null ? rolesArr.length ():0);
		for ( int i=0; i<len; ++i ) {
			// RedactionRole is built with forPolicy false, so a role ADD without a type throws
			// IllegalArgumentException from here and no action is returned.
			roles.add ( new RedactionRole ( false, rolesArr.getJSONObject ( i ) ) );
		}
		final JSONArray policiesArr = config.has ( REDACTION_POLICIES ) ? config.getJSONArray ( REDACTION_POLICIES ) : null;
		len = (policiesArr!=null ? policiesArr.length ():0);
		for ( int i=0; i<len; ++i ) {
			policies.add ( new RedactionPolicy ( policiesArr.getJSONObject ( i ) ) );
		}
		
		return new ManageRedactionAction (commonData, repository, inReverseOrder, warning, permissions, reasons, roles, policies);
	}

	/* Constructors */

	public ManageRedactionAction (final AbstractActionSubActionBase.CommonData commonData, final String repository, final boolean inReverseOrder, final String warning, List<RedactionPermission> permissions, List<RedactionReason> reasons, List<RedactionRole> roles, List<RedactionPolicy> policies) {
		// The lists are stored by reference, so whoever passes them in should not change them
		// afterwards. Passing false to the base constructor fixes a base-class setting that this
		// class does not use further.
		super (commonData, false);
		this.repository = repository;
		this.inReverseOrder = inReverseOrder;
		this.warning = warning;
		this.permissions = permissions;
		this.reasons = reasons;
		this.roles = roles;
		this.policies = policies;
	}

	/* Instance methods - Implementation */

	@Override
	public String getIdentifier () {
		return IDENTIFIER;
	}

	@Override
	public boolean isDownloadResourceSubAction () {
		return false;
	}

	@Override
	public boolean isTestConnectionSubAction () {
		return false;
	}

	/**
	 * Produces the same keys createFromJSON reads, on top of the common keys from toJSONCommon.
	 * repository and reverseOrder are always written; warning only when set.
	 */
	@Override
	public JSONObject toJSON () {
		final JSONObject result = toJSONCommon ();
		result.put ( REPOSITORY, this.repository );
		result.put ( REVERSEORDER, this.inReverseOrder );
		if ( this.warning != null ) {
			result.put ( WARNING, this.warning );
		}
		
		final JSONArray permissionsArr = new JSONArray ();
		for ( RedactionPermission permission:this.permissions ) {
			permissionsArr.put ( permission.toJSON () );
		}
		result.put ( REDACTION_PERMISSIONS, permissionsArr );
		final JSONArray reasonsArr = new JSONArray ();
		for ( RedactionReason reason:this.reasons ) {
			reasonsArr.put ( reason.toJSON () );
		}
		result.put ( REDACTION_REASONS, reasonsArr );
		final JSONArray rolesArr = new JSONArray ();
		for ( RedactionRole role:this.roles ) {
			rolesArr.put ( role.toJSON () );
		}
		result.put ( REDACTION_ROLES, rolesArr );
		final JSONArray policiesArr = new JSONArray ();
		for ( RedactionPolicy policy:this.policies ) {
			policiesArr.put ( policy.toJSON () );
		}
		result.put ( REDACTION_POLICIES, policiesArr );
		
		return result;
	}

	/* Private instance properties */

	private String repository;
	/**
	 * false runs permissions, reasons, roles, policies; true runs them in the opposite order.
	 */
	private boolean inReverseOrder;
	/**
	 * Raw text, possibly holding references that resolve fills in at run time.
	 */
	private String warning;
	/**
	 * Parsed requests, one list per handler. An empty list makes that handler return SKIP without
	 * contacting the repository.
	 */
	private List<RedactionPermission> permissions;
	private List<RedactionReason> reasons;
	private List<RedactionRole> roles;
	private List<RedactionPolicy> policies;

	/* Instance methods - Helper */

	@Override
	public AutomationActionStatus run (final ILog debug, final int indent, final RetrievalConfig rConfig,
			final ILocalConfig localConfig, final Map<String, Object> globalContext,
			final Map<String, Object> internalContext) {
		// The fine-log check is done once and passed to every helper, so each message call does
		// not need to check the log level again.
		boolean isFineLoggable = debug.isFineLoggable ( CLASSNAME );
		final String indentStr = getIndent ( indent );
		// Start time given to printCompleteSubAction in the finally block, which reports how long
		// the run took.
		long start = System.currentTimeMillis ();
		// A non-null result means the sub-action is disabled for this run and is returned before
		// any login happens; in that case no start or completion message is printed.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction (debug, isFineLoggable,
				getClass (), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}

		printStartSubAction (debug, isFineLoggable, getClass (), indentStr, localConfig, globalContext,
				internalContext);

		// Endpoint used for the admin login below; all later calls go through the resulting login
		// object.
		final String icnRESTEndpointUrl = localConfig.getICNRESTEndpointUrl ();
		// The finally block makes sure printCompleteSubAction runs on every exit, including each
		// early failure return and any exception.
		try {
			// A warning that is blank before or after resolving prints nothing, so config
			// references that resolve to an empty value stay silent.
			if ( (this.warning != null) && (this.warning.trim ().length () > 0) ) {
				final String resolvedWarning = resolve (debug, localConfig, globalContext, internalContext, true, this.warning);
				if ( (resolvedWarning != null)  && (resolvedWarning.trim ().length () > 0) ) {
					SysOut.println (indentStr + "WARNING - " + resolvedWarning);
				}
			}
			// The configured repository value is resolved here; the result is the id searched for
			// in the connection list and shown in log messages.
			final String resolvedRepoId = resolve (debug, localConfig, globalContext, internalContext, true, this.repository);
			
			// Every repository call below goes through this login, so a failed login ends the run
			// before anything else is fetched.
			final ICNLogin icnLogin = ICNManagerUtil.loginCP4BAAdminToICNAdminDesktop ( debug, rConfig, icnRESTEndpointUrl );
			if ( icnLogin.isFailure () ) {
				printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failure - Unable to login to ICN");
				// Every failure return built in this class picks its status the same way:
				// FAILUREANDSKIPREMAINING when the inherited isSkipSubactionsOnFailure flag is
				// set, otherwise FAILURE.
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			final Connections conConfigs = ICNManagerUtil.getConnections ( icnLogin );
			if ( !conConfigs.isSucess () ) {
				printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failure to manage role-based redactions - Error: " + conConfigs.getErrorMessage ());
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			// A null result means no configured connection has the resolved id; that is treated as
			// a failure, not a skip.
			final Connection conConfig = conConfigs.getRepositoryConfigById ( resolvedRepoId );
			if ( conConfig == null) {
				printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failure to manage role-based redactions - Repository '" + resolvedRepoId + "' not found");
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			// The repository must be logged on to before its connection details, directories,
			// roles or policies are read.
			final P8LoginResult p8LogonResult = ICNManagerP8Util.logonToP8Repository ( icnLogin, conConfig );
			if ( !p8LogonResult.isSucess () ) {
				printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failure to manage role-based redactions - Could not logon to repository '" + resolvedRepoId + "' " + p8LogonResult.getErrorMessage ());
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			// These details are shared by the permissions, roles and policies handlers, so each
			// saves on top of the changes of the ones before it.
			final P8ConnectionConfigurationDetails conDetails = ICNManagerP8Util.getP8ConnectionConfigurationDetails (icnLogin, conConfig);
			if ( !conDetails.isSucess () ) {
				printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failure to manage role-based redactions - Error: " + conDetails.getErrorMessage ());
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// Redaction must already be enabled on the repository; this action fails on a
			// repository without it.
			if ( !conDetails.isRedactionEnabled () ) {
				printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failure to manage role-based redactions - Repository '" + conConfig.getName () + "' is not enabled for role-based redactions");
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// Directories are loaded once here and passed to every lookupUserOrGroup call in the
			// permissions and roles handlers, so each user or group search can use them.
			final P8DirectoriesResult directories = ICNManagerP8Util.getP8Directories (icnLogin, conConfig);
			if ( !directories.isSucess () ) {
				printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failure to manage redaction permissions - Error: " + directories.getErrorMessage ());
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			// Stays true only while every handler returns SKIP. Example: permissions SKIP, reasons
			// SUCCESS, roles and policies SKIP gives SUCCESS; all four SKIP gives SKIP.
			boolean allSkipped = true;
			// The forward order builds dependencies first, because a policy can only link reasons
			// and roles that already exist. The reverse order removes policies before the roles
			// and reasons they reference. handleRedactionPolicies fetches roles and reasons
			// itself, so it sees whatever the earlier handlers saved.
			if ( !inReverseOrder ) {
				// Redaction permissions
				AutomationActionStatus permissionResult = handleRedactionPermissions ( debug, isFineLoggable, indentStr, resolvedRepoId, icnLogin, conConfig, conDetails, directories);
				// A FAILURE or FAILUREANDSKIPREMAINING result ends the run at once, so later sections
				// are not attempted after an earlier one failed.
				if ( permissionResult == AutomationActionStatus.FAILURE || permissionResult == AutomationActionStatus.FAILUREANDSKIPREMAINING ) {
					return permissionResult;
				}
				else if ( permissionResult != AutomationActionStatus.SKIP ) {
					allSkipped = false;
				}

				// Redaction reasons
				AutomationActionStatus reasonsResult = handleRedactionReasons ( debug, isFineLoggable, indentStr, icnLogin);
				if ( reasonsResult == AutomationActionStatus.FAILURE || reasonsResult == AutomationActionStatus.FAILUREANDSKIPREMAINING ) {
					return reasonsResult;
				}
				else if ( reasonsResult != AutomationActionStatus.SKIP ) {
					allSkipped = false;
				}
				
				// Redaction Roles
				AutomationActionStatus rolesResult = handleRedactionRoles ( debug, isFineLoggable, indentStr, localConfig, globalContext, internalContext, icnLogin, conConfig, conDetails, directories);
				if ( rolesResult == AutomationActionStatus.FAILURE || rolesResult == AutomationActionStatus.FAILUREANDSKIPREMAINING ) {
					return rolesResult;
				}
				else if ( rolesResult != AutomationActionStatus.SKIP ) {
					allSkipped = false;
				}
				
				// Redaction Policies
				AutomationActionStatus policiesResult = handleRedactionPolicies ( debug, isFineLoggable, indentStr, icnLogin, conConfig, conDetails, directories);
				if ( policiesResult == AutomationActionStatus.FAILURE || policiesResult == AutomationActionStatus.FAILUREANDSKIPREMAINING ) {
					return policiesResult;
				}
				else if ( policiesResult != AutomationActionStatus.SKIP ) {
					allSkipped = false;
				}
			}
			else {
				// Redaction Policies
				AutomationActionStatus policiesResult = handleRedactionPolicies ( debug, isFineLoggable, indentStr, icnLogin, conConfig, conDetails, directories);
				if ( policiesResult == AutomationActionStatus.FAILURE || policiesResult == AutomationActionStatus.FAILUREANDSKIPREMAINING ) {
					return policiesResult;
				}
				else if ( policiesResult != AutomationActionStatus.SKIP ) {
					allSkipped = false;
				}
				
				// Redaction Roles
				AutomationActionStatus rolesResult = handleRedactionRoles ( debug, isFineLoggable, indentStr, localConfig, globalContext, internalContext, icnLogin, conConfig, conDetails, directories);
				if ( rolesResult == AutomationActionStatus.FAILURE || rolesResult == AutomationActionStatus.FAILUREANDSKIPREMAINING ) {
					return rolesResult;
				}
				else if ( rolesResult != AutomationActionStatus.SKIP ) {
					allSkipped = false;
				}
				
				// Redaction reasons
				AutomationActionStatus reasonsResult = handleRedactionReasons ( debug, isFineLoggable, indentStr, icnLogin);
				if ( reasonsResult == AutomationActionStatus.FAILURE || reasonsResult == AutomationActionStatus.FAILUREANDSKIPREMAINING ) {
					return reasonsResult;
				}
				else if ( reasonsResult != AutomationActionStatus.SKIP ) {
					allSkipped = false;
				}

				// Redaction permissions
				AutomationActionStatus permissionResult = handleRedactionPermissions ( debug, isFineLoggable, indentStr, resolvedRepoId, icnLogin, conConfig, conDetails, directories);
				if ( permissionResult == AutomationActionStatus.FAILURE || permissionResult == AutomationActionStatus.FAILUREANDSKIPREMAINING ) {
					return permissionResult;
				}
				else if ( permissionResult != AutomationActionStatus.SKIP ) {
					allSkipped = false;
				}
			}
			// SKIP is returned only when all four handlers skipped, so a caller can tell that no
			// change was made to the repository.
			if ( allSkipped ) {
				return AutomationActionStatus.SKIP;
			}
			else {
				return AutomationActionStatus.SUCCESS;
			}
		}
		finally {
			// Runs after any return value above has been decided, so the completion message
			// appears even for failures.
			printCompleteSubAction (debug, isFineLoggable, getClass (), indentStr, start, localConfig, globalContext,
					internalContext);
		}
	}

	/**
	 * Edits the repository-wide lists of redaction editors and policy editors kept in the shared
	 * connection details, then saves those details once after the loop. A failed user or group
	 * lookup ends the method at once, before anything is saved.
	 */
	private AutomationActionStatus handleRedactionPermissions (final ILog debug, final boolean isFineLoggable, final String indentStr, final String resolvedRepoId, final ICNLogin desktop, final Connection conConfig, final P8ConnectionConfigurationDetails conDetails, final P8DirectoriesResult directories) {
		// Returns before any logging or saving, so an empty list leaves the details untouched.
		if ( this.permissions.isEmpty () ) {
			return AutomationActionStatus.SKIP;
		}
		try {
			printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPermissions",
					"Starting to handle role-based redaction permissions for repository '" + resolvedRepoId + "'");
			
			boolean allSkipped = true;
			for ( RedactionPermission permission:this.permissions ) {
				// Removal looks the entry up by the configured entityName, without a directory
				// search, so a name that is not listed is skipped instead of failing.
				if ( permission.action == ACTION.REMOVE )  {
					if ( permission.redactionArtifactType == RoleBasedRedactionAssignee.REDACTION.POLICY ) {
						if ( !conDetails.hasRedactionPolicyEditor ( permission.entityName) ) {
							printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPermissions",
									"Skipping removal of " + permission.entityType.label + " entity '" + permission.entityName + "' - Entity not listed as policy editor");
							continue;
						}
						conDetails.removeRedactionPolicyEditor ( permission.entityName );
						allSkipped = false;
						printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPermissions",
								"Removed " + permission.entityType.label + " entity '" + permission.entityName + "' as policy editor");
					}
					else {
						if ( !conDetails.hasRedactionEditor ( permission.entityName) ) {
							printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPermissions",
									"Skipping removal of " + permission.entityType.label + " entity '" + permission.entityName + "' - Entity not listed as redaction editor");
							continue;
						}
						conDetails.removeRedactionEditor ( permission.entityName );
						allSkipped = false;
						printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPermissions",
								"Removed " + permission.entityType.label + " entity '" + permission.entityName + "' as redaction editor");
					}
				}
				else if ( permission.action == ACTION.ADD ) {
					// Adding needs the directory entry for the user or group, so an entity that
					// cannot be found fails the whole sub-action rather than being skipped.
					final P8UserGroupSearchResult.P8UserGroup userOrGroup = lookupUserOrGroup ( debug, CLASSNAME, isFineLoggable, indentStr, "permissions", desktop, conConfig, directories, permission.entityType, permission.entityName );
					if ( userOrGroup == null ) {
						return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					
					// New permission entries are always allow entries built from the found user or
					// group; this list has no per-entity permission choice.
					final RoleBasedRedactionAssignee assignee = RoleBasedRedactionAssignee.getAllowAssignee ( userOrGroup );
					if ( permission.redactionArtifactType == RoleBasedRedactionAssignee.REDACTION.POLICY ) {
						// The duplicate check uses the directory short name, so a second add of
						// the same user or group, even with a differently written entityName, is
						// skipped.
						if ( conDetails.hasRedactionPolicyEditor (userOrGroup.shortName) ) {
							printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPermissions",
									"Skipping to add redaction permissions - Entry for " + permission.entityType.label + " '" + permission.entityName + "' already exists");
							continue;
						}
						conDetails.addRedactionPolicyEditor ( assignee );
						allSkipped = false;
						printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPermissions",
								"Added entry for " + permission.entityType.label + " '" + permission.entityName + "' as policy editor");
					}
					else if ( permission.redactionArtifactType == RoleBasedRedactionAssignee.REDACTION.REDACTION ) {
						// Entries whose type is neither POLICY nor REDACTION are left untouched
						// and do not clear allSkipped.
						if ( conDetails.hasRedactionEditor (userOrGroup.shortName) ) {
							printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPermissions",
									"Skipping to add redaction permissions - Entry for " + permission.entityType.label + " '" + permission.entityName + "' already exists");
							continue;
						}
						conDetails.addRedactionRoleEditor ( assignee );
						allSkipped = false;
						printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPermissions",
								"Added entry for " + permission.entityType.label + " '" + permission.entityName + "' as redaction editor");
					}
				}
			}
			
			// Whether to save is decided by the flag on the shared details, not by allSkipped, so
			// the details are saved whenever they report a change, whatever this loop did.
			if ( conDetails.hasRedactionBeenEnabledOrPermissionsChanged () ) {
				final P8UpdateRedactionPermissionsResult updateRedactionResult = ICNManagerP8Util.updateRedactionPermissions ( desktop, conDetails );
				if ( !updateRedactionResult.isSucess () ) {
					printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPermissions",
							"Failure to manage redaction permissions - Error: " + updateRedactionResult.getErrorMessage ());
					return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPermissions",
						"Succesfully updated redaction permissions");
			}
			
			// SKIP here means no entry changed the in-memory details in this loop.
			if ( allSkipped ) {
				return AutomationActionStatus.SKIP;
			}
			else {
				return AutomationActionStatus.SUCCESS;
			}
		}
		finally {
			// Logged on every exit, including the early failure returns inside the loop.
			printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPermissions",
					"Completed handling of role-based redaction permissions for repository '" + resolvedRepoId + "'");
		}
	}
	
	/**
	 * Creates, deletes, renames or re-describes redaction reasons. Each change is saved one at a
	 * time as its entry is processed, so a failure halfway leaves the earlier changes saved.
	 */
	private AutomationActionStatus handleRedactionReasons (final ILog debug, final boolean isFineLoggable, final String indentStr, final ICNLogin desktop) {
		if ( this.reasons.isEmpty () ) {
			return AutomationActionStatus.SKIP;
		}
		try {
			printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionReasons",
					"Starting to handle role-based redaction reasons");
			// The current reasons are fetched once; every entry below is checked against this one
			// snapshot.
			final RoleBasedRedactionReasons redactionReasons = ICNManagerP8Util.getRoleBasedRedactionsReasons ( desktop );
			if ( !redactionReasons.isSucess () ) {
				printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionReasons",
						"Failure to manage redaction reasons - Error: " +  redactionReasons.getErrorMessage ());
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			boolean allSkipped = true;
			for ( RedactionReason reason:this.reasons ) {
				// Looked up before the action is checked, because delete, add and update all
				// branch on whether the reason exists.
				final RoleBasedRedactionReason existingReason = redactionReasons.getReasonByName (reason.name);
				// DELETE
				if ( reason.action == ACTION.DELETE ) {
					if ( existingReason == null ) {
						printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionReasons",
								"Skipping deletion of redaction reason '" + reason.name + "' - Redaction reason does not exist");
					}
					else {
						final P8ManageRedactionReasonResult deletionResult = ICNManagerP8Util.deleteRoleBasedRedactionsReason (desktop, existingReason);
						if ( !deletionResult.isSucess () ) {
							printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionReasons",
									"Failure to delete redaction reason '" + reason.name + "' - Error: " +  deletionResult.getErrorMessage ());
							return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						}
						else {
							printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionReasons",
									"Successfully deleted redaction reason '" + reason.name + "'");
							allSkipped = false;
						}
					}
				}
				// ADD
				else if ( reason.action == ACTION.ADD ) {
					// Adding a reason that already exists is a skip even if its description
					// differs; changing the description needs an UPDATE entry.
					if ( existingReason != null ) {
						printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionReasons",
								"Skipping creation of redaction reason '" + reason.name + "' - Redaction reason already exists");
					}
					else {
						final RoleBasedRedactionReason newReason = new RoleBasedRedactionReason ( reason.name, reason.description );
						final P8ManageRedactionReasonResult saveNewResult = ICNManagerP8Util.saveRoleBasedRedactionsReason (desktop, newReason);
						if ( !saveNewResult.isSucess () ) {
							printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionReasons",
									"Failure to create redaction reason '" + reason.name + "' - Error: " +  saveNewResult.getErrorMessage ());
							return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						}
						else {
							printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionReasons",
									"Successfully created redaction reason '" + reason.name + "'");
							allSkipped = false;
						}
					}
				}
				// UPDATE
				if ( reason.action == ACTION.UPDATE ) {
					if ( existingReason == null ) {
						printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionReasons",
								"Failure to update redaction reason '" + reason.name + "' - Redaction reason does not exist");
						return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					else {
						// Handle name change
						if ( reason.newName != null && !reason.newName.equals ( reason.name ) ) {
							// Renaming onto a name that is already used fails. Example: name "A",
							// newName "B", with "B" already existing, returns a failure before "A"
							// is changed. newName equal to name is ignored by the check above.
							final RoleBasedRedactionReason existingNewNameReason = redactionReasons.getReasonByName (reason.newName);
							if ( existingNewNameReason != null ) {
								printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionReasons",
										"Failure to update redaction reason '" + reason.name + "' - A reason with the new name '" + reason.newName + "' already exists");
								return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
							}
							existingReason.setName ( reason.newName );
						}
						// Handle description change
						if ( reason.description != null ) {
							// A null description leaves the existing one as it is, so an update
							// can change only the name.
							existingReason.setDescription ( reason.description );
						}
						// The save is sent only if the setters left the reason marked as modified;
						// otherwise the entry is logged as already correct and does not clear
						// allSkipped.
						if ( existingReason.isModified () ) {
							final P8ManageRedactionReasonResult saveNewResult = ICNManagerP8Util.saveRoleBasedRedactionsReason (desktop, existingReason);
							if ( !saveNewResult.isSucess () ) {
								printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionReasons",
										"Failure to update redaction reason '" + reason.name + "' - Error: " +  saveNewResult.getErrorMessage ());
								return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
							}
							else {
								printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionReasons",
										"Successfully updated redaction reason '" + reason.name + "'" + (reason.newName!=null ? (" - New name '" + reason.newName + "'") : ""));
								allSkipped = false;
							}
						}
						else {
							printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionReasons",
									"Skipping update of redaction reason '" + reason.name + "' - Name and description are already correct");
						}
					}
				}
			}
			if ( allSkipped ) {
				return AutomationActionStatus.SKIP;
			}
			else {
				return AutomationActionStatus.SUCCESS;
			}
		}
		finally {
			printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionReasons",
					"Completed handling role-based redaction reasons");
		}
	}
	
	/**
	 * Creates, updates or deletes redaction roles. Editor roles can add users or groups to the
	 * repository-wide permissions in the shared details, and those details are saved before the
	 * role itself. Each role is saved on its own, so earlier roles stay saved when a later entry
	 * fails.
	 */
	private AutomationActionStatus handleRedactionRoles (final ILog debug, final boolean isFineLoggable, final String indentStr, final ILocalConfig localConfig, final Map<String, Object> globalContext, final Map<String, Object> internalContext, final ICNLogin desktop, final Connection conConfig, final P8ConnectionConfigurationDetails conDetails, final P8DirectoriesResult directories) {
		if ( this.roles.isEmpty () ) {
			return AutomationActionStatus.SKIP;
		}
		try {
			printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
					"Starting to handle role-based redaction roles");
			// The fetch takes the shared details, so roles are read in the context of the
			// permissions state that the permissions handler may already have changed.
			final RoleBasedRedactionRoles roles = ICNManagerP8Util.getRoleBasedRedactionsRoles ( desktop, conConfig, conDetails );
			if ( !roles.isSucess () ) {
				printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
						"Failure to manage redaction roles - Error: " +  roles.getErrorMessage ());
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			boolean allSkipped = true;
			for ( RedactionRole role:this.roles ) {
				// Only the role name is resolved against the config. The existing-role lookup, the
				// created role's name and the key passed to updateUpdatedRole all use the resolved
				// value.
				final String roleName = resolve ( debug, localConfig, role.name );
				RoleBasedRedactionRole newOrExistingRole = roles.getRoleByName ( roleName ) ;
				// ADD
				if ( role.action == ACTION.ADD ) {
					// Creation is skipped when any role with the resolved name exists, whatever
					// its type or members.
					if ( newOrExistingRole != null ) {
						printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
								"Skipping creation of " + role.type.label + " redaction role '" + roleName + "' - Role with same name already exists");
						continue;
					}
					printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
							"Starting to create new " + role.type.label + " redaction role '" + roleName + "'");
					// Collects the assignees for the new role; the loop stops the whole sub-action
					// at the first entity it cannot find.
					final List<RoleBasedRedactionAssignee> entities = new ArrayList<> ();
					for ( Entity entity:role.entities ) {
						final String entityName = resolve ( debug, localConfig, globalContext, internalContext, true, entity.name );
						// Deleting entities is not possible
						if ( entity.action == ACTION.DELETE ) {
							printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
									"Skipping " + entity.entityType.label + " '" + entityName + "' - Removing it for a new role is not possible");
							continue;
						}
						printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
								"Looking for '" + entity.entityType + "' with name '" + entityName + "'");
						// Entity names here are resolved against the full run context before the
						// directory lookup.
						final P8UserGroupSearchResult.P8UserGroup userOrGroup = lookupUserOrGroup ( debug, CLASSNAME, isFineLoggable, indentStr, "permissions", desktop, conConfig, directories, entity.entityType, entityName );
						if ( userOrGroup == null ) {
							return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						}
						// Unlike the update path below, this keeps the entity's own permission
						// from the config, so a new role can hold deny entries.
						entities.add ( new RoleBasedRedactionAssignee (entity.permission, userOrGroup) );
						printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
								"Added " + entity.entityType.label + " '" + entityName + "'");
					}
					// Viewer roles are built from name, description and assignees alone; every
					// other type goes through createEditorRole, which also takes the shared
					// details.
					if ( role.type == RoleBasedRedactionRole.TYPE.VIEWER ) {
						newOrExistingRole = RoleBasedRedactionRole.createViewerRole ( roleName, role.description, entities);
					}
					else {
						// Create redaction role editor
						newOrExistingRole = RoleBasedRedactionRole.createEditorRole ( conDetails, roleName, role.description, entities );
						
						// Check for updated assignee permissions
						if ( newOrExistingRole.hasNewAssignees () ) {
							// Save them
							final P8UpdateRedactionPermissionsResult updateResult = ICNManagerP8Util.updateRedactionPermissions ( desktop, conDetails );
							// When the editor role brought new assignees, the repository-wide
							// permissions are saved first; a failure here returns before the role
							// is saved.
							if ( !updateResult.isSucess () ) {
								printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
										"Failure to update redaction role editors for repository '" + conConfig.getName () + "' - Error: " +  updateResult.getErrorMessage ());
								return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
							}
							else {
								printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
										"Successfully updated redaction role editors for repository '" + conConfig.getName () + "'");
								// Clears the flag so the same assignees are not sent again in a
								// later permission update.
								newOrExistingRole.resetHasNewAssignees ();
							}
						}
					}
					// The save returns a role list with its own success flag; only a successful
					// save counts as a change.
					final RoleBasedRedactionRoles addedRole = ICNManagerP8Util.saveRoleBasedRedactionsRole ( desktop, conConfig, conDetails, newOrExistingRole);
					if ( !addedRole.isSucess () ) {
						printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
								"Failure to create " + role.type.label + " redaction role '" + role.name + "' - Error: " +  addedRole.getErrorMessage ());
						return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					else {
						printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
								"Successfully created " + role.type.label + " redaction role '" + role.name + "' in repository '" + conConfig.getName () + "'");
						// Passes the saved role back to the list fetched at the start, which the
						// later entries of this loop look up.
						roles.addAddedRole ( newOrExistingRole );
						allSkipped = false;
					}
				}
				// UPDATE
				else if ( role.action == ACTION.UPDATE ) {
					// Updating a missing role is a failure, while deleting a missing role below is
					// only skipped.
					if ( newOrExistingRole == null ) {
						printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
								"Failure to update" + (role.type!=null ? (" " + role.type.label) : "") + " redaction role '" + role.name + "' - Role does not exist");
						return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					else {
						printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
								"Starting to update " + newOrExistingRole.getType ().label + " redaction role " + role.name + "'");
						// Update name, if present
						if ( role.newName != null ) {
							// The new name is applied without checking whether another role
							// already has it.
							newOrExistingRole.setName ( role.newName );
							printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
									"Updated name to '" + role.newName + "'");
						}
						// Update description, if present
						if ( role.description != null ) {
							printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
									"Updated description to '" + role.description + "'");
							newOrExistingRole.setDescription ( role.description );
						}
						// Add/Remove entities
						if ( (role.entities != null) && (!role.entities.isEmpty ()) ) {
							// Entities with actions other than REMOVE or ADD are left alone.
							for ( Entity entity:role.entities ) {
								// Remove
								if ( entity.action == ACTION.REMOVE ) {
									// Removal matches on the display name given in the config,
									// with no directory lookup.
									if ( newOrExistingRole.hasAssigneeByDisplayName (entity.name) ) {
										newOrExistingRole.removeAssigneeByDisplayName (entity.name);
										allSkipped = false;
										printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
												"Removed " + entity.entityType.label + " '" + entity.name + "' from permissions list of redaction role");
									}
									else {
										printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
												"Skipping removal of " + entity.entityType.label + " '" + entity.name + "' from editors of redaction role - Entity is not listed as having permissions");
									}
								}
								// Add
								else if ( entity.action == ACTION.ADD ) {
									// Here the raw entity name goes to the lookup, without the
									// resolve step used when a role is created.
									final P8UserGroupSearchResult.P8UserGroup userOrGroup = lookupUserOrGroup ( debug, CLASSNAME, isFineLoggable, indentStr, "permissions", desktop, conConfig, directories, entity.entityType, entity.name );
									if ( userOrGroup == null ) {
										return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
									}
									// Assignees added during an update are always allow entries,
									// whatever permission the entity carried in the config.
									RoleBasedRedactionAssignee assignee = RoleBasedRedactionAssignee.getAllowAssignee(userOrGroup);
									// The duplicate check uses the distinguished name from the
									// directory, so an entity that is already assigned is skipped
									// even if the config spells its name differently.
									if ( newOrExistingRole.hasAssigneeByName (userOrGroup.distinguishedName) ) {
										printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
												"Skipping to add " + entity.entityType.label + " '" + entity.name + "' - Entity already has permissions");
										continue;
									}
									newOrExistingRole.addAssignee ( assignee );
									allSkipped = false;
									printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
											"Added " + entity.entityType.label + " '" + entity.name + "' to permissions list of redaction role");
								}
							}
						}
						// Check for updated assignee permissions
						if ( newOrExistingRole.hasNewAssignees () ) {
							// Save them
							final P8UpdateRedactionPermissionsResult updateResult = ICNManagerP8Util.updateRedactionPermissions ( desktop, conDetails );
							// As in the add path, repository-wide permissions for newly added
							// assignees are saved before the role.
							if ( !updateResult.isSucess () ) {
								printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
										"Failure to manage redaction roles - Repository-level redaction role editors could not be updated - Error: " +  updateResult.getErrorMessage ());
								return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
							}
							else {
								printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
										"Successfully updated repository-level redaction role editors for repository '" + conConfig.getName () + "'");
								newOrExistingRole.resetHasNewAssignees ();
							}
						}
						
						// Every update that reaches this point saves the role, even if no name,
						// description or entity changed, and a successful save clears allSkipped.
						final RoleBasedRedactionRoles updatedRole = ICNManagerP8Util.saveRoleBasedRedactionsRole ( desktop, conConfig, conDetails, newOrExistingRole);
						if ( !updatedRole.isSucess () ) {
							printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
									"Failure to update " + newOrExistingRole.getType ().label + " redaction role - Error: " +  updatedRole.getErrorMessage ());
							return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						}
						else {
							printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
									"Successfully updated " + newOrExistingRole.getType ().label + " redaction role '" + role.name + "' for repository '" + conConfig.getName () + "'");
							// Keyed by the resolved old name, so the fetched list replaces the
							// entry the role had before any rename.
							roles.updateUpdatedRole ( roleName, newOrExistingRole );
							allSkipped = false;
						}
					}
				}
				// DELETE
				if ( role.action == ACTION.DELETE ) {
					// Deleting a role that is not there is skipped, so running the same teardown
					// twice is harmless.
					if ( newOrExistingRole == null ) {
						printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
								"Skipping deletion of" + (role.type!=null ? (" " + role.type.label) : "") + " redaction role '" + role.name + "' - Role does not exist");
						continue;
					}
					// A type given with a delete acts as a guard. Example: type VIEWER on a role
					// that is an EDITOR fails instead of deleting it; with no type, any role of
					// that name is deleted.
					if ( (role.type != null) && (newOrExistingRole.getType () != role.type) ) {
						printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
								"Failure to delete " + role.type.label + " redaction roles - Redaction role '" + role.name + "' is of type '" + newOrExistingRole.getType ().label + "'");
						return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					// Roles are deleted by the object found in the fetched list, not by name.
					final DeleteRoleBasedRedactionRoleResult deletionResult = ICNManagerP8Util.deleteRoleBasedRedactionsRole (desktop, conConfig ,newOrExistingRole);
					if ( !deletionResult.isSucess () ) {
						printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
								"Failure to delete " + newOrExistingRole.getType ().label + " redaction role '" + newOrExistingRole.getName () + "' - Error: " +  deletionResult.getErrorMessage ());
						return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					else {
						printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
								"Successfully deleted " + newOrExistingRole.getType ().label + " redaction role '" + newOrExistingRole.getName () + "'");
						// Removes the role from the fetched list so that later entries no longer
						// find it.
						roles.removeDeletedRole ( newOrExistingRole );
						allSkipped = false;
					}
				}
			}
			if ( allSkipped ) {
				return AutomationActionStatus.SKIP;
			}
			else {
				return AutomationActionStatus.SUCCESS;
			}
		}
		finally {
			printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionRoles",
					"Completed handling role-based redaction roles");
		}
	}
	
	/**
	 * Creates, updates or deletes redaction policies, linking them only to reasons and roles that
	 * already exist in the repository and whose type matches the slot. Each policy is saved on its
	 * own.
	 */
	private AutomationActionStatus handleRedactionPolicies (final ILog debug, final boolean isFineLoggable, final String indentStr, final ICNLogin desktop, final Connection conConfig, final P8ConnectionConfigurationDetails conDetails,final P8DirectoriesResult directories) {
		if ( this.policies.isEmpty () ) {
			return AutomationActionStatus.SKIP;
		}
		try {
			printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
					"Starting to handle role-based redaction policies");
			// The current policies, reasons and roles are each fetched once; they are read after
			// any earlier handler in this run has saved its changes.
			final RoleBasedRedactionPolicies policies = ICNManagerP8Util.getRoleBasedRedactionsPolicies ( desktop, conConfig );
			if ( !policies.isSucess () ) {
				printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
						"Failure to manage redaction policies - Error: " +  policies.getErrorMessage ());
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			final RoleBasedRedactionReasons redactionReasons = ICNManagerP8Util.getRoleBasedRedactionsReasons ( desktop );
			if ( !redactionReasons.isSucess () ) {
				printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
						"Failure to manage policies - Reasons could not be loaded - Error: " +  redactionReasons.getErrorMessage ());
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			// The shared details are passed again, as in handleRedactionRoles, so roles are read
			// against the current permissions state.
			final RoleBasedRedactionRoles redactionRoles = ICNManagerP8Util.getRoleBasedRedactionsRoles ( desktop, conConfig, conDetails );
			if ( !redactionRoles.isSucess () ) {
				printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
						"Failure to manage policies - Roles could not be loaded - Error: " +  redactionRoles.getErrorMessage ());
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			boolean allSkipped = true;
			for ( RedactionPolicy policy:this.policies ) {
				// Policy names are used as configured, without resolving.
				final RoleBasedRedactionPolicy newOrExistingPolicy = policies.getPolicyByName ( policy.name );
				// ADD
				if ( policy.action == ACTION.ADD ) {
					// A new policy is only built when no policy with that name exists; otherwise
					// the add is skipped below.
					if ( newOrExistingPolicy == null ) {
						printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
								"Starting to create redaction policy '" + policy.name + "'");
						// Reasons
						final List<RoleBasedRedactionReason> reasonsForPolicy = new ArrayList<> ();
						// Reason entries with actions other than DELETE or ADD contribute nothing
						// to a new policy.
						for ( RedactionReason reason:policy.reasons ) {
							// DELETE is not possible
							if ( reason.action == ACTION.DELETE ) {
								printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
										"Skipping '" + reason.name + "' - Removing reason for a new policy is not possible");
								continue;
							}
							else if ( reason.action == ACTION.ADD ) {
								// The reason must already exist, so a policy that needs a new
								// reason relies on the reasons handler running first in forward
								// order.
								final RoleBasedRedactionReason redactionResaon = redactionReasons.getReasonByName ( reason.name );
								if ( redactionResaon == null ) {
									printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
											"Failure to create redaction policy '" + policy.name + "' - Cannot add reason '" + reason.name + "' as reason does not exist");
									return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
								}
								reasonsForPolicy.add ( redactionResaon );
								printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
										"Added redaction reason '" + reason.name + "'");
							}
						}
						
						// Editors
						final List<RoleBasedRedactionRole> editorsForPolicy = new ArrayList<> ();
						// Each named editor role must exist and be of EDITOR type; the first one
						// that is missing or of the wrong type fails the sub-action before the
						// policy is saved.
						for ( RedactionRole role:policy.editors ) {
							// DELETE is not possible
							if ( role.action == ACTION.DELETE ) {
								printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
										"Skipping '" + role.name + "' - Removing role for a new policy is not possible");
								continue;
							}
							else if ( role.action == ACTION.ADD ) {
								final RoleBasedRedactionRole existingRole = redactionRoles.getRoleByName ( role.name );
								if ( existingRole == null ) {
									printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
											"Failure to create redaction policy '" + policy.name + "' - Role '" + role.name + "' not found");
									return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
								}
								// Example: adding a viewer-type role under editors fails here
								// rather than being quietly moved to the viewers list.
								if ( existingRole.getType () != RoleBasedRedactionRole.TYPE.EDITOR ) {
									printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
											"Failure to create redaction policy '" + policy.name + "' - Role '" + role.name + "' is a VIEWER role and cannot be added as EDITOR role");
									return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
								}
								editorsForPolicy.add ( existingRole );
								allSkipped = false;
								printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
										"Added editor redaction role '" + role.name + "'");
							}
						}

						// Viewers
						final List<RoleBasedRedactionRole> viewersForPolicy = new ArrayList<> ();
						// The same checks as for editors, but the required type is VIEWER.
						for ( RedactionRole role:policy.viewers ) {
							// DELETE - Removing a role for a new policy is not possible
							if ( role.action == ACTION.DELETE ) {
								printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
										"Skipping '" + role.name + "' - Removing role for a new policy is not possible");
								continue;
							}
							else if ( role.action == ACTION.ADD ) {
								final RoleBasedRedactionRole existingRole = redactionRoles.getRoleByName ( role.name );
								if ( existingRole == null ) {
									printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
											"Failure to create redaction policy '" + policy.name + "' - Role '" + role.name + "' not found");
									return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
								}
								if ( existingRole.getType () != RoleBasedRedactionRole.TYPE.VIEWER ) {
									printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
											"Failure to create redaction policy '" + policy.name + "' - Role '" + role.name + "' is a EDITOR role and cannot be added as VIEWER role");
									return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
								}
								viewersForPolicy.add ( existingRole );
								allSkipped = false;
								printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
										"Added viewer redaction role '" + role.name + "'");
							}
						}
						
						// Do create and save it
						final RoleBasedRedactionPolicy newPolicy = new RoleBasedRedactionPolicy ( policy.name, policy.description, reasonsForPolicy, editorsForPolicy, viewersForPolicy );
						// The save returns the repository's policy list, and the created policy is
						// taken from that list.
						final RoleBasedRedactionPolicies createdPolicyList = ICNManagerP8Util.saveRoleBasedRedactionsPolicy ( desktop, conConfig, newPolicy );
						if ( !createdPolicyList.isSucess () ) {
							printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
									"Failure to create policy '" + policy.name + "' - Error: " +  createdPolicyList.getErrorMessage ());
							return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						}
						else {
							printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
									"Successfully created policy '" + policy.name + "'");
							allSkipped = false;
							// Adds the policy as returned by the save to the list fetched at the
							// start, rather than the locally built object.
							policies.addAddedPolicy ( createdPolicyList.getPolicyByName ( policy.name ) );
						}
					}
					else {
						// An existing policy with the same name is left unchanged, even if its
						// reasons or roles differ from the config.
						printFineSkipMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
								"Skipping creation of redaction policy '" + policy.name + "' - Policy with same name already exists");
					}
				}
				// UPDATE
				else if ( policy.action == ACTION.UPDATE ) {
					// Updating a missing policy is a failure, while deleting one below is only
					// skipped.
					if ( newOrExistingPolicy == null ) {
						printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
								"Failure to update redaction policy '" + policy.name + "' - Policy does not exist");
						return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					else {
						printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
								"Starting to update redaction policy '" + policy.name + "'");
						// Name
						if ( policy.newName != null && !policy.newName.equals (policy.name) ) {
							// A newName equal to the current name is ignored, so it does not mark
							// the policy modified.
							newOrExistingPolicy.setName ( policy.newName );
							printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
									"Update redaction policy name to '" + policy.newName + "'");
						}
						// Description
						if ( policy.description != null && !policy.description.equals (newOrExistingPolicy.getDescription ()) ) {
							// The description is set only when it differs from the stored one,
							// which keeps isModified false for an unchanged description.
							newOrExistingPolicy.setDescription ( policy.description );
							printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
									"Update redaction policy description to '" + policy.description + "'");
						}
						// Reasons
						if ( policy.reasons != null && !policy.reasons.isEmpty () ) {
							// Reason entries are processed in config order, so a remove and an add
							// of the same name in that order end with the reason linked.
							for ( RedactionReason reason:policy.reasons ) {
								// REMOVE
								if ( reason.action == ACTION.REMOVE ) {
									// Removal works by reason name on the policy itself; a reason
									// that is not linked is skipped.
									if ( newOrExistingPolicy.hasReason (reason.name) ) {
										newOrExistingPolicy.removeReason ( reason.name );
										allSkipped = false;
										printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
												"Removed reason '" + reason.name + "' from redaction policy");
									}
									else {
										printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
												"Skipping removal of reason '" + reason.name + "' from redaction policy - Reason is not listed");
									}
									
								}
								// ADD
								else if ( reason.action == ACTION.ADD ) {
									if ( newOrExistingPolicy.hasReason (reason.name) ) {
										printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
												"Skipping to add reason '" + reason.name + "' - Reason already part of policy");
										continue;
									}
									else {
										// A reason to link must exist among the repository's
										// reasons; a missing one fails the sub-action before
										// anything is saved for this policy.
										final RoleBasedRedactionReason redactionReason = redactionReasons.getReasonByName (reason.name);
										if ( redactionReason == null ) {
											printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
													"Failure to update redaction policy '" + policy.name + "' - Reason '" + reason.name + "' does not exist");
											return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
										}
										newOrExistingPolicy.addReason ( redactionReason );
										allSkipped = false;
										printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
												"Added reason '" + reason.name + "' to policy '" + policy.name + "'");
									}
								}
							}
						}
							
						// Editors
						if ( policy.editors != null ) {
							// Editor entries are handled like reasons, but adding one also needs
							// the role to exist and to be of EDITOR type.
							for ( RedactionRole editor:policy.editors ) {
								// REMOVE
								if ( editor.action == ACTION.REMOVE ) {
									if ( newOrExistingPolicy.hasEditorRole (editor.name) ) {
										newOrExistingPolicy.removeEditorRole ( editor.name );
										allSkipped = false;
										printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
												"Removed editor role '" + editor.name + "' from redaction policy");
									}
									else {
										printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
												"Skipping removal of editor role '" + editor.name + "' from redaction policy - Role is not listed");
									}
								}
								// ADD
								else if ( editor.action == ACTION.ADD ) {
									// Already-linked roles are skipped before the repository role
									// list is searched, so the type check only applies to newly
									// linked roles.
									if ( newOrExistingPolicy.hasEditorRole (editor.name) ) {
										printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
												"Skipping to add editor role '" + editor.name + "' - Role is already part of policy");
										continue;
									}
									else {
										final RoleBasedRedactionRole editorRole = redactionRoles.getRoleByName (editor.name);
										if ( editorRole == null ) {
											printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
													"Failure to update redaction policy '" + policy.name + "' - Role '" + editor.name + "' does not exist");
											return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
										}
										// A role of the wrong type fails the update instead of
										// being skipped, so a config that mixes up editors and
										// viewers stops at once.
										if ( editorRole.getType () != RoleBasedRedactionRole.TYPE.EDITOR ) {
											printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
													"Failure to update policy '" + policy.name + "' - Role '" + editor.name + "' is a VIEWER role and cannot be added as EDITOR role");
											return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
										}
										newOrExistingPolicy.addEditorRole ( editorRole );
										allSkipped = false;
										printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
												"Added editor role '" + editor.name + "' to policy '" + policy.name + "'");
									}
								}
							}
						}
							
						// Viewers
						if ( policy.viewers != null ) {
							// Viewer entries follow the same steps as editor entries, with the
							// type check reversed.
							for ( RedactionRole viewer:policy.viewers ) {
								// REMOVE
								if ( viewer.action == ACTION.REMOVE ) {
									if ( newOrExistingPolicy.hasViewerRole (viewer.name) ) {
										newOrExistingPolicy.removeViewerRole ( viewer.name );
										allSkipped = false;
										printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
												"Removed viewer role '" + viewer.name + "' from redaction policy");
									}
									else {
										printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
												"Skipping removal of viewer role '" + viewer.name + "' from redaction policy - Role is not listed");
									}
								}
								// ADD
								else if ( viewer.action == ACTION.ADD ) {
									// An already-linked viewer role is skipped without checking
									// whether it still exists or what type it has.
									if ( newOrExistingPolicy.hasViewerRole (viewer.name) ) {
										printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
												"Skipping to add viewer role '" + viewer.name + "' - Role already part of policy");
										continue;
									}
									else {
										final RoleBasedRedactionRole viewerRole = redactionRoles.getRoleByName (viewer.name);
										if ( viewerRole == null ) {
											printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
													"Failure to update redaction policy '" + policy.name + "' - Role '" + viewer.name + "' does not exist");
											return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
										}
										// Rejecting non-VIEWER roles keeps editor roles out of the
										// viewer slot of the policy.
										if ( viewerRole.getType () != RoleBasedRedactionRole.TYPE.VIEWER ) {
											printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
													"Failure to manage policy '" + policy.name + "' - Role '" + viewer.name + "' is a EDITOR role and cannot be added as VIEWER role");
											return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
										}
										newOrExistingPolicy.addViewerRole ( viewerRole );
										allSkipped = false;
										printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
												"Added viewer role '" + viewer.name + "' to policy '" + policy.name + "'");
									}
								}
							}
						}
							
						// The save is sent only when the policy reports changes; the changes made
						// above exist only in memory until then.
						if ( newOrExistingPolicy.isModified () ) {
							final RoleBasedRedactionPolicies updatedPolicyList = ICNManagerP8Util.saveRoleBasedRedactionsPolicy ( desktop, conConfig, newOrExistingPolicy );
							if ( !updatedPolicyList.isSucess () ) {
								printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
										"Failure to save updated redaction policy '" + policy.name + "' - Error: " +  updatedPolicyList.getErrorMessage ());
								return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
							}
							else {
								printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
										"Successfully saved modified redaction policy '" + policy.name + "' for repository '" + conConfig.getName () + "'");
								allSkipped = false;
								// Keyed by the configured old name, so the fetched list replaces
								// the entry under the policy's name from before any rename.
								policies.updateUpdatedPolicy ( policy.name, newOrExistingPolicy );
							}
						}
						else {
							printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
									"Skipping update of redaction policy '" + policy.name + "' - Name, description, reasons, editors, and viewers are already correct" );
						}
					}	// If newOrExistingPolicy exists
				}
				// DELETE
				if ( policy.action == ACTION.DELETE ) {
					// Deleting a missing policy is a skip, so a reverse-order teardown can run
					// again without failing.
					if ( newOrExistingPolicy == null ) {
						printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
								"Skipping deletion of redaction policy '" + policy.name + "' - Policy does not exist");
						continue;
					}
					// Deleted by the fetched policy object, after which the policy is dropped from
					// the fetched list.
					final DeleteRoleBasedRedactionPolicyResult deletionResult = ICNManagerP8Util.deleteRoleBasedRedactionsPolicy ( desktop, conConfig, newOrExistingPolicy );
					if ( !deletionResult.isSucess () ) {
						printFineFailureMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
								"Failure to delete redaction policy '" + newOrExistingPolicy.getName () + "' - Error: " +  deletionResult.getErrorMessage ());
						return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					else {
						printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
								"Successfully deleted redaction policy '" + newOrExistingPolicy.getName () + "'");
						allSkipped = false;
						policies.removeDeletedRolicy ( newOrExistingPolicy );
					}
				}
			}
			// SKIP only when no entry in the list changed a policy, its links or its existence.
			if ( allSkipped ) {
				return AutomationActionStatus.SKIP;
			}
			else {
				return AutomationActionStatus.SUCCESS;
			}
		}
		finally {
			printFineMsg (debug, isFineLoggable, indentStr, CLASSNAME, "handleRedactionPolicies",
					"Completed handling role-based redaction policies");
		}
	}
	
}
