/*
 * Patches a desktop properties file with a flat set of text mappings. createFromJSON reads the
 * file name and a key-to-value mapping object, and toJSON writes them back in that shape. run
 * resolves placeholders in each mapping value, passes the results to DesktopFileHandler and stores
 * the patched file's name in the internal context under "patchedDesktopPropertiesFileName". Unlike
 * the application patch, there is no ordering, no environment variables, no version fallback and
 * no existence check. run has no catch block, so exceptions leave it after completion is logged
 * instead of being turned into a failure status.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop.DesktopFileHandler;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.StringUtil;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PatchDesktopAction extends AbstractActionSubActionBase implements ISubAction {
	public static final String  CLASSNAME  = PatchDesktopAction.class.getName();
	public static final String  IDENTIFIER = "PATCHDESKTOP";

	/**
	 * Both keys are required, and there are no optional parameters, so validateConfig receives
	 * null for them.
	 */
	private static final List<String>  EXPECTEDCONFIGPARAMS = Arrays.asList("simpleTextMappings", "file");


	public static PatchDesktopAction createFromJSON(ILog debug, final int indent, final ILocalConfig localConfig, final IAction parent, final AutomationScriptValidationStats stats, final JSONObject config) {
		final AbstractActionSubActionBase.CommonData commonData = getCommonData(debug, parent, localConfig, config);

		// Validation-only mode just checks the config. Otherwise the required keys are enforced
		// only for an enabled sub-action, and the instance is built in either case.
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME)?debug:null, indent, false, "PatchDesktopAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, null);
		}
		else {
			final Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled) {
				if (!config.has("simpleTextMappings")) {
					throw new IllegalArgumentException("Parameter 'mappings' is missing");
				}
				if (!config.has("file")) {
					throw new IllegalArgumentException("Parameter 'file' is missing");
				}
			}
		}

		final String          file              = config.has("file")?resolve(debug, localConfig, config.getString("file")):null;
		
		final Map<String, String>         mappings          = new HashMap<>();
		// A missing mapping object counts as empty. Each value is read with getString, so a value
		// that is not a string makes it throw a JSONException.
		final JSONObject mappingsObj = config.has("simpleTextMappings")?config.getJSONObject("simpleTextMappings"):new JSONObject();
		for (Iterator<String>mappingIter=mappingsObj.keys(); mappingIter.hasNext();) {
			final String key = mappingIter.next();
			mappings.put(key, mappingsObj.getString(key));
		}
		
		return new PatchDesktopAction(commonData, file, mappings);
	}

	
	
	
	/*----------------------------------------------------------------------------------------------*/
	/*                                                                                              */
	/* Instance Variables and Methods                                                               */
	/*                                                                                              */
	/*----------------------------------------------------------------------------------------------*/	
	private String sourceFile;
	private Map<String, String>     mappings;
	
	public PatchDesktopAction(final CommonData commonData, final String file, Map<String, String> mappings) {
		super(commonData, false);
		this.sourceFile = file;
		this.mappings = mappings;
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
		
		result.put("file", this.sourceFile);
		final JSONObject mappingsObj = new JSONObject();
		// Mappings are written back as one flat object in HashMap iteration order, with no
		// ordering information.
		for (Iterator<Map.Entry<String, String>> iter=this.mappings.entrySet().iterator(); iter.hasNext();) {
			final Map.Entry<String, String> entry = iter.next();
			mappingsObj.put(entry.getKey(), entry.getValue());
		}
		result.put("simpleTextMappings", mappingsObj);
		return result;
	}

	
	@Override
	protected String getSubActionLabel(final ILog debug, final Class clazz, final boolean isDisabled, final ILocalConfig localConfig, final Map<String, Object> globalContext, final Map<String, Object> internalContext) {
		final String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
		return MessageFormat.format("{0} - source={1}", superLabel, this.sourceFile);
	}


	@Override
	public AutomationActionStatus run(final ILog debug, final int indent, final RetrievalConfig rConfig, final ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final boolean    isFineLoggable  = debug.isFineLoggable(CLASSNAME); 
		final String     indentStr       = getIndent(indent);
		final long       start           = System.currentTimeMillis();
		
		// Disabled Action sub-actions are not processed
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		// A non-null status means the sub-action is disabled, and it is returned before the start
		// message is printed.
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}
		
		printStartSubAction(debug, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		
		final String basePath      = localConfig.getResourcesBasePath();
		final String geo           = localConfig.getGEOAsString();
		
		try {
			final long startLoad = System.currentTimeMillis();
			
			final Map<String, String>           updatedMappings  = new HashMap<>();
			for (Iterator<Map.Entry<String, String>> mappingsIter=this.mappings.entrySet().iterator(); mappingsIter.hasNext();) {
				final Map.Entry<String, String> entry = mappingsIter.next();
				final String resolvedValue = resolve(debug, localConfig, globalContext, internalContext, true, entry.getValue());
				// Same check as the application patch: a non-zero, even count of '$' or '!' after
				// resolving counts as an unresolved placeholder. For example, "$host$" left
				// unchanged fails, while "a!" passes.
				if ((StringUtil.countChar(resolvedValue, '$')!=0 && (StringUtil.countChar(resolvedValue, '$')%2==0)) || ((StringUtil.countChar(resolvedValue, '!')!=0 && (StringUtil.countChar(resolvedValue, '!')%2==0)))) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to resolve replacement variable '"+entry.getValue()+"'");
					// Returns FAILUREANDSKIPREMAINING when isSkipSubactionsOnFailure is set, and
					// plain FAILURE otherwise.
					return this.isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;
				}
				updatedMappings.put(entry.getKey(), resolvedValue);
			}
			
			// The file name is used as configured, without an existence check here; the handler
			// gets the folder and the name separately.
			final String patchedPropertiesFile = DesktopFileHandler.generatePatchedProperties(debug, GEO.parse(geo), basePath+this.parent.getRelativeBasePath(), this.sourceFile, updatedMappings);
			// Only the file name after the last '/' is stored, so later sub-actions read a bare
			// name.
			internalContext.put("patchedDesktopPropertiesFileName", patchedPropertiesFile.substring(patchedPropertiesFile.lastIndexOf("/")+1));
			
			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", System.currentTimeMillis()-startLoad, "Successfully patched desktop properties file '/"+this.parent.getRelativeBasePath()+"/"+this.sourceFile+"', generated patched file '"+patchedPropertiesFile+"'");
		}
		finally {
			printCompleteSubAction(debug, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}

		return AutomationActionStatus.SUCCESSCONSIDERSKIPPED;
	}
}
