/*
 * Declares the accessors that local LDAP entry descriptions share: distinguished name, naming
 * attributes, password settings, mail, home directory, extra attributes, group members and a clone
 * source. It also declares context injection and JSON output with or without the action.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser;

import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface IModifyLocalLDAPEntity extends IAbstractEntity{
	
	public static final String	GENERATEPWD= "-generated-";
	/**
	 * Interface fields are implicitly static and final, so these constants are shared by all
	 * implementations.
	 */
	public static final int		DEFAULTGENERATEDPWDLEN = 5;

	public void setContext(ILog debug, ILocalConfig localConfig, Map<String, Object> globalRuntimeMap, Map<String, Object> context);

	public String getCloneSourceDN();
	public void setCloneSourceDN(String cloneSourceDN);

	public String getDN();
	public void setDN(String dn);

	public String getSN();
	public void setSN(String sn);
	
	public String getUID();
	public void setUID(String uid);
	
	public String getDisplayName();
	public void setDisplayName(String displayName);
	
	public String getUserpwd();
	public void setUserpwd(String userpwd);
	
	public boolean isGeneratePwd();

	public Integer getGeneratedUserpwdLength();
	public void setGeneratedUserpwdLength(Integer length);

	public String getHomeDirectory();
	public void setHomeDirectory(String homeDirectory);

	public String getMail();
	public void setMail(String mail);

	public Map<String, String> getAdditionalAttributes();
	public void addAdditionalAttribute(String name, String value);
	
	public List<ModifyLocalLDAPEntity.MemberEntry> getMembers();
	public void setMembers(List<ModifyLocalLDAPEntity.MemberEntry> members);
	
	/**
	 * AddUsersGroupsEntity calls this with false and still removes any "action" key from the
	 * result.
	 */
	public JSONObject toJSON(boolean withAction);

}
