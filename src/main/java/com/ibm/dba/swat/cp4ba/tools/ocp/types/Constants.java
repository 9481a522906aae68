package com.ibm.dba.swat.cp4ba.tools.ocp.types;

/**
 * Shared names of namespaces, secrets, routes and services. Values with a leading hyphen are name
 * tails, not complete resource names.
 */
public class Constants {
	
	// Namespace names of components installed via PAK deployer
	public static final String PAKDEPLOYER_GITEA_NS_NAME="gitea";
	/**
	 * The namespace names used by PAK deployer differ from MAILSERVER_NS_NAME and
	 * MAILCLIENT_NS_NAME below, so pick the set that matches how the component was installed.
	 */
	public static final String PAKDEPLOYER_MAILSERVER_NS_NAME="mail";
	public static final String PAKDEPLOYER_MAILCLIENT_NS_NAME="roundcube";

	// Namespace names of CS components
	public static final String CS_NS_NAME="ibm-common-services";
	
	
	/// namepart (not appended but just used as lookup pattern) for ROKS namespaces
	public static final String CP4BA_NS_NAMEPART="cp4ba";
	/**
	 * These name parts are matched against namespace names. A value such as "gitea" can therefore
	 * match more than one namespace.
	 */
	public static final String MLSERVICE_NS_NAMEPART="ml-service";
	public static final String GITEA_NS_NAMEPART="gitea";
	/// standard name for CPG namespace
	public static final String OPS_DEFAULTNS_NAME="ibm-ads-ml-service";
	/**
	 * These are exact namespace names, unlike the name parts above.
	 */
	public static final String MAILSERVER_NS_NAME="mailserver";
	public static final String MAILCLIENT_NS_NAME="roundcubemail";
	
	// used in Starter when disabling Global Configuration 
	public static final String STARTERPATTERN_DOCS_NAME = "CONTENT";
	/**
	 * These sit next to STARTERPATTERN_DOCS_NAME as the other keys handled when Global
	 * Configuration is disabled.
	 */
	public static final String STARTERPATTERN_DOS_NAME = "DESIGN";
	public static final String STARTERPATTERN_TOS_NAME = "TARGET";

	/// default name for an App Engine (may be present)
	public static final String DEFAULT_APPENGINE_NAME="workspace";
	
	// name of (global) secret which contains LDAP admin credentials 
	public static final String PLATFORM_AUTH_IDP_SECRET = "platform-auth-idp-credentials";
	// name of the username field within above secret
	public static final String PLATFORM_AUTH_IDP_SECRET_USERNAME = "admin_username";
	// name of the pwd field within above secret
	public static final String PLATFORM_AUTH_IDP_SECRET_PASSWORD = "admin_password";
	/// name of secret defined by starter, which contain additional permissions
	public static final String STARTER_CUSTOMLDIF_SECRET_NAME="icp4adeploy-openldap-customldif";
	// name of field where LDIF is placed in above secret - name is enforced by OpenLDAP container
	public static final String STARTER_CUSTOMLDIF_SECRET_FIELD_NAME="ldap_user.ldif";
	/// name of openLDAP namespace when deployed using PAKDeployer
	public static final String PAKDEPLOYER_OPENLDAP_NS="openldap";
	/**
	 * This ConfigMap lives in PAKDEPLOYER_OPENLDAP_NS. Its LDIF is stored under the field name in
	 * the next constant.
	 */
	public static final String PAKDEPLOYER_CUSTOMLDIF_CONFIGMAP_NAME="openldap-openldap-stack-ha-customldif";
	public static final String PAKDEPLOYER_CUSTOMLDIF_CONFIGMAP_FIELD_NAME="01-default-users.ldif";
	

	// name of secret - created and used by Deployment Automation
	public static final String TOOL_GITEATOKENSECRETNAME = "deployment-automation-gitea-token";
	/**
	 * This is the token name on the Gitea side. TOOL_GITEATOKENKEY is the data key that holds its
	 * value inside TOOL_GITEATOKENSECRETNAME.
	 */
	public static final String TOOL_GITEATOKENNAME = "DeploymentAutomation-Token";
	public static final String TOOL_GITEATOKENKEY = "token";	

	/// gitea user stored to gitea secret
	public static final String GITEA_SECRET_USERNAME_FIELD_NAME="gitea_user_name";
	/// gitea password stored to gitea secret
	public static final String GITEA_SECRET_PASSWORD_FIELD_NAME="gitea_user_password";
	/// gitea token stored to gitea secret
	public static final String GITEA_SECRET_TOKEN_FIELD_NAME="gitea_user_token";
	/// ElasticSearch secret name for versions prior to 23.0.1
	public static final String ES_SECRET_NAME_PRIOR_2301="iaf-system-elasticsearch-es-default-user";
	/// ElasticSearch secret name for versions starting with 23.0.1
	public static final String ES_SECRET_NAME_STARTING_2301="iaf-system-elasticsearch-es-default-user";
	/// OpenSearch secret name for versions starting with 24.0.0
	public static final String OS_SECRET_NAME_STARTING_2400="opensearch-ibm-elasticsearch-cred-secret";
	/// OpenSearch secret name for versions starting with 25.0.0
	public static final String OS_SECRET_NAME_STARTING_2500="opensearch-admin-user";
	/**
	 * The fixed name and the hyphen-prefixed variant are two spellings of the Mongo secret name;
	 * the variant needs a prefix in front.
	 */
	public static final String ADS_MONGO_SECRET_NAME="ibm-dba-ads-mongo-secret";
	public static final String ADS_MONGO_SECRET_NAME_CLUSTERNAMED="-dba-ads-mongo-secret";
	public static final String ADS_DESIGNER_DEFAULT_POSTGRES_SECRET_NAME_CLUSTERNAMED="-ads-designer-database";
	public static final String ADS_RUNTIME_SECRET_NAME="ibm-dba-ads-runtime-secret";
	public static final String GITEA_SECRET_NAMEPART="-gitea-secret";
	/**
	 * Name tail of the access-info ConfigMap. The three section names after it are keys inside
	 * that ConfigMap.
	 */
	public static final String CP4BA_ACCESS_INFO="-cp4ba-access-info";
	public static final String ACCESSINFO_CONFIGMAP_GITEASECTION="gitea-access-info";
	public static final String ACCESSINFO_CONFIGMAP_GRAPHQLSECTION="graphql-access-info";
	public static final String ACCESSINFO_CONFIGMAP_BASTUDIOSECTION="bastudio-access-info";
	




	/**
	 * The ingress service was renamed at 23.0.1, so callers must choose this pair by version.
	 */
	public static final String ICPMGT_INGESSSERVICE_NAME_PRIOR_2301="icp-management-ingress";
	public static final String ICPMGT_INGESSSERVICE_NAME_STARTING_2301="common-web-ui";
	/**
	 * Only the start of the route name is fixed.
	 */
	public static final String CPCONSOLE_ROUTE_NAMESTART="cp-console";
	// has to be consistent to name of annotation used to mark the resources
	public static final String CPD_ROUTE_ANNOTATION_NAME = "operator-sdk/primary-resource";
	/**
	 * This value is paired with CPD_ROUTE_ANNOTATION_NAME; a route carries the marker only when it
	 * has this exact key and value.
	 */
	public static final String CPD_ROUTE_ANNOTATION_VALUE ="ibm-cp4ba/iaf-zen-cpdservice";
	public static final String CPD_ROUTE_NAMEPART = "cpd";
	public static final String UMSSSO_ROUTE_NAME = "-ums-sso-route";
	public static final String NAVIGATOR_ROUTE_NAMEPART = "-navigator-route";
	public static final String CMIS_ROUTE_NAMEPART = "-cmis-route";
	public static final String CPESTATEFUL_ROUTE_NAME = "-cpe-route";
	public static final String CPESTATEFUL_SERVICE_NAME = "-cpe-svc";
	public static final String CPESTATELESS_ROUTE_NAME = "-cpe-stateless-route";
	public static final String CPESTATELESS_SERVICE_NAME = "-cpe-stateless-svc";
	public static final String GRAPHQL_ROUTE_NAME = "-graphql-route";
	public static final String WORKFLOWAUTHORING_ROUTE_NAME = "-workflow-authoring-baw-server";
	public static final String BAIBPC_ROUTE_NAME = "-bai-business-performance-center-route";

	/**
	 * The pre- and post-23.0.1 route and service names hold the same strings, so choosing between
	 * them by version gives the same result.
	 */
	public static final String ES_ROUTE_NAME_PRIOR_2301="iaf-system-es";
	public static final String ES_ROUTE_NAME_STARTING_2301="iaf-system-es";
	public static final String ES_SERVICE_NAME_PRIOR_2301="iaf-system-elasticsearch-es";
	public static final String ES_SERVICE_NAME_STARTING_2301="iaf-system-elasticsearch-es";
	
	/**
	 * Starting with 24.0.0 OpenSearch uses its own route and service names in place of the
	 * iaf-system ones.
	 */
	public static final String OS_ROUTE_NAME_STARTING_2400="opensearch-route";
	public static final String OS_SERVICE_NAME_STARTING_2400="opensearch-ibm-elasticsearch-srv";



	public static final String OPS_SERVICE_NAME = "ads-ml-service-service";
	
	public static final String GITEA_SERVICE_NAME = "gitea-http";
	public static final String EMAILCLIENT_ROUTE_NAME = "roundcube";
	public static final String BASTUDIO_SERVICE_NAME="-bastudio-service";
	
}
