/*
 * Builds a text-replacement patch from a JSON config and, when run, applies it to an application
 * ZIP in the parent action's resource folder. createFromJSON checks the parameters, reads the
 * numbered replacement mappings and the environment-variable pairs, and passes them to the
 * constructor; toJSON writes them back in the same JSON shape. run finds the source ZIP,
 * optionally falling back to an earlier file version. It then resolves placeholders in the mapping
 * values and environment variables against the context maps and hands everything to
 * ApplicationZIPFileHandler. Finally it stores the patched ZIP's file name in the internal context
 * under "patchedZIPFileName" for later sub-actions.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.PatchTWXBase;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.applications.ApplicationZIPFileHandler;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.general.ZIPFileHandler.FilePatchInfo;
import com.ibm.dba.swat.cp4ba.util.StringUtil;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatchApplicationAction extends AbstractActionSubActionBase implements ISubAction {
	public static final String  CLASSNAME  = PatchApplicationAction.class.getName();
	public static final String  IDENTIFIER = "PATCHAPPLICATION";

	private static final String       PARAM_FILE                       = "file";
	private static final String       PARAM_USECURRENTOREARLIERFILEVERSION = "useCurrentOrEarlierFileVersion";
	private static final String       PARAM_MAPPINGS                   = "simpleTextMappings";
	private static final String       PARAM_ENVVARIABLES               = "environmentVariables";
	
	/**
	 * Parameters that validateConfig reports as required; the optional ones below are passed with
	 * the default text it works with.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS             = Arrays.asList(PARAM_FILE, PARAM_MAPPINGS);
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<>();
	static {
		OPTIONALCONFIGPARAMS.put(PARAM_ENVVARIABLES, new AbstractActionSubActionBase.Optional(true, "-empty-"));
		OPTIONALCONFIGPARAMS.put(PARAM_USECURRENTOREARLIERFILEVERSION, new AbstractActionSubActionBase.Optional(true, "false"));
	}


	public static PatchApplicationAction createFromJSON(ILog debug, final int indent, final ILocalConfig localConfig, final IAction parent, final AutomationScriptValidationStats stats, final boolean application, final JSONObject config) {
		final CommonData commonData = getCommonData(debug, parent, localConfig, config);

		// In validation-only mode the config is only checked and counted in stats. Otherwise the
		// two required parameters are enforced only when the sub-action is enabled, so a disabled
		// entry may leave them out. In both cases an instance is still built below.
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME)?debug:null, indent, false, PatchApplicationAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		}
		else {
			final Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled) {
				if (!config.has(PARAM_MAPPINGS)) {
					throw new IllegalArgumentException("Parameter '" + PARAM_MAPPINGS + "' is missing");
				}
				if (!config.has(PARAM_FILE)) {
					throw new IllegalArgumentException("Parameter '" + PARAM_FILE + "' is missing");
				}
			}
		}
		

		// A missing flag means false, and a missing file stays null; only the file name is
		// resolved here, while mapping values are resolved later in run.
		final boolean         useCurrentOrEarlierFileVersion = config.has(PARAM_USECURRENTOREARLIERFILEVERSION)?config.getBoolean(PARAM_USECURRENTOREARLIERFILEVERSION):false;
		final String          file                           = config.has(PARAM_FILE)?resolve(debug, localConfig, config.getString(PARAM_FILE)):null;
		
		final Map<String, String> envProps = new HashMap<>();
		final JSONArray envPropsArr = config.has(PARAM_ENVVARIABLES)?config.getJSONArray(PARAM_ENVVARIABLES):null;
		// Each array element is an object holding one name/value pair. Only the key returned first
		// by its key iterator is used, and empty objects are skipped. For example,
		// [{"A":"1"},{"B":"2"}] gives {A=1, B=2}, and a repeated name keeps the later value.
		if (envPropsArr != null && !envPropsArr.isEmpty()) {
			for (int size=envPropsArr.length(), i=0; i<size; i++) {
				final JSONObject prop = envPropsArr.getJSONObject(i);
				if (prop.keys().hasNext()) {
					String name = prop.keys().next();
					envProps.put(name, prop.getString(name));
				}
			}
		}
		
		final JSONObject filePatchInfoJSON = config.has(PARAM_MAPPINGS)?config.getJSONObject(PARAM_MAPPINGS):null;
		final Map<Integer, String>          executionOrder    = new TreeMap<Integer, String>();
		final Map<String, String>           replaceTextMapping= new HashMap<String, String>();

		// Each key of simpleTextMappings is an integer order number, and its value is an object
		// holding exactly one search-text/replacement pair. Values with zero or several pairs are
		// skipped, and a non-numeric key makes Integer.valueOf throw NumberFormatException. If the
		// same search text appears under two numbers, both slots get the replacement that was read
		// last.
		if (filePatchInfoJSON != null) {
			for (Iterator<String> keysIter = filePatchInfoJSON.keys(); keysIter.hasNext();) {
				final String orderKey = keysIter.next();
				final JSONObject value = filePatchInfoJSON.getJSONObject(orderKey);
				final JSONArray names = value.names();
				if (names != null && names.length()==1) {
					final String key = value.names().getString(0);
					// The TreeMap sorts numerically, so key "10" comes after "2" rather than
					// before it, as a string sort would put it.
					executionOrder.put(Integer.valueOf(orderKey), key);
					replaceTextMapping.put(key,  value.getString(key));
				}
			}
		}
		
		// Starts with no maps of its own; addInstructions below supplies the replacement pairs for
		// the REPLACETEXT patch type.
		final FilePatchInfo filePatchInfo = new FilePatchInfo(/*mappingTextRepl*/null,/*mappingTextAppend*/null,/*mappingReferencedJavaCode*/null, FilePatchInfo.PATCHTYPE.REPLACETEXT);
		
		if (!replaceTextMapping.isEmpty()) {
			// Instructions are added in ascending order-number sequence. For example,
			// {"2":{"b":"y"},"1":{"a":"x"}} adds a→x first, then b→y.
			for (final Iterator<String> iter=executionOrder.values().iterator(); iter.hasNext();) {
				final String key = iter.next();
				filePatchInfo.addInstructions(key, replaceTextMapping.get(key));
			}
		}
		
		
		return new PatchApplicationAction(commonData, useCurrentOrEarlierFileVersion, file, filePatchInfo, envProps);
	}

	
	
	
	/*----------------------------------------------------------------------------------------------*/
	/*                                                                                              */
	/* Instance Variables and Methods                                                               */
	/*                                                                                              */
	/*----------------------------------------------------------------------------------------------*/	
	private String           sourceZIPFile;
	private boolean          useCurrentOrEarlierFileVersion;
	private FilePatchInfo    filePatchInfo;
	private Map<String, String> envVars = new HashMap<>();
	
	public PatchApplicationAction(final CommonData commonData, final boolean useCurrentOrEarlierFileVersion, final String file, final FilePatchInfo filePatchInfo, final Map<String, String> envVars) {
		super(commonData, false);
		this.sourceZIPFile = file;
		this.filePatchInfo = filePatchInfo;
		this.envVars       = envVars;
		this.useCurrentOrEarlierFileVersion = useCurrentOrEarlierFileVersion;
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
		
		result.put(PARAM_USECURRENTOREARLIERFILEVERSION, this.useCurrentOrEarlierFileVersion);
		
		result.put(PARAM_FILE, this.sourceZIPFile);
		final JSONObject filePatchInfoObj = new JSONObject();
		// Order numbers are rebuilt from positions in textReplExecutionOrder starting at 0. Keys 5
		// and 10 therefore come back as "0" and "1"; their relative order is kept, but the
		// original numbers are not.
		if (this.filePatchInfo.mappingTextRepl != null) {
			for (int i=0, size=this.filePatchInfo.textReplExecutionOrder.size(); i<size;i++) {
				final String key = this.filePatchInfo.textReplExecutionOrder.get(i);
				final String value = this.filePatchInfo.mappingTextRepl.get(key);
				final JSONObject elem = new JSONObject();
				elem.put(key, value);
				filePatchInfoObj.put(String.valueOf(i), elem);
			}
		}
		result.put(PARAM_MAPPINGS, filePatchInfoObj);
		
		// Written only when there is at least one pair, one single-pair object each. HashMap
		// iteration decides the array order, so it may differ from the input order.
		if (!this.envVars.isEmpty()) {		
			final JSONArray arr = new JSONArray();
			for (Map.Entry<String, String> entry : this.envVars.entrySet()){
				arr.put(new JSONObject().put(entry.getKey(), entry.getValue()));
			}
			result.put(PARAM_ENVVARIABLES, arr);
		}
		
		return result;
	}

	
	@Override
	protected String getSubActionLabel(final ILog debug, final Class clazz, final boolean isDisabled, final ILocalConfig localConfig, final Map<String, Object> globalContext, final Map<String, Object> internalContext) {
		final String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
		// Shows the file name as configured, not the earlier version run may substitute for it.
		return MessageFormat.format("{0} - source={1}", superLabel, this.sourceZIPFile);
	}


	@Override
	public AutomationActionStatus run(final ILog debug, final int indent, final RetrievalConfig rConfig, final ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final boolean    isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String     indentStr      = getIndent(indent);
		final long       start          = System.currentTimeMillis();

		// Disabled Action sub-actions are not processed
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		// A non-null status means the sub-action is disabled; it is returned before any logging of
		// a start or completion.
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}
		
		printStartSubAction(debug, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		
		final String basePath      = localConfig.getResourcesBasePath();
		final String geo           = localConfig.getGEOAsString();
		String localSourceZIPFileName = this.sourceZIPFile;
		
		try {
			final long startLoad = System.currentTimeMillis();
			// Full path to the requested ZIP: the resources base path, the parent's relative path,
			// then the configured file name.
			String localSourceZIPFileComplete = basePath+this.parent.getRelativeBasePath()+"/"+this.sourceZIPFile;

			
			if (this.useCurrentOrEarlierFileVersion) {
				// A null result means neither the file nor an earlier version was found. Otherwise
				// only the file name of the match is kept, because the handler gets the folder
				// separately.
				localSourceZIPFileComplete = findLatestFileForCP4Version(localSourceZIPFileComplete);
				if (localSourceZIPFileComplete==null) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure patching ZIP file '/"+this.parent.getRelativeBasePath()+"/"+sourceZIPFile+"' - The file or an earlier IF-level of it was not found");
					// Each failure path returns FAILUREANDSKIPREMAINING when
					// isSkipSubactionsOnFailure is set, and plain FAILURE otherwise.
					return this.isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;
				}
				localSourceZIPFileName = new File(localSourceZIPFileComplete).getName();
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Information - "+"Modified file from '"+sourceZIPFile+"' to '"+localSourceZIPFileName+"' as the latest available version of the file with an IF-level prior to the requested version which was not found");
			}
			else {
				final File file = new File(localSourceZIPFileComplete);
				if (!file.exists()) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure patching ZIP file '/"+this.parent.getRelativeBasePath()+"/"+sourceZIPFile+"' - The file or an earlier IF-level of it was not found");
					return this.isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;
				}
			}
			
			final Map<String, String>           updatedMappings  = new HashMap<>();
			for (Iterator<Map.Entry<String, String>> mappingsIter=this.filePatchInfo.mappingTextRepl.entrySet().iterator(); mappingsIter.hasNext();) {
				final Map.Entry<String, String> entry = mappingsIter.next();
				final String resolvedValue = resolve(debug, localConfig, globalContext, internalContext, true, entry.getValue());
				// A resolved value with a non-zero, even count of '$' or of '!' is treated as
				// still holding an unresolved placeholder and fails the run. For example, "a$x$b"
				// fails, while "cost $5" (a single '$') passes.
				if ((StringUtil.countChar(resolvedValue, '$')!=0 && (StringUtil.countChar(resolvedValue, '$')%2==0)) || ((StringUtil.countChar(resolvedValue, '!')!=0 && (StringUtil.countChar(resolvedValue, '!')%2==0)))) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to resolve replacement variable '"+entry.getValue()+"'");
					return this.isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;
				}
				updatedMappings.put(entry.getKey(), resolvedValue);
			}
			
			//resolve environmentVariable parameter Post processing
			final Map<String, String> updatedEnvVars = new HashMap<>();
			// Resolved environment-variable values go into updatedEnvVars; a non-null status from
			// resolveMap ends the run with that status.
			AutomationActionStatus result = PatchTWXBase.resolveMap(debug, logInfo, isFineLoggable, indentStr, this.isSkipSubactionsOnFailure, rConfig, localConfig, globalContext, internalContext, this.envVars, updatedEnvVars);
	        if (result!=null) {
	    		return result;
	    	}
			
			
			// The handler gets the original execution order with the resolved replacement values,
			// plus the file name chosen above.
			final String patchedZIPFile = ApplicationZIPFileHandler.generatePatchedZIP(debug, GEO.parse(geo), basePath+this.parent.getRelativeBasePath(), localSourceZIPFileName, this.filePatchInfo.textReplExecutionOrder, updatedMappings, updatedEnvVars);
			// Only the part after the last '/' is stored, so "/res/app/x.zip" is stored as
			// "x.zip".
			internalContext.put("patchedZIPFileName", patchedZIPFile.substring(patchedZIPFile.lastIndexOf("/")+1));
			
			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", System.currentTimeMillis()-startLoad, "Successfully completed patching ZIP file '/"+this.parent.getRelativeBasePath()+"/"+localSourceZIPFileName+"', generated patched file '"+patchedZIPFile+"'");
		}
		catch(RuntimeException e) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Unexpected exception patching '"+localSourceZIPFileName+"' "+e+"\n"+Util.getStacktrace(e));
			// Only RuntimeExceptions are turned into a failure status here; the finally block
			// still logs completion on this path and on every early return inside the try.
			return this.isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;
		}
		finally {
			printCompleteSubAction(debug, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}

		return AutomationActionStatus.SUCCESSCONSIDERSKIPPED;
	}
}
