/*
 * Builds a sample ADP action tree in memory and checks that it survives a JSON round trip.
 * getSample creates one ADPAction from fixed placeholder connection values. Then, for each flag
 * set to true, it builds one sub-action around a CommonData that points back at that parent and
 * adds it to the parent, in the order the flags are checked. main calls getSample with only
 * project creation switched on and serializes the result with toJSONObject. It prints the JSON,
 * rebuilds a second ADPAction from it through the constructor that also takes a log, local config
 * and validation stats, and prints the rebuilt object.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.sampledata;

import com.ibm.dba.swat.cp4ba.deployment.config.DeploymentAutomationParamReader;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.ADPAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp.ConnectToGitAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp.CreateADPProjectAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp.CreateVersionAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp.DefinePropertiesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp.DefinePropertiesAction.ConfigType;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp.DefinePropertiesAction.PropDef;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp.DeployVersionAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp.GetProjectIdAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp.SetTypesMarkForDeploymentAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp.TestADPConnectionAction;
import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ADPActionSampleConfig {

	
	/**
	 * Each true flag adds one sub-action and a false one leaves it out. No branch depends on
	 * another having run, so any combination, including all false, returns a parent built the same
	 * way, with addSubAction called in the order of the parameters.
	 */
	public static ADPAction getSample(
			boolean testConnection,
			boolean connectToGit,
			boolean createProject,
			boolean setMarkForDeployment,
			boolean defineProperties,
			boolean versionProject,
			boolean deployProject,
			boolean getProjectId
			) {

		// These two values are reused by the parent action and by every CommonData, so changing
		// isEnabled here switches the parent and all sub-actions together.
		boolean isEnabled = true;
		boolean isSkipSubactionsOnFailure = false;

		final String description = "ADPAction";

		// Shared retry count for every sub-action that takes one: project creation, mark for
		// deployment, property definition, versioning, deployment and project id lookup.
		final int maxBASQueryRetries = 5;
		
		final String relativeBasePath = "3_ADP"; 
		
		// Name and acronym come from the same variables for the parent and for every project-level
		// sub-action, so one edit here keeps them consistent everywhere.
		final String projectName = "project name"; 
		final String projectAcronym = "project acronym"; 
		final String ocpBaseUrl = "ocpBaseUrl"; 
		final String iamUrlPrefix = "iamUrlPrefix"; 
		final String cpdUrlPrefix = "cpdUrlPrefix"; 
		final String cpeUrlPrefix = "cpeUrlPrefix"; 
		final String userId = "userId"; 
		final String userPassword = "userPassword"; 
		// objectStoreName and adpUrlPrefix never reach the parent constructor. Both go to the
		// connection test, and objectStoreName also goes to the project id lookup.
		final String objectStoreName = "DEVOS1"; 
		final String adpUrlPrefix = "adpUrlPrefix"; 
		// With useGitea true, the Git server URL, user name and API key stay null and are passed
		// as null to the parent, the connection test and the Git connect sub-action.
		final boolean useGitea = true;
		final String gitServerUrl = null;
		final String gitUserName = null;
		final String gitApiKey = null;
		
		// build up ADPAction
		ADPAction adpAction = new ADPAction(
				null, 	//ILog log, 
				isEnabled, 
				isSkipSubactionsOnFailure, 
				description, 

				relativeBasePath, 

				ocpBaseUrl,
				iamUrlPrefix,
				cpdUrlPrefix,
				cpeUrlPrefix,
				userId,
				userPassword,				
				projectName,
				projectAcronym,	
				userPassword,	
				gitServerUrl,
				gitUserName,
				gitApiKey
				);
		
		
		// The connection test receives the full set of URL prefixes, credentials and Git settings
		// directly rather than reading them from the parent.
		if (testConnection) {
			// create subaction: TestADPConnectionAction
			TestADPConnectionAction testConntectionSubAction = new TestADPConnectionAction(
					new AbstractActionSubActionBase.CommonData(
							adpAction, 
							null,  //IOCPConfig ocpConfig, 
							isEnabled, 
							false, //boolean mustManuallySetEnabledTo_true, 
							"id", 
							"Test Connection", 
							0, // long offsetExecution, 
							0, // long secondsMaxExecution,
							null, //ActionResultCode minResultCodeForChaining,
							null, //Condition startExecutionCondition,
							false), //boolean artificalResultGenerating
					ocpBaseUrl,  	//String ocpBaseUrl, 
					iamUrlPrefix, 	//String iamBaseUrlPrefix, 
					cpdUrlPrefix, 	//String cpdBaseUrlPrefix, 
					cpeUrlPrefix, 	//String cpeBaseUrlPrefix, 
					adpUrlPrefix, 	//String adpBaseUrlPrefix, 
					userId,			//String userId, 
					userPassword, 	//String userPassword, 
					objectStoreName,//String objectStoreName, 
					useGitea,		//boolean useGitea, 
					gitServerUrl, 	//String gitServerUrl, 
					gitUserName, 	//String gitUserName,
					gitApiKey);      //String gitApiKey
			adpAction.addSubAction(testConntectionSubAction);
		}
		
		
		// Organisation name and description are used only by this sub-action.
		if (connectToGit) {
			//need:
			
			String orgName = "org";
			String orgDescription = "org descr";

			// create subaction: ConnectToGitAction
		 
			ConnectToGitAction connectToGitAction = new ConnectToGitAction(
					new AbstractActionSubActionBase.CommonData(
							adpAction, 
							null,  //IOCPConfig ocpConfig, 
							isEnabled, 
							false, //boolean mustManuallySetEnabledTo_true, 
							"id", 
							"Connect to Git", 
							0, // long offsetExecution, 
							0, // long secondsMaxExecution,
							null, //ActionResultCode minResultCodeForChaining,
							null, //Condition startExecutionCondition,
							false), //boolean artificalResultGenerating
					useGitea,
					gitServerUrl,
					gitUserName,
					gitApiKey,
					orgName, 
					orgDescription
					);
			adpAction.addSubAction(connectToGitAction);
		}

		
		if (createProject) {
			// need:
			String projectDescription = "HTML Description";
			
		    // Bootstrap completion is polled up to 15 times with a delay of 10 between polls; what
		    // that delay is measured in is up to CreateADPProjectAction.
		    Integer maxBootstrapCompletionPolls =  15;
		    Integer delayBetweenBootstrapCompletionPolls = 10;
		    
			//create subaction: CreateADPProjectAction
			CreateADPProjectAction createADPProject = new CreateADPProjectAction(
					new AbstractActionSubActionBase.CommonData(
							adpAction, 
							null,  //IOCPConfig ocpConfig, 
							isEnabled, 
							false, //boolean mustManuallySetEnabledTo_true, 
							"id", 
							"Create ADP Project", 
							0, // long offsetExecution, 
							0, // long secondsMaxExecution,
							null, //ActionResultCode minResultCodeForChaining,
							null, //Condition startExecutionCondition,
							false), //boolean artificalResultGenerating
					projectAcronym,
					projectName,
					projectDescription,
					
					maxBASQueryRetries,
			        maxBootstrapCompletionPolls,
			        delayBetweenBootstrapCompletionPolls
					);
	        adpAction.addSubAction(createADPProject);
		}
		
		// The listed types "type1" and "type2" are the same names used as map keys in the property
		// definitions below. Arrays.asList gives a fixed-size list, so adding to it later throws
		// UnsupportedOperationException.
		if (setMarkForDeployment) {
			// need:
			boolean setUndeployForOthers = true;   
			List<String> types = Arrays.asList("type1", "type2");
			//create subaction: SetTypesMarkForDeploymentAction
			SetTypesMarkForDeploymentAction markForDeployment = new SetTypesMarkForDeploymentAction(
					new AbstractActionSubActionBase.CommonData(
							adpAction, 
							null,  //IOCPConfig ocpConfig, 
							isEnabled, 
							false, //boolean mustManuallySetEnabledTo_true, 
							"id", 
							"Mark for Deployment", 
							0, // long offsetExecution, 
							0, // long secondsMaxExecution,
							null, //ActionResultCode minResultCodeForChaining,
							null, //Condition startExecutionCondition,
							false), //boolean artificalResultGenerating
					projectAcronym,
					projectName,
					setUndeployForOthers,
					types,
					
					maxBASQueryRetries
					
					);
			adpAction.addSubAction(markForDeployment);
		}
		
		
		if (defineProperties) {
			// Two config types are built with two property definitions each; every PropDef takes a
			// name and a second string.
			List<PropDef> propertyDefs1 = new ArrayList<>();
			propertyDefs1.add(new PropDef(
					"prop1", 
					"ddProp1"));
			propertyDefs1.add(new PropDef(
					"prop2", 
					"ddProp2"));
			
			ConfigType configType1 = new ConfigType("type1",  propertyDefs1);
			
			List<PropDef> propertyDefs2 = new ArrayList<>();
			propertyDefs2.add(new PropDef(
					"prop3", 
					"ddProp3"));
			propertyDefs2.add(new PropDef(
					"prop4", 
					"ddProp4"));
			
			ConfigType configType2 = new ConfigType("type2",  propertyDefs2);

			// Map keys repeat each ConfigType's own name. A second put under an existing key would
			// replace the earlier ConfigType without any error.
			Map<String, ConfigType> propDefsByType = new HashMap<>();
			propDefsByType.put("type1", configType1);
			propDefsByType.put("type2", configType2);
			
			//create subaction: DefinePropertiesAction
			DefinePropertiesAction defineProp = new DefinePropertiesAction(
					new AbstractActionSubActionBase.CommonData(
							adpAction, 
							null,  //IOCPConfig ocpConfig, 
							isEnabled, 
							false, //boolean mustManuallySetEnabledTo_true, 
							"id", 
							"Define Property", 
							0, // long offsetExecution, 
							0, // long secondsMaxExecution,
							null, //ActionResultCode minResultCodeForChaining,
							null, //Condition startExecutionCondition,
							false), //boolean artificalResultGenerating
							
					projectAcronym,
					projectName,
					propDefsByType,
					
					maxBASQueryRetries
					);
			adpAction.addSubAction(defineProp);
		}
		
			 
		// Declared outside the branches because versioning and deployment both use the same pair,
		// 20 repeats and 10 between them.
		int maxRepeat = 20;
		int sleep = 10;
		
		if (versionProject) {
			// need:
			String versionComment = "Versioning comment";
					 
			//create subaction: CreateVersionAction
			CreateVersionAction createVersionAction = new CreateVersionAction(
					new AbstractActionSubActionBase.CommonData(
							adpAction, 
							null,  //IOCPConfig ocpConfig, 
							isEnabled, 
							false, //boolean mustManuallySetEnabledTo_true, 
							"id", 
							"Create Version", 
							0, // long offsetExecution, 
							0, // long secondsMaxExecution,
							null, //ActionResultCode minResultCodeForChaining,
							null, //Condition startExecutionCondition,
							false), //boolean artificalResultGenerating
					projectAcronym,
					projectName,
					versionComment,
					
					maxRepeat, 
					sleep,
					maxBASQueryRetries
					);
			adpAction.addSubAction(createVersionAction);
		}
		
		if (deployProject) {
	    	//create subaction: DeployVersionAction
			DeployVersionAction deployVersionAction = new DeployVersionAction(
					new AbstractActionSubActionBase.CommonData(
							adpAction, 
							null,  //IOCPConfig ocpConfig, 
							isEnabled, 
							false, //boolean mustManuallySetEnabledTo_true, 
							"id", 
							"Deploy Version", 
							0, // long offsetExecution, 
							0, // long secondsMaxExecution,
							null, //ActionResultCode minResultCodeForChaining,
							null, //Condition startExecutionCondition,
							false), //boolean artificalResultGenerating
					projectAcronym,
					projectName,
					maxRepeat, 
					sleep,
					maxBASQueryRetries
					);
			adpAction.addSubAction(deployVersionAction);
		}
		

		// Unlike the other project-level sub-actions, the id lookup also gets the connection URLs,
		// credentials and object store name.
		if (getProjectId) {

	    	//create subaction: GetProjectIdAction
			GetProjectIdAction getProjectIdSubAction = new GetProjectIdAction(
					new AbstractActionSubActionBase.CommonData(
							adpAction, 
							null,  //IOCPConfig ocpConfig, 
							isEnabled, 
							false, //boolean mustManuallySetEnabledTo_true, 
							"id", 
							"Get Project Id", 
							0, // long offsetExecution, 
							0, // long secondsMaxExecution,
							null, //ActionResultCode minResultCodeForChaining,
							null, //Condition startExecutionCondition,
							false), //boolean artificalResultGenerating
					ocpBaseUrl,  
					iamUrlPrefix, 
					cpdUrlPrefix, 
					cpeUrlPrefix, 
					userId,			
					userPassword, 	
					objectStoreName,
					projectName,
					projectAcronym,
					maxBASQueryRetries
					);
			adpAction.addSubAction(getProjectIdSubAction);
			
		}

		return adpAction;
	}

	/**
	 * Runs the JSON round trip for a sample that holds only the project creation sub-action.
	 */
	public static void main(String[] args) {
		GEO geo = GEO.parse("EMEA");
		ILog debug = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
        // These command-line properties mark Gitea as available with a dummy URL prefix and reach
        // DeploymentAutomationParamReader as its sixth argument.
        Map<String, String> cmdProps = new HashMap<>();
        cmdProps.put("isGiteaAvailable", "true");
        cmdProps.put("giteaUrlPrefix", "dummy");
		ILocalConfig localConfig = new DeploymentAutomationParamReader(
				CP4BAVERSION.CP4BA21_0_3, 
				geo, 
				"", 
				"", 
				"", 
				cmdProps, 
				false, 
				false, 
				null);
		AutomationScriptValidationStats stats = new AutomationScriptValidationStats();
		
		// build up ADPAction
		ADPAction adpAction = getSample(
				false,
				false,
				true,
				false,
				false,
				false,
				false,
				false);

		
		// toString(1) indents the printed JSON by one space per nesting level.
		JSONObject jsonObj = adpAction.toJSONObject();
		
		SysOut.println(jsonObj.toString(1));

		// The rebuilt action gets the debug log, 0, null, the local config, the stats object and
		// the JSON. Printing it after the JSON above lets the two be compared by eye.
		ADPAction restoredAdpAction = new ADPAction(debug, 0,  null,  localConfig, stats, jsonObj);
		
		SysOut.println(restoredAdpAction);
		
	}
}
