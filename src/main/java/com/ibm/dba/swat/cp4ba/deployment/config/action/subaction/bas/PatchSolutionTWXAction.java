/*
 * Builds and runs a sub-action that writes a patched copy of a TWX solution file. createFromJSON
 * turns a JSON config into the source file name, environment variable values and a list of
 * FilePatchInfo entries, and toJSON writes them back in the same shape. run first replaces the
 * placeholder source name with the name an earlier action left in internalContext. It then
 * resolves the values of each mapping and of the environment variables into new maps, and passes
 * them to TWXFileHandler to generate the patched file. The generated file name goes into
 * internalContext under "patchedTWXFileName" for later sub-actions.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.general.ZIPFileHandler.FilePatchInfo;
import com.ibm.dba.swat.cp4ba.tools.util.general.ZIPFileHandler.FilePatchInfo.PATCHTYPE;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.TWXFileHandler;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds its configuration in mutable fields; run reassigns sourceTwxFile when it resolves the
 * placeholder, so the label and log messages show the resolved name afterwards.
 */
public class PatchSolutionTWXAction extends AbstractActionSubActionBase implements ISubAction {

	public static final String CLASSNAME = PatchSolutionTWXAction.class.getName();
	
	public static final String IDENTIFIER = "PATCHSOLUTION";

	private static final String PARAM_SOURCETWXFILE = "sourceTwxFile";
	private static final String PARAM_ENVVARIABLES = "environmentVariables";
	private static final String PARAM_FILEPATCHINFO = "filePatchInfos";
	
	private static final String SUBPARAM_TKNAME = "tkName";
	private static final String SUBPARAM_NAME = "name";
	private static final String SUBPARAM_TYPE = "type";
	private static final String SUBPARAM_SIMPLETEXTMAPPING = "simpleTextMappings";
	private static final String SUBPARAM_AUTOMATIONSERVICEMAPPING = "automationServiceMappings";
	
	/**
	 * Only sourceTwxFile is mandatory for validation; both optional parameters default to
	 * "-empty-" in validation output.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(PARAM_SOURCETWXFILE);
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS;
	static {
		OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
		OPTIONALCONFIGPARAMS.put(PARAM_ENVVARIABLES, new Optional(true, "-empty-"));
		OPTIONALCONFIGPARAMS.put(PARAM_FILEPATCHINFO, new Optional(true, "-empty-"));
	}
	
	/**
	 * Either a resolved path or the literal "!twxFileName!", which run swaps for the context
	 * value.
	 */
	private String sourceTwxFile;
	private Map<String, String> envVars = new HashMap<String, String>();
	private List<FilePatchInfo> filePatchInfos = new ArrayList<FilePatchInfo>();
	
	/**
	 * createFromJSON always passes non-null map and list, which toJSON and run rely on because
	 * they call isEmpty and iterator without null checks.
	 */
	public PatchSolutionTWXAction(CommonData commonData, String sourceTwxFile,
			Map<String, String> envVars, List<FilePatchInfo> filePatchInfos) {
		super(commonData, false);
		this.sourceTwxFile = sourceTwxFile;
		this.envVars = envVars;
		this.filePatchInfos = filePatchInfos;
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
		// Mirrors the input format of createFromJSON, so a serialized action can be parsed again;
		// empty env vars or patch lists are left out entirely rather than written as empty arrays.
		JSONObject result = toJSONCommon();
		result.put(PARAM_SOURCETWXFILE, sourceTwxFile);
		if (!envVars.isEmpty()) {
			JSONArray arr = new JSONArray();
			for (Entry<String, String> entry : envVars.entrySet()) {
				// Each variable becomes its own one-key object, e.g. {"HOST":"x"}, matching the
				// array-of-single-entry objects createFromJSON reads.
				arr.put(new JSONObject().put(entry.getKey(), entry.getValue()));			
			}
			result.put(PARAM_ENVVARIABLES, arr);
		}
		if (!filePatchInfos.isEmpty()) {
			JSONArray filePatchInfosArr = new JSONArray();
			for (FilePatchInfo filePatchInfo : filePatchInfos) {
				JSONObject filePatchInfoObj = new JSONObject(); 
				if (filePatchInfo.tkName != null) {
					filePatchInfoObj.put(SUBPARAM_TKNAME, filePatchInfo.tkName);
				}
				if (filePatchInfo.name != null) {
					filePatchInfoObj.put(SUBPARAM_NAME, filePatchInfo.name);
				}
				if (filePatchInfo.type != null) {
					filePatchInfoObj.put(SUBPARAM_TYPE, filePatchInfo.type);
				}
				// Only the mapping matching patchType is written, so one FilePatchInfo never emits
				// both mapping kinds.
				if (filePatchInfo.patchType == PATCHTYPE.REPLACETEXT) {
					if (filePatchInfo.mappingTextRepl != null) {
						JSONObject simpleTextMappings = new JSONObject();
						// use textReplExecutionOrder for the correct execution order
						int size = filePatchInfo.textReplExecutionOrder.size();
						// Keys are re-numbered from 0 in execution order, e.g. order [b, a] gives
						// {"0":{"b":..},"1":{"a":..}}; original order numbers such as 5 and 9
						// become 0 and 1 but keep their relative order.
						for (int i = 0; i < size; i++) {
							String key = filePatchInfo.textReplExecutionOrder.get(i);
							String value = filePatchInfo.mappingTextRepl.get(key);
							JSONObject elem = new JSONObject();
							elem.put(key, value);
							simpleTextMappings.put(String.valueOf(i), elem);
						}
						filePatchInfoObj.put(SUBPARAM_SIMPLETEXTMAPPING, simpleTextMappings);
					}					
				} else if (filePatchInfo.patchType == PATCHTYPE.TWXAS) {
					if (filePatchInfo.mappingAS != null) {
						JSONObject automationServiceMappings = new JSONObject();
						// Each item name maps to one nested single-property object, the same shape
						// that createFromJSON accepts.
						Iterator<Entry<String, Entry<String, String>>> iter = filePatchInfo.mappingAS.entrySet().iterator();
						while (iter.hasNext()) {
							Entry<String, Entry<String, String>> value = iter.next();
							JSONObject nestedElement = new JSONObject();
							nestedElement.put(value.getValue().getKey(), value.getValue().getValue());						
							automationServiceMappings.put(value.getKey(), nestedElement);
						}
						filePatchInfoObj.put(SUBPARAM_AUTOMATIONSERVICEMAPPING, automationServiceMappings);
					}					
				}
				filePatchInfosArr.put(filePatchInfoObj);		
			}
			result.put(PARAM_FILEPATCHINFO, filePatchInfosArr);
		}
		return result;
	}

	public static PatchSolutionTWXAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		
		CommonData commonData = getCommonData(debug, parent, localConfig, config);		
		// In validation-only mode only the generic validation runs and no mandatory-parameter
		// exceptions are thrown; parsing below still happens.
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, PatchSolutionTWXAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, OPTIONALCONFIGPARAMS, null);
		} else { // if not only validation
			Boolean isEnabled = AbstractActionSubActionBase.isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled.booleanValue()) {
				if (!config.has(PARAM_SOURCETWXFILE)) {
					throw new IllegalArgumentException("Parameter '"+PARAM_SOURCETWXFILE+"' is missing"); 
				}
				// Enabled actions need at least one of the two optional lists; when both are
				// missing, the error always names environmentVariables because that inner check
				// comes first.
				if (!config.has(PARAM_ENVVARIABLES) && !config.has(PARAM_FILEPATCHINFO)) { //at least one needs to be available
					if (!config.has(PARAM_ENVVARIABLES)) {
						throw new IllegalArgumentException("Parameter '"+PARAM_ENVVARIABLES+"' is missing");
					}
					if (!config.has(PARAM_FILEPATCHINFO)) {
						throw new IllegalArgumentException("Parameter '"+PARAM_FILEPATCHINFO+"' is missing");
					}
				}
			}
		}
		
		// This and the parsing below run in every mode, including validation-only and disabled.
		// sourceTwxFile stays null if it is absent.
		String sourceTwxFile = config.has(PARAM_SOURCETWXFILE) ? resolve(debug, localConfig, config.getString(PARAM_SOURCETWXFILE)) : null;
		
		Map<String, String> envProps = new HashMap<String, String>();
		JSONArray envPropsArr = config.has(PARAM_ENVVARIABLES) ? config.getJSONArray(PARAM_ENVVARIABLES) : null;
		// Each array element is an object holding one variable; empty objects are skipped and a
		// later duplicate name overwrites an earlier one.
		if (envPropsArr != null && !envPropsArr.isEmpty()) {
			int size = envPropsArr.length();
			for (int i = 0; i < size; i++) {
				JSONObject prop = envPropsArr.getJSONObject(i);
				if (prop.keys().hasNext()) {
					// Only the key the iterator yields first is read; further keys in the same
					// object are ignored, and a non-string value makes getString throw.
					String name = prop.keys().next(); //first key
					envProps.put(name, prop.getString(name));
				}
			}
		}
		
		List<FilePatchInfo> filePatchInfos = new ArrayList<FilePatchInfo>();
		JSONArray filePatchInfosArr = config.has(PARAM_FILEPATCHINFO) ? config.getJSONArray(PARAM_FILEPATCHINFO) : null;
		if (filePatchInfosArr != null) {
			for (int i = 0; i < filePatchInfosArr.length(); i++) {
				JSONObject filePatchInfoJSON = filePatchInfosArr.getJSONObject(i);
				String tkName = filePatchInfoJSON.has(SUBPARAM_TKNAME) ? filePatchInfoJSON.getString(SUBPARAM_TKNAME) : null;
				String name = filePatchInfoJSON.has(SUBPARAM_NAME) ? filePatchInfoJSON.getString(SUBPARAM_NAME) : null;
				String type = filePatchInfoJSON.has(SUBPARAM_TYPE) ? filePatchInfoJSON.getString(SUBPARAM_TYPE) : null;
				// Entries missing name or type are dropped without an error; tkName may stay null.
				if (name != null && type != null) {
					// add AS mappings first
					JSONObject mappingObj = filePatchInfoJSON.has(SUBPARAM_AUTOMATIONSERVICEMAPPING) ? filePatchInfoJSON.getJSONObject(SUBPARAM_AUTOMATIONSERVICEMAPPING) : null;
					if (mappingObj != null) {
						FilePatchInfo filePatchInfo = new FilePatchInfo(tkName, name, type, PATCHTYPE.TWXAS);
						JSONArray names = mappingObj.names();
						for (int index = 0; names != null && index < names.length(); index++) {
							String itemName = names.getString(index);
							JSONObject entryJSON = mappingObj.getJSONObject(itemName);
							JSONArray nestedNames = entryJSON.names();
							// Unlike text mappings, a malformed automation service item stops
							// parsing with an exception instead of being skipped.
							if (nestedNames == null || nestedNames.length() != 1) {
								throw new IllegalArgumentException("Item '"+itemName+"' does not only contain a single property as expected");
							}
							String key = nestedNames.getString(0);
							filePatchInfo.addInstructions(itemName, key, entryJSON.getString(key));
						}
						// An empty automationServiceMappings object produces no FilePatchInfo.
						if (!filePatchInfo.mappingAS.isEmpty()) {
							filePatchInfos.add(filePatchInfo);
						}
					}

					// add simple text replacements
					Map<Integer, String> executionOrder = new TreeMap<Integer, String>();
					Map<String, String> replaceTextMapping = new HashMap<String, String>();								
					mappingObj = filePatchInfoJSON.has(SUBPARAM_SIMPLETEXTMAPPING) ? filePatchInfoJSON.getJSONObject(SUBPARAM_SIMPLETEXTMAPPING) : null;
					if (mappingObj != null) {
						Iterator<String> keysIter = mappingObj.keys();
						while (keysIter.hasNext()) {
							String orderKey = keysIter.next();
							JSONObject value = mappingObj.getJSONObject(orderKey);
							JSONArray names = value.names();
							// Objects with zero or several properties are skipped silently here.
							if (names != null && names.length() == 1) {
								String key = value.names().getString(0); // just to get the one (first) possible key
								executionOrder.put(Integer.valueOf(orderKey), key);
								// If two order keys name the same search text, the map keeps the
								// last value read while executionOrder lists the text twice, so
								// addInstructions is called twice for it.
								replaceTextMapping.put(key, value.getString(key));
							}
						}
					}
					if (!replaceTextMapping.isEmpty()) { //create FilePatchInfo in this case (JSONObject itself may be empty in case filePatchInfos should only include twx mappings)
						FilePatchInfo filePatchInfo = new FilePatchInfo(tkName, name, type, PATCHTYPE.REPLACETEXT);
						Iterator<String> iter = executionOrder.values().iterator();
						// Instructions are added in ascending order-key order, e.g.
						// {"1":{"a":"b"},"0":{"c":"d"}} adds c→d before a→b.
						while (iter.hasNext()) {
							String key = iter.next();
							filePatchInfo.addInstructions(key, replaceTextMapping.get(key));
						}
						filePatchInfos.add(filePatchInfo);
					}									
				}
			}
		}
		return new PatchSolutionTWXAction(commonData, sourceTwxFile, envProps, filePatchInfos);
	}
		
	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
		// Appends the current source name, which before run is still the placeholder when one was
		// configured.
		return superLabel + " - Source=" + sourceTwxFile;
	}
	
	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		
		boolean resolvedTWXFileNameVariable = false;
		// "!twxFileName!" points to the file name stored under "twxFileName" by an earlier action;
		// that lookup happens before the disabled check.
		if ("!twxFileName!".equals(sourceTwxFile)) {
			if (internalContext.containsKey("twxFileName")) {
				sourceTwxFile = (String)internalContext.get("twxFileName");
				resolvedTWXFileNameVariable = true;
			} else {
				// The field now holds an error text instead of a file name; it is logged as the
				// failure message below once the sub-action is known to be enabled.
				sourceTwxFile = "Placeholder '"+sourceTwxFile+"' could not be resolved - Likely no proceeding (active) '"+"EXTRACTTWXPROJECTINFO"+"' action";
			}
		} else {
			// A literal file name needs no lookup and counts as resolved.
			resolvedTWXFileNameVariable = true;
		}
		
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) return disabledCheckResult;
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		
		String basePath = localConfig.getResourcesBasePath();			
		try {
			
			// Failing here returns before any patching, but the finally block still prints the
			// completion message.
			if (!resolvedTWXFileNameVariable) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", sourceTwxFile);
				return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);
			}
						
			String geo = localConfig.getGEOAsString();
			
			long startLoad = System.currentTimeMillis();
			if (isFineLoggable) {
				debug.logFine(CLASSNAME, "run", "Resolve filePatchInfos");
			}
			List<FilePatchInfo> updatedFilePatchInfos = new ArrayList<FilePatchInfo>();
			Iterator<FilePatchInfo> patchIter = filePatchInfos.iterator();
			while(patchIter.hasNext()) {
				FilePatchInfo patchInfo = patchIter.next();
				// work on a copy, as the resolved mappings replace the configured ones
				FilePatchInfo updatedPatchInfo = new FilePatchInfo(patchInfo, patchInfo.patchType);
				updatedFilePatchInfos.add(updatedPatchInfo);				
				if (updatedPatchInfo.mappingTextRepl != null) {
					// resolve into a new map instead of updating the keys in place
					Map<String, String> updatedMappingTextRepl = new HashMap<String, String>();
					// A non-null status means resolution failed; it is returned at once and the
					// remaining entries are not processed.
					AutomationActionStatus result = PatchTWXBase.resolveMap(debug, logInfo, isFineLoggable, indentStr, isSkipSubactionsOnFailure, rConfig, localConfig, globalContext, internalContext, updatedPatchInfo.mappingTextRepl, updatedMappingTextRepl);
					if (result != null) {
						return result;						
					}
					// Replacing the whole map lets resolution change keys as well as values, which
					// an in-place update during iteration could not do.
					updatedPatchInfo.mappingTextRepl = updatedMappingTextRepl;
				}
				if (updatedPatchInfo.mappingAS != null) {
					Map<String, Entry<String, String>> updatedMappingAS = new HashMap<String, Entry<String, String>>();
					// Same abort rule as for text mappings, applied to the nested automation
					// service entries.
					AutomationActionStatus result = PatchTWXBase.resolveMapMap(debug, logInfo, isFineLoggable, indentStr, isSkipSubactionsOnFailure, rConfig, localConfig, globalContext, internalContext, updatedPatchInfo.mappingAS, updatedMappingAS);
					if (result != null) {
						return result;						
					}
					updatedPatchInfo.mappingAS = updatedMappingAS;
				}
			}
			if (isFineLoggable) {
				debug.logFine(CLASSNAME, "run", "FilePatchInfos resolved");
				debug.logFine(CLASSNAME, "run", "Resolve environment variables");
			}
			Map<String, String> updatedEnvVars = new HashMap<String, String>();
			// Environment variables are resolved only after every patch entry, so a failure in any
			// mapping means no variable is resolved.
			AutomationActionStatus result = PatchTWXBase.resolveMap(debug, logInfo, isFineLoggable, indentStr, isSkipSubactionsOnFailure, rConfig, localConfig, globalContext, internalContext, envVars, updatedEnvVars);
			if (result != null) {
				return result;						
			}
			if (isFineLoggable) {
				debug.logFine(CLASSNAME, "run", "Environment variables resolved");
				debug.logFine(CLASSNAME, "run", "Start patching solution");
			}
			// The working directory is the resources base path joined with the parent action's
			// relative path, and sourceTwxFile is taken relative to it.
			String patchedTwxFile = TWXFileHandler.generatePatchedTWX(debug, GEO.parse(geo), 
																   	  basePath+parent.getRelativeBasePath(),
																   	  sourceTwxFile, 
																   	  updatedEnvVars, 
																   	  updatedFilePatchInfos);
			// Only the part after the last "/" is stored; with no "/" in the path, lastIndexOf
			// gives -1 and the whole string is kept.
			internalContext.put("patchedTWXFileName", patchedTwxFile.substring(patchedTwxFile.lastIndexOf("/")+1)); //need to extract file name from path
			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", System.currentTimeMillis() - startLoad, "Successfully patched TWX file '/"+parent.getRelativeBasePath()+"/"+sourceTwxFile+"', generated patched file '"+patchedTwxFile+"'");			
		} catch (RuntimeException e) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", System.currentTimeMillis() - start, "Failure to generate patched TWX - Error: "+e+"\n"+Util.getStacktrace(e));
			return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);			
		} finally {
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);			
		}
		// Reached only after a successful patch; every failure path returns earlier.
		return AutomationActionStatus.SUCCESSCONSIDERSKIPPED;
	}
	
	// demo
	public static void main(String[] args) {
		
		// Builds a sample automation service mapping with two items, each holding one old-to-new
		// pair.
		JSONObject nameMapping = new JSONObject();
		nameMapping.put("client_onboarding_decisions", "co_decisions");
		JSONObject projectMapping = new JSONObject();
		projectMapping.put("cp4badmin.client_onboarding", "cp4admin.client_onboarding");
		
		JSONObject externalServiceMappingJSON = new JSONObject();
		externalServiceMappingJSON.put("name", nameMapping);
		externalServiceMappingJSON.put("project", projectMapping);
		
		System.out.println(externalServiceMappingJSON.toString(1));
		

		Map<String, Entry<String, String>> mappingsXMLPatch = new HashMap<String, Entry<String, String>>();
		
		// Repeats the parsing rule of createFromJSON, including the single-property check, on the
		// sample object.
		JSONArray names = externalServiceMappingJSON.names();
		for (int i = 0; i < names.length(); i++) {
			String itemName = names.getString(i);
			JSONObject entryJSON = externalServiceMappingJSON.getJSONObject(itemName);
			
			JSONArray nestedNames = entryJSON.names();
			if (nestedNames == null || nestedNames.length() != 1) {
				throw new IllegalArgumentException("Item '"+itemName+"' does not only contain a single property as expected");
			}
			String key = nestedNames.getString(0);
			mappingsXMLPatch.put(itemName, new SimpleEntry<String, String>(key, entryJSON.getString(key)));				
		}

		JSONObject output = null;
		// Serializes the parsed map the same way toJSON does, so the two printed JSON outputs can
		// be compared for a round trip.
		if (mappingsXMLPatch != null) {
			output = new JSONObject();
			Iterator<Entry<String, Entry<String, String>>> iter = mappingsXMLPatch.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, Entry<String, String>> value = iter.next();
				JSONObject nestedElement = new JSONObject();
				nestedElement.put(value.getValue().getKey(), value.getValue().getValue());						
				output.put(value.getKey(), nestedElement);
			}
		}		
		System.out.println(mappingsXMLPatch);
		System.out.println("\n\n"+output.toString(1));
	}
	
}
