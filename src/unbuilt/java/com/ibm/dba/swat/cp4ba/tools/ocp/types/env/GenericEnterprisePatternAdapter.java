/*
 * Serves as the environment adapter when neither a starter pattern nor a Cloud Pak Deployer config
 * is detected, so nothing is read from deployer ConfigMaps. init and updateLogger do nothing, and
 * credential, deployer and most LDAP settings come back null. Gitea, mail server and mail client
 * are instead found by scanning the inherited namespace and deployment collections. The has…
 * checks and the Gitea and mail-client route getters rerun those scans on every call rather than
 * caching a result.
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

	public Namespace mailServerNamespace;
	public ConfigMap mailServerConfig;

	private Routes routes;

	public GenericEnterprisePatternAdapter(InputData inputData) {
		super(inputData);

		this.routes = inputData.routes;
	}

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
	public String getSourceConfigMapName() {
		// The name comes from the cluster name; for example, cluster 'prod' gives
		// 'prod-cp4ba-access-info'.
		return this.inputData.cp4baCluster.name + "-cp4ba-access-info";
	}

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
		// Unlike the other LDAP getters, this returns the root path rather than null.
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
		// Recomputed on each call through resolveMailServerNS.
		return this.resolveMailServerNS();
	}

	@Override
	public Namespace getMailClientNamespace() {
		return this.resolveMailClientNS();
	}

	@Override
	public Namespace resolveGiteaNS() {
		// A namespace qualifies when its name contains 'gitea' anywhere. A result is returned only
		// when exactly one qualifies, so namespaces 'gitea' and 'gitea-test' together give null,
		// as does having none.
		List<Namespace> giteaNamespaces = new ArrayList<>();
		Iterator<Map.Entry<String, Namespace>> iter = this.namespaces.namespacesByName.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Namespace> entry = iter.next();
			if (entry.getKey().contains("gitea")) {
				giteaNamespaces.add(entry.getValue());
			}
		}
		if (giteaNamespaces.size() == 1)
			return giteaNamespaces.get(0);
		return null;
	}
	
	@Override
	public Namespace resolveMailServerNS() {
		// The first deployment named exactly 'mailserver' decides. Its namespace name is mapped
		// back to a Namespace, which is null if that name is not a key in namespacesByName.
		for (Deployment deployment : this.namespaces.deployments.deployments)	// iterate over all deployments
			if ("mailserver".equals(deployment.name)) {
				return this.namespaces.namespacesByName.get(deployment.namespace);
			}
		return null;
	}

	@Override
	public Namespace resolveMailClientNS() {
		// Same scan as resolveMailServerNS, keyed on a deployment named 'roundcubemail'.
		for (Deployment deployment : this.namespaces.deployments.deployments)	// iterate over all deployments
			if ("roundcubemail".equals(deployment.name)) {
				return this.namespaces.namespacesByName.get(deployment.namespace);
			}
		return null;
	}
	
	@Override
	public Namespace resolveLDAPServerNS() {
		// No LDAP server namespace is resolved for this pattern, consistent with hasLocalLDAP
		// returning false.
		return null;
	}

	@Override
	public boolean hasGitea() {
		// Presence means a successful namespace lookup, so hasGitea is false when zero or several
		// gitea namespaces exist.
		if (this.resolveGiteaNS() != null)
			return true;
		return false;
	}

	@Override
	public boolean hasMailServer() {
		if (this.resolveMailServerNS() != null)
			return true;
		return false;
	}

	@Override
	public String getMailServerConfigConfigMapName() {
		return "mailserver.config";
	}
	@Override
	public String getMailServerAppLabelValue() {
		return "mailserver";
	}
	
	@Override
	public boolean hasMailClient() {
		if (this.resolveMailClientNS() != null)
			return true;
		return false;
	}
	
	@Override
	public Route getOPSRoute() {
		return this.routes.getOPSRoute();
	}

	@Override
	public Route getGiteaRoute() {
		Namespace giteaNS = this.resolveGiteaNS();
		if (giteaNS == null)
			return null;

		// Candidates are routes in the Gitea namespace whose 'app' label matches the pattern
		// .*gitea.*. The first one returned is used, and a null or empty result gives null.
		List<Route> giteaRoutes = this.routes.getRoutesByLabel(giteaNS.name, "app", ".*gitea.*");
		if (giteaRoutes == null || giteaRoutes.isEmpty())
			return null;

		return giteaRoutes.get(0);
	}

	@Override
	public Route getMailClientRoute() {
		Namespace mailClientNS = this.resolveMailClientNS();
		if (mailClientNS == null)
			return null;

		
		// Looked up under the fixed name 'roundcubenginx', not a name suffixed with the namespace.
		return this.routes.getRouteByName(mailClientNS.name, "roundcubenginx");
	}
}
