/*
 * Creates a document class definition in a FileNet object store as one configurable sub-action.
 * createFromJSON reads the JSON config, resolving values through the local config, and builds an
 * instance; toJSON writes the same fields back out. run logs into the object store and skips if
 * the class already exists. Otherwise it looks up the named property templates and the base class,
 * then creates the class. Every path after the start banner closes the connection and prints the
 * completion line in a finally block.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content;

import com.filenet.api.admin.PropertyTemplate;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ClassDefinitionSearchResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.IClassDefinitionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.PropertyTemplates;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateClassDefinitionAction extends AbstractAction implements ISubAction {

	public static final String CLASSNAME = CreateClassDefinitionAction.class.getName();
	public static final String IDENTIFIER = "CREATECLASSDEFINITION";
	
	/**
	 * Config keys that may come from the parent action rather than this entry's own config; see
	 * the objectStoreName fallback in createFromJSON.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(new String[] {"objectStoreName"});
	/**
	 * Keys this sub-action needs in its own config; when the action is enabled outside validation
	 * mode, createFromJSON throws for any of them that is missing.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] {"baseClassSymbolicName", "className", "classSymbolicName", "propertyTemplateNames" });
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
	static {
		// The optional keys fall back, when absent, to a null description and to content-based
		// retrieval off, matching the defaults read in createFromJSON.
		OPTIONALCONFIGPARAMS.put("classDescription", new Optional(true, "-null-"));
		OPTIONALCONFIGPARAMS.put("enableCBR", new Optional(true, "false"));
	}
		
	/**
	 * In validation-only mode the config is only reported on and nothing throws; otherwise
	 * required keys are checked only when the action is enabled. An instance is built in every
	 * mode, so a disabled or validation-only entry can carry null names and an empty template
	 * list.
	 */
	public static CreateClassDefinitionAction createFromJSON(final ILog debug, final int indent, final ILocalConfig localConfig, final IAction parent, final AutomationScriptValidationStats stats, final JSONObject config) {
		final CommonData commonData = getCommonData(debug, parent, config);	
		// A value in this entry's own config wins and is passed through resolve; the parent's
		// objectStoreName is used as given, without resolving.
		final String objectStoreName = config.has("objectStoreName") ? resolve(localConfig, config.getString("objectStoreName")) : parent.getValue("objectStoreName");
		if (localConfig.isOnlyValidation()) {
			// Info-level detail reaches validateConfig only when the logger accepts info for this
			// class; otherwise it gets a null log.
			final ILog log = debug.isInfoLoggable(CLASSNAME) ? debug : null;
			validateConfig(log, indent, false, "CreateClassDefinitionAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else if (isEnabled(debug, parent, config)){
			if (objectStoreName == null) {
				throw new IllegalArgumentException("Parameter 'objectStoreName' is missing");
			}
			if (!config.has("baseClassSymbolicName")) {
				throw new IllegalArgumentException("Parameter 'baseClassSymbolicName' is missing");
			}
			if (!config.has("className")) {
				throw new IllegalArgumentException("Parameter 'className' is missing");
			}
			if (!config.has("classSymbolicName")) {
				throw new IllegalArgumentException("Parameter 'classSymbolicName' is missing");
			}
			if (!config.has("propertyTemplateNames")) {
				throw new IllegalArgumentException("Parameter 'propertyTemplateNames' is missing");
			}
		}		
		// The string settings go through resolve, but the enableCBR flag and the entries of
		// propertyTemplateNames are taken literally from the JSON.
		final String baseClassSymbolicName = config.has("baseClassSymbolicName") ? resolve(localConfig, config.getString("baseClassSymbolicName")) : null;
		final String className = config.has("className") ? resolve(localConfig, config.getString("className")) : null;
		final String classSymbolicName = config.has("classSymbolicName") ? resolve(localConfig, config.getString("classSymbolicName")) : null;
		final String classDescription = config.has("classDescription") ? resolve(localConfig, config.getString("classDescription")) : null;
		final boolean enableCBR = config.has("enableCBR") ? config.getBoolean("enableCBR") : false;
		final List<String> propertyTemplateNames = new ArrayList<String>();
		// A missing array becomes an empty list; this can only happen in validation mode or for a
		// disabled action, since the enabled path throws first.
		final JSONArray propTemplates = config.has("propertyTemplateNames") ? config.getJSONArray("propertyTemplateNames") : new JSONArray();
		for (int i = 0; i < propTemplates.length(); i++) {
			propertyTemplateNames.add(propTemplates.getString(i));
		}
		return new CreateClassDefinitionAction(commonData, objectStoreName, baseClassSymbolicName, className, classSymbolicName, classDescription, enableCBR, propertyTemplateNames);
	}

	private String objectStoreName;
	private String baseClassSymbolicName;
	private String className;
	private String classSymbolicName;
	private String classDescription;
	private boolean enableCBR;
	/**
	 * The initializer is replaced by the list handed to the constructor, which is kept as passed.
	 */
	private List<String> propertyTemplateNames = new ArrayList<String>();
	
	
	public CreateClassDefinitionAction(final CommonData commonData, final String objectStoreName, final String baseClassSymbolicName, final String className, final String classSymbolicName, final String classDescription, final boolean enableCBR, final List<String> propertyTemplateNames) {
		super(commonData, false);
		this.objectStoreName = objectStoreName;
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
		return false;
	}
	
	@Override
	public boolean isTestConnectionSubAction() {
		return false;
	}

	/**
	 * Mirrors createFromJSON's keys, so the output can be read back by it. objectStoreName is
	 * written explicitly, so an inherited store name becomes part of this entry's own config.
	 */
	@Override
	public JSONObject toJSON() {
		final JSONArray propTemplates = new JSONArray();
		for (final String name : this.propertyTemplateNames) {
			propTemplates.put(name);
		}
		final JSONObject result = toJSONCommon();
		result.put("objectStoreName", this.objectStoreName);
		result.put("baseClassSymbolicName", this.baseClassSymbolicName);
		result.put("className", this.className);
		result.put("classSymbolicName", this.classSymbolicName);
		// The description is left out when null, so reading the JSON back yields null again rather
		// than a literal string.
		if (this.classDescription != null) {
			result.put("classDescription", this.classDescription);
		}
		result.put("enableCBR", this.enableCBR);
		result.put("propertyTemplateNames", propTemplates);
		return result;
	}	
	
	/**
	 * Adds the display class name to the inherited label, e.g. a class named Invoice gives "<super
	 * label> - DocumentClass=Invoice".
	 */
	@Override 
	protected String getSubActionLabel(final Class clazz) {
		final String superLabel = super.getSubActionLabel(clazz);
		return superLabel + " - DocumentClass=" + this.className;
	}	
	
	/**
	 * Steps run in a fixed order: connect, check that the target is absent, resolve every property
	 * template, find the base class, then create. The first failure returns at once, so nothing is
	 * created unless all lookups succeed.
	 */
	@Override
	public AutomationActionStatus run(final ILog debug, final int indent, final RetrievalConfig rConfig, final ILocalConfig localConfig, final Map<String, String> globalContext, 
			final Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		final long start = System.currentTimeMillis();		
		final String skipMessage = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr);
		// A disabled sub-action returns before the try block, so neither the start nor the
		// completion banner is printed for it.
		if (skipMessage != null) {
			return AutomationActionStatus.SKIP;
		}
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr);
		final String cpeUrlPrefix = localConfig.getCPEUrlPrefix();
		CPEConnection cpeConnection = null;
		try {
			// Only RuntimeException from the login is caught here; cpeConnection stays null, so
			// the finally block skips closing it.
			try {
				cpeConnection = CPEManagerUtil.connectToCPEObjectStore(debug, rConfig, cpeUrlPrefix, this.objectStoreName);
			} catch (final RuntimeException e) {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "run", "Failure - Logging into object store '" + this.objectStoreName + "' failed - " + e);
				}
				SysOut.println(indentStr + "Failure - Logging into object store '" + this.objectStoreName + "' failed - " + e);
				// The configured isSkipSubactionsOnFailure flag decides whether a failure also
				// asks the caller to skip the following sub-actions.
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;						
			}
			// The lookup is by symbolic name, not display name. Only a successful search that
			// finds the class causes SKIP, which makes re-running the script leave an existing
			// class untouched. A failed search falls through to the creation attempt.
			final ClassDefinitionSearchResult toBeClass = CPEManagerUtil.getClassDefinition(debug, cpeConnection, this.classSymbolicName);
			if (toBeClass.isSucess() && toBeClass.doesExist()) {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "run", "Skipping creation of class definition '" + this.className + "' - Class definition already exists");
				}
				SysOut.println(indentStr + "Skipping creation of class definition '" + this.className + "' - Class definition already exists");
				return AutomationActionStatus.SKIP;
			}			
			// All property templates of the store are fetched in one call; each configured name is
			// then looked up in that result instead of querying the server per name.
			final PropertyTemplates propTemplates = CPEManagerUtil.getPropertyTemplates(debug, cpeConnection);
			if (!propTemplates.isSucess()) {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "run", "Failure to retrieve property templates - Error: '" + propTemplates.getErrorMessage() + "'");
				}
				SysOut.println(indentStr + "Failure to retrieve property templates - Error: '" + propTemplates.getErrorMessage() + "'");
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;
			}
			final List<PropertyTemplate> propertyTemplates = new ArrayList<PropertyTemplate>();
			// Templates are collected in configured order. The first name with no match aborts the
			// whole action, e.g. for names [A, B, C] where B is unknown, C is never checked and no
			// class is created. An empty name list passes straight through with no templates.
			for (final String propertyTemplateSymbolicName : this.propertyTemplateNames) {
				final PropertyTemplate propTemplate = propTemplates.getPropertyTemplate(propertyTemplateSymbolicName);
				if (propTemplate == null) {
					if (isFineLoggable) {
						debug.log(LogLevel.FINE, CLASSNAME, "run", "Failure to find property template '" +  propertyTemplateSymbolicName + "'");
					}
					SysOut.println(indentStr + "Failure to find property template '" +  propertyTemplateSymbolicName + "'");
					return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;
				}
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "run", "Found property template '" + propTemplate.get_DisplayName() + "' (" +  propertyTemplateSymbolicName + ") - Id '" + propTemplate.get_Id() + "'");
				}
				SysOut.println(indentStr + "Found property template '" + propTemplate.get_DisplayName() + "' (" +  propertyTemplateSymbolicName + ") - Id '" + propTemplate.get_Id() + "'");
				propertyTemplates.add(propTemplate);
			}
			// The base class is searched only after every template resolved, so a missing template
			// is reported before any base-class problem.
			final ClassDefinitionSearchResult baseClassDefResult = CPEManagerUtil.getClassDefinition(debug, cpeConnection, this.baseClassSymbolicName);
			if (!baseClassDefResult.isSucess()) {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "run", "Failure to find base class '" +  this.baseClassSymbolicName + "' - Error: '" + baseClassDefResult.getErrorMessage() + "'");
				}
				SysOut.println(indentStr + "Failure to find base class '" +  this.baseClassSymbolicName + "' - Error: '" + baseClassDefResult.getErrorMessage() + "'");
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;
			}
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "run", "Found base class '" + baseClassDefResult.getClassDefinition().get_DisplayName() + "' (" +  this.baseClassSymbolicName + ") - Id '"+baseClassDefResult.getClassDefinition().get_Id()+"'");
			}
			SysOut.println(indentStr + "Found base class '" + baseClassDefResult.getClassDefinition().get_DisplayName() + "' (" +  this.baseClassSymbolicName + ") - Id '"+baseClassDefResult.getClassDefinition().get_Id()+"'");
			// The base-class search result itself is handed over, and the template objects go in
			// the order collected above.
			final IClassDefinitionResult classDefCreationResult = CPEManagerUtil.createClassDefinition(debug, cpeConnection, this.className, this.classSymbolicName, this.classDescription, baseClassDefResult, this.enableCBR, propertyTemplates);
			if (!classDefCreationResult.isSucess()) {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "run", "Failure to create class '" +  this.classSymbolicName + "' - Error: '" + classDefCreationResult.getErrorMessage() + "'");
				}
				SysOut.println(indentStr + "Failure to create class '" +  this.classSymbolicName + "' - Error: '" + classDefCreationResult.getErrorMessage() + "'");
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;
			}
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "run", "Successfully created class '" + classDefCreationResult.getClassDefinition().get_DisplayName() + "' (" +  classDefCreationResult.getClassDefinition().get_SymbolicName() + ") - Id '"+classDefCreationResult.getClassDefinition().get_Id()+"'");
			}
			SysOut.println(indentStr + "Successfully created class '" + classDefCreationResult.getClassDefinition().get_DisplayName() + "' (" +  classDefCreationResult.getClassDefinition().get_SymbolicName() + ") - Id '"+classDefCreationResult.getClassDefinition().get_Id()+"'");
			return AutomationActionStatus.SUCCESS;
		} finally {
			if (cpeConnection != null) {
				CPEManagerUtil.closeCPEConnection(debug, cpeConnection);
			}
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start);
		}
	}


}
