/*
 * Checks whether a download URL holds a newer copy of a deployment batch or shell script and, if
 * it does, stores it next to the local copy. checkBatchFileVersion applies three configuration
 * switches, and any one of them ends the check with false. performUpdateCheck then validates its
 * inputs, downloads the file, reads the SCRIPTVERSION= and COPYVARVALUES= markers from its text
 * and compares that version with the local one. A missing local file is simply written. An
 * existing one goes through handleUpdateForExistingBatchFile, which carries the listed variable
 * values over from the old content via mergeBatchFiles, findVarValue and updateVars, then hands
 * off to writeBatchFiles, which makes a backup and falls back to a "New" file name. True is
 * returned only on the paths that write the newer file, and each of those prints instructions for
 * the user to review it and restart.
 */
package com.ibm.dba.swat.cp4ba.deployment.config;

import static com.ibm.dba.swat.cp4ba.tools.enums.LogLevel.FINE;
import static com.ibm.dba.swat.cp4ba.tools.enums.LogLevel.INFO;
import static com.ibm.dba.swat.cp4ba.tools.enums.LogLevel.SEVERE;
import static com.ibm.dba.swat.cp4ba.tools.enums.LogLevel.WARNING;

import com.ibm.dba.swat.cp4ba.tools.git.DownloadResult;
import com.ibm.dba.swat.cp4ba.tools.git.GitManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.StringUtil;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.versioning.SemanticVersion;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class contains methods to handle local and remote batch versions
 * 
 */
public class BatShFileHandler {
	/**
	 * Fully qualified class name, passed as the source of every log call and to isFineLoggable.
	 */
	public final static String CLASSNAME = BatShFileHandler.class.getName();
	/**
	 * Marker searched for in the downloaded script text; the version is the text after it up to
	 * the next space or the end of the line.
	 */
	public static final String SCRIPTVERSION = "SCRIPTVERSION=";
	/**
	 * Marker whose value is a comma-separated list of variable names whose values are carried from
	 * the local file into the new one, e.g. "COPYVARVALUES=PORT,HOST" yields PORT and HOST.
	 */
	public static final String COPYVARVALUES = "COPYVARVALUES=";
	

	/**
	 * Returns true only when a newer file was written locally. The three switches are checked in
	 * the order local-only, GitHub disabled, don't load newer, and the first one that is true
	 * returns false. The remote check runs only when all three are false.
	 */
	public static boolean checkBatchFileVersion(ILog debug, int indent, boolean isDevEnv, 
			boolean isLocalFilesOnly, boolean dontLoadNewerVersion, boolean skipDownloadFromGitHub,
			String batchFileDownloadURL, String batchFileOriginalName, String batchFileActualName, String batchFileVersion) {
		// Evaluated once and passed down so the helpers skip building log strings; INFO and SEVERE
		// messages throughout are gated on this flag too, so they are logged only when FINE is
		// enabled for this class.
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		
		// Console lines are indented one level deeper than the caller's indent; the same prefix is
		// handed to every helper.
		String indentStr1 = Util.indent(indent + 1);
		
		if (isFineLoggable) debug.log(FINE, CLASSNAME, "checkBatchFileVersion", 
				new StringBuilder().append("Starting to check if new version of batch file '")
					.append(batchFileActualName!=null ? batchFileActualName : "-not defined-")
					.append("' exists\n")
					.append("OriginalName '").append(batchFileOriginalName!=null ? batchFileOriginalName : "-not specified-").append("', ")
					.append("downloadURL '").append(batchFileDownloadURL!=null ? batchFileDownloadURL : "-not specified-").append("', ")
					.append("local fileVersion '").append(batchFileVersion!=null ? batchFileVersion : "-not specified-").append("'")
					.toString());
		// Local-only mode is only logged, not printed, unlike the two switches below, which tell
		// the user on the console which version is running.
		if (isLocalFilesOnly==true) {
			if (isFineLoggable) debug.log(INFO, CLASSNAME, "checkBatchFileVersion", "Configured to allow only access to local files, no check for new version of batch file on server");
			return false; // do not use any file from the internet, use only existing ones locally
		}
		
		if (skipDownloadFromGitHub==true) {
			// need to inform about potential new version that is not being used
			SysOut.println(new StringBuilder().append(indentStr1).append("Check for new version of batch file '")
					.append(batchFileActualName).append("' (").append(batchFileOriginalName).append(") on server is not possible as GitHub access is disabled and will be skipped")
					.append(batchFileVersion!=null ? new StringBuilder().append(" - Running with version '").append(batchFileVersion).append("'").toString() : "")
					.toString());
			if (isFineLoggable) debug.log(INFO, CLASSNAME, "checkBatchFileVersion", 
					new StringBuilder().append("Check for new version of batch file '")
						.append(batchFileActualName).append("' (").append(batchFileOriginalName).append(") on server is not possible as GitHub access is disabled and will be skipped")
						.append(batchFileVersion!=null ? new StringBuilder().append(" - Running with version '").append(batchFileVersion).append("'").toString() : "")
						.toString());
			return false;
		}
		
		if (dontLoadNewerVersion==true) {
			// need to inform about potential new version that is not being used
			SysOut.println(new StringBuilder().append(indentStr1).append("Check for new version of batch file '")
					.append(batchFileActualName).append("' (").append(batchFileOriginalName).append(") on server is disabled and will be skipped")
					.append(batchFileVersion!=null ? new StringBuilder().append(" - Running with version '").append(batchFileVersion).append("'").toString() : "")
					.toString());
			if (isFineLoggable) debug.log(INFO, CLASSNAME, "checkBatchFileVersion", 
					new StringBuilder().append("Check for new version of batch file '")
						.append(batchFileActualName).append("' (").append(batchFileOriginalName).append(") on server is disabled and will be skipped")
						.append(batchFileVersion!=null ? new StringBuilder().append(" - Running with version '").append(batchFileVersion).append("'").toString() : "")
						.toString());
			return false;
		}
		
		// Only reached with all switches off.
		return performUpdateCheck(debug, isFineLoggable, indentStr1, isDevEnv,
				batchFileDownloadURL, batchFileOriginalName, batchFileActualName, batchFileVersion);
	}
	
	/**
	 * Validates the inputs, downloads and parses the remote file and decides whether to store it.
	 * Failures are reported and turned into false instead of being thrown.
	 */
	private static boolean performUpdateCheck(ILog debug, boolean isFineLoggable, String indentStr1, boolean isDevEnv,
			String batchFileDownloadURL, String batchFileOriginalName, String batchFileActualName, String batchFileVersion) {
		// Rejects a null or blank URL, version or original name and a null actual name; a blank
		// actual name still passes when the original name is set.
		if (batchFileDownloadURL==null 
				|| batchFileDownloadURL.trim().length()==0
				|| batchFileVersion==null
				|| batchFileVersion.trim().length()==0
				|| batchFileActualName==null
				|| (batchFileActualName.trim().length()==0 && batchFileOriginalName==null )
				|| batchFileOriginalName==null
				|| batchFileOriginalName.trim().length()==0) {
			SysOut.println(new StringBuilder().append(indentStr1).append("Information about batch file")
						.append(batchFileActualName!=null ? new StringBuilder().append(" '").append(batchFileActualName).append("'").toString() : "")
						.append(" not specified - Skipping potential update to latest version")
						.append(batchFileVersion!=null ? new StringBuilder().append(" - Running with version '").append(batchFileVersion).append("'").toString() : "")
						.toString());
			if (isFineLoggable) debug.log(FINE, CLASSNAME, "checkBatchFileVersion", 
					new StringBuilder().append("Location '")
						.append(batchFileDownloadURL!=null ? batchFileDownloadURL : "-not set-").append("' and/or ")
						.append("version '").append(batchFileVersion!=null ? batchFileVersion : "-not set-").append("' ")
						.append("of batch file '").append(batchFileActualName!=null ? batchFileActualName : "-not set-").append("' (")
						.append("based on '").append(batchFileOriginalName!=null ? batchFileOriginalName : "-not set-").append("') ")
						.append("not specified - Skipping potential update to latest version")
						.append(batchFileVersion!=null ? new StringBuilder().append(" - Running with version '").append(batchFileVersion!=null ? batchFileVersion : "-not set-").append("'").toString() : "")
						.toString());
			return false;  // can't do any check without necessary details
		}
		
		// download file from server and parse its lines for the version and the values to be copied
		// checks if file exists as part of download
		DownloadResult downloadedVersion = GitManagerUtil.downloadFile(debug, true, false, batchFileDownloadURL, null, null, null);
		if (downloadedVersion.httpStatusCode==404) {
			SysOut.println(new StringBuilder().append(indentStr1).append("Batch file '")
					.append(batchFileActualName).append("' at location '").append(batchFileDownloadURL).append("' not found - Skipping check for newer version")
					.append(batchFileVersion!=null ? new StringBuilder().append(" - Running with version '").append(batchFileVersion).append("'").toString() : "")
					.toString());
			if (isFineLoggable) debug.log(FINE, CLASSNAME, "checkBatchFileVersion", 
					new StringBuilder().append("Config file '")
						.append(batchFileActualName).append("' at location '").append(batchFileDownloadURL).append("' not found - Skipping check for newer version")
						.append(batchFileVersion!=null ? new StringBuilder().append(" - Running with version '").append(batchFileVersion).append("'").toString() : "")
						.toString());
			return false;
		}
		if (downloadedVersion.success) { // got something, hopefully the file
			try {
				// Decoded with the encoding reported by the download so that the marker search
				// works on text.
				String newBatchFileContent = downloadedVersion.content.toString(downloadedVersion.encoding);
				final List<String> batchFileLines = StringUtil.splitStringIntoListByNL(newBatchFileContent);
				String downloadedFileVersion = null;
				String copyVarValues = null; 
				// Scans every line for both markers. Example: "REM SCRIPTVERSION=1.2.0
				// COPYVARVALUES=PORT,HOST" gives version "1.2.0", cut at the space after it, and
				// "PORT,HOST", taken to the end of the line.
				for (String line:batchFileLines) {
					int index;
					
					// Find version
					index = line.indexOf(SCRIPTVERSION);
					if (index!=-1) {
						// found version used for scripts
						int endIndex = line.indexOf(" ",index+SCRIPTVERSION.length());
						// No space after the marker means the value runs to the end of the line.
						if (endIndex!=-1) {
							downloadedFileVersion = line.substring(index+SCRIPTVERSION.length(),endIndex);
						} else {
							// the version is at the end of the line
							downloadedFileVersion = line.substring(index+SCRIPTVERSION.length());
						}
					}
					
					// Find variables
					index = line.indexOf(COPYVARVALUES);
					if (index!=-1) {
						// found variables whose values are to be copied
						int endIndex = line.indexOf(" ",index+COPYVARVALUES.length());
						if (endIndex!=-1) {
							copyVarValues = line.substring(index+COPYVARVALUES.length(),endIndex);
						} else {
							// the variables are at the end of the line
							copyVarValues = line.substring(index+COPYVARVALUES.length());
						}
					}
					// Stops once both markers are found; until then, a later line with the same
					// marker replaces the earlier value.
					if (downloadedFileVersion!=null && copyVarValues!=null) break;
				}
				if (isFineLoggable) debug.log(INFO, CLASSNAME, "checkBatchFileVersion", 
						new StringBuilder().append("Version of remote batch file ")
							.append("'").append(batchFileOriginalName).append("'") 
							.append(" is '").append(downloadedFileVersion!=null ? downloadedFileVersion : "-not set-").append("'")
							.append(", fields to copy ").append(copyVarValues!=null ? copyVarValues : "'-not set-'")
							.toString());
				// Without a remote version there is nothing to compare, so the local file is kept.
				if (downloadedFileVersion==null) {
					SysOut.println(new StringBuilder().append(indentStr1).append("Batch file '")
							.append(batchFileOriginalName).append("' on server does not have a version specified, unable to determine if it is newer, ignoring it")
							.append(batchFileVersion!=null ? new StringBuilder().append(" - Running with version '").append(batchFileVersion).append("'").toString() : "")
							.toString());
					if (isFineLoggable) debug.log(INFO, CLASSNAME, "checkBatchFileVersion", 
							new StringBuilder().append("Batch file '")
								.append(batchFileOriginalName).append("' on server does not have a version specified, unable to determine if it is newer, ignoring it")
								.append(batchFileVersion!=null ? new StringBuilder().append(" - Running with version '").append(batchFileVersion).append("'").toString() : "")
								.toString());
					return false;
				}
				
				// we have the version of the file to download from the server, check if this is newer than the one we already have
				SemanticVersion versionFromGitHub = new SemanticVersion(downloadedFileVersion,false);
				// A remote version that is equal to or older than the local one stops here without
				// touching the disk.
				boolean isNewerThanCurrent = versionFromGitHub.isNewerThan(batchFileVersion);
				if (!isNewerThanCurrent) {
					SysOut.println(new StringBuilder().append(indentStr1).append("Local batch file '")
							.append(batchFileActualName).append("'")
							.append(!batchFileActualName.equals(batchFileOriginalName) ? new StringBuilder().append(" (based on '").append(batchFileOriginalName).append("')").toString() : "")
							.append(" is current, no need to update")
							.append(batchFileVersion!=null ? new StringBuilder().append(" - Running with version '").append(batchFileVersion).append("'").toString() : "")
							.toString());
					if (isFineLoggable) debug.log(INFO, CLASSNAME, "checkBatchFileVersion", 
							new StringBuilder().append("Local batch file '")
								.append(batchFileActualName).append("'")
								.append(!batchFileActualName.equals(batchFileOriginalName) ? new StringBuilder().append(" (based on '").append(batchFileOriginalName).append("')").toString() : "")
								.append(" is current, no need to update")
								.append(batchFileVersion!=null ? new StringBuilder().append(" - Running with version '").append(batchFileVersion).append("'").toString() : "")
								.toString());
					return false; // no need to store
				}
				
				
				// check if there is an existing file that we need to update
				String currentDir = FileUtil.ensureAbsolutePathForInput(FileUtil.getInputDirectory(isDevEnv), true, isDevEnv);
				File existingFile = new File(new StringBuilder().append(currentDir).append(batchFileActualName).toString());
				
				String originalFileName = null;
				String newFileName = null;
				// An existing file is handled by the backup/merge path, and its result becomes
				// this method's result.
				if (existingFile.exists()) {
					// handle this separately as it takes quite a bit of logic - returns false if the new version could not be stored
					return handleUpdateForExistingBatchFile(debug, isFineLoggable, indentStr1, batchFileOriginalName, batchFileActualName,
							batchFileDownloadURL, newBatchFileContent, currentDir, downloadedFileVersion, copyVarValues);
					
				} else { 
					// file does not exist locally, just create it
					originalFileName = batchFileActualName;
					newFileName = batchFileActualName;
					// Writes the downloaded content as received rather than the decoded string,
					// and overwrites if needed. Since no local file exists, there are no variable
					// values to carry over.
					FileUtil.writeToFile(new StringBuilder().append(currentDir).append(batchFileActualName).toString(), true, downloadedVersion.content);
					if (isFineLoggable) debug.log(FINE, CLASSNAME, "writeBatchFiles",
							new StringBuilder().append("Created file '")
								.append(batchFileActualName).append("' ")
								.append("in directory '").append(currentDir).append("'")
								.toString());
					
					// if file is an executable we need to set permissions
					if (batchFileActualName.endsWith(".sh")) {
						// need to set execute for owner, but not other(s) for script files
						Set<PosixFilePermission> permissions = new HashSet<PosixFilePermission>();
						permissions.add(PosixFilePermission.OWNER_READ); // read
						permissions.add(PosixFilePermission.OWNER_WRITE); // write
						permissions.add(PosixFilePermission.OWNER_EXECUTE); // execute
						Files.setPosixFilePermissions(Paths.get(new StringBuilder().append(currentDir).append(batchFileActualName).toString()), permissions);
						if (isFineLoggable) debug.log(FINE, CLASSNAME, "writeBatchFiles", 
								new StringBuilder().append("Set file permissions for file '")
									.append(batchFileActualName).append("' ")
									.append("in directory '").append(currentDir).append("'")
									.toString());					
					}
					SysOut.println(new StringBuilder().append(indentStr1).append("Downloaded newer version '").append(downloadedFileVersion)
							.append("' of source batch file '").append(batchFileActualName).append("'")
							.append(!batchFileActualName.equals(batchFileOriginalName) ? new StringBuilder().append(" (based on '").append(batchFileOriginalName).append("')").toString() : "")
							.append(" from server - Stored new file as '").append(newFileName).append("' in path '").append(currentDir).append("'")
							.toString());
					if (isFineLoggable) debug.log(INFO, CLASSNAME, "checkBatchFileVersion", 
							new StringBuilder().append("Downloaded newer version '").append(downloadedFileVersion)
								.append("' of source batch file '").append(batchFileActualName).append("'")
								.append(!batchFileActualName.equals(batchFileOriginalName) ? new StringBuilder().append(" (based on '").append(batchFileOriginalName).append("')").toString() : "")
								.append(" from server - Stored new file as '").append(newFileName).append("' in path '").append(currentDir).append("'")
								.toString());
				}
				
				// Only the new-file branch reaches this point, so originalFileName equals the
				// actual name and the user is told to fill in values by hand.
				newFileName = new StringBuilder().append(currentDir).append(batchFileActualName).toString();
				SysOut.println(new StringBuilder().append(indentStr1).append("Update the newly downloaded file '").append(newFileName)
						.append("' with the appropriate values from the original file '").append(originalFileName).append("'").append("\n")
						.append(indentStr1).append("Make it executable again using 'chmod +x ").append(newFileName).append("'")
						.append(" and then restart the deployment by executing the new version of the file '").append(newFileName).append("'")
						.toString());
				if (isFineLoggable) debug.log(INFO, CLASSNAME, "checkBatchFileVersion", 
						new StringBuilder().append("Update the newly downloaded file '").append(newFileName)
							.append("' with the appropriate values from the original file '").append(originalFileName).append("'").append("\n")
							.append("Make it executable again using 'chmod +x ").append(newFileName).append("'")
							.append(" and then restart the deployment by executing the new version of the file '").append(newFileName).append("'")
							.toString());
				return true; // new file downloaded
			} catch (Exception e) {
				SysOut.println(new StringBuilder().append(indentStr1).append("Failure to determine if a new version of batch file '").append(batchFileDownloadURL).append("' exists on the server - ").append(e).append("\n")
						.append(Util.getStacktrace(e)).append("\n")
						.toString());
				if (isFineLoggable) debug.log(SEVERE, CLASSNAME, "checkBatchFileVersion", 
						new StringBuilder().append("Failure to determine if a new version of config file '").append(batchFileDownloadURL).append("' exists on the server - ").append(e).append("\n")
							.append(Util.getStacktrace(e))
							.toString());
				return false; // failure to download any batch file
			}
		} else { // file not downloaded
			return false; // failure to download any batch file
		}
	}
	
	/**
	 * method handles logic for updating an existing batch file
	 */
	private static boolean handleUpdateForExistingBatchFile(ILog debug, boolean isFineLoggable, String indentStr1, String scriptSource, String scriptName,
			String scriptDownloadURL, String newBatchFileContent, String currentDir, String downloadedFileVersion, String copyVarValues) throws IOException {
		// Reads the whole local file; an IOException propagates to performUpdateCheck, which
		// reports it and returns false.
		String currentBatchFileContent = FileUtil.readFileToString(new StringBuilder().append(currentDir).append(scriptName).toString());
		
		// if file does exist and will be updated to later version -> create backup and name new file based on old file BACKUP.sh/.bat
		// if backup not successful use fallback and generate NEW.sh/.bat
		// as last resort ask user to update and rename manually
		
		String mergedBacthFileContent = newBatchFileContent;
		// Without a COPYVARVALUES marker the new content is used unchanged and mergedVars is
		// false, so writeBatchFiles never overwrites the original and always writes the "New"
		// file.
		if (copyVarValues!=null) mergedBacthFileContent = mergeBatchFiles(currentBatchFileContent, newBatchFileContent, copyVarValues);
		
		return writeBatchFiles(debug, isFineLoggable, indentStr1, currentDir, currentBatchFileContent, mergedBacthFileContent,
				scriptName, copyVarValues!=null, scriptDownloadURL, downloadedFileVersion);
	}
	
	/**
	 * Tries backup and overwrite first, then the "New" name, then undoes an orphaned backup, and
	 * prints one combined message. Returns false only when no copy of the new content could be
	 * written.
	 */
	private static boolean writeBatchFiles(ILog debug, boolean isFineLoggable, String indentStr1, String targetDir, String existingBatchFileContent, String newBatchFileContent,
			String scriptName, boolean mergedVars, String scriptDownloadURL, String downloadedFileVersion) {
		String originalFile = scriptName; // the file that already exists
		// Inserts "Backup" before the last dot, e.g. "deploy.sh" becomes "deployBackup.sh" and
		// "a.b.bat" becomes "a.bBackup.bat". The name has to contain a dot, and the same logic
		// builds the "New" name below.
		String backupFileName = new StringBuilder().append(scriptName.substring(0, scriptName.lastIndexOf('.'))).append("Backup").append(scriptName.substring(scriptName.lastIndexOf('.'))).toString();
		String updatedFileName = originalFile; // used if merge of variable values with newly downloaded file succeeds; target would be original file
		boolean createBackupFileSuccess = true; // assume success until writing the backup file fails
		
		// save content of existing file to backup file, assuming that there is none with the same name
		try {
			// Overwrites any existing backup of that name. Only IllegalArgumentException is caught
			// here; any other exception leaves this method.
			FileUtil.writeToFile(new StringBuilder().append(targetDir).append(backupFileName).toString(), true, existingBatchFileContent);
			if (isFineLoggable) debug.log(FINE, CLASSNAME, "writeBatchFiles",
					new StringBuilder().append("Created backup file '")
						.append(backupFileName).append("' ")
						.append("in directory '").append(targetDir).append("'")
						.toString());	
		} catch (IllegalArgumentException e) {
			// Could not create backup file - possibly because user has no permissions
			debug.log(WARNING, CLASSNAME, "writeBatchFiles",
					new StringBuilder().append("Could not create file '")
						.append(backupFileName).append("' ")
						.append("in directory '").append(targetDir).append("'")
						.append(" - Error: ").append(e).append("\n")
						.append(Util.getStacktrace(e))
						.toString());
			createBackupFileSuccess = false;
		}
		
		
		// write updated file from newly downloaded content
		boolean overwriteOriginalFileSuccess = false; // we are writing into same file name as original file -> no need to inform about new file name 
		boolean storeNewFileSuccess = false; // we couldn't store the file with the same name as the original file -> need to inform that it is a newly created file

		// if variables were updated in the content
		if (createBackupFileSuccess && mergedVars) { // backup file created successfully, just overwrite original file, as it is just the variable values that are replaced
			try {
				FileUtil.writeToFile(new StringBuilder().append(targetDir).append(updatedFileName).toString(), true, newBatchFileContent);
				if (isFineLoggable) debug.log(FINE, CLASSNAME, "writeBatchFiles",
						new StringBuilder().append("Overwrote original file '")
							.append(updatedFileName).append("' ")
							.append("in directory '").append(targetDir).append("'")
							.append(" with new file content")
							.toString());	

				if (updatedFileName.endsWith(".sh")) {
					// need to set execute for owner, but not other(s) for script files
					Set<PosixFilePermission> permissions = new HashSet<PosixFilePermission>();
					permissions.add(PosixFilePermission.OWNER_READ); // read
					permissions.add(PosixFilePermission.OWNER_WRITE); // write
					permissions.add(PosixFilePermission.OWNER_EXECUTE); // execute
					Files.setPosixFilePermissions(Paths.get(new StringBuilder().append(targetDir).append(updatedFileName).toString()), permissions);
					if (isFineLoggable) debug.log(FINE, CLASSNAME, "writeBatchFiles", 
							new StringBuilder().append("Set file permissions for file '")
								.append(updatedFileName).append("' ")
								.append("in directory '").append(targetDir).append("'")
								.toString());					
				}
				// Set only after both the write and the permission step succeed; if either fails,
				// the flag stays false and the "New" file path below runs.
				overwriteOriginalFileSuccess = true;
			} catch (Exception e) {
				// cannot write to either of the files, inform about failure for this attempt
				debug.log(WARNING, CLASSNAME, "writeBatchFiles",
						new StringBuilder().append("Could not overwrite existing file '")
							.append(updatedFileName).append("' ")
							.append("in directory '").append(targetDir).append("'")
							.append(" - Error: ").append(e).append("\n")
							.append(Util.getStacktrace(e))
							.toString());
			}
		} 

		// if backup file was not created successfully or overwriting original file was not successful (better trying to write into different file name)
		if (!createBackupFileSuccess || !overwriteOriginalFileSuccess) { // either the backup file or the original file could not be stored
			// store the new content under a different file name
			updatedFileName = new StringBuilder().append(scriptName.substring(0, scriptName.lastIndexOf('.'))).append("New").append(scriptName.substring(scriptName.lastIndexOf('.'))).toString();
			
			try {
				FileUtil.writeToFile(new StringBuilder().append(targetDir).append(updatedFileName).toString(), true, newBatchFileContent);
				// Set before the permission step, so a failure to set permissions is logged as a
				// warning but still counts as stored.
				storeNewFileSuccess = true;
				if (updatedFileName.endsWith(".sh")) {
					// need to set execute for owner, but not other(s) for script files
					Set<PosixFilePermission> permissions = new HashSet<PosixFilePermission>();
					permissions.add(PosixFilePermission.OWNER_READ); // read
					permissions.add(PosixFilePermission.OWNER_WRITE); // write
					permissions.add(PosixFilePermission.OWNER_EXECUTE); // execute
					Files.setPosixFilePermissions(Paths.get(new StringBuilder().append(targetDir).append(updatedFileName).toString()), permissions);
					if (isFineLoggable) debug.log(FINE, CLASSNAME, "writeBatchFiles", 
							new StringBuilder().append("Set file permissions for file '")
								.append(updatedFileName).append("' ")
								.append("in directory '").append(targetDir).append("'")
								.toString());					
				}
				if (isFineLoggable) debug.log(FINE, CLASSNAME, "writeBatchFiles",
						new StringBuilder().append("Created file '")
							.append(updatedFileName).append("' ")
							.append("in directory '").append(targetDir).append("'")
							.append(" for new content")
							.toString());	
			} catch (Exception e) {
				// inform about failure
				debug.log(WARNING, CLASSNAME, "writeBatchFiles",
						new StringBuilder().append("Could not create file '")
							.append(updatedFileName).append("' ")
							.append("in directory '").append(targetDir).append("'")
							.append(" - Error: ").append(e).append("\n")
							.append(Util.getStacktrace(e))
							.toString());
			}
		}
		
		// if creating backup file was successful but overwriting original file failed 
		if (createBackupFileSuccess && mergedVars && !overwriteOriginalFileSuccess) { // backup file was created successfully, but we couldn't overwrite the existing file
																		// therefore delete backup file again
			try {
				FileUtil.deleteFile(new StringBuilder().append(targetDir).append(backupFileName).toString());
				if (isFineLoggable) debug.log(FINE, CLASSNAME, "writeBatchFiles",
						new StringBuilder().append("Deleted previously created backup file '")
							.append(backupFileName).append("' ")
							.append("in directory '").append(targetDir).append("'")
							.toString());	
				createBackupFileSuccess = false;
			} catch (IOException e) {
				// inform about failure
				debug.log(WARNING, CLASSNAME, "writeBatchFiles",
						new StringBuilder().append("Could not delete file '")
							.append(backupFileName).append("' ")
							.append("in directory '").append(targetDir).append("'")
							.append(" - Error: ").append(e).append("\n")
							.append(Util.getStacktrace(e))
							.toString());
			}
		}
		if (isFineLoggable) debug.log(FINE, CLASSNAME, "writeBatchFiles",
				new StringBuilder().append("overwriteOriginalFileSuccess '").append(overwriteOriginalFileSuccess)
					.append("', storeNewFileSuccess '").append(storeNewFileSuccess).append("'")
					.toString());	
				
		// Only the last branch below sets this to false.
		boolean success = true;
		
		List<String> outputLines = new ArrayList<String>();
		outputLines.add(new StringBuilder().append("Downloaded newer version '").append(downloadedFileVersion).append("' of batch file '").append(scriptName).append("'").toString());

		// collect messages about the outcome
		if (overwriteOriginalFileSuccess) {
			outputLines.add(new StringBuilder().append("Overwrote original batch file '").append(scriptName).append("' with new version including copied values for variables from existing local batch file").toString());
			outputLines.add(new StringBuilder().append("Saved old version of batch file as '").append(backupFileName).append("'").toString());
			outputLines.add(new StringBuilder().append("Review settings of new batch file, make it executable again using 'chmod +x ")
					.append(scriptName).append("', and then restart the deployment by executing the new version of the batch file '").append(scriptName).append("'").toString());
		} else if (storeNewFileSuccess) {
			if (mergedVars) {
				outputLines.add(new StringBuilder().append("Saved new version including copied values for variables from existing local batch file as new file '").append(scriptName).append("'").toString());
				outputLines.add(new StringBuilder().append("Review settings of new batch file, make it executable again using 'chmod +x ")
						.append(scriptName).append("', and then restart the deployment by executing the new version of the batch file '").append(scriptName).append("'").toString());
				
			} else {
				outputLines.add(new StringBuilder().append("Saved new version as file '").append(updatedFileName).append("'").toString());
				outputLines.add(new StringBuilder().append("Update the newly downloaded file '").append(updatedFileName).append("' with the appropriate values from the original file '").append(originalFile).append("'").toString());
				outputLines.add(new StringBuilder().append("Make it executable again using 'chmod +x ").append(updatedFileName).append("'")
						.append(" and then restart the deployment by executing the new version of the file '").append(updatedFileName).append("'").toString());
			}
		} else {
			// could not write to either of the files, because an error appeared or permissions
			// was already logged inform about failure
			outputLines.add(new StringBuilder().append("Could not save new version as file '").append(updatedFileName).append("'").toString());
			outputLines.add(new StringBuilder().append("Manualy download the latest version of the file from '").append(scriptDownloadURL).append("'")
					.append(" and update it with the appropriate values from the original file '").append(originalFile).append("'").toString());
			outputLines.add(new StringBuilder().append("Make it executable again using 'chmod +x ").append(originalFile).append("'")
					.append(" and then restart the deployment by executing the new version of the file '").append(originalFile).append("'").toString());
			success = false;
		}
		
		// print information to output
		StringBuilder sb1 = new StringBuilder();
		StringBuilder sb2 = new StringBuilder();
		final int size = outputLines.size();
		for (int i=0;i<size;i++) {
			sb1.append(indentStr1).append(outputLines.get(i));
			sb2.append(outputLines.get(i));
			if (i<size-1) {
				sb1.append("\n");
				sb2.append("\n");
			}
		}
		SysOut.println(sb1.toString());
		if (isFineLoggable) debug.log(INFO, CLASSNAME, "writeBatchFiles", sb2.toString());
		
		return success;
	}
	
	/**
	 * Copies values of the named variables from the old content into the new one. The list is
	 * split on commas with no trimming, so "A, B" yields "A" and " B". Every output line,
	 * including the last, ends with "\n". The callers in this class pass only a non-null list.
	 */
	public static String mergeBatchFiles(String oldContent, String newContent, String copyVarValues) {
		List<String> newBatchFileLines = StringUtil.splitStringIntoListByNL(newContent);
		List<String> oldBatchFileLines = StringUtil.splitStringIntoListByNL(oldContent);
		List<String> copyValuesList = null;
		if (copyVarValues!=null) {
			copyValuesList = new ArrayList<String>();
			String[] splitted = copyVarValues.split(",");
			for (int i=0;i<splitted.length;i++) {
				copyValuesList.add(splitted[i]);
			}
		}
		
		// Filled from the old content; findVarValue keeps the first value found for each variable.
		Map<String,String> varValueMapping = new HashMap<String,String>();
		for (String line:oldBatchFileLines) {
			findVarValue(varValueMapping, line, copyValuesList);
		}
		
		StringBuilder sb = new StringBuilder();
		// updateVars removes each variable from copyValuesList once it has rewritten a line, so
		// only the first matching line of the new content receives the old value.
		for (String line:newBatchFileLines) {
			String result = updateVars(varValueMapping, line, copyValuesList);
			sb.append(result).append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * Looks for "NAME=" anywhere in the line by plain substring search, not anchored at the line
	 * start, and stores everything after the "=" trimmed. Example: "set PORT=9443 " with PORT
	 * gives "9443". It returns after the first listed variable that matches, even if that variable
	 * is already mapped.
	 */
	public static void findVarValue(Map<String,String> varValueMapping, String line, List<String> varNames) {
		for (String var:varNames) {
			int index = line.indexOf(new StringBuilder().append(var).append("=").toString());
			if (index!=-1) {
				// found variable in line
				if (!varValueMapping.containsKey(var)) varValueMapping.put(var, line.substring(var.length()+index+1).trim());
				return;
			}
		}
	}
	
	/**
	 * Returns the line with the old value of the first listed variable it contains, or the line
	 * unchanged. Example: map PORT to "9443" and new line "set PORT=443" gives "set PORT=9443".
	 */
	public static String updateVars(Map<String,String> varValueMapping, String line, List<String> varNames) {
		for (int i=0;i<varNames.size();i++) {
			String var = varNames.get(i);
			int index = line.indexOf(new StringBuilder().append(var).append("=").toString());
			if (index!=-1) {
				// found variable in line -> exchange value
				varNames.remove(i);
				String newValue = varValueMapping.get(var);
				if (newValue==null) {
					// variable not present in initial value mapping -> use it from the new one
					return line;
				}
				// Keeps the text up to and including "=", and anything after the old value on the
				// new line is replaced.
				return new StringBuilder().append(line.substring(0, index+var.length()+1)).append(newValue).toString();
			}
		}
		return line;
	}
	
	/**
	 * Runs one check from the command line with FINE logging for all classes and prints the
	 * working directory, the result and the collected log.
	 */
	public static void main(String[] args) {
		ILog debug = SimpleLoggingImpl.getDebugInstanceOnly("*=FINE");
		int indent = 1;
		// Sets the shared static directory name on FileUtil before any FileUtil call resolves the
		// input directory.
		FileUtil.TOOLTMPDIRNAME = "DeployAutomation";
		boolean isDevEnv = true;
		boolean isLocalFilesOnly = false;
		boolean dontLoadNewerVersion = false;
		boolean skipDownloadFromGitHub = false;

		String scriptDownloadURL = "https://scripts.example/Deployment_Automation/deployClientOnboardingStarter.bat";
		String scriptSource = "deployClientOnboardingStarter.bat";
		String scriptName = "deployClientOnboardingStarter_Modified.bat";
		String scriptVersion = "1.0.0";
		// Exactly four arguments override the defaults, in the order URL, original name, actual
		// name, local version; any other count keeps the defaults.
		if (args!=null && args.length==4) {
			scriptDownloadURL = args[0];
			scriptSource = args[1];
			scriptName = args[2];
			scriptVersion = args[3];
		} else {
			scriptDownloadURL = "https://scripts.example/Deployment_Automation/deployClientOnboardingStarter.bat";
			scriptSource = "deployClientOnboardingStarter.bat";
			scriptName = "deployClientOnboardingStarter_Modified.bat";
			scriptVersion = "1.0.0";
		}
		System.out.println(new StringBuilder().append("\n").append("Working directory: ").append(FileUtil.ensureAbsolutePathForInput(FileUtil.getInputDirectory(isDevEnv), true, isDevEnv)).append("\n").toString());
		System.out.println(new StringBuilder().append("\n").append("Updated file: ").append(checkBatchFileVersion(debug, indent, 
				isDevEnv, isLocalFilesOnly, dontLoadNewerVersion, skipDownloadFromGitHub,
				scriptDownloadURL, scriptSource, scriptName, scriptVersion)).toString());
		// Prints the messages gathered by the debug log instance after the run.
		System.out.println(new StringBuilder().append("\n").append("Log output:\n").append(debug.getLogMessageString()).toString());
		
	}
}
