/*
 * Methods keep no state: every call takes the logger, retrieval settings and studio base URL
 * again. Most methods hand their arguments unchanged to the BASManageUtil method of the same name
 * and return its result. The lookups by project id differ. They fetch the full project list of the
 * type and filter it here, so their cost grows with the number of projects of that type.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.bas.BAS_PROJECT_TYPE;
import com.ibm.dba.swat.cp4ba.tools.util.bas.StudioConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.List;

/**
 * The one entry the sub actions use for the studio's REST services. Each call goes to the
 * stateless BASManageUtil; the lookups by project id search all projects of the type.
 */
public class BASManagerFacade {

	public static StudioConfig getStudioConfig(ILog debug, RetrievalConfig rConfig, String baseUrl) {
		return BASManageUtil.getStudioConfig(debug, rConfig, baseUrl);
	}

	/**
	 * Returns the util's String unchanged; its content is decided in BASManageUtil.
	 */
	public static String login(ILog debug, RetrievalConfig rConfig, String baseUrl) {
		return BASManageUtil.login(debug, rConfig, baseUrl);
	}

	/**
	 * Looks up by name and acronym; maxRetries passes through unchanged, as in the other searches.
	 */
	public static ADP_PRJ searchForADPProject(ILog debug, RetrievalConfig rConfig, String baseUrl, String name, String acronym, int maxRetries) {
		return BASManageUtil.searchForADPProject(debug, rConfig, baseUrl, name, acronym, maxRetries);
	}

	public static WF_PA searchForWFPA(ILog debug, RetrievalConfig rConfig, String baseUrl, String name, String acronym, int maxRetries) {
		return BASManageUtil.searchForWFPA(debug, rConfig, baseUrl, name, acronym, maxRetries);
	}

	/**
	 * Delegates to the id overload with type WF_PA and no acronym. A null result casts to null; a
	 * non-null result that is not a WF_PA would make the cast throw ClassCastException.
	 */
	public static WF_PA searchForWFPAByProjectId(ILog debug, RetrievalConfig rConfig, String baseUrl, String name, String projectId, int maxRetries) {
		return (WF_PA) searchForBASProject(debug, rConfig, baseUrl, BAS_PROJECT_TYPE.WF_PA, name, null, projectId, maxRetries);
	}

	public static WF_TK searchForWFTK(ILog debug, RetrievalConfig rConfig, String baseUrl, String name, String acronym, int maxRetries) {
		return BASManageUtil.searchForWFTK(debug, rConfig, baseUrl, name, acronym, maxRetries);
	}

	public static WF_TMPL searchForWFTemplate(ILog debug, RetrievalConfig rConfig, String baseUrl, String name, String acronym, int maxRetries) {
		return BASManageUtil.searchForWFTemplate(debug, rConfig, baseUrl, name, acronym, maxRetries);
	}

	public static APP_APP searchForAPPApp(ILog debug, RetrievalConfig rConfig, String baseUrl, String name, String acronym, int maxRetries) {
		return BASManageUtil.searchForAPPApp(debug, rConfig, baseUrl, name, acronym, maxRetries);
	}

	public static APP_TMPL searchForAPPTemplate(ILog debug, RetrievalConfig rConfig, String baseUrl, String name, String acronym, int maxRetries) {
		return BASManageUtil.searchForAPPTemplate(debug, rConfig, baseUrl, name, acronym, maxRetries);
	}

	public static APP_TK searchForAPPTK(ILog debug, RetrievalConfig rConfig, String baseUrl, String name, String acronym, int maxRetries) {
		return BASManageUtil.searchForAPPTK(debug, rConfig, baseUrl, name, acronym, maxRetries);
	}

	/**
	 * The decision project lookup takes only a name, with no acronym.
	 */
	public static ADS_PRJ searchForADSProject(ILog debug, RetrievalConfig rConfig, String baseUrl, String name, int maxRetries) {
		return BASManageUtil.searchForADSProject(debug, rConfig, baseUrl, name, maxRetries);
	}

	/**
	 * Overload for lookups by name and acronym; adding a projectId argument selects the overload
	 * below, which matches on id instead.
	 */
	public static BASType searchForBASProject(ILog debug, RetrievalConfig rConfig, String baseUrl, BAS_PROJECT_TYPE type, String name, String acronym, int maxRetries) {
		return BASManageUtil.searchForBASProject(debug, rConfig, baseUrl, type, name, acronym, maxRetries);
	}

	/**
	 * The project of the type with the given id, or null.
	 */
	public static BASType searchForBASProject(ILog debug, RetrievalConfig rConfig, String baseUrl, BAS_PROJECT_TYPE type, String name, String acronym, String projectId, int maxRetries) {
		// A null id returns null at once, before any request to the studio.
		if (projectId == null) return null;
		// Passes excludeSystemProvided false and no name or acronym filters, so system-provided
		// projects can match as well.
		List<BASType> projects = BASManageUtil.searchForAllBASProjects(debug, rConfig, baseUrl, type, false, null, null, maxRetries);
		// Scans in list order and returns the first project whose getId equals projectId. For
		// example, id "p2" in [p1, p2] returns the second entry; with no match the result is null.
		for (BASType project : projects) {
			if (projectId.equals(project.getId())) return project;
		}
		return null;
	}

	/**
	 * excludeNames and excludeAcronyms pass as given; the id lookup above passes null for both.
	 */
	public static List<BASType> searchForAllBASProjects(ILog debug, RetrievalConfig rConfig, String baseUrl, BAS_PROJECT_TYPE type, boolean excludeSystemProvided,
			List<String> excludeNames, List<String> excludeAcronyms, int maxRetries) {
		return BASManageUtil.searchForAllBASProjects(debug, rConfig, baseUrl, type, excludeSystemProvided, excludeNames, excludeAcronyms, maxRetries);
	}

	/**
	 * Takes the project object rather than an id.
	 */
	public static List<Snapshot> getSnapshots(ILog debug, RetrievalConfig rConfig, String baseUrl, BASType project, int maxRetries) {
		return BASManageUtil.getSnapshots(debug, rConfig, baseUrl, project, maxRetries);
	}

	public static List<CollaboratorPrincipal> getCollaboratorPrincipals(ILog debug, RetrievalConfig rConfig, String baseUrl, BASType type) {
		return BASManageUtil.getCollaboratorPrincipals(debug, rConfig, baseUrl, type);
	}

	/**
	 * Unlike the other calls, takes a CSRF token from the caller and hands it on with the search
	 * value and the user and case flags.
	 */
	public static CollaboratorPrincipals getPrincipalsByName(ILog debug, RetrievalConfig rConfig, String baseUrl, String bpmCSRFToken, BASType type, String searchValue, boolean isUserSearch,
			boolean isNonCaseSensitive) {
		return BASManageUtil.getPrincipalsByName(debug, rConfig, baseUrl, bpmCSRFToken, type, searchValue, isUserSearch, isNonCaseSensitive);
	}

	public static AddCollaboratorsResult addCollaborators(ILog debug, RetrievalConfig rConfig, String baseUrl, BASType type, List<CollaboratorPrincipal> principals) {
		return BASManageUtil.addCollaborators(debug, rConfig, baseUrl, type, principals);
	}

	/**
	 * Here type is a plain string, not a BAS_PROJECT_TYPE; the toolkit and template flags pass
	 * through as given.
	 */
	public static BASType createProject(ILog debug, RetrievalConfig rConfig, String baseUrl, String repoId, String name, String displayName, String description, String type, boolean toolkit,
			boolean template) {
		return BASManageUtil.createProject(debug, rConfig, baseUrl, repoId, name, displayName, description, type, toolkit, template);
	}

	/**
	 * Identifies the project by repository id, name and a string type, not by a project object.
	 */
	public static DeleteProjectResult deleteProject(ILog debug, RetrievalConfig rConfig, String baseUrl, String repoId, String name, String type) {
		return BASManageUtil.deleteProject(debug, rConfig, baseUrl, repoId, name, type);
	}

	/**
	 * maxNumCompletionPolls and sleepBetweenPolls pass on unchanged; the facade adds no defaults
	 * or limits.
	 */
	public static AutomationServicePublishResult publishAutomationServices(ILog debug, RetrievalConfig rConfig, String baseUrl, BASType project, String solutionName, String snapshot,
			int maxNumCompletionPolls, int sleepBetweenPolls) {
		return BASManageUtil.publishAutomationServices(debug, rConfig, baseUrl, project, solutionName, snapshot, maxNumCompletionPolls, sleepBetweenPolls);
	}

	/**
	 * The result is a subtype of AutomationServicePublishResult, so callers read success and
	 * messages the same way as after publishing.
	 */
	public static AutomationServiceUnpublishResult unpublishAutomationServices(ILog debug, RetrievalConfig rConfig, String baseUrl, BASType project, String solutionName, String snapshot,
			int maxNumCompletionPolls, int sleepBetweenPolls) {
		return BASManageUtil.unpublishAutomationServices(debug, rConfig, baseUrl, project, solutionName, snapshot, maxNumCompletionPolls, sleepBetweenPolls);
	}
}
