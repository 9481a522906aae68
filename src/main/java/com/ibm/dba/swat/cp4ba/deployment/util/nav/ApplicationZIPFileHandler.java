package com.ibm.dba.swat.cp4ba.deployment.util.nav;

import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.general.ZIPFileHandler;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ApplicationZIPFileHandler extends ZIPFileHandler {

	public static final String CLASSNAME = ApplicationZIPFileHandler.class.getName();

	/**
	 * Generates a patched ZIP file under the same name as the original one and adding geo in front of the file name
	 * 
	 * @param debug
	 * @param geo               - the geo id for this patched ZIP
	 * @param zipFilePath       - path of the original ZIP file
	 * @param zipFileName       - name of the original ZIP file
	 * @param executionOrder    - the execution order 
	 * @param mappings			- text replacements applied to the model files
	 * @return file name of the patched ZIP
	 */
	public static String generatePatchedZIP(ILog debug, GEO geo, String zipFilePath, String zipFileName, List<String> executionOrder, Map<String, String> mappings) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "generatePatchedZIP", "> Entering");
		}

		// Adds a separator so the file name can be appended directly; a path already ending in
		// either slash style is left as is.
		if (!(zipFilePath.endsWith("/") || zipFilePath.endsWith("\\"))) {
			zipFilePath = new StringBuilder().append(zipFilePath).append("/").toString();
		}
		
		final String zipFileNameAndPath = new StringBuilder().append(zipFilePath).append(zipFileName).toString();
		String newFile = null;
		try {
			Map<String, byte[]> zipContent = parseZIP(debug, zipFilePath, zipFileName);
			
			// Null or empty mappings skip patching, and every entry is written back unchanged.
			if (mappings != null &&  !mappings.isEmpty()) { 
				Iterator<Map.Entry<String, byte[]>> iter = zipContent.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, byte[]> entry = iter.next();
					// patch model files
					if (entry.getKey().startsWith("models/")) {
						if (isFineLoggable) {
							debug.log(LogLevel.FINE, CLASSNAME, "generatePatchedZIP", new StringBuilder().append("File '").append(entry.getKey()).append("' will be patched").toString());
						}
						
						// Each file under models/ gets its own text-replacement patch built from
						// executionOrder and mappings; other entries pass through.
						FilePatchInfo filePatchInfo = new FilePatchInfo(null, null, null, FilePatchInfo.PATCHTYPE.REPLACETEXT, executionOrder, mappings, null);
						PatchResult patchResult = updateFile(debug, entry.getKey(), entry.getValue(), filePatchInfo);
						
						// The patched text is encoded as UTF-8 and stored under the same entry
						// name.
						zipContent.put(entry.getKey(), patchResult.patchedFile.getBytes("UTF8"));
					}
				}
			}
			
			// The output sits next to the original with the geo prefixed, e.g. "/tmp/apps/" and
			// "app.zip" give "/tmp/apps/<geo>_app.zip".
			newFile = new StringBuilder().append(zipFilePath).append(geo.toString()).append("_").append(zipFileName).toString();
			
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "generatePatchedZIP", new StringBuilder().append("Writing patched zip to disk '").append(newFile).append("'").toString());
			}
			createModifiedZIP(zipContent, newFile);
		} catch (Exception e) {
			// Any failure is rethrown unchecked with the original path; newFile then stays null,
			// which the exit log shows.
			throw new RuntimeException(new StringBuilder().append("Error patching zip file '").append(zipFileNameAndPath).append("' ").append(e).toString(), e);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "generatePatchedZIP", (System.currentTimeMillis() - start), new StringBuilder().append("< Exiting - Patched ZIP '").append(newFile).append("'").toString());
			}
		}
		return newFile;
	}
}
