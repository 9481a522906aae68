package com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt;

import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.impl.AbstractOCPConnection;
import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.impl.Executor;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ExecuteCmdResult;
import com.ibm.dba.swat.cp4ba.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ExecuteCall extends Executor {

	/**
	 * Future over a local process that has already started. cancel always refuses. get reads stdout
	 * and stderr while it waits for exit; the untimed get waits without limit.
	 */
	private static class ExecuteCmdFuture implements Future<ExecuteCmdResult> {

		private Process proc;
		private String command;

		ExecuteCmdFuture(Process proc, String command) {
			this.proc = proc;
			this.command = command;
		}

		@Override
		public boolean cancel(boolean interupt) {
			return false;
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public ExecuteCmdResult get() throws InterruptedException {
			return get(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
		}

		@Override
		public ExecuteCmdResult get(long timeout, TimeUnit unit) throws InterruptedException {

			String err_msg = null;
			String output = null;

			// Read stdout and stderr concurrently so neither pipe can fill up and block the process
			StringBuilder outText = new StringBuilder();
			StringBuilder errText = new StringBuilder();
			Thread outReader = readAsync(proc.getInputStream(), outText);
			Thread errReader = readAsync(proc.getErrorStream(), errText);

			// The timeout limits this wait; destroy then ends the stream reads. If the process is
			// still alive, exitValue throws IllegalThreadStateException, which
			// executeCmdInContainer turns into a failure result.
			proc.waitFor(timeout, unit);
			proc.destroy();
			outReader.join();
			errReader.join();
			output = outText.toString();
			err_msg = errText.toString();
			// A non-zero exit reports only stderr and drops stdout. A zero exit reports only
			// stdout.
			if (proc.exitValue() != 0) {
				return ExecuteCmdResult.failure(command, err_msg);
			} else {
				return ExecuteCmdResult.success(command, output);
			}
		}

		@Override
		public boolean isDone() {
			// Reflects only whether the process has exited, not whether its output has been read.
			return !proc.isAlive();
		}

		private static Thread readAsync(InputStream in, StringBuilder text) {
			Thread t = new Thread(() -> {
				try (Reader reader = new BufferedReader(new InputStreamReader(in, Charset.forName(StandardCharsets.UTF_8.name())))) {
					int c = 0;
					while ((c = reader.read()) != -1) {
						text.append((char) c);
					}
				} catch (Exception e) {
					System.out.println(e);
					e.printStackTrace();
				}
			});
			t.setDaemon(true);
			t.start();
			return t;
		}
	}

	/**
	 * Executes a command in a container of a pod. Waits for max. 5s til completion
	 *  
	 * @param ocpConnection
	 * @param namespace
	 * @param pod
	 * @param container
	 * @param command
	 * @return ExecuteCmdResult
	 */	
	public static ExecuteCmdResult executeCmdInContainer(AbstractOCPConnection ocpConnection, String namespace, String pod, String container, String command) {

		ExecuteCmdResult output;

		try {
			//Called method is asynchron, wait for 5 seconds til the command completes
			ExecuteCmdFuture future = (ExecuteCmdFuture) executeCmdInContainerAsync(ocpConnection, namespace, pod, container, command);
			output = future.get(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			// Every exception, including IOException from starting the process, becomes a failure
			// result carrying the stack trace. This method never throws.
			return ExecuteCmdResult.failure(command, "Error executing command - Error: " + e + "\n" + Util.getStacktrace(e));
		}
		
		return output;
	}

	private static Future<ExecuteCmdResult> executeCmdInContainerAsync(AbstractOCPConnection ocpConnection, String namespace, String pod, String container, String command)
			throws IOException {

		Process proc = executeCmdInContainerInternal(ocpConnection, namespace, pod, container, command);

		return new ExecuteCmdFuture(proc, command);
	}

	private static Process executeCmdInContainerInternal(AbstractOCPConnection ocpConnection, String namespace, String pod, String container, String command)
			throws IOException {
		// Wrapping in sh -c lets the command string use pipes, quotes and redirects, so the
		// container must provide sh.
		return execute(ocpConnection, namespace, pod, container, new String[] { "sh", "-c", command }, true, false);
	}
}
