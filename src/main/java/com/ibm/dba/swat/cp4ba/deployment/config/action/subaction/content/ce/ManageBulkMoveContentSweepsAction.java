/*
 * Reconciles the bulk-move-content sweep jobs of one object store with a list of job definitions.
 * createFromJSON builds the action from a JSON config, taking the object store name and
 * credentials from the parent action when the config omits them. When run executes, it first
 * connects and resolves target classes and storage policies, so none of that lookup happens while
 * jobs are being changed. It then loads the existing sweep jobs and handles each enabled
 * definition in list order, returning a failure status at the first error. The connection is
 * closed in a finally block, and the result is SKIP when no job was created, deleted or updated.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.filenet.api.admin.StoragePolicy;
import com.filenet.api.sweep.CmBulkMoveContentJob;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE_DISPLAY;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.BulkContentMoveJobDefinition;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ClassDefinitionSearchResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.StoragePolicies;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.SweepJobCreationResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.SweepJobDeletionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.SweepJobUpdateResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.SweepJobs;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageBulkMoveContentSweepsAction extends AbstractActionSubActionBase implements ISubAction{
	
	//---static---------------------------------------------------------------------------------------------------
	
	public static final String CLASSNAME = ManageBulkMoveContentSweepsAction.class.getName();
	
	/**
	 * Value returned by getIdentifier for this sub-action type.
	 */
	public static final String IDENTIFIER = "MANAGEBULKMOVECONTENTSWEEPJOBS";
	
	public static final String OBJECTSTORENAME = "objectStoreName";
	
	private static final String USERNAME = "username";
	
	private static final String PASSWORD = "password";
	
	public static final String SWEEPJOBDEFINITIONS = "sweepJobDefinitions";
	
	
	
	
	
	/**
	 * Handed to validateConfig alongside EXPECTEDCONFIGPARAMS; objectStoreName belongs here
	 * because createFromJSON can also take it from the parent action.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(
			OBJECTSTORENAME
			);
	
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(
			SWEEPJOBDEFINITIONS
			);
	
	/**
	 * Parses the config into a new action. Validation-only mode only reports through
	 * validateConfig, while normal mode throws IllegalArgumentException for missing required
	 * parameters. Both modes go on to parse the definitions.
	 */
	public static ManageBulkMoveContentSweepsAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, 
			AutomationScriptValidationStats stats, JSONObject config) {
		
		CommonData commonData = getCommonData( debug, parent, localConfig, config);
		
		// Each of these three values comes from the config after resolve, or else from the parent
		// action, and may end up null.
		final String objectStoreName = config.has(OBJECTSTORENAME) ? resolve(debug, localConfig, config.getString(OBJECTSTORENAME)) : parent.getValue(OBJECTSTORENAME); 

		final String username = config.has(USERNAME) ? resolve(debug, localConfig, config.getString(USERNAME)) : parent.getValue(USERNAME); 

		final String password = config.has(PASSWORD) ? resolve(debug, localConfig, config.getString(PASSWORD)) : parent.getValue(PASSWORD); 
		
		// In validation-only mode no exception is thrown for missing parameters, so the action is
		// still built even if objectStoreName is null.
		if( localConfig.isOnlyValidation() ) {
			validateConfig( (debug.isInfoLoggable(CLASSNAME) ? debug : null), indent, false,
					ManageBulkMoveContentSweepsAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats,
					parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null, null);
		}else {
			// A null from isEnabled counts as disabled, so a disabled action skips the
			// required-parameter checks entirely.
			final Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if( isEnabled != null && isEnabled ) {
				if( objectStoreName == null )
					throw new IllegalArgumentException("Parameter '" + OBJECTSTORENAME + "' is missing");
				if( ! config.has(SWEEPJOBDEFINITIONS) )
					throw new IllegalArgumentException("Parameter '" + SWEEPJOBDEFINITIONS + "' is missing");
			}
		}
		
		List<BulkContentMoveJobDefinition> definitionsList = new ArrayList<BulkContentMoveJobDefinition>();
		
		// A missing sweepJobDefinitions key gives size 0 and an empty list, for example in
		// validation mode or when the action is disabled.
		final JSONArray definitions = config.has(SWEEPJOBDEFINITIONS) ? config.getJSONArray(SWEEPJOBDEFINITIONS) : null;
		final int size = definitions != null ? definitions.length() : 0;
		for(int i = 0; i < size; i++) {
			// Definitions keep their array order, and run processes them in this same order.
			definitionsList.add( BulkContentMoveJobDefinition.fromJSON(definitions.getJSONObject(i)) );
		}
		
		
		return new ManageBulkMoveContentSweepsAction(commonData, objectStoreName, username, password, definitionsList);
	}
	
	
	
	//---non-static-------------------------------------------------------------------------------------------------
	
	private String objectStoreName;
	
	/**
	 * Null when neither the config nor the parent supplies it; toJSON then leaves the key out.
	 */
	private String username;
	
	private String password;
	
	/**
	 * toJSON and run iterate over this list without a null check, so callers of the constructor
	 * must pass a non-null list.
	 */
	private List<BulkContentMoveJobDefinition> definitionsList;
	
	public ManageBulkMoveContentSweepsAction(CommonData commonData, String objectStoreName, String username, String password,
			List<BulkContentMoveJobDefinition> definitionsList) {
		super(commonData, false);
		
		this.objectStoreName = objectStoreName;
		this.username = username;
		this.password = password;
		this.definitionsList = definitionsList;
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
		// With org.json a null objectStoreName leaves that key absent, even though it is put
		// unconditionally.
		final JSONObject result = toJSONCommon();
		
		result.put(OBJECTSTORENAME, this.objectStoreName);
		
		if( this.username != null )
			result.put(USERNAME, this.username);
		if( this.password != null )
			result.put(PASSWORD, this.password);
		
		final JSONArray definitions = new JSONArray();
		for(BulkContentMoveJobDefinition definition : this.definitionsList) {
			definitions.put( definition.toJSON() );
		}
		result.put(SWEEPJOBDEFINITIONS, definitions);
		
		return result;
	}
	
	
	
	/**
	 * Runs the reconciliation. Every failure path returns FAILUREANDSKIPREMAINING if
	 * isSkipSubactionsOnFailure is set, otherwise FAILURE. Outcomes of the definitions handled
	 * before a failure are not undone.
	 */
	@Override
	public AutomationActionStatus run( ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String,Object> internalContext) {
		final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		final long start = System.currentTimeMillis();
		
		final String cpeUrlPrefix = localConfig.getCPEUrlPrefix();
		
		// This early return comes before the try block, so a disabled sub-action prints neither
		// the start nor the completion message.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		if(disabledCheckResult != null){
			return disabledCheckResult;
		}
		
		printStartSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		
		CPEConnection cpeConnection = null;
		try{
			try {
				// If connecting throws, cpeConnection stays null and the finally block skips
				// closing it.
				cpeConnection = CEManagerUtil.connectToCPEObjectStore(log, rConfig, cpeUrlPrefix, username, password, objectStoreName);
			}catch(RuntimeException e) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Logging into object store '" + objectStoreName + "' failed - " + e);
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			// A connection can succeed while the named object store is absent; that case is
			// treated as a failure too.
			if( !cpeConnection.isConnectedToObjectStore() ) {
				printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
						"Failure managing BulkContentMove sweep jobs - Object store '" + objectStoreName + "' does not exist" );
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			// resolve target class and storage policy for definitions that create or update sweep jobs
			for(BulkContentMoveJobDefinition definition : this.definitionsList) {
				// Only enabled ADD and UPDATE definitions need resolved names. Doing this pass
				// before touching any job means an unknown class or policy fails the action before
				// anything is modified.
				if( definition.isEnabled() && ( definition.getAction() == ACTION_ADD_DELETE_UPDATE_DISPLAY.ADD || definition.getAction() == ACTION_ADD_DELETE_UPDATE_DISPLAY.UPDATE) ) {
					ClassDefinitionSearchResult targetClass = null;
					if( definition.getTargetClassSymbolicName() != null ) {
						targetClass = CEManagerUtil.getClassDefinition(log, cpeConnection, definition.getTargetClassSymbolicName());
						if( ! targetClass.isSucess() ) {
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
									"Failed to manage BulkContentMove sweep jobs - "
									+ "TargetClass '" + definition.getTargetClassSymbolicName() + "' not found - Error: " + targetClass.getErrorMessage());
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						}
					}
					StoragePolicy storagePolicy = null;
					if( definition.getStoragePolicySymbolicName() != null ) {
						// The policy list is fetched again for each definition that names a
						// policy.
						final StoragePolicies storagePolicies = CEManagerUtil.getStoragePolicies(log, cpeConnection);
						if( ! storagePolicies.isSucess() ) {
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
									"Failed to manage BulkContentMove sweep jobs - "
									+ "Error: " + storagePolicies.getErrorMessage());
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						}
						// A policy name not found among those returned is reported as a failure,
						// not silently ignored.
						storagePolicy = storagePolicies.getStoragePolicy(definition.getStoragePolicySymbolicName());
						if( storagePolicy == null ) {
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
									"Failed to manage BulkContentMove sweep jobs - "
									+ "Storage Policy '" + definition.getStoragePolicySymbolicName() + "' not found");
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						}
					}
					// A missing symbolic name is stored as null, so a definition may resolve only
					// one of the two.
					definition.setResolvedSymbolicNames(targetClass != null ? targetClass.getClassDefinition() : null, storagePolicy);
				}
			}
			
			
			// This snapshot is updated through addSweepJob and removeDeletedSweepJob, so later
			// definitions see earlier changes. For example, ADD 'X' followed by DELETE 'X' deletes
			// the job that was just created.
			final SweepJobs sweepJobs = CEManagerUtil.getSweepJobs(log, cpeConnection);
			if( ! sweepJobs.isSucess() ) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
						"Failed to manage BulkContentMove sweep jobs - Error getting current sweep jobs: " + sweepJobs.getErrorMessage() );
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			// Cleared only by a successful create, delete or update; DISPLAY and skip paths leave
			// it set.
			boolean allSkipped = true;
			
			for(BulkContentMoveJobDefinition definition : this.definitionsList) {
				if( definition.isEnabled() ) {
					final String displayName = definition.getDisplayName();
					if( definition.getAction() == ACTION_ADD_DELETE_UPDATE_DISPLAY.ADD ) {
						// Sweep jobs are matched by display name, so adding a job whose name
						// already exists is a skip, not an error.
						if( sweepJobs.hasSweepJob(displayName) ) {
							printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
									"Skipping adding BulkContentMoveSweepJob '" + displayName + "' - Sweep job already exists" );
						}else {
							final SweepJobCreationResult result = CEManagerUtil.createBulkMoveContentJob(log, cpeConnection, definition);
							if( result.isSucess() ) {
								sweepJobs.addSweepJob( result.getSweepJob() );
								printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
										"Successfully created BulkContentMove sweep job '" + displayName + "'" );
								allSkipped = false;
							}else {
								printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
										"Failed to manage BulkContentMove sweep jobs - Error creating sweep job '" + displayName + "': "
												+ result.getErrorMessage() );
								return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
							}
						}
					} else if( definition.getAction() == ACTION_ADD_DELETE_UPDATE_DISPLAY.DELETE ) {
						// Deleting a job that is not there counts as already done and is skipped.
						final CmBulkMoveContentJob sweepJob = sweepJobs.getBulkMoveSweepJob(displayName);
						if( sweepJob == null ) {
							printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
									"Skipping deleting BulkContentMoveSweepJob '" + displayName + "' - Sweep job does not exist" );
						}else {
							final SweepJobDeletionResult result = CEManagerUtil.deleteSweepJob(log, cpeConnection, sweepJob);
							if( result.isSucess() ) {
								sweepJobs.removeDeletedSweepJob(sweepJob);
								printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
										"Successfully deleted BulkContentMove sweep job '" + displayName + "'" );
								allSkipped = false;
							}else {
								printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
										"Failed to manage BulkContentMove sweep jobs - Error deleting sweep job '" + displayName + ": " 
												+ result.getErrorMessage() );
								return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
							}
						}
					} else if( definition.getAction() == ACTION_ADD_DELETE_UPDATE_DISPLAY.UPDATE ) {
						final CmBulkMoveContentJob sweepJob = sweepJobs.getBulkMoveSweepJob(displayName);
						if( sweepJob == null ) {
							// UPDATE on a missing job creates it, but only when the definition
							// holds enough for creation; otherwise it fails.
							if( definition.isCompleteForCreation() ) {
								final SweepJobCreationResult result = CEManagerUtil.createBulkMoveContentJob(log, cpeConnection, definition);
								if( result.isSucess() ) {
									sweepJobs.addSweepJob( result.getSweepJob() );
									printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
											"Successfully created BulkContentMove sweep job '" + displayName + "'" );
									allSkipped = false;
								}else {
									printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
											"Failed to manage BulkContentMove sweep jobs - Error creating sweep job '" + displayName + "': "
													+ result.getErrorMessage() );
									return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
								}
							}else {
								printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
										"Failed to manage BulkContentMove sweep jobs - Error updating sweep job '" + displayName + 
										"' - Sweep job not found" );
								return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
							}
						}else {
							// Combines the definition with the existing job; isModified decides
							// whether an update call is needed at all, which keeps repeated runs
							// idempotent.
							final BulkContentMoveJobDefinition updateDefinition = new BulkContentMoveJobDefinition(definition, sweepJob);
							if( updateDefinition.isModified() ) {
								final SweepJobUpdateResult result = CEManagerUtil.updateSweepJob(log, cpeConnection, updateDefinition);
								if( result.isSucess() ) {
									printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
											"Successfully updated BulkContentMove sweep job '" + displayName + "'" );
									allSkipped = false;
								}else {
									printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
											"Failed to manage BulkContentMove sweep jobs - Error updating sweep job '" + displayName + "': "
													+ result.getErrorMessage() );
									return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
								}
							}else {
								printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
										"Skipping updating BulkContentMoveSweepJob '" + displayName + "' - Sweep job already configured as expected" );
							}
						}
					} else if( definition.getAction() == ACTION_ADD_DELETE_UPDATE_DISPLAY.DISPLAY ) {
						// Unlike DELETE and UPDATE, DISPLAY of a missing job is a failure. A list
						// with only DISPLAY definitions ends as SKIP, because DISPLAY never clears
						// allSkipped.
						final CmBulkMoveContentJob sweepJob = sweepJobs.getBulkMoveSweepJob(displayName);
						if( sweepJob == null ) {
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
									"Failed to manage BulkContentMove sweep jobs - Sweep job '" + displayName + "' not found" );
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						}else {
							// Refreshes the job to read its current server values; details are
							// logged only once the job has a sweep start date.
							sweepJob.refresh();
							if( sweepJob.get_SweepStartDate() != null ) {
								printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
										"Details for BulkContentMoveSweepJob '" + displayName + "':\n"
												+ SweepJobs.toString(sweepJob, getIndent(indent+1), true, false) );
							}
						}
					}
				}
			}
			
			// Also reached when the list is empty or every definition is disabled.
			if( allSkipped ) {
				printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
						"Skipping managing bulk content move sweep jobs - No changes required" );
				return AutomationActionStatus.SKIP;
			}
			printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
					"Successfully managed bulk content move sweep jobs" );
			return AutomationActionStatus.SUCCESS;
			
		}finally{
			// Closed only if the connect call returned; printCompleteSubAction runs on every path
			// past the disabled check, failures included.
			if(cpeConnection != null){
				CEManagerUtil.closeCPEConnection(log, cpeConnection);
			}
			printCompleteSubAction(log, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
	
	
}
