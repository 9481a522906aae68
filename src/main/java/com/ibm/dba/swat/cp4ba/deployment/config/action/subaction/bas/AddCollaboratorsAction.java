/*
 * Defines a sub-action that adds the configured principals as collaborators to one BAS solution,
 * toolkit or template, found by name and optional acronym. createFromJSON checks and reads the
 * JSON configuration, then builds an instance whose fields hold the parsed values; toJSON writes
 * those values back. run picks a BASManagerFacade search method from the type string, reads the
 * current collaborators and merges in the configured principals. It returns SKIP when the merge
 * leaves nothing to apply. Otherwise it logs in, keeps only the principals the server reports by
 * exact name, and posts that list through addCollaborators, mapping each outcome to an
 * AutomationActionStatus.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.AddCollaboratorsResult;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASManagerFacade;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASType;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.CollaboratorPrincipal;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.CollaboratorPrincipals;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.bas.BAS_PROJECT_TYPE;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddCollaboratorsAction extends AbstractActionSubActionBase implements ISubAction {

	public static final String CLASSNAME = AddCollaboratorsAction.class.getName();
	
	/**
	 * Identifier returned by getIdentifier for this sub-action.
	 */
	public static final String IDENTIFIER = "ADDCOLLABORATORS";
	
	//
	// JSON Syntax
	//
	
	private static final String PARAM_NAME = "name"; 
	private static final String PARAM_ACRONYM = "acronym"; 
	private static final String PARAM_TYPE = "type";
	private static final String PARAM_PRINCIPALS = "principals";
	
	private static final String PARAM_ISNONCASESENSITIVE = "isNonCaseSensitive"; 
	private static final String PARAM_IGNOREMISSINGPRINCIPALS = "ignoreMissingPrincipals"; 
	private static final String PARAM_MAXBASQUERYRETRIES = "maxBASQueryRetries";
	
	/**
	 * Keys that must be present; validation mode checks them, and an enabled action outside
	 * validation throws when one is absent.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(
			PARAM_NAME,
			PARAM_TYPE,
			PARAM_PRINCIPALS
			); 
	
	/**
	 * Optional keys with the default strings passed to validateConfig; the defaults for the two
	 * booleans and the retry count match the fallbacks createFromJSON applies when a key is
	 * absent.
	 */
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<>();

	static {
		OPTIONALCONFIGPARAMS.put(PARAM_ACRONYM, new Optional(true, "-null-"));
		OPTIONALCONFIGPARAMS.put(PARAM_ISNONCASESENSITIVE, new Optional(true, "false"));
		OPTIONALCONFIGPARAMS.put(PARAM_IGNOREMISSINGPRINCIPALS, new Optional(true, "false"));
		OPTIONALCONFIGPARAMS.put(PARAM_MAXBASQUERYRETRIES, new Optional(true, "5"));
	}
	
	
	
	public static AddCollaboratorsAction createFromJSON(
			ILog debug,
			int indent,
			ILocalConfig localConfig,
			IAction parent,
			AutomationScriptValidationStats stats,
			JSONObject config) {

		// Common settings are read before the validation branch, so they exist in both modes.
		CommonData commonData = AbstractActionSubActionBase.getCommonData(debug, parent, localConfig, config);

		// In validation-only mode, problems are reported through validateConfig and the stats
		// object, and an instance is still built from whatever keys exist.
		if (localConfig.isOnlyValidation()) {
			validateConfig(
					debug.isInfoLoggable(CLASSNAME)?debug:null,
					indent,
					false,
					AddCollaboratorsAction.class.getSimpleName(),
					localConfig.isOnlyValidationWithInfo(),
					stats,
					parent,
					localConfig,
					config,
					null,
					EXPECTEDCONFIGPARAMS,
					OPTIONALCONFIGPARAMS,
					null);
		}
		else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null or false result from isEnabled skips the required-key checks, so a disabled
			// action may carry a null name, type or principals list.
			if (isEnabled!=null && isEnabled)  {
				if (!config.has(PARAM_NAME))
					throw new IllegalArgumentException("Parameter '" + PARAM_NAME + "' is missing");
				if (!config.has(PARAM_TYPE))
					throw new IllegalArgumentException("Parameter '" + PARAM_TYPE + "' is missing");
				if (!config.has(PARAM_PRINCIPALS))
					throw new IllegalArgumentException("Parameter '" + PARAM_PRINCIPALS + "' is missing");
			}
		}
		
		// String values go through resolve before use; keys that are absent become null.
		String name = config.has(PARAM_NAME)?resolve(debug, localConfig, config.getString(PARAM_NAME)):null;
		String acronym = config.has(PARAM_ACRONYM)?resolve(debug, localConfig, config.getString(PARAM_ACRONYM)):null;
		String type = config.has(PARAM_TYPE)?resolve(debug, localConfig, config.getString(PARAM_TYPE)):null;
		// Stays null when absent, so toJSON can omit the key; run treats null as false.
		Boolean isNonCaseSensitive = config.has(PARAM_ISNONCASESENSITIVE)?config.getBoolean(PARAM_ISNONCASESENSITIVE):null;
		boolean ignoreMissingPrincipals = config.has(PARAM_IGNOREMISSINGPRINCIPALS)?config.getBoolean(PARAM_IGNOREMISSINGPRINCIPALS):false;
		// Falls back to 5 retries, which is then passed to every search call in run.
		int maxBASQueryRetries = config.has(PARAM_MAXBASQUERYRETRIES)?config.getInt(PARAM_MAXBASQUERYRETRIES):5;
		List<CollaboratorPrincipal> principals = new ArrayList<CollaboratorPrincipal>();
		// optJSONArray gives null for a missing or non-array value, and the size of 0 then leaves
		// the list empty.
		JSONArray arr = config.optJSONArray(PARAM_PRINCIPALS);
		int size = arr!=null?arr.length():0;
		for (int i=0; i<size;i++) {
			principals.add(new CollaboratorPrincipal(arr.getJSONObject(i)));
		}
		
		// Note that ignoreMissingPrincipals comes before isNonCaseSensitive in the constructor's
		// argument order.
		return new AddCollaboratorsAction(commonData, name, acronym, type, ignoreMissingPrincipals, isNonCaseSensitive, principals, maxBASQueryRetries);
	}

	private String name;
	private String acronym;
	private String type; 
	private Boolean isNonCaseSensitive;
	private boolean ignoreMissingPrincipals;
	/**
	 * The initial empty list is always replaced by the constructor argument.
	 */
	private List<CollaboratorPrincipal> principals = new ArrayList<CollaboratorPrincipal>();
	private int maxBASQueryRetries;
	
	public AddCollaboratorsAction(CommonData commonData, String name, String acronym, String type,
			boolean ignoreMissingPrincipals, Boolean isNonCaseSensitive, List<CollaboratorPrincipal> principals, int maxBASQueryRetries) {
		super(commonData, false);
		this.name = name;
		this.acronym = acronym;
		this.type = type;
		this.isNonCaseSensitive = isNonCaseSensitive;
		this.ignoreMissingPrincipals = ignoreMissingPrincipals;
		this.principals = principals;
		this.maxBASQueryRetries = maxBASQueryRetries;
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
		JSONObject result = toJSONCommon();
		result.put(PARAM_NAME, name);
		// org.json's put with a null value removes the key, so a null acronym, name or type is
		// left out of the output.
		result.put(PARAM_ACRONYM, acronym);
		result.put(PARAM_TYPE, type);
		result.put(PARAM_IGNOREMISSINGPRINCIPALS, ignoreMissingPrincipals);
		if (isNonCaseSensitive!=null)
			result.put(PARAM_ISNONCASESENSITIVE, isNonCaseSensitive);
		result.put(PARAM_MAXBASQUERYRETRIES, maxBASQueryRetries);
		JSONArray arr = new JSONArray();
		// Each principal is written in the form produced by getJSONForPost.
		for (CollaboratorPrincipal principal : principals)
			arr.put(principal.getJSONForPost());
		result.put(PARAM_PRINCIPALS, arr);
		return result;
	}

	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext,
				internalContext);
		// The project name is appended only when no description is set, e.g. a label of "X" with
		// name "Claims" becomes "X - Claims".
		return superLabel + (description==null?(" - "+name):"");
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		// Setup
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		final long start = System.currentTimeMillis();
		// A non-null result means the sub-action is disabled; this return happens before the try
		// block, so no completion message is printed for it.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult!=null)
			return disabledCheckResult;
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		
		// Action
		String basRESTEndpointUrl = localConfig.getBASRESTEndpointUrl();
		try {
			String basTypeStr = null;
			BASType basType = null;
			
			// get base type to be administrated
			if (BAS_PROJECT_TYPE.BAA_APP.longName.equalsIgnoreCase(type)) {
				basTypeStr = "APP";
				basType = BASManagerFacade.searchForAPPApp(debug, rConfig, basRESTEndpointUrl, name, acronym, maxBASQueryRetries);
			}
			else if (BAS_PROJECT_TYPE.BAA_TK.longName.equalsIgnoreCase(type)) {
				basTypeStr = "APP Toolkit";
				basType = BASManagerFacade.searchForAPPTK(debug, rConfig, basRESTEndpointUrl, name, acronym, maxBASQueryRetries);
			}
			else if (BAS_PROJECT_TYPE.BAA_TEMPLATE.longName.equalsIgnoreCase(type)) {
				basTypeStr = "APP Template";
				basType = BASManagerFacade.searchForAPPTemplate(debug, rConfig, basRESTEndpointUrl, name, acronym, maxBASQueryRetries);
			}
			else if (BAS_PROJECT_TYPE.WF_PA.longName.equalsIgnoreCase(type)) {
				basTypeStr = "Workflow Solution";
				basType = BASManagerFacade.searchForWFPA(debug, rConfig, basRESTEndpointUrl, name, acronym, maxBASQueryRetries);
			}
			else if (BAS_PROJECT_TYPE.WF_TK.longName.equalsIgnoreCase(type)) {
				basTypeStr = "Workflow Toolkit";
				basType = BASManagerFacade.searchForWFTK(debug, rConfig, basRESTEndpointUrl, name, acronym, maxBASQueryRetries);
			}
			else if (BAS_PROJECT_TYPE.WF_TEMPLATE.longName.equalsIgnoreCase(type)) {
				basTypeStr = "Workflow Template";
				basType = BASManagerFacade.searchForWFTemplate(debug, rConfig, basRESTEndpointUrl, name, acronym, maxBASQueryRetries);
			}
			else {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Unknown solution type '"+type+"', allowed values are 'APP', 'APP_TK', 'APP_Template' and 'WF_PA', 'WF_TK', 'WF_Template'");
				// isSkipSubactionsOnFailure decides whether the failure also skips the remaining
				// sub-actions; every failure path in run uses the same choice.
				return isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;
			}
			
			// A null result means the search found no unique match; the message suggests setting
			// an acronym only when none was given.
			if (basType==null) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Error managing collaborators for "+basTypeStr+" '"+name+"'"+(acronym!=null?(" ("+acronym+")"):"")+" - "+basTypeStr+" not found " + (acronym==null?", either it does not exist or the name is not destinctive enough, when an acronym should be specified using the \"acronym\" property":""));
				return isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;
			}
			
			boolean localIsNonCaseSensitive = isNonCaseSensitive!=null?isNonCaseSensitive.booleanValue():false; 
			
			List<CollaboratorPrincipal> currentCollabs = BASManagerFacade.getCollaboratorPrincipals(debug, rConfig, basRESTEndpointUrl, basType);


			// The merge result is the candidate list to post, built from the current and the
			// configured collaborators using the case setting.
			List<CollaboratorPrincipal> interimTarget = CollaboratorPrincipal.mergeLists(currentCollabs, principals, localIsNonCaseSensitive);

			// Skip, if nothing to add
			if (interimTarget.isEmpty()) {
				// Here principals is still the configured field, so the plural "s" and the listed
				// names refer to the configured input.
				printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping to add collaborator"+(principals.size()>1?"s":"")+" "+getCollaboratorsAsString(principals)+" to project '"+name+"' ("+basType.getAcronym()+")"+" - No changes required as collaborators to be added already present");
				return AutomationActionStatus.SKIP;
			}

			// Login after knowing skip condition
			String bpmCSRFToken = BASManagerFacade.login(debug, rConfig, basRESTEndpointUrl);
			
			List<CollaboratorPrincipal> finalTarget = new ArrayList<CollaboratorPrincipal>();
			List<String> missingPrincipals = new ArrayList<String>();
			for (CollaboratorPrincipal principal : interimTarget) {
				// This local principals shadows the field only inside the loop body, so later
				// references to principals again mean the configured list.
				CollaboratorPrincipals principals = BASManagerFacade.getPrincipalsByName(debug, rConfig, basRESTEndpointUrl, bpmCSRFToken, basType, principal.getName(), principal.isUser(), localIsNonCaseSensitive);
				// A principal is kept only when the lookup holds an exact name match. For example,
				// with candidates [alice, team] where only alice is found, finalTarget is [alice]
				// and missingPrincipals is [team].
				if (principals.hasExactPrincipal(principal.getName()))
					finalTarget.add(principal);
				else
					missingPrincipals.add(principal.getName());
			}
			
			if (!missingPrincipals.isEmpty()) {
				// Without ignoreMissingPrincipals, any missing name fails the action before
				// anything is posted; with it, a warning is logged and only the found principals
				// go on.
				if (!ignoreMissingPrincipals) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure adding collaborator"+(principals.size()>1?"s":"")+" - Following principal"+(missingPrincipals.size()>1?"s are":" is")+" missing for project '"+name+"': "+missingPrincipals);
					return isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;
				}
				else
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "WARNING - Following principal"+(missingPrincipals.size()>1?"s are":" is")+" missing and "+(missingPrincipals.size()>1?"are":"is")+" ignored when modifying collaborators for project '"+name+"': "+missingPrincipals);
			}
			
			// Reached when every candidate was missing and missing names are ignored, so there is
			// nothing left to post.
			if (finalTarget.isEmpty()) {
				String pluralS = (missingPrincipals.size()>1?"s":""); 
				printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping adding collaborator"+(principals.size()>1?"s":"")+" "+getCollaboratorsAsString(principals)+" - No changes required to collaborators of project '"+name+"' after discarding non-existing user"+pluralS+"/group"+pluralS);
				return AutomationActionStatus.SKIP;
			}
			
			// Add collaborators to project by updating the collaborator principal list with the target list
			AddCollaboratorsResult result = BASManagerFacade.addCollaborators(debug, rConfig, basRESTEndpointUrl, basType, finalTarget);
			if (result.successful) {
				printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", System.currentTimeMillis()-start, "Successfully added collaborator"+(finalTarget.size()>1?"s":"")+" "+getCollaboratorsAsString(finalTarget)+ " to solution '"+name+"'");
				return AutomationActionStatus.SUCCESS;
			}
			else {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", System.currentTimeMillis()-start, "Error adding collaborator"+(finalTarget.size()>1?"s":"")+" "+getCollaboratorsAsString(finalTarget)+ " to solution '"+name+"'\n");
				return isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;
			}
			
		}
		finally {
			// Runs on every path after the start message, including returns and exceptions thrown
			// by the facade calls, so each start message gets a matching completion message.
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
		
	}	
	
	/**
	 * Builds a bracketed, comma-separated summary such as "[alice (type) with perms access, team
	 * (type) with perms access]"; an empty list gives "[]".
	 */
	private static String getCollaboratorsAsString(List<CollaboratorPrincipal> principals) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		int size = principals.size();
		for (int i=0;i<size;i++) {
			sb.append(principals.get(i).getName()).append(" (").append(principals.get(i).getType())
				.append(") with ").append(principals.get(i).getPermissions().toStringSimple()).append(" access");
			// No separator is written after the last entry.
			if (i<size-1)
				sb.append(", ");
		}
		sb.append("]");
		return sb.toString();
	}
	
}
