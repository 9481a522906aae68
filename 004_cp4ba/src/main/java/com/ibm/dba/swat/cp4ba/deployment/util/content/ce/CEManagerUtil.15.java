package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;
import com.filenet.api.collection.CmAbstractSearchResultSet;
import com.filenet.api.core.CmAbstractPersistable;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEJavaBase;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;
import com.ibm.dba.swat.cp4ba.util.http.HttpUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class CEManagerUtil extends CPEJavaBase
{
	// Returns the object value of the first property of the first result that has any properties
	private static CmAbstractPersistable getGenAIConfigurationProps( CmAbstractSearchResultSet results, UpdateGenAIConfigResult result )
	{
		Iterator<CmAbstractPersistable> it = results.iterator();
		while(it.hasNext())
		{
			CmAbstractPersistable obj = it.next();
			Properties props = obj.getProperties();
			Iterator<Property>propsIter = props.iterator();
			while(propsIter.hasNext())
			{
				Property prop = propsIter.next();
				CmAbstractPersistable genAIConfig = (CmAbstractPersistable) prop.getObjectValue();
				return genAIConfig;
			}
		}
		return null;
	}

	public static void main(String[] args) throws IOException
	{

		String choiceListStringDisplayName = "ASampleChoiceListString";
		String choiceListStringDescription = "ASampleChoiceListStringDescription";
		String choiceListIntDisplayName = "ASampleChoiceListInt";
		String choiceListIntDescription = "ASampleChoiceListIntDescription";
		String choice1DisplayName = "USA";
		String choice2DisplayName = "CAN";
		String choice1ValueStr = "US";
		String choice2ValueStr = "CA";
		Integer choice1ValueInt = 1;
		Integer choice2ValueInt = 2;
		ChoiceListDefinition clStrDef = new ChoiceListDefinition(choiceListStringDisplayName,
				choiceListStringDescription, CHOICELISTDATATYPE.STRING);
		clStrDef.addChoice(choice1DisplayName, choice1ValueStr);
		clStrDef.addChoice(choice2DisplayName, choice2ValueStr);

		ChoiceListDefinition clIntDef = new ChoiceListDefinition(choiceListIntDisplayName, choiceListIntDescription,
				CHOICELISTDATATYPE.INTEGER);
		clIntDef.addChoice(choice1DisplayName, choice1ValueInt);
		clIntDef.addChoice(choice2DisplayName, choice2ValueInt);

		ILog log = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
		HttpUtil.trustAllCerts();

		// Populate the RetrievalConfig from a JSON string

		final String rConfigJSON = "{\r\n"
				+ " \"graphQLUrl\": \"https://cpd.ocp-cluster.example\",\r\n"
				+ " \"otherData\": {\r\n"
				+ "  \"cpeUrlPrefixStateless\": \"cpe-stless-ibm-cp4ba\",\r\n"
				+ "  \"cpeUrlPrefixStateful\": \"cpe-ibm-cp4ba\"\r\n"
				+ " },\r\n"
				+ " \"cp4baVersionWithFP\": \"25.0.0-IF000\",\r\n"
				+ " \"statefulBASReqs\": false,\r\n"
				+ " \"cp4baVersion\": \"25.0.0\",\r\n"
				+ " \"geo\": \"DEFAULT\",\r\n"
				+ " \"cpdUrl\": \"https://cp-console.ocp-cluster.example\",\r\n"
				+ " \"protocol\": \"https://\",\r\n"
				+ " \"readFromFile\": false,\r\n"
				+ " \"cp4baAdminUserName\": \"cn=cp4badmin,dc=example,dc=com\",\r\n"
				+ " \"ocpBaseUrl\": \"ocp-cluster.example\",\r\n"
				+ " \"disableSSLCheck\": true,\r\n"
				+ " \"basUrl\": \"hcpd.ocp-cluster.example/bas\",\r\n"
				+ " \"cp4baAdminPassword\": \"<ADMIN_PASSWORD>\",\r\n"
				+ " \"cp4baAdminGroup\": \"cn=cp4badmins,dc=example,dc=com\",\r\n"
				+ " \"cmisUrl\": \"https://cpd.ocp-cluster.example\",\r\n"
				+ " \"iamIdentityUrl\": \"https://cp-console.ocp-cluster.example\"\r\n"
		
		+"}";
		JSONObject rConfigJSONObj = new JSONObject(rConfigJSON);
		
		RetrievalConfig rConfig = RetrievalConfig.readConfigForLocalUsageFromJSON(log, rConfigJSONObj);

		String localUsername = null;
		String localPassword = null;

		String cpeUrlPrefix = rConfigJSONObj.getJSONObject("otherData").getString("cpeUrlPrefixStateless");

		String objectStoreName = "CONTENT";
		CPEConnection cpeConnection = null;
		try
		{
			try
			{
				cpeConnection = CEManagerUtil.connectToCPEObjectStore(log, rConfig, cpeUrlPrefix, localUsername, localPassword,
						objectStoreName);
			}
			catch( RuntimeException e)
			{
				System.out.println("Failure - Logging into object store '" + objectStoreName + "' failed - " + e);
				return;
			}
	
			// Update the GenAI configuration
	
			String genAIAccessCode = "<GENAI_ACCESS_CODE>"; 
			String genAIServiceURL = "https://genai-service.example/demo";
			UpdateGenAIConfigResult updateGenAIConfigResult = CEManagerUtil.updateGenAIConfig(log, cpeConnection, genAIAccessCode, genAIServiceURL);
			if( updateGenAIConfigResult.isFailure())
			{
				System.out.println("Failure to update GenAI Configuration " + updateGenAIConfigResult.getErrorMessage());
			}
			else if( updateGenAIConfigResult.isSkipped())
			{
				System.out.println("Skipped update of GenAI Configuration " + updateGenAIConfigResult.getMessages());
			}
			else
			{
				System.out.println("Successfully updated GenAI Configuration " + updateGenAIConfigResult.getMessages());
			}
	
			PersistentTextExtractResult enableResult = CEManagerUtil.enablePersistentTextExtract(log, cpeConnection, "TestExtractionClass");
			System.out.println(enableResult.isSucess() + " - " + enableResult.getErrorMessage());
	
			PERSISTENTTEXTEXTRACTSTATUS status = CEManagerUtil.isPersistentTextExtractEnabled(log, cpeConnection, "SOLUTION_Client_Document");
			System.out.println("isPersistentTextExtractsEnabled '" + status + "'");
			status = CEManagerUtil.isPersistentTextExtractEnabled(log, cpeConnection, "SOLUTION_Bank_Information");
			System.out.println("isPersistentTextExtractsEnabled '" + status + "'");
			status = CEManagerUtil.isPersistentTextExtractEnabled(log, cpeConnection, "Document");
			System.out.println("isPersistentTextExtractsEnabled '" + status + "'");
		}
		finally
		{
			if( cpeConnection != null)
			{
				CEManagerUtil.closeCPEConnection(log, cpeConnection);
			}
		}
	}
	
	public static enum PERSISTENTTEXTEXTRACTSTATUS { TRUE, FALSE, INHERITED };
	
	public static class CleanupStats
	{
		private static class UserStats
		{
			public int overall;
			public int cpeOverall;
			public int icnSettings;
			public int icnFavorites;
			public int entryTemplates;
			public int savedSearches;
			public int documents;
			public int folders;
			public int propertyTemplates;
			public int choiceLists;
			public int classes;
			public int sweepJobs;
			public int subscriptions;
			public int eventActions;
			public int auditEvents;
			public int unknown;

			
			public void incICNSettings()
			{
				this.overall++;
				this.icnSettings++;
			}
			public void incICNSettings( int count)
			{
				this.overall += count;
				this.icnSettings += count;
			}

			public void incICNFavorites()
			{
				this.overall++;
				this.icnFavorites++;
			}
			public void incICNFavorites( int count)
			{
				this.overall += count;
				this.icnFavorites += count;
			}

			public void incEntryTemplates()
			{
				this.overall++;
				this.cpeOverall++;
				this.entryTemplates++;
			}

			public void incSavedSearches()
			{
				this.overall++;
				this.cpeOverall++;
				this.savedSearches++;
			}

			public void incDocuments()
			{
				this.overall++;
				this.cpeOverall++;
				this.documents++;
			}

			public void incFolders()
			{
				this.overall++;
				this.cpeOverall++;
				this.folders++;
			}

			public void incPropertyTemplates()
			{
				this.overall++;
				this.cpeOverall++;
				this.propertyTemplates++;
			}
			
			public void incChoiceLists()
			{
				this.overall++;
				this.cpeOverall++;
				this.choiceLists++;
			}

			public void incClasses()
			{
				this.overall++;
				this.cpeOverall++;
				this.classes++;
			}

			public void incSweepJobs()
			{
				this.overall++;
				this.cpeOverall++;
				this.sweepJobs++;
			}

			public void incSubscriptions()
			{
				this.overall++;
				this.cpeOverall++;
				this.subscriptions++;
			}

			public void incEventActions()
			{
				this.overall++;
				this.cpeOverall++;
				this.eventActions++;
			}

			
			public void incAuditEvents()
			{
				this.overall++;
				this.cpeOverall++;
				this.auditEvents++;
			}

			public void incUnknown()
			{
				this.unknown++;
				// Not counted in the overall statistics
			}
			
			public String toString( List<CLEANUPRESOURCESTYPE> resourceTypes, boolean onlyCPE, String user)
			{
				StringBuilder sb = new StringBuilder();
				sb.append( user ).append(": ");
				
				if( onlyCPE)
				{
					sb.append( "Overall: #Deleted ").append(this.cpeOverall);
				}
				else
				{
					sb.append( "Overall: #Deleted ").append(this.overall);
				}
				sb.append( " / ");

				boolean isFirst = true;
				if( !onlyCPE && resourceTypes.contains(CLEANUPRESOURCESTYPE.FAVORITES))
				{
					sb.append( "#ICN Settings: ").append(this.icnSettings);
					sb.append(", ");
					sb.append( "#ICN Favorites: ").append(this.icnFavorites);
					isFirst = false;
				}
				if( resourceTypes.contains(CLEANUPRESOURCESTYPE.ENTRYTEMPLATES))
				{
					if( !isFirst ) sb.append(", ");
					sb.append( "#Entry templates: ").append(this.entryTemplates);
					isFirst = false;
				}
				if( resourceTypes.contains(CLEANUPRESOURCESTYPE.SAVEDSEARCHES))
				{
					if( !isFirst ) sb.append(", ");
					sb.append( "#Saved searches: ").append(this.savedSearches);
					isFirst = false;
				}
				if( resourceTypes.contains(CLEANUPRESOURCESTYPE.DOCUMENTS))
				{
					if( !isFirst ) sb.append(", ");
					sb.append( "#Documents: ").append(this.documents);
					isFirst = false;
				}
				if( resourceTypes.contains(CLEANUPRESOURCESTYPE.FOLDERS))
				{
					if( !isFirst ) sb.append(", ");
					sb.append( "#Folders: ").append(this.folders);
					isFirst = false;
				}
				if( resourceTypes.contains(CLEANUPRESOURCESTYPE.CLASSES))
				{
					if( !isFirst ) sb.append(", ");
					sb.append( "#Classes: ").append(this.classes);
					isFirst = false;
				}
				if( resourceTypes.contains(CLEANUPRESOURCESTYPE.PROPERTYTEMPLATES))
				{
					if( !isFirst ) sb.append(", ");
					sb.append( "#Property templates: ").append(this.propertyTemplates);
					isFirst = false;
				}
				if( resourceTypes.contains(CLEANUPRESOURCESTYPE.CHOICELISTS))
				{
					if( !isFirst ) sb.append(", ");
					sb.append( "#Choice lists: ").append(this.choiceLists);
					isFirst = false;
				}
				if( resourceTypes.contains(CLEANUPRESOURCESTYPE.SWEEPJOB))
				{
					if( !isFirst ) sb.append(", ");
					sb.append( "#Sweep jobs: ").append(this.sweepJobs);
					isFirst = false;
				}
				if( resourceTypes.contains(CLEANUPRESOURCESTYPE.SUBSCRIPTION))
				{
					if( !isFirst ) sb.append(", ");
					sb.append( "#Subscriptions: ").append(this.subscriptions);
					isFirst = false;
				}
				if( resourceTypes.contains(CLEANUPRESOURCESTYPE.EVENTACTION))
				{
					if( !isFirst ) sb.append(", ");
					sb.append( "#Event actions: ").append(this.eventActions);
					isFirst = false;
				}
				if( resourceTypes.contains(CLEANUPRESOURCESTYPE.AUDITEVENTS))
				{
					if( !isFirst ) sb.append(", ");
					sb.append( "#Audit events: ").append(this.auditEvents);
					isFirst = false;
				}
				if( this.unknown > 0)
				{
					if( !isFirst) sb.append(", ");
					sb.append( "#Unhandled/unkown: ").append(this.unknown);
					isFirst = false;
				}
				return sb.toString();
			}
		}
		public Map<String, UserStats> icnSettingsMap = new TreeMap<>();
		public int icnFavorites;
		public Map<String, UserStats> icnFavoritesMap = new TreeMap<>();
		public int entryTemplates;
		public Map<String, UserStats> entryTemplatesMap= new TreeMap<>();
		public int savedSearches;
		public Map<String, UserStats> savedSearchesMap= new TreeMap<>();
		public int documents;
		public Map<String, UserStats> documentsMap= new TreeMap<>();
		public int folders;
		public Map<String, UserStats> foldersMap= new TreeMap<>();
		public int propertyTemplates;
		public Map<String, UserStats> propertyTemplatesMap = new TreeMap<>();
		public int choiceLists;
		public Map<String, UserStats> choiceListsMap = new TreeMap<>();
		public int classes;
		public Map<String, UserStats> classesMap = new TreeMap<>();
		public int sweepJobs;
		public Map<String, UserStats> sweepJobsMap = new TreeMap<>();
		public int subscriptions;
		public Map<String, UserStats> subscriptionsMap = new TreeMap<>();
		public int eventActions;
		public Map<String, UserStats> eventActionsMap = new TreeMap<>();
		public int auditEvents;
		public Map<String, UserStats> auditEventsMap = new TreeMap<>();
		public int unknown;
		public Map<String, UserStats> unknownMap = new TreeMap<>();
		public Map<String, UserStats> userStats = new TreeMap<>();

		public int overall;
		public int cpeOverall;
		public int icnSettings;
		
		private UserStats getUserStats( String user)
		{
			UserStats userStats = this.userStats.get(user);
			if( userStats != null)
			{
				return userStats;
			}
			userStats = new UserStats();
			this.userStats.put(user, userStats);
			return userStats;
		}
		public void incICNSettings(String user)
		{
			this.overall++;
			this.icnSettings++;
			UserStats userStats = getUserStats(user);
			userStats.incICNSettings();
			this.icnSettingsMap.put(user, userStats);
		}
		public void incICNSettings(String user, int count)
		{
			this.overall += count;
			this.icnSettings += count;
			UserStats userStats = getUserStats(user);
			userStats.incICNSettings(count);
			this.icnSettingsMap.put(user, userStats);
		}
		public void incICNFavorites(String user)
		{
			this.overall++;
			this.icnFavorites++;
			UserStats userStats = getUserStats(user);
			userStats.incICNFavorites();
			this.icnFavoritesMap.put(user, userStats);
		}
		public void incICNFavorites(String user, int count)
		{
			this.overall += count;
			this.icnFavorites += count;
			UserStats userStats = getUserStats(user);
			userStats.incICNFavorites(count);
			this.icnFavoritesMap.put(user, userStats);
		}

		public void incEntryTemplates(String user)
		{
			this.overall++;
			this.cpeOverall++;
			this.entryTemplates++;
			UserStats userStats = getUserStats(user);
			userStats.incEntryTemplates();
			this.entryTemplatesMap.put(user, userStats);
		}
		
		public void incSavedSearches(String user)
		{
			this.overall++;
			this.cpeOverall++;
			this.savedSearches++;
			UserStats userStats = getUserStats(user);
			userStats.incSavedSearches();
			this.savedSearchesMap.put(user, userStats);
		}

		public void incDocuments(String user)
		{
			this.overall++;
			this.cpeOverall++;
			this.documents++;
			UserStats userStats = getUserStats(user);
			userStats.incDocuments();
			this.documentsMap.put(user, userStats);
		}

		public void incFolders(String user)
		{
			this.overall++;
			this.cpeOverall++;
			this.folders++;
			UserStats userStats = getUserStats(user);
			userStats.incFolders();
			this.foldersMap.put(user, userStats);
		}

		public void incPropertyTemplates(String user)
		{
			this.overall++;
			this.cpeOverall++;
			this.propertyTemplates++;
			UserStats userStats = getUserStats(user);
			userStats.incPropertyTemplates();
			this.propertyTemplatesMap.put(user, userStats);
		}
		
		public void incChoiceLists(String user)
		{
			this.overall++;
			this.cpeOverall++;
			this.choiceLists++;
			UserStats userStats = getUserStats(user);
			userStats.incChoiceLists();
			this.choiceListsMap.put(user, userStats);
		}

		public void incClasses(String user)
		{
			this.overall++;
			this.cpeOverall++;
			this.classes++;
			UserStats userStats = getUserStats(user);
			userStats.incClasses();
			this.classesMap.put(user, userStats);
		}

		public void incSweepJobs(String user)
		{
			this.overall++;
			this.cpeOverall++;
			this.sweepJobs++;
			UserStats userStats = getUserStats(user);
			userStats.incSweepJobs();
			this.sweepJobsMap.put(user, userStats);
		}

	}
}
