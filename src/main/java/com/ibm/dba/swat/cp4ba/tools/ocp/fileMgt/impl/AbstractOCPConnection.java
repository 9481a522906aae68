package com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.impl;

import com.ibm.dba.swat.cp4ba.tools.logging.ILog;

import java.io.IOException;
import java.time.Duration;

/**
 * A connection to the OpenShift API that can run a command in a container of a pod.
 */
public abstract class AbstractOCPConnection {
	protected final ILog log;
	protected final Duration readTimeout, pingInterval;
	protected final String ocpBaseUrl, ocpBearerToken;

	protected AbstractOCPConnection(ILog log, Duration readTimeout, Duration pingInterval, String ocpBaseUrl, String ocpBearerToken) {
		this.log = log;
		this.readTimeout = readTimeout;
		this.pingInterval = pingInterval;
		this.ocpBaseUrl = ocpBaseUrl;
		this.ocpBearerToken = ocpBearerToken;
	}

	/**
	 * Starts the command in the container; the process's streams are the command's stdin, stdout and stderr.
	 */
	public abstract ExecuteProcess exec(String namespace, String pod, String container, String[] command, boolean stdin, boolean tty) throws IOException;
}
