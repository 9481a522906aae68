package com.ibm.dba.swat.cp4ba.tools.ocp;

import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.ExecuteCall;
import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.FileManagement;
import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.impl.AbstractOCPConnection;
import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.okhttp.OKHttpRequestAdapter;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.CopyResult;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ExecuteCmdResult;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ListDirResult;

import java.nio.file.Paths;
import java.time.Duration;

public class CopyExample {

	/**
	 * Check if file exists in Pod
	 * @param ocpConnection OCP connection
	 * @param namespace namespace
	 * @param podName pod name
	 * @param container container
	 * @param srcPath path in container
	 * @param fileName file name
	 * @return true if exists, else false
	 */
	private static boolean hasFile(AbstractOCPConnection ocpConnection, String namespace, String podName, String container, String srcPath, String fileName) {
		ListDirResult result = FileManagement.listFilesInContainer(ocpConnection, namespace, podName, container, Paths.get(srcPath));

		System.out.print("\nhasFile '");
		// A failed listing prints the error and returns false, so callers cannot tell a missing
		// file from a listing that failed.
		if (result.success) {
			System.out.println(fileName + "' = '" + result.fileExists(fileName) + "'");
			System.out.println("   Files in path '" + srcPath + "': " + result.entries);
			return result.fileExists(fileName);
		} else {
			System.out.println(result.error);
		}
		return false;
	}

	/**
	 * Copies a File to a Pod. The file name will be the same as the source file.
	 * @param ocpConnection OCP connection
	 * @param namespace namespace
	 * @param podName pod name
	 * @param container container
	 * @param deleteExistingFile enables deleting of existing file
	 * @param srcPath file or directory on local machine
	 * @param destPath path in container (example: /tmp)
	 * @return true on success, else false
	 */
	private static boolean copyFileToPod(AbstractOCPConnection ocpConnection, String namespace, String podName, String container, boolean deleteExistingFile, String srcPath, String destPath) {
		CopyResult result = FileManagement.copyFileToContainer(ocpConnection, namespace, podName, container, deleteExistingFile, Paths.get(srcPath), Paths.get(destPath));

		// The whole result is printed through its toString, but only the success flag reaches the
		// caller.
		System.out.println(result);
		
		return result.success;
	}

	/**
	 * Copies a File from a Pod.
	 * @param ocpConnection OCP connection
	 * @param namespace namespace
	 * @param podName pod name
	 * @param container container
	 * @param srcPath path in container (example: /tmp)
	 * @param destPath file or directory on local machine
	 * @return true on success, else false
	 */
	private static boolean copyFileFromPod(AbstractOCPConnection ocpConnection, String namespace, String podName, String container, String srcPath, String destPath) {
		CopyResult result = FileManagement.copyFileFromContainer(ocpConnection, namespace, podName, container, Paths.get(srcPath), Paths.get(destPath));

		System.out.println(result);
		
		return result.success;
	}

	 /**
	  * Executes a command in a Pod.
	  */
	private static void executeCmd() {

		// These settings shape the connection only. The command itself is bounded by the 5 second
		// wait in executeCmdInContainer.
		Duration readTimeout = Duration.ZERO;
		Duration pingInterval = Duration.ofMinutes(1);;

		final String ocpBaseUrl = "https://api.cluster.example:6443";
		final String ocpBearerToken = "<OCP_BEARER_TOKEN>";
		
		final String namespace = "cp4ba-starter";
		final String podName = "icp4adeploy-navigator-deploy-9c9d7f9fc-5lflb";
		final String container = "icp4adeploy-navigator-deploy";
		// The command runs through sh -c in the container. The double quotes stop the shell from
		// treating each & in the query string as a background operator.
		final String command = "curl \"http://localhost:9080/ICNCleanupHelper/Main?action=CleanFavorites&subAction=list&datasource=ECMClientDS&userBasename=user&users=cp4badmin&users=cp4admin&debug=true\"";
		
		ILog log = SimpleLoggingImpl.getDebugInstanceOnly("*=FINE");
		
		AbstractOCPConnection ocpConnection = new OKHttpRequestAdapter(log, true, readTimeout, pingInterval, ocpBaseUrl, ocpBearerToken);
				
		// This call never throws. Start errors and a command still running after the wait both
		// come back as a failure result, which is printed below.
		ExecuteCmdResult result = ExecuteCall.executeCmdInContainer(ocpConnection, namespace, podName, container, command);

		System.out.println("Command Result:\n" + result);
	}

	public static void main(String[] args) {
		executeCmd();
	}

}
