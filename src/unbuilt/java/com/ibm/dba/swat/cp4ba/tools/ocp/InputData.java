/*
 * Bundles the inputs of a cluster run into public mutable fields. These cover API connection
 * settings (base URL, bearer token, SSL-check and read-only flags), admin credentials, validation
 * settings, required-resource lists and fetched cluster objects such as namespaces, secrets,
 * routes, services and network policies. The constructor stores each argument in the field of the
 * same name with no checks, no defaults and no copying, so the holder shares lists and Properties
 * with the caller, and null arguments stay null.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp;

import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.CP4BACluster;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespaces;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.NetworkPolicies;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.NetworkPolicy;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Routes;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secret;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secrets;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Services;

import java.util.List;
import java.util.Properties;

public class InputData {
	public ILog log;
	public boolean disableSSLCheck;
	public boolean isSaaSEnv;
	public Properties addtlProps;
	public String ocpBaseUrl;
	public String ocpBearerToken;
	public boolean isOcpReadOnly;
	public USAGE usage;
	public Namespace cp4baNS;
	public String cp4baAdminUser;
	public String cp4baAdminPwd;
	public String giteaAdminUser;
	public String giteaAdminPwd;
	public String customNameRegEx;
	public IValidationSettings validation;
	/**
	 * These three lists of required NAMESPACE, ROUTE and NETWORKPOLICY entries are stored as
	 * passed, so later changes by the caller show through here.
	 */
	public List<Namespace.NAMESPACE> requiredNamespaces;
	public List<Route.ROUTE> requiredRoutes;
	public List<NetworkPolicy.NETWORKPOLICY> requiredNetworkPolices;
	public Namespaces namespaces;
	public CP4BACluster cp4baCluster;
	public Secrets secrets;
	public Secret authIdPSecret;
	public Routes routes;
	public Services services;
	public NetworkPolicies networkPolicies;
	public ConfigMap accessInfo;
	
	/**
	 * Parameters follow field order, and many share the type String or boolean, so swapped
	 * arguments still compile. For example, passing cp4baAdminPwd in cp4baAdminUser's slot is not
	 * caught.
	 */
	public InputData(ILog log, boolean disableSSLCheck, boolean isSaaSEnv, Properties addtlProps, String ocpBaseUrl, String ocpBearerToken,
			boolean isOcpReadOnly, USAGE usage, Namespace cp4baNS, String cp4baAdminUser, String cp4baAdminPwd, String giteaAdminUser,
			String giteaAdminPwd, String customNameRegEx, IValidationSettings validation, List<Namespace.NAMESPACE> requiredNamespaces, List<Route.ROUTE> requiredRoutes,
			List<NetworkPolicy.NETWORKPOLICY> requiredNetworkPolices, Namespaces namespaces, CP4BACluster cp4baCluster, Secrets secrets, Secret authIdPSecret, Routes routes,
			Services services, NetworkPolicies networkPolicies, ConfigMap accessInfo) {
		super();
		this.log = log;
		this.disableSSLCheck = disableSSLCheck;
		this.isSaaSEnv = isSaaSEnv;
		this.addtlProps = addtlProps;
		this.ocpBaseUrl = ocpBaseUrl;
		this.ocpBearerToken = ocpBearerToken;
		this.isOcpReadOnly = isOcpReadOnly;
		this.usage = usage;
		this.cp4baNS = cp4baNS;
		this.cp4baAdminUser = cp4baAdminUser;
		this.cp4baAdminPwd = cp4baAdminPwd;
		this.giteaAdminUser = giteaAdminUser;
		this.giteaAdminPwd = giteaAdminPwd;
		this.customNameRegEx = customNameRegEx;
		this.validation = validation;
		this.requiredNamespaces = requiredNamespaces;
		this.requiredRoutes = requiredRoutes;
		this.requiredNetworkPolices = requiredNetworkPolices;
		this.namespaces = namespaces;
		this.cp4baCluster = cp4baCluster;
		this.secrets = secrets;
		this.authIdPSecret = authIdPSecret;
		this.routes = routes;
		this.services = services;
		this.networkPolicies = networkPolicies;
		this.accessInfo = accessInfo;
	}

}
