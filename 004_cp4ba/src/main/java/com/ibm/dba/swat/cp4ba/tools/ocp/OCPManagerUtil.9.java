package com.ibm.dba.swat.cp4ba.tools.ocp;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMaps;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Constants;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Deployment;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Deployments;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.PersistentVolumeClaim;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.PersistentVolumeClaims;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Pipelines;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.RoleBinding;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Routes;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secret;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secrets;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Service;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Services;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.StorageClass;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.StorageClasses;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.JSONUtil;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that read and create cluster resources through REST calls. Failures are reported
 * as result objects and messages instead of thrown exceptions.
 */
public class OCPManagerUtil extends Constants {

	private static CP4BAVERSION VERSION = CP4BAVERSION.CP4BA21_0_2;
	
	private static boolean readFromLocal = false;
	
	public static Pipelines getPipelines(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, String defaultNamespace) {
		JSONObject pipelinesJSON = null;
		try {
			if(!readFromLocal) {
				// A null namespace lists Pipelines across all namespaces instead of one.
				String url = defaultNamespace != null ? String.format(ocpBaseUrl + "/apis/tekton.dev/v1/namespaces/%s/pipelines", defaultNamespace) : ocpBaseUrl + "/apis/tekton.dev/v1/pipelines";			
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get Pipelines");
				// Non-200 and non-JSON responses are returned as a Pipelines that carries the
				// error text instead of being thrown.
				if (response.getResponseCode() != 200) {
					return new Pipelines(cp4baversion, defaultNamespace, "Response code is not 200 - " + response);
				}
				if (!response.isJSON()) {
					return new Pipelines(cp4baversion, defaultNamespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				}
				pipelinesJSON = response.getAsJSONObject();				
			}
			else {
				// VERSION only selects which local file is read when readFromLocal is set.
				String fileName = VERSION == CP4BAVERSION.CP4BA23_0_2 ? "pipelines_2302.json" : "pipelines_2400.json";
				pipelinesJSON = new JSONObject(FileUtil.readFileToString("D:\\" + fileName));			
			}
		}
		catch(Exception e) {
			// Any exception from the request or the file read is folded into the result together
			// with its stack trace.
			return new Pipelines(cp4baversion, defaultNamespace, "Error retrieving Pipelines - Exception: " + e + "\n" + Util.getStacktrace(e));	
		}
		
		// Parsing runs outside the try block, so an exception thrown while parsing reaches the
		// caller instead of being turned into an error result.
		Pipelines pipelines = Pipelines.parse(cp4baversion, pipelinesJSON, defaultNamespace);
		return pipelines;
	}
	
	public static StorageClasses getStorageClasses(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion) {
		JSONObject storageClassesJSON = null;
		try {
			if(!readFromLocal) {
				String url = ocpBaseUrl + "/apis/storage.k8s.io/v1/storageclasses";			
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get StorageClasses");
				// Any status other than 200 is treated as a failure, and the response text is kept
				// in the error message.
				if (response.getResponseCode() != 200) {
					return new StorageClasses(cp4baversion, "Response code is not 200 - " + response);
				}
				if (!response.isJSON()) {
					return new StorageClasses(cp4baversion, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				}
				storageClassesJSON = response.getAsJSONObject();				
			}
			else {
				String fileName = VERSION == CP4BAVERSION.CP4BA21_0_2 ? "storageClasses_2102.json" : "storageClasses_2103.json";
				storageClassesJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));			
			}
		}
		catch(Exception e) {
			return new StorageClasses(cp4baversion, "Error retrieving StorageClasses - Exception: " + e + "\n" + Util.getStacktrace(e));	
		}
		
		// As in getPipelines, parsing runs outside the try block, so a parse exception propagates
		// to the caller.
		StorageClasses storageClasses = StorageClasses.parse(cp4baversion, storageClassesJSON);
		return storageClasses;
	}
	
	/**
	 * Applies the documents in array order and stops at the first failure, returning the messages
	 * gathered so far. Resources created before the failure are left in place, so a rerun relies
	 * on the "already exists" checks to skip them. Documents without a "kind" are skipped without
	 * a message. This method only ever sets success to false.
	 */
	public static ApplyYAMLResult applyYAMLs(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION version, String targetNamespace, JSONArray yamlDocs, StorageClass storageClass, String imagePullSecretName, int maxRepeat, int sleepSeconds) {		
		ApplyYAMLResult result = new ApplyYAMLResult();
		
		for(int i = 0; i < yamlDocs.length(); i++) {
			JSONObject yamlDoc = yamlDocs.getJSONObject(i);
			if(!yamlDoc.has("kind")) {
				continue;
			}
			String kind = yamlDoc.getString("kind");
			String name = (yamlDoc.has("metadata") && yamlDoc.getJSONObject("metadata").has("name")) ? yamlDoc.getJSONObject("metadata").getString("name") : null;
			if("Secret".equals(kind)) {
				// The list is fetched again for every Secret document, so a Secret created by an
				// earlier document in the same array is seen as existing.
				Secrets secrets = getSecrets(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace);
				if(secrets.hasSecret(name)) {
					result.messages.add("Skipping creation of secret '" + name + "' in namespace '" + targetNamespace + "' - Secret already exists");										
				}
				else {
					Secret secret = createSecret(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, yamlDoc);
					if(secret.isFailure()) {
						result.messages.add("Failure creating secret '" + secret.getName() + "' in namespace '" + secret.getNamespace() + "' - Error: " + secret.getErrorMessage());
						result.success = false;
						return result;
					}
					else {
						result.messages.add("Successfully added secret '" + secret.getName() + "' to namespace '" + secret.getNamespace() + "'");
					}
				}
			}
			else if("ConfigMap".equals(kind)) {
				ConfigMaps configMaps = getConfigMaps(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace);
				if(configMaps.hasConfigMap(name)) {
					result.messages.add("Skipping creation of ConfigMap '" + name + "' in namespace '" + targetNamespace + "' - ConfigMap already exists");													
				}
				else {
					ConfigMap configMap = createConfigMap(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, yamlDoc);
					if(configMap.isFailure()) {
						result.messages.add("Failure creating ConfigMap '" + configMap.getName() + "' in namespace '" + configMap.getNamespace() + "' - Error: " + configMap.getErrorMessage());
						result.success = false;
						return result;
					}
					else {
						result.messages.add("Successfully added ConfigMap '" + configMap.getName() + "' to namespace '" + configMap.getNamespace() + "'");
					}
				}
			}
			else if("RoleBinding".equals(kind)) {
				RoleBinding roleBinding = getRoleBinding(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, targetNamespace, name);
				if(roleBinding.alreadyExists) {
					result.messages.add("Skipping creation of RoleBinding '" + name + "' in namespace '" + targetNamespace + "' - RoleBinding already exists");																		
				}
				else if(roleBinding.doesNotExist) {
					roleBinding = createRoleBinding(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, targetNamespace, yamlDoc);
					if(roleBinding.isFailure()) {
						result.messages.add("Failure creating RoleBinding '" + roleBinding.name + "' in namespace '" + targetNamespace + "' - Error: " + roleBinding.errorMessage);
						result.success = false;
						return result;
					}
					else {
						result.messages.add("Successfully added RoleBinding '" + roleBinding.name + "' to namespace '" + targetNamespace + "'");
					}				
				}
				else {
					// The lookup neither found the RoleBinding nor ruled it out. This is recorded
					// as an error, but the loop continues and success is left as it is.
					result.messages.add("Error adding RoleBinding '" + roleBinding.name + "' to namespace '" + targetNamespace + "' - Error: " + roleBinding.errorMessage);
				}
			}
			else if("PersistentVolumeClaim".equals(kind)) {
				PersistentVolumeClaims pvcs = getPersistentVolumeClaims(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace);
				if(pvcs.hasPersistentVolumeClaim(name)) {
					// An existing claim is still waited on, so a rerun does not move on before a
					// claim from an earlier run is Bound.
					result.messages.add("Skipping creation of PersistentVolumeClaim '" + name + "' in namespace '" + targetNamespace + "' - PersistentVolumeClaim already exists");
					long startWait = System.currentTimeMillis();
					// The wait returns null when the condition is reached and error text
					// otherwise. maxRepeat and sleepSeconds are passed through to control how long
					// it polls.
					String waitResult = waitForPersistentVolumeClaimToBeBound(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, name, maxRepeat, sleepSeconds);
					if(waitResult != null) {
						result.messages.add("Failure to wait for PersistentVolumeClaim '" + name + "' in namespace '" + targetNamespace + "' to become 'Bound': " + waitResult + " - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
						result.success = false;
						return result;
					}
					else {
						result.messages.add("Successfully waited for PersistentVolumeClaim '" + name + "' in namespace '" + targetNamespace + "' to become 'Bound' - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
					}					
				}
				else {
					// storageClass is only used when creating PersistentVolumeClaims; the other
					// kinds ignore it.
					PersistentVolumeClaim pvc = createPersistentVolumeClaim(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, storageClass, yamlDoc);
					if(pvc.isFailure()) {
						result.messages.add("Failure creating PersistentVolumeClaim '" + pvc.getName() + "' in namespace '" + pvc.getNamespace() + "' - Error: " + pvc.getErrorMessage());
						result.success = false;
						return result;
					}
					else {
						result.messages.add("Successfully added PersistentVolumeClaim '" + pvc.getName() + "' to namespace '" + pvc.getNamespace() + "'");
						long startWait = System.currentTimeMillis();
						// Waits by the name taken from the document's metadata, not by the name
						// the create call reported.
						String waitResult = waitForPersistentVolumeClaimToBeBound(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, name, maxRepeat, sleepSeconds);
						if(waitResult != null) {
							result.messages.add("Failure to wait for PersistentVolumeClaim '" + name + "' in namespace '" + targetNamespace + "' to become 'Bound': " + waitResult + " - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
							result.success = false;
							return result;
						}
						else {
							result.messages.add("Successfully waited for PersistentVolumeClaim '" + name + "' in namespace '" + targetNamespace + "' to become 'Bound' - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
						}
					}	
				}
			}
			else if("Service".equals(kind)) {
				Services services = getServices(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace);
				if(services.hasService(name)) {
					result.messages.add("Skipping creation of Service '" + name + "' in namesapce '" + targetNamespace + "' - Service already exists");										
				}
				else {
					Service service = createService(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, yamlDoc);
					if(service.isFailure()) {
						result.messages.add("Failure creating Service '" + service.getName() + "' in namespace '" + service.getNamespace() + "' - Error: " + service.getErrorMessage());
						result.success = false;
						return result;
					}
					else {
						result.messages.add("Successfully added Service '" + service.getName() + "' to namespace '" + service.getNamespace() + "'");
					}
				}				
			}
			else if("Deployment".equals(kind)) {
				String labelName = null;
				String labelValue = null;
				// Only the first key of matchLabels is used to find the pods to wait for. For
				// example, matchLabels {"app": "web"} waits for pods labelled app=web. With
				// several labels, which one is picked depends on JSONObject key order, so the
				// check covers only one of them.
				if(yamlDoc.has("spec") && yamlDoc.getJSONObject("spec").has("selector") && yamlDoc.getJSONObject("spec").getJSONObject("selector").has("matchLabels")) {
					JSONObject matchLabels = yamlDoc.getJSONObject("spec").getJSONObject("selector").getJSONObject("matchLabels");
					Iterator<String> keys = matchLabels.keys();
					if(keys.hasNext()) {
						labelName = keys.next();
						labelValue = matchLabels.getString(labelName);
					}
				}
				// This check runs before the existence lookup, so a Deployment without matchLabels
				// fails the whole run even when it already exists in the namespace.
				if(labelName == null || labelValue == null) {
					result.messages.add("Failed to handle Deployment '" + name + "' in namespace '" + targetNamespace + "' - Could not determine label to check if pods got created");
					result.success = false;
					return result;
				}
				
				Deployments deployments = getDeployments(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace);
				if(deployments.hasDeployment(name)) {
					// The pod wait also runs for an existing Deployment, so the next document is
					// only applied once its pods are ready.
					result.messages.add("Skipping creation of Deployment '" + name + "' in namespace '" + targetNamespace + "' - Deployment already exists");
					long startWait = System.currentTimeMillis();
					String waitResult = waitForPodsToBeReady(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, labelName, labelValue, maxRepeat, sleepSeconds);
					if(waitResult != null) {
						result.messages.add("Failure to wait for pods with label '" + labelName + "=" + labelValue + "' to become ready in namespace '" + targetNamespace + "': " + waitResult + " - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
						result.success = false;
						return result;
					}
					else {
						result.messages.add("Successfully waited for pods with label '" + labelName + "=" + labelValue + "' in namespace '" + targetNamespace + "' to become ready - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
					}					
				}
				else {
					// imagePullSecretName
					if(imagePullSecretName != null) {
						JSONObject spec = JSONUtil.resolveAsJSONObject(yamlDoc, "spec/template/spec", false);
						if(spec != null) {
							JSONObject pullSecret = new JSONObject();
							pullSecret.put("name", imagePullSecretName);
							JSONArray pullSecrets = new JSONArray();
							pullSecrets.put(pullSecret);
							spec.put("imagePullSecrets", pullSecrets);
						}
					}
					Deployment deployment = createDeployment(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, yamlDoc);
					if(deployment.isFailure()) {
						result.messages.add("Failure creating Deployment '" + deployment.getName() + "' in namespace '" + deployment.getNamespace() + "' - Error: " + deployment.getErrorMessage());
						result.success = false;
						return result;
					}
					else {
						result.messages.add("Successfully added Deployment '" + deployment.getName() + "' to namespace '" + deployment.getNamespace() + "'");
						long startWait = System.currentTimeMillis();
						String waitResult = waitForPodsToBeReady(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, labelName, labelValue, maxRepeat, sleepSeconds);
						if(waitResult != null) {
							result.messages.add("Failure to wait for pods with label '" + labelName + "=" + labelValue + "' in namespace '" + targetNamespace + "' to become ready: " + waitResult + " - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
							result.success = false;
							return result;
						}
						else {
							result.messages.add("Successfully waited for pods with label '" + labelName + "=" + labelValue + "' in namespace '" + targetNamespace + "' to become ready - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
						}
					}									}
			}
			else if("Route".equals(kind)) {
				Routes routes = getRoutes(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, null);
				if(routes.hasRoute(name)) {
					result.messages.add("Skipping creation of Route '" + name + "' in namesapce '" + targetNamespace + "' - Route already exists");					
					// An existing Route is still waited on until it is accepted, the same as a
					// newly created one.
					long startWait = System.currentTimeMillis();
					String waitResult = waitForRouteToBeAccepted(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, name, maxRepeat, sleepSeconds);
					if(waitResult != null) {
						result.messages.add("Failure to wait for route '" + name + "' in namespace '" + targetNamespace + "' to become accepted: " + waitResult + " - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
						result.success = false;
						return result;
					}
					else {
						result.messages.add("Successfully waited for route '" + name + "' in namespace '" + targetNamespace + "' to become accepted - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
					}					
				}
				else {
					Route route = createRoute(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, yamlDoc);
					if(route.isFailure()) {
						result.messages.add("Failure creating Route '" + route.getName() + "' in namespace '" + route.getNamespace() + "' - Error: " + route.getErrorMessage());
						result.success = false;
						return result;
					}
					else {
						result.messages.add("Successfully added Route '" + route.getName() + "' to namespace '" + route.getNamespace() + "'");
						long startWait = System.currentTimeMillis();
						String waitResult = waitForRouteToBeAccepted(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, version, targetNamespace, name, maxRepeat, sleepSeconds);
						if(waitResult != null) {
							result.messages.add("Failure to wait for route '" + name + "' in namespace '" + targetNamespace + "' to become accepted: " + waitResult + " - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
							result.success = false;
							return result;
						}
						else {
							result.messages.add("Successfully waited for route '" + name + "' in namespace '" + targetNamespace + "' to become accepted - Took " + DateUtil.convertMillisToString(System.currentTimeMillis() - startWait, true));
						}	
					}					
				}
			}
			else {
				// An unknown kind stops the run, so the documents after it are not applied.
				result.messages.add("Unsupported kind '" + kind + "'");
				result.success = false;
				return result;
			}			
		}
		
		return result;
	}

}
