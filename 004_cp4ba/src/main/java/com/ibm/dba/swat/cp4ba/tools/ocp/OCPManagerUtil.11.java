package com.ibm.dba.swat.cp4ba.tools.ocp;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ClusterRole;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ClusterRoleBinding;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMaps;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Constants;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.CopyResult;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Deployment;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Deployments;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ListDirResult;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.PersistentVolumeClaim;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.PersistentVolumeClaims;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Pod;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Pods;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Project;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Routes;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secret;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secrets;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Service;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Services;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.StorageClass;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.YAMLUtil;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

public class OCPManagerUtil extends Constants {

	/**
	 * Sets up the mail server and client in one namespace, in this order: project and cluster role
	 * bindings, server YAMLs, client YAMLs, then client config files and a pod restart. Any failed
	 * step that returns stops all later steps.
	 */
	private static void initMail(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
			CP4BAVERSION version, String targetNamespace, List<String> clusterRoleNames, StorageClass storageClass,
			String baseDir, List<String> serverFiles, List<String> clientFiles, List<String> clientCopyFiles,
			boolean createProject, boolean createServer, boolean createClient) {
		// Project/SCC
		Project project = getProject(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, targetNamespace);
		// A missing project is an error only when the caller did not ask to create it. Other
		// lookup failures fall through to the checks below.
		if (project.doesNotExist && !createProject) {
			throw new IllegalArgumentException("Project '" + targetNamespace + "' does not exist");
		}
		// Cluster role bindings are handled only when createProject is set. Without it, an
		// existing project is used as it is.
		if (createProject) {
			if (project.doesNotExist) {
				project = createProject(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, targetNamespace);
				if (project.isFailure()) {
					System.out.println("Error creating project '" + targetNamespace + "' - Error "
							+ project.errorMessage);
					return;
				}
				if (project.created) {
					System.out.println("Succesfully created project '" + targetNamespace + "'");
				}
			} else {
				// When createProject is set, an existing project counts only if the lookup
				// succeeded. Any other lookup result returns before bindings and deployments.
				if (project.isSuccess() && project.alreadyExists) {
					System.out.println("Skipping creation of project '" + targetNamespace
							+ "' - Project already exists");
				} else {
					System.out.println("Error creating project '" + targetNamespace + "' - Error "
							+ project.errorMessage);
					return;
				}
			}
			// For each role, the namespace's default user is added to the binding of the same
			// name. A failed create or update is only printed and the loop continues. A failed
			// role or binding lookup returns and skips all deployment.
			for (String clusterRoleName : clusterRoleNames) {
				ClusterRole cr = getClusterRole(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, clusterRoleName);
				if (cr.isFailure()) {
					System.out.println("Error finding ClusterRole " + clusterRoleName + "' - Error "
							+ cr.errorMessage);
					return;
				}
				ClusterRoleBinding clusterRoleBinding = getClusterRoleBinding(log, disableSSLCheck, ocpBaseUrl,
						ocpBearerToken, clusterRoleName);
				if (clusterRoleBinding.doesNotExist) {
					clusterRoleBinding = createOrUpdateClusterRoleBinding(log, disableSSLCheck, ocpBaseUrl,
							ocpBearerToken, targetNamespace, clusterRoleName);
					if (clusterRoleBinding.isSuccess()) {
						System.out.println("Successfully created ClusterRoleBinding '" + clusterRoleName
								+ "' and added default user in namespace '" + targetNamespace + "' to it");
					} else {
						System.out.println("Failure creating ClusterRoleBinding '" + clusterRoleName + "' - Error: "
								+ clusterRoleBinding.errorMessage);
					}
				} else {
					if (clusterRoleBinding.isSuccess()) {
						// An existing binding that already holds the default user is left alone,
						// so repeated runs do not rewrite it.
						if (clusterRoleBinding.isAssignedToDefaultAndNamespace(targetNamespace)) {
							System.out.println("Skipping creation of ClusterRoleBinding '" + clusterRoleName
									+ "' - ClusterRoleBinding already exists and has default user in namespace '"
									+ targetNamespace + "'");
						} else {
							clusterRoleBinding = createOrUpdateClusterRoleBinding(log, disableSSLCheck, ocpBaseUrl,
									ocpBearerToken, targetNamespace, clusterRoleName);
							if (clusterRoleBinding.isSuccess()) {
								System.out.println("Successfully added default user in namespace '" + targetNamespace
										+ "' to existing ClusterRoleBinding '" + clusterRoleName + "'");
							} else {
								System.out.println("Failure creating ClusterRoleBinding '" + clusterRoleName
										+ "' - Error: " + clusterRoleBinding.errorMessage);
							}
						}
					} else {
						System.out.println("Error finding ClusterRoleBinding '" + clusterRoleName + "' - Error "
								+ clusterRoleBinding.errorMessage);
						return;
					}
				}
			}
		}
		// The same trial count and timeout are passed to every applyYAMLs call and to the pod
		// restart at the end.
		int numTrials = 10;
		int areaTimeoutSecs = 30;
		String imagePullSecretName = null;
		// MAIL Server
		if (createServer) {
			// Each file is applied on its own. A failed result is printed but does not stop later
			// files or the client part.
			for (String server : serverFiles) {
				System.out.println("Handling '" + server + "'");
				ApplyYAMLResult result = applyYAMLs(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version,
						targetNamespace, YAMLUtil.loadAllYAMLsAsJSONFromFile(baseDir + server), storageClass,
						imagePullSecretName, numTrials, areaTimeoutSecs);
				for (String message : result.messages) {
					System.out.println("   " + message);
				}
				System.out.println("Overall result '" + (result.success ? "SUCCESS" : "FAILURE") + "'\n");
			}
		}
		// MAIL Client
		if (createClient) {
			for (String client : clientFiles) {
				System.out.println("Handling '" + client + "'");
				ApplyYAMLResult result = applyYAMLs(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version,
						targetNamespace, YAMLUtil.loadAllYAMLsAsJSONFromFile(baseDir + client), storageClass,
						imagePullSecretName, numTrials, areaTimeoutSecs);
				for (String message : result.messages) {
					System.out.println("   " + message);
				}
				System.out.println("Overall result '" + (result.success ? "SUCCESS" : "FAILURE") + "'\n");
			}
			// the first roundcube pod receives the client config files
			String deploySetKey = "service";
			String deploySetSelector = "roundcubemail";
			// The roundcubemail pod is looked up only after the client YAMLs have been applied. No
			// pod means no config copy and no restart.
			Pods pods = getPodsWithLabel(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace,
					deploySetKey, deploySetSelector, true);
			List<Pod> roundcubePods = pods.getPods();
			if (roundcubePods.isEmpty()) {
				System.out.println("No pod(s) with label: Name '" + deploySetKey + "' and selector '" + deploySetSelector
						+ "' found");
				return;
			}
			// Only the first listed pod receives the copied files.
			Pod pod = roundcubePods.get(0);
			String podName = pod.name;
			String containerName = "roundcubemail";
			String dir = "/var/www/html/config";
			String localDir = "D:/02 Develop/github/cp4ba-client-onboarding-scenario/22.0.1/Solution Exports/OpenShift/";
			// The remote config directory is listed once, and the existence checks below use that
			// single snapshot.
			ListDirResult listDirResult = listRemoteDirectory(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
					Duration.ofMinutes(1), Duration.ofMinutes(1), targetNamespace, podName, containerName, dir);
			if (!listDirResult.success) {
				System.out.println("Failure to list files in '" + dir + "'");
				return;
			}
			// copy files that are not yet in the container
			for (String clientToCopy : clientCopyFiles) {
				// Files already present in the container are never overwritten, so changes to a
				// local copy of such a file are not pushed.
				if (!listDirResult.fileExists(clientToCopy)) {
					String localFile = localDir + clientToCopy;
					CopyResult copyResult = copyFileToContainer(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
							Duration.ofMinutes(1), Duration.ofMinutes(1), targetNamespace, podName, containerName,
							true, localFile, dir + "/" + clientToCopy
							);
					// A copy failure is only printed. The remaining files and the config.inc.php
					// step still run.
					if (copyResult.isFailure()) {
						System.out.println("Failure to copy local file '" + localFile + "' to container '"
								+ containerName + "' on pod '" + podName + "' as '"
								+ dir + "/" + clientToCopy + "'");
					} else {
						System.out.println("Successfuly copied local file '" + localFile + "' to container '"
								+ containerName + "' on pod '" + podName + "' as '"
								+ dir + "/" + clientToCopy + "'");
					}
				} else {
					System.out.println("Skipping to copy file '" + dir + "/" + clientToCopy + "' to container '"
							+ containerName + "' in pod '" + podName + "' - File already exists");
				}
			}
			String srcFile = "config.inc.php";
			String tempDir = "tmp";
			System.out.println("Remote '" + dir + "/" + srcFile + "', local '" + localDir + srcFile + "'");
			try {
				// add the include of the cert config to a temporary copy of config.inc.php
				List<String> lines = FileUtil.readTextFileAsLines(localDir + srcFile);
				String lineToAdd = "    include(__DIR__ . '/config.cert.inc.php');";
				// If the helper reports no change, the method returns here. Nothing is copied and
				// the pods are not restarted.
				boolean changedFile = FileUtil.addLineAfterLast(lines, lineToAdd, false, true);
				if (changedFile) {
					// The temp path is localDir + "tmp" + "config.inc.php", which ends in
					// "tmpconfig.inc.php" in the same folder, not inside a subfolder.
					FileUtil.writeToFile(localDir + tempDir + srcFile, true, lines);
				} else {
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			// The temporary file replaces config.inc.php in the container, under its original
			// name.
			CopyResult copyResult = copyFileToContainer(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
					Duration.ofMinutes(1), Duration.ofMinutes(1), targetNamespace, podName, containerName,
					true, localDir + tempDir + srcFile, dir + "/" + srcFile
					);
			if (copyResult.isFailure()) {
				System.out.println("Failure to copy local file '" + localDir + tempDir + srcFile
						+ "' to container '" + containerName + "' on pod '" + podName + "' as '"
						+ dir + "/" + srcFile + "'");
				return;
			} else {
				System.out.println("Successfuly copied local file '" + localDir + tempDir + srcFile
						+ "' to container '" + containerName + "' on pod '" + podName + "' as '"
						+ dir + "/" + srcFile + "'");
			}
			// restart the pod(s) so the new config is loaded
			deploySetKey = "service";
			deploySetSelector = "roundcubemail";
			// Any exception from the restart is caught and printed, and the method ends.
			try {
				deletePodsAndWaitForRestart(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
						CP4BAVERSION.CP4BA21_0_1, targetNamespace, deploySetKey, deploySetSelector,
						numTrials, areaTimeoutSecs);
				System.out.println("Successfuly restarted pods with label '" + deploySetKey
						+ "' and selector '" + deploySetSelector + "'");
			} catch (Exception e) {
				System.out.println("Failed to restart pods with label '" + deploySetKey + "' and selector '"
						+ deploySetSelector + "' - Error: " + e);
				return;
			}
		}
	}

	/**
	 * Removes the client, then the server, then the project bindings and the project. Each
	 * resource is deleted only if it appeared in the lists read at the start. Missing ones are
	 * reported and skipped, so repeated runs are harmless. Delete results are printed, not
	 * checked.
	 */
	private static void removeMail(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken,
			CP4BAVERSION version, String targetNamespace, boolean removeServer, boolean removeClient,
			boolean removeProject) {
		// get data
		Routes routes = getRoutes(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, null);
		Deployments deployments = getDeployments(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, CP4BAVERSION.CP4BA22_0_1,
				targetNamespace);
		Services services = getServices(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, CP4BAVERSION.CP4BA22_0_1,
				targetNamespace);
		Secrets secrets = getSecrets(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, CP4BAVERSION.CP4BA22_0_1,
				targetNamespace);
		PersistentVolumeClaims pvcs = getPersistentVolumeClaims(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
				CP4BAVERSION.CP4BA22_0_1, targetNamespace);
		ConfigMaps configMaps = getConfigMaps(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, CP4BAVERSION.CP4BA22_0_1,
				targetNamespace);
		if (removeClient) {
			// Remove route
			if (routes.hasRoute("roundcubenginx")) {
				Route route = deleteRoute(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
						routes.getRouteByName("roundcubenginx"));
				System.out.println(route);
			} else {
				System.out.println("Route 'roundcubenginx' does not exist");
			}
			// Remove deployment
			if (deployments.hasDeployment("roundcubenginx")) {
				Deployment deployment = deleteDeployment(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
						deployments.getDeployment("roundcubenginx"));
				System.out.println(deployment);
			} else {
				System.out.println("Deployment 'roundcubenginx' does not exist");
			}
			if (deployments.hasDeployment("roundcubemail")) {
				Deployment deployment = deleteDeployment(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
						deployments.getDeployment("roundcubemail"));
				System.out.println(deployment);
			} else {
				System.out.println("Deployment 'roundcubemail' does not exist");
			}
			if (deployments.hasDeployment("roundcubedb")) {
				Deployment deployment = deleteDeployment(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
						deployments.getDeployment("roundcubedb"));
				System.out.println(deployment);
			} else {
				System.out.println("Deployment 'roundcubedb' does not exist");
			}
			// remove secrets, pvcs,...
			if (secrets.hasSecret("roundcubemail-shared-secret")) {
				Secret secret = deleteSecret(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
						secrets.getSecret("roundcubemail-shared-secret"));
				System.out.println(secret);
			} else {
				System.out.println("Secret 'roundcubemail-shared-secret' does not exist");
			}
			if (pvcs.hasPersistentVolumeClaim("roundcubedb-volumeclaim")) {
				PersistentVolumeClaim pvc = deletePersistentVolumeClaim(log, disableSSLCheck, ocpBaseUrl,
						ocpBearerToken, pvcs.getPVC("roundcubedb-volumeclaim"));
				System.out.println(pvc);
			} else {
				System.out.println("PVC 'roundcubedb-volumeclaim' does not exist");
			}
			if (pvcs.hasPersistentVolumeClaim("roundcubemail-temp-pvc")) {
				PersistentVolumeClaim pvc = deletePersistentVolumeClaim(log, disableSSLCheck, ocpBaseUrl,
						ocpBearerToken, pvcs.getPVC("roundcubemail-temp-pvc"));
				System.out.println(pvc);
			} else {
				System.out.println("PVC 'roundcubemail-temp-pvc' does not exist");
			}
			if (pvcs.hasPersistentVolumeClaim("roundcubemail-www-pvc")) {
				PersistentVolumeClaim pvc = deletePersistentVolumeClaim(log, disableSSLCheck, ocpBaseUrl,
						ocpBearerToken, pvcs.getPVC("roundcubemail-www-pvc"));
				System.out.println(pvc);
			} else {
				System.out.println("PVC 'roundcubemail-www-pvc' does not exist");
			}
		}
		// Server resources are removed after the client ones, whichever flags are set.
		if (removeServer) {
			if (deployments.hasDeployment("mailserver")) {
				Deployment deployment = deleteDeployment(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
						deployments.getDeployment("mailserver"));
				System.out.println(deployment);
			} else {
				System.out.println("Deployment 'mailserver' does not exist");
			}
			if (services.hasService("mailserver")) {
				Service service = deleteService(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
						services.getService("mailserver"));
				System.out.println(service);
			} else {
				System.out.println("Service 'mailserver' does not exist");
			}

			if (pvcs.hasPersistentVolumeClaim("mail-storage")) {
				PersistentVolumeClaim pvc = deletePersistentVolumeClaim(log, disableSSLCheck, ocpBaseUrl,
						ocpBearerToken, pvcs.getPVC("mail-storage"));
				System.out.println(pvc);
			} else {
				System.out.println("PVC 'mail-storage' does not exist");
			}
			if (configMaps.hasConfigMap("mailserver.env.config")) {
				ConfigMap configMap = deleteConfigMap(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
						configMaps.getConfigMap("mailserver.env.config"));
				System.out.println(configMap);
			} else {
				System.out.println("ConfigMap 'mailserver.env.config' does not exist");
			}
			if (configMaps.hasConfigMap("mailserver.config")) {
				ConfigMap configMap = deleteConfigMap(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken,
						configMaps.getConfigMap("mailserver.config"));
				System.out.println(configMap);
			} else {
				System.out.println("ConfigMap 'mailserver.config' does not exist");
			}
		}
		if (removeProject) {
			// The cluster roles are only fetched and printed here. Nothing is deleted based on
			// them.
			ClusterRole cr = getClusterRole(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, "privileged");
			System.out.println(cr);
			cr = getClusterRole(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, "anyuid");
			System.out.println(cr);
			ClusterRoleBinding clusterRoleBinding = getClusterRoleBinding(log, disableSSLCheck, ocpBaseUrl,
					ocpBearerToken, "privileged");
			// The binding is changed only when it holds the namespace's default user. A binding
			// that exists without that user also prints "does not exist".
			if (clusterRoleBinding.isAssignedToDefaultAndNamespace(targetNamespace)) {
				clusterRoleBinding = deleteOrUpdateClusterRoleBindingDefault(log, disableSSLCheck, ocpBaseUrl,
						ocpBearerToken, targetNamespace, "privileged");
				System.out.println(clusterRoleBinding);
			} else {
				System.out.println("ClusterRoleBinding for 'privileged' does not exist");
			}
			clusterRoleBinding = getClusterRoleBinding(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, "anyuid");
			if (clusterRoleBinding.isAssignedToDefaultAndNamespace(targetNamespace)) {
				clusterRoleBinding = deleteOrUpdateClusterRoleBindingDefault(log, disableSSLCheck, ocpBaseUrl,
						ocpBearerToken, targetNamespace, "anyuid");
				System.out.println(clusterRoleBinding);
			} else {
				System.out.println("ClusterRoleBinding for 'anyuid' does not exist");
			}
			// The project is read again here rather than reused, since nothing earlier in this
			// method fetched it.
			Project project = getProject(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, targetNamespace);
			// The project is deleted only when the lookup succeeded and reported that it exists.
			if (project.isSuccess() && project.alreadyExists) {
				project = deleteProject(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, targetNamespace);
			} else {
				System.out.println("Project for '" + targetNamespace + "' does not exist");
			}
		}
	}

}
