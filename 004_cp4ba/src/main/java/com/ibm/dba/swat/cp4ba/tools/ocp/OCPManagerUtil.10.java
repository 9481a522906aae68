package com.ibm.dba.swat.cp4ba.tools.ocp;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ocp.exception.CP4BAAccessInfoConfigMapNotFoundException;
import com.ibm.dba.swat.cp4ba.tools.ocp.exception.CP4BAClusterNotFoundException;
import com.ibm.dba.swat.cp4ba.tools.ocp.exception.CP4BADeploymentTypeCapabilityException;
import com.ibm.dba.swat.cp4ba.tools.ocp.exception.NamespaceNotFoundException;
import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.ExecuteCall;
import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.FileManagement;
import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.impl.AbstractOCPConnection;
import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.okhttp.OKHttpRequestAdapter;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.CP4BACluster;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.CP4BAClusters;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMap;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ConfigMaps;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Constants;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.CopyResult;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Deployments;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.EnvironmentInformation;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ExecuteCmdResult;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ListDirResult;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespaces;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.NetworkPolicies;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.NetworkPolicy;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Operators;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Pipelines;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Routes;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secret;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Secrets;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Services;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.env.EnvAdapterHelper;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.env.IEnvAdapter;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Static helpers that read cluster state through the OpenShift API and assemble it into an
 * EnvironmentInformation, plus one-shot helpers for file copy, directory listing and command
 * execution inside a container.
 */
public class OCPManagerUtil extends Constants {

	public static final String CLASSNAME = OCPManagerUtil.class.getName();
	/**
	 * Read once per getEnvironmentInformation call and copied into InputData, so changing it later
	 * does not affect EnvironmentInformation objects already built.
	 */
	public static boolean isOCPReadOnly = false;
	/**
	 * Namespaces retrieved for the stats collector; used instead of the capability-derived list.
	 * Arrays.asList gives a fixed-size list, so add or remove throws
	 * UnsupportedOperationException.
	 */
	private static List<Namespace.NAMESPACE> STATS_NS = Arrays.asList( 
			                                                     Namespace.NAMESPACE.CS,
                                                                 Namespace.NAMESPACE.CP4BA,
                                                                 Namespace.NAMESPACE.GITEA
                                                               );
	/**
	 * Empty on purpose for the list passed along: a deployment requires no network policies. Also
	 * fixed-size, like the other lists here.
	 */
	private static List<NetworkPolicy.NETWORKPOLICY> DEPLOYMENT_NP = Arrays.asList(
                                                               );
	/**
	 * The only network policy the stats collector requires.
	 */
	private static List<NetworkPolicy.NETWORKPOLICY> STATS_NP = Arrays.asList(NetworkPolicy.NETWORKPOLICY.ADSMONGOBAW
			                                                   );

	/*
	 * get merged deployment environment; fails if any 
	 * requirement has not been met (cp capability not enabled)
	 */
	public static EnvironmentInformation getEnvironmentInformationForDeployment( 
			                                           ILog log, 
			                                           boolean disableSSLCheck,
			                                           boolean isSaaSEnv,
			                                           Properties addtlProps,
                                                       String ocpBaseUrl,
                                                       String ocpBearerToken,
                                                       String cp4baNS,
                                                       String cp4baAdminUser,
                                                       String cp4baAdminPwd,
                                                       String giteaAdminUser,
                                                       String giteaAdminPwd,
                                                       String customNameRegEx,
                                                       IValidationSettings validation
                                                       ) 
	{
		// The flag is evaluated once at entry, so the exit line is logged only if the entry line
		// was. The exit line sits in finally, so elapsed time is logged even when an exception is
		// thrown.
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if ( isFineLoggable ) log.log(LogLevel.FINE,CLASSNAME,"getEnvironmentInformationForDeployment","> Entering");
		try {
			return getEnvironmentInformation(
                                            	log,
                                            	disableSSLCheck,
                                            	isSaaSEnv,
                                            	addtlProps,
                                            	ocpBaseUrl,
                                            	ocpBearerToken,
                                                USAGE.DEPLOYMENT,
                                            	cp4baNS,
                                            	cp4baAdminUser,
                                            	cp4baAdminPwd,
                                            	giteaAdminUser,
                                            	giteaAdminPwd,
                                            	customNameRegEx,
                                            	validation);
		} finally {
			if ( isFineLoggable ) log.log(LogLevel.FINE,CLASSNAME,"getEnvironmentInformationForDeployment",System.currentTimeMillis()-start,"< Exiting");
		}
	}
	/**
	 * Passes null for admin credentials, name regex and validation settings. Validation settings
	 * are read only on the non-stats-collector path, so the nulls are never dereferenced in
	 * getEnvironmentInformation.
	 */
	public static EnvironmentInformation getEnvironmentInformationForStatsCollector( 
            ILog log, 
            boolean disableSSLCheck,
            boolean isSaaSEnv,
            Properties addtlProps,
            String ocpBaseUrl,
            String ocpBearerToken,
            String cp4baNS
            )
	{	
			boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
			long start = System.currentTimeMillis();
			if ( isFineLoggable ) log.log(LogLevel.FINE,CLASSNAME,"getEnvironmentInformationForStatsCollector","> Entering");
			try {
			return getEnvironmentInformation(
                                                log,
                                                disableSSLCheck,
                                                isSaaSEnv,
                                                addtlProps,
                                                ocpBaseUrl,
                                                ocpBearerToken,
                                                USAGE.INSTALLSTATSCOLLECTOR,
                                                cp4baNS,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null);
			} finally {
			if ( isFineLoggable ) log.log(LogLevel.FINE,CLASSNAME,"getEnvironmentInformationForStatsCollector",System.currentTimeMillis()-start,"< Exiting");
			}
	}
	/**
	 * Shared builder for both usages. Throws as soon as a required namespace, the CP4BA cluster,
	 * its access-info ConfigMap or (outside the stats collector) a required cluster capability is
	 * missing. Nothing is returned partially built.
	 */
	private static EnvironmentInformation getEnvironmentInformation( 
			                                           ILog log, 
			                                           boolean disableSSLCheck,
			                                           boolean isSaaSEnv,
			                                           Properties addtlProps,
                                                       String ocpBaseUrl,
                                                       String ocpBearerToken,
                                                       USAGE usage,
			                                           String cp4baNS,
	                                                   String cp4baAdminUser,
	                                                   String cp4baAdminPwd,
	                                                   String giteaAdminUser,
	                                                   String giteaAdminPwd,
	                                                   String customNameRegEx,
			                                           IValidationSettings validation
                                                       ) 
	{
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if ( isFineLoggable ) log.log(LogLevel.FINE,CLASSNAME,"getEnvironmentInformation","> Entering");
		try {
			// Order matters: namespaces are resolved with the operator list, and every later
			// lookup depends on the CP4BA namespace found here.
			Operators operators        = getOperators( log,disableSSLCheck,ocpBaseUrl,ocpBearerToken );

			Namespaces namespaces      = getNamespaces( log,disableSSLCheck,ocpBaseUrl,ocpBearerToken,operators );
			// check Namespace exist
			Namespace cp4baNamespace      = namespaces.getCP4BANamespace(cp4baNS);
			if   ( cp4baNamespace==null ) throw new NamespaceNotFoundException(
					                                 "Namespace for CP4BA could not be found in cluster. Cluster is either not fully built yet or corrupted!");
			Namespace csGlobalNamespace      = namespaces.getCommonServiceGlobalNamespace();
			if   ( csGlobalNamespace==null ) throw new NamespaceNotFoundException(
                                                     "Global namespace for Common Services could not be found in cluster. Cluster is either not fully built yet or corrupted!");
			// The scoped Common Services namespace is located by the CP4BA namespace name, so this
			// must follow the CP4BA namespace check.
			Namespace csScopedNamespace      = namespaces.getCommonServiceScopedNamespace(cp4baNamespace.name);
			if   ( csScopedNamespace==null ) throw new NamespaceNotFoundException(
                                                     "Scoped Namespace for Common Services could not be found in cluster. Cluster is either not fully built yet or corrupted!");
				
			Secrets secrets            = getSecrets( log,disableSSLCheck,ocpBaseUrl,ocpBearerToken,null,cp4baNamespace.name );
			ConfigMaps globalConfigMaps      = getConfigMaps( log,disableSSLCheck,ocpBaseUrl,ocpBearerToken,null,null );
			// Set before the ConfigMaps are handed to getCP4BAClusters and the access-info lookup
			// below.
			globalConfigMaps.defaultNamespace = cp4baNamespace.name;

			// get CP4BA cluster configuration
			CP4BAClusters  cp4baClusters  = getCP4BAClusters( log,
					                                          disableSSLCheck,
					                                          ocpBaseUrl,
					                                          ocpBearerToken,
					                                          cp4baNamespace.name,
					                                          operators,
					                                          secrets,
					                                          globalConfigMaps,
					                                          csGlobalNamespace
					                                        );
			if   ( cp4baClusters==null ) throw new CP4BAClusterNotFoundException(
					                     "CP4BA-deployment could not be found in cluster. Cluster is either not fully built yet or corrupted!");

			CP4BACluster cp4baCluster = cp4baClusters.getCP4BACluster(cp4baNamespace.name);
			
			CP4BAVERSION cp4baVersion = cp4baCluster.getCP4BAClusterVersion(); 
			// The version is pushed into secrets and ConfigMaps before the access-info lookup that
			// follows.
			secrets.setCP4BACVersion(cp4baVersion);
			globalConfigMaps.setCP4BACVersion(cp4baVersion);
			// Name is derived from the cluster name. For a cluster named "mydeploy" the ConfigMap
			// looked up is "mydeploy-cp4ba-access-info". A failed lookup result is treated the
			// same as an absent one.
			ConfigMap accessInfo     = globalConfigMaps.getConfigMap(cp4baCluster.name+"-cp4ba-access-info");
			if   ( ( accessInfo==null ) || accessInfo.isFailure() ) 
				throw new CP4BAAccessInfoConfigMapNotFoundException(
						               "ConfigMap '"+cp4baCluster.name+"-cp4ba-access-info"+
                                       "' could not be found in cluster '"+cp4baCluster.name+"' "+
                                       "in namespace '"+cp4baNamespace.name+"'. Cluster is either not fully build yet or corrupted!");
			
			List<Namespace.NAMESPACE> retrieve_ns;
			List<Route.ROUTE> retrieve_routes;
			// The stats collector skips capability validation. Its namespaces and routes come from
			// fixed lists instead.
			if ( usage!=USAGE.INSTALLSTATSCOLLECTOR ) {
				List<CAPABILITY> requiredCapabilities   = validation.getCapabilities();
				// The resolved list, which depends on SaaS mode and cluster version, replaces the
				// requested one. Both the check below and the required-config lookup use the
				// resolved list.
				requiredCapabilities = CAPABILITY.resolveCapabilities(log, isSaaSEnv, cp4baVersion, requiredCapabilities);
				Capabilities availableCapabilities = cp4baCluster.getAvailableCP4BAClusterCapabilities();
				// check requirements
				List<String> validationMsgs = new ArrayList<String>();
				for ( CAPABILITY capability: requiredCapabilities  ) {
					// Only capabilities flagged as cluster capabilities are checked against the
					// cluster; others always pass here. All missing ones are collected first, so
					// one exception lists every missing capability.
					if ( capability.cpCapability && (! availableCapabilities.hasCapability(capability)) ) {
						validationMsgs.add("Capability '"+capability.label+"' not enabled - Modify CR file to add it");
					}
				}
				if ( !validationMsgs.isEmpty()) {
					// The message starts with a newline and indents each entry, so it reads as a
					// block when printed after an exception prefix.
					StringBuilder sb = new StringBuilder();
					sb.append("\n");
					sb.append("    Validating requires capabilities failed:\n");
					for( String msg: validationMsgs ) {
						sb.append("       "+msg+"\n");
					}
					throw new CP4BADeploymentTypeCapabilityException(sb.toString());
				}
					
				OCPRequiredConfigDef reqOCPItems = 
						CAPABILITY.getOCRPRequiredConfigForCapabilities( log,
							                                            isSaaSEnv,
					                                                    cp4baVersion, 
					                                                    requiredCapabilities);
					retrieve_ns     = reqOCPItems.namespaces;
						
					retrieve_routes = reqOCPItems.routes;
			} else {
				retrieve_ns     = STATS_NS; 
				retrieve_routes = STATS_ROUTES;
			}	
			// Needs the cluster version, so it cannot move above the version lookup.
			Deployments deployments = getDeployments(log,disableSSLCheck,ocpBaseUrl,ocpBearerToken,cp4baVersion,null);
			namespaces.setDeployments( deployments );
			// The IdP credentials secret is read from the scoped Common Services namespace, not
			// from the CP4BA namespace.
			Secret authIdPSecret   = getSecret(log,
					                           disableSSLCheck,
					                           ocpBaseUrl,
					                           ocpBearerToken,
					                           cp4baVersion,
					                           csScopedNamespace.name,
					                           "platform-auth-idp-credentials");

			Services services = getServices( log,
					                         disableSSLCheck,
					                         ocpBaseUrl,
					                         ocpBearerToken,
					                         cp4baVersion,
					                         cp4baNamespace.name
					                       );
			// Routes are filtered by cluster name. The default namespace and services are attached
			// right after, before the routes reach InputData.
			Routes routes = getRoutes( log,
					                          disableSSLCheck,
					                          ocpBaseUrl,
					                          ocpBearerToken,
					                          cp4baVersion,
					                          null,
					                          cp4baCluster.name
					                        );
			routes.setDefaultNamespace(cp4baNamespace.name);
			routes.setService( services );
			List<NetworkPolicy.NETWORKPOLICY> requiredNetworkPolicies = (( usage==USAGE.INSTALLSTATSCOLLECTOR ) ?
																		  STATS_NP : 
					                                                          DEPLOYMENT_NP);
			
			// Fetched only for the stats collector. For deployment, InputData receives null here,
			// matching the empty required-policy list.
			NetworkPolicies networkPolicies = 
					(( usage==USAGE.INSTALLSTATSCOLLECTOR ) ?
							getNetworkPolicies(
												log,
												disableSSLCheck,
												ocpBaseUrl,
												ocpBearerToken,
												cp4baVersion,
												cp4baNamespace.name
							                  ) : 
							                  null
                   );
			
			// Pipelines are always read from the namespace named "default", whichever namespace
			// CP4BA uses.
			Pipelines pipelines = getPipelines( 
                                                log,
                                                disableSSLCheck,
                                                ocpBaseUrl,
                                                ocpBearerToken,
                                                cp4baVersion,
                                                "default"
                                              );
			
			// The arguments are positional and many share the type String or boolean, so swapping
			// two of them still compiles. Keep the order in step with the InputData constructor.
			InputData inputData = 
					                 new InputData(
                                                   log,                  // ILog                          log
                                                   disableSSLCheck,      // boolean                       disableSSLCheck
                                                   isSaaSEnv,
                                                   addtlProps,
                                                   ocpBaseUrl,           // String                        ocpBaseUrl
                                                   ocpBearerToken,       // String                        ocpBearerToken
                                                   isOCPReadOnly,
                                                   usage,
                                                   cp4baNamespace,
                                                   cp4baAdminUser,
                                                   cp4baAdminPwd,
                                                   giteaAdminUser,
                                                   giteaAdminPwd,
                                                   customNameRegEx,
                                                   validation,
                                                   retrieve_ns,
												   retrieve_routes,
												   requiredNetworkPolicies,
												   operators,
												   namespaces,
												   pipelines,
												   cp4baCluster,
												   secrets,
												   authIdPSecret,
												   routes,
												   services,
                                                   networkPolicies,
												   accessInfo);
			
			// The global ConfigMaps go to the adapter separately; they are not part of InputData.
			IEnvAdapter envAdapter = EnvAdapterHelper.getEnvAbstraction(inputData,globalConfigMaps);
		
			return new EnvironmentInformation(inputData,envAdapter);
		} finally {
            if ( isFineLoggable ) log.log(LogLevel.FINE,CLASSNAME,"getEnvironmentInformation",System.currentTimeMillis()-start,"< Exiting");
        }
	}
	/**
	 * Each call builds its own connection from the given timeouts and token. Nothing is shared or
	 * reused between calls. Paths.get throws NullPointerException on a null path and
	 * InvalidPathException on a malformed one.
	 */
	static public ListDirResult listRemoteDirectory( 
			                            ILog log, 
			                            boolean disableSSLCheck, 
			                            String ocpBaseUrl,
			                            String ocpBearerToken,
			                            Duration readTimeout,
			                            Duration pingInterval,
			                            String namespace,
			                            String podName,
			                            String container,
			                            String srcPath
            						 ) 
	{
		AbstractOCPConnection ocpConnection = new OKHttpRequestAdapter(
		                                                            log,
		                                                            readTimeout,
		                                                            pingInterval,
		                                                            ocpBaseUrl, 
                                                                    ocpBearerToken
		                                                          );
		ListDirResult result = FileManagement.listFilesInContainer(
			                        ocpConnection, 
			                        namespace, 
			                        podName, 
			                        container,
			                        Paths.get(srcPath));
		
		return result;
	}
	/**
	 * Copies a local file into a container using a fresh connection per call. The
	 * deleteExistingFile flag is passed through unchanged. Both paths go through Paths.get, with
	 * the same null and malformed-path behaviour.
	 */
	static public CopyResult copyFileToContainer( 
            ILog log, 
            boolean disableSSLCheck, 
            String ocpBaseUrl,
            String ocpBearerToken,
            Duration readTimeout,
            Duration pingInterval,
            String namespace,
            String podName,
            String container,
            boolean deleteExistingFile,
            String srcPath,
            String destPath
    ) 
	{
		AbstractOCPConnection ocpConnection = new OKHttpRequestAdapter(
		                                                            log,
		                                                            readTimeout,
		                                                            pingInterval,
		                                                            ocpBaseUrl, 
                                                                    ocpBearerToken
		                                                          );
		CopyResult result = FileManagement.copyFileToContainer(
                ocpConnection, 
                namespace, 
                podName,
			    container,
			    deleteExistingFile,
                Paths.get(srcPath),
			    Paths.get(destPath)
			    );
		
		return result;
		
	}
	/**
	 * Copies a file out of a container using a fresh connection per call. Both paths go through
	 * Paths.get, with the same null and malformed-path behaviour.
	 */
	static public CopyResult copyFileFromContainer( 
            ILog log, 
            boolean disableSSLCheck, 
            String ocpBaseUrl,
            String ocpBearerToken,
            Duration readTimeout,
            Duration pingInterval,
            String namespace,
            String podName,
            String container,
            String srcPath,
            String destPath
    ) 
	{
		AbstractOCPConnection ocpConnection = new OKHttpRequestAdapter(
		                                                            log,
		                                                            readTimeout,
		                                                            pingInterval,
		                                                            ocpBaseUrl, 
                                                                    ocpBearerToken
		                                                          );
		CopyResult result = FileManagement.copyFileFromContainer(
                ocpConnection, 
                namespace, 
                podName,
			    container,
			    Paths.get(srcPath),
			    Paths.get(destPath)
			    );
		
		return result;
		
	}
	/**
	 * Runs one command string in the given container over a connection built for this call only.
	 */
	static public ExecuteCmdResult executeRemoteCommand( 
			                            ILog log, 
			                            boolean disableSSLCheck, 
			                            String ocpBaseUrl,
			                            String ocpBearerToken,
			                            Duration readTimeout,
			                            Duration pingInterval,
			                            String namespace,
			                            String podName,
			                            String container,
			                            String command
			                           ) 
	{
		AbstractOCPConnection ocpConnection = new OKHttpRequestAdapter(
		                                                            log,
		                                                            readTimeout,
		                                                            pingInterval,
		                                                            ocpBaseUrl, 
                                                                    ocpBearerToken
		                                                          );
		ExecuteCmdResult result = ExecuteCall.executeCmdInContainer(
			                        ocpConnection, 
			                        namespace, 
			                        podName, 
			                        container,
			                        command);
		
		return result;
	}


}
