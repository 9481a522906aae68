/*
 * Creates a new version of one project through the designer REST endpoint. It then polls that
 * version's "state" field until the state reads "completed" or the poll budget runs out. On
 * success, the version id is stored in the internal context under CONTEXT_CREATEDSNAPSHOT.
 * createFromJSON reads the settings with defaults (empty comment, 20 polls, 10 for the delay), and
 * toJSON writes the same keys back.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.util.adp.ADPManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Map;

import org.json.JSONObject;

/**
 * Creates a version of an ADP project and waits until it is created. The version is left in the
 * internal context for DEPLOYVERSION.
 */
public class CreateVersionAction extends AbstractADPProjectAction {
	public static final String CLASSNAME = CreateVersionAction.class.getName();
	public static final String IDENTIFIER = "CREATEVERSION";

	private String versionComment;
	private int maxPollTimes;
	private int delayBetweenPolls;

	public static CreateVersionAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		// Validation runs only in validation-only mode, and the action is still built afterwards
		// in either mode.
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "CreateVersionAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null,
					null, null, null);
		}
		// The project names follow config-then-parent lookup through value. The comment is
		// resolved only when its key is present.
		return new CreateVersionAction(commonData, value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_PROJECTACRONYM),
				value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_PROJECTDISPLAYNAME),
				config.has(AbstractADPBaseAction.CONFIG_VERSION_COMMENT) ? resolve(debug, localConfig, config.getString(AbstractADPBaseAction.CONFIG_VERSION_COMMENT)) : "",
				config.optInt(AbstractADPBaseAction.CONFIG_VERSION_MAXPOLLTIMES, 20), config.optInt(AbstractADPBaseAction.CONFIG_VERSION_DELAYBETWEENPOLLS, 10), maxBASQueryRetries(parent, config));
	}

	public CreateVersionAction(CommonData commonData, String projectAcronym, String projectDisplayName, String versionComment, int maxPollTimes, int delayBetweenPolls, int maxBASQueryRetries) {
		super(commonData, projectAcronym, projectDisplayName, maxBASQueryRetries);
		this.versionComment = versionComment;
		this.maxPollTimes = maxPollTimes;
		this.delayBetweenPolls = delayBetweenPolls;
	}

	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONProject();
		result.put(AbstractADPBaseAction.CONFIG_VERSION_COMMENT, versionComment);
		result.put(AbstractADPBaseAction.CONFIG_VERSION_MAXPOLLTIMES, maxPollTimes);
		result.put(AbstractADPBaseAction.CONFIG_VERSION_DELAYBETWEENPOLLS, delayBetweenPolls);
		return result;
	}

	@Override
	protected AutomationActionStatus runOnProject(ILog debug, boolean isFineLoggable, String indentStr, RetrievalConfig rConfig, String adpRESTEndpointUrl, String caProjectId,
			Map<String, Object> internalContext) {
		// A null result skips polling, leaves state null and leads to the failure branch below.
		JSONObject version = ADPManagerUtil.createVersion(debug, rConfig, adpRESTEndpointUrl, caProjectId, versionComment);
		// Polls at most maxPollTimes times, waiting delayBetweenPolls between polls, and returns
		// the last value seen in the version's "state" field.
		String state = version == null ? null : ADPManagerUtil.waitForVersionState(debug, rConfig, adpRESTEndpointUrl, caProjectId, version.getString("id"), "state", maxPollTimes, delayBetweenPolls);
		// Any state other than exactly "completed" counts as a failure, including null from a
		// failed create. The message then shows that state, for example 'null'.
		if (!"completed".equals(state)) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure creating a version of ADP project '" + projectDisplayName + "' - State '" + state + "'");
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}
		// version is non-null here, because a null version leaves state null and returns above.
		// The put replaces any id stored earlier under this key in the same internal context.
		internalContext.put(AbstractADPBaseAction.CONTEXT_CREATEDSNAPSHOT, version.getString("id"));
		printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully created version '" + version.getString("id") + "' of ADP project '" + projectDisplayName + "'");
		return AutomationActionStatus.SUCCESS;
	}
}
