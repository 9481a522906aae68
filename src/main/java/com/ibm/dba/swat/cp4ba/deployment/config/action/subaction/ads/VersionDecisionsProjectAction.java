/*
 * Creates a version tag on a decisions project from the project's latest commit. createFromJSON
 * builds the action from its JSON config, falling back to the parent action for the project
 * display name and the BAS retry count. In validation-only mode it reports through validateConfig;
 * otherwise, for enabled actions, it rejects a missing project name or version. run finds the
 * project through a BAS search, or reuses one from the internal context under "project". It then
 * reads the change history and skips if the tag already exists. Otherwise it validates and creates
 * the version, mapping each outcome to an AutomationActionStatus.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ads;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.ads.ADSManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.ads.ChangeHistory;
import com.ibm.dba.swat.cp4ba.deployment.util.ads.Version;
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

public class VersionDecisionsProjectAction extends AbstractActionSubActionBase implements ISubAction {	
	public static final String CLASSNAME = VersionDecisionsProjectAction.class.getName();
	/**
	 * Key returned by getIdentifier for this sub-action type.
	 */
	public static final String IDENTIFIER = "VERSIONPROJECT";
	
	
	private static final String VERSIONDESCRIPTION = "versionDescription";
	private static final String VERSION            = "version";

	private static final String PROJECTDISPLAYNAME    = "decisionsPrjDisplayName";
	
	/**
	 * Parameters listed WITHPARENT may be supplied by the parent action instead of this config;
	 * createFromJSON falls back to the parent for both of them.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(PROJECTDISPLAYNAME);
	private static final List<String> EXPECTEDCONFIGPARAMS           = Arrays.asList(VERSION);
	private static final Map<String,Optional> OPTIONALCONFIGPARAMS   = new HashMap<String, Optional>();
	private static final Map<String,Optional> OPTIONALCONFIGPARAMSWITHPARENT = new HashMap<String, Optional>();
	
	static {
		// The empty default here matches the "" that createFromJSON uses when versionDescription
		// is absent.
		OPTIONALCONFIGPARAMS.put(VERSIONDESCRIPTION, new Optional(true, ""));
		
		// The "5" default matches the fallback of 5 in createFromJSON when neither config nor
		// parent gives a value.
		OPTIONALCONFIGPARAMSWITHPARENT.put("maxBASQueryRetries"     , new Optional(true  , "5"));
	  }

	
	private String decisionsPrjDisplayName;
	private String versionDescription;
	private String versionTag;
	/**
	 * Passed to the BAS project search in run as its retry limit.
	 */
	private int maxBASQueryRetries;
		
	public VersionDecisionsProjectAction(CommonData commonData, String decisionsPrjDisplayName, String versionDescription, String versionTag, int maxBASQueryRetries) {
		super(commonData, false);
		this.decisionsPrjDisplayName  = decisionsPrjDisplayName;
		this.versionDescription       = versionDescription;
		this.versionTag               = versionTag;
		this.maxBASQueryRetries       = maxBASQueryRetries;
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
	public String getIdentifier() {
		return IDENTIFIER;
	}
	
	/**
	 * Reads each field from config, resolving string values through localConfig, and checks the
	 * required ones before building the action.
	 */
	public static VersionDecisionsProjectAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData  = getCommonData(debug, parent, localConfig, config);

		// Only a value taken from config is resolved; a parent value is used as returned and may
		// be null.
		String decisionsPrjDisplayName    = config.has(PROJECTDISPLAYNAME   ) ? resolve(debug, localConfig, config.getString(PROJECTDISPLAYNAME   ))   : /* Get from parent */parent.getValue(PROJECTDISPLAYNAME);
		
		// Validation-only mode reports problems through validateConfig and throws nothing here;
		// the action is still built from whatever values are present.
		if (localConfig.isOnlyValidation()) {
			//in only validation mode validate full config
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "VersionDecisionsProjectAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, OPTIONALCONFIGPARAMSWITHPARENT, OPTIONALCONFIGPARAMS);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			
			// A null from isEnabled counts as disabled, so a disabled action is built without
			// these checks and may hold a null project name or version.
			if ((isEnabled != null) && isEnabled.booleanValue()) {
				if (decisionsPrjDisplayName == null) {
					throw new IllegalArgumentException("Parameter '"+PROJECTDISPLAYNAME+"' is missing and no value available from parent action");
				}
				if (!(config.has(VERSION))) {
					throw new IllegalArgumentException("Parameter '"+VERSION+"' is missing");
				}
			}
		}
		
		String versionDescription       = config.has(VERSIONDESCRIPTION      ) ? resolve(debug, localConfig, config.getString(VERSIONDESCRIPTION      ))   : "";
		// A missing version resolves to null here. For enabled actions the check above reports
		// a missing version first, as IllegalArgumentException.
		String versionTag               = config.has(VERSION) ? resolve(debug, localConfig, config.getString(VERSION)) : null;
		
		// Config wins over the parent; if the config lacks the key and the parent returns null,
		// the next line sets 5.
		Integer maxBASQueryRetries        =                                                                               config.has("maxBASQueryRetries"       ) ? Integer.valueOf(config.getInt("maxBASQueryRetries"))           : /* Get from parent */        parent.getValueInt("maxBASQueryRetries");
		maxBASQueryRetries = ((maxBASQueryRetries != null) ? maxBASQueryRetries : 5);
		
		return new VersionDecisionsProjectAction(commonData, decisionsPrjDisplayName, versionDescription, versionTag, maxBASQueryRetries);
	}

	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONCommon();
		
		result.put(PROJECTDISPLAYNAME   , decisionsPrjDisplayName);		
		result.put(VERSIONDESCRIPTION   , versionDescription);		
		// With org.json, putting a null value removes the key, so a null versionTag or project
		// name leaves that key out of the result.
		result.put(VERSION              , versionTag);
		result.put("maxBASQueryRetries" , maxBASQueryRetries);
		
		return result;
	}
	
	@Override
	protected String getSubActionLabel(ILog debug, Class classOfSubAction, boolean isDisabled, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		// Appends the project and tag to the inherited label, for example "... - Project=Loans,
		// Version=v1".
		String superLabel = super.getSubActionLabel(debug, classOfSubAction, isDisabled, localConfig, globalContext, internalContext);
		
		return superLabel + " - "+"Project"+"="+decisionsPrjDisplayName + ", " +"Version"+"="+versionTag;
	}
		
	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		
		// A disabled sub-action returns here, before the start message and before any BAS or ADS
		// call.
		AutomationActionStatus subActionDisabled = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (subActionDisabled != null) return subActionDisabled;
		
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		
		String basRESTEndpointUrl = localConfig.getBASRESTEndpointUrl();
		String adsRESTEndpointUrl = localConfig.getADSDesignerRESTEndpointUrl();
		
		//find configured project, reusing one already stored in the internal context
		ADS_PRJ prj;
		
		// After a successful search the project is stored under "project". Later sub-actions
		// sharing this internal context and naming the same project then skip the BAS search.
		if (internalContext.containsKey("project") && decisionsPrjDisplayName.equals(((ADS_PRJ) internalContext.get("project")).displayName)) {
			// Reuse happens only when the stored project's displayName equals this action's
			// project name; otherwise a new search runs and its result replaces the stored one.
			prj = (ADS_PRJ) internalContext.get("project");
		} else {
			// A null result means no project with this display name was found within
			// maxBASQueryRetries attempts.
			prj = BASManagerFacade.searchForADSProject(debug, rConfig, basRESTEndpointUrl, decisionsPrjDisplayName, maxBASQueryRetries);
			
			if (prj == null) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to find decision project '"+decisionsPrjDisplayName+"'");
				// isSkipSubactionsOnFailure selects whether the failure also tells the caller to
				// skip the remaining sub-actions.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			internalContext.put("project", prj);
		}
		
		// The finally block prints the completion message for every outcome from here on,
		// including thrown exceptions.
		try {
			ChangeHistory changeHistory = ADSManagerUtil.getChangeHistory(debug, rConfig, adsRESTEndpointUrl, prj);
    		
    		if (changeHistory == null) {
    			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to create version '"+versionTag+"' for decision project '"+decisionsPrjDisplayName+"' - ChangeHistory cannot be determined");
    			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
    		}

    		// An existing tag gives SKIP, not FAILURE, so rerunning with the same version tag
    		// leaves the project unchanged.
    		if (changeHistory.doesTagExist(versionTag)) {
    			printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping creation of version '"+versionTag+"' for decision project '"+decisionsPrjDisplayName+"' - Version already exists");
    			return AutomationActionStatus.SKIP;
    		}
			
			ChangeHistory.Object commitObj = changeHistory.getLatestCommit(); //new version is based on the latest commit
    		
    		// A non-null result is the reason text for rejecting the data, and no version is
    		// created.
    		String validationResult = ADSManagerUtil.validateCreateVersionData(debug, rConfig, adsRESTEndpointUrl, prj, commitObj, versionDescription, versionTag);
    		
			if (validationResult != null) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to create version '"+versionTag+"' of decision project '"+decisionsPrjDisplayName+"' based on commit '"+commitObj.commitTimeObj+"' by '"+commitObj.author+"', Reason: '"+validationResult+"'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			Version version = ADSManagerUtil.createVersion(debug, rConfig, adsRESTEndpointUrl, prj, commitObj, versionDescription, versionTag);
			
			// Both a missing response and one whose success flag is false count as failure.
			if ((version == null) || (!version.success)) {
				// Logs the tag name from the response when there is one, otherwise the configured
				// tag.
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to create version '"+(version != null ? version.tagName : versionTag)+"' for decision project '"+decisionsPrjDisplayName+"' based on commit '"+commitObj.commitTimeObj+"' by '"+commitObj.author+"'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully created version '"+version.tagName+"' with commitId '"+version.commitId+"' for decision project '"+decisionsPrjDisplayName+"' based on commit '"+commitObj.commitTimeObj+"' by '"+commitObj.author+"'");
			return AutomationActionStatus.SUCCESS;
		} finally {
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
