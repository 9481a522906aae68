/*
 * Exports a workflow solution snapshot from the authoring server into a TWX file, as one sub
 * action in a larger run. createFromJSON builds the action from its JSON config and requires all
 * four parameters only when the action is enabled and not just being validated. run first swaps
 * placeholder values for values that earlier actions left in the shared internal context:
 * "projectInfo", "patchedTWXFileName" and "twxFileName". When a project id is known, run asks BAS
 * for a clash on the acronym and may adopt another acronym, writing it back into the shared
 * projectInfo. It then checks that the snapshot exists and exports it.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.workflow;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASManagerFacade;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.BASTypeBaseImpl;
import com.ibm.dba.swat.cp4ba.deployment.util.bas.WF_PA;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.ExportSolutionResult;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.TWXFileHandler;
import com.ibm.dba.swat.cp4ba.tools.util.workflow.WorkflowManagerUtil;
import com.ibm.dba.swat.cp4ba.util.DateUtil;
import com.ibm.dba.swat.cp4ba.util.Util;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The four parameter fields are not final because run overwrites them during placeholder
 * resolution, so later calls to toJSON or the label see resolved values or failure messages rather
 * than the configured placeholders.
 */
public class ExportSolutionAction extends AbstractWFSubAction implements ISubAction {
	public final static String CLASSNAME = ExportSolutionAction.class.getName();
	public final static String IDENTIFIER = "EXPORTSOLUTION";
	private final static String TWXFILE = "twxFile";
	private final static String PADISPLAYNAME = "paDisplayName";
	private final static String PAACRONYM = "paAcronym";
	private final static String PASNAPSHOT = "paSnapshot";
	/**
	 * Passed to validateConfig as the required parameter names; the enabled-path checks in
	 * createFromJSON test the same four keys one by one.
	 */
	private final static List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[]{
			TWXFILE,
			PADISPLAYNAME,
			PAACRONYM,
			PASNAPSHOT});
	/**
	 * Nothing is put into this map in the shown code, so validateConfig is given no optional
	 * parameters.
	 */
	private final static Map<String,AbstractActionSubActionBase.Optional> OPTIONALCONFIGPARAMS = new HashMap<String,AbstractActionSubActionBase.Optional>();
	private String paDisplayName;
	private String paAcronym;
	private String paSnapshot;
	private String twxFile;

	/**
	 * In validation-only mode, problems are only reported through validateConfig into stats and
	 * nothing is thrown; the debug log is passed only when info logging is on. Outside that mode,
	 * a null result from isEnabled counts as disabled, so no parameter is required.
	 */
	public static ExportSolutionAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		AbstractActionSubActionBase.CommonData commonData = getCommonData(debug, parent, localConfig, config);
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME)?debug:null, indent, false, ExportSolutionAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config,
					null, 		/* List<String> optionalEitherConfigParams */ 
					EXPECTEDCONFIGPARAMS, 
					null, 		/* Map<String,List<String>> optionalEitherConfigParamLists */ 
					OPTIONALCONFIGPARAMS);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if ((isEnabled != null) && isEnabled.booleanValue()) {
				// With description "Export app" and no twxFile key, this throws "Parameter
				// 'twxFile' is missing for 'Export app'"; without a description the " for ..."
				// suffix is dropped.
				if (!config.has(TWXFILE)) throw new IllegalArgumentException("Parameter '"+TWXFILE+"' is missing"+(commonData.description!=null?" for '"+commonData.description+"'":""));
				if (!config.has(PADISPLAYNAME)) throw new IllegalArgumentException("Parameter '"+PADISPLAYNAME+"' is missing"+(commonData.description!=null?" for '"+commonData.description+"'":""));
				if (!config.has(PAACRONYM)) throw new IllegalArgumentException("Parameter '"+PAACRONYM+"' is missing"+(commonData.description!=null?" for '"+commonData.description+"'":""));
				if (!config.has(PASNAPSHOT)) throw new IllegalArgumentException("Parameter '"+PASNAPSHOT+"' is missing"+(commonData.description!=null?" for '"+commonData.description+"'":""));
			};
		};
		// An absent parameter stays null, which is allowed in validation-only mode or when the
		// sub action is disabled; the checks above reject it when the sub action is enabled.
		String twxFile = config.has(TWXFILE)?resolve(debug, localConfig, config.getString(TWXFILE)):null;
		String paDisplayName = config.has(PADISPLAYNAME)?resolve(debug, localConfig, config.getString(PADISPLAYNAME)):null;
		String paAcronym = config.has(PAACRONYM)?resolve(debug, localConfig, config.getString(PAACRONYM)):null;
		String paSnapshot = config.has(PASNAPSHOT)?resolve(debug, localConfig, config.getString(PASNAPSHOT)):null;
		return new ExportSolutionAction(commonData,
				twxFile,
				paDisplayName,
				paAcronym,
				paSnapshot);
	}

	public ExportSolutionAction(AbstractActionSubActionBase.CommonData commonData, String twxFile,
			String paDisplayName, String paAcronym, String paSnapshot) {
		super(commonData, false);
		this.twxFile = twxFile;
		this.paDisplayName = paDisplayName;
		this.paAcronym = paAcronym;
		this.paSnapshot = paSnapshot;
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

	/**
	 * Writes the current field values, so after run the JSON holds resolved names instead of
	 * placeholders. org.json's put drops the key when the value is null, which happens for
	 * parameters absent in a disabled config.
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONCommon();
		
		result.put(TWXFILE, this.twxFile);
		result.put(PADISPLAYNAME, this.paDisplayName);
		result.put(PAACRONYM, this.paAcronym);
		result.put(PASNAPSHOT, this.paSnapshot);
		return result;
	}

	/**
	 * Appends the target file, e.g. a base label "Export" with twxFile "app.twx" gives "Export -
	 * Source=app.twx".
	 */
	@Override
	protected String getSubActionLabel(ILog debug, Class clazz, boolean isDisabled, ILocalConfig localConfig, Map<String,Object> globalContext, Map<String,Object> internalContext) {
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
		return superLabel + " - Source="+this.twxFile;
	}
	@Override
	public AutomationActionStatus run(ILog log, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = log.isFineLoggable(CLASSNAME);
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		// Left by an earlier action in the same run; it may be null, and then every project
		// placeholder below fails to resolve and no BAS clash check is made.
		TWXFileHandler.ProjectInfo projectInfo = (TWXFileHandler.ProjectInfo) internalContext.get("projectInfo");
		// twx file resolve
		boolean resolvedTWXFileNameVariable = false;
		// On a miss the field is replaced by an explanatory message naming the action that should
		// have set the value; that message is what gets logged as the failure further down.
		if ("!patchedTWXFileName!".equals(this.twxFile)) {
			if (internalContext.containsKey("patchedTWXFileName")) {
				this.twxFile = (String) internalContext.get("patchedTWXFileName");
				resolvedTWXFileNameVariable = true;
			} else {
				this.twxFile = "Placeholder '"+this.twxFile+"' could not be resolved - Likely no proceeding (active) '"+"PATCHSOLUTION"+"' action";
			};
		} else if ("!twxFileName!".equals(this.twxFile)) {
			if (internalContext.containsKey("twxFileName")) {
				this.twxFile = (String) internalContext.get("twxFileName");
				resolvedTWXFileNameVariable = true;
			} else {
				this.twxFile = "Placeholder '"+this.twxFile+"' could not be resolved - Likely no proceeding (active) '"+"EXTRACTTWXPROJECTINFO"+"' action";
			};
		} else {
			// Any value that is not a placeholder is taken literally and counts as resolved.
			resolvedTWXFileNameVariable = true;
		};
		// ProjectDisplayName resolve
		boolean resolvedPADisplayNameVariable = false;
		if ("!projectDisplayName!".equals(this.paDisplayName)) {
			if (projectInfo!=null) {
				this.paDisplayName = projectInfo.projectName;
				resolvedPADisplayNameVariable = true;
			} else {
				this.paDisplayName = "Placeholder '"+this.paDisplayName+"' could not be resolved - Likely no proceeding (active) '"+"EXTRACTTWXPROJECTINFO"+"' action";
			};
		} else {
			resolvedPADisplayNameVariable = true;
		};
		// ProjectAcronym resolve
		boolean resolvedPAAcronymVariable = false;
		if ("!projectAcronym!".equals(this.paAcronym)) {
			if (projectInfo!=null) {
				this.paAcronym = projectInfo.projectAcronym;
				resolvedPAAcronymVariable = true;
			} else {
				this.paAcronym = "Placeholder '"+this.paAcronym+"' could not be resolved - Likely no proceeding (active) '"+"EXTRACTTWXPROJECTINFO"+"' action";
			};
		} else {
			resolvedPAAcronymVariable = true;
		};
		// Snapshot resolve
		boolean resolvedSnapshotVariable = false;
		if ("!snapshotAcronym!".equals(this.paSnapshot)) {
			if (projectInfo!=null) {
				this.paSnapshot = projectInfo.snapshotAcronym;
				resolvedSnapshotVariable = true;
			} else {
				this.paSnapshot = "Placeholder '"+this.paSnapshot+"' could not be resolved - Likely no proceeding (active) '"+"EXTRACTTWXPROJECTINFO"+"' action";
			};
		} else {
			resolvedSnapshotVariable = true;
		};
		// A null project id skips the BAS acronym clash check entirely; the export still goes
		// ahead with the configured acronym.
		String projectId = projectInfo!=null?projectInfo.projectId:null;
		
		////////////////////////////////////////////////////////////
		// check sub action enable (that this sub action should run)
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult!=null) {
			return disabledCheckResult;
		}
		
		if (!resolvedTWXFileNameVariable) printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", this.twxFile);
		if (!resolvedPADisplayNameVariable) printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", this.paDisplayName);
		if (!resolvedPAAcronymVariable) printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", this.paAcronym);
		if (!resolvedSnapshotVariable) printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", this.paSnapshot);
		// One unresolved placeholder is enough to fail. The status tells the caller whether to
		// skip the remaining sub actions, depending on isSkipSubactionsOnFailure.
		if (!resolvedTWXFileNameVariable || !resolvedPADisplayNameVariable || !resolvedPAAcronymVariable || !resolvedSnapshotVariable) {
			return this.isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;
		};
		printStartSubAction(log, isFineLoggable, this.getClass(), indentStr, localConfig, globalContext, internalContext);
		String bawRESTEndpointUrl = localConfig.getBAWAuthoringRESTEndpointUrl();
		String basePath = localConfig.getResourcesBasePath();
		// The finally block makes printCompleteSubAction run on every return path and also when
		// getCsrfToken, a BAS query or the export throws.
		try {
			String csrfToken = WorkflowManagerUtil.getCsrfToken(log, rConfig, bawRESTEndpointUrl);
			String basRESTEndpointUrl = localConfig.getBASRESTEndpointUrl();
			// Used as maxRetries for both BAS lookups below.
			int localMaxBASQueryRetries = 2;
			if (projectId!=null) {
				// check for existing project with same acronym and different project id
				BASTypeBaseImpl prj = BASManagerFacade.searchForWFPA(log, rConfig, basRESTEndpointUrl, /* debugId */ null, this.paAcronym, /* maxRetries */ localMaxBASQueryRetries);
				// A clash means BAS holds an application under this acronym whose id differs from
				// the TWX project id.
				if ((prj!=null) && (prj.id!=null) && (!prj.id.equals(projectId))) {
					// Same display name as well as same acronym with a different id is treated as
					// fatal, since the message states a later import would fail.
					if ((prj.displayName!=null) && (prj.displayName.equals(this.paDisplayName))) {
						// Special case: an existing project with same name and same acronym but a different project id
						printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Found workflow application '"+prj.displayName+"' with acronym '"+prj.acronym+"'"+(prj.snapshot!=null?" snapshot '"+prj.snapshot+"'":" (-no snapshot-)")+" that prevents installation of solution '"+((TWXFileHandler.ProjectInfo)internalContext.get("projectInfo")).projectName+"', Acronym '"+this.paAcronym+"', Snapshot '"+this.paSnapshot+"' from TWX '"+this.twxFile+"' - Different project ids but identical name, import would fail!");
						return this.isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;	
					} else {
						// If no project has this id, prjById is null and the configured acronym stays
						// unchanged for the existence check below.
						WF_PA prjById = BASManagerFacade.searchForWFPAByProjectId(log, rConfig, basRESTEndpointUrl, /* debugId */ null, projectId, /* maxRetries */ localMaxBASQueryRetries);
						// Special logic: as the project still exists we can just replace project acronym:
						if (prjById!=null) {
							// The project from the TWX is already installed under another acronym,
							// so the export uses that acronym. projectInfo is patched so that
							// later sub actions reading the shared context also use it.
							String newAcronym = prjById.acronym;
							this.paAcronym = newAcronym;
							printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Project was imported getting a different acronym '"+newAcronym+"'");
							// Patch the project info (internal context):
							if (projectInfo!=null) {
								projectInfo.projectAcronym = newAcronym;
								printFineMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Patched project information in context to get the new project acronym '"+newAcronym+"'");
							};
						};
					};
				} else {
					// Reached when nothing was found, when the found entry has no id, or when its
					// id matches projectId; in each case the acronym is left as is and only a fine
					// message is logged.
					if (prj!=null) {
						if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "run", "Found existing workflow application '"+prj.displayName+"' with acronym '"+prj.acronym+"'"+(prj.snapshot!=null?" snapshot '"+prj.snapshot+"'":""));
					} else {
						if (isFineLoggable) log.log(LogLevel.FINE, CLASSNAME, "run", "Did not find existing workflow application '"+this.paDisplayName+"', Acronym '"+this.paAcronym+"', Snapshot '"+this.paSnapshot+"'");
					}
				};
			};
			
			// Uses the acronym after any replacement above, so an adopted acronym decides both the
			// existence check and the export.
			boolean wfSolutionExists = WorkflowManagerUtil.checkPAExistence(log, rConfig, bawRESTEndpointUrl, this.paAcronym, this.paSnapshot, csrfToken);
			if (wfSolutionExists) {
				long startExport = System.currentTimeMillis();
				// Target path is basePath, then the parent's relative base path, then "/" and the
				// file name, e.g. "/res" + "/wf" + "/" + "app.twx" gives "/res/wf/app.twx".
				ExportSolutionResult result = WorkflowManagerUtil.exportTWX(log, rConfig, bawRESTEndpointUrl, csrfToken, 
						this.paAcronym, this.paSnapshot, 
						basePath+this.parent.getRelativeBasePath()+"/"+this.twxFile);
				if (result.isSuccessful()) {
					printFineSuccessMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", System.currentTimeMillis()-startExport, "Successfully exported solution '"+this.paDisplayName+"', Acronym '"+this.paAcronym+"', Snapshot '"+this.paSnapshot+"'. Saved as '"+result.getFile()+"' - Took '"+DateUtil.convertMillisToString(System.currentTimeMillis()-startExport,true /* isIncludeMillis */)+"'");
					return AutomationActionStatus.SUCCESS;	
				} else {
					// The failure message carries the exception and its stack trace from the
					// export result rather than rethrowing it, so the run continues under the
					// failure status.
					printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to export solution '"+this.paDisplayName+"', Acronym '"+this.paAcronym+"', Snapshot '"+this.paSnapshot+"' - Error: "+result.getException()+"\n"+Util.getStacktrace(result.getException()));
					return this.isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;	
				}
			} else {
				// A missing snapshot is reported as a failure, not as a skip, and uses the same
				// skip-remaining rule as other failures.
				printFineFailureMsg(log, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to export solution '"+this.paDisplayName+"', Acronym '"+this.paAcronym+"', Snapshot '"+this.paSnapshot+"' as it does not exist");
				return this.isSkipSubactionsOnFailure?AutomationActionStatus.FAILUREANDSKIPREMAINING:AutomationActionStatus.FAILURE;	
			}
		} finally {
			printCompleteSubAction(log, isFineLoggable, this.getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}

}
