package com.ibm.dba.swat.cp4ba.deployment.util.content;

import com.filenet.api.admin.PEConnectionPoint;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Factory;
import com.filenet.api.util.UserContext;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.PESession;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import filenet.vw.api.VWException;
import filenet.vw.api.VWSession;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.security.auth.Subject;

/**
 * Centeral connection factory and connection cache for CE and PE.
 */

public abstract class CPEJavaBase {
	/**
	 * Logger name passed to every debug call and level check in this class.
	 */
	public static final String CLASSNAME = CPEJavaBase.class.getName();

	/**
	 * The JAAS stanza as defined in the JAAS configuration file.
	 */
	public static final String JASS_STANZA = "FileNetP8WSI";

	/**
	 * The CE Path for the default Web Service Interface.
	 */
	public static final String FNCEPATH = "/wsi/FNCEWS40MTOM";

	/**
	 * Cached CE connection together with its subject.
	 * 
	 * The cache key is '<ce uri>|<user name>|<password>'.
	 */
	private static class CPECacheEntry {
		public CPECacheEntry (Connection conn, Subject subject) {
			this.conn = conn;
			this.subject = subject;
		}
		public Connection conn;
		public Subject subject;
	}
	

	/**
	 * Cached PE session.
	 * 
	 * The cache key is '<ce uri>|<user name>|<password>|<connection point name>'.
	 */
	private static class PECacheEntry {
		public PECacheEntry (PESession peSession) {
			this.peSession = peSession;
		}
		public PESession peSession;
	}
	
	/**
	 * Both caches are static and only ever grow: entries are added on first use and never evicted,
	 * so one Connection or VWSession serves every later caller with the same key.
	 */
	private static Map<String, CPECacheEntry> cpeConCache = new HashMap<String, CPECacheEntry>();
	private static Map<String, PECacheEntry> peConCache = new HashMap<String, PECacheEntry>();

	
	
	/**
	 * Retrieves a connection form the CE to work with it.
	 * @param debug The log object
	 * @param rConfig Current configuration
	 * @param cpeUrlPrefix Prefix for the URL pointing to the CE.
	 * @return
	 */
	protected static Connection getCEConnection(
			ILog debug,
			RetrievalConfig rConfig,
			String cpeUrlPrefix) {
		return getCEConnection(
				debug, 
				rConfig, 
				cpeUrlPrefix, 
				rConfig.cp4baAdminUserName,
				rConfig.cp4baAdminPassword);
	}
	
	
	
	/**
	 * Retrieves a connection from the CE to work with it.
	 * 
	 * @param debug
	 * @param rConfig
	 * @param cpeUrlPrefix
	 * @param username
	 * @param password
	 * @return
	 */
	protected static Connection getCEConnection(
			ILog debug, 
			RetrievalConfig rConfig, 
			String cpeUrlPrefix, 
			String username,
			String password 
			) {
		
		long start =  System.currentTimeMillis();
		
		boolean isFineLoggable= debug.isFineLoggable(CLASSNAME);
		boolean isFinestLoggable= debug.isFinestLoggable(CLASSNAME);

		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "getCEConnection", 
					new StringBuilder("> Entering - ceUri 'https://")
					.append(cpeUrlPrefix).append(".").append(rConfig.ocpBaseUrl).append(FNCEPATH).append("'")
					.append(", user '").append(username).append("'").toString());
		}
		
		try {

			String ceURI = new StringBuilder("https://")
					.append(cpeUrlPrefix).append(".").append(rConfig.ocpBaseUrl).append(FNCEPATH)
					.toString();
			
			// The password is part of the key, so a changed password for the same user creates a
			// new entry rather than reusing the old subject.
			CPECacheEntry cacheEntry = cpeConCache.get (new StringBuilder(ceURI).append("|")
				.append(username).append("|").append(password).toString());
			
			// The entry is stored only after createSubject succeeds, so a failed login caches
			// nothing and the next call retries.
			if (cacheEntry == null) {
				Connection conn = Factory.Connection.getConnection(ceURI);
				Subject subject = UserContext.createSubject(conn, username, password, JASS_STANZA);
				cacheEntry = new CPECacheEntry(conn, subject);
				cpeConCache.put(new StringBuilder(ceURI).append("|")
					.append(username).append("|").append(password).toString(), cacheEntry);
			} 
			
			UserContext uc = UserContext.get();
			//
			// The subject is pushed onto the UserContext; releaseCEConnection pops it again.
			//
			uc.pushSubject(cacheEntry.subject);
			
			// Set on every call, not only on creation, because the UserContext belongs to the
			// calling thread rather than to the cached entry.
			uc.setLocale(Locale.ENGLISH);
			
			if (isFinestLoggable) {
				debug.log(LogLevel.FINEST, CLASSNAME, "getCEConnection", 
						new StringBuilder("CE Connection - ceURI '").append(ceURI)
						.append("' - Conn '").append(cacheEntry.conn).append("'")
						.toString());
			}
			return cacheEntry.conn;

		} catch (Exception e) {
			// Every checked or runtime failure, including a failed login, reaches the caller as a
			// RuntimeException.
			throw new RuntimeException("Unable to establish connection to CPE " + e, e);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "getCEConnection",
						System.currentTimeMillis() - start, "< Exiting");
			}
		}		
	}
	
	
	/**
	 * Releases the connection after use.
	 * 
	 * @param debug The Log object
	 * @param connection - the connection retrieved by getCEConnection.
	 */
	protected static void releaseCEConnection(
			ILog debug,
			Connection connection) {
		boolean isFineLoggable= debug.isFineLoggable(CLASSNAME);
		long start = System.currentTimeMillis();
		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "releaseCEConnection",
					"> Entering");
		}
		try {
			UserContext uc = UserContext.get();
			uc.popSubject();
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "releaseCEConnection",
						System.currentTimeMillis() - start, "< Exiting");
			}
		}
	}
	
	public static PESession getPESession (
			ILog debug, 
			RetrievalConfig rConfig,
			String cpeUrlPrefix, 
			PEConnectionPoint connectionPoint) {
		return CPEJavaBase.getPESession(
				debug, 
				rConfig, 
				cpeUrlPrefix, 
				rConfig.cp4baAdminUserName, 
				rConfig.cp4baAdminPassword, 
				connectionPoint);		
	}

	/**
	 * Retrieves a PE session from the PE to do administration work on the PE.
	 * @param debug - debug object
	 * @param rConfig - the global configuration
	 * @param cpeUrlPrefix - The URL prefix to rech the CE.
	 * @param username - the username that should be used to connect to the PE.
	 * @param password - the password of this user.
	 * @param connectionPoint - The pc connection definition.
	 * @return
	 */
	public static PESession getPESession (
			ILog debug, 
			RetrievalConfig rConfig,
			String cpeUrlPrefix, 
			String username, 
			String password,
			PEConnectionPoint connectionPoint) {
		
		long start =  System.currentTimeMillis();
		
		boolean isFineLoggable= debug.isFineLoggable(CLASSNAME);
		boolean isFinestLoggable= debug.isFinestLoggable(CLASSNAME);

		if (isFineLoggable) {
			debug.log(LogLevel.FINE, CLASSNAME, "getPESession", 
					new StringBuilder("> Entering - ceUri 'https://")
					.append(cpeUrlPrefix).append(".").append(rConfig.ocpBaseUrl).append(CPEJavaBase.FNCEPATH).append("'")
					.append(", user '").append(username).append("'").toString());
		}
		String ceURI = new StringBuilder("https://")
				.append(cpeUrlPrefix).append(".").append(rConfig.ocpBaseUrl).append(CPEJavaBase.FNCEPATH)
				.toString();
		VWSession vmSession = null;
		try {

			PECacheEntry cacheEntry = CPEJavaBase.peConCache.get (new StringBuilder(ceURI).append("|")
					.append(username).append("|").append(password).append("|").append(connectionPoint.get_Name()).toString());
				
			if (cacheEntry == null) {
				vmSession = new VWSession();
				vmSession.setBootstrapCEURI(ceURI);
				// A failed logon throws before the entry is stored, so nothing is cached for that
				// key.
				vmSession.logon(
					username, password,
					connectionPoint.get_Name());
				cacheEntry = new PECacheEntry(new PESession(connectionPoint, vmSession));
				CPEJavaBase.peConCache.put(new StringBuilder(ceURI).append("|")
						.append(username).append("|").append(password).append("|").append(connectionPoint.get_Name()).toString(), cacheEntry);
			}	
			if (isFinestLoggable) {
				debug.log(LogLevel.FINEST, CLASSNAME, "getPEConnection", 
						new StringBuilder("PE Connection '").append(cacheEntry.peSession)
						.append("'")
						.toString());
			}
			return cacheEntry.peSession;
		} catch (VWException e) {
			throw new RuntimeException("Unable to establish PE session " + e, e);
		} finally {
			if (isFineLoggable) {
				debug.log(LogLevel.FINE, CLASSNAME, "getPEConnection",
						System.currentTimeMillis() - start, "< Exiting");
			}
		}		
	}
	
	/**
	 * Sessions are kept in the cache, so nothing is closed here.
	 */
	public static void closePESession(ILog debug, PESession peSession) {
	}
	
}
