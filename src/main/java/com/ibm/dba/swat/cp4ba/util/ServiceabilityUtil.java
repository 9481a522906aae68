package com.ibm.dba.swat.cp4ba.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects what is needed to look into a failed run (output files, the bootstrapped directory and
 * generated text) into a zip archive in the output directory.
 */
public class ServiceabilityUtil {

	/**
	 * A file that exists only as text, written into the archive's root.
	 */
	public static class VirtualFile {
		public final String name;
		public final String content;

		public VirtualFile(String name, String content) {
			this.name = name;
			this.content = content;
		}
	}

	/**
	 * Writes the archive; files that do not exist are left out, directories are added with their
	 * content.
	 */
	public static void collectServiceabilityOutput(boolean isDevEnv, String zipFileName, List<String> files, List<VirtualFile> virtualFilesInRoot) {
		String zipPath = FileUtil.getOutputDirectory(isDevEnv) + zipFileName;
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
			for (VirtualFile virtualFile : virtualFilesInRoot) {
				zip.putNextEntry(new ZipEntry(virtualFile.name));
				zip.write(virtualFile.content.getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
			for (String fileName : files) {
				File file = new File(fileName);
				if (file.exists()) {
					add(zip, file, file.getName());
				}
			}
			System.out.println("\nCreated serviceability archive '" + zipPath + "'");
		} catch (IOException e) {
			System.out.println("\nFailed to create serviceability archive '" + zipPath + "' - " + e);
		}
	}

	private static void add(ZipOutputStream zip, File file, String entryName) throws IOException {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					add(zip, child, entryName + "/" + child.getName());
				}
			}
		} else {
			zip.putNextEntry(new ZipEntry(entryName));
			Files.copy(file.toPath(), zip);
			zip.closeEntry();
		}
	}
}
