/*
 * Publishes the automation services of an ADS decision project snapshot. createFromJSON reads the
 * project display name, snapshot, BAS query retry count and publish-poll settings from the sub
 * action's JSON, falling back to the parent action's values or to fixed defaults. run finds the
 * project in BAS by display name, caching it in internalContext, and then hands the project to the
 * base class, which checks the snapshot and publishes it.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.ADSAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.ADS_PRJ;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASManagerFacade;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ADSPublishAutomationServicesAction extends AbstractPublishAutomationServicesAction {

	public static final String CLASSNAME = ADSPublishAutomationServicesAction.class.getName();
	/**
	 * Holds the simple class name. For example, for "a.b.C", lastIndexOf('.') is 3, so
	 * substring(4) gives "C".
	 */
	public static final String CLASSNAMESHORT = CLASSNAME.substring(CLASSNAME.lastIndexOf('.') + 1);
	
	public static AbstractPublishAutomationServicesAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, ADSAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		
		// A value in this sub action's own config wins and is passed through resolve. The parent's
		// value is used as it stands and may be null.
		String decisionsPrjDisplayName = config.has("decisionsPrjDisplayName") ? resolve(debug, localConfig, config.getString("decisionsPrjDisplayName")) : parent.getValue("decisionsPrjDisplayName");
		// In validation-only mode the required-parameter checks below are skipped. The expected
		// and optional parameter tables are handed to validateConfig instead.
		if(localConfig.isOnlyValidation() == true) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "ADSPublishAutomationServicesAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, OPTIONALCONFIGPARAMSWITHPARENT, OPTIONALCONFIGPARAMS);
		}
		else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null result from isEnabled is treated like false, so a sub action whose enabled
			// state is unknown is built without the required parameters.
			if(isEnabled != null && isEnabled == true) {
				if(decisionsPrjDisplayName == null) {
					throw new IllegalArgumentException("Parameter 'decisionsPrjDisplayName' is missing");
				}
				
				// The snapshot has no parent fallback, so it must be present in this sub action's
				// own config.
				if(config.has("snapshot") == false) {
					throw new IllegalArgumentException("Parameter 'snapshot' is missing");
				}
			}
		}
		
		String snapshot = config.has("snapshot") ? resolve(debug, localConfig, config.getString("snapshot")) : null;
		// The retry count comes from an own int value, then the parent's value, then 5. It is read
		// with getInt and is not resolved, unlike the poll settings.
		Integer maxBASQueryRetries = config.has("maxBASQueryRetries") ? Integer.valueOf(config.getInt("maxBASQueryRetries")) : parent.getValueInt("maxBASQueryRetries");
		if(maxBASQueryRetries == null) maxBASQueryRetries = 5;

		String maxPublishCompletionPollsStr = config.has("maxPublishCompletionPolls") ? config.getString("maxPublishCompletionPolls") : null; 
		String delayBetweenPublishCompletionPollsStr = config.has("delayBetweenPublishCompletionPolls") ? config.getString("delayBetweenPublishCompletionPolls") : null;
		
		// The poll settings are resolved and then parsed, so a resolved value that is not an
		// integer throws NumberFormatException. When absent they stay null and the getters apply
		// 12 and 5. Example: with no "maxPublishCompletionPolls", the field is null,
		// getMaxPublishCompletionPolls returns 12, and toJSON writes no such key.
		Integer maxPublishCompletionPolls = maxPublishCompletionPollsStr != null ? Integer.valueOf(resolve(debug, localConfig, maxPublishCompletionPollsStr)) : null;
		Integer delayBetweenPublishCompletionPolls = delayBetweenPublishCompletionPollsStr != null ? Integer.valueOf(resolve(debug, localConfig, delayBetweenPublishCompletionPollsStr)) : null;
	
		return new ADSPublishAutomationServicesAction(commonData, maxBASQueryRetries, maxPublishCompletionPolls, delayBetweenPublishCompletionPolls, decisionsPrjDisplayName, snapshot);
	}

	/**
	 * Required parameter names for validateConfig: the display name may come from the parent,
	 * while the snapshot must be set locally.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(new String[] { "decisionsPrjDisplayName" });
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] { "snapshot" });

	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
	private static final Map<String, Optional> OPTIONALCONFIGPARAMSWITHPARENT = new HashMap<String, Optional>();
	static {
		// The default texts listed here (12, 5 and 5) match the fallbacks used in createFromJSON
		// and in the two getters.
		OPTIONALCONFIGPARAMS.put("maxPublishCompletionPolls", new Optional(true, "12"));
		OPTIONALCONFIGPARAMS.put("delayBetweenPublishCompletionPolls", new Optional(true, "5"));

		OPTIONALCONFIGPARAMSWITHPARENT.put("maxBASQueryRetries", new Optional(true, "5"));
	}

	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONCommon();
		
		// The display name is written back under its config key, so the output can be read again
		// by createFromJSON.
		result.put("decisionsPrjDisplayName", solutionName);
		
		result.put("snapshot", snapshot);

		// The retry count is always written, because its field is an int that already holds its
		// default.
		result.put("maxBASQueryRetries", maxBASQueryRetries);

		if(maxPublishCompletionPolls != null) {
			// Written as a string because createFromJSON reads this key with getString.
			result.put("maxPublishCompletionPolls", String.valueOf(maxPublishCompletionPolls));
		}

		if(delayBetweenPublishCompletionPolls != null) {
			result.put("delayBetweenPublishCompletionPolls", String.valueOf(delayBetweenPublishCompletionPolls));
		}

		return result;
	}

	public ADSPublishAutomationServicesAction(CommonData commonData, int maxBASQueryRetries,Integer maxPublishCompletionPolls, Integer delayBetweenPublishCompletionPolls, String solutionName, String snapshot) {
		// This type never sets a solution acronym, so it is passed as null.
		super(commonData, maxBASQueryRetries, maxPublishCompletionPolls, delayBetweenPublishCompletionPolls, solutionName, null, snapshot);
	}

	@Override
	protected int getMaxPublishCompletionPolls() {
		return maxPublishCompletionPolls != null ? maxPublishCompletionPolls : 12;
	}

	@Override
	protected int getDelayBetweenPublishCompletionPolls() {
		return delayBetweenPublishCompletionPolls != null ? delayBetweenPublishCompletionPolls : 5;
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		long start = System.currentTimeMillis();

		String indentStr = getIndent(indent);

		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);

		// A non-null status means the disabled check has ended the run. It is returned without a
		// completion message.
		AutomationActionStatus result = printStartInfo(debug, isFineLoggable, indent, this.getClass(), CLASSNAMESHORT, localConfig, globalContext, internalContext); 
		if(result != null) return result;
		
		String basRESTEndpointUrl = localConfig.getBASRESTEndpointUrl();
		
		ADS_PRJ prj;
		// The project is cached in internalContext under "project", so sub actions sharing the
		// context search BAS only once per project. A value of another type there causes a
		// ClassCastException.
		if(internalContext.containsKey("project") && solutionName.equals(((ADS_PRJ) internalContext.get("project")).displayName)) {
			prj = (ADS_PRJ) internalContext.get("project");
		}
		else {
			// The search uses the configured retry count. A null result returns failure before
			// anything is cached, so the cache never holds null, and no completion message is
			// printed on this path.
			prj = BASManagerFacade.searchForADSProject(debug, rConfig, basRESTEndpointUrl, solutionName, maxBASQueryRetries);
			if(prj == null) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", System.currentTimeMillis() - start, "Decision solution '" + solutionName + "' does not exist");
				
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE; 
			}
			
			// This replaces any cached project whose display name differed, so only the last
			// project looked up is kept.
			internalContext.put("project", prj);
		}
		
		// The base run uses the project to check and publish the snapshot, and it prints the
		// completion message.
		return run(debug, isFineLoggable, indent, start, CLASSNAMESHORT, rConfig, localConfig, prj, globalContext, internalContext);
	}

}
