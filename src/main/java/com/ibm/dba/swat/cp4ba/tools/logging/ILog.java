/*
 * Logging contract handed through the program: level checks per class name, optionally per user,
 * plus log calls that record events. Recorded events can be taken over from another log with
 * addLogEvents, listed with getLogEvents, or rendered as text with getLogMessageString.
 */
package com.ibm.dba.swat.cp4ba.tools.logging;

import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;

import java.util.List;

/**
 * Logging interface handed through the program. Levels are decided per class from a debug string
 * (see LoggingBase); the events are kept so they can be printed or handed on to another log.
 */
public interface ILog {
	String getDebugString();
	void setDebugString(String label, String debugString);
	void setPrevious(ILog log);

	/**
	 * Each check takes the class name a caller logs under, as GitManagerUtil passes its CLASSNAME.
	 * Callers test it first so they can skip building messages that would not be logged.
	 */
	boolean isDebugLoggable(String clazz);
	boolean isFinestLoggable(String clazz);
	boolean isFinerLoggable(String clazz);
	boolean isFineLoggable(String clazz);
	boolean isInfoLoggable(String clazz);
	boolean isWarningLoggable(String clazz);
	boolean isSevereLoggable(String clazz);
	boolean isExplicitDebugLoggable(String clazz);
	boolean isExplicitFinestLoggable(String clazz);
	boolean isExplicitFinerLoggable(String clazz);
	boolean isExplicitFineLoggable(String clazz);
	boolean isExplicitInfoLoggable(String clazz);
	boolean isExplicitWarningLoggable(String clazz);
	boolean isExplicitSevereLoggable(String clazz);
	/**
	 * Same checks, narrowed by a user as well as a class.
	 */
	boolean isDebugLoggable(String clazz, String user);
	boolean isFinestLoggable(String clazz, String user);
	boolean isFinerLoggable(String clazz, String user);
	boolean isFineLoggable(String clazz, String user);
	boolean isInfoLoggable(String clazz, String user);
	boolean isWarningLoggable(String clazz, String user);
	boolean isSevereLoggable(String clazz, String user);
	boolean isExplicitLoggable(String clazz, LogLevel level);
	boolean isExplicitDebugLoggable(String clazz, String user);
	boolean isExplicitFinestLoggable(String clazz, String user);
	boolean isExplicitFinerLoggable(String clazz, String user);
	boolean isExplicitFineLoggable(String clazz, String user);
	boolean isExplicitInfoLoggable(String clazz, String user);
	boolean isExplicitWarningLoggable(String clazz, String user);
	boolean isExplicitSevereLoggable(String clazz, String user);
	boolean isLoggable(String clazz, LogLevel level);
	boolean isLoggable(String clazz, LogLevel level, String user);

	/**
	 * Takes the events recorded in the given log into this one.
	 */
	void addLogEvents(ILog debug);
	boolean isLogEmpty();
	String getLogMessageString();
	String getLogMessageString(boolean suppressHeaderLine);

	/**
	 * operationName is the method that logs, e.g. "downloadFile" or "call" in GitManagerUtil.
	 */
	void log(LogLevel level, String className, String operationName, String message);
	/**
	 * Callers pass elapsed milliseconds, e.g. the difference of two System.currentTimeMillis
	 * readings in GitManagerUtil.
	 */
	void log(LogLevel level, String className, String operationName, long duration, String message);
	void logPerformance(String className, String operationName, String message);
	void logPerformance(String className, String operationName, long duration, String message);
	void logSevere(String className, String operationName, String message);
	void logSevere(String className, String operationName, long duration, String message);
	void logWarning(String className, String operationName, String message);
	void logWarning(String className, String operationName, long duration, String message);
	void logInfo(String className, String operationName, String message);
	void logInfo(String className, String operationName, long duration, String message);
	void logFine(String className, String operationName, String message);
	void logFine(String className, String operationName, long duration, String message);
	void logFiner(String className, String operationName, String message);
	void logFiner(String className, String operationName, long duration, String message);
	void logFinest(String className, String operationName, String message);
	void logFinest(String className, String operationName, long duration, String message);
	void logDebug(String className, String operationName, String message);
	void logDebug(String className, String operationName, long duration, String message);

	/**
	 * The events recorded so far, as LoggingBase's LogEvent entries.
	 */
	List<LoggingBase.LogEvent> getLogEvents();
}
