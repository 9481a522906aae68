/*
 * Contract for a component that supplies the program's data sets from files, plus the fixed file
 * names those files carry. Most data sets get a has-check, a load method returning either an
 * InputStream or the whole content as a String, a name getter and a "Complete" name getter. The
 * WXO sets lack the "Complete" getter, PM user projects take a user argument, and meeting files
 * are addressed by caller-supplied names. Implementations decide where the files live; the
 * interface itself holds no state.
 */
package com.ibm.dba.swat.cp4ba.util;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public interface IOfflineLoader {

	
	/**
	 * Interface fields are implicitly public static final; these are bare names with no directory
	 * part.
	 */
	public final static String TECHJAMINFOFILE = "TechJamInfo.json";
	public final static String CREDENTIALSFILE = "Credentials.txt";
	/**
	 * The .xlsx files are binary, which matches their load methods returning InputStream rather
	 * than String.
	 */
	public final static String ROKSUSERMAPPINGFILE = "RoksUserRecords.xlsx";
	public final static String OCPUSERMAPPINGFILE  = "OCPUserRecords.xlsx";
	
	public final static String REGISTRATIONFILE    = "Registrations.xlsx";
	
	public final static String BRINGUPLABFILE 	   = "BringUpLab.xlsx";
	public final static String fileNameClientOnboarding = "End2End.xml";
	public final static String fileNameApps = "Apps.json";
	public final static String fileNameBAIBPCDashboards = "BAIBPC_Dashboards.json";	
	public final static String fileNameBAIBPCGoals = "BAIBPC_Goals.json";	
	public final static String fileNameECMCPEBase = "ECMBaseQuery.xml";
	public final static String fileNameECMGraphQL = "ECMGraphQLQuery.xml";
	public final static String fileNameECMICNBase = "ECMICNQuery.xml";
	public final static String fileNameRPABotScripts = "RPAScripts.json";
	public final static String fileNameRPAWorkflows  = "RPAWorkflows.json";
	public final static String fileNameRPAMachineLearning = "RPAMachineLearningModels.json";
	public final static String fileNameWorkflowIntegration = "Workflows.json";
	
	public final static String fileNameADS = "ADS.json";
	
	public final static String fileNamePMUsers = "PM_Users.json";
	/**
	 * Exactly one %s placeholder, e.g. String.format with "user1" gives PM_user1_Projects.json,
	 * one file per user like the pmUser-taking methods below.
	 */
	public final static String fileNamePMUserProjects = "PM_%s_Projects.json"; // use a format string here
	
	public final static String fileNameWXOLoggedIn = "WXO_login.json";
	public final static String fileNameWXOCore = "WXO_core.json";
	public final static String fileNameWXOUABStart = "WXO_uab_start.json";
	public final static String fileNameWXOUABFinish = "WXO_uab_finish.json";
	
	/**
	 * An ending rather than a full name, since several meeting files can exist at once.
	 */
	public final static String fileMeetingFileEnding = ".xls";
	
	public boolean isLoadFromFile();
	
	public boolean hasCredentialsFile();
	/**
	 * Credentials come back parsed as Properties, unlike the JSON sets, which return raw String
	 * content.
	 */
	public Properties loadCredentialsFile();
	public String getCredentialsFileNameComplete();
	
	public boolean hasTechJamInfoFile();
	public String loadTechJamInfoFile();
	public String getTechJamInfoFileName();
	public String getTechJamInfoFileNameComplete();
	
	public boolean hasRegistrationFile();	
	public InputStream loadRegistrationFile();
	public String getRegistrationFileName();
	public String getRegistrationFileNameComplete();
	
	public boolean hasOCPUserMappingFile();	
	/**
	 * The has-check uses the OCP prefix while load and the name getter use the Cluster prefix; all
	 * three belong to one data set.
	 */
	public InputStream loadClusterUserMappingFile();
	public String getClusterUserMappingFile();	
	public String getOCPUserMappingFileComplete();
	
	public boolean hasBringUplabFile();
	public InputStream loadBringUpLabFile();
	public String getBringUpLabFile();
	public String getBringUpLabFileComplete();
	
	public boolean hasClientOnboardingFile();
	public InputStream loadClientOnboardingFile();
	public String getClientOnboardingFile();
	public String getClientOnboardingFileComplete();
	
	/**
	 * This group lists load before has, so the order of declarations carries no meaning for
	 * callers.
	 */
	public InputStream loadSettingUpFNCMStatsFile();
	public boolean hasSettingUpFNCMStatsFile();
	public String getSettingUpFNCMStatsFile();
	public String getSettingUpFNCMStatsFileComplete();
	
	public InputStream loadSettingUpGraphQLStatsFile();
	public boolean hasSettingUpGraphQLStatsFile();
	public String getSettingUpGraphQLStatsFile();
	public String getSettingUpGraphQLStatsFileComplete();
	
	public boolean hasUsingICNStatsFile();
	public String getUsingICNStatsFile();
	public String getUsingICNStatsFileComplete();
	public InputStream loadUsingICNStatsFile();
	
	public boolean hasAppsFile();
	
	public String loadAppsFile();
	public String getAppsFile();
	public String getAppsFileComplete();
	
	public boolean hasBAIBPCDashboardsFile();
	
	public String loadBAIBPCDashboardsFile();
	public String getBAIBPCDashboardsFile();
	public String getBAIBPCDashboardsFileComplete();
	
	public boolean hasBAIBPCGoalsFile();
	
	public String loadBAIBPCGoalsFile();
	public String getBAIBPCGoalsFile();
	public String getBAIBPCGoalsFileComplete();
	
	public boolean hasADSFile();
	
	public String loadADSFile();
	public String getADSFile();
	public String getADSFileComplete();
	
	public boolean hasPMUsersFile();
	
	public String loadPMUsersFile();
	public String getPMUsersFile();
	public String getPMUsersFileComplete();
	

	/**
	 * Each of the four takes the user, because the file name is built per user from the format
	 * constant.
	 */
	public boolean hasPMUserProjectsFile(String pmUser);
	
	public String loadPMUserProjectsFile(String pmUser);
	public String getPMUserProjectsFile(String pmUser);
	public String getPMUserProjectsFileComplete(String pmUser);
	
	public boolean hasRPABotScriptsFile();	
	public String loadRPABotScriptsFile();
	public String getRPABotScriptsFile();
	public String getRPABotScriptsFileComplete();
	
	public boolean hasRPAWorkflowFile();
	public String loadRPAWorkflowsFile();
	public String getRPAWorkflowsFile();
	public String getRPAWorkflowsFileComplete();
	
	public boolean hasRPAMachineLearningFile();
	public String loadRPAMachineLearningFile();
	public String getRPAMachineLearningFile();
	public String getRPAMachineLearningFileComplete();
	
	public boolean hasWorkflowIntegrationFile();
	public String loadWorkflowIntegrationFile();
	public String getWorkflowIntegrationFile();
	public String getWorkflowIntegrationFileComplete();
	
	/**
	 * The WXO group has three methods each, with no "Complete" name getter, and some has-checks
	 * omit the word File.
	 */
	public boolean hasWXOLoginFile();
	public InputStream loadWXOLoginFile();
	public String getWXOLoginFile();	
	
	public boolean hasWXOCoreLab();
	public InputStream loadWXOCoreLabFile();
	public String getWXOCoreLabFile();	
	
	public boolean hasWXOUABLabStarted();
	public InputStream loadWXOUABLabStartedFile();
	public String getWXOUABLabStartedFile();	
	
	public boolean hasWXOUABLabCompleted();
	public InputStream loadWXOUABLabCompletedFile();
	public String getWXOUABLabCompletedFile();	
	
	public boolean hasMeetingFiles();
	public List<String> getMeetingFileNames();
	/**
	 * Takes one of any number of meeting files by name, such as a name returned by
	 * getMeetingFileNames, instead of a fixed constant.
	 */
	public InputStream getMeetingFile(String fileName);
}
