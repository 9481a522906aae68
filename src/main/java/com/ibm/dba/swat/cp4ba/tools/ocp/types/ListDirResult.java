/*
 * Holds the outcome of a directory listing: success splits the command output into entries,
 * failure keeps only the error, and fileExists checks a name against the entries.
 */
package com.ibm.dba.swat.cp4ba.tools.ocp.types;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Listing of a directory in a container ('ls'): the file names on success, the error otherwise.
 */
public class ListDirResult {
	public boolean success;
	public Path path;
	public List<String> entries = new ArrayList<String>();
	public String error;

	public ListDirResult(boolean success, Path path, String error) {
		this.success = success;
		this.path = path;
		this.error = error;
	}

	public static ListDirResult failure(Path path, String error) {
		return new ListDirResult(false, path, error);
	}

	public static ListDirResult success(Path path, String output) {
		ListDirResult result = new ListDirResult(true, path, null);
		// Splits on CRLF, LF or a lone CR, so "a\r\nb\n\n" gives entries [a, b]; blank lines are
		// dropped.
		for (String line : output.split("\\r?\\n|\\r"))
			if (!line.isEmpty()) result.entries.add(line);
		return result;
	}

	public boolean fileExists(String fileName) {
		// Exact, case-sensitive match against a whole output line.
		return entries.contains(fileName);
	}

	public boolean isFailure() {
		return !success;
	}

	@Override
	public String toString() {
		return "ListDirResult: '" + path + "' " + (success ? "files " + entries : "error '" + error + "'");
	}
}
