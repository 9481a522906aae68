/*
 * Turns a JSON sub-action config into an instance, then at run time logs the CP4BA admin into the
 * ICN admin desktop, loads the repository connections and picks one repository by object store
 * symbolic name, display name or both. The search runs over the servers of a named desktop when a
 * desktop is given, otherwise over all connections. The chosen repository's display name and ID,
 * plus lower-cased copies, go into the caller's internalContext under four public keys so later
 * actions can read them. Every failed step logs a message and returns FAILURE, or
 * FAILUREANDSKIPREMAINING when isSkipSubactionsOnFailure is set.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNLogin;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop.Desktop;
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

public class DetermineRepoNameFromObjectStoreAction extends AbstractActionSubActionBase implements ISubAction {

	public static final String CLASSNAME = DetermineRepoNameFromObjectStoreAction.class.getName();
	
	/**
	 * Value returned by getIdentifier for this sub-action type.
	 */
	public static final String IDENTIFIER = "DETERMINEREPONAMEFROMOBJECTSTORE";
	
	/**
	 * JSON keys read by createFromJSON and written back by toJSON, so a config survives a round
	 * trip unchanged.
	 */
	private static final String DESKTOP_SYMBOLICNAME = "desktopSymbolicName";
	private static final String OBJECTSTORE_SYMBOLICNAME = "osSymbolicName";
	private static final String OBJECTSTORE_DISPLAYNAME = "osDisplayName";
	private static final String USEFIRST = "useFirst";

	/**
	 * Keys under which run stores the selected repository in internalContext; only the desktop
	 * branch and the connection branch write them, and both write all four.
	 */
	public static final String CONTEXT_REPOSITORY_DISPLAYNAME = "REPOSITORY_DISPLAYNAME";
	public static final String CONTEXT_REPOSITORY_ID = "REPOSITORY_ID";
	
	public static final String CONTEXT_REPOSITORY_DISPLAYNAME_LOWER = "REPOSITORY_DISPLAYNAME_LOWER";
	public static final String CONTEXT_REPOSITORY_ID_LOWER = "REPOSITORY_ID_LOWER";
	

	/**
	 * Only osSymbolicName is required; the other keys are optional.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] {
			OBJECTSTORE_SYMBOLICNAME
	});
	
	/**
	 * Optional keys and the default text passed to validateConfig; filled once by the static block
	 * below.
	 */
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
	
	static {
		OPTIONALCONFIGPARAMS.put(OBJECTSTORE_DISPLAYNAME, new Optional(true, "-no modification-"));
		OPTIONALCONFIGPARAMS.put(USEFIRST, new Optional(true, "false"));
	}

	/**
	 * Builds the sub-action from its config. In validation-only mode problems are collected into
	 * validationStats instead of thrown. Otherwise a missing osSymbolicName throws only when the
	 * action is enabled, so disabled entries may omit it.
	 */
	public static DetermineRepoNameFromObjectStoreAction createFromJSON(ILog debug, int indent,
			ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats validationStats,
			JSONObject config) {

		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		
		if ( localConfig.isOnlyValidation() ) {
			// The logger is passed only when info logging is on for this class, otherwise null.
			validateConfig(debug.isInfoLoggable(CLASSNAME)?debug:null, indent, false, DetermineRepoNameFromObjectStoreAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), validationStats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
			// get required fields
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null result from isEnabled counts as disabled, so no required-field check is done.
			if ( isEnabled != null && isEnabled ) {
				if ( config.has(OBJECTSTORE_SYMBOLICNAME) == false ) {
					throw new IllegalArgumentException("Parameter '" + OBJECTSTORE_SYMBOLICNAME + "' is missing");
				}
			}
		}
		
		// get fields
		String desktopId = config.has(DESKTOP_SYMBOLICNAME)?config.getString(DESKTOP_SYMBOLICNAME):null;
		// osSymbolicName may be absent in validation-only and disabled configs; it then stays null
		// and validation reports it.
		String OsId = config.has(OBJECTSTORE_SYMBOLICNAME)?config.getString(OBJECTSTORE_SYMBOLICNAME):null;
		String OsDisplayName = config.has(OBJECTSTORE_DISPLAYNAME)?config.getString(OBJECTSTORE_DISPLAYNAME):null;
		// Left null when absent, so toJSON omits the key and run treats it as false.
		Boolean doUseFirst = config.has(USEFIRST)?config.getBoolean(USEFIRST):null;

		return new DetermineRepoNameFromObjectStoreAction(commonData, desktopId, OsId, OsDisplayName, doUseFirst);
	}
	
	private String desktopSymbolicName;
	private String repoSymbolicName;
	private String repoDisplayName;
	private Boolean useFirst;

	/**
	 * repoSymbolicName and repoDisplayName hold the osSymbolicName and osDisplayName config
	 * values, which may still contain unresolved expressions; they are resolved in run.
	 */
	public DetermineRepoNameFromObjectStoreAction(CommonData commonData, String desktopSymbolicName, String repoSymbolicName,  String repoDisplayName, Boolean doUseFirst) {
		super(commonData, false);
		this.desktopSymbolicName = desktopSymbolicName;
		this.repoSymbolicName = repoSymbolicName;
		this.repoDisplayName = repoDisplayName;
		this.useFirst = doUseFirst;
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
		// Optional fields are added only when set, mirroring how createFromJSON reads them.
		JSONObject result = toJSONCommon();
		if ( desktopSymbolicName != null ) result.put(DESKTOP_SYMBOLICNAME, desktopSymbolicName);
		result.put(OBJECTSTORE_SYMBOLICNAME, repoSymbolicName);
		if ( repoDisplayName != null ) result.put(OBJECTSTORE_DISPLAYNAME, repoDisplayName);
		if ( useFirst != null ) result.put(USEFIRST, useFirst);
		return result;
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig retrievalConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {

		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		
		long start = System.currentTimeMillis();

		// check if subaction is actually enabled.
		AutomationActionStatus status = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		// A disabled sub-action returns early with the status from the base class, before any ICN
		// login or context change.
		if ( status != null ) return status;

		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		
		String icnRESTEndpointUrl = localConfig.getICNRESTEndpointUrl();

		try {
			// login and check            
			ICNLogin icnLogin = ICNManagerUtil.loginCP4BAAdminToICNAdminDesktop(debug, retrievalConfig, icnRESTEndpointUrl);
			if ( icnLogin.isFailure() ) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Unable to login to ICN");
				return (isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE);
			}
			
			// get repo entry
			Connections conConfigs = ICNManagerUtil.getConnections(icnLogin);
			if ( conConfigs.isSucess() == false ) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to determine repository data - Repositories could not be retrieved - Error: "+conConfigs.getErrorMessage());
				return (isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE);
			}
	        // get target repo		
			Connection connection = null;
			
			// resolve parameters
			String localDesktopSymbolicName = (desktopSymbolicName!=null?resolve(debug, localConfig, globalContext, internalContext, true, desktopSymbolicName):null);
			String localRepoSymbolicName = (repoSymbolicName!=null?resolve(debug, localConfig, globalContext, internalContext, false, repoSymbolicName):null);
			String localRepoDisplayName = (repoDisplayName!=null?resolve(debug, localConfig, globalContext, internalContext, false, repoDisplayName):null);
	        
			// if desktop id provided, get the desktop to get the details for the servers
			if ( localDesktopSymbolicName != null ) {
				
				// get desktop by id
				Desktop desktop = ICNManagerUtil.getDesktop(icnLogin, localDesktopSymbolicName);
				if ( desktop.isFailure() ) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to determine repository data - Desktop with symbolic name '"+localDesktopSymbolicName+"' could not be found");
					return (isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE);
				}
				Desktop desktopDetails = ICNManagerUtil.getDesktopDetails(icnLogin, desktop);
				if ( desktopDetails.isFailure() ) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to determine repository data - Desktop with symbolic name '"+localDesktopSymbolicName+"' could not be found");
					return (isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE);
				}
				
				// find the matching server in the desktop server details
				Desktop.Server result = null;
				List<Desktop.Server> servers = desktopDetails.getServers();
				// Servers are checked in list order and the first acceptable one wins.
				for (Desktop.Server server : servers) {
					boolean matchSymb = false;
					boolean matchDisp = false;
					if ( localRepoSymbolicName != null ) {
						if ( localRepoSymbolicName.equals(server.objectStore) ) {
							matchSymb = true;
						}
					}
					if ( localRepoDisplayName != null ) {
						if ( localRepoDisplayName.equals(server.objectStoreDisplayName) ) {
							matchDisp = true;
						}
					}
					
					// A symbolic-name match counts only if a given display name also matches; a
					// server with no symbolic-name match is still taken when its display name
					// matches. Example: symbolic 'OS1', display 'Main', servers A(OS1, Other) then
					// B(OS2, Main): A is skipped because its display name differs, B is taken on
					// display name alone.
					if ( matchSymb ) {
						// need to have both matching
						if ( localRepoDisplayName != null ) {
							if ( matchDisp ) {
								result = server;
								break;
							}
						} else {
							result = server;
							break;
						}
					} else {
						// no symbolic name match -> fall back to display name match
						if ( matchDisp ) {
							result = server;
							break;
						}						
					}
				}
				
				if ( result == null ) {
					// The message shows the unresolved desktop value from the config, not the
					// resolved name.
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to determine repository data - ObjectStore with symbolic name '"+localRepoSymbolicName+"' could not be found as part of connections in desktop '"+desktopSymbolicName+"'");
					return (isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE);
				}
				// put into internal context
				internalContext.put(CONTEXT_REPOSITORY_DISPLAYNAME, result.objectStoreDisplayName);
				internalContext.put(CONTEXT_REPOSITORY_DISPLAYNAME_LOWER, result.objectStoreDisplayName.toLowerCase());
				internalContext.put(CONTEXT_REPOSITORY_ID, result.repositoryId);
				internalContext.put(CONTEXT_REPOSITORY_ID_LOWER, result.repositoryId.toLowerCase());
				// success
				printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully put connection data into internal session - "+(localRepoSymbolicName!=null?"repoSymbolicName '"+localRepoSymbolicName+"', ":"")+(localRepoDisplayName!=null?"repoDisplayName '"+localRepoDisplayName+"', ":"")+"Display Name ("+CONTEXT_REPOSITORY_DISPLAYNAME+") '"+result.objectStoreDisplayName+"' (ID ("+CONTEXT_REPOSITORY_ID+") '"+result.repositoryId+"') ("+CONTEXT_REPOSITORY_DISPLAYNAME_LOWER+"="+result.objectStoreDisplayName.toLowerCase()+", "+CONTEXT_REPOSITORY_ID_LOWER+"="+result.repositoryId.toLowerCase()+")");

			} else {
				// no desktop provided -> do repo lookup

				// lookup connection with objectstore symbolic name provided
				if ( localRepoSymbolicName != null ) {
					// Without a desktop, the symbolic name has priority; a null list means no
					// repository uses that object store.
					List<Connection> lookedUpConConfigs =  conConfigs.getRepositoryConfigsByObjectStoreSymbolicName(localRepoSymbolicName);
					if ( lookedUpConConfigs == null ) {
						printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to determine repository data - Repository for object store symbolic name '"+localRepoSymbolicName+"' could not be found");
						return (isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE);
					}

					// more refined lookup if display name provided. 
					if ( localRepoDisplayName != null ) {
						for (Connection con : lookedUpConConfigs) {
							if ( con.getObjectStoreName().equals(localRepoDisplayName) ) {
								connection = con;
								break;
							}
						}
						if ( connection == null ) {
							printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to determine repository data - No repository found for symbolic object store name '"+localRepoSymbolicName+"' and object store display name '"+localRepoDisplayName+"' could not be found");
							return (isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE);
						}
					}
					if ( connection == null ) {
						// Without a display-name filter the match must be unique unless useFirst
						// is true. Example: three matches and useFirst unset gives a failure,
						// useFirst true takes the first entry.
						if ( lookedUpConConfigs.size() == 1 || (useFirst != null && useFirst == true)) {
							connection = lookedUpConConfigs.get(0);
						} else {
							printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to determine repository data - Multiple repositories found for symbolic object store name '"+localRepoSymbolicName+"'");
							return (isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE);
						}
					}
				} else if ( localRepoDisplayName != null ) {
					// Used only when no symbolic name is configured; the same uniqueness rule and
					// useFirst override apply as above.
					List<Connection> lookedUpConConfigs =  conConfigs.getRepositoryConfigsByObjectStoreDisplayName(localRepoDisplayName);
					if ( lookedUpConConfigs == null ) {
						printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to determine repository data - Repository for object store display name '"+localRepoDisplayName+"' could not be found");
						return (isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE);
					}

					if ( lookedUpConConfigs.size() == 1 || (useFirst != null && useFirst == true)) {
						connection = lookedUpConConfigs.get(0);
					} else {
						printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to determine repository data - Multiple repositories found for object store display name '"+localRepoDisplayName+"'");
						return (isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE);
					}					
				}
				// put into internal context
				internalContext.put(CONTEXT_REPOSITORY_DISPLAYNAME, connection.getName());
				internalContext.put(CONTEXT_REPOSITORY_DISPLAYNAME_LOWER, connection.getName().toLowerCase());
				internalContext.put(CONTEXT_REPOSITORY_ID, connection.getId());
				internalContext.put(CONTEXT_REPOSITORY_ID_LOWER, connection.getId().toLowerCase());
				// success
				printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully put connection data into internal session - "+(localRepoSymbolicName!=null?"repoSymbolicName '"+localRepoSymbolicName+"', ":"")+(localRepoDisplayName!=null?"repoDisplayName '"+localRepoDisplayName+"', ":"")+"Display Name ("+CONTEXT_REPOSITORY_DISPLAYNAME+") '"+connection.getName()+"' (ID ("+CONTEXT_REPOSITORY_ID+") '"+connection.getId()+"') ("+CONTEXT_REPOSITORY_DISPLAYNAME_LOWER+"="+connection.getName().toLowerCase()+", "+CONTEXT_REPOSITORY_ID_LOWER+"="+connection.getId().toLowerCase()+")");
			}
			// Both success paths return SUCCESSCONSIDERSKIPPED.
			return AutomationActionStatus.SUCCESSCONSIDERSKIPPED;
		} finally {
			// Runs after every return that follows the start message, including failure returns
			// and exceptions, so the completion log always pairs with it.
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
