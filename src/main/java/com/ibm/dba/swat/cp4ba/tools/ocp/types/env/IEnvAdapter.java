/*
 * Contract that each environment adapter fulfils, adding pattern flags, admin and Gitea
 * credentials, local LDAP, and mail server and client queries to the LDAP, namespace and route
 * lookups of the interfaces it extends. In StarterPatternAdapter the credential getters return
 * values that init stores, so init must run before them.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types.env;

import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFManager;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ILDAPInfo;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;

public interface IEnvAdapter extends ILDAPInfo, IComponentNSResolver, IComponentRouteResolver {

	/**
	 * Starter pattern reads secrets and access info here; the generic enterprise adapter does
	 * nothing.
	 */
	public void init(EnvironmentInformation envInfo);
	public void updateLogger(ILog log);

	public String getName();
	
	/**
	 * The two shown adapters answer these flags with constants, apart from isTechZonePreInstalled
	 * in the starter adapter, which checks pipelines.
	 */
	public boolean isStarterPattern();
	public boolean isEnterprisePattern();
	public boolean isGenericEnterprisePattern();
	public boolean isApolloDeployment();	
	public boolean isCloudPakDeployerDeployment();
	public boolean isTechZonePreInstalled();

	public String getSourceConfigMapName();
	public String getCp4baAdminName();
	public String getCp4baAdminPwd();
	public String getCp4baAdminGroup();
	public String getCp4baGeneralUsersGroup();
	
	public boolean hasGitea();
	public String getGiteaUser();
	public String getGiteaPwd();
	public String getGiteaToken();

	public boolean hasLocalLDAP();
	public LDIFManager getLocalLDAPServerManager();
	public String getCustomLDIFSecretName();
	public String getCustomLDIFSecretFieldName();
	
	public void setMailServerConfig(ConfigMap mailServerConfig);		
	/**
	 * Both shown adapters return true exactly when a mail server namespace resolves.
	 */
	public boolean hasMailServer(); 
	public Namespace getMailServerNamespace();
	public String getMailServerConfigConfigMapName();
	public String getMailServerPodSelectorKey();
	public String getMailServerPodSelectorLabel();
	public boolean hasMailClient();
	public Namespace getMailClientNamespace();

}
