package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.CSVERSION;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.CAPABILITY;
import com.ibm.dba.swat.cp4ba.tools.ocp.Capabilities;
import com.ibm.dba.swat.cp4ba.tools.ocp.OCPManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.ocp.exception.CP4BADeploymentTypeCapabilityException;
import com.ibm.dba.swat.cp4ba.util.versioning.SemanticVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class represents an CP4BA cluster. It is the representation of the CR of
 * an CP4BA cluster in OCP
 *
 */
public class CP4BACluster extends Constants {
    /**
     * The CR as read from the server. The trusted certificate, custom XML and custom secret
     * mutators edit it in place, so its string form carries those edits. The parsed public fields
     * are filled once at construction and change only where a setter updates both.
     */
    protected JSONObject rawJSON;
    protected ILog log;
    protected boolean disableSSLCheck;
    protected String ocpBaseUrl;
    protected String ocpBearerToken;
    protected Operators operators;
    protected ConfigMaps configMaps;
    protected Secrets secrets;
    protected Namespace csGlobalNamespace;
    private Capabilities clusterCapabilities;
    protected List<String> trustedCertifactes;
    protected String customXML;
    protected String customSecretName;
    
    public String resourceVersion;
    public String name;
    public String namespace;
    public String clusterVersion;
    public String cp4baVersionStringWithFP;
    public CP4BAVERSION cp4baVersion;
    public String csVersionStr;
    public CSVERSION csVersion;
    public Map<String, String> labels;
    public Map<String, String> annotations;
    public boolean isStarterPattern;
    public boolean isRestrictedEgress;
    public String deploymentPlatform;
    public String appEngineName;
    public String docsName;
    public String dosName;
    public String tosName;
    /**
     * Set true only by the trusted certificate mutators; the custom XML and custom secret setters
     * leave it unchanged.
     */
    public boolean isModifiedClusterUnsaved;
    
    /**
     * Returns null when metadata or spec is missing, or when a filter is given and the CR's
     * namespace differs from it. A CR without a namespace is therefore dropped whenever a filter
     * is set. A null filter accepts every namespace. The constructor may still throw while
     * parsing.
     */
    public static CP4BACluster parse(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, Operators operators, Secrets secrets, ConfigMaps configMaps, Namespace csGlobalNamespace, JSONObject json,  String namespaceFilter) {
        JSONObject metadata = json.has("metadata") ? json.getJSONObject("metadata") : null;
        JSONObject spec = json.has("spec") ? json.getJSONObject("spec") : null;
        if ((metadata != null) && (spec != null)) {
            String namespace = metadata.has("namespace") ? metadata.getString("namespace") : null;
            if ((namespaceFilter != null) && (namespaceFilter.equals(namespace) == false)) {
                // there is a namespace filter, but this cluster is not in this namespace -> return null
                return null;
            }
            return new CP4BACluster(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, operators, secrets, configMaps, csGlobalNamespace, json);
        }
        return null;
    }
    /**
     * Parsing runs inside the constructor, so an unsupported CR fails here and no instance is
     * returned.
     */
    private CP4BACluster(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, Operators operators, Secrets secrets, ConfigMaps configMaps, Namespace csGlobalNamespace, JSONObject rawJSON) {
        this.rawJSON = rawJSON;
        this.log = log;
        this.disableSSLCheck = disableSSLCheck;
        this.ocpBaseUrl = ocpBaseUrl;
        this.ocpBearerToken = ocpBearerToken;
        this.operators = operators;
        this.secrets = secrets;
        this.configMaps = configMaps;
        this.csGlobalNamespace = csGlobalNamespace;
        this.isModifiedClusterUnsaved = false;
        parseClusterData();
    }

    // getters and setter
    public Operators getOperators() {
        return this.operators;
    }
    public ConfigMaps getConfigMaps() {
        return this.configMaps;
    }
    /**
     * Lookup keys are lower case. Locale.ENGLISH keeps the lowering independent of the JVM's
     * default locale; under a Turkish locale, "I" would otherwise become a dotless i.
     */
    public ConfigMap getConfigMap(String name) {
        return this.configMaps.getConfigMap(name.toLowerCase(Locale.ENGLISH));
    }
    public void updateConfigMap(ILog log, ConfigMap configMap) {
        OCPManagerUtil.updateConfigMap(log, isDisableSSLCheck(), getOCPBaseUrl(), getOCPBearerToken(), configMap);
    }
    public Namespace getCSGlobalNamespace() {
        return this.csGlobalNamespace;
    }
    public String getNamespace() {
        return this.namespace;
    }
    public boolean isDisableSSLCheck() {
        return this.disableSSLCheck;
    }
    public String getOCPBaseUrl() {
        return this.ocpBaseUrl;
    }
    public String getOCPBearerToken() {
        return this.ocpBearerToken;
    }
    /**
     * Returns the serialized text, so the caller cannot change the CR through this value.
     */
    public String getRawJSONCopy() {
        return this.rawJSON.toString();
    }

    public void addSecrets(Secrets secrets) {
        this.secrets = secrets;
    }
    public void addConfigMaps(ConfigMaps configMaps) {
        this.configMaps = configMaps;
    }

    /**
     * Exact, case-sensitive match against the names parsed from the CR plus any added since.
     */
    public boolean hasTrustedCertificate(String certifactName) {
        return this.trustedCertifactes.contains(certifactName);
    }

    /**
     * Retrieve the datasource configuration object which can contain IBM Cloud Pak for Business Automation supported datasources
     * Please refer to underlying Json structure of this JSONObject, if necessary
     * @return JSONObject with IBM Cloud Pak for Business Automation datasources
     */
    JSONObject getDataSourceConfig() {
        // Null when spec or datasource_configuration is absent.
        JSONObject spec = this.rawJSON.has("spec") ? this.rawJSON.getJSONObject("spec") : null;
        return ((spec != null) && spec.has("datasource_configuration")) ? spec.getJSONObject("datasource_configuration") : null;
    }

    /**
     * Retrieves the ADS Designer datasource configuration as JSONObject
     *
     * @return JSONObject with ADS Designer datasource configuration
     */
    JSONObject getADSDesignerDataSourceConfig() {
        JSONObject dsConfigs = getDataSourceConfig();
        return ((dsConfigs != null) && dsConfigs.has("dc_ads_designer_datasource")) ? dsConfigs.getJSONObject("dc_ads_designer_datasource") : null;
    }

    /**
     * Adds a certificate name (i.e. the name of a secret) to the list of trusted certifactes.
     * The trusted certificate is only added, if not already present. 
     * @param certifactName Name of the secret for the trusted certificate
     * @return true if the certificate was added, false if it was already in the list
     */
    public boolean addTrustedCertificate(String certifactName) {
        // Checking first keeps duplicates out of both the list and the CR array.
        if (this.trustedCertifactes.contains(certifactName)) {
            return false;
        }
        // The in-memory list and spec.shared_configuration.trusted_certificate_list change
        // together, so the CR written back matches hasTrustedCertificate.
        JSONObject spec = this.rawJSON.has("spec") ? this.rawJSON.getJSONObject("spec") : null;
        if (!spec.has("shared_configuration")) {
            spec.put("shared_configuration", new JSONObject());
        }
        JSONObject sharedConfig = spec.getJSONObject("shared_configuration");
        if (!sharedConfig.has("trusted_certificate_list")) {
            sharedConfig.put("trusted_certificate_list", new JSONArray());
        }
        JSONArray trustedCertificateList = sharedConfig.getJSONArray("trusted_certificate_list");
        trustedCertificateList.put(certifactName);
        this.trustedCertifactes.add(certifactName);
        this.isModifiedClusterUnsaved = true;

        return true;
    }
    
    /**
     * Removes a certificate name (i.e. the name of a secret) from the list of trusted certifactes.
     * @param certifactName Name of the secret for the trusted certificate
     * @return true if the certificate was removed, false if it was not in the list
     */
    protected boolean removeTrustedCertificate(String certifactName) {
        if (this.trustedCertifactes.contains(certifactName) == false) {
            return false;
        }
        this.trustedCertifactes.remove(certifactName);
        JSONObject spec = this.rawJSON.has("spec") ? this.rawJSON.getJSONObject("spec") : null;
        JSONObject sharedConfig = spec.has("shared_configuration") ? spec.getJSONObject("shared_configuration") : null;
        JSONArray trustedCertificateList = ((sharedConfig != null) && sharedConfig.has("trusted_certificate_list")) ? sharedConfig.getJSONArray("trusted_certificate_list") : null;
        // Walks backwards so removing index i does not shift entries not yet visited. Every
        // occurrence of the name is removed, including duplicates.
        for (int i = trustedCertificateList.length() - 1; i >= 0; i--) {
            if (trustedCertificateList.optString(i).equals(certifactName)) {
                trustedCertificateList.remove(i);
            }
        }
        this.isModifiedClusterUnsaved = true;
        return true;
    }

    /**
     * Marks the cluster unsaved even when both lists were already empty.
     */
    protected void clearTrustedCertificates() {
        this.trustedCertifactes.clear();
        JSONObject spec = this.rawJSON.has("spec") ? this.rawJSON.getJSONObject("spec") : null;
        JSONObject sharedConfig = ((spec != null) && spec.has("shared_configuration")) ? spec.getJSONObject("shared_configuration") : null;
        JSONArray trustedCertificateList = ((sharedConfig != null) && sharedConfig.has("trusted_certificate_list")) ? sharedConfig.getJSONArray("trusted_certificate_list") : null;
        if (trustedCertificateList != null) {
            trustedCertificateList.clear();
        }
        this.isModifiedClusterUnsaved = true;
    }
    /**
     * Adds a custom secret name to the bastudio_configuration part. 
     * The check is not made if the secret name exists!
     * @param customSecretName Name of the secret for the custom secret
     */
    public void setCustomSecretName(String customSecretName) {
        // The field is set even when bastudio_configuration is absent; in that case the CR stays
        // unchanged. The secret's existence is not checked.
        this.customSecretName = customSecretName;
        JSONObject spec = this.rawJSON.has("spec") ? this.rawJSON.getJSONObject("spec") : null;
        JSONObject bastudioConfiguration = ((spec != null) && spec.has("bastudio_configuration")) ? spec.getJSONObject("bastudio_configuration") : null;
        if (bastudioConfiguration != null) {
            bastudioConfiguration.put("custom_secret_name", customSecretName);
        }
    }
    /**
     * Removes the custom secret name from the bastudio_configuration part (if present)
     */
    public void removeCustomSecretName() {
        // Removing a key that is not present leaves the CR as it was.
        this.customSecretName = null;
        JSONObject spec = this.rawJSON.has("spec") ? this.rawJSON.getJSONObject("spec") : null;
        JSONObject bastudioConfiguration = ((spec != null) && spec.has("bastudio_configuration")) ? spec.getJSONObject("bastudio_configuration") : null;
        if (bastudioConfiguration != null) {
            bastudioConfiguration.remove("custom_secret_name");
        }
    }
    /**
     * Adds the custom.xml name to the bastudio_configuration part. 
     */
    public void setCustomXML(String customXML) {
        // Same rule as the custom secret: without bastudio_configuration only the field changes.
        this.customXML = customXML;
        JSONObject spec = this.rawJSON.has("spec") ? this.rawJSON.getJSONObject("spec") : null;
        JSONObject bastudioConfiguration = ((spec != null) && spec.has("bastudio_configuration")) ? spec.getJSONObject("bastudio_configuration") : null;
        if (bastudioConfiguration != null) {
            bastudioConfiguration.put("custom_xml", customXML);
        }
    }
    /**
     * Removes the custom_xml name from the bastudio_configuration part (if present)
     */
    public void removeCustomXML() {
        this.customXML = null;
        JSONObject spec = this.rawJSON.has("spec") ? this.rawJSON.getJSONObject("spec") : null;
        JSONObject bastudioConfiguration = ((spec != null) && spec.has("bastudio_configuration")) ? spec.getJSONObject("bastudio_configuration") : null;
        if (bastudioConfiguration != null) {
            bastudioConfiguration.remove("custom_xml");
        }
    }

    /**
     * Checks if the secret exists in this cluster
     * @param secretName Name of the secret to check
     * @return true or false
     */
    public boolean hasSecret(String secretName) {
        // make sure secrets are available
        if (this.secrets != null) {
            // The name is looked up as given, without the lower-casing used for config maps.
            return this.secrets.getSecret(secretName) != null;
        } else {
            // Throws rather than returning false, so secrets that were never loaded cannot be read
            // as a missing secret.
            throw new IllegalArgumentException("Secrets are not available");
        }
    }
    /**
     * Creates a secret in this cluster
     * @param log ILog to pass for logging details
     * @param secretName Name of the secret to create
     * @param key Key for the data key/value property inside the secret
     * @param value Value for the data key/value property inside the secret
     * @param isBinaryData Indicator if secret data contains binary (true) or text (false) data
     * @return Secret instance representing the newly created secrets
     */
    public Secret createSecret(ILog log, String secretName, String key, String value, boolean isBinaryData) {
        return OCPManagerUtil.createSecret(log, this, secretName, key, value, isBinaryData);
    }
    /**
     * Returns if the ConfifgMap exists in this cluster
     * @param log ILog to pass for logging details
     * @param configMapName Name of the config map
     * @return true or false
     */
    public boolean configMapExists(ILog log, String configMapName) {
        // Checks only the cached ConfigMaps; the server is not queried.
        configMapName = configMapName.toLowerCase(Locale.ENGLISH);
        if (this.configMaps.getConfigMap(configMapName) != null) {
            return true;
        }
        return false;
    }
    /**
     * Creates a ConfigMap in this cluster. If it already exists, it will be 
     * updated if updateExisting is true. If it already exists and updateExisting is false,
     * null is returned (and no modifications done)
     * @param log ILog to pass for logging details
     * @param configMapName Name of the config map
     * @param key key name to add to the Data section of the ConfigMap
     * @param value value to add in the Data section of the ConfigMap
     * @param updateExisting Indicator if it should be updated if it already exists
     * @return Null if the ConfigMap already existed and should not be updated, otherwise the result of the create or update action
     */
    public ConfigMap createConfigMap(ILog log, String configMapName, String key, String value, boolean updateExisting) {
        // Existing maps are found by their lower-cased name, so the case of the name passed in
        // does not matter.
        configMapName = configMapName.toLowerCase(Locale.ENGLISH);
        ConfigMap existingConfigMap = this.configMaps.getConfigMap(configMapName);
        if (existingConfigMap == null) {
            ConfigMap newConfigMap = OCPManagerUtil.createConfigMap(log, this, configMapName, key, value);
            if (newConfigMap.isSuccess()) {
                // The cache gains the map only on success. A failed result is still returned so
                // the caller can read its error message.
                this.configMaps.addConfigMap(newConfigMap);
            }
            return newConfigMap;
        } else {
            if (updateExisting) {
                existingConfigMap.setData(key, value);
                ConfigMap updatedConfigMap = OCPManagerUtil.updateConfigMap(log, this.disableSSLCheck, this.ocpBaseUrl, this.ocpBearerToken, existingConfigMap);
                if (updatedConfigMap.isSuccess()) {
                    // The cached object takes the server's version only after a successful update.
                    existingConfigMap.update(updatedConfigMap);
                }
                return updatedConfigMap;
            }
            return null;
        }
    }
    /**
     * Deletes a ConfifgMap from this cluster (if existing). Will return null if doesn't exist
     * @param log ILog to pass for logging details
     * @param configMapName Name of the config map
     * @return Null if it didn't exist, otherwise the result of the delete action
     */
    public ConfigMap deleteConfigMap(ILog log, String configMapName) {
        configMapName = configMapName.toLowerCase(Locale.ENGLISH);
        ConfigMap existingConfigMap = this.configMaps.getConfigMap(configMapName);
        if (existingConfigMap == null) {
            return null;
        } else {
            ConfigMap deletedConfigMap = OCPManagerUtil.deleteConfigMap(log, this.disableSSLCheck, this.ocpBaseUrl, this.ocpBearerToken, existingConfigMap);
            // The cache entry is dropped only when the server reports both success and deletion.
            if (deletedConfigMap.isSuccess() && deletedConfigMap.isDeleted()) {
                // Remove the ConfigMap object from the list of maps here
                this.configMaps.removeConfigMap(existingConfigMap);
            }
            return deletedConfigMap;
        }
    }

    /**
     * Writes back the CP4BA Cluster to the OCP Server.<br/>
     * @param log Logger instance
     * @return The updated CP4BACluster
     */
    protected CP4BACluster updateCluster(ILog log) {
        return OCPManagerUtil.updateCP4ACluster(log, this);
    }

    private void parseClusterData() {
        JSONObject metadata = this.rawJSON.has("metadata") ? this.rawJSON.getJSONObject("metadata") : null;
        JSONObject spec = this.rawJSON.has("spec") ? this.rawJSON.getJSONObject("spec") : null;
        if ((metadata != null) && (spec != null)) {
            this.resourceVersion = metadata.has("resourceVersion") ? metadata.getString("resourceVersion") : null;
            this.name = metadata.has("name") ? metadata.getString("name") : null;
            this.namespace = metadata.has("namespace") ? metadata.getString("namespace") : null;
            this.clusterVersion = spec.has("appVersion") ? spec.getString("appVersion") : null;

            // read the IBM CS operator in the namespace the CP4BA cluster is
            // deployed. If not found, get it from the global operator.
            Operator csOperator = this.operators.getCP4BAScopedCSOperator(this.namespace);
            if (csOperator == null) {
                // csGlobalNamespace must be non-null whenever no namespace-scoped CS operator
                // exists.
                csOperator = this.operators.getGloballyScopedCSOperator(this.csGlobalNamespace.name);
            }
            // if no CS operator is found in this OCP cluster, assume version 0.0.0
            this.csVersionStr = csOperator != null ? csOperator.version : "0.0.0";
            this.csVersion = CSVERSION.parse(this.csVersionStr);            
            // capabilities are dependant on the CP4BA version
            JSONObject sharedConfig = spec.has("shared_configuration") ? spec.getJSONObject("shared_configuration") : null;
            this.deploymentPlatform = ((sharedConfig != null) && sharedConfig.has("sc_deployment_platform")) ? sharedConfig.getString("sc_deployment_platform") : null;
            // Null when the namespace has no CP4BA operator; the version includes the fixpack
            // part.
            this.cp4baVersionStringWithFP = ((operators != null) && (operators.getCP4BAOperator(this.namespace) != null)) ? operators.getCP4BAOperator(this.namespace).version : null;
            this.cp4baVersion = CP4BAVERSION.parse(this.cp4baVersionStringWithFP);
            // check if starter pattern is deployed. If we cannot find the olm_deployment_type property, check sc_deployment_type -> Starter
            if (spec.has("olm_deployment_type")) {
                this.isStarterPattern = "Starter".equalsIgnoreCase(spec.getString("olm_deployment_type"));
            } else if ((sharedConfig != null) && sharedConfig.has("sc_deployment_type")) {
                this.isStarterPattern = "Starter".equalsIgnoreCase(sharedConfig.getString("sc_deployment_type"));
            } else {
                throw new CP4BADeploymentTypeCapabilityException("Deployment type could not be determined, neither from 'spec -> " 
                        + "olm_deployment_type' nor from 'spec -> shared_configuration -> sc_deployment_type'");
            }
            // determine capabilties and initialize capability handling
            this.clusterCapabilities = CAPABILITY.getAvailableCP4BAClusterCapabilities(log, this.cp4baVersion, this.isStarterPattern, spec);

            // A missing list yields an empty list, so the contains checks never see null.
            this.trustedCertifactes = new ArrayList<String>();
            JSONArray trustedCertificateList = ((sharedConfig != null) && sharedConfig.has("trusted_certificate_list")) 
                    ? sharedConfig.getJSONArray("trusted_certificate_list") : null;
            int trustedCertificateListLen = trustedCertificateList != null ? trustedCertificateList.length() : 0;
            for (int i = 0; i < trustedCertificateListLen; i++) {
                this.trustedCertifactes.add(trustedCertificateList.getString(i));
            }
            // get the app engine name
            if (this.isStarterPattern) {
                this.appEngineName = "workspace";
            } else {
                JSONArray appEngineConfiguration = spec.has("application_engine_configuration") ? spec.getJSONArray("application_engine_configuration") : null;
                if (appEngineConfiguration != null) {
                    this.appEngineName = appEngineConfiguration.getJSONObject(0).has("name") ? appEngineConfiguration.getJSONObject(0).getString("name") : "workspace";
                }
            }
            // check if Restricted Deployment Egress is being used
            JSONObject scEgressConfiguration = ((sharedConfig != null) && sharedConfig.has("sc_egress_configuration"))
                    ? sharedConfig.getJSONObject("sc_egress_configuration")
                    : null;
            // Defaults to false when the egress block or the flag is absent.
            this.isRestrictedEgress = ((scEgressConfiguration != null)
                    && scEgressConfiguration.has("sc_restricted_internet_access"))
                            ? scEgressConfiguration.getBoolean("sc_restricted_internet_access")
                            : false;
            // get custom XML name from bastudio_configuration
            JSONObject bastudioConfiguration = spec.has("bastudio_configuration") 
                    ? spec.getJSONObject("bastudio_configuration")
                    : null;
            // Only custom_xml is read from the CR; customSecretName starts null after parsing.
            this.customXML = ((bastudioConfiguration != null) && bastudioConfiguration.has("custom_xml")) 
                    ? bastudioConfiguration.getString("custom_xml")
                    : null;
            // names for DOCS, DOS, TOS objects
            // first check for workflow_authoring_configuration; baw_configuration is not supported.
            JSONObject wfAuthoring = (spec != null) && spec.has("workflow_authoring_configuration") 
                    ? spec.getJSONObject("workflow_authoring_configuration")
                    : null;

            JSONArray bawConfigurations =  (spec != null) && spec.has("baw_configuration") 
                    ? spec.getJSONArray("baw_configuration")
                    : null;
            // Any baw_configuration, even an empty array, makes construction fail.
            if (bawConfigurations != null) {
                throw new CP4BADeploymentTypeCapabilityException("Deployment with BAW runtime deployments (" 
                        + "baw_configuration" 
                        + ") is not supported, only authoring environments are supported");
            }
            JSONObject contentIntegrationConfig = (wfAuthoring != null) && wfAuthoring.has("content_integration") 
                    ? wfAuthoring.getJSONObject("content_integration")
                    : null;
            // for the DOCS object store, use (priority order):
            // - the config entry contentIntegrationConfig['object_store_name']
            // - the default value "CONTENT" in an Starter environment if workflow is deployed
            this.docsName = ((contentIntegrationConfig != null) && contentIntegrationConfig.has("object_store_name")) 
                    ? contentIntegrationConfig.getString("object_store_name")
                    : (this.isStarterPattern && clusterCapabilities.contains(CAPABILITY.WORKFLOW)) ? "CONTENT" : null;

            // for the DOS and TOS object store, use (priority order):
            // - the config entry caseConfig['object_store_name_dos'] and caseConfig['object_store_name_tos']
            // - for the TOS, the entry caseConfig['tos_list'][0]['object_store_name']
            // - the default values "DESIGN" and "TARGET" in a Starter environment if Case is deployed
            JSONObject caseConfig = (wfAuthoring != null) && wfAuthoring.has("case") 
                    ? wfAuthoring.getJSONObject("case")
                    : null;
            boolean isCaseRuntimeConfigured = clusterCapabilities.contains(CAPABILITY.WORKFLOW_CASE);
            // Case authoring needs both WORKFLOW_AUTHORING and WORKFLOW_CASE.
            boolean isCaseAuthoringConfigured = clusterCapabilities.contains(CAPABILITY.WORKFLOW_AUTHORING) && isCaseRuntimeConfigured;
            // The DOS default "DESIGN" needs Starter plus case authoring. The TOS default "TARGET"
            // below needs only Starter plus the case runtime.
            this.dosName = caseConfig != null && caseConfig.has("object_store_name_dos")
                    ? caseConfig.getString("object_store_name_dos")
                    : this.isStarterPattern && (isCaseAuthoringConfigured) ? "DESIGN" : null;
            // TOS order: object_store_name_tos, then the first tos_list entry, then the Starter
            // default. When tos_list is present but empty, tosName stays null and the default is
            // not applied.
            if (caseConfig != null) {
                if (caseConfig.has("object_store_name_tos")) {
                    this.tosName = caseConfig.getString("object_store_name_tos");
                } else if (caseConfig.has("tos_list")) {
                    JSONArray tosList = caseConfig.getJSONArray("tos_list");
                    if (tosList.length() >= 1) {
                        this.tosName = tosList.getJSONObject(0).getString("object_store_name");
                    }
                } else if (this.isStarterPattern && isCaseRuntimeConfigured) {
                    this.tosName = "TARGET";
                }
            } else if (this.isStarterPattern && isCaseRuntimeConfigured) {
                this.tosName = "TARGET";
            }

            // Labels and annotations are copied into fresh maps; they are empty when the CR has
            // none.
            this.labels = new HashMap<String, String>();
            JSONObject labelsObj = metadata.has("labels") ? metadata.getJSONObject("labels") : null;
            if (labelsObj != null) {
                Iterator<String> keyIter = labelsObj.keys();
                while (keyIter.hasNext()) {
                    String key = keyIter.next();
                    String value = labelsObj.getString(key);
                    this.labels.put(key, value);
                }
            }
            // parse annotations
            this.annotations = new HashMap<String, String>();
            JSONObject annotationsObj = metadata.has("annotations") ? metadata.getJSONObject("annotations") : null;
            if (annotationsObj != null) {
                Iterator<String> keyIter = annotationsObj.keys();
                while (keyIter.hasNext()) {
                    String key = keyIter.next();
                    String value = annotationsObj.getString(key);
                    this.annotations.put(key, value);
                }
            }
        } else {
            throw new IllegalArgumentException("Cluster CR did not contain metadata and/or spec element");
        }
    }

    /**
     * Retrieve capabilities of the CP4BA cluster
     * 
     * @return The list of available capabilities in this CP4BA cluster
     */
    public Capabilities getAvailableCP4BAClusterCapabilities() {
        // Return a clone to prevent any modifications in the internal capabilities object
        return this.clusterCapabilities.clone();
    }

    /**
     * Checks whether the given capability is available in the CP4BA cluster
     * 
     * @param capability {@link CAPABILITY CAPABILITY} to check
     * @return True(yes), false(no) indicator
     */
    public boolean hasCapability(CAPABILITY capability) {
        // A null capability is rejected outright rather than reported as absent.
        if (capability == null) {
            throw new IllegalArgumentException("Capability cannot be null");
        }
        return this.clusterCapabilities.contains(capability);
    }

    /**
     * Checks whether the given capability list are available in the CP4BA cluster
     * 
     * @param capabilities List of {@link CAPABILITY CAPABILITY} to check
     * @return True(yes), false(no) indicator
     */
    public boolean hasCapabilities(CAPABILITY... capabilities) {
        // All listed capabilities must be present. An empty list returns true.
        if (capabilities == null) {
            throw new IllegalArgumentException("Capability list cannot be null");
        }
        for (CAPABILITY capability : capabilities) {
            if (this.clusterCapabilities.contains(capability) == false) {
                return false;
            }
        }
        return true;
    }
    /**
     * Determine if the IBM Cloud Pak was deployed on the ROKS platform.
     * @return true (if deployed on ROKS) or false
     */
    public boolean isDeployedOnROKS() {
        // Case-insensitive. A null deploymentPlatform makes this check and isOnBareOCP both return
        // false.
        return "ROKS".equalsIgnoreCase(deploymentPlatform);
    }
    /**
     * Determine if the IBM Cloud Pak was deployed on the OCP platform (NOT ROKS).
     * @return true (if deployed on OCP) or false
     */
    public boolean isOnBareOCP() {
        return "OCP".equalsIgnoreCase(deploymentPlatform);
    }

    /**
     * Returns the CP4BA cluster version
     * 
     * @return The CP4BA cluster version as {@link CP4BAVERSION}
     */
    public CP4BAVERSION getCP4BAClusterVersion() {
        return this.cp4baVersion;
    }
    /**
     * Returns the CP4BA cluster version including fixpack information
     * 
     * @return The CP4BA cluster version incl. fixpack as string
     */
    public String getCP4BAClusterVersionWithFixpack() {
        return this.cp4baVersionStringWithFP;
    }
    /**
     * Indicator if a StarterPattern deployment
     * 
     * @return true (yes Starter deployment) or false
     */
    public boolean isStarterPattern() {
        return this.isStarterPattern;
    }

    /**
     * Indicator if Restricted Deployment Egress is being used
     *
     * @return true (yes Restricted Deployment Egress) or false
     */
    public boolean isRestrictedEgress() {
        return this.isRestrictedEgress;
    }    
    /**
     * Returns the IBM Cloud Pak for Buiness Automation CS (Cloud Pak Foundation) version
     * @return CS version as {@link CSVERSION}
     */
    public CSVERSION getCSVersionEnum() {
        return this.csVersion;
    }
    /**
     * Returns the IBM Cloud Pak for Buiness Automation CS (Cloud Pak Foundation) version
     * @return CS version as {@link SemanticVersion}
     */
    public SemanticVersion getCSVersion() {
        // Builds a new instance from csVersionStr on each call. The version is "0.0.0" when no CS
        // operator was found.
        return new SemanticVersion(this.csVersionStr, true);
    }
    /**
     * Returns the app engine name
     * @return name of the app engine deployed
     */
    public String getAppEngineName() {
        return this.appEngineName;
    }
    /**
     * Returns the DOCS deployment name
     * @return DOCS deployment name (typically "CONTENT")
     */
    public String getDOCSName() {
        return this.docsName;
    }
    /**
     * Returns the DOS deployment name
     * @return DOS deployment name (typically "DESIGN")
     */
    public String getDOSName() {
        return this.dosName;
    }
    /**
     * Returns the TOS deployment name
     * @return TOS deployment name (typically "TARGET")
     */
    public String getTOSName() {
        return this.tosName;
    }
    /**
     * Returns the Secrets in this cluster
     * @return Secrets in this cluster
     */
    public Secrets getSecrets() {
    	return this.secrets;
    }
    @Override
    public String toString() {
        return new StringBuilder()
            .append("ICPACluster: '")
            .append(name)
            .append("' (NS '")
            .append(namespace)
            .append("')")
            .append(", version '")
            .append(cp4baVersion)
            .append("' (")
            .append(cp4baVersionStringWithFP)
            .append(")")
            .append(", deploymentPlatform '")
            .append(deploymentPlatform)
            .append("'")
            .append(", isStarterPattern '")
            .append(isStarterPattern)
            .append("'")
            .append(", docsName '")
            .append(docsName)
            .append("'")
            .append(", dosName '")
            .append(dosName)
            .append("'")
            .append(" tosName '")
            .append(tosName)
            .append("'")
            .append(", trusted certificates ")
            .append(trustedCertifactes)
            .append(", labels ")
            .append(labels)
            .append(", annotations ")
            .append(annotations)
            .toString();
    }
    
}
