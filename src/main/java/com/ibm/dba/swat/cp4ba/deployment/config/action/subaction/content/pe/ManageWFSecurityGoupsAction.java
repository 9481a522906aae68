/*
 * Sets the workflow system administration and configuration security groups on the Process Engine
 * for one object store. It can also restart the CPE pods, but only when the groups actually
 * changed. createFromJSON reads the sub-action's JSON config. Object store and credentials fall
 * back to the parent action's values, and in validation-only mode the config is checked instead of
 * the action being built for use. toJSON writes the same keys back. run connects to CE and PE and
 * calls PEManagerUtil.manageWorkflowSystemSecurityGroups, optionally restarts pods, then maps the
 * outcome to an AutomationActionStatus. The connection is released in a finally block.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.pe;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.ManageWorkflowSystemSecurityGroupsResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.PEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.PESession;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ManageWFSecurityGoupsAction extends AbstractPESubAction implements ISubAction {
	public static final String CLASSNAME = ManageWFSecurityGoupsAction.class.getName();
	public static final String IDENTIFIER = "MANAGEWFSECURITYGROUPS";
	
	/**
	 * Config keys for the two group names; when the sub-action is enabled at least one must be
	 * set, otherwise createFromJSON throws.
	 */
	private static final String ADMINISTRATIONGROUPNAME = "administrationGroup";
	private static final String CONFIGURATIONGROUPNAME = "configurationGroup";
	private static final String RESTARTCPEPODS = "restartCPEPods";
	/**
	 * Config keys for the restart poll count and sleep seconds; the values are read as strings,
	 * resolved, then parsed, and toJSON writes them back as strings so a serialized config reads
	 * in the same way.
	 */
	private static final String RESTARTPOD_MAXPOLLS = "maximumNumPollsForRestart";
	private static final String RESTARTPOD_SLEEPSECONDS = "sleepBetweenPollsInSecondsForRestart";
	
	/**
	 * Handed to validateConfig as the expected parameters in validation-only mode; createFromJSON
	 * also falls back to the parent's value for this key.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(new String[] {"objectStoreName"});
	
	private String objectStoreName;
	private String username;
	private String password;
	private String adminGroupName;
	private String configurationGroupName;
	/**
	 * Null means not configured: run treats a null restart flag like false, and null maxRepeat or
	 * sleepSeconds fall back to 10 and 30.
	 */
	private Boolean restartCPEPods;
	private Integer maxRepeat;
	private Integer sleepSeconds;
	
	/**
	 * Each string value goes through resolve against localConfig before use. Group names and
	 * restart settings stay null when their key is absent. Parsing happens before the mode check,
	 * so a non-numeric poll or sleep value throws NumberFormatException even in validation-only
	 * mode.
	 */
	public static ManageWFSecurityGoupsAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, 
				AutomationScriptValidationStats stats, JSONObject config) {
		
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		
		String objectStoreName = config.has("objectStoreName")?resolve(debug, localConfig, config.getString("objectStoreName")):parent.getValue("objectStoreName");
		String username = config.has("username")?resolve(debug, localConfig, config.getString("username")):parent.getValue("username");
		String password = config.has("password")?resolve(debug, localConfig, config.getString("password")):parent.getValue("password");
		
		String adminGroupName =config.has(ADMINISTRATIONGROUPNAME)?resolve(debug, localConfig, config.getString(ADMINISTRATIONGROUPNAME)):null;
		String configurationGroupName =config.has(CONFIGURATIONGROUPNAME)?resolve(debug, localConfig, config.getString(CONFIGURATIONGROUPNAME)):null;

		Boolean restartCPEPods =config.has(RESTARTCPEPODS)?config.getBoolean(RESTARTCPEPODS):null;
		String maxRepeatStr = config.has(RESTARTPOD_MAXPOLLS)?config.getString(RESTARTPOD_MAXPOLLS):null;
		String sleepSecondsStr = config.has(RESTARTPOD_SLEEPSECONDS)?config.getString(RESTARTPOD_SLEEPSECONDS):null;
		Integer maxRepeat = maxRepeatStr!=null?Integer.valueOf(resolve(debug, localConfig, maxRepeatStr)):null;
		Integer sleepSeconds = sleepSecondsStr!=null?Integer.valueOf(resolve(debug, localConfig, sleepSecondsStr)):null;

		// In validation-only mode problems are reported through validateConfig and stats rather
		// than thrown, and the object is still built and returned.
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(ManageWFSecurityGoupsAction.CLASSNAME)?debug:null, 
					indent, false, ManageWFSecurityGoupsAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent,
					localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, null, null, null);
			
		} else {
			// A null enabled flag counts as disabled, so the required-parameter checks apply only
			// to enabled sub-actions; a disabled one can be built with missing values.
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if ((isEnabled!=null)&&isEnabled) {
				if (objectStoreName==null) {
					throw new IllegalArgumentException("Parameter 'objectStoreName' is missing");
				} 
				if (adminGroupName==null&&configurationGroupName==null) {
					throw new IllegalArgumentException("Either parameter '"+ADMINISTRATIONGROUPNAME+"' or '"+CONFIGURATIONGROUPNAME+"' need to be specified");
				} 
			}
		}
		ManageWFSecurityGoupsAction result = new ManageWFSecurityGoupsAction(commonData, 
				objectStoreName,username,password,adminGroupName,configurationGroupName, 
				restartCPEPods,maxRepeat,sleepSeconds);	
		return result;
	}

	/**
	 * Stores the values as given without checks; createFromJSON is where the required-parameter
	 * rules are enforced.
	 */
	public ManageWFSecurityGoupsAction(CommonData commonData, String objectStoreName,
			String username,String password, 
			String adminGroupName,String configurationGroupName,
			Boolean restartCPEPods,
			Integer maxRepeat, Integer sleepSeconds) {
		super(commonData, false);
		this.objectStoreName = objectStoreName;
		this.username =username;
		this.password =password;
		this.adminGroupName=adminGroupName;
		this.configurationGroupName=configurationGroupName;
		this.restartCPEPods=restartCPEPods;
		this.maxRepeat=maxRepeat;
		this.sleepSeconds=sleepSeconds;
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
	 * objectStoreName is always written and the optional values only when non-null, so reading the
	 * output back with createFromJSON reproduces the same nulls.
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONCommon();
		result.put("objectStoreName", objectStoreName);
		if (username!=null) result.put("username", username);
		if (password!=null) result.put("password", password);
		if (adminGroupName!=null) result.put(ADMINISTRATIONGROUPNAME, adminGroupName);
		if (configurationGroupName!=null) result.put(CONFIGURATIONGROUPNAME, configurationGroupName);	
		if (restartCPEPods!=null) result.put(RESTARTCPEPODS, restartCPEPods);	
		if (maxRepeat!=null) result.put(RESTARTPOD_MAXPOLLS, String.valueOf(maxRepeat));	
		if (sleepSeconds!=null) result.put(RESTARTPOD_SLEEPSECONDS, String.valueOf(sleepSeconds));
		return result;
	}
	
	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
		return superLabel+" - ObjectStore="+objectStoreName;
	}	
	

	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);		
		long start = System.currentTimeMillis();
		
		// A non-null status means the sub-action is disabled; it is returned before the start
		// message, the connection or the finally block.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult!=null) return disabledCheckResult;
		
		printStartSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		
		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();
		
		ConnectionInfo conInfo = null;
		try {	
			// A non-null conInfo.result is a finished status from the connection step and is
			// returned as is; the finally block below still runs release.
			conInfo = connectToCEAndPE(log, isFineLoggable, CLASSNAME, indentStr, rConfig, cpeUrlPrefix, isSkipSubactionsOnFailure, objectStoreName, username, password, null);
		    if (conInfo.result!=null) {
		    	return conInfo.result;
		    }
		    PESession peSession = conInfo.peSession;
		    
			// A null group name is passed through unchanged; the result reports success, whether
			// anything was modified, whether the work was skipped, and messages that are printed
			// next.
			ManageWorkflowSystemSecurityGroupsResult manageWFGroupsResult = PEManagerUtil.manageWorkflowSystemSecurityGroups(
				log, peSession, adminGroupName, configurationGroupName);
			printMessages(indentStr, manageWFGroupsResult.getMessages());
			if (manageWFGroupsResult.isSucess()) {
				
				// Restart only when it was requested and the groups changed: flag true and
				// modified gives a restart, flag true and unchanged logs a skip, and a null or
				// false flag logs that no restart was requested.
				if (restartCPEPods!=null && restartCPEPods) {
					if (manageWFGroupsResult.hasBeenModified()) {
						long startOpenLDAP = System.currentTimeMillis();
						EnvironmentInformation envInfo = (EnvironmentInformation)localConfig.getGlobalParamObj("OCPEnv");
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Restarting CPE pod(s)");
						// Deletes the pods in the CP4BA namespace whose "app" label is the cluster
						// name plus "-cpe-deploy" (cluster "demo" gives "demo-cpe-deploy"), then
						// waits; with nothing configured the last two arguments are 10 and 30.
						envInfo.deletePodsAndWaitForRestart(envInfo.getCP4BANamespace(), "app", envInfo.getCP4BAClusterName()+"-cpe-deploy", 
								maxRepeat!=null?maxRepeat.intValue():10, sleepSeconds!=null?sleepSeconds.intValue():30);
						printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", 
							"Successfully restarted CPE pod(s) in "+DateUtil.convertMillisToString(System.currentTimeMillis()-startOpenLDAP, true));
					} else {
						printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping restart of CPE pod(s) - Restart not required as WF security groups have not changed");
					}
				} else {
					printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping restart of CPE pod(s) - Restart not requested");
				}
				
				// SKIP versus SUCCESS is decided after the restart branch, from the manage result
				// alone.
				if (manageWFGroupsResult.isSkipped()) {
					return AutomationActionStatus.SKIP;
				} else {				
					return AutomationActionStatus.SUCCESS;
				}
				
			} else {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure managing workflow security groups for object store '"+objectStoreName+"' - Error: '"+manageWFGroupsResult.getErrorMessage()+"'");
				// With isSkipSubactionsOnFailure set, the status also asks that the remaining
				// sub-actions be skipped.
				return isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;
			}
		} finally {
			// Runs on every return inside the try, including the early connection result, so the
			// completion message always pairs with the start message.
			release(log, conInfo);			
			printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}


	
}
