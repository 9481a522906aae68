/*
 * Builds a sub-action from JSON and, when run, connects to a CPE object store and makes its
 * FileNet event actions match a list of definitions, each marked ADD, DELETE or UPDATE.
 * createFromJSON takes the object store name and credentials from its own config or from the
 * parent action, checks or reports the config, then parses every definition. run opens one
 * connection, loads the existing event actions once, and applies the definitions in list order.
 * After each create or delete it updates that loaded collection, so later definitions with the
 * same display name see the change. Each reported failure returns at once, and the finally block
 * closes the connection and logs completion.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.filenet.api.events.EventAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ActionCreationResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ActionDeletionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ActionUpdateResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.Actions;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.EventActionDefinition;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * JSONObject data structure as expected for managing event actions
{
 "objectStoreName": "<Name of object store where the event actions shall be managed>",
 "username": "<optional>",
 "password": "<optional>",
 "eventActionDefinitions": [
	{
	  "displayName": "<Name of event action to create, update or delete>",
	  "action": "<String, maps to ACTION_ADD_DELETE_UPDATE (ADD, DELETE, UPDATE)>",
	  "scriptTextFile": "<optional, file containing the script text, relative to the resources base path>",
	  ...
	}
  ]
}
 */
public class ManageEventActionsAction extends AbstractActionSubActionBase  implements  ISubAction {

	public static final String CLASSNAME = ManageEventActionsAction.class.getName();

	public static final String IDENTIFIER = "MANAGEEVENTACTIONS";
	
	public static final String OBJECTSTORENAME = "objectStoreName";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	
	public static final String EVENTACTIONDEFINITIONS = "eventActionDefinitions";
	
	/**
	 * Passed to validateConfig apart from EXPECTEDCONFIGPARAMS because objectStoreName may be left
	 * out here and inherited from the parent (see createFromJSON).
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(OBJECTSTORENAME);
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(EVENTACTIONDEFINITIONS);
	
	private String objectStoreName;
	private String username;
	private String password;
	
	/**
	 * Parsed once in createFromJSON. run applies the entries in this order, so order matters when
	 * two entries share a display name.
	 */
	private List<EventActionDefinition> definitionsList;

	public static ManageEventActionsAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent,
			AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		// Each of these three values comes from this config, passed through resolve, when the key
		// is present; otherwise it comes from the parent's value. username and password can
		// therefore stay null.
		String objectStoreName = config.has(OBJECTSTORENAME) ? resolve(debug, localConfig,config.getString(OBJECTSTORENAME)) : parent.getValue(OBJECTSTORENAME);
		String username = config.has(USERNAME) ? resolve(debug, localConfig,config.getString(USERNAME)) : parent.getValue(USERNAME);
		String password = config.has(PASSWORD) ? resolve(debug, localConfig,config.getString(PASSWORD)) : parent.getValue(PASSWORD);

		// In validation-only mode nothing is thrown here; problems are reported through
		// validateConfig and stats instead. The debug log is handed over only when info logging is
		// on for this class.
		if (localConfig.isOnlyValidation()) {
			validateConfig(
					debug.isInfoLoggable(CLASSNAME) ? debug : null, 
					indent, 
					false, 
					ManageEventActionsAction.class.getSimpleName(),
					localConfig.isOnlyValidationWithInfo(), 
					stats, 
					parent, 
					localConfig, 
					config, 
					EXPECTEDCONFIGPARAMSWITHPARENT, 
					EXPECTEDCONFIGPARAMS, 
					null, 
					null);
		} else {
			// isEnabled may return null. The required-parameter checks run only for an explicit
			// true, so a disabled sub-action can be built without objectStoreName or definitions.
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled) {
				if (objectStoreName == null) {
					throw new IllegalArgumentException("Parameter '" + OBJECTSTORENAME + "' is missing");
				}		
				if (!config.has(EVENTACTIONDEFINITIONS)) {
					throw new IllegalArgumentException("Parameter '" + EVENTACTIONDEFINITIONS + "' is missing");
				}
			}			
		}
		
		// A missing definitions array gives an empty list. run then changes nothing and returns
		// SKIP, because allSkipped is never cleared.
		List<EventActionDefinition> definitionsList = new ArrayList<EventActionDefinition>();
		JSONArray definitions = config.has(EVENTACTIONDEFINITIONS) ? config.getJSONArray(EVENTACTIONDEFINITIONS) : null;
		int size = definitions != null ? definitions.length() : 0;
		for (int i = 0 ; i < size ;i++) {
			definitionsList.add(EventActionDefinition.fromJSON(definitions.getJSONObject(i)));
		}
		
		return new ManageEventActionsAction(commonData, objectStoreName, username, password, definitionsList);
	}
	

	public ManageEventActionsAction(CommonData commonData, String objectStoreName, String username, String password, List<EventActionDefinition> definitionsList) {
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

	/**
	 * username and password are written only when non-null. Reading the JSON back with
	 * createFromJSON then falls back to the parent's values again.
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONCommon();
		result.put(OBJECTSTORENAME, objectStoreName);
		if (username != null)  result.put (USERNAME, username);
		if (password != null)  result.put (PASSWORD, password);

		JSONArray definitions = new JSONArray();
		for (EventActionDefinition definition : definitionsList) {
			definitions.put(definition.toJSON());
		}
		result.put(EVENTACTIONDEFINITIONS, definitions);
		
		return result;
	}

	@Override
	public AutomationActionStatus run(
			ILog log, 
			int indent, 
			RetrievalConfig rConfig, 
			ILocalConfig localConfig, 
			Map<String, Object> globalContext,
			Map<String, Object> internalContext) {		
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);

		final long start = System.currentTimeMillis();
		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();
		
		// A non-null status means the sub-action is disabled, and it is returned before any
		// connection is opened. The try/finally starts later, so printCompleteSubAction is not
		// called on this path.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(
				log, 
				isFineLoggable, 
				getClass(), 
				indentStr, 
				localConfig,
				globalContext, 
				internalContext);

		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}
		printStartSubAction(
				log, 
				isFineLoggable, 
				getClass(), 
				indentStr, 
				localConfig, 
				globalContext,
				internalContext);

		// Script files are resolved against this path plus the parent's relative base path (see
		// the script-loading step below).
		String basePath = localConfig.getResourcesBasePath();
		
		CPEConnection cpeConnection = null;
		try {
			try {
				// A RuntimeException during login is logged and turned into a failure status.
				// cpeConnection stays null, so the finally block skips closing it.
				cpeConnection =  CEManagerUtil.connectToCPEObjectStore(log, rConfig, cpeUrlPrefix, username, password, objectStoreName);
			} catch (RuntimeException e) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Logging into object store '" + objectStoreName + "' failed - " + e);
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// The login can succeed while the named object store is missing, so this check is
			// separate from the exception handling above.
			if (!cpeConnection.isConnectedToObjectStore()) {
				printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure managing BulkContentMove sweep jobs - Object store '" + objectStoreName + "' does not exist");
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;	
			}
			
			// The event actions are fetched once and then kept in step locally. This avoids a
			// fresh query per definition.
			Actions actions = CEManagerUtil.getEventActions(log, cpeConnection);
			if (!actions.isSucess()) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage Event Actions - Error getting current event actions: " + actions.getErrorMessage());
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;	
			}
			
			// Cleared only by an actual create, delete or update. Skipped and disabled definitions
			// leave it true.
			boolean allSkipped = true;
			for (EventActionDefinition definition : definitionsList) {
				// A disabled definition is passed over without touching the server or allSkipped.
				if (!definition.isEnabled()) continue; //skip disabled event action definitions
				String displayName = definition.getDisplayName();
				
				// Script text is read only for ADD and UPDATE, and only when a file is named. For
				// example, base path "/res", relative base path "/ce" and file "ea.js" give
				// "/res/ce/ea.js". A read failure ends the whole run, and changes already made for
				// earlier definitions stay in place.
				if (definition.getAction() != ACTION_ADD_DELETE_UPDATE.DELETE && definition.getScriptTextFile() != null) {
					//Read script text from file:
					String scriptFileName = basePath + parent.getRelativeBasePath() + "/" + definition.getScriptTextFile();
					try {
						String scriptFileContent = FileUtil.readFileToString(scriptFileName);
						definition.setScriptTextInternal(scriptFileContent);
					} catch (IOException e) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage event "
								+ "actions - Error loading event file '" + definition.getScriptTextFile() + "' (" + 
								scriptFileName + ") for event action '" + displayName + "': " + e);
						return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;	
					}
				}
								
				if (definition.getAction() == ACTION_ADD_DELETE_UPDATE.ADD) {
				    // ADD compares only the display name. An existing action with different
				    // settings is left unchanged; UPDATE is the action that reconciles content.
				    if (actions.hasEventAction(displayName)) {
						printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping adding EventAction '" + 
				    		   displayName + "' - Event action already exists");
                        continue;
                    }
                    ActionCreationResult result = CEManagerUtil.createAction(log, cpeConnection, definition);
                    if (!result.isSucess()) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage event "
								+ "actions - Error creating event action '" + displayName + "': " + result.getErrorMessage());
				    	return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;	
                    }
                    // Recording the new action means a later ADD of the same name is skipped and a
                    // later DELETE can find it.
                    actions.addAction(result.getAction());
					printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully created event action '" + displayName + "'");
                    allSkipped = false;
				} else if (definition.getAction() == ACTION_ADD_DELETE_UPDATE.DELETE) {
					// Lookup is by display name, so DELETE removes the action that the cached
					// collection returns for that name.
					EventAction eventAction = actions.getEventActionByDisplayName(displayName);
				    if (eventAction == null) {
						printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deleting event action '" + 
					                 displayName + "' - Event action does not exist");
                        continue;
                    }
                    ActionDeletionResult result = CEManagerUtil.deleteAction(log, cpeConnection, eventAction);
                    if (!result.isSucess()) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage event "
								+ "actions - Error deleting event action '" + displayName + ": " + result.getErrorMessage());
				    	return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;	
                    }
                    // Removing it from the collection lets a later definition with the same name
                    // treat it as absent, for example an ADD that recreates it.
                    actions.removeDeletedEventAction(eventAction);
					printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully deleted event action '" + displayName + "'");
                    allSkipped = false;					
				} else if (definition.getAction() == ACTION_ADD_DELETE_UPDATE.UPDATE) {
					EventAction eventAction = actions.getEventActionByDisplayName(displayName);
				    // UPDATE of a missing action creates it, so UPDATE behaves as "create or bring
				    // up to date".
				    if (eventAction == null) {
    					//perform create
                        ActionCreationResult result = CEManagerUtil.createAction(log, cpeConnection, definition);
                        if (!result.isSucess()) {
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage event "
									+ "actions - Error creating event action '" + displayName + "': " + result.getErrorMessage());
					    	return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;	
                        }
                        actions.addAction(result.getAction());
						printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully created event action '" + displayName + "'");
                        allSkipped = false;
                    } else {
                    	// The new definition combines the requested settings with the existing
                    	// server object. isModified decides whether a server call is needed at
                    	// all. The cache is not touched because the same action object remains.
                    	EventActionDefinition updateDefinition = new EventActionDefinition(definition, eventAction);
                    	if (updateDefinition.isModified()) {
                            ActionUpdateResult result = CEManagerUtil.updateAction(log, cpeConnection, updateDefinition);
                            if (!result.isSucess()) {
								printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage event "
										+ "actions - Error updating event action '" + displayName + "': " + result.getErrorMessage());
						    	return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;	
                            }
							printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully updated event action '" + displayName + "'");
                            allSkipped = false;
                    	} else {
    						printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping updating event action '" + 
                    				displayName + "' - Event action already configured as expected");
                    	}
                    }
				}
			}
			// SKIP is returned when the list is empty, when every definition is disabled, or when
			// each one needed no change.
			if (allSkipped) {
				printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping managing event actions - No changes required");
				return AutomationActionStatus.SKIP;	
				
			}
			printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully managed vent actions");
			return AutomationActionStatus.SUCCESS;			
		} finally {
			if (cpeConnection != null) {
				CEManagerUtil.closeCPEConnection(log, cpeConnection);
			}
			printCompleteSubAction(
					log, 
					isFineLoggable, 
					getClass(), 
					indentStr, 
					start,
					localConfig, 
					globalContext,
					internalContext);
		}
	}	
}
