/*
 * Answers environment questions for a generic enterprise deployment, where nothing is read from
 * secrets or access info and most credential and LDAP getters return null. Gitea, the mail server
 * and the mail client are found by scanning the namespace and deployment inventory held by the
 * resolver base class. The routes taken from InputData at construction serve every route lookup.
 * Each has* method is true exactly when its resolve* method finds a namespace, and the Gitea and
 * mail client routes are looked up only inside the namespace that resolver returns.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types.env;

import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.InputData;
import com.ibm.dba.swat.cp4ba.tools.ocp.ldif.LDIFManager;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Deployment;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Routes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GenericEnterprisePatternAdapter extends AbstractNSResolver implements IEnvAdapter {
	
	private static final String ENTERPRISE_MAILSERVERLABEL_KEY = "app";
	/**
	 * Serves both as the pod selector label value and as the deployment name that
	 * resolveMailServerNS matches.
	 */
	private static final String ENTERPRISE_MAILSERVERLABEL_VALUE = "mailserver";
	private static final String ENTERPRISE_MAILSERVER_CONFIGMAP_NAME = "mailserver.config";
	
	/**
	 * Holds the config passed to setMailServerConfig; the mail server namespace is resolved again
	 * on each call instead of being cached here.
	 */
	public Namespace mailServerNamespace;
	public ConfigMap mailServerConfig;
	
	private Routes routes;
	
	/**
	 * Every route lookup in this class goes through the Routes instance captured here.
	 */
	public GenericEnterprisePatternAdapter(InputData inputData) {
		super(inputData);
		this.routes = inputData.routes;
	}

	/**
	 * Nothing needs preparing, because no getter here depends on secrets or access info.
	 */
	@Override
	public void init(EnvironmentInformation envInfo) {
	}
	
	@Override
	public void updateLogger(ILog log) {
	}
	
	@Override
	public void setMailServerConfig(ConfigMap mailServerConfig) {
		this.mailServerConfig = mailServerConfig;
	}	

	@Override
	public String getName() {
		return "Generic Enterprise";
	}

	@Override
	public boolean isStarterPattern() {
		return false;
	}

	@Override
	public boolean isGenericEnterprisePattern() {
		return true;
	}

	@Override
	public boolean isEnterprisePattern() {
		return true;
	}

	@Override
	public boolean isApolloDeployment() {
		return false;
	}
	
	@Override
	public boolean isCloudPakDeployerDeployment() {
		return false;
	}
	
	@Override
	public boolean isTechZonePreInstalled() {
		return false;
	}

	@Override
	public String getSourceConfigMapName() {
		// Derived from the cluster name, e.g. "icp4adeploy" gives "icp4adeploy-cp4ba-access-info";
		// String.valueOf turns a null name into "null-cp4ba-access-info".
		return new StringBuilder(String.valueOf(inputData.cp4baCluster.name)).append("-cp4ba-access-info").toString();
	}

	/**
	 * No admin, group or Gitea credentials are known for this pattern, so these getters return
	 * null.
	 */
	@Override
	public String getCp4baAdminName() {
		return null;
	}

	@Override
	public String getCp4baAdminPwd() {
		return null;
	}

	@Override
	public String getCp4baAdminGroup() {
		return null;
	}

	@Override
	public String getCp4baGeneralUsersGroup() {
		return null;
	}

	@Override
	public String getGiteaUser() {
		return null;
	}

	@Override
	public String getGiteaPwd() {
		return null;
	}
	
	@Override
	public String getGiteaToken() {
		return null;
	}

	@Override
	public boolean hasLocalLDAP() {
		// No local LDAP is managed, so the LDAP getters that follow return null, apart from the
		// copy path.
		return false;
	}
	
	@Override
	public LDIFManager getLocalLDAPServerManager() {
		return null;
	}

	@Override
	public String getLDAPPodLabelKey() {
		return null;
	}

	@Override
	public String getLDAPPodLabelValue() {
		return null;
	}

	@Override
	public Namespace getLDAPNamespace() {
		return null;
	}

	@Override
	public String getLDIFCopyPathInContainer() {
		return "/";
	}
	
	@Override
	public String getCustomLDIFSecretName() {
		return null;
	}

	@Override
	public String getCustomLDIFSecretFieldName() {
		return null;
	}

	@Override
	public String getLDAPBindUserName() {
		return null;
	}

	@Override
	public String getLDAPBindPassword() {
		return null;
	}

	@Override
	public String getLDAPSearchBase() {
		return null;
	}

	@Override
	public String getLDAPGroupBase() {
		return null;
	}

	@Override
	public String getLDAPUserBase() {
		return null;
	}

	@Override
	public String getLDAPUserQualifier() {
		return null;
	}

	@Override
	public String getLDAPServerPort() {
		return null;
	}
	
	@Override
	public Namespace getMailServerNamespace() {
		return resolveMailServerNS();
	}

	@Override
	public Namespace getMailClientNamespace() {
		return resolveMailClientNS();
	}

	@Override
	public Namespace resolveGiteaNS() {
		// Collects every namespace whose name merely contains "gitea", e.g. "gitea" and
		// "gitea-test" both match.
		List<Namespace> giteaNamespaces = new ArrayList<Namespace>();
		Iterator<Map.Entry<String, Namespace>> iter = namespaces.namespacesByName.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Namespace> entry = iter.next();
			if (entry.getKey().contains("gitea")) {
				giteaNamespaces.add(entry.getValue());
			}
		}
		// return Gitea namespace only if there is a single one
		if (giteaNamespaces.size() == 1) {
			return giteaNamespaces.get(0);
		}
		return null;		
	}

	@Override
	public Namespace resolveMailServerNS() {
		// The first deployment named "mailserver" in iteration order wins; the result is null if
		// its namespace is not in namespacesByName.
		Iterator<Deployment> iterator = namespaces.deployments.deployments.iterator();
		while (iterator.hasNext()) {
			Deployment deployment = iterator.next();
			if (ENTERPRISE_MAILSERVERLABEL_VALUE.equals(deployment.getName())) {
				return namespaces.namespacesByName.get(deployment.getNamespace());
			}
		}
		return null;		
	}
	
	@Override
	public Namespace resolveMailClientNS() {
		Iterator<Deployment> iterator = namespaces.deployments.deployments.iterator();
		while (iterator.hasNext()) {
			Deployment deployment = iterator.next();
			// The mail client is identified by a deployment named "roundcubemail", and its
			// namespace is looked up by name.
			if ("roundcubemail".equals(deployment.getName())) {
				return namespaces.namespacesByName.get(deployment.getNamespace());
			}
		}
		return null;		
	}
	
	@Override
	public Namespace resolveLDAPServerNS() {
		return null;
	}

	@Override
	public boolean hasGitea() {
		// Re-runs the namespace scan on each call rather than caching the result.
		if (resolveGiteaNS() != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean hasMailServer() {
		if (resolveMailServerNS() != null) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public String getMailServerConfigConfigMapName() {
		return ENTERPRISE_MAILSERVER_CONFIGMAP_NAME;
	}

	@Override
	public String getMailServerPodSelectorKey() {
		return ENTERPRISE_MAILSERVERLABEL_KEY;
	}
	
	@Override
	public String getMailServerPodSelectorLabel() {
		return ENTERPRISE_MAILSERVERLABEL_VALUE;
	}
	
	@Override
	public boolean hasMailClient() {
		if (resolveMailClientNS() != null) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public Route getOPSRoute() {
		return routes.getOPSRoute();
	}

	@Override
	public Route getGiteaRoute() {
		Namespace giteaNS = resolveGiteaNS();
		if (giteaNS == null) {
			return null;
		}
		// The label value ".*gitea.*" has the shape of a regular expression, unlike the plain
		// "gitea" that StarterPatternAdapter passes; only the first matching route is returned.
		List<Route> giteaRoutes = routes.getRoutesByLabel(giteaNS.name, "app", ".*gitea.*");
		if ((giteaRoutes != null) && (!giteaRoutes.isEmpty())) {
			return giteaRoutes.get(0);
		}
		return null;
	}

	@Override
	public Route getMailClientRoute() {
		Namespace mailClientNS = resolveMailClientNS();
		if (mailClientNS == null) {
			return null;
		}
		// The mail client route is the one named "roundcubenginx" in the mail client's namespace,
		// or null when no such namespace resolves.
		return routes.getRouteByName(mailClientNS.name, "roundcubenginx");
	}
}
