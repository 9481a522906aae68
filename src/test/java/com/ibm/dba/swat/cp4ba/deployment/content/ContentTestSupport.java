/*
 * Lets tests run one FNCM sub-action at a time, the way the program does. run wraps the sub-action
 * config in a full FNCM action config, builds an FNCMAction with a TestLocalConfig, runs it, and
 * returns only the overall status. localConfig and globalContext belong to each test instance.
 * Subclasses change retrieval settings on localConfig before a run and read variables from
 * globalContext after it. resetStore reseeds FileNetStore with the admin user and object store
 * that run's fixed credentials name.
 */
package com.ibm.dba.swat.cp4ba.deployment.content;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.FNCMAction;
import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.util.AbstractLocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.FileNetStore;

/**
 * Runs FNCM sub-actions the way the program does: an FNCM action parsed from its JSON with one
 * sub-action, run against the stand-ins (object store OS1, admin p8admin).
 */
abstract class ContentTestSupport {

	/**
	 * Shared logger that reports WARNING and above for every category.
	 */
	static final ILog LOG = SimpleLoggingImpl.getDebugInstanceOnly("*=WARNING");

	static class TestLocalConfig extends AbstractLocalConfig {
		/**
		 * Uses the last declared CP4BAVERSION constant. The admin name, password and base URL are
		 * filled in by the constructor.
		 */
		final RetrievalConfig rConfig = new RetrievalConfig(GEO.DEFAULT, CP4BAVERSION.values()[CP4BAVERSION.values().length - 1], null);
		/**
		 * GraphQLJobsTest points this at its temporary directory. The default "." is the working
		 * directory.
		 */
		String resourcesBasePath = ".";

		TestLocalConfig() {
			rConfig.cp4baAdminUserName = "p8admin";
			rConfig.cp4baAdminPassword = "p8pwd";
			rConfig.ocpBaseUrl = "apps.localhost";
		}

		@Override
		public RetrievalConfig getRetrievalConfig() {
			return rConfig;
		}

		@Override
		public boolean isOnlyValidation() {
			return false;
		}

		@Override
		public boolean isOnlyValidationWithInfo() {
			return false;
		}

		@Override
		public boolean isOnlyFileDownload() {
			return false;
		}

		@Override
		public boolean isOnlyTestConnection() {
			return false;
		}

		@Override
		public boolean isDownloadFromGitHubDisabled() {
			return true;
		}

		@Override
		public String getGlobalParam(String elementName) {
			return null;
		}

		@Override
		public Object getGlobalParamObj(String elementName) {
			return null;
		}

		@Override
		public GEO getGEO() {
			return GEO.DEFAULT;
		}

		@Override
		public String getCPEUrlPrefix() {
			return "cpe";
		}

		@Override
		public String getResourcesBasePath() {
			return resourcesBasePath;
		}
	}

	final TestLocalConfig localConfig = new TestLocalConfig();
	final Map<String, Object> globalContext = new HashMap<String, Object>();

	void resetStore() {
		FileNetStore.reset();
		FileNetStore.addUser("p8admin", "p8pwd");
		FileNetStore.objectStore("OS1");
	}

	/** Parses an FNCM action holding the one sub-action of this type from its JSON and runs it; gives the action's status. */
	AutomationActionStatus run(String type, JSONObject subActionConfig) {
		// Changes the caller's object, so a config reused across runs keeps "enabled" set.
		subActionConfig.put("enabled", "true");
		// objectStoreName, username and password match what resetStore creates. A sub-action can
		// override objectStoreName in its own config.
		JSONObject config = new JSONObject()
				.put("enabled", "true")
				.put("objectStoreName", "OS1")
				.put("username", "p8admin")
				.put("password", "p8pwd")
				.put("subActions", new JSONArray().put(new JSONObject().put(type, subActionConfig)));
		FNCMAction action = new FNCMAction(LOG, 0, null, localConfig, new AutomationScriptValidationStats(), config);
		// Only overallConfigActionStatus is returned; any other part of the run result is dropped.
		return action.run(LOG, 0, localConfig, globalContext).overallConfigActionStatus;
	}
}
