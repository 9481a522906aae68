/*
 * Deploys one version of an ADP project and polls until its deployState reaches "deployed" or
 * polling ends. The version id comes from the internal context entry left by an earlier action.
 * Without it, the last entry of the project's version list is used, and the action is skipped when
 * that entry is already deployed. The poll count and delay come from config with defaults, and
 * toJSON writes them back.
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Deploys a version of an ADP project and waits until the deployment is done: the version
 * CREATEVERSION left in the internal context, else the newest version of the project.
 */
public class DeployVersionAction extends AbstractADPProjectAction {
	public static final String CLASSNAME = DeployVersionAction.class.getName();
	public static final String IDENTIFIER = "DEPLOYVERSION";

	/**
	 * Upper bound on state polls handed to waitForVersionState. The default is 20 when the config
	 * omits it.
	 */
	private int maxPollTimes;
	/**
	 * Pause between polls, also handed to waitForVersionState. The default is 10; the unit is
	 * whatever that method uses.
	 */
	private int delayBetweenPolls;

	public static DeployVersionAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "DeployVersionAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null,
					null, null, null);
		}
		return new DeployVersionAction(commonData, value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_PROJECTACRONYM),
				value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_PROJECTDISPLAYNAME), config.optInt(AbstractADPBaseAction.CONFIG_VERSION_MAXPOLLTIMES, 20),
				config.optInt(AbstractADPBaseAction.CONFIG_VERSION_DELAYBETWEENPOLLS, 10), maxBASQueryRetries(parent, config));
	}

	public DeployVersionAction(CommonData commonData, String projectAcronym, String projectDisplayName, int maxPollTimes, int delayBetweenPolls, int maxBASQueryRetries) {
		super(commonData, projectAcronym, projectDisplayName, maxBASQueryRetries);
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
		result.put(AbstractADPBaseAction.CONFIG_VERSION_MAXPOLLTIMES, maxPollTimes);
		result.put(AbstractADPBaseAction.CONFIG_VERSION_DELAYBETWEENPOLLS, delayBetweenPolls);
		return result;
	}

	@Override
	protected AutomationActionStatus runOnProject(ILog debug, boolean isFineLoggable, String indentStr, RetrievalConfig rConfig, String adpRESTEndpointUrl, String caProjectId,
			Map<String, Object> internalContext) {
		// A version id in the context is deployed unconditionally. The already-deployed check
		// below applies only to the fallback path.
		String versionId = (String) internalContext.get(AbstractADPBaseAction.CONTEXT_CREATEDSNAPSHOT);
		if (versionId == null) {
			JSONArray versions = ADPManagerUtil.getVersions(debug, rConfig, adpRESTEndpointUrl, caProjectId);
			if (versions == null || versions.isEmpty()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure deploying ADP project '" + projectDisplayName + "' - No version found");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// The last array element is treated as the newest version, so this relies on the order
			// in which getVersions returns them.
			JSONObject newest = versions.getJSONObject(versions.length() - 1);
			// optString yields an empty string when deployState is absent, which counts as not
			// deployed.
			if ("deployed".equals(newest.optString("deployState"))) {
				printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deployment of ADP project '" + projectDisplayName + "' - Newest version already deployed");
				return AutomationActionStatus.SKIP;
			}
			versionId = newest.getString("id");
		}
		JSONObject version = ADPManagerUtil.deployVersion(debug, rConfig, adpRESTEndpointUrl, caProjectId, versionId);
		// When deployVersion returns null, no polling happens and state stays null, so the check
		// below fails with state 'null' in the message.
		String state = version == null ? null : ADPManagerUtil.waitForVersionState(debug, rConfig, adpRESTEndpointUrl, caProjectId, versionId, "deployState", maxPollTimes, delayBetweenPolls);
		// Any final state other than exactly "deployed", including null, is reported as a failure.
		if (!"deployed".equals(state)) {
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure deploying version '" + versionId + "' of ADP project '" + projectDisplayName + "' - State '" + state + "'");
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		}
		printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully deployed version '" + versionId + "' of ADP project '" + projectDisplayName + "'");
		return AutomationActionStatus.SUCCESS;
	}
}
