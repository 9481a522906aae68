/*
 * Bundles the inputs of a run into one object of public fields. These include the cluster API base
 * URL and bearer token, the CP4BA namespace and admin credentials, validation settings, and the
 * required namespaces, routes and network policies. It also holds the cluster resources that were
 * already read. The constructor stores each argument as given, so it holds the same list and
 * collection objects the caller passed. It derives one more group of fields, the process mining
 * operator with its namespace and routes, from the passed operators, namespaces and routes; the
 * operators collection itself is not kept.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp;

import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.CP4BACluster;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespaces;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.NetworkPolicies;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.NetworkPolicy;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Operator;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Operators;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Pipelines;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Routes;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secret;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secrets;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Services;

import java.util.List;
import java.util.Properties;

public class InputData
{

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
    
    public List<Namespace.NAMESPACE> requiredNamespaces;
    public List<Route.ROUTE> requiredRoutes;
    public List<NetworkPolicy.NETWORKPOLICY> requiredNetworkPolices;

    /**
     * The constructor also uses this object to resolve processMiningNS.
     */
    public Namespaces namespaces;
    
    public Pipelines defaultPipelines;
    
    public CP4BACluster cp4baCluster;
        
    public Secrets secrets;    
    public Secret authIdPSecret;    
    /**
     * The constructor also uses this object to look up the two process mining routes.
     */
    public Routes routes;    
    public Services services;
    public NetworkPolicies networkPolicies;
    
    public ConfigMap accessInfo;

    /**
     * Stays null unless an operator whose name starts with the process mining prefix is found; the
     * three fields below are set only when this one is.
     */
    public Operator processMiningOperator;
    public Namespace processMiningNS;
    public Route processMiningCPConsoleRoute;
    public Route processMiningCPDRoute;

    
    /**
     * operators is dereferenced without a check, so it must not be null. namespaces and routes
     * must be non-null whenever a process mining operator is found. Every other argument is only
     * assigned here.
     */
    public InputData( ILog log
                    , boolean disableSSLCheck, boolean isSaaSEnv, Properties addtlProps
                    , String ocpBaseUrl, String ocpBearerToken, boolean isOcpReadOnly, USAGE usage
                    , Namespace cp4baNS, String cp4baAdminUser, String cp4baAdminPwd, String giteaAdminUser, String giteaAdminPwd
                    , String customNameRegEx
                    , IValidationSettings validation
                    , List<Namespace.NAMESPACE> requiredNamespaces, List<Route.ROUTE> requiredRoutes, List<NetworkPolicy.NETWORKPOLICY> requiredNetworkPolices
                    , Operators operators, Namespaces namespaces, Pipelines defaultPipelines
                    , CP4BACluster cp4baCluster
                    , Secrets secrets, Secret authIdPSecret
                    , Routes routes, Services services, NetworkPolicies networkPolicies
                    , ConfigMap accessInfo
                    )
    {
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
        
        this.defaultPipelines = defaultPipelines;
        
        this.cp4baCluster = cp4baCluster;
        
        this.secrets = secrets;
        this.authIdPSecret = authIdPSecret;
        
        this.routes = routes;
        this.services = services;
        this.networkPolicies = networkPolicies;
        
        this.accessInfo = accessInfo;

        // process mining
       this.processMiningOperator = operators.getOperatorStartWith("ibm-automation-processmining", true);
       // When no operator matches, processMiningNS and both routes keep their default null, so
       // callers should test processMiningOperator before using them.
       if( this.processMiningOperator != null ) {
           // All three lookups use the operator's own namespace field, so the namespace and routes
           // found are the ones that sit beside that operator.
           this.processMiningNS = namespaces.getNamespaceByName(this.processMiningOperator.namespace);
           this.processMiningCPConsoleRoute = routes.getCPConsoleRoute(this.processMiningOperator.namespace);
           this.processMiningCPDRoute = routes.getCPDRoute(this.processMiningOperator.namespace);
       }
    }
    
}
