/*
 * Resolves the document processing project and publishes its id for later actions. In run, the
 * project is first searched by display name and acronym through BASManagerFacade, then fetched
 * from the designer endpoint. Only a found and ready project counts as success. On success, the
 * ADP_PRJ goes into the internal context and its caProjectId into the global context. The
 * constructor arguments come from config or, key by key, from the parent action's values.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.adp;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.adp.ADPManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.adp.BootstrapProjectResult;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.ADP_PRJ;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASManagerFacade;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Map;

import org.json.JSONObject;

/**
 * Looks up the document processing project and makes its designer project id available to later
 * actions: in the global context under "adpProjectId", and the project in the internal context.
 */
public class GetProjectIdAction extends AbstractActionSubActionBase implements ISubAction, IADPActionSubAction {
	public static final String CLASSNAME = GetProjectIdAction.class.getName();
	public static final String IDENTIFIER = "GETPROJECTID";
	/**
	 * Global-context key under which run stores the designer project id.
	 */
	public static final String CONTEXT_ADPPROJECTID = "adpProjectId";

	private String ocpBaseUrl;
	private String iamUrlPrefix;
	private String cpdUrlPrefix;
	private String cpeUrlPrefix;
	private String userId;
	private String userPassword;
	private String objectStoreName;
	private String projectDisplayName;
	private String projectAcronym;
	private int maxBASQueryRetries;

	/**
	 * A value given in this sub action's config is resolved and wins. Otherwise the parent
	 * action's value for the same key is used, which may be null.
	 */
	private static String value(ILog debug, ILocalConfig localConfig, IAction parent, JSONObject config, String key) {
		return config.has(key) ? resolve(debug, localConfig, config.getString(key)) : parent.getValue(key);
	}

	public static GetProjectIdAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		String projectDisplayName = value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_PROJECTDISPLAYNAME);
		String projectAcronym = value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_PROJECTACRONYM);
		// The retry count likewise prefers config, then the parent. If both give null, 5 is used
		// when the action is built.
		Integer maxBASQueryRetries = config.has(AbstractADPBaseAction.CONFIG_MAXBASRETRIES) ? Integer.valueOf(config.getInt(AbstractADPBaseAction.CONFIG_MAXBASRETRIES))
				: parent.getValueInt(AbstractADPBaseAction.CONFIG_MAXBASRETRIES);
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "GetProjectIdAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null,
					null, null, null);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// Only the display name is required, and only for an explicitly enabled action outside
			// validation mode. The acronym may be null.
			if (isEnabled != null && isEnabled && projectDisplayName == null) {
				throw new IllegalArgumentException("Parameter 'projectDisplayName' is missing and no value available from parent action");
			}
		}
		// Each connection setting is looked up separately through value, so the config can
		// override some keys and inherit the rest from the parent.
		return new GetProjectIdAction(commonData, value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_OCPBASEURL),
				value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_IAMURL), value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_CPDURL),
				value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_CPEURL), value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_ADPUSERNAME),
				value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_ADPUSERPWD), value(debug, localConfig, parent, config, AbstractADPBaseAction.CONFIG_OBJECTSTORENAME),
				projectDisplayName, projectAcronym, maxBASQueryRetries != null ? maxBASQueryRetries : 5);
	}

	public GetProjectIdAction(CommonData commonData, String ocpBaseUrl, String iamUrlPrefix, String cpdUrlPrefix, String cpeUrlPrefix, String userId, String userPassword,
			String objectStoreName, String projectDisplayName, String projectAcronym, int maxBASQueryRetries) {
		super(commonData, false);
		this.ocpBaseUrl = ocpBaseUrl;
		this.iamUrlPrefix = iamUrlPrefix;
		this.cpdUrlPrefix = cpdUrlPrefix;
		this.cpeUrlPrefix = cpeUrlPrefix;
		this.userId = userId;
		this.userPassword = userPassword;
		this.objectStoreName = objectStoreName;
		this.projectDisplayName = projectDisplayName;
		this.projectAcronym = projectAcronym;
		this.maxBASQueryRetries = maxBASQueryRetries;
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
		result.put(AbstractADPBaseAction.CONFIG_OCPBASEURL, ocpBaseUrl);
		result.put(AbstractADPBaseAction.CONFIG_IAMURL, iamUrlPrefix);
		result.put(AbstractADPBaseAction.CONFIG_CPDURL, cpdUrlPrefix);
		result.put(AbstractADPBaseAction.CONFIG_CPEURL, cpeUrlPrefix);
		result.put(AbstractADPBaseAction.CONFIG_ADPUSERNAME, userId);
		result.put(AbstractADPBaseAction.CONFIG_ADPUSERPWD, userPassword);
		result.put(AbstractADPBaseAction.CONFIG_OBJECTSTORENAME, objectStoreName);
		result.put(AbstractADPBaseAction.CONFIG_PROJECTDISPLAYNAME, projectDisplayName);
		result.put(AbstractADPBaseAction.CONFIG_PROJECTACRONYM, projectAcronym);
		result.put(AbstractADPBaseAction.CONFIG_MAXBASRETRIES, maxBASQueryRetries);
		return result;
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		// A non-null result means the sub action is disabled. It returns before the start message
		// and before the try block, so no completion message is printed either.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null)
			return disabledCheckResult;
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		// Every return inside the try, successful or not, passes through the finally block that
		// prints the completion message with the elapsed time since start.
		try {
			// The project is searched on the BAS REST endpoint with the display name and acronym.
			// maxBASQueryRetries limits the search attempts.
			ADP_PRJ adpPrj = BASManagerFacade.searchForADPProject(debug, rConfig, localConfig.getBASRESTEndpointUrl(), projectDisplayName, projectAcronym, maxBASQueryRetries);
			// If the BAS search finds nothing, the designer lookup is skipped and project stays
			// null.
			BootstrapProjectResult project = adpPrj == null ? null : ADPManagerUtil.getProject(debug, rConfig, localConfig.getADPDesignerRESTEndpointUrl(), adpPrj);
			// A project that exists but is not ready fails the same way as a missing one. Its
			// toString becomes part of the message.
			if (project == null || !project.ready) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to determine the id of ADP project '" + projectDisplayName + "' - "
						+ (project == null ? "Project not found" : project.toString()));
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// The ADP_PRJ found in BAS goes into the internal context for later sub actions, while
			// only the id is published globally.
			internalContext.put(AbstractADPBaseAction.CONTEXT_PROJECT, adpPrj);
			globalContext.put(CONTEXT_ADPPROJECTID, project.caProjectId);
			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "ADP project '" + projectDisplayName + "' has id '" + project.caProjectId + "'");
			return AutomationActionStatus.SUCCESS;
		} finally {
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
