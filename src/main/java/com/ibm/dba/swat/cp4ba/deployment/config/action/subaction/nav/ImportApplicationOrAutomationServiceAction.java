/*
 * Imports an application or automation service archive into the ICN solution server through a
 * named platform app configuration. createFromJSON checks and resolves the JSON parameters and
 * builds the instance. run first turns a patched-ZIP placeholder into a real file name using
 * internalContext, then logs in to ICN and fetches servers, connections and the target
 * configuration. It skips when an item with the same name is already deployed; otherwise it finds
 * the local file (optionally an earlier IF-level), reads it and imports it. The `file` field is
 * overwritten during run, so later runs and toJSON see the resolved name.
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
import com.ibm.dba.swat.cp4ba.deployment.util.nav.applications.AppImportResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.applications.Applications;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.repository.Connection;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.repository.Connections;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ImportApplicationOrAutomationServiceAction extends AbstractActionSubActionBase implements ISubAction  {

	public static final String CLASSNAME = ImportApplicationOrAutomationServiceAction.class.getName();

	public static final String IDENTIFIER_APPLICATION = "IMPORTAPPLICATION";
	public static final String IDENTIFIER_AUTOMATIONSERVICE = "IMPORTAUTOMATIONSERVICE";

	private final static String NAME = "name";
	private final static String APPENGINEAPPCONFIGNAME = "appEngineAppConfigName";
	private final static String USECURRENTOREARLIERFILEVERSION = "useCurrentOrEarlierFileVersion";
	private final static String FILE = "file";

	/**
	 * The required keys are passed to validateConfig only in validation-only mode; the normal path
	 * checks the same three keys by hand in createFromJSON.
	 */
	private final static List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] { NAME, APPENGINEAPPCONFIGNAME,
			FILE });

	/**
	 * Declares the flag as optional for validateConfig with the string default "false", which
	 * matches the default that createFromJSON applies when the key is absent.
	 */
	private final static Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
	static {
		OPTIONALCONFIGPARAMS.put(USECURRENTOREARLIERFILEVERSION, new Optional(true, "false"));
	}

	/**
	 * Chooses between the application and automation-service variants; it drives the identifier,
	 * the log labels and which deployed list is queried and imported into.
	 */
	private boolean isApplication;
	private String name;
	private String appEngineAppConfigName;
	private boolean useCurrentOrEarlierFileVersion;
	/**
	 * Not final: run may replace it with the patched ZIP name from internalContext or with an
	 * earlier file version found on disk.
	 */
	private String file;

	/**
	 * In validation-only mode, problems are recorded in stats rather than thrown. Otherwise the
	 * three required keys are checked, but only when the sub-action is enabled. In both modes the
	 * getString calls below still need all three keys present.
	 */
	public static ImportApplicationOrAutomationServiceAction createFromJSON(final ILog debug, final int indent,
			final ILocalConfig localConfig, final IAction parent, final AutomationScriptValidationStats stats,
			final boolean application, final JSONObject config) {
		final CommonData commonData = getCommonData(debug, parent, localConfig, config);
		if (localConfig.isOnlyValidation()) {
			// The info logger is passed only when info logging is enabled for this class, so
			// validation detail is printed only in that case.
			validateConfig((debug.isInfoLoggable(CLASSNAME) ? debug : null), indent, false,
					ImportApplicationOrAutomationServiceAction.class.getSimpleName(),
					localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null,
					OPTIONALCONFIGPARAMS);
		} else {
			final Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null result from isEnabled counts as not enabled, so the missing-parameter checks
			// run only for an explicit true.
			if ((isEnabled != null) && isEnabled) { // Only validate if enabled
				if (!config.has(NAME))
					throw new IllegalArgumentException("Parameter '" + NAME + "' is missing");
				if (!config.has(APPENGINEAPPCONFIGNAME))
					throw new IllegalArgumentException("Parameter '" + APPENGINEAPPCONFIGNAME + "' is missing");
				if (!config.has(FILE))
					throw new IllegalArgumentException("Parameter '" + FILE + "' is missing");
			}
		}

		final String name = resolve(debug, localConfig, config.getString(NAME));
		// Resolved here with resolveStatic and resolved again in run against the global and
		// internal contexts, just before the configuration lookup.
		final String appEngineAppConfigName = resolveStatic(debug, localConfig, config.getString(APPENGINEAPPCONFIGNAME));
		// Defaults to false when the key is absent, so the exact file must then exist on disk.
		final boolean useCurrentOrEarlierFileVersion = config.has(USECURRENTOREARLIERFILEVERSION) ? config
				.getBoolean(USECURRENTOREARLIERFILEVERSION) : false;
		final String file = resolve(debug, localConfig, config.getString(FILE));

		return new ImportApplicationOrAutomationServiceAction(commonData, application, name, appEngineAppConfigName,
				useCurrentOrEarlierFileVersion, file);
	}

	public ImportApplicationOrAutomationServiceAction(final CommonData commonData, final boolean application,
			final String name, final String appEngineAppConfigName, final boolean useCurrentOrEarlierFileVersion,
			final String file) {
		super(commonData, false);
		this.isApplication = application;
		this.name = name;
		this.appEngineAppConfigName = appEngineAppConfigName;
		this.useCurrentOrEarlierFileVersion = useCurrentOrEarlierFileVersion;
		this.file = file;
	}

	@Override
	public String getIdentifier() {
		// The same class serves both JSON identifiers; the constructor flag alone decides which
		// one is reported.
		return isApplication ? IDENTIFIER_APPLICATION : IDENTIFIER_AUTOMATIONSERVICE;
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
		// Once run has replaced `file`, this writes the resolved name, not the original
		// placeholder or the requested version.
		final JSONObject result = toJSONCommon();
		result.put(NAME, name);
		result.put(APPENGINEAPPCONFIGNAME, appEngineAppConfigName);
		result.put(USECURRENTOREARLIERFILEVERSION, useCurrentOrEarlierFileVersion);
		result.put(FILE, file);
		return result;
	}

	@Override
	protected String getSubActionLabel(final ILog debug, final Class clazz, final boolean isDisabled,
			final ILocalConfig localConfig, final Map<String, Object> globalContext, final Map<String, Object> internalContext) {
		final String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
		// The item name is added to the label only when no description is set; for example, name
		// "Claims" with no description gives the super label followed by " - Claims".
		return superLabel + ((description == null) ? (" - " + name) : "");
	}

	@Override
	public AutomationActionStatus run(final ILog debug, final int indent, final RetrievalConfig rConfig,
			final ILocalConfig localConfig, final Map<String, Object> globalContext, final Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		final long start = System.currentTimeMillis();

		final AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, this.getClass(),
				indentStr, localConfig, globalContext, internalContext);
		// A non-null status means the sub-action is disabled, and that status is returned before
		// anything is resolved or logged as started.
		if (disabledCheckResult != null)
			return disabledCheckResult;

		// The file may be a placeholder for the ZIP produced by a preceding patch action
		boolean resolvedZIPFileNameVariable = false;
		// Example: with file "!patchedZIPFileName!" and internalContext holding patchedZIPFileName
		// = "app_patched.zip", the field becomes "app_patched.zip". Any file value other than the
		// placeholder counts as already resolved.
		if ("!patchedZIPFileName!".equals(file)) {
			if (internalContext.containsKey("patchedZIPFileName")) {
				file = (String) internalContext.get("patchedZIPFileName");
				resolvedZIPFileNameVariable = true;
			} else {
				// On a missing placeholder the field keeps the placeholder, and the failure message
				// is logged below.
			}
		} else
			resolvedZIPFileNameVariable = true;

		// This failure returns before printStartSubAction and outside the try, so no completion
		// message is printed for it.
		if (!resolvedZIPFileNameVariable) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Placeholder '" + file
					+ "' could not be resolved - Likely no proceeding (active) '" + "PATCHAPPLICATION" + "' action");
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
					: AutomationActionStatus.FAILURE;
		}

		printStartSubAction(debug, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);

		final String basePath = localConfig.getResourcesBasePath();
		final String icnRESTEndpointUrl = localConfig.getICNRESTEndpointUrl();
		final String label = isApplication ? "applications" : "automation services";
		final String labelSingular = isApplication ? "application" : "automation service";
		final String labelSingularUpper = isApplication ? "Application" : "Automation service";
		// The configuration name is resolved against the current contexts, so a value set by an
		// earlier sub-action can be used here.
		final String localAppEngineAppConfigName = resolve(debug, localConfig, globalContext, internalContext, false,
				appEngineAppConfigName);

		try {
			// Each ICN call below depends on the one before it: the login, then the servers, then
			// the connections, then the configuration. The first failure returns at once.
			final ICNLogin icnLogin = ICNManagerUtil.loginCP4BAAdminToICNAdminDesktop(debug, rConfig, icnRESTEndpointUrl);
			if (icnLogin.isFailure()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Unable to login to ICN");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			}
			final Servers servers = ICNManagerUtil.getServers(icnLogin);
			if (servers.isFailure()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Unable to retrieve servers");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			}
			final Server server = servers.getSolutionServer();
			if (server == null) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failure - Unable to retrieve solution server");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			}
			final Connections connections = ICNManagerUtil.getConnections(icnLogin);
			if (connections.isFailure()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failure - Unable to retrieve connections" + " - " + connections.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			}
			// The configuration is found by its resolved name; a null result means no platform
			// configuration by that name exists in the retrieved connections.
			final Connection appConfig = connections.getPlatformConfig(localAppEngineAppConfigName);
			if (appConfig == null) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Unable to retrieve application configuration '"
						+ localAppEngineAppConfigName + "' for app '" + name + "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			}
			// Lists the deployed applications or automation services for this server and
			// configuration; null is treated as a retrieval failure.
			final Applications apps = ICNManagerPlatformUtil.getAppConfigurationsServices(icnLogin, server, appConfig,
					isApplication);
			if (apps == null) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Unable to retrieve deployed "
						+ label);
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			}

			// Finding the name already deployed gives SKIP, not FAILURE, so repeated runs are
			// idempotent whatever file version was configured.
			if (apps.has(name)) {
				printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping " + labelSingular + " '"
						+ name + "' import - " + labelSingularUpper + " already exists");
				return AutomationActionStatus.SKIP;
			}

			// No separator is added between basePath and the relative base path. For example,
			// "/res" + "/scripts" + "/" + "app.zip" gives "/res/scripts/app.zip".
			String localFileName = basePath + parent.getRelativeBasePath() + "/" + file;
			if (useCurrentOrEarlierFileVersion) {
				// A null result fails the sub-action. A non-null result may name a different,
				// earlier IF-level file, which then replaces both the path and `file`.
				final String updatedLocalFileName = findLatestFileForCP4Version(localFileName);
				if (updatedLocalFileName == null) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - " + labelSingularUpper
							+ " (" + localFileName + ") '" + name
							+ "' could not be imported - The file or an earlier IF-level of it was not found");
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
							: AutomationActionStatus.FAILURE;
				}
				// Only the bare file name is kept, because the import call takes the name
				// separately from the content bytes.
				final String newFile = new File(updatedLocalFileName).getName();
				if (!localFileName.equals(updatedLocalFileName))
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
							"Information - Modified file for " + labelSingular + " from '" + file + "' to '" + newFile
							+ "' as the latest available version of the file with an IF-level prior to the requested version which was not found");
				file = newFile;
				localFileName = updatedLocalFileName;
			} else if (!new File(localFileName).exists()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - " + labelSingularUpper + " ("
						+ localFileName + ") '" + name + "' could not be imported - The file was not found");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			}
			// The whole archive is loaded into memory and sent in a single import request.
			final byte[] content = FileUtil.readFileIntoByteArray(localFileName);
			// The file name sent is the resolved one, which can differ from the configured value
			// after placeholder or version substitution.
			final AppImportResult importResult = ICNManagerPlatformUtil.importApplicationOrAutomationService(icnLogin,
					server, appConfig, isApplication, file, content);
			if (!importResult.isSuccessful()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - " + labelSingularUpper + " '"
						+ name + "'  (" + file + ") could not be imported - "
						+ "Code '" + importResult.getCode() + "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
						: AutomationActionStatus.FAILURE;
			}

			// Only applications report an id from the import result; automation services log just
			// the name and file.
			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully imported " + labelSingular
					+ " '" + name + " (" + file + ") "
					+ (isApplication ? ("' with id '" + importResult.getAppId() + "'") : "'"));

			return AutomationActionStatus.SUCCESS;
		} catch (final IOException e) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
					"Failure - Unexpected exception importing " + labelSingular + " '" + name + "' " + e + "\n" + Util.getStacktrace(e));
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
					: AutomationActionStatus.FAILURE;
		} finally {
			// Runs for every return inside the try, including SKIP and the failure returns, so
			// each started sub-action is logged as complete with its elapsed time since start.
			printCompleteSubAction(debug, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}

	}

}
