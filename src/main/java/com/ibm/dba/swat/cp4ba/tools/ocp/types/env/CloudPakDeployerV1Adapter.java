/*
 * Describes a Cloud Pak Deployer v1 or Apollo one-shot environment through fixed labels, object
 * names and namespace names that locate OpenLDAP, the mail server, the Roundcube client and Gitea.
 * A single constructor flag chooses between the two kinds: it sets the two inherited flags as
 * opposites and picks the display name. init only hands the usage config map given at construction
 * to the inherited reader. Route lookups use the routes taken from the input data.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types.env;

import com.ibm.dba.swat.cp4ba.tools.ocp.InputData;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Routes;

public class CloudPakDeployerV1Adapter extends AbstractCloudPakDeployerAdapter {

    /**
     * Label pair that selects the OpenLDAP pod; the value is also part of the custom LDIF secret
     * name.
     */
    private final static String APOLLOCLOUDPAKDEPLOYER_OPENLDAPLABEL_KEY = "app.kubernetes.io/name";
    private final static String APOLLOCLOUDPAKDEPLOYER_OPENLDAPLABEL_VALUE = "openldap-stack-ha";
    /**
     * Label pair that selects the mail server pod.
     */
    private final static String APOLLOCLOUDPAKDEPLOYER_MAILSERVERLABEL_KEY = "app";
    private final static String APOLLOCLOUDPAKDEPLOYER_MAILSERVERLABEL_VALUE = "mailserver";
    private final static String APOLLOCLOUDPAKDEPLOYER_MAILSERVER_CONFIGMAP_NAME = "mailserver.config";

    private ConfigMap cpdV1UsageInfo;
    private Routes routes;

    /**
     * When isApolloDeployment is true, isCloudPakDeployerDeployment is false, and the reverse.
     */
    public CloudPakDeployerV1Adapter(InputData inputData, boolean isApolloDeployment, ConfigMap cpdV1UsageInfo) {
        super(inputData);
        this.routes = inputData.routes;
        this.cpdV1UsageInfo = cpdV1UsageInfo;
        this.isApolloDeployment = isApolloDeployment;
        this.isCloudPakDeployerDeployment = !isApolloDeployment; 
    }

    @Override
    public void init(EnvironmentInformation envInfo) {
        readUsageInfoConfigMap(cpdV1UsageInfo, envInfo);
    }

    @Override
    public String getName() {
        return this.isApolloDeployment ? "Apollo One-shot" : "Cloud Pak Deployer v1";
    }

    @Override
    public String getLDAPPodLabelKey() {
        return APOLLOCLOUDPAKDEPLOYER_OPENLDAPLABEL_KEY;
    }

    @Override
    public String getLDAPPodLabelValue() {
        return APOLLOCLOUDPAKDEPLOYER_OPENLDAPLABEL_VALUE;
    }

    @Override
    public String getLDIFCopyPathInContainer() {
        // LDIF files are copied to the container's root directory.
        return "/";
    }

    @Override
    public String getCustomLDIFSecretName() {
        // Joins the parts into openldap-openldap-stack-ha-customldif.
        return "openldap-"+ APOLLOCLOUDPAKDEPLOYER_OPENLDAPLABEL_VALUE + "-customldif";
    }

    @Override
    public String getCustomLDIFSecretFieldName() {
        return "01-default-users.ldif";
    }

    @Override
    public String getMailServerConfigConfigMapName() {
        return APOLLOCLOUDPAKDEPLOYER_MAILSERVER_CONFIGMAP_NAME;
    }

    @Override
    public String getMailServerPodSelectorKey() {
        return APOLLOCLOUDPAKDEPLOYER_MAILSERVERLABEL_KEY;
    }

    @Override
    public String getMailServerPodSelectorLabel() {
        return APOLLOCLOUDPAKDEPLOYER_MAILSERVERLABEL_VALUE;
    }

    @Override
    public Namespace resolveGiteaNS() {
        // Each namespace resolver looks up a fixed namespace name in the inherited namespace list.
        return namespaces.getNamespaceByName("gitea");
    }

    @Override
    public Namespace resolveMailServerNS() {
        return namespaces.getNamespaceByName("mail");
    }

    @Override
    public Namespace resolveMailClientNS() {
        return namespaces.getNamespaceByName("roundcube");
    }
    
    @Override
    public Namespace resolveLDAPServerNS() {
        return namespaces.getNamespaceByName("openldap");
    }

    @Override
    public Route getOPSRoute() {
        return this.routes.getOPSRoute();
    }

    @Override
    public Route getGiteaRoute() {
        // Returns null when the gitea namespace is not found; otherwise it looks for a route named
        // gitea there. getMailClientRoute follows the same pattern with roundcube.
        Namespace giteaNS = resolveGiteaNS(); 
        if (giteaNS == null) return null;

        return this.routes.getRouteByName(giteaNS.name, "gitea"); 
    }

    @Override
    public Route getMailClientRoute() {
        Namespace mailClientNS = resolveMailClientNS();
        if (mailClientNS == null) return null;

        return this.routes.getRouteByName(mailClientNS.name, "roundcube");
    }
}
