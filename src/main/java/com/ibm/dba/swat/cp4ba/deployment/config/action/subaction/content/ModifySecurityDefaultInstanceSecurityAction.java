/*
 * Reads a configuration that changes class-level security in a content object store, and applies
 * those changes in one batch. createFromJSON builds a three-level tree: the action, one
 * ClassDefinition for each entry of "classes", and one GranteeSetting for each entry of
 * "granteeSettings". Each child keeps a reference to its parent. run walks the tree and skips
 * disabled classes and grantees. For each grantee it builds two DISSModification objects, one for
 * default instance security and one for security, and collects them per class in a
 * DISSSecurityChanges. It passes that batch to CPEManagerUtil in a single call. The toJSON methods
 * write the tree back under the same keys it is read from.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ACCESSTYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CLASSACCESSRIGHT;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.DISSModification;
import com.ibm.dba.swat.cp4ba.deployment.util.content.DISSSecurityChanges;
import com.ibm.dba.swat.cp4ba.deployment.util.content.GRANTEETYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.SECURITYACTION;
import com.ibm.dba.swat.cp4ba.deployment.util.content.SECURITYINHERITABLEDEPTH;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifySecurityDefaultInstanceSecurityAction extends AbstractAction implements ISubAction {

	public static final String CLASSNAME = ModifySecurityDefaultInstanceSecurityAction.class.getName();
	public static final String IDENTIFIER = "MODIFYCLASSSECURITY";

	/**
	 * Passed to validateConfig as the keys required when a parent supplies context; the list for
	 * the no-parent case is empty.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList("objectStoreName", "classes");
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList();
	/**
	 * Raw map of optional keys for validateConfig; "name" gets the same default label that
	 * createFromJSON falls back to.
	 */
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap();
	static {
		OPTIONALCONFIGPARAMS.put("name", new Optional(true, "-No name specified-"));
	}

	/**
	 * Resolves the object store name, then checks the configuration, then builds the action and
	 * its class tree. In validation-only mode, problems go through validateConfig into stats and
	 * nothing is thrown here. Otherwise, missing required keys throw IllegalArgumentException, but
	 * only if the action is enabled.
	 */
	public static ModifySecurityDefaultInstanceSecurityAction createFromJSON(ILog debug, int indent,
			ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		List<ClassDefinition> changes = new ArrayList<>();
		CommonData commonData = getCommonData(debug, parent, config);
		// A value in the config wins and is passed through resolve; otherwise the parent's value
		// is used unchanged and may be null.
		String objectStoreName = config.has("objectStoreName") ? resolve(localConfig, config.getString("objectStoreName"))
				: parent.getValue("objectStoreName");
		// The debug log is handed to validateConfig only when info logging is on for this class;
		// otherwise null is passed.
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false,
					"ModifySecurityDefaultInstanceSecurityAction", localConfig.isOnlyValidationWithInfo(), stats,
					parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null,
					OPTIONALCONFIGPARAMS);
		} else {
			// A disabled action skips these checks, so it can be built with a null object store
			// name and no classes.
			if (isEnabled(debug, parent, config)) {
				if (objectStoreName == null)
					throw new IllegalArgumentException("Parameter '" + "objectStoreName" + "' is missing");
				if (!config.has("classes"))
					throw new IllegalArgumentException("Parameter '" + "classes" + "' is missing");
			}
		}
		String name = config.has("name") ? resolve(localConfig, config.getString("name")) : "-No name specified-";
		ModifySecurityDefaultInstanceSecurityAction result = new ModifySecurityDefaultInstanceSecurityAction(
				commonData, name, objectStoreName);

		// A missing "classes" key gives size 0 and leaves the action with an empty class list.
		JSONArray arr = config.has("classes") ? config.getJSONArray("classes") : null;
		int size = arr != null ? arr.length() : 0;
		for (int i = 0; i < size; i++) {
			JSONObject obj = arr.getJSONObject(i);
			changes.add(ClassDefinition.createFromJSON(localConfig, result, obj));
		}
		// The action is created before its classes are parsed because each ClassDefinition needs
		// it as its parent.
		result.setClassDefinitions(changes);
		return result;
	}

	/**
	 * One class symbolic name, two replace flags (default instance security and security), and the
	 * grantee settings for that class.
	 */
	public static class ClassDefinition {

		public static ClassDefinition createFromJSON(ILocalConfig localConfig,
				ModifySecurityDefaultInstanceSecurityAction parent, JSONObject config) {
			// Enabled defaults to true. Grantee settings without their own "enabled" key inherit
			// this value.
			boolean isEnabled = config.has("enabled") ? config.getBoolean("enabled") : true;
			String symbolicName = config.has("classSymbolicName")
					? resolve(localConfig, config.getString("classSymbolicName"))
					: null;
			// Both replace flags default to FALSE, so this factory never leaves them null; the
			// null checks in toJSON only matter for objects built directly through the
			// constructor.
			Boolean isDefaultInstanceSecurityReplaceAccessRights = config.has("defaultInstanceSecurityReplaceAccessRights")
					? config.getBoolean("defaultInstanceSecurityReplaceAccessRights")
					: Boolean.FALSE;
			Boolean isSecurityReplaceAccessRights = config.has("securityReplaceAccessRights")
					? config.getBoolean("securityReplaceAccessRights")
					: Boolean.FALSE;

			ClassDefinition classDefinition = new ClassDefinition(parent, isEnabled, symbolicName,
					isDefaultInstanceSecurityReplaceAccessRights, isSecurityReplaceAccessRights);
			List<GranteeSetting> granteeSesttings = new ArrayList<>();
			JSONArray arr = config.has("granteeSettings") ? config.getJSONArray("granteeSettings") : null;
			int size = arr != null ? arr.length() : 0;
			for (int i = 0; i < size; i++) {
				granteeSesttings.add(GranteeSetting.createFromJSON(localConfig, classDefinition, arr.getJSONObject(i)));
			}
			// The factory always supplies a list here, possibly empty, so run can iterate without
			// a null check.
			classDefinition.addGranteeSettings(granteeSesttings);
			return classDefinition;
		}

		private ModifySecurityDefaultInstanceSecurityAction parent; // For context
		private boolean isEnabled;
		private String symbolicName;
		private Boolean disReplaceInstance;
		private Boolean sReplaceInstance;
		private List<GranteeSetting> granteeSettings = new ArrayList<>();

		public ClassDefinition(ModifySecurityDefaultInstanceSecurityAction parent, boolean isEnabled, String symbolicName,
				Boolean disReplaceInstance, Boolean sReplaceInstance) {
			super();
			this.isEnabled = isEnabled;
			this.parent = parent;
			this.symbolicName = symbolicName;
			this.disReplaceInstance = disReplaceInstance;
			this.sReplaceInstance = sReplaceInstance;
		}

		/**
		 * Replaces the whole list rather than appending to it; the list passed in is kept by
		 * reference.
		 */
		public void addGranteeSettings(List<GranteeSetting> granteeSesttings) {
			this.granteeSettings = granteeSesttings;
		}

		public JSONObject toJSON() {
			JSONArray arr = new JSONArray();
			for (GranteeSetting setting : granteeSettings) {
				arr.put(setting.toJSON());
			}
			JSONObject result = new JSONObject();
			// Enabled is written as the string "true" or "false"; org.json's getBoolean in
			// createFromJSON accepts that form when the JSON is read back.
			result.put("enabled", String.valueOf(isEnabled));
			result.put("classSymbolicName", symbolicName);
			if (disReplaceInstance != null) {
				result.put("defaultInstanceSecurityReplaceAccessRights", disReplaceInstance);
			}
			if (sReplaceInstance != null) {
				result.put("securityReplaceAccessRights", sReplaceInstance);
			}
			result.put("granteeSettings", arr);
			return result;
		}
	}

	/**
	 * One grantee's settings for one class, held as two parallel groups: the dis* fields for
	 * default instance security and the s* fields for security.
	 */
	public static class GranteeSetting {

		public static GranteeSetting createFromJSON(ILocalConfig localConfig, ClassDefinition parent,
				JSONObject config) {
			// Without its own "enabled" key a grantee takes its class's flag; for example, a
			// grantee under a class with "enabled": false also becomes false.
			boolean isEnabled = config.has("enabled") ? config.getBoolean("enabled") : parent.isEnabled;
			String granteeName = config.has("granteeName") ? resolve(localConfig, config.getString("granteeName"))
					: null;
			String granteeTypeStr = config.has("granteeType") ? resolve(localConfig, config.getString("granteeType"))
					: null;
			// GRANTEETYPE.parse and SECURITYACTION.parse are called even when the key is absent
			// and the string is null. Access type, depth and rights are parsed only when present.
			GRANTEETYPE granteeType = GRANTEETYPE.parse(granteeTypeStr);

			// Default instance security
			String disActionStr = config.has("defaultInstanceSecurityAction")
					? resolve(localConfig, config.getString("defaultInstanceSecurityAction"))
					: null;
			SECURITYACTION disAction = SECURITYACTION.parse(disActionStr);

			String disAccessTypeStr = config.has("defaultInstanceSecurityAccessType")
					? resolve(localConfig, config.getString("defaultInstanceSecurityAccessType"))
					: null;
			// Access type, depth and rights stay null when their key is missing, and toJSON then
			// leaves the key out.
			ACCESSTYPE disAccessType = disAccessTypeStr != null ? ACCESSTYPE.parse(disAccessTypeStr) : null;

			String defaultInstanceSecurityInheritableDepthStr = config.has("defaultInstanceSecurityInheritableDepth")
					? resolve(localConfig, config.getString("defaultInstanceSecurityInheritableDepth"))
					: null;
			SECURITYINHERITABLEDEPTH defaultInstanceSecurityInheritableDepth = defaultInstanceSecurityInheritableDepthStr != null ? SECURITYINHERITABLEDEPTH.parse(defaultInstanceSecurityInheritableDepthStr) : null;

			String defaultInstanceSecurityAccessRightsStr = config.has("defaultInstanceSecurityAccessRights")
					? resolve(localConfig, config.getString("defaultInstanceSecurityAccessRights"))
					: null;
			// Default instance security rights and security rights use different CLASSACCESSRIGHT
			// parsers, so the same text may parse differently for the two sides.
			List<CLASSACCESSRIGHT> defaultInstanceSecurityAccessRights = defaultInstanceSecurityAccessRightsStr != null
					? CLASSACCESSRIGHT.parseStringListDefaultInstanceSecurity(defaultInstanceSecurityAccessRightsStr)
					: null;

			// Security
			String sActionStr = config.has("securityAction") ? resolve(localConfig, config.getString("securityAction"))
					: null;
			SECURITYACTION sAction = SECURITYACTION.parse(sActionStr);

			String sAccessTypeStr = config.has("securityAccessType")
					? resolve(localConfig, config.getString("securityAccessType"))
					: null;
			ACCESSTYPE sAccessType = sAccessTypeStr != null ? ACCESSTYPE.parse(sAccessTypeStr) : null;

			String securityInheritableDepthStr = config.has("securityInheritableDepth")
					? resolve(localConfig, config.getString("securityInheritableDepth"))
					: null;
			SECURITYINHERITABLEDEPTH securityInheritableDepth = securityInheritableDepthStr != null
					? SECURITYINHERITABLEDEPTH.parse(securityInheritableDepthStr)
					: null;

			String securityAccessRightsStr = config.has("securityAccessRights")
					? resolve(localConfig, config.getString("securityAccessRights"))
					: null;
			List<CLASSACCESSRIGHT> securityAccessRights = securityAccessRightsStr != null
					? CLASSACCESSRIGHT.parseStringListSecurity(securityAccessRightsStr)
					: null;

			return new GranteeSetting(parent, isEnabled, granteeName, granteeType, disAction, disAccessType,
					defaultInstanceSecurityInheritableDepth, defaultInstanceSecurityAccessRights, sAction,
					sAccessType, securityInheritableDepth, securityAccessRights);
		}

		/**
		 * Both GranteeSetting and ClassDefinition set this parent reference but never read it in
		 * their own code.
		 */
		private ClassDefinition parent; // For context
		private boolean isEnabled;
		private String grantee;
		private GRANTEETYPE granteeType;
		private SECURITYACTION disAction;
		private ACCESSTYPE disAccessType;
		private SECURITYINHERITABLEDEPTH disInheritableDepth;
		private List<CLASSACCESSRIGHT> disAccessRights;
		private SECURITYACTION sAction;
		private ACCESSTYPE sAccessType;
		private SECURITYINHERITABLEDEPTH sInheritableDepth;
		private List<CLASSACCESSRIGHT> sAccessRights;

		public GranteeSetting(ClassDefinition parent, boolean isEnabled, String grantee, GRANTEETYPE granteeType,
				SECURITYACTION disAction, ACCESSTYPE disAccessType, SECURITYINHERITABLEDEPTH disInheritableDepth,
				List<CLASSACCESSRIGHT> disAccessRights, SECURITYACTION sAction, ACCESSTYPE sAccessType,
				SECURITYINHERITABLEDEPTH sInheritableDepth, List<CLASSACCESSRIGHT> sAccessRights) {
			super();
			this.parent = parent;
			this.isEnabled = isEnabled;
			this.grantee = grantee;
			this.granteeType = granteeType;
			this.disAction = disAction;
			this.disAccessType = disAccessType;
			this.disInheritableDepth = disInheritableDepth;
			this.disAccessRights = disAccessRights;
			this.sAction = sAction;
			this.sAccessType = sAccessType;
			this.sInheritableDepth = sInheritableDepth;
			this.sAccessRights = sAccessRights;

		}

		public JSONObject toJSON() {
			JSONObject result = new JSONObject();
			result.put("enabled", String.valueOf(isEnabled));
			result.put("granteeName", grantee);
			// Written without a null check, unlike the optional fields below, so granteeType must
			// be non-null when toJSON is called.
			result.put("granteeType", granteeType.getLabel());
			if (disAction != null)
				result.put("defaultInstanceSecurityAction", disAction.getLabel());
			if (disAccessType != null)
				result.put("defaultInstanceSecurityAccessType", disAccessType.getLabel());
			// Inheritable depth is written with getLabel2, not getLabel as the action and access
			// type are.
			if (disInheritableDepth != null)
				result.put("defaultInstanceSecurityInheritableDepth", disInheritableDepth.getLabel2());
			if (disAccessRights != null)
				result.put("defaultInstanceSecurityAccessRights",
						CLASSACCESSRIGHT.serializeToString(disAccessRights));
			if (sAction != null)
				result.put("securityAction", sAction.getLabel());
			if (sAccessType != null)
				result.put("securityAccessType", sAccessType.getLabel());
			if (sInheritableDepth != null)
				result.put("securityInheritableDepth", sInheritableDepth.getLabel2());
			if (sAccessRights != null)
				result.put("securityAccessRights", CLASSACCESSRIGHT.serializeToString(sAccessRights));
			return result;
		}
	}

	// Parameters
	private String name;
	private String objectStoreName;
	/**
	 * Starts empty so run and toJSON work even if setClassDefinitions is never called or is given
	 * null.
	 */
	private List<ClassDefinition> classDefinitions = new ArrayList<>();

	public ModifySecurityDefaultInstanceSecurityAction(CommonData commonData, String name, String objectStoreName) {
		super(commonData, false);
		this.name = name;
		this.objectStoreName = objectStoreName;
	}

	/**
	 * A null argument is ignored and the current list is kept.
	 */
	public void setClassDefinitions(List<ClassDefinition> classDefinitions) {
		if (classDefinitions != null)
			this.classDefinitions = classDefinitions;
	}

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
		result.put("objectStoreName", objectStoreName);
		result.put("name", name);
		JSONArray arr = new JSONArray();
		for (ClassDefinition change : classDefinitions) {
			arr.put(change.toJSON());
		}
		result.put("classes", arr);
		return result;
	}

	@SuppressWarnings("rawtypes")
	protected String getSubActionLabel(Class clazz) {
		String superLabel = super.getSubActionLabel(clazz);
		// The action's name is added to the label only when no description is set.
		return superLabel + (this.description == null ? (" - " + name) : "");
	}

	/**
	 * Builds one DISSSecurityChanges from all enabled classes and applies it with a single
	 * CPEManagerUtil call. The completion message is printed whether that call returns or throws,
	 * and any exception propagates to the caller.
	 */
	public AutomationActionStatus run(final ILog debug, final int indent, final RetrievalConfig rConfig,
			final ILocalConfig localConfig, Map<String, String> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		// Start time in milliseconds, passed to printCompleteSubAction to report how long the run
		// took.
		long start = System.currentTimeMillis();
		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();
		DISSSecurityChanges changes = new DISSSecurityChanges();
		// The disabled check sits outside the try block, so a skipped sub-action prints neither a
		// start nor a completion message.
		if (handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr) != null)
			return AutomationActionStatus.SKIP;
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr);
		try {
			for (ClassDefinition classDefinition : classDefinitions) {
				if (!classDefinition.isEnabled)
					continue;
				// TreeMaps keyed by grantee name keep entries sorted. If two settings in one class
				// name the same grantee, the later one replaces the earlier. An enabled grantee
				// needs a granteeName, because a TreeMap with natural ordering rejects null keys.
				Map<String, DISSModification> disMods = new TreeMap();
				Map<String, DISSModification> sMods = new TreeMap();
				for (GranteeSetting granteeSetting : classDefinition.granteeSettings) {
					if (!granteeSetting.isEnabled)
						continue;
					// Each enabled grantee adds an entry to both maps, even if it configures only
					// one side; the other side's null action and fields are passed through as they
					// are.
					DISSModification disMod = new DISSModification(
							granteeSetting.grantee, 
							granteeSetting.granteeType, 
							granteeSetting.disAction, 
							granteeSetting.disAccessType,
							granteeSetting.disInheritableDepth, 
							granteeSetting.disAccessRights);
					disMods.put(granteeSetting.grantee, disMod);
					DISSModification sMod = new DISSModification(
							granteeSetting.grantee, 
							granteeSetting.granteeType, 
							granteeSetting.sAction, 
							granteeSetting.sAccessType,
							granteeSetting.sInheritableDepth, 
							granteeSetting.sAccessRights);
					sMods.put(granteeSetting.grantee, sMod);
				}
				// Called once for each enabled class, even if all its grantees are disabled; in
				// that case both maps are empty.
				changes.addClassChanges(classDefinition.symbolicName, classDefinition.disReplaceInstance, disMods,
						classDefinition.sReplaceInstance, sMods);
			}

			// Runs once after every class has been collected; if no class is enabled, an empty
			// change set is still passed.
			CPEManagerUtil.applyClassPermissionChanges(debug, indentStr, rConfig, cpeUrlPrefix, objectStoreName, changes);
			// SUCCESS is returned only if the apply call completes without throwing.
			return AutomationActionStatus.SUCCESS;
		} finally {
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start);
		}
	}

}
