/*
 * Builds and runs a sub-action that sets the enableCBR flag on one class definition in a CPE
 * object store. createFromJSON reads the store name from the config or inherits it from the parent
 * action, checks or validates the other parameters, and passes them to the constructor; toJSON
 * writes the same keys back. run opens an object store connection, looks up the class by symbolic
 * name, asks CPEManagerUtil to modify it, and maps the outcome to an AutomationActionStatus,
 * always closing the connection in a finally block.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ClassDefinitionSearchResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.IClassDefinitionResult;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UpdateClassDefinitionAction extends AbstractAction implements ISubAction {

	public static final String CLASSNAME=UpdateClassDefinitionAction.class.getName();
	public static final String IDENTIFIER="UPDATECLASSDEFINITION";

	/**
	 * objectStoreName can come from the parent action (see createFromJSON), so it is kept apart
	 * from the parameters that must appear in this action's own config.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList("objectStoreName");
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList("classSymbolicName");
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
	static {
		// enableCBR is optional; the default "false" given here matches the fallback used when the
		// key is absent in createFromJSON.
		OPTIONALCONFIGPARAMS.put("enableCBR", new Optional(true, "false"));
	}
	
	private String objectStoreName;
	private String classSymbolicName;
	private boolean enableCBR;
	
	public static UpdateClassDefinitionAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData=getCommonData(debug, parent, config);
		// A value in this config wins over the parent's, and only the config value goes through
		// resolve. Example: no objectStoreName in the config and the parent holds "OS1", so the
		// name is "OS1", used as is.
		String objectStoreName = config.has("objectStoreName") ? resolve(localConfig, config.getString("objectStoreName")) : parent.getValue("objectStoreName");
		// In validation-only mode, problems are reported through validateConfig and stats instead
		// of exceptions; the logger is passed only when info logging is on for this class.
		if( localConfig.isOnlyValidation() ) {
			validateConfig( (debug.isInfoLoggable(CLASSNAME) ? debug : null), indent, false, "UpdateClassDefinitionAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
			// Missing parameters throw only when the action is enabled, so a disabled action with
			// incomplete config can still be built.
			if( isEnabled(debug, parent, config) ) {
				if( objectStoreName==null ) {
					throw new IllegalArgumentException("Parameter 'objectStoreName' is missing");
				}
				if( !config.has("classSymbolicName") ) {
					throw new IllegalArgumentException("Parameter 'classSymbolicName' is missing");
				}
			}
		}
		// Stays null when the key is absent, which only gets this far in validation mode or when
		// the action is disabled.
		String classSymbolicName = config.has("classSymbolicName") ? resolve(localConfig, config.getString("classSymbolicName")) : null;
		boolean enableCBR = config.has("enableCBR") ? config.getBoolean("enableCBR") : false;
		return new UpdateClassDefinitionAction(commonData, objectStoreName, classSymbolicName, enableCBR);
	}

	public UpdateClassDefinitionAction(CommonData commonData, String objectStoreName, String classSymbolicName, boolean enableCBR) {
		super(commonData, false);
		this.objectStoreName = objectStoreName;
		this.classSymbolicName = classSymbolicName;
		this.enableCBR = enableCBR;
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
		// These are the keys createFromJSON reads, so the output can be parsed again; an inherited
		// objectStoreName is written explicitly. With org.json, putting a null value removes the
		// key instead of storing it.
		JSONObject result = toJSONCommon();
		result.put("objectStoreName", objectStoreName);
		result.put("classSymbolicName", classSymbolicName);
		result.put("enableCBR", enableCBR);
		return result;
	}

	@Override
	protected String getSubActionLabel(Class clazz) {
		String superLabel = super.getSubActionLabel(clazz);
		// Adds the class name so log lines identify which class this sub-action targets.
		return superLabel + " - ClassSymbolicName="+classSymbolicName;
	}
	
	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, String> globalContext, Map<String, Object> internalContext) {

		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		String indentStr=getIndent(indent);
		// Start time passed to printCompleteSubAction to report the duration.
		long start = System.currentTimeMillis();
		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();

		// A disabled sub-action returns SKIP here, before the try, so it opens no connection and
		// prints no completion line.
		AutomationActionStatus doTestForSkipping = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr);
		if( doTestForSkipping!=null ) {
			return AutomationActionStatus.SKIP;
		}
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr);
		
		CPEConnection cpeConnection = null;
		try {
			try {
				// Only RuntimeException is caught; the failure becomes a status instead of
				// propagating, and cpeConnection stays null, so the finally block has nothing to
				// close.
				cpeConnection = CPEManagerUtil.connectToCPEObjectStore(debug, rConfig, cpeUrlPrefix, objectStoreName);
			} catch( RuntimeException e ) {
				if( isFineLoggable ) {
					debug.log(LogLevel.FINE, CLASSNAME, "run", "Failure - Logging into object store '"+objectStoreName+"' failed - "+e);
				}
				SysOut.println(indentStr+"Failure - Logging into object store '"+objectStoreName+"' failed - "+e);
				// When isSkipSubactionsOnFailure is set, FAILUREANDSKIP is returned instead of
				// FAILURE, so the caller can skip the remaining sub-actions.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;
			}
			ClassDefinitionSearchResult toBeModifiedClass = CPEManagerUtil.getClassDefinition(debug, cpeConnection, classSymbolicName);
			// A failed search and a missing class both take the else branch and are reported as
			// "does not exist".
			if( toBeModifiedClass.isSucess() && toBeModifiedClass.doesExist()) {
				// The found class and the desired flag are handed over; the result reports
				// success, whether anything changed, and an error message.
				IClassDefinitionResult classDefModifyResult = CPEManagerUtil.modifyClassDefinition(debug, cpeConnection, toBeModifiedClass, enableCBR);
				if( classDefModifyResult.isSucess() ) {
					// isModified false means the flag already had the wanted value, reported as
					// SKIP rather than SUCCESS.
					if( classDefModifyResult.isModified() ) {
						if( isFineLoggable ) {
							debug.log(LogLevel.FINE, CLASSNAME, "run", "Successfully modified class '"+classDefModifyResult.getClassDefinition().get_DisplayName()+"' ("+classDefModifyResult.getClassDefinition().get_SymbolicName()+") - Id '"+classDefModifyResult.getClassDefinition().get_Id()+"'");
						}
						SysOut.println(indentStr+"Successfully modified class '"+classDefModifyResult.getClassDefinition().get_DisplayName()+"' ("+classDefModifyResult.getClassDefinition().get_SymbolicName()+") - Id '"+classDefModifyResult.getClassDefinition().get_Id()+"'");
						return AutomationActionStatus.SUCCESS;
					} else {
						if( isFineLoggable ) {
							debug.log(LogLevel.FINE, CLASSNAME, "run", "Skipping modification of class '"+classDefModifyResult.getClassDefinition().get_DisplayName()+"' ("+classDefModifyResult.getClassDefinition().get_SymbolicName()+") - Id '"+classDefModifyResult.getClassDefinition().get_Id()+"' - Value for CBR already set correctly");
						}
						SysOut.println(indentStr+"Skipping modification of class '"+classDefModifyResult.getClassDefinition().get_DisplayName()+"' ("+classDefModifyResult.getClassDefinition().get_SymbolicName()+") - Id '"+classDefModifyResult.getClassDefinition().get_Id()+"' - Value for CBR already set correctly");
						return AutomationActionStatus.SKIP;
					}
				} else {
					if( isFineLoggable ) {
						debug.log(LogLevel.FINE, CLASSNAME, "run", "Failure to modify class '"+classSymbolicName+"' - Error: '"+classDefModifyResult.getErrorMessage()+"'");
					}
					SysOut.println(indentStr+"Failure to modify class '"+classSymbolicName+"' - Error: '"+classDefModifyResult.getErrorMessage()+"'");
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;
				}
			} else {
				if( isFineLoggable ) {
					debug.log(LogLevel.FINE, CLASSNAME, "run", "Failed to modify class definition '"+classSymbolicName+"' as it does not exist");
				}
				SysOut.println(indentStr+"Failed to modify class definition '"+classSymbolicName+"' as it does not exist");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;
			}
		} finally {
			// Runs on every return after printStartSubAction, including the failed-login return,
			// so each started sub-action prints a completion line.
			if( cpeConnection!=null ) {
				CPEManagerUtil.closeCPEConnection(debug, cpeConnection);
			}
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start);
		}

	}

}
