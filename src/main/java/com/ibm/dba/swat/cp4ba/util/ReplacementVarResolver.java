/*
 * Routes every placeholder operation to the version 1 or the version 2 resolver. Each public
 * method first calls isV1Mode, which reads the expression language level from the global config
 * once and caches the answer in a static field. Every later call reuses that choice, whatever
 * config it passes. The MODE value is forwarded only to version 2.
 */
package com.ibm.dba.swat.cp4ba.util;

import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Expression language resolver.
 *  
 * <p/> 
 * Delegates to either the version 1 or the version 2 implementation. <br/>
 * Version is taken from global config parameter "$expressionLanguageLevel$"; any value other than "V2" selects version 1. 
 */
public class ReplacementVarResolver {
	
	/**
	 * Resolution mode that is handed only to ReplacementVarResolverV2; version 1 calls never
	 * receive it.
	 */
	public enum MODE { 
		STATIC,
		DYNAMIC,
		DYNAMICWITHSTATICUPDATE
		}
		
	public static final String EXPRESSIONLANGUAGEMODE = "expressionLanguageLevel";
	/**
	 * Null until the first isV1Mode call, then fixed for every later call of the class.
	 */
	private static Boolean isV1 = null;
	
	
	// if no global or internal context is used 
	public static String resolve(ILog log, MODE mode, ILocalConfig localConfig, String txt) {		
		// Forwards with no contexts, action parameters and no dump, so in version 1 only the local
		// config can supply values.
		return resolve(log, mode, localConfig, null, null, true, txt);
	}
	
	/**
	 * Config-only resolution; version 1 returns the text unchanged when localConfig is null.
	 */
	public static String resolve(ILog log, MODE mode, ILocalConfig localConfig, boolean isAction, String txt) {		
		if (isV1Mode(localConfig)) {
			return ReplacementVarResolverV1.resolve(log, localConfig, isAction, txt);
		} else {
			return ReplacementVarResolverV2.resolve(log, mode, localConfig, isAction, txt);
		}
	}
	
	public static String resolve(ILog log, MODE mode, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext, boolean isAction, String txt) {
		// resolveMainConfig is passed as false, so no context dump is logged.
		return resolve(log, mode, localConfig, globalContext, internalContext, isAction, false, txt);
	}
	
	public static String resolve(ILog log, MODE mode, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext, boolean isAction, boolean resolveMainConfig, String txt) { 	
		if (isV1Mode(localConfig)) {
			return ReplacementVarResolverV1.resolve(log, localConfig, globalContext, internalContext, isAction, resolveMainConfig, txt);
		} else {
			return ReplacementVarResolverV2.resolve(log, mode, localConfig, globalContext, internalContext, isAction, resolveMainConfig, txt);
		}
	}
	
	public static boolean containsStaticVars(ILog log, ILocalConfig localConfig, String txt) {
		if (isV1Mode(localConfig)) {
			return ReplacementVarResolverV1.containsStaticVars(txt);
		} else {
			return ReplacementVarResolverV2.containsStaticVars(txt);
		}
	}
	
	public static boolean containsDynamicVars(ILog log, ILocalConfig localConfig, String txt) {
		if (isV1Mode(localConfig)) {
			return ReplacementVarResolverV1.containsDynamicVars(txt);
		} else {
			return ReplacementVarResolverV2.containsDynamicVars(txt);
		}
	}

	public static boolean containsVars(ILog log, ILocalConfig localConfig, String txt) {
		if (isV1Mode(localConfig)) {
			return ReplacementVarResolverV1.containsVars(txt);
		} else {
			return ReplacementVarResolverV2.containsVars(txt);
		}
	}
	
	// get expressionLanguageLevel 
	private static boolean isV1Mode(ILocalConfig localConfig) {
		// The cached answer wins, so a first call with a null config fixes version 1 even if later
		// configs ask for V2.
		if (isV1 != null) {
			return isV1.booleanValue();
		}
		// The parameter name is looked up wrapped in '$' signs, and a null config counts as V1.
		// For example "v2" selects version 2, while "V3" or a null value selects version 1.
		String expressionLanguageLevel = localConfig != null ? localConfig.getGlobalParam("$" + EXPRESSIONLANGUAGEMODE + "$") : "V1";
		isV1 = "V2".equalsIgnoreCase(expressionLanguageLevel) ? false : true;
		return isV1.booleanValue();
	}
	
	
	
	/**
	 * Sample run on a text with one IF block, using a null config, which selects version 1 unless
	 * an earlier call already cached a choice.
	 */
	public static void main(String[] args) {
		ILog log = SimpleLoggingImpl.getDebugInstanceOnly("*=FINEST");
		 
		Map<String, Object> globalContext = new HashMap<>();
		globalContext.put("isLocalMailAvailable", "true");
		globalContext.put("localMailClientURL", "MAILCLIENTURL");
		
		globalContext.put("DEMO", "DEMOTester");
		
		Map<String, Object> internalContext = new HashMap<>();
		
		System.out.println("\n");
		String txt2 = "Key $DEMO$ resources to access are: $$IF($isLocalMailAvailable$)$"+
				"$IF(Mail client: $localMailClientURL$)$$"+
				"ELSE$$(Alternate Value)$$"+
				"ENDIF$$"+
				" End";
		System.out.println("Value '" + resolve(log, MODE.DYNAMICWITHSTATICUPDATE, null, globalContext, internalContext, false, false, txt2) + "'");
	}

	

}
