/*
 * Shared base for sub actions that work on one document processing project. It holds the project
 * acronym, display name and BAS retry limit, which come from the sub action's own config or from
 * the parent action, and writes them back out as JSON. run returns early when the disabled check
 * answers. Otherwise it prints the start, resolves the project id from the BAS and designer
 * endpoints, and calls the subclass's runOnProject only when an id is found. The completion
 * message is printed in a finally block once the try is entered.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.adp.ADPManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base of the ADP sub actions that work on one document processing project, named by display
 * name and acronym (from the config or the parent ADP action). run looks the project up and hands
 * its designer project id to runOnProject.
 */
public abstract class AbstractADPProjectAction extends AbstractActionSubActionBase implements ISubAction, IADPActionSubAction {

	protected String projectAcronym;
	protected String projectDisplayName;
	protected int maxBASQueryRetries;

	/**
	 * A key present in this sub action's config wins, and its string is passed through resolve.
	 * Only when the key is absent is the parent's value used.
	 */
	protected static String value(ILog debug, ILocalConfig localConfig, IAction parent, JSONObject config, String key) {
		return config.has(key) ? resolve(debug, localConfig, config.getString(key)) : parent.getValue(key);
	}

	protected static int maxBASQueryRetries(IAction parent, JSONObject config) {
		// The Integer lets a missing parent value arrive as null rather than as a number. For
		// example, with no key in the config and a null from the parent, the method returns the
		// default 5.
		Integer value = config.has(AbstractADPBaseAction.CONFIG_MAXBASRETRIES) ? Integer.valueOf(config.getInt(AbstractADPBaseAction.CONFIG_MAXBASRETRIES))
				: parent.getValueInt(AbstractADPBaseAction.CONFIG_MAXBASRETRIES);
		return value != null ? value : 5;
	}

	protected AbstractADPProjectAction(CommonData commonData, String projectAcronym, String projectDisplayName, int maxBASQueryRetries) {
		super(commonData, false);
		this.projectAcronym = projectAcronym;
		this.projectDisplayName = projectDisplayName;
		this.maxBASQueryRetries = maxBASQueryRetries;
	}

	@Override
	public boolean isDownloadResourceSubAction() {
		return false;
	}

	@Override
	public boolean isTestConnectionSubAction() {
		return false;
	}

	/**
	 * Writes the same three keys that value and maxBASQueryRetries read, so a subclass's
	 * createFromJSON can rebuild the action from this output.
	 */
	protected JSONObject toJSONProject() {
		JSONObject result = toJSONCommon();
		result.put(AbstractADPBaseAction.CONFIG_PROJECTACRONYM, projectAcronym);
		result.put(AbstractADPBaseAction.CONFIG_PROJECTDISPLAYNAME, projectDisplayName);
		result.put(AbstractADPBaseAction.CONFIG_MAXBASRETRIES, maxBASQueryRetries);
		return result;
	}

	/**
	 * Called only after a non-null project id was found. adpRESTEndpointUrl is the designer
	 * endpoint taken from the local config.
	 */
	protected abstract AutomationActionStatus runOnProject(ILog debug, boolean isFineLoggable, String indentStr, RetrievalConfig rConfig, String adpRESTEndpointUrl, String caProjectId,
			Map<String, Object> internalContext);

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(getClass().getName());
		final String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		// A non-null status ends run here, before the start message and outside the try, so no
		// completion message is printed either.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null)
			return disabledCheckResult;
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		try {
			String adpRESTEndpointUrl = localConfig.getADPDesignerRESTEndpointUrl();
			// The BAS endpoint, the designer endpoint, both project names and the retry limit all
			// go into the lookup. A null result is reported as a project that is not found or not
			// bootstrapped.
			String caProjectId = ADPManagerUtil.getCAProjectId(debug, rConfig, localConfig.getBASRESTEndpointUrl(), adpRESTEndpointUrl, projectDisplayName, projectAcronym, maxBASQueryRetries);
			if (caProjectId == null) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, getClass().getName(), "run", "Failure - ADP project '" + projectDisplayName + "' (" + projectAcronym + ") not found or not bootstrapped");
				// isSkipSubactionsOnFailure chooses between a plain failure and one that also
				// skips the remaining sub actions.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			return runOnProject(debug, isFineLoggable, indentStr, rConfig, adpRESTEndpointUrl, caProjectId, internalContext);
		} finally {
			// Runs after a success, a failure return or an exception, and reports elapsed time
			// from start.
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
