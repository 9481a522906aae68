/*
 * Deletes Business Automation Insights artifacts of one configured type. For indices it removes
 * all documents from each index found under each listed base name. For dashboards and goals it
 * deletes the named ones, or with a lone "*" every one listed by the server. In that case, when
 * handleAllUserArtifacts is true, it first runs an owner update with the resolved admin user.
 * createFromJSON builds and checks the instance from JSON, toJSON writes it back, and run
 * dispatches on artifactType. deleteGoals calls deleteDashboards for dashboards that reference a
 * goal. Index lookups are cached in internalContext under "indices_" plus the endpoint URL, so
 * later runs against the same endpoint reuse them.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bai;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.bai.BAIManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.bai.BAIOperationResult;
import com.ibm.dba.swat.cp4ba.deployment.util.bai.BAI_ARTIFACT_TYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.bai.Dashboard;
import com.ibm.dba.swat.cp4ba.deployment.util.bai.Dashboards;
import com.ibm.dba.swat.cp4ba.deployment.util.bai.Goal;
import com.ibm.dba.swat.cp4ba.deployment.util.bai.Goals;
import com.ibm.dba.swat.cp4ba.deployment.util.bai.Indices;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.ReplacementVarResolver;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reports itself as neither a download nor a test-connection sub-action, and is identified by
 * IDENTIFIER.
 */
public class DeleteBAIArtifactAction extends AbstractActionSubActionBase implements ISubAction {

	/**
	 * Used as the logger key for the isInfoLoggable and isFineLoggable checks and in every log
	 * message.
	 */
	public static final String CLASSNAME = DeleteBAIArtifactAction.class.getName();
	
	public static final String IDENTIFIER = "DELETEARTIFACT";
	
	// Config Params
	protected static final String ARTIFACTNAMES = "artifactNames";
	protected static final String ARTIFACTTYPE = "artifactType";
	/**
	 * The key text says "Referencing" while the constant says "REFERENCED". Both mean the same
	 * flag, which lets deleteGoals delete a dashboard that uses a goal before deleting the goal.
	 */
	protected static final String DELETEREFERENCEDDASHBOARD = "deleteReferencingDashboard";
	/**
	 * Only consulted on the "*" paths of the dashboard and goal branches, where true triggers the
	 * owner update before listing.
	 */
	protected static final String HANDLEALLUSERARTIFACTS = "handleAllUserArtifacts";
	/**
	 * Names skipped by deleteDashboards and deleteGoals, and also passed to the listing and
	 * owner-update calls.
	 */
	protected static final String EXCLUDEARTIFACTNAMES = "excludeArtifactNames";

	// List of mandatory params
	private final static List<String> EXPECTEDCONFIGPARAMS =
			Arrays.asList(
					ARTIFACTNAMES,
					ARTIFACTTYPE
					);

	// List of optional, but expected params and their default values
	private final static Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<>();

	static
	{
		// These defaults are only handed to validateConfig. At runtime an absent boolean key
		// leaves the field null, which every check here treats like false.
		OPTIONALCONFIGPARAMS.put(DELETEREFERENCEDDASHBOARD, new Optional(true, "false"));
		OPTIONALCONFIGPARAMS.put(HANDLEALLUSERARTIFACTS, new Optional(true, "false"));
		// createFromJSON never reads this default, and an absent key simply yields an empty
		// exclusion list.
		OPTIONALCONFIGPARAMS.put(EXCLUDEARTIFACTNAMES, new Optional(true, "-not used-"));
	}
	
	// Config data
	protected List<String> artifactNames;
	/**
	 * Stays null when the key is absent, or when it does not parse in validation or disabled mode.
	 * run then matches no branch and returns SUCCESS.
	 */
	protected BAI_ARTIFACT_TYPE artifactType;
	/**
	 * Null or false makes deleteGoals fail on the first goal that a dashboard uses.
	 */
	protected Boolean deleteReferencedDashboard;
	protected Boolean handleAllUserArtifacts;
	/**
	 * Always a list, possibly empty, for instances built by createFromJSON. deleteDashboards and
	 * deleteGoals call contains on it without a null check.
	 */
	protected List<String> excludeArtifactNames;
	
	/**
	 * Builds the sub-action from its JSON config. Missing mandatory keys or an unknown
	 * artifactType throw IllegalArgumentException only when the sub-action is enabled outside
	 * validation. Names are trimmed, so [" A ", "B"] becomes ["A", "B"].
	 */
	public static DeleteBAIArtifactAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config)
	{
		CommonData commonData = AbstractActionSubActionBase.getCommonData(debug, parent, localConfig, config); 

		BAI_ARTIFACT_TYPE artifactType = null;
		
		// In validation mode the config is validated against an empty instance of this class,
		// which is needed to properly assign the stats. Otherwise the mandatory params are
		// checked if the sub-action is enabled.
		if (localConfig.isOnlyValidation())
		{

			// Logging is passed only when info logging is on. The throwaway instance from the
			// private constructor exists only so the stats are attributed to this class.
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "DeleteBAIArtifactAction", localConfig.isOnlyValidationWithInfo(), stats, parent,
					new DeleteBAIArtifactAction(config), localConfig, config, null, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		}
		else
		{
			// A null result from isEnabled counts as disabled, so the mandatory keys are then not
			// enforced.
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			
			if ((isEnabled != null) && isEnabled)
			{
				// Checks presence only. A value of the wrong JSON type fails later, in
				// getJSONArray or getString.
				if (!config.has(ARTIFACTNAMES))
				{
					throw new IllegalArgumentException("Parameter '" + ARTIFACTNAMES + "' is missing");
				}
				if (!config.has(ARTIFACTTYPE))
				{
					throw new IllegalArgumentException("Parameter '" + ARTIFACTTYPE + "' is missing");
				}
			}
		}

		// This parse and the reads below run in every mode, including validation, and tolerate
		// absent keys and an unparsable type unless the sub-action is enabled outside validation.
		if (config.has(ARTIFACTTYPE))
		{
			try
			{
				// The raw value goes through resolve before parsing, and parse throws
				// IllegalArgumentException for a value it does not accept.
				artifactType = BAI_ARTIFACT_TYPE.parse(resolve(debug, localConfig, config.getString(ARTIFACTTYPE)));
			}
			catch (IllegalArgumentException e)
			{
				// isEnabled is evaluated again here, so the error propagates under the same
				// condition as the missing-key checks above.
				if (!localConfig.isOnlyValidation() && Boolean.TRUE.equals(isEnabled(debug, parent, localConfig, config)))
					throw e;
			}
		}

		JSONArray artifactNamesArr = config.has(ARTIFACTNAMES) ? config.getJSONArray(ARTIFACTNAMES) : null;
		List<String> artifactNames = new ArrayList<>();
		// A size of 0 for an absent key leaves an empty list rather than null.
		int size = artifactNamesArr != null ? artifactNamesArr.length() : 0;
		for (int i = 0; i < size; i++) {
			artifactNames.add(artifactNamesArr.getString(i).trim());
		}
		
		JSONArray excludedArtifactNamesArr = config.has(EXCLUDEARTIFACTNAMES) ? config.getJSONArray(EXCLUDEARTIFACTNAMES) : null;
		List<String> excludeArtifactNames = new ArrayList<>();
		size = excludedArtifactNamesArr != null ? excludedArtifactNamesArr.length() : 0;
		for (int i = 0; i < size; i++) {
			excludeArtifactNames.add(excludedArtifactNamesArr.getString(i).trim());
		}

		Boolean handleAllUserArtifacts = null;
		if (config.has(HANDLEALLUSERARTIFACTS))
		{

			// The org.json getBoolean accepts a boolean or the strings "true" and "false" and
			// throws JSONException otherwise.
			handleAllUserArtifacts = config.getBoolean(HANDLEALLUSERARTIFACTS);
		}

		Boolean deleteReferencedGoals = null;
		if (config.has(DELETEREFERENCEDDASHBOARD))
		{

			// Despite its name, this local holds the deleteReferencingDashboard flag and becomes
			// the constructor's deleteReferencedDashboard argument.
			deleteReferencedGoals = config.getBoolean(DELETEREFERENCEDDASHBOARD);
		}

		// Argument order follows the constructor signature, not the order of the field
		// declarations.
		return new DeleteBAIArtifactAction(commonData, artifactNames, artifactType, excludeArtifactNames, handleAllUserArtifacts, deleteReferencedGoals);
	}
	
	/**
	 * Hook that reports a present but unparsable artifactType by incrementing errorCount and
	 * adding a message, without throwing.
	 */
	@Override
	protected void customValidation(ILog log, ILocalConfig localConfig, JSONObject config, AutomationScriptValidationStats stats, List<String> messages) {
		// Make sure that enum params are set to an expected value; a missing one is reported as
		// missing by validateConfig
		if (!config.has(ARTIFACTTYPE))
			return;

		try
		{
			BAI_ARTIFACT_TYPE.parse(resolve(log, localConfig, config.getString(ARTIFACTTYPE)));
		}
		catch (IllegalArgumentException e)
		{
			++stats.errorCount;
			messages.add("Error - " + e.getMessage() + "for mandatory config param '" + ARTIFACTTYPE + "'");
		}
	}
	
	/**
	 * Used only as the validation target in createFromJSON. All config fields stay null.
	 */
	private DeleteBAIArtifactAction(JSONObject config) {
		super(new CommonData(null, config, true, false, null, null, 0, 0, null, null, false), false);
	}

	/**
	 * Stores the given lists by reference.
	 */
	public DeleteBAIArtifactAction(CommonData commonData, List<String> artifactNames, BAI_ARTIFACT_TYPE artifactType, List<String> excludeArtifactNames, Boolean handleAllUserArtifacts, Boolean deleteReferencedDashboard) {
		super(commonData, false);
		this.artifactNames = artifactNames;
		this.artifactType = artifactType;
		this.handleAllUserArtifacts = handleAllUserArtifacts;
		this.excludeArtifactNames = excludeArtifactNames;
		this.deleteReferencedDashboard = deleteReferencedDashboard;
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
	 * artifactNames is always written. The exclusion list is written only when non-empty, and the
	 * type and booleans only when non-null, so absent keys stay absent on the way back out. For
	 * example, an empty exclusion list produces no excludeArtifactNames key.
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONCommon();

		JSONArray artifactNamesArr = new JSONArray();
		for (String artifactName : artifactNames) {
			artifactNamesArr.put(artifactName);
		}
		result.put(ARTIFACTNAMES, artifactNamesArr);
		
		if ((excludeArtifactNames != null) && (!excludeArtifactNames.isEmpty()))
		{
			JSONArray excludeArtifactNamesArr = new JSONArray();
			for (String artifactName : excludeArtifactNames) {
				excludeArtifactNamesArr.put(artifactName);
			}
			result.put(EXCLUDEARTIFACTNAMES, excludeArtifactNamesArr);
		}

		if (artifactType != null)
		{
			result.put(ARTIFACTTYPE, artifactType.label);
		}
		
		if (handleAllUserArtifacts != null)
		{
			result.put(HANDLEALLUSERARTIFACTS, handleAllUserArtifacts);
		}
		
		if (deleteReferencedDashboard != null)
		{
			result.put(DELETEREFERENCEDDASHBOARD, deleteReferencedDashboard);
		}
		
		return result;
	}

	/**
	 * Returns early when handleTestForDisabledSubAction yields a status; that return comes before
	 * the try, so completion is not logged for it. Otherwise the branch for artifactType runs. Any
	 * failure returns FAILUREANDSKIPREMAINING when isSkipSubactionsOnFailure is set, else FAILURE.
	 */
	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		
		long start = System.currentTimeMillis();
		
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null)
			return disabledCheckResult;
		
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		
		try {
			if (artifactType == BAI_ARTIFACT_TYPE.INDEX)
			{
				String baiESRESTEndpointUrl = localConfig.getESRESTEndpointUrl();
				
				// Cached per endpoint URL, so sub-actions aimed at the same endpoint share one
				// lookup.
				Indices indices = (Indices) internalContext.get("indices_" + baiESRESTEndpointUrl);
				
				if (indices == null)
				{
					indices = BAIManagerUtil.getIndices(debug, rConfig, baiESRESTEndpointUrl);
					// A failed lookup is returned before it reaches the cache, so a later run
					// queries again.
					if (!indices.success)
					{
						printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Indices could not be determined - " + indices);
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE; 
					}
	
					internalContext.put("indices_" + baiESRESTEndpointUrl, indices);
				}
				
				// Stays SKIP unless at least one index is actually cleared. For names ["a"]
				// mapping to one empty and one non-empty index, the result is SUCCESS.
				AutomationActionStatus overallResult = AutomationActionStatus.SKIP;
				
				for (String artifactName : artifactNames) {
					// An unknown base name aborts with failure, even if indices for earlier names
					// were already cleared. Those deletions are not undone.
					List<Indices.Index> replacements = indices.indexByBaseName.get(artifactName);
					if (replacements == null)
					{
						printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Index name for index fragment '" + artifactName + "' could not be found");
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					
					for (Indices.Index replacement : replacements)
					{
						// Empty indices are skipped without a delete call and do not change
						// overallResult.
						if (BAIManagerUtil.isIndexEmpty(debug, rConfig, baiESRESTEndpointUrl, replacement.name))
						{
							printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of data in index '" + replacement.name + "' - Index is already empty");
							continue;
						}
	
						boolean result = BAIManagerUtil.deleteAllDocsFromIndex(debug, rConfig, baiESRESTEndpointUrl, replacement.name);
						
						if (result)
						{
							printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully deleted data in index '" + replacement.name + "'");
							overallResult = AutomationActionStatus.SUCCESS;
						}
						else
						{
							printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Error deleting data in index '" + replacement.name + "'");
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE; 
						}
					}
				}
				
				if (overallResult == AutomationActionStatus.SKIP)
				{
					printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of all data in indices - Indices are already empty");
				}
				
				return overallResult;
			}
			
			// The constant name is used exactly as spelled in BAI_ARTIFACT_TYPE.
			if (artifactType == BAI_ARTIFACT_TYPE.DASHHBOARD)
			{
				String baiBPCRESTEndpointUrl = localConfig.getBAIBPCRESTEndpointUrl();
				
				// The wildcard applies only as the sole entry. ["*", "x"] is treated as two
				// literal dashboard names.
				if ((artifactNames.size() == 1) && (artifactNames.get(0).equals("*")))
				{

					if (Boolean.TRUE.equals(handleAllUserArtifacts))
					{
						String baiESRESTEndpointUrl = localConfig.getESRESTEndpointUrl(); 
						
						// Resolves the admin user from the replacement variable, using the global
						// and internal contexts.
						String adminOwner = ReplacementVarResolver.resolve(debug, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, localConfig, globalContext, internalContext, false, "$$(cp4baAdminUsr)$$");

						BAIOperationResult result = BAIManagerUtil.updateOwnerForNonBuiltInArtifact(debug, rConfig, baiESRESTEndpointUrl, "icp4ba-bai-store-dashboards", excludeArtifactNames, adminOwner, 1000);
						if (result.isFailure())
						{
							printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to change security for dashboards - " + result.getErrorMessage());
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;							
						}
						else
						{
							// A counter of 0 is logged as a skip, but execution still continues to
							// the listing and deletion below.
							if (result.getCounter() == 0)
							{
								printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping changing security for dashboards - No dashboards for specified users found");
							}
							else
							{
								printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully changed security for " + result.getCounter() + " dashboards: " + result.getMessageArrayStyle());
							}
							
						}
					}
					
					Dashboards dashboards = BAIManagerUtil.getDashboards(debug, rConfig, baiBPCRESTEndpointUrl, true, excludeArtifactNames);
					// An empty listing returns SKIP without calling deleteDashboards.
					if (dashboards.dashboardsByName.isEmpty())
					{
						printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of dashboards - No dashboards found");
						return AutomationActionStatus.SKIP;
					}
					
					// Passing false for deleteReferencing only changes the wording of the log
					// messages.
					if (deleteDashboards(debug, isFineLoggable, indentStr, rConfig, baiBPCRESTEndpointUrl, false, dashboards))
						return AutomationActionStatus.SUCCESS;
					else
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				else
				{

					Dashboards dashboards = new Dashboards();
					
					for (String artifactName : artifactNames) {
						
						Dashboard dashboard = BAIManagerUtil.getDashboard(debug, rConfig, baiBPCRESTEndpointUrl, artifactName);
						// All names are fetched before anything is deleted. The first missing
						// dashboard returns SKIP, so none of the listed dashboards is deleted,
						// even those that exist.
						if (dashboard.doesExist() && !dashboard.hasError())
							dashboards.addDashboard(dashboard);
						else if (!dashboard.doesExist())
						{
							printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of dashboard '" + artifactName + "' - Dashboard does not exist");
							return AutomationActionStatus.SKIP;
						}
						else if (dashboard.hasError())
						{
							printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure while retrieving dashboard '" + artifactName + "' - " + dashboard.outputMessage);
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						}
					}
					
					// With an empty artifactNames list the collection is empty, so
					// deleteDashboards returns true and the result is SUCCESS.
					if (deleteDashboards(debug, isFineLoggable, indentStr, rConfig, baiBPCRESTEndpointUrl, false, dashboards))
						return AutomationActionStatus.SUCCESS;
					else
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
			}

			// Mirrors the dashboard branch, but passes deleteReferencedDashboard so deleteGoals
			// can remove dashboards that use a goal.
			if (artifactType == BAI_ARTIFACT_TYPE.GOAL)
			{
				String baiBPCRESTEndpointUrl = localConfig.getBAIBPCRESTEndpointUrl();
				
				// As for dashboards, "*" counts as the wildcard only when it is the sole entry.
				if ((artifactNames.size() == 1) && (artifactNames.get(0).equals("*")))
				{

					if (Boolean.TRUE.equals(handleAllUserArtifacts))
					{
						String baiESRESTEndpointUrl = localConfig.getESRESTEndpointUrl();
						
						String adminOwner = ReplacementVarResolver.resolve(debug, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, localConfig, globalContext, internalContext, false, "$$(cp4baAdminUsr)$$");

						BAIOperationResult result = BAIManagerUtil.updateOwnerForNonBuiltInArtifact(debug, rConfig, baiESRESTEndpointUrl, "icp4ba-bai-store-goals", excludeArtifactNames, adminOwner, 1000);
						if (result.isFailure())
						{
							printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to change security for goals - " + result.getErrorMessage());
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;							
						}
						else
						{
							if (result.getCounter() == 0)
							{
								printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping changing security for goals - No goals for specified users found");
							}
							else
							{
								printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully changed security for " + result.getCounter() + " goals: " + result.getMessageArrayStyle());
							}
							
						}
					}

					Goals goals = BAIManagerUtil.getGoals(debug, rConfig, baiBPCRESTEndpointUrl, true, excludeArtifactNames);
					if (goals.goalsByName.isEmpty())
					{
						printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of goals - No goals found");
						return AutomationActionStatus.SKIP;
					}
					
					// An empty goal listing already returned SKIP above, so reaching this point
					// means at least one goal was listed.
					if (deleteGoals(debug, isFineLoggable, indentStr, rConfig, baiBPCRESTEndpointUrl, deleteReferencedDashboard, goals))
						return AutomationActionStatus.SUCCESS;
					else
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				else
				{

					Goals goals = new Goals();
					
					for (String artifactName : artifactNames) {
						
						Goal goal = BAIManagerUtil.getGoal(debug, rConfig, baiBPCRESTEndpointUrl, artifactName);
						// Lookup stops at the first missing goal (SKIP) or retrieval error
						// (failure), before any goal is deleted.
						if (goal.doesExist() && !goal.hasError())
							goals.addGoal(goal);
						else if (!goal.doesExist())
						{
							printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of goal '" + artifactName + "' - Goal does not exist");
							return AutomationActionStatus.SKIP;
						}
						else if (goal.hasError())
						{
							printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure while retrieving goal '" + artifactName + "' - " + goal.outputMessage);
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						}
					}
					
					if (deleteGoals(debug, isFineLoggable, indentStr, rConfig, baiBPCRESTEndpointUrl, deleteReferencedDashboard, goals))
						return AutomationActionStatus.SUCCESS;
					else
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
			}
			
			// Reached when artifactType is null or matches none of the three branches, and reports
			// SUCCESS without doing anything.
			return AutomationActionStatus.SUCCESS;
		}
		finally {
			// Logs completion and elapsed time for every return inside the try, and also when an
			// exception escapes.
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}

	/**
	 * Deletes each dashboard by id in map-value order and stops at the first error, returning
	 * false. Deletions already made stay done. An empty collection, or one where every name is
	 * excluded, returns true.
	 */
	private boolean deleteDashboards(ILog debug, boolean isFineLoggable, String indentStr, RetrievalConfig rConfig,
			String baiBPCRESTEndpointUrl, boolean deleteReferencing, Dashboards dashboards) {
		
		for (Dashboard dashboard : dashboards.dashboardsByName.values()) {
			// The exclusion check repeats here because callers build collections from listings or
			// lookups that may still contain excluded names.
			if (excludeArtifactNames.contains(dashboard.name))
				continue;
			
			Dashboard deletedDashboard = BAIManagerUtil.deleteDashboard(debug, rConfig, baiBPCRESTEndpointUrl, dashboard.id);
			
			if (deletedDashboard.hasError())
			{
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "deleteDashboards", "Failure deleting" + (deleteReferencing ? " referencing" : "") + " dashboard '" + dashboard.name + "' - " + deletedDashboard.outputMessage);
				return false;
			}
			printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "deleteDashboards", "Sucessfully deleted" + (deleteReferencing ? " referencing" : "") + " dashboard '" + dashboard.name + "'");					
		}
		
		return true;
	}

	private boolean deleteGoals(ILog debug, boolean isFineLoggable, String indentStr, RetrievalConfig rConfig,
			String baiBPCRESTEndpointUrl, Boolean deleteReferencedDashboard, Goals goals) {
		
		// Processes goals in map-value order and returns false at the first goal it cannot delete.
		// Goals and dashboards deleted before that point stay deleted.
		for (Goal goal : goals.goalsByName.values()) {
			if (excludeArtifactNames.contains(goal.name))
				continue;
			
			if (goal.isUsedInDashboard())
			{
				// Fails before touching this goal when the flag is null or false.
				if ((deleteReferencedDashboard == null) || !deleteReferencedDashboard)
				{
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "deleteGoals", "Failure deleting goal '" + goal.name + "' - Goal is referenced by dashboard '" + goal.displayableDashboardName + "'");
					return false;
				}
				
				Dashboards dashboards = new Dashboards();
				// Looks the dashboard up by goal.displayableDashboardName, the same lookup run
				// uses for configured dashboard names.
				Dashboard dashboard = BAIManagerUtil.getDashboard(debug, rConfig, baiBPCRESTEndpointUrl, goal.displayableDashboardName);
				// A dashboard showing several of the goals is gone with the first of them.
				if (dashboard.doesExist() || dashboard.hasError())
					dashboards.addDashboard(dashboard);

				// If the dashboard no longer exists and there was no error, the collection is
				// empty, so this returns true and the goal deletion proceeds. The true argument
				// only marks the messages as "referencing".
				boolean result = deleteDashboards(debug, isFineLoggable, indentStr, rConfig, baiBPCRESTEndpointUrl, true, dashboards);
				if (!result)
				{
					return false;
				}
			}
			
			// Deletes the goal by id only after any referencing dashboard has been removed.
			Goal deletedGoal = BAIManagerUtil.deleteGoal(debug, rConfig, baiBPCRESTEndpointUrl, goal.id);
			
			if (deletedGoal.hasError())
			{
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "deleteGoals", "Failure deleting goal '" + goal.name + "' - " + deletedGoal.outputMessage);
				return false;
			}
			printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "deleteGoals", "Sucessfully deleted goal '" + goal.name + "'");					
		}
		
		return true;
	}

}
