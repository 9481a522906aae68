/*
 * Base ILocalConfig implementation in which isDevEnv returns false and every other method defined
 * here throws UnsupportedOperationException. A subclass overrides only the settings it serves, and
 * a call to any other fails at runtime. getGEO is not implemented here, so every concrete subclass
 * must supply it. The protected constants give subclasses shared property key names for output
 * settings.
 */
package com.ibm.dba.swat.cp4ba.tools.util;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.CSVERSION;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.CP4BACluster;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Map;

public abstract class AbstractLocalConfig implements ILocalConfig {

  /**
   * Keys for the output mode, the console, detailed, trace and combined output files, and the
   * append switch. They are kept as protected constants so subclasses use identical names.
   */
  protected static final String OUTPUTMODEPROP = "outputMode";
  protected static final String OUTPUTCONSOLEFILE = "outputConsoleFile";
  protected static final String OUTPUTDETAILEDFILE = "outputDetailedFile";
  protected static final String OUTPUTTRACEFILE = "outputTraceFile";
  protected static final String OUTPUTOMBINEDFILE = "outputCombinedFile";
  protected static final String OUTPUTAPPEND = "outputAppend";

  @Override
  public RetrievalConfig getRetrievalConfig() {
    // Throws instead of returning null, so a missing override fails here with an explicit
    // exception rather than later in the caller.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isDevEnv() {
    // The only default here that returns a value instead of throwing. Subclasses count as
    // non-development environments unless they override it.
    return false;
  }

  @Override
  public boolean isOnlyValidation() {
    // Run-mode checks (validation only, file download only, test connection only) have no default,
    // so a subclass must answer them or callers fail.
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
   * Lookups throw whatever the name is, so even an unknown name gives
   * UnsupportedOperationException rather than null until a subclass overrides them.
   */
  @Override
  public String getActionParam(String name) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getGlobalParam(String name) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object getGlobalParamObj(String name) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isStarterDeployment() {
    // The three deployment-type checks throw separately, so overriding only one leaves the other
    // two failing.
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
   * The enum and WithFP string version getters throw separately, so overriding one form leaves the
   * other failing.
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

  @Override
  public void updateCP4BACluster() {
    // Update and reload also throw, so a subclass that keeps cluster or OCP state must supply its
    // own refresh logic.
    throw new UnsupportedOperationException();
  }

  @Override
  public void reloadOCPConfiguration() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getCPDRESTEndpointUrl() {
    // Every endpoint URL and URL prefix getter from here on throws. A subclass must override each
    // component's getter separately.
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
   * Credential getters throw instead of returning a value, so a missing override never yields an
   * empty or null credential.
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


  @Override
  public Map<String, String> getConfigurationMap() {
    // The whole configuration map also has no default, so code that reads all settings at once
    // needs a subclass that overrides it.
    throw new UnsupportedOperationException();
  }

}
