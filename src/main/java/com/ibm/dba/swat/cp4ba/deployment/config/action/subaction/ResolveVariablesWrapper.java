/*
 * Binds a log, a local config, the global and internal context maps and an action flag at
 * construction. It then resolves replacement variables in single strings against them, always
 * through ReplacementVarResolver in DYNAMICWITHSTATICUPDATE mode.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction;

import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.ReplacementVarResolver;

import java.util.Map;

public class ResolveVariablesWrapper {

	private ILog log;
	private ILocalConfig localConfig;
	private Map<String, Object> globalContext;
	private Map<String, Object> internalContext;
	private boolean isAction;

	public ResolveVariablesWrapper(ILog log, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext, boolean isAction) {
		this.log = log;
		this.localConfig = localConfig;
		this.globalContext = globalContext;
		this.internalContext = internalContext;
		this.isAction = isAction;
	}

	/**
	 * Each call passes the same captured maps, so any updates the resolver makes to them are seen
	 * by later calls on this wrapper.
	 */
	public String resolve(String value) {
		return ReplacementVarResolver.resolve(this.log, ReplacementVarResolver.MODE.DYNAMICWITHSTATICUPDATE, localConfig, globalContext,
				internalContext, isAction, value);
	}

}
