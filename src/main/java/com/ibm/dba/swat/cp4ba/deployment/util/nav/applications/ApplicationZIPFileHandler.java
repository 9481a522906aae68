package com.ibm.dba.swat.cp4ba.deployment.util.nav.applications;

import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.util.general.ZIPFileHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Utility class to patch a ZIP file for usage in different geo environment
 * The patch is done based on the specified execution of the patches and the individual mappings each of them must contain.
 * 
 *
 */
public class ApplicationZIPFileHandler extends ZIPFileHandler {
	/**
	 * Used as the logger source name in every log call of this class.
	 */
	public static final String CLASSNAME = ApplicationZIPFileHandler.class.getName();
	
	/**
	 * generates a patched zip for different geos
	 * @param debug
	 * @param geo the geo, state or province that should be patched
	 * @param zipFilePath the path where the input zip file is located, and where the patched file should be stored
	 * @param zipFileName the name of the zip file
	 * @param executionOrder the execution order of the mapping tables
	 * @param mappings the individual mappings that are used to patch the zip/json file
	 * @param envVars updates for the JSON environment variables
	 * @return the path and name of the newly generated patched zip file 
	 */
	public static String generatePatchedZIP(ILog debug, GEO geo, String zipFilePath, String zipFileName, List<String> executionOrder, Map<String, String> mappings, Map<String, String> envVars) {
		// Both separators are accepted so Windows and Unix paths work. A missing one is added as
		// "/", e.g. "D:\data" and "a.zip" become "D:\data/a.zip".
		if (!zipFilePath.endsWith("/") && !zipFilePath.endsWith("\\")) {
			zipFilePath += "/";
		}
		String inputZipFileName  = zipFilePath + zipFileName;
		// The output goes into the same directory as the input, named with geo's toString and "_"
		// in front of the input name, so the input file is left in place.
		String outputZipFileName = zipFilePath + geo.toString() + "_" + zipFileName;

		
		generatePatchedZIP(debug, inputZipFileName, outputZipFileName, executionOrder, mappings, envVars);
		
		return outputZipFileName;
	}
	
	/**
	 * patch JSON structure of the env.json file which contains Environment variables
	 * @param debug
	 * @param envVars the envVariables and their value to be updated with (old) and new value as value
	 * @param content the JSON structure in a byte array
	 * @return a json blob in a byte array
	 */
	private static byte[] updateEnvVarJSON(final ILog debug, final Map<String,String> envVars, final byte[] content) {
		try {
			final boolean isFineLoggable = debug.isLoggable(CLASSNAME, LogLevel.FINE);
			
			// parse the JSON
			final JSONObject json = new JSONObject(new String(content, "UTF8"));
			
			// update the environment variables
			for (final Iterator<String> keysIter = envVars.keySet().iterator(); keysIter.hasNext(); ) {
				final String key   = keysIter.next();
				final String value = envVars.get(key);
				
				// getJSONObject throws if the value under the key is not a JSON object.
				final JSONObject envVar = json.has(key) ? json.getJSONObject(key) : null;
				
				if (envVar == null) {
					debug.logWarning(CLASSNAME, "updateEnvVarJSON", new StringBuilder().append("Environment variable '").append(key).append("' not found").toString());
				} else {
					if (envVar.has("values") && envVar.getJSONObject("values").has("d")) {
						// The message is built only when FINE is enabled, so the string work is
						// skipped otherwise.
						if (isFineLoggable) debug.logFine(CLASSNAME, "updateEnvVarJSON", new StringBuilder().append("Updating environment variable '").append(key).append("' with value '").append(value).append("', previous value '").append(envVar.getJSONObject("values").getString("d")).append("'").toString());
						envVar.getJSONObject("values").put("d", value);
					}
				}
			}
			
			// The JSON is written back with an indent of 1. Whitespace and key order may therefore
			// differ from the input file even when no value changed.
			return json.toString(1).getBytes("UTF8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * generates a patched zip for different geos
	 * @param debug
	 * @param inputZipFileName the name of the input zip file
	 * @param outputZipFileName the name of the output zip file
	 * @param executionOrder the execution order of the mapping tables
	 * @param mappings the individual mappings that are used to patch the zip/json file
	 * @param envVars updates for the JSON environment variables
	 */
	public static void generatePatchedZIP(ILog debug, String inputZipFileName, String outputZipFileName, List<String> executionOrder, Map<String, String> mappings, Map<String, String> envVars) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start             = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "generatePatchedZIP", "> Entering");

		try {
			final Map<String, byte[]> zipContent = parseZIP(debug, inputZipFileName);
			
			for (Iterator<Map.Entry<String, byte[]>> iter = zipContent.entrySet().iterator(); iter.hasNext(); ) {
				final Map.Entry<String, byte[]> entry = iter.next();

				// Text replacement runs only on entries under "models/", and only when mappings
				// has entries. The mappings are applied in the order given by executionOrder.
				if (entry.getKey().startsWith("models/") && mappings != null && !mappings.isEmpty()) {
					if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "generatePatchedZIP", new StringBuilder().append("File '").append(entry.getKey()).append("' is looked at for patching").toString());
					
					PatchResult patchResult = updateFile(debug, entry.getKey(), entry.getValue(), new FilePatchInfo(null, null, null, FilePatchInfo.PATCHTYPE.REPLACETEXT, executionOrder, mappings, null));
					
					if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "generatePatchedZIP", new StringBuilder().append("File '").append(entry.getKey()).append("' ").append(patchResult).toString());
					
					// The patched text is stored as UTF-8 bytes, replacing the original entry
					// bytes.
					zipContent.put(entry.getKey(), patchResult.patchedFile.getBytes("UTF8"));
				}
				
				// Any entry whose path ends in "env.json" matches, wherever it sits in the
				// archive. Nothing happens when envVars is null or empty.
				if (entry.getKey().endsWith("env.json") && envVars != null && !envVars.isEmpty()) {
					if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "generatePatchedZIP", new StringBuilder().append("Environment variable file '").append(entry.getKey()).append("'").toString());
					
					zipContent.put(entry.getKey(), updateEnvVarJSON(debug, envVars, entry.getValue()));
				}
			}
			
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "generatePatchedZIP", new StringBuilder().append("Writing patched zip to disk '").append(outputZipFileName).append("'").toString());
			createModifiedZIP(zipContent, outputZipFileName);
		} catch (Exception e) {
			// Any failure, including from createModifiedZIP, is rethrown unchecked with the input
			// file name. In that case the output file may not exist.
			throw new RuntimeException(new StringBuilder().append("Error patching zip file '").append(inputZipFileName).append("' ").append(e).toString(), e);
		} finally {
			// This runs in finally, so the exit line with elapsed milliseconds is logged on
			// failure as well.
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "generatePatchedZIP", System.currentTimeMillis()-start, new StringBuilder().append("< Exiting - Patched ZIP '").append(outputZipFileName).append("'").toString());
		}
		
	}
	
	/**
	 * A hard-coded local example run with FINEST logging. It prints the output path and the
	 * collected log.
	 */
	private static void samplePatchApp() {
		final SimpleLoggingImpl debug = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
		
		final String zipFilePath = "D:\\01 SWAT\\Jam\\2025";
		final String zipFileName = "ClientOnboardingRequest (Content Assistant final).zip";
		
		final List<String> executionOrder = new ArrayList<String>();
		executionOrder.add("BAWTOS");
		executionOrder.add("cp4badmin");
		
		final Map<String, String> mappings = new HashMap<String, String>();
		mappings.put("BAWTOS",    "OS3");
		mappings.put("cp4badmin", "jdoe%252Fsample_xx%252Fexample%252Fcom"); // It seems that the "%" is quoted with "%25" in the zip file

		final Map<String, String> envVars = new HashMap<String, String>();
		envVars.put("contentAssistantFeatureOnlyForUser", "cp4badmin");
		envVars.put("contentAssistantFeatureEnabled", "false");
		envVars.put("evObjectStoreName", "baw_tos");
		envVars.put("enableLogging", "false");
		envVars.put("userPrompt", "PROMPT");
		envVars.put("graphQLURL", "https://demo.net");
		
		final String patchedZIPFile = ApplicationZIPFileHandler.generatePatchedZIP(debug, GEO.DEFAULT, zipFilePath, zipFileName, executionOrder, mappings, envVars);
		System.out.println(patchedZIPFile);
		
		System.out.println(debug.getLogMessageString());
	}
	
	public static void main(String[] args) {
		ApplicationZIPFileHandler.samplePatchApp();
	}
}
