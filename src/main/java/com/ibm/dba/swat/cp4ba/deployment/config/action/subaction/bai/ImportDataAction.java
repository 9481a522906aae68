/*
 * Loads documents from a JSON resource file into a BAI Elasticsearch index. createFromJSON
 * resolves the name and file path and reads the deleteExistingData flag. run reads the file and
 * takes the target index from it. A non-empty index is skipped, or emptied first when
 * deleteExistingData is set, and then the documents are bulk-imported through BAIManagerUtil.
 * Success, skip and failure each return their own status, and completion is logged on every path.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bai;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.bai.BAIManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.bai.BAIOperationResult;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Imports data (e.g. process summaries) from a file into a BAI Elasticsearch index. The file holds
 * the index name under "index" and the documents under "documents". An index that already holds
 * data is skipped, unless deleteExistingData is set, which empties it first.
 */
public class ImportDataAction extends AbstractActionSubActionBase implements ISubAction {
	public final static String CLASSNAME = ImportDataAction.class.getName();
	public final static String IDENTIFIER = "IMPORTDATA";
	/**
	 * Required keys; when the sub-action is enabled, missing ones throw outside validation-only
	 * mode.
	 */
	private final static List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] { "name", "file" });
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<>();
	static {
		// deleteExistingData is optional and defaults to false.
		OPTIONALCONFIGPARAMS.put("deleteExistingData", new Optional(true, "false"));
	}

	private String name;
	private String file;
	private boolean deleteExistingData;

	public static ImportDataAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "ImportDataAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null,
					EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled) {
				if (config.has("name") == false) throw new IllegalArgumentException("Parameter 'name' is missing");
				if (config.has("file") == false) throw new IllegalArgumentException("Parameter 'file' is missing");
			}
		}
		// org.json getBoolean accepts a boolean or the strings "true"/"false" in any case, and
		// throws JSONException for anything else; name and file go through resolve, but the flag
		// does not.
		return new ImportDataAction(commonData, config.has("name") ? resolve(debug, localConfig, config.getString("name")) : null, config.has("file") ? resolve(debug, localConfig, config.getString("file")) : null,
				config.has("deleteExistingData") ? config.getBoolean("deleteExistingData") : false);
	}

	public ImportDataAction(CommonData commonData, String name, String file, boolean deleteExistingData) {
		super(commonData, false);
		this.name = name;
		this.file = file;
		this.deleteExistingData = deleteExistingData;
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
		result.put("name", name);
		result.put("file", file);
		result.put("deleteExistingData", deleteExistingData);
		return result;
	}

	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		// The data name is appended only when no description is set on the base class.
		return super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext) + (description == null ? " - data " + name : "");
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null)
			return disabledCheckResult;
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		// The file path is built relative to the parent action. For example, base "/res", relative
		// path "/bai" and file "d.json" give "/res/bai/d.json".
		final String path = localConfig.getResourcesBasePath() + parent.getRelativeBasePath() + "/" + file;
		final String baiESRESTEndpointUrl = localConfig.getESRESTEndpointUrl();
		try {
			// The file must be a JSON object with an "index" string and a "documents" array. If
			// either is missing, getString or getJSONArray throws JSONException; the IOException
			// handler does not catch it, so it propagates after the completion message.
			JSONObject data = new JSONObject(FileUtil.readFileToString(path));
			String indexName = data.getString("index");
			// An empty index goes straight to import. A non-empty one is skipped unless
			// deleteExistingData asks for it to be cleared first.
			if (!BAIManagerUtil.isIndexEmpty(debug, rConfig, baiESRESTEndpointUrl, indexName)) {
				if (!deleteExistingData) {
					printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping import of data '" + name + "' - Index '" + indexName + "' already holds data");
					return AutomationActionStatus.SKIP;
				}
				// A failed delete stops before the import, so new documents are never added on top
				// of data that is only partly removed.
				if (!BAIManagerUtil.deleteAllDocsFromIndex(debug, rConfig, baiESRESTEndpointUrl, indexName)) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure deleting existing data in index '" + indexName + "'");
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
			}
			// All documents from the file are sent together; getCounter supplies the count
			// reported on success.
			BAIOperationResult result = BAIManagerUtil.importData(debug, rConfig, baiESRESTEndpointUrl, indexName, data.getJSONArray("documents"));
			if (result.isFailure()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure importing data '" + name + "' - " + result.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully imported " + result.getCounter() + " documents of data '" + name + "' into index '" + indexName + "'");
			return AutomationActionStatus.SUCCESS;
		} catch (IOException e) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure importing data '" + name + "'\nError: File '" + file + " (Path: " + path + ") could not be read");
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		} finally {
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
