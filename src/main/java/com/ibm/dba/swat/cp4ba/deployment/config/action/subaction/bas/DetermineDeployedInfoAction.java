/*
 * Reads project information out of a TWX file under the resources base path, looks the project up
 * by type and id through the BAS REST endpoint to fill in its acronym, and publishes the result
 * for later sub-actions. createFromJSON checks the JSON config and resolves its string values
 * before building the instance. run then uses those fields and stores the project info and file
 * name in the internal context, and also in the global context when a variable name was
 * configured. toJSON writes the same keys back out.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASManagerFacade;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASType;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.TWXFileHandler;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DetermineDeployedInfoAction extends AbstractActionSubActionBase implements ISubAction {
	public static final String CLASSNAME = DetermineDeployedInfoAction.class.getName();

	// **************************************************************************
	// general constants
	final public static String IDENTIFIER = "DETERMINEDEPLOYEDINFO";

	// **************************************************************************
	// config parameters
	private static final String RELATIVEPATH = "relativePath";
	private static final String SOURCETWXFILE = "sourceTwxFile";
	private static final String GLOBALCONTEXTVARIABLENAME = "globalContextVariableName";
	protected static final String MAXBASQUERYRETRIES="maxBASQueryRetries";

	/**
	 * sourceTwxFile is the only required key; the two optional keys are paired with default texts
	 * for validation.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(SOURCETWXFILE);
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<>();
	static {
		OPTIONALCONFIGPARAMS.put(GLOBALCONTEXTVARIABLENAME, new Optional(true, "-none-"));
		OPTIONALCONFIGPARAMS.put(MAXBASQUERYRETRIES, new Optional(true, "5"));
	}

	// **************************************************************************
	private String relativePath;
	private String sourceTwxFile;
	private String globalContextVariableName;
	protected Integer maxBASQueryRetries;

	public static DetermineDeployedInfoAction createFromJSON(ILog debug, final int _indent, final ILocalConfig _localConfig, final IAction _parent,
			final AutomationScriptValidationStats stats, final JSONObject config) {
		final CommonData commonData = getCommonData(debug, _parent, _localConfig, config);

		// only run validation?
		if (_localConfig.isOnlyValidation()) {
			// The logger is passed only when info logging is on, and the missing-key exception
			// below is not raised in this mode.
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, _indent, false,
					"DetermineDeployedInfoAction", _localConfig.isOnlyValidationWithInfo(), stats, _parent, _localConfig, config, null,
					EXPECTEDCONFIGPARAMS, OPTIONALCONFIGPARAMS, null);
		} else {
			final Boolean isEnabled = isEnabled(debug, _parent, _localConfig, config);
			// A null or false enabled flag skips the check, so a disabled sub-action may omit
			// sourceTwxFile.
			if ((isEnabled != null) && isEnabled && !config.has(SOURCETWXFILE)) {
				throw new IllegalArgumentException("Parameter '" + SOURCETWXFILE + "' is missing");
			}
		}

		// Each present value is passed through resolve against the local config; absent keys stay
		// null.
		final String relativePath = config.has(RELATIVEPATH)?resolve(debug, _localConfig, config.getString(RELATIVEPATH)):null;
		final String sourceTwxFile = config.has(SOURCETWXFILE)?resolve(debug, _localConfig, config.getString(SOURCETWXFILE)):null;
		final String globalContextVariableName = config.has(GLOBALCONTEXTVARIABLENAME)?resolve(debug, _localConfig, config.getString(GLOBALCONTEXTVARIABLENAME)):null;
		// String.valueOf accepts the retry count as either a JSON number or a string, e.g. 3
		// becomes "3", is resolved, then parsed back to 3; a non-numeric resolved text makes
		// Integer.valueOf throw NumberFormatException.
		final String maxBASQueryRetriesStr = config.has(MAXBASQUERYRETRIES)?String.valueOf(config.get(MAXBASQUERYRETRIES)):null;
		final Integer maxBASQueryRetries = maxBASQueryRetriesStr!=null?Integer.valueOf(resolve(debug, _localConfig, maxBASQueryRetriesStr)):null;

		return new DetermineDeployedInfoAction(commonData, relativePath, sourceTwxFile, globalContextVariableName, maxBASQueryRetries);
	}

	public DetermineDeployedInfoAction(final CommonData commonData, final String relativePath, final String sourceTwxFile, final String globalContextVariableName, final Integer maxBASQueryRetries) {
		super(commonData, false);
		this.relativePath = relativePath;
		this.sourceTwxFile = sourceTwxFile;
		this.globalContextVariableName = globalContextVariableName;
		this.maxBASQueryRetries=maxBASQueryRetries;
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
		final JSONObject result = toJSONCommon();
		if (this.relativePath != null) {
			result.put(RELATIVEPATH, this.relativePath);
		}
		// Written even when null; org.json's put with a null value stores no key.
		result.put(SOURCETWXFILE, this.sourceTwxFile);
		if (this.globalContextVariableName != null) {
			result.put(GLOBALCONTEXTVARIABLENAME, this.globalContextVariableName);
		}
		if (this.maxBASQueryRetries != null) {
			result.put(MAXBASQUERYRETRIES, this.maxBASQueryRetries);
		}
		return result;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	protected String getSubActionLabel(final ILog debug, final Class clazz, final boolean isDisabled, final ILocalConfig localConfig,
			final Map<String, Object> globalContext, final Map<String, Object> internalContext) {
		final String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
		// Appends the source file so log lines show which TWX file this sub-action handles.
		return superLabel + " - Source=" + sourceTwxFile;
	}

	// **************************************************************************
	// run
	@SuppressWarnings("unchecked")
	@Override
	public AutomationActionStatus run(final ILog log, final int indent, final RetrievalConfig rConfig,
			final ILocalConfig localConfig, final Map<String, Object> globalContext, final Map<String, Object> internalContext) {
		final boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		final long start = System.currentTimeMillis();
		// A non-null result means the sub-action is disabled, so it returns before the start
		// message and any file or REST work.
		final AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr,
				localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) {
			// subaction is disabled
			return disabledCheckResult;
		}
		printStartSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		final String basePath = localConfig.getResourcesBasePath();
		try {
			// The directory is the base path with either relativePath or the parent's relative
			// base path appended directly, with no separator added, e.g. "/res/" plus "bas/" gives
			// "/res/bas/".
			final TWXFileHandler.ProjectInfo projectInfo = TWXFileHandler.extractProjectInfo(log,
					basePath + ((relativePath != null) ? relativePath : parent.getRelativeBasePath()), sourceTwxFile,null);
			printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
					"Successfully extracted information from '" + sourceTwxFile + "'" + "\n"
							+ projectInfo.toString((indent + 1)));
			final String basRESTEndpointUrl = localConfig.getBASRESTEndpointUrl();
			// Falls back to 5, the same value as the optional parameter's default.
			final int localMaxBASQueryRetries=(maxBASQueryRetries!=null)?maxBASQueryRetries.intValue():5;
			// The project is searched by the type and id taken from the TWX file.
			final BASType prj = BASManagerFacade.searchForBASProject(log, rConfig, basRESTEndpointUrl, projectInfo.getProjectType(),null, null,projectInfo.projectId, localMaxBASQueryRetries);
			// When no project is found the acronym keeps whatever extraction set, the miss is only
			// logged, and run still succeeds.
			if (prj!=null) {
				projectInfo.projectAcronym=prj.getAcronym();
			} else {
				printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", System.currentTimeMillis() - start,
						projectInfo.getProjectTypeLabel() + " (Acronym '" + projectInfo.projectName + "') not found");
			}
			// These keys let later sub-actions in the same run read the file name and extracted
			// info.
			internalContext.put("twxFileName", sourceTwxFile);
			internalContext.put("projectInfo", projectInfo);
			// add info to globalContext
			if (globalContextVariableName != null) {
				// Records the chosen variable name so readers of the internal context can locate
				// the same object in the global context.
				internalContext.put("projectInfoGlobalContextName", globalContextVariableName);
				globalContext.put(globalContextVariableName, projectInfo);
			}
		} catch (final RuntimeException e) {
			final String message = "Failed to extracted project info from '" + sourceTwxFile + "'" + " - Error: "
					+ e + "\n" + Util.getStacktrace(e);
			printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run",
					System.currentTimeMillis() - start, message);
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
					: AutomationActionStatus.FAILURE;
		} finally {
			// Runs on both the success and failure paths, so the completion message is printed
			// after either the catch's return value or the normal path.
			printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext,
					internalContext);
		}
		// Reached only when extraction and the search threw nothing, whether or not the project
		// was found.
		return AutomationActionStatus.SUCCESSCONSIDERSKIPPED;
	}
}
