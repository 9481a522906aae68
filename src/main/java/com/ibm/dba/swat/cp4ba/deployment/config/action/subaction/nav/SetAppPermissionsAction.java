package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNLogin;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNManagerPlatformUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.Permission;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.Permissions;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.Server;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.Servers;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.applications.Application;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.applications.Applications;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.applications.SetAppPermissionsResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.repository.Connection;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.repository.Connections;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sets the permissions of an application in ICN.
 * 
 * Either replaces the configured permissions with the given ones, or merges them:
 * permissions marked to be added are added if missing, permissions marked to be removed
 * are removed if present.
 */
public class SetAppPermissionsAction extends AbstractActionSubActionBase implements ISubAction {

	public static final String CLASSNAME = SetAppPermissionsAction.class.getName();

	public static final String IDENTIFIER = "SETAPPPERMISSIONS";
	// config param keys
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList("name","appEngineAppConfigName","permissions");

	private static final Map<String,Optional> OPTIONALCONFIGPARAMS = new HashMap<String,Optional>();
	
	static {
		OPTIONALCONFIGPARAMS.put("action", new Optional(true,"update"));
	}

	private String name;
	private String appEngineAppConfigName;
	private String action;
	private Permissions permissions;


	

	public static SetAppPermissionsAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig,
			IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);

		if (localConfig.isOnlyValidation()) {
			validateConfig(
					debug.isInfoLoggable(CLASSNAME) ? debug : null, 
					indent, false, "SetAppPermissionsInICNAction", 
					localConfig.isOnlyValidationWithInfo(), 
					stats, parent, localConfig, config, null,  
					EXPECTEDCONFIGPARAMS , null, 
					OPTIONALCONFIGPARAMS);
		} else {
			// test requirements for this subaction, do not execute
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null result counts as disabled. Required parameters are only checked for enabled
			// subactions.
			if (isEnabled != null && isEnabled) {
				// check required parameters only in case it is enabled
				if (!config.has("name")) throw new IllegalArgumentException("Parameter 'name' is missing");
				if (!config.has("appEngineAppConfigName")) throw new IllegalArgumentException("Parameter 'appEngineAppConfigName' is missing");
				if (!config.has("permissions")) throw new IllegalArgumentException("Parameter 'permissions' is missing");
			}
		}

		// name and appEngineAppConfigName are read in every mode, even when the subaction is
		// disabled. getString throws JSONException if a key is absent.
		String name = resolve(debug, localConfig, config.getString("name"));
		// Resolved here without run context. It is resolved a second time in run with the global
		// and internal context.
		String appEngineAppConfigName = resolveStatic(debug, localConfig, config.getString("appEngineAppConfigName"));
		// Same default as the optional "action" entry, so an absent key and a key set to "update"
		// behave alike.
		String action = "update";
		if(config.has("action")) action = resolve(debug, localConfig, config.getString("action"));
		
		return new SetAppPermissionsAction(commonData, name, appEngineAppConfigName, action, Permissions.parseJSON(config));
	}
	
	/**
	 * Set action to perform.
	 * 
	 * @param commonData
	 * @param name
	 * @param appEngineAppConfigName
	 * @param action
	 * @param permissions
	 */
	public SetAppPermissionsAction(CommonData commonData, String name, String appEngineAppConfigName, String action,
			Permissions permissions) {
		super(commonData, false);
		this.name = name;
		this.appEngineAppConfigName = appEngineAppConfigName;
		this.action = action;
		this.permissions= permissions;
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
		
		result.put("name", this.name);
		result.put("appEngineAppConfigName", this.appEngineAppConfigName);
		result.put("action", this.action);
		JSONObject permissionsObj = this.permissions.toJSON();
		// Only the bare array is written under "permissions", the key the config of this action
		// expects.
		result.put("permissions", permissionsObj.getJSONArray("permissions"));

		return result;
	}

	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
		// The app name is appended only when no description is set. A description therefore
		// replaces the name in the label.
		return superLabel + (description == null ? " - " + this.name : "");
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);

		long start = System.currentTimeMillis();
		// This runs before the try block, so a disabled subaction returns without the start or
		// completion messages.
		AutomationActionStatus disabledCheckResult = this.handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) return disabledCheckResult;
		this.printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		final String METHOD="run";
		String icnRESTEndpointUrl = localConfig.getICNRESTEndpointUrl();
		try {

			String localAppEngineAppConfigName = resolve(debug, localConfig, globalContext, internalContext, false, appEngineAppConfigName);
			
			ICNLogin icnLogin = ICNManagerUtil.loginCP4BAAdminToICNAdminDesktop(debug, rConfig, icnRESTEndpointUrl);
			if (icnLogin.isFailure()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure - Unable to login to ICN");
				// Each failure ends the run here. isSkipSubactionsOnFailure decides whether the
				// remaining subactions are skipped as well.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			Servers servers = ICNManagerUtil.getServers(icnLogin);
			if(servers.isFailure()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD,
						"Failure - Unable to retrieve servers");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			Server server = servers.getSolutionServer();
			if(server == null) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD,
						"Failure - Unable to retrieve solution server");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			Connections connections = ICNManagerUtil.getConnections(icnLogin);
			if(!connections.isSucess()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure - Could not load repositry configurations - Error: " + connections.getErrorMessage() );
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			} 
			// The lookup uses the context-resolved name, which can differ from the statically
			// resolved one.
			Connection appConfig = connections.getPlatformConfig(localAppEngineAppConfigName);
			if(appConfig == null) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure - Unable to retrieve application configuration '" + localAppEngineAppConfigName + "' for app '" + name + "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			
			// get the app and set its permissions, either by replacing them or by merging
			// the requested additions/removals into the current permissions;
			// skip if nothing needs to change
			
			Applications apps = ICNManagerPlatformUtil.getAppConfigurationsServices(icnLogin, server, appConfig, true);
			
			if(apps == null) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure - Unable to retrieve deployed applications");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			} 
			// The existence check comes first, so getApplication is only called for a name that is
			// present.
			if(!apps.has(name)) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure - App '" + name + "' does not exists");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			Application app = apps.getApplication(name);
						
			// get current permissions
			Permissions currentPermissions = ICNManagerPlatformUtil.getPermissionsForApp(icnLogin, server, appConfig, app);
			// Set only when the list actually changes. If it stays false, setAppPermissions is
			// never called and the action reports SKIP instead of SUCCESS.
			boolean modifiedPermissions = false; // keep track of usage to allow skip if permissions do not need to be set again
			// In replace mode the collected set is sent as the complete new permission list. All
			// requested entries are collected: configured ones as they are, missing ones taken from
			// the group lookup. If the requested entries match the configured ones exactly, the
			// action returns SKIP before any update call.
			if(permissions.isReplaceAll()) {
				// remove all permissions and add the new permissions
				// set needs to be filled with full permissions object
				
				Permissions newPermissions = new Permissions(false);
				
				// collect the requested permissions, looking up those which are not configured yet
				Iterator<Permission> it = permissions.getAddPermissions().iterator();
				while(it.hasNext()) {
					Permission permission = it.next();
					if(!currentPermissions.hasPermission(permission.getName())) {
						// look for group in group list and get details
						Permissions groups = ICNManagerPlatformUtil.getGroupsForApps(icnLogin, server, appConfig, permission.getName());
						// The entry sent to ICN is the one returned by the group lookup for this
						// name, not the configured entry itself.
						Permission newPermission = groups.getPermissionByName(permission.getName());
						newPermissions.addPermission(newPermission);
						modifiedPermissions = true;
					} else {
						// keep the already configured permission
						newPermissions.addPermission(currentPermissions.getPermissionByName(permission.getName()));
					}
				}
				// configured permissions which are not requested are dropped
				Iterator<Permission> currentIt = currentPermissions.getPermissions().iterator();
				while(currentIt.hasNext()) {
					if(!newPermissions.hasPermission(currentIt.next().getName())) modifiedPermissions = true;
				}
				// nothing changed, there is nothing to do
				if(!modifiedPermissions) {
					printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping setting permissions for app '" + this.name + "' - Permissions are already correct");
					return AutomationActionStatus.SKIP;
				} else {
					// the collected permissions replace the current ones
					currentPermissions = newPermissions;
				}
			} else {
				// do merge and check what to add (not yet configured) and what to remove from currently configured permissions				
				Iterator<Permission> it = permissions.getPermissions().iterator();
				while(it.hasNext()) {
					Permission permission = it.next();
					
					// Merge rules per requested entry: missing and marked add means it is looked
					// up and appended; missing and marked remove means nothing happens; present
					// and marked remove (but not add) means it is removed; present and marked add
					// means nothing happens. An entry marked both add and remove is never removed.
					if(!currentPermissions.hasPermission(permission.getName())) {
						if(permission.isAdd()) {
							// permission does not exists add it to the current permission list
							// first retrieve permission details from group list etc
							Permissions groups = ICNManagerPlatformUtil.getGroupsForApps(icnLogin, server, appConfig, permission.getName());
							Permission newPermission = groups.getPermissionByName(permission.getName());
							// next add new permission to existing permissions
							currentPermissions.addPermission(newPermission);
							modifiedPermissions = true;
						} else if(permission.isRemove()) {
							// nothing to do, permission is not in given list of permissions
						}
					} else {
						// permission exists
						// check if permission is marked to be removed
						if(!permission.isAdd() && permission.isRemove()) {
							// remove it from list of permissions, find permission to be remove explicitly from list of current permissions
							Permissions groups = ICNManagerPlatformUtil.getGroupsForApps(icnLogin, server, appConfig, permission.getName());
							// Removal passes the group lookup's entry to removePermission, not the
							// configured entry.
							Permission toBeRemovedPermission = groups.getPermissionByName(permission.getName());
							currentPermissions.removePermission(toBeRemovedPermission);
							modifiedPermissions = true;
						}
					}
				}
				
				// nothing changed, there is nothing to do
				if(!modifiedPermissions) {
					printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Skipping setting permissions for app '" + this.name + "' - Permissions are already correct");
					return AutomationActionStatus.SKIP;
				}
			}
			
			SetAppPermissionsResult setPermissions = ICNManagerPlatformUtil.setAppPermissions(icnLogin, server, appConfig, app, currentPermissions);
			// Only a result with applied updates counts as success. Any other result is logged
			// with its code and message and treated as a failure.
			if(setPermissions.hasAppliedUpdates()) {
				printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Successfully applied permissions to app '" + name + "'");
				return AutomationActionStatus.SUCCESS;
			}
			// we have a failure, log info
			printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, METHOD, "Failure applying permissions to app '"+name+"' - Code '"+setPermissions.getCode()+"', Message: '"+setPermissions.getMessage()+"'");
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
		} finally {
			// Runs on every return and on any exception once the start message was printed.
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	} 
	
}
