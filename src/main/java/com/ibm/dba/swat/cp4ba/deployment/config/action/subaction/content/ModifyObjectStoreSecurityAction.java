/*
 * Builds and runs a sub-action that changes the security entries of one content object store.
 * createFromJSON reads the action's JSON config and checks the required parameters, or hands them
 * to validateConfig when only validating. It then turns each element of granteeSettings into a
 * GranteeSetting bound to the new action. At run time the enabled settings become
 * ObjectStoreModification entries collected in one ObjectStoreSecurityChanges, a connection to the
 * object store is opened, and CPEManagerUtil applies all changes in one call. The outcome of that
 * call is mapped to SKIP, SUCCESS or a failure status, and toJSON writes the same structure back
 * out.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ACCESSTYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.GRANTEETYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.OBJECTSTOREACCESSRIGHT;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ObjectStoreModification;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ObjectStoreSecurityChangeResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ObjectStoreSecurityChanges;
import com.ibm.dba.swat.cp4ba.deployment.util.content.SECURITYACTION;
import com.ibm.dba.swat.cp4ba.deployment.util.content.SECURITYINHERITABLEDEPTH;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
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

public class ModifyObjectStoreSecurityAction extends AbstractAction implements ISubAction {
	public static final String CLASSNAME = ModifyObjectStoreSecurityAction.class.getName();

	public static final String IDENTIFIER = "MODIFYOBJECTSTORESECURITY";

	/**
	 * objectStoreName may be left out of this action's config because createFromJSON then takes it
	 * from the parent action's value.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList("objectStoreName");
	
	private static final List<String> EXPECTEDCONFIGPARAMS= Arrays.asList("granteeSettings");
	
	/**
	 * The defaults recorded here match the fallbacks createFromJSON applies itself:
	 * replaceAccessRights becomes false and name becomes the placeholder text when absent.
	 */
	private static final Map<String, AbstractAction.Optional> OPTIONALCONFIGPARAMS = new HashMap<String, AbstractAction.Optional>();
	
	static {
		OPTIONALCONFIGPARAMS.put("replaceAccessRights", new AbstractAction.Optional(true, "false"));
		OPTIONALCONFIGPARAMS.put("name", new AbstractAction.Optional(true, "-No name specified-"));
	}
	
	/**
	 * objectStoreName is read before validation, so outside validation mode a value missing from
	 * both this config and the parent is caught by the null check. In validation mode nothing is
	 * thrown; problems go to validateConfig along with the stats. Outside validation, both
	 * required checks apply only when the action is enabled, so a disabled action with no
	 * granteeSettings still builds with an empty list.
	 */
	public static ModifyObjectStoreSecurityAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, config);
		
		String objectStoreName = config.has("objectStoreName") ? resolve(localConfig, config.getString("objectStoreName")) : parent.getValue("objectStoreName");
		
		if (localConfig.isOnlyValidation()) {
			validateConfig( (debug.isInfoLoggable(CLASSNAME) ?  debug : null), indent, false, "ModifyObjectStoreSecurityAction",localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, 
					EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
			if (ModifyObjectStoreSecurityAction.isEnabled(debug, parent, config)) {
				if (objectStoreName == null) {
					throw new IllegalArgumentException("Parameter 'objectStoreName' is missing");
				}
				if (! config.has("granteeSettings")) {
					throw new IllegalArgumentException("Parameter 'granteeSettings' is missing");
				}
			}
		}
	
		String name = config.has("name") ? resolve(localConfig, config.getString("name")) : "-No name specified-";
		
		// getBoolean returns a primitive that is autoboxed, so the field set from here is never
		// null and toJSON always writes replaceAccessRights for actions built this way.
		Boolean isReplaceAccessRights = config.has("replaceAccessRights") ? config.getBoolean("replaceAccessRights") : Boolean.FALSE;
		
		// The action is created before its grantee settings because each setting keeps a reference
		// to it and reads its enabled flag as a default.
		ModifyObjectStoreSecurityAction result = new ModifyObjectStoreSecurityAction(commonData, name, objectStoreName, isReplaceAccessRights);

		List<GranteeSetting> granteeSesttings=new ArrayList<GranteeSetting>();
		
		// A missing array gives size 0 and an empty list, which run then treats as no changes to
		// collect.
		JSONArray arr = config.has("granteeSettings") ? config.getJSONArray("granteeSettings") : null;
		{
			int size = arr != null ? arr.length() : 0;
			
			for (int i=0;i<size; i++) {
				granteeSesttings.add(GranteeSetting.createFromJSON(localConfig, result, arr.getJSONObject(i)));
			}
		}
		result.addGranteeSettings(granteeSesttings);
		return result;
	}
	
	/**
	 * One grantee entry: who receives which rights on the object store and how. Fields stay null
	 * when their key is absent, and run passes them unchanged to ObjectStoreModification.
	 */
	public static class GranteeSetting {
		
		private ModifyObjectStoreSecurityAction parent=null;
		private boolean isEnabled;
		private String grantee;
		private GRANTEETYPE granteeType;
		private SECURITYACTION action;
		private ACCESSTYPE accessType;
		private SECURITYINHERITABLEDEPTH inheritableDepth;
		private List<OBJECTSTOREACCESSRIGHT> accessRights;
		
		
		public static GranteeSetting createFromJSON(ILocalConfig localConfig, ModifyObjectStoreSecurityAction parent, JSONObject config) {
			// A per-setting enabled value overrides the parent's flag; for example a disabled
			// entry inside an enabled action is left out by run.
			boolean isEnabled = config.has("enabled") ? config.getBoolean("enabled") : parent.isEnabled;
			String granteeName = config.has("granteeName") ? resolve(localConfig, config.getString("granteeName")) : null;
			String granteeTypeStr = config.has("granteeType") ? resolve(localConfig, config.getString("granteeType")) : null;
			// granteeType and action are parsed even when the key is absent, so parse receives
			// null in that case; the other three optional values stay null instead of being
			// parsed.
			GRANTEETYPE granteeType = GRANTEETYPE.parse(granteeTypeStr);
			String actionStr = config.has("action") ? resolve(localConfig, config.getString("action")) : null;
			SECURITYACTION action = SECURITYACTION.parse(actionStr);
			String accessTypeStr = config.has("accessType") ? resolve(localConfig, config.getString("accessType")) : null;
			ACCESSTYPE accessType = (accessTypeStr != null) ?  ACCESSTYPE.parse(accessTypeStr) : null;
			String inheritableDepthStr =  config.has("inheritableDepth") ? resolve(localConfig, config.getString("inheritableDepth")) : null;
			SECURITYINHERITABLEDEPTH inheritableDepth = (inheritableDepthStr != null) ? SECURITYINHERITABLEDEPTH.parse(inheritableDepthStr) : null;
			// accessRights is one string holding several rights; parseStringList splits it here
			// and serializeToString joins the list back in toJSON.
			String accessRightsStr = config.has("accessRights") ? resolve(localConfig, config.getString("accessRights")) : null;
			List<OBJECTSTOREACCESSRIGHT> accessRights =  (accessRightsStr != null) ? OBJECTSTOREACCESSRIGHT.parseStringList(accessRightsStr) : null;
			
			return new GranteeSetting(parent, isEnabled, granteeName, granteeType, action, accessType, inheritableDepth, accessRights);
		}
		
		public GranteeSetting(ModifyObjectStoreSecurityAction parent, boolean isEnabled, String grantee, GRANTEETYPE granteeType, SECURITYACTION action, ACCESSTYPE accessType,
				SECURITYINHERITABLEDEPTH inheritableDepth, List<OBJECTSTOREACCESSRIGHT> accessRights) {
			super();
			this.parent = parent;
			this.isEnabled = isEnabled;
			this.grantee = grantee;
			this.granteeType = granteeType;
			this.action = action;
			this.accessType = accessType;
			this.inheritableDepth = inheritableDepth;
			this.accessRights = accessRights;
		}
		
		public JSONObject toJSON() {
			JSONObject result = new JSONObject();
			
			// enabled is written as the string "true" or "false"; org.json's getBoolean accepts
			// those strings, so createFromJSON can read it back.
			result.put("enabled", String.valueOf(isEnabled));
			result.put("granteeName", grantee);
			result.put("granteeType", granteeType.getLabel());
			// Null optional values are left out rather than written, so reading the JSON again
			// yields null for them once more.
			if (action != null) {
				result.put("action", action.getLabel());
			}
			if (accessType != null) {
				result.put("accessType", accessType.getLabel());
			}
			if (inheritableDepth != null) {
				result.put("inheritableDepth", inheritableDepth.getLabel2());
			}
			if (accessRights != null) {
				result.put("accessRights", OBJECTSTOREACCESSRIGHT.serializeToString(accessRights));
			}
			
			return result;
		}
		
	}
	
	private String name;
	private String objectStoreName;
	/**
	 * Boxed, so a caller of the constructor may pass null, in which case toJSON omits the key.
	 */
	private Boolean isReplaceAccessRights;
	private List<GranteeSetting> granteeSettings= new ArrayList<GranteeSetting>();
	
	public ModifyObjectStoreSecurityAction(CommonData commonData, String name, String objectStoreName, Boolean isReplaceAccessRights) {
		super(commonData, false);
		this.name = name;
		this.objectStoreName = objectStoreName;
		this.isReplaceAccessRights = isReplaceAccessRights;
	}
	
	/**
	 * Replaces the whole list rather than appending to it; a null argument keeps the current list,
	 * which starts out empty.
	 */
	public void addGranteeSettings(List<GranteeSetting> granteeSesttings) {
		if (granteeSesttings != null) {
			this.granteeSettings = granteeSesttings;
		}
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
		JSONObject result = toJSONCommon();

		result.put("name", name);
		result.put("objectStoreName", objectStoreName);
		if (isReplaceAccessRights != null) {
			result.put("replaceAccessRights", isReplaceAccessRights);	
		}
		
		JSONArray arr = new JSONArray();
		for (GranteeSetting setting : granteeSettings) {
			arr.put(setting.toJSON());
		}
		
		result.put("granteeSettings", arr);
		
		return result;
	}

	@Override
	protected String getSubActionLabel(@SuppressWarnings("rawtypes") Class clazz) {
		String superLabel = super.getSubActionLabel(clazz);
	
		// The name is appended only when no description is set; for example name "Grant admins"
		// gives the parent label followed by " - Grant admins".
		return superLabel + (description == null ?  (" - " + name) : "");
	}
	
	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, String> globalContext,
			Map<String, Object> internalContext) {
		
		boolean isFineLoggable =  debug.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();
		
		ObjectStoreSecurityChanges changes = new ObjectStoreSecurityChanges();

		// Any non-null status from the disabled-action check ends the run as SKIP, before the
		// start line is printed and before any connection is made.
		AutomationActionStatus subStatus =  handleTestForDisabledSubAction(debug, isFineLoggable, this.getClass(), indentStr);
		
		if (subStatus != null) {
			return AutomationActionStatus.SKIP;
		}

		printStartSubAction(debug, isFineLoggable, this.getClass(), indentStr); 

		// Disabled grantee settings are dropped here; the remaining ones are collected in list
		// order and applied together in one call.
		for (GranteeSetting granteeSetting : granteeSettings) {
			if (granteeSetting.isEnabled) {
				ObjectStoreModification mod = new ObjectStoreModification(granteeSetting.grantee, granteeSetting.granteeType, granteeSetting.action, granteeSetting.accessType, granteeSetting.inheritableDepth, granteeSetting.accessRights);
				changes.addObjectStoreChange(mod);
			}
		}
		
		CPEConnection cpeConnection = null;
		
		try {
		
			// A connection failure is reported and returns early; the outer finally still runs, so
			// the close call receives the still-null connection and the completion line is
			// printed.
			try {
				cpeConnection = CPEManagerUtil.connectToCPEObjectStore( debug, rConfig, cpeUrlPrefix, objectStoreName );
			} catch (RuntimeException e) {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "run", "Failure - Logging into object store '" + objectStoreName + "' failed - " + e);
				}
				SysOut.println(indentStr + "Failure - Logging into object store '" + objectStoreName + "' failed - " + e);
				// isSkipSubactionsOnFailure chooses between plain FAILURE and FAILUREANDSKIP; the
				// same choice is made when applying the changes fails.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP :  AutomationActionStatus.FAILURE;
			}
	
			// The replace flag and all collected changes are passed through unchanged in a single
			// call against the open connection.
			ObjectStoreSecurityChangeResult objectStoreSecurityChangeResult = CPEManagerUtil.applyObjectStorePermissionChanges(debug, indentStr, cpeConnection, this.isReplaceAccessRights,
																												changes);
			// There are three outcomes. Success with nothing modified means the store already
			// matched and gives SKIP. No success gives a failure status carrying the reported
			// error. Success with modification gives SUCCESS.
			if (objectStoreSecurityChangeResult.isSucess() && !objectStoreSecurityChangeResult.hasBeenModified()) {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "run", "Skipping modification of object store security for object store '" + objectStoreName + "' - Object store security already set correctly");
				}
				SysOut.println(indentStr + "Skipping modification of object store security for object store '" + objectStoreName + "' - Object store security already set correctly");
				return AutomationActionStatus.SKIP;
			} else if (!objectStoreSecurityChangeResult.isSucess()) {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "run", "Failure to modify object store security for" + "object store '" + objectStoreName + "' - Error: '" + objectStoreSecurityChangeResult.getErrorMessage() +  "'");
				}
				SysOut.println(indentStr + "Failure to modify object store security for object store '" + objectStoreName + "' - Error: '" + objectStoreSecurityChangeResult.getErrorMessage() +  "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP :  AutomationActionStatus.FAILURE;
			} else {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "run", "Successfully modified object store security for object store '" + objectStoreName + "'");
				}
				SysOut.println(indentStr + "Successfully modified object store security for object store '" + objectStoreName + "'");
				return AutomationActionStatus.SUCCESS;
			}
		} finally {
			CPEManagerUtil.closeCPEConnection(debug, cpeConnection);

			printCompleteSubAction(debug, isFineLoggable, this.getClass(), indentStr, start); 
		}

	}

	

}
