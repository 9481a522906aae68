/*
 * Defines the full contract an environment adapter fulfils. It combines LDAP information and the
 * component namespace and route lookups with pattern flags, CP4BA admin and Gitea credentials,
 * local LDAP handling, and mail server and client details. EnvAdapterHelper chooses the
 * implementation.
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
	 * Call this before relying on resolved namespaces: the V2 deployer adapter resolves them only
	 * here and throws IllegalArgumentException when no matching configuration or collateral
	 * namespace exists. The generic adapter ignores envInfo.
	 */
	public void init(EnvironmentInformation envInfo);

	public void updateLogger(ILog log);

	public String getName();
	
	public boolean isStarterPattern();
	public boolean isEnterprisePattern();
	public boolean isGenericEnterprisePattern();	// default pattern without CloudPakDeployer
	public boolean isApolloDeployment();
	public boolean isCloudPakDeployerDeployment();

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

	/**
	 * Hands over the mail server ConfigMap; the adapters shown only store it.
	 */
	public void setMailServerConfig(ConfigMap mailServerConfig);	
	public boolean hasMailServer();
	public Namespace getMailServerNamespace();	
	public String getMailServerConfigConfigMapName();	
	public String getMailServerAppLabelValue();
	
	public boolean hasMailClient();
	public Namespace getMailClientNamespace();
	
}
