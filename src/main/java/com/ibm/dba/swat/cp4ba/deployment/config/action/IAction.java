/*
 * Defines the contract every action implements: identity and description, whether it holds
 * sub-actions and how many, enablement, delays before and after, key-value access to its settings,
 * a run step that returns an AutomationActionResult against a shared global context, and a JSON
 * form.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action;

import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;

import java.util.Map;

import org.json.JSONObject;

public interface IAction {
	String getIdentifier();
	String getDescription();
	boolean isContainerAction();
	boolean isEnabled(ILog debug);
	int getNumSubActions();
	int getDelayBeforeInSec(); 
	int getDelayAfterInSec();
	
	String getRelativeBasePath();
	
	public boolean hasKey(String key);
	public String getValue(String key);
	public Integer getValueInt(String key);
	public Boolean getValueBool(String key);
	
	AutomationActionResult run(ILog debug, int indent, ILocalConfig localConfig, Map<String, Object> globalContext);
	
	public JSONObject toJSONObject();
}
