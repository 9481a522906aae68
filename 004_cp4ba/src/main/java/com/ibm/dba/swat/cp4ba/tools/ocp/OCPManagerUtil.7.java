package com.ibm.dba.swat.cp4ba.tools.ocp;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ACTION;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Constants;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Deployment;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Deployments;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.PersistentVolumeClaim;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.PersistentVolumeClaims;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Project;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.StorageClass;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;

import java.io.IOException;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONObject;

public class OCPManagerUtil extends Constants{
	/**
	 * When true, every create and delete method logs a warning and returns a result carrying an
	 * error message, and no request is sent. Reads and status polls are not affected.
	 */
	public static boolean isOCPReadOnly = false;
	
	public static final String CLASSNAME = OCPManagerUtil.class.getName();
	
	private static CP4BAVERSION VERSION = CP4BAVERSION.CP4BA21_0_2;
	/**
	 * When true, the list methods and getSCCs load JSON from local files instead of calling the
	 * cluster API.
	 */
	private static boolean readFromLocal = false;
	

	public static Deployments getDeployments(
			ILog log,
			boolean disableSSLCheck,
			String ocpBaseUrl,
			String ocpBearerToken,
			CP4BAVERSION cp4baversion,
			String defaultNamespace
	) {
		JSONObject deploymentsJSON = null;
		try {
			// Any exception while fetching or reading becomes a Deployments result with the stack
			// trace in its message. Parsing happens after the try, so it is not covered by this
			// catch.
			if(!readFromLocal) {
				String url =
						defaultNamespace != null
						? String.format(ocpBaseUrl + "/apis/apps/v1/namespaces/%s/deployments", defaultNamespace)
						: ocpBaseUrl + "/apis/apps/v1/deployments";
								
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get Deployments");
				
				if(response.getResponseCode() != 200) {
					return new Deployments(cp4baversion, defaultNamespace, "Response code is not 200 - " + response);
				} else if(!response.isJSON()) {
					return new Deployments(cp4baversion, defaultNamespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				}
				
				deploymentsJSON = response.getAsJSONObject();
			} else {
				// Only the static VERSION picks the local file; the cp4baversion argument affects
				// parsing only.
				String fileName = VERSION == CP4BAVERSION.CP4BA21_0_2
						 ? "deployments_2102.json" 
						 : "deployments_2103.json";
			
				deploymentsJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
			}
		} catch(Exception e) {
			return new Deployments(cp4baversion, defaultNamespace, "Error retrieving deployments - Exception: " + e + "\n" + Util.getStacktrace(e));
		}
		
		Deployments deployments = Deployments.parse(cp4baversion, deploymentsJSON, defaultNamespace);
		
		return deployments;
	}
	
	public static Deployment createDeployment(
			ILog log,
			boolean disableSSLCheck,
			String ocpBaseUrl,
			String ocpBearerToken,
			CP4BAVERSION cp4baversion,
			String namespace,
			JSONObject body 
	) {
		if(isOCPReadOnly) {
			// The name comes from metadata.name and falls back to an empty string, so a body
			// without metadata still gets a result object.
			String serviceName = body.has("metadata")
					 ? body.getJSONObject("metadata").has("name")
					  ? body.getJSONObject("metadata").getString("name")
					  : ""
					: "";
			log.log(LogLevel.WARNING, CLASSNAME, "createDeployment", "OCP access is set to read-only, will not create Deployment '"+serviceName+"'");
			SysOut.println("OCP access is set to read-only, will not create Deployment");
			return new Deployment(ACTION.CREATE, serviceName , namespace, "OCP access is set to read-only, will not create Deployment");			
		}
		
		HttpEntity httpEntity = new StringEntity(body.toString(), ContentType.APPLICATION_JSON);
		
		String url = String.format(ocpBaseUrl + "/apis/apps/v1/namespaces/%s/deployments", namespace);
		
		JSONObject deploymentJSON = null;
		HTTPResponseWrapper response = executePostRequest(log, disableSSLCheck, url, ocpBearerToken, "Create Deployment", httpEntity);
		
		// Only 201 counts as created; any other code, including 200, is reported as an error.
		if(response.getResponseCode() == 201) {
			if(response.isJSON()) {
				deploymentJSON = response.getAsJSONObject();
				Deployment deployment = Deployment.parse(ACTION.CREATE, deploymentJSON, null, namespace);
				return deployment;
			} else {
				String deploymentName = body.has("metadata")
											? body.getJSONObject("metadata").has("name")
											  ? body.getJSONObject("metadata").getString("name")
											  : ""
											: "";
				return new Deployment(ACTION.CREATE, deploymentName , namespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
			}
		} else {
			String deploymentName = body.has("metadata")
					 ? body.getJSONObject("metadata").has("name")
					  ? body.getJSONObject("metadata").getString("name")
					  : ""
					: "";
			return new Deployment(ACTION.CREATE, deploymentName , namespace, "Response code is not 200 - " + response);
		}
	}
	
	public static Deployment deleteDeployment(
			ILog log,
			boolean disableSSLCheck,
			String ocpBaseUrl,
			String ocpBearerToken,
			Deployment deployment
	) {
		// In read-only mode the passed Deployment itself is changed and returned, not a new
		// object.
		if(isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "deleteDeployment", "OCP access is set to read-only, will not delete Deployment '"+deployment.getName()+"'");
			SysOut.println("OCP access is set to read-only, will not delete Deployment '"+deployment.getName()+"'");
			deployment.setErrorMessage("OCP access is set to read-only, will not delete Deployment '"+deployment.getName()+"'");
			return deployment;
		}
		
		String url = ocpBaseUrl + String.format("/apis/apps/v1/namespaces/%s/deployments/%s", deployment.getNamespace(), deployment.getName());
		
		HTTPResponseWrapper response = executeDeleteRequest(log, disableSSLCheck, url, ocpBearerToken, "Delete Deployment", null);
		
		// Only 200 counts as a successful delete; any other code is returned as an error result.
		if(response.getResponseCode() == 200) {
			if(response.isJSON()) {
				JSONObject deploymentJSON = response.getAsJSONObject();
				return Deployment.parse(ACTION.DELETE, deploymentJSON, deployment.getNamespace(), deployment.getNamespace());
			} else {
				return new Deployment(ACTION.DELETE, deployment.getName(), deployment.getNamespace(), "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
			}
		} else {
			return new Deployment(ACTION.DELETE, deployment.getName(), deployment.getNamespace(), "Response code is not 200 - " + response);
		}
	}
	
	public static PersistentVolumeClaims getPersistentVolumeClaims(
			ILog log,
			boolean disableSSLCheck,
			String ocpBaseUrl,
			String ocpBearerToken,
			CP4BAVERSION cp4baversion,
			String defaultNamespace
	) {
		JSONObject pvcJSON = null;
		try {
			if(!readFromLocal) {
				String url =
						defaultNamespace != null
						? String.format(ocpBaseUrl + "/api/v1/namespaces/%s/persistentvolumeclaims", defaultNamespace)
						: ocpBaseUrl + "/api/v1/persistentvolumeclaims";
						
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get PersitentVolumeClaims");
				
				if(response.getResponseCode() != 200) {
					return new PersistentVolumeClaims(cp4baversion, defaultNamespace, "Response code is not 200 - " + response);
				} else if(!response.isJSON()) {
					return new PersistentVolumeClaims(cp4baversion, defaultNamespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				}
				
				pvcJSON = response.getAsJSONObject();
			} else {
				String fileName = VERSION == CP4BAVERSION.CP4BA21_0_2
						? "pvcs_2102.json" 
						: "pvcs_2103.json";
				
				pvcJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
			}
		} catch(Exception e) {
			return new PersistentVolumeClaims(cp4baversion, defaultNamespace, "Error retrieving Persistent Volume Claims - Exception: " + e + "\n" + Util.getStacktrace(e));
		}
		
		PersistentVolumeClaims pvcs = PersistentVolumeClaims.parse(cp4baversion, pvcJSON, defaultNamespace);
			
		return pvcs;
	}
	
	public static PersistentVolumeClaim createPersistentVolumeClaim(
			ILog log,
			boolean disableSSLCheck,
			String ocpBaseUrl,
			String ocpBearerToken,
			CP4BAVERSION cp4baversion,
			String namespace,
			StorageClass storageClass,
			JSONObject body
	) { 
		JSONObject pvcJSON;
		// Computed before the read-only check so the warning and every error result can carry the
		// claim name.
		String pvcName = body.has("metadata")
				?  body.getJSONObject("metadata").has("name")
				   ? body.getJSONObject("metadata").getString("name")
				   : ""
				: "";
		
		if(isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "createPersistentVolumeClaim", "OCP access is set to read-only, will not create PersistentVolumeClaim '"+pvcName+"'");
			SysOut.println("OCP access is set to read-only, will not create PersistentVolumeClaim '"+pvcName+"'");
			return new PersistentVolumeClaim(ACTION.CREATE, pvcName , namespace, "OCP access is set to read-only, will not create PersistentVolumeClaim '"+pvcName+"'");
		}

		//    POST /api/v1/namespaces/{namespace}/persistentvolumeclaims
		if(storageClass != null) {
			if(!body.has("spec")) {
				return new PersistentVolumeClaim(ACTION.CREATE, pvcName , namespace, "Spec element does not exist");
			}
			JSONObject specObj = body.getJSONObject("spec");
			if(!specObj.has("storageClassName")) {
				return new PersistentVolumeClaim(ACTION.CREATE, pvcName , namespace, "storageClassName element does not exist within spec element");
			}
			// The caller's body is changed in place: an existing spec.storageClassName is
			// overwritten with the given class's name. A body without spec or without that key is
			// rejected with no request, so the override can only replace a value and never adds
			// one. With storageClass null the body is sent as given.
			specObj.put("storageClassName", storageClass.getName());
		}
		
		HttpEntity httpEntity = new StringEntity(body.toString(), ContentType.APPLICATION_JSON);							
		String url = String.format(ocpBaseUrl + "/api/v1/namespaces/%s/persistentvolumeclaims", namespace);

		pvcJSON = null;
		HTTPResponseWrapper response = executePostRequest(log, disableSSLCheck, url, ocpBearerToken, "Create PVC", httpEntity);
		
		// Only 201 counts as created.
		if(response.getResponseCode() == 201) {
			if(response.isJSON()) {
				pvcJSON = response.getAsJSONObject();
				PersistentVolumeClaim pvc = PersistentVolumeClaim.parse(ACTION.CREATE, pvcJSON, namespace);
				return pvc;
			} else {
				return new PersistentVolumeClaim(ACTION.CREATE, pvcName , namespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
			}
		} else {
			return new PersistentVolumeClaim(ACTION.CREATE, pvcName , namespace, "Response code is not 200 - " + response);
		}
	}
	
	public static PersistentVolumeClaim deletePersistentVolumeClaim(
			ILog log,
			boolean disableSSLCheck,
			String ocpBaseUrl,
			String ocpBearerToken,
			PersistentVolumeClaim pvc
	) {
		// As with deployments, read-only mode sets the error on the passed claim and returns that
		// same object.
		if(isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "deletePersistentVolumeClaim", "OCP access is set to read-only, will not delete PersistentVolumeClaim '"+pvc.getName()+"'");
			SysOut.println("OCP access is set to read-only, will not delete PersistentVolumeClaim '"+pvc.getName()+"'");
			pvc.setErrorMessage("OCP access is set to read-only, will not delete PersistentVolumeClaim '"+pvc.getName()+"'");
			return pvc;
		}
		
		String url = ocpBaseUrl + String.format("/api/v1/namespaces/%s/persistentvolumeclaims/%s", pvc.getNamespace(), pvc.getName());
		
		HTTPResponseWrapper response = executeDeleteRequest(log, disableSSLCheck, url, ocpBearerToken, "Delete PersistentVolumeClaim", null);
		
		if(response.getResponseCode() == 200) {
			if(response.isJSON()) {
				JSONObject pvcJSON = response.getAsJSONObject();
				return PersistentVolumeClaim.parse(ACTION.DELETE, pvcJSON, pvc.getNamespace());
			} else {
				return new PersistentVolumeClaim(ACTION.DELETE, pvc.getName(), pvc.getNamespace(), "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
			}
		} else {
			return new PersistentVolumeClaim(ACTION.DELETE, pvc.getName(), pvc.getNamespace(), "Response code is not 200 - " + response);
		}
	}
	/**
	 * Reads the status subresource. There is no read-only check because nothing is changed.
	 */
	public static PersistentVolumeClaim getPersistentVolumeStatus(
			ILog log,
			boolean disableSSLCheck,
			String ocpBaseUrl,
			String ocpBearerToken,
			String namespace,
			String name
	) {
		// Namespace and name are inserted into the path as given, with no encoding.
		String url = ocpBaseUrl + String.format("/api/v1/namespaces/%s/persistentvolumeclaims/%s/status", namespace, name);
		
		HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get PersistentVolumeClaim status '"+namespace+"', '"+name+"'");
		
		if(response.getResponseCode() == 200) {
			if(response.isJSON()) {
				JSONObject pvcJSON = response.getAsJSONObject();
				return PersistentVolumeClaim.parse(ACTION.STATUS, pvcJSON, namespace);
			} else {
				return new PersistentVolumeClaim(ACTION.STATUS, name, namespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
			}
		} else {
			return new PersistentVolumeClaim(ACTION.STATUS, name, namespace, "Response code is not 200 - " + response);
		}		
	}
	
	/**
	 * Returns null once the claim reports Bound. Otherwise it returns a message, either for a
	 * failed status request or for a claim still unbound after the last poll. It never returns a
	 * claim object.
	 */
	public static String waitForPersistentVolumeClaimToBeBound(
			ILog log,
			boolean disableSSLCheck,
			String ocpBaseUrl,
			String ocpBearerToken,
			CP4BAVERSION cp4baversion,
			String namespace,
			String name,
			int maxRepeat,
			int sleepSeconds
	) {	
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if(isFineLoggable) { log.log(LogLevel.FINE, CLASSNAME, "waitForPersistentVolumeClaimToBeBound", "> Entering"); }

		try {
			PersistentVolumeClaim pvc = getPersistentVolumeStatus(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, namespace, name);
			if(pvc.isFailure()) {
				return "Failure to wait for PersistentVolumeClaim to be bound - Error: "+pvc.getErrorMessage();
			}
			
			int current = 0;
			// The first status check has already happened, so maxRepeat counts extra polls. That
			// means up to maxRepeat + 1 status requests in all. For example, maxRepeat 10 and
			// sleepSeconds 6 gives at most 11 requests and about 60 seconds of sleeping. With
			// maxRepeat of 0 or less, only the first result decides.
			while(!pvc.isBound() && current < maxRepeat) {
				if(isFineLoggable) { log.log(LogLevel.FINE, CLASSNAME, "waitForPersistentVolumeClaimToBeBound", "Status for PVC '"+namespace+":"+name+"' is '"+pvc.statusPhase+"'"); }
				current++;
				
				try {
					// The product is computed in int, so sleepSeconds must stay below 2147484 for
					// the delay to remain positive. A negative delay makes Thread.sleep throw
					// IllegalArgumentException.
					Thread.sleep(sleepSeconds * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				pvc = getPersistentVolumeStatus(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, namespace, name);
				if(pvc.isFailure()) {
					return "Failure to wait for PersistentVolumeClaim to be bound - Error: "+pvc.getErrorMessage();
				}
	
				if(isFineLoggable) { log.log(LogLevel.FINE, CLASSNAME, "waitForPersistentVolumeClaimToBeBound", "Status for PVC '"+name+"' in namespace '"+namespace+"' is '"+pvc.statusPhase+"'"); }
			}
			
			if(!pvc.isBound()) {
				return "PersistentVolumeClaim '"+name+"' in namespace '"+namespace+"' did not get to state 'Bound' - State is '"+pvc.statusPhase+"'";
			} else {
				return null;
			}
		} finally {
			// Runs on every return path, so the elapsed time is logged even for early failure
			// returns.
			if(isFineLoggable) { log.log(LogLevel.FINE, CLASSNAME, "waitForPersistentVolumeClaimToBeBound", System.currentTimeMillis() - start, "< Exiting"); }
		}
	}

	/**
	 * Fetches all security context constraints across the cluster, not per namespace.
	 */
	public static void getSCCs(
			ILog log,
			boolean disableSSLCheck,
			String ocpBaseUrl,
			String ocpBearerToken
	) {
		JSONObject sccsJSON = null;
		
		try {
			if(readFromLocal) {
				String fileName = VERSION == CP4BAVERSION.CP4BA21_0_2
						? "services_2102.json" 
						: "services_2103.json";
				
				sccsJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
			} else {
						
				String url = ocpBaseUrl + "/apis/security.openshift.io/v1/securitycontextconstraints";
						
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get Security Context Constraints");
				
				// These RuntimeExceptions are not caught here, because only IOException is
				// handled, so they reach the caller.
				if(response.getResponseCode() != 200) {
					throw new RuntimeException("Response code is not 200 - " + response);
				} else if(!response.isJSON()) {
					throw new RuntimeException("Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				}
				
				sccsJSON = response.getAsJSONObject();
				
				// The fetched constraints are only written to this file; the method returns
				// nothing.
				FileUtil.writeStringToFile("D:\\securityContextConstraints_2202.json", sccsJSON.toString(1));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Project getProject(
			ILog log,
			boolean disableSSLCheck,
			String ocpBaseUrl,
			String ocpBearerToken,
			String projectName
	) {
		String url = ocpBaseUrl + String.format("/apis/project.openshift.io/v1/projects/%s", projectName);
		
		HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get Project '"+projectName+"'");
		
		// The raw response goes to Project.parse, so status-code and content checks for projects
		// happen there, not in this class.
		return Project.parse(ACTION.GET, projectName, response);
	}
	
	public static Project createProject(
			ILog log,
			boolean disableSSLCheck,
			String ocpBaseUrl,
			String ocpBearerToken,
			String projectName
	) {
		if(isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "createProject", "OCP access is set to read-only, will not create Project '"+projectName+"'");
			SysOut.println("OCP access is set to read-only, will not create Project '"+projectName+"'");
			// The read-only result carries five false flags and the message, with no request made.
			return new Project(ACTION.CREATE, projectName, false, false, false, false, false, "OCP access is set to read-only, will not create Project '"+projectName+"'");			
		}
		
		// creationTimestamp is set to JSONObject.NULL so it is serialized as an explicit JSON null
		// rather than left out.
		JSONObject metadata = new JSONObject();
		metadata.put("name", projectName);
		metadata.put("creationTimestamp", JSONObject.NULL);
		
		JSONObject body = new JSONObject();
		// A ProjectRequest is posted to the projectrequests endpoint rather than to projects; the
		// server then creates the project.
		body.put("kind", "ProjectRequest");
		body.put("apiVersion", "project.openshift.io/v1");
		body.put("metadata", metadata);
		
		HttpEntity httpEntity = new StringEntity(body.toString(), ContentType.APPLICATION_JSON);
			
		HTTPResponseWrapper response = executePostRequest(log, disableSSLCheck, ocpBaseUrl + "/apis/project.openshift.io/v1/projectrequests", ocpBearerToken, "Create Project '"+projectName+"'", httpEntity);
		// The result is parsed from the raw response as for getProject, so the success code is
		// judged by Project.parse.
		return Project.parse(ACTION.CREATE, projectName, response);
	}
	
	public static Project deleteProject(
			ILog log,
			boolean disableSSLCheck,
			String ocpBaseUrl,
			String ocpBearerToken,
			String projectName
	) {
		if(isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "deleteProject", "OCP access is set to read-only, will not delete Project '"+projectName+"'");
			SysOut.println("OCP access is set to read-only, will not delete Project '"+projectName+"'");
			return new Project(ACTION.DELETE, projectName, false, false, false, false, false, "OCP access is set to read-only, will not delete Project '"+projectName+"'");			
		}
		
		// The project name is inserted into the path as given.
		String url = ocpBaseUrl + String.format("/apis/project.openshift.io/v1/projects/%s", projectName);
		
		HTTPResponseWrapper response = executeDeleteRequest(log, disableSSLCheck, url, ocpBearerToken, "Delete Project '"+projectName+"'", null);
		
		// The outcome, success or error, is decided by Project.parse from the raw response.
		return Project.parse(ACTION.DELETE, projectName, response);
	}
	
}
