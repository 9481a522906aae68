/*
 * Contract for one LDAP user or group change. It exposes get/set pairs for the DN, the user
 * attributes and a list of member changes, and it renders the entry as JSON.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser;

import java.util.List;

import org.json.JSONObject;

public interface IModifyStarterLDAPEntity extends IAbstractEntity {
	String getDN();

	void setDN(String dn);

	String getSN();

	void setSN(String sn);

	String getUID();

	void setUID(String uid);

	String getUserpwd();

	void setUserpwd(String userpwd);

	String getHomeDirectory();

	void setHomeDirectory(String homeDirectory);

	String getMail();

	void setMail(String mail);

	List<ModifyStarterLDAPEntity.MemberEntry> getMembers();

	void setMembers(List<ModifyStarterLDAPEntity.MemberEntry> members);

	/**
	 * In the shown implementation, includeAction decides only whether each member entry carries
	 * its action.
	 */
	public JSONObject toJSON(boolean includeAction);
}
