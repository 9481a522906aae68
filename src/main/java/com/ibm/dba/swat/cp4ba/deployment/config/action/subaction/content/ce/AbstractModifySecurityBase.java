/*
 * Parses and holds per-grantee security settings that object store sub-actions share.
 * GranteeSetting.createFromJSON reads a grantee's name, type and case flags, plus up to two groups
 * of settings: default instance security and security. Each group is read only when the caller's
 * flag asks for it and its action string is non-blank; otherwise its fields stay null. The
 * constructor normalizes the grantee name, and toJSON writes the stored values back under the keys
 * createFromJSON reads. The outer class itself only forwards CommonData to
 * AbstractActionSubActionBase.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ACCESSTYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CLASSACCESSRIGHT;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.GRANTEETYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.SECURITYACTION;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.SECURITYINHERITABLEDEPTH;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.Util;

import java.util.List;

import org.json.JSONObject;

public abstract class AbstractModifySecurityBase extends AbstractActionSubActionBase
{
	/**
	 * Config keys shared with subclasses.
	 */
	protected static final String OBJECTSTORENAME = "objectStoreName";
	protected static final String USERNAME = "username";
	protected static final String PASSWORD = "password";
	
	/**
	 * Parent of grantee settings; its private enabled flag is the fallback when a grantee entry
	 * has no "enabled" key.
	 */
	protected static abstract class BaseDefinition
	{		
		private boolean isEnabled;
	}
	
	public static class GranteeSetting
	{
		public static GranteeSetting createFromJSON(ILog debug, ILocalConfig localConfig, BaseDefinition parent, JSONObject config, boolean hasDefaultInstanceSecurity, boolean hasSecurity)
		{
			try
			{			
				// "enabled" is read as a string, and Boolean.valueOf gives true only for "true" in
				// any letter case, so "yes" or "1" mean false.
				boolean isEnabled = config.has("enabled") ? Boolean.valueOf(config.getString("enabled")) : parent.isEnabled;
				// Defaults to true, so the constructor normalizes names unless the config sets
				// this to false.
				boolean isNonCaseSensitiveOrg = config.has("isNonCaseSensitiveOrg") ? config.getBoolean("isNonCaseSensitiveOrg") : true;
				String granteeName = config.has("granteeName") ? resolve(debug, localConfig, config.getString("granteeName")) : null;
				
				String granteeTypeStr = config.has("granteeType") ? resolve(debug, localConfig, config.getString("granteeType")) : null;
				// The type string is passed to GRANTEETYPE.parse even when the key is absent and
				// the string is null.
				GRANTEETYPE granteeType = GRANTEETYPE.parse(granteeTypeStr);
				
				boolean isNonCaseSensitive = config.has("isNonCaseSensitive") ? config.getBoolean("isNonCaseSensitive") : false;
				SECURITYACTION disAction = null; 
				ACCESSTYPE disAccessType = null;
				SECURITYINHERITABLEDEPTH disInheritableDepth = null;
				List<CLASSACCESSRIGHT> disAccessRights = null;
				
				// Each flag lets a caller request only the groups it uses, and keys of a group
				// that was not requested are ignored even when present.
				if (hasDefaultInstanceSecurity)
				{
					String disActionStr = config.has("defaultInstanceSecurityAction") ? resolve(debug, localConfig, config.getString("defaultInstanceSecurityAction")) : null;
					// A missing or blank action string leaves the whole group null, even if an
					// access type, depth or rights are given.
					if ((disActionStr != null) && (disActionStr.trim().length() > 0))
					{
						disAction = SECURITYACTION.parse(disActionStr);
						String disAccessTypeStr = config.has("defaultInstanceSecurityAccessType") ? resolve(debug, localConfig, config.getString("defaultInstanceSecurityAccessType")) : null;
						disAccessType = (disAccessTypeStr != null) ? ACCESSTYPE.parse(disAccessTypeStr) : null;
						
						String defaultInstanceSecurityInheritableDepthStr = config.has("defaultInstanceSecurityInheritableDepth") ? resolve(debug, localConfig, config.getString("defaultInstanceSecurityInheritableDepth")) : null;
						disInheritableDepth = (defaultInstanceSecurityInheritableDepthStr != null) ? SECURITYINHERITABLEDEPTH.parse(defaultInstanceSecurityInheritableDepthStr) : null;
						
						// The depth variable is reused here to hold the access-rights string,
						// which is split into a list by the default-instance-security parser.
						defaultInstanceSecurityInheritableDepthStr = config.has("defaultInstanceSecurityAccessRights") ? resolve(debug, localConfig, config.getString("defaultInstanceSecurityAccessRights")) : null;
						disAccessRights = (defaultInstanceSecurityInheritableDepthStr != null) ? CLASSACCESSRIGHT.parseStringListDefaultInstanceSecurity(defaultInstanceSecurityInheritableDepthStr) : null;
					}
				}
				SECURITYACTION sAction = null;
				ACCESSTYPE sAccessType = null;
				SECURITYINHERITABLEDEPTH sInheritableDepth = null;
				List<CLASSACCESSRIGHT> sAccessRights = null;
				if (hasSecurity)
				{
					String sActionStr = config.has("securityAction") ? resolve(debug, localConfig, config.getString("securityAction")) : null;
					if ((sActionStr != null) && (sActionStr.trim().length() > 0))
					{
						sAction = SECURITYACTION.parse(sActionStr);
						String sAccessTypeStr = config.has("securityAccessType") ? resolve(debug, localConfig, config.getString("securityAccessType")) : null;
						sAccessType = (sAccessTypeStr != null) ? ACCESSTYPE.parse(sAccessTypeStr) : null;
						
						String securityInheritableDepthStr = config.has("securityInheritableDepth") ? resolve(debug, localConfig, config.getString("securityInheritableDepth")) : null;
						sInheritableDepth = (securityInheritableDepthStr != null) ? SECURITYINHERITABLEDEPTH.parse(securityInheritableDepthStr) : null;
						
						securityInheritableDepthStr = config.has("securityAccessRights") ? resolve(debug, localConfig, config.getString("securityAccessRights")) : null;
						// Security rights go through their own parser, parseStringListSecurity,
						// not the default-instance one.
						sAccessRights = (securityInheritableDepthStr != null) ? CLASSACCESSRIGHT.parseStringListSecurity(securityInheritableDepthStr) : null; 
					}
				}
				return new GranteeSetting(parent, isEnabled, isNonCaseSensitiveOrg, granteeName, granteeType, isNonCaseSensitive, disAction, disAccessType, disInheritableDepth, disAccessRights, sAction, sAccessType, sInheritableDepth, sAccessRights);
			}
			catch (RuntimeException rex)
			{
				// Logs the error with the failing JSON fragment indented by one space, then
				// rethrows the same exception so the caller still sees it.
				debug.logFine(CLASSNAME, "createFromJSON", "Error parsing JSON: "+rex+"\n"+Util.getStacktrace(rex)+"\n\nJSON fragment:\n"+config.toString(1));
				throw rex;
			}
		}
	
		protected BaseDefinition parent;
		protected boolean isEnabled;
		/**
		 * Holds the name as normalized by the constructor, not the raw config value.
		 */
		protected String grantee;
		protected GRANTEETYPE granteeType;
		protected boolean isNonCaseSensitive;
		
		/**
		 * The dis fields hold the default instance security group and the s fields hold the
		 * security group; each field is null when its group or key was not read.
		 */
		protected SECURITYACTION disAction;
		protected ACCESSTYPE disAccessType;
		protected SECURITYINHERITABLEDEPTH disInheritableDepth;
		protected List<CLASSACCESSRIGHT> disAccessRights;
		
		protected SECURITYACTION sAction;
		protected ACCESSTYPE sAccessType;
		protected SECURITYINHERITABLEDEPTH sInheritableDepth;
		protected List<CLASSACCESSRIGHT> sAccessRights;
		
		public GranteeSetting(BaseDefinition parent, boolean isEnabled, boolean isNonCaseSensitiveOrg, String grantee, GRANTEETYPE granteeType, boolean isNonCaseSensitive, SECURITYACTION disAction, ACCESSTYPE disAccessType, SECURITYINHERITABLEDEPTH disInheritableDepth, List<CLASSACCESSRIGHT> disAccessRights, SECURITYACTION sAction, ACCESSTYPE sAccessType, SECURITYINHERITABLEDEPTH sInheritableDepth, List<CLASSACCESSRIGHT> sAccessRights)
		{
			this.parent = parent;
			this.isEnabled = isEnabled;
			// Only the text from the first comma onward is lower-cased:
			// "CN=Admins,OU=Sales,O=Example" becomes "CN=Admins,ou=sales,o=example", and a name
			// without a comma is kept as is.
			if (isNonCaseSensitiveOrg) 
			{
				// keep the first name component as is, lower-case the rest of the distinguished name
				int sepIndex = grantee.indexOf(",");
				if (sepIndex != -1)
				{
					this.grantee = grantee.substring(0, sepIndex)+grantee.substring(sepIndex).toLowerCase();
				}
				else
				{
					this.grantee = grantee;
				}
			}
			else
			{
				this.grantee = grantee;
			}
			this.granteeType = granteeType;
			this.isNonCaseSensitive = isNonCaseSensitive;
			
			this.disAction = disAction;
			this.disAccessType = disAccessType;
			this.disInheritableDepth = disInheritableDepth;
			this.disAccessRights = disAccessRights;
			
			this.sAction = sAction;
			this.sAccessType = sAccessType;
			this.sInheritableDepth = sInheritableDepth;
			this.sAccessRights = sAccessRights;
		}
		
		public JSONObject toJSON()
		{
			JSONObject result = new JSONObject();
			// Written as a string, to match how createFromJSON reads "enabled".
			result.put("enabled", String.valueOf(isEnabled));
			result.put("granteeName", grantee);
			// The case flags are not written, and the name is written in its normalized form.
			result.put("granteeType", granteeType.labelUpper);
			
			// Only non-null entries of each group are written, so a group that was skipped at
			// parse time leaves no keys in the output.
			if (disAction != null)
			{
				result.put("defaultInstanceSecurityAction", disAction.getLabel());
			}
			if (disAccessType != null)
			{
				result.put("defaultInstanceSecurityAccessType", disAccessType.getLabel());
			}
			if (disInheritableDepth != null)
			{
				result.put("defaultInstanceSecurityInheritableDepth", disInheritableDepth.getLabel2());
			}
			if (disAccessRights != null)
			{
				result.put("defaultInstanceSecurityAccessRights", CLASSACCESSRIGHT.serializeToString(disAccessRights));
			}
			
			if (sAction != null)
			{
				result.put("securityAction", sAction.getLabel());
			}
			if (sAccessType != null)
			{
				result.put("securityAccessType", sAccessType.getLabel());
			}
			if (sInheritableDepth != null)
			{
				result.put("securityInheritableDepth", sInheritableDepth.getLabel2());
			}
			if (sAccessRights != null)
			{
				result.put("securityAccessRights", CLASSACCESSRIGHT.serializeToString(sAccessRights));
			}
			return result;
		}
	}
	
	public AbstractModifySecurityBase(AbstractActionSubActionBase.CommonData commonData, boolean isAction)
	{
		// Passes commonData and isAction straight to the base class; subclasses add the sub-action
		// behaviour.
		super(commonData, isAction);
	}
}
