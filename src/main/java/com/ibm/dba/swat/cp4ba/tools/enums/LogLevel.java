/*
 * Defines the ordered log levels, each pairing a numeric rank with a text label; callers compare
 * ranks through the level field and turn configured text into a level with parse.
 */
package com.ibm.dba.swat.cp4ba.tools.enums;

public enum LogLevel {
	NONE(0, "NONE"),
	PERFORMANCE(1, "PERFORMANCE"),
	SEVERE(2, "SEVERE"),
	WARNING(3, "WARNING"),
	INFO(4, "INFO"),
	FINE(5, "FINE"),
	FINER(6, "FINER"),
	FINEST(7, "FINEST"),
	DEBUG(8, "DEBUG"),
	ALL(9, "ALL");

	/**
	 * Levels rise from NONE 0 to ALL 9 as output grows more verbose.
	 */
	public int level;
	/**
	 * Each label equals its constant's name, so parse accepts the same words as the enum names in
	 * any letter case.
	 */
	public String label;
	LogLevel(final int _level, final String _label) {
		this.level 	= _level;
		this.label 	= _label;
	}

	/**
	 * Matches labels ignoring case; null and unknown labels throw IllegalArgumentException.
	 */
	static public LogLevel parse(final String _level) {
		// Labels are distinct, so the order of these checks never changes which level is returned.
		if (LogLevel.NONE.label.equalsIgnoreCase(_level)) return LogLevel.NONE;
		if (LogLevel.PERFORMANCE.label.equalsIgnoreCase(_level)) return LogLevel.PERFORMANCE;
		if (LogLevel.SEVERE.label.equalsIgnoreCase(_level)) return LogLevel.SEVERE;
		if (LogLevel.WARNING.label.equalsIgnoreCase(_level)) return LogLevel.WARNING;
		if (LogLevel.INFO.label.equalsIgnoreCase(_level)) return LogLevel.INFO;
		if (LogLevel.FINE.label.equalsIgnoreCase(_level)) return LogLevel.FINE;
		if (LogLevel.FINER.label.equalsIgnoreCase(_level)) return LogLevel.FINER;
		if (LogLevel.FINEST.label.equalsIgnoreCase(_level)) return LogLevel.FINEST;
		if (LogLevel.DEBUG.label.equalsIgnoreCase(_level)) return LogLevel.DEBUG;
		if (LogLevel.ALL.label.equalsIgnoreCase(_level)) return LogLevel.ALL;
		// A null argument reaches this line and appears as 'null' in the message.
		throw new IllegalArgumentException("Unknown log level '"+ _level +"'");
	}
}
