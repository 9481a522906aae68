/*
 * Wraps the navigator's P8 REST services for one repository at a time. Each public method fills a
 * path template with values passed through encode, sends it with the inherited get or post
 * together with a label naming the operation, and hands the JSON reply to a result object through
 * setJSON. Any exception inside that call is caught and turned into an error message on the
 * result, so callers check the returned object rather than catch. The user and group searches
 * share one private search method, and the two repository detail saves post the same details JSON
 * to one endpoint.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav;

import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.GRANTEETYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.entryTemplate.P8ContentClasses;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.entryTemplate.P8EntryTemplate;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.entryTemplate.P8EntryTemplates;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.P8ConnectionConfigurationDetails;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.P8LoginResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.P8UpdateRepositoryDetailsResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.PRINCIPLETYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction.DeleteRoleBasedRedactionPolicyResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction.DeleteRoleBasedRedactionRoleResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction.P8ManageRedactionReasonResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction.P8UpdateRedactionPermissionsResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction.RoleBasedRedactionPolicies;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction.RoleBasedRedactionPolicy;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction.RoleBasedRedactionReason;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction.RoleBasedRedactionReasons;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction.RoleBasedRedactionRole;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.redaction.RoleBasedRedactionRoles;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.user.P8DirectoriesResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.user.P8UserGroupSearchResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.repository.Connection;

import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONObject;

/**
 * Calls of the navigator's services for P8 repositories: logon, repository settings, directories
 * and user/group search.
 */
public class ICNManagerP8Util extends ICNManagerUtil {
	public static final String CLASSNAME = ICNManagerP8Util.class.getName();

	/**
	 * Every template is filled by String.format, and every argument except the fixed search type
	 * goes through encode first; the arguments in each call must follow the order of the %s
	 * markers.
	 */
	private static final String ICNREST_P8LOGON = "/navigator/jaxrs/p8/logon?repositoryId=%s";
	private static final String ICNREST_REPOSITORYDETAILS = "/navigator/jaxrs/admin/getRepositoryDetails?id=%s";
	private static final String ICNREST_SAVEREPOSITORYDETAILS = "/navigator/jaxrs/admin/saveRepositoryDetails?id=%s";
	private static final String ICNREST_DIRECTORIES = "/navigator/jaxrs/p8/getDirectories?repositoryId=%s";
	private static final String ICNREST_CONTENTCLASSES = "/navigator/jaxrs/p8/getContentClasses?repositoryId=%s";
	private static final String ICNREST_ENTRYTEMPLATES = "/navigator/jaxrs/p8/getEntryTemplates?repositoryId=%s";
	private static final String ICNREST_SAVEENTRYTEMPLATE = "/navigator/jaxrs/p8/saveEntryTemplate?repositoryId=%s";
	/**
	 * Delete services take both the repository id and the object id in the query, and are called
	 * with post and no body.
	 */
	private static final String ICNREST_DELETEENTRYTEMPLATE = "/navigator/jaxrs/p8/deleteEntryTemplate?repositoryId=%s&id=%s";
	/**
	 * The redaction reason paths carry no repository id, so the reason calls take no Connection at
	 * all.
	 */
	private static final String ICNREST_REDACTIONREASONS = "/navigator/jaxrs/admin/getRedactionReasons";
	private static final String ICNREST_SAVEREDACTIONREASON = "/navigator/jaxrs/admin/saveRedactionReason";
	private static final String ICNREST_DELETEREDACTIONREASON = "/navigator/jaxrs/admin/deleteRedactionReason?id=%s";
	private static final String ICNREST_REDACTIONROLES = "/navigator/jaxrs/p8/getRedactionRoles?repositoryId=%s";
	private static final String ICNREST_SAVEREDACTIONROLE = "/navigator/jaxrs/p8/saveRedactionRole?repositoryId=%s";
	private static final String ICNREST_DELETEREDACTIONROLE = "/navigator/jaxrs/p8/deleteRedactionRole?repositoryId=%s&id=%s";
	private static final String ICNREST_REDACTIONPOLICIES = "/navigator/jaxrs/p8/getRedactionPolicies?repositoryId=%s";
	private static final String ICNREST_SAVEREDACTIONPOLICY = "/navigator/jaxrs/p8/saveRedactionPolicy?repositoryId=%s";
	private static final String ICNREST_DELETEREDACTIONPOLICY = "/navigator/jaxrs/p8/deleteRedactionPolicy?repositoryId=%s&id=%s";
	/**
	 * Filled in this order: repository id, directory symbolic name (empty when no directory is
	 * given), the literal user or group, and the search name.
	 */
	private static final String ICNREST_SEARCHUSERSGROUPS = "/navigator/jaxrs/p8/searchUsersGroups?repositoryId=%s&directory=%s&type=%s&name=%s";

	/**
	 * One row of a P8 search result.
	 */
	public static class Row {
		/**
		 * The wrapped row as returned by the search; Row only reads it.
		 */
		private JSONObject row;

		public Row(JSONObject row) {
			this.row = row;
		}

		/**
		 * Returns null both for a missing key and for a key holding JSON null, so callers cannot
		 * tell the two apart: for {"name":null} and for {} alike getString("name") gives null,
		 * while {"name":"x"} gives x.
		 */
		public String getString(String name) {
			return this.row.has(name) && !this.row.isNull(name) ? this.row.getString(name) : null;
		}
	}

	/**
	 * The logon is a post without a body, its only parameter being the encoded repository id in
	 * the query.
	 */
	public static P8LoginResult logonToP8Repository(ICNLogin icnLogin, Connection conConfig) {
		P8LoginResult result = new P8LoginResult();
		try {
			result.setJSON(post(icnLogin, String.format(ICNREST_P8LOGON, encode(conConfig.getId())), null, "P8 Logon"));
		} catch (Exception e) {
			// String concatenation uses the exception's toString, so the message carries the
			// exception class name and its message.
			result.setError("Unable to logon to repository '" + conConfig.getId() + "' - Error: " + e);
		}
		return result;
	}

	/**
	 * Unlike the other methods, a failure does not call setError on a fresh object; it returns a
	 * details object built from the error text through the one-argument constructor.
	 */
	public static P8ConnectionConfigurationDetails getP8ConnectionConfigurationDetails(ICNLogin icnLogin, Connection conConfig) {
		try {
			P8ConnectionConfigurationDetails result = new P8ConnectionConfigurationDetails();
			result.setJSON(get(icnLogin, String.format(ICNREST_REPOSITORYDETAILS, encode(conConfig.getId())), "Get Repository Details"));
			return result;
		} catch (Exception e) {
			return new P8ConnectionConfigurationDetails("Unable to get details of repository '" + conConfig.getId() + "' - Error: " + e);
		}
	}

	/**
	 * Sends the text from getJSONForUpdate to the same endpoint that updateRedactionPermissions
	 * uses; unlike that method it leaves the details' change flag untouched.
	 */
	public static P8UpdateRepositoryDetailsResult updateP8ConnectionConfigurationDetails(ICNLogin icnLogin, P8ConnectionConfigurationDetails details) {
		P8UpdateRepositoryDetailsResult result = new P8UpdateRepositoryDetailsResult();
		try {
			result.setJSON(post(icnLogin, String.format(ICNREST_SAVEREPOSITORYDETAILS, encode(details.getId())), new StringEntity(details.getJSONForUpdate(), ContentType.APPLICATION_JSON), "Save Repository Details"));
		} catch (Exception e) {
			result.setError("Unable to save details of repository '" + details.getId() + "' - Error: " + e);
		}
		return result;
	}

	/**
	 * Its result is what lookupUsersOrGroups takes to pick a directory.
	 */
	public static P8DirectoriesResult getP8Directories(ICNLogin icnLogin, Connection conConfig) {
		P8DirectoriesResult result = new P8DirectoriesResult();
		try {
			result.setJSON(get(icnLogin, String.format(ICNREST_DIRECTORIES, encode(conConfig.getId())), "Get Directories"));
		} catch (Exception e) {
			result.setError("Unable to get directories of repository '" + conConfig.getId() + "' - Error: " + e);
		}
		return result;
	}

	/**
	 * The search runs in the given directory; a null directory searches with an empty directory
	 * parameter.
	 */
	public static P8UserGroupSearchResult searchP8ForUsers(ICNLogin icnLogin, Connection conConfig, P8DirectoriesResult.Directory directory, String name) {
		return search(icnLogin, conConfig, directory, GRANTEETYPE.USER, name);
	}

	public static P8UserGroupSearchResult searchP8ForGroups(ICNLogin icnLogin, Connection conConfig, P8DirectoriesResult.Directory directory, String name) {
		return search(icnLogin, conConfig, directory, GRANTEETYPE.GROUP, name);
	}

	/**
	 * Searches the only directory of the repository; with none or several directories the search
	 * runs without one.
	 */
	public static P8UserGroupSearchResult lookupUsersOrGroups(ICNLogin icnLogin, Connection conConfig, P8DirectoriesResult directories, PRINCIPLETYPE type, String name) {
		// Any type other than USER maps to GROUP, so a null type searches for groups; when
		// getFirstIfOnlyDirectory yields null, the search goes out with an empty directory
		// parameter.
		return search(icnLogin, conConfig, directories.getFirstIfOnlyDirectory(), type == PRINCIPLETYPE.USER ? GRANTEETYPE.USER : GRANTEETYPE.GROUP, name);
	}

	private static P8UserGroupSearchResult search(ICNLogin icnLogin, Connection conConfig, P8DirectoriesResult.Directory directory, GRANTEETYPE type, String name) {
		P8UserGroupSearchResult result = new P8UserGroupSearchResult();
		try {
			// The search type is written as the literal user or group and is not encoded, while
			// the directory and the name are encoded; for example a null directory, GROUP and the
			// name adm give an empty directory, type=group and the encoded adm.
			String path = String.format(ICNREST_SEARCHUSERSGROUPS, encode(conConfig.getId()), encode(directory != null ? directory.symbolicName : ""), type == GRANTEETYPE.USER ? "user" : "group", encode(name));
			// The grantee type is passed on with the reply, since one service path serves both
			// kinds of search.
			result.setJSON(type, get(icnLogin, path, "Search Users/Groups"));
		} catch (Exception e) {
			result.setError("Unable to search for '" + name + "' - Error: " + e);
		}
		return result;
	}

	public static P8ContentClasses getContentClasses(ICNLogin icnLogin, Connection conConfig) {
		P8ContentClasses result = new P8ContentClasses();
		try {
			result.setJSON(get(icnLogin, String.format(ICNREST_CONTENTCLASSES, encode(conConfig.getId())), "Get Content Classes"));
		} catch (Exception e) {
			result.setError("Unable to get content classes of repository '" + conConfig.getId() + "' - Error: " + e);
		}
		return result;
	}

	public static P8EntryTemplates getEntryTemplates(ICNLogin icnLogin, Connection conConfig) {
		P8EntryTemplates result = new P8EntryTemplates();
		try {
			result.setJSON(get(icnLogin, String.format(ICNREST_ENTRYTEMPLATES, encode(conConfig.getId())), "Get Entry Templates"));
		} catch (Exception e) {
			result.setError("Unable to get entry templates of repository '" + conConfig.getId() + "' - Error: " + e);
		}
		return result;
	}

	/**
	 * Saves a new entry template; the returned template carries success or the error.
	 */
	public static P8EntryTemplate addEntryTemplate(ICNLogin icnLogin, Connection conConfig, P8EntryTemplate entryTemplate) {
		try {
			// The template's own JSON is posted, and the reply is given to setJSON of that same
			// template object, so the caller's template is the one changed and returned, on
			// success or with setError on failure.
			entryTemplate.setJSON(post(icnLogin, String.format(ICNREST_SAVEENTRYTEMPLATE, encode(conConfig.getId())), new StringEntity(entryTemplate.getJSON().toString(), ContentType.APPLICATION_JSON), "Save Entry Template"));
		} catch (Exception e) {
			entryTemplate.setError("Unable to save entry template '" + entryTemplate.getName() + "' - Error: " + e);
		}
		return entryTemplate;
	}

	public static P8EntryTemplate deleteEntryTemplate(ICNLogin icnLogin, Connection conConfig, P8EntryTemplate entryTemplate) {
		try {
			// Both the repository id and the template id are encoded into the query; the reply
			// goes into the same template object, as with the save.
			entryTemplate.setJSON(post(icnLogin, String.format(ICNREST_DELETEENTRYTEMPLATE, encode(conConfig.getId()), encode(entryTemplate.getId())), null, "Delete Entry Template"));
		} catch (Exception e) {
			entryTemplate.setError("Unable to delete entry template '" + entryTemplate.getName() + "' - Error: " + e);
		}
		return entryTemplate;
	}

	/**
	 * Stores the repository-level redaction and redaction policy editors of the details.
	 */
	public static P8UpdateRedactionPermissionsResult updateRedactionPermissions(ICNLogin icnLogin, P8ConnectionConfigurationDetails details) {
		P8UpdateRedactionPermissionsResult result = new P8UpdateRedactionPermissionsResult();
		try {
			// Posts to the same save endpoint and with the same getJSONForUpdate body as
			// updateP8ConnectionConfigurationDetails; only the label and the flag reset differ.
			result.setJSON(post(icnLogin, String.format(ICNREST_SAVEREPOSITORYDETAILS, encode(details.getId())), new StringEntity(details.getJSONForUpdate(), ContentType.APPLICATION_JSON), "Save Redaction Permissions"));
			// The change flag is reset only when the result reports success, so after a failed
			// save the details still report the change as pending.
			if (result.isSucess()) details.resetHasRedactionBeenEnabledOrPermissionsChanged();
		} catch (Exception e) {
			result.setError("Unable to save redaction permissions of repository '" + details.getId() + "' - Error: " + e);
		}
		return result;
	}

	public static RoleBasedRedactionReasons getRoleBasedRedactionsReasons(ICNLogin icnLogin) {
		RoleBasedRedactionReasons result = new RoleBasedRedactionReasons();
		try {
			// The reasons path has no placeholder, so it is passed to get without String.format.
			result.setJSON(get(icnLogin, ICNREST_REDACTIONREASONS, "Get Redaction Reasons"));
		} catch (Exception e) {
			result.setError("Unable to get redaction reasons - Error: " + e);
		}
		return result;
	}

	public static P8ManageRedactionReasonResult saveRoleBasedRedactionsReason(ICNLogin icnLogin, RoleBasedRedactionReason reason) {
		P8ManageRedactionReasonResult result = new P8ManageRedactionReasonResult();
		try {
			// The reason's toJSON text is the body; the reply goes into a new result rather than
			// back into the reason.
			result.setJSON(post(icnLogin, ICNREST_SAVEREDACTIONREASON, new StringEntity(reason.toJSON().toString(), ContentType.APPLICATION_JSON), "Save Redaction Reason"));
		} catch (Exception e) {
			result.setError("Unable to save redaction reason '" + reason.getName() + "' - Error: " + e);
		}
		return result;
	}

	public static P8ManageRedactionReasonResult deleteRoleBasedRedactionsReason(ICNLogin icnLogin, RoleBasedRedactionReason reason) {
		P8ManageRedactionReasonResult result = new P8ManageRedactionReasonResult();
		try {
			// Deletes by the reason's id only; the name appears just in the error text.
			result.setJSON(post(icnLogin, String.format(ICNREST_DELETEREDACTIONREASON, encode(reason.getId())), null, "Delete Redaction Reason"));
		} catch (Exception e) {
			result.setError("Unable to delete redaction reason '" + reason.getName() + "' - Error: " + e);
		}
		return result;
	}

	public static RoleBasedRedactionRoles getRoleBasedRedactionsRoles(ICNLogin icnLogin, Connection conConfig, P8ConnectionConfigurationDetails conDetails) {
		RoleBasedRedactionRoles result = new RoleBasedRedactionRoles();
		try {
			// The connection details are passed with the reply to setJSON of the roles result.
			result.setJSON(get(icnLogin, String.format(ICNREST_REDACTIONROLES, encode(conConfig.getId())), "Get Redaction Roles"), conDetails);
		} catch (Exception e) {
			result.setError("Unable to get redaction roles of repository '" + conConfig.getId() + "' - Error: " + e);
		}
		return result;
	}

	/**
	 * Saves a new or changed role; the reply lists the roles of the repository.
	 */
	public static RoleBasedRedactionRoles saveRoleBasedRedactionsRole(ICNLogin icnLogin, Connection conConfig, P8ConnectionConfigurationDetails conDetails, RoleBasedRedactionRole role) {
		RoleBasedRedactionRoles result = new RoleBasedRedactionRoles();
		try {
			// The save reply is read the same way as the roles list of
			// getRoleBasedRedactionsRoles, with the same connection details.
			result.setJSON(post(icnLogin, String.format(ICNREST_SAVEREDACTIONROLE, encode(conConfig.getId())), new StringEntity(role.toJSON().toString(), ContentType.APPLICATION_JSON), "Save Redaction Role"), conDetails);
		} catch (Exception e) {
			result.setError("Unable to save redaction role '" + role.getName() + "' - Error: " + e);
		}
		return result;
	}

	public static DeleteRoleBasedRedactionRoleResult deleteRoleBasedRedactionsRole(ICNLogin icnLogin, Connection conConfig, RoleBasedRedactionRole role) {
		DeleteRoleBasedRedactionRoleResult result = new DeleteRoleBasedRedactionRoleResult();
		try {
			// Deletion posts no body; the role is identified only by its encoded id.
			result.setJSON(post(icnLogin, String.format(ICNREST_DELETEREDACTIONROLE, encode(conConfig.getId()), encode(role.getId())), null, "Delete Redaction Role"));
		} catch (Exception e) {
			result.setError("Unable to delete redaction role '" + role.getName() + "' - Error: " + e);
		}
		return result;
	}

	public static RoleBasedRedactionPolicies getRoleBasedRedactionsPolicies(ICNLogin icnLogin, Connection conConfig) {
		RoleBasedRedactionPolicies result = new RoleBasedRedactionPolicies();
		try {
			result.setJSON(get(icnLogin, String.format(ICNREST_REDACTIONPOLICIES, encode(conConfig.getId())), "Get Redaction Policies"));
		} catch (Exception e) {
			result.setError("Unable to get redaction policies of repository '" + conConfig.getId() + "' - Error: " + e);
		}
		return result;
	}

	/**
	 * Saves a new or changed policy; the reply lists the policies of the repository.
	 */
	public static RoleBasedRedactionPolicies saveRoleBasedRedactionsPolicy(ICNLogin icnLogin, Connection conConfig, RoleBasedRedactionPolicy policy) {
		RoleBasedRedactionPolicies result = new RoleBasedRedactionPolicies();
		try {
			// Unlike saving a role, the policies result gets no connection details with the reply.
			result.setJSON(post(icnLogin, String.format(ICNREST_SAVEREDACTIONPOLICY, encode(conConfig.getId())), new StringEntity(policy.toJSON().toString(), ContentType.APPLICATION_JSON), "Save Redaction Policy"));
		} catch (Exception e) {
			result.setError("Unable to save redaction policy '" + policy.getName() + "' - Error: " + e);
		}
		return result;
	}

	public static DeleteRoleBasedRedactionPolicyResult deleteRoleBasedRedactionsPolicy(ICNLogin icnLogin, Connection conConfig, RoleBasedRedactionPolicy policy) {
		DeleteRoleBasedRedactionPolicyResult result = new DeleteRoleBasedRedactionPolicyResult();
		try {
			// Posts no body; the policy is found by its encoded id in the query.
			result.setJSON(post(icnLogin, String.format(ICNREST_DELETEREDACTIONPOLICY, encode(conConfig.getId()), encode(policy.getId())), null, "Delete Redaction Policy"));
		} catch (Exception e) {
			result.setError("Unable to delete redaction policy '" + policy.getName() + "' - Error: " + e);
		}
		return result;
	}
}
