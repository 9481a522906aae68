/*
 * Imports a Workplace saved view from a JSON file on disk into the workplace app of a configured
 * application engine. createFromJSON builds the action from its JSON configuration, and toJSON
 * writes those settings back under the same keys. run reads and parses the file and looks up the
 * existing views and global teams. It rewrites shared-team ids to those of the target environment,
 * waits until the view's instance business fields exist, and then posts the definition. Each
 * outcome is reported as an AutomationActionStatus rather than a thrown exception.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.wf.ExportedSavedViewInfo;
import com.ibm.dba.swat.cp4ba.deployment.util.wf.GlobalTeamInfo;
import com.ibm.dba.swat.cp4ba.deployment.util.wf.GlobalTeamsInfo;
import com.ibm.dba.swat.cp4ba.deployment.util.wf.SavedViewInfo;
import com.ibm.dba.swat.cp4ba.deployment.util.wf.SavedViewsInfo;
import com.ibm.dba.swat.cp4ba.deployment.util.wf.WorkflowManagerUtilExt;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hc.client5.http.cookie.CookieStore;
import org.json.JSONObject;

public class ImportWorkplaceSavedViewAction extends AbstractWFSubAction implements ISubAction {
	public static final String CLASSNAME = ImportWorkplaceSavedViewAction.class.getName();

	public static final String IDENTIFIER = "IMPORTSAVEDVIEW";

	private static final String FILENAME = "fileName";
	private static final String APPENGINEAPPCONFIGNAME = "appEngineAppConfigName";
	private static final String SLEEPINSECONDSBETWEENPOLLS = "sleepInSecBetweenPolls";
	private static final String MAXNUMPOLLS = "maxNumPolls";


	/**
	 * Only these two keys are required; the polling keys may be left out, and run then falls back
	 * to its defaults.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(FILENAME, APPENGINEAPPCONFIGNAME);
	/**
	 * No entries are added to this map in this class, so validateConfig receives an empty
	 * optional-parameter map from here.
	 */
	private static final Map<String, AbstractActionSubActionBase.Optional> OPTIONALCONFIGPARAMS = new HashMap<String, AbstractActionSubActionBase.Optional>();

	/**
	 * In validation-only mode, problems are recorded in stats and no exception is thrown.
	 * Otherwise the two required keys are enforced only when isEnabled returns TRUE, so a disabled
	 * or undetermined action can be created without them.
	 */
	public static ImportWorkplaceSavedViewAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		AbstractActionSubActionBase.CommonData commonData = getCommonData(debug, parent, localConfig, config);
		if (localConfig.isOnlyValidation()) {
			// The logger is passed only when info logging is on for this class; otherwise
			// validateConfig gets null.
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, ImportWorkplaceSavedViewAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, OPTIONALCONFIGPARAMS, null);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled.booleanValue()) {
				if (!config.has(FILENAME)) {
					throw new IllegalArgumentException("Parameter '" + FILENAME + "' is missing");
				}
				if (!config.has(APPENGINEAPPCONFIGNAME)) {
					throw new IllegalArgumentException("Parameter '" + APPENGINEAPPCONFIGNAME + "' is missing");
				}
			}
		}

		// Values are resolved statically here and again in run against the global and internal
		// contexts; an absent key stays null through both steps.
		String fileName = config.has(FILENAME) ? resolveStatic(debug, localConfig, config.getString(FILENAME)) : null;
		String appEngineAppConfigName = config.has(APPENGINEAPPCONFIGNAME) ? resolveStatic(debug, localConfig, config.getString(APPENGINEAPPCONFIGNAME)) : null;
		String maxNumPolls = config.has(MAXNUMPOLLS) ? resolveStatic(debug, localConfig, config.getString(MAXNUMPOLLS)) : null;
		String sleepInSecBetweenPools = config.has(SLEEPINSECONDSBETWEENPOLLS)
				? resolveStatic(debug, localConfig, config.getString(SLEEPINSECONDSBETWEENPOLLS))
				: null;

		return new ImportWorkplaceSavedViewAction(commonData, fileName, appEngineAppConfigName, maxNumPolls, sleepInSecBetweenPools);
	}

	private String fileName;
	private String appEngineAppConfigName;
	private String maxNumPolls;
	private String sleepInSecBetweenPools;

	public ImportWorkplaceSavedViewAction(AbstractActionSubActionBase.CommonData commonData, String fileName, String appEngineAppConfigName, String maxNumPolls,
			String sleepInSecBetweenPools) {
		super(commonData, false);
		this.fileName = fileName;
		this.appEngineAppConfigName = appEngineAppConfigName;
		this.maxNumPolls = maxNumPolls;
		this.sleepInSecBetweenPools = sleepInSecBetweenPools;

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
	 * Uses the same keys createFromJSON reads; the two polling keys are written only when they
	 * were configured, so their absence keeps the run-time defaults.
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONCommon();
		result.put(FILENAME, fileName);
		result.put(APPENGINEAPPCONFIGNAME, appEngineAppConfigName);
		if (maxNumPolls != null) {
			result.put(MAXNUMPOLLS, maxNumPolls);
		}
		if (sleepInSecBetweenPools != null) {
			result.put(SLEEPINSECONDSBETWEENPOLLS, sleepInSecBetweenPools.toString());
		}

		return result;
	}


	/**
	 * The checks run in a fixed order: existing views, then global teams, then business fields,
	 * then the import. Any failing check returns before anything is posted to the workplace.
	 */
	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext,
							  Map<String, Object> internalContext) {
		final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		final long start = System.currentTimeMillis();

		// A disabled sub-action returns here, before the try block, so neither the start message
		// nor printCompleteSubAction is logged for it.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}

		printStartSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		String basePath = localConfig.getResourcesBasePath();
		
		String localFileName = fileName;
		String localAppEngineAppConfigName = appEngineAppConfigName;
		// Placeholder kept until the file is parsed, so failure messages raised earlier, such as a
		// missing file, still show a name.
		String viewName = "-unknown-";
		
		try {
			localFileName = resolve(log, localConfig, globalContext, internalContext, false, fileName);		
			localAppEngineAppConfigName = resolve(log, localConfig, globalContext, internalContext, false, appEngineAppConfigName);
			// The path is a plain concatenation with a slash only before the file name: base
			// "/res/", relative "wf" and file "v.json" give "/res/wf/v.json".
			String savedViewDefinition = FileUtil.readFileToString(basePath + parent.getRelativeBasePath() + "/" + localFileName);

			JSONObject savedViewDefinitionObj = new JSONObject(savedViewDefinition);
			ExportedSavedViewInfo savedViewInfo = new ExportedSavedViewInfo(savedViewDefinitionObj);
			viewName = savedViewInfo.getName(viewName);
			
			JSONObject sharingInfo = savedViewInfo.getSharingInfo();
			GlobalTeamsInfo sharedWithTeams = new GlobalTeamsInfo();
			// Team parsing happens only when the sharing info has a "teams" key; otherwise
			// sharedWithTeams stays empty and the remapping loop below does nothing.
			if (sharingInfo != null) {
				if (sharingInfo.has("teams")) {
					sharedWithTeams.parse(sharingInfo, true);
				}
			}
			
			// determine workplace id
			String workplaceAppId = WorkflowManagerUtilExt.determineWorkplaceId(log, rConfig, localConfig, localAppEngineAppConfigName);

			// get XSRF token
			CookieStore cookies = WorkflowManagerUtilExt.getWorkplaceXSRFToken(log, rConfig, localConfig, localAppEngineAppConfigName, workplaceAppId);
			
			// The existence check is by view name, so rerunning the action against an environment
			// that already holds the view returns SKIP instead of creating a duplicate.
			SavedViewsInfo savedViews = WorkflowManagerUtilExt.getWorkplaceSavedViews(log, rConfig, localConfig, localAppEngineAppConfigName, workplaceAppId);
			if (savedViews.isFailure()) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
						"Failure to import saved view '" + viewName + "' - Could not determine existing saved views - Error: " + savedViews.getErrorMessage());
				// Whether the remaining sub-actions are skipped after this failure depends on
				// isSkipSubactionsOnFailure; the same choice is made at every failure exit.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			if (savedViews.hasView(viewName)) {
				printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
						"Skipping import of Saved view '" + viewName + "' - Saved view already exists");
				return AutomationActionStatus.SKIP;		
			}
			
			// Global teams are fetched only after the skip check, so a view that already exists
			// costs no team lookup.
			GlobalTeamsInfo globalTeams = WorkflowManagerUtilExt.getWorkplaceGlobalTeams(log, rConfig, localConfig, localAppEngineAppConfigName, workplaceAppId);
			if (globalTeams.isFailure()) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
						"Failure to import saved view '" + viewName + "' - Could not determine available global teams - Error: " + globalTeams.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			// Teams are matched by process app name and team name. A single team missing from the
			// target aborts the whole import before anything is posted.
			for (GlobalTeamInfo team: sharedWithTeams.globalTeams) {
				GlobalTeamInfo wpTeam = globalTeams.getGlobalTeam(team.processAppName, team.teamName);
				if (wpTeam == null) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
							"Failure to import saved view '" + viewName + "' - Team '" + team.teamName + "' (" + team.processAppName + ") to share the saved view with does not exist in the target environment");
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				// Ids can differ between environments for the same team, so the target's id is
				// written into both the team info and its JSON fragment.
				if (! wpTeam.teamId.equals(team.teamId)) {
					if (isFineLoggable) log.logFine(CLASSNAME, "run", "Updating team id '" + team.teamId + "' to '" + wpTeam.teamId + "' of target environment");
					team.teamId = wpTeam.teamId;
					team.fragment.put("teamId", wpTeam.teamId);
				}
			}
			
			
			String maxNumPollsStr = resolve(log, localConfig, globalContext, internalContext, false, maxNumPolls);
			String localSleepStr = resolve(log, localConfig, globalContext, internalContext, false, sleepInSecBetweenPools);

			// Defaults of 10 polls and 30 seconds apply when the resolved string is null. A
			// non-numeric value makes Integer.valueOf throw, which the catch block turns into a
			// failure status.
			int localMaxPolls = maxNumPollsStr != null ? Integer.valueOf(maxNumPollsStr) : 10;
			int localSleepInSeconds = localSleepStr != null ? Integer.valueOf(localSleepStr) : 30;
			
			// wait for process business fields to exist in workplace
			List<String> missingFields = WorkflowManagerUtilExt.waitForPorcessBusinessFields(log, rConfig, localConfig, localAppEngineAppConfigName, workplaceAppId,
					savedViewInfo.getInstanceAliases(), localMaxPolls, localSleepInSeconds);
			// A non-empty list means at least one alias from getInstanceAliases was still missing
			// after polling; the missing names are included in the message.
			if (!missingFields.isEmpty()) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
						"Failure to import saved view '" + viewName + "' - Business field(s) " + missingFields + " could not be found in PFS");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
					"Availability of instance data fields " + savedViewInfo.getInstanceAliases() + " successfully validated");
			
			// import saved view
			SavedViewInfo importedSavedView = WorkflowManagerUtilExt.importWorkplaceSavedView(log, rConfig, localConfig, localAppEngineAppConfigName, workplaceAppId, savedViewDefinitionObj.toString(1), cookies);
			if (importedSavedView.isFailure()) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
						"Failure to import saved view '" + viewName + "' - Error: " + importedSavedView.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
					"Successfully imported saved view '" + viewName + " (" + localFileName + ") with id '" + importedSavedView.id + "'");
			return AutomationActionStatus.SUCCESS;
		} catch (Exception e) {
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
					"Failure - Could not import Workplace saved view '" + viewName + "' - " + e);
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		} finally {
			// Runs for every return inside the try block, including SKIP and every failure, so
			// each started sub-action logs its completion and elapsed time from start.
			printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
