/*
 * Static helpers for list merging, indentation, stream copying, in-memory zip building, byte-size
 * and percentage formatting, masked password display and finding the jar the program runs from.
 * The jar-lookup methods build on one another: getRunFromJarFull scans the class path for
 * manifests, and isRunFromJar and getRunFromJarFileNameOnly both call it and read its sentinel
 * strings. The methods keep no state between calls apart from the platform constants read once at
 * class load.
 */
package com.ibm.dba.swat.cp4ba.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Util {
	private final static String CLASSNAME = Util.class.getName();
	
	public static final String INDENTSTR = "  ";
	public static final String OS_NAME = System.getProperty("os.name");
	/**
	 * Decides which URL prefix getRunFromJarFull strips, so a Windows path keeps its drive letter
	 * first.
	 */
	public static final boolean ISONWINDOWS = OS_NAME.startsWith("Windows");

	/**
	 * Changes source in place, so it must be mutable; items in toBeMerged that source already
	 * holds are skipped, duplicates already inside source stay, and the result is put in natural
	 * string order.
	 */
	public static void mergeListsWithoutDuplicates(List<String> source, List<String> toBeMerged) {
		for (String x : toBeMerged) {
			if (!source.contains(x)) {
				source.add(x);
			}
		}
		Collections.sort(source);
	}

	/**
	 * A null or out-of-range value such as "3000000000" makes valueOf throw NumberFormatException,
	 * so the result is false.
	 */
	public static boolean isInteger(String value) {
		try {
			Integer.valueOf(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Zero or any negative count returns an empty string because the loop never runs.
	 */
	public static String indent(int indent) {
		if (indent==0) return "";
		if (indent==1) return INDENTSTR;
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<indent; i++) {
			sb.append(Util.INDENTSTR);
		}
		return sb.toString();
		
	}

	public static String indentString(String base, int indent) {
		String ind = indent(indent);
		StringBuilder sb = new StringBuilder();
		// Splitting on \R accepts CRLF, CR or LF, and the lines are rejoined with LF only, so
		// "a\r\nb" at indent 1 becomes "  a\n  b"; trailing empty lines are dropped by split.
		String[] lines = base.split("\\R");
		int length = lines.length;
		for (int i=0; i<length; i++) {
			sb.append(ind).append(lines[i]);
			if (i<length-1) sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Reads until end of stream without closing it; any read failure is rethrown unchecked.
	 */
	public static byte[] getByteArray(InputStream in) {
		try {
		    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		    int nRead;
		    byte[] data = new byte[2048];

		    while ((nRead = in.read(data, 0, data.length)) != -1) {
		        buffer.write(data, 0, nRead);
		    }

		    buffer.flush();

		    return buffer.toByteArray();			
		} catch (Exception e) {
			throw new RuntimeException("Error reading input stream " + e, e);
		}
	}

	/**
	 * Returns the jar path with "file:/" cut off on Windows ("file:" elsewhere), e.g.
	 * ".../file:/C:/x/app.jar!/META-INF/MANIFEST.MF" gives "C:/x/app.jar". Returns null when no
	 * manifest lies inside a jar.
	 */
	public static String getRunFromJarFull() {
		try {
            String finalJarPath = null;

            Enumeration<URL> resources = ClassLoader.getSystemClassLoader().getResources("META-INF/MANIFEST.MF");
            while (resources.hasMoreElements()) {
            	// more than one manifest on the class path: not a single executable jar
            	if (finalJarPath != null) {
            		return "Not run within executable jar";
            	}
            	URL url = resources.nextElement();
	            String jarPath = url.getPath();
            	int index = jarPath != null ? jarPath.indexOf("!/META-INF/MANIFEST.MF") : -1;
	            if (index != -1) {
	            	finalJarPath = jarPath.substring(0, index);
	            	// On other systems only "file:" is cut, so "file:/opt/app.jar" keeps its slash
	            	// and gives "/opt/app.jar".
	            	index = finalJarPath != null ? finalJarPath.indexOf("file:/") : -1;
	            	if (index != -1) {
	            		finalJarPath = finalJarPath.substring(index+(ISONWINDOWS ? "file:/" : "file:").length());
	            	}
	            }
            }
            return finalJarPath;
	    } catch (IOException e) {
	        e.printStackTrace();
	        return "-unknown-";
	    }
		
	}

	public static boolean isRunFromJar() {
		try {
			// Must match the text getRunFromJarFull returns exactly.
			String jarPath = getRunFromJarFull();
			return jarPath != null && !"-unknown-".equals(jarPath)
					&& !"Not run within executable jar".equalsIgnoreCase(jarPath);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A null path from getRunFromJarFull makes lastIndexOf throw, which the catch turns into
	 * "-unknown-".
	 */
	public static String getRunFromJarFileNameOnly() {
		try {
			String jarPath = getRunFromJarFull();
			int index = jarPath.lastIndexOf("/");
			if (index == -1) {
				return "Not run within executable jar";
			}
			return jarPath.substring(index+1);
		} catch (Exception e) {
			return "-unknown-";
		}
	}

	/**
	 * Entries follow the key iteration order of the map; putNextEntry closes the previous entry
	 * itself, so closeEntry is only needed once after the loop.
	 */
	public static byte[] compressZip(Map<String, byte[]> files) {
		try(ByteArrayOutputStream zipBaos = new ByteArrayOutputStream()) {
			try(ZipOutputStream out = new ZipOutputStream(zipBaos)) {
				Iterator<String> iter = files.keySet().iterator();
				while (iter.hasNext()) {
					String entryName = iter.next();
					byte[] content = files.get(entryName);
					ZipEntry zipEntry = new ZipEntry(entryName);
					zipEntry.setSize(content.length);
					out.putNextEntry(zipEntry);
					copy(new ByteArrayInputStream(content), out);
				}
				out.closeEntry();
				out.finish();
				out.flush();
				return zipBaos.toByteArray();
			}
		} catch (IOException e1) {
			throw new RuntimeException("Error creating zip " + e1, e1);
		}		
		
	}

	public static String getStacktrace(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Only the length of the password is shown, never its characters.
	 */
	public static String printPwd(String pwd) {
		return (pwd != null ? "- set ("+pwd.length() + " chars) -" : "- not set -");
	}

	public static String printPwd(String pwd, String unavailableMessage) {
		return (pwd != null ? "- set ("+pwd.length() + " chars) -" : unavailableMessage);
	}

	public static String humanReadableByteCountBin(long bytes) {
	    // Long.MIN_VALUE has no positive counterpart, so it is mapped to Long.MAX_VALUE before the
	    // unit search.
	    long absB = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
	    if (absB < 1024) {
	        return bytes + " B";
	    }
	    long value = absB;
	    CharacterIterator ci = new StringCharacterIterator("KMGTPE");
	    // Each step moves one unit up the prefix list and shifts the value down by 1024; the sign
	    // is put back afterwards.
	    for (int i = 40; i >= 0 && absB > 0xfffccccccccccccL >> i; i -= 10) {
	        value >>= 10;
	        ci.next();
	    }
	    value *= Long.signum(bytes);
	    return String.format("%.1f %ciB", value / 1024.0, ci.current());
	}

	public static String humanReadableByteCountSI(long bytes) {
	    if (-1000 < bytes && bytes < 1000) {
	        return bytes + " B";
	    }
	    CharacterIterator ci = new StringCharacterIterator("kMGTPE");
	    // Values from 999_950 up would print as "1000.0" in the current unit, so they move one
	    // unit higher; 2_500_000 becomes 2500 with 'M' and prints "2.5 MB", and 1536 skips the
	    // loop and prints "1.5 kB".
	    while (bytes <= -999_950 || bytes >= 999_950) {
	        bytes /= 1000;
	        ci.next();
	    }
	    return String.format("%.1f %cB", bytes / 1000.0, ci.current());
	}

	/**
	 * Neither stream is closed here; reads returning zero bytes are skipped.
	 */
	public static void copy(InputStream inp, OutputStream out) throws IOException {
		byte[] buff = new byte[4096];
		int count;
		while ((count = inp.read(buff)) != -1) {
			if (count > 0) {
				out.write(buff, 0, count);
			}
		}
	}

	/**
	 * fractionNum picks decimals 0, 1 or 2, and any other value uses the two-decimal defaults; for
	 * 1/3 with fractionNum 1, 0.3333 times 1000 rounds to 333 and divided by 10 gives 33.3.
	 */
	public static float computePercentage(int numerator, int denominator, int fractionNum) {
		int multiplier = 10000;
		int devisor = 100;
		if (fractionNum == 0) {
			multiplier = 100;
			devisor = 1;
		} else if (fractionNum == 1) {
			multiplier = 1000;
			devisor = 10;
		} else if (fractionNum == 2) {
			multiplier = 10000;
			devisor = 100;
		}
		return (float)Math.round((float)numerator/(float)denominator*multiplier)/devisor;
	}	
	

	/**
	 * Builds a two-entry zip in memory and writes it to a fixed file through FileUtil.
	 */
	public static void main(String[] args) {
		String fileName = "d:\\demo.zip";
		try {
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			files.put("demo1.txt", "Text1".getBytes());
			files.put("demo2.txt", "Text2".getBytes());
			byte[] memoryZipFile = compressZip(files);
			FileUtil.writeByteArrayToFile(fileName, true, memoryZipFile);			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
