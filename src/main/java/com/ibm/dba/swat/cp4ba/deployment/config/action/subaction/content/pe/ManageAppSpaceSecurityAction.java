/*
 * Builds and runs a sub-action that changes which users or groups have access to one application
 * space in an isolated region. createFromJSON resolves connection values from the sub-action's own
 * config or from its parent action, enforces required parameters only when the sub-action is
 * enabled outside validation mode, and turns the access-right entries into an AccessRights object
 * through parseConfig. run connects through connectToCEAndPE, passes the space name and the
 * AccessRights to PEManagerUtil.manageAppSpaceSecurity, and maps the result to a status. toJSON
 * writes the same keys parseConfig reads, so its output has the layout createFromJSON expects.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.pe;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.ACTION;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.AccessRights;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.ManageSecurityResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.PEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.PESession;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageAppSpaceSecurityAction extends AbstractPESubAction implements ISubAction {

	public static final String CLASSNAME = ManageAppSpaceSecurityAction.class.getName();
	public static final String IDENTIFIER = "MANAGEAPPSPACESECURITY";
	
	/**
	 * Key of the required application space name; unlike objectStoreName, username and password,
	 * it has no fallback to the parent action.
	 */
	protected static final String APPSPACENAME = "appSpaceName";
	
	protected static final String ACCESSRIGHTS_APPLYONLYPROVIDEDENTITIES = "applyOnlyProvidedEntities";
	protected static final String ACCESSRIGHTS = "accessRights";
	protected static final String ACCESSRIGHTS_ACTION = "action";
	protected static final String ACCESSRIGHTS_NAME = "entityName";
	
	/**
	 * names of all configured properties under "config"
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(
		new String[]{"objectStoreName"});
	/**
	 * Keys passed to validateConfig as expected directly in config, while
	 * EXPECTEDCONFIGPARAMSWITHPARENT lists keys that may come from the parent action instead.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(
		new String[]{APPSPACENAME, ACCESSRIGHTS});
	
	private String objectStoreName;
	private String username;
	private String password;
	private String connectionPoint;
	private String appSpaceName;
	/**
	 * Built once by parseConfig in createFromJSON and then read by both run and toJSON.
	 */
	private AccessRights targetAppSpaceAccessRights;
	
	/**
	 * Reads applyOnlyProvidedEntities (default false) and the accessRights array from the top
	 * level of config, keeping entry order. A missing or empty array yields an AccessRights with
	 * no entities. Any entry that lacks action or entityName, or whose action ACTION.parse returns
	 * null for, throws IllegalArgumentException. Example: the entry {"entityName":"grpA"} fails
	 * with "Parameter 'action' is missing", because action is checked before the name.
	 */
	private static AccessRights parseConfig(JSONObject config) {
		//applyOnlyProvidedEntities attribute is optional
		boolean applyOnlyProvidedEntities = false;
		if (config.has(ACCESSRIGHTS_APPLYONLYPROVIDEDENTITIES)) {
			applyOnlyProvidedEntities = config.getBoolean(ACCESSRIGHTS_APPLYONLYPROVIDEDENTITIES);
		}
		AccessRights result = new AccessRights(applyOnlyProvidedEntities);
		JSONArray accessRights = null;
		if (config.has(ACCESSRIGHTS)) {
			accessRights = config.getJSONArray(ACCESSRIGHTS);
		}
		if (accessRights != null) {
			for (int i=0; i<accessRights.length(); i++) {
				//Entry is JSONObject==security field for group/user
				JSONObject accessRightJSON = accessRights.getJSONObject(i);
				String actionName = null;
				if (accessRightJSON.has(ACCESSRIGHTS_ACTION)) {
					actionName = accessRightJSON.getString(ACCESSRIGHTS_ACTION);
				}
				if (actionName == null) {
					throw new IllegalArgumentException("Parameter '"+ACCESSRIGHTS_ACTION+"' is missing");
				}
				ACTION action = ACTION.parse(actionName, true);
				if (action == null) {
					throw new IllegalArgumentException("Value '"+actionName+"' specified for parameter '"+ACCESSRIGHTS_ACTION+"' is invalid - Allowed ADD or DELETE");
				}
				String name = null;
				if (accessRightJSON.has(ACCESSRIGHTS_NAME)) {
					name= accessRightJSON.getString(ACCESSRIGHTS_NAME);
				}
				if (name == null) {
					throw new IllegalArgumentException("Parameter '"+ACCESSRIGHTS_NAME+"' is missing");
				}
				result.addEntity(new AccessRights.EntityAccessRight(action, name));
			}
		}
		return result;
	}
	
	/**
	 * creates a ManageAppSpaceSecurityAction from JSON
	 * @param debug
	 * @param indent
	 * @param localConfig
	 * @param parent
	 * @param stats
	 * @param config
	 * @return
	 */
	public static ManageAppSpaceSecurityAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		// For each value below, an explicit config key wins and is passed through resolve;
		// otherwise the parent's value of the same name is used, and that value may be null.
		AbstractActionSubActionBase.CommonData commonData = getCommonData(debug, parent, localConfig, config);
		String objectStoreName = (config.has("objectStoreName") ? resolve(debug, localConfig, config.getString("objectStoreName")) : parent.getValue("objectStoreName"));
		String username = (config.has("username") ? resolve(debug, localConfig, config.getString("username")) : parent.getValue("username"));
		String password = (config.has("password") ? resolve(debug, localConfig, config.getString("password")) : parent.getValue("password"));
		String appSpaceName = (config.has(APPSPACENAME) ? resolve(debug, localConfig, config.getString(APPSPACENAME)) : null);
		// In validation-only mode the config is only checked against the expected key lists. The
		// required-parameter checks below are skipped, so a null objectStoreName or appSpaceName
		// can reach the constructor.
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false,
					ManageAppSpaceSecurityAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(),
					stats, parent, localConfig, config,
					EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null, null);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null result from isEnabled is handled like false, so required parameters are
			// enforced only for an explicit true.
			if (isEnabled != null && isEnabled.booleanValue() == true) {
				if (objectStoreName == null) {
					throw new IllegalArgumentException("Parameter 'objectStoreName' is missing");
				}
				if (appSpaceName == null) {
					throw new IllegalArgumentException("Parameter '"+APPSPACENAME+"' is missing");
				}
				if (!config.has(ACCESSRIGHTS)) {
					throw new IllegalArgumentException("Parameter '"+ACCESSRIGHTS+"' is missing");
				}
			}
		}
		String connectionPoint = (config.has("connectionPoint") ? config.getString("connectionPoint") : null);
		// parseConfig runs in every mode, so a malformed access-right entry throws even during
		// validation or when the sub-action is disabled.
		AccessRights targetAppSpaceAccessRights = parseConfig(config);
		ManageAppSpaceSecurityAction result = new ManageAppSpaceSecurityAction(
				commonData, 
				objectStoreName,
				username,
				password,
				connectionPoint,
				appSpaceName,
				targetAppSpaceAccessRights
				);
		return result;
	}
	
	/**
	 * constructor
	 * @param commonData
	 * @param objectStoreName
	 * @param username
	 * @param password
	 * @param connectionPoint
	 * @param appSpaceName
	 * @param targetAppSpaceAccessRights
	 */
	public ManageAppSpaceSecurityAction(
			AbstractActionSubActionBase.CommonData commonData, 
			String objectStoreName,
			String username,
			String password,
			String connectionPoint,
			String appSpaceName,
			AccessRights targetAppSpaceAccessRights
			) {
		super(commonData, false);
		this.objectStoreName = objectStoreName;
		this.username = username;
		this.password = password;
		this.connectionPoint = connectionPoint;
		this.appSpaceName = appSpaceName;
		this.targetAppSpaceAccessRights = targetAppSpaceAccessRights;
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
		JSONArray accessRights = new JSONArray();
		// Each entry is written with its action's label and its entity name, in the order
		// parseConfig added them.
		for (AccessRights.EntityAccessRight accessRight : this.targetAppSpaceAccessRights.allEntities) {
			JSONObject field = new JSONObject();
			field.put(ACCESSRIGHTS_ACTION, accessRight.action.label);
			field.put(ACCESSRIGHTS_NAME, accessRight.entityName);
			accessRights.put(field);
		}
		JSONObject result = toJSONCommon();
		// org.json removes a key whose value is null, so a null objectStoreName or appSpaceName
		// leaves that key out instead of writing null.
		result.put("objectStoreName", this.objectStoreName);
		if (this.username != null) result.put("username", this.username);
		if (this.password != null) result.put("password", this.password);
		if (this.connectionPoint != null) result.put("connectionPoint", this.connectionPoint);
		result.put(APPSPACENAME, this.appSpaceName);
		result.put(ACCESSRIGHTS_APPLYONLYPROVIDEDENTITIES, this.targetAppSpaceAccessRights.applyOnlyProvidedEntities);
		result.put(ACCESSRIGHTS, accessRights);
		return result;
	}

	@Override
	protected String getSubActionLabel(ILog debug, Class actionClass, boolean isTestForDisabledSubAction, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		String superLabel = super.getSubActionLabel(debug, actionClass, isTestForDisabledSubAction, localConfig, globalContext, internalContext);
		// Example: a base label followed by " - ObjectStore=OS1, ConnectionPoint=CP1", or only " -
		// ObjectStore=OS1" when connectionPoint is null.
		return superLabel+" - ObjectStore="+this.objectStoreName+(this.connectionPoint != null ? ", ConnectionPoint="+this.connectionPoint : "");
	}
	
	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		
		// A non-null status means the disabled check has already decided the outcome. The method
		// then returns before the start message and before any connection, and the finally block
		// below is not reached.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) {
			return disabledCheckResult;
		}
		
		printStartSubAction(debug, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();
		ConnectionInfo conInfo = null;
		try {
			// If this call throws, conInfo stays null and release in the finally block receives
			// null.
			conInfo = this.connectToCEAndPE(
				debug, isFineLoggable, 
				CLASSNAME, 
				indentStr, rConfig, cpeUrlPrefix, 
				this.isSkipSubactionsOnFailure, 
				this.objectStoreName, 
				this.username, this.password, this.connectionPoint
				);
			// A non-null result is the status connectToCEAndPE chose instead of a session.
			// Returning it still passes through the finally block, so release and the completion
			// message run.
			if (conInfo.result != null) {
				return conInfo.result;
			}
			PESession peSession = conInfo.peSession;
						
			ManageSecurityResult appSpaceSecurityResult = PEManagerUtil.manageAppSpaceSecurity(debug, peSession, this.appSpaceName, this.targetAppSpaceAccessRights);
			// The messages are printed for every outcome, before the status is chosen.
			printMessages(indentStr, appSpaceSecurityResult.getMessages());
			if (appSpaceSecurityResult.isSucess() == true) {
				//success or skipped
				if (appSpaceSecurityResult.isSkipped() == true) {
					return AutomationActionStatus.SKIP;
				} else {
					return AutomationActionStatus.SUCCESS;
				}
			} else {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure managing security for application space '"+this.appSpaceName+"' in '"+peSession.getIsolatedRegionName()+"' in object store '"+peSession.getObjectStoreName()+"' - Error: '"+appSpaceSecurityResult.getErrorMessage()+"'");
				// isSkipSubactionsOnFailure decides whether the failure also signals that the
				// remaining sub-actions should be skipped.
				return this.isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

		} finally {
			// Runs on every exit after the start message, including early returns and exceptions,
			// so each start message gets a matching completion message.
			release(debug, conInfo);
			printCompleteSubAction(debug, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}

}
