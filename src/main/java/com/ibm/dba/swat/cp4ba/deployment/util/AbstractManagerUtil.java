package com.ibm.dba.swat.cp4ba.deployment.util;

import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.http.BaseCP4BAHttpRetriever;

/**
 * Base of the static REST helpers for a platform service: the REST calls of
 * BaseCP4BAHttpRetriever plus trace output to the log.
 */
public abstract class AbstractManagerUtil extends BaseCP4BAHttpRetriever {

	protected static void printFineMsg(ILog debug, boolean isFineLoggable, String CLASSNAME, String method, String msg) {
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, method, msg);
		}
	}

	protected static void printFineMsg(ILog debug, boolean isFineLoggable, String CLASSNAME, String method, long duration, String msg) {
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, method, duration, msg);
		}
	}
}
