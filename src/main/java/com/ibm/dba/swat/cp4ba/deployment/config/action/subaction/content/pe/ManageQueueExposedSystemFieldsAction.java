/*
 * Builds and runs a sub-action that brings the optional system fields exposed by a named PE queue
 * into line with a list of ADD or DELETE entries. createFromJSON resolves the object store,
 * credentials and queue name from the JSON config, falling back to the parent action for the first
 * three. It then turns the exposedFields array into a SystemFields target through parseConfig. run
 * connects, fetches the queue definition and passes the target to
 * PEManagerUtil.manageQueueSystemFields, mapping the outcome to an AutomationActionStatus. toJSON
 * writes the settings back under the same keys that createFromJSON reads.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.pe;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.ACTION;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.ManageSystemFieldsForQueueResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.PEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.PESession;
import com.ibm.dba.swat.cp4ba.deployment.util.content.pe.SystemFields;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageQueueExposedSystemFieldsAction extends AbstractPESubAction implements ISubAction {

	public static final String CLASSNAME = ManageQueueExposedSystemFieldsAction.class.getName();
	public static final String IDENTIFIER = "MANAGEQUEUEEXPOSEDSYSTEMFIELDS";

	protected static final String QUEUENAME = "queueName";
	/**
	 * Optional config key: parseConfig reads it as false when absent, and toJSON always writes the
	 * stored value back.
	 */
	protected static final String EXPOSEDFIELDS_APPLYONLYSPECIFIEDSYSTEMFIELDS = "onlySpecifiedOptionalSystemFields";
	protected static final String EXPOSEDFIELDS = "exposedFields";
	protected static final String EXPOSEDFIELDS_ACTION = "action";
	protected static final String EXPOSEDFIELDS_NAME = "name";

	/**
	 * Keys that createFromJSON can also take from the parent action, so a config without
	 * objectStoreName can still be complete.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList("objectStoreName");

	/**
	 * Keys that must come from this sub-action's own config, since queueName and exposedFields
	 * have no parent fallback in createFromJSON.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(QUEUENAME, EXPOSEDFIELDS);

	private String objectStoreName;
	private String username;
	private String password;
	/**
	 * Unlike the other settings, this is taken verbatim, without resolve and without a parent
	 * fallback; when it is null, the label and the JSON leave it out.
	 */
	private String connectionPoint;
	private String queueName;
	private SystemFields targetExposeSystemFields;

	/**
	 * Walks the exposedFields array in order and adds one SystemField per entry, so
	 * {"onlySpecifiedOptionalSystemFields":true,"exposedFields":[{"action":"ADD","name":"fieldA"}]}
	 * yields a target with the flag true and a single ADD entry for fieldA.
	 */
	private static SystemFields parseConfig(final JSONObject config) {
		final boolean onlySpecifiedOptionalSystemFields = config.has(EXPOSEDFIELDS_APPLYONLYSPECIFIEDSYSTEMFIELDS)
				? config.getBoolean(EXPOSEDFIELDS_APPLYONLYSPECIFIEDSYSTEMFIELDS)
				: false;
		final SystemFields result = new SystemFields(onlySpecifiedOptionalSystemFields);

		// With no exposedFields key, the target still carries the flag but has no entries.
		final JSONArray exposedFields = config.has(EXPOSEDFIELDS) ? config.getJSONArray(EXPOSEDFIELDS) : null;
		if (exposedFields != null) {
			for (int i = 0; i < exposedFields.length(); i++) {
				final JSONObject exposedFieldJSON = exposedFields.getJSONObject(i);
				final String actionName = exposedFieldJSON.has(EXPOSEDFIELDS_ACTION)
						? exposedFieldJSON.getString(EXPOSEDFIELDS_ACTION)
						: null;
				// The action key is required on every entry; the first entry without one aborts
				// parsing with an IllegalArgumentException.
				if (actionName == null)
					throw new IllegalArgumentException("Parameter '" + EXPOSEDFIELDS_ACTION + "' is missing");
				// A name that ACTION.parse does not recognise comes back as null and is rejected
				// below.
				final ACTION action = ACTION.parse(actionName, true);
				if (action == null)
					throw new IllegalArgumentException("Value '" + actionName + "' specified for parameter '"
							+ EXPOSEDFIELDS_ACTION + "' is invalid - Allowed ADD or DELETE");
				// The name is optional at this point; a missing name reaches SystemField as null.
				final String name = exposedFieldJSON.has(EXPOSEDFIELDS_NAME) ? exposedFieldJSON.getString(EXPOSEDFIELDS_NAME) : null;
				result.addSystemField(new SystemFields.SystemField(action, name));
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * The required-parameter checks run only when the sub-action is enabled and not in
	 * validation-only mode. parseConfig runs in every mode, so a malformed exposedFields entry
	 * throws even during validation or when the sub-action is disabled.
	 */
	public static ManageQueueExposedSystemFieldsAction createFromJSON(final ILog debug, final int indent,
			final ILocalConfig localConfig, final IAction parent, final AutomationScriptValidationStats stats,
			final JSONObject config) {
		final AbstractActionSubActionBase.CommonData commonData = getCommonData(debug, parent, localConfig, config);
		final String objectStoreName = config.has("objectStoreName") ? resolve(debug, localConfig, config.getString("objectStoreName"))
				: parent.getValue("objectStoreName");
		final String username = config.has("username") ? resolve(debug, localConfig, config.getString("username")) : parent.getValue("username");
		final String password = config.has("password") ? resolve(debug, localConfig, config.getString("password")) : parent.getValue("password");
		final String queueName = config.has(QUEUENAME) ? resolve(debug, localConfig, config.getString(QUEUENAME)) : null;
		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false,
					ManageQueueExposedSystemFieldsAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats,
					parent, localConfig, config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null, null);
		} else {
			// A null result from isEnabled is treated like false, which skips the
			// missing-parameter checks.
			final Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if ((isEnabled != null) && isEnabled.booleanValue()) {
				if (objectStoreName == null)
					throw new IllegalArgumentException("Parameter 'objectStoreName' is missing");
				if (queueName == null)
					throw new IllegalArgumentException("Parameter '" + QUEUENAME + "' is missing");
				// Only the presence of the key is checked here; an empty array passes and produces
				// a target with no entries.
				if (!config.has(EXPOSEDFIELDS))
					throw new IllegalArgumentException("Parameter '" + EXPOSEDFIELDS + "' is missing");
			}
		}
		final String connectionPoint = config.has("connectionPoint") ? config.getString("connectionPoint") : null;
		final SystemFields targetExposeSystemFields = parseConfig(config);
		final ManageQueueExposedSystemFieldsAction result = new ManageQueueExposedSystemFieldsAction(commonData,
				objectStoreName, username, password, connectionPoint, queueName, targetExposeSystemFields);
		return result;
	}

	public ManageQueueExposedSystemFieldsAction(final AbstractActionSubActionBase.CommonData commonData, final String objectStoreName,
			final String username, final String password, final String connectionPoint, final String queueName,
			final SystemFields targetExposeSystemFields) {
		super(commonData, false);
		this.objectStoreName = objectStoreName;
		this.username = username;
		this.password = password;
		this.connectionPoint = connectionPoint;
		this.queueName = queueName;
		this.targetExposeSystemFields = targetExposeSystemFields;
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
	 * Builds the exposedFields array from the parsed entries, writing each action as its label. It
	 * adds this to the common JSON together with the connection settings. username, password and
	 * connectionPoint are written only when they are non-null.
	 */
	@Override
	public JSONObject toJSON() {
		final JSONArray fields = new JSONArray();
		for (final SystemFields.SystemField systemField : targetExposeSystemFields.systemFields) {
			final JSONObject field = new JSONObject();
			field.put(EXPOSEDFIELDS_ACTION, systemField.action.label);
			field.put(EXPOSEDFIELDS_NAME, systemField.name);
			fields.put(field);
		}
		final JSONObject result = toJSONCommon();
		result.put("objectStoreName", objectStoreName);
		if (username != null)
			result.put("username", username);
		if (password != null)
			result.put("password", password);
		if (connectionPoint != null)
			result.put("connectionPoint", connectionPoint);
		// With org.json, putting a null value removes the key, so a null queueName or
		// objectStoreName simply does not appear in the output.
		result.put(QUEUENAME, queueName);
		result.put(EXPOSEDFIELDS_APPLYONLYSPECIFIEDSYSTEMFIELDS, targetExposeSystemFields.onlySpecifiedOptionalSystemFields);
		result.put(EXPOSEDFIELDS, fields);
		return result;
	}

	/**
	 * Adds the target location to the base label, so objectStoreName OS1 with connectionPoint CP1
	 * gives "<base> - ObjectStore=OS1, ConnectionPoint=CP1", and without a connection point just
	 * "<base> - ObjectStore=OS1".
	 */
	@Override
	protected String getSubActionLabel(final ILog debug, final Class clazz, final boolean isDisabled,
			final ILocalConfig localConfig, final Map<String, Object> globalContext, final Map<String, Object> internalContext) {
		final String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
		return superLabel + " - ObjectStore=" + objectStoreName
				+ (connectionPoint != null ? (", ConnectionPoint=" + connectionPoint) : "");
	}

	@Override
	public AutomationActionStatus run(final ILog debug, final int indent, final RetrievalConfig rConfig,
			final ILocalConfig localConfig, final Map<String, Object> globalContext, final Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		final long start = System.currentTimeMillis();
		// A non-null result means the sub-action is disabled. It returns before the try block, so
		// neither the start nor the completion message is printed.
		final AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(),
				indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null)
			return disabledCheckResult;
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		final String cpeUrlPrefix = localConfig.getCPEUrlPrefix();
		// It is declared outside the try block so that the finally block can release it; it stays
		// null if connectToCEAndPE throws.
		ConnectionInfo conInfo = null;
		try {
			conInfo = connectToCEAndPE(debug, isFineLoggable, CLASSNAME, indentStr, rConfig,
					cpeUrlPrefix, isSkipSubactionsOnFailure, objectStoreName, username, password, connectionPoint);
			// A non-null result marks a failed connection whose status is already decided; the
			// finally block still releases and logs completion.
			if (conInfo.result != null)
				return conInfo.result;
			final PESession peSession = conInfo.peSession;
			final QueueInfo queueInfo = getQueueDefinition(debug, isFineLoggable, CLASSNAME, indentStr, peSession, queueName);
			// The queue lookup reports failure the same way, through a preset status.
			if (queueInfo.result != null)
				return queueInfo.result;
			final ManageSystemFieldsForQueueResult exposedFieldsResult = PEManagerUtil.manageQueueSystemFields(debug, peSession,
					queueInfo.queueDef, targetExposeSystemFields);
			printMessages(indentStr, exposedFieldsResult.getMessages());
			// A successful call can still report that it was skipped, which maps to SKIP rather
			// than SUCCESS.
			if (exposedFieldsResult.isSucess()) {
				if (exposedFieldsResult.isSkipped()) {
					return AutomationActionStatus.SKIP;
				}
				return AutomationActionStatus.SUCCESS;
			} else {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run",
						"Failure managing exposed system fields for queue '" + queueName + "' in '"
								+ peSession.getIsolatedRegionName() + "' in object store '" + peSession.getObjectStoreName()
								+ "' - Error: '" + exposedFieldsResult.getErrorMessage() + "'");
				// isSkipSubactionsOnFailure chooses between failing only this sub-action and also
				// skipping the ones after it.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
		} finally {
			// Runs on every exit after the start message, including the early returns, so each
			// printed start is paired with a completion message.
			release(debug, conInfo);
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
