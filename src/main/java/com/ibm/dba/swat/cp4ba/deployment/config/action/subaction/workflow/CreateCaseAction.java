/*
 * Builds a workflow sub-action from its JSON configuration and, when run, creates one or more
 * cases in a target object store through the workflow REST endpoint. `createFromJSON` either
 * validates the config (validation-only mode) or checks the required keys, then resolves values
 * against the local config and builds an instance. `run` resolves the stored values again, this
 * time against the global and internal contexts, and creates one case per `caseData` entry. Each
 * created case can be published into the internal context for later sub-actions, with an optional
 * pause after each creation. `toJSON` writes the stored values back in the same key layout that
 * `createFromJSON` reads.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.CreatedCase;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.WorkflowManagerUtil;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateCaseAction extends AbstractWFSubAction 
	implements ISubAction {
	
	public static final String CLASSNAME = CreateCaseAction.class.getName();	
	public static final String IDENTIFIER = "CREATECASE";
	private static final String TOSNAME = "tosName";
	private static final String CASETYPES = "caseTypes";
	private static final String VARIABLENAME = "variableName";
	private static final String CASEDATA = "caseData";
	private static final String DELAYAFTERCASECREATION = "delayAfterCaseCreation";
	private static final String USERID = "userId";
	private static final String PASSWORD = "password";

	/**
	 * Only these three keys are required; validation-only mode reports any other key that is
	 * neither here nor in the optional map.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(TOSNAME, CASETYPES, CASEDATA);
	/**
	 * Every optional key is registered with the same `Optional(true, "-none-")` settings; the
	 * static block fills the map once, when the class loads.
	 */
	private static final Map<String, AbstractActionSubActionBase.Optional> OPTIONALCONFIGPARAMS = new HashMap<String, AbstractActionSubActionBase.Optional>();
	static {		
		OPTIONALCONFIGPARAMS.put(VARIABLENAME, new AbstractActionSubActionBase.Optional(true, "-none-"));
		OPTIONALCONFIGPARAMS.put(USERID, new AbstractActionSubActionBase.Optional(true, "-none-"));
		OPTIONALCONFIGPARAMS.put(PASSWORD, new AbstractActionSubActionBase.Optional(true, "-none-"));
		OPTIONALCONFIGPARAMS.put(DELAYAFTERCASECREATION, new AbstractActionSubActionBase.Optional(true, "-none-"));
	}	

	/**
	 * Returns an instance in both modes. In validation-only mode the config is only reported on,
	 * so a missing required key still yields an instance with a null or empty field instead of an
	 * exception.
	 */
	public static CreateCaseAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {

		AbstractActionSubActionBase.CommonData commonData = getCommonData(debug, parent, localConfig, config);
		if (localConfig.isOnlyValidation()) {
			validateConfig((debug.isInfoLoggable(CLASSNAME)) ? debug: null, indent, false, CreateCaseAction.class.getSimpleName(),
			           localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null,
			           EXPECTEDCONFIGPARAMS, OPTIONALCONFIGPARAMS, null);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null result from `isEnabled` is treated like disabled, so the presence checks
			// below are skipped.
			if (isEnabled!=null && isEnabled) {		
				if (!config.has(TOSNAME)) throw new IllegalArgumentException("Parameter '"+TOSNAME+"' is missing");
				if (!config.has(CASETYPES)) throw new IllegalArgumentException("Parameter '"+CASETYPES+"' is missing");
				if (!config.has(CASEDATA)) throw new IllegalArgumentException("Parameter '"+CASEDATA+"' is missing");
				// One case type is reused for every `caseData` entry; otherwise the two arrays
				// must match one to one. For example, types `[A]` with three data entries passes,
				// types `[A,B]` with two entries passes, and types `[A,B]` with three entries
				// throws.
				if (config.getJSONArray(CASETYPES).length() > 1 && config.getJSONArray(CASEDATA).length() != config.getJSONArray(CASETYPES).length()) {
					throw new IllegalArgumentException("Parameter '"+CASETYPES+"' either needs to only have one entry or number of entries for '"+CASEDATA+"' need to match number of entries for '"+CASETYPES+"'");
				}				
			}
		}
		// Values are resolved here against the local config only. `run` resolves them again
		// against the contexts, so placeholders that only exist at run time survive this step.
		String tosName = (config.has(TOSNAME)) ? resolve(debug, localConfig, config.getString(TOSNAME)) : null;
		List<String> caseTypes = (config.has(CASETYPES)) ? resolveStringArray(debug, localConfig, config.getJSONArray(CASETYPES)) : new ArrayList<String>();
		// Unlike the other strings, the variable name is kept unresolved until `run`.
		String variableName = (config.has(VARIABLENAME)) ? config.getString(VARIABLENAME) : null;
		JSONArray caseData = (config.has(CASEDATA)) ? config.getJSONArray(CASEDATA) : null;
		// `getDelays` turns an absent key into an empty list, so the field is never null.
		List<Integer> delayAfterCaseCreation = getDelays((config.has(DELAYAFTERCASECREATION) ? config.getJSONArray(DELAYAFTERCASECREATION) : null));
		String userId = (config.has(USERID)) ? resolve(debug, localConfig, config.getString(USERID)) : null;
		String password = (config.has(PASSWORD)) ? resolve(debug, localConfig, config.getString(PASSWORD)) : null;
		
		return new CreateCaseAction(commonData, tosName, caseTypes, variableName, caseData, delayAfterCaseCreation, userId, password);
		
	}
	
	private String tosName;
	private List<String> caseTypes;
	private String variableName;
	private JSONArray caseData;
	private List<Integer> delayAfterCaseCreation;
	private String userId;
	private String password;
		
	public CreateCaseAction(AbstractActionSubActionBase.CommonData commonData, String tosName, List<String> caseTypes, String variableName, JSONArray caseData, List<Integer> delayAfterCaseCreation, String userId, String password) {
		super(commonData, false);
		
		this.tosName = tosName;
		this.caseTypes = caseTypes;
		this.variableName = variableName;
		this.caseData = caseData;
		this.delayAfterCaseCreation = delayAfterCaseCreation;
		this.userId = userId;
		this.password = password;
		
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
	 * `delayAfterCaseCreation` is left out when empty, so an instance built without delays
	 * serializes without the key. `tosName` and `caseData` are always written, even when null.
	 */
	@Override
	public JSONObject toJSON() {

		JSONObject result = toJSONCommon();
		result.put(TOSNAME, tosName);
		JSONArray caseTypesArr = new JSONArray();
		for (String casetype : caseTypes)
			caseTypesArr.put(casetype);
		result.put(CASETYPES, caseTypesArr);
		if (variableName!=null) result.put(VARIABLENAME, variableName);
		result.put(CASEDATA, caseData);
		if (!delayAfterCaseCreation.isEmpty()) {
			JSONArray delays = new JSONArray();
			for (int i=0; i<delayAfterCaseCreation.size(); i++) {
				delays.put(delayAfterCaseCreation.get(i).intValue());
			}
			result.put(DELAYAFTERCASECREATION, delays);			
		}
		if (userId!=null) result.put(USERID, userId);
		if (password!=null) result.put(PASSWORD, password);
		
		return result;
	}

	/**
	 * Returns the disabled-check result early if one is given. Otherwise it returns SUCCESS after
	 * every case is created, or a failure status (or FAILUREANDSKIPREMAINING when configured) on
	 * the first failed case or on any runtime exception.
	 */
	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		
		final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
	    final String indentStr = getIndent(indent);
	    long start = System.currentTimeMillis();
		
		AutomationActionStatus result;
	    
	    // The disabled check comes before the start message, so a disabled sub-action logs neither
	    // start nor completion from this method.
	    AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);	    
	    if (disabledCheckResult!=null) {
	        return disabledCheckResult;
	    }
	    
	    printStartSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		
		String bawRESTEndpointUrl = localConfig.getBAWAuthoringRESTEndpointUrl();
			
		// These are declared outside the try block so the catch message can name the case number,
		// type and object store that were being processed when it failed.
		int i = 0;
		String localCaseTypeName = null;
		String localTOSName = tosName;
		try {
			// An empty `caseTypes` list throws IndexOutOfBoundsException here, which the catch
			// below turns into a failure status.
			localCaseTypeName = caseTypes.get(0);
			// Resolve parameters against the contexts
			localTOSName = (tosName!=null) ? resolve(log, localConfig, globalContext, internalContext, false, tosName) : null;
			String localVariableName = (variableName!=null) ? resolve(log, localConfig, globalContext, internalContext, false, variableName) : null;
			String localUserId = (userId!=null) ? resolve(log, localConfig, globalContext, internalContext, false, userId) : null;
			String localPassword = (password!=null) ? resolve(log, localConfig, globalContext, internalContext, false, password) : null;
					
			// Retrieve number of case to create
			int len = caseData.length();
			// Process case creation
			if (len>0) {
				// With a single type, it is resolved once and used for every entry. With several
				// types, the type is resolved per index inside the loop.
				if (caseTypes.size()==1) {
					// Retrieve caseTypesName - supporting potential resolvable parameters
					localCaseTypeName = resolve(log, localConfig, globalContext, internalContext, false, caseTypes.get(0));					
					printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Starting to create '"+len+"' case"+((len>1) ? "s" : "")+" based on case type '"+localCaseTypeName+"' in TOS '"+tosName+"'");
				} else {
					printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Starting to create '"+len+"' case"+((len>1) ? "s" : "")+" based on varying case types in TOS '"+tosName+"'");
				}
				
				for (i=0; i<len; i++) {
					// Retrieve caseTypesName - supporting potential resolvable parameters
					if (caseTypes.size()>1) {
						localCaseTypeName = resolve(log, localConfig, globalContext, internalContext, false, caseTypes.get(i));
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Starting to create case based on case type '"+localCaseTypeName+"' in TOS '"+tosName+"'");						
					}
					
					// Retrieve inputParametersArray - supporting potential resolvable parameters
					String inputDataStr = resolve(log, localConfig, globalContext, internalContext, false, caseData.getJSONArray(i).toString());
					JSONArray inputDataArr = (inputDataStr!=null) ? new JSONArray(inputDataStr) : new JSONArray(); 
					
					CreatedCase createdCase = WorkflowManagerUtil.createCaseForUser(log, rConfig, bawRESTEndpointUrl, localTOSName, localCaseTypeName, inputDataArr, localUserId, localPassword);
											
					// Error handling
					if (createdCase.isFailure()) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to create case '"+(i+1)+"' - "+createdCase.getErrorMessage());
						return (isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
	
					printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Succcessfully created case '"+(i+1)+"' - CaseTitle '"+createdCase.caseTitle+"' ("+createdCase.caseIdentifier+")");
	
					// With more than one case the index is appended. For example, with variable
					// name `caseId` and three cases, the keys are `caseId0`..`caseId2` and
					// `caseIdObj0`..`caseIdObj2`; with one case they are `caseId` and `caseIdObj`.
					if (localVariableName!=null) {
						internalContext.put(localVariableName+((len>1) ? i : ""), createdCase.caseIdentifier);
						internalContext.put(localVariableName+"Obj"+((len>1) ? i : ""), createdCase);
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Added piid '"+createdCase.caseIdentifier+"' of created case into internalContext using variable name '"+localVariableName+((len>1) ? i : "")+"' and CreatedCase object with variable name '"+localVariableName+"Obj"+((len>1) ? i : "")+"'");					
					}
					// Delays are matched to cases by index and given in seconds. For example,
					// `[5,0,10]` pauses 5 s after case 1, none after case 2 and 10 s after case 3.
					// Missing entries mean no pause, and entries beyond the case count are
					// ignored.
					if (delayAfterCaseCreation!=null && i<delayAfterCaseCreation.size() && delayAfterCaseCreation.get(i) > 0) {
						int delay = delayAfterCaseCreation.get(i).intValue();
						SysOut.printlnDetailed(indentStr+"Starting to delay next case creation for '"+delay+"' seconds");
						// An interrupt ends the pause early and creation continues with the next
						// case.
						try { Thread.sleep(delay*1000); } catch (InterruptedException ie) {} // Wait n seconds		
						SysOut.printlnDetailed(indentStr+"Completed delaying next case creation for '"+delay+"' seconds");
					}
				}
				// After a full loop `i` equals `len`, so the count logged here is the number of
				// cases created.
				if (caseTypes.size()==1) {
					printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Completed to create '"+i+"' case"+((len>1) ? "s" : "")+" based on case type '"+localCaseTypeName+"' in TOS '"+localTOSName+"'");
				} else {
					printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Completed to create '"+i+"' case"+((len>1) ? "s" : "")+" based on varying case types in TOS '"+localTOSName+"'");					
				}
			}
			result = AutomationActionStatus.SUCCESS;
			
		} catch (RuntimeException e) {
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Could not create case '"+(i+1)+"' based on case type '"+localCaseTypeName+"' in '"+localTOSName+"' - "+e);
			result = (isSkipSubactionsOnFailure) ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		} finally {
			printCompleteSubAction(log, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
		return result;
	}

	/**
	 * Resolves each element against the local config only, keeping order. A non-string element
	 * makes `getString` throw, which stops `createFromJSON`.
	 */
	private static List<String> resolveStringArray(ILog debug, ILocalConfig localConfig, JSONArray values) {
		
		List<String> result = new ArrayList<String>();
		for (int i=0; i<values.length(); i++) {
			result.add(resolve(debug, localConfig, values.getString(i)));
		}
		return result;
	}
	
	/**
	 * Reads each element as an int. A non-numeric entry throws a JSONException out of
	 * `createFromJSON`.
	 */
	private static List<Integer> getDelays(JSONArray delays) {
		
		List<Integer> result = new ArrayList<Integer>();
		if (delays!=null) {
			for (int i=0; i<delays.length(); i++) {
				result.add(delays.getInt(i));
			}
			return result;
		} else return result; // empty list			
	}
	
}
