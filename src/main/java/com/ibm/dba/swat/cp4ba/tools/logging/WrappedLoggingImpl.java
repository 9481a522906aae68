package com.ibm.dba.swat.cp4ba.tools.logging;

import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;

import java.util.ArrayList;

/**
 * Holds back the events of a stretch of work (e.g. reading the environment): it logs at the levels
 * of the wrapped log's debug string but only stores the events. After a failure they are printed
 * with getLogMessageString; on success replayStoredEvents hands them on to the wrapped log.
 */
public class WrappedLoggingImpl extends LoggingBase {
	private final ILog wrapped;

	protected WrappedLoggingImpl(ILog wrapped) {
		this.wrapped = wrapped;
		setDebugString(null, wrapped.getDebugString());
	}

	public static WrappedLoggingImpl getDebugInstanceOnly(ILog wrapped) {
		return new WrappedLoggingImpl(wrapped);
	}

	/**
	 * Only stores the event; it reaches the trace through the wrapped log when replayed, or
	 * through getLogMessageString after a failure.
	 */
	@Override
	public void log(LogLevel level, String className, String operationName, String message) {
		this.logEvents.add(new LogEvent(className, operationName, level, message));
	}

	@Override
	public void log(LogLevel level, String className, String operationName, long duration, String message) {
		this.logEvents.add(new LogEvent(className, operationName, level, duration, message));
	}

	/**
	 * Hands the stored events to the wrapped log in their order; with onlyLoggable only those the
	 * wrapped log's debug string lets through for their class and level.
	 */
	public void replayStoredEvents(boolean onlyLoggable) {
		for (LogEvent event : new ArrayList<LogEvent>(this.logEvents)) {
			if (!onlyLoggable || wrapped.isLoggable(event.className, event.level)) {
				wrapped.log(event.level, event.className, event.methodName, event.duration, event.message);
			}
		}
	}

	public void clearEventStore() {
		this.logEvents.clear();
	}
}
