/*
 * Runs a fixed sequence of steps against a document repository through ECMGraphQLHelper: an
 * optional connection test, a search of the Stats folder, optional creation and securing of that
 * folder, and upload of up to four secured documents into it. Callers pass action labels, which
 * ACTION turns into enum values and Activity bundles with the configs and local file paths. The
 * private uploadDocuments reads that Activity and runs the steps in order. The folder search
 * result is shared by the folder step and every document upload. main builds a fixed Activity with
 * getStaticActivity and runs it with a header line and no logger.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.graphql.DocumentMutationResult;
import com.ibm.dba.swat.cp4ba.tools.graphql.ECMGraphQLHelper;
import com.ibm.dba.swat.cp4ba.tools.graphql.FolderMutationResult;
import com.ibm.dba.swat.cp4ba.tools.graphql.NamedDocSearchResult;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CPEUploadUtil {

	
	/**
	 * Actions a caller can request; each constant keeps the text label that parse matches and that
	 * getStaticActivity uses to build its action list.
	 */
	public static enum ACTION {
		TESTCONNECTION("TestConnection"),
		CREATEFOLDER("CreateFolder"),
		CREATECREDENTIALSDOC("CreateCredentialsDoc"),
		CREATEREGISTRATIONSDOC("CreateRegistrationsDoc"),
		CREATEUSERMAPPINGDOC("CreateUserMappingDoc"),
		CREATEBRINGUPLABDOC("CreateBringupLabDoc");
		
		private final String label;
		private ACTION(String label) {
			this.label = label;
		}
		/**
		 * Checks the labels in declaration order. TestConnection and CreateFolder match in any
		 * case, so "createfolder" works. The four document labels match only with exact case, so
		 * "createcredentialsdoc" ends in the IllegalArgumentException. A null value matches
		 * nothing and also throws.
		 */
		public static ACTION parse(String value) {
			if(TESTCONNECTION.label.equalsIgnoreCase(value)) {
				return TESTCONNECTION;
			}else if(CREATEFOLDER.label.equalsIgnoreCase(value)) {
				return CREATEFOLDER;
			}else if(CREATECREDENTIALSDOC.label.equals(value)) {
				return CREATECREDENTIALSDOC;
			}else if(CREATEREGISTRATIONSDOC.label.equals(value)) {
				return CREATEREGISTRATIONSDOC;
			}else if(CREATEUSERMAPPINGDOC.label.equals(value)) {
				return CREATEUSERMAPPINGDOC;
			}else if(CREATEBRINGUPLABDOC.label.equals(value)) {
				return CREATEBRINGUPLABDOC;
			}
			throw new IllegalArgumentException(value+" is not a known action");
		}
		/**
		 * Converts labels in list order and keeps duplicates. The first unknown label throws, so a
		 * bad list fails before any remote call is made.
		 */
		public static List<ACTION> getActions(List<String> actions){
			List<ACTION> actionsEnum = new ArrayList<>();
			for(String action : actions) {
				actionsEnum.add(parse(action));
			}
			return actionsEnum;
		}
	}
	

	/**
	 * Passed as the class key to every debug.log call and to isFineLoggable.
	 */
	public static final String CLASSNAME = CPEUploadUtil.class.getName();
	/**
	 * Used both as the folder the named-document search looks in and, with a leading slash, as the
	 * target path "/Stats" for every upload.
	 */
	private static final String FOLDERNAME = "Stats";

	/**
	 * One run's input: connection settings, the local config used to resolve credential values,
	 * four source file paths, the parsed actions and the replace flag. The has* checks read only
	 * the actions list, so a file path matters only when its action is present.
	 */
	private static class Activity{
		public RetrievalConfig retrievalConfig;
		public ILocalConfig localConfig;
		public String credentialsFile; 
		public String ocpUserRecordsFile; 
		public String registrationsFile;
		public String bringupLabFile;
		private List<ACTION> actions;
		public boolean replaceExistingDocuments;
		
		/**
		 * Parses the labels with ACTION.getActions, so an unknown label throws here, before an
		 * Activity exists.
		 */
		private static Activity getWithStringList(RetrievalConfig retrievalConfig,ILocalConfig localConfig, String credentialsFile,String registrationsFile, String ocpUserRecordsFile, String bringupLabFile, List<String> actions, boolean replaceExistingDocuments) {
			return new Activity(retrievalConfig, localConfig, credentialsFile, registrationsFile, ocpUserRecordsFile, bringupLabFile, ACTION.getActions(actions), replaceExistingDocuments);
		}
		
		private static Activity getWithEnumList(RetrievalConfig retrievalConfig,ILocalConfig localConfig, String credentialsFile,String registrationsFile, String ocpUserRecordsFile, String bringupLabFile, List<ACTION> actions, boolean replaceExistingDocuments) {
			return new Activity(retrievalConfig, localConfig, credentialsFile, registrationsFile, ocpUserRecordsFile, bringupLabFile, actions, replaceExistingDocuments);
		}
		
		
		private Activity(RetrievalConfig retrievalConfig,ILocalConfig localConfig, String credentialsFile,String registrationsFile, String ocpUserRecordsFile, String bringupLabFile, List<ACTION> actions, boolean replaceExistingDocuments) {
			super();
			this.retrievalConfig = retrievalConfig;
			this.localConfig = localConfig;
			this.credentialsFile = credentialsFile;
			this.registrationsFile = registrationsFile;
			this.ocpUserRecordsFile = ocpUserRecordsFile;
			this.bringupLabFile = bringupLabFile;
			this.actions = actions;
			this.replaceExistingDocuments = replaceExistingDocuments;
		}
		
		/**
		 * True when any of the four upload actions is present. It decides whether the credentials
		 * file is read at all, even when only another document is requested.
		 */
		public boolean hasCreateDocument() {
			return hasCreateCredentialsDoc() || hasCreateRegistrationsDoc() || hasCreateUserMappingDoc() || hasCreateBringupLabDoc();
		}
		public boolean hasCreateFolder() {
			return actions.contains(ACTION.CREATEFOLDER);
		}
		public boolean hasCreateCredentialsDoc() {
			return actions.contains(ACTION.CREATECREDENTIALSDOC);
		}
		public boolean hasCreateRegistrationsDoc() {
			return actions.contains(ACTION.CREATEREGISTRATIONSDOC);
		}
		public boolean hasCreateUserMappingDoc() {
			return actions.contains(ACTION.CREATEUSERMAPPINGDOC);
		}
		public boolean hasCreateBringupLabDoc() {
			return actions.contains(ACTION.CREATEBRINGUPLABDOC);
		}
	}
	
	
	
	
	@SuppressWarnings("resource")
	private static boolean uploadDocuments(boolean printHeaderLine, ILog debug, Activity activity) {
		// Computed once, so FINE logging stays on or off for the whole run. A null logger turns it
		// off.
		boolean isFineLoggable = debug!=null && debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (debug!=null && isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "uploadDocuments", "> Entering");
		}
		try {
			
			
			if(printHeaderLine) {
				SysOut.println("Executing actions for GEO '"+activity.retrievalConfig.geo+"' with OCP URL '"+activity.retrievalConfig.ocpBaseUrl+"'\n");
			}
			
			
			if(activity.actions.contains(ACTION.TESTCONNECTION)) {
				long startTest = System.currentTimeMillis();
				if (debug!=null && isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "uploadDocuments", "> Test connection");
				}
				SysOut.println("------------------------ Test Connection ------------------------");
				
				// Only prints the result. A failed test does not stop the search or the uploads
				// that follow.
				SysOut.println("Connection successful: "+ECMGraphQLHelper.testConnection(debug, activity.retrievalConfig, ECMGraphQLHelper.BAWDOCS_REPOID, true));
				
				if (debug!=null && isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "uploadDocuments", System.currentTimeMillis()-startTest, "< Test connection");
				}
			}
			
			// Runs on every call, even when no folder or document action is requested. Its result
			// is handed to the folder and document helpers, so it reflects the repository before
			// anything is created in this run.
			NamedDocSearchResult namedDocsSearch = ECMGraphQLHelper.searchNamedDocuments(debug, activity.retrievalConfig, ECMGraphQLHelper.BAWDOCS_REPOID,FOLDERNAME, ECMGraphQLHelper.STATS_WEBEXFILENAMECONTAINS, ECMGraphQLHelper.STATS_WEBEXFILEEXTENSION);
			
			
			if(activity.hasCreateFolder()) {
				long startFolder = System.currentTimeMillis();
				if (debug!=null && isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "uploadDocuments", "> Create Stats folder");
				}
				SysOut.println("------------------------ Create Stats Folder ------------------------");
				
				// Creates the Stats folder or, if it already exists, only updates its security.
				// isNewlyCreated below tells the two outcomes apart.
				FolderMutationResult resp = ECMGraphQLHelper.createSecuredStatsFolder(debug, activity.retrievalConfig,  namedDocsSearch, ECMGraphQLHelper.BAWDOCS_REPOID);
				if(resp.hasError()) {
					SysOut.println("Failed to create/update security for Folder 'Stats'\n"+resp.getFullResponse().toString(1));
					return false;
				}else {
					if(resp.isNewlyCreated()) {
						SysOut.println("Successfully created Folder 'Stats' and updated security "+resp.getFolderId());
					}else {
						SysOut.println("WARNING - Folder 'Stats' existed already, only updated security (FolderId: "+resp.getFolderId()+")");
					}
				}
				if(debug!=null && isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "uploadDocuments", System.currentTimeMillis()-startFolder,"< Create Stats folder");
				}
			}
			

			
			if(activity.hasCreateDocument()) {
				
				boolean atLeastOneFailed = false;
				SysOut.println("\n------------------------ Upload and Secure Files ------------------------");
				try {
					// The credentials file is loaded whenever any document is requested, because
					// the admin group below is read from it. A missing or unreadable file throws
					// and ends the document block with false.
					Properties props = new Properties();
					try (InputStream is = FileUtil.readFileIntoInputStream(activity.credentialsFile)) {
						props.load(is);
					}
					StringBuilder modifiedPropertiesFile = new StringBuilder();
					// Rebuilds the file as key=value lines after resolving each value. Order
					// follows the Properties key iteration rather than the source file, and
					// comments and blank lines are dropped. Writing the resolved value back with
					// put replaces an existing key, so the key set being iterated keeps its size.
					for(Iterator<Object> iter = props.keySet().iterator(); iter.hasNext(); ) {
						String key = (String)iter.next();
						String value = props.getProperty(key);
						// Each value goes through Util.resolve with the Activity's local config
						// and the same fixed extra arguments. The result is what both the uploaded
						// credentials text and the admin group use.
						value = Util.resolve(activity.localConfig, null, null, false, value);
						props.put(key, value);
						modifiedPropertiesFile.append(key).append("=").append(value).append("\n");
					}
					
					// Stored on the shared RetrievalConfig before any upload, so every later call
					// that receives retrievalConfig sees it. If the key is absent,
					// Properties.getProperty gives null.
					activity.retrievalConfig.cp4baAdminGroupFullyQualified = props.getProperty("cp4baAdminGroup");
					
					
					//--------------------------
					//Credentials file
					//--------------------------	
					if(activity.hasCreateCredentialsDoc()) {
						long startDoc = System.currentTimeMillis();
						if (debug!=null && isFineLoggable) {
							debug.log(LogLevel.FINE, CLASSNAME, "uploadDocuments", "> Upload Credentials file");
						}
						// Uploads the resolved text, not the original file bytes. getBytes with no
						// argument uses the platform default charset.
						byte[] input = modifiedPropertiesFile.toString().getBytes();
    					// Every upload passes the same search result, repository id and "/Stats"
    					// path. Only the name, file name, content type and bytes differ.
    					// replaceExistingDocuments is passed through unchanged to the helper.
    					DocumentMutationResult docResp = ECMGraphQLHelper.createSecuredDocumentWithAttachments(debug, activity.retrievalConfig, namedDocsSearch, ECMGraphQLHelper.BAWDOCS_REPOID, null, ECMGraphQLHelper.CREDENTIALS_NAME, null, ECMGraphQLHelper.CREDENTIALS_FILENAME, ECMGraphQLHelper.CONTENTTYPE_TXT, input, "/"+FOLDERNAME, activity.replaceExistingDocuments);
    					if(docResp.hasError()) {
	    					SysOut.println("Failed to create document '"+ECMGraphQLHelper.CREDENTIALS_NAME+"'. Message: '"+docResp.getMessage()+"'");
	    					// A failure is recorded and the remaining uploads still run, so one
	    					// bad document does not block the others.
	    					atLeastOneFailed = true;
	    				}else {
	    					// Both messages can print for one document: a deletion followed by a
	    					// fresh creation.
	    					if(docResp.hasDeletedPreviousDocument()) {
	    						SysOut.println("Deleted document '"+ECMGraphQLHelper.CREDENTIALS_NAME+"' before creating new document with same name");
	    					}
	    					if(docResp.hasBeenCreated()) {
	    	    				SysOut.println("Successfully created document '"+ECMGraphQLHelper.CREDENTIALS_NAME+"' and set security - Source: '"+activity.credentialsFile+"'");
	    	    			}else {
	    	    				SysOut.println("WARNING - Document '"+ECMGraphQLHelper.CREDENTIALS_NAME+"' already existed, only updated security");
	    	    			}
	    				}
	    				if (debug!=null && isFineLoggable) {
							debug.log(LogLevel.FINE, CLASSNAME, "uploadDocuments", System.currentTimeMillis()-startDoc, "< Upload Credentials file");
						}
					}
					
					
					//--------------------------
					//Registrations file
					//--------------------------	
					if(activity.hasCreateRegistrationsDoc()) {
						long startDoc = System.currentTimeMillis();
						if (debug!=null && isFineLoggable) {
							debug.log(LogLevel.FINE, CLASSNAME, "uploadDocuments", "> Upload Registrations file");
						}
						// The file is read whole into memory. A read failure throws into the outer
						// catch and skips the remaining uploads.
						byte[] input = FileUtil.readFileIntoByteArray(activity.registrationsFile);
    					// Uploaded with the spreadsheet content type constant. The same call shape
    					// repeats for the user records and bring-up lab files below.
    					DocumentMutationResult docResp = ECMGraphQLHelper.createSecuredDocumentWithAttachments(debug, activity.retrievalConfig, namedDocsSearch, ECMGraphQLHelper.BAWDOCS_REPOID, null, ECMGraphQLHelper.REGISTRATIONS_NAME, null, ECMGraphQLHelper.REGISTRATIONS_FILENAME, ECMGraphQLHelper.CONTENTTYPE_XSLX, input, "/"+FOLDERNAME, activity.replaceExistingDocuments);
    					if(docResp.hasError()) {
	    					SysOut.println("Failed to create document '"+ECMGraphQLHelper.REGISTRATIONS_NAME+"'. Message: '"+docResp.getMessage()+"'");
	    					atLeastOneFailed = true;
	    				}else {
	    					if(docResp.hasDeletedPreviousDocument()) {
	    						SysOut.println("Deleted document '"+ECMGraphQLHelper.REGISTRATIONS_NAME+"' before creating new document with same name");
	    					}
	    					if(docResp.hasBeenCreated()) {
	    	    				SysOut.println("Successfully created document '"+ECMGraphQLHelper.REGISTRATIONS_NAME+"' and set security - Source: '"+activity.registrationsFile+"'");
	    	    			}else {
	    	    				SysOut.println("WARNING - Document '"+ECMGraphQLHelper.REGISTRATIONS_NAME+"' already existed, only updated security");
	    	    			}
	    				}
	    				if (debug!=null && isFineLoggable) {
							debug.log(LogLevel.FINE, CLASSNAME, "uploadDocuments", System.currentTimeMillis()-startDoc, "< Upload Registrations file");
						}
					}
					
					//--------------------------
					//OCPMapping file
					//--------------------------	
					if(activity.hasCreateUserMappingDoc()) {
						long startDoc = System.currentTimeMillis();
						if (debug!=null && isFineLoggable) {
							debug.log(LogLevel.FINE, CLASSNAME, "uploadDocuments", "> Upload OCPMapping file");
						}
						// Reads the file stored as ocpUserRecordsFile, which the public entry
						// point fills from its ocpUserRecordsFile argument.
						byte[] input = FileUtil.readFileIntoByteArray(activity.ocpUserRecordsFile);
    					DocumentMutationResult docResp = ECMGraphQLHelper.createSecuredDocumentWithAttachments(debug, activity.retrievalConfig, namedDocsSearch, ECMGraphQLHelper.BAWDOCS_REPOID, null, ECMGraphQLHelper.USERRECORDS_NAME, null, ECMGraphQLHelper.USERRECORDS_FILENAME, ECMGraphQLHelper.CONTENTTYPE_XSLX, input, "/"+FOLDERNAME, activity.replaceExistingDocuments);
    					if(docResp.hasError()) {
	    					SysOut.println("Failed to create document '"+ECMGraphQLHelper.USERRECORDS_NAME+"'. Message: '"+docResp.getMessage()+"'");
	    					atLeastOneFailed = true;
	    				}else {
	    					if(docResp.hasDeletedPreviousDocument()) {
	    						SysOut.println("Deleted document '"+ECMGraphQLHelper.USERRECORDS_NAME+"' before creating new document with same name");
	    					}
	    					if(docResp.hasBeenCreated()) {
	    	    				SysOut.println("Successfully created document '"+ECMGraphQLHelper.USERRECORDS_NAME+"' and set security - Source: '"+activity.ocpUserRecordsFile+"'");
	    	    			}else {
	    	    				SysOut.println("WARNING - Document '"+ECMGraphQLHelper.USERRECORDS_NAME+"' already existed, only updated security");
	    	    			}
	    				}
	    				if (debug!=null && isFineLoggable) {
							debug.log(LogLevel.FINE, CLASSNAME, "uploadDocuments", System.currentTimeMillis()-startDoc, "< Upload OCPMapping file");
						}
					}
					
					//--------------------------
					//BringupLab file
					//--------------------------	
					if(activity.hasCreateBringupLabDoc()) {
						long startDoc = System.currentTimeMillis();
						if (debug!=null && isFineLoggable) {
							debug.log(LogLevel.FINE, CLASSNAME, "uploadDocuments", "> Upload Bringup Lab file");
						}
						// Same flow as the two spreadsheet uploads above, with the bring-up lab
						// name and file-name constants.
						byte[] input = FileUtil.readFileIntoByteArray(activity.bringupLabFile);
    					DocumentMutationResult docResp = ECMGraphQLHelper.createSecuredDocumentWithAttachments(debug, activity.retrievalConfig, namedDocsSearch, ECMGraphQLHelper.BAWDOCS_REPOID, null, ECMGraphQLHelper.BRINGUPLAB_NAME, null, ECMGraphQLHelper.BRINGUPLAB_FILENAME, ECMGraphQLHelper.CONTENTTYPE_XSLX, input, "/"+FOLDERNAME, activity.replaceExistingDocuments);
    					if(docResp.hasError()) {
	    					SysOut.println("Failed to create document '"+ECMGraphQLHelper.BRINGUPLAB_NAME+"'. Message: '"+docResp.getMessage()+"'");
	    					atLeastOneFailed = true;
	    				}else {
	    					if(docResp.hasDeletedPreviousDocument()) {
	    						SysOut.println("Deleted document '"+ECMGraphQLHelper.BRINGUPLAB_NAME+"' before creating new document with same name");
	    					}
	    					if(docResp.hasBeenCreated()) {
	    	    				SysOut.println("Successfully created document '"+ECMGraphQLHelper.BRINGUPLAB_NAME+"' and set security - Source: '"+activity.bringupLabFile+"'");
	    	    			}else {
	    	    				SysOut.println("WARNING - Document '"+ECMGraphQLHelper.BRINGUPLAB_NAME+"' already existed, only updated security");
	    	    			}
	    				}
	    				if (debug!=null && isFineLoggable) {
							debug.log(LogLevel.FINE, CLASSNAME, "uploadDocuments", System.currentTimeMillis()-startDoc, "< Upload Bringup Lab file");
						}
					}
					
					
					
					// Checked only after all four optional uploads, so the output lists every
					// failure before false is returned.
					if(atLeastOneFailed) {
						return false;
					}
				}catch(Exception e) {
					// Also catches errors from loading the credentials file and resolving its
					// values, not only upload errors.
					SysOut.println("Error creating documents "+e+"\nStacktrace:\n"+Util.getStacktrace(e));
					return false;
				}
			}
			
			return true;
		}finally {
			// Runs on every exit, including the early false returns, so the total time since start
			// is always logged when FINE is on.
			if (debug!=null && isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "uploadDocuments", System.currentTimeMillis()-start, "< Exiting");
			}
		}
	}
	
	//actionsList: the actions to execute e.g. "CreateFolder", "CreateRegistrationsDoc",...
	//credentialsFile: Local file name of the security credentials.txt
	public static boolean uploadDocuments(ILog debug, RetrievalConfig rConfig, ILocalConfig localConfig, String credentialsFile, String registrationsFile, String ocpUserRecordsFile, String bringupLabFile, List<String> actionsList, boolean replaceExistingDocuments) {
		Activity activity = Activity.getWithStringList(rConfig, localConfig, credentialsFile, registrationsFile, ocpUserRecordsFile, bringupLabFile, actionsList, replaceExistingDocuments);
		return uploadDocuments(false, debug, activity);
	}
	
	
	
	
	/**
	 * Builds a fixed Activity for main. The geo string picks one base URL and one entry from each
	 * of the two path maps. For example, "EMEA" falls into the last branch and selects the EMEA
	 * base URL, credentials path and user records path.
	 */
	private static Activity getStaticActivity() {
		String geo = "EMEA"; //EMEA ,Americas, APAC
		String ocpBaseUrlAmericas = "ocp-americas.example";
		String ocpBaseUrlAPAC = "ocp-apac.example";
		String ocpBaseUrlEMEA = "ocp-emea.example";
		boolean disableSSLCheck = true;
		String protocol = "https://";
		String ocpBaseUrl = null;
		// Anything other than Americas or APAC, in any case, gets the EMEA URL. The map lookups
		// below use exact keys, so a geo that only differs in case would find no file path.
		if(geo.equalsIgnoreCase("Americas")) {
			ocpBaseUrl = ocpBaseUrlAmericas;
		}else if(geo.equalsIgnoreCase("APAC")) {
			ocpBaseUrl = ocpBaseUrlAPAC;
		}else {
			ocpBaseUrl = ocpBaseUrlEMEA;
		}
		String umsSSOUrl = "ums-sso-ibm-cp4ba";
		String graphQLUrl = "graphql-ibm-cp4ba";
		String umsClientId = "<UMS_CLIENT_ID>";
		String umsClientSecret = "<UMS_CLIENT_SECRET>";
		String cp4baAdminUserName = "cn=cp4badmin,dc=example,dc=com";
		String cp4baAdminPassword = "<PASSWORD>";
		String cp4baAdminGroup = "cn=cp4badmins,dc=example,dc=com";
		
		String customOptions = null;
		// GEO.parse gets the same geo string, so the config's geo and the chosen URL stay
		// consistent. The admin group given here is overwritten later from the credentials file
		// when documents are uploaded.
		RetrievalConfig retrievalConfig = RetrievalConfig.getConfigForLocalUsage(GEO.parse(geo), CP4BAVERSION.CP4BA21_0_2, CP4BAVERSION.CP4BA21_0_2.getLabel(), false, disableSSLCheck, customOptions, protocol, null, ocpBaseUrl, null, null, umsSSOUrl, null, graphQLUrl, null, null, null, null, null, umsClientId, umsClientSecret, cp4baAdminUserName, cp4baAdminPassword, cp4baAdminGroup, null, null, null, null, null, null, null, null, null, null);
		
		Map<String,String> credentials = new HashMap<>();
		credentials.put("EMEA", "D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\November\\EMEA\\Credentials.txt");
		credentials.put("APAC", "D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\November\\APAC\\Credentials.txt");
		credentials.put("Americas", "D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\November\\Americas\\Credentials.txt");
		
		Map<String,String> ocpMapping = new HashMap<>();
		ocpMapping.put("EMEA", "D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\November\\OCPUserRecords_EMEA v3.xlsx");
		ocpMapping.put("APAC", "D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\November\\OCPUserRecords_APAC v5.xlsx");
		ocpMapping.put("Americas", "D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\November\\OCPUserRecords_Americas v4.xlsx");
		
		String ocpUserRecordsFile = ocpMapping.get(geo);
		
		
		String credentialsFile = credentials.get(geo);
		String registrationsFile = "D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\November\\CP4BA Tech Jam Nov 16-18 - Registrations 182.xlsx";
		String bringupLabFile= "D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\November\\BringUpLab.xlsx";
		// Requests the folder and all four documents but no connection test. Labels are taken from
		// the enum, so they always parse.
		List<String> actionsList = Arrays.asList(new String[] {
							ACTION.CREATEFOLDER.label,
							ACTION.CREATECREDENTIALSDOC.label, 
							ACTION.CREATEREGISTRATIONSDOC.label, 
							ACTION.CREATEUSERMAPPINGDOC.label, 
							ACTION.CREATEBRINGUPLABDOC.label, 
						});
		boolean replaceExistingDocuments = false;
		// Passes a null local config, so credential values are resolved without one.
		return Activity.getWithStringList(retrievalConfig, null, credentialsFile, registrationsFile, ocpUserRecordsFile, bringupLabFile, actionsList, replaceExistingDocuments);
	}
	
	
	/**
	 * Runs the fixed Activity with a header line and no logger, so no FINE timing is logged. The
	 * boolean result is not checked, and only exceptions that escape uploadDocuments reach the
	 * catch.
	 */
	public static void main(String[] args) {
		
		try {
			Activity activity = getStaticActivity();
			uploadDocuments(true, null, activity);
		    
		    
		}catch(Exception e) {
			System.out.println("Error "+e);
			e.printStackTrace();
		}
		
	}
	
}
