/*
 * Declares one lookup per component (CP4BA, the CS global and local namespaces, the OPS service,
 * Gitea, mail server and client, LDAP server), each returning the Namespace that component runs
 * in.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types.env;

import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;

public interface IComponentNSResolver {

	public Namespace resolveCP4BANS();

	public Namespace resolveCSGlobalNamespace();
	public Namespace resolveCSLocalNamespace();

	public Namespace resolveOPSServiceNamespace();

	public Namespace resolveGiteaNS();

	public Namespace resolveMailServerNS();
	public Namespace resolveMailClientNS();
	
	public Namespace resolveLDAPServerNS();

}
