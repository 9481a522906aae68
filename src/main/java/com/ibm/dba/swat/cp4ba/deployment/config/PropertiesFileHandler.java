/*
 * Builds one merged set of configuration properties for a run, and keeps the local config files
 * current against a copy on a server. readProperties layers four sources in rising precedence into
 * a scratch Properties: the common file, the optional geo file, the command-line properties map,
 * then the command-line params map. It then copies the result into the caller's installProps. That
 * object also acts as a cache: it is rebuilt only while empty or after forceReread clears it.
 * checkPropsFileVersion reads each local file's download URL and FILEVERSION, fetches the file at
 * that URL, and overwrites the local file when the remote version is newer, so it must run before
 * readProperties for a replaced file to be loaded in the same run.
 */
package com.ibm.dba.swat.cp4ba.deployment.config;

import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.git.DownloadResult;
import com.ibm.dba.swat.cp4ba.tools.git.GitManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.versioning.SemanticVersion;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Handles the config files. Loads and combines one common properties file that contains all non-geo-specific properties, and (if present) one geo-specific properties
 * file. Geo-specific properties overwrite the non-geo-specific properties. Properties and parameters given on the command line additionally overwrite the configuration in
 * the files. <br/>
 * NOTE: the special property "DOWNLOADURL" holds the download url used for checking for new versions of a properties file, and "FILEVERSION" holds the version of a
 * properties file. When combining, the "FILEVERSION" entry of the geo-specific file is stored under "FILEVERSION_GEO".
 */
public class PropertiesFileHandler {
	/**
	 * Logger name for the ordinary trace messages; the dumps below are also written under it, but
	 * only CLASSNAMEDUMP's explicit finest level decides whether they are produced at all.
	 */
	public static final String CLASSNAME = PropertiesFileHandler.class.getName();
	public static final String CLASSNAMEDUMP = CLASSNAME + "_Dump"; //$NON-NLS-1$

	/**
	 * Keys of the special entries. The three download-URL names share one key, and
	 * FILEVERSION_COMMON and FILEVERSION are the version key as it appears in the files on disk;
	 * FILEVERSION_GEO is written only by readProperties, into the merged result.
	 */
	public static final String DOWNLOADURL_COMMON = "DOWNLOADURL"; //$NON-NLS-1$
	public static final String DOWNLOADURL_GEO = "DOWNLOADURL"; //$NON-NLS-1$
	public static final String DOWNLOADURL = "DOWNLOADURL"; //$NON-NLS-1$
	public static final String FILEVERSION_COMMON = "FILEVERSION"; //$NON-NLS-1$
	public static final String FILEVERSION_GEO = "FILEVERSION_GEO"; //$NON-NLS-1$
	public static final String FILEVERSION = "FILEVERSION"; //$NON-NLS-1$

	/**
	 * Load the properties, and save them into the installProps.
	 */
	public static void readProperties(ILog debug, final Properties installProps, boolean forceReread, String basePath, String propsFile, String propsFileGeo, Map<String, String> propertiesFromCommandLine, Map<String, String> allParamsMap) {
		// Read once so that each trace call below can skip building its message string when finest
		// logging is off.
		boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
		if (isFinestLoggable) {
			debug.logFinest(CLASSNAME, "readProperties", "Starting to load properties: installProps '" + installProps.isEmpty() + "' - Files: common '" + propsFile + "', geo '"
					+ propsFileGeo + "' from basePath '" + basePath + "'");
		}
		/**
		 * if there is a reread request, we just clear the installProps - this will cause the properties files to be read again.
		 */
		if (forceReread) {
			installProps.clear();
		}
		// is not empty only if the properties were loaded before and no reread was requested
		if (installProps.isEmpty()) {
			/******************/
			/* load properties file */
			/******************/
			// the properties file with properties common for all geos
			Properties installPropsCommon = new Properties();
			// the properties from a geo-specific properties file
			Properties installPropsSpecific = new Properties();
			try {
				// A missing common file is fatal: the RuntimeException thrown here is caught by
				// the catch below and wrapped again, so callers see it nested inside an "Error
				// reading properties file" exception.
				if (!(new File(basePath + propsFile)).exists()) {
					throw new RuntimeException("Global configuration file '" + basePath + propsFile + "' could not be found");
				}
				/**
				 * load the common properties file
				 */
				if (isFinestLoggable) {
					debug.logFinest(CLASSNAME, "readProperties", "Starting to load global configuration file '" + basePath + propsFile + "'");
				}
				FileUtil.readPropertiesFileUTF8(installPropsCommon, basePath + propsFile);
				if (isFinestLoggable) {
					debug.logFinest(CLASSNAME, "readProperties", "Loaded global configuration file with '" + installPropsCommon.size() + "' entries");
				}
				dumpProperties(debug, "Configuration properties populated from global config file:\n", installPropsCommon);

				// The geo file is optional; when it is absent, installPropsSpecific stays empty
				// and the merge loop below changes nothing.
				if ((new File(basePath + propsFileGeo)).exists()) {
					/**
					 * load the geo-specific properties file, if present. The entries from it will overwrite the entries from the common properties file
					 */
					if (isFinestLoggable) {
						debug.logFinest(CLASSNAME, "readProperties", "Starting to load geo-specific configuration file '" + basePath + propsFileGeo + "'");
					}
					FileUtil.readPropertiesFileUTF8(installPropsSpecific, basePath + propsFileGeo);
					if (isFinestLoggable) {
						debug.logFinest(CLASSNAME, "readProperties", "Loaded geo-specific configuration file with '" + installPropsSpecific.size() + "' entries");
					}
					dumpProperties(debug, "Configuration properties populated from specific config file:\n", installPropsSpecific);
					/**
					 * the geo-specific download url is kept under DOWNLOADURL_GEO
					 */
					String geoDownloadUrl = (String)installPropsSpecific.remove(DOWNLOADURL_COMMON);
					if (geoDownloadUrl != null) {
						installPropsSpecific.put(DOWNLOADURL_GEO, geoDownloadUrl);
					}
					/**
					 * the geo-specific file version is stored under FILEVERSION_GEO, so it does not overwrite the version of the common file
					 */
					String geoFileversion = (String)installPropsSpecific.remove(FILEVERSION_COMMON);
					// Example: common FILEVERSION=2.1.0 and geo FILEVERSION=1.4.0 give a merged
					// FILEVERSION=2.1.0 plus FILEVERSION_GEO=1.4.0.
					if (geoFileversion != null) {
						installPropsSpecific.put(FILEVERSION_GEO, geoFileversion);

					}
				}
			} catch (Exception e) {
				// Covers every failure of the loading step, including the missing-file exception
				// above; nothing has been copied into installProps yet, so it stays empty and the
				// next call tries to load again.
				throw new RuntimeException("Error reading properties file " + e, e);
			}
			// now overwrite existing properties with props from the specific properties file
			String specificKey;
			// Geo entries win over common ones: both branches store the geo value under the key,
			// so after this loop every geo key, including the renamed FILEVERSION_GEO, holds its
			// geo value.
			Iterator<Object> iter = installPropsSpecific.keySet().iterator();
			while (iter.hasNext()) {
				specificKey = (String)iter.next();
				if (installPropsCommon.containsKey(specificKey)) {
					installPropsCommon.replace(specificKey, installPropsSpecific.getProperty(specificKey));
				} else {
					installPropsCommon.setProperty(specificKey, installPropsSpecific.getProperty(specificKey));
				}
			}
			// Logs the geo entries a second time, now after the renaming to FILEVERSION_GEO,
			// because the dump above ran before that step.
			dumpProperties(debug, "Configuration properties populated from specific config file:\n", installPropsSpecific);

			/*************************/
			/* set parameters given via cmd line */
			/*************************/
			if (propertiesFromCommandLine != null) {
				Iterator<String> propertiesFromCommandLineIter = propertiesFromCommandLine.keySet().iterator();
				while (propertiesFromCommandLineIter.hasNext()) {
					String key = propertiesFromCommandLineIter.next();
					installPropsCommon.put(key, propertiesFromCommandLine.get(key));
				}
			}
			dumpProperties(debug, "Configuration properties from command line properties:\n", propertiesFromCommandLine);
			dumpProperties(debug, "Configuration properties from command line params:\n", allParamsMap);
			// parameters set from command line take precedence over the values from the properties files
			if (allParamsMap != null) {
				Iterator<String> allParamsMapIter = allParamsMap.keySet().iterator();
				while (allParamsMapIter.hasNext()) {
					String key = allParamsMapIter.next();
					if (installPropsCommon.containsKey(key)) {
						installPropsCommon.replace(key, allParamsMap.get(key));
					} else {
						installPropsCommon.setProperty(key, allParamsMap.get(key));
					}
				}
			}
			if (isFinestLoggable) {
				debug.logFinest(CLASSNAME, "readProperties", "Completed loading configuration files - Result contains '" + installPropsCommon.size() + "' entries");
			}
			dumpProperties(debug, "Final configuration properties populated from config files and command line:\n", installPropsCommon);
			// installProps is filled only after all four sources are merged; since it was empty on
			// entry, this is a plain fill, and on any earlier exception it stays empty.
			installProps.putAll(installPropsCommon);

		}
	}

	/**
	 * Logs props sorted by key, one key=value per line, but only when the dump logger name is
	 * explicitly enabled at finest level. Entries whose key or value is not a String are left out,
	 * and a null or empty set prints -empty-.
	 */
	private static void dumpProperties(ILog debug, String prefixMsg, Properties props) {
		if (debug.isExplicitFinestLoggable(CLASSNAMEDUMP)) {
			StringBuilder buildLog = new StringBuilder();
			buildLog.append(prefixMsg);
			if ((props == null) || (props.isEmpty())) {
				buildLog.append("  -empty-\n");
			} else {
				// we want to have them sorted
				Map<String, String> sortedProps = new TreeMap<>();
				Iterator<Map.Entry<Object, Object>> iterLocal = props.entrySet().iterator();
				Map.Entry<Object, Object> entry;
				while (iterLocal.hasNext()) {
					entry = iterLocal.next();
					if ((entry.getKey() instanceof String) && (entry.getValue() instanceof String)) {
						// the TreeMap sorts the entries; newlines inside a value are escaped so each entry stays on one line
						sortedProps.put((String)entry.getKey(), ((String)entry.getValue()).replaceAll("\n", "\\\\n")); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				Iterator<Map.Entry<String, String>> addIter = sortedProps.entrySet().iterator();
				Map.Entry<String, String> addEntry;
				while (addIter.hasNext()) {
					addEntry = addIter.next();
					buildLog.append("  ").append(addEntry.getKey()).append("=").append(addEntry.getValue()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				}
			}
			// Both overloads report under the method name readProperties.
			debug.logFinest(CLASSNAME, "readProperties", buildLog.toString());
		}
	}

	/**
	 * Same output as the Properties overload, for the two command-line maps; readProperties passes
	 * those maps through even when null, which prints -empty-. The instanceof checks here only
	 * filter out null keys and values.
	 */
	private static void dumpProperties(ILog debug, String prefixMsg, Map<String, String> props) {
		if (debug.isExplicitFinestLoggable(CLASSNAMEDUMP)) {
			StringBuilder buildLog = new StringBuilder();
			buildLog.append(prefixMsg);
			if ((props == null) || (props.isEmpty())) {
				buildLog.append("  -empty-\n");
			} else {
				// have them sorted
				Map<String, String> sortedProps = new TreeMap<>();
				Iterator<Map.Entry<String, String>> iterLocal = props.entrySet().iterator();
				Map.Entry<String, String> entry;
				while (iterLocal.hasNext()) {
					entry = iterLocal.next();
					if ((entry.getKey() instanceof String) && (entry.getValue() instanceof String)) {
						sortedProps.put(entry.getKey(), entry.getValue().replaceAll("\n", "\\\\n")); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				Iterator<Map.Entry<String, String>> addIter = sortedProps.entrySet().iterator();
				Map.Entry<String, String> addEntry;
				while (addIter.hasNext()) {
					addEntry = addIter.next();
					buildLog.append("  ").append(addEntry.getKey()).append("=").append(addEntry.getValue()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				}
			}
			debug.logFinest(CLASSNAME, "readProperties", buildLog.toString());
		}
	}

	/**
	 * Checks the common file first, then the geo file, each only if it exists on disk, and returns
	 * true when at least one of them was overwritten by a newer server copy. Properties loaded
	 * earlier by readProperties then no longer match the disk, and only a call with forceReread
	 * reloads them.
	 */
	public static boolean checkPropsFileVersion(ILog debug, int indent,
			boolean localConfigFilesOnly, boolean suppressNewVersionCheck, boolean skipDownloadFromGithub, String basePath, String propsFile, String propsFileGeo) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		if (debug.isFineLoggable(CLASSNAME)) {
			debug.log(LogLevel.FINE, CLASSNAME, "checkPropsFileVersion", "Starting to check version of common properties file '" + propsFile + "' and geo properties file '" + propsFileGeo + "'");
		}
		boolean newerFileDownloadedAndSaved = false;
		try {
			try {
				if ((new File(basePath + propsFile)).exists()) {
					Properties installPropsCommon = new Properties();
					FileUtil.readPropertiesFileUTF8(installPropsCommon, basePath + propsFile);
					// A missing common file is skipped here rather than reported; its absence is
					// fatal only in readProperties.
					newerFileDownloadedAndSaved = checkAndUpdatePropertiesFile(debug, isFineLoggable, isFineLoggable, indent, localConfigFilesOnly, suppressNewVersionCheck, skipDownloadFromGithub, basePath, propsFile, installPropsCommon, DOWNLOADURL_COMMON, FILEVERSION_COMMON);
				}
			} catch (IOException e) {
				throw new RuntimeException("Error reading properties file '" + propsFile + "' - " + e, e);
			}

			try {
				if ((new File(basePath + propsFileGeo)).exists()) {
					Properties installPropsGeo = new Properties();
					FileUtil.readPropertiesFileUTF8(installPropsGeo, basePath + propsFileGeo);
					// Uses the plain FILEVERSION key because the geo file on disk still holds its
					// version there; the move to FILEVERSION_GEO happens only in memory in
					// readProperties. With |= this check runs even after the common file was
					// replaced.
					newerFileDownloadedAndSaved |= checkAndUpdatePropertiesFile(debug, isFineLoggable, isFineLoggable, indent, localConfigFilesOnly, suppressNewVersionCheck, skipDownloadFromGithub, basePath, propsFileGeo, installPropsGeo, DOWNLOADURL_GEO, FILEVERSION);
				}
			} catch (IOException e) {
				throw new RuntimeException("Error reading properties file '" + propsFileGeo + "' - " + e, e);
			}

		} finally {
			// Runs on success and on the wrapped read errors alike, so the completion message
			// appears even when an exception leaves the method.
			if (debug.isFineLoggable(CLASSNAME)) {
				debug.log(LogLevel.FINE, CLASSNAME, "checkPropsFileVersion", "Completed checking versions of properties files");
			}
		}
		return newerFileDownloadedAndSaved;
	}

	/**
	 * Decides for one file, in this order: local-only mode, disabled GitHub access and a
	 * suppressed check each skip the server; otherwise both a non-blank URL and a non-blank local
	 * version are needed before downloading. Returns true only when the downloaded file was
	 * written over the local one. Every skip, a missing remote version, a version that is not
	 * newer, a caught failure or a failed download ends in false.
	 */
	private static boolean checkAndUpdatePropertiesFile(ILog debug, boolean isFineLoggable, boolean isFinestLoggable, int indent,
			boolean localConfigFilesOnly, boolean suppressNewVersionCheck, boolean skipDownloadFromGithub, String basePath, String propsFile, Properties propsFromFile, String urlFromFileString,
			String fileversionFromFileString) {
		// Prefix for console messages, one level deeper than the caller's indent.
		String indentStr1 = Util.indent(indent + 1);
		// read in the download url and file version entries; if not existent, then ignore; if existent, then compare the file version number with the downloaded file; and
		// if greater, save the downloaded file locally
		String urlFromFile = propsFromFile.getProperty(urlFromFileString);
		String fileversionFromFile = propsFromFile.getProperty(fileversionFromFileString);
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "checkAndUpdatePropertiesFile",
					"downloadURL '" + (urlFromFile != null ? urlFromFile : "-not specified-") + "', local fileVersion '" + (fileversionFromFile != null ? fileversionFromFile : "-not specified-") + "'");
		}
		// Local-only mode takes precedence over the other two switches; it prints nothing to the
		// console and only writes a log line when fine logging is on.
		if (localConfigFilesOnly) {
			if (isFineLoggable) {
				debug.log(LogLevel.INFO, CLASSNAME, "checkAndUpdatePropertiesFile", "Only local access to files configured, no check for new version of properties file on server");
			}
		} else {
			// Disabled GitHub access is tested before the suppress switch, so with both set only
			// the GitHub message is printed.
			if (skipDownloadFromGithub) {
				SysOut.println(indentStr1 + "Check for new version of config file '" + propsFile + "' on server is not possible as GitHub access is disabled and will be skipped as access to GitHub is disabled"
						+ (fileversionFromFile != null ? " - Running with version '" + fileversionFromFile + "'" : "") + "\n");
				if (isFineLoggable) {
					debug.log(LogLevel.INFO, CLASSNAME, "checkAndUpdatePropertiesFile",
							"Check for new version of config file '" + propsFile + "' on server is not possible as GitHub access is disabled and will be skipped as access to GitHub is disabled"
									+ (fileversionFromFile != null ? " - Running with version '" + fileversionFromFile + "'" : ""));
				}
			} else {
				if (suppressNewVersionCheck) {
					SysOut.println(indentStr1 + "Check for new version of config file '" + propsFile + "' on server is disabled and will be skipped"
							+ (fileversionFromFile != null ? " - Running with version '" + fileversionFromFile + "'" : "") + "\n");
					if (isFineLoggable) {
						debug.log(LogLevel.INFO, CLASSNAME, "checkAndUpdatePropertiesFile",
								"Check for new version of config file '" + propsFile + "' on server is disabled and will be skipped"
										+ (fileversionFromFile != null ? " - Running with version '" + fileversionFromFile + "'" : ""));
					}
				} else {
					// A URL or version made only of spaces counts as missing, though the untrimmed
					// local version is what gets compared later.
					if ((urlFromFile != null) && (urlFromFile.trim().length() > 0) && (fileversionFromFile != null) && (fileversionFromFile.trim().length() > 0)) {
						DownloadResult downloadedConfigFileVersion = GitManagerUtil.downloadFile(debug, true, false, urlFromFile, null, null, null); // check if new version exists!
						if (downloadedConfigFileVersion.success) {
							try {
								// Decoded with the encoding reported by the download, then parsed
								// as properties only to read the remote FILEVERSION entry.
								String remoteFileVersionString = downloadedConfigFileVersion.content.toString(downloadedConfigFileVersion.encoding); // get contents as String
								Properties configFileVersionProps = new Properties();
								configFileVersionProps.load(new StringReader(remoteFileVersionString));
								String remoteFileVersion = configFileVersionProps.getProperty(FILEVERSION);
								if (isFineLoggable) {
									debug.log(LogLevel.INFO, CLASSNAME, "checkAndUpdatePropertiesFile",
											"Version of remote config file '" + propsFile + "' is '" + (remoteFileVersion != null ? remoteFileVersion : "-not set-") + "'");
								}
								boolean donwnloadNewConfigFileVersion;
								if (remoteFileVersion == null) {
									SysOut.println(indentStr1 + "Config file '" + urlFromFile + "' on server does not have a version specified, unable to determine if it is newer, ignoring it"
											+ (fileversionFromFile != null ? " - Running with version '" + fileversionFromFile + "'" : "") + "\n");
									if (isFineLoggable) {
										debug.log(LogLevel.INFO, CLASSNAME, "checkAndUpdatePropertiesFile",
												"Config file '" + urlFromFile + "' on server does not have a version specified, unable to determine if it is newer, ignoring it"
														+ (fileversionFromFile != null ? " - Running with version '" + fileversionFromFile + "'" : ""));
									}
									// A remote file without a version is never written, since
									// there is nothing to compare it with.
									return false;
								} else {
									// Any exception thrown while parsing or comparing the versions
									// is caught below, and the local file is then not written.
									SemanticVersion versionFromServer = new SemanticVersion(remoteFileVersion, false); // not forceParse
									donwnloadNewConfigFileVersion = versionFromServer.isNewerThan(fileversionFromFile);
								}
								if (donwnloadNewConfigFileVersion) {
									// local is outdated - save the downloaded file
									FileUtil.writeToFile(basePath + propsFile, true, downloadedConfigFileVersion.content); // writes binary content
									SysOut.println(indentStr1 + "Downloaded newer version '" + remoteFileVersion + "' of config file '" + propsFile + "' from server replacing local version '" + fileversionFromFile
											+ "'" + "\n");
									if (isFineLoggable) {
										debug.log(LogLevel.INFO, CLASSNAME, "checkAndUpdatePropertiesFile",
												"Downloaded newer version '" + remoteFileVersion + "' of config file '" + propsFile + "' from server replacing local version '" + fileversionFromFile + "'");
									}
									return true;
								} else {
									SysOut.println(indentStr1 + "Local config file '" + propsFile + "' is current, no need to update" + (fileversionFromFile != null ? " - Running with version '"
											+ fileversionFromFile + "'" : "") + "\n");
									if (isFineLoggable) {
										debug.log(LogLevel.INFO, CLASSNAME, "checkAndUpdatePropertiesFile",
												"Local config file '" + propsFile + "' is current, no need to update" + (fileversionFromFile != null ? " - Running with version '" + fileversionFromFile + "'" : ""));
									}
								}
							} catch (Exception e2) {
								// Failures are reported on the console with their stack trace and,
								// when fine logging is on, in the log; the method then falls
								// through to the final false.
								SysOut.println(indentStr1 + "Failure to determine if a new version of config file '" + urlFromFile + "' exists on the server - " + e2 + "\n"
										+ Util.getStacktrace(e2) + "\n");
								if (isFineLoggable) {
									debug.log(LogLevel.SEVERE, CLASSNAME, "checkAndUpdatePropertiesFile",
											"Failure to determine if a new version of config file '" + urlFromFile + "' exists on the server - " + e2 + "\n" + Util.getStacktrace(e2));
								}
							}
						} else if (downloadedConfigFileVersion.httpStatusCode == 404) {
							// Only a 404 gets a message; any other unsuccessful download prints
							// nothing and also ends in false.
							SysOut.println(indentStr1 + "Config file '" + propsFile + "' at location '" + urlFromFile + "' not found - Skipping check for newer version"
									+ (fileversionFromFile != null ? " - Running with version '" + fileversionFromFile + "'" : "") + "\n");
							if (isFineLoggable) {
								debug.log(LogLevel.FINE, CLASSNAME, "checkAndUpdatePropertiesFile",
										"Config file '" + propsFile + "' at location '" + urlFromFile + "' not found - Skipping check for newer version"
												+ (fileversionFromFile != null ? " - Running with version '" + fileversionFromFile + "'" : ""));
							}
						}
					} else {
						SysOut.println(indentStr1 + "Location and/or version of config file '" + propsFile + "' not specified - Skipping potential update to latest version"
								+ (fileversionFromFile != null ? " - Running with version '" + fileversionFromFile + "'" : "") + "\n");
						if (isFineLoggable) {
							debug.log(LogLevel.FINE, CLASSNAME, "checkAndUpdatePropertiesFile",
									"Location '" + (urlFromFile != null ? urlFromFile : "-not set-") + "' and/or version '" + (fileversionFromFile != null ? fileversionFromFile : "-not set-")
											+ "' of config file '" + propsFile + "' not specified - Skipping potential update to latest version"
											+ (fileversionFromFile != null ? " - Running with version '" + fileversionFromFile + "'" : ""));
						}
					}
				}
			}
		}
		// Reached by every path that did not write a newer file.
		return false;
	}

}
