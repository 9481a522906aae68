/*
 * Describes a Cloud Pak Deployer v2 environment, where OpenLDAP, the mail server, Gitea and the
 * optional Roundcube client all sit in one collateral namespace named by the deployer's
 * configuration. init must run before the namespace and route getters. It reads the YAML entries
 * of the deployer config map and finds the CP4BA entry for the namespace in the input data. It
 * then records that entry's collateral namespace and Roundcube flag and loads the matching usage
 * config map through the inherited reader. Before init, the resolvers and route getters return
 * null, and two setters fill inherited mail and LDAP fields directly.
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
    private static final String CP4BACONFIGS_KEY = "cp4ba";
    private static final String CP4BACONFIG_PROJECT  = "project";
    private static final String CP4BACONFIG_COLLATERALPROJECT  = "collateral_project";

    /**
     * A suffix, not a full name: init appends it to the project, so project cp4ba reads the config
     * map cp4ba-usage.
     */
    public final static String CLOUDPAKDEPLOYERV2_USAGE_CONFIGMAP_NAME = "-usage";
    public final static String PAKDEPLOYERV2_CUSTOMLDIF_CONFIGMAP_NAME = "openldap-customldif";
    public final static String PAKDEPLOYERV2_CUSTOMLDIF_CONFIGMAP_FIELD_NAME = "01-default-users.ldif";
    private final static String PAKDEPLOYERV2_OPENLDAPLABEL_KEY = "app";
    private final static String PAKDEPLOYERV2_OPENLDAPLABEL_VALUE = "openldap";
    private final static String PAKDEPLOYERV2_MAILSERVERLABEL_KEY = "app";
    private final static String PAKDEPLOYERV2_MAILSERVERLABEL_VALUE = "mail";
    private final static String PAKDEPLOYERV2_MAILSERVER_CONFIGMAP_NAME = "mail-config";

    /**
     * Searched by name in init to find the usage config map for the matched project.
     */
    private ConfigMaps globalConfigMaps;

    private ConfigMap cpdConfigInfo;
    private Namespace collateralNamspace;
    private Routes routes;
    /**
     * Taken from roundcube_enabled in the matched entry; a missing key means false, which hides
     * the mail client namespace and route.
     */
    private boolean emailClientEnabled;

    public CloudPakDeployerV2Adapter(InputData inputData, ConfigMaps globalConfigMaps, ConfigMap cpdConfigInfo) {
        super(inputData);
        this.globalConfigMaps = globalConfigMaps;
        this.cpdConfigInfo = cpdConfigInfo;
        this.routes = inputData.routes;
        this.isApolloDeployment = false;
        this.isCloudPakDeployerDeployment = true;
    }

    @Override
    public void init(EnvironmentInformation envInfo) {
        String data;
        JSONObject configuration;
        JSONArray cp4baConfigs;
        String project;
        // Keys are visited in the order getKeys returns them, and only those ending in .yaml are
        // parsed. The first entry whose project matches wins and ends the method.
        Iterator<String> keys = this.cpdConfigInfo.getKeys();
        while(keys.hasNext()) {
            String key = keys.next();
            if (key.endsWith(".yaml")) {
                data = this.cpdConfigInfo.getData(key);
                configuration = YAMLUtil.loadYAMLAsJSONFromString(data);
                // A YAML entry without a cp4ba key is skipped. If the key is present, it must hold
                // an array, because getJSONArray throws otherwise.
                cp4baConfigs = configuration.has(CP4BACONFIGS_KEY) ? configuration.getJSONArray(CP4BACONFIGS_KEY) : null;
                if (cp4baConfigs == null) continue;
                
                int numProjects = cp4baConfigs.length();
                for (int i = 0; i < numProjects; i++) {
                    JSONObject cp4baConfig = cp4baConfigs.getJSONObject(i);
                    // org.json getString throws JSONException when "project" is missing, even
                    // for items that do not match.
                    project = cp4baConfig.getString(CP4BACONFIG_PROJECT);
                    // Matches on the CP4BA namespace name from the input data; for example, an
                    // entry with project cp4ba matches when that namespace is named cp4ba.
                    if (inputData.cp4baNS.name.equals(project)) {
                        // Once the project matches, collateral_project is required; getString
                        // throws if it is missing.
                        String collateralProject = cp4baConfig.getString(CP4BACONFIG_COLLATERALPROJECT);
                        this.emailClientEnabled = cp4baConfig.has("roundcube_enabled") ? cp4baConfig.getBoolean("roundcube_enabled") : false; 
                        this.collateralNamspace = inputData.namespaces.getNamespaceByName(collateralProject);
                        // Stops setup with an error when the configured collateral namespace is
                        // not in the cluster's namespace list.
                        if (this.collateralNamspace == null) {
                            throw new IllegalArgumentException("Collateral namespace '" + collateralProject + "' not found in OCP");
                        }

                        // The lookup result goes to readUsageInfoConfigMap without a null check
                        // here.
                        ConfigMap cpdUsageInfo = globalConfigMaps.findConfigMap(project + CLOUDPAKDEPLOYERV2_USAGE_CONFIGMAP_NAME);
                        readUsageInfoConfigMap(cpdUsageInfo , envInfo);
                        return;
                    }
                }
            } 
        }

        // Reached when no YAML entry names the CP4BA namespace as its project, including when the
        // map has no .yaml keys at all.
        throw new IllegalArgumentException("No CP4BA configuration found in Cloud Pak Deployer ConfigMap '" + cpdConfigInfo.getName() + "' in namespace '" + cpdConfigInfo.getNamespace() + "'");
    }

    @Override
    public void setMailServerConfig(ConfigMap mailServerConfig) {
        this.mailServerConfig = mailServerConfig;        
    }

    /**
     * Fills the inherited LDAP naming fields in one call; nothing here validates the values or
     * supplies defaults.
     */
    public void setLDAPInfo(String ldapGroupBase, String ldapUserBase, String ldapUserQualifier, String cp4baAdminGroup, String cp4baGeneralUsersGroup) {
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
        // This environment type supplies no Gitea token.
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
        // LDIF files are copied into this folder inside the OpenLDAP container.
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
        return PAKDEPLOYERV2_MAILSERVER_CONFIGMAP_NAME;
    }

    @Override
    public String getMailServerPodSelectorKey() {
        return PAKDEPLOYERV2_MAILSERVERLABEL_KEY;
    }

    @Override
    public String getMailServerPodSelectorLabel() {
        return PAKDEPLOYERV2_MAILSERVERLABEL_VALUE;
    }

    @Override
    public Namespace resolveGiteaNS() {
        // The Gitea, mail server and LDAP resolvers all return the collateral namespace, which
        // stays null until init matches an entry.
        return this.collateralNamspace;
    }

    @Override
    public Namespace resolveMailServerNS() {
        return this.collateralNamspace;
    }

    @Override
    public Namespace resolveMailClientNS() {
        // Null unless Roundcube is enabled, which also makes getMailClientRoute return null.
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
        Namespace giteaNS = resolveGiteaNS(); 
        if (giteaNS == null) return null;

        // Route names end with the namespace name; for example, namespace demo-collateral gives
        // gitea-demo-collateral.
        return this.routes.getRouteByName(giteaNS.name, "gitea-" + giteaNS.name); 
    }

    @Override
    public Route getMailClientRoute() {
        Namespace mailClientNS = resolveMailClientNS();
        if (mailClientNS == null) return null;

        // Same naming pattern as the Gitea route: roundcube- followed by the namespace name.
        return this.routes.getRouteByName(mailClientNS.name, "roundcube-" + mailClientNS.name);
    }
}
