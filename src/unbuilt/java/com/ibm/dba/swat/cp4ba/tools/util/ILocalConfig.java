/*
 * Contract for the tool's local configuration. It covers run-mode flags, geography, resource path,
 * action and global parameters, deployment type, product versions, the cluster object and its
 * refresh calls, per-component REST endpoint URLs, and local Gitea, mail and LDAP availability and
 * credentials. AbstractLocalConfig implements every method except getGEO, throwing
 * UnsupportedOperationException from each one except isDevEnv.
 */
package com.ibm.dba.swat.cp4ba.tools.util;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.CSVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.CP4BACluster;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Map;

public interface ILocalConfig {

	public boolean isDevEnv();

	public RetrievalConfig getRetrievalConfig();
	
	public boolean isDownloadFromGitHubDisabled();
	
	public boolean isOnlyValidation();

	public boolean isOnlyValidationWithInfo();

	public boolean isOnlyFileDownload();

	public boolean isOnlyTestConnection();

	/**
	 * The only method AbstractLocalConfig leaves unimplemented, so each concrete subclass of it
	 * must provide it.
	 */
	public GEO getGEO();

	public String getGEOAsString();
	
	public String getResourcesBasePath();
	
	public String getActionParam(String name);
	
	public String getGlobalParam(String name);

	/**
	 * Returns Object, so callers must cast the value themselves.
	 */
	public Object getGlobalParamObj(String name);

	public boolean isStarterDeployment();

	public boolean isEnterpriseDeployment();

	public boolean isPakDeployerDeployment();

	public CSVERSION getCSVersion();

	public String getCSVersionWithFP();

	public CP4BAVERSION getCP4BAVersion();

	public String getCP4BAVersionWithFP();
	
	public CP4BACluster getCP4BACluster();

	/**
	 * Declared void, so a refresh returns nothing. Callers read the updated state through
	 * getCP4BACluster afterwards.
	 */
	public void updateCP4BACluster();

	public void reloadOCPConfiguration();

	public String getCPDRESTEndpointUrl();

	public String getOPSRESTEndpointUrl();

	public String getADSDesignerRESTEndpointUrl();

	public String getADPDesignerRESTEndpointUrl();

	public String getBAWAuthoringRESTEndpointUrl();

	public String getBASRESTEndpointUrl();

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

  public Map<String, String> getConfigurationMap();

}
