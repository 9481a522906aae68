/*
 * Builds and runs a config-driven step that uploads a local file as a new document into a folder
 * of a content object store, using GraphQL helper calls. createFromJSON reads the parameters from
 * a JSON config, takes the object store name and the replace flag from the parent action when they
 * are absent, and then either validates the config or, when the step is enabled, checks that the
 * required keys are present. toJSON writes the same fields back, so a built instance round-trips
 * through JSON. run resolves the title, file and content type against the contexts, looks for
 * documents with the same title in the folder, and skips or deletes them according to the replace
 * flag. It then reads the file, creates the document and maps the outcome to a status.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.tools.graphql.DocumentMutationResult;
import com.ibm.dba.swat.cp4ba.tools.graphql.DocumentSearchResult;
import com.ibm.dba.swat.cp4ba.tools.graphql.ECMGraphQLHelper;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentUploadAction extends AbstractActionSubActionBase implements ISubAction
{
	public static final String CLASSNAME = DocumentUploadAction.class.getName();
	
	/**
	 * Value returned by getIdentifier for this sub action.
	 */
	public static final String IDENTIFIER = "CREATEDOCUMENT";

	/**
	 * Keys that validation accepts either from this step's own config or from the parent action,
	 * matching the fallbacks in createFromJSON.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList("objectStoreName", "replaceExistingDocument"); 
	/**
	 * Keys that must appear in this step's own config; when the step is enabled outside validation
	 * mode, the first missing one makes createFromJSON throw IllegalArgumentException.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList("folderName", "docClass", "docTitle", "file", "fileContentType");
	/**
	 * docProps is the only optional key; the arguments given to its Optional are passed to
	 * validateConfig as they stand.
	 */
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, AbstractActionSubActionBase.Optional>();
	static
	{
		OPTIONALCONFIGPARAMS.put("docProps", new Optional(true, "-empty-"));
	}

	private boolean isReplaceExistingDocument;
	private String objectStoreName;
	private String folderName;
	private String  docClass;
	private String  docTitle; 
	private String  file;
	private String  fileContentType;
	/**
	 * Property name to value, where JSON arrays are held as java.util.List and every other value
	 * is kept as JSONObject.get returned it.
	 */
	private Map<String, Object> docProps;
	
	/**
	 * Reads every field in all modes, so the same instance can be validated, serialised or run,
	 * and only the checks differ by mode.
	 */
	public static DocumentUploadAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) 
	{
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		// A value from this config is passed through resolve with the local config, while the
		// parent's value is used as returned.
		String objectStoreName = config.has("objectStoreName") ? resolve(debug, localConfig, config.getString("objectStoreName")) : parent.getValue("objectStoreName");
		// Validation mode records problems in stats instead of throwing, and gets a logger only
		// when info logging is on for this class.
		if(localConfig.isOnlyValidation()) 
		{
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "DocumentUploadAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, 
					EXPECTEDCONFIGPARAMSWITHPARENT, 
					EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		}		
		else 
		{
			// A null result counts as disabled, so the required-key checks are skipped and the
			// object is still built, possibly with null fields.
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if(isEnabled != null && isEnabled) 
			{
				if (objectStoreName == null) throw new IllegalArgumentException("Parameter 'objectStoreName' is missing");
				if (!config.has("folderName")) throw new IllegalArgumentException("Parameter 'folderName' is missing");
				if (!config.has("docClass")) throw new IllegalArgumentException("Parameter 'docClass' is missing");
				if (!config.has("docTitle")) throw new IllegalArgumentException("Parameter 'docTitle' is missing");
				if (!config.has("file")) throw new IllegalArgumentException("Parameter 'file' is missing");
				if (!config.has("fileContentType")) throw new IllegalArgumentException("Parameter 'fileContentType' is missing");
			}
		}

		// JSONObject.getBoolean throws JSONException when the value cannot be read as a boolean.
		boolean isReplaceExistingDocument = config.has("replaceExistingDocument") ? config.getBoolean("replaceExistingDocument") : parent.getValueBool("replaceExistingDocuments");
		// These reads run in every mode. An absent key yields null, so validation can report it
		// and continue.
		String folderName = config.optString("folderName", null);
		String docClass = config.optString("docClass", null);
		String docTitle = config.optString("docTitle", null);
		String file = config.optString("file", null);
		String fileContentType = config.optString("fileContentType", null);

		Map<String, Object> docProps = new HashMap<String, Object>();
		if(config.has("docProps") ) 
		{
			JSONObject props = config.getJSONObject("docProps");
			Iterator<String> keysIter = props.keys();
			while(keysIter.hasNext()) 
			{
				String key = keysIter.next();
				Object value = props.get(key);
				// Arrays become Lists so toJSON can turn them back into arrays; for example,
				// {"tags":["a","b"]} is stored as tags -> [a, b], while nested objects stay as
				// JSONObject.
				if(value instanceof JSONArray) 
				{
					List<Object> result = new ArrayList<Object>();
					for(int i = 0; i < ((JSONArray)value).length(); ++i) 
						result.add(((JSONArray)value).get(i));
					value = result;
				}

				docProps.put(key, value);
			}
		}

		return new DocumentUploadAction(commonData, isReplaceExistingDocument, objectStoreName, folderName, docClass, docTitle, docProps, file, fileContentType);
	}

	public DocumentUploadAction(CommonData commonData, boolean isReplaceExistingDocument, String objectStoreName, String folderName, String docClass, 
			String docTitle, Map<String, Object> docProps, String file, String fileContentType) 
	{
		super(commonData, false);
		this.isReplaceExistingDocument = isReplaceExistingDocument;
		this.objectStoreName = objectStoreName;
		this.docClass = docClass;
		this.folderName = folderName;
		this.docTitle = docTitle;
		this.docProps = docProps;
		
		this.file = file;
		this.fileContentType = fileContentType;
	}
	
	public String getIdentifier() 
	{
		return IDENTIFIER;
	}
	
	public boolean isDownloadResourceSubAction() 
	{
		return false;
	}
	
	public boolean isTestConnectionSubAction() 
	{		
		return false;
	}
	
	public JSONObject toJSON() 
	{		
		// toJSONCommon supplies the shared fields, and this method adds the step's own keys on
		// top.
		JSONObject result = toJSONCommon();
		result.put("replaceExistingDocument", isReplaceExistingDocument);
		result.put("objectStoreName", objectStoreName);
		result.put("folderName", folderName);
		result.put("docClass", docClass);
		result.put("docTitle", docTitle);
		result.put("file", file);
		result.put("fileContentType", fileContentType);
		
		JSONObject props = new JSONObject();
		Iterator<Map.Entry<String, Object>> entryIter = docProps.entrySet().iterator();
		while(entryIter.hasNext()) 
		{
			Map.Entry<String, Object> entry = entryIter.next();
			Object value = entry.getValue();
			// Mirrors the array-to-List conversion in createFromJSON, so docProps round-trips to
			// the same JSON shape.
			if(value instanceof List<?>) 
			{
				JSONArray innerArr = new JSONArray();
				for(Object obj : (List<?>)value)
					innerArr.put(obj);
				value = innerArr;
			}
			
			props.put(entry.getKey(), value);
		}
		result.put("docProps", props);
		
		return result;
	}

	protected String getSubActionLabel(ILog debug, @SuppressWarnings("rawtypes") Class clazz, boolean isDisabled, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) 
	{		
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
		// Uses the unresolved title; for example, a base label "X" and title "Invoice" give "X -
		// DocTitle=Invoice".
		return superLabel + " - DocTitle=" + docTitle;
	}
	
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig,
			ILocalConfig localConfig, 
			Map<String, Object> globalContext, 
			Map<String, Object> internalContext) 
	{
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		
		final long start = System.currentTimeMillis();
		
		// A non-null status means the step is disabled; returning here happens before the try
		// block, so no completion message is printed.
		AutomationActionStatus disabledCheckResult = 
				handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if(disabledCheckResult != null) return disabledCheckResult;
		
		printStartSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		
		String basePath = localConfig.getResourcesBasePath();
		
		// Assigned before the try so the catch block can refer to them; by the time a
		// FileNotFoundException can occur they already hold the resolved values.
		String localFile = file;
		String localDocTitle = docTitle;
		
		try 
		{
			localDocTitle = resolve(log, localConfig, globalContext, internalContext, false, docTitle); // If docTitle parameter is to refer to a key in the global context to retreive a dynamic name
			localFile = resolve(log, localConfig, globalContext, internalContext, false, file); // If file parameter is to refer to a key in the global context to retreive a dynamic name
			String localFileContentType = resolve(log, localConfig, globalContext, internalContext, false, fileContentType); // If fileContentType parameter is to refer to a key in the global context to retreive a dynamic name
		
			// The search uses the resolved title, while the object store and folder names are used
			// unresolved.
			List<DocumentSearchResult> existingDocs = ECMGraphQLHelper.findDocsWithTitleInFolder(log, rConfig, objectStoreName, folderName, localDocTitle);
			
			// Existing documents with replacement off end the step as SKIP without reading the
			// file.
			if(!existingDocs.isEmpty() && !isReplaceExistingDocument) 
			{
				printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping creation of document '" + localDocTitle + "' - Document with same title already exists. Overwriting disabled");
				return AutomationActionStatus.SKIP;
			}
			
			// The file is read before any old document is deleted, so a missing file leaves the
			// existing documents in place. Example: base "/res", parent path "/ce" and file
			// "a.pdf" give "/res/ce/a.pdf".
			byte[] content = FileUtil.readFileIntoByteArray(basePath + parent.getRelativeBasePath() +  "/" + localFile);
			
			// Documents are deleted one at a time, and the first failed deletion stops the step;
			// for example, if three match and the second fails, the first stays deleted, the third
			// remains and no new document is created.
			if(!existingDocs.isEmpty()) 
			{
				// Delete existing documents
				boolean multipleDocs = existingDocs.size() > 1;
				// Picks singular or plural wording; for example, 1 gives "1 document ... already
				// exists" and 2 give "2 documents ... already exist".
				printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",  existingDocs.size() + " document" + (multipleDocs ? "s" : "") + " with title '" + localDocTitle + "' already exist" 
						+ (!multipleDocs ? "s" : "") + ". Will be deleted before new document is created");
				for(DocumentSearchResult doc : existingDocs) 
				{
					// Passes the document's update sequence number along with its repository and
					// document ids.
					DocumentMutationResult deletionResult = ECMGraphQLHelper.deleteDocument(log, rConfig, doc.getRepoId(), doc.getDocId(), doc.getUpdateSequenceNum());
					if(deletionResult.hasError()) 
					{
						String errorMessage = deletionResult.getErrorMessage();
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
								"Error deleting pre-existing document '" + localDocTitle + "' (DocId '" + doc.getDocId() + "')" 
								+ "\n    Error message:\n" + Util.indentString(errorMessage, 4));
						// The inherited isSkipSubactionsOnFailure flag chooses between
						// FAILUREANDSKIPREMAINING and FAILURE, as on every failure path below.
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Pre-existing document '" + localDocTitle + "' (DocId '" + doc.getDocId() + "') successfully deleted");
				}
			}
						
			// docClass, folderName and docProps are passed as stored, while the title, file name
			// and content type are the resolved values.
			DocumentMutationResult docMutationResult = ECMGraphQLHelper.createDocumentWithAttachments(log, rConfig, objectStoreName, 
					docClass, localDocTitle, docProps, localFile, localFileContentType, content, folderName);
			if(docMutationResult.hasError()) 
			{
				String errorMessage = docMutationResult.getErrorMessage();
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure creating document '" 
						+ localDocTitle + "'" + "\n    Error message:\n" + Util.indentString(errorMessage, 4));
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			// A result with no error that still reports no creation falls through to the failure
			// branch below.
			if(docMutationResult.hasBeenCreated()) 
			{
				printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully created document '" +  localDocTitle + "' (DocId '" + docMutationResult.getDocId() + "')");
				return AutomationActionStatus.SUCCESS;
			}

			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure Error creating document '" + localDocTitle + "'");
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}
		catch (FileNotFoundException e) 
		{
			// The printed path is built the same way as the path that was read, so it shows
			// exactly which file was missing.
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Error creating document '" + localDocTitle + "'" + "\nError: File '" + localFile 
					+ " (Path: " + basePath + parent.getRelativeBasePath() + "/" + localFile + ") not found");
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}
		finally 
		{
			// Runs on every return after the start message, including skip and failure, and prints
			// the time elapsed since start; exceptions other than FileNotFoundException still
			// propagate after it.
			printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
