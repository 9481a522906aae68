/*
 * Routes program output to the console, to up to four files (console, detailed, trace, combined)
 * or to in-memory caches, according to one global output mode held in static fields. In the
 * on-the-fly modes each line is written and flushed at once through the open writers; in FILEONLY
 * and BOTH, console lines are cached and written out in one go by writeOutputToFile. Callers set
 * the mode first, and for on-the-fly modes then call setOutputFiles, which opens the writers and
 * replays anything cached earlier; closeOutputFiles ends the run. All state is static, so every
 * caller shares the same mode, writers and caches.
 */
package com.ibm.dba.swat.cp4ba.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to control the output produced by the program.
 * 
 */
public class SysOut {
	/**
	 * Each constant carries the label that parse matches; the ONTHEFLY variants write every line
	 * straight to open files, while the others hold file-bound console lines in memory.
	 */
	public static enum OUTPUTMODE {
		CONSOLEONLY ("ConsoleOnly")
		, FILEONLY ("FileOnly")
		, FILEONTHEFLYONLY ("FileOnTheFlyOnly")
		, BOTH ("Both") 
		, BOTHONTHEFLY ("BothOnTheFly") ;
		
		private String label;
		
		OUTPUTMODE(String label) {
			this.label = label;	
		}
		
		/**
		 * Matches text against the labels ignoring case, so "bothonthefly" gives BOTHONTHEFLY;
		 * null, empty or unknown text falls back to CONSOLEONLY rather than failing.
		 */
		public static OUTPUTMODE parse(String text) {
			if (CONSOLEONLY.label.equalsIgnoreCase(text)) {
				return CONSOLEONLY;
			} else if (FILEONLY.label.equalsIgnoreCase(text)) {
				return FILEONLY;
			} else if (FILEONTHEFLYONLY.label.equalsIgnoreCase(text)) {
				return FILEONTHEFLYONLY;
			} else if (BOTH.label.equalsIgnoreCase(text)) {
				return BOTH;
			} else if (BOTHONTHEFLY.label.equalsIgnoreCase(text)) {
				return BOTHONTHEFLY;
			} 
			
			return CONSOLEONLY;
		}
	}
	
	// File names
	private static String sysoutFileName;
	private static String detailedFileName;
	private static String combinedFileName;
	private static String traceFileName;
	
	// Output writers
	private static Writer sysoutWriter;
	private static Writer detailedWriter;
	private static Writer traceWriter;
	/**
	 * Receives both detailed and trace lines, and console lines too through the detailed path
	 * unless notCombined is set.
	 */
	private static Writer combinedWriter;
	
	/**
	 * Pairs a freshly opened writer with whether the file existed beforehand, which setOutputFiles
	 * uses to add the appending note.
	 */
	private static class OutputFile {
		public  Writer writer;
		public boolean didFileExist;
		
		public OutputFile(Writer writer, boolean didFileExist) {
			this.writer = writer;
			this.didFileExist = didFileExist;
		}
	}
	 
	/**
	 * Starts as CONSOLEONLY, so until a mode is set console and detailed lines are neither written
	 * to files nor cached; trace lines are still cached unless trace caching is turned off.
	 */
	private static OUTPUTMODE outputMode = OUTPUTMODE.CONSOLEONLY;
	
	
	/**
	 * Whether to map detailed messages to console
	 */
	private static boolean mapDetailedOutputToConsole = false;
	
	/**
	 * Whether to map trace messages to console
	 */
	private static boolean mapTraceOutputToConsole = false;
	
	// Cached SysOut, detailed and trace output
	private static List<String> cachedSysoutOutput = new ArrayList<String>();
	/**
	 * Holds detailed lines without line ends, filled only when the target is FILEONLY or BOTH.
	 */
	private static List<String> cachedDetailedOutput = new ArrayList<String>();
	/**
	 * Unlike the other caches, entries here already end with a newline, and the list is null once
	 * setAvoidCacheTrace(true) turns trace caching off.
	 */
	private static List<String> cachedTraceOutput = new ArrayList<String>();
	
	/**
	 * Set the output mode
	 * 
	 * @param outputMode
	 */
	public static void setOutputMode(OUTPUTMODE outputMode) {
		if (outputMode==null) {
			throw new IllegalArgumentException("Output mode may not be null");
		}
		SysOut.outputMode = outputMode;
	}
	
	/**
	 * Get the output mode
	 * 
	 * @return The current output mode
	 */
	public static OUTPUTMODE getOutputMode() {
		return SysOut.outputMode;
	}
	
	public static void setMapDetailedOutputToConsole (boolean map) {
		mapDetailedOutputToConsole = map;
	}
	
	public boolean isMapDetailedOutputToConsole(){
		return mapDetailedOutputToConsole;
	}

	public static void setMapTraceOutputToConsole (boolean map) {
		mapTraceOutputToConsole = map;
	}
	
	public boolean isMapTraceOutputToConsole(){
		return mapTraceOutputToConsole;
	}

	/**
	 * True drops the cache so trace lines that reach no writer are discarded; false installs a new
	 * empty list, which also loses any trace lines cached so far.
	 */
	public static void setAvoidCacheTrace(boolean value) {
		if (value) {
			cachedTraceOutput = null;
		} else {
			cachedTraceOutput = new ArrayList<String>();
		}
	}

	public static String getSysOutFileName() {
		return sysoutFileName;
	}

	public static String getDetailedFileName() {
		return detailedFileName;
	}

	public static String getCombinedFileName() {
		return combinedFileName;
	}
	
	public static String getTraceFileName() {
		return traceFileName;
	}

	
	/**
	 * Only valid in an on-the-fly mode. A null name leaves that stream's current writer and name
	 * as they are, while a non-null one closes the old writer and opens the new file, appending or
	 * truncating according to append.
	 */
	public static void setOutputFiles(String sysoutFile, String detailedFile, String traceFile, String combinedFile, boolean append) {
		if (outputMode==null 	|| (outputMode!=OUTPUTMODE.FILEONTHEFLYONLY && outputMode!=OUTPUTMODE.BOTHONTHEFLY)) {
			throw new IllegalArgumentException("Output mode must be set to either '"+OUTPUTMODE.FILEONTHEFLYONLY+"' or '"+OUTPUTMODE.BOTHONTHEFLY+"' before setting output file name(s)");
		}
		
		List<String> messages = new ArrayList<String>();
		if (sysoutFile!=null) {
			sysoutFileName = sysoutFile;
			closeWriter(sysoutWriter);
			OutputFile sysout = initializeWriter(sysoutFile, append);
			sysoutWriter = sysout.writer;
			messages.add("    Console messages are written to '"+sysoutFile+"'"+(append && sysout.didFileExist?" (appending output to existing file)":""));
		}

		if (detailedFile!=null) {
			detailedFileName = detailedFile;
			closeWriter(detailedWriter);
			OutputFile detailed = initializeWriter(detailedFile, append);
			detailedWriter = detailed.writer;
			messages.add("    Detailed messages are written to '"+detailedFile+"'"+(append && detailed.didFileExist?" (appending output to existing file)":""));
		}
		
		if (traceFile!=null) {
			traceFileName = traceFile;
			closeWriter(traceWriter);
			OutputFile traceout = initializeWriter(traceFile, append);
			traceWriter = traceout.writer;
			messages.add("    Trace messages are written to '"+traceFile+"'"+(append && traceout.didFileExist?" (appending output to existing file)":""));
		}

		if (combinedFile!=null) {
			combinedFileName = combinedFile;
			closeWriter(combinedWriter);
			OutputFile combinedout = initializeWriter(combinedFile, append);
			combinedWriter = combinedout.writer;
			messages.add("    Combined detailed and trace messages are written to '"+combinedFile+"'"+(append && combinedout.didFileExist?" (appending output to existing file)":""));
		}
		
		// The summary goes to System.out directly, so it never reaches the files.
		if (!messages.isEmpty()) {
			System.out.println("\nOutput file"+(messages.size()>1?"s":"")+" overview:");
			for (String msg : messages) {
				System.out.println(msg);
			}
		} else {
			System.out.println("\nNo console/trace output files will be created");
		}
		
		// Flush cached SysOut output
		if (!cachedSysoutOutput.isEmpty() && (outputMode==OUTPUTMODE.BOTHONTHEFLY || outputMode==OUTPUTMODE.FILEONTHEFLYONLY)) {
			StringBuffer sb = new StringBuffer();
			for (String line : cachedSysoutOutput) {
				sb.append(line).append("\n");
			}
			if (sysoutWriter!=null) {
				try {
					sysoutWriter.write( sb.toString() + "\n");
					sysoutWriter.flush();
				} catch (IOException e) {
					System.err.println("Error writing the SysOut file");
				}
			}
			if (detailedWriter!=null) {
				try {
					detailedWriter.write( sb.toString() + "\n");
					detailedWriter.flush();
				} catch (IOException e) {
					System.err.println("Error writing the detailed sysout file");
				}
			}
			cachedSysoutOutput.clear();
		}
		
		// Flush cached detailed output
		if (!cachedDetailedOutput.isEmpty() && (outputMode==OUTPUTMODE.BOTHONTHEFLY || outputMode==OUTPUTMODE.FILEONTHEFLYONLY)) {
			StringBuffer sb = new StringBuffer();
			for (String line : cachedDetailedOutput) {
				sb.append(line).append("\n");
			}
			if (detailedWriter!=null) {
				try {
					detailedWriter.write( sb.toString() + "\n");
					detailedWriter.flush();
				} catch (IOException e) {
					System.err.println("Error writing the detailed sysout file");
				}
			}
			if (combinedWriter!=null) {
				try {
					combinedWriter.write( sb.toString() + "\n");
					combinedWriter.flush();
				} catch (IOException e) {
					System.err.println("Error writing the combined Detailed and Combined file");
				}
			}
			cachedDetailedOutput.clear();
		}
			
		// Flush cached trace output
		if (cachedTraceOutput!=null && !cachedTraceOutput.isEmpty() && (outputMode==OUTPUTMODE.BOTHONTHEFLY || outputMode==OUTPUTMODE.FILEONTHEFLYONLY)) {
			StringBuffer sb = new StringBuffer();
			for (String line : cachedTraceOutput) {
				sb.append(line);
			}
			if (traceWriter!=null) {
				try {
					traceWriter.write(sb.toString() + "\n");
					traceWriter.flush();
				} catch (IOException e) {
					System.err.println("Error writing the trace file");
				}
			}
			if (combinedWriter!=null) {
				try {
					combinedWriter.write( sb.toString() + "\n");
					combinedWriter.flush();
				} catch (IOException e) {
					System.err.println("Error writing the combined Detailed and Combined file");
				}
			}
			cachedTraceOutput.clear();
		}
	}

	/**
	 * Close errors are reported and swallowed so that opening the replacement file still goes
	 * ahead.
	 */
	private static void closeWriter(Writer writer) {
		if (writer!=null) {
			try {
				writer.close();
			} catch (IOException e) {
				System.out.println("Error closing writer " + e);
			}
		}
	}

	/**
	 * Creates missing parent directories and the file itself, noting whether the file was there
	 * before; any IOException is rethrown unchecked with the file name, which aborts
	 * setOutputFiles midway.
	 */
	private static OutputFile initializeWriter(String fileName, boolean append) {
		try {
			Path p = Paths.get(fileName);
			Path dir = p.getParent();
			if (dir!=null) {
				File directory = dir.toFile();
				if (!directory.exists()) {
					directory.mkdirs();
				}
			}
			boolean didFileExist = false;
			File file = new File(fileName);
			if (!file.exists()) {
				file.createNewFile();
			} else {
				didFileExist = true;
			}
			FileWriter fw = new FileWriter(file, append);
			return new OutputFile(fw, didFileExist);
		} catch (IOException e) {
			throw new RuntimeException("Error creating file '"+fileName+"' " + e, e);
		}
		
	}
	

	/**
	 * Closes every open writer, reporting errors per writer so one failure does not stop the rest;
	 * the fields keep their references afterwards.
	 */
	public static void closeOutputFiles() {
		if (sysoutWriter!=null) {
			try {
				sysoutWriter.close();
			} catch (IOException e) {
				System.out.println("Error closing sysoutWriter " + e);
			}
		}
		if (detailedWriter!=null) {
			try {
				detailedWriter.close();
			} catch (IOException e) {
				System.out.println("Error closing detailedWriter " + e);
			}
		}
		if (traceWriter!=null) {
			try {
				traceWriter.close();
			} catch (IOException e) {
				System.out.println("Error closing traceWriter " + e);
			}
		}
		if (combinedWriter!=null) {
			try {
				combinedWriter.close();
			} catch (IOException e) {
				System.out.println("Error closing combinedWriter " + e);
			}
		}
	}

	/**
	 * True only for FILEONLY and BOTH, the modes whose console lines sit in the cache until
	 * writeOutputToFile is called.
	 */
	public static boolean isManualWriteToFile() {
		if (outputMode==OUTPUTMODE.CONSOLEONLY || outputMode==OUTPUTMODE.FILEONTHEFLYONLY || outputMode==OUTPUTMODE.BOTHONTHEFLY) {
			return false;
		}
		return true;
	}
	
	/**
	 * Allowed only in FILEONLY and BOTH; writes the cached console lines, one per line, to the
	 * given file and records it as the console file name. The cache is not cleared, so a second
	 * call writes the same lines again.
	 */
	public static void writeOutputToFile(String fileName) {
		if (outputMode==OUTPUTMODE.CONSOLEONLY) {
			throw new IllegalArgumentException("Mode is configured as be console only so cannot write to file");
		} 
		if (outputMode==OUTPUTMODE.FILEONTHEFLYONLY || outputMode==OUTPUTMODE.BOTHONTHEFLY) {
			throw new IllegalArgumentException("Mode is configured to immediately write to file(s), no explicit call allowed");
		} 
		
		StringBuffer sb = new StringBuffer();
        for (String line : cachedSysoutOutput) {
			sb.append(line).append("\n");
		}
		System.out.println("\nWrote output to file '"+fileName+"'");

		sysoutFileName = fileName;
		FileUtil.writeStringToFile(fileName, sb.toString());
		
	}

	/**
	 * Trace lines go to the console only when mapping is on; otherwise they go to the trace and
	 * combined files, or into the trace cache while neither writer is open yet or the mode is not
	 * on-the-fly.
	 */
	public static void trace(Object output) {
		// The echo uses the console-only target, which prints but neither writes files nor caches.
		if (mapTraceOutputToConsole) {
			println(output, OUTPUTMODE.CONSOLEONLY, true, true);
		}
		if (outputMode!=null && (outputMode==OUTPUTMODE.FILEONTHEFLYONLY  || outputMode==OUTPUTMODE.BOTHONTHEFLY)) {
			if (traceWriter!=null) {
				try {
					traceWriter.write( (output!=null?output.toString()+"\n":"null\n"));
					traceWriter.flush();
				} catch (IOException e) {
					System.err.println("Error writing the trace file");
				}
			} else {
				// With no trace or combined writer open yet, the line is kept so setOutputFiles can
				// replay it once the file is set.
				if (cachedTraceOutput!=null && combinedWriter==null) {
					cachedTraceOutput.add((output!=null?output.toString()+"\n":"null\n"));
				}
			}
			// The combined file gets the line whether or not a trace writer is open.
			if (combinedWriter!=null) {
				try {
					combinedWriter.write((output!=null?output.toString()+"\n":"null\n"));
					combinedWriter.flush();
				} catch (IOException e) {
					System.err.println("Error writing the combined SystOut and Trace file");
				}
			}
		} else {
			// Outside the on-the-fly modes the line is cached, CONSOLEONLY included.
			if (cachedTraceOutput!=null) {
				cachedTraceOutput.add((output!=null?output.toString()+"\n":"null\n"));
			}
		}
	}
	
	/**
	 * With fileOnlyWhenFileConfigured the console part is dropped: BOTH becomes FILEONLY,
	 * BOTHONTHEFLY becomes FILEONTHEFLYONLY, and in CONSOLEONLY the line is not printed at all.
	 */
	public static void println(Object output, boolean fileOnlyWhenFileConfigured) {
		OUTPUTMODE localOutputMode = outputMode;
		if (fileOnlyWhenFileConfigured) {
			// Use the file only mode when SysOut is not configured for console only
			if (outputMode==OUTPUTMODE.CONSOLEONLY) {
				// Mode is configured to console only, we won't print anything
				return; 
			}
			if (outputMode==OUTPUTMODE.BOTH) {
				localOutputMode = OUTPUTMODE.FILEONLY; 
			}
			if (outputMode==OUTPUTMODE.BOTHONTHEFLY) {
				localOutputMode = OUTPUTMODE.FILEONTHEFLYONLY; 
			}
		}
		println(output, localOutputMode);
	}
	
	/**
	 * Prints according to the current mode and writes the console file, but skips the detailed and
	 * combined files.
	 */
	public static void printlnNotDetailed(Object output) {
		println(output, outputMode, true, true);
	}
	
	public static void println(Object output) {
		println(output, outputMode);
	}
	
	public static void println(Object output, OUTPUTMODE outputTarget) {
		println(output, outputTarget, false);
	}

	
	public static void println(Object output, OUTPUTMODE outputTarget, boolean notCombined) {
		println(output, outputTarget, notCombined, false);
	}

	/**
	 * Prints to the console unless the target is a file-only mode. For on-the-fly targets it
	 * writes the console file and, unless notDetailed, passes the line on as a detailed line with
	 * fromInternal set, so the detailed console mapping does not print it twice. For FILEONLY or
	 * BOTH the line is cached, provided the global mode is not CONSOLEONLY. Example: println("x")
	 * under BOTHONTHEFLY prints x and writes it to the console, detailed and combined files.
	 */
	public static void println(Object output, OUTPUTMODE outputTarget, boolean notCombined, boolean notDetailed) {
		if (outputTarget==null) {
			return;
		}
		
		if (outputTarget==OUTPUTMODE.FILEONLY || outputTarget==OUTPUTMODE.FILEONTHEFLYONLY) {
			// Do nothing; print to file will follow below
		} else {
			System.out.println(output);
		}
		if (outputTarget==OUTPUTMODE.FILEONTHEFLYONLY || outputTarget==OUTPUTMODE.BOTHONTHEFLY) {
			// Write to file; writer may be null
			if (sysoutWriter!=null) {
				try {
					sysoutWriter.write( (output!=null?output.toString()+"\n":"null\n"));
					sysoutWriter.flush();
				} catch (IOException e) {
					System.err.println("Error writing the trace sysout file");
				}
			}
			if (!notDetailed) {
				printlnDetailed(output, outputTarget, notCombined, true);
			}
		} else {
			if (outputTarget!=OUTPUTMODE.CONSOLEONLY) {
				if (outputMode!=null && outputMode!=OUTPUTMODE.CONSOLEONLY) {
					cachedSysoutOutput.add(output!=null?output.toString():"null");
				}
			}
		}
	}


	public static void printlnDetailed(Object output) {
		printlnDetailed(output, outputMode);
	}
	
	public static void printlnDetailed(Object output, OUTPUTMODE outputTarget) {
		printlnDetailed(output, outputTarget, false);
	}

	public static void printlnDetailed(Object output, OUTPUTMODE outputTarget, boolean notCombined) {
		printlnDetailed(output, outputTarget, notCombined, false);
	}

	
	/**
	 * Never prints to the console itself, apart from the echo below when detailed mapping is on
	 * and the call does not come from println. On-the-fly targets write to the detailed file and,
	 * unless notCombined, the combined file; FILEONLY and BOTH targets put the line in the
	 * detailed cache, which setOutputFiles replays.
	 */
	public static void printlnDetailed(Object output, OUTPUTMODE outputTarget, boolean notCombined, boolean fromInternal) {
		if (outputTarget==null) {
			return;
		}
		
		if (mapDetailedOutputToConsole && !fromInternal)  {
			//Console mapping is on
			println(output, OUTPUTMODE.CONSOLEONLY, true, true);
		}
		
		if (outputTarget==OUTPUTMODE.FILEONLY || outputTarget==OUTPUTMODE.FILEONTHEFLYONLY) {
			// Do nothing; print to file will follow below
		} 
		if (outputTarget==OUTPUTMODE.FILEONTHEFLYONLY || outputTarget==OUTPUTMODE.BOTHONTHEFLY) {
			// Write to file; writer may be null
			if (detailedWriter!=null) {
				try {
					detailedWriter.write( (output!=null?output.toString()+"\n":"null\n"));
					detailedWriter.flush();
				} catch (IOException e) {
					System.err.println("Error writing the trace Detailed file");
				}
			}
			if (combinedWriter!=null && !notCombined) {
				try {
					combinedWriter.write( (output!=null?output.toString()+"\n":"null\n"));
					combinedWriter.flush();
				} catch (IOException e) {
					System.err.println("Error writing the combined Detailed and Trace file");
				}
			}
		} else {
			if (outputTarget!=OUTPUTMODE.CONSOLEONLY) {
				if (outputMode!=null && outputMode!=OUTPUTMODE.CONSOLEONLY) {
					cachedDetailedOutput.add(output!=null?output.toString():"null");
				}
			}
		}
	}
	

}
