/*
 * Copies one navigator viewer map into a new one, or deletes one, as set by a JSON config.
 * createFromJSON reads the config and builds the instance, which toJSON can write back. run logs
 * in to the navigator admin desktop and reads all viewer maps once. For a delete it removes the
 * named map. For a copy it clones the source map's JSON, sets the new id, name and optional
 * description, moves mappings as the order instructions say, and creates the result. An absent
 * delete target or an already existing copy target gives SKIP; each error gives FAILURE, or
 * FAILUREANDSKIPREMAINING when isSkipSubactionsOnFailure is set.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.nav;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_COPY_DELETE;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNLogin;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.ICNManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.SERVERTYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.viewerMapping.CreateViewerMapResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.viewerMapping.ViewerMap;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.viewerMapping.ViewerMapDeletionResult;
import com.ibm.dba.swat.cp4ba.deployment.util.nav.viewerMapping.ViewerMaps;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Copies a viewer map to a new one (optionally moving viewers to given positions) or deletes a
 * viewer map.
 * Config: {"action": "copy", "viewerMapName": "...", "viewerMapId": "...", "viewerMapDescription": "...",
 * "copySourceViewerMapName": "...", "orderInstructions": [{"viewerName": "...", "serverType": "p8", "position": 1}]}
 */
public class ManageViewerMapsAction extends AbstractActionSubActionBase implements ISubAction {
	public static final String CLASSNAME = ManageViewerMapsAction.class.getName();

	public static final String IDENTIFIER = "MANAGEVIEWERMAPS";

	private static final String ACTION_KEY = "action";
	private static final String NAME = "viewerMapName";
	private static final String ID = "viewerMapId";
	private static final String DESCRIPTION = "viewerMapDescription";
	private static final String COPYSOURCENAME = "copySourceViewerMapName";
	private static final String ORDERINSTRUCTIONS = "orderInstructions";
	private static final String VIEWERNAME = "viewerName";
	private static final String SERVERTYPE_KEY = "serverType";
	private static final String POSITION = "position";

	/**
	 * Only action and name are required for both actions, because the id and source name matter
	 * only for a copy and are checked separately when the action is parsed as COPY.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(ACTION_KEY, NAME);
	/**
	 * Optional keys, each paired with a note on when it applies; the map is handed to
	 * validateConfig only in validation-only mode.
	 */
	private static final Map<String, Optional> OPTIONALCONFIGPARAMS = new HashMap<String, Optional>();
	static {
		OPTIONALCONFIGPARAMS.put(ID, new Optional(true, "required for action copy"));
		OPTIONALCONFIGPARAMS.put(DESCRIPTION, new Optional(true, "from copied viewer map"));
		OPTIONALCONFIGPARAMS.put(COPYSOURCENAME, new Optional(true, "required for action copy"));
		OPTIONALCONFIGPARAMS.put(ORDERINSTRUCTIONS, new Optional(true, "order of copied viewer map"));
	}

	/**
	 * Moves the mapping of a viewer for a server type to a position (1 = tried first).
	 */
	public static class OrderInstruction {
		public String viewerName;
		public SERVERTYPE serverType;
		/**
		 * One-based target index. run clamps it into the list, so zero or a negative value puts
		 * the mapping first and a value past the end puts it last.
		 */
		public int position;

		public OrderInstruction(String viewerName, SERVERTYPE serverType, int position) {
			this.viewerName = viewerName;
			this.serverType = serverType;
			this.position = position;
		}

		public JSONObject toJSON() {
			// The server type is written as its label, the same string run compares against each
			// mapping's "serverType" entry.
			return new JSONObject().put(VIEWERNAME, viewerName).put(SERVERTYPE_KEY, serverType.label).put(POSITION, position);
		}
	}

	private ACTION_COPY_DELETE action;
	private String name;
	private String newId;
	private String newDescription;
	private String copySourceName;
	private List<OrderInstruction> orderInstructions;

	/**
	 * In validation-only mode the config is only reported on through validateConfig. Otherwise the
	 * required keys are enforced only when isEnabled yields true, so a disabled entry can lack
	 * them and is still built with null fields. Order instructions are parsed in both modes; an
	 * entry without a string viewerName or serverType or an int position makes org.json throw.
	 */
	public static ManageViewerMapsAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig,
			IAction parent, AutomationScriptValidationStats stats, JSONObject config) {
		CommonData commonData = getCommonData(debug, parent, localConfig, config);

		if (localConfig.isOnlyValidation()) {
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false,
					ManageViewerMapsAction.class.getSimpleName(), localConfig.isOnlyValidationWithInfo(), stats,
					parent, localConfig, config, null, EXPECTEDCONFIGPARAMS, null, OPTIONALCONFIGPARAMS);
		} else {
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			if (isEnabled != null && isEnabled) {
				if (!config.has(ACTION_KEY)) throw new IllegalArgumentException("Parameter 'action' is missing");
				if (!config.has(NAME)) throw new IllegalArgumentException("Parameter 'viewerMapName' is missing");
				// A copy also needs the new id and the source map name; a delete needs only the
				// name.
				if (ACTION_COPY_DELETE.parse(config.getString(ACTION_KEY)) == ACTION_COPY_DELETE.COPY) {
					if (!config.has(ID)) throw new IllegalArgumentException("Parameter 'viewerMapId' is missing");
					if (!config.has(COPYSOURCENAME)) throw new IllegalArgumentException("Parameter 'copySourceViewerMapName' is missing");
				}
			}
		}

		List<OrderInstruction> orderInstructions = new ArrayList<OrderInstruction>();
		// Without orderInstructions the list is empty, and the copy keeps the source map's mapping
		// order unchanged.
		JSONArray arr = config.has(ORDERINSTRUCTIONS) ? config.getJSONArray(ORDERINSTRUCTIONS) : new JSONArray();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject instruction = arr.getJSONObject(i);
			orderInstructions.add(new OrderInstruction(instruction.getString(VIEWERNAME), SERVERTYPE.parse(instruction.getString(SERVERTYPE_KEY)), instruction.getInt(POSITION)));
		}
		// The name, id and source name pass through resolve; the description is kept as written.
		// Any absent key becomes null.
		return new ManageViewerMapsAction(commonData,
				config.has(ACTION_KEY) ? ACTION_COPY_DELETE.parse(config.getString(ACTION_KEY)) : null,
				config.has(NAME) ? resolve(debug, localConfig, config.getString(NAME)) : null,
				config.has(ID) ? resolve(debug, localConfig, config.getString(ID)) : null,
				config.has(DESCRIPTION) ? config.getString(DESCRIPTION) : null,
				config.has(COPYSOURCENAME) ? resolve(debug, localConfig, config.getString(COPYSOURCENAME)) : null,
				orderInstructions);
	}

	public ManageViewerMapsAction(CommonData commonData, ACTION_COPY_DELETE action, String name, String newId, String newDescription, String copySourceName, List<OrderInstruction> orderInstructions) {
		super(commonData, false);
		this.action = action;
		this.name = name;
		this.newId = newId;
		this.newDescription = newDescription;
		this.copySourceName = copySourceName;
		this.orderInstructions = orderInstructions;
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
		result.put(ACTION_KEY, action.label);
		result.put(NAME, name);
		// Copy-only fields are written just for COPY, so a delete serializes to the common fields
		// plus action and name.
		if (action == ACTION_COPY_DELETE.COPY) {
			result.put(ID, newId);
			if (newDescription != null) result.put(DESCRIPTION, newDescription);
			result.put(COPYSOURCENAME, copySourceName);
			JSONArray arr = new JSONArray();
			for (OrderInstruction instruction : orderInstructions) {
				arr.put(instruction.toJSON());
			}
			result.put(ORDERINSTRUCTIONS, arr);
		}
		return result;
	}

	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig,
			Map<String, Object> globalContext, Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		// A non-null result means the disabled test handled this sub-action, and run returns
		// before any login or start message.
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult != null) return disabledCheckResult;
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);

		// The finally block prints the completion message on every return path after the start
		// message, including early failures.
		try {
			ICNLogin icnLogin = ICNManagerUtil.loginCP4BAAdminToICNAdminDesktop(debug, rConfig, localConfig.getICNRESTEndpointUrl());
			if (icnLogin.isFailure()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Unable to login to ICN");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// The list is read once and serves both the delete lookup and the copy checks below.
			ViewerMaps viewerMaps = ICNManagerUtil.getViewerMaps(icnLogin);
			if (viewerMaps.isFailure()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to manage viewer map '" + name + "' - Error: " + viewerMaps.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			if (action == ACTION_COPY_DELETE.DELETE) {
				ViewerMap viewerMap = viewerMaps.getViewerMapByName(name);
				// Deleting a map that is not there counts as SKIP rather than failure, so the
				// action can run again after a successful delete.
				if (viewerMap == null) {
					printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping deletion of viewer map '" + name + "' - Viewer map does not exist");
					return AutomationActionStatus.SKIP;
				}
				ViewerMapDeletionResult deletionResult = ICNManagerUtil.deleteViewerMap(icnLogin, viewerMap);
				if (deletionResult.isFailure()) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to delete viewer map '" + name + "' - Error: " + deletionResult.getErrorMessage());
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully deleted viewer map '" + name + "'");
				return AutomationActionStatus.SUCCESS;
			}

			// A copy is skipped when either the new id or the new name is already taken. Only
			// existence is checked, not whether the existing map matches the source.
			if (viewerMaps.getViewerMapById(newId) != null || viewerMaps.getViewerMapByName(name) != null) {
				printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Skipping creation of viewer map '" + name + "' (" + newId + ") - Viewer map already exists");
				return AutomationActionStatus.SKIP;
			}
			// Unlike a missing delete target, a missing copy source is a failure, because nothing
			// can be created without it.
			ViewerMap source = viewerMaps.getViewerMapByName(copySourceName);
			if (source == null) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to create viewer map '" + name + "' - Source viewer map '" + copySourceName + "' does not exist");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}

			// Serializing and reparsing gives an independent JSONObject, so setting id, name and
			// description below leaves the source map's JSON untouched.
			JSONObject newViewerMap = new JSONObject(source.getJSON().toString());
			newViewerMap.put("id", newId);
			newViewerMap.put("name", name);
			if (newDescription != null) newViewerMap.put("description", newDescription);
			// toList turns each mapping object into a Map, which is why candidates are cast at the
			// match below. Without a "mappings" key the list is empty, and any order instruction
			// then fails.
			List<Object> mappings = newViewerMap.has("mappings") ? newViewerMap.getJSONArray("mappings").toList() : new ArrayList<Object>();
			for (OrderInstruction instruction : orderInstructions) {
				Object mapping = null;
				// The first mapping whose viewer and server type label both match is taken; later
				// duplicates are ignored.
				for (Object candidate : mappings) {
					Map<?, ?> entry = (Map<?, ?>) candidate;
					if (instruction.viewerName.equals(entry.get("viewer")) && instruction.serverType.label.equals(entry.get("serverType"))) {
						mapping = candidate;
						break;
					}
				}
				if (mapping == null) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to create viewer map '" + name + "' - Viewer '" + instruction.viewerName + "' (" + instruction.serverType.label + ") is not part of viewer map '" + copySourceName + "'");
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				// The mapping is removed and then reinserted at the clamped index. Example:
				// mappings [A, B, C] and an instruction for C at position 1 give [A, B], then
				// index max(0, min(0, 2)) = 0, so [C, A, B]. Position 10 gives min(9, 2) = 2 and
				// appends C. Instructions apply in list order, so a later move can shift a mapping
				// placed earlier.
				mappings.remove(mapping);
				mappings.add(Math.max(0, Math.min(instruction.position - 1, mappings.size())), mapping);
			}
			// The reordered list replaces the original array, converting each Map back into JSON.
			newViewerMap.put("mappings", new JSONArray(mappings));

			CreateViewerMapResult createResult = ICNManagerUtil.createViewerMap(icnLogin, newViewerMap);
			if (createResult.isFailure()) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to create viewer map '" + name + "' - Error: " + createResult.getErrorMessage());
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Successfully created viewer map '" + name + "' (" + newId + ") based on viewer map '" + copySourceName + "'");
			return AutomationActionStatus.SUCCESS;
		} finally {
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
