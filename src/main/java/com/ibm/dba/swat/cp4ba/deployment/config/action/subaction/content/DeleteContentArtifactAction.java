/*
 * Deletes named content artifacts of one configured type (folder, document, class definition,
 * property template or storage policy) from a single object store as a sub-action. createFromJSON
 * reads and checks the JSON config, taking the object store name from the parent action when the
 * config lacks it, and toJSON writes the same keys back. run opens one object store connection and
 * walks the names in order. Names that are not found are skipped, and the first search or deletion
 * error ends the run with a failure status. Once the start message is printed, a finally block
 * closes the connection if one was opened and prints the completion message on every path.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content;

import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.admin.StoragePolicy;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ClassDefinitionSearchResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.DocumentDeletionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.DocumentSearchResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.FolderDeletionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.FolderSearchResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.IClassDefinitionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.PropertyTemplateDeletionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.PropertyTemplates;
import com.ibm.dba.swat.cp4ba.deployment.util.content.StoragePolicies;
import com.ibm.dba.swat.cp4ba.deployment.util.content.StoragePolicyDeletionResult;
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

public class DeleteContentArtifactAction extends AbstractAction implements ISubAction {
	
	/**
	 * Used as the logger source name and for the per-class log level checks.
	 */
	public static final String CLASSNAME = DeleteContentArtifactAction.class.getName();
	/**
	 * Returned by getIdentifier.
	 */
	public static final String IDENTIFIER = "DELETEARTIFACT";
	
	/**
	 * Config keys, shared by createFromJSON, customValidation and toJSON so that reading and
	 * writing use the same names.
	 */
	protected static final String OBJECTSTORENAME = "objectStoreName";
	protected static final String ARTIFACTNAMES = "artifactNames";
	protected static final String ARTIFACTTYPE = "artifactType";
	protected static final String DELETESUBFOLDERS = "deleteSubfolders";
	protected static final String DELETEDOCUMENTS = "deleteDocuments";
	
	/**
	 * Params that may be supplied by the parent action instead of this config; createFromJSON
	 * falls back to parent.getValue for the object store name.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(new String[] {OBJECTSTORENAME});
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] {ARTIFACTNAMES, ARTIFACTTYPE});
	/**
	 * The double-brace initializer makes an anonymous HashMap subclass, which is serializable
	 * without a serialVersionUID, hence the suppressed warning.
	 */
	@SuppressWarnings("serial")
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>() {{
		// Both flags default to "false", matching the false fallback that createFromJSON uses when
		// the key is absent.
		put(DELETESUBFOLDERS, new Optional(true, "false"));
		put(DELETEDOCUMENTS, new Optional(true, "false"));
	}};
	
	
	/**
	 * Builds the action from its JSON config. In validation-only mode, problems are reported
	 * through validateConfig instead of thrown, and an action is still returned. Otherwise an
	 * enabled action throws IllegalArgumentException for a missing object store name,
	 * artifactNames or artifactType.
	 */
	public static DeleteContentArtifactAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		AbstractAction.CommonData commonData = getCommonData(debug, parent, config);
		// resolve is applied only to the value from this config; the parent's value is used as
		// returned.
		String objectStoreName = config.has(OBJECTSTORENAME) ? resolve(localConfig, config.getString(OBJECTSTORENAME)) : parent.getValue(OBJECTSTORENAME);
		// A missing artifactType leaves this null, and run then matches no branch and returns
		// SKIP.
		CONTENT_ARTIFACT_TYPE artifactType =  config.has(ARTIFACTTYPE) ? CONTENT_ARTIFACT_TYPE.parse(resolve(localConfig, config.getString(ARTIFACTTYPE)), true) : null;
		
		// the optional subfolder/document flags only apply to folders
		Map<String, Optional> optionalConfigParams = artifactType == CONTENT_ARTIFACT_TYPE.FOLDER ? OPTIONALCONFIGPARAMS : null;
		
		if(localConfig.isOnlyValidation()) {
			ILog debugToUse = debug.isInfoLoggable(CLASSNAME) ? debug : null;
			
			// The throwaway instance from the private constructor is what validateConfig checks
			// against; the built action is created below regardless.
			validateConfig(debugToUse, indent,
							false,
							"DeleteContentArtifactAction",
							localConfig.isOnlyValidationWithInfo(),  
							stats, parent, new DeleteContentArtifactAction(), localConfig, config,
							EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null, optionalConfigParams);
		}
		else {
			// Only enabled actions are checked, so a disabled action with missing params is still
			// built without error.
			if(isEnabled(debug, parent, config)) {
				// Checked after the parent fallback, so a name inherited from the parent satisfies
				// it.
				if(objectStoreName == null) {
					throw new IllegalArgumentException("Parameter '" + OBJECTSTORENAME + "' is missing");
				}
				if(!config.has(ARTIFACTNAMES)) {
					throw new IllegalArgumentException("Parameter '" + ARTIFACTNAMES + "' is missing");
				}
				if(!config.has(ARTIFACTTYPE)) {
					throw new IllegalArgumentException("Parameter '" + ARTIFACTTYPE + "' is missing");
				}
			}
		}
		// optJSONArray gives null when the key is absent or not an array, which yields an empty
		// list; run then deletes nothing and returns SKIP.
		JSONArray artifactNamesArr = config.optJSONArray(ARTIFACTNAMES);
		List<String> artifactNames = new ArrayList<>();
		int size = artifactNamesArr != null ? artifactNamesArr.length() : 0;
		for (int i=0; i<size; i++) {
			// Names are trimmed, so " Invoices " is looked up as "Invoices". Duplicates are kept,
			// and each occurrence is processed in turn.
			artifactNames.add(artifactNamesArr.getString(i).trim());
		}
		
		// The flags are read for every type but are only used by the folder branch of run and only
		// written back by toJSON for folders. org.json getBoolean accepts a boolean or the strings
		// "true"/"false" and throws JSONException otherwise.
		boolean deleteSubfolders = config.has(DELETESUBFOLDERS) ? config.getBoolean(DELETESUBFOLDERS) : false;
		boolean deleteDocuments = config.has(DELETEDOCUMENTS) ? config.getBoolean(DELETEDOCUMENTS) : false;
			
		
		return new DeleteContentArtifactAction(commonData, objectStoreName, artifactNames, artifactType, deleteSubfolders, deleteDocuments);
	}
	
	/**
	 * Adds an error message and increments stats.errorCount when artifactType is present but does
	 * not parse.
	 */
	@Override
	protected void customValidation(ILocalConfig localConfig, JSONObject config, AutomationScriptValidationStats stats, List<String> messages) {
		// A missing type is reported as a missing mandatory param.
		if (!config.has(ARTIFACTTYPE)) {
			return;
		}
		try {
			// The parsed value is discarded; only the exception matters here.
			CONTENT_ARTIFACT_TYPE.parse(resolve(localConfig, config.getString(ARTIFACTTYPE)), false);
		}
		catch(IllegalArgumentException e) {
			stats.errorCount++;
			messages.add("Error - " + e.getMessage() + " for mandatory config param '" + ARTIFACTTYPE + "'");
		}
	}
	
	private String objectStoreName;
	protected List<String> artifactNames;
	protected CONTENT_ARTIFACT_TYPE artifactType;
	protected boolean deleteSubfolders;
	protected boolean deleteDocuments;
	
	/**
	 * Used only as the instance handed to validateConfig in validation-only mode.
	 */
	private DeleteContentArtifactAction() {
		super(new AbstractAction.CommonData(null, true, false, null), false);
	}
	
	/**
	 * The names list is stored as passed, not copied.
	 */
	public DeleteContentArtifactAction(AbstractAction.CommonData commonData, String objectStoreName, List<String> artifactNames, CONTENT_ARTIFACT_TYPE artifactType, boolean deleteSubfolders, boolean deleteDocuments) {
		super(commonData, false);
		this.objectStoreName = objectStoreName;
		this.artifactNames = artifactNames;
		this.artifactType = artifactType;
		this.deleteSubfolders = deleteSubfolders;
		this.deleteDocuments = deleteDocuments;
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
		// Written even when the name came from the parent, so the output states it explicitly.
		result.put(OBJECTSTORENAME, objectStoreName);
		JSONArray artifactNamesArr = new JSONArray();
		for(String artifactName : artifactNames) {
			artifactNamesArr.put(artifactName);
		}
		result.put(ARTIFACTNAMES, artifactNamesArr);
		// artifactType is null when the config had no artifactType. The key is then left out.
		result.put(ARTIFACTTYPE, artifactType != null ? artifactType.label : null);
		// Mirrors createFromJSON, where the optional flag params are only validated for folders.
		if(artifactType == CONTENT_ARTIFACT_TYPE.FOLDER) {
			result.put(DELETESUBFOLDERS, deleteSubfolders);
			result.put(DELETEDOCUMENTS, deleteDocuments);
		}
		return result;
	}

	/**
	 * Returns SKIP when the sub-action is disabled or no named artifact exists, SUCCESS when at
	 * least one was deleted and none failed, and FAILURE or FAILUREANDSKIP (chosen by
	 * isSkipSubactionsOnFailure) on a connection, search, retrieval or deletion error. Progress
	 * always goes to SysOut, and to the debug log only at FINE level.
	 */
	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, String> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		
		String indentStr = getIndent(indent);
		
		// Passed to printCompleteSubAction in the finally block to report the elapsed time.
		long start = System.currentTimeMillis();
		
		// Returns before the try block, so no completion message is printed for a disabled
		// sub-action.
		if(handleTestForDisabledSubAction(debug, isFineLoggable, this.getClass(), indentStr) != null) {
			return AutomationActionStatus.SKIP;
		}
		
		printStartSubAction(debug, isFineLoggable, this.getClass(), indentStr);
		
		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();
		
		
		CPEConnection cpeConnection = null;
		// Cleared as soon as one artifact is found. For example, with names ["A","B"] where only B
		// exists, the result is SUCCESS; if neither exists, it is SKIP.
		boolean allSkipped = true;
		try {
			try {
				cpeConnection = CPEManagerUtil.connectToCPEObjectStore(debug, rConfig, cpeUrlPrefix, objectStoreName);
			} catch(RuntimeException e) {
				if(isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "run", "Failure - Logging into object store '" + objectStoreName + "' failed - " + e);
				}
				SysOut.println(indentStr + "Failure - Logging into object store '" + objectStoreName + "' failed - " + e);
				
				// The connection is still null here, so the finally block skips the close but
				// still prints completion.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP: AutomationActionStatus.FAILURE;
			}
			// Folders, documents and class definitions are searched one name at a time, while
			// property templates and storage policies are fetched as a whole set once.
			if(artifactType == CONTENT_ARTIFACT_TYPE.FOLDER) {
				for(String artifactName : artifactNames) {
					FolderSearchResult search = CPEManagerUtil.searchFolder(debug, cpeConnection, artifactName);
					if(!search.isSucess()) {
						if(isFineLoggable) {
							debug.log(LogLevel.FINE, CLASSNAME, "run", "Error searching for folder '" + artifactName + "', message '" + search.getErrorMessage() + "'");
						}
						SysOut.println(indentStr + "Error searching for folder '" + artifactName + "', message '" + search.getErrorMessage() + "'");
						
						// Returning here leaves the remaining names unprocessed, and deletions
						// already made in this run stay in place.
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP: AutomationActionStatus.FAILURE;
					}
					// A missing artifact is logged and skipped, not treated as an error.
					if(!search.doesExist()) {
						if(isFineLoggable) {
							debug.log(LogLevel.FINE, CLASSNAME, "run", "Skipping deletion of folder '" + artifactName + "' - Folder does not exist");
						}
						SysOut.println(indentStr + "Skipping deletion of folder '" + artifactName + "' - Folder does not exist");
					}
					else {
						allSkipped = false;
						// The two flags decide whether subfolders and contained documents are
						// removed together with the folder.
						FolderDeletionResult deleteFolderResult = CPEManagerUtil.deleteFolder(debug, cpeConnection, search.getFolder(), deleteSubfolders, deleteDocuments);
						if(!deleteFolderResult.isSucess()) {
							if(isFineLoggable) {
								debug.log(LogLevel.FINE, CLASSNAME, "run", deleteFolderResult.getErrorMessage(indent));
							}
							// Error and detail text are indented by the result objects themselves;
							// the details below use indent + 1 so they nest one level under the
							// success line.
							SysOut.println(indentStr + deleteFolderResult.getErrorMessage(indent));
							
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP: AutomationActionStatus.FAILURE;
						}
						else if(isFineLoggable) {
							debug.log(LogLevel.FINE, CLASSNAME, "run", "Successfully deleted folder '" + artifactName + "'" + deleteFolderResult.getContainedString() + "\nDetails:\n" + deleteFolderResult.getMessage(indent + 1 ));
						}
						SysOut.println(indentStr + "Successfully deleted folder '" + artifactName + "'" + deleteFolderResult.getContainedString() + "\n" + indentStr + "Details:\n" + deleteFolderResult.getMessage(indent + 1 ));	
					}
				}
			}
			else if(artifactType == CONTENT_ARTIFACT_TYPE.DOCUMENT) {
				for(String artifactName : artifactNames) {
					// The whole search result, not a single document object, is what
					// deleteDocument receives.
					DocumentSearchResult search = CPEManagerUtil.getDocument(debug, cpeConnection, artifactName);
					if(!search.isSucess()) {
						if(isFineLoggable) {
							debug.log(LogLevel.FINE, CLASSNAME, "run", "Error searching for document '" + artifactName + "', message '" + search.getErrorMessage() + "'");
						}
						SysOut.println(indentStr + "Error searching for document '" + artifactName + "', message '" + search.getErrorMessage() + "'");
						
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP: AutomationActionStatus.FAILURE;
					}
					if(!search.doesExist()) {
						if(isFineLoggable) {
							debug.log(LogLevel.FINE, CLASSNAME, "run", "Skipping deletion of document '" + artifactName + "' - Document does not exist");
						}
						SysOut.println(indentStr + "Skipping deletion of document '" + artifactName + "' - Document does not exist");
					}
					else {
						allSkipped = false;
						DocumentDeletionResult deleteDocumentResult = CPEManagerUtil.deleteDocument(debug, cpeConnection, search);
						if(!deleteDocumentResult.isSucess()) {
							if(isFineLoggable) {
								debug.log(LogLevel.FINE, CLASSNAME, "run", "Error deleting document '" + artifactName + "' - Error: " + deleteDocumentResult.getErrorMessage());
							}
							SysOut.println(indentStr + "Error deleting document '" + artifactName + "' - Error: " + deleteDocumentResult.getErrorMessage());
							
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP: AutomationActionStatus.FAILURE;
						}
						else if(isFineLoggable) {
							debug.log(LogLevel.FINE, CLASSNAME, "run", "Successfully deleted document '" + artifactName + "'");
						}
						SysOut.println(indentStr + "Successfully deleted document '" + artifactName + "'");	
					}
				}
			}
			else if (artifactType == CONTENT_ARTIFACT_TYPE.CLASSDEFINITION){
				for(String artifactName : artifactNames) {
					// Same search, skip and delete pattern as folders, using the class definition
					// found by the search.
					ClassDefinitionSearchResult search = CPEManagerUtil.getClassDefinition(debug, cpeConnection, artifactName);
					if(!search.isSucess()) {
						if(isFineLoggable) {
							debug.log(LogLevel.FINE, CLASSNAME, "run", "Error searching for class definition '" + artifactName + "', message '" + search.getErrorMessage() + "'");
						}
						SysOut.println(indentStr + "Error searching for class definition '" + artifactName + "', message '" + search.getErrorMessage() + "'");
							
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP: AutomationActionStatus.FAILURE;
					}
					if(!search.doesExist()) {
						if(isFineLoggable) {
							debug.log(LogLevel.FINE, CLASSNAME, "run", "Skipping deletion of class definition '" + artifactName + "' - Class definition does not exist");
						}
						SysOut.println(indentStr + "Skipping deletion of class definition '" + artifactName + "' - Class definition does not exist");
					}
					else {
						allSkipped = false;
						IClassDefinitionResult deleteClassDefinitionResult = CPEManagerUtil.deleteClassDefinition(debug, cpeConnection, search.getClassDefinition());
						if(!deleteClassDefinitionResult.isSucess()) {
							if(isFineLoggable) {
								debug.log(LogLevel.FINE, CLASSNAME, "run", "Error deleting class definition - Error: " + deleteClassDefinitionResult.getErrorMessage());
							}
							SysOut.println(indentStr + "Error deleting class definition - Error: " + deleteClassDefinitionResult.getErrorMessage());
							
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP: AutomationActionStatus.FAILURE;
						}
						else if(isFineLoggable) {
							debug.log(LogLevel.FINE, CLASSNAME, "run", "Successfully deleted class definition '" + artifactName + "'");
						}
						SysOut.println(indentStr + "Successfully deleted class definition '" + artifactName + "'");	
					}
				}
			}
			else if(artifactType == CONTENT_ARTIFACT_TYPE.PROPERTYTEMPLATE) {
				// A failure to retrieve the templates fails the run before any template is
				// deleted.
				PropertyTemplates propertyTemplates = CPEManagerUtil.getPropertyTemplates(debug, cpeConnection);
				if(!propertyTemplates.isSucess()) {
					if(isFineLoggable) {
						debug.log(LogLevel.FINE, CLASSNAME, "run", "Error retrieving property templates, message '" + propertyTemplates.getErrorMessage() + "'");
					}
					SysOut.println(indentStr + "Error retrieving property templates, message '" + propertyTemplates.getErrorMessage() + "'");
					
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP: AutomationActionStatus.FAILURE;
				}
				else {
					for(String artifactName : artifactNames) {
						PropertyTemplate propertyTemplate = propertyTemplates.getPropertyTemplate(artifactName);
						// A null lookup means the fetched set has no template under that name.
						if(propertyTemplate == null) {
							if(isFineLoggable) {
								debug.log(LogLevel.FINE, CLASSNAME, "run", "Skipping deletion of property template '" + artifactName + "' - Property template does not exist");
							}
							SysOut.println(indentStr + "Skipping deletion of property template '" + artifactName + "' - Property template does not exist");
						}
						else {
							allSkipped = false;
							PropertyTemplateDeletionResult deletePropTemplateResult = CPEManagerUtil.deletePropertyTemplate(debug, cpeConnection, propertyTemplate);
							if(!deletePropTemplateResult.isSucess()) {
								if(isFineLoggable) {
									debug.log(LogLevel.FINE, CLASSNAME, "run", "Error deleting property definition - Error: " + deletePropTemplateResult.getErrorMessage());
								}
								SysOut.println(indentStr + "Error deleting property definition - Error: " + deletePropTemplateResult.getErrorMessage());
								
								return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP: AutomationActionStatus.FAILURE;
							}
							else if(isFineLoggable) {
								debug.log(LogLevel.FINE, CLASSNAME, "run", "Successfully deleted property template '" + artifactName + "'");
							}
							SysOut.println(indentStr + "Successfully deleted property template '" + artifactName + "'");	
						}
					}
				}
			}
			else if(artifactType == CONTENT_ARTIFACT_TYPE.STORAGEPOLICY) {
				// Same single-fetch pattern as property templates, with the same early failure
				// before any deletion.
				StoragePolicies storagePolicies = CPEManagerUtil.getStoragePolicies(debug, cpeConnection);
				if(!storagePolicies.isSucess()) {
					if(isFineLoggable) {
						debug.log(LogLevel.FINE, CLASSNAME, "run", "Error retrieving storage policies, message '" + storagePolicies.getErrorMessage() + "'");
					}
					SysOut.println(indentStr + "Error retrieving storage policies, message '" + storagePolicies.getErrorMessage() + "'");
					
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP: AutomationActionStatus.FAILURE;
				}
				else {
					for(String artifactName : artifactNames) {
						// A null lookup means no storage policy under that name in the fetched
						// set.
						StoragePolicy storagePolicy = storagePolicies.getStoragePolicy(artifactName);
						if(storagePolicy == null) {
							if(isFineLoggable) {
								debug.log(LogLevel.FINE, CLASSNAME, "run", "Skipping deletion of storage policy '" + artifactName + "' - Storage policy does not exist");
							}
							SysOut.println(indentStr + "Skipping deletion of storage policy '" + artifactName + "' - Storage policy does not exist");
						}
						else {
							allSkipped = false;
							StoragePolicyDeletionResult deleteStoragePolicyResult = CPEManagerUtil.deleteStoragePolicy(debug, cpeConnection, storagePolicy);
							if(!deleteStoragePolicyResult.isSucess()) {
								if(isFineLoggable) {
									debug.log(LogLevel.FINE, CLASSNAME, "run", "Error deleting storage policy - Error: " + deleteStoragePolicyResult.getErrorMessage());
								}
								SysOut.println(indentStr + "Error deleting storage policy - Error: " + deleteStoragePolicyResult.getErrorMessage());
								
								return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP: AutomationActionStatus.FAILURE;
							}
							else if(isFineLoggable) {
								debug.log(LogLevel.FINE, CLASSNAME, "run", "Successfully deleted storage policy '" + artifactName + "'");
							}
							SysOut.println(indentStr + "Successfully deleted storage policy '" + artifactName + "'");	
						}
					}
				}
			}
			
			// Also true when artifactNames is empty or artifactType matched no branch.
			if(allSkipped) {
				return AutomationActionStatus.SKIP;
			}
			else {
				return AutomationActionStatus.SUCCESS;
			}
		}
		finally {
			// Runs on the early failure returns too, so a connection opened before a failed search
			// or deletion is still closed.
			if(cpeConnection != null) {
				CPEManagerUtil.closeCPEConnection(debug, cpeConnection);
			}
			// Printed after the connection is closed, on success, skip and failure alike.
			printCompleteSubAction(debug, isFineLoggable, this.getClass(), indentStr, start);
		}
	}
}
