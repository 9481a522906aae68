package com.ibm.dba.swat.cp4ba.deployment.util;

import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;
import com.ibm.dba.swat.cp4ba.util.http.BaseCP4BAHttpRetriever;

/**
 * Checks the platform admin credentials by logging in with them.
 */
public class LoginCheck extends BaseCP4BAHttpRetriever {

	/**
	 * False when the platform rejects the admin user name and password; other failures throw.
	 */
	public static boolean isCP4BAAdminLoginValid(ILog log, RetrievalConfig rConfig) {
		return canAdminLogin(log, rConfig);
	}
}
