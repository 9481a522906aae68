/*
 * Builds, from a JSON configuration, a sub-action that changes the security permissions of a named
 * object store, and runs it. createFromJSON resolves the parameters, either validates them or
 * checks the mandatory ones, creates the action, and then parses each entry of "granteeSettings"
 * into a GranteeSetting attached to it. run turns every enabled GranteeSetting into an
 * ObjectStoreModification, connects to the object store through CEManagerUtil, and applies all the
 * changes in one call. It then maps the outcome to SUCCESS, SKIP (nothing changed) or a failure
 * status. toJSON writes the same structure back out.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ACCESSTYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.GRANTEETYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.OBJECTSTOREACCESSRIGHT;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ObjectStoreModification;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ObjectStoreSecurityChangeResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ObjectStoreSecurityChanges;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.SECURITYACTION;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.SECURITYINHERITABLEDEPTH;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifyObjectStoreSecurityAction extends AbstractAction implements ISubAction{

	/**
	 * Class name used as the logger key for isInfoLoggable and isFineLoggable checks.
	 */
	public static final String CLASSNAME = ModifyObjectStoreSecurityAction.class.getName();
	public static final String IDENTIFIER             = "MODIFYOBJECTSTORESECURITY";
	
	///////////////////////////////////////////////////////////////////////////
	 // Parameter / Property definitions
		// Configuration parameters
		private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT  = Arrays.asList(new String[] {
				"objectStoreName"
			});
		/**
		 * Unlike objectStoreName, which may come from the parent, granteeSettings must appear in
		 * this action's own configuration.
		 */
		private static final List<String> EXPECTEDCONFIGPARAMS  = Arrays.asList(new String[] {
				"granteeSettings"
			});
		/**
		 * The defaults registered here, "false" and "-No name specified-", match the fallbacks
		 * that createFromJSON applies.
		 */
		private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<>();
		
		
		 static {
		    	
			 OPTIONALCONFIGPARAMS.put("replaceAccessRights", new Optional(true, "false"));

		    	
			 OPTIONALCONFIGPARAMS.put("name", new Optional(true, "-No name specified-"));
		    	
		    }
	
	/**
	 * Returns an action even in validation-only mode, and also when the action is disabled and
	 * mandatory parameters are missing; only an enabled, non-validation run throws
	 * IllegalArgumentException.
	 */
	public static ModifyObjectStoreSecurityAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, config);
		// A missing local value falls back to the parent's "objectStoreName", so a nested action
		// can inherit the store.
		String objectStoreName              = config.has("objectStoreName")              ? resolve(debug, localConfig, config.getString("objectStoreName")) : parent.getValue("objectStoreName");
		
		// In validation-only mode, problems are recorded in stats instead of being thrown; log
		// output is produced only when info logging is enabled for this class.
		if(localConfig.isOnlyValidation()) {
			ILog validationLog = debug.isInfoLoggable(CLASSNAME) ? debug : null;
			validateConfig( validationLog, indent, false, "ModifyObjectStoreSecurityAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT,EXPECTEDCONFIGPARAMS,null,OPTIONALCONFIGPARAMS) ;
		}
		else {
			if(isEnabled(debug, parent, config)) {
				//Mandatory parameters
				if(objectStoreName              == null) throw new IllegalArgumentException("Parameter 'objectStoreName' is missing");
				if(!config.has("granteeSettings")) throw new IllegalArgumentException("Parameter 'granteeSettings' is missing");
			}
		}
		// For example, a config without "name" gives the label suffix " - -No name specified-" in
		// getSubActionLabel.
		String name              = config.has("name")              ? resolve(debug, localConfig, config.getString("name")) : "-No name specified-";
        Boolean isReplaceAccessRights      = config.has("replaceAccessRights")              ? config.getBoolean("replaceAccessRights") : false;       
		
		
				
		// The action must exist before the grantee settings are parsed, because
		// GranteeSetting.createFromJSON takes its enabled default from this object.
		ModifyObjectStoreSecurityAction result = new ModifyObjectStoreSecurityAction(commonData, name,objectStoreName,isReplaceAccessRights);
		// Import the granteeSettings
		
		List<GranteeSetting> granteeSesttings = new ArrayList<>();
		// A missing array gives size 0, which leaves an empty list; the mandatory check above
		// rejects that case only for an enabled action outside validation mode.
		JSONArray arr = config.has("granteeSettings") ? config.getJSONArray("granteeSettings") : null;
		int size = arr != null ? arr.length() : 0;
		for(int i = 0; i < size; i++) {
			granteeSesttings.add(GranteeSetting.createFromJSON(debug, localConfig, result,arr.getJSONObject(i)));
		}
		
		// Replaces the action's list instead of appending to it.
		result.addGranteeSettings(granteeSesttings);
		
		return result;
	}
	
	  /**
	   * One permission change for a single grantee; every field except the parent and the flag may
	   * be null when its JSON key is absent.
	   */
	  public static class GranteeSetting{
	    	
	    	private ModifyObjectStoreSecurityAction parent;
	    	private boolean isEnabled;
	    	private String grantee;
	    	private GRANTEETYPE granteeType;
	    	private SECURITYACTION action;
	    	private ACCESSTYPE accessType;
	    	private SECURITYINHERITABLEDEPTH inheritableDepth;
	    	private List<OBJECTSTOREACCESSRIGHT> accessRights;
	    	
	    	 public static GranteeSetting createFromJSON(ILog debug, ILocalConfig localConfig,ModifyObjectStoreSecurityAction parent, JSONObject config) {
	    		 
	    		 // An entry without "enabled" follows the owning action's enabled state.
	    		 boolean isEnabled                  = config.has("enabled")           ? config.getBoolean("enabled")                                                   : parent.isEnabled;
	    		 String granteeName                       = config.has("granteeName")            ? resolve(debug, localConfig, config.getString("granteeName")) : null;
	    		 String granteeTypeStr                       = config.has("granteeType")            ? resolve(debug, localConfig, config.getString("granteeType")) : null;
	    		 // parse is called even when "granteeType" is absent and receives null; by
	    		 // contrast, accessType, inheritableDepth and accessRights stay null when their
	    		 // keys are missing.
	    		 GRANTEETYPE granteeType = GRANTEETYPE.parse(granteeTypeStr);
	    		 String actionStr                       = config.has("action")            ? resolve(debug, localConfig, config.getString("action")) : null;
	    		 SECURITYACTION action = SECURITYACTION.parse(actionStr);
	    		 String accessTypeStr                       = config.has("accessType")            ? resolve(debug, localConfig, config.getString("accessType")) : null;
	    		 ACCESSTYPE accessType = accessTypeStr != null ? ACCESSTYPE.parse(accessTypeStr) : null;
	    		 String inheritableDepthStr                       = config.has("inheritableDepth")            ? resolve(debug, localConfig, config.getString("inheritableDepth")) : null;
	    		 SECURITYINHERITABLEDEPTH inheritableDepth = inheritableDepthStr != null ? SECURITYINHERITABLEDEPTH.parse(inheritableDepthStr) : null;
	    		 String accessRightsStr                       = config.has("accessRights")            ? resolve(debug, localConfig, config.getString("accessRights")) : null;
	    		 // Access rights come in as a single string and are split by parseStringList;
	    		 // serializeToString in toJSON writes them back in the same single-string form.
	    		 List<OBJECTSTOREACCESSRIGHT> accessRights = accessRightsStr != null ? OBJECTSTOREACCESSRIGHT.parseStringList(accessRightsStr) : null;
	    		 return new GranteeSetting(parent, isEnabled,granteeName,granteeType,action,accessType,inheritableDepth,accessRights);
	    	    
	    	 }
	    	 
	    	 public GranteeSetting(ModifyObjectStoreSecurityAction parent, boolean isEnabled, String grantee,
	    	    		GRANTEETYPE granteeType,SECURITYACTION action,ACCESSTYPE accessType, SECURITYINHERITABLEDEPTH inheritableDepth,List<OBJECTSTOREACCESSRIGHT> accessRights) {
	    	    	
	    		 this.parent = parent;
	    		 this.isEnabled = isEnabled;
	    		 this.grantee = grantee;
	    		 this.granteeType = granteeType;
	    		 this.action = action;
	    		 this.accessType = accessType;
	    		 this.inheritableDepth = inheritableDepth;
	    		 this.accessRights = accessRights;
	    	    }
	    	 
	    	 /**
	    	  * "enabled" is written as a string, not a boolean; the optional fields are written
	    	  * only when they are non-null, and inheritableDepth uses getLabel2.
	    	  */
	    	 public JSONObject toJSON() {
	    	    	JSONObject result = new JSONObject();
	    	    	
	    	    	result.put("enabled", String.valueOf(this.isEnabled));
	    	    	result.put("granteeName", this.grantee);
	    	    	result.put("granteeType", this.granteeType.labelUpper);
	    	    	if(this.action != null) {
	    	    	result.put("action", this.action.getLabel());
	    	    	
	    	    	}
	    	    	if(this.accessType != null) {
	    	    			result.put("accessType", this.accessType.getLabel());
	    	    	}
	    	    	
	    	    	if(this.inheritableDepth != null) {
	    	    	result.put("inheritableDepth", this.inheritableDepth.getLabel2());
	    	    	}
	    	    	
	    	    	if(this.accessRights != null) {
	    	    		result.put("accessRights", OBJECTSTOREACCESSRIGHT.serializeToString(this.accessRights));	
	    	    	
	    	    	}
	    	    	return result;
	    	 }
	    	
	    }
	
	private String name;
	private String objectStoreName;
	/**
	 * A Boolean object, so toJSON can leave the key out when it is null, although createFromJSON
	 * always supplies true or false.
	 */
	private Boolean isReplaceAccessRights;
	
	/**
	 * Starts empty so that toJSON and run can iterate over it even if addGranteeSettings is never
	 * called or is passed null.
	 */
	private List<GranteeSetting> granteeSettings = new ArrayList<>();
	
	public void addGranteeSettings(List<GranteeSetting> granteeSesttings) {
		
		if(granteeSesttings != null) {
			this.granteeSettings = granteeSesttings;
			}
	}
	 
	/**
	 * The false flag marks this as a sub-action rather than a top-level action.
	 */
	public ModifyObjectStoreSecurityAction(CommonData commonData, String name, String objectStoreName,Boolean isReplaceAccessRights) {
		super(commonData, false);
		this.name = name;
		this.objectStoreName = objectStoreName;
		this.isReplaceAccessRights = isReplaceAccessRights;
		
	}
	
	
	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	/**
	 * This sub-action neither downloads resources nor tests connections.
	 */
	@Override
	public boolean isDownloadResourceSubAction() {
		return false;
	}

	@Override
	public boolean isTestConnectionSubAction() {
		return false;
	}

	/**
	 * Adds this action's fields to the common JSON; "granteeSettings" is always written, as an
	 * empty array when there are no settings.
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONCommon();
		result.put("name", this.name);
		result.put("objectStoreName", this.objectStoreName);
		if(this.isReplaceAccessRights != null)
		result.put("replaceAccessRights", this.isReplaceAccessRights);
		JSONArray arr = new JSONArray();
		for(GranteeSetting setting : this.granteeSettings) {
			arr.put(setting.toJSON());
		}
		result.put("granteeSettings", arr);
		
		return result;
	}
	
	/**
	 * The name is appended only when no description is set; for example, a superclass label "X"
	 * with name "OS1" gives "X - OS1".
	 */
	@Override
	protected String getSubActionLabel(Class clazz) {
		String superLabel = super.getSubActionLabel(clazz);
		return superLabel+(description == null ?  " - "+name:"");
	}
	
	/**
	 * Returns SKIP when the action is disabled or the security was already correct, SUCCESS when
	 * changes were applied, and FAILURE or FAILUREANDSKIP when the connection or the update fails.
	 */
	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, String> globalContext, Map<String, Object> internalContext) {

		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		
		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();
		
		// All modifications are collected first so that one applyObjectStorePermissionChanges call
		// handles them together.
		ObjectStoreSecurityChanges changes = new ObjectStoreSecurityChanges();
		
		
		
		// Checked before the start message is printed, so a disabled action prints neither start
		// nor completion.
		if(handleTestForDisabledSubAction(debug, isFineLoggable, this.getClass(), indentStr) != null) {
			return AutomationActionStatus.SKIP;
		}
		printStartSubAction( debug, isFineLoggable, this.getClass(),indentStr );
		
		
		// Disabled entries are dropped; if none is enabled, an empty change set is still sent.
		for(GranteeSetting granteeSetting : this.granteeSettings) {
			if(granteeSetting.isEnabled) {
				ObjectStoreModification mod = new ObjectStoreModification(granteeSetting.grantee,granteeSetting.granteeType, granteeSetting.action, granteeSetting.accessType, granteeSetting.inheritableDepth,granteeSetting.accessRights);
				changes.addObjectStoreChange(mod);	
			}
			
		}
		
		// Declared outside the try so that the finally block can reach it; it is still null if
		// connecting threw.
		CPEConnection cpeConnection = null;
		try{
			
			// Only RuntimeException is caught here; isSkipSubactionsOnFailure decides whether the
			// failure also skips the following sub-actions.
			try {
				cpeConnection = CEManagerUtil.connectToCPEObjectStore(debug, rConfig, cpeUrlPrefix, objectStoreName);
			}
			catch(RuntimeException e) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Logging into object store '"+objectStoreName+"' failed - "+e);
				return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE);
			}
			
			// A connection can exist without the object store, which is reported as a missing
			// store.
			if(!cpeConnection.isConnectedToObjectStore()) {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure modifying object store security - Object store '"+objectStoreName+"' does not exist");
				return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE);
			}
			
			// isReplaceAccessRights is passed through so the utility can replace existing rights
			// rather than merge into them.
			ObjectStoreSecurityChangeResult result = CEManagerUtil.applyObjectStorePermissionChanges( debug, cpeConnection, isReplaceAccessRights, changes);
			printMessages( indentStr, result.getMessages());
			// Success without modification is checked first, so an already-correct store returns
			// SKIP rather than SUCCESS.
			if(result.isSucess() && !result.hasBeenModified()) {
				printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping modification of object store security for object store '"+objectStoreName+"'"+(" - Object store security already set correctly"));
				return AutomationActionStatus.SKIP;
			}
			if(result.isSucess() == false) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to modify object store security for"+"object store '"+objectStoreName+"'"+(" - Error: '"+result.getErrorMessage()+"'"));
				return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE);
				
			}
			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully modified object store security for object store '"+objectStoreName+"'");
			return AutomationActionStatus.SUCCESS;
			
		}
		finally{
			// Runs on every return path, including the early failure returns, so the connection is
			// always passed to closeCPEConnection and the completion time is always printed.
			CEManagerUtil.closeCPEConnection(debug, cpeConnection);
			printCompleteSubAction(debug, isFineLoggable, this.getClass(), indentStr, start);
		}
		
		
		
	}
	
	
	
	/**
	 * Prints each message returned by the change result at detailed level, prefixed with the
	 * current indent.
	 */
	protected void printMessages(String indentStr, List<String> msgs) {
		for(String msg : msgs) {
			SysOut.printlnDetailed(indentStr+msg);
		}
		
	}

}
