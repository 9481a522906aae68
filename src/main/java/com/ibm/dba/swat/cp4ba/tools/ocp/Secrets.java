/*
 * Collects Secret objects from a SecretList JSON document into a namespace -> name map and looks
 * them up by name. parse checks kind and apiVersion, converts each item through Secret.parse with
 * the namespace filter and adds the non-null results. The filter also becomes the default
 * namespace used by the one-argument lookups and the fixed-name getters, which throw
 * IllegalArgumentException while it is null.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Secrets {

	private CP4BAVERSION cp4baversion;
	public String defaultNamespace;
	public Map<String, Map<String, Secret>> secretsPerNamespace = new HashMap<>();

	public static Secrets parse(CP4BAVERSION cp4baversion, JSONObject json, String namespaceFilter) {
		String kind = json.has("kind") ? json.getString("kind") : null;
		String version = json.has("apiVersion") ? json.getString("apiVersion") : null;
		// Throws only when the kind is not SecretList and the apiVersion is not v1 either;
		// matching either one lets parsing continue.
		if (!"SecretList".equals(kind) && !"v1".equals(version)) {
			throw new IllegalArgumentException("Unsupported kind '" + kind + "' and/or version '" + version + "'");
		}

		Secrets secrets = new Secrets(cp4baversion, namespaceFilter);

		// A missing items array yields an empty collection.
		JSONArray arr = json.has("items") ? json.getJSONArray("items") : null;
		int size = arr != null ? arr.length() : 0;

		for (int i = 0; i < size; i++) {
			JSONObject secretJSON = arr.getJSONObject(i);
			Secret secret = Secret.parse(secretJSON, namespaceFilter);
			if (secret != null) {
				secrets.addSecret(secret);
			}
		}

		return secrets;
	}

	public Secrets(CP4BAVERSION cp4baversion, String defaultNamespace) {
		this.cp4baversion = cp4baversion;
		this.defaultNamespace = defaultNamespace;
	}

	public void addSecret(Secret secret) {
		Map<String, Secret> secretsMapPerNamespace = secretsPerNamespace.get(secret.namespace);
		if (secretsMapPerNamespace == null) {
			secretsMapPerNamespace = new HashMap<>();
			secretsPerNamespace.put(secret.namespace, secretsMapPerNamespace);
		}

		// A secret with the same namespace and name replaces the earlier one.
		secretsMapPerNamespace.put(secret.name, secret);
	}

	public Secret getSecret(String namespace, String name) {
		Map<String, Secret> secretsInNamespace = secretsPerNamespace.get(namespace);
		if (secretsInNamespace == null) {
			return null;
		}
		return secretsInNamespace.get(name);
	}

	public Secret getSecret(String name) {
		if (defaultNamespace == null) {
			throw new IllegalArgumentException("No default namespace defined");
		}
		return getSecret(defaultNamespace, name);
	}

	/**
	 * Builds the name from the cluster name, so icp4adeploy gives icp4adeploy-gitea-secret, looked
	 * up in the default namespace.
	 */
	public Secret getGiteaSecret(String cp4baClusterName) {
		return getSecret(cp4baClusterName + "-gitea-secret");
	}

	public Secret getElasticSearchSecret() {
		return getSecret("iaf-system-elasticsearch-es-default-user");
	}

	public Secret getAdsMongoSecret() {
		return getSecret("ibm-dba-ads-mongo-secret");
	}

	public Secret getAdsRuntimeSecret() {
		return getSecret("ibm-dba-ads-runtime-secret");
	}

	public boolean hasSecret(String namespace, String name) {
		if (getSecret(namespace, name) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Throws like getSecret(name) when no default namespace is set, rather than returning false.
	 */
	public boolean hasSecret(String name) {
		if (getSecret(name) != null) {
			return true;
		} else {
			return false;
		}
	}
}
