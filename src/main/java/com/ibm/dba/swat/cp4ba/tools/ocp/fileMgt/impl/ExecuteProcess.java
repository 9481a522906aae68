package com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A command running in a container, seen as a local process. The connection feeds stdout/stderr in and
 * reports the exit code; what is written to the output stream goes to the command's stdin.
 */
public class ExecuteProcess extends Process {

	private final PipedOutputStream stdoutSink = new PipedOutputStream();
	private final PipedOutputStream stderrSink = new PipedOutputStream();
	private final PipedInputStream stdout = new PipedInputStream(1 << 16);
	private final PipedInputStream stderr = new PipedInputStream(1 << 16);
	private final OutputStream stdin;
	private final Runnable onDestroy;
	private final CountDownLatch done = new CountDownLatch(1);
	private volatile int exitCode = -1;
	private volatile boolean hasInput, hasError;

	public ExecuteProcess(OutputStream stdin, Runnable onDestroy) throws IOException {
		stdout.connect(stdoutSink);
		stderr.connect(stderrSink);
		this.stdin = stdin != null ? stdin : new ByteArrayOutputStream();
		this.onDestroy = onDestroy;
	}

	/** Output of the command: channel 1 is stdout, 2 is stderr. */
	public void received(int channel, byte[] data, int offset, int length) throws IOException {
		if (channel == 1) {
			hasInput |= length > 0;
			stdoutSink.write(data, offset, length);
			stdoutSink.flush();
		} else if (channel == 2) {
			hasError |= length > 0;
			stderrSink.write(data, offset, length);
			stderrSink.flush();
		}
	}

	/** The command ended with this exit code (or the connection ended). */
	public void finished(int exitCode) {
		if (done.getCount() == 0) return;
		this.exitCode = exitCode;
		try {
			stdoutSink.close();
			stderrSink.close();
		} catch (IOException e) {
			// nothing more to deliver
		}
		done.countDown();
	}

	public boolean hasInput() {
		return hasInput;
	}

	public boolean hasError() {
		return hasError;
	}

	@Override
	public OutputStream getOutputStream() {
		return stdin;
	}

	@Override
	public InputStream getInputStream() {
		return stdout;
	}

	@Override
	public InputStream getErrorStream() {
		return stderr;
	}

	@Override
	public int waitFor() throws InterruptedException {
		done.await();
		return exitCode;
	}

	@Override
	public boolean waitFor(long timeout, TimeUnit unit) throws InterruptedException {
		return done.await(timeout, unit);
	}

	@Override
	public int exitValue() {
		if (done.getCount() != 0) throw new IllegalThreadStateException("process has not exited");
		return exitCode;
	}

	@Override
	public boolean isAlive() {
		return done.getCount() != 0;
	}

	@Override
	public void destroy() {
		if (onDestroy != null) onDestroy.run();
		finished(exitCode);
	}
}
