/*
 * A sub action that hands a list of grantee names and a set of restrictions for one object store
 * to CEManagerUtil.makeGranteeAdminInObjectStore, and turns the returned statistics into an action
 * status. createFromJSON reads the JSON config, takes the object store name, username and password
 * from the parent action when the config lacks them, removes blank and duplicate grantee names,
 * and builds the restrictions (update types, exclusions by type, an optional action) with fixed
 * default exclusions added. toJSON writes the same keys back so the action can be saved and read
 * again. run connects to the object store, can fetch or create a ConfigMap that tracks progress
 * between runs, resolves grantee names against the runtime contexts, and always closes the
 * connection in its finally block.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_DELETE_UPDATE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.SecurityChanger;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Built by createFromJSON and executed once through run; every field is set in the constructor and
 * never changed afterwards.
 */
public class AddAdminToObjectStoreAction extends AbstractActionSubActionBase implements ISubAction {
    public final static String CLASSNAME = AddAdminToObjectStoreAction.class.getName();

    public final static String IDENTIFIER = "ADDADMINTOOBJECTSTORE";
    
    /**
     * Printed as an INFO line by run just before the long-running work starts, unless the config
     * has its own "message" value.
     */
    private static final String DEFAULTMESSAGE = "This activity may take several minutes without visible progress";
    
    private static final String OBJECTSTORENAME = "objectStoreName";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String GRANTEENAMES = "granteeNames";
    private static final String UPDATETYPES = "updateTypes";
    private static final String EXCLUSIONSBYTYPE = "exclusionsByType";
    /**
     * The constant name differs from its value: the JSON key that is read and written is
     * "exclusionsType".
     */
    private static final String EXCLUSIONTYPE = "exclusionsType";
    private static final String EXCLUSIONS = "exclusions";
    private static final String ACTION = "action";
    private static final String CONFIGMAPNAME = "configMapName";
    
    private static final String MESSAGE = "message";
    
    /**
     * Passed to validateConfig as keys that may come from the parent action, because
     * createFromJSON falls back to parent.getValue for the object store name.
     */
    private final static List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(new String[]{
            OBJECTSTORENAME
            });
    /**
     * Passed to validateConfig as keys the sub action's own config must hold; grantee names never
     * fall back to the parent.
     */
    private final static List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[]{
            GRANTEENAMES
            });

    private String objectStoreName;
    private String username;
    private String password;
    private List<String> granteeNames;

    /**
     * Already lowercased with Locale.ENGLISH by createFromJSON; null means run does no ConfigMap
     * tracking at all.
     */
    private String configMapName;
    
    private SecurityChanger.Restrictions restrictions;
    
    private String message;
    
    
    /**
     * Builds the restrictions from the config keys "updateTypes" (one string), "exclusionsByType"
     * and "action", then adds fixed exclusions based on which update types are present and whether
     * the object store name matches the DOS or TOS name. For example, with class definitions in
     * the update types on the TOS, both class definition lists end up with "CmAbstractDependent"
     * and "Business Object".
     */
    private static SecurityChanger.Restrictions fromRestrictionsJSON(String objectStoreName, String dosName, String tosName, JSONObject config) {
        // A missing "updateTypes" key passes an empty string to parseStringList instead of
        // failing.
        String updateTypesStr = config.has(UPDATETYPES) ? config.getString(UPDATETYPES) : "";
        List<SecurityChanger.TYPE> parsedTypes = SecurityChanger.TYPE.parseStringList(updateTypesStr);
        
        Map<SecurityChanger.TYPE,List<String>> exclusions = new HashMap<SecurityChanger.TYPE,List<String>>();
        JSONArray exclusionsByType = config.has(EXCLUSIONSBYTYPE) ? config.getJSONArray(EXCLUSIONSBYTYPE) : null;
        // With no "exclusionsByType" array the loop does not run and the map starts empty.
        int size = exclusionsByType != null ? exclusionsByType.length() : 0;
        for (int i = 0; i < size; i++) {
            JSONObject exclTypeObj = exclusionsByType.getJSONObject(i);
            SecurityChanger.TYPE exclType = SecurityChanger.TYPE.parseSingleValue(exclTypeObj.getString(EXCLUSIONTYPE));
            JSONArray exlusionArr = exclTypeObj.getJSONArray(EXCLUSIONS);
            
            // Several entries with the same exclusion type merge into one list; duplicate strings
            // inside the arrays are kept as given.
            List<String> exclusionStrs = exclusions.get(exclType);
            if (exclusionStrs == null) {
                exclusionStrs = new ArrayList<String>();
                exclusions.put(exclType,exclusionStrs);
            }
            
            int exclSize = exlusionArr.length();
            for (int inner=0; inner < exclSize; inner++) {
                exclusionStrs.add(exlusionArr.getString(inner));
            }
        }
        
        // Without an "action" key the restriction carries a null action, and toRestrictionsJSON
        // then leaves the key out.
        ACTION_DELETE_UPDATE optionalAction = config.has(ACTION) ? ACTION_DELETE_UPDATE.parse(config.getString(ACTION)) : null;

        //make sure exclusions are setup to ignore dependent and business object classes
        if (parsedTypes.contains(SecurityChanger.TYPE.CLASSDEFINITIONS) || parsedTypes.contains(SecurityChanger.TYPE.CLASSDEFINITIONINSTANCE)) {
            // Both class definition lists are filled when either of the two types is requested, so
            // asking only for CLASSDEFINITIONINSTANCE still adds CLASSDEFINITIONS exclusions.
            List<String> classDefExclusion = exclusions.get(SecurityChanger.TYPE.CLASSDEFINITIONS);
            if (classDefExclusion == null) { 
                classDefExclusion = new ArrayList<String>();
                exclusions.put(SecurityChanger.TYPE.CLASSDEFINITIONS, classDefExclusion);
            }
            if (!classDefExclusion.contains("CmAbstractDependent")) classDefExclusion.add("CmAbstractDependent");
            // Compared case-insensitively with the TOS name; a null object store name or a null
            // TOS name skips the "Business Object" exclusion.
            if ((objectStoreName != null) && objectStoreName.equalsIgnoreCase(tosName)) {
                if (!classDefExclusion.contains("Business Object")) classDefExclusion.add("Business Object");
            }
            
            List<String> classDefInstanceExclusion = exclusions.get(SecurityChanger.TYPE.CLASSDEFINITIONINSTANCE);
            if (classDefInstanceExclusion == null) { 
                classDefInstanceExclusion = new ArrayList<String>();
                exclusions.put(SecurityChanger.TYPE.CLASSDEFINITIONINSTANCE, classDefInstanceExclusion);
            }
            if (!classDefInstanceExclusion.contains("CmAbstractDependent")) classDefInstanceExclusion.add("CmAbstractDependent");
            if ((objectStoreName != null) && objectStoreName.equalsIgnoreCase(tosName)) {
                if (!classDefInstanceExclusion.contains("Business Object")) classDefInstanceExclusion.add("Business Object");
            }
        }
        
        //make sure exclusions are setup to ignore the case manager dev environment connection definition folder
        //when updateTypes includes folders (on the DOS only)
        if (parsedTypes.contains(SecurityChanger.TYPE.FOLDERS) && (objectStoreName != null) && objectStoreName.equalsIgnoreCase(dosName)) {
            List<String> folderExclusion = exclusions.get(SecurityChanger.TYPE.FOLDERS);
            if (folderExclusion == null) { 
                folderExclusion = new ArrayList<String>();
                exclusions.put(SecurityChanger.TYPE.FOLDERS, folderExclusion);
            }
            // The contains check stops the default path from being added twice when the config
            // already lists it, for example after a toJSON and createFromJSON round trip.
            if (!folderExclusion.contains("/IBM Case Manager/Datasets/DevEnvReinitInfo/dev_env_connection_definition")) folderExclusion.add("/IBM Case Manager/Datasets/DevEnvReinitInfo/dev_env_connection_definition");            
        }
        
        return new SecurityChanger.Restrictions(parsedTypes,exclusions,optionalAction);
    }
    
    /**
     * Writes the restrictions back in the shape fromRestrictionsJSON reads. It writes the default
     * exclusions added on read as well, and the contains checks there stop them from piling up on
     * a reread. The order of the exclusionsByType entries follows HashMap iteration, so it may not
     * match the order in the original config.
     */
    private static void toRestrictionsJSON(JSONObject json, SecurityChanger.Restrictions restrictions) {
        JSONArray exclusionsByType = new JSONArray();

        Iterator<Map.Entry<SecurityChanger.TYPE, List<String>>> iter = restrictions.exclusions.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<SecurityChanger.TYPE, List<String>> entry = iter.next();
           
            JSONObject exclTypeObj = new JSONObject();
            exclTypeObj.put(EXCLUSIONTYPE, entry.getKey().label);
            
            JSONArray exlusionArr = new JSONArray();
            for (String exclEntry : entry.getValue()) { 
                exlusionArr.put(exclEntry);
            }
            exclTypeObj.put(EXCLUSIONS, exlusionArr);
            
            exclusionsByType.put(exclTypeObj);
        }
        
        // The optional action is written once at the top level.
        if (restrictions.optionalAction != null) {
            json.put(ACTION, restrictions.optionalAction.label);
        }
        
        json.put(UPDATETYPES, SecurityChanger.TYPE.toString(restrictions.types));
        json.put(EXCLUSIONSBYTYPE, exclusionsByType);
    }
    
    /**
     * Parses and checks the config and returns a new action, without connecting to anything. In
     * validation-only mode it records the results in stats through validateConfig and still builds
     * the object.
     */
    public static AddAdminToObjectStoreAction createFromJSON(
            final ILog log, final int indent,
            final ILocalConfig localConfig, IAction parent,
            final AutomationScriptValidationStats stats, final JSONObject config) {

        final AbstractActionSubActionBase.CommonData commonData = AbstractActionSubActionBase.getCommonData(log, parent, localConfig, config);

        // Values from the action's own config go through resolve; values from the parent are used
        // as the parent returns them and may be null.
        final String objectStoreName = config.has(OBJECTSTORENAME) ? resolve(log, localConfig, config.getString(OBJECTSTORENAME)) : parent.getValue(OBJECTSTORENAME);
        final String username = config.has(USERNAME) ? resolve(log, localConfig, config.getString(USERNAME)) : parent.getValue(USERNAME);
        final String password = config.has(PASSWORD) ? resolve(log, localConfig, config.getString(PASSWORD)) : parent.getValue(PASSWORD);

        // Validation mode never throws for missing parameters; the checks in the else branch run
        // only when the action will really be executed.
        if (localConfig.isOnlyValidation()) {
            AbstractActionSubActionBase.validateConfig(log.isInfoLoggable(CLASSNAME) ? log : null, indent, false,
                    "AddAdminToObjectStoreAction", localConfig.isOnlyValidationWithInfo(), stats, 
                    parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null, null);
        } else {
            Boolean isEnabled = isEnabled(log, parent, localConfig, config);
            // A null result from isEnabled counts as disabled, so a disabled action is built
            // without the required-parameter checks.
            if ((isEnabled != null) && isEnabled.booleanValue()) {
                if (objectStoreName == null) throw new IllegalArgumentException("Parameter '"+OBJECTSTORENAME+"' is missing");
                
                if (!config.has(GRANTEENAMES)) throw new IllegalArgumentException("Parameter '"+GRANTEENAMES+"' is missing");
            }
            //username, password and object store name may be missing - they default to the values of the parent action
        }
        
        // Global DOS and TOS names decide which default exclusions fromRestrictionsJSON adds;
        // either may be null, and then its comparison is simply false.
        String dosName = localConfig.getGlobalParam("$BAW_DOS$");
        String tosName = localConfig.getGlobalParam("$BAW_TOS$");
        
        // Keeps the first copy of each non-blank name and compares them case-sensitively, so ["a",
        // " ", "a", "A"] becomes ["a", "A"]. Names are not resolved here; run and
        // getSubActionLabel resolve them later with the runtime contexts.
        List<String> granteeNames = new ArrayList<String>();
        JSONArray granteeNamesArr = config.has(GRANTEENAMES) ? config.getJSONArray(GRANTEENAMES) : new JSONArray();
        for (int i=0; i < granteeNamesArr.length(); i++) {
            String granteeName = granteeNamesArr.getString(i);
            if ((granteeName == null) || (granteeName.trim().length() == 0)) continue;
            
            if (granteeNames.contains(granteeName)) continue;
            granteeNames.add(granteeName);
        }

        SecurityChanger.Restrictions restrictions = AddAdminToObjectStoreAction.fromRestrictionsJSON(objectStoreName,dosName,tosName,config);
        
        // Lowercased here, so a config value "MyMap" is stored and later looked up as "mymap".
        final String configmapName = config.has(CONFIGMAPNAME) ? config.getString(CONFIGMAPNAME).toLowerCase(Locale.ENGLISH) : null;
        
        final String message = config.has(MESSAGE) ? config.getString(MESSAGE) : DEFAULTMESSAGE;
        
        //resolve message as well
        final String finalMessage = resolve(log,localConfig,message);
        
        AddAdminToObjectStoreAction result = new AddAdminToObjectStoreAction(commonData,
                configmapName,
                objectStoreName, username, password, granteeNames, restrictions,
                finalMessage);
        
        return result;
    }
    
    /**
     * Stores the grantee list and restrictions by reference; createFromJSON passes freshly built
     * objects that nothing else holds.
     */
    public AddAdminToObjectStoreAction(AbstractActionSubActionBase.CommonData commonData,
            String configmapName,
            String objectStoreName, String username, String password, List<String> granteeNames,
            SecurityChanger.Restrictions restrictions,
            String message) {
        super(commonData,false);
        
        this.configMapName = configmapName;
        this.objectStoreName = objectStoreName;
        this.username = username;
        this.password = password;
        this.granteeNames = granteeNames;
        this.restrictions = restrictions;
        
        this.message = message;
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

    @Override
    public JSONObject toJSON() {
        // Starts from the common keys written by the base class and adds this sub action's own
        // settings.
        JSONObject result = toJSONCommon();
        
        if (configMapName != null) result.put(CONFIGMAPNAME, configMapName);
        
        // Written even when null; org.json removes the key on a null put, so a parent-supplied
        // value missing at creation stays absent.
        result.put(OBJECTSTORENAME, this.objectStoreName);
        if (this.username != null) result.put(USERNAME, username);
        if (this.password != null) result.put(PASSWORD, password);
        
        JSONArray granteeNamesArr = new JSONArray();
        for (String granteeName : this.granteeNames) {
            granteeNamesArr.put(granteeName);
        }
        result.put(GRANTEENAMES,granteeNamesArr);
        
        // Adds "updateTypes", "exclusionsByType" and, when set, "action" at the top level of the
        // same object, not in a nested one.
        AddAdminToObjectStoreAction.toRestrictionsJSON(result, this.restrictions);
        
        // The stored message is already resolved, so a later createFromJSON resolves it a second
        // time.
        result.put(MESSAGE, this.message);
        
        return result;
    }
    
    @Override
    protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig, Map<String,Object> globalContext, Map<String,Object> internalContext) {
        String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
        

        List<String> internalGranteeNames = new ArrayList<String>();
        for (String granteeName : this.granteeNames) {
            granteeName = super.resolve(debug, localConfig, globalContext, internalContext, true, granteeName);
            if ((granteeName == null) || (granteeName.trim().length() == 0)) continue;
            
            if (internalGranteeNames.contains(granteeName)) continue;
            internalGranteeNames.add(granteeName);
        }

        return superLabel + " - Grantees="+internalGranteeNames;        
    }

    @Override
    public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String,Object> globalContext, Map<String,Object> internalContext) {
        final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
        final String indentStr = super.getIndent(indent);
        final long start = System.currentTimeMillis();
        
        final String cpeUrlPrefix = localConfig.getCPEUrlPrefix();
 
        AutomationActionStatus disabledCheckResult = this.handleTestForDisabledSubAction(debug,isFineLoggable,this.getClass(),indentStr,localConfig,globalContext,internalContext);
        // A disabled sub action returns here, before the start message and before any connection,
        // so the finally block with the completion message does not run.
        if (disabledCheckResult != null) return disabledCheckResult;
        
        printStartSubAction(debug,isFineLoggable,this.getClass(),indentStr,localConfig,globalContext,internalContext);
        
        CPEConnection cpeConnection = null;
        try {
            // Only a RuntimeException from connecting is caught; cpeConnection then stays null, so
            // the finally block skips closing it.
            try {
                cpeConnection = CEManagerUtil.connectToCPEObjectStore(debug, rConfig, cpeUrlPrefix, this.username, this.password, this.objectStoreName);
            } catch (RuntimeException e) {
                printFineFailureMsg(debug,isFineLoggable,indentStr,CLASSNAME,"run","Failure - Logging into object store '"+this.objectStoreName+"' failed - "+e);
                return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
            }

            // The connection call may succeed without reaching the object store; that case is
            // reported as a missing object store and treated like a login failure.
            if (!cpeConnection.isConnectedToObjectStore()) {
                printFineMsg(debug,isFineLoggable,indentStr,CLASSNAME,"run","Failure adding principal as admin to object store - Object store '"+this.objectStoreName+"' does not exist");
                return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
            }
            
            SysOut.println(indentStr+"INFO - "+this.message);
            
            //get config map (create if necessary)
            EnvironmentInformation envInfo = (EnvironmentInformation)localConfig.getGlobalParamObj("OCPEnv");
            ConfigMap configMap = this.configMapName != null ? envInfo.getCP4BACluster().getConfigMap(this.configMapName) : null;
            // A missing ConfigMap is created, keyed to this object store; the messages tell the
            // user that deleting it makes earlier steps run again instead of being skipped.
            if ((configMap == null) && (this.configMapName != null)) {
                configMap = envInfo.getCP4BACluster().createConfigMap(debug, this.configMapName, "objectStore", this.objectStoreName, true);
                
                if (configMapName != null) SysOut.printlnDetailed(indentStr+"INFO - Created ConfigMap '"+this.configMapName.toLowerCase(Locale.US)+"' in namespace '"+configMap.getNamespace()+"' to track status of this sub action - Delete it to in the future avoid skipping already performed steps");
            }
            else if (this.configMapName != null) {
                SysOut.printlnDetailed(indentStr+"INFO - Using existing ConfigMap '"+this.configMapName.toLowerCase(Locale.US)+"' in namespace '"+configMap.getNamespace()+"' to track status of this sub action - Delete it to avoid skipping already performed steps");
                
            }
            
            List<String> resolvedGranteeNames = new ArrayList<String>();
            // Resolution against the global and internal contexts happens here, at run time; names
            // that resolve to blank or repeat an earlier resolved name are dropped.
            for (String granteeName : this.granteeNames) {
                granteeName = super.resolve(debug, localConfig, globalContext, internalContext, true, granteeName);
                if ((granteeName == null) || (granteeName.trim().length() == 0)) continue;
                
                if (resolvedGranteeNames.contains(granteeName)) continue;
                resolvedGranteeNames.add(granteeName);
            }

            // configMap is null when no name was configured; the call gets it anyway, together
            // with the open connection and the deduplicated names.
            SecurityChanger.CombinedStats stats = CEManagerUtil.makeGranteeAdminInObjectStore(debug,indentStr,configMap,cpeConnection,resolvedGranteeNames,this.restrictions);
            
            // The ConfigMap is written back to the cluster only when an update was attempted, so
            // runs that change nothing cause no cluster write.
            if (stats.anyUpdateAttempt && (configMap != null)) {
                envInfo.getCP4BACluster().updateConfigMap(debug,configMap);
            }
            
            // Status mapping: no failures and no updates gives SKIP, no failures with updates
            // gives SUCCESS, 1 to 9 failures still gives SUCCESS after a warning, and 10 or more
            // gives FAILURE or FAILUREANDSKIPREMAINING. For example failed=3 returns SUCCESS and
            // failed=10 returns a failure status.
            if (stats.failed == 0) {
                if (stats.updated == 0) {
                    printFineSkipMsg(debug,isFineLoggable,indentStr,CLASSNAME,"run","Skipping adding grantees '"+resolvedGranteeNames+"' to object store '"+this.objectStoreName+"' - Object store security already setup as expected");
                    return AutomationActionStatus.SKIP;
                }
                
                printFineSuccessMsg(debug,isFineLoggable,indentStr,CLASSNAME,"run","Successfully added grantees '"+resolvedGranteeNames+"' to object store '"+this.objectStoreName+"' - Summary:"+"\n"+
                        stats.toString(indentStr+"   ",true));
                
                return AutomationActionStatus.SUCCESS;
            }
            
            // Logged through the success printer with a "Warning" prefix; the plural "s" is added
            // only when failed is greater than 1.
            printFineSuccessMsg(debug,isFineLoggable,indentStr,CLASSNAME,"run","Warning - "+stats.failed+" failure"+(stats.failed > 1 ? "s" : "")+" to add grantees '"+resolvedGranteeNames+"' to ObjectStore '"+this.objectStoreName+"' as admin (normally that is not an issue) - Error:"+"\n"+
                    stats.toString(indentStr+"   ",true));
            
            if (stats.failed < 10) {
                //only warn and continue, if less than 10 failures
                return AutomationActionStatus.SUCCESS;
            }
            
            return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
        }
        finally {
            // Closes the connection on every path that opened one, including the early return for
            // a missing object store.
            if (cpeConnection != null) {
                CEManagerUtil.closeCPEConnection(debug,cpeConnection);
            }
            
            printCompleteSubAction(debug,isFineLoggable,this.getClass(),indentStr,start,localConfig,globalContext,internalContext);
        }
    }
}
