/*
 * Declares the contract for a sub-action: it reports its identifier and sub-action id, serializes
 * itself to JSON, says whether it is a test-connection or download-resource step, and is executed
 * through run, which returns an AutomationActionStatus.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Map;

import org.json.JSONObject;

public interface ISubAction {

	public static final String SUBACTIONSTATS = "SUBACTIONSTATS";

	public String getIdentifier();

	public String getSubActionId();

	JSONObject toJSON();

	public boolean isTestConnectionSubAction();

	public boolean isDownloadResourceSubAction();

	/**
	 * The indent level and both context maps are passed in on each call rather than held by the
	 * sub-action, so one instance can be run with different contexts.
	 */
	AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext,
			Map<String, Object> internalContext);
}
