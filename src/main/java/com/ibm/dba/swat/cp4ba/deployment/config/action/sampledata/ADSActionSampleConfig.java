/*
 * Builds a sample ADS action with up to nine sub-actions and checks it through a JSON round trip.
 * getSample creates an ADSAction for one decisions project display name. For each true flag it
 * creates a sub-action whose CommonData points back at that parent and adds it, in the order the
 * flags are checked: Git repository creation, project creation, import, Git connection, ML
 * provider wiring, commit, deployment and automation service publishing. Several values are
 * declared once and shared across branches, so related sub-actions name the same project, decision
 * service and ML provider. main enables every flag, prints the serialized JSON, rebuilds an
 * ADSAction from it and prints that.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.sampledata;

import com.ibm.dba.swat.cp4ba.deployment.config.DeploymentAutomationParamReader;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.ADSAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads.CommitChangesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads.ConnectDSModelToMLProviderAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads.ConnectProjectToMLProviderAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads.ConnectWithGitAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads.CreateDecisionsProjectAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads.CreateGitRepoAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads.DeployDecisionsProjectAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads.ImportDecisionServiceAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.ADSPublishAutomationServicesAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas.AbstractPublishAutomationServicesAction;
import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ADSActionSampleConfig {

	
	/**
	 * Each flag adds exactly one sub-action. A false flag leaves that step out without touching
	 * the others, since no branch depends on another having run.
	 */
	public static ADSAction getSample(
			boolean createGitRepoAction, 
			boolean createProjectAction, 
			boolean importDecisionServiceAction,
			boolean connectWithGitAction,
			boolean connectoProjectToODS,
			boolean connectDSModelToML,
			boolean commitChanges,
			boolean deployDecisionsProject,
			boolean publishAutomationService) {

		// Shared by the parent and every CommonData, so isEnabled toggles them all at once.
		boolean isEnabled = true;
		boolean isSkipSubactionsOnFailure = false;

		// maxRetries goes to every sub-action except Git repo creation and automation service
		// publishing, which uses its own maxBASQueryRetries.
		final int maxRetries = 5;
		final String relativeBasePath = "Automation Decision Services";

		final String description = "An ADS Action doing something";
		
		// need:
		final String decisionsPrjName = "OSD";
		// decisionsPrjName is used only by project creation. The display name goes to the parent
		// and to every project-level sub-action, so it is the value they share.
		final String decisionsPrjDisplayName = "Sample Decisions";
		
		// build up ADSAction
		ADSAction adsAction = new ADSAction(
				null, 	//ILog log, 
				isEnabled, 
				isSkipSubactionsOnFailure, 
				description, 
				relativeBasePath,
				decisionsPrjDisplayName	
				
				);
		
		// Gitea is switched off for this sub-action, and the org and repo names are left as empty
		// strings.
		if (createGitRepoAction) {
			// need:
			String gitBaseUrl = "https://git.example";
			String userName = "username";
			String apiKey = "key";
			String orgName = "";
			String repoName = "";
			String repoDescription = "description";
					 
			//create subaction: CreateGitRepoAction
			CreateGitRepoAction createGitRepoSubAction = new CreateGitRepoAction(
					new AbstractActionSubActionBase.CommonData(
							adsAction, 
							null,  //IOCPConfig ocpConfig, 
							isEnabled, 
							false, //boolean mustManuallySetEnabledTo_true, 
							"id", 
							"Create Git Repo", 
							0, // long offsetExecution, 
							0, // long secondsMaxExecution,
							null, //ActionResultCode minResultCodeForChaining,
							null, //Condition startExecutionCondition,
							false), //boolean artificalResultGenerating
					false, //boolean useGitea, 
					gitBaseUrl, 
					userName, 
					apiKey, 
					orgName, 
					repoName, 
					repoDescription);
			adsAction.addSubAction(createGitRepoSubAction);
		}
		
		// Project creation is the only step that receives both the internal name and the display
		// name.
		if (createProjectAction) {
			CreateDecisionsProjectAction createDecisionsProjectSubAction = new CreateDecisionsProjectAction(
					new AbstractActionSubActionBase.CommonData(
							adsAction, 
							null,  //IOCPConfig ocpConfig, 
							isEnabled, 
							false, //boolean mustManuallySetEnabledTo_true, 
							"id", 
							"Create Decision Project", 
							0, // long offsetExecution, 
							0, // long secondsMaxExecution,
							null, //ActionResultCode minResultCodeForChaining,
							null, //Condition startExecutionCondition,
							false), //boolean artificalResultGenerating
							decisionsPrjName,
							decisionsPrjDisplayName,
							maxRetries
					);
			adsAction.addSubAction(createDecisionsProjectSubAction);
		}
		
		//TODO: get decisionServiceName from import file
		String decisionServiceName = "DecisionServiceName";
		
		// decisionServiceName is declared outside this branch because import, ML model connection
		// and deployment all use it. It is a fixed placeholder rather than a value read from the
		// import file.
		if (importDecisionServiceAction) {
			// need:
			Boolean useCurrentOrEarlierFileVersion = Boolean.FALSE;
			// Import is given only a file name, with useCurrentOrEarlierFileVersion set to FALSE.
			String file = "Client-Onboarding.zip"; 
					 
			//create subaction: ImportDecisionServiceAction
			ImportDecisionServiceAction importDecisionServiceActionSubAction = new ImportDecisionServiceAction(
					new AbstractActionSubActionBase.CommonData(
							adsAction, 
							null,  //IOCPConfig ocpConfig, 
							isEnabled, 
							false, //boolean mustManuallySetEnabledTo_true, 
							"id", 
							"Import Decision Service", 
							0, // long offsetExecution, 
							0, // long secondsMaxExecution,
							null, //ActionResultCode minResultCodeForChaining,
							null, //Condition startExecutionCondition,
							false), //boolean artificalResultGenerating
					decisionsPrjDisplayName,
					decisionServiceName,
					useCurrentOrEarlierFileVersion,
					file, 
					maxRetries
					);
			adsAction.addSubAction(importDecisionServiceActionSubAction);
		}
		
		
		if (connectWithGitAction) {
			
			// Gitea is off here as well, with a fixed repository URL and API key. Certificate
			// polling is given a maximum duration of 65 and a poll delay of 4, in minutes as the
			// field names state.
			String gitRepoUrl = "https://git.example/sample-user/Sample1.git";
			String apiKey = "APIKey";
			Boolean checkConnection = true;
			
			// A single egress policy file name in a fixed-size list.
			List<String> egressNetworkPolicies = Arrays.asList("egress.json");
			
	        Boolean tryFixingLocalGiteaCertificateIssue = true;
	        Boolean pollForTrustedCertificateUpdate = true;
	        Integer pollForTrustedCertificateUpdateMaxDurationInMinutes = 65;
	        Integer pollForTrustedCertificateUpdatePollDelayInMinutes = 4;

	        // An operator restart is requested, but its repeat count and sleep are passed as null,
	        // which is why these are boxed Integer values rather than int.
	        Boolean restartCP4BAOperator = Boolean.TRUE;
	        Integer cp4baOperatorRestartMaxRepeat = null;
	        Integer cp4baOperatorRestartSleepSeconds = null;
			
			//create subaction: ConnectWithGitAction
			ConnectWithGitAction connectWithGitActionSubAction = new ConnectWithGitAction(
					new AbstractActionSubActionBase.CommonData(
							adsAction, 
							null,  //IOCPConfig ocpConfig, 
							isEnabled, 
							false, //boolean mustManuallySetEnabledTo_true, 
							"id", 
							"Connect with Git", 
							0, // long offsetExecution, 
							0, // long secondsMaxExecution,
							null, //ActionResultCode minResultCodeForChaining,
							null, //Condition startExecutionCondition,
							false), //boolean artificalResultGenerating
				    false, 	// useGitea
				    decisionsPrjDisplayName,	// ADSProjectName
				    gitRepoUrl,
				    apiKey,
				    checkConnection,
				    egressNetworkPolicies, 
		            tryFixingLocalGiteaCertificateIssue,
		            pollForTrustedCertificateUpdate,
		            pollForTrustedCertificateUpdateMaxDurationInMinutes,
		            pollForTrustedCertificateUpdatePollDelayInMinutes,
		            restartCP4BAOperator,
		            cp4baOperatorRestartMaxRepeat,
		            cp4baOperatorRestartSleepSeconds,
				    maxRetries
					);
			adsAction.addSubAction(connectWithGitActionSubAction);
		}
		
		// Declared outside the branch because the ML model connection below reuses it as its
		// provider name, so both sub-actions name the same ML service.
		String mlServiceName = "Sample ML Service";
		if (connectoProjectToODS) {
			// need:
			String mlProviderType = "Open Prediction Service";
			String mlServiceUrl = "https://demo.com";
					
					
			//create subaction: ConnectProjectToMLProviderAction
			ConnectProjectToMLProviderAction connectProjectToMLProviderSubAction = new ConnectProjectToMLProviderAction(
					new AbstractActionSubActionBase.CommonData(
							adsAction, 
							null,  //IOCPConfig ocpConfig, 
							isEnabled, 
							false, //boolean mustManuallySetEnabledTo_true, 
							"id", 
							"Connect with ML Provider", 
							0, // long offsetExecution, 
							0, // long secondsMaxExecution,
							null, //ActionResultCode minResultCodeForChaining,
							null, //Condition startExecutionCondition,
							false), //boolean artificalResultGenerating
							decisionsPrjDisplayName,
							mlProviderType, 
							mlServiceName, 
							mlServiceUrl, 
							maxRetries
					);
			adsAction.addSubAction(connectProjectToMLProviderSubAction);
		}
		
		
		// The expected output is parsed into a JSONObject here, so malformed text would throw from
		// getSample itself, while testPredictionInput stays a plain string.
		if (connectDSModelToML) {
			// need:
			String modelName = "modelName";
			String mlProviderName = mlServiceName;
			String mlModelName = "mlModelName";			
			String mlDeploymentName = "mlDeploymentName";
			String testPredictionInput = "{\"clientAnnualRevenue\":15708854,\"clientExistenceDuration\":12,\"clientEmployeeNumber\":3,\"clientIndustry\":0}";
			JSONObject testPredictionExpectedOutput = new JSONObject("{\"result\":{\"predictions\":1.0,\"scores\":[0.014675209287711932,0.9853247907122881]}}");
					
			//create subaction: ConnectDSModelToMLProviderAction
			ConnectDSModelToMLProviderAction connectDSModelToMLProviderActionSubAction = new ConnectDSModelToMLProviderAction(
					new AbstractActionSubActionBase.CommonData(
							adsAction, 
							null,  //IOCPConfig ocpConfig, 
							isEnabled, 
							false, //boolean mustManuallySetEnabledTo_true, 
							"id", 
							"Connect Decision Service to ML Model", 
							0, // long offsetExecution, 
							0, // long secondsMaxExecution,
							null, //ActionResultCode minResultCodeForChaining,
							null, //Condition startExecutionCondition,
							false), //boolean artificalResultGenerating
							decisionsPrjDisplayName,
							decisionServiceName,
							modelName,
							mlProviderName,
							mlModelName,
							mlDeploymentName,
							testPredictionInput,
							testPredictionExpectedOutput,
							maxRetries							
					);
			adsAction.addSubAction(connectDSModelToMLProviderActionSubAction);
		}
		
		// Commit gets the general retry count plus its own completion polling: 10 retries with 10
		// between them.
		if (commitChanges) {
			// need:
			String commitMessage = "commitMessage";
			int commitCompletionMaxRetries = 10;
			int commitCompletionSleepBetweenRetries = 10;
			//create subaction: CommitChangesAction
			CommitChangesAction commitChangesSubAction = new CommitChangesAction(
					new AbstractActionSubActionBase.CommonData(
							adsAction, 
							null,  //IOCPConfig ocpConfig, 
							isEnabled, 
							false, //boolean mustManuallySetEnabledTo_true, 
							"id", 
							"Commit Changes", 
							0, // long offsetExecution, 
							0, // long secondsMaxExecution,
							null, //ActionResultCode minResultCodeForChaining,
							null, //Condition startExecutionCondition,
							false), //boolean artificalResultGenerating
							decisionsPrjDisplayName,
							commitMessage, 
							maxRetries, 
							commitCompletionMaxRetries, 
							commitCompletionSleepBetweenRetries
					);
			adsAction.addSubAction(commitChangesSubAction);
		}
		
		// Deployment targets version "v21" of the shared decision service and polls completion up
		// to 10 times with 5 between polls.
		if (deployDecisionsProject) {
			// need:
			String version = "v21";
			int deployCompletionMaxRetries = 10;
			int deployCompletionSleepBetweenRetries = 5;

			//create subaction: DeployDecisionsProjectAction
			DeployDecisionsProjectAction deployDecisionsProjectSubAction = new DeployDecisionsProjectAction(
					new AbstractActionSubActionBase.CommonData(
							adsAction, 
							null,  //IOCPConfig ocpConfig, 
							isEnabled, 
							false, //boolean mustManuallySetEnabledTo_true, 
							"id", 
							"Deploy Decisions Project", 
							0, // long offsetExecution, 
							0, // long secondsMaxExecution,
							null, //ActionResultCode minResultCodeForChaining,
							null, //Condition startExecutionCondition,
							false), //boolean artificalResultGenerating
							decisionsPrjDisplayName,
							decisionServiceName, 	
							version,
							deployCompletionMaxRetries, 
							deployCompletionSleepBetweenRetries, 
							maxRetries
					);
			adsAction.addSubAction(deployDecisionsProjectSubAction);
		}		
		
		// Publishing uses its own maxBASQueryRetries of 5 instead of maxRetries. It polls publish
		// completion up to 12 times with 5 between polls, for a fixed sample solution and
		// snapshot.
		if (publishAutomationService) {

			// automation services specifics
			int maxBASQueryRetries = 5;
			int maxPublishCompletionPolls = 12;
			int delayBetweenPublishCompletionPolls = 5;
			
			// need:
			String solutionName = "Sample";
			String snapshot = "V1";
			
			// Declared with the abstract type, so only the constructor call names the ADS-specific
			// class.
			AbstractPublishAutomationServicesAction publishAutomationServicesSubAction = new ADSPublishAutomationServicesAction(
					new AbstractActionSubActionBase.CommonData(
							adsAction, 
							null,  //IOCPConfig ocpConfig, 
							isEnabled, 
							false, //boolean mustManuallySetEnabledTo_true, 
							"id", 
							"Publish Automation Service", 
							0, // long offsetExecution, 
							0, // long secondsMaxExecution,
							null, //ActionResultCode minResultCodeForChaining,
							null, //Condition startExecutionCondition,
							false), //boolean artificalResultGenerating
							maxBASQueryRetries,
							maxPublishCompletionPolls,
							delayBetweenPublishCompletionPolls,
							solutionName,
							snapshot
					);
			adsAction.addSubAction(publishAutomationServicesSubAction);
		}
		
		return adsAction;
	}

	/**
	 * Serializes and prints a sample with all nine sub-actions enabled, then rebuilds and prints
	 * it.
	 */
	public static void main(String[] args) {
		GEO geo = GEO.parse("EMEA");
		ILog debug = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
		// Unlike the ADP sample, no command-line properties are supplied: the sixth argument is
		// null.
		ILocalConfig localConfig = new DeploymentAutomationParamReader(
				CP4BAVERSION.CP4BA21_0_3, 
				geo, 
				"", 
				"", 
				"", 
				null, 
				false, 
				false, 
				null);
		AutomationScriptValidationStats stats = new AutomationScriptValidationStats();
		
		// build up ADSAction
		ADSAction adsAction = getSample(
				true,
				true,
				true,
				true,
				true,
				true,
				true,
				true,
				true);

		
		// toString(1) indents nested JSON by one space per level.
		JSONObject jsonObj = adsAction.toJSONObject();
		
		SysOut.println(jsonObj.toString(1));
		
		// Same rebuild arguments as the ADP sample: the debug log, 0, null, the local config, the
		// stats and the JSON. The restored action is printed after the JSON for comparison.
		ADSAction restoredAdsAction = new ADSAction(debug,  0, null, localConfig, stats, jsonObj);
		
		SysOut.println(restoredAdsAction);
		
	}
	
}
