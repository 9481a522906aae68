/*
 * Adapts a Cloud Pak Deployer v1 or Apollo one-shot environment using fixed names. Gitea, mail,
 * Roundcube and OpenLDAP namespaces are looked up by name, and OpenLDAP pods by a fixed label.
 * init hands the usage ConfigMap given to the constructor to the parent parser, which in turn uses
 * these names to fetch the custom LDIF and query LDAP.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types.env;

import com.ibm.dba.swat.cp4ba.tools.ocp.InputData;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Routes;

public class CloudPakDeployerV1Adapter extends AbstractCloudPakDeployerAdapter
{

	private final static String APOLLOCLOUDPAKDEPLOYER_OPENLDAPLABEL_KEY = "app.kubernetes.io/name";
	private final static String APOLLOCLOUDPAKDEPLOYER_OPENLDAPLABEL_VALUE = "openldap-stack-ha";

	private ConfigMap cpdV1UsageInfo;

	private Routes routes = null;
	
	public CloudPakDeployerV1Adapter(final InputData inputData, final boolean isApolloDeployment, final ConfigMap cpdV1UsageInfo)
	{
		super(inputData);
		this.routes = inputData.routes;
		this.cpdV1UsageInfo = cpdV1UsageInfo;
		this.isApolloDeployment = isApolloDeployment;
		// Exactly one of the two flags is true, chosen by the constructor argument.
		this.isCloudPakDeployerDeployment = (isApolloDeployment == false);
	}

	@Override
	public void init(EnvironmentInformation envInfo)
	{
		readUsageInfoConfigMap(this.cpdV1UsageInfo, envInfo);
	}

	@Override
	public String getName()
	{
		return this.isApolloDeployment ? "Apollo One-shot" : "Cloud Pak Deployer v1";
	}

	@Override
	public String getLDAPPodLabelKey()
	{
		return CloudPakDeployerV1Adapter.APOLLOCLOUDPAKDEPLOYER_OPENLDAPLABEL_KEY;
	}

	@Override
	public String getLDAPPodLabelValue()
	{
		return CloudPakDeployerV1Adapter.APOLLOCLOUDPAKDEPLOYER_OPENLDAPLABEL_VALUE;
	}

	@Override
	public String getLDIFCopyPathInContainer()
	{
		return "/";
	}

	@Override
	public String getCustomLDIFSecretName()
	{
		// Used by the parent as the name of the ConfigMap holding the custom LDIF.
		return "openldap-openldap-stack-ha-customldif";
	}

	@Override
	public String getCustomLDIFSecretFieldName()
	{
		return "01-default-users.ldif";
	}

	@Override
	public String getMailServerConfigConfigMapName()
	{
		return "mailserver.config";
	}

	
	@Override
	public String getMailServerAppLabelValue()
	{
		return "mailserver";
	}
	
	
	@Override
	public Namespace resolveGiteaNS()
	{
		// A null result here makes hasGitea false and getGiteaRoute return null.
		return this.namespaces.getNamespaceByName("gitea");
	}

	@Override
	public Namespace resolveMailServerNS()
	{
		return this.namespaces.getNamespaceByName("mail");
	}

	@Override
	public Namespace resolveMailClientNS()
	{
		return this.namespaces.getNamespaceByName("roundcube");
	}

	@Override
	public Namespace resolveLDAPServerNS()
	{
		return this.namespaces.getNamespaceByName("openldap");
	}

	
	@Override
	public Route getOPSRoute()
	{
		// Unlike the Gitea and mail client routes, the OPS route comes straight from the route
		// list, without a namespace check.
		return this.routes.getOPSRoute();
	}

	@Override
	public Route getGiteaRoute()
	{
		final Namespace giteaNS = resolveGiteaNS();
		if ( giteaNS == null )
		{
			return null;
		}
		// The route is found by name inside the resolved Gitea namespace; getMailClientRoute does
		// the same for Roundcube.
		return this.routes.getRouteByName(giteaNS.name, "gitea");
	}

	@Override
	public Route getMailClientRoute()
	{
		final Namespace mailClientNS = resolveMailClientNS();
		if ( mailClientNS == null )
		{
			return null;
		}
		return this.routes.getRouteByName(mailClientNS.name, "roundcube");
	}

}
