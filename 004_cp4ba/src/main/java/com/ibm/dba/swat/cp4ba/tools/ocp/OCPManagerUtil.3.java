package com.ibm.dba.swat.cp4ba.tools.ocp;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ACTION;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.CP4BACluster;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMaps;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Constants;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secret;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.http.HTTPResponseWrapper;
import java.util.Base64;
import java.util.Locale;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONObject;

/**
 * Static helpers that read and write Secrets and ConfigMaps through the Kubernetes REST API under
 * the given base URL. Failures come back as result objects that carry an error message, not as
 * exceptions, so callers must check the returned object.
 */
public class OCPManagerUtil extends Constants {

	/**
	 * When true, every create, replace and delete method returns early without sending a request.
	 * The get methods ignore this flag.
	 */
	public static boolean isOCPReadOnly = false;

	public static final String CLASSNAME=OCPManagerUtil.class.getName();
	
	private static CP4BAVERSION VERSION = CP4BAVERSION.CP4BA21_0_2;
	
	private static boolean readFromLocal = false;
	
	public static Secret getSecret(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion,
			String namespace, String secretName) {
		JSONObject secretJSON = null;
		try {
			// When false, the data comes from the cluster. When true, a local JSON file chosen by
			// VERSION is read instead, and the URL, token and secret name are not used.
			if(!readFromLocal) {
				String url = String.format(ocpBaseUrl + "/api/v1/namespaces/%s/secrets/%s", namespace, secretName);
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get Secret");
				int responseCode = response.getResponseCode();
				if(responseCode != 200) {
					if(response.getResponseCode()==404) {
						// A 404 is kept apart from other failures and returns a Secret built with
						// the flag true instead of an error message.
						return new Secret(ACTION.GET, secretName, namespace, true);
					}
					return new Secret(ACTION.GET, secretName, namespace, "Response code is not 200 - " + response);
				}
				if(!response.isJSON()) {
					return new Secret(ACTION.GET, secretName, namespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				}
				secretJSON = response.getAsJSONObject();
			}
			else {
				String fileName = VERSION==CP4BAVERSION.CP4BA21_0_2?"secret_2102.json":"secret_2103.json";
				secretJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
			}
			
		}
		catch (Exception e) {
			// Request and JSON-reading failures become an error Secret here. Secret.parse below
			// sits outside the try, so an exception thrown while parsing still reaches the caller.
			return new Secret(ACTION.GET, secretName, namespace, "Error retrieving Routes - Exception: " + e + "\n" + Util.getStacktrace(e));
		}
		Secret secret = Secret.parse(ACTION.GET, null, secretJSON, namespace);
		return secret;
	}

	public static Secret createSecret(ILog log, CP4BACluster icp4baCluster,
			String secretName, String key, String value, boolean isBinaryData) {
		// This overload checks read-only before reading the cluster's settings. The overload it
		// calls checks again, so the check also holds when that overload is called directly.
		if(isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "createSecret", "OCP access is set to read-only, will not create secret '"+secretName+"'");
			SysOut.println("OCP access is set to read-only, will not create secret '"+secretName+"'");
			return new Secret(ACTION.CREATE, secretName, icp4baCluster.namespace, "OCP access is set to read-only, will not create Secret '" + secretName + "'");
		}
		return createSecret(log, icp4baCluster.isDisableSSLCheck(), icp4baCluster.getOCPBaseUrl(), icp4baCluster.getOCPBearerToken(),
				icp4baCluster.cp4baVersion, icp4baCluster.namespace, secretName, key, value, isBinaryData);
	}
	
	public static Secret createSecret(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion,
			String namespace, String secretName, String key, String value, boolean isBinaryData) {
		if(isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "createSecret", "OCP access is set to read-only, will not create secret '"+secretName+"'");
			SysOut.println("OCP access is set to read-only, will not create secret '"+secretName+"'");
			return new Secret(ACTION.CREATE, secretName, namespace, "OCP access is set to read-only, will not create Secret '" + secretName + "'");
		}
		JSONObject secretsJSON = null;
		String body;
		// values are quoted as JSON strings so that quotes or backslashes cannot break the body
		if (isBinaryData) {
			// Binary values are base64-encoded by this code and sent under "data", for example
			// "abc" becomes "YWJj". Non-binary values go under "stringData" as plain text.
			body = String.format("{ \"kind\": \"Secret\", \"apiVersion\": \"v1\", \"metadata\": { \"name\": %s }, \"data\": { %s: %s } }", JSONObject.quote(secretName), JSONObject.quote(key), JSONObject.quote(new String(Base64.getEncoder().encode(value.getBytes()))));
		}
		else {
			body = String.format("{ \"kind\": \"Secret\", \"apiVersion\": \"v1\", \"metadata\": { \"name\": %s }, \"stringData\": { %s: %s } }", JSONObject.quote(secretName), JSONObject.quote(key), JSONObject.quote(value));
		}
 		HttpEntity httpEntity = new StringEntity(body, ContentType.APPLICATION_JSON);
		String url = String.format(ocpBaseUrl + "/api/v1/namespaces/%s/secrets", namespace);
		HTTPResponseWrapper response = executePostRequest(log, disableSSLCheck, url, ocpBearerToken, "Create Secret", httpEntity);
		// A create is reported as successful only on 201. Any other code, including 200, ends in
		// the error result below.
		if(response.getResponseCode() == 201) {
			if(response.isJSON()) {
				secretsJSON = response.getAsJSONObject();
				Secret secret = Secret.parse(ACTION.CREATE, null, secretsJSON, namespace);
				return secret;
			}
			else {
				return new Secret(ACTION.GET, secretName, namespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
			}
		}
		return new Secret(ACTION.GET, secretName, namespace, "Response code is not 200 - " + response);			
	}

	public static Secret createDockerPullSecret(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion,
			String namespace, String secretName, String dockerServer, String dockerUserName, String dockerToken) {
		JSONObject dockerServerObj = new JSONObject();
		dockerServerObj.put("username", dockerUserName);
		dockerServerObj.put("password", dockerToken);
		// The registry "auth" field is base64 of "user:token". For example, "u:t" becomes "dTp0".
		dockerServerObj.put("auth", new String(Base64.getEncoder().encode((dockerUserName + ":" + dockerToken).getBytes())));
		
		JSONObject auths = new JSONObject();
		auths.put(dockerServer, dockerServerObj);
		
		JSONObject dockerconfigjson = new JSONObject();
		dockerconfigjson.put("auths", auths);
		
		JSONObject metadata = new JSONObject();
		// JSONObject.NULL makes creationTimestamp appear as an explicit null in the body instead
		// of being left out.
		metadata.put("creationTimestamp", JSONObject.NULL);
		metadata.put("name", secretName);
		
		JSONObject data = new JSONObject();
		// Secret "data" values must be base64, so the whole docker config is serialized, with an
		// indent of 1, and then encoded.
		data.put(".dockerconfigjson", new String(Base64.getEncoder().encode(dockerconfigjson.toString(1).getBytes())));
		
		JSONObject payload = new JSONObject();
		payload.put("apiVersion", "v1");
		payload.put("type", "kubernetes.io/dockerconfigjson");
		payload.put("kind", "Secret");
		payload.put("metadata", metadata);
		payload.put("data", data);

		return createSecret(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, cp4baversion,
				namespace, payload);
	}

	public static Secret createSecret(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion,
			String namespace, JSONObject body) {
		if(isOCPReadOnly) {
			// The name is taken from the body only for messages. When metadata or name is missing
			// it falls back to an empty string, so a body without them does not throw.
			String secretName = body.has("metadata") && body.getJSONObject("metadata").has("name") ? body.getJSONObject("metadata").getString("name") : "";
			log.log(LogLevel.WARNING, CLASSNAME, "createSecret", "OCP access is set to read-only, will not create secret '"+secretName+"'");
			SysOut.println("OCP access is set to read-only, will not create secret '"+secretName+"'");
			return new Secret(ACTION.CREATE, secretName, namespace, "OCP access is set to read-only, will not create Secret '" + secretName + "'");
		}		
		HttpEntity httpEntity = new StringEntity(body.toString(), ContentType.APPLICATION_JSON);
		String url = String.format(ocpBaseUrl + "/api/v1/namespaces/%s/secrets", namespace);
		JSONObject secretsJSON = null;
		HTTPResponseWrapper response = executePostRequest(log, disableSSLCheck, url, ocpBearerToken, "Create Secret", httpEntity);
		if(response.getResponseCode() == 201) {
			if(response.isJSON()) {
				secretsJSON = response.getAsJSONObject();
				Secret secret = Secret.parse(ACTION.CREATE, null, secretsJSON, namespace);
				return secret;
			}
			else {
				String secretName = body.has("metadata") && body.getJSONObject("metadata").has("name") ? body.getJSONObject("metadata").getString("name") : "";
				return new Secret(ACTION.CREATE, secretName, namespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
			}
		}
		String secretName = body.has("metadata") && body.getJSONObject("metadata").has("name") ? body.getJSONObject("metadata").getString("name") : "";
		return new Secret(ACTION.CREATE, secretName, namespace, "Response code is not 200 - " + response);			
	}

	public static Secret replaceSecret(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, Secret secret) {
		// An unmodified secret is returned as it is, before the read-only check, so a no-op never
		// logs the read-only warning.
		if(!secret.isModified()) {
			return secret; // nothing to do
		}
		if(isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "replaceSecret", "OCP access is set to read-only, will not replace secret '"+secret.getName()+"'");
			SysOut.println("OCP access is set to read-only, will not replace secret '"+secret.getName()+"'");
			return new Secret(ACTION.CREATE, secret.getName(), secret.getNamespace(), "OCP access is set to read-only, will not create Secret '" + secret.getName() + "'");
		}
		
		// PUT replaces the whole object with what getPutData produces, not only the changed keys.
		HttpEntity httpEntity = new StringEntity(secret.getPutData(), ContentType.APPLICATION_JSON);
		
		HTTPResponseWrapper response =
				executePutRequest(log, disableSSLCheck, ocpBaseUrl + String.format("/api/v1/namespaces/%s/secrets/%s", secret.getNamespace(), secret.getName()), ocpBearerToken,
						"Update Secret", httpEntity);
		// Replace and delete treat 200 as success, unlike create, which needs 201.
		if(response.getResponseCode() == 200) {
			if(response.isJSON()) {
				JSONObject secretJSON = response.getAsJSONObject();
				return Secret.parse(ACTION.UPDATE, secret, secretJSON, secret.getNamespace());
			}
			else {
				return new Secret(ACTION.CREATE, secret.getName(), secret.getNamespace(), "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
			}
		}
		return new Secret(ACTION.CREATE, secret.getName(), secret.getNamespace(), "Response code is not 200 - " + response);			
	}

	public static Secret deleteSecret(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, Secret secret) {		
		if(isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "deleteSecret", "OCP access is set to read-only, will not delete Secret '" + secret.getName() + "'");
			SysOut.println("OCP access is set to read-only, will not delete Secret '" + secret.getName() + "'");
			// In read-only mode the caller's Secret instance is changed and returned. The other
			// write methods return a new object instead.
			secret.setErrorMessage("OCP access is set to read-only, will not delete Secret '" + secret.getName() + "'");
			return secret;
		}
		HTTPResponseWrapper response =
				executeDeleteRequest(log, disableSSLCheck, ocpBaseUrl + String.format("/api/v1/namespaces/%s/secrets/%s", secret.getNamespace(), secret.getName()), ocpBearerToken,
						"Delete Secret", null);
		if(response.getResponseCode() == 200) {
			if(response.isJSON()) {
				JSONObject secretJSON = response.getAsJSONObject();
				return Secret.parse(ACTION.DELETE, secret, secretJSON, secret.getNamespace());
			}
			else {
				return new Secret(ACTION.DELETE, secret.getName(), secret.getNamespace(), "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
			}
		}
		return new Secret(ACTION.DELETE, secret.getName(), secret.getNamespace(), "Response code is not 200 - " + response);			
	}


	public static ConfigMaps getConfigMaps(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion, String defaultNamespace) {
		JSONObject configMapsJSON = null;
		try {
			if(!readFromLocal) {
				// A null namespace lists ConfigMaps across all namespaces instead of a single one.
				String url = defaultNamespace != null ? String.format(ocpBaseUrl + "/api/v1/namespaces/%s/configmaps", defaultNamespace) : ocpBaseUrl + "/api/v1/configmaps";
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get ConfigMaps");
				if(response.getResponseCode()!=200) {
					return new ConfigMaps(cp4baversion, defaultNamespace, "Response code is not 200 - " + response);
				}
				if(!response.isJSON()) {
					return new ConfigMaps(cp4baversion, defaultNamespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				}
				configMapsJSON = response.getAsJSONObject();
			}
			else {
				String fileName = VERSION==CP4BAVERSION.CP4BA21_0_2?"configmaps_2102.json":"configmaps_2103.json";
				configMapsJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
			}
			
		}
		catch (Exception e) {
			return new ConfigMaps(cp4baversion, defaultNamespace, "Error retrieving ConfigMaps - Exception: " + e + "\n" + Util.getStacktrace(e));
		}
		// Parsing happens outside the try, so a parse exception is not turned into an error
		// ConfigMaps.
		ConfigMaps configMaps = ConfigMaps.parse(cp4baversion, configMapsJSON, defaultNamespace);
		return configMaps;
	}


	public static ConfigMap getConfigMap(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, String namespace, String name) {
		JSONObject configMapsJSON = null;
		try {
			if(!readFromLocal) {
				String url = String.format(ocpBaseUrl + "/api/v1/namespaces/%s/configmaps/%s", namespace, name);
				HTTPResponseWrapper response = executeGetRequest(log, disableSSLCheck, url, ocpBearerToken, "Get ConfigMap");
				int responseCode = response.getResponseCode();
				if(responseCode != 200) {
					// A 404 becomes an error ConfigMap with the message "ConfigMap not found". A
					// missing Secret is handled differently.
					if(responseCode==404) {
						return new ConfigMap(ACTION.GET, name, namespace, "ConfigMap not found");
					}
					return new ConfigMap(ACTION.GET, name, namespace, "Response code is not 200 - " + response);
				}
				if(!response.isJSON()) {
					return new ConfigMap(ACTION.GET, name, namespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
				}
				configMapsJSON = response.getAsJSONObject();
			}
			else {
				String fileName = VERSION==CP4BAVERSION.CP4BA21_0_2?"configmap_2102.json":"configmap_2103.json";
				configMapsJSON = new JSONObject(FileUtil.readFileToString("D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\" + fileName));
			}
			
		}
		catch (Exception e) {
			return new ConfigMap(ACTION.GET, name, namespace, "Error retrieving ConfigMap - Exception: " + e + "\n" + Util.getStacktrace(e));
		}
		ConfigMap configMap = ConfigMap.parse(ACTION.GET, null, configMapsJSON, namespace);
		return configMap;
	}
	
	public static ConfigMap createConfigMap(ILog log, CP4BACluster icp4baCluster,
			String configMapName, String key, String value) {
		// This overload checks read-only before reading the cluster's settings. The overload it
		// calls repeats the check for direct callers.
		if(isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "createConfigMap", "OCP access is set to read-only, will not create ConfigMap '"+configMapName+"'");
			SysOut.println("OCP access is set to read-only, will not create ConfigMap '"+configMapName+"'");
			return new ConfigMap(ACTION.CREATE, configMapName, icp4baCluster.namespace, "OCP access is set to read-only, will not create ConfigMap '" + configMapName + "'");
		}
		return createConfigMap(log, icp4baCluster.isDisableSSLCheck(), icp4baCluster.getOCPBaseUrl(), icp4baCluster.getOCPBearerToken(),
				icp4baCluster.cp4baVersion, icp4baCluster.namespace, configMapName, key, value);
	}

	
	public static ConfigMap createConfigMap(ILog log, boolean disableSSLCheck, String ocpBaseUrl, String ocpBearerToken, CP4BAVERSION cp4baversion,
			String namespace, String configMapName, String key, String value) {
		if(isOCPReadOnly) {
			log.log(LogLevel.WARNING, CLASSNAME, "createConfigMap", "OCP access is set to read-only, will not create ConfigMap '"+configMapName+"'");
			SysOut.println("OCP access is set to read-only, will not create ConfigMap");
			return new ConfigMap(ACTION.CREATE, configMapName, namespace, "OCP access is set to read-only, will not create ConfigMap '" + configMapName + "'");
		}
		JSONObject configMapJSON = null;
		// Kubernetes object names must be lowercase (RFC 1123). Locale.ENGLISH keeps the result
		// free of locale-specific case rules. The lowered name is also used in the error results
		// below.
		configMapName = configMapName.toLowerCase(Locale.ENGLISH); // translating to lowercase
		JSONObject bodyJSON = new JSONObject();
		bodyJSON.put("apiVersion", "v1");
		bodyJSON.put("kind", "ConfigMap");
		JSONObject metadata = new JSONObject();
		metadata.put("name", configMapName);
		metadata.put("namespace", namespace);
		bodyJSON.put("metadata", metadata);
		JSONObject data = new JSONObject();
		// The ConfigMap is created with exactly one key.
		data.put(key, value);
		bodyJSON.put("data", data);
 		HttpEntity httpEntity = new StringEntity(bodyJSON.toString(), ContentType.APPLICATION_JSON);
		String url = String.format(ocpBaseUrl + "/api/v1/namespaces/%s/configmaps", namespace);
		HTTPResponseWrapper response = executePostRequest(log, disableSSLCheck, url, ocpBearerToken, "Create ConfigMap", httpEntity);
		if(response.getResponseCode() == 201) {
			if(response.isJSON()) {
				configMapJSON = response.getAsJSONObject();
				ConfigMap configMap = ConfigMap.parse(ACTION.CREATE, null, configMapJSON, namespace);
				return configMap;
			}
			else {
				return new ConfigMap(ACTION.CREATE, configMapName, namespace, "Response is not of type JSON but '" + response.getMimeType() + "' with value '" + response.getAsString() + "'");
			}
		}
		return new ConfigMap(ACTION.CREATE, configMapName, namespace, "Response code is not 200 - " + response);			
	}

	
}
