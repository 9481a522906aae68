package com.ibm.dba.swat.cp4ba.deployment.content;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase.CommonData;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.enums.CP4BAVERSION;
import com.ibm.dba.swat.cp4ba.tools.enums.GEO;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.logging.SimpleLoggingImpl;
import com.ibm.dba.swat.cp4ba.tools.util.AbstractLocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import standin.FileNetStore;

/**
 * Runs FNCM sub-actions the way the program does: each parsed by the factory the FNCM action calls
 * for its type, from its JSON, and run against the content engine stand-in (object store OS1,
 * admin p8admin).
 */
abstract class ContentTestSupport {

	static final ILog LOG = SimpleLoggingImpl.getDebugInstanceOnly("*=WARNING");

	static class TestLocalConfig extends AbstractLocalConfig {
		final RetrievalConfig rConfig = new RetrievalConfig(GEO.DEFAULT, CP4BAVERSION.values()[CP4BAVERSION.values().length - 1], null);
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

	/** A sub-action factory as the FNCM action calls it: createFromJSON(debug, indent, localConfig, parent, stats, config). */
	interface SubActionFactory {
		ISubAction create(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config);
	}

	/** The FNCM action the sub-actions belong to: object store OS1, login p8admin, base path as the FNCM action's default. */
	static final IAction PARENT = new AbstractActionBase(new CommonData(null, new JSONObject(), true, false, null, null, 0, 0, null, null, false), "FileNet Content Manager") {
		@Override
		public String getIdentifier() {
			return "FNCM";
		}

		@Override
		public Boolean getValueBool(String key) {
			return Boolean.FALSE;
		}

		@Override
		public String getValue(String key) {
			return "objectStoreName".equals(key) ? "OS1" : "username".equals(key) ? "p8admin" : "password".equals(key) ? "p8pwd" : null;
		}
	};

	/** Parses the sub-action from its JSON as the FNCM action does, and runs it against the stand-in; gives its status. */
	AutomationActionStatus run(SubActionFactory factory, JSONObject subActionConfig) {
		subActionConfig.put("enabled", "true");
		ISubAction subAction = factory.create(LOG, 1, localConfig, PARENT, new AutomationScriptValidationStats(), subActionConfig);
		return subAction.run(LOG, 1, localConfig.getRetrievalConfig(), localConfig, globalContext, new HashMap<String, Object>());
	}
}
