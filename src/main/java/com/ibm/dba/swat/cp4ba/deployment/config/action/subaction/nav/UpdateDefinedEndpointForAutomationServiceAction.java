/*
 * Sets the endpoint URL and credentials of an automation service inside an application engine
 * configuration of the navigator. createFromJSON reads six keys, five of them required, and toJSON
 * writes them back. run walks a chain of lookups: it logs in, gets the solution server, finds the
 * platform configuration by name, lists that configuration's automation services, checks that the
 * service exists, and sends the update. A failed or empty result at any step ends run with
 * FAILURE, or FAILUREANDSKIPREMAINING when isSkipSubactionsOnFailure is set. run has no SKIP
 * outcome of its own: the update is sent even if the endpoint already holds these values.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNLogin;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNManagerPlatformUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.Server;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.Servers;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.applications.Application;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.applications.Applications;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.applications.UpdateDefinedEndpointResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.repository.Connection;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.repository.Connections;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sets the defined endpoint (URL and credentials) of an automation service imported into an
 * application engine configuration.
 * Config: {"automationServiceName": "...", "version": "v1.0", "appEngineAppConfigName": "APPENG0",
 * "url": "https://...", "username": "...", "password": "..."}
 */
public class UpdateDefinedEndpointForAutomationServiceAction extends AbstractActionSubActionBase implements ISubAction {
	public static final String CLASSNAME = UpdateDefinedEndpointForAutomationServiceAction.class.getName();

	public static final String IDENTIFIER = "UPDATEAUTOMATIONSERVICEDEFINEDENDPOINT";

	private static final String NAME = "automationServiceName";
	private static final String VERSION = "version";
	private static final String APPCONFIG = "appEngineAppConfigName";
	private static final String URL = "url";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";

	/**
	 * Every key except version is required. Without version, a service of that name in any version
	 * counts as present.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(NAME, APPCONFIG, URL, USERNAME, PASSWORD);
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
	static {
		OPTIONALCONFIGPARAMS.put(VERSION, new Optional(true, "any version"));
	}

	private String name;
	private String version;
	private String appEngineAppConfigName;
	private String url;
	private String username;
	private String password;

	public static UpdateDefinedEndpointForAutomationServiceAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig,
			IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);

		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false,
					UpdateDefinedEndpointForAutomationServiceAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats,
					parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled) {
				// Looping over the same list used for validation keeps the required keys defined
				// in one place.
				for (String key : EXPECTEDCONFIGPARAMS) {
					if (!config.has(key)) throw new IllegalArgumentException("Parameter '" + key + "' is missing");
				}
			}
		}
		// The configuration name goes through resolveStatic here and is resolved again in run with
		// the run-time context. The other values are resolved only here.
		return new UpdateDefinedEndpointForAutomationServiceAction(commonData,
				config.has(NAME) ? resolve(debug, localConfig, config.getString(NAME)) : null,
				config.has(VERSION) ? resolve(debug, localConfig, config.getString(VERSION)) : null,
				config.has(APPCONFIG) ? resolveStatic(debug, localConfig, config.getString(APPCONFIG)) : null,
				config.has(URL) ? resolve(debug, localConfig, config.getString(URL)) : null,
				config.has(USERNAME) ? resolve(debug, localConfig, config.getString(USERNAME)) : null,
				config.has(PASSWORD) ? resolve(debug, localConfig, config.getString(PASSWORD)) : null);
	}

	public UpdateDefinedEndpointForAutomationServiceAction(CommonData commonData, String name, String version, String appEngineAppConfigName,
			String url, String username, String password) {
		super(commonData, false);
		this.name = name;
		this.version = version;
		this.appEngineAppConfigName = appEngineAppConfigName;
		this.url = url;
		this.username = username;
		this.password = password;
	}

	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public boolean isDownloadResourceSubAction() {
		return false;
	}

	@Override
	public boolean isTestConnectionSubAction() {
		return false;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONCommon();
		result.put(NAME, name);
		// Version is written only when set, so a round trip keeps the meaning of "any version".
		if (version != null) result.put(VERSION, version);
		result.put(APPCONFIG, appEngineAppConfigName);
		result.put(URL, url);
		result.put(USERNAME, username);
		result.put(PASSWORD, password);
		return result;
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) return disabledCheckResult;
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		final String METHOD = "run";
		try {
			// Resolving before login lets the configuration name use placeholders known only at
			// run time.
			String localAppEngineAppConfigName = resolve(debug, localConfig, globalContext, internalContext, false, appEngineAppConfigName);
			ICNLogin icnLogin = ICNManagerUtil.loginCP4BAAdminToICNAdminDesktop(debug, rConfig, localConfig.getICNRESTEndpointUrl());
			if (icnLogin.isFailure()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure - Unable to login to ICN");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			Servers servers = ICNManagerUtil.getServers(icnLogin);
			// A failed server list and a missing solution server both become null, so one check
			// handles both.
			Server server = servers.isFailure() ? null : servers.getSolutionServer();
			if (server == null) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure - Unable to retrieve solution server");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			Connections connections = ICNManagerUtil.getConnections(icnLogin);
			// As with the server, a failed connection list and an unknown configuration name both
			// become null.
			Connection appConfig = connections.isFailure() ? null : connections.getPlatformConfig(localAppEngineAppConfigName);
			if (appConfig == null) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure - Unable to retrieve application configuration '" + localAppEngineAppConfigName + "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			Applications services = ICNManagerPlatformUtil.getAppConfigurationsServices(icnLogin, server, appConfig, false);
			// With no version, presence by name alone is enough; with a version, the name and
			// version must match together. A null service list also counts as missing.
			if (services == null || !(version == null ? services.has(name) : services.hasApplication(name, version))) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure - Automation service '" + name + "'" + (version != null ? " in version '" + version + "'" : "") + " does not exist");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// The lookup takes only the name; the version is used just in the existence check
			// above.
			Application service = services.getApplication(name);
			// The URL, username and password are sent as resolved in createFromJSON, without
			// run-time context.
			UpdateDefinedEndpointResult result = ICNManagerPlatformUtil.updateDefinedEndpoint(icnLogin, server, appConfig, service, url, username, password);
			if (result.isFailure()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure to update the endpoint of automation service '" + name + "' - Error: " + result.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Successfully set the endpoint of automation service '" + name + "' to '" + url + "'");
			return AutomationActionStatus.SUCCESS;
		} finally {
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
