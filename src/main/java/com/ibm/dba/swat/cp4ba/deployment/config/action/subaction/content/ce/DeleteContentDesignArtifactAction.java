/*
 * Deletes named content design artifacts (folders, documents, class definitions, property
 * templates, choice lists or storage policies) from one CPE object store as a scripted sub action.
 * createFromJSON reads the JSON config, falling back to the parent action for the object store
 * name and credentials, and either validates it or checks the mandatory parameters before building
 * an instance. run opens one CPE connection, handles every listed name according to the single
 * configured artifact type, and closes the connection in a finally block. Names that are not found
 * are skipped; the first search or delete failure ends the run, and the result is SKIP when
 * nothing was found at all.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.filenet.api.admin.ChoiceList;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.admin.StoragePolicy;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ChoiceListDeletionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ChoiceLists;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ClassDefinitionSearchResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.DocumentDeletionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.DocumentSearchResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.FolderDeletionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.FolderSearchResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.IClassDefinitionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.PropertyTemplateDeletionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.PropertyTemplates;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.StoragePolicies;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.StoragePolicyDeletionResult;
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

/**
 * Sub action registered under IDENTIFIER; instances are built through createFromJSON, and toJSON
 * writes the same keys back, so a round trip keeps the configuration.
 */
public class DeleteContentDesignArtifactAction extends AbstractActionSubActionBase implements ISubAction {

	/* ########################################################################################################### */
	/*                                                                                                             */
	/*                                 C L A S S    V I S I B I L I T Y                                            */
	/*                                                                                                             */
	/* ########################################################################################################### */

	public static final String CLASSNAME = DeleteContentDesignArtifactAction.class.getName();

	/* ########################################################################################################### */
	/*                                                                                                             */
	/*                                 I N S T A N C E    V A R I A B L E S                                        */
	/*                                                                                                             */
	/* ########################################################################################################### */

	public static final String IDENTIFIER = "DELETEDESIGNARTIFACT";
	/**
	 * Config key that may also be inherited from the parent action, which is why it is listed in
	 * EXPECTEDCONFIGPARAMSWITHPARENT instead of EXPECTEDCONFIGPARAMS.
	 */
	protected static final String OBJECTSTORENAME = "objectStoreName";
	/**
	 * Credential keys are optional in the config; when absent, createFromJSON takes the value from
	 * the parent action.
	 */
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	/**
	 * JSON array of artifact names; each entry is trimmed before use.
	 */
	protected static final String ARTIFACTNAMES = "artifactNames";
	/**
	 * Artifact type label, parsed into CONTENT_ARTIFACT_TYPE; it selects which branch of run
	 * handles every name in the list.
	 */
	protected static final String ARTIFACTTYPE = "artifactType";
	/**
	 * Folder-only flags, passed to CEManagerUtil.deleteFolder and written by toJSON only for the
	 * FOLDER type.
	 */
	protected static final String DELETESUBFOLDERS = "deleteSubfolders";
	protected static final String DELETEDOCUMENTS = "deleteDocuments";

	/**
	 * Parameters that must be present either in this config or on the parent action.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(OBJECTSTORENAME);
	/**
	 * Parameters that must be present in this action's own config.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(ARTIFACTNAMES, ARTIFACTTYPE);

	/**
	 * Optional parameters with their defaults; createFromJSON hands this map to validation only
	 * when the artifact type is FOLDER, so the two delete flags are accepted for folders alone.
	 */
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS;

	static {
		OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
		// Both delete flags default to "false", which matches the fallback used in createFromJSON
		// when the keys are missing.
		OPTIONALCONFIGPARAMS.put(DELETESUBFOLDERS, new Optional(true, "false"));
		OPTIONALCONFIGPARAMS.put(DELETEDOCUMENTS, new Optional(true, "false"));
	}

	private String objectStoreName;
	private String username;
	private String password;
	protected List<String> artifactNames;
	/**
	 * Never null once run is reached, because a missing type is rejected in createFromJSON
	 * whenever the action is enabled.
	 */
	protected CONTENT_ARTIFACT_TYPE artifactType;
	/**
	 * Only read in the FOLDER branch of run; ignored for every other artifact type.
	 */
	protected boolean deleteSubfolders;
	protected boolean deleteDocuments;

	/* ########################################################################################################### */
	/*                                                                                                             */
	/*                                 S T A T I C    F A C T O R Y    M E T H O D S                                 */
	/*                                                                                                             */
	/* ########################################################################################################### */

	public static DeleteContentDesignArtifactAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig,
			IAction parent, AutomationScriptValidationStats stats, JSONObject config) {

		// Common settings shared by all sub actions, resolved against the parent and the local
		// config.
		CommonData commonData = getCommonData(debug, parent, localConfig, config);

		// Each of the three connection values prefers the resolved config value and otherwise
		// falls back to the parent's value, so a script can set credentials once on the parent and
		// override them per action.
		String objectStoreName = (config.has(OBJECTSTORENAME)
				? resolve(debug, localConfig, config.getString(OBJECTSTORENAME))
				: parent.getValue(OBJECTSTORENAME));

		String username = (config.has(USERNAME) ? resolve(debug, localConfig, config.getString(USERNAME))
				: parent.getValue(USERNAME));

		String password = (config.has(PASSWORD) ? resolve(debug, localConfig, config.getString(PASSWORD))
				: parent.getValue(PASSWORD));
		
		// The type stays null when the key is missing; validation then reports it through
		// EXPECTEDCONFIGPARAMS rather than through customValidation.
		CONTENT_ARTIFACT_TYPE artifactType = (config.has(ARTIFACTTYPE) 
				? CONTENT_ARTIFACT_TYPE.parse(resolve(debug, localConfig, config.getString(ARTIFACTTYPE)), true)
						: null);
		// Non-folder types pass null so the folder delete flags are not listed as allowed optional
		// parameters for them.
		Map<String, Optional> optionalConfigParams = (artifactType == CONTENT_ARTIFACT_TYPE.FOLDER ? OPTIONALCONFIGPARAMS : null);
		
		// validate the config
		if (localConfig.isOnlyValidation()) {
			// In validation-only mode a throwaway instance built from the raw config is validated;
			// info logging is passed on only when enabled for this class, and the method still
			// goes on to build and return a full instance.
			validateConfig((debug.isInfoLoggable(CLASSNAME) ? debug : null), indent, false, "DeleteContentArtifactAction", localConfig.isOnlyValidationWithInfo(), stats, parent,
					new DeleteContentDesignArtifactAction(config), localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null,
					optionalConfigParams);
		}

		else {
			// A null result is treated as disabled, so the mandatory parameter checks below run
			// only for an explicitly enabled action outside validation-only mode.
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if ((isEnabled != null) && isEnabled) {
				// objectStoreName is checked after the parent fallback, so it is missing only when
				// neither this config nor the parent supplies it.
				if (objectStoreName == null) {
					throw new IllegalArgumentException("Parameter '" + OBJECTSTORENAME + "' is missing");
				}
				if (!config.has(ARTIFACTNAMES)) {
					throw new IllegalArgumentException("Parameter '" + ARTIFACTNAMES + "' is missing");
				}
				if (!config.has(ARTIFACTTYPE)) {
					throw new IllegalArgumentException("Parameter '" + ARTIFACTTYPE + "' is missing");
				} 
			}
		}

		// retrieve the artifact names that should be deleted
		JSONArray artifactNamesArr = config.optJSONArray(ARTIFACTNAMES);
		// A missing array yields an empty list; run then finds nothing to delete and returns SKIP
		// after connecting. Example: ["  Invoices ", "Claims"] becomes ["Invoices", "Claims"].
		List<String> artifactNames = new ArrayList<String>();
		int size = (artifactNamesArr != null ? artifactNamesArr.length() : 0);
		for (int i = 0; i < size; i++) {
			artifactNames.add(artifactNamesArr.getString(i).trim());
		}

		// retrieve the deletion flags (only needed for folder artifacts)
		boolean deleteSubfolders = (config.has(DELETESUBFOLDERS) ? config.getBoolean(DELETESUBFOLDERS) : false);
		// Both flags are read for every type but only matter when the type is FOLDER.
		boolean deleteDocuments = (config.has(DELETEDOCUMENTS) ? config.getBoolean(DELETEDOCUMENTS) : false);

		// The list built here is stored directly in the instance and iterated by run and toJSON.
		return new DeleteContentDesignArtifactAction(commonData, objectStoreName, username, password, artifactNames,
				artifactType, deleteSubfolders, deleteDocuments);
	}

	/**
	 * Adds a type-specific check on top of the generic parameter validation done by
	 * validateConfig.
	 */
	@Override
	protected void customValidation(ILog log, ILocalConfig localConfig, JSONObject config, AutomationScriptValidationStats stats, List<String> messages) {
		// verify that the specified artifact type is valid (a missing one is reported as missing)
		if (!config.has(ARTIFACTTYPE)) {
			// A missing type is already reported as a missing mandatory parameter, so it is not
			// reported a second time here.
			return;
		}
		try {
			// Parsing is attempted only to see whether it throws; the parsed value itself is
			// discarded.
			CONTENT_ARTIFACT_TYPE.parse(resolve(log, localConfig, config.getString(ARTIFACTTYPE)), false);
		}

		catch (IllegalArgumentException e) {
			// An unrecognised type counts as one error and adds one message naming the parameter,
			// without stopping the rest of the validation.
			stats.errorCount++;
			messages.add("Error - " + e.getMessage() + " for mandatory config param '" + ARTIFACTTYPE + "'");
		}
	}

	/* ########################################################################################################### */
	/*                                                                                                             */
	/*                             C O N S T R U C T O R S    /    F I N A L I Z E                                  */
	/*                                                                                                             */
	/* ########################################################################################################### */

	private DeleteContentDesignArtifactAction(JSONObject config) {
		// Used only for validation in createFromJSON; it carries just the raw config, so this
		// instance cannot be run.
		super(new AbstractActionSubActionBase.CommonData(null, config, true, false, null, null, 0, 0, null, null, false), false);
	}

	/**
	 * main constructor
	 * 
	 */
	public DeleteContentDesignArtifactAction(CommonData commonData, String objectStoreName, String username,
			String password, List<String> artifactNames, CONTENT_ARTIFACT_TYPE artifactType,
			boolean deleteSubfolders, boolean deleteDocuments) {

		// Stores the values exactly as createFromJSON resolved them; no checks are repeated here.
		super(commonData, false);
		this.objectStoreName = objectStoreName;
		this.username = username;
		this.password = password;
		this.artifactNames = artifactNames;
		this.artifactType = artifactType;
		this.deleteSubfolders = deleteSubfolders;
		this.deleteDocuments = deleteDocuments;
	}

	/* ########################################################################################################### */
	/*                                                                                                             */
	/*                                  T Y P E    S P E C I F I C    M E T H O D S                                 */
	/*                                                                                                             */
	/* ########################################################################################################### */

	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public boolean isDownloadResourceSubAction() {
		// Reports that this sub action neither downloads resources nor only tests a connection, so
		// callers treat it as a regular modifying step.
		return false;
	}

	@Override
	public boolean isTestConnectionSubAction() {
		return false;
	}

	@Override
	public JSONObject toJSON() {
		// Starts from the common keys and adds this action's own keys with the same names
		// createFromJSON reads.
		JSONObject result = toJSONCommon();

		result.put(OBJECTSTORENAME, objectStoreName);
		// Credentials are written only when set, so a config that relied on the parent keeps
		// relying on it after a round trip.
		if (username != null) {
			result.put(USERNAME, username);
		}
		if (password != null) {
			result.put(PASSWORD, password);
		}

		// The trimmed names are written, so surrounding blanks from the source config are not
		// reproduced.
		JSONArray artifactNamesArr = new JSONArray();
		for (String artifactName : artifactNames) {
			artifactNamesArr.put(artifactName);
		}
		result.put(ARTIFACTNAMES, artifactNamesArr);
		// Dereferences artifactType, so it expects an instance built with a type.
		result.put(ARTIFACTTYPE, artifactType.label);
		// Mirrors the validation rule that the delete flags belong only to folder artifacts.
		if (artifactType == CONTENT_ARTIFACT_TYPE.FOLDER) {
			result.put(DELETESUBFOLDERS, deleteSubfolders);
			result.put(DELETEDOCUMENTS, deleteDocuments);
		}
		return result;
	}

	/**
	 * Returns SUCCESS when at least one artifact was deleted and no failure occurred, SKIP when
	 * nothing was deleted or the object store is missing, and FAILURE or FAILUREANDSKIPREMAINING
	 * on the first failed search, lookup or delete.
	 */
	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {

		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		// Start time handed to printCompleteSubAction in the finally block to report the duration.
		long start = System.currentTimeMillis();

		// check if we have to skip the sub action
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(),
				indentStr, localConfig, globalContext, internalContext);
		// A disabled sub action returns here, before the try block, so no connection is opened and
		// no completion message is printed.
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}

		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();
		// Stays true until one named artifact is found, even if that artifact is then deleted; it
		// therefore decides between SKIP and SUCCESS at the end. Example: names A and B with only
		// B present gives false after B, so the result is SUCCESS.
		boolean allSkipped = true;
		// Kept outside the try so the finally block can close it; null means the connection
		// attempt threw.
		CPEConnection cpeConnection = null;

		// connect to the CPE object store
		try {

			try {
				// Only RuntimeException is caught; a connection failure returns from inside the
				// outer try, so the finally block still prints the completion message.
				cpeConnection = CEManagerUtil.connectToCPEObjectStore(debug, rConfig, cpeUrlPrefix, username, password,
						objectStoreName);
			}

			catch (RuntimeException e) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failure - Logging into object store '" + objectStoreName + "' failed - " + e);
				// The isSkipSubactionsOnFailure setting decides whether the caller is told to also
				// skip the remaining sub actions after this failure.
				return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE);
			}

			// A connection object that is not attached to the object store means the store does
			// not exist; this is treated as nothing to delete and reported as SKIP, not as a
			// failure.
			if (!(cpeConnection.isConnectedToObjectStore())) {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of artifact(s) - ObjectStore '" + objectStoreName + "' does not exist");
				return AutomationActionStatus.SKIP;
			}
			
			// determine what to delete
			searchfordelete: {
	
				// The artifact(s) to delete are folder(s)
				if (artifactType == CONTENT_ARTIFACT_TYPE.FOLDER) {
		
					// Each folder is searched and deleted by its own call; a failure on the second
					// name returns at once, and nothing in this method restores the folders
					// already deleted.
					for (String artifactName : artifactNames) {
		
						// first try to find the folder, maybe it has already been deleted
						FolderSearchResult search = CEManagerUtil.searchFolder(debug, cpeConnection, artifactName);
						// A failed search is distinct from a missing folder: failure ends the run,
						// while a missing folder is only skipped.
						if (!(search.isSucess())) {
							printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
									"Failure searching for folder '" + artifactName + "', message '" + search.getErrorMessage()
											+ "'");
							return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
									: AutomationActionStatus.FAILURE);
						}
		
						if (!(search.doesExist())) {
							printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of folder '"
									+ artifactName + "' - Folder does not exist");
							continue;
						}
						// Set before the delete, so a folder that exists but fails to delete also
						// leaves allSkipped false, though the method returns a failure status in
						// that case anyway.
						allSkipped = false;
		
						// try to delete the folder
						FolderDeletionResult deleteFolderResult = CEManagerUtil.deleteFolder(debug, cpeConnection,
								search.getFolder(), deleteSubfolders, deleteDocuments);
						// Subfolders and contained documents are deleted only when the
						// corresponding flags allow it; what happens when they are false is
						// decided by CEManagerUtil.deleteFolder.
						if (!(deleteFolderResult.isSucess())) {
							printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
									deleteFolderResult.getErrorMessage(indent));
							return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
									: AutomationActionStatus.FAILURE);
						}
		
						// The detail text is indented one level deeper than the surrounding
						// message.
						printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
								"Successfully deleted folder '" + artifactName + "'" + deleteFolderResult.getContainedString() + "\n" + indentStr
										+ "Details:\n" + deleteFolderResult.getMessage(indent + 1));
					}
		
					// Logged as a skip only when every name in the list was missing, including an
					// empty list.
					if (allSkipped) {
						printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of folders - None of them exist");
					}
					
					// Leaves the labelled block so that exactly one type branch runs, then falls
					// through to the common return.
					break searchfordelete;
				}
		
				// The artifact(s) to delete are document(s)
				if (artifactType == CONTENT_ARTIFACT_TYPE.DOCUMENT) {
					// Documents are looked up one name at a time; the whole search result, not
					// just the document, is passed to the delete call.
					for (String artifactName : artifactNames) {
		
						// try to find the document, maybe it has already been deleted
						DocumentSearchResult search = CEManagerUtil.getDocument(debug, cpeConnection, artifactName);
						if (!(search.isSucess())) {
							printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
									"Failure searching for document '" + artifactName + "', message '" + search.getErrorMessage()
											+ "'");
							return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
									: AutomationActionStatus.FAILURE);
						}
		
						if (!(search.doesExist())) {
							printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of document '"
									+ artifactName + "' - Document does not exist");
							continue;
						}
						allSkipped = false;
		
						// if we reach this point the document found by searching for the document should be deleted
						DocumentDeletionResult deleteDocumentResult = CEManagerUtil.deleteDocument(debug, cpeConnection, search);
						if (!(deleteDocumentResult.isSucess())) {
							printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
									"Failure deleting document '" + artifactName + "' - Error: " + deleteDocumentResult.getErrorMessage());
							return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
									: AutomationActionStatus.FAILURE);
						}
		
						printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
								"Successfully deleted document '" + artifactName + "'");
		
					}
		
					if (allSkipped) {
						printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of documents - None of them exist");
					}
					
					break searchfordelete;
				}
		
				// Class definitions follow the same search, skip, delete order as documents, with
				// the found definition passed to the delete call.
				if (artifactType == CONTENT_ARTIFACT_TYPE.CLASSDEFINITION) {
		
					for (String artifactName : artifactNames) {
		
						// try to find the class definition, maybe it has already been deleted
						ClassDefinitionSearchResult search = CEManagerUtil.getClassDefinition(debug, cpeConnection,
								artifactName);
						if (!(search.isSucess())) {
							printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
									"Failure searching for class definition '" + artifactName + "', message '" + search.getErrorMessage()
											+ "'");
							return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
									: AutomationActionStatus.FAILURE);
						}
		
						if (!(search.doesExist())) {
							printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
									"Skipping deletion of class definition '" + artifactName + "' - Class definition does not exist");
							continue;
						}
						allSkipped = false;
		
						// if we reach this point the class definition found by searching for the class definition should be
						// deleted
						IClassDefinitionResult deleteClassDefinitionResult = CEManagerUtil.deleteClassDefinition(debug,
								cpeConnection, search.getClassDefinition());
						if (!(deleteClassDefinitionResult.isSucess())) {
							printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
									"Failure deleting class definition - Error: " + deleteClassDefinitionResult.getErrorMessage());
							return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
									: AutomationActionStatus.FAILURE);
						}
		
						printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
								"Successfully deleted class definition '" + artifactName + "'");
					}
		
					if (allSkipped) {
						printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
								"Skipping deletion of class definitions - None of them exist");
					}
					
					break searchfordelete;
				}
		
				// Unlike the per-name searches above, this branch loads every property template
				// once and looks each name up in that result.
				if (artifactType == CONTENT_ARTIFACT_TYPE.PROPERTYTEMPLATE) {
		
					// get all property templates
					PropertyTemplates propertyTemplates = CEManagerUtil.getPropertyTemplates(debug, cpeConnection);
					if (!(propertyTemplates.isSucess())) {
						printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
								"Failure retrieving property templates, message '" + propertyTemplates.getErrorMessage() + "'");
						return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
								: AutomationActionStatus.FAILURE);
					}
		
					for (String artifactName : artifactNames) {
		
						// A null result means the template is absent and the name is skipped
						// rather than treated as an error.
						PropertyTemplate propertyTemplate = propertyTemplates.getPropertyTemplate(artifactName);
						if (propertyTemplate == null) {
							printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
									"Skipping deletion of property template '" + artifactName
											+ "' - Property template does not exist");
							continue;
						}
						allSkipped = false;
		
						// if we reach this point the property template should be deleted
						PropertyTemplateDeletionResult deletePropTemplateResult = CEManagerUtil.deletePropertyTemplate(debug,
								cpeConnection, propertyTemplate);
						// The first failed delete stops the loop, so later names in the list are
						// not attempted.
						if (!(deletePropTemplateResult.isSucess())) {
							printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
									"Failure deleting property definition - Error: " + deletePropTemplateResult.getErrorMessage());
							return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
									: AutomationActionStatus.FAILURE);
						}
		
						printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
								"Successfully deleted property template '" + artifactName + "'");
					}
		
					if (allSkipped) {
						printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
								"Skipping deletion of property templates - None of them exist");
					}
					
					break searchfordelete;
				}
		
				// Choice lists are loaded once up front; a failure to load them fails the run
				// before any name is handled.
				if (artifactType == CONTENT_ARTIFACT_TYPE.CHOICELIST) {
		
					// get all choice lists
					ChoiceLists choiceLists = CEManagerUtil.getChoiceLists(debug, cpeConnection);
					if (!(choiceLists.isSucess())) {
						printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
								"Failure retrieving choice lists, message '" + choiceLists.getErrorMessage() + "'");
						return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
								: AutomationActionStatus.FAILURE);
					}
		
					for (String artifactName : artifactNames) {
		
						// attempt to get the choice list, maybe it has already been deleted
						ChoiceList choiceList = choiceLists.getChoiceList(artifactName);
						if (choiceList == null) {
							printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of choice list '"
									+ artifactName + "' - Choice list does not exist");
							continue;
						}
						allSkipped = false;
		
						// if we reach this point the choice list should be deleted
						ChoiceListDeletionResult deleteChoiceListResult = CEManagerUtil.deleteChoiceList(debug,
								cpeConnection, choiceList);
						if (!(deleteChoiceListResult.isSucess())) {
							printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
									"Failure deleting choice list - Error: " + deleteChoiceListResult.getErrorMessage());
							return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
									: AutomationActionStatus.FAILURE);
						}
		
						printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
								"Successfully deleted choice list '" + artifactName + "'");
					}
		
					if (allSkipped) {
						printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
								"Skipping deletion of choice lists - None of them exist");
					}
					
					break searchfordelete;
				}
		
				// Storage policies use the same load-once, look-up-by-name pattern as property
				// templates and choice lists.
				if (artifactType == CONTENT_ARTIFACT_TYPE.STORAGEPOLICY) {
		
					// get all storage policies
					StoragePolicies storagePolicies = CEManagerUtil.getStoragePolicies(debug, cpeConnection);
					if (!(storagePolicies.isSucess())) {
						printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
								"Failure retrieving storage policies, message '" + storagePolicies.getErrorMessage() + "'");
						return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
								: AutomationActionStatus.FAILURE);
					}
		
					for (String artifactName : artifactNames) {
		
						// attempt to get the storage policy, maybe it has already been deleted
						StoragePolicy storagePolicy = storagePolicies.getStoragePolicy(artifactName);
						if (storagePolicy == null) {
							printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of storage policy '"
									+ artifactName + "' - Storage policy does not exist");
							continue;
						}
						allSkipped = false;
		
						// if we reach this point the storage policy should be deleted
						StoragePolicyDeletionResult deleteStoragePolicyResult = CEManagerUtil
								.deleteStoragePolicy(debug, cpeConnection, storagePolicy);
						if (!(deleteStoragePolicyResult.isSucess())) {
							printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
									"Failure deleting storage policy - Error: " + deleteStoragePolicyResult.getErrorMessage());
							return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
									: AutomationActionStatus.FAILURE);
						}
		
						printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
								"Successfully deleted storage policy '" + artifactName + "'");
					}
		
					if (allSkipped) {
						printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
								"Skipping deletion of storage policies - None of them exist");
					}
					
					// An artifact type matching none of the six branches leaves allSkipped true,
					// so the return after the block reports SKIP without deleting anything.
					break searchfordelete;
				}	
			} // end label 'searchfordelete'
			
			// if we reach this point no failure occurred, return the correct status
			return (allSkipped ? AutomationActionStatus.SKIP : AutomationActionStatus.SUCCESS);
			
		}
		
		finally {
			// Runs on every return inside the try, including failures and SKIP, so the connection
			// is closed whenever it was opened.
			if (cpeConnection != null) {
				CEManagerUtil.closeCPEConnection(debug, cpeConnection);
			}
						
			// Printed for every outcome after printStartSubAction, so start and completion
			// messages stay paired in the log.
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext,
					internalContext);
		}
	}

}
