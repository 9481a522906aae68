package com.ibm.dba.swat.cp4ba.tools.git;

import com.ibm.dba.swat.cp4ba.tools.logging.ILog;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sets up the execution environment from a directory of a Git repository, read through the
 * server's contents API (a JSON array of entries with name, type and download_url).
 */
public class GitBasedBootstrapping {

	public static class GitFile {
		public final String name;
		public final String download_url;

		public GitFile(String name, String download_url) {
			this.name = name;
			this.download_url = download_url;
		}
	}

	public static class GitFiles {
		public final List<GitFile> files = new ArrayList<GitFile>();
	}

	/**
	 * The last directory of the URL's path, e.g. "scripts" for ".../contents/deploy/scripts?ref=main".
	 */
	public static String getLastDirInPath(String url) {
		String path = URI.create(url).getPath();
		while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The files of the directory; with recursive also those of its subdirectories.
	 */
	public static GitFiles getFilesListFromGit(ILog log, boolean disableSSLCheck, String url, boolean recursive) {
		GitFiles result = new GitFiles();
		addFiles(log, disableSSLCheck, url, recursive, result);
		return result;
	}

	private static void addFiles(ILog log, boolean disableSSLCheck, String url, boolean recursive, GitFiles result) {
		DownloadResult listing = GitManagerUtil.downloadFile(log, disableSSLCheck, false, url, null, null, null);
		if (!listing.success) {
			throw new RuntimeException("Unable to list files at '" + url + "' - " + listing.error);
		}
		try {
			JSONArray entries = new JSONArray(listing.content.toString(listing.encoding));
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				if ("file".equals(entry.optString("type"))) {
					result.files.add(new GitFile(entry.getString("name"), entry.getString("download_url")));
				} else if (recursive && "dir".equals(entry.optString("type"))) {
					addFiles(log, disableSSLCheck, entry.getString("url"), recursive, result);
				}
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The files not present (by name) among the existing ones.
	 */
	public static GitFiles getMissingFiles(GitFiles files, File[] existingFiles) {
		Set<String> existing = new HashSet<String>();
		if (existingFiles != null) {
			for (File f : existingFiles) existing.add(f.getName());
		}
		GitFiles result = new GitFiles();
		for (GitFile file : files.files) {
			if (!existing.contains(file.name)) result.files.add(file);
		}
		return result;
	}
}
