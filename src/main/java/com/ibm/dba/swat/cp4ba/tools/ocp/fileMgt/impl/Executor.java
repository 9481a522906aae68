package com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.impl;

import java.io.IOException;

/**
 * Base of the helpers that run commands in pods.
 */
public class Executor {

	protected static ExecuteProcess execute(AbstractOCPConnection ocpConnection, String namespace, String pod, String container, String[] command, boolean stdin, boolean tty) throws IOException {
		return ocpConnection.exec(namespace, pod, container, command, stdin, tty);
	}
}
