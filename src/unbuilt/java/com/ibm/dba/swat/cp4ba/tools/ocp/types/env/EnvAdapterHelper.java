/*
 * Picks the environment adapter for a cluster from what the input data and the global ConfigMaps
 * reveal. getEnvAbstraction checks in a fixed order: the starter pattern first, then the Cloud Pak
 * Deployer config ConfigMap. If that ConfigMap exists, the namespace test chooses between the V1
 * adapter, fed by whichever usage ConfigMap exists, and the V2 adapter. If it is absent, the
 * generic enterprise adapter is used.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types.env;

import com.ibm.dba.swat.cp4ba.tools.ocp.InputData;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMaps;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Constants;

public class EnvAdapterHelper extends Constants {

	private static final String CLOUDPAKDEPLOYER_CONFIG_CONFIGMAP_NAME = "cloud-pak-deployer-config";
	public static final String APOLLO_USAGE_CONFIGMAP_NAME = "usage";
	public static final String CLOUDPAKDEPLOYER_USAGE_CONFIGMAP_NAME = "cp4ba-usage";

	public static IEnvAdapter getEnvAbstraction(InputData inputData, ConfigMaps globalConfigMaps) {
		if (inputData.cp4baCluster.isStarterPattern) {
			return new StarterPatternAdapter(inputData);
		}

		ConfigMap cpdConfigInfo = globalConfigMaps.findConfigMap(CLOUDPAKDEPLOYER_CONFIG_CONFIGMAP_NAME);
		if (cpdConfigInfo != null) {
			if (isV1Configuration(inputData)) {
				// For V1, 'cp4ba-usage' is preferred, and 'usage' is tried only when it is
				// missing. The adapter's boolean argument records which one was found: false for
				// the first, true for the second.
				ConfigMap cpdV1UsageInfo = globalConfigMaps.findConfigMap(CLOUDPAKDEPLOYER_USAGE_CONFIGMAP_NAME);
				if (cpdV1UsageInfo != null)
					return new CloudPakDeployerV1Adapter(inputData, false, cpdV1UsageInfo);

				ConfigMap apolloUsageInfo = globalConfigMaps.findConfigMap(APOLLO_USAGE_CONFIGMAP_NAME);
				if (apolloUsageInfo != null)
					return new CloudPakDeployerV1Adapter(inputData, true, apolloUsageInfo);

				// Reached only when both usage ConfigMaps are absent, although the message names
				// just 'cp4ba-usage'.
				throw new IllegalArgumentException(
						"Could not find expected CloudPakDeployer ConfigMap '" + CLOUDPAKDEPLOYER_USAGE_CONFIGMAP_NAME + "'");
			} else {
				return new CloudPakDeployerV2Adapter(inputData, globalConfigMaps, cpdConfigInfo);
			}
		}

		return new GenericEnterprisePatternAdapter(inputData);
	}

	// V1 configuration is detected by the presence of both the 'openldap' and 'gitea' namespaces
	private static boolean isV1Configuration(InputData inputData) {
		if (inputData.namespaces.getNamespaceByName("openldap") != null 
				&& inputData.namespaces.getNamespaceByName("gitea") != null)
			return true;

		return false;
	}

}
