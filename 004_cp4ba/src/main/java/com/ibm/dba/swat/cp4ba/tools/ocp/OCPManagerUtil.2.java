package com.ibm.dba.swat.cp4ba.tools.ocp;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.exception.OCPEndpointNotFoundException;
import com.ibm.dba.swat.cp4ba.tools.ocp.exception.OCPUnauthorizedException;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.CP4BACluster;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.CP4BAClusters;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMaps;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Constants;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespaces;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Operator;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Operators;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secrets;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.YAMLUtil;
import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;
import com.ibm.dba.swat.cp4ba.util.http.HTTPRspHandler;
import com.ibm.dba.swat.cp4ba.util.http.HTTPStringBodyResponse;
import com.ibm.dba.swat.cp4ba.util.http.HttpUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hc.client5.http.HttpHostConnectException;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public class OCPManagerUtil extends Constants {
	/**
	 * This flag is checked only by updateCP4ACluster. Reads are never blocked.
	 */
	public static boolean						isOCPReadOnly				= false;
	public final static String					CLASSNAME					= OCPManagerUtil.class.getName();
	private static CP4BAVERSION					VERSION 					= CP4BAVERSION.CP4BA21_0_2;
	/**
	 * When true, every getter reads JSON from local files instead of calling the cluster.
	 */
	private static boolean 						readFromLocal 				= false;

	/**
	 * The 'raw' call handling all the OCP REST calls. This function is not
	 * returning raw responses but only JSON and String encoded ones.
	 * Exceptions encountered are thrown as RuntimeException.
	 */
	private static HTTPResponseWrapper executeRequest(ILog log, boolean disableSSLCheck, String url, String bearerToken,
																final String label, HttpUriRequestBase httpOperation, HttpEntity entity) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		boolean isFinestLoggable = log.isFinestLoggable(CLASSNAME);
		String method = httpOperation.getMethod();
		long start = System.currentTimeMillis();
		
		HTTPStringBodyResponse responseHandlerResult = null;
		// A new HTTP client is created and closed for every call, so no connection state is shared
		// between requests.
		try (	CloseableHttpClient httpclient = HttpUtil.getHttpclient(log, disableSSLCheck, HttpUtil.TARGET.CP);){
			
			// Setup headers
			httpOperation.setHeader(new BasicHeader("Authorization","Bearer " + bearerToken));
			
			if (entity != null)
				httpOperation.setEntity(entity);

			httpOperation.setHeader(new BasicHeader("Accept", "application/json"));

			// Log request info
			if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "executeRequest", "> Entering - " + label + " - " + method + " URL '" + httpOperation + "'");
			}

			// Prepare response handler
			HTTPRspHandler responseHandler = new HTTPRspHandler(null);

			// Execute request
			responseHandlerResult = (HTTPStringBodyResponse) httpclient.execute(httpOperation, responseHandler);

			if (isFinestLoggable) {
				log.log(LogLevel.FINEST, CLASSNAME, "executeRequest",
								"Response Code '" + responseHandlerResult.code 
								+ "', Phrase '"	+ responseHandlerResult.reasonPhrase
								+ "', MimeType '" + responseHandlerResult.mimeType
								+ "', Body length '"	+ ((responseHandlerResult.responseBody != null) ? responseHandlerResult.responseBody.length() : "Body is null")
								+ "', exception " + ((responseHandlerResult.exception != null) ? (responseHandlerResult.exception + "\n" + Util.getStacktrace(responseHandlerResult.exception)) : "-not set-"));
			}

			// Handle response
			if (responseHandlerResult.exception == null) {
				String responseBody = responseHandlerResult.responseBody;

				if (ContentType.APPLICATION_JSON.getMimeType().equalsIgnoreCase(responseHandlerResult.mimeType)) {
					// JSON response
					if (isFinestLoggable) {
						// JSON is parsed only for logging. A body starting with "[" is printed as
						// an array, any other body as an object.
						log.log(LogLevel.FINEST, CLASSNAME, "executeRequest", method + " '" + httpOperation + "' - Status 200 -\nResponse:\n"
										+ ((!responseBody.startsWith("[")) ? new JSONObject(responseBody).toString(1) : new JSONArray(responseBody).toString(1)));
					}
					// The status code is not checked here, so a response with any code comes back
					// wrapped. Each caller decides what to do by code. Only a mime type equal to
					// "application/json", ignoring case, marks the wrapper as JSON.
					return new HTTPResponseWrapper(responseHandlerResult.code, responseHandlerResult.reasonPhrase, responseHandlerResult.mimeType, true, null, responseBody);
				} else {
					if (isFinestLoggable) {
						log.log(LogLevel.FINEST, CLASSNAME, "executeRequest", method + " '" + httpOperation + "' - " + label
										+ " - Status 200 -\nResponse:\n" + responseBody);
					}
					return new HTTPResponseWrapper(responseHandlerResult.code, responseHandlerResult.reasonPhrase, responseHandlerResult.mimeType, false, null, responseBody);
				}
			}
		} catch (HttpHostConnectException connectEx) {
			log.log(LogLevel.SEVERE, CLASSNAME, "executeRequest", "Error connecting to target " + connectEx + "\n" + Util.getStacktrace(connectEx));
			String targetUrl = null;

			try {
				targetUrl = httpOperation.getScheme() + "://" + httpOperation.getUri().getHost() + ":" + httpOperation.getUri().getPort();
			} catch (URISyntaxException urie) {
				targetUrl = url;
			}

			throw new OCPEndpointNotFoundException("OCP endpoint '" + targetUrl + "' could not be reached, ensure that the OCP endpoint specified on the command line is correct and the environment still exists");

		} catch (Exception ex) {
			log.log(LogLevel.SEVERE, CLASSNAME, "executeRequest", "Error executing " + method + " request '" + label + "' - " + ex + "\n" + Util.getStacktrace(ex));
			throw new RuntimeException("Error executing " + method + " request '" + label + "' - " + ex, ex);
		} finally {
			if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "executeRequest", System.currentTimeMillis() - start, "< Exiting");
			}
		}

		// Exception occurred in the response handler - Throw exception
		throw new RuntimeException("Error executing " + method + " request '" + label + "' - " + responseHandlerResult.exception, responseHandlerResult.exception);
	}

	/**
	 * Reads all OLM operators. Status 401 raises OCPUnauthorizedException. Any other non-200
	 * status or a non-JSON body raises RuntimeException.
	 */
	public static Operators getOperators(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken) {
		JSONObject operatorsJSON = null;

		try {
			if (readFromLocal) {
				// Any version other than 21.0.2 selects the 2103 files.
				String fileName = VERSION == CP4BAVERSION.CP4BA21_0_2 ? "operators_2102.json" : "operators_2103.json";
				operatorsJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
			} else {
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck,
						ocpBaseUrl + "/apis/operators.coreos.com/v1/operators", ocpBearerToken,
						"Get Operators");

				// Handle response
				if (response.getResponseCode() == HttpStatus.SC_OK) {
					if (response.isJSON()) {
						operatorsJSON = response.getAsJSONObject();
					} else {
						throw new RuntimeException("Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
					}
				} else if (response.getResponseCode() == HttpStatus.SC_UNAUTHORIZED) {
					throw new OCPUnauthorizedException("Authenticating against OpenShift failed - Provided authorization token might be invalid or has expired");
				} else {
					// Response is not HTTP 200
					throw new RuntimeException("Response code is not " + HttpStatus.SC_OK + " - " + response );
				}
			}
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}
		
		Operators operators = Operators.parse(operatorsJSON);
		return operators;
	}

	/**
	 * Sorts namespaces into the core Common Services namespace, the scoped Common Services
	 * namespaces and the CP4BA namespaces, based on the operators found.
	 */
	public static Namespaces getNamespaces(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, Operators operators) {
		JSONObject namespacesJSON = null;

		try {
			if (readFromLocal) {
				String fileName = VERSION == CP4BAVERSION.CP4BA21_0_2 ? "namespaces_2102.json" : "namespaces_2103.json";
				namespacesJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
			} else {
				// Execute request
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck,
						ocpBaseUrl + "/api/v1/namespaces", ocpBearerToken,
						"Get Namespaces");
				
				if (response.getResponseCode() == HttpStatus.SC_OK) {
					if (response.isJSON()) {
						namespacesJSON = response.getAsJSONObject();
					} else {
						throw new RuntimeException("Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
					}
				} else {
					// Response is not HTTP 200
					throw new RuntimeException("Response code is not " + HttpStatus.SC_OK + " - " + response );
				}
			}
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}

		String csCoreNS = null;
		Map<String, String> csScopedNSsByRequester = new HashMap<String, String>();
		List<String> csScopedNSs = new ArrayList<String>();
		List<String> cp4baNSs = new ArrayList<String>();
				
		// Retrieve IBM Cert Manager Operator or IBM Licensing Operator
		Operator ibmCertOperator = operators.getOperatorStartWith("ibm-cert-manager-operator", true);
		if (ibmCertOperator != null) {
			csCoreNS = ibmCertOperator.namespace;
		}
		
		Operator ibmLicensingOperator = operators.getOperatorStartWith("ibm-licensing-operator", true);
		if (ibmCertOperator == null && ibmLicensingOperator != null) {
			csCoreNS = ibmLicensingOperator.namespace;
		}
		
		// At least one of the two operators must exist to determine the core Common Services
		// namespace.
		if (csCoreNS == null)
			throw new IllegalStateException("Neither IBM Certification Manager operator 'ibm-cert-manager-operator' nor IBM Licensing Manager operator 'ibm-licensing-operator' found");
		
		// Obtain Common Services maps
		ConfigMap commonServiceMaps = getConfigMap(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, "kube-public", "common-service-maps");
		// When the kube-public map exists, its namespaceMapping defines the scoped namespaces. If
		// a requester appears in several mappings, the last one wins.
		if(commonServiceMaps.isSuccess()) {
			Map<String, Object> yaml = YAMLUtil.loadYAMLFromString(commonServiceMaps.getData("common-service-maps.yaml"));
			String csNSName  = (String) yaml.get("controlNamespace");
			List<Map<String,Object>> namespaceMappings = (List<Map<String, Object>>) yaml.get("namespaceMapping");
			
			for (Map<String, Object> namespaceMapping : namespaceMappings) {
				String dedicatedCSNS = (String) namespaceMapping.get("map-to-common-service-namespace");
				csScopedNSs.add(dedicatedCSNS);
				
				List<String> requestedFromNamespaces = (List<String>) namespaceMapping.get("requested-from-namespace");
				for (String requestor : requestedFromNamespaces) {
					csScopedNSsByRequester.put(requestor, dedicatedCSNS);
				}
			}
		} else if(operators != null) {
			
			// Retrieve IBM IAM Operator
			List<Operator> iamOperatorsList = operators.getOperatorsStartWith("ibm-iam-operator");
			for (Operator iamOperator : iamOperatorsList) {
				if (iamOperator.namespace != null) {
					csScopedNSs.add(iamOperator.namespace);
				}
			}
			
		} 
		
		// Retrieve CP4BA Namespaces
		List<Operator> cp4baOperatorsList = operators.getOperatorsStartWith("ibm-cp4a-operator");
		// Every CP4BA operator namespace is collected. Duplicates are kept.
		for (Operator cp4baOperator : cp4baOperatorsList) {
			if (cp4baOperator.namespace != null) {
				cp4baNSs.add(cp4baOperator.namespace);
			}
		}
		
		Namespaces namespaces = Namespaces.parse(csCoreNS, csScopedNSs, csScopedNSsByRequester, cp4baNSs, namespacesJSON);
		return namespaces;
	}

	/**
	 * Prerequisites:
	 *   1. Namespaces
	 *   2. Operators
	 */
	public static CP4BAClusters getCP4BAClusters(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, String defaultNamespace, Operators operators, Secrets secrets, ConfigMaps configMaps, Namespace csGlobalNamespace) {
		JSONObject cp4baClustersJSON = null;

		try {
			if (readFromLocal) {
				String fileName = VERSION == CP4BAVERSION.CP4BA21_0_2 ? "icp4aclusters_2102.json" : "icp4aclusters_2103.json";
				cp4baClustersJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
			} else {
				// At most 250 clusters are returned by this single list call.
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck,
						ocpBaseUrl + String.format("/apis/icp4a.ibm.com/v1/namespaces/%s/icp4aclusters?limit=250", defaultNamespace), ocpBearerToken,
						"Get CP4BA Clusters");
				
				// Handle response
				if (response.getResponseCode() == HttpStatus.SC_OK) {
					if (response.isJSON()) {
						cp4baClustersJSON = response.getAsJSONObject();
					} else {
						throw new RuntimeException("Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
					}
				} else {
					// Response is not HTTP 200
					throw new RuntimeException("Response code is not " + HttpStatus.SC_OK + " - " + response );
				}
			}
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}
		
		CP4BAClusters clusters = CP4BAClusters.parse(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, operators, secrets, configMaps, csGlobalNamespace, cp4baClustersJSON);
		return clusters;
	}

	/**
	 * Prerequisites:
	 *   1. Operators
	 */
	public static CP4BACluster getCP4BACluster(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, String defaultNamespace, String cp4baClusterName, Operators operators, Secrets secrets, ConfigMaps configMaps, Namespace csGlobalNamespace) {
		JSONObject cp4baClusterJSON = null;

		try {
			if (readFromLocal) {
				String fileName = VERSION == CP4BAVERSION.CP4BA21_0_2 ? "icp4acluster_2102.json" : "icp4acluster_2103.json";
				cp4baClusterJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
			} else {
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck,
						ocpBaseUrl + String.format("/apis/icp4a.ibm.com/v1/namespaces/%s/icp4aclusters/%s", defaultNamespace, cp4baClusterName), ocpBearerToken,
						"Get CP4BA Cluster");
				// Handle response
				if (response.getResponseCode() == HttpStatus.SC_OK) {
					if (response.isJSON()) {
						cp4baClusterJSON = response.getAsJSONObject();
					} else {
						throw new RuntimeException("Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
					}
				} else {
					// Response is not HTTP 200
					throw new RuntimeException("Response code is not " + HttpStatus.SC_OK + " - " + response );
				}
			}
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}
		
		CP4BACluster cluster = CP4BACluster.parse(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, operators, secrets, configMaps, csGlobalNamespace, cp4baClusterJSON, defaultNamespace);
		return cluster;
	}

	public static CP4BACluster updateCP4ACluster(ILog log, CP4BACluster cp4aCluster) {
		// In read-only mode no request is sent and the cluster passed in is returned unchanged.
		if (isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "updateCP4ACluster", "OCP access is set to read-only, will not update the CP4BA cluster information");
			SysOut.println("OCP access is set to read-only, will not update the CP4BA cluster information");
			return cp4aCluster; 
		} else {
			// You can update by doing a PUT and provide the entire object
	
			//remove status section
			//remove managed fields
			//remove creation time
			//remove annotations
			JSONObject obj = new JSONObject(cp4aCluster.getRawJSONCopy());
			// Server-managed metadata and the status are stripped before the whole object is sent
			// back with PUT. resourceVersion is kept, so if it is present Kubernetes can answer
			// 409 when the cluster changed since it was read. That answer ends in the non-200
			// branch.
			JSONObject metadata = obj.getJSONObject("metadata");
	
			metadata.remove("creationTimestamp");
			metadata.remove("generation");
			metadata.remove("labels");
			metadata.remove("annotations");
			metadata.remove("managedFields");
			metadata.remove("uid");
			obj.remove("status");
	
			HttpEntity httpEntity = new StringEntity(obj.toString(), ContentType.APPLICATION_JSON);
	
			HTTPResponseWrapper response = executePutRequest(log, cp4aCluster.isDisableSSLCheck(),
														cp4aCluster.getOCPBaseUrl() + String.format("/apis/icp4a.ibm.com/v1/namespaces/%s/icp4aclusters/%s", cp4aCluster.namespace, cp4aCluster.name),
														cp4aCluster.getOCPBearerToken(), "Update ICP4ACluster",
														httpEntity);
	
			// Handle response
			if (response.getResponseCode() == HttpStatus.SC_OK) {
				if (response.isJSON()) {
					JSONObject icp4baClusterJSON = response.getAsJSONObject();
					// The server's reply is parsed into a new cluster object. Unlike
					// getCP4BACluster, no namespace is passed here.
					CP4BACluster cluster = CP4BACluster.parse(log, cp4aCluster.isDisableSSLCheck(), cp4aCluster.getOCPBaseUrl(),
																cp4aCluster.getOCPBearerToken(), cp4aCluster.getOperators(), cp4aCluster.getSecrets(), cp4aCluster.getConfigMaps(),
																cp4aCluster.getCSGlobalNamespace(), icp4baClusterJSON, null);
					return cluster;
				} else {
					throw new RuntimeException("Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				}
			} else {
				// Response is not HTTP 200
				throw new RuntimeException("Response code is not " + HttpStatus.SC_OK + " - " + response);
			}
		}
	}

	public static Secrets getSecrets(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, String defaultNamespace) {
		JSONObject secretsJSON = null;

		try {
			// Unlike the other getters, failures here, thrown ones included, produce a Secrets
			// object carrying the error message instead of an exception.
			if (!readFromLocal) {
				// A null namespace lists secrets across all namespaces.
				String url = defaultNamespace != null ?
									String.format(ocpBaseUrl + "/api/v1/namespaces/%s/secrets", defaultNamespace) 
										: ocpBaseUrl + "/api/v1/secrets";  
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck,  url, ocpBearerToken, "Get Secrets");
	
				// Handle response
				if (response.getResponseCode() == HttpStatus.SC_OK) {
					if (response.isJSON()) {
						secretsJSON = response.getAsJSONObject();
					} else {
						return new Secrets(log, cp4baversion, defaultNamespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");									
					}
				} else {
					// Response is not HTTP 200
					return new Secrets(log, cp4baversion, defaultNamespace, "Response code is not " + HttpStatus.SC_OK + " - " + response);									
				}
			} else {
				String fileName = VERSION == CP4BAVERSION.CP4BA21_0_2 ? "secrets_2102.json" : "secrets_2103.json";
				secretsJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
			}				
		} catch (Exception ex) {
			return new Secrets(log, cp4baversion, defaultNamespace, "Error retrieving Secrets - Exception: " + ex + "\n" + Util.getStacktrace(ex));									
		}

		Secrets secrets = Secrets.parse(log, cp4baversion, secretsJSON, defaultNamespace);
		return secrets;
	}

}
