/*
 * Exposes LDAP, CP4BA admin, Gitea, mail and route details for a cluster set up by the Cloud Pak
 * Deployer, read from its configuration and usage ConfigMaps. The constructor only stores the
 * ConfigMaps and routes, so init must run before any getter. init scans the YAML entries of the
 * deployer configuration for the cp4ba entry whose project is the current CP4BA namespace, then
 * resolves that entry's collateral namespace. It then parses the project's usage ConfigMap with
 * regular expressions into inherited fields. The namespace resolvers and route getters all depend
 * on the collateral namespace that init sets, so before init they return null.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types.env;

import com.ibm.dba.swat.cp4ba.tools.ocp.InputData;
import com.ibm.dba.swat.cp4ba.tools.ocp.OCPManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMaps;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Routes;
import com.ibm.dba.swat.cp4ba.util.YAMLUtil;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudPakDeployerV3Adapter extends AbstractCloudPakDeployerAdapter {
    
    private static final String CP4BACONFIGS_KEY = "cp4ba";
    private static final String CP4BACONFIG_PROJECT = "project";
    private static final String CP4BACONFIG_COLLATERALPROJECT = "collateral_project";
    /**
     * Applied with DOTALL, so each .* may span lines. The nine groups, in order, are: bind user,
     * bind password, user base, group base, admin group cn, the attribute before "=" in the admin
     * group's first member, users group cn, search base and port.
     */
    private static final String CLOUDPAKDEPLOYERV3_LDAPINFO = "# OpenLDAP.*"+ 
             "## Credentials.*"+
             "- (.*) \\/ (.*)\\n"+
             "##.*"+
             "LDAP contains the following users in (.*?)\\.:\\n"+
             ".*?"+
             "LDAP contains the following groups in (.*?):.*?"+
             "- (.*?) - members: (.*?)=.*;"+ // cp4ba admin group
             ".*?"+
             "- (.*?) - .* - .*"+ // cp4ba users group
             "ldapsearch -x -b \\\"(.*?)\\\".*" + // searchBase
             "ldap:\\/\\/localhost:(.*?) "+ // port
             ".*";
    /**
     * Group 1 is the user and group 2 the password, taken from the first "- user / password" line
     * after "## Credentials" in the section; the BAN and FNCM patterns below follow the same
     * shape.
     */
    protected static final String CLOUDPAKDEPLOYERV3_STUDIO_ADMINUSERANDPWD = 
            "# Business Automation Studio.*?"+
            "## Credentials\\n"+
            "- (.*?) \\/ (.*)\\n";
    
    protected static final String CLOUDPAKDEPLOYERV3_BAN_ADMINUSERANDPWD= 
            "# Business Automation Navigator \\(BAN\\) \\(foundation pattern\\).*?"+
            "## Credentials\\n"+
            "- (.*?) \\/ (.*)\\n";
    
    /**
     * Unlike the BAS and BAN patterns, this one also requires "##" right after the credentials
     * line.
     */
    protected static final String CLOUDPAKDEPLOYERV3_FNCM_ADMINUSERANDPWD = 
            "# FileNet Content Manager \\(FNCM\\) \\(content pattern\\).*?"+
            "## Credentials\\n"+
            "- (.*?) \\/ (.*)\\n##";
    
    /**
     * Takes the user and password from the line starting "Credentials you should use:"; the
     * password is trimmed after matching.
     */
    protected static final String CLOUDPAKDEPLOYERV3_GITEAADMINUSERANDPWD = 
            "# Gitea.*?"+
            "## Credentials.*?"+
            "Credentials you should use: (.*?) \\/ (.*?)\\n";
    
    
    /**
     * Appended to the project name to find the usage ConfigMap, e.g. project "cp4ba" gives
     * "cp4ba-usage".
     */
    public static final String CLOUDPAKDEPLOYERV2_USAGE_CONFIGMAP_NAME = "-usage";
    public static final String PAKDEPLOYERV2_CUSTOMLDIF_CONFIGMAP_NAME = "openldap-customldif";
    public static final String PAKDEPLOYERV2_CUSTOMLDIF_CONFIGMAP_FIELD_NAME = "01-default-users.ldif";
    
    private static final String PAKDEPLOYERV3_OPENLDAPLABEL_KEY = "app";
    private static final String PAKDEPLOYERV3_OPENLDAPLABEL_VALUE = "openldap";
    private static final String PAKDEPLOYERV3_MAILSERVERLABEL_KEY = "app";
    private static final String PAKDEPLOYERV3_MAILSERVERLABEL_VALUE = "mail"; 
    private static final String PAKDEPLOYERV3_MAILSERVER_CONFIGMAP_NAME = "mail-config";
    
    /**
     * Data keys of sections in the usage ConfigMap; each section is free text that the patterns
     * above parse.
     */
    private static final String PREREQ_MONGO = "Pre-requisites-MongoDB";
    private static final String PREREQ_OPENLDAP = "Pre-requisites-OpenLDAP";
    private static final String PREREQ_POSTGRESQL = "Pre-requisites-PostgreSQL";
    
    
    private static final String EXTRAS_CEREBRO = "Extras-Cerebro";
    private static final String EXTRAS_MAIL = "Extras-Mail";
    private static final String EXTRAS_GITEA = "Extras-Gitea";
    private static final String EXTRAS_MONGOEXPRESS = "Extras-Mongo-Express";
    private static final String EXTRAS_CLOUDBEAVER = "Extras-CloudBeaver";
    private static final String EXTRAS_OPENSEARCHDASBBOARDS = "Extras-OpenSearch-Dashboards";
    private static final String EXTRAS_NEXUS = "Extras-Nexus";
    private static final String EXTRAS_ROUNDCUBE = "Extras-Roundcube";
    private static final String EXTRAS_PHPLDAPADMIN = "Extras-phpLDAPadmin";
    private static final String EXTRAS_AKHQ = "Extras-AKHQ"; 
    
    private static final String CPFS_BASE = "CPFS-Base";
    private static final String CPFS_KAFKA = "CP4BA-CPFS-Kafka";
    private static final String CPFS_ZENAPIKEY = "cpadminservice-zen-api-key";
    private static final String CPFS_LICINSINGSERVICE = "CPFS-License-Service";
    private static final String CP4BA_CPFS_ZENUI = "CP4BA-CPFS-Platform-UI-Zen-UI";
    private static final String CP4BA_CPFS_BTS = "CP4BA-CPFS-Business-Teams-Service-BTS";
    private static final String CP4BA_CPFS_OPENSEARCH = "CP4BA-CPFS-OpenSearch";
    
    
    private static final String CP4BA_ADS = "CP4BA-Automation-Decision-Services-ADS";
    private static final String CP4BA_AAE = "CP4BA-Automation-Application-Engine-AAE";
    private static final String CP4BA_BAI = "CP4BA-Business-Automation-Insights-BAI";
    private static final String CP4BA_BAN = "CP4BA-Business-Automation-Navigator-BAN";
    private static final String CP4BA_BAS = "CP4BA-Business-Automation-Studio-BAS";
    private static final String CP4BA_ADP = "CP4BA-Automation-Document-Processing-ADP";
    private static final String CP4BA_RR = "CP4BA-Resource-Registry-RR";
    private static final String CP4BA_FNCM = "CP4BA-FileNet-Content-Manager-FNCM";
    private static final String CP4BA_BAWAUT = "CP4BA-Business-Automation-Workflow-Authoring-BAWAUT";
    
    private static final String PROCESSMINING = "Process-Mining";
    
    
    private ConfigMaps globalConfigMaps;
    private ConfigMap cpdConfigInfo;
    /**
     * Set only by init, from the matched entry's collateral_project; it stays null until then.
     */
    private Namespace collateralNamspace;
    private Routes routes;
    /**
     * Taken from the matched entry's roundcube_enabled flag, and false when the flag is absent; it
     * decides whether a mail client namespace and route exist.
     */
    private boolean emailClientEnabled;
 
    /**
     * Marks the environment as deployer-based and not Apollo; the routes come from inputData.
     */
    public CloudPakDeployerV3Adapter(InputData inputData, ConfigMaps globalConfigMaps, ConfigMap cpdConfigInfo) {
        super(inputData);
        this.globalConfigMaps = globalConfigMaps;
        this.cpdConfigInfo = cpdConfigInfo;
        this.routes = inputData.routes;
        isApolloDeployment = false;
        isCloudPakDeployerDeployment = true;
    }

    /**
     * Keeps the first cp4ba entry, across all .yaml keys, whose project equals
     * inputData.cp4baNS.name, then reads that project's usage ConfigMap and returns. The exception
     * at the end is reached only when no entry matched.
     */
    @Override
    public void init(EnvironmentInformation envInfo) {
        // check if CP4BA project from Cloud Pak Deployer 'cp4ba' section matches the current CP4BA project
        Iterator<String> keys = cpdConfigInfo.getKeys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Only keys ending in ".yaml" are parsed as deployer configuration; any other keys are
            // skipped.
            if (key.endsWith(".yaml")) {
                String data = cpdConfigInfo.getData(key);
                JSONObject configuration = YAMLUtil.loadYAMLAsJSONFromString(data);
                JSONArray cp4baConfigs = configuration.has(CP4BACONFIGS_KEY)?configuration.getJSONArray(CP4BACONFIGS_KEY): null;
                if (cp4baConfigs == null) {
                    continue;
                }
                int numProjects = cp4baConfigs.length();
                for (int i=0; i<numProjects; i++) {
                    JSONObject cp4baConfig = cp4baConfigs.getJSONObject(i);
                    // getString throws JSONException if an entry lacks "project", even for
                    // entries of other projects.
                    String project = cp4baConfig.getString(CP4BACONFIG_PROJECT);
                    if (inputData.cp4baNS.name.equals(project)) {
                        String collateralProject = cp4baConfig.getString(CP4BACONFIG_COLLATERALPROJECT);
                        this.emailClientEnabled = cp4baConfig.has("roundcube_enabled")?cp4baConfig.getBoolean("roundcube_enabled"):false;
                        collateralNamspace = inputData.namespaces.getNamespaceByName(collateralProject);
                        if (collateralNamspace == null) {
                            // A matching project whose collateral namespace is not among the
                            // cluster's namespaces stops init here, before any usage data is read.
                            throw new IllegalArgumentException("Collateral namespace '"+collateralProject+"' not found in OCP");
                        }
                        ConfigMap cpdUsageInfo = globalConfigMaps.findConfigMap(project+CLOUDPAKDEPLOYERV2_USAGE_CONFIGMAP_NAME);                
                        readUsageInfoConfigMap(cpdUsageInfo, envInfo);
                        return;
                    }
                }
            }
        }
        
        throw new IllegalArgumentException("No CP4BA configuration found in Cloud Pak Deployer ConfigMap '"+cpdConfigInfo.getName()+"' in namespace '"+cpdConfigInfo.getNamespace()+"'");
    }
    
    
    /**
     * Runs in a fixed order: LDAP fields first, then the admin credentials, which are built from
     * those LDAP fields. Gitea credentials follow, and the custom LDIF comes last.
     */
    @Override
    protected void readUsageInfoConfigMap(ConfigMap usageInfo, EnvironmentInformation envInfo) {
        String openLDAPData = usageInfo.getData(PREREQ_OPENLDAP);
        Pattern pattern = Pattern.compile(CLOUDPAKDEPLOYERV3_LDAPINFO, Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CHARACTER_CLASS);
        // A missing OpenLDAP section is matched as an empty string, so no match is found and the
        // LDAP fields keep their previous values.
        Matcher matcherLDAP = pattern.matcher(openLDAPData == null ? "" : openLDAPData);
        if (matcherLDAP.find() && matcherLDAP.groupCount() == 9) {
            this.ldapBindUserName = matcherLDAP.group(1);
            this.ldapBindPassword = matcherLDAP.group(2);
            this.ldapUserBase = matcherLDAP.group(3); //ou=users,dc=acme
            this.ldapGroupBase = matcherLDAP.group(4); //ou=groups,dc-acme
            // Forms a DN from the captured cn and the group base, e.g. cn "admins" with group base
            // "ou=groups,dc=acme" gives "cn=admins,ou=groups,dc=acme".
            this.cp4baAdminGroup = "cn="+matcherLDAP.group(5)+","+ldapGroupBase;
            this.ldapUserQualifier = matcherLDAP.group(6); //uid
            this.cp4baGeneralUsersGroup = "cn="+matcherLDAP.group(7)+","+ldapGroupBase;
            this.ldapSearchBase = matcherLDAP.group(8); //dc=acme
            this.ldapServerPort = matcherLDAP.group(9);
        }
        
        
        // prio 1: get admin username and password from secion CP4BA-Business-Automation-Studio-BAS
        String cp4baSection = usageInfo.getData(CP4BA_BAS);
        String cp4baSectionRegEx = CLOUDPAKDEPLOYERV3_STUDIO_ADMINUSERANDPWD;
        // Precedence is BAS, then BAN, then FNCM, and each section is paired with its own pattern.
        // Only a missing section moves on to the next; a present section that fails to match does
        // not.
        if (cp4baSection == null) {
            // try section for BAN, if not configured
            cp4baSection = usageInfo.getData(CP4BA_BAN);
            cp4baSectionRegEx = CLOUDPAKDEPLOYERV3_BAN_ADMINUSERANDPWD;
        }
        
        if (cp4baSection == null) {
            // try section for FNCM, if not configured
            cp4baSection = usageInfo.getData(CP4BA_FNCM);
            cp4baSectionRegEx = CLOUDPAKDEPLOYERV3_FNCM_ADMINUSERANDPWD;
        }
        if (cp4baSection == null) {
            throw new RuntimeException("None of the sections [CP4BA-Business-Automation-Studio-BAS, CP4BA-Business-Automation-Navigator-BAN, CP4BA-FileNet-Content-Manager-FNCM] found in Cloud Pak Deployer ConfigMap '"+usageInfo.getName()+"' in namespace '"+usageInfo.getNamespace()+"' - CP4BA admin user and password could not be determined");            
        }
        
        pattern = Pattern.compile(cp4baSectionRegEx, Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CHARACTER_CLASS);
        Matcher matcherCP4BAAdmin = pattern.matcher(cp4baSection);
        if (matcherCP4BAAdmin.find() && matcherCP4BAAdmin.groupCount() == 2) {
           // Builds a DN from the LDAP qualifier and user base read above, e.g. qualifier "uid",
           // user "admin" and base "ou=users,dc=acme" give "uid=admin,ou=users,dc=acme".
           this.cp4baAdminName = this.ldapUserQualifier+"="+matcherCP4BAAdmin.group(1)+","+ldapUserBase;
           this.cp4baAdminPwd = matcherCP4BAAdmin.group(2);
        }
        
        // Fails when the chosen section did not match and either value is still null; the message
        // includes the section text.
        if (this.cp4baAdminName == null || this.cp4baAdminPwd == null) {         
            throw new RuntimeException("CP4BA admin user and password could not be determined from section\n"+cp4baSection);               
        }
        
        
        // use the info from secion Extras-Gitea to determine the gitea user and password
        String extrasGitea = usageInfo.getData(EXTRAS_GITEA);
        // A missing Gitea section only logs a warning, which leaves the Gitea fields unset so that
        // hasGitea returns false.
        if (extrasGitea != null) {
            pattern = Pattern.compile(CLOUDPAKDEPLOYERV3_GITEAADMINUSERANDPWD, Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CHARACTER_CLASS);
            Matcher matcherGiteaAdmin = pattern.matcher(extrasGitea);
            if (matcherGiteaAdmin.find() && matcherGiteaAdmin.groupCount() == 2) {
                this.giteaUser = matcherGiteaAdmin.group(1);
                this.giteaPwd = matcherGiteaAdmin.group(2).trim();
            }
        }
        else {
            log.logWarning(CLASSNAME, "init", "Could not find section '"+EXTRAS_GITEA+"' in Cloud Pak Deployer ConfigMap '"+usageInfo.getName()+"' in namespace '"+usageInfo.getNamespace()+"'");               
        }
     
     
        // Fetches the openldap-customldif ConfigMap from the LDAP namespace through the OCP REST
        // call, using the stored URL, token and SSL setting. LDAP users are read only when that
        // fetch succeeded and the LDIF field is present.
        ConfigMap customLdifConfigMap = OCPManagerUtil.getConfigMap(log, this.disableSSLCheck, this.ocpBaseUrl, this.ocpBearerToken, resolveLDAPServerNS().name, getCustomLDIFSecretName());
        if (customLdifConfigMap.isSuccess() && customLdifConfigMap.getData(PAKDEPLOYERV2_CUSTOMLDIF_CONFIGMAP_FIELD_NAME) != null) {
            readLDAP(this, envInfo, null,customLdifConfigMap);
        }       
        else {
            log.logWarning(CLASSNAME, "init", "Could not find content '"+PAKDEPLOYERV2_CUSTOMLDIF_CONFIGMAP_FIELD_NAME+"' of secret 'openldap-openldap-stack-ha-customldif'");
        }
      
        
    }

    
    @Override
    public void setMailServerConfig(ConfigMap mailServerConfig) {
        this.mailServerConfig = mailServerConfig;
    }
    
    /**
     * Overwrites only the group and user bases, qualifier and group DNs; the bind credentials,
     * search base and port read in readUsageInfoConfigMap stay unchanged.
     */
    public void setLDAPInfo(String ldapGroupBase, String ldapUserBase, 
                            String ldapUserQualifier, String cp4baAdminGroup, 
                            String cp4baGeneralUsersGroup) {
        this.ldapGroupBase = ldapGroupBase;
        this.ldapUserBase = ldapUserBase;
        this.ldapUserQualifier = ldapUserQualifier;
        this.cp4baAdminGroup = cp4baAdminGroup;
        this.cp4baGeneralUsersGroup = cp4baGeneralUsersGroup;
    }

    @Override
    public String getName() {
        return "Cloud Pak Deployer V3";
    }
    
    @Override
    public boolean hasGitea() {
        // True only after both Gitea values were captured from the Extras-Gitea section.
        return (this.giteaUser != null && this.giteaPwd != null);
    }

    @Override
    public String getGiteaToken() {
        return null;
    }

    

    @Override
    public String getLDAPPodLabelKey() {
        return PAKDEPLOYERV3_OPENLDAPLABEL_KEY;
    }

    @Override
    public String getLDAPPodLabelValue() {
        return PAKDEPLOYERV3_OPENLDAPLABEL_VALUE;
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
        return PAKDEPLOYERV3_MAILSERVER_CONFIGMAP_NAME;
    }

    @Override
    public String getMailServerPodSelectorKey() {
        return PAKDEPLOYERV3_MAILSERVERLABEL_KEY;
    }

    @Override
    public String getMailServerPodSelectorLabel() {
        return PAKDEPLOYERV3_MAILSERVERLABEL_VALUE;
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
        // Returns null unless roundcube_enabled was true, so getMailClientRoute then returns null
        // too.
        return this.emailClientEnabled?this.collateralNamspace:null;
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
        if (giteaNS == null) {
            return null;
        }
        // Looks up the route named after the namespace, e.g. namespace "collateral" gives route
        // "gitea-collateral" in that namespace.
        return this.routes.getRouteByName(giteaNS.name, "gitea-"+giteaNS.name); 
    }
    
    @Override
    public Route getMailClientRoute() {
        Namespace mailClientNS = resolveMailClientNS();
        if (mailClientNS == null) {
           return null;
        }
        // Same naming rule as for Gitea, with the "roundcube-" prefix.
        return this.routes.getRouteByName(mailClientNS.name, "roundcube-"+mailClientNS.name);
    }


}
