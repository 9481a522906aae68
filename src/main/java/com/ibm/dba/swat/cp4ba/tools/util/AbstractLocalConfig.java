/*
 * Gives ILocalConfig implementations a base in which nearly every operation already exists but
 * throws UnsupportedOperationException. A subclass overrides only the settings it supports, and
 * any other call fails at run time instead of returning an invented value. isDevEnv answers false
 * unless overridden. getGEO has no body here, so a concrete subclass must supply it. The class
 * keeps no state of its own and adds only protected property-name constants for the output
 * settings.
 */
package com.ibm.dba.swat.cp4ba.tools.util;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.CSVERSION;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.CP4BACluster;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Map;

/**
 * Base implementation of ILocalConfig; apart from isDevEnv every method
 * throws UnsupportedOperationException unless a subclass overrides it.
 *
 */
public abstract class AbstractLocalConfig implements ILocalConfig {

    // Property name(s) of the output mode
    protected static final String OUTPUTMODEPROP 		= "outputMode";
    // Property name(s) for the output files
    protected static final String OUTPUTCONSOLEFILE 	= "outputConsoleFile";
    /**
     * Names of the properties that carry the individual output file settings; they are protected
     * static constants so subclasses read the same keys without repeating the strings.
     */
    protected static final String OUTPUTDETAILEDFILE 	= "outputDetailedFile";
    protected static final String OUTPUTTRACEFILE 		= "outputTraceFile";
    protected static final String OUTPUTOMBINEDFILE 	= "outputCombinedFile";
    protected static final String OUTPUTAPPEND 			= "outputAppend";

    /**
     * Throws, like every other unimplemented method here, so a caller that reaches a setting its
     * concrete config does not override gets an UnsupportedOperationException rather than null.
     */
    @Override
    public RetrievalConfig getRetrievalConfig() {
        throw new UnsupportedOperationException();
    }
    /**
     * The one method with a working default: any subclass counts as not a development environment
     * unless it overrides this to return true.
     */
    @Override
    public boolean isDevEnv() {
        return false;
    }

    /**
     * The four isOnly flags have no default, so code that tests a run mode needs a subclass that
     * overrides each flag it asks about.
     */
    @Override
    public boolean isOnlyValidation() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isOnlyValidationWithInfo() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isOnlyFileDownload() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isOnlyTestConnection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isDownloadFromGitHubDisabled() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGEOAsString() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getResourcesBasePath() {
        throw new UnsupportedOperationException();
    }

    /**
     * Parameter lookups by element name throw here; what a missing name yields is decided only by
     * the overriding subclass.
     */
    @Override
    public String getActionParam(String elementName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGlobalParam(String elementName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getGlobalParamObj(String elementName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isStarterDeployment() {
        throw new UnsupportedOperationException();
    }
    @Override
    public boolean isEnterpriseDeployment() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isPakDeployerDeployment() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isLocalMailAvailable() {
        throw new UnsupportedOperationException();
    }
    @Override
    public boolean isLocalLDAPAvailable() {
        throw new UnsupportedOperationException();
    }
    /**
     * Version getters throw here; the enum getters and the WithFP string getters are separate
     * overrides, so supplying one does not provide the other.
     */
    @Override
    public CSVERSION getCSVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getCSVersionWithFP() {
       throw new UnsupportedOperationException();
    }

    @Override
    public CP4BAVERSION getCP4BAVersion() {
       throw new UnsupportedOperationException();
    }

    @Override
    public String getCP4BAVersionWithFP() {
        throw new UnsupportedOperationException();
    }

    @Override
    public CP4BACluster getCP4BACluster() {
        throw new UnsupportedOperationException();
    }

    /**
     * updateCP4BACluster and reloadOCPConfiguration have no base behaviour; calling either on a
     * subclass that lacks them throws instead of silently doing nothing.
     */
    @Override
    public void updateCP4BACluster() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void reloadOCPConfiguration() {
        throw new UnsupportedOperationException();
    }

    /**
     * Each REST endpoint and URL prefix getter below is a separate override point; a subclass that
     * serves only some services leaves the rest throwing.
     */
    @Override
    public String getCPDRESTEndpointUrl() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getOPSRESTEndpointUrl() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getADSDesignerRESTEndpointUrl() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAPPEngineRESTEndpointUrl() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getADPDesignerRESTEndpointUrl() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getBAWAuthoringRESTEndpointUrl() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getBASRESTEndpointUrl() {
       throw new UnsupportedOperationException();
    }

    @Override
    public String getICNRESTEndpointUrl() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getCPEUrlPrefix() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getCPERESTEndpointUrl() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getCPEStfulUrlPrefix() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getCPEStfulRESTEndpointUrl() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getCPEStlessRESTEndpointUrl() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getCPEStlessUrlPrefix() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getESRESTEndpointUrl() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getBAIBPCRESTEndpointUrl() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isLocalGiteaAvailable() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getLocalGiteaRepoUser() {
        throw new UnsupportedOperationException();
    }

    /**
     * Credential getters for the local Gitea repository throw by default, so no password or key
     * value exists unless a subclass provides one.
     */
    @Override
    public String getLocalGiteaRepoPwd() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getLocalGiteaRepoAPIKey() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGiteaRESTEndpointUrl() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getLocalMailClientEndpointUrl() {
        throw new UnsupportedOperationException();
    }

    /**
     * Last override point; the content of the map, and whether it can be modified, are set by the
     * subclass.
     */
    @Override
    public Map<String, Object> getConfigurationMap() {
        throw new UnsupportedOperationException();
    }

}
