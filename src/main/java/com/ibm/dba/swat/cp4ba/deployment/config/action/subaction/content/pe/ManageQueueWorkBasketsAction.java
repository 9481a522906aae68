/*
 * Applies a JSON description of work baskets to one process engine queue. createFromJSON resolves
 * the connection values from this config or from the parent action, checks the required
 * parameters, and has parseConfig turn the workBaskets array into WorkBaskets, WorkBasket and
 * SystemField objects that the instance keeps. run connects to CE and PE, looks up the queue
 * definition, and passes each work basket to PEManagerUtil.manageQueueWorkBasket in array order,
 * stopping at the first failure. Its finally block releases the connection and logs completion.
 * toJSON writes the kept state back under the same keys that parseConfig reads.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.pe;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.ACTION;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.ManageWorkBasketResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.PEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.PESession;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.SystemFields;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.SystemFields.SystemField;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.WorkBaskets;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.WorkBaskets.WorkBasket;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances come from createFromJSON; the parsed target work baskets and resolved connection
 * values are fixed at construction and read by run, toJSON and getSubActionLabel.
 */
public class ManageQueueWorkBasketsAction extends AbstractPESubAction implements ISubAction {
	// ###############################################################################
	public static final String CLASSNAME = ManageQueueWorkBasketsAction.class.getName();
	/**
	 * Returned by getIdentifier.
	 */
	public static final String IDENTIFIER = "MANAGEQUEUEWORKBASKETS";
	// first level attributes
	protected static final String OBJECTSTORENAME = "objectStoreName";
	protected static final String CONNECTIONPOINT = "connectionPoint";
	protected static final String QUEUENAME = "queueName";
	/**
	 * Top-level flag, false when absent, handed to the WorkBaskets constructor and written back by
	 * toJSON.
	 */
	protected static final String WORKBASKETS_APPLYONLYPROVIDEDWORKBASKETS = "applyOnlyProvidedWorkBaskets";
	// workBaskets section
	protected static final String WORKBASKETS = "workBaskets";
	// - workBasket sub sections
	protected static final String WORKBASKETS_ACTION = "action";
	protected static final String WORKBASKETS_NAME = "name";
	protected static final String WORKBASKETS_DESCRIPTION = "description";
	/**
	 * Per-work-basket flag, false when absent, handed to the SystemFields constructor of that
	 * basket.
	 */
	protected static final String WORKBASKETS_APPLYONLYSPECIFIEDSYSTEMFIELDS = "onlySpecifiedOptionalSystemFields";
	protected static final String WORKBASKETS_EXPOSEDFIELDS = "exposedFields";
	// - exposedFields sub sections
	protected static final String EXPOSEDFIELDS_ACTION = "action";
	protected static final String EXPOSEDFIELDS_NAME = "name";
	protected static final String EXPOSEDFIELDS_LABEL = "label";
	protected static final String EXPOSEDFIELDS_SORTBALE = "sortable";
	// ###############################################################################
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(OBJECTSTORENAME);
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(QUEUENAME,WORKBASKETS);
	// ###############################################################################
	private String objectStoreName;
	private String username;
	private String password;
	private String connectionPoint;
	private String queueName;
	private WorkBaskets targetWorkBaskets;
	
	/**
	 * Entries are kept in array order. A missing or unparsable action, or a missing name, on a
	 * basket or a field throws IllegalArgumentException, so one bad entry rejects the whole
	 * config.
	 */
	private static WorkBaskets parseConfig(JSONObject config)
	{
		final boolean applyOnlyProvidedWorkBaskets = config.has(WORKBASKETS_APPLYONLYPROVIDEDWORKBASKETS) ? config.getBoolean(WORKBASKETS_APPLYONLYPROVIDEDWORKBASKETS) : false;
		final WorkBaskets result = new WorkBaskets(applyOnlyProvidedWorkBaskets);
		
		// Without a workBaskets array the result holds only the applyOnlyProvidedWorkBaskets flag
		// and no entries.
		final JSONArray workBaskets = config.has(WORKBASKETS)?config.getJSONArray(WORKBASKETS):null;
		
		if (workBaskets != null)
		{
			for(int wbI = 0; wbI < workBaskets.length(); wbI++)
			{
				final JSONObject workBasketJSON = workBaskets.getJSONObject(wbI);
				final String wbActionName = workBasketJSON.has(WORKBASKETS_ACTION)?workBasketJSON.getString(WORKBASKETS_ACTION):null;
				if (wbActionName == null)
				{
					throw new IllegalArgumentException("Parameter '"+WORKBASKETS_ACTION+"' is missing");
				}
				// A null from ACTION.parse is treated as an invalid value.
				final ACTION wbAction = ACTION.parse(wbActionName, true);
				if (wbAction == null)
				{
					throw new IllegalArgumentException("Value '"+wbActionName+"' specified for parameter '"+WORKBASKETS_ACTION+"' is invalid - Allowed ADD or DELETE");
				}
				final String wbName = workBasketJSON.has(WORKBASKETS_NAME)?workBasketJSON.getString(WORKBASKETS_NAME):null;
				if (wbName == null)
				{
					throw new IllegalArgumentException("Parameter '"+WORKBASKETS_NAME+"' is missing");
				}
				// Description is optional; when null, toJSON leaves it out.
				final String wbDescription = workBasketJSON.has(WORKBASKETS_DESCRIPTION)?workBasketJSON.getString(WORKBASKETS_DESCRIPTION):null;
				final boolean onlySpecifiedOptionalSystemFields = workBasketJSON.has(WORKBASKETS_APPLYONLYSPECIFIEDSYSTEMFIELDS) ? workBasketJSON.getBoolean(WORKBASKETS_APPLYONLYSPECIFIEDSYSTEMFIELDS) : false;
				// Collects this basket's exposed fields; a basket without exposedFields gets an
				// empty container.
				final SystemFields wbColumns = new SystemFields(onlySpecifiedOptionalSystemFields);
				final JSONArray exposedFields = workBasketJSON.has(WORKBASKETS_EXPOSEDFIELDS) ? workBasketJSON.getJSONArray(WORKBASKETS_EXPOSEDFIELDS) : null;
				
				if (exposedFields != null)
				{
					for(int i = 0; i < exposedFields.length(); i++)
					{
						final JSONObject exposedFieldJSON = exposedFields.getJSONObject(i);
						final String actionName = exposedFieldJSON.has(EXPOSEDFIELDS_ACTION) ? exposedFieldJSON.getString(EXPOSEDFIELDS_ACTION) : null;
						if (actionName == null)
						{
							throw new IllegalArgumentException("Parameter '"+EXPOSEDFIELDS_ACTION+"' is missing");
						}
						final ACTION action = ACTION.parse(actionName, true);
						if (action == null)
						{
							throw new IllegalArgumentException("Value '"+actionName+"' specified for parameter '"+EXPOSEDFIELDS_ACTION+"' is invalid - Allowed ADD or DELETE");
						}
						final String name = exposedFieldJSON.has(EXPOSEDFIELDS_NAME) ? exposedFieldJSON.getString(EXPOSEDFIELDS_NAME) : null;
						if (name == null)
						{
							throw new IllegalArgumentException("Parameter '"+EXPOSEDFIELDS_NAME+"' is missing");
						}
						// Label is optional and null when absent; sortable defaults to false.
						final String label = exposedFieldJSON.has(EXPOSEDFIELDS_LABEL) ? exposedFieldJSON.getString(EXPOSEDFIELDS_LABEL) : null;
						final boolean isSortable = exposedFieldJSON.has(EXPOSEDFIELDS_SORTBALE) ? exposedFieldJSON.getBoolean(EXPOSEDFIELDS_SORTBALE) : false;
						wbColumns.addSystemField(new SystemField(action, name, label, isSortable));
					}
				}
				
				result.addWorkBasket(new WorkBasket(wbAction, wbName, wbDescription, wbColumns));
			}
			
			return result;
		}
		return result;
	}
	
	/**
	 * Builds the action from its JSON block, taking the connection settings and the work basket
	 * list from that block.
	 */
	public static ManageQueueWorkBasketsAction createFromJSON(ILog debug, int indent, final ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config)
	{
		final AbstractActionSubActionBase.CommonData commonData = getCommonData(debug, parent, localConfig, config);
		
		// Explicit values go through resolve with localConfig; objectStoreName, username and
		// password fall back to the parent's values, while queueName has no fallback and stays
		// null when absent.
		final String objectStoreName = config.has(OBJECTSTORENAME) ? resolve(debug, localConfig, config.getString(OBJECTSTORENAME)) : parent.getValue(OBJECTSTORENAME);
		final String username = config.has("username") ? resolve(debug, localConfig, config.getString("username")) : parent.getValue("username");
		final String password = config.has("password") ? resolve(debug, localConfig, config.getString("password")) : parent.getValue("password");
		final String queueName = config.has(QUEUENAME) ? resolve(debug, localConfig, config.getString(QUEUENAME)) : null;
		
		// In validation mode the missing-parameter checks below are skipped and validateConfig
		// reports instead; the logger is passed only when info logging is on for this class.
		if (localConfig.isOnlyValidation()) {
			validateConfig((debug.isInfoLoggable(CLASSNAME) ? debug : null), indent, false, ManageQueueWorkBasketsAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null, null);
		} else {
			// validate required configuration fields are set only if action is not disabled
			final Boolean isEnabled = isEnabled(debug,parent,localConfig, config);
			// A null isEnabled result counts as disabled, so nothing is required then.
			if(isEnabled!=null && isEnabled)
			{
				if (objectStoreName == null )
				{
					throw new IllegalArgumentException("Parameter '"+OBJECTSTORENAME+"' is missing");
				}
				if (queueName == null )
				{
					throw new IllegalArgumentException("Parameter '"+QUEUENAME+"' is missing");
				}
				// Only presence is checked; an empty workBaskets array passes, and run then
				// returns SKIP because no basket reports work done.
				if (!config.has(WORKBASKETS))
				{
					throw new IllegalArgumentException("Parameter '"+WORKBASKETS+"' is missing");
				}
			}
		}
		
		// Unlike the other connection values, connectionPoint is used as given without resolve and
		// has no parent fallback.
		final String connectionPoint = config.has(CONNECTIONPOINT) ? config.getString(CONNECTIONPOINT) : null;
		
		// Runs in every mode and whether or not the action is enabled, so a malformed entry throws
		// here in all cases.
		final WorkBaskets targetWorkBaskets = parseConfig(config);
		
		return new ManageQueueWorkBasketsAction(commonData,objectStoreName,username,password,connectionPoint,queueName,targetWorkBaskets);
	}
	public ManageQueueWorkBasketsAction(AbstractActionSubActionBase.CommonData commonData,String objectStoreName,String username,String password,String connectionPoint,String queueName,WorkBaskets targetWorkBaskets) {
		super(commonData, false);
		this.objectStoreName = objectStoreName;
		this.username = username;
		this.password = password;
		this.connectionPoint = connectionPoint;
		this.queueName = queueName;
		this.targetWorkBaskets = targetWorkBaskets;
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
	 * Rebuilds the config shape from the kept objects. Action values come from ACTION.label, so
	 * they are written in that form rather than as the original text. With org.json, putting a
	 * null objectStoreName or queueName leaves the key out.
	 */
	@Override
	public JSONObject toJSON() {
		final JSONArray workBasketsJSON = new JSONArray();
		
		for(final WorkBasket wb : targetWorkBaskets.allWorkBaskets)
		{
			final JSONArray fields = new JSONArray();
			for(final SystemField systemField : wb.wbColumns.systemFields)
			{
				final JSONObject field = new JSONObject();
				field.put(EXPOSEDFIELDS_ACTION, systemField.action.label);
				field.put(EXPOSEDFIELDS_NAME, systemField.name);
				field.put(EXPOSEDFIELDS_LABEL, systemField.columnLabel);
				field.put(EXPOSEDFIELDS_SORTBALE, systemField.isSortable);
				fields.put(field);
			}
			
			final JSONObject wbJSON = new JSONObject();
			wbJSON.put(WORKBASKETS_ACTION, wb.action.label);
			wbJSON.put(WORKBASKETS_NAME, wb.name);
			// Omitted when null, matching parseConfig, which reads a missing description as null.
			if (wb.description != null)
			{
				wbJSON.put(WORKBASKETS_DESCRIPTION, wb.description);
			}
			wbJSON.put(WORKBASKETS_EXPOSEDFIELDS, fields);
			wbJSON.put(WORKBASKETS_APPLYONLYSPECIFIEDSYSTEMFIELDS, wb.wbColumns.onlySpecifiedOptionalSystemFields);
			
			workBasketsJSON.put(wbJSON);
		}
		
		final JSONObject result = toJSONCommon();
		result.put(OBJECTSTORENAME, objectStoreName);
		// username, password and connectionPoint are written only when set, so inherited-null
		// values do not appear.
		if (username!=null)
		{
			result.put("username", username);
		}
		if (password!=null)
		{
			result.put("password", password);
		}
		if (connectionPoint!=null)
		{
			result.put(CONNECTIONPOINT, connectionPoint);
		}
		result.put(QUEUENAME, queueName);
		result.put(WORKBASKETS_APPLYONLYPROVIDEDWORKBASKETS, targetWorkBaskets.applyOnlyProvidedWorkBaskets);
		result.put(WORKBASKETS, workBasketsJSON);
		return result;
	}
	
	@Override
	protected String getSubActionLabel(final ILog debug,Class clazz, boolean isDisabled, final ILocalConfig localConfig, final Map<String, Object> globalContext, final Map<String, Object> internalContext) {
		final String superLabel = super.getSubActionLabel(debug,clazz, isDisabled, localConfig, globalContext, internalContext);
		// Example: with objectStoreName OS1 and connectionPoint CP1 the label ends in " -
		// ObjectStore=OS1, ConnectionPoint=CP1"; with no connection point it ends in " -
		// ObjectStore=OS1".
		return superLabel+" - ObjectStore="+this.objectStoreName+((connectionPoint!=null)?", ConnectionPoint="+connectionPoint:"");
	}
	
	// ###############################################################################
	// run
	// ###############################################################################
	@Override
	public AutomationActionStatus run(ILog debug, int indent,final RetrievalConfig rConfig,final ILocalConfig localConfig,final Map<String,Object> globalContext,final Map<String,Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

		final String indentStr = getIndent(indent);
		
		final long start = System.currentTimeMillis();
		
		// check if action should get executed at all
		final AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		// A non-null status means the sub-action must not run; it is returned before any start
		// message or connection.
		if (disabledCheckResult != null)
		{
			return disabledCheckResult;
		}
		
		// print start
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		
		// Passed to connectToCEAndPE together with the object store and credentials.
		final String cpeUrlPrefix = localConfig.getCPEUrlPrefix();
		
		// Declared outside the try so that the finally block can release it on every exit path; if
		// connectToCEAndPE throws, release receives null.
		AbstractPESubAction.ConnectionInfo conInfo = null;
		try
		{
			// Connect to CE and PE
			conInfo = connectToCEAndPE(debug, isFineLoggable, CLASSNAME, indentStr, rConfig, cpeUrlPrefix, isSkipSubactionsOnFailure, objectStoreName, username, password, connectionPoint);
			// A non-null result from the connection step is returned as this sub-action's status;
			// the finally block still runs.
			if (conInfo.result != null)
			{
				return conInfo.result;
			}
			
			final PESession peSession = conInfo.peSession;
			final AbstractPESubAction.QueueInfo queueInfo = getQueueDefinition(debug, isFineLoggable, CLASSNAME, indentStr, peSession, queueName);
			// The same pattern applies to the queue lookup: a set result ends the run before any
			// work basket is touched.
			if (queueInfo.result != null)
			{
				return queueInfo.result;
			}
			
			// Stays true unless some basket reports it was not skipped. Example: two baskets,
			// first skipped and second applied, gives SUCCESS; both skipped, or an empty list,
			// gives SKIP.
			boolean isSkipped = true;
			for(final WorkBasket workBasket : targetWorkBaskets.allWorkBaskets)
			{
				// Baskets are applied one at a time in parse order; when a later one fails, the
				// earlier ones are not undone here.
				final ManageWorkBasketResult wbResult = PEManagerUtil.manageQueueWorkBasket(debug,peSession, queueInfo.queueDef, workBasket);
				// Messages are printed before the success check, so they appear for a failing
				// basket as well.
				printMessages(indentStr, wbResult.getMessages());
				if (!wbResult.isSucess())
				{
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure managing work baskets for queue '"+queueName+"' in isolated region '"+peSession.getIsolatedRegionName()+"' - Error: '"+wbResult.getErrorMessage()+"'");
					// The inherited isSkipSubactionsOnFailure flag decides whether the failure
					// also skips the remaining sub-actions.
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				
				if (!wbResult.isSkipped())
				{
					isSkipped = false;
				}
			}
			
			return isSkipped ? AutomationActionStatus.SKIP : AutomationActionStatus.SUCCESS;
		}
		finally
		{
			// Runs after every return above, including the early ones, so the connection is
			// released and completion is logged with the elapsed time since start.
			release(debug,conInfo);
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
