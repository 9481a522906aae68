/*
 * Builds a sub-action from JSON that connects to one object store through CEManagerUtil and adds,
 * deletes, updates or displays the class definitions listed in its configuration. createFromJSON
 * takes the object store name and credentials from this config or from the parent action, then
 * parses each entry into a ClassDefinitionDefinition. run opens one connection, loads the property
 * templates once, and handles the enabled entries in list order, returning on the first failure.
 * Before a create or update, resolveObjects looks up the referenced base class, templates, storage
 * area and policy and stores them in the entry. toString and asString format an existing class for
 * the DISPLAY action, and the connection is closed in a finally block.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.admin.StorageArea;
import com.filenet.api.admin.StoragePolicy;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.constants.TypeID;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE_DISPLAY;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ClassDefinitionCreationResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ClassDefinitionDefinition;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ClassDefinitionDeletionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ClassDefinitionSearchResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ClassDefinitionUpdateResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.PropertyTemplates;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.StorageAreas;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.StoragePolicies;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sub-action identified by MANAGECLASSDEFINITIONS; its instances are built by createFromJSON and
 * then run by the surrounding action framework.
 */
public class ManageClassDefinitionsAction extends AbstractActionSubActionBase implements ISubAction {
	public static final String CLASSNAME = ManageClassDefinitionsAction.class.getName();
	public static final String IDENTIFIER = "MANAGECLASSDEFINITIONS";
	public static final String OBJECTSTORENAME = "objectStoreName";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	public static final String CLASSDEFINITIONS = "classDefinitions";

	/**
	 * Passed to validateConfig alongside EXPECTEDCONFIGPARAMS; objectStoreName is the one
	 * parameter of the two lists that createFromJSON can also take from the parent action.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(OBJECTSTORENAME);
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(CLASSDEFINITIONS);

	private String objectStoreName;
	/**
	 * Username and password may stay null when neither this config nor the parent supplies them,
	 * and toJSON then leaves them out.
	 */
	private String username;
	private String password;
	/**
	 * Entries are filled further during run, since resolveObjects calls setResolvedValues on them
	 * before they are created or updated.
	 */
	private List<ClassDefinitionDefinition> definitionsList;

	/**
	 * Values come first from this config, resolved through resolve, and otherwise from the parent;
	 * a missing classDefinitions array still yields an instance with an empty list. In
	 * validation-only mode nothing is thrown, so a partial config can still be reported.
	 */
	public static ManageClassDefinitionsAction createFromJSON(ILog debug, int indent,
			ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats validationStats,
			JSONObject config) {
		AbstractActionSubActionBase.CommonData commonData = getCommonData(debug, parent, localConfig, config);

		// A key in this config wins over the parent. For example, with objectStoreName "OS2" here
		// and "OS1" on the parent, the action uses "OS2"; without the key it uses the parent
		// value, which may be null.
		String objectStoreName = config.has(OBJECTSTORENAME) 
				? resolve(debug, localConfig, config.getString(OBJECTSTORENAME)) 
						: parent.getValue(OBJECTSTORENAME);
		String username = config.has(USERNAME) 
				? resolve(debug, localConfig, config.getString(USERNAME))
						: parent.getValue(USERNAME);
		String password = config.has(PASSWORD) 
				? resolve(debug, localConfig, config.getString(PASSWORD)) 
						: parent.getValue(PASSWORD);
		if (localConfig.isOnlyValidation()) {
			// The debug logger is passed to validateConfig only when info logging is on for this
			// class; otherwise null goes in its place.
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, ManageClassDefinitionsAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(),
					validationStats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null, null);

		} else {
			// if not only validation verify all required values are set
			// if action is enabled 	
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null result from isEnabled counts as disabled, so the required-parameter checks
			// below run only for an explicitly enabled action.
			if (isEnabled != null && isEnabled) {
				if (objectStoreName == null)
					throw new IllegalArgumentException("Parameter '" + OBJECTSTORENAME + "' is missing");
				if (!config.has(CLASSDEFINITIONS))
					throw new IllegalArgumentException("Parameter '" + CLASSDEFINITIONS + "' is missing");
			}
		}
		// now parse classes to be managed, continue here even if not all values set
		List<ClassDefinitionDefinition> definitionsList = new ArrayList<ClassDefinitionDefinition>();
		// A missing array gives size 0 and an empty list; run then connects, changes nothing and
		// returns SKIP.
		JSONArray definitions = config.has(CLASSDEFINITIONS) ? config.getJSONArray(CLASSDEFINITIONS)
				: null;
		int size = definitions != null ? definitions.length() : 0;
		for (int i = 0; i < size; i++) {
			// Entries keep the array order, which is also the order in which run processes them.
			definitionsList.add(ClassDefinitionDefinition.fromJSON(definitions.getJSONObject(i)));
		}
		// create and return instance		
		return new ManageClassDefinitionsAction(commonData, objectStoreName, username, password, definitionsList);
	}	
	
	public ManageClassDefinitionsAction(AbstractActionSubActionBase.CommonData commonData,
			String objectStoreName, String username, String password, List<ClassDefinitionDefinition> definitionsList) {
		// The second argument to super is passed as false for this sub-action.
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
	 * Username and password are written only when non-null, so reading this JSON back through
	 * createFromJSON falls back to the parent for any that were omitted.
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONCommon();
		result.put(OBJECTSTORENAME, objectStoreName);
		if (username != null)
			result.put("username", username);
		if (password != null)
			result.put("password", password);
		JSONArray definitions = new JSONArray();
		for (ClassDefinitionDefinition definition:definitionsList) {
			definitions.put(definition.toJSON());
		}
		result.put(CLASSDEFINITIONS, definitions);
		return result;
	}

	/**
	 * Returns SKIP when no entry caused a create, delete or update, and SUCCESS when at least one
	 * did. Any failure returns FAILURE, or FAILUREANDSKIPREMAINING when isSkipSubactionsOnFailure
	 * is set, and changes already made to earlier entries stay in place.
	 */
	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, 
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		
		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();
		// verification if subaction is enabled
		{
			// A disabled sub-action returns here, before the start message and outside the try
			// block, so no completion message is printed for it.
			AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr, 
					localConfig, globalContext, internalContext);
			if (disabledCheckResult != null)
				return disabledCheckResult;
		}
		printStartSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		// Only successful create, delete or update steps clear this flag. Skipped entries and
		// DISPLAY entries leave it set, so a run with only DISPLAY entries ends with SKIP.
		boolean allSkipped = true;
		CPEConnection cpeConnection = null;
		try {
			try {
				// If the connect call throws, cpeConnection stays null, so the finally block skips
				// closing and only prints the completion message.
				cpeConnection = CEManagerUtil.connectToCPEObjectStore(log, rConfig, cpeUrlPrefix, username, password, objectStoreName);
			} catch (RuntimeException e) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Logging into object store '"
						+ objectStoreName + "' failed - " + e);
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			}
			// When the connection is not attached to the object store, control falls through to
			// the failure after this block, which reports that the object store does not exist.
			if (cpeConnection.isConnectedToObjectStore()) {	
				// The templates are fetched once and then shared by every entry's resolveObjects
				// call.
				PropertyTemplates propTemplates = CEManagerUtil.getPropertyTemplates(log, cpeConnection);
				if (!propTemplates.isSucess()) {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to retrieve property templates - Error: '"
							+ propTemplates.getErrorMessage() + "'");
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
							: AutomationActionStatus.FAILURE;
				}
				for (ClassDefinitionDefinition definition : definitionsList) {
					// Disabled entries are neither looked up nor counted, so they cannot clear
					// allSkipped.
					if (!definition.isEnabled())
						continue;
					String displayName = definition.getClassName();
					String symbolicName = definition.getClassSymbolicName();
					// Lookup is by symbolic name; the display name from the entry appears only in
					// some success messages.
					ClassDefinitionSearchResult classDefinitionSearchResult = CEManagerUtil.getClassDefinition(log, cpeConnection, symbolicName);
					if (!classDefinitionSearchResult.isSucess()) {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage class definitions - Error retrieving ClassDefinition '"
								+ symbolicName + "': " + classDefinitionSearchResult.getErrorMessage());
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
								: AutomationActionStatus.FAILURE;
					}
					// ADD never changes an existing class. An existing symbolic name is skipped,
					// even if its settings differ from the entry.
					if (definition.getAction() == ACTION_ADD_DELETE_UPDATE_DISPLAY.ADD) {
						if (classDefinitionSearchResult.doesExist()) {
							printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping adding ClassDefinition '"
									+ symbolicName + "' - ClassDefinition already exists");
							continue; // already exists, no additional checks for now
						}
						// forUpdate false makes resolveObjects also resolve the base class and
						// property templates that creation needs.
						AutomationActionStatus resolveResult = resolveObjects(log, isFineLoggable, indentStr, cpeConnection, propTemplates, definition, false);
						if (resolveResult != AutomationActionStatus.SUCCESS) {
							return resolveResult;
						}
						ClassDefinitionCreationResult result = CEManagerUtil.createClassDefinition(log, cpeConnection, definition);
						if (result.isFailure()) {
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage class definitions - Error creating ClassDefinition '"
									+ symbolicName + "': " + result.getErrorMessage());
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
									: AutomationActionStatus.FAILURE;
						}
						printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully created ClassDefinition '"
								+ displayName + "'");
						allSkipped = false;
					} else if (definition.getAction() == ACTION_ADD_DELETE_UPDATE_DISPLAY.DELETE) {
						if (!classDefinitionSearchResult.doesExist()) {
							printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deleting ClassDefinition '"
									+ symbolicName + "' - ClassDefinition does not exist");
							continue; // does not exist, no additional checks for now
						}
						ClassDefinitionDeletionResult result = CEManagerUtil.deleteClassDefinition(log, cpeConnection, classDefinitionSearchResult.getClassDefinition());
						if (result.isFailure()) {
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage class definitions - Error deleting ClassDefinition '"
									+ symbolicName + "': " + result.getErrorMessage());
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
									: AutomationActionStatus.FAILURE;
						}
						printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully deleted ClassDefinition '"
								+ displayName + "'");
						allSkipped = false;
					} else if (definition.getAction() == ACTION_ADD_DELETE_UPDATE_DISPLAY.UPDATE) {
						// UPDATE on a missing class acts like ADD, but only when
						// isCompleteForCreation holds; otherwise the run fails instead of
						// skipping.
						if (!classDefinitionSearchResult.doesExist()) {
							// try creating if definition is complete
							if (definition.isCompleteForCreation()) {
								AutomationActionStatus resolveResult = resolveObjects(log, isFineLoggable, indentStr, cpeConnection, propTemplates, definition, false);
								if (resolveResult != AutomationActionStatus.SUCCESS) {
									return resolveResult;
								}
								ClassDefinitionCreationResult result = CEManagerUtil.createClassDefinition(log, cpeConnection, definition);
								if (result.isFailure()) {
									printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage class definitions - Error creating ClassDefinition '"
											+ symbolicName + "': " + result.getErrorMessage());
									return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
											: AutomationActionStatus.FAILURE;
								}
								printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully created class definition '"
										+ displayName + "'");
								allSkipped = false;
							} else {
								printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage class definitions - Error updating ClassDefinition '"
										+ symbolicName + "' - ClassDefinition not found\u00b4but data is incomplete");
								return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
										: AutomationActionStatus.FAILURE;
							}						
						} else {
							// forUpdate true resolves only storage area and policy; base class and
							// templates are passed to setResolvedValues as null.
							AutomationActionStatus resolveResult = resolveObjects(log, isFineLoggable, indentStr, cpeConnection, propTemplates, definition, true);
							if (resolveResult != AutomationActionStatus.SUCCESS) {
								return resolveResult;
							}
							// The new ClassDefinitionDefinition combines the desired entry with
							// the existing class. isModified decides whether an update call is
							// made at all, so an entry that already matches is skipped.
							ClassDefinitionDefinition updateDefinition = new ClassDefinitionDefinition(cpeConnection,definition, classDefinitionSearchResult.getClassDefinition());
							if (updateDefinition.isModified()) {
								ClassDefinitionUpdateResult result = CEManagerUtil.updateClassDefinition(log, cpeConnection, updateDefinition);
								if (result.isFailure()) {
									printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage class definitions - Error updating ClassDefinition '"
											+ symbolicName + "': " + result.getErrorMessage());
									return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
											: AutomationActionStatus.FAILURE;
								}
								printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully updated class definition '"
										+ symbolicName + "'");
								allSkipped = false;
							} else {
								printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping updating class definition '"
										+ symbolicName + "' - ClassDefinition already configured as expected");
							}
						}
					} else if (definition.getAction() == ACTION_ADD_DELETE_UPDATE_DISPLAY.DISPLAY) {
						// DISPLAY treats a missing class as a failure, unlike DELETE, which skips
						// it.
						if (!classDefinitionSearchResult.doesExist()) {
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage class definitions - ClassDefinition '"
									+ symbolicName + "' not found");
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
									: AutomationActionStatus.FAILURE;
						}
						// The details are printed at the fine level through the success message,
						// one level deeper than the current indent.
						printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Details for ClassDefinition '"
								+ classDefinitionSearchResult.getClassDefinition().get_DisplayName() + "':\n"
								+ toString(classDefinitionSearchResult.getClassDefinition(),indent+1, true));
					}
				}
				// Reached only after every enabled entry was processed without a failure return.
				if (allSkipped) {
					printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
							"Skipping managing class definitions - No changes required");
					return AutomationActionStatus.SKIP;
				}
				printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully managed class definitions");
				return AutomationActionStatus.SUCCESS;
			}
			printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
					"Failure managing class definitions - Object store '" + objectStoreName + "' does not exist");
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
					: AutomationActionStatus.FAILURE;
		} finally {
			// Runs on every return after the try begins, including the early failure returns, so
			// an opened connection is always closed once here.
			if (cpeConnection != null)
				CEManagerUtil.closeCPEConnection(log, cpeConnection);
			printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}


	/**
	 * Resolves the objects that an entry refers to and stores them through setResolvedValues.
	 * Returns SUCCESS after storing them, or a failure status without storing anything. Template
	 * names are checked against the list that run has already loaded; the base class and storage
	 * objects are fetched through the connection on each call.
	 */
	private AutomationActionStatus resolveObjects(ILog log, boolean isFineLoggable, String indentStr, CPEConnection cpeConnection, PropertyTemplates propTemplates,
			ClassDefinitionDefinition definition, boolean forUpdate) {
		List<PropertyTemplate> propertyTemplates = null;
		ClassDefinitionSearchResult baseClassDefResult = null;
		if (!forUpdate) {
			// property template resolution
			propertyTemplates = new ArrayList<PropertyTemplate>();
			// The first template name not in the loaded set ends resolution. For example, with
			// names [A, B] where B is unknown, A is logged as found and the method then fails on
			// B.
			for (String propertyTemplateSymbolicName:definition.getPropertyTemplateNames()) {
				PropertyTemplate propTemplate = propTemplates.getPropertyTemplate(propertyTemplateSymbolicName);
				if (propTemplate == null){
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to find property template '"
								+ propertyTemplateSymbolicName + "'");
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
							: AutomationActionStatus.FAILURE;
				}
				printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Found property template '"
						+ propTemplate.get_DisplayName() + "' (" + propertyTemplateSymbolicName + ") - Id '" + propTemplate.get_Id() + "'");
				propertyTemplates.add(propTemplate);
			}
			// The base class is accepted only when the lookup succeeds and finds it; its error
			// message is logged otherwise (none when it does not exist).
			baseClassDefResult = CEManagerUtil.getClassDefinition(log, cpeConnection, definition.getBaseClassSymbolicName());
			if (!baseClassDefResult.isSucess() || !baseClassDefResult.doesExist()) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to find base class '"
						+ definition.getBaseClassSymbolicName() + "' - Error: '" + baseClassDefResult.getErrorMessage() + "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			}
			printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Found base class '"
					+ baseClassDefResult.getClassDefinition().get_DisplayName()
					+ "' (" + definition.getBaseClassSymbolicName() + ") - Id '" + baseClassDefResult.getClassDefinition().get_Id() + "'");			
		}
		// storage area resolution
		StorageArea defaultStorageArea = null;
		StoragePolicy defaultStoragePolicy = null;
		// Storage areas are fetched only when the entry names a default area; otherwise
		// defaultStorageArea stays null.
		if (definition.getDefaultStorageAreaName() != null) {
			StorageAreas storageAreas = CEManagerUtil.getStorageAreas(log, cpeConnection);
			if (storageAreas.isFailure()) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to manage class definitions - Available storage areas could not be determined - Error: "
						+ storageAreas.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			} 
			// The named area is picked from the fetched list; the second argument is passed as
			// false.
			defaultStorageArea = storageAreas.getStorageArea(definition.getDefaultStorageAreaName(), false);
		}
		// storage policy resolution
		if (definition.getDefaultStoragePolicyName() != null) {
			StoragePolicies storagePolicies = CEManagerUtil.getStoragePolicies(log, cpeConnection);
			if (storagePolicies.isFailure()) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
						"Failed to manage class definitions - Available storage policies could not be determined - Error: "
						+ storagePolicies.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			} 
			defaultStoragePolicy = storagePolicies.getStoragePolicy(definition.getDefaultStoragePolicyName());
		}
		// resolution complete
		definition.setResolvedValues(baseClassDefResult != null ? baseClassDefResult.getClassDefinition() : null, 
				propertyTemplates, 
				defaultStorageArea, defaultStoragePolicy);
		return AutomationActionStatus.SUCCESS;
	}
	
	/**
	 * Builds a readable description of a class, with one field per line when newLines is true, and
	 * fields separated by ", " otherwise. The superclass's property definitions are collected
	 * first so that the property list can leave out inherited ones.
	 */
	private  String toString(ClassDefinition classDefinition,int indent, boolean newLines) {
		Map<String, PropertyDefinition> superMap = new HashMap<String, PropertyDefinition>();
		{
			// Symbolic names from the superclass serve as the exclusion set for the property
			// listing below.
			PropertyDefinitionList superPdf = classDefinition.get_SuperclassDefinition().get_PropertyDefinitions();
			Iterator superIter = superPdf.iterator();
			while (superIter.hasNext()) {
				PropertyDefinition propDef = (PropertyDefinition) superIter.next();
				superMap.put(propDef.get_SymbolicName(), propDef);
			}
		}
		
		String indentStr = Util.indent(indent);
		String indentStr1 = Util.indent(indent+1);
		StringBuilder sb = new StringBuilder();
		sb.append(indentStr)
				.append("Name='" + classDefinition.get_DisplayName() + "' (SymbolicName '" + classDefinition.get_SymbolicName() + "', ID '" + classDefinition.get_Id() + "')");
		if (newLines) sb.append("\n").append(indentStr); else sb.append(", ");
		sb.append("Descriptive text='" + (classDefinition.get_DescriptiveText() != null ? classDefinition.get_DescriptiveText() : "-not set-")  + "'");
		if (newLines) sb.append("\n").append(indentStr); else sb.append(", ");
		sb.append("Parent class='" + classDefinition.get_SuperclassDefinition().get_DisplayName() + "' (SymbolicName '" + classDefinition.get_SuperclassDefinition().get_SymbolicName() + "', ID '" + classDefinition.get_SuperclassDefinition().get_Id() + "')");
		if (newLines) sb.append("\n").append(indentStr); else sb.append(", ");
		sb.append("Is CBR enabled=" + classDefinition.get_IsCBREnabled());
		if (newLines) sb.append("\n").append(indentStr); else sb.append(", ");
		StorageArea storageArea = ClassDefinitionDefinition.getDefaultStorageArea(classDefinition);
		sb.append("Default Storage Area=" + (storageArea != null ? storageArea.get_DisplayName() : "-not set-"));
		if (newLines) sb.append("\n").append(indentStr); else sb.append(", ");
		StoragePolicy storagePolicy = ClassDefinitionDefinition.getDefaultStoragePolicy(classDefinition);
		sb.append("Default Storage Policy=" + (storagePolicy != null ? storagePolicy.get_DisplayName() : "-not set-"));
		if (newLines) sb.append("\n").append(indentStr); else sb.append(", ");
		sb.append("Properties:");
		// With newLines, the property entries start on a line indented one level deeper than the
		// other fields.
		if (newLines) sb.append("\n").append(indentStr1);
		// list only custom properties not inherited from the parent class
		PropertyDefinitionList pdefl = classDefinition.get_PropertyDefinitions();
		Iterator iter2 = pdefl.iterator();
		while (iter2.hasNext()) {
			PropertyDefinition propDef = (PropertyDefinition) iter2.next();
			// A property is shown only if it is neither system-owned nor has a symbolic name also
			// present on the superclass, which leaves the properties this class adds.
			if (!(propDef.get_IsSystemOwned() || superMap.containsKey(propDef.get_SymbolicName()))) { 
				sb.append(propDef.get_DisplayName() + " (" + propDef.get_SymbolicName() + ") - " 
						+ asString(propDef.get_DataType()));
				// The indent after a shown property depends on whether the class's list has any
				// further definition, whether or not that one is shown; after the last one the
				// indent returns to the outer level.
				if (newLines) {
					sb.append("\n");
					if (iter2.hasNext())
						sb.append(indentStr1);
					else sb.append(indentStr);
				} else sb.append(", "); 
			}
		}
		sb.append("Is CBR enabled=" + classDefinition.get_IsCBREnabled());
		if (newLines) sb.append("\n").append(indentStr); else sb.append(", ");
		// Owner prints "-not set-" when null, while creator, dates and last modifier are printed
		// as given, null included.
		sb.append("Owner='" + (classDefinition.get_Owner() != null ? classDefinition.get_Owner() : "-not set-") + "'");
		if (newLines) sb.append("\n").append(indentStr); else sb.append(", ");
		sb.append("Creator='" + classDefinition.get_Creator() + "'");
		if (newLines) sb.append("\n").append(indentStr); else sb.append(", ");
		sb.append("Created='" + classDefinition.get_DateCreated() + "'");
		if (newLines) sb.append("\n").append(indentStr); else sb.append(", ");
		sb.append("Last modifier='" + classDefinition.get_LastModifier() + "'");
		if (newLines) sb.append("\n").append(indentStr); else sb.append(", ");
		sb.append("Last modified='" + classDefinition.get_DateLastModified() + "'");
		if (newLines) sb.append("\n").append(indentStr); else sb.append(", ");
		return sb.toString();
	}

	/**
	 * Turns a property data type into a lowercase label for toString; for example, TypeID.STRING
	 * gives "string".
	 */
	private static String asString(TypeID propDataType) {
		if (propDataType == TypeID.BINARY)
			return "binary";
		if (propDataType == TypeID.BOOLEAN)
			return "boolean";
		if (propDataType == TypeID.DATE)
			return "date";
		if (propDataType == TypeID.LONG)
			return "long";
		if (propDataType == TypeID.DOUBLE)
			return "double";
		if (propDataType == TypeID.GUID)
			return "guid";
		if (propDataType == TypeID.OBJECT)
			return "object";
		if (propDataType == TypeID.STRING)
			return "string";
		// A type id not matched above yields an empty string, so its property line ends with "- ".
		return "";
	}

}
