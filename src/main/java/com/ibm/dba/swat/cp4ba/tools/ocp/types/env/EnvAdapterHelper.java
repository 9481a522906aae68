/*
 * Chooses the environment adapter for the cluster. The starter pattern is checked first; without
 * the deployer configuration ConfigMap a generic enterprise adapter is used. Otherwise namespace
 * layout and CP4BA version pick deployer V1, V2 or V3, with V3 as the fallback.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types.env;

import com.ibm.dba.swat.cp4ba.tools.ocp.InputData;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMaps;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Constants;

public class EnvAdapterHelper  extends Constants {

    private static final String CLOUDPAKDEPLOYER_CONFIG_CONFIGMAP_NAME = "cloud-pak-deployer-config";
    public static final String APOLLO_USAGE_CONFIGMAP_NAME = "usage";
    public static final String CLOUDPAKDEPLOYER_USAGE_CONFIGMAP_NAME = "cp4ba-usage";
    
    /**
     * Checks run in this order: starter pattern, then whether the deployer ConfigMap exists, then
     * V1, then V2, with V3 for everything else. V1 prefers the "cp4ba-usage" ConfigMap over
     * "usage" and passes true as the second argument only for "usage".
     */
    public static IEnvAdapter getEnvAbstraction(InputData inputData, ConfigMaps globalConfigMaps) {
        
        if (inputData.cp4baCluster.isStarterPattern) {
            return new StarterPatternAdapter(inputData);
        }
        else {
            ConfigMap cpdConfigInfo = globalConfigMaps.findConfigMap(CLOUDPAKDEPLOYER_CONFIG_CONFIGMAP_NAME);            
            if (cpdConfigInfo != null) {
                if (isV1Configuration(inputData)) {
                    ConfigMap cpdV1UsageInfo = globalConfigMaps.findConfigMap(CLOUDPAKDEPLOYER_USAGE_CONFIGMAP_NAME);
                    if (cpdV1UsageInfo != null) {
                        return new CloudPakDeployerV1Adapter(inputData, false, cpdV1UsageInfo);                        
                    }
                    ConfigMap apolloUsageInfo = globalConfigMaps.findConfigMap(APOLLO_USAGE_CONFIGMAP_NAME);
                    if (apolloUsageInfo != null) {
                        return new CloudPakDeployerV1Adapter(inputData, true, apolloUsageInfo);                        
                    }
                    // A V1 layout with neither usage ConfigMap is an error rather than a fallback
                    // to another adapter.
                    throw new IllegalArgumentException("Could not find expected CloudPakDeployer ConfigMap '"+CLOUDPAKDEPLOYER_USAGE_CONFIGMAP_NAME+"'");                    
                }
                else if (isV2Configuration(inputData)) {                    
                    return new CloudPakDeployerV2Adapter(inputData, globalConfigMaps, cpdConfigInfo);
                }
                else {
                    
                    return new CloudPakDeployerV3Adapter(inputData, globalConfigMaps, cpdConfigInfo);
                }
                
            }
            else { // default scenario
                return new GenericEnterprisePatternAdapter(inputData);
            }
        }
    }
    

    /**
     * V1 is recognised only when both an "openldap" and a "gitea" namespace exist.
     */
    private static boolean isV1Configuration(InputData inputData) {

        if (inputData.namespaces.getNamespaceByName("openldap")  != null && 
            inputData.namespaces.getNamespaceByName("gitea") != null) {
            return true;
        }

        return false;
    }

    private static boolean isV2Configuration(InputData inputData) {
        // V2 means a non-V1 layout whose CP4BA version fails isCP4BA2400OrNewer; V3 is reached for
        // non-V1 layouts where that check passes.
        if (!isV1Configuration(inputData) && !inputData.cp4baCluster.cp4baVersion.isCP4BA2400OrNewer() ) {
            return true;
        }
        return false;
     }


}
