/*
 * Declares the view of one run's configuration that tools query: run-mode flags, named global and
 * action parameters, deployment kind and versions, the cluster object, REST endpoint URLs of the
 * deployed services, and local Gitea, mail and LDAP helpers. AbstractLocalConfig implements every
 * method except getGEO as throwing, so implementations choose which parts they support.
 */
package com.ibm.dba.swat.cp4ba.tools.util;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.CSVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.CP4BACluster;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Map;

/**
 * Access to the global and action parameter values and the
 * endpoints of the configured environment.
 *
 */
public interface ILocalConfig {

    /**
     * isDevEnv is the only query with a non-throwing default in AbstractLocalConfig, where it
     * returns false.
     */
    public boolean isDevEnv();
    public RetrievalConfig getRetrievalConfig();

    public boolean isDownloadFromGitHubDisabled();
    public boolean isOnlyValidation();
    public boolean isOnlyValidationWithInfo();
    public boolean isOnlyFileDownload();
    public boolean isOnlyTestConnection();
    /**
     * getGEO is left unimplemented by AbstractLocalConfig, so any concrete subclass of it must
     * define this method.
     */
    public GEO getGEO();
    public String getGEOAsString();
    public String getResourcesBasePath();
    /**
     * getActionParam and getGlobalParam return strings, while getGlobalParamObj returns Object,
     * leaving any conversion to the caller.
     */
    public String getActionParam(String elementName);
    public String getGlobalParam(String elementName);
    public Object getGlobalParamObj(String elementName);

    public boolean isStarterDeployment();
    public boolean isEnterpriseDeployment();
    public boolean isPakDeployerDeployment();
    public CSVERSION getCSVersion();
    public String getCSVersionWithFP();
    public CP4BAVERSION getCP4BAVersion();
    public String getCP4BAVersionWithFP();

    /**
     * updateCP4BACluster and reloadOCPConfiguration return nothing, so any effect is visible only
     * through later getter calls.
     */
    public CP4BACluster getCP4BACluster();
    public void updateCP4BACluster();
    public void reloadOCPConfiguration();
    public String getCPDRESTEndpointUrl();
    public String getOPSRESTEndpointUrl();
    public String getADSDesignerRESTEndpointUrl();
    public String getADPDesignerRESTEndpointUrl();
    public String getBAWAuthoringRESTEndpointUrl();
    public String getBASRESTEndpointUrl();
    public String getAPPEngineRESTEndpointUrl();

    public String getICNRESTEndpointUrl();
    public String getCPEUrlPrefix();
    public String getCPERESTEndpointUrl();
    public String getCPEStfulUrlPrefix();
    public String getCPEStfulRESTEndpointUrl();
    public String getCPEStlessRESTEndpointUrl();
    public String getCPEStlessUrlPrefix();
    public String getESRESTEndpointUrl();
    public String getBAIBPCRESTEndpointUrl();

    public boolean isLocalGiteaAvailable();
    public String getLocalGiteaRepoUser();
    public String getLocalGiteaRepoPwd();
    public String getLocalGiteaRepoAPIKey();
    public String getGiteaRESTEndpointUrl();

    public boolean isLocalMailAvailable();
    public String getLocalMailClientEndpointUrl();
    public boolean isLocalLDAPAvailable();

    public Map<String, Object> getConfigurationMap();

}
