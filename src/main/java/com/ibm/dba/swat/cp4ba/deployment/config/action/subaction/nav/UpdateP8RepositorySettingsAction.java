/*
 * Applies settings to an existing P8 repository connection in the ICN admin desktop, driven by a
 * JSON sub-action definition. createFromJSON checks the JSON, reads the repository id, a workflow
 * connection point and eight optional Boolean flags, and hands them to the constructor; toJSON
 * writes the same keys back out. run logs in to ICN, loads the repository list, picks the entry
 * matching the resolved id, checks that it is a P8 repository, logs on to it and loads its
 * connection details. Each non-null field is compared with the loaded value and set only when it
 * differs, and the details are sent back only when haveGeneralPropertiesModified reports a change;
 * otherwise run returns SKIP.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNLogin;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNManagerP8Util;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.P8ConnectionConfigurationDetails;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.P8LoginResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.p8.P8UpdateRepositoryDetailsResult;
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

public class UpdateP8RepositorySettingsAction extends AbstractActionSubActionBase implements ISubAction {
	
	public static final String CLASSNAME = UpdateP8RepositorySettingsAction.class.getName();
	
	/**
	 * Key returned by getIdentifier, by which this sub-action type is identified.
	 */
	public static final String IDENTIFIER = "UPDATEP8REPOSETTINGS";
	
	/**
	 * JSON keys: the same constants are used for reading in createFromJSON and for writing in
	 * toJSON, so renaming one changes both the accepted input and the produced output.
	 */
	private static final String P8_REPOID = "repoId";
	private static final String PE_CONNECTION = "workflowConnectionPoint";
	
	private static final String DISPLAYWORKFLOWDEFINITIONCLASS = "displayWorkflowDefinitionClass";
	private static final String DISPLAYFORMTEMPLATECLASS = "displayFormTemplateClass";
	private static final String ENABLEDOCUMENTHISTORY = "enableDocumentHistory";
	
	private static final String ALLOWENTRYTEMPLATEMANAGEMENT = "allowEntryTemplateManagement";
	private static final String ENABLEREDACTION = "enableRedaction";
	private static final String REDACTEDPDFASPDF = "deliverRedactedPDFAsPDF";
	private static final String ALLOWMERGESPLITFORROLEBASEDREDACTION = "allowMergeSplitForRoleBasedRedaction";
	private static final String ENABLEEDITSERVICE = "enableEditService";

	/**
	 * The repository id is the only parameter passed to validateConfig as expected; all the others
	 * are passed through OPTIONALCONFIGPARAMS.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] {P8_REPOID});
	/**
	 * Each optional key is registered with the same Optional(true, "-no modification-") entry,
	 * which matches run, where an absent value leaves the ICN setting as it is; a new key added to
	 * this class must also be put here for validateConfig to see it.
	 */
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
	static {
		OPTIONALCONFIGPARAMS.put(PE_CONNECTION, new Optional(true, "-no modification-"));

		OPTIONALCONFIGPARAMS.put(ENABLEDOCUMENTHISTORY, new Optional(true, "-no modification-"));
		OPTIONALCONFIGPARAMS.put(DISPLAYWORKFLOWDEFINITIONCLASS, new Optional(true, "-no modification-"));
		OPTIONALCONFIGPARAMS.put(DISPLAYFORMTEMPLATECLASS, new Optional(true, "-no modification-"));
		OPTIONALCONFIGPARAMS.put(ALLOWENTRYTEMPLATEMANAGEMENT, new Optional(true, "-no modification-"));
		OPTIONALCONFIGPARAMS.put(ENABLEREDACTION, new Optional(true, "-no modification-"));
		OPTIONALCONFIGPARAMS.put(REDACTEDPDFASPDF, new Optional(true, "-no modification-"));
		OPTIONALCONFIGPARAMS.put(ALLOWMERGESPLITFORROLEBASEDREDACTION, new Optional(true, "-no modification-"));
		OPTIONALCONFIGPARAMS.put(ENABLEEDITSERVICE, new Optional(true, "-no modification-"));
	}
	
	/**
	 * Unresolved id as written in the JSON, or null when the key was absent; run passes it through
	 * resolve on every call rather than storing the resolved value.
	 */
	private String repoId;
	/**
	 * Null means the workflow connection point is left unchanged.
	 */
	private String peConnectionPoint;
	
	/**
	 * Each flag is tri-state: null leaves the ICN setting untouched, while true or false is
	 * applied only when it differs from the value loaded from ICN.
	 */
	private Boolean enableDocumentHistory;
	private Boolean displayWorkflowDefinitionClass;
	private Boolean displayFormTemplateClass;
	private Boolean allowEntryTemplateManagement;
	private Boolean enableRedaction;
	private Boolean deliverRedactedPDFAsPDF;
	private Boolean allowMergeSplitForRoleBasedRedaction;
	private Boolean enableEditService;
	
	/**
	 * Builds the sub-action from its JSON definition. In validation-only mode the config is
	 * checked by validateConfig, with debug passed only when info logging is on for this class.
	 * Otherwise a missing repository id throws only when the entry is enabled. Values are then
	 * read in both modes.
	 */
	public static UpdateP8RepositorySettingsAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, UpdateP8RepositorySettingsAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats, 
					parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
			// isEnabled may return null, and null is treated like false here, so a disabled or
			// undetermined entry may omit repoId without an exception.
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled.booleanValue()) {
				if (!config.has(P8_REPOID)) throw new IllegalArgumentException("Parameter '" + P8_REPOID + "' is missing");
			}
		}
		// The repository id is read in every mode, including validation-only and disabled
		// sub-actions. It stays null when the key is absent.
		String repoId = config.has(P8_REPOID)?config.getString(P8_REPOID):null;
		String peConnectionPoint = config.has(PE_CONNECTION)?config.getString(PE_CONNECTION):null;
		// getBoolean accepts a JSON boolean or the strings "true"/"false" and throws JSONException
		// for anything else; boxing with Boolean.valueOf keeps an absent key as null, distinct
		// from an explicit false.
		Boolean enableDocumentHistory = config.has(ENABLEDOCUMENTHISTORY)?Boolean.valueOf(config.getBoolean(ENABLEDOCUMENTHISTORY)):null;
		Boolean displayWorkflowDefinitionClass = config.has(DISPLAYWORKFLOWDEFINITIONCLASS)?Boolean.valueOf(config.getBoolean(DISPLAYWORKFLOWDEFINITIONCLASS)):null;
		Boolean displayFormTemplateClass = config.has(DISPLAYFORMTEMPLATECLASS)?Boolean.valueOf(config.getBoolean(DISPLAYFORMTEMPLATECLASS)):null;
		Boolean allowEntryTemplateManagement = config.has(ALLOWENTRYTEMPLATEMANAGEMENT)?Boolean.valueOf(config.getBoolean(ALLOWENTRYTEMPLATEMANAGEMENT)):null;
		Boolean enableRedaction = config.has(ENABLEREDACTION)?Boolean.valueOf(config.getBoolean(ENABLEREDACTION)):null;
		Boolean deliverRedactedPDFAsPDF = config.has(REDACTEDPDFASPDF)?Boolean.valueOf(config.getBoolean(REDACTEDPDFASPDF)):null;
		Boolean allowMergeSplitForRoleBasedRedaction = config.has(ALLOWMERGESPLITFORROLEBASEDREDACTION)?Boolean.valueOf(config.getBoolean(ALLOWMERGESPLITFORROLEBASEDREDACTION)):null;
		Boolean enableEditService = config.has(ENABLEEDITSERVICE)?Boolean.valueOf(config.getBoolean(ENABLEEDITSERVICE)):null;
		
		return new UpdateP8RepositorySettingsAction(commonData, repoId, peConnectionPoint, enableDocumentHistory, displayWorkflowDefinitionClass, displayFormTemplateClass, allowEntryTemplateManagement, 
				enableRedaction, deliverRedactedPDFAsPDF, allowMergeSplitForRoleBasedRedaction, enableEditService);
	}

	/**
	 * The argument order must match the call in createFromJSON, since ten of the parameters share
	 * only two types; the last one, allowEditService, is stored in enableEditService.
	 */
	public UpdateP8RepositorySettingsAction(CommonData commonData, String repoId, String peConnection, Boolean enableDocumentHistory, Boolean displayWorkflowDefinitionClass, Boolean displayFormTemplateClass,
			Boolean allowEntryTemplateManagement, Boolean enableRedaction, Boolean deliverRedactedPDFAsPDF, Boolean allowMergeSplitForRoleBasedRedaction, Boolean allowEditService) {
		super(commonData, false);
		this.repoId = repoId;
		this.peConnectionPoint = peConnection;
		this.enableDocumentHistory = enableDocumentHistory;
		this.displayWorkflowDefinitionClass = displayWorkflowDefinitionClass;
		this.displayFormTemplateClass = displayFormTemplateClass;
		this.allowEntryTemplateManagement = allowEntryTemplateManagement;
		this.enableRedaction = enableRedaction;
		this.deliverRedactedPDFAsPDF = deliverRedactedPDFAsPDF;
		this.allowMergeSplitForRoleBasedRedaction = allowMergeSplitForRoleBasedRedaction;
		this.enableEditService = allowEditService;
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
	 * Serializes the common part plus this sub-action's keys, so the output can be read back by
	 * createFromJSON.
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject result = toJSONCommon();
		// With org.json, put with a null value removes the key, so a null repoId or connection
		// point is left out of the output, as the null-guarded flags below are.
		result.put(P8_REPOID, this.repoId);
		result.put(PE_CONNECTION, this.peConnectionPoint);
		if (this.enableDocumentHistory != null) result.put(ENABLEDOCUMENTHISTORY, this.enableDocumentHistory.booleanValue());
		if (this.displayWorkflowDefinitionClass != null) result.put(DISPLAYWORKFLOWDEFINITIONCLASS, this.displayWorkflowDefinitionClass.booleanValue());
		if (this.displayFormTemplateClass != null) result.put(DISPLAYFORMTEMPLATECLASS, this.displayFormTemplateClass.booleanValue());
		if (this.allowEntryTemplateManagement != null) result.put(ALLOWENTRYTEMPLATEMANAGEMENT, this.allowEntryTemplateManagement.booleanValue());
		if (this.enableRedaction != null) result.put(ENABLEREDACTION, this.enableRedaction.booleanValue());
		if (this.deliverRedactedPDFAsPDF != null) result.put(REDACTEDPDFASPDF, this.deliverRedactedPDFAsPDF.booleanValue());
		if (this.allowMergeSplitForRoleBasedRedaction != null) result.put(ALLOWMERGESPLITFORROLEBASEDREDACTION, this.allowMergeSplitForRoleBasedRedaction.booleanValue());
		if (this.enableEditService != null) result.put(ENABLEEDITSERVICE, this.enableEditService.booleanValue());
		return result;
	}
	
	/**
	 * Returns early for a disabled sub-action, then performs the ICN steps in a fixed order, as
	 * each step needs the result of the previous one: login, repository list, lookup by id, P8
	 * type check, repository logon, details fetch, comparison, and a final update only if
	 * something changed.
	 */
	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		
		// This check runs before the try block, so a disabled sub-action returns without the start
		// message and without the completion message from the finally block.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) return disabledCheckResult;
		
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		String icnRESTEndpointUrl = localConfig.getICNRESTEndpointUrl();
		// The finally block logs completion for every return inside the try, failures and SKIP
		// included, and also when an exception escapes.
		try {
			// resolve at runtime
			String resolvedRepoId = resolve(debug, localConfig, globalContext, internalContext, true, this.repoId);
			
			// login to the ICN admin desktop
			ICNLogin icnLogin = ICNManagerUtil.loginCP4BAAdminToICNAdminDesktop(debug, rConfig, icnRESTEndpointUrl);
			// Every failure path below returns FAILUREANDSKIPREMAINING when the inherited
			// isSkipSubactionsOnFailure is set and FAILURE otherwise, after logging a fine-level
			// message.
			if (icnLogin.isFailure()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Unable to login to ICN");
				return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);
			}
			
			// get repository configurations
			Connections conConfigs = ICNManagerUtil.getConnections(icnLogin);
			if (!conConfigs.isSucess()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",  "Failed to update P8 repository details - Repositories could not be retrieved - Error: " + conConfigs.getErrorMessage());
				return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);
			}
			
			// get the P8 repository
			Connection conConfig = conConfigs.getRepositoryConfigById(resolvedRepoId);
			if (conConfig == null) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",  "Failed to update P8 repository details - Repository '" + resolvedRepoId + "' could not be found");
				return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);	
			}
			if (!conConfig.isP8Repository()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",  "Failed to update P8 repository details - Repository '" + resolvedRepoId + "' is not a P8 repository");
				return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);	
			}
			
			// we have to logon to this repository
			P8LoginResult p8LogonResult = ICNManagerP8Util.logonToP8Repository(icnLogin, conConfig);
			if (!p8LogonResult.isSucess()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",  "Failed to update P8 repository details - Could not logon to repository '" + resolvedRepoId + "' - Error: " + p8LogonResult.getErrorMessage());
				return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);	
			}
			
			// get the P8 configuration details of the repository
			P8ConnectionConfigurationDetails p8ConDetails = ICNManagerP8Util.getP8ConnectionConfigurationDetails(icnLogin, conConfig);
			if (!p8ConDetails.isSucess()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",  "Failed to update P8 repository details - Could not get details for repository '" + resolvedRepoId + "' - Error: " + p8ConDetails.getErrorMessage());
				return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);	
			}
			
			// The comparison uses the configured value's equals, so a null current connection
			// point counts as different and gets replaced.
			if (peConnectionPoint != null) {
				if (peConnectionPoint.equals(p8ConDetails.getConnectionPoint())) {
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping to set 'Workflow connection point' - Correct value '" + this.peConnectionPoint + "' already set");
				} else {
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Set 'Workflow connection point' to '" + peConnectionPoint + "'");
					p8ConDetails.setConnectionPoint(peConnectionPoint);
				}
			}

			// Document history is only considered when the version check in rConfig reports CP4BA
			// 23.0.1 or newer; on older versions a configured value is ignored without a log
			// message.
			if (this.enableDocumentHistory != null && rConfig.cp4baVersion.isCP4BA2301OrNewer()) {
				if (this.enableDocumentHistory.booleanValue() == p8ConDetails.isShowDocumentHistory()) {
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping to set 'Document History' - Correct value '" + (this.enableDocumentHistory.booleanValue() ? "Enabled" : "Disabled") + "' already set");
				} else {
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Set 'Document History' to '" + (this.enableDocumentHistory.booleanValue() ? "Enabled" : "Disabled") + "'");
					p8ConDetails.setShowDocumentHistory(this.enableDocumentHistory);
				}
			}

			// Same compare-then-set pattern as above: equal values log a skip message and leave
			// p8ConDetails alone, so an unchanged setting never counts as a modification.
			if (this.displayFormTemplateClass != null) {
				if (this.displayFormTemplateClass.booleanValue() == p8ConDetails.isDisplayFormTemplateClass()) {
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping to set 'Display form template class' - Correct value '" + (this.displayFormTemplateClass.booleanValue() ? "Yes":"No") + "' already set");
				} else {
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Set 'Display form template class' to '" + (this.displayFormTemplateClass.booleanValue() ? "Yes":"No") + "'");
					p8ConDetails.setDisplayFormTemplateClass(this.displayFormTemplateClass);
				}
			}
			
			if (this.displayWorkflowDefinitionClass != null) {
				if (this.displayWorkflowDefinitionClass.booleanValue() == p8ConDetails.isDisplayWorkflowDefinitionClass()) {
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping to set 'Display workflow definition class' - Correct value '" + (this.displayWorkflowDefinitionClass.booleanValue() ? "Yes":"No") + "' already set");
				} else {
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Set 'Display workflow definition class' to '" + (this.displayWorkflowDefinitionClass.booleanValue() ? "Yes":"No") + "'");
					p8ConDetails.setDisplayWorkflowDefinitionClass(this.displayWorkflowDefinitionClass);
				}
			}

			// For example, if allowEntryTemplateManagement is true and ICN already reports true,
			// only the skip message is logged; if ICN reports false, the setter is called and the
			// flag counts toward the update below.
			if (this.allowEntryTemplateManagement != null) {
				if (this.allowEntryTemplateManagement.booleanValue() == p8ConDetails.isAllowEntryTemplateManagement()) {
					String actionText = (this.allowEntryTemplateManagement.booleanValue() ? "enable" : "disable");
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping to " + actionText + " 'Allow entry template management' - Setting was already " + actionText + "d");
				} else {
					String actionText = "Successfually " + (this.allowEntryTemplateManagement.booleanValue() ? "enabled" : "disabled");
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", actionText + " 'Allow entry template management'");
					p8ConDetails.setAllowEntryTemplateManagement(this.allowEntryTemplateManagement);
				}
			}

			if (this.enableRedaction != null) {
				if (this.enableRedaction.booleanValue() == p8ConDetails.isRedactionEnabled()) {
					String actionText = (this.enableRedaction.booleanValue() ? "enable" : "disable");
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping to " + actionText + " 'Redaction' - Setting was already " + actionText + "d");
				} else {
					String actionText = "Successfually " + (this.enableRedaction.booleanValue() ? "enabled" : "disabled");
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", actionText + " 'Redaction'");
					p8ConDetails.setRedactionEnabled(this.enableRedaction);
				}
			}

			// True maps to delivery as PDF files and false to TIFF files, as the log messages
			// state.
			if (this.deliverRedactedPDFAsPDF != null) {
				if (this.deliverRedactedPDFAsPDF.booleanValue() == p8ConDetails.isDeliverRedactedPDFAsPDF()) {
					String actionText = (this.deliverRedactedPDFAsPDF.booleanValue() ? "PDF files" : "TIFF files");
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping to set 'Redacted PDF files will be delivered as' to '" + actionText + "' - Setting was already '" + actionText + "'");
				} else {
					String actionText = (this.deliverRedactedPDFAsPDF.booleanValue() ? "PDF files" : "TIFF files");
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Set 'Redacted PDF files will be delivered as' to '" + actionText + "'");
					p8ConDetails.setDeliverRedactedPDFAsPDF(this.deliverRedactedPDFAsPDF);
				}
			}

			if (this.allowMergeSplitForRoleBasedRedaction != null) {
				if (this.allowMergeSplitForRoleBasedRedaction.booleanValue() == p8ConDetails.isAllowMergeSplitForRoleBasedRedaction()) {
					String actionText = (this.allowMergeSplitForRoleBasedRedaction.booleanValue() ? "enable" : "disable");
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping to " + actionText + " 'Allow users to merge and split pages that have role-based redactions' - Setting was already " + actionText + "d");
				} else {
					String actionText = (this.allowMergeSplitForRoleBasedRedaction.booleanValue() ? "Enabled" : "Disabled");
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", actionText + " 'Allow users to merge and split pages that have role-based redactions'");
					p8ConDetails.setAllowMergeSplitForRoleBasedRedaction(this.allowMergeSplitForRoleBasedRedaction);
				}
			}

			// The setter for this flag is named setEnableEditService while the getter is
			// isEditServiceEnabled; both refer to the same setting loaded in p8ConDetails.
			if (this.enableEditService != null) {
				if (this.enableEditService.booleanValue() == p8ConDetails.isEditServiceEnabled()) {
					String actionText = (this.enableEditService.booleanValue() ? "enable" : "disable");
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping to " + actionText + " 'Edit service' - Setting was already " + actionText + "d");
				} else {
					String actionText = "Successfually " + (this.enableEditService.booleanValue() ? "enabled" : "disabled");
					printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", actionText + " 'Edit service'");
					p8ConDetails.setEnableEditService(this.enableEditService);
				}
			}
			
			// SKIP is returned rather than SUCCESS when every configured value already matched or
			// no value was configured at all, so no update call reaches ICN in that case.
			if (!p8ConDetails.haveGeneralPropertiesModified()) {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping to persist changes to P8 repository settings - No change was made");
				return AutomationActionStatus.SKIP;
			} else {
				// A single update call persists every change collected above; if it fails, none of
				// the logged changes should be treated as applied.
				P8UpdateRepositoryDetailsResult updateResult = ICNManagerP8Util.updateP8ConnectionConfigurationDetails(icnLogin, p8ConDetails);
				if (updateResult.isSucess()) {
					printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully updated P8 repository settings for repository '" + resolvedRepoId + "'");
					return AutomationActionStatus.SUCCESS;
				} else {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",  "Failed to update P8 repository settings for repository '" + resolvedRepoId + "' - Error: " + updateResult.getErrorMessage());
					return (isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE);
				}
			}
			
		} finally {
			// The start time taken at the top of run is passed here, so the completion message can
			// report the time from the start of run, including the early failure returns.
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
