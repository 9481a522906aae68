/*
 * Builds, from a JSON config, a sub-action that creates a class definition in an object store, and
 * runs it. createFromJSON resolves each value, falling back to the parent action for the object
 * store name, username and password. It then either records validation results or throws when an
 * enabled sub-action lacks a required key, and hands all values to the constructor. run connects,
 * treats an existing class with the same symbolic name as a skip, resolves every named property
 * template and the base class, and only then creates the class. toJSON writes the fields back
 * under the same keys createFromJSON reads.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.filenet.api.admin.PropertyTemplate;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ClassDefinitionSearchResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.IClassDefinitionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.PropertyTemplates;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateClassDefinitionAction extends AbstractActionSubActionBase implements ISubAction {
	
	/**
	 * Used as the logger name in every log check and message below, so logging for this sub-action
	 * can be tuned by its class name.
	 */
	public static final String CLASSNAME = CreateClassDefinitionAction.class.getName();
	public static final String IDENTIFIER = "CREATECLASSDEFINITION";

	/**
	 * These key names are shared by createFromJSON, which reads them, and toJSON, which writes
	 * them, so the two stay symmetric.
	 */
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	
	/**
	 * Keys that may be given either in this config or on the parent action; they go to
	 * validateConfig as a list separate from the keys that must appear here.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(new String[] {
			"objectStoreName"
	});

	/**
	 * Keys that must appear in this sub-action's own config; they are checked in both the
	 * validation-only and the execution branch of createFromJSON.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] {
			"baseClassSymbolicName",
			"className",
			"classSymbolicName",
			"propertyTemplateNames"
	});
	
	/**
	 * Optional keys paired with the default values handed to validateConfig; the execution path
	 * does not use this map and instead falls back to null and false directly.
	 */
	private static final Map<String,Optional> OPTIONALCONFIGPARAMS = new HashMap<>();
	static {
		OPTIONALCONFIGPARAMS.put("classDescription", new Optional(true, "-null-")); 
		OPTIONALCONFIGPARAMS.put("enableCBR", new Optional(true, "false")); 
	}
	

	private String objectStoreName;
	private String username;
	private String password;
	private String baseClassSymbolicName;
	private String className;
	private String classSymbolicName;
	private String classDescription;
	private boolean enableCBR;
	/**
	 * The constructor always replaces this initial list with the list it is given.
	 */
	private List<String> propertyTemplateNames = new ArrayList<>();
	
	
	public static CreateClassDefinitionAction createFromJSON(
			ILog debug, 
			int indent,
			ILocalConfig localConfig, 
			IAction parent, 
			AutomationScriptValidationStats stats,
			JSONObject config) {
		
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		
		// A key in this config wins over the parent; only the config value goes through resolve,
		// while the parent's value is taken as returned.
		String objectStoreName = config.has("objectStoreName") ?
				resolve(debug, localConfig, config.getString("objectStoreName")) : 
				parent.getValue("objectStoreName");
				
		String username = config.has(USERNAME) ? 
				resolve(debug, localConfig, config.getString(USERNAME)) : parent.getValue(USERNAME);
				
		String password = config.has(PASSWORD) ? 
				resolve(debug, localConfig, config.getString(PASSWORD)) : parent.getValue(PASSWORD);
				
		
		// In validation-only mode, problems are reported through validateConfig and stats rather
		// than thrown, and the object is still built afterwards.
		if(localConfig.isOnlyValidation()) {
			// The logger is passed only when info logging is on for this class; otherwise null is
			// passed.
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "CreateClassDefinitionAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		}
		else {			
			
			// check for enabled
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null result from isEnabled is handled like false, so a disabled or undecided
			// sub-action skips all required-key checks.
			if(isEnabled != null && isEnabled) {
				// needs to be done if execution and if sub action will run
				if(objectStoreName == null) {
					// The object store name is checked on its resolved value, which may come from
					// the parent, while the other four are checked only for presence of the key in
					// this config.
					throw new IllegalArgumentException("Parameter 'objectStoreName' is missing");
				}
				if(!config.has("baseClassSymbolicName")) {
					throw new IllegalArgumentException("Parameter 'baseClassSymbolicName' is missing");
				}
				if(!config.has("className")) {
					throw new IllegalArgumentException("Parameter 'className' is missing");
				}
				if(!config.has("classSymbolicName")) {
					throw new IllegalArgumentException("Parameter 'classSymbolicName' is missing");
				}
				if(!config.has("propertyTemplateNames")) {
					throw new IllegalArgumentException("Parameter 'propertyTemplateNames' is missing");
				}
			}
		}
		
		
		// These reads run in every mode, including validation-only and disabled, so an absent key
		// is read here as null or an empty list.
		String baseClassSymbolicName = config.has("baseClassSymbolicName") ? resolve(debug, localConfig, config.getString("baseClassSymbolicName")) : null;
		String className = config.has("className") ? resolve(debug, localConfig, config.getString("className")) : null;
		String classSymbolicName = config.has("classSymbolicName") ? resolve(debug, localConfig, config.getString("classSymbolicName")) : null;
		String classDescription = config.has("classDescription") ? resolve(debug, localConfig, config.getString("classDescription")) : null;
		// enableCBR is read as a JSON boolean and, unlike the string values, does not go through
		// resolve.
		boolean enableCBR = config.has("enableCBR") ? config.getBoolean("enableCBR") : false;
		List<String> propertyTemplateNames = new ArrayList<>();
		// A missing array gives an empty list, so run would then resolve no property templates and
		// pass none to the creation call.
		JSONArray propTemplates = config.has("propertyTemplateNames") ? config.getJSONArray("propertyTemplateNames") : new JSONArray();
		for(int i=0; i < propTemplates.length(); i++) {
			propertyTemplateNames.add(propTemplates.getString(i));
		}
		
		CreateClassDefinitionAction result = new CreateClassDefinitionAction(
				commonData,
				objectStoreName, 
				username, password,
				baseClassSymbolicName,
				className, classSymbolicName,
				classDescription,
				enableCBR,
				propertyTemplateNames
				);
				
		return result;
	}
	
	
	/**
	 * Stores the values as given, with no checks; the list reference is kept, so later changes to
	 * the caller's list show up here.
	 */
	public CreateClassDefinitionAction(		
			CommonData commonData,
			String objectStoreName,
			String username, String password,
			String baseClassSymbolicName,
			String className, String classSymbolicName,
			String classDescription,
			boolean enableCBR,
			List<String> propertyTemplateNames
			) {
		super(commonData, false);
		
		this.objectStoreName = objectStoreName;
		this.username = username;
		this.password = password;
		this.baseClassSymbolicName = baseClassSymbolicName;
		this.className = className;
		this.classSymbolicName = classSymbolicName;
		this.classDescription = classDescription;
		this.enableCBR = enableCBR;
		this.propertyTemplateNames = propertyTemplateNames;
	}
	
	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}
	
	@Override
	public boolean isDownloadResourceSubAction() {
		// Both flags are false, so this sub-action counts neither as a resource download nor as a
		// connection test.
		return false;
	}
	
	@Override
	public boolean isTestConnectionSubAction() {
		return false;
	}
	
	@Override
	public JSONObject toJSON() {
		
		// The template names are copied into a JSON array in list order, matching the array
		// createFromJSON reads.
		JSONArray propTemplates = new JSONArray();
		for(String name : propertyTemplateNames) {
			propTemplates.put(name);
		}
		
		JSONObject result = toJSONCommon();
		
		// The object store name, class names and base class are put even when null; with org.json,
		// putting a null value leaves the key out.
		result.put("objectStoreName", objectStoreName);
		if(username != null) {
			result.put(USERNAME, username);
		}
		if(password != null) {
			result.put(PASSWORD, password);
		}
		result.put("baseClassSymbolicName", baseClassSymbolicName);
		result.put("className", className);
		result.put("classSymbolicName", classSymbolicName);
		if(classDescription != null) {
			result.put("classDescription", classDescription);
		}
		// enableCBR is always written, even when false.
		result.put("enableCBR", enableCBR);
		result.put("propertyTemplateNames", propTemplates);
		
		return result;
	}
	
	@Override
	protected String getSubActionLabel(
			ILog debug, 
			Class clazz,
			boolean isDisabled, 
			ILocalConfig localConfig,
			Map<String, Object> globalContext, 
			Map<String, Object> internalContext) {
		
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
		
		// String.valueOf turns a null parent label into the text null; for a parent label X and
		// className Invoice the result is X - DocumentClass=Invoice.
		return new StringBuilder(String.valueOf(superLabel)).append(" - DocumentClass=").append(className).toString();
	}
	
	@Override
	public AutomationActionStatus run(
			ILog debug, 
			int indent, 
			RetrievalConfig rConfig, 
			ILocalConfig localConfig, 
			Map<String, Object> globalContext,
			Map<String, Object> internalContext){
		
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		// The start time is passed to printCompleteSubAction in the finally block.
		long start = System.currentTimeMillis();

		// check for disabled
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(
				debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		// Returning here, before the try, means a disabled sub-action opens no connection and logs
		// neither a start nor a completion message.
		if(disabledCheckResult != null) {
			return disabledCheckResult;
		}
		
		printStartSubAction(
				debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		
		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();
		
		// Stays null if connecting throws, so the finally block closes only a connection that was
		// actually opened.
		CPEConnection cpeConnection = null;
		try {
			try {
				// Only a RuntimeException is caught and turned into a failure status.
				cpeConnection = CEManagerUtil.connectToCPEObjectStore(debug, rConfig, cpeUrlPrefix, username, password, objectStoreName);
			}
			catch (RuntimeException e) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", 
						new StringBuilder("Failure - Logging into object store '").append(objectStoreName).append("' failed - ").append(e).toString());
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			// A connection can come back without being attached to the object store; this case
			// also fails, with its own message.
			if(!cpeConnection.isConnectedToObjectStore()) {
				// problem logging into object store - most likely invalid parameters used
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", 
						new StringBuilder("Failure creating class definition - Object store '").append(objectStoreName).append("' does not exist").toString());
				// return failure
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
	
			ClassDefinitionSearchResult toBeClass = CEManagerUtil.getClassDefinition(debug, cpeConnection, classSymbolicName);
			// Existence is checked by symbolic name, so a rerun returns SKIP instead of failing.
			// If the search itself fails (isSucess false), that is the failure.
			if(!toBeClass.isSucess()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", 
						new StringBuilder("Failure to look up class definition '").append(classSymbolicName).append("' - Error: '").append(toBeClass.getErrorMessage()).append("'").toString());
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// SKIP is returned whatever isSkipSubactionsOnFailure says, since an existing class is
			// not a failure.
			if(toBeClass.doesExist()) {
				// class definition has already been created
				printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder("Skipping creation of class definition '").append(className).append("' - Class definition already exists").toString());
				// return skip
				return AutomationActionStatus.SKIP;
			}
			
			// All property templates are fetched in one call and then looked up by symbolic name
			// in the loop below.
			PropertyTemplates propTemplates = CEManagerUtil.getPropertyTemplates(debug, cpeConnection);
			if(!propTemplates.isSucess()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", 
						new StringBuilder("Failure to retrieve property templates - Error: '").append(propTemplates.getErrorMessage()).append("'").toString());
				// return failure
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			List<PropertyTemplate> propertyTemplates = new ArrayList<>();
			// Names are resolved in list order and the first missing one aborts before anything is
			// created; for names A and B with only A present, A is logged as found and then
			// FAILURE is returned for B.
			for(String propertyTemplateSymbolicName : this.propertyTemplateNames) {
				PropertyTemplate propTemplate = propTemplates.getPropertyTemplate(propertyTemplateSymbolicName);
				if(propTemplate == null) {
					// failed to find property template
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", 
							new StringBuilder("Failure to find property template '").append(propertyTemplateSymbolicName).append("'").toString());
					// return failure
					return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", 
						new StringBuilder("Found property template '").append(propTemplate.get_DisplayName()).append("' (").append(propertyTemplateSymbolicName).append(") - Id '").append(propTemplate.get_Id()).append("'").toString());
				propertyTemplates.add(propTemplate);
			}
			
			// The base class is looked up after the templates; a failed search and a class that
			// does not exist both lead to the same failure message.
			ClassDefinitionSearchResult baseClassDefResult = CEManagerUtil.getClassDefinition(debug, cpeConnection, baseClassSymbolicName);
			if(!baseClassDefResult.isSucess() || !baseClassDefResult.doesExist()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", 
						new StringBuilder("Failure to find base class '").append(baseClassSymbolicName).append("' - Error: '").append(baseClassDefResult.getErrorMessage()).append("'").toString());
				// return failure
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			// Reaching this point means the class is new, all listed templates were found and the
			// base class exists.
			printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", 
					new StringBuilder("Found base class '").append(baseClassDefResult.getClassDefinition().get_DisplayName()).append("' (").append(baseClassSymbolicName).append(") - Id '").append(baseClassDefResult.getClassDefinition().get_Id()).append("'").toString());
				
			// The creation call gets the full search result for the base class, the templates in
			// list order, and a description that may be null.
			IClassDefinitionResult classDefCreationResult = CEManagerUtil.createClassDefinition(
					debug,
					cpeConnection, 
					className, classSymbolicName, classDescription, 
					baseClassDefResult,
					enableCBR,
					propertyTemplates);
			
			if(!classDefCreationResult.isSucess()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", 
						new StringBuilder("Failure to create class '").append(classSymbolicName).append("' - Error: '").append(classDefCreationResult.getErrorMessage()).append("'").toString());				
				// return failure
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",  
					new StringBuilder("Successfully created class '").append(classDefCreationResult.getClassDefinition().get_DisplayName()).append("' (").append(classDefCreationResult.getClassDefinition().get_SymbolicName()).append(") - Id '").append(classDefCreationResult.getClassDefinition().get_Id()).append("'").toString());				
			// SUCCESS is returned only after the creation result reports success.
			return AutomationActionStatus.SUCCESS;
		}
		finally {
			// Runs on every return after the disabled check, success or failure, so the connection
			// is closed and completion is logged on each of those paths.
			if(cpeConnection != null) {
				CEManagerUtil.closeCPEConnection(debug, cpeConnection);
			}
			printCompleteSubAction(
					debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
