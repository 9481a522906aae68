/*
 * Builds a sub-action from a JSON config and, when run, reads project details from a TWX file
 * under the resources base path plus the parent's relative base path. createFromJSON either
 * validates the config or, outside validation mode, requires sourceTwxFile for an enabled
 * sub-action, then turns the additionalIds array into a request map that run passes unchanged to
 * TWXFileHandler.extractProjectInfo. run stores the resulting ProjectInfo under fixed
 * internal-context keys and, when a variable name was given, in the shared global context. toJSON
 * writes the same keys back, so its output can be read again by createFromJSON.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.bas;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.TWXFileHandler;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sub-action that reads project info from a TWX file, optionally resolving extra object or version
 * IDs. It publishes the result to the internal context and, if a variable name is set, to the
 * global context.
 */
public class ExtractProjectTWXInfoAction extends AbstractActionSubActionBase implements ISubAction {
	/**
	 * Used as the logger name for the info and fine loggable checks and as the class name in log
	 * messages.
	 */
	public static final String CLASSNAME = ExtractProjectTWXInfoAction.class.getName();

	// **************************************************************************
	// general constants
	final public static String IDENTIFIER = "EXTRACTTWXPROJECTINFO";

	// **************************************************************************
	// config parameters
	private static final String SOURCETWXFILE = "sourceTwxFile";
	/**
	 * Config key for a JSON array of objects, each read with the per-item keys declared below.
	 */
	private static final String ADDITIONALIDS = "additionalIds";
	private static final String GLOBALCONTEXTVARIABLENAME = "globalContextVariableName";

	/**
	 * Only sourceTwxFile is required; in validation mode validateConfig checks the config against
	 * this list and the optional map.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(SOURCETWXFILE);
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<>();
	static {
		OPTIONALCONFIGPARAMS.put(ADDITIONALIDS, new Optional(true, "-none-"));
		OPTIONALCONFIGPARAMS.put(GLOBALCONTEXTVARIABLENAME, new Optional(true, "-none-"));
	}

	// **************************************************************************
	private static final String LABEL = "label";
	/**
	 * Per-item keys read in createFromJSON and written back under the same names by toJSON.
	 */
	private static final String NAME = "name";
	private static final String TYPE = "type";
	private static final String GETOBJECTID = "getObjectId";
	private static final String GETVERSIONID = "getVersionId";

	// **************************************************************************
	private String sourceTwxFile;
	private String globalContextVariableName;
	/**
	 * Null when no requests are configured; otherwise the map returned by the last addIDRequest
	 * call.
	 */
	private Map<String, TWXFileHandler.AdditionalIDRequest> additionalIds;

	public static ExtractProjectTWXInfoAction createFromJSON(ILog debug, final int _indent,
			final ILocalConfig _localConfig, final IAction _parent, final AutomationScriptValidationStats stats,
			final JSONObject config) {
		// Read before the validation branch, so the constructor gets the common data in both
		// modes.
		final CommonData commonData = getCommonData(debug, _parent, _localConfig, config);

		// only run validation?
		if (_localConfig.isOnlyValidation()) {
			// The debug log is passed only when info logging is on, otherwise null; problems are
			// recorded in stats and no missing-parameter exception is thrown on this path.
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, _indent, false,
					"ExtractProjectTWXInfoAction", _localConfig.isOnlyValidationWithInfo(), stats, _parent,
					_localConfig, config, null, EXPECTEDCONFIGPARAMS, OPTIONALCONFIGPARAMS, null);
		} else {
			final Boolean isEnabled = isEnabled(debug, _parent, _localConfig, config);
			if ((isEnabled != null) && isEnabled && !config.has(SOURCETWXFILE)) {
				throw new IllegalArgumentException("Parameter '" + SOURCETWXFILE + "' is missing");
			}
		}

		// Placeholders are resolved here at construction time, so run only sees the resolved
		// values.
		final String sourceTwxFile = config.has(SOURCETWXFILE)
				? resolve(debug, _localConfig, config.getString(SOURCETWXFILE))
				: null;
		final String globalContextVariableName = config.has(GLOBALCONTEXTVARIABLENAME)
				? resolve(debug, _localConfig, config.getString(GLOBALCONTEXTVARIABLENAME))
				: null;

		Map<String, TWXFileHandler.AdditionalIDRequest> additionalIds = null;
		// An absent or empty array leaves additionalIds null, so no extra IDs are requested.
		final JSONArray additionalIdRequests = config.has(ADDITIONALIDS) ? config.getJSONArray(ADDITIONALIDS) : null;
		// With no array, count is 0 and the loop is skipped.
		final int count = (additionalIdRequests != null) ? additionalIdRequests.length() : 0;
		for (int i = 0; i < count; i++) {
			// An element that is not an object, or a key holding the wrong type, makes org.json
			// throw a JSONException.
			final JSONObject item = additionalIdRequests.getJSONObject(i);
			final String label = item.has(LABEL) ? item.getString(LABEL) : null;
			final String name = item.has(NAME) ? item.getString(NAME) : null;
			final String type = item.has(TYPE) ? item.getString(TYPE) : null;
			// A missing flag counts as false.
			final boolean getObjectId = item.has(GETOBJECTID) ? item.getBoolean(GETOBJECTID) : false;
			final boolean getVersionId = item.has(GETVERSIONID) ? item.getBoolean(GETVERSIONID) : false;
			// Each item needs label, name and type. getObjectId and getVersionId default to false
			// and may not both be true, though both false passes. The message index is 1-based: i
			// = 0 reports "1. item".
			if ((label == null) || (name == null) || (type == null) || (getObjectId && getVersionId)) {
				throw new IllegalArgumentException((i + 1) + ". item in list of parameter Parameter '" + ADDITIONALIDS
						+ "' is invalid -> " + item.toString(1));
			}
			// The map starts as null and is replaced by the returned value on each pass. Note the
			// argument order is label, type, name.
			additionalIds = TWXFileHandler.AdditionalIDRequest.addIDRequest(additionalIds, label, type, name,
					getObjectId, getVersionId);
		}

		// An instance is still returned in validation mode, even when validation reported
		// problems.
		return new ExtractProjectTWXInfoAction(commonData, sourceTwxFile, globalContextVariableName, additionalIds);
	}

	public ExtractProjectTWXInfoAction(final CommonData commonData, final String sourceTwxFile,
			final String globalContextVariableName,
			final Map<String, TWXFileHandler.AdditionalIDRequest> additionalIds) {
		super(commonData, false);
		this.sourceTwxFile = sourceTwxFile;
		this.globalContextVariableName = globalContextVariableName;
		this.additionalIds = additionalIds;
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
		// toJSONCommon supplies the keys shared with other sub-actions.
		final JSONObject result = toJSONCommon();
		// If sourceTwxFile is null, org.json's put removes the key instead of storing a null.
		result.put(SOURCETWXFILE, this.sourceTwxFile);
		if (this.globalContextVariableName != null) {
			result.put(GLOBALCONTEXTVARIABLENAME, this.globalContextVariableName);
		}
		// A null or empty map omits the key, which createFromJSON reads back as null.
		if ((this.additionalIds != null) && !this.additionalIds.isEmpty()) {
			final JSONArray additionalIdRequests = new JSONArray();
			final Iterator<TWXFileHandler.AdditionalIDRequest> iter = this.additionalIds.values().iterator();
			while (iter.hasNext()) {
				final TWXFileHandler.AdditionalIDRequest entry = iter.next();
				final JSONObject obj = new JSONObject();
				obj.put(LABEL, entry.label);
				obj.put(NAME, entry.name);
				obj.put(TYPE, entry.type);
				// The field isGetId is written under the config key getObjectId, matching what
				// createFromJSON reads.
				obj.put(GETOBJECTID, entry.isGetId);
				obj.put(GETVERSIONID, entry.isGetVersionId);
				additionalIdRequests.put(obj);
			}
			result.put(ADDITIONALIDS, additionalIdRequests);
		}
		return result;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected String getSubActionLabel(final ILog debug, final Class clazz, final boolean isDisabled,
			final ILocalConfig localConfig, final Map<String, Object> globalContext,
			final Map<String, Object> internalContext) {
		// Appends the source file name so log lines show which TWX file this sub-action reads.
		final String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext,
				internalContext);
		return superLabel + " - Source=" + sourceTwxFile;
	}

	// **************************************************************************
	// run
	@Override
	public AutomationActionStatus run(final ILog debug, final int indent, final RetrievalConfig rConfig,
			final ILocalConfig localConfig, final Map<String, Object> globalContext,
			final Map<String, Object> internalContext) {
		// Computed once and handed to every print helper, so each message does not re-check the
		// level.
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		// Start time for the elapsed times in the not-found, failure and completion messages.
		final long start = System.currentTimeMillis();
		// A null result means the sub-action is enabled; any other result is returned at once,
		// before the start and completion messages are printed.
		final AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable,
				getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) {
			// subaction is disabled
			return disabledCheckResult;
		}
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		// The base path and the parent's relative path are joined without a separator, so any
		// separator must come from one of the two values.
		final String basePath = localConfig.getResourcesBasePath();
		// Only RuntimeException is caught, so extraction errors become a failure status instead of
		// propagating to the caller.
		try {
			// Unlike DetermineDeployedInfoAction, there is no relativePath override; the parent's
			// relative base path is always used.
			final TWXFileHandler.ProjectInfo projectInfo = TWXFileHandler.extractProjectInfo(debug,
					basePath + parent.getRelativeBasePath(), sourceTwxFile, additionalIds);
			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
					"Successfully extracted information from '" + sourceTwxFile + "' - " + projectInfo.toString());
			// Same keys as DetermineDeployedInfoAction, so either sub-action fills the internal
			// context the same way.
			internalContext.put("twxFileName", sourceTwxFile);
			// These entries are written only after extraction succeeds; on failure any values left
			// by an earlier sub-action stay in place.
			internalContext.put("projectInfo", projectInfo);
			// add info to globalContext
			if (globalContextVariableName != null) {
				internalContext.put("projectInfoGlobalContextName", globalContextVariableName);
				// An existing global entry with the same name is overwritten.
				globalContext.put(globalContextVariableName, projectInfo);
			}
		} catch (final RuntimeException e) {
			final String message = "Failed to extracted project info from '" + sourceTwxFile + "'" + " - Error: " + e
					+ "\n" + Util.getStacktrace(e);
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
					System.currentTimeMillis() - start, message);
			// The inherited isSkipSubactionsOnFailure flag decides whether the remaining
			// sub-actions are skipped after this failure.
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING
					: AutomationActionStatus.FAILURE;
		} finally {
			// Runs on both the success and failure paths, but not for a disabled sub-action, which
			// returned before the try.
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext,
					internalContext);
		}
		return AutomationActionStatus.SUCCESSCONSIDERSKIPPED;
	}
}
