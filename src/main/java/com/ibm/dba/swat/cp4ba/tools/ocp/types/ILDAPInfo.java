/*
 * Contract for supplying LDAP connection details: bind credentials, port and search, user and
 * group bases, plus the pod label and namespace that locate the LDAP pod and where LDIF is copied.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

public interface ILDAPInfo  {
	
	public String getLDAPPodLabelKey();
	public String getLDAPPodLabelValue();
	public Namespace getLDAPNamespace();
	public String getLDIFCopyPathInContainer();
	public String getLDAPBindUserName();
	public String getLDAPBindPassword();
	public String getLDAPSearchBase () ;
	public String getLDAPGroupBase () ;
	public String getLDAPUserBase () ;
	public String getLDAPUserQualifier() ;
	public String getLDAPServerPort () ;
	
}
