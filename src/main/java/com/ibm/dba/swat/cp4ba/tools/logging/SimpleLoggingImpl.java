package com.ibm.dba.swat.cp4ba.tools.logging;

/**
 * The plain log: LoggingBase set up from a debug string such as "*=FINE" or
 * "com.x.MyClass=FINEST;com.y.*=INFO".
 */
public class SimpleLoggingImpl extends LoggingBase {

	protected SimpleLoggingImpl(String label, String debugString) {
		setDebugString(label, debugString);
	}

	public static SimpleLoggingImpl getDebugInstanceOnly(String debugString) {
		return new SimpleLoggingImpl(null, debugString);
	}

	public static SimpleLoggingImpl getDebugInstanceOnly(String label, String debugString) {
		return new SimpleLoggingImpl(label, debugString);
	}
}
