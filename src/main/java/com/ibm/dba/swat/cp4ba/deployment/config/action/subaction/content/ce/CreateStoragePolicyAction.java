/*
 * Creates a named storage policy in a content engine object store, bound to a chosen storage area,
 * as one sub-action of a larger automation script. createFromJSON reads the configuration and
 * takes the object store name and credentials from this action's JSON, or else from the parent
 * action. It then either validates the parameters or checks that the required ones are present,
 * and builds the instance; toJSON writes the same keys back. run connects to the object store and
 * skips if the policy already exists. Otherwise it looks up the storage area by name, optionally
 * ignoring case, and can fall back to the only storage area of a configured type before creating
 * the policy. Every exit after the disabled check passes through a finally block that closes the
 * connection and logs completion.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.filenet.api.admin.StorageArea;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.StorageAreas;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.StoragePolicies;
import com.ibm.dba.swat.cp4ba.deployment.util.content.StoragePolicyCreationResult;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CreateStoragePolicyAction extends AbstractActionSubActionBase implements ISubAction {
	    /**
	     * Storage area kinds accepted by the fallback option; each label is the text matched in
	     * the configuration and written back by toJSON.
	     */
	    public  static enum STROAGEAREA_TYPE {
		ASA("Advanced"),
		FILE("File"),
		DB("Database"),
		FIXED("Fixed");
		public final String label;
		private STROAGEAREA_TYPE(String label){
		    this.label=label;
		}
		/**
		 * Labels are compared case-insensitively in the order ASA, FILE, DB, FIXED, so "database"
		 * returns DB. Any other text, including null (equalsIgnoreCase is false for null), gives
		 * null when failSilent is true and an exception otherwise.
		 */
		public static STROAGEAREA_TYPE parse(String artifactType, boolean failSilent) {
		    if (ASA.label.equalsIgnoreCase(artifactType))
			return ASA;
		    if (FILE.label.equalsIgnoreCase(artifactType))
			return FILE;
		    if (DB.label.equalsIgnoreCase(artifactType))
			return DB;
		    if (FIXED.label.equalsIgnoreCase(artifactType))
			return FIXED;
		    else {
			if (failSilent)
			    return null;
			throw new IllegalArgumentException("Unknown Storage Area type '"+artifactType+"' (Allowed are '"+ASA.label+", "+FILE.label+", "+DB.label+", "+FIXED.label+"')");
		    }
		}
	    }
    
    public static final String CLASSNAME=CreateStoragePolicyAction.class.getName();

	public static final String IDENTIFIER="CREATESTORAGEPOLICY";

	public static final String OBJECTSTORENAME="objectStoreName";
	private static  final String USERNAME="username";
	private static  final String PASSWORD="password";
	public static final String STORAGEPOLICYNAME="storagePolicyName";
	public static final String STORAGEPOLICYDESCRIPTION="storagePolicyDescription";
	public static final String STORAGEAREANAME="storageAreaName";
	public static final String IGNORECASEFORSTORAGEAREANAME="ignoreCaseForStorageAreaName";
	public static final String FALLBACKTOAVAILABLESTORAGEAREA="fallbackToAvailableStorageArea";

	/**
	 * Parameters that may be supplied by the parent action instead of this config; they are passed
	 * to validateConfig separately from the ones this config must hold itself.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT=Arrays.asList(new String []{OBJECTSTORENAME});
	/**
	 * Must appear in this action's own config; when the action is enabled outside validation,
	 * createFromJSON throws if either is absent.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS=Arrays.asList(new String []{STORAGEPOLICYNAME, STORAGEAREANAME});
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS;
	static {
	    // Optional parameters with their defaults; within this class they are only handed to
	    // validateConfig in validation mode.
	    OPTIONALCONFIGPARAMS=new HashMap<String, Optional>();
	    OPTIONALCONFIGPARAMS.put(STORAGEPOLICYDESCRIPTION, new Optional(true, "-null-"));
	    OPTIONALCONFIGPARAMS.put(IGNORECASEFORSTORAGEAREANAME, new Optional(true, "false"));
	    OPTIONALCONFIGPARAMS.put(FALLBACKTOAVAILABLESTORAGEAREA, new Optional(true, "false"));
	}
    
	public static CreateStoragePolicyAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData=getCommonData(debug, parent, localConfig, config);
		// Each of these three values is taken from this config when present, after passing through
		// resolve, and otherwise from the parent. A child can therefore override the parent's
		// object store or credentials.
		String objectStoreName= config.has(OBJECTSTORENAME)?resolve(debug, localConfig, config.getString(OBJECTSTORENAME)):parent.getValue(OBJECTSTORENAME);
		String username=config.has(USERNAME)?resolve(debug, localConfig, config.getString(USERNAME)):parent.getValue(USERNAME);
		String password=config.has(PASSWORD)?resolve(debug, localConfig, config.getString(PASSWORD)):parent.getValue(PASSWORD);

		
		
		// In validation mode, problems are recorded in stats by validateConfig instead of thrown.
		// The logger is passed only when info logging is enabled for this class.
		if (localConfig.isOnlyValidation()) {
		    validateConfig(debug.isInfoLoggable(CLASSNAME)? debug:null, indent, false, CreateStoragePolicyAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
		    Boolean isEnabled=isEnabled(debug, parent, localConfig, config);
		    // isEnabled may return null, which counts as disabled, like false. A disabled action
		    // skips the required-parameter checks and can be built with missing values.
		    if (isEnabled!=null && isEnabled) {		
			if (objectStoreName==null)
			    throw new IllegalArgumentException("Parameter '"+OBJECTSTORENAME+"' is missing");
			if (!config.has(STORAGEPOLICYNAME))
			    throw new IllegalArgumentException("Parameter '"+STORAGEPOLICYNAME+"' is missing");
			if (!config.has(STORAGEAREANAME))
			    throw new IllegalArgumentException("Parameter '"+STORAGEAREANAME+"' is missing");
		    }
		}
		
		// These values are read in both modes; any key that is absent leaves its field null.
		String storagePolicyName=config.has(STORAGEPOLICYNAME)?resolve(debug, localConfig, config.getString(STORAGEPOLICYNAME)) : null;
		String storagePolicyDescription= config.has(STORAGEPOLICYDESCRIPTION)?resolve(debug, localConfig, config.getString(STORAGEPOLICYDESCRIPTION)) : null;
		String storageAreaName=config.has(STORAGEAREANAME)?resolve(debug, localConfig, config.getString(STORAGEAREANAME)) : null;

		// Unlike the string parameters, this flag is read directly with getBoolean and does not go
		// through resolve.
		Boolean storageAreaNameIgnoreCase=config.has(IGNORECASEFORSTORAGEAREANAME) ? config.getBoolean(IGNORECASEFORSTORAGEAREANAME) : null;
		String fallbackToAvailableStorageAreaStr=config.has(FALLBACKTOAVAILABLESTORAGEAREA) ? config.getString(FALLBACKTOAVAILABLESTORAGEAREA) : null;
		// Parsed with failSilent false, so an unknown type such as "tape" throws here even in
		// validation mode; "fixed" gives FIXED.
		STROAGEAREA_TYPE fallbackToAvailableStorageArea=fallbackToAvailableStorageAreaStr!=null ? STROAGEAREA_TYPE.parse(fallbackToAvailableStorageAreaStr, false) : null;
		
		return new CreateStoragePolicyAction(commonData, objectStoreName, username, password, storagePolicyName, storagePolicyDescription, storageAreaName, storageAreaNameIgnoreCase, fallbackToAvailableStorageArea);
	}
	
	private String objectStoreName;
	private String username;
	private String password;
	private String storagePolicyName;
	private String storagePolicyDescription;
	private String storageAreaName;
	private Boolean storageAreaNameIgnoreCase;
	private STROAGEAREA_TYPE fallbackToAvailableStorageArea;
	
	public CreateStoragePolicyAction(CommonData commonData, String objectStoreName , String username, String password, String storagePolicyName,
			String storagePolicyDescription, String storageAreaName, Boolean storageAreaNameIgnoreCase, STROAGEAREA_TYPE fallbackToAvailableStorageArea) {
		super(commonData, false);
		this.objectStoreName=objectStoreName;
		this.username=username;
		this.password=password;
		this.storagePolicyName=storagePolicyName;
		this.storagePolicyDescription=storagePolicyDescription;
		this.storageAreaName=storageAreaName;
		this.storageAreaNameIgnoreCase=storageAreaNameIgnoreCase;
		this.fallbackToAvailableStorageArea=fallbackToAvailableStorageArea;
	}
	
    /* (non-Javadoc)
     * @see com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction#getIdentifier()
     */
    @Override
    public String getIdentifier() {
	return IDENTIFIER;
    }
	
    /* (non-Javadoc)
     * @see com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction#isDownloadResourceSubAction()
     */
    @Override
    public boolean isDownloadResourceSubAction() {
	return false;
    }
	
    /* (non-Javadoc)
     * @see com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction#isTestConnectionSubAction()
     */
    @Override
    public boolean isTestConnectionSubAction() {
	return false;
    }
	
    @Override
	public JSONObject toJSON() {
		// Username and password are written only when set. Other null values passed to org.json
		// put remove the key instead of storing null. The fallback type is written as its label so
		// parse can read it back.
		JSONObject result=toJSONCommon();
		result.put(OBJECTSTORENAME, objectStoreName);
		if (username!=null)
			result.put(USERNAME, username);
		if (password!=null)
			result.put(PASSWORD,  password);
		result.put(STORAGEPOLICYNAME, storagePolicyName);
		result.put(STORAGEPOLICYDESCRIPTION, storagePolicyDescription);
		result.put(STORAGEAREANAME, storageAreaName);
		if (storageAreaNameIgnoreCase!=null)
		    result.put(IGNORECASEFORSTORAGEAREANAME, storageAreaNameIgnoreCase);
		if (fallbackToAvailableStorageArea!=null)
		    result.put(FALLBACKTOAVAILABLESTORAGEAREA, fallbackToAvailableStorageArea.label);
		
		return result;
	}
    
    
    @Override
    protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object>internalContext) {
	String superLabel=super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
	// Appends the policy name so log lines identify which policy this sub-action handles.
	return superLabel+" - StoragePolicy="+storagePolicyName;
    }
	
    @Override
    public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object>globalContext, Map<String, Object>internalContext) {
	boolean isFineLoggable=debug.isFineLoggable(CLASSNAME);
	String indentStr= getIndent(indent);
	long start=System.currentTimeMillis();
		
	String cpeUrlPrefix=localConfig.getCPEUrlPrefix();
	// A non-null status means the sub-action is disabled and is returned at once; this happens
	// before the try, so the completion message in the finally block is not printed for it.
	AutomationActionStatus disabledCheckResult=handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
	if (disabledCheckResult!=null)
	    return disabledCheckResult;
		
	printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

	CPEConnection cpeConnection=null;
		
	// The outer try exists for its finally block, so every return below closes the connection once
	// it is open and logs completion.
	try {
	    try {
		cpeConnection=CEManagerUtil.connectToCPEObjectStore(debug, rConfig, cpeUrlPrefix, username, password, objectStoreName);
	    } catch (RuntimeException e) {
		printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Logging into object store '"+objectStoreName+"' failed - "+e);
		// Every failure exit uses the same choice: the inherited isSkipSubactionsOnFailure decides
		// whether the sibling sub-actions that follow are skipped as well.
		return isSkipSubactionsOnFailure? AutomationActionStatus.FAILUREANDSKIPREMAINING: AutomationActionStatus.FAILURE;
	    }

	    // The login can succeed while the named object store is not opened; that case is reported
	    // as a missing object store.
	    if (!cpeConnection.isConnectedToObjectStore()) {
		printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure creating storage policy - Object store '"+objectStoreName+"' does not exist");
		return isSkipSubactionsOnFailure? AutomationActionStatus.FAILUREANDSKIPREMAINING: AutomationActionStatus.FAILURE;
	    }
	 
	    StoragePolicies storagePolicies = CEManagerUtil.getStoragePolicies(debug, cpeConnection);
	    if (!storagePolicies.isSucess()) {
		printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to check existing storage policies - Error: '"+storagePolicies.getErrorMessage()+"'");
		return isSkipSubactionsOnFailure? AutomationActionStatus.FAILUREANDSKIPREMAINING: AutomationActionStatus.FAILURE;
	    }
	    // An existing policy with this name yields SKIP rather than SUCCESS or FAILURE, so running
	    // the script again leaves the existing policy untouched.
	    if (storagePolicies.hasStoragePolicy(storagePolicyName)) {
		printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping creation of storage policy '"+storagePolicyName+"' - Storage policy already exists");
		return AutomationActionStatus.SKIP;
	    }
	    StorageAreas storageAreas = CEManagerUtil.getStorageAreas(debug, cpeConnection);
	    if (!storageAreas.isSucess()) {
		printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to check existing storage areas - Error: '"+storageAreas.getErrorMessage()+"'");
		return isSkipSubactionsOnFailure? AutomationActionStatus.FAILUREANDSKIPREMAINING: AutomationActionStatus.FAILURE;
	    }

	    // A null ignore-case flag is treated as false, matching the "false" default declared for
	    // validation.
	    StorageArea storageArea = storageAreas.getStorageArea(storageAreaName, storageAreaNameIgnoreCase!=null ? storageAreaNameIgnoreCase : false);
	    
	    // The fallback is tried only when the named storage area is not found and a fallback type
	    // is configured; otherwise the missing area is a failure.
	    if (storageArea==null) {
		if (fallbackToAvailableStorageArea==null) {
		    printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to find storage area '"+storageAreaName+"'");
		    return isSkipSubactionsOnFailure? AutomationActionStatus.FAILUREANDSKIPREMAINING: AutomationActionStatus.FAILURE;
		}

		List<StorageArea> storageAreasList=null;
		// Picks the list of storage areas for the configured fallback type.
		if (fallbackToAvailableStorageArea==STROAGEAREA_TYPE.ASA)
		    storageAreasList = storageAreas.getAdvancedStorageArea();
		else if (fallbackToAvailableStorageArea==STROAGEAREA_TYPE.DB)
		    storageAreasList = storageAreas.getDatabaseStorageArea();
		else if (fallbackToAvailableStorageArea==STROAGEAREA_TYPE.FILE)
		    storageAreasList = storageAreas.getFileStorageArea();
		else  if (fallbackToAvailableStorageArea==STROAGEAREA_TYPE.FIXED)
		    storageAreasList = storageAreas.getFixedStorageArea();
		// A null list for the chosen type is reported as no storage area of that type being found.
		if (storageAreasList==null) {
		    printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to find any "+fallbackToAvailableStorageArea.label+" storage area (storage area '"+storageAreaName+"' was not found)");
		    return isSkipSubactionsOnFailure? AutomationActionStatus.FAILUREANDSKIPREMAINING: AutomationActionStatus.FAILURE;
		}
		// Exactly one area of the type is required, because otherwise there is no single area to
		// choose. For example, two file storage areas fail here with "found 2", and zero areas
		// fail with "found 0".
		if (storageAreasList.size()!=1) {
		    printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to find a single "+fallbackToAvailableStorageArea.label+" storage area - found "+storageAreasList.size()+" (storage area '"+storageAreaName+"' was not found)");
		    return isSkipSubactionsOnFailure? AutomationActionStatus.FAILUREANDSKIPREMAINING: AutomationActionStatus.FAILURE;
		}
		// The single candidate replaces the missing named area for the rest of the method.
		storageArea=storageAreasList.get(0);
		printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Found "+fallbackToAvailableStorageArea.label+" storage area with name '"+storageArea.get_DisplayName()+"' as fallback as storage area with name '"+storageAreaName+"' not found");
	    } else	    
		printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Found storage area with name '"+storageAreaName+"'");
	    

	    
	    
	    // Creates the policy on the area chosen above, either the named one or the fallback, using
	    // the description as configured.
	    StoragePolicyCreationResult result= CEManagerUtil.createStoragePolicy(debug, cpeConnection, storagePolicyName, storagePolicyDescription, storageArea);
	    if (!result.isSucess()) {
		printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to create storage policy '"+storagePolicyName+"' - Error: '"+result.getErrorMessage()+"'");
		return isSkipSubactionsOnFailure? AutomationActionStatus.FAILUREANDSKIPREMAINING: AutomationActionStatus.FAILURE;
	    }
	    // The Id is read from the policy object returned in the creation result.
	    printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully created storage policy '"+storagePolicyName+"' with Storage Area '"+storageAreaName+"' - Id '"+result.getStoragePolicy().get_Id()+"'");
	    return AutomationActionStatus.SUCCESS;
	} finally {
	    // The connection is null when login threw, so closing is attempted only for a connection
	    // that was actually obtained.
	    if (cpeConnection!=null)
		CEManagerUtil.closeCPEConnection(debug, cpeConnection);
	    printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
	}
    }

      
}
