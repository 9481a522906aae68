/*
 * Static helpers that resolve working directories and read, write and list files. Directory
 * resolution rests on shared static state: TOOLTMPDIRNAME must be set before any dev-environment
 * lookup, and a non-null GLOBALOUTPUTDIRECTORY overrides the output base.
 * ensureAbsolutePathForInput and ensureAbsolutePathForOutput prefix relative paths with the
 * directory those lookups return. Most readers and writers wrap IO failures in unchecked
 * exceptions, and the writers delete an existing target only when overwrite is true.
 * findLatestFileForCP4Version falls back to earlier-version file names supplied by
 * SemanticVersion.
 */
package com.ibm.dba.swat.cp4ba.util;

import com.ibm.dba.swat.cp4ba.util.versioning.SemanticVersion;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

public class FileUtil {
	/**
	 * Platform separator from the system property; within this class it is used only to join the
	 * parent path in findLatestFileForCP4Version, while every other helper here builds paths with
	 * "/".
	 */
	public final static String    FILESEPERATOR;
	/**
	 * Subfolder name under the system temp dir; it must be assigned before getInputDirectory(true)
	 * runs, or before getOutputDirectory(true) runs while no global output directory is set, else
	 * those calls throw IllegalArgumentException.
	 */
	public static String 		  TOOLTMPDIRNAME = null;
	/**
	 * It also wins when isDevEnv is false; getOutputDirectory appends a missing "/" and creates
	 * the folder on each call.
	 */
	public static String 		  GLOBALOUTPUTDIRECTORY = null; // if set, take this output directory as the base
	
	private final static String USERDIR;
	private final static String TMPDIR;
	
	static {
		// Backslashes become "/" and a slash is appended, e.g. C:\work becomes C:/work/, so
		// callers can concatenate file names directly.
		USERDIR   = new StringBuilder(System.getProperty("user.dir").replace('\\','/')).append("/").toString();
		
		// The slash is appended only when missing, so TMPDIR + TOOLTMPDIRNAME never runs two names
		// together.
		String tmpdir = System.getProperty("java.io.tmpdir").replace('\\','/');
		if (! tmpdir.endsWith("/"))
			tmpdir += "/";
		TMPDIR = tmpdir;
		
		FILESEPERATOR = System.getProperty("file.separator"); 
	}
	
	/**
	 * In the dev environment it returns TMPDIR + TOOLTMPDIRNAME + "/", creating that folder on
	 * demand; otherwise it returns the user dir. GLOBALOUTPUTDIRECTORY is not consulted here.
	 */
	public final static String getInputDirectory(boolean isDevEnv) {
		String dir = null;
		if (isDevEnv) {
			if (TOOLTMPDIRNAME == null)
				throw new IllegalArgumentException("Static variable 'TOOLTMPDIRNAME' not initialized");
			
			dir = TMPDIR + TOOLTMPDIRNAME + "/";
			File tmpDir = new File(dir);
			if (! tmpDir.exists()) {
				// mkdir creates only the last segment, so a missing parent folder makes this fail
				// with RuntimeException.
				if (! tmpDir.mkdir())
					throw new RuntimeException("Could not create tmp directory '"+tmpDir+"'");
			}
		}
		else {
			dir = USERDIR;
		}
		
		return dir;
	}
	
	public final static String getOutputDirectory(boolean isDevEnv) {
		String dir = null;
		// Precedence: dev environment without a global directory uses the temp folder, a set
		// global directory is used whatever isDevEnv is, otherwise the user dir.
		if (isDevEnv && GLOBALOUTPUTDIRECTORY == null) {
			if (TOOLTMPDIRNAME == null)
				throw new IllegalArgumentException("Static variable 'TOOLTMPDIRNAME' not initialized");
			
			dir = TMPDIR + TOOLTMPDIRNAME + "/";
			File tmpDir = new File(dir);
			if (! tmpDir.exists()) {
				if (! tmpDir.mkdir())
					throw new RuntimeException("Could not create tmp directory '"+tmpDir+"'");
			}
		}
		else if (GLOBALOUTPUTDIRECTORY != null) {
			dir = GLOBALOUTPUTDIRECTORY;
			if (! dir.endsWith("/"))
				dir += "/";
			File globalOutputDirectory = new File(dir);
			if (! globalOutputDirectory.exists()) {
				if (! globalOutputDirectory.mkdir())
					throw new RuntimeException("Could not create base output directory '"+globalOutputDirectory+"'");
			}
		}
		else {
			dir = USERDIR;
		}
		
		return dir;
	}
	
	public static String getPathForClass(Class clazz) {
		// Package part of the class name as a path, e.g. com.foo.Bar gives com/foo; a class in the
		// default package has no '.', so substring(0, -1) throws.
		return clazz.getName().substring(0, clazz.getName().lastIndexOf('.')).replace('.','/');
	}
	
	public static InputStream loadFileFromClassPathAsInputStream(Class clazz, String fileName) {
		// Resolved relative to the class's package through the context class loader;
		// getResourceAsStream returns null when the resource is absent.
		return Thread.currentThread().getContextClassLoader().getResourceAsStream(getPathForClass(clazz) + "/" + fileName);
	}
	
	public static String loadFileFromClassPathAsString(Class clazz, String fileName) {
		// A missing resource passes null to readStringFromInputStream, where building the reader
		// fails and the failure surfaces as RuntimeException.
		return readStringFromInputStream(Thread.currentThread().getContextClassLoader().getResourceAsStream(getPathForClass(clazz) + "/" + fileName));
	}
	
	public static void deleteFile(String fileName) throws IOException {
		Files.delete(Paths.get(fileName));
	}
	
	/**
	 * Decodes UTF-8 one char at a time through a buffered reader, closes the given stream on exit,
	 * and rethrows any failure as RuntimeException.
	 */
	public static String readStringFromInputStream(InputStream in) {
		try (
				Reader reader = new BufferedReader(new InputStreamReader(in, Charset.forName(StandardCharsets.UTF_8.name())));
		) {
			int c = 0;
            StringBuilder textBuilder = new StringBuilder();
            while ((c = reader.read()) != -1) {
                textBuilder.append((char) c);
            }
            return textBuilder.toString();
            
		} catch (Exception e) {
			throw new RuntimeException("Error reading String from InputStream " + e, e);
		}
	}
	
	public static void writeStringToFile(String fileName, String content) {
	    // FileWriter truncates an existing file and encodes with the platform default charset,
	    // while the read helpers here decode UTF-8.
	    try (FileWriter writer = new FileWriter(fileName);
	         BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
	        bufferedWriter.write(content);
	    }catch(IOException e){
	        throw new RuntimeException("Error writing file " + e, e);
	    }		
	}
	
	public static void writeInputStreamToFile(InputStream initialStream, String fileName) {
		File targetFile = new File(fileName);
		try {
		    // REPLACE_EXISTING overwrites the target; Files.copy leaves initialStream open, so the
		    // caller still has to close it.
		    Files.copy(
		      initialStream, 
		      targetFile.toPath(), 
		      StandardCopyOption.REPLACE_EXISTING);
			
		} catch (IOException e) {
			throw new RuntimeException("Error writing file " + e, e);
		}		
	}
	
	public static void writeByteArrayToFile(String fileName, boolean overwrite, byte[] content) {
		File targetFile = new File(fileName);
		// With overwrite false an existing file is rejected; the boolean result of delete is
		// ignored, and FileOutputStream truncates anyway.
		if (targetFile.exists()) {
			if (! overwrite)
				throw new IllegalArgumentException("File '"+fileName+"' already exists");
			targetFile.delete();
		}
		
		OutputStream out = null;
		try {
			out = new FileOutputStream(targetFile);
	    	out.write(content);
		} catch (IOException e) {
			throw new RuntimeException("Error writing file " + e, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// A close failure is only logged, so a write that already succeeded is not
					// reported as failed.
					System.out.println("Error closing FileOutputStream " + e);
					e.printStackTrace();
				}
			}
		}
	}	
	
	public static void writeToFile(String fileName, boolean overwrite, ByteArrayOutputStream out) {
		File file = new File(fileName);
		if (file.exists()) {
			if (! overwrite)
				throw new IllegalArgumentException("File '"+fileName+"' already exists");
			file.delete();
		}
		
		FileOutputStream fileOut = null;
		try {
			fileOut = new FileOutputStream(fileName);
			fileOut.write(out.toByteArray());
		}
		catch(Exception e) {
			// Unlike writeByteArrayToFile, write failures here surface as
			// IllegalArgumentException.
			throw new IllegalArgumentException("Error writing file '"+fileName+"' " + e, e);
		}
		finally {
			try {
				if(fileOut!=null)
					fileOut.close();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}		
	}
	
	public static void writeToFile(String fileName, boolean overwrite, String out) {
		File file = new File(fileName);
		if (file.exists()) {
			if (! overwrite)
				throw new IllegalArgumentException("File '"+fileName+"' already exists");
			file.delete();
		}
		
		FileOutputStream fileOut = null;
		try {
			fileOut = new FileOutputStream(fileName);
			// getBytes() encodes with the platform default charset.
			fileOut.write(out.getBytes());
		}
		catch(Exception e) {
			throw new IllegalArgumentException("Error writing file '"+fileName+"' " + e, e);
		}
		finally {
			try {
				if(fileOut!=null)
					fileOut.close();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}		
	}
	

	/**
	 * The returned stream is open and belongs to the caller to close.
	 */
	public static InputStream readFileIntoInputStream(String fileName) throws FileNotFoundException {
	    File initialFile = new File(fileName);
	    return new FileInputStream(initialFile);
	}
	
	public static Reader readFileIntoReader(String fileName) throws FileNotFoundException {
	    File initialFile = new File(fileName);
	    return new BufferedReader(new InputStreamReader(new FileInputStream(initialFile), StandardCharsets.UTF_8));
	}
	
	public static String readFileToString(String filename) throws IOException
	{
	    StringBuilder contentBuilder = new StringBuilder();

	    try (Stream<String> stream = Files.lines( Paths.get(filename), StandardCharsets.UTF_8))
	    {
	        // Each line is re-terminated with "\n", so CRLF input comes back as LF, a last line
	        // without newline gains one, and an empty file yields "".
	        stream.forEach(s -> contentBuilder.append(s).append("\n"));
	    }
	    return contentBuilder.toString();
	}
	
	public static List<String> readTextFileAsLines(String filename) throws IOException {
		return readTextFileAsLines(filename, StandardCharsets.UTF_8);
	}
	
	public static List<String> readTextFileAsLines(String filename, Charset charset) throws IOException {
		List<String> result = new ArrayList<String>();
		
		// Files.lines reports undecodable bytes as UncheckedIOException while the stream is
		// consumed, not as IOException.
		try (Stream<String> stream = Files.lines( Paths.get(filename), charset)) {
	        stream.forEach(s -> result.add(s));
	    }
		
		return result;
	}
	
	public static void readPropertiesFileUTF8(Properties props, String filename) throws FileNotFoundException, IOException {
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(filename), StandardCharsets.UTF_8)) {
			
			// Keys read from the file overwrite any the given Properties already hold.
			props.load(in);
		}
	}
	
	/**
	 * Returns false only when checkForDuplicate finds an equal line; every other path inserts and
	 * returns true. With afterLastNonEmptyLine it scans from the end and inserts at the index of
	 * the last blank line, pushing that blank line down: ["a","b",""] becomes ["a","b",new,""],
	 * and ["a","","b"] becomes ["a",new,"","b"]. With no blank line, or the flag false, it
	 * appends.
	 */
	public static boolean addLineAfterLast(List<String> content, String newLine, boolean afterLastNonEmptyLine, boolean checkForDuplicate) {
		if (checkForDuplicate) {
			if (content.contains(newLine)) {
				return false;
			}
		}
		
		if (afterLastNonEmptyLine) {
			for (int i=(content.size()-1); i>=0; i--) {
				String line = content.get(i);
				// null and whitespace-only lines count as blank.
				if (line == null || line.length() == 0 || line.trim().length() == 0) {
					// add this new line at this position
					content.add(i, newLine);
					return true;
				}
			}
			
			content.add(newLine);
			return true;
		}
		else {
			content.add(newLine);
			return true;
		}
	}
	
	public static void writeToFile(String fileName, boolean overwrite, List<String> lines) {
		File file = new File(fileName);
		if (file.exists()) {
			if (! overwrite)
				throw new IllegalArgumentException("File '"+fileName+"' already exists");
			file.delete();
		}
		
		try (BufferedWriter br = new BufferedWriter(new FileWriter(fileName));) {
			//iterate list
		    for(String str: lines){
		        // Every line, including the last, is followed by "\n"; FileWriter uses the
		        // platform default charset.
		        br.write(str+"\n");
		    }
		    br.close();
		} catch (Exception e) {
			throw new IllegalArgumentException("Error writing file '"+fileName+"' " + e, e);
		}
	}
	
	public static byte[] readFileIntoByteArray(String filename) throws FileNotFoundException {
		// The explicit existence check yields a checked FileNotFoundException; any other read
		// error becomes RuntimeException.
		if (! new File(filename).exists()) {
			throw new FileNotFoundException("File '"+filename+"' not found");
		}
		try {
			return Files.readAllBytes(Paths.get(filename));
		} catch (IOException e) {
			throw new RuntimeException("Unable to read file '"+filename+"' - Error: "+e, e);
		}
	}
	
	/**
	 * Returns the prefix up to and including the last separator. A backslash takes priority, so
	 * "a\\b/c.txt" gives "a\\"; with no separator pos is -1 and the result is "".
	 */
	public static String extractPath(String fileName) {
		int pos = fileName.lastIndexOf('\\');
		if (pos == -1)
			pos = fileName.lastIndexOf('/');
		
		return fileName.substring(0, pos+1);
	}
	
	public static boolean isAbsolutePath(String path) {
		if (path != null) {
			path = path.trim();
			// Trimmed first; absoluteness follows platform rules, so "/x" counts as absolute on
			// Unix but not on Windows.
			return Paths.get(path).isAbsolute();
		}
		else {
			return false;
		}
	}
	
	public static String ensureTrailingSlash(String path) {
		if (path.endsWith("/") || path.endsWith("\\"))
			return path;
		
		return path + "/";
	}
	
	public static String ensureAbsolutePathForInput(String path, boolean trailingBackslash, boolean isDevEnv) {
		return ensureAbsolutePath(path, trailingBackslash, isDevEnv, true);
	}

	public static String ensureAbsolutePathForOutput(String path, boolean trailingBackslash, boolean isDevEnv) {
		return ensureAbsolutePath(path, trailingBackslash, isDevEnv, false);
	}
	
	/**
	 * null is returned unchanged. The flag named trailingBackslash appends "/", not a backslash.
	 */
	private static String ensureAbsolutePath(String path, boolean trailingBackslash, boolean isDevEnv, boolean isInput) {
		if (path != null) {
			path = path.trim();
			// Checked before the base lookup, so absolute paths never trigger directory creation
			// or the TOOLTMPDIRNAME check.
			boolean isAbsolute = Paths.get(path).isAbsolute();
			if (! isAbsolute) {
				String directory = isInput ? getInputDirectory(isDevEnv) :  getOutputDirectory(isDevEnv);
				// One leading separator is dropped to avoid a doubled slash, e.g. "\\data" with
				// base "/home/u/" gives "/home/u/data".
				if (path.startsWith("/") || path.startsWith("\\")) {
					path = directory + path.substring(1);
				}
				else {
					path = directory + path;
				}
			}
			
			if (trailingBackslash && !(path.endsWith("/") || path.endsWith("\\"))) {
				path = path + "/";
			}
			
			return path;
		}
		else {
			return path;
		}
	}
	
	public static File[] listFilesInDirectory(String directory) {
		return listFilesWithEnding(directory, null, null, null, false);
	}
	
	public static File[] listFilesWithEnding(String directory, String fileEnding) {
		return listFilesWithEnding(directory, null, null, fileEnding, false);
	}
	
	/**
	 * Filters are lowercased once here and each name in the filter; a null filter is skipped, and
	 * a name must pass every non-null one.
	 */
	public static File[] listFilesWithEnding(String directory, String containsString, String notContainsString, String fileEnding, final boolean ignoreCase) {
		if (ignoreCase) {
			if (fileEnding != null)
				fileEnding = fileEnding.toLowerCase();
			if (containsString != null)
				containsString = containsString.toLowerCase();
			if (notContainsString != null)
				notContainsString = notContainsString.toLowerCase();
		}
		
		return listFilesWithEndingInternal(directory, containsString, notContainsString, fileEnding, ignoreCase);
	}
	
	private static File[] listFilesWithEndingInternal(String directory, final String containsString, final String notContainsString, final String fileEnding, final boolean ignoreCase) {
        File dir = new File(directory);
        // listFiles returns null when the directory does not exist or cannot be read;
        // subdirectories are returned too when their names match.
        return dir.listFiles(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String name) {
        	  if (ignoreCase)
        		  name = name.toLowerCase();
        	  
        	  if (containsString != null && ! name.contains(containsString))
        		  return false;
        	  
        	  if (notContainsString != null && name.contains(notContainsString))
        		  return false;
            
        	  if (fileEnding != null && ! name.endsWith(fileEnding))
        		  return false;
        	  
        	  return true;
          }
        } );
	}

	/**
	 * Returns fileName if it exists; otherwise it tries the earlier-version names of the base name
	 * in list order and returns the first that exists, or null.
	 */
	public static String findLatestFileForCP4Version(String fileName) {
		File file = new File(fileName);
		if (file.exists())
			return fileName;
		
		String name = file.getName();
		String path = file.getParent();
		List<String> previousIFVersionNames = SemanticVersion.getListOfNamesWithEarlierVersions(name);
		if (previousIFVersionNames.isEmpty())
			return null;
		
		for (String version : previousIFVersionNames) {
			// A bare name with no parent is checked relative to the working directory.
			String tmpFileName = (path == null) ? version : path + FILESEPERATOR + version;
			if (new File(tmpFileName).exists())
				return tmpFileName;
		}
		
		return null;
	}
	
	public static String getFileLastModifiedAsString(String fileName, boolean failSilent) {
		try {
			Path file = Paths.get(fileName);			
			FileTime lastModifiedTime = (FileTime) Files.getAttribute(file, "lastModifiedTime");
	        
	        return DateUtil.formatDateTime(lastModifiedTime);
		}
		catch (Exception e ) {
			// failSilent trades the exception for a placeholder text that callers can display.
			if (failSilent)
				return "-error getting last modified date-";
			else
				throw new RuntimeException(e);
		}
	}
	
}
