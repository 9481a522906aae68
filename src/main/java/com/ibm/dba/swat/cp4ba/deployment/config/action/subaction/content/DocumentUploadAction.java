/*
 * Builds and runs a sub-action that uploads a local file as a document into a folder of a content
 * object store, using GraphQL helper calls. createFromJSON reads the sub-action's JSON config,
 * falling back to the parent action for the object store and the replace flag, and either
 * validates the config or checks the required parameters before building the instance. toJSON
 * writes the same fields back, so docProps round-trips between JSON arrays and Java lists. run
 * searches the folder for documents with the same title, then deletes them or skips depending on
 * the replace flag, reads the file, creates the document and maps each outcome to an
 * AutomationActionStatus.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.graphql.DocumentMutationResult;
import com.ibm.dba.swat.cp4ba.tools.graphql.DocumentSearchResult;
import com.ibm.dba.swat.cp4ba.tools.graphql.ECMGraphQLHelper;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.SysOut;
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

public class DocumentUploadAction extends AbstractAction implements ISubAction {

	public final static String CLASSNAME = DocumentUploadAction.class.getName();
	public final static String IDENTIFIER = "CREATEDOCUMENT";
	
	/**
	 * Parameters that may come from either this config or the parent action; both lists are handed
	 * to validateConfig only in validation-only mode.
	 */
	private final static List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(
		"objectStoreName"
		, "replaceExistingDocument"
	);
	private final static List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(
		"folderName"
		, "docClass"
		, "docTitle"
		, "file"
		, "fileContentType"
	);
	/**
	 * Optional parameters with their Optional descriptors, also used only by validateConfig.
	 */
	private final static Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, AbstractAction.Optional>();
	static {
		OPTIONALCONFIGPARAMS.put("docProps", new Optional(true, "-empty-"));
	}
	/**
	 * Reads every field from the config even in validation-only mode or when disabled, so absent
	 * string parameters end up as null in the instance rather than raising an error.
	 */
	public static DocumentUploadAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent,
			AutomationScriptValidationStats stats, JSONObject config) {
		final CommonData commonData = getCommonData(debug, parent, config);
		String objectStoreName;
		// Only objectStoreName passes through resolve; when it is absent here the parent's value
		// is used unchanged, and it may be null if the parent has none.
		objectStoreName = (config.has("objectStoreName") ? resolve(localConfig, config.getString("objectStoreName")) : parent.getValue("objectStoreName"));
		
		// In validation-only mode, problems are reported through validateConfig and stats instead
		// of the exceptions below; the debug log is passed only when info logging is enabled for
		// this class.
		if(localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "DocumentUploadAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
			// Required parameters are enforced only for enabled sub-actions, and the first missing
			// one stops construction with an IllegalArgumentException.
			if(isEnabled(debug, parent, config)) {
				if(objectStoreName == null) {
					throw new IllegalArgumentException("Parameter 'objectStoreName' is missing");
				}
				if(!config.has("folderName")) {
					throw new IllegalArgumentException("Parameter 'folderName' is missing");
				}
				if(!config.has("docClass")) {
					throw new IllegalArgumentException("Parameter 'docClass' is missing");
				}
				if(!config.has("docTitle")) {
					throw new IllegalArgumentException("Parameter 'docTitle' is missing");
				}
				if(!config.has("file")) {
					throw new IllegalArgumentException("Parameter 'file' is missing");
				}
				if(!config.has("fileContentType")) {
					throw new IllegalArgumentException("Parameter 'fileContentType' is missing");
				}
			}
		}
		
		// A local replaceExistingDocument wins; otherwise the boolean is taken from the parent
		// under the key "replaceExistingDocuments".
		final boolean isReplaceExistingDocument = (config.has("replaceExistingDocument") ? config.getBoolean("replaceExistingDocument") : parent.getValueBool("replaceExistingDocuments"));
		final String folderName = config.optString("folderName", null);
		final String docClass = config.optString("docClass", null);
		final String docTitle = config.optString("docTitle", null);
		final String file = config.optString("file", null);
		final String fileContentType = config.optString("fileContentType", null);
		final Map<String, Object> docProps = new HashMap<String, Object>();
		// Top-level JSONArray values become Java lists so the helper receives plain collections,
		// e.g. {"tags":["a","b"]} becomes tags -> [a, b]. Arrays nested inside those arrays and
		// JSONObject values are stored as they are.
		final JSONObject props = (config.has("docProps") ? config.getJSONObject("docProps") : new JSONObject());
		for(Iterator<String> keysIter = props.keys(); keysIter.hasNext(); ) {
			final String key = keysIter.next();
			Object value = props.get(key);
			if(value instanceof JSONArray) {
				final List<Object> result = new ArrayList<Object>();
				for(int i=0; i<((JSONArray)value).length(); i++) {
					result.add(((JSONArray)value).get(i));
				}
				value = result;
			}
			docProps.put(key, value);
		}
		
		return new DocumentUploadAction(commonData, isReplaceExistingDocument, objectStoreName, folderName, docClass, docTitle, docProps, file, fileContentType);
	}
	
	/**
	 * State set once by the constructor and read by run, toJSON and getSubActionLabel.
	 */
	private boolean isReplaceExistingDocument;
	private String objectStoreName;
	private String folderName;
	private String docClass;
	private String docTitle;
	private String file;
	private String fileContentType;
	private Map<String, Object> docProps;
	
	public DocumentUploadAction(CommonData commonData, boolean isReplaceExistingDocument, String objectStoreName, String folderName, String docClass, String docTitle, Map<String, Object> docProps, String file, String fileContentType) {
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
		final JSONObject result = toJSONCommon();
		result.put("replaceExistingDocument", isReplaceExistingDocument);
		result.put("objectStoreName", objectStoreName);
		result.put("folderName", folderName);
		result.put("docClass", docClass);
		result.put("docTitle", docTitle);
		result.put("file", file);
		result.put("fileContentType", fileContentType);
		final JSONObject props = new JSONObject();
		// Reverses the list conversion done in createFromJSON, turning each List value back into a
		// JSONArray so the written config can be read again.
		for(Iterator<Map.Entry<String, Object>> entryIter = docProps.entrySet().iterator(); entryIter.hasNext(); ) {
			final Map.Entry<String, Object> entry = entryIter.next();
			Object value = entry.getValue();
			if(value instanceof List) {
				final JSONArray innerArr = new JSONArray();
				for(Iterator<Object> iter = ((List<Object>)value).iterator(); iter.hasNext(); ) {
					innerArr.put(iter.next());
				}
				value = innerArr;
			}
			props.put(entry.getKey(), value);
		}
		result.put("docProps", props);
		return result;
	}
	
	@Override
	protected String getSubActionLabel(Class clazz) {
		final String superLabel = super.getSubActionLabel(clazz);
		return superLabel + " - DocTitle=" + this.docTitle;
	}
	
	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, String> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		final long start = System.currentTimeMillis();
		
		// This early return happens before the try block, so no completion message is printed for
		// a disabled sub-action.
		if(handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr) != null) {
			return AutomationActionStatus.SKIP;
		}

		printStartSubAction(debug, isFineLoggable, getClass(), indentStr);
		
		final String basePath = localConfig.getResourcesBasePath();
		try {
			// Check if the document already exists
			List<DocumentSearchResult> existingDocs = ECMGraphQLHelper.findDocsWithTitleInFolder(debug, rConfig, objectStoreName, folderName, docTitle);
			if(!existingDocs.isEmpty()) {
				if(isReplaceExistingDocument) {
					// Drives the wording of the message: 1 match prints "1 document ... already
					// exists", 3 matches print "3 documents ... already exist".
					boolean multipleDocs = (existingDocs.size() > 1);
					if(isFineLoggable) {
						debug.log(LogLevel.FINE, CLASSNAME, "run", existingDocs.size() + " document" + (multipleDocs ? "s" : "") + " with title '" + docTitle + "' already exist" + (!multipleDocs ? "s" : "") + ". Will be deleted before new document is created");
					}
					SysOut.println(indentStr + existingDocs.size() + " document" + (multipleDocs ? "s" : "") + " with title '" + docTitle + "' already exist" + (!multipleDocs ? "s" : "") + ". Will be deleted before new document is created");
					// Delete existing document(s)
					for(DocumentSearchResult doc : existingDocs) {
						// Each deletion passes the id and update sequence number taken from the
						// search result.
						DocumentMutationResult deletionResult = ECMGraphQLHelper.deleteDocument(debug, rConfig, doc.getRepoId(), doc.getDocId(), doc.getUpdateSequenceNum());
						// The loop stops at the first failed deletion, so documents deleted
						// earlier in the loop stay deleted and creation is not attempted.
						if(deletionResult.hasError()) {
							final String errorMessage = deletionResult.getErrorMessage();
							if(isFineLoggable) {
								debug.log(LogLevel.FINE, CLASSNAME, "run", "Error deleting pre-existing document '" + docTitle + "' (DocId '" + doc.getDocId() +"')" +
								"\n    Error message:\n" + Util.indentString(errorMessage, 4));
							}
							SysOut.println(indentStr + "Error deleting pre-existing document '" + docTitle + "' (DocId '" + doc.getDocId() +"')" +
							"\n    Error message:\n" + Util.indentString(errorMessage, 4));
							// isSkipSubactionsOnFailure chooses between FAILUREANDSKIP and plain
							// FAILURE; every failure path in run uses the same choice.
							return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE);
						}
						if(isFineLoggable) {
							debug.log(LogLevel.FINE, CLASSNAME, "run", "Pre-existing document '" + docTitle + "' (DocId '" + doc.getDocId() +"') successfully deleted");
						}
						SysOut.println(indentStr + "Pre-existing document '" + docTitle + "' (DocId '" + doc.getDocId() +"') successfully deleted");
					}
				} else {
					// Skip document creation
					if(isFineLoggable) {
						debug.log(LogLevel.FINE, CLASSNAME, "run", "Skipping creation of document '" + docTitle + "' - Document with same title already exists. Overwriting disabled");
					}
					SysOut.println(indentStr + "Skipping creation of document '" + docTitle + "' - Document with same title already exists. Overwriting disabled");
					return(AutomationActionStatus.SKIP);
				}
			}
			
			// The path joins the resources base path, the parent's relative base path and the file
			// name, e.g. "res" + "/pkg" + "/" + "a.pdf" gives "res/pkg/a.pdf". The file is read
			// only after any deletions, so a missing file is reported once existing documents are
			// already removed.
			byte[] content = FileUtil.readFileIntoByteArray(basePath + parent.getRelativeBasePath() + "/" + file);
			
			// The whole file content is sent together with the class, title, properties, original
			// file name and content type, and the document is filed into folderName.
			final DocumentMutationResult docMutationResult = ECMGraphQLHelper.createDocumentWithAttachments(debug, rConfig, objectStoreName, docClass, docTitle, docProps, file, fileContentType, content, folderName);
			
			if(docMutationResult.hasError()) {
				final String errorMessage = docMutationResult.getErrorMessage();
				if(isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "run", "Error creating document '" + docTitle + "'" +
					"\n    Error message:\n" + Util.indentString(errorMessage, 4));
				}
				SysOut.println(indentStr + "Error creating document '" + docTitle + "'" +
				"\n    Error message:\n" + Util.indentString(errorMessage, 4));
				return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE);
			} else if(docMutationResult.hasBeenCreated()) {
				if(isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "run", "Successfully created document '" + docTitle + "' (DocId '" + docMutationResult.getDocId() + "')");
				}
				SysOut.println(indentStr + "Successfully created document '" + docTitle + "' (DocId '" + docMutationResult.getDocId() + "')");
			} else {
				if(isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "run", "Error creating document '" + docTitle + "'");
				}
				SysOut.println(indentStr + "Error creating document '" + docTitle + "'");
				return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE);
			}
		} catch (FileNotFoundException e) {
			if(isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "run", "Error creating document '" + docTitle + "'" +
				"\nError: File '" + file + " (Path: " + basePath + parent.getRelativeBasePath() + "/" + file + ") not found");
			}
			SysOut.println(indentStr + "Error creating document '" + docTitle + "'" +
			"\n" + indentStr + "Error: File '" + file + " (Path: " + basePath + parent.getRelativeBasePath() + "/" + file + ") not found");
			return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE);
		} finally {
			// Runs on every exit from the try block, including the SKIP and failure returns, so
			// the completion message and elapsed time since start are always printed once the
			// search has begun.
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start);
		}
		
		return AutomationActionStatus.SUCCESS;
	}
	
}
