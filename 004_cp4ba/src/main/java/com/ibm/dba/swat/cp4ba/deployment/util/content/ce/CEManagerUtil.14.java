package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;
import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.CmTextIndexingPreprocessorAction;
import com.filenet.api.admin.CmTextIndexingPreprocessorDefinition;
import com.filenet.api.admin.SubscribableClassDefinition;
import com.filenet.api.collection.CmAbstractSearchResultSet;
import com.filenet.api.collection.CmTextIndexingPreprocessorDefinitionList;
import com.filenet.api.constants.InstallationStatus;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.CmAbstractPersistable;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.events.Subscription;
import com.filenet.api.property.Properties;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.util.Id;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEJavaBase;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.Util;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers for Content Engine administration: subscriptions, add-ons, persistent text
 * extraction and Gen AI configuration. Each helper reports failures through its result object
 * rather than by throwing.
 */
public class CEManagerUtil extends CPEJavaBase {

	public static final String CLASSNAME = CEManagerUtil.class.getName();
	
	// Id of the persistent text extraction add-on
	private static final Id PERSISTENT_TEXT_EXTRACT_EXTENSIONS = new Id("{CE560ADD-0000-0000-0000-000000000022}");
	
	// Id of the Gen AI extensions add-on
	private static final Id GENAI_EXTENSIONS = new Id("{CE570ADD-0000-0000-0000-000000000023}");
	private static final Id TEXT_EXTRACTION_PREPROCESSOR_ACTION_ID = new Id("{B83DD197-BC50-C401-87B5-8C63B9A00000}");
	/**
	 * TRUE means the class defines the text extraction preprocessor itself, INHERITED means a
	 * superclass does, and FALSE means neither or the add-on is absent.
	 */
	public enum PERSISTENTTEXTEXTRACTSTATUS {TRUE, FALSE, INHERITED};
	
	/**
	 * This method is used to update a subscription object 
	 * 
	 * @param debug Logger
	 * @param cpeConnection Content Platform Connection
	 * @param subscriptionDefinition AbstractSubscriptionDefinition object to be modified
	 * @return SubscriptionUpdateResult object 
	 */
	public static SubscriptionUpdateResult updateSubscription(ILog debug, CPEConnection cpeConnection, AbstractSubscriptionDefinition subscriptionDefinition) {
		final String METHODNAME = "updateSubscription";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME); 
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");				
		}
		
		SubscriptionUpdateResult result = new SubscriptionUpdateResult();
		try {
			subscriptionDefinition.getSubscription().save(RefreshMode.REFRESH);
			// Reached only after a successful save, so a failed save leaves the definition flagged
			// as modified.
			subscriptionDefinition.setModified(false);			
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, METHODNAME, "Error updating subscription '" + subscriptionDefinition.getDisplayName() + "' - " + e + "\n" + Util.getStacktrace(e));		
			result.setError("Error updating subscription '" + subscriptionDefinition.getDisplayName() + "' - " + e + "\n" + Util.getStacktrace(e));
			return result;
		} finally {
			// Runs on every exit path, including the early return from the catch block, so the
			// exit and elapsed time are always logged at FINE.
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis()-start, "< Exiting");
			}
		}
		return result;
	}

	public static SubscriptionDeletionResult deleteSubscription(ILog debug, CPEConnection cpeConnection, Subscription subscription) {
		final String METHODNAME = "deleteSubscription";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME); 
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");				
		}
		SubscriptionDeletionResult result = new SubscriptionDeletionResult();
		try {
			subscription.delete();			
			// delete() only marks the subscription for deletion; the save commits it.
			subscription.save(RefreshMode.REFRESH);
			result.setSubscription(subscription);
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, METHODNAME, "Error deleting subscription '" + subscription.get_DisplayName() + "' (" + subscription.get_Name() + ") - " + e + "\n" + Util.getStacktrace(e));		
			result.setError("Error deleting subscription '" + subscription.get_DisplayName() + "' (" + subscription.get_Name() + ") - " + e + "\n" + Util.getStacktrace(e));
			return result;
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis()-start, "< Exiting");
			}
		}
		return result;
	}

	public static AddOns getAvailableAddOns(ILog debug, CPEConnection cpeConnection) {
		final String METHODNAME = "getAvailableAddOns";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME); 
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");				
		}
		try {
			// Lists the add-ons known to the domain, not those installed in the object store.
			AddOns addOns = new AddOns(cpeConnection.getDomain().get_AddOns());
			if (debug.isFinerLoggable(CLASSNAME)) {
				debug.log(LogLevel.FINER, CLASSNAME, METHODNAME, addOns.toString("Available addOns:"));
			}
			
			return addOns;
		} catch (Exception e) {
			// Failures are returned inside an AddOns object carrying the message instead of being
			// thrown.
			return new AddOns("Error getting available AddOns for domain '" + cpeConnection.getDomain().get_Name() + "' - " + e + "\n" + Util.getStacktrace(e));
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis()-start, "< Exiting");
			}
		}
	}
	
	public static AddOns getInstalledAddOns(ILog debug, CPEConnection cpeConnection) {
		final String METHODNAME = "getInstalledAddOns";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME); 
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");				
		}
		try {
			AddOns addOns = new AddOns(cpeConnection.getObjStore(true, true).get_AddOnInstallationRecords());
			if (debug.isFinestLoggable(CLASSNAME)) {
				debug.log(LogLevel.FINEST, CLASSNAME, METHODNAME, addOns.toString("Installed AddOns:"));
			}
			
			return addOns;
		} catch (Exception e) {
			// As with available add-ons, errors are handed back in the returned object, not
			// thrown.
			return new AddOns("Error getting installed AddOns for object store '" + cpeConnection.getObjectStoreName() + "' - " + e + "\n" + Util.getStacktrace(e));
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis()-start, "< Exiting");
			}
		}
	}
	
	public static AddOnInstallationResult installAddOns(ILog debug, CPEConnection cpeConnection, List<AddOn> addOns, int maxPolls, int sleepInSeconds) {
		final String METHODNAME = "installAddOn";
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME); 
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "> Entering");				
		}		
		AddOnInstallationResult result = new AddOnInstallationResult();
		try {
			ObjectStore os = cpeConnection.getObjStore();
			
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "About to add addOn(s) " + addOns);
			}		
			// All add-ons are queued on the object store and committed together by the single save
			// below.
			for (AddOn addOn : addOns) {
				os.installAddOn(addOn.addOn);
			}
			os.save(RefreshMode.REFRESH);
			
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Successfully saved object store with added addOn(s)");
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Starting to check for addOn(s) installation to have completed");
			}		
			// Polls the installation records after the save rather than assuming success; an
			// add-on with no record yet is retried until the last round.
			for (int i = 0; (i < maxPolls); i++) {
				// Assume that installation was successful
				boolean isNotFound = false;
				
				AddOns installedAddOns = getInstalledAddOns(debug, cpeConnection);
				Iterator iterator = addOns.iterator();
				while (iterator.hasNext()) {
					AddOn addOn = (AddOn) iterator.next();
					AddOn installedAddOn = installedAddOns.getAddOnById(addOn.id);
					if (installedAddOn != null) {
						// An INSTALLATION_FAILURE status is stored as an error message; any other
						// status is stored with the installation record itself.
						InstallationStatus installationStatus = installedAddOn.addOnInstallRecord.get_InstallationStatus(); 
						if (installationStatus == InstallationStatus.INSTALLATION_FAILURE) {
							result.addAddOnInstallationResult(addOn, "Installation of AddOn '" + addOn.displayName + "' (" + addOn.id + ") failed");
						} else {
							result.addAddOnInstallationResult(addOn, installedAddOn.addOnInstallRecord);
						}
					} else {
						if (i == maxPolls-1) {
							result.addAddOnInstallationResult(addOn, "Installation of AddOn '" + addOn.displayName + "' (" + addOn.id + ") failed - No AddOnInstallationRecord found");
							isNotFound = true;
						} else {
							if (isFineLoggable) {
								debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Installation of AddOn '" + addOn.displayName + "' (" + addOn.id + ") failed - No AddOnInstallationRecord found - Sleeping (Round " + (i+1) + ")");
							}
							// The sleep sits inside the per-add-on loop, so each add-on still
							// lacking a record in a round adds its own delay of sleepInSeconds.
							try {Thread.sleep(sleepInSeconds*1000);} catch (Exception ee) {}
						}
					}
				}
				
				if (!isNotFound)  {
					break;
				}
			}
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, "Successfully checked for addOn(s) installation to have completed");
			}
			
			return result;
		} catch (Exception e) {
			String addOnsAsString = getAddOnsAsString(addOns);
			debug.log(LogLevel.SEVERE, CLASSNAME, METHODNAME, "Error adding AddOns [" + addOnsAsString + "] - " + e + "\n" + Util.getStacktrace(e));		
			// The null add-on marks an error that applies to the whole batch rather than to one
			// add-on.
			result.addAddOnInstallationResult(null, "Error adding AddOns [" + addOnsAsString + "] - " + e + "\n" + Util.getStacktrace(e));
			return result;
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, METHODNAME, System.currentTimeMillis()-start, "< Exiting");
			}
		}
	}

	/**
	 * Produces for example "AddOn 'A' (id1), AddOn 'B' (id2)"; an empty list yields an empty
	 * string.
	 */
	private static String getAddOnsAsString(List<AddOn> addOns) {
		StringBuilder sb = new StringBuilder();
		int size = addOns.size();
		for (int i=0; i<size; i++) {
			AddOn addOn = addOns.get(i);
			sb.append("AddOn '").append(addOn.displayName).append("' (").append(addOn.id).append(")");			
			if (i < size-1) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}
	
	public static boolean hasTextExtrationAddOn(ILog log, CPEConnection cpeConnection) {
		return cpeConnection.getObjStore().isAddOnInstalled(PERSISTENT_TEXT_EXTRACT_EXTENSIONS);
	}
	
	private static PERSISTENTTEXTEXTRACTSTATUS isTextExtractPreprocessorPresent(ClassDefinition cd) {
		
		// A missing class definition is treated as having no preprocessor rather than raising an
		// error.
		if (cd == null) {
			return PERSISTENTTEXTEXTRACTSTATUS.FALSE;
		}
		
		// Assumes the definition is a SubscribableClassDefinition, since only that type exposes
		// the preprocessor list; any other ClassDefinition fails the cast.
		CmTextIndexingPreprocessorDefinitionList tpdl = ((SubscribableClassDefinition) cd).get_TextIndexingPreprocessorDefinitions();
		for (int i = 0; i < tpdl.size(); i++) {
			CmTextIndexingPreprocessorDefinition tpd = (CmTextIndexingPreprocessorDefinition) tpdl.get(i);
			Id tpaId = tpd.getProperties().getIdValue("TextIndexingPreprocessorAction");
			// Only the action Id is compared. A definition whose IsEnabled flag is false still
			// counts as present.
			if (tpaId.equals(TEXT_EXTRACTION_PREPROCESSOR_ACTION_ID)) {
				return PERSISTENTTEXTEXTRACTSTATUS.TRUE;
				}
		}

		return PERSISTENTTEXTEXTRACTSTATUS.FALSE;
	}
	
	public static PERSISTENTTEXTEXTRACTSTATUS isPersistentTextExtractEnabled(ILog log, CPEConnection cpeConnection, String symbolicName) {

		// 	 If addOn is not intalled this will be false no matter what
		if (!hasTextExtrationAddOn(log, cpeConnection)) {
			return PERSISTENTTEXTEXTRACTSTATUS.FALSE;
		}
		
		// 	get objectStore document class definition
		ClassDefinitionSearchResult classDef = getClassDefinition(log, cpeConnection, symbolicName);

		// 	check if the TextExctractPreprocessor is set for document class
		PERSISTENTTEXTEXTRACTSTATUS status = isTextExtractPreprocessorPresent(classDef.getClassDefinition());
		// When the class itself lacks the preprocessor, walk up the superclass chain. The result
		// is INHERITED as soon as any ancestor has it, or FALSE once the root is reached without a
		// match. For example, a subclass of Document whose only match is on Document yields
		// INHERITED.
		if(status != PERSISTENTTEXTEXTRACTSTATUS.TRUE) {
			ClassDefinition cd = classDef.getClassDefinition();
			do {
				if(cd.get_SuperclassDefinition() == null) {
					return status;
				}
				cd = cd.get_SuperclassDefinition();
			} while(isTextExtractPreprocessorPresent(cd) != PERSISTENTTEXTEXTRACTSTATUS.TRUE);
			status = PERSISTENTTEXTEXTRACTSTATUS.INHERITED;
		}

		return status;
	}
	
	public static PersistentTextExtractResult enablePersistentTextExtract(ILog log, CPEConnection cpeConnection, String symbolicName) {
		PersistentTextExtractResult result = new PersistentTextExtractResult();
	
		if (hasTextExtrationAddOn(log, cpeConnection)) {
			// Only FALSE triggers a change, so a class that already inherits the preprocessor from
			// a superclass is reported as already enabled and left untouched.
			if (isPersistentTextExtractEnabled(log, cpeConnection, symbolicName) == PERSISTENTTEXTEXTRACTSTATUS.FALSE) {
				
				try {
					// step 1:
					// get the TextIndexingPreprocessorAction object to be used
					CmTextIndexingPreprocessorAction tipa = Factory.CmTextIndexingPreprocessorAction.fetchInstance(cpeConnection.getObjStore(),new Id( "B83DD197-BC50-C401-87B5-8C63B9A00000"), null);
					
					// step 2:
					// create preprocessor definition object
					
					// step 2a: assign the assigned preprocessor define to a object variable.
					ClassDefinitionSearchResult classDef = getClassDefinition(log, cpeConnection, symbolicName);
					CmTextIndexingPreprocessorDefinitionList tpdl = ((SubscribableClassDefinition) classDef.getClassDefinition()).get_TextIndexingPreprocessorDefinitions();
					
					// step 2b: instantiate a TextIndexingPreprocessorDefinition instance
					CmTextIndexingPreprocessorDefinition newTIXPD = Factory.CmTextIndexingPreprocessorDefinition.createInstance();
					
					// step 2c: assign a description/display name
					newTIXPD.set_DisplayName("TIPD Persistent Text Extract");
					
					// step 2d: enable it
					newTIXPD.set_IsEnabled(true);
					
					// step 2e: assign the TextIndexingPreprocessorAction object from step 1
					newTIXPD.set_TextIndexingPreprocessorAction(tipa);
					
					// step 3: add the preprocessor definition instance from step 2 to your assigned preprocessor definition object
					tpdl.add(newTIXPD);
					
					// Adding to the list only changes it in memory; nothing reaches the object
					// store until the class definition is saved.
					classDef.getClassDefinition().save(RefreshMode.REFRESH);
					result.addMsg("Successfully enabled Persistent Text Extracts");
					result.setEnabled(true);
				} catch (Exception e) {
					result.setError("Failure enabling Persistent Text Extracts - Error: " + e, e);
					result.setEnabled(false);					
				}
			} else {
				result.addMsg("Persistent Text Extracts already enabled");
				result.setEnabled(true);
			}
		} else {
			 result.setError("Persistent Text Extracts not enabled for object store '" + cpeConnection.getObjectStoreName() + "'");			
			 result.setEnabled(true);
		}

		return result;
	}
	
	public static boolean hasPersistentGenAIAddOn(ILog log, CPEConnection cpeConnection) {
		return cpeConnection.getObjStore().isAddOnInstalled(GENAI_EXTENSIONS);
	}

	/*
	 * The method updates the Gen AI configuration properties and returns the result
	 */
	public static UpdateGenAIConfigResult updateGenAIConfig(ILog debug, CPEConnection cpeConnection, String genAIAccessCode, String genAIServiceURL) {
		UpdateGenAIConfigResult result = new UpdateGenAIConfigResult();
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME); 
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "updateGenAIConfig", "> Entering");				
		}
		
		try {
			String cpeSql = "SELECT [This] FROM [Gen AI Configuration]";
			SearchScope search = new SearchScope(cpeConnection.getObjStore());
			SearchSQL searchSQL = new SearchSQL(cpeSql);
			// Fetches with a page size of 50 and without continuation (Boolean.FALSE).
			CmAbstractSearchResultSet results = (CmAbstractSearchResultSet) search.fetchObjects(searchSQL, 50/*pageSize*/, null, Boolean.FALSE);

			CmAbstractPersistable gernAIConfigObj = getGenAIConfigurationProps(results, result);
			if (gernAIConfigObj == null) {
				result.setError("Error changing Gen AI Configuration - Gen AI Configuration not found '5.7.0 GenAI Extensions' AddOn not installed in object store");
				return result;
			}

			// Set prop values
			Properties gernAIConfigProps = gernAIConfigObj.getProperties();					
			String currentGenaiAccessCode = gernAIConfigProps.getStringValue("GenaiAccessCode");
			String currentGenaiServiceUrl = gernAIConfigProps.getStringValue("GenaiServiceUrl");
			// Both arguments must be non-null, since equals is called on them. The update is
			// skipped only when both values already match.
			if (genAIAccessCode.equals(currentGenaiAccessCode) && genAIServiceURL.equals(currentGenaiServiceUrl)) {
				result.addMsg("No need to modify Gen AI Configuration, as values are already set accordingly");
				result.setSkipped();
				return result;
			}
			        
			gernAIConfigProps.putValue("GenaiAccessCode", genAIAccessCode);
			gernAIConfigProps.putValue("GenaiServiceUrl", genAIServiceURL);
			try {
				gernAIConfigObj.save(RefreshMode.REFRESH);
				result.addMsg("Successully saved changes for Gen AI Configuration");
			} catch (Exception e) {
				result.setError("Error saving changes for Gen AI Configuration - Error: " + e, e);				
			}
			
			// Re-Read and verify
			results = (CmAbstractSearchResultSet) search.fetchObjects(searchSQL, 50/*pageSize*/, null, Boolean.FALSE);
			gernAIConfigObj = getGenAIConfigurationProps(results, result);
			gernAIConfigProps = gernAIConfigObj.getProperties();

			// Verify that GenaiIndexStatus is set to "Active"
			String genaiIndexStatus = gernAIConfigProps.getStringValue("GenaiIndexStatus");
			// A value other than "Active", including null, is recorded as an error.
			if ("Active".equals(genaiIndexStatus)) {
				result.addMsg("Gen AI Index Status correctly set to 'Active'");
			} else {
				result.setError("Gen AI Index Status field is '" + genaiIndexStatus+ "' instead of expected value 'Active'");
			}
		} catch (Exception e) {
			result.setError("Error changing Gen AI Configuration - Error: " + e, e);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "updateGenAIConfig", System.currentTimeMillis()-start, "< Exiting");
			}		
		}
		return result;
	}

}
