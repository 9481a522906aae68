/*
 * Extends the common entity accessors with the LDAP attributes of a user or group entry: DN, uid,
 * sn, display name, password, home directory, mail, extra attributes and members. It also adds a
 * clone-source DN and a hook that passes in the log, local configuration, command arguments and
 * execution context.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ocp.platformuser;

import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface IModifyLocalLDAPEntity extends IAbstractEntity {

  void setContext(ILog log, ILocalConfig localConfig, Map<String, String> cmdArgs, Map<String, Object> executionContext);
  
  String getCloneSourceDN();

  void setCloneSourceDN(String dn);

  String getDN();
  
  void setDN(String dn);
  
  String getSN();
  
  void setSN(String sn);
  
  String getUID();

  void setUID(String uid);

  String getDisplayName();

  void setDisplayName(String displayName);

  String getUserpwd();

  void setUserpwd(String userpwd);

  String getHomeDirectory();

  void setHomeDirectory(String homeDirectory);

  String getMail();

  void setMail(String mail);

  Map<String, String> getAdditionalAttributes();
  
  void addAdditionalAttribute(String key, String value);
  
  List<ModifyLocalLDAPEntity.MemberEntry> getMembers();
  
  void setMembers(List<ModifyLocalLDAPEntity.MemberEntry> members);

  /**
   * AddUsersGroupsEntity.toJSON calls this with false and then removes the action key from the
   * result.
   */
  JSONObject toJSON(boolean shortVersion); 

}
