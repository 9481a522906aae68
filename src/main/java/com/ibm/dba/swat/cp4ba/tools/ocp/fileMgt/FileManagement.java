/*
 * Moves files between the local machine and a container in a pod by running shell commands through
 * the inherited execute helper and passing data over the process streams. Reads run cat piped to
 * base64 in the container and decode the text locally; writes feed bytes into a remote mkdir and
 * cat; listing and deletion run ls and rm and wrap the process in a Future that collects stdout
 * and stderr. A copy into the container optionally lists and deletes the target, then starts the
 * write, then lists the parent directory to decide success, with every wait bounded to five
 * seconds. Paths get forward slashes and single quotes before they enter any command line.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt;

import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.impl.AbstractOCPConnection;
import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.impl.ExecuteProcess;
import com.ibm.dba.swat.cp4ba.tools.ocp.fileMgt.impl.Executor;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.CopyResult;
import com.ibm.dba.swat.cp4ba.tools.ocp.types.ListDirResult;
import com.ibm.dba.swat.cp4ba.util.StreamsUtil;
import com.ibm.dba.swat.cp4ba.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64InputStream;

public class FileManagement extends Executor {

	/**
	 * Future over a running write process. Cancel is never supported, and each get destroys the
	 * process once the wait ends, so a get call is final. The timed get returns -2 when the wait
	 * expires instead of an exit code, and copyFileToContainer treats that value as success.
	 */
	private static class CopyToContainerFuture implements Future<Integer> {

		private Process proc;

		CopyToContainerFuture(Process proc) {
			this.proc = proc;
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
		public Integer get() throws InterruptedException {
			proc.waitFor();
			proc.destroy();
			return proc.exitValue();

		}

		@Override
		public Integer get(long timeout, TimeUnit unit) throws InterruptedException {
			boolean notTimedOut = proc.waitFor(timeout, unit);
			proc.destroy();
			// exitValue is read only when waitFor reported an exit, because on a process that has
			// not ended it throws IllegalThreadStateException; for example, waitFor(5, SECONDS)
			// returning false gives -2.
			return !notTimedOut ? -2 : proc.exitValue();
		}

		/**
		 * Stops the write process without waiting; copyFileToContainer calls it once the target
		 * already shows up in a listing.
		 */
		public void destroy() {
			proc.destroy();
		}

		@Override
		public boolean isDone() {
			return !proc.isAlive();
		}
	}

	/**
	 * Wraps an ls or rm process with the path it acted on. get reads stdout to its end, then
	 * stderr to its end, then waits, and maps a nonzero exit code to a failure carrying the stderr
	 * text and zero to a success carrying the stdout text.
	 */
	private static class LSFuture implements Future<ListDirResult> {

		private Process proc;
		private Path path;

		LSFuture(Process proc, Path path) {
			this.proc = proc;
			this.path = path;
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
		public ListDirResult get() throws InterruptedException {
			String error = null;
			String output = null;
			// A read error is printed and swallowed, leaving output or error null; the exit code
			// still decides which result is built.
			try {
				try (InputStream errorStream = proc.getErrorStream(); InputStream inputStream = proc.getInputStream()) {

					StringBuilder textBuilder = new StringBuilder();
					try (Reader reader = new BufferedReader(
							new InputStreamReader(inputStream, Charset.forName(StandardCharsets.UTF_8.name())))) {
						int c = 0;
						while ((c = reader.read()) != -1) {
							textBuilder.append((char) c);
						}
					}
					output = textBuilder.toString();

					// Stderr is read only after stdout has closed, so the two outputs are gathered
					// one after the other and never interleaved.
					textBuilder = new StringBuilder();
					try (Reader reader = new BufferedReader(
							new InputStreamReader(errorStream, Charset.forName(StandardCharsets.UTF_8.name())))) {
						int c = 0;
						while ((c = reader.read()) != -1) {
							textBuilder.append((char) c);
						}
					}
					error = textBuilder.toString();
				}
			} catch (Exception ex) {
				System.out.println(ex);
				ex.printStackTrace();
			}
			proc.waitFor();
			proc.destroy();
			return proc.exitValue() != 0 ? ListDirResult.failure(this.path, error) : ListDirResult.success(this.path, output);
		}

		@Override
		public ListDirResult get(long timeout, TimeUnit unit) throws InterruptedException {

			String error = null;
			String output = null;
			// The timeout covers only the wait after both streams reach their end; the reads
			// themselves have no bound.
			try {
				try (InputStream errorStream = proc.getErrorStream(); InputStream inputStream = proc.getInputStream()) {

					StringBuilder textBuilder = new StringBuilder();
					try (Reader reader = new BufferedReader(
							new InputStreamReader(inputStream, Charset.forName(StandardCharsets.UTF_8.name())))) {
						int c = 0;
						while ((c = reader.read()) != -1) {
							textBuilder.append((char) c);
						}
					}

					output = textBuilder.toString();

					textBuilder = new StringBuilder();
					try (Reader reader = new BufferedReader(
							new InputStreamReader(errorStream, Charset.forName(StandardCharsets.UTF_8.name())))) {
						int c = 0;
						while ((c = reader.read()) != -1) {
							textBuilder.append((char) c);
						}
					}

					error = textBuilder.toString();
				}
			} catch (Exception ex) {
				System.out.println(ex);
				ex.printStackTrace();
			}
			// The waitFor result is ignored; if the process is still alive, exitValue below throws
			// IllegalThreadStateException, which listFilesInContainer and deleteFileInContainer
			// turn into a failed ListDirResult.
			proc.waitFor(timeout, unit);
			proc.destroy();
			return proc.exitValue() != 0 ? ListDirResult.failure(this.path, error) : ListDirResult.success(this.path, output);
		}

		@Override
		public boolean isDone() {
			return !proc.isAlive();
		}

	}

	/**
	 * Copies a file from a kubernetes pod to the local file system.
	 *
	 * @param srcFile  - File to be copied in the kubernetes pod
	 * @param destFile - Destination to copy the needed artifact to local file system.
	 * @return the result of the copy
	 */
	public static CopyResult copyFileFromContainer(AbstractOCPConnection ocpConnection, String namespace, String name,String container, Path srcFile, Path destFile) {
		CopyResult result = null;
		// Try-with-resources closes the intermediate result, and with it the decoded stream, on
		// every path out of this block.
		try (CopyResult copyResult = copyFileFromContainer(ocpConnection, namespace, name,container, srcFile)) {
			// The destination is opened, so created or truncated, before success is checked, so a
			// failed remote read still leaves an empty file at destFile.
			try (FileOutputStream fos = new FileOutputStream(destFile.toFile())) {
				// On failure the remote result itself is returned, with destFile filled in so the
				// caller sees both paths.
				if (!copyResult.success) {
					copyResult.destFile = destFile;
				} else {
					StreamsUtil.copy(copyResult.retrievedFile, fos);
					fos.flush();
					result = new CopyResult(true, "", copyResult);
					result.destFile = destFile;
					return result;
				}
			}
			return copyResult;
		} catch (IOException e) {
			// Errors from opening or writing the destination produce a new result that carries
			// both paths and the stack trace.
			result = new CopyResult(srcFile, destFile);
			result.errorStr = "Error copying remote file - Error: " + e + "\n" + Util.getStacktrace(e);
		}
		return result;

	}

	/**
	 * Opens a stream on a file in a kubernetes pod; the content is base64 encoded in transit and decoded on read.
	 */
	public static CopyResult copyFileFromContainer(AbstractOCPConnection ocpConnection, String namespace, String pod, String container, Path srcFile) {
		CopyResult copyResult = new CopyResult(srcFile, null);
		try {
			// Backslashes become slashes, so a Windows-style Path string still names a POSIX path
			// inside the container.
			final String file = srcFile.toString().replace("\\", "/");
			// Base64 keeps binary content intact over the text output of the exec; a name such as
			// a'b becomes cat 'a'\''b' | base64.
			final String cmd = new StringBuilder().append("cat ").append(shellQuote(file)).append(" | base64").toString();
			ExecuteProcess proc = execute(ocpConnection, namespace, pod, container, new String[] { "sh", "-c", cmd }, false, false);
			// Stdout is read to its end first, so a file larger than the pipe cannot block the
			// command while the error stream is read to its end.
			copyResult.retrievedFile = new Base64InputStream(new ByteArrayInputStream(proc.getInputStream().readAllBytes()));
			copyResult.remoteError = StreamsUtil.toString(proc.getErrorStream());
			copyResult.setFlags(proc.hasInput(), proc.hasError());
		} catch (Exception e) {
			// Any failure, including a failed exec, is stored on the result rather than thrown, so
			// callers always get a CopyResult back.
			copyResult.setError(e + "\n" + Util.getStacktrace(e));
		}
		return copyResult;
	}

	/**
	 * Copies a file to a kubernetes pod
	 * 
	 * @param srcPath: Path of the local source file to copy to the kubernetes pod
	 * @param destPath: destination file path on the kubernetes pod
	 * @param deleteExistingFile: destination file to flag for deletion prior to performing the copy. If the file exists, the deletion is done.
	 * @return the result of the copy
	 */
	public static CopyResult copyFileToContainer(AbstractOCPConnection ocpConnection, String namespace, String pod, String container, boolean deleteExistingFile, Path srcPath, Path destPath) {
		// Passes a null stream, so the private overload reads the local file at srcPath.
		return copyFileToContainer(ocpConnection, namespace, pod, container, deleteExistingFile, srcPath, null, destPath);
	}

	public static CopyResult copyFileToContainer(AbstractOCPConnection ocpConnection, String namespace, String pod, String container, boolean deleteExistingFile, InputStream srcFileContent, Path destPath) {
		// Passes a null path, so the content comes from the stream and the file name for the check
		// is taken from destPath.
		return copyFileToContainer(ocpConnection, namespace, pod, container, deleteExistingFile, null, srcFileContent, destPath);
	}

	/**
	 * Expects exactly one of srcPath and srcFileContent to be set; when both are set the stream
	 * wins.
	 */
	private static CopyResult copyFileToContainer(AbstractOCPConnection ocpConnection, String namespace, String pod, String container, boolean deleteExistingFile, Path srcPath, InputStream srcFileContent, Path destPath) {
		CopyResult copyResult = new CopyResult(srcPath, destPath);
		// Checks the parent directory before deleting; a failed listing only adds a message and
		// the copy still goes ahead.
		if (deleteExistingFile) {
			ListDirResult result = FileManagement.listFilesInContainer(ocpConnection, namespace, pod, container, destPath.getParent());
			if (result.success) {
				if (result.fileExists(destPath.getFileName().toString())) {
					ListDirResult rmResult = deleteFileInContainer(ocpConnection, namespace, pod, container, destPath);
					// A failed rm stops the copy and returns at once with errorStr set.
					if (!rmResult.success) {
						copyResult.errorStr = new StringBuilder().append("Failed to delete existing file '").append(destPath.toString()).append("' from pod '").append(pod).append("' and container '").append(container).append("': ").append(rmResult.error).toString();
						return copyResult;
					} else {
						copyResult.messages.add(new StringBuilder().append("Successfully deleted existing file '").append(destPath.toString()).append("' from pod '").append(pod).append("' and container '").append(container).append("'").toString());
					}
				} else {
					copyResult.messages.add(new StringBuilder().append("Skipping deletion of file '").append(destPath.toString()).append("' from pod '").append(pod).append("' and container '").append(container).append("' - File does not exist").toString());
				}
			} else {
				copyResult.messages.add(new StringBuilder().append("Failure to determine if file '").append(destPath.toString()).append("' exists on pod '").append(pod).append("', container '").append(container).append("'").toString());
			}
		}
		// The name searched for in the listing of destPath's parent; with a path source it is
		// srcPath's name, so a copy under a new name is confirmed only through the timed wait
		// below.
		String fileName = srcPath != null ? srcPath.getFileName().toString() : destPath.getFileName().toString();
		try {
			// By the time the future exists, the whole source has already been written to the
			// process stdin.
			CopyToContainerFuture future = (CopyToContainerFuture) (srcFileContent != null ? ocpcli_copyFileToContainerAsync(ocpConnection, namespace, pod, container, srcFileContent, destPath) : ocpcli_copyFileToContainerAsync(ocpConnection, namespace, pod, container, srcPath, destPath));
			ListDirResult result = listFilesInContainer(ocpConnection, namespace, pod, container, destPath.getParent());
			// If the file already appears in a listing taken right after the write, the process is
			// destroyed and the copy counts as done.
			if (result.fileExists(fileName)) {
				future.destroy();
				copyResult.messages.add(new StringBuilder().append("Successfully copied file '").append(srcPath != null ? srcPath.toString() : new StringBuilder().append("-").append(fileName).append(" (virtual)-").toString()).append("' to '").append(destPath.toString()).append("' in pod '").append(pod).append("' and container '").append(container).append("'").toString());
			} else {
				// Only the timeout value -2 is reported as success here; any exit code the process
				// returns within the five seconds leads to the failure text.
				int exit = future.get(5, TimeUnit.SECONDS);
				if (exit == -2) {
					copyResult.messages.add(new StringBuilder().append("Successfully copied file '").append(srcPath != null ? srcPath.toString() : new StringBuilder().append("-").append(fileName).append(" (virtual)-").toString()).append("' to '").append(destPath.toString()).append("' in pod '").append(pod).append("' and container '").append(container).append("'").toString());
				} else {
					copyResult.errorStr = new StringBuilder().append("Failure to copy file '").append(srcPath != null ? srcPath.toString() : new StringBuilder().append("-").append(fileName).append(" (virtual)-").toString()).append("' to '").append(destPath.toString()).append("' in pod '").append(pod).append("' and container '").append(container).append("'").toString();
				}
			}
		} catch (Exception e) {
			// Exceptions, including a cast failure or an invalid destination path, end up in
			// errorStr and are not thrown.
			copyResult.errorStr = e + "\n" + Util.getStacktrace(e);
		}
		return copyResult;
	}

	/**
	 * Returns false both when the listing fails and when the name is absent, so the two cases
	 * cannot be told apart.
	 */
	public static boolean fileExistsInRemoteContainer(AbstractOCPConnection ocpConnection, String namespace, String podName, String container, Path srcPath, String fileName) {
		ListDirResult result = listFilesInContainer(ocpConnection, namespace, podName, container, srcPath);
		if (result.success) {
			return result.fileExists(fileName);
		}
		return false;
	}

	public static ListDirResult listFilesInContainer(AbstractOCPConnection ocpConnection, String namespace, String pod,String container, Path path) {
		try {
			LSFuture future = (LSFuture) listFilesInContainerAsync(ocpConnection, namespace, pod, container, path);
			// Gives the ls process five seconds after its output ends; a timeout or other
			// exception becomes a failed result carrying the stack trace.
			return future.get(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			return new ListDirResult(false, path, new StringBuilder().append("Error getting file list - Error: ").append(e).append("\n").append(Util.getStacktrace(e)).toString());
		}
	}

	public static ListDirResult deleteFileInContainer(AbstractOCPConnection ocpConnection, String namespace, String pod, String container, Path path) {
		try {
			// Reuses LSFuture, so any rm output becomes the success text and the stderr text
			// becomes the failure message.
			LSFuture future = (LSFuture) deleteFileInContainerAsync(ocpConnection, namespace, pod, container, path);
			return future.get(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			return new ListDirResult(false, path, new StringBuilder().append("Error deleting file - Error: ").append(e).append("\n").append(Util.getStacktrace(e)).toString());
		}
	}

	private static Future<Integer> ocpcli_copyFileToContainerAsync(AbstractOCPConnection ocpConnection, String namespace, String pod, String container, InputStream virtualFile, Path destPath) throws IOException {

		Process proc = execCopyToContainer(ocpConnection, namespace, pod, container, destPath);

		// Copies the whole stream into the process stdin before returning, so the returned future
		// only waits for the exit.
		StreamsUtil.copy(virtualFile, proc.getOutputStream());

		return new CopyToContainerFuture(proc);
	}

	private static Future<Integer> ocpcli_copyFileToContainerAsync(AbstractOCPConnection ocpConnection, String namespace, String pod, String container, Path srcPath, Path destPath) throws IOException {

		Process proc = execCopyToContainer(ocpConnection, namespace, pod, container, destPath);

		// Goes through the URI so the Path resolves to a local File regardless of its provider
		// string form.
		File srcFile = new File(srcPath.toUri());
		try (FileInputStream input = new FileInputStream(srcFile)) {
			StreamsUtil.copy(input, proc.getOutputStream());
			return new CopyToContainerFuture(proc);

		}
	}

	private static Process execCopyToContainer(AbstractOCPConnection ocpConnection, String namespace, String pod, String container, Path destPath) throws IOException {

		String file = destPath.toString().replace("\\", "/");
		// Cuts at the last slash, so "/opt/x.txt" gives "/opt" and "/x.txt" gives "", which the
		// next line turns into "/"; a path without any slash makes substring(0, -1) throw
		// StringIndexOutOfBoundsException.
		String directoryTrimmedFromFilePath = file.substring(0, file.lastIndexOf('/'));
		String directory = directoryTrimmedFromFilePath.isEmpty() ? "/" : directoryTrimmedFromFilePath;

		// Command: mkdir -p '<directory>' && cat - > '<file>'
		String command = String.format("mkdir -p %s && cat - > %s", shellQuote(directory), shellQuote(file));
		return execute(ocpConnection, namespace, pod, container, new String[] { "sh", "-c", command }, true, false);
	}

	private static Future<ListDirResult> listFilesInContainerAsync(AbstractOCPConnection ocpConnection, String namespace, String pod, String container, Path destPath) throws IOException {

		Process proc = listFilesInContainerInternal(ocpConnection, namespace, pod, container, destPath);
		return new LSFuture(proc, destPath);
	}

	private static Process listFilesInContainerInternal(AbstractOCPConnection ocpConnection, String namespace, String pod, String container, Path directoryPath) throws IOException {

		String directory = directoryPath.toString().replace("\\", "/");

		// Command: ls '<directory>'
		String command = String.format("ls %s", shellQuote(directory));
		return execute(ocpConnection, namespace, pod, container, new String[] { "sh", "-c", command }, true, false);
	}

	private static Future<ListDirResult> deleteFileInContainerAsync(AbstractOCPConnection ocpConnection, String namespace, String pod, String container, Path filePath) throws IOException {

		Process proc = deleteFileInContainerInternal(ocpConnection, namespace, pod, container, filePath);
		return new LSFuture(proc, filePath);
	}

	private static Process deleteFileInContainerInternal(AbstractOCPConnection ocpConnection, String namespace, String pod, String container, Path filePath) throws IOException {

		String directory = filePath.toString().replace("\\", "/");

		// Command: rm '<file>'
		String command = String.format("rm %s", shellQuote(directory));
		return execute(ocpConnection, namespace, pod, container, new String[] { "sh", "-c", command }, true, false);
	}

	/**
	 * Quotes aPath with single quotes, preserving whitespace. Used to escape the file path provided to a shell command.
	 * 
	 * @param aPath
	 * @return quoted string
	 */
	private static String shellQuote(String aPath) {
		// Each embedded quote is closed, escaped and reopened, so "it's" becomes 'it'\''s'; inside
		// single quotes the shell expands nothing, so spaces and $ stay literal.
		return "'" + aPath.replace("'", "'\\''") + "'";
	}

}
