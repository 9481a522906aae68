package com.ibm.dba.swat.cp4ba.tools.ocp;

import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Constants;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Namespace;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Pipelines;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Route;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Routes;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Service;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.Services;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.StorageClass;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.StorageClasses;
import java.util.Arrays;
import java.util.List;

public class OCPManagerUtil extends Constants{

	public static void main(String[] args) {
		String ocpBaseUrl = "https://api.ocp-cluster.example:6443";
		String ocpBearerToken = "<OCP_BEARER_TOKEN>";
		String cp4baNS = "t7985-dev";
		String cp4baAdminUser = "cp4badmin";
		String cp4BAAdminPwd = "";

		//-------------------
        // <editor-fold defaultstate="collapsed" desc=" p i p e l i n e - log setup ...">
        ILog log = SimpleLoggingImpl.getDebugInstanceOnly("*=FINE");        
        // </editor-fold>
		
        boolean disableSSLCheck = true;
        boolean removeMail = false;
		boolean deployMail = true;
		
        String namespace = "default";
		Pipelines pipelines = getPipelines(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, CP4BAVERSION.CP4BA24_0_0, namespace);

		// let's try to fetch for the existing and working pipeline/-s
		String pipelineName = "cp4ba-deploy";
		
		boolean hasPipeline = pipelines.hasPipeline(pipelineName);

		String clusterName = "icp4adeploy";

	    String routeName = "postgres-route";
    	String app = "";

		Services services = OCPManagerUtil.getServices(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, CP4BAVERSION.CP4BA23_0_1, namespace);

        Service service = services.getService("postgres-cp4ba-rw");
        // fetch the existing routes
        Routes routes = OCPManagerUtil.getRoutes(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, CP4BAVERSION.CP4BA23_0_1, null, clusterName);

			createRoute(log, disableSSLCheck, routes, ocpBaseUrl, ocpBearerToken, CP4BAVERSION.CP4BA23_0_1, routeName, namespace, service);

		IValidationSettings settings = new IValidationSettings() {
			public List<Namespace.NAMESPACE> getRequiredNamespaces() {
				return null;
			}
			public List<Route.ROUTE> getRequiredRoutes() {
				return null;
			}
			public List<CAPABILITY> getCapabilities() {
				return CAPABILITY.parseList(log, null, "CPE;NAVIGATOR").capabilities;
			}
		
		}
		;



		if (removeMail) {
			String targetNamespace = "mail";
			boolean removeServer = false;
			boolean removeClient = true;
			boolean removeProject = false;
			removeMail(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, CP4BAVERSION.CP4BA22_0_1, targetNamespace, removeServer, removeClient, removeProject);
		}

		if (deployMail) {
			boolean createProject = false;
			boolean createServer = false;
			boolean createClient = true;
			String targetNamespace = "mail1";
			String baseDir = "D:\\\\02 Develop\\\\github\\\\cp4ba-client-onboarding-scenario\\\\22.0.1\\\\Solution Exports\\\\OpenShift\\\\";
			List<String> roleNames = Arrays.asList("privileged", "anyuid");
			List<String> serverFileNames = Arrays.asList("mailserver-tls-secret.yaml", "mailserver.yaml");
			List<String> clientFileNames = Arrays.asList();
			List<String> clientCopyFiles = Arrays.asList();

			StorageClasses scs = getStorageClasses(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, CP4BAVERSION.CP4BA22_0_1);

			StorageClass defaultStorageClass = scs.getDefaultStorageClass();
		
			System.out.println("defaultStorageClass - " + defaultStorageClass + "\n");

			initMail(log, disableSSLCheck, ocpBaseUrl, ocpBearerToken, CP4BAVERSION.CP4BA22_0_1, targetNamespace, roleNames, defaultStorageClass, baseDir, serverFileNames, clientFileNames, clientCopyFiles, createProject, createServer, createClient);
		}
	}
}
