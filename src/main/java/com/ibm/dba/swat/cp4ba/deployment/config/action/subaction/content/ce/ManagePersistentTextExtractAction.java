/*
 * Makes sure Persistent Text Extract is switched on for a list of document classes in one Content
 * Platform Engine object store. createFromJSON reads the store name, the enable flag and the class
 * list from a JSON config, and toJSON writes the same keys back. run connects to the store and
 * requires the text extraction add-on. It then resolves the flag and walks the classes in list
 * order, enabling extraction where needed and stopping at the first failure. The connection is
 * closed in a finally block on every exit after a connection attempt.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.PersistentTextExtractResult;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagePersistentTextExtractAction extends AbstractActionSubActionBase implements ISubAction {

	public static final String CLASSNAME=ManagePersistentTextExtractAction.class.getName();
	
	public static final String IDENTIFIER="MANAGEPERSISTENTTEXTEXTRACT";

	private static final String OBJECTSTORENAME = "objectStoreName";
	private static final String ENABLEPTE = "enablePTE";
	private static final String DOCCLASSES = "docClasses";

	/**
	 * Only objectStoreName appears here because it can also be inherited from the parent action;
	 * the keys in the next list must come from this sub-action's own config.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT=Arrays.asList(
			// general params
			OBJECTSTORENAME);
	
	private static final List<String> EXPECTEDCONFIGPARAMS=Arrays.asList(
			// general params
			DOCCLASSES, ENABLEPTE);
	
	
	private String objectStoreName;
	private String enablePTE;
	private List<String> docClassesSymbolicNames;

			
	public String getIdentifier() {
		return IDENTIFIER;
	}
	

	public static ManagePersistentTextExtractAction createFromJSON(final ILog debug, final int indent, final ILocalConfig localConfig, final IAction parent, final AutomationScriptValidationStats stats, final JSONObject config) {
		
		final CommonData commonData=getCommonData(debug, parent, localConfig, config);
			
		// A local value is resolved through localConfig before use; otherwise the parent's value
		// is taken, which may still be null.
		final String objectStoreName=config.has(OBJECTSTORENAME) ? resolve(debug, localConfig, config.getString(OBJECTSTORENAME)) : parent.getValue(OBJECTSTORENAME);
		
		// In validation-only mode problems are recorded in stats instead of thrown, so the object
		// below is still built even when keys are missing.
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "ManagePersistentTextExtractAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS,null, null);
		} else {
			final Boolean isEnabled=isEnabled(debug, parent, localConfig, config);
			// A null result counts as disabled, so a disabled sub-action may omit every required
			// key without an exception.
			if (isEnabled !=null && isEnabled) {
				if (objectStoreName==null) throw new IllegalArgumentException("Parameter '"+OBJECTSTORENAME+"' is missing");
				if (!config.has(ENABLEPTE)) throw new IllegalArgumentException("Parameter '"+ENABLEPTE+"' is missing");
				if (!config.has(DOCCLASSES)) throw new IllegalArgumentException("Parameter '"+DOCCLASSES+"' is missing"); 
			}
		}
		
		// Both keys are read in every mode. An absent key gives a null flag or an empty class
		// list.
		final String enablePTE=config.has(ENABLEPTE) ? config.getString(ENABLEPTE) : null;
		
		final List<String> docClassesSymbolicNames=new ArrayList<String>();
		// The array order is the order in which run checks and enables the classes; a missing key
		// gives an empty list, and run then returns SKIP.
		final JSONArray docClasses=config.has(DOCCLASSES) ? config.getJSONArray(DOCCLASSES) : new JSONArray();
		final int size=docClasses.length();
		for(int i=0; i<size ; ++i) {
			docClassesSymbolicNames.add(docClasses.getString(i));
		}
		
		return new ManagePersistentTextExtractAction(commonData, objectStoreName, enablePTE, docClassesSymbolicNames);
		
		
	}
	
	
	public ManagePersistentTextExtractAction(final CommonData commonData, final String objectStoreName, final String enablePTE, final List<String> docClassesSymbolicNames) {
		super(commonData, false);
		this.objectStoreName=objectStoreName;
		this.enablePTE=enablePTE;
		this.docClassesSymbolicNames=docClassesSymbolicNames;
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
		
		result.put(OBJECTSTORENAME, this.objectStoreName);
		// The raw, unresolved flag text is stored so placeholders survive a round trip; with
		// org.json, putting a null value removes the key, so an absent flag stays absent.
		result.put(ENABLEPTE, enablePTE);
		
		// Objects from createFromJSON always carry a non-null list, but the public constructor
		// accepts null, in which case docClasses is left out.
		if (this.docClassesSymbolicNames!=null) {
			final JSONArray addOnDisplayNamesArr=new JSONArray();
			for(final String addOnDisplayName : this.docClassesSymbolicNames) {
				addOnDisplayNamesArr.put(addOnDisplayName);
			}
			result.put(DOCCLASSES, addOnDisplayNamesArr);
			return result;
		}
		
		return result;
	}


	@Override
	public AutomationActionStatus run(final ILog log, final int indent, final RetrievalConfig rConfig, final ILocalConfig localConfig, final Map<String, Object> globalContext, final Map<String, Object> internalContext) {

		final boolean isFineLoggable=log.isFineLoggable(CLASSNAME);
		final String indentStr=getIndent(indent);
		long start=System.currentTimeMillis();
				
		// A disabled sub-action returns here, before the try block, so no connection is opened and
		// no completion message is printed.
		final AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult!=null) return disabledCheckResult;
				
		printStartSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		
		final String cpeUrlPrefix = localConfig.getCPEUrlPrefix();

		CPEConnection cpeConnection=null;
		try {
			try {
				// The two null arguments are passed through unchanged to the connection helper;
				// any RuntimeException is turned into a failure status below.
				cpeConnection=CEManagerUtil.connectToCPEObjectStore(log, rConfig, cpeUrlPrefix, null, null, this.objectStoreName);
			} catch (RuntimeException e) {
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Logging into object store '"+this.objectStoreName+"' failed - "+e);
				// isSkipSubactionsOnFailure decides whether the caller should also skip the
				// remaining sub-actions; every failure exit in run uses the same choice.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			if (cpeConnection.isConnectedToObjectStore()) {
				// When the add-on is installed nothing else is done here and control falls through
				// to the flag and class loop.
				if (CEManagerUtil.hasTextExtrationAddOn(log, cpeConnection)) {
				}
				else {
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to handling Persistent Text Extract - Object store '"+this.objectStoreName+"' does not have '5.6.0 Persistent Text Extract Extensions' AddOn installed");
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
			}
			else {
				printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure handling Persistent Text Extract - Object store '"+this.objectStoreName+"' does not exist");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;

			}
			
			// The flag is resolved at run time against both contexts, so it may be a placeholder.
			// Boolean.valueOf gives true only for "true" in any letter case; "TRUE" gives true,
			// while "yes", "1" or null give false and are treated as a request to disable.
			final String localEnablePTEStr=resolve(log, localConfig, globalContext, internalContext, false, this.enablePTE);
			final boolean localEnablePTE=Boolean.valueOf(localEnablePTEStr);
			
			// Cleared only when a class is actually enabled. With the flag true and classes A
			// (FALSE) and B (TRUE), A is enabled and B skipped, giving SUCCESS; if both are TRUE,
			// the result is SKIP.
			boolean allSkipped=true;

			for(String docClassSymbolicName : this.docClassesSymbolicNames) {
				final CEManagerUtil.PERSISTENTTEXTEXTRACTSTATUS status=CEManagerUtil.isPersistentTextExtractEnabled(log, cpeConnection, docClassSymbolicName);
				// The six outcomes follow from status times flag. Wanting extraction on where it
				// is already on, directly or through a parent class, is a skip. Wanting it off
				// where it is on is a failure. A status that none of these branches matches is
				// passed over without a message.
				if (status==CEManagerUtil.PERSISTENTTEXTEXTRACTSTATUS.FALSE) {
					if (localEnablePTE) {
						final PersistentTextExtractResult enableResult = CEManagerUtil.enablePersistentTextExtract(log, cpeConnection, docClassSymbolicName);
						if (enableResult.isSucess()) {
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully enabled Persistent Text Extract for document class '"+docClassSymbolicName+"'");
							allSkipped=false;
							continue;
						}
						else {
							printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure enabling Persistent Text Extract for document class '"+docClassSymbolicName+"' - Error: "+enableResult.getErrorMessage());
							// The loop stops at the first failed class; classes enabled earlier in
							// this run stay enabled.
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
						}
					}
					else {
						// The flag is false and the class is already off, so there is nothing to
						// change.
						printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping disabling Persistent Text Extract for document class '"+docClassSymbolicName+"' - PTE is not enabled for this document class");
						continue;
					}
				}
				else if (status==CEManagerUtil.PERSISTENTTEXTEXTRACTSTATUS.TRUE) {
					if (localEnablePTE) {
						printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping enabling Persistent Text Extract for document class '"+docClassSymbolicName+"' - PTE is already enabled for this document class");
						continue;
					}
					else {
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Disabling Persistent Text Extract is currently not supported'");
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
				}
				else if (status==CEManagerUtil.PERSISTENTTEXTEXTRACTSTATUS.INHERITED) {
					if (localEnablePTE) {
						printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping enabling Persistent Text Extract for document class '"+docClassSymbolicName+"' - PTE is already enabled for a parent document class");
						continue;
					}
					else {
						// A subclass cannot be turned off while its parent class has extraction
						// on, so a request to disable is reported as a failure.
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure enabling Persistent Text Extract for document class '"+docClassSymbolicName+"' - Error: 'PTE is enabled for a parent document class'");
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
				}
			}
			
			if (allSkipped) return AutomationActionStatus.SKIP;
			return AutomationActionStatus.SUCCESS;
		}
		finally {
			// This runs on every return inside the try block, including failures. The close is
			// attempted only when a connection object was obtained, because a failed connect
			// leaves it null.
			if (cpeConnection!=null) CEManagerUtil.closeCPEConnection(log, cpeConnection);
			printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}


}
