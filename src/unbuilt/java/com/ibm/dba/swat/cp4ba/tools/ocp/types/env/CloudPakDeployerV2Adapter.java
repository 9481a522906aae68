/*
 * Adapts a Cloud Pak Deployer V2 installation to the environment-adapter contract by reading its
 * configuration ConfigMap. The constructor only stores its inputs, so init must run first. init
 * finds the cp4ba entry whose project matches the CP4BA namespace, records the collateral
 * namespace and the roundcube flag, and passes the '<project>-usage' ConfigMap to the inherited
 * usage reader. Gitea, mail and LDAP all resolve to that one collateral namespace, and their
 * routes are found by name inside it. Until init succeeds the collateral namespace is null, so
 * those namespace lookups and the Gitea and mail-client route lookups return null.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types.env;

import com.ibm.dba.swat.cp4ba.tools.ocp.InputData;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMaps;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Routes;
import com.ibm.dba.swat.cp4ba.util.YAMLUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudPakDeployerV2Adapter extends AbstractCloudPakDeployerAdapter {

	/**
	 * Top-level YAML key holding a list of CP4BA configurations; each entry needs 'project', and
	 * the matching one also needs 'collateral_project'.
	 */
	private static final String CP4BACONFIGS_KEY = "cp4ba";
	private static final String CP4BACONFIG_PROJECT = "project";
	private static final String CP4BACONFIG_COLLATERALPROJECT = "collateral_project";

	/**
	 * This is a suffix, not a full name: init appends it to the matched project, so project
	 * 'cp4ba' looks up ConfigMap 'cp4ba-usage'.
	 */
	public static final String CLOUDPAKDEPLOYERV2_USAGE_CONFIGMAP_NAME = "-usage";

	/**
	 * Returned as the custom LDIF secret name and field name by the getters below.
	 */
	public static final String PAKDEPLOYERV2_CUSTOMLDIF_CONFIGMAP_NAME = "openldap-customldif";
	public static final String PAKDEPLOYERV2_CUSTOMLDIF_CONFIGMAP_FIELD_NAME = "01-default-users.ldif";

	/**
	 * Label pair app=openldap, returned by the LDAP pod label getters.
	 */
	private static final String PAKDEPLOYERV2_OPENLDAPLABEL_KEY = "app";
	private static final String PAKDEPLOYERV2_OPENLDAPLABEL_VALUE = "openldap";

	private ConfigMaps globalConfigMaps;
	private ConfigMap cpdConfigInfo;

	/**
	 * Set only by init from the matched entry's collateral_project, and null before that; the
	 * Gitea, mail and LDAP namespace lookups return it.
	 */
	private Namespace collateralNamspace;
	private Routes routes;

	/**
	 * Taken from the matched entry's roundcube_enabled flag, false when the key is absent; it
	 * gates resolveMailClientNS.
	 */
	private boolean emailClientEnabled;

	public CloudPakDeployerV2Adapter(InputData inputData, ConfigMaps globalConfigMaps, ConfigMap cpdConfigInfo) {
		super(inputData);

		this.globalConfigMaps = globalConfigMaps;
		this.cpdConfigInfo = cpdConfigInfo;

		// Routes are taken from the input data once, here; the route lookups below search this
		// collection.
		this.routes = inputData.routes;

		this.isApolloDeployment = false;
		this.isCloudPakDeployerDeployment = true;
	}

	@Override
	public void init(EnvironmentInformation envInfo) {
		// Only keys ending in .yaml are parsed. Other data entries are skipped, as are YAML
		// documents without a cp4ba list.
		Iterator<String> keys = this.cpdConfigInfo.getKeys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (!key.endsWith(".yaml"))
				continue;

			String data = this.cpdConfigInfo.getData(key);
			JSONObject configuration = YAMLUtil.loadYAMLAsJSONFromString(data);

			JSONArray cp4baConfigs = configuration.has(CP4BACONFIGS_KEY) ? configuration.getJSONArray(CP4BACONFIGS_KEY)
					: null;
			if (cp4baConfigs == null)
				continue;

			int numProjects = cp4baConfigs.length();
			for (int i = 0; i < numProjects; i++) {
				JSONObject cp4baConfig = cp4baConfigs.getJSONObject(i);
				// getString throws if "project" is absent. This happens before the project
				// comparison, so an entry for another project without it also aborts init.
				String project = cp4baConfig.getString(CP4BACONFIG_PROJECT);

				// The first entry whose project equals the CP4BA namespace name wins, taking the
				// files in the order the key iterator yields them; later matches are never read.
				if (inputData.cp4baNS.name.equals(project)) {
					String collateralProject = cp4baConfig.getString(CP4BACONFIG_COLLATERALPROJECT);
					this.emailClientEnabled = cp4baConfig.has("roundcube_enabled") ? cp4baConfig.getBoolean("roundcube_enabled") : false;
					
					// The collateral project must exist as a namespace in the cluster data;
					// otherwise init fails instead of leaving the resolvers returning null.
					this.collateralNamspace = inputData.namespaces.getNamespaceByName(collateralProject);
					if (this.collateralNamspace == null)
						throw new IllegalArgumentException(
								"Collateral namespace '" + collateralProject + "' not found in OCP");

					ConfigMap cpdUsageInfo = this.globalConfigMaps
							.findConfigMap(project + CLOUDPAKDEPLOYERV2_USAGE_CONFIGMAP_NAME);
					this.readUsageInfoConfigMap(cpdUsageInfo, envInfo);

					return; // only check for first configuration
				}

			}
		}

		// Reached when no .yaml entry holds a cp4ba entry for the CP4BA namespace, including when
		// the ConfigMap has no .yaml keys at all.
		throw new IllegalArgumentException("No CP4BA configuration found in Cloud Pak Deployer ConfigMap '"
				+ this.cpdConfigInfo.getName() + "' in namespace '" + this.cpdConfigInfo.getNamespace() + "'");
	}

	@Override
	public void setMailServerConfig(ConfigMap mailServerConfig) {
		this.mailServerConfig = mailServerConfig;
	}

	/**
	 * This setter is not part of the overridden contract; it stores the LDAP bases, the qualifier
	 * and the two CP4BA group names in inherited fields.
	 */
	public void setLDAPInfo(String ldapGroupBase, String ldapUserBase, String ldapUserQualifier, String cp4baAdminGroup,
			String cp4baGeneralUsersGroup) {
		this.ldapGroupBase = ldapGroupBase;
		this.ldapUserBase = ldapUserBase;
		this.ldapUserQualifier = ldapUserQualifier;

		this.cp4baAdminGroup = cp4baAdminGroup;
		this.cp4baGeneralUsersGroup = cp4baGeneralUsersGroup;
	}

	@Override
	public String getName() {
		return "Cloud Pak Deployer V2";
	}

	@Override
	public String getGiteaToken() {
		return null;
	}

	@Override
	public String getLDAPPodLabelKey() {
		return PAKDEPLOYERV2_OPENLDAPLABEL_KEY;
	}

	@Override
	public String getLDAPPodLabelValue() {
		return PAKDEPLOYERV2_OPENLDAPLABEL_VALUE;
	}

	@Override
	public String getLDIFCopyPathInContainer() {
		return "/bitnami/openldap/";
	}

	@Override
	public String getCustomLDIFSecretName() {
		return PAKDEPLOYERV2_CUSTOMLDIF_CONFIGMAP_NAME;
	}

	@Override
	public String getCustomLDIFSecretFieldName() {
		return PAKDEPLOYERV2_CUSTOMLDIF_CONFIGMAP_FIELD_NAME;
	}

	@Override
	public String getMailServerConfigConfigMapName() {
		return "mail-config";
	}

	@Override
	public String getMailServerAppLabelValue() {
		return "mail";
	}

	@Override
	public Namespace resolveGiteaNS() {
		return this.collateralNamspace;
	}

	@Override
	public Namespace resolveMailServerNS() {
		return this.collateralNamspace;
	}

	@Override
	public Namespace resolveMailClientNS() {
		// Null unless init found roundcube_enabled set to true; getMailClientRoute then reports no
		// route either.
		return this.emailClientEnabled ? this.collateralNamspace : null;
	}

	@Override
	public Namespace resolveLDAPServerNS() {
		return this.collateralNamspace;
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

		// The route is looked up by name within the Gitea namespace; for example, namespace
		// 'collateral' gives route 'gitea-collateral'.
		return this.routes.getRouteByName(giteaNS.name, "gitea-" + giteaNS.name);
	}

	@Override
	public Route getMailClientRoute() {
		Namespace mailClientNS = this.resolveMailClientNS();
		if (mailClientNS == null)
			return null;

		// Uses the same naming scheme as Gitea: namespace 'collateral' gives route
		// 'roundcube-collateral'.
		return this.routes.getRouteByName(mailClientNS.name, "roundcube-" + mailClientNS.name);
	}
}
