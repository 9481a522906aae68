/*
 * Reconciles the event subscriptions of one object store with a list of definitions taken from
 * JSON configuration. createFromJSON reads the object store name and credentials, either from its
 * own keys or from the parent, and then either validates the configuration or checks the required
 * parameters. It keeps only class-subscription definitions, and toJSON writes the same keys back.
 * run connects and loads the event actions, which it uses to resolve definitions before anything
 * is changed. It then loads the existing subscriptions as a cache and adds, deletes, updates or
 * displays each enabled definition in list order, returning at the first failure. The connection
 * is closed and the completion message printed in a finally block.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.filenet.api.events.EventAction;
import com.filenet.api.events.Subscription;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE_DISPLAY;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.AbstractSubscriptionDefinition;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.Actions;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ClassSubscriptionDefinition;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.SubscriptionCreationResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.SubscriptionDeletionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.SubscriptionUpdateResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.Subscriptions;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages P8 Subscriptions
 */
public class ManageSubscriptionsAction extends AbstractActionSubActionBase implements ISubAction {

	/**
	 * CLASSNAME
	 */
	public static final String CLASSNAME = ManageSubscriptionsAction.class.getName();
	/**
	 * IDENTIFIER
	 */
	public static final String IDENTIFIER = "MANAGESUBSCRIPTIONS";

	/**
	 * OBJECTSTORENAME
	 */
	public static final String OBJECTSTORENAME = "objectStoreName";

	/**
	 * USERNAME
	 */
	private static final String USERNAME = "username";
	
	/**
	 * PASSWORD
	 */
	private static final String PASSWORD = "password";
	
	
	/**
	 * SUBSCRIPTIONDEFINITIONS
	 */
	public static final String SUBSCRIPTIONDEFINITIONS = "subscriptionDefinitions";

	/**
	 * Passed to validateConfig together with EXPECTEDCONFIGPARAMS. The object store name can be
	 * inherited from the parent (see createFromJSON), while the subscription definitions are read
	 * only from this action's own config.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(OBJECTSTORENAME);
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(SUBSCRIPTIONDEFINITIONS);


	/**
	 * from json
	 * @param debug
	 * @param indent
	 * @param localConfig
	 * @param parent
	 * @param stats
	 * @param config
	 * @return
	 */
	public static ManageSubscriptionsAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent,AutomationScriptValidationStats stats, JSONObject config) {

		// Gathers the settings common to all actions, which the constructor hands straight to the
		// superclass.
		CommonData commonData = getCommonData(debug, parent, localConfig, config);

		/** get parameter from json */
		String objectStoreName = config.has(OBJECTSTORENAME) ? resolve(debug, localConfig, config.getString(OBJECTSTORENAME)) : parent.getValue(OBJECTSTORENAME);
		// Username and password follow the same rule as the object store name: this action's own
		// key, resolved against localConfig, wins; otherwise the parent's value is used. Either
		// may end up null, and toJSON then leaves it out.
		String username = config.has(USERNAME) ? resolve(debug, localConfig, config.getString(USERNAME)) : parent.getValue(USERNAME);
		String password = config.has(PASSWORD) ? resolve(debug, localConfig, config.getString(PASSWORD)) : parent.getValue(PASSWORD);

		
		// In validation-only mode nothing is checked for presence here; validateConfig reports
		// into stats instead. It receives the logger only when info logging is on for this class,
		// otherwise null.
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, ManageSubscriptionsAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null, null);
		} else {
			/** verify config params */
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// isEnabled may return null; null or false skips both checks, so a disabled action can
			// be built without an object store name or definitions.
			if (isEnabled != null && isEnabled == true) {
				if (objectStoreName == null) {
					throw new IllegalArgumentException("Parameter '" + OBJECTSTORENAME + "' is missing");
				}
				if (!config.has(SUBSCRIPTIONDEFINITIONS)) {
					throw new IllegalArgumentException("Parameter '" + SUBSCRIPTIONDEFINITIONS + "' is missing");
				}

			} // E/O if( isEnabled != null && isEnabled == true )
		}
		
		// parse list of subscription definitions, if provided
		List<AbstractSubscriptionDefinition> definitionsList = new ArrayList<AbstractSubscriptionDefinition>();
		// Parsing runs in every mode, including validation and disabled. A missing array gives an
		// empty list, and elements of any type other than class subscription are dropped silently.
		// For example, three JSON elements with one of another type yield two definitions.
		final JSONArray definitions = config.has(SUBSCRIPTIONDEFINITIONS) ? config.getJSONArray(SUBSCRIPTIONDEFINITIONS) : null;
		final int size = definitions != null ? definitions.length() : 0;
		for( int i = 0; i < size; i++) {
			AbstractSubscriptionDefinition.SUBSCRIPTIONTYPE subscriptionType = AbstractSubscriptionDefinition.getSubscriptionType(definitions.getJSONObject(i));		
			if( subscriptionType == AbstractSubscriptionDefinition.SUBSCRIPTIONTYPE.CLASSSUBSCRIPTION ) {
				definitionsList.add(ClassSubscriptionDefinition.fromJSON(definitions.getJSONObject(i)));
			}	
		} // E/O for each json element
	    
		// Username and password may be null here; run passes them to the connection call as they
		// are.
		return new ManageSubscriptionsAction(commonData, objectStoreName, username, password, definitionsList);
	}


	/**
	 * Object store that run connects to; it can be null only when the action was disabled or built
	 * in validation mode.
	 */
	private String objectStoreName;

	private String username;

	private String password;

	/**
	 * Processed in list order by run, so an earlier definition's effect is visible to a later one
	 * with the same display name.
	 */
	private List<AbstractSubscriptionDefinition> definitionsList;

	/**
	 * constructor
	 * 
	 * @param commonData
	 * @param objectStoreName
	 * @param username
	 * @param password
	 * @param definitionsList
	 */
	public ManageSubscriptionsAction(CommonData commonData, String objectStoreName, String username, String password, List<AbstractSubscriptionDefinition> definitionsList ) {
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
	 * to json
	 * @return
	 */
	@Override
	public JSONObject toJSON() {
		// org.json's put removes the key when given null, so a null object store name simply does
		// not appear in the output.
		JSONObject result = toJSONCommon();

		result.put(OBJECTSTORENAME, objectStoreName);

		if( username != null) {
			result.put(USERNAME, username);
		}
		if( password != null) {
			result.put(PASSWORD, password);
		}		
		
		// Always written as an array, empty if there are no definitions, so feeding the output
		// back to createFromJSON still finds the required key.
		JSONArray definitions = new JSONArray();
		for(AbstractSubscriptionDefinition definition : this.definitionsList ) {
			definitions.put(definition.toJSON());
		} // E/O for each definition
		result.put(SUBSCRIPTIONDEFINITIONS, definitions);

		return result;
	}

	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {

		final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);

		// Start time handed to printCompleteSubAction in the finally block.
		long start = System.currentTimeMillis();
		String text;
		
		// determine CPE URL prefix
		final String cpeUrlPrefix = localConfig.getCPEUrlPrefix();

		// check if sub action is disabled
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		// A non-null status means the sub-action is disabled. It returns before the start message
		// and outside the try, so no connection is made and no completion message is printed.
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}

		// print start msg
		printStartSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		// initialize result
		AutomationActionStatus result = AutomationActionStatus.FAILURE;
		
		// create connection object
		CPEConnection cpeConnection = null;
		// Every return inside this try, including the early failure exits, still runs the finally
		// block, which closes the connection and prints the completion message.
		try {
			// connect to object store to manage subscriptions
			// note: if this fails, just reproduce the error message and fail this sub-action
			try {
				// A login error thrown as RuntimeException becomes a failure status rather than
				// propagating. cpeConnection then stays null, so the finally block skips closing
				// it.
				cpeConnection = CEManagerUtil.connectToCPEObjectStore(log, rConfig, cpeUrlPrefix, this.username, this.password, this.objectStoreName);
			}
			catch( RuntimeException ce ) {
				text = ce.toString();
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Logging into object store '" + this.objectStoreName + "' failed - " + text);
				
				// exit, depending on flag, skip sub actions if failed is true
				result = this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				// Status depends on isSkipSubactionsOnFailure: FAILUREANDSKIPREMAINING when set,
				// plain FAILURE otherwise; the same choice is made at every failure exit below.
				return result;
			}
						
			// check if current user is connected to object store
			if( cpeConnection.isConnectedToObjectStore()) {
								
				// note: only class subscriptions are supported

				// determine list of event actions for event action verification
				Actions actions = CEManagerUtil.getEventActions(log, cpeConnection);
				// exit if it's not possible to retrieve the list of event actions
				if( actions.isFailure()) {
					// Event actions must be known before definitions can be resolved, so without
					// them nothing is attempted.
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage subscriptions - Current event actions could not be determined - Error: "+actions.getErrorMessage());
					result = this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					return result;				
				}		

				// loop over definitions and verify that each referenced event action exists and resolve IDs as appropriate
				for(AbstractSubscriptionDefinition definition : this.definitionsList) {
					// only do if enabled
					if (definition.isEnabled() && (definition.getAction() == ACTION_ADD_DELETE_UPDATE_DISPLAY.ADD
							|| definition.getAction() == ACTION_ADD_DELETE_UPDATE_DISPLAY.UPDATE && definition.getEventActionName() != null)) {
						// verify that event action already exists - if not, fail this subaction
						EventAction eventAction = actions.getEventActionByName(definition.getEventActionName());
						// ADD definitions need an event action, UPDATE definitions only when they name
						// one (to create a missing subscription); an update keeps the subscription's
						// own. DELETE and DISPLAY pass this loop untouched.
						if( eventAction == null ) {
							// This loop runs before any subscription is created, deleted or
							// updated. A missing event action therefore fails the sub-action with
							// the object store left unchanged.
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage subscriptions - Event action '"+definition.getEventActionName()+"' not found");
							result = this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
							return result;																				
						}
						else {
							// resolve/initialize references
							text = definition.resolve(log, cpeConnection, eventAction);
							if( text != null ) {
								printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage subscriptions - " + text);
								result = this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
								return result;																				
							}
						}
					}
				} // E/O for each definition
							
				// determine list of subscriptions for subscription verification
				Subscriptions subscriptions = CEManagerUtil.getSubscriptions(log, cpeConnection);
				// exit if it's not possible to retrieve the list of subscriptions
				if( subscriptions.isFailure()) {
					// Loaded once and then used as a cache. The add and remove calls below keep it
					// in step, so an ADD followed by a DELETE of the same name in one list finds
					// the subscription just created.
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage subscriptions - Current subscriptions could not be determined: "+subscriptions.getErrorMessage());
					result = this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					return result;				
				}
				
				// loop over definitions and manage subscriptions as programmed
				boolean skipAllAction = true;
				// skipAllAction stays true until a create, delete or update succeeds. DISPLAY
				// never clears it, so a list that only displays ends with SKIP.
				for(AbstractSubscriptionDefinition definition : this.definitionsList) {
					// only do if enabled
					if( definition.isEnabled()) {
						// determine subscription name
						final String subscriptionDisplayName = definition.getDisplayName();						
						// add subscription as appropriate
						if( definition.getAction() == ACTION_ADD_DELETE_UPDATE_DISPLAY.ADD ) {
							// Existence is judged by display name only; an existing subscription
							// is skipped without comparing its settings with the definition.
							if( subscriptions.hasSubscription(subscriptionDisplayName)) {
								printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping adding subscription '"+subscriptionDisplayName+"' - Subscription already exists");								
							}
							else {						
								// On failure the sub-action stops, so subscriptions created by
								// earlier definitions in this run stay in place.
								SubscriptionCreationResult creationResult = CEManagerUtil.createSubscription(log, cpeConnection, definition);
								if( creationResult.isFailure()) {
									printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage subscriptions - Error creating subscription '"+subscriptionDisplayName+"': "+creationResult.getErrorMessage());
									result = this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
									return result;
								}
								else {
									// add subscription to cache
									subscriptions.addSubscription(creationResult.getSubscription());
									printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully created subscription '"+subscriptionDisplayName+"'");
									skipAllAction = false;
								}
							}
						}
						// delete subscription as appropriate
						else if( definition.getAction() == ACTION_ADD_DELETE_UPDATE_DISPLAY.DELETE ) {
							// Looked up by display name in the cache, which reflects earlier
							// additions and deletions in this run.
							Subscription subscription = subscriptions.getSubscription(subscriptionDisplayName);
							if( subscription == null) {
								// A missing subscription is a skip for DELETE, whereas DISPLAY
								// treats the same case as a failure.
								printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deleting subscription '"+subscriptionDisplayName+"' - Subscription does not exist");								
							}
							else {						
								SubscriptionDeletionResult deletionResult = CEManagerUtil.deleteSubscription(log, cpeConnection, subscription);
								if( deletionResult.isFailure()) {
									printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage subscriptions - Error deleting subscription '"+subscriptionDisplayName+"': "+deletionResult.getErrorMessage());
									result = this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
									return result;
								}
								else {
									// remove subscription from cache
									subscriptions.removeDeletedSubscription(subscription);
									printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully deleted subscription '"+subscriptionDisplayName+"'");
									skipAllAction = false;
								}
							}
						}
						// update/add subscription as appropriate
						else if( definition.getAction() == ACTION_ADD_DELETE_UPDATE_DISPLAY.UPDATE ) {
							// UPDATE also covers creation. A missing subscription is created only
							// when the definition is complete enough, for example when it named an
							// event action that the earlier loop resolved; otherwise it fails.
							Subscription subscription = subscriptions.getSubscription(subscriptionDisplayName);
							if( subscription == null) {
								// if subscription definition is incomplete, then fail
								if( !definition.isCompleteForCreation() ) {
									printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage subscriptions - Error updating subscription '"+subscriptionDisplayName+"' - Subscription not found");
									result = this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
									return result;									
								}
								else {
									// if subscription does not exist, then create it
									SubscriptionCreationResult creationResult = CEManagerUtil.createSubscription(log, cpeConnection, definition);
									if( creationResult.isFailure()) {
										printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage subscriptions - Error creating subscription '"+subscriptionDisplayName+"': "+creationResult.getErrorMessage());
										result = this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
										return result;
									}
									else {
										// add subscription to cache
										subscriptions.addSubscription(creationResult.getSubscription());
										printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully created subscription '"+subscriptionDisplayName+"'");
										skipAllAction = false;										
									}
								}								
							}
							else {		
								// A definition is built from the configured definition and the
								// existing subscription and used for comparison. Only class
								// subscriptions are handled; any other type throws
								// IllegalArgumentException, which leaves run after the finally
								// block has run.
								AbstractSubscriptionDefinition updateDefinition = null;
								// handle the different subscription types when updating
								if(definition.getSubscriptionType() == AbstractSubscriptionDefinition.SUBSCRIPTIONTYPE.CLASSSUBSCRIPTION) {
									updateDefinition = new ClassSubscriptionDefinition(definition, subscription);
								}
								else {
									/* unsupported */
									throw new IllegalArgumentException("Unsupported subscription type");
								}
								// update subscription only if needed
								if( updateDefinition.isModified()) {										
									// The update call is made only when isModified reports a
									// difference, so an unchanged subscription costs no write and
									// does not clear skipAllAction.
									SubscriptionUpdateResult updateResult = CEManagerUtil.updateSubscription(log, cpeConnection, updateDefinition);
									if( updateResult.isFailure()) {
										printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage subscriptions - Error updating subscription '"+subscriptionDisplayName+"': "+updateResult.getErrorMessage());
										result = this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
										return result;
									}
									else {
										printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully updated subscription '"+subscriptionDisplayName+"'");
										skipAllAction = false;																
									}								
								}								
								else {
									printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping updating subscription '"+subscriptionDisplayName+"' - Subscription already configured as expected");							}
							}
						}
						// display subscription details as appropriate
						else if( definition.getAction() == ACTION_ADD_DELETE_UPDATE_DISPLAY.DISPLAY ) {
							// DISPLAY changes nothing; a missing subscription still ends the whole
							// sub-action with a failure status.
							Subscription subscription = subscriptions.getSubscription(subscriptionDisplayName);
							if( subscription == null) {
								printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage subscriptions - Subscription '"+subscriptionDisplayName+"' not found");								
								result = this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
								return result;
							}
							else {				
								// Details are indented one level deeper than the sub-action's own
								// messages.
								printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Details for subscription '" + subscriptionDisplayName + "':\n" + Subscriptions.toString(subscription, getIndent(indent+1), true));								
							}
						}
					} // E/O if( definition.isEnabled())
				} // E/O for each definition				
				// set success status and print appropriate message based on updates done
				if( skipAllAction ) {
					// Also reached when the list is empty or every definition is disabled, since
					// the loop then changes nothing.
					printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping managing subscriptions - No changes required");
					result =AutomationActionStatus.SKIP;
				}
				else {
					printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully managed subscriptions");
					result = AutomationActionStatus.SUCCESS;
				}
			}
			else {
				// Reached when the login itself succeeded but no object store connection resulted.
				// The message is printed through printFineMsg rather than the failure printer,
				// though the status is still a failure.
				printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure managing subscriptions - Object store '"+this.objectStoreName+"' does not exist");
				// exit, depending on flag, skip sub actions if failed is true
				result = this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}				
		}
		finally {
			// Null only when the login threw, in which case there is nothing to close.
			if( cpeConnection != null) {
				CEManagerUtil.closeCPEConnection(log, cpeConnection);
			}			
			// print complete msg
			printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}

		// Reached only when no early return happened; result was initialised to FAILURE and is set
		// on both branches of the connected check.
		return result;
	}

}
