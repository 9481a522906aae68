/*
 * Downloads a configured list of files, one after another, into the resources directory.
 * createFromJSON turns the "files" array into Resource entries and applies defaults for the name
 * and replace flag. toJSON writes them back. run fetches each file through
 * GitManagerUtil.downloadFile. On a 404 for an entry that allows it, run tries alternate URLs for
 * earlier IF levels in order. The first failed file ends the run with a failure status. If every
 * file succeeds, the result is SUCCESSCONSIDERSKIPPED.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.general;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.tools.git.DownloadResult;
import com.ibm.dba.swat.cp4ba.tools.git.GitManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;
import com.ibm.dba.swat.cp4ba.util.http.HttpUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadResourcesAction extends AbstractActionSubActionBase implements ISubAction {
	
	
	/**
	 * One entry of the "files" array; each field is null when its key is absent, and only a true
	 * useCurrentOrEarlierFileVersion enables the 404 fallback in run.
	 */
	public static class Resource {
		public Boolean useCurrentOrEarlierFileVersion;
		public String url;
		public String fileName;
		
		public Resource(String url, String fileName, Boolean useCurrentOrEarlierFileVersion) {
			this.useCurrentOrEarlierFileVersion = useCurrentOrEarlierFileVersion;
			this.url=url;
			this.fileName=fileName;
			
		}
		
		@Override
		public String toString() {
			// A null flag prints as false, matching run, which falls back only when the flag is
			// exactly true.
			return "Resource: URL '"+url+"', fileName '"+(fileName!=null?fileName:"-not set-")+"', useCurrentOrEarlierFileVersion '"+(useCurrentOrEarlierFileVersion!=null?useCurrentOrEarlierFileVersion:"false");
			
		}
	}
	
	public static final String CLASSNAME = DownloadResourcesAction.class.getName();

	public static final String IDENTIFIER = "DOWNLOADRESOURCES";
	
	private static final String PARAM_FILES = "files";
	private static final String PARAM_SUBACTIONNAME = "name";
	private static final String PARAM_REPLACEEXISTINGFILES = "replaceExistingFiles";
	
	private static final String PARAM_FILE_URL = "url";
	private static final String PARAM_FILE_NAME = "name";
	private static final String PARAM_FILE_USECURRENTOREARLIERFILEVERSION = "useCurrentOrEarlierFileVersion";
	
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] {PARAM_FILES});
	/**
	 * Defaults for the optional keys, the same values createFromJSON applies: replaceExistingFiles
	 * true and name "-Download Files-".
	 */
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();

	private String name;
	private boolean isReplaceExistingFiles;
	private List<Resource> files = new ArrayList<Resource>(); 
	

	static {
		OPTIONALCONFIGPARAMS.put(PARAM_REPLACEEXISTINGFILES, new Optional(true, "true"));
		OPTIONALCONFIGPARAMS.put(PARAM_SUBACTIONNAME, new Optional(true, "-Download Files-"));
	}
	
	/**
	 * Builds the action from JSON. Presence of "files" is enforced only for enabled sub-actions
	 * outside validation-only mode; name and replace flag get their defaults when absent.
	 */
	public static DownloadResourcesAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, 
			AutomationScriptValidationStats stats, JSONObject config) {
		
		CommonData commonData = getCommonDataForGitHubAccessActions(debug, localConfig, parent, config);
		
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME)?debug:null, indent, false, DownloadResourcesAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent,
					localConfig, config, null, 
					EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if ((isEnabled!=null)&&isEnabled) {
				// Only the key's presence is checked; an empty array passes and makes run succeed
				// at once with nothing downloaded.
				if (!config.has(PARAM_FILES)) {
					throw new IllegalArgumentException("Parameter '"+PARAM_FILES+"' is missing");
				} 
			}
		}
		
		String name = config.has(PARAM_SUBACTIONNAME)?resolve(debug, localConfig, config.getString(PARAM_SUBACTIONNAME)):"-Download Files-";
		boolean isReplaceExistingFiles = config.has(PARAM_REPLACEEXISTINGFILES)?config.getBoolean(PARAM_REPLACEEXISTINGFILES):true;
	
		List<Resource> files = new ArrayList<Resource>();

		// optJSONArray gives null when the key is missing or not an array, so size becomes 0 and
		// the list is empty; this is how disabled or validation-only configs without "files" get
		// through.
		JSONArray filesArr = config.optJSONArray(PARAM_FILES);

		int size = filesArr!=null?filesArr.length():0;
		for (int i=0; i<size; i++) {
			// getJSONObject throws if an element is not an object, aborting the whole build.
			JSONObject file = filesArr.getJSONObject(i);
			// A missing url stays null here; nothing in createFromJSON rejects it.
			String url = file.has(PARAM_FILE_URL)?resolve(debug, localConfig, file.getString(PARAM_FILE_URL)):null;
			String fileName = file.has(PARAM_FILE_NAME)?resolve(debug, localConfig, file.getString(PARAM_FILE_NAME)):null;
			// Boolean.valueOf keeps an absent flag as null, distinct from false, so toJSON can
			// leave it out.
			Boolean useCurrentOrEarlierFileVersion = file.has(PARAM_FILE_USECURRENTOREARLIERFILEVERSION)?Boolean.valueOf(file.getBoolean(PARAM_FILE_USECURRENTOREARLIERFILEVERSION)):null;
			

			files.add(new Resource(url,fileName, useCurrentOrEarlierFileVersion));

		}
		

		return new DownloadResourcesAction(commonData, name, isReplaceExistingFiles, files);
	}

	public DownloadResourcesAction (CommonData commonData,
			String name,
			boolean isReplaceExistingFiles, List<Resource> files) {
		super(commonData, false);
		this.name = name;
		this.isReplaceExistingFiles = isReplaceExistingFiles;
		this.files = files;
	}

	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public boolean isDownloadResourceSubAction() {
		return true;
	}

	@Override
	public boolean isTestConnectionSubAction() {
		return false;
	}


	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONCommon();
		result.put(PARAM_SUBACTIONNAME, name);
		result.put(PARAM_REPLACEEXISTINGFILES, isReplaceExistingFiles);

		// Entries are written in list order, so the download order in run survives a round trip.
		JSONArray filesArr = new JSONArray();
		Iterator<Resource> iter = files.iterator();
		while (iter.hasNext()) {
			Resource entry = iter.next();
			JSONObject jsonEntry = new JSONObject();
			jsonEntry.put(PARAM_FILE_URL, entry.url);
			if (entry.fileName!=null) jsonEntry.put(PARAM_FILE_NAME, entry.fileName);
			if (entry.useCurrentOrEarlierFileVersion!=null) jsonEntry.put(PARAM_FILE_USECURRENTOREARLIERFILEVERSION, entry.useCurrentOrEarlierFileVersion);
			filesArr.put(jsonEntry);
		}
		result.put(PARAM_FILES, filesArr);

		return result;
	}
	
	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
		// The name is appended only when description is null; with no description and the default
		// name the label ends in " - -Download Files-".
		return superLabel+(description==null?" - "+name:""); 
	}	
	

	/**
	 * Downloads the files in list order into one directory. It returns on the first failure,
	 * leaving later files untried. SUCCESSCONSIDERSKIPPED is returned only when every entry
	 * succeeds, including when the list is empty.
	 */
	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);		
		long start = System.currentTimeMillis();
		// The extra text is passed to the disabled check so its message can say that GitHub access
		// was disabled on the command line.
		String extraMsg = localConfig.isDownloadFromGitHubDisabled()?"(Access to GitHub disabled on command line) ":"";
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr, extraMsg, localConfig, globalContext, internalContext);
		if (disabledCheckResult!=null) return disabledCheckResult;
		
		printStartSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		
		// Every file lands in basePath followed by the parent's relative base path.
		String basePath = localConfig.getResourcesBasePath();
		
		try {	
			Iterator<Resource> iter = files.iterator();
			while (iter.hasNext()) {
				Resource file = iter.next();
				long startDownload = System.currentTimeMillis();
				String url = file.url;
				// The first attempt uses the configured URL; a null fileName is passed through,
				// and isReplaceExistingFiles decides whether an existing local file is replaced.
				DownloadResult result = GitManagerUtil.downloadFile(log, rConfig.disableSSLCheck, false, url, null, null, null, basePath+parent.getRelativeBasePath(), file.fileName, isReplaceExistingFiles);
				// Fallback only for HTTP 404 with the flag true; a 404 without the flag, or any
				// other error, reaches the last else and fails.
				if ((result.httpStatusCode==HttpURLConnection.HTTP_NOT_FOUND)&&(file.useCurrentOrEarlierFileVersion!=null)&&file.useCurrentOrEarlierFileVersion) {
					//automatic tag selection enabled, try finding tag with lower IF level version
					List<String> alternateURLs = HttpUtil.generateURLsWithPriorCP4BAIFLevels(file.url);
					// Alternate URLs are tried in the order returned; result is overwritten by
					// each attempt, and the first success stops the loop.
					if (!alternateURLs.isEmpty()) {
						boolean isSucessfullyDownloaded = false;
						Iterator<String> alternateIter = alternateURLs.iterator();
						while (alternateIter.hasNext()) {
							String alternateURL = alternateIter.next();
							result = GitManagerUtil.downloadFile(log, rConfig.disableSSLCheck, false, alternateURL, null, null, null, basePath+parent.getRelativeBasePath(), file.fileName, isReplaceExistingFiles);
							if (result.success) {
								printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
										"Successfully downloaded resource from URL '"+alternateURL+"' Alternate URL used as original resource '"+file.url+"' was not found - took "+DateUtil.convertMillisToString(result.dureation)+"\n"
										+indentStr+"   Stored file: '"+result.fileName+"' "+(result.downloadSize!=-1?"(Size: "+Util.humanReadableByteCountSI(result.downloadSize)+")":"")+" in path '"+result.path+"', Local file existed '"+result.fileExisted+"'"
										+(result.fileExisted?", Local file deleted '"+result.fileOverwritten+"'":""));		
								isSucessfullyDownloaded=true;
								break;
							}
						}
						// This time is measured from startDownload, so it covers the original
						// attempt plus every alternate; the other messages use result.dureation of
						// a single attempt.
						if (!isSucessfullyDownloaded) {
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
									"Failure downloading resource from URL '"+url+"' - File does not exist and no earlier IF-level version was found - took "+DateUtil.convertMillisToString(System.currentTimeMillis()-startDownload));	
							return isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;
						}
						
					} else {
						// An empty alternate list means no earlier IF level could be derived from
						// the URL, which is treated as a failure.
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
								"Failure downloading resource from URL '"+url+"' - File does not exist and no earlier IF-level version identified - took "+DateUtil.convertMillisToString(result.dureation));	
						return isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;
					}
				} else if (result.success) {
					// A downloadSize of -1 means the size is unknown, and the size text is left
					// out.
					printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
							"Successfully downloaded resource from URL '"+url+"' - took "+DateUtil.convertMillisToString(result.dureation)+"\n"
							+indentStr+"  Stored file: '"+result.fileName+"'"+(result.downloadSize!=-1?" (Size: "+Util.humanReadableByteCountSI(result.downloadSize)+")":"")+" in path '"+result.path+"', Local file existed '"+result.fileExisted+"'"
							+(result.fileExisted?", Local file deleted '"+result.fileOverwritten+"'":""));		
				} else {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
							"Failure downloading resource from URL '"+url+"' - took "+(DateUtil.convertMillisToString(result.dureation))+"\n"
							+indentStr+"  Local file existed '"+result.fileExisted+"', Local file deleted '"+result.fileOverwritten+"'\n"
							+indentStr+"  Error message: "+result.error);
					// Failure ends the run here, so the files after this one are not attempted.
					return isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;
				}
			}
			return AutomationActionStatus.SUCCESSCONSIDERSKIPPED;
		} finally {
			// The completion message prints on every return after the start message; the disabled
			// return above comes before it and skips it.
			printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);	
		}
	}

}
