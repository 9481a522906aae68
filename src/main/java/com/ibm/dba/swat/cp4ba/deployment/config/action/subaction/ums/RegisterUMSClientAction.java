/*
 * Builds and runs a sub action that registers a UMS client id from a JSON request template.
 * createFromJSON reads the action's JSON config and resolves each value through resolve. In
 * validation-only mode it hands checking to validateConfig; otherwise it requires six keys when
 * the action is enabled. run later reads the template file, posts it with UMSManagerUtil to a host
 * built from the SSO prefix and the cluster base URL, and maps the RegistrationResult to an
 * AutomationActionStatus.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ums;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.ums.RegistrationResult;
import com.ibm.dba.swat.cp4ba.tools.ums.UMSManagerUtil;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.FileUtil;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RegisterUMSClientAction extends AbstractActionSubActionBase implements ISubAction{
	public static final String CLASSNAME = RegisterUMSClientAction.class.getName();

	public static final String IDENTIFIER = "REGISTERUMSCLIENT";
	
	/**
	 * The six keys an enabled action must have; validateConfig also receives this list in
	 * validation-only mode.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] {"umsAdminUser","umsAdminPassword","clientId","clientName","clientSecret","file"});
	/**
	 * Passed to validateConfig as its last argument; name and umsSSOPrefix are also the only keys
	 * that createFromJSON reads with a fallback.
	 */
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
	static {
		OPTIONALCONFIGPARAMS.put("name", new Optional(true, "Register UMS ClientId"));
		OPTIONALCONFIGPARAMS.put("umsSSOPrefix", new Optional(true,"ums-sso-ibm-cp4ba"));
	}

	/**
	 * When an enabled action lacks keys, the checks below throw IllegalArgumentException for the
	 * first one missing, in the listed order. For example, a config missing both clientId and file
	 * reports clientId. Validation-only mode never throws here; it only records results through
	 * validateConfig and stats. Unless an exception is thrown, a new instance is always returned.
	 */
	public static RegisterUMSClientAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent,AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		String name = config.has("name") ? resolve(debug, localConfig,config.getString("name")) : "Register UMS Client";
		String umsSSOPrefix = config.has("umsSSOPrefix") ? resolve(debug, localConfig,config.getString("umsSSOPrefix")) : "ums-sso-ibm-cp4ba";
		if(localConfig.isOnlyValidation()) {
			// The logger is passed only when info logging is on for this class; otherwise
			// validateConfig gets null.
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "RegisterUMSClient", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
			final Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null result from isEnabled counts as disabled, so no keys are required.
			if (isEnabled != null && isEnabled) {
				if (!config.has("umsAdminUser")) {
					throw new IllegalArgumentException("Parameter 'umsAdminUser' is missing");
				}
				if (!config.has("umsAdminPassword")) {
					throw new IllegalArgumentException("Parameter 'umsAdminPassword' is missing");
				}
				if (!config.has("clientId")) {
					throw new IllegalArgumentException("Parameter 'clientId' is missing");
				}
				if (!config.has("clientName")) {
					throw new IllegalArgumentException("Parameter 'clientName' is missing");
				}
				if (!config.has("clientSecret")) {
					throw new IllegalArgumentException("Parameter 'clientSecret' is missing");
				}
				if (!config.has("file")) {
					throw new IllegalArgumentException("Parameter 'file' is missing");
				}
			}
		}
		// These reads run in every mode. A key missing from config yields null here when only
		// validating or when the action is disabled.
		final String umsAdminUser = config.has("umsAdminUser") ? resolve(debug, localConfig, config.getString("umsAdminUser")) : null;
		final String umsAdminPassword = config.has("umsAdminPassword") ? resolve(debug, localConfig, config.getString("umsAdminPassword")) : null;
		final String clientId = config.has("clientId") ? resolve(debug, localConfig, config.getString("clientId")) : null;
		final String clientName = config.has("clientName") ? resolve(debug, localConfig, config.getString("clientName")) : null;
		final String clientSecret = config.has("clientSecret") ? resolve(debug, localConfig, config.getString("clientSecret")) : null;
		final String file = config.has("file") ? resolve(debug, localConfig, config.getString("file")) : null;

		return new RegisterUMSClientAction(commonData, name, umsSSOPrefix, umsAdminUser, umsAdminPassword, clientId, clientName, clientSecret, file);
	}
	

	

	private String name;
	private String umsSSOPrefix;					
	private String umsAdminUser;					
	private String umsAdminPassword;				
	private String clientId;
	private String clientName;
	private String clientSecret;
	private String file;
	
	/**
	 * Stores values as given without checks; any of the six keys may arrive as null from
	 * createFromJSON.
	 */
	public RegisterUMSClientAction(CommonData commonData, String name, String umsSSOPrefix, String umsAdminUser, String umsAdminPassword, String clientId,String clientName,String clientSecret,String file) {
		super(commonData, false);
		this.name = name;
		this.umsSSOPrefix = umsSSOPrefix;
		this.umsAdminUser = umsAdminUser;
		this.umsAdminPassword = umsAdminPassword;
		this.clientId = clientId;
		this.clientName = clientName;
		this.clientSecret = clientSecret;
		this.file = file;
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
        // With org.json, putting a null value removes the key, so fields left null are absent from
        // the result.
        JSONObject result = toJSONCommon();
        result.put("name", name);
        result.put("umsSSOPrefix", umsSSOPrefix);
        result.put("umsAdminUser", umsAdminUser);
        result.put("umsAdminPassword", umsAdminPassword);
        result.put("clientId", clientId);
        result.put("clientName", clientName);
        result.put("clientSecret", clientSecret);
        result.put("file", file);
        return result;
    }
	
	@Override
	protected String getSubActionLabel(ILog debug, @SuppressWarnings("rawtypes") Class clazz, boolean isDisabled, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
		// The name is appended only when no description is set. For example, a base label "X" with
		// a null description and the fallback name gives "X - Register UMS Client".
		return superLabel + (description == null ? " - " + name : "");
	}
	
	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		final long start = System.currentTimeMillis();
		// A controlled skip for a disabled sub action returns before the version check and before
		// any start banner is printed.
		AutomationActionStatus controlledSkip = handleTestForDisabledSubAction(log, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if(controlledSkip != null) {
			return controlledSkip;
		}
		
		// Registration is skipped for CP4BA 21.0.3 and newer. The message always goes to standard
		// output and is also logged at FINE level when that level is enabled.
		if (rConfig.cp4baVersion.isCP4BA2103OrNewer()) {
			final String message = "---------------------------- Skipping sub action '" + getSubActionLabel(log, getClass(), true, localConfig, globalContext, internalContext) + "' as it is not required for '" + rConfig.cp4baVersion + "' ----------------------------";
			if (isFineLoggable) {
				log.log(LogLevel.FINE, CLASSNAME, "run", message);
			}
			SysOut.println(indentStr + message);
			return AutomationActionStatus.SKIP;
		}
		
		printStartSubAction(log, isFineLoggable,getClass(), indentStr, localConfig, globalContext, internalContext);
		// No separator is inserted between the base path and the parent's relative path, so one of
		// them must supply it. For example, "/res/" + "ums" + "/" + "reg.json" gives
		// "/res/ums/reg.json".
		String basePath = localConfig.getResourcesBasePath();
		try {
			String umsRegistrationPostTemplate = FileUtil.readFileToString(basePath + parent.getRelativeBasePath() + "/" + file);
			// The admin credentials and client values are the strings resolved in createFromJSON,
			// and the template is sent with them as read.
			RegistrationResult result = UMSManagerUtil.registerUMSClientId(log, rConfig.disableSSLCheck, "https://" + umsSSOPrefix + "." + rConfig.ocpBaseUrl, umsAdminUser, umsAdminPassword, clientId, clientName, clientSecret,umsRegistrationPostTemplate);
			if(result.success) {
				// An existing client id counts as success but returns SKIP, not SUCCESS.
				if (result.clientIdAlreadyExists) {
					printFineSkipMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping registration - ClientId '"+clientId+"' already exists");
					return AutomationActionStatus.SKIP;
				} else {
					printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully registered ClientId '"+clientId+"'");
				}
			}
			else {
			
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failed to register ClientId '"+clientId+"'\n"+result);
				// Whether later sub actions are skipped after a failure depends on
				// isSkipSubactionsOnFailure.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE ;
				
			}
		} catch (IOException e) {
			// Any IOException raised in the try lands here and is reported with the full template
			// path.
			printFineFailureMsg(log, isFineLoggable,indentStr, CLASSNAME, "run", "Failed to register UMS client '"+name+"'\nError: File '"+file+" (Path: " + basePath + parent.getRelativeBasePath() + "/" + file + ") not found");
			return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE ;
		}finally {
			// Runs on every exit from the try, including the SKIP and failure returns, so the
			// completion line and its timing are always printed once the start banner has been
			// printed.
			printCompleteSubAction(log, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
		// Reached only when a new client id was registered.
		return AutomationActionStatus.SUCCESS;
	}
	
}
