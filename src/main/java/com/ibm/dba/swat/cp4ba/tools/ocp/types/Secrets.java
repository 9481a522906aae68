/*
 * Holds the Secrets of a SecretList response, indexed by namespace and then by name. parse checks
 * kind and apiVersion, hands each item to Secret.parse with ACTION.GET and files the non-null
 * results through addSecret. The namespace filter also becomes the default namespace for the
 * name-only lookups. The Gitea, search, ADS Mongo, ADS designer database and ADS runtime getters
 * each derive a name from the product version or the cluster settings, then look it up in the
 * default namespace. When fine logging is enabled, they also log the chosen name and the outcome
 * at finest level.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Secrets extends AbstractListType {
	public final static String CLASSNAME = Secrets.class.getName();
	/**
	 * Must be non-null before any of the named getters is called, because each one queries it
	 * before its lookup.
	 */
	private ILog log;
	
	public String defaultNamespace;
	/**
	 * Maps each namespace to a map from Secret name to Secret.
	 */
	public Map<String, Map<String, Secret>> secretsPerNamespace = new HashMap<String, Map<String, Secret>>();
	
	public static Secrets parse(ILog log, CP4BAVERSION cp4baversion, JSONObject json, String namespaceFilter) {
		String kind = json.has("kind") ? json.getString("kind") : null;
		String version = json.has("apiVersion") ? json.getString("apiVersion") : null;

		// Throws only when the kind is not "SecretList" and the apiVersion is not "v1" at the same
		// time; a document matching either one is accepted.
		if (!"SecretList".equals(kind) && !"v1".equals(version)) {
			throw new IllegalArgumentException("Unsupported kind '" + kind + "' and/or version '" + version + "'");
		}

		Secrets secrets = new Secrets(log, cp4baversion, namespaceFilter);

		JSONArray arr = json.has("items") ? json.getJSONArray("items") : null;
		// A missing items array gives an empty collection rather than an error.
		int size = arr != null ? arr.length() : 0;
		for (int i = 0; i < size; i++) {
			JSONObject secretJSON = arr.getJSONObject(i);
			Secret secret = Secret.parse(ACTION.GET, null, secretJSON, namespaceFilter);

			if (secret != null) {
				secrets.addSecret(secret);
			}
		}

		return secrets;
	}

	public Secrets(ILog log, CP4BAVERSION cp4baversion, String defaultNamespace) {
		super(cp4baversion);
		this.log = log;
		this.defaultNamespace = defaultNamespace;
	}

	public Secrets(ILog log, CP4BAVERSION cp4baversion, String defaultNamespace, String errorMessage) {
		super(cp4baversion, errorMessage);
		this.log = log;
		this.defaultNamespace = defaultNamespace;
	}

	public void setCP4BACVersion(CP4BAVERSION cp4baVersoin) {
		 this.cp4baversion = cp4baVersoin;
	}
	
	private void addSecret(Secret secret) {
		Map<String, Secret> secretsMapPerNamespace = secretsPerNamespace.get(secret.namespace);
		if (secretsMapPerNamespace == null) {
			secretsMapPerNamespace = new HashMap<String, Secret>();
			secretsPerNamespace.put(secret.namespace, secretsMapPerNamespace);
		}

		// A later Secret with the same namespace and name replaces the earlier one.
		secretsMapPerNamespace.put(secret.name, secret);
	}

	public Secret getSecret(String namespace, String name) {

		Map<String, Secret> secretsInNamespace = secretsPerNamespace.get(namespace);
		if (secretsInNamespace == null) {
			return null;
		}
		return secretsInNamespace.get(name);
	}

	/**
	 * Throws IllegalArgumentException when the collection was built without a namespace filter or
	 * default namespace.
	 */
	public Secret getSecret(String name) {
		if (defaultNamespace == null) {
			throw new IllegalArgumentException("No default namespace defined");
		}
		return getSecret(defaultNamespace, name);
	}

	public Secret getGiteaSecret(String cp4baClusterName) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		Secret result = null;
		try {
			if (isFineLoggable) {
				log.logFinest(CLASSNAME, "getGiteaSecret", "Using Secret name '" + cp4baClusterName + "-gitea-secret" + "'");
			}
			// For example, cluster name "icp4ba" looks up "icp4ba-gitea-secret".
			result = getSecret(cp4baClusterName + "-gitea-secret");
			
		}
		finally {
			if (isFineLoggable) {
				log.logFinest(CLASSNAME, "getGiteaSecret", result != null ? "Secret found" : "Secret not found");
			}
		}
		return result;
	}
	
	public Secret getElasticSearchSecret() {
		
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		Secret result = null;
		try {
			// The checks run from the newest version down, so the first match wins; cp4baversion
			// must be non-null. The last two branches look up the same name.
			if (cp4baversion.isCP4BA2500OrNewer()) {
				if (isFineLoggable) {
					log.logFinest(CLASSNAME, "getElasticSearchSecret", "Using Secret name 'opensearch-admin-user'");
				}
				result = getSecret("opensearch-admin-user");
			}
			else if (cp4baversion.isCP4BA2400OrNewer()) {
				if (isFineLoggable) {
					log.logFinest(CLASSNAME, "getElasticSearchSecret", "Using Secret name 'opensearch-ibm-elasticsearch-cred-secret'");
				}
				result = getSecret("opensearch-ibm-elasticsearch-cred-secret");
			}
			else if (cp4baversion.isCP4BA2301OrNewer()) {
				if (isFineLoggable) {
					log.logFinest(CLASSNAME, "getElasticSearchSecret", "Using Secret name 'iaf-system-elasticsearch-es-default-user'");
				}
				result = getSecret("iaf-system-elasticsearch-es-default-user");
			}
			else {
				if (isFineLoggable) {
					log.logFinest(CLASSNAME, "getElasticSearchSecret", "Using Secret name 'iaf-system-elasticsearch-es-default-user'");
				}
				result = getSecret("iaf-system-elasticsearch-es-default-user");
			}
		}
		finally {
			if (isFineLoggable) {
				log.logFinest(CLASSNAME, "getElasticSearchSecret", result != null ? "Secret found" : "Secret not found");
			}
		}
		return result;
	}
	
	public Secret getAdsMongoSecret(CP4BACluster cp4baCluster) {
		
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		Secret adsMongoSecret = null;
		
		try {
			adsMongoSecret = getSecret("ibm-dba-ads-mongo-secret");
			// The fixed name is tried first. Only if it is absent and a cluster is given is the
			// cluster-prefixed name tried, for example "icp4ba-dba-ads-mongo-secret".
			if (adsMongoSecret == null && cp4baCluster != null) {
				// check for cluster name prefixed secret
				if (isFineLoggable) {
					log.logFinest(CLASSNAME, "getAdsMongoSecret", "Using Secret name '" + cp4baCluster.name + "-dba-ads-mongo-secret" + "'");
				}
				adsMongoSecret = getSecret(cp4baCluster.name + "-dba-ads-mongo-secret");
			}
			else if (isFineLoggable) {
				log.logFinest(CLASSNAME, "getAdsMongoSecret", "Using Secret name 'ibm-dba-ads-mongo-secret'");
			}
		}
		
		finally {
			if (isFineLoggable) {
				log.logFinest(CLASSNAME, "getAdsMongoSecret", adsMongoSecret != null ? "Secret found" : "Secret not found");
			}
		}
		return adsMongoSecret;
	}
	
	public Secret getAdsDesignerPostgresSecret(CP4BACluster cp4baCluster) {
		
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		Secret result = null;
		try {
			// cp4baCluster must be non-null. For versions that isCP4BA2500OrNewer rejects, nothing
			// is looked up and null is returned.
			if (cp4baCluster.getCP4BAClusterVersion().isCP4BA2500OrNewer()) {
				// configured secret name, otherwise <cp4ba_cluster_name>-ads-designer-database
				JSONObject adsDesignerDBConfig = cp4baCluster.getADSDesignerDataSourceConfig();
				// A database_instance_secret entry in the designer data source config overrides
				// the default name, such as "icp4ba-ads-designer-database".
				String secretName = adsDesignerDBConfig != null && adsDesignerDBConfig.has("database_instance_secret")
						? adsDesignerDBConfig.getString("database_instance_secret")
						: cp4baCluster.name + "-ads-designer-database";
				if (isFineLoggable) {
					log.logFinest(CLASSNAME, "getAdsDesignerPostgresSecret", "Using Secret name '" + secretName + "'");
				}
				result = getSecret(secretName);
			}
		}
		finally {
			if (isFineLoggable) {
				log.logFinest(CLASSNAME, "getAdsDesignerPostgresSecret", result != null ? "Secret found" : "Secret not found");
			}
		}
		return result;
	}
	
	public Secret getAdsRuntimeSecret() {
		
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		Secret result = null;
		try {
			if (isFineLoggable) {
				log.logFinest(CLASSNAME, "getAdsRuntimeSecret", "Using Secret name 'ibm-dba-ads-runtime-secret'");
			}
			result = getSecret("ibm-dba-ads-runtime-secret");
		}
		
		finally {
			if (isFineLoggable) {
				log.logFinest(CLASSNAME, "getAdsRuntimeSecret", result != null ? "Secret found" : "Secret not found");
			}
		}
		return result;
	}
	
	/**
	 * Equivalent to testing getSecret(namespace, name) against null.
	 */
	public boolean hasSecret(String namespace, String name) {
		if (getSecret(namespace, name) != null) {
			return true;
		}

		return false;
	}

	/**
	 * Throws the same IllegalArgumentException as getSecret when no default namespace is set.
	 */
	public boolean hasSecret(String name) {
		if (getSecret(name) != null) {
			return true;
		}

		return false;
	}

}
