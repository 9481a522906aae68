package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.filenet.api.constants.InstallationStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.AddOn;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.AddOnInstallationResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.AddOns;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddAddOnAction extends AbstractActionSubActionBase implements ISubAction {
	public static final String CLASSNAME = AddAddOnAction.class.getName();
	public static final String IDENTIFIER = "ADDADDON";
	private static final String OBJECTSTORENAME = "objectStoreName";
	private static final String ADDONS="addOns";
	private static final String SLEEPINSECONDSBETWEENPOLLS = "sleepInSecBetweenPolls";
	private static final String MAXNUMPOLLS = "maxNumPolls";

	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(new String[] {OBJECTSTORENAME});
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] {ADDONS});

	public static AddAddOnAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
	
		// An explicit objectStoreName is resolved here; otherwise it is taken from the parent
		// action, which is why it is listed as a parameter that may come from the parent.
		String objectStoreName = config.has(OBJECTSTORENAME) ? resolve(debug, localConfig, config.getString(OBJECTSTORENAME)) : parent.getValue(OBJECTSTORENAME);

		// Validation-only runs record problems in stats and never throw; real runs throw only when
		// the sub-action is enabled.
		if (localConfig.isOnlyValidation()) {
			//-------------------------------------
			//--- Validation before execution
			//-------------------------------------
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, 
				"AddAddOnAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null, null);	
		}
		else{				
			// A null result counts as not enabled, so the missing-parameter checks below are
			// skipped.
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			
			//--- Validation prior to automation script run		
			if (isEnabled != null && isEnabled.booleanValue()){
				if (objectStoreName == null) {
					throw new IllegalArgumentException("Parameter '"+OBJECTSTORENAME+"' is missing");					
				}	

				if (!config.has(ADDONS)){
					throw new IllegalArgumentException("Parameter '"+ADDONS+"' is missing");	
				}
			}
		}


		List<String> addOnDisplayNames=new ArrayList<String>();
		if (config.has(ADDONS)){
			JSONArray addOns = config.getJSONArray(ADDONS);
			for (int i=0,size=addOns.length();i<size;i++){
				// Each entry must be a JSON string; org.json's getString throws on any other type.
				addOnDisplayNames.add(addOns.getString(i));
			}
		}

		
		// Only static resolution happens here; the raw strings are resolved again in run against
		// the run-time contexts.
		String maxNumPolls = config.has(MAXNUMPOLLS) ? resolveStatic(debug, localConfig, config.getString(MAXNUMPOLLS)) : null;
		String sleepInSecBetweenPools = config.has(SLEEPINSECONDSBETWEENPOLLS) ? resolveStatic(debug, localConfig, config.getString(SLEEPINSECONDSBETWEENPOLLS)) : null;
		
		return new AddAddOnAction(commonData, objectStoreName, addOnDisplayNames, maxNumPolls, sleepInSecBetweenPools);
	}
	
	//-----------------------------------------
	private String objectStoreName;
	private List<String> addOnDisplayNames;
	private String maxNumPolls, sleepInSecBetweenPools;

	public AddAddOnAction(CommonData commonData, String objectStoreName, List<String> addOnDisplayNames, String maxNumPolls, String sleepInSecBetweenPools) {
		super(commonData, false);

		this.objectStoreName = objectStoreName;
		this.addOnDisplayNames = addOnDisplayNames;
		this.maxNumPolls = maxNumPolls;
		this.sleepInSecBetweenPools = sleepInSecBetweenPools;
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


	/**
	 * org.json drops a key whose value is null, so a null objectStoreName is left out rather than
	 * written as null.
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONCommon();
		result.put(OBJECTSTORENAME, objectStoreName);
		if (addOnDisplayNames!=null){
			JSONArray addOnDisplayNamesArr = new JSONArray();
			for (String addOnDisplayName : addOnDisplayNames){
				addOnDisplayNamesArr.put(addOnDisplayName);
			}
			result.put(ADDONS, addOnDisplayNamesArr);
		}
		if (maxNumPolls!=null){
			result.put(MAXNUMPOLLS, maxNumPolls);
		}
		if (sleepInSecBetweenPools!=null){
			result.put(SLEEPINSECONDSBETWEENPOLLS, sleepInSecBetweenPools.toString());
		}
		return result;
	}

	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
	    // The plural follows the requested count, so one name gives "AddOn=[A]", two give
	    // "AddOns=[A, B]" and none gives "AddOn=[]".
	    return superLabel+" - AddOn"+(addOnDisplayNames.size()<2?"":"s")+"="+addOnDisplayNames;
	}

	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);  
		
		String indentStr = getIndent(indent);
		String indentStr2 = getIndent(indent+1);
		
		long start = System.currentTimeMillis();
		// A disabled sub-action returns here before the try, so no connection is opened and no
		// completion message is printed.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult!=null){
			return disabledCheckResult;
		}

		printStartSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
	
		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();

		CPEConnection cpeConnection = null;   
		// The finally block closes the connection and prints completion on every return below,
		// including early failures.
		try {    
			// Connect to CPE and object store     
			try {     
				cpeConnection = CEManagerUtil.connectToCPEObjectStore(log, rConfig, cpeUrlPrefix, null, null, objectStoreName);
			}
			catch (RuntimeException e){
				
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Logging into object store '"+objectStoreName+"' failed - "+e);
			    	
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;      
			}

			// Login can succeed while the named object store is absent, so this is checked
			// separately.
			if (!cpeConnection.isConnectedToObjectStore()){
				printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure creating folder - Object store '"+objectStoreName+"' does not exist");
			    	
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;    
			}

			// Both lookups must succeed before any add-on is checked or installed.
			AddOns availableAddOns = CEManagerUtil.getAvailableAddOns(log, cpeConnection);
			if (availableAddOns.isFailure())  {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to determine available AddOns - Error: "+availableAddOns.getErrorMessage());

				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;          
			}

			AddOns installedAddOns = CEManagerUtil.getInstalledAddOns(log, cpeConnection);
			if (installedAddOns.isFailure()) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to determine installed AddOns - Error: "+installedAddOns.getErrorMessage());

				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;          
			}

			List<AddOn> addOnsToInstall = new ArrayList<AddOn>();
				
			boolean isFailure = false;
			// Every requested name is checked before failing, so all names missing from the domain
			// are logged in one run.
			for (String addOnDisplayName:addOnDisplayNames){
				AddOn addOn = installedAddOns.getAddOnByDisplayName(addOnDisplayName);
				// Only the INSTALLED status counts as done; an add-on with any other status is
				// looked up again and reinstalled.
				if (addOn!=null && addOn.addOnInstallRecord.get_InstallationStatus()==InstallationStatus.INSTALLED){
					if (isFineLoggable){
						log.logDebug(CLASSNAME, "run", "Skipping AddOn '"+addOnDisplayName+"' - Already installed in object store");
					}
					continue;
				}
				if (isFineLoggable){
					log.logDebug(CLASSNAME, "run", "Install AddOn '"+addOnDisplayName+"' - Not installed in object store");
				}

				addOn = availableAddOns.getAddOnByDisplayName(addOnDisplayName);
				if (addOn == null){
					isFailure = true;
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to install AddOn '"+addOnDisplayName+"' - Error: 'AddOn not found in domain'");
				}
				else {
					if (isFineLoggable){
						log.logDebug(CLASSNAME, "run", "AddOn '"+addOnDisplayName+"' found in domain");
					}

					addOnsToInstall.add(addOn);
				}
			}
			// If any name is missing from the domain, nothing is installed, not even the names
			// that were found.
			if (isFailure){
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;     
			}

			String aoddonsPluralText = addOnDisplayNames.size()<2?"":"s";
			// When everything is already installed the result is SKIP rather than SUCCESS; an
			// empty addOns list also ends here.
			if (addOnsToInstall.isEmpty()){
				printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping installation of AddOn"+aoddonsPluralText+" '"+addOnDisplayNames+"' - AddOn"+aoddonsPluralText+" already installed in object store");
				return AutomationActionStatus.SKIP;     
			}

			String localMaxPolls = resolve(log, localConfig, globalContext, internalContext, false, maxNumPolls);       
			String localSleepInSeconds = resolve(log, localConfig, globalContext, internalContext, false, sleepInSecBetweenPools);       

			// Each setting defaults to 10 when unset; a value that is not a whole number makes
			// Integer.valueOf throw NumberFormatException.
			int localMaxNumPolls = localMaxPolls!=null ? Integer.valueOf(localMaxPolls).intValue() : 10;       
			int localSleepInSecBetweenPools = localSleepInSeconds!=null ? Integer.valueOf(localSleepInSeconds).intValue() : 10;   
			  
			AddOnInstallationResult installationResult = CEManagerUtil.installAddOns(log, cpeConnection, addOnsToInstall, localMaxNumPolls, localSleepInSecBetweenPools);
			if (installationResult.isSucess()){    
				printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully installed AddOn"+aoddonsPluralText+" "+getNames(addOnsToInstall));       

				return AutomationActionStatus.SUCCESS;          
			}

			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to install AddOn"+aoddonsPluralText+" - Result\n"+getResult(indentStr2, installationResult));

			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;      
		} finally {   
			
			if (cpeConnection != null) {
				CEManagerUtil.closeCPEConnection(log, cpeConnection);
			}
			printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
			
	//---------------------------------------------------------------------------
	private static String getNames(List<AddOn> addOns){
		StringBuilder sb = new StringBuilder("[");
		for (int i=0,size=addOns.size();i<size;i++){
			sb.append(addOns.get(i).displayName).append(" (").append(addOns.get(i).id).append(")");
			if (i<size-1){
				sb.append(", ");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * One line per install record, each prefixed with indent, joined by newlines with no trailing
	 * newline.
	 */
	private static String getResult(String indent, AddOnInstallationResult installationResult){
		List<AddOnInstallationResult.Record> records = installationResult.getInstallRecords();
		StringBuilder sb = new StringBuilder();
		for (int i=0,size=records.size();i<size;i++){
			AddOnInstallationResult.Record record = records.get(i);
			sb.append(indent).append("AddOn '").append(record.getAddOn().displayName).append("' (").append(record.getAddOn().id).append("): ").append(record.isSucess()?"Success":"Failure - Error: '"+record.getErrorMessage()+"'");
			if (i<size-1){
				sb.append("\n");
			}
		}
		return sb.toString();
	}
}
