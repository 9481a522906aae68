/*
 * Writes a patched copy of a properties file next to the original. generatePatchedProperties
 * builds the path, reads the text, and passes it to updateFile. updateFile applies each mapping
 * entry in turn, either as a regex replacement or as a removal of lines. The result is written
 * back under a GEO-prefixed file name, and that new path is returned.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop;

import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.util.FileUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DesktopFileHandler {
	public static final String CLASSNAME = DesktopFileHandler.class.getName();
	
	/**
	 * The base path may end in either separator. Any failure while reading, patching or writing
	 * comes back as a RuntimeException that wraps the cause.
	 */
	public static String generatePatchedProperties(final ILog logImpl, GEO geo, String commonContentBasePath, String FileName, Map<String, String> valueMappingMap) {
		final boolean isFineLoggable = logImpl.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) logImpl.log(LogLevel.FINE,CLASSNAME, "generatePatchedProperties", "> Entering");
		
		// Adds a separator only when none is present, so "/data/icn" becomes "/data/icn/" and
		// "C:\icn\" stays as it is.
		if ((!commonContentBasePath.endsWith("/")) && (!commonContentBasePath.endsWith("\\"))) {
			commonContentBasePath = commonContentBasePath + "/";
		}
		
		final String propsFileNameAndPath = commonContentBasePath + FileName; 
		
		String newFile = null;
		try {
			if (isFineLoggable) logImpl.log(LogLevel.FINE,CLASSNAME, "generatePatchedProperties", "File '"+ propsFileNameAndPath +"' will be patched");
			
			final String fileContent = FileUtil.readFileToString(propsFileNameAndPath);
			final String newContent = updateFile(logImpl, FileName, fileContent, valueMappingMap);
			// The output name is the base path, then geo.toString(), an underscore and the file
			// name. For example, "Desk.properties" with a geo whose toString() gives "EMEA"
			// becomes "EMEA_Desk.properties" in the same folder.
			newFile = commonContentBasePath + geo.toString() + "_" + FileName;
			
			if (isFineLoggable) logImpl.log(LogLevel.FINE,CLASSNAME, "generatePatchedProperties", "Writing patched properties to disk '"+ newFile +"'");
			FileUtil.writeStringToFile(newFile, newContent);
		} catch (final Exception e) {
			throw new RuntimeException("Error patching properties file '"+ propsFileNameAndPath +"' " + e, e);
		} finally {
			// If reading or patching throws before the output name is assigned, newFile is still
			// null here and in the exit log.
			if (isFineLoggable) logImpl.log(LogLevel.FINE,CLASSNAME, "generatePatchedProperties", System.currentTimeMillis() - start, "< Exiting - Patched properties '"+ newFile +"'");
		}
		
		return newFile;
	}
	
	
	/**
	 * Entries are applied in the map's iteration order, and each entry works on the result of the
	 * ones before it. The order is not fixed for a HashMap, so overlapping keys can give different
	 * results. Returns the fully patched text.
	 */
	private static String updateFile(final ILog logImpl, final String fileName, final String fileContent, final Map<String, String> valueMapping) {
		final boolean isFineLoggable = logImpl.isFineLoggable(CLASSNAME);
		final boolean isFinestLoggable = logImpl.isFinestLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		
		if (isFineLoggable) logImpl.log(LogLevel.FINE,CLASSNAME, "updateFile", "> Entering");
		
		try {
			String content = fileContent;
			
			for( final Iterator<Map.Entry<String, String>> iter = valueMapping.entrySet().iterator(); iter.hasNext(); ) {
				final Map.Entry<String, String> entry = iter.next();
				String value = entry.getValue();
				
				// "&delete&" removes all lines starting with the key; "&delete&|<key>" skips the removal
				if (value.startsWith("&delete&")) {
					final int pipeIndex = value.indexOf("|");
					if (pipeIndex != -1) {
						// The text after the first pipe is compared with the entry's own key. Only
						// an exact match skips the removal; any other suffix still deletes the
						// lines.
						final String compareValue = value.substring(pipeIndex + 1);
						if (compareValue.equals(entry.getKey())) {
							continue;
						}
						
						value = value.substring(0, pipeIndex);
					}
					
					// Arrays.asList returns a fixed-size list, so the lines are copied into an
					// ArrayList before anything is removed. The split accepts CRLF, LF or CR
					// endings, and String.split drops trailing empty lines.
					final List<String> lines = Arrays.asList(content.split("\r?\n|\r"));
					final List<String> resultList = new ArrayList<>();
					resultList.addAll(lines);
					// Iterating from the end means removing an element never shifts an index that
					// is still to be checked.
					for (int i = resultList.size() - 1; i >= 0; i--) {
						// The match is a plain prefix test. Key "repository.navigator.x" removes
						// both "repository.navigator.x=1" and "repository.navigator.xyz=2".
						if (resultList.get(i).startsWith(entry.getKey())) {
							resultList.remove(i);
						}
					}
					
					final StringBuilder sb = new StringBuilder();
					for(final String s: resultList) {
						// Every kept line, the last one included, is rewritten with a CRLF ending
						// whatever the original line endings were.
						sb.append(s).append("\r\n");
					}
					content = sb.toString();
				} else {
					// Both arguments are regex-based. The key is a regular expression and the
					// value a replacement string, so "." matches any character and "$" or "\" in
					// the value have special meaning.
					content = content.replaceAll(entry.getKey(), entry.getValue());
				}
			}
			
			// Logs whether the overall content differs from the input, not which entries matched.
			if (isFinestLoggable) logImpl.log(LogLevel.FINEST,CLASSNAME, "updateFile", fileName +":  modified '"+ (!fileContent.equals(content)) +"'");
			return content;
		} finally {
			if (isFineLoggable) logImpl.log(LogLevel.FINE,CLASSNAME, "updateFile", System.currentTimeMillis() - start, "< Exiting");
		}
	}
	
	/**
	 * Runs a sample patch against a fixed local folder with two replacements and one delete
	 * mapping. It prints the new file path and then the collected debug log.
	 */
	public static void main(String[] args) {
		final String filePath = "D:\\02 Develop\\ws\\TechJam\\TechJamStats-POI309\\resources\\deployment\\common-21.0.3\\7_ICN";
		final String fileName = "ClientOnboardingRequestDesktop.properties";
		
		final ILog debug = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
		final Map<String, String> valueMapping = new HashMap<>();
		valueMapping.put("repositories=icmbawtos", "repositories=icmtarget");
		valueMapping.put("defaultRepository=icmbawtos", "defaultRepository=icmtarget");
		valueMapping.put("repository.navigator.icmbawtos", "&delete&");
		
		System.out.println(generatePatchedProperties(debug, GEO.EMEA, filePath, fileName, valueMapping));
		System.out.println(debug.getLogMessageString());
	}
}
