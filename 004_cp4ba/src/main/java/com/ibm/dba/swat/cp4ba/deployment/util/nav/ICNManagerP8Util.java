package com.ibm.dba.swat.cp4ba.deployment.util.nav;

import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.GRANTEETYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.entryTemplate.P8ContentClasses;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.entryTemplate.P8EntryTemplate;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.entryTemplate.P8EntryTemplates;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.P8ConnectionConfigurationDetails;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.P8LoginResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.P8UpdateRepositoryDetailsResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.PRINCIPLETYPE;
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

	private static final String ICNREST_P8LOGON = "/navigator/jaxrs/p8/logon?repositoryId=%s";
	private static final String ICNREST_REPOSITORYDETAILS = "/navigator/jaxrs/admin/getRepositoryDetails?id=%s";
	private static final String ICNREST_SAVEREPOSITORYDETAILS = "/navigator/jaxrs/admin/saveRepositoryDetails?id=%s";
	private static final String ICNREST_DIRECTORIES = "/navigator/jaxrs/p8/getDirectories?repositoryId=%s";
	private static final String ICNREST_CONTENTCLASSES = "/navigator/jaxrs/p8/getContentClasses?repositoryId=%s";
	private static final String ICNREST_ENTRYTEMPLATES = "/navigator/jaxrs/p8/getEntryTemplates?repositoryId=%s";
	private static final String ICNREST_SAVEENTRYTEMPLATE = "/navigator/jaxrs/p8/saveEntryTemplate?repositoryId=%s";
	private static final String ICNREST_DELETEENTRYTEMPLATE = "/navigator/jaxrs/p8/deleteEntryTemplate?repositoryId=%s&id=%s";
	private static final String ICNREST_SEARCHUSERSGROUPS = "/navigator/jaxrs/p8/searchUsersGroups?repositoryId=%s&directory=%s&type=%s&name=%s";

	/**
	 * One row of a P8 search result.
	 */
	public static class Row {
		private JSONObject row;

		public Row(JSONObject row) {
			this.row = row;
		}

		public String getString(String name) {
			return this.row.has(name) && !this.row.isNull(name) ? this.row.getString(name) : null;
		}
	}

	public static P8LoginResult logonToP8Repository(ICNLogin icnLogin, Connection conConfig) {
		P8LoginResult result = new P8LoginResult();
		try {
			result.setJSON(post(icnLogin, String.format(ICNREST_P8LOGON, encode(conConfig.getId())), null, "P8 Logon"));
		} catch (Exception e) {
			result.setError("Unable to logon to repository '" + conConfig.getId() + "' - Error: " + e);
		}
		return result;
	}

	public static P8ConnectionConfigurationDetails getP8ConnectionConfigurationDetails(ICNLogin icnLogin, Connection conConfig) {
		try {
			P8ConnectionConfigurationDetails result = new P8ConnectionConfigurationDetails();
			result.setJSON(get(icnLogin, String.format(ICNREST_REPOSITORYDETAILS, encode(conConfig.getId())), "Get Repository Details"));
			return result;
		} catch (Exception e) {
			return new P8ConnectionConfigurationDetails("Unable to get details of repository '" + conConfig.getId() + "' - Error: " + e);
		}
	}

	public static P8UpdateRepositoryDetailsResult updateP8ConnectionConfigurationDetails(ICNLogin icnLogin, P8ConnectionConfigurationDetails details) {
		P8UpdateRepositoryDetailsResult result = new P8UpdateRepositoryDetailsResult();
		try {
			result.setJSON(post(icnLogin, String.format(ICNREST_SAVEREPOSITORYDETAILS, encode(details.getId())), new StringEntity(details.getJSONForUpdate(), ContentType.APPLICATION_JSON), "Save Repository Details"));
		} catch (Exception e) {
			result.setError("Unable to save details of repository '" + details.getId() + "' - Error: " + e);
		}
		return result;
	}

	public static P8DirectoriesResult getP8Directories(ICNLogin icnLogin, Connection conConfig) {
		P8DirectoriesResult result = new P8DirectoriesResult();
		try {
			result.setJSON(get(icnLogin, String.format(ICNREST_DIRECTORIES, encode(conConfig.getId())), "Get Directories"));
		} catch (Exception e) {
			result.setError("Unable to get directories of repository '" + conConfig.getId() + "' - Error: " + e);
		}
		return result;
	}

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
		return search(icnLogin, conConfig, directories.getFirstIfOnlyDirectory(), type == PRINCIPLETYPE.USER ? GRANTEETYPE.USER : GRANTEETYPE.GROUP, name);
	}

	private static P8UserGroupSearchResult search(ICNLogin icnLogin, Connection conConfig, P8DirectoriesResult.Directory directory, GRANTEETYPE type, String name) {
		P8UserGroupSearchResult result = new P8UserGroupSearchResult();
		try {
			String path = String.format(ICNREST_SEARCHUSERSGROUPS, encode(conConfig.getId()), encode(directory != null ? directory.symbolicName : ""), type == GRANTEETYPE.USER ? "user" : "group", encode(name));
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
			entryTemplate.setJSON(post(icnLogin, String.format(ICNREST_SAVEENTRYTEMPLATE, encode(conConfig.getId())), new StringEntity(entryTemplate.getJSON().toString(), ContentType.APPLICATION_JSON), "Save Entry Template"));
		} catch (Exception e) {
			entryTemplate.setError("Unable to save entry template '" + entryTemplate.getName() + "' - Error: " + e);
		}
		return entryTemplate;
	}

	public static P8EntryTemplate deleteEntryTemplate(ICNLogin icnLogin, Connection conConfig, P8EntryTemplate entryTemplate) {
		try {
			entryTemplate.setJSON(post(icnLogin, String.format(ICNREST_DELETEENTRYTEMPLATE, encode(conConfig.getId()), encode(entryTemplate.getId())), null, "Delete Entry Template"));
		} catch (Exception e) {
			entryTemplate.setError("Unable to delete entry template '" + entryTemplate.getName() + "' - Error: " + e);
		}
		return entryTemplate;
	}
}
