/*
 * Builds and runs a sub-action that creates a list of property templates in one object store,
 * taking the list from a JSON configuration entry. createFromJSON resolves the object store name
 * (from the entry or the parent action) and turns each element of propertyTemplates into a
 * PropertyTemplate value object through PropertyTemplate.fromJSON; toJSON reverses both steps. run
 * connects to the object store and reads the existing property templates once. It then walks the
 * configured list in order, skipping symbolic names that already exist and creating the rest. The
 * first creation failure stops the walk, and SKIP is returned only when every configured template
 * was skipped.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content;

import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.PROPERTYCARDINALITY;
import com.ibm.dba.swat.cp4ba.deployment.util.content.PROPERTYDATATYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.PropertyTemplateCreationResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.PropertyTemplates;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
import com.ibm.dba.swat.cp4ba.util.SysOut;
import com.ibm.dba.swat.cp4ba.util.config.RetrievalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates one or more property templates in the specified object store.
 *
 */
public class CreatePropertyTemplateAction extends AbstractAction implements ISubAction {
	public static final String CLASSNAME = CreatePropertyTemplateAction.class.getName();
	public static final String IDENTIFIER = "CREATEPROPERTYTEMPLATE";

	/**
	 * Given to validateConfig as the parameter that may also come from the parent action, matching
	 * the fallback to parent.getValue in createFromJSON.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList("objectStoreName");
	/**
	 * The one parameter this entry must carry itself; no optional parameters are declared, so null
	 * is passed for them in validation.
	 */
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList("propertyTemplates");

	/**
	 * Plain holder for one template's settings with public mutable fields. fromJSON and toJSON
	 * convert between it and a JSON object, and run reads the fields directly.
	 */
	public static class PropertyTemplate {
		public String name;
		public String symbolicName;
		public String description;
		public PROPERTYDATATYPE dataType;
		public PROPERTYCARDINALITY cardinality;
		public Map<String,Object> additionalProps = new HashMap<>();

		/**
		 * Creates the property template (internal)
		 */
		public PropertyTemplate(String name, String symbolicName, String description, PROPERTYDATATYPE dataType, PROPERTYCARDINALITY cardinality, Map<String,Object> additionalProps) {
			this.name = name;
			this.symbolicName = symbolicName;
			this.description = description;
			this.dataType = dataType;
			this.cardinality = cardinality;
			this.additionalProps = additionalProps;
		}

		/**
		 * Creates the property template (JSON).
		 */
		public static PropertyTemplate fromJSON(JSONObject config) {
			// Absent keys become null instead of raising, so templates are built even from
			// incomplete entries during validation-only runs.
			String name = config.has("name") ? config.getString("name") : null;
			String symbolicName = config.has("symbolicName") ? config.getString("symbolicName") : null;
			String description = config.has("description") ? config.getString("description") : null;

			// The string is converted through the parse method of PROPERTYDATATYPE or
			// PROPERTYCARDINALITY; the value is null only when the key is missing.
			PROPERTYDATATYPE dataType = config.has("dataType") ? PROPERTYDATATYPE.parse(config.getString("dataType")) : null;
			PROPERTYCARDINALITY cardinality = config.has("cardinality") ? PROPERTYCARDINALITY.parse(config.getString("cardinality")) : null;

			Map<String,Object> additionalProps = new HashMap<>();
			// Same one-key-per-element shape as folder properties: [{"a":1},{"b":2}] gives a map
			// with a and b. An empty object adds nothing, and a later duplicate key overwrites an
			// earlier one.
			JSONArray addProps = config.has("additionalProperties") ? config.getJSONArray("additionalProperties") : null;
			int size = addProps != null ? addProps.length() : 0;
			for (int i = 0; i < size; i++) {
				JSONObject entry = addProps.getJSONObject(i);
				// Only the first key that the iterator yields from each object is kept.
				Iterator<String> keys = entry.keys();
				if (keys.hasNext()) {
					String key = keys.next();
					additionalProps.put(key, entry.get(key));
				}
			}
			
			return new PropertyTemplate(name, symbolicName, description, dataType, cardinality, additionalProps);
		}

		/**
		 * Writes the property template (JSON)
		 */
		public JSONObject toJSON() {
			// Rebuilds the array-of-one-key-objects form, so output from fromJSON can be read back
			// in by fromJSON.
			JSONArray addProps = new JSONArray();
			for (Iterator<Map.Entry<String,Object>> entryIter = this.additionalProps.entrySet().iterator(); entryIter.hasNext();) {
				Map.Entry<String,Object> entry = entryIter.next();
				addProps.put(new JSONObject().put(entry.getKey(), entry.getValue()));
			}

			JSONObject result = new JSONObject();
			result.put("name", this.name);
			result.put("symbolicName", this.symbolicName);
			// description is the only field left out when null; name and symbolicName are written
			// even when null.
			if (this.description != null) {
				result.put("description", this.description);
			}
			// dataType and cardinality must both be set before writing, because their labels are
			// read without a null check.
			result.put("dataType", this.dataType.getLabel());
			result.put("cardinality", this.cardinality.getLabel());
			result.put("additionalProperties", addProps);
			
			return result;
		}
	}

	/**
	 * Creates the class (JSON).
	 *
	 * @param debug
	 *            Debug (logger) object
	 * @param localConfig
	 *            'Global' configuration object
	 * @param parent
	 *            Parent automation action
	 * @param stats
	 *            Object for statistics during configuration validation
	 * @param config
	 *            Object from JSON configuration
	 */
	public static CreatePropertyTemplateAction createFromJSON(ILog debug, int indent, ILocalConfig localConfig, IAction parent,
			AutomationScriptValidationStats stats, JSONObject config) {
		// Collects the settings shared by all actions from the entry and its parent for the super
		// constructor.
		CommonData commonData = getCommonData(debug, parent, config);

		// The entry's own value goes through resolve; otherwise the parent's value is used, which
		// can be null.
		String objectStoreName = config.has("objectStoreName") ? resolve(localConfig, config.getString("objectStoreName"))
				: parent.getValue("objectStoreName");

		// Validation-only runs report problems through validateConfig and still construct the
		// action. Real runs throw on the first missing parameter, and disabled entries are not
		// checked.
		if (localConfig.isOnlyValidation()) {
			validateConfig((debug.isInfoLoggable(CLASSNAME) ? debug : null), indent, false,
					"CreatePropertyTemplateAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig,
					config, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null, null);
		} else if (isEnabled(debug, parent, config)) {
			if (objectStoreName == null) {
				throw new IllegalArgumentException("Parameter 'objectStoreName' is missing");
			} else if (!config.has("propertyTemplates")) {
				throw new IllegalArgumentException("Parameter 'propertyTemplates' is missing");
			}
		}

		// A missing array becomes an empty one, so the loop below simply adds nothing on the
		// validation-only or disabled paths.
		JSONArray propTemplates = config.has("propertyTemplates") ? config.getJSONArray("propertyTemplates") : new JSONArray();
		List<PropertyTemplate> propertyTemplates = new ArrayList<>();
		int size = propTemplates.length();
		for (int i = 0; i < size; i++) {
			propertyTemplates.add(PropertyTemplate.fromJSON(propTemplates.getJSONObject(i)));
		}


		// The list is handed over as is and its order is the order run creates templates in.
		return new CreatePropertyTemplateAction(commonData, objectStoreName, propertyTemplates);
	}

	private String objectStoreName;

	private List<PropertyTemplate> propertyTemplates = new ArrayList<>();

	/**
	 * Creates the class (internal).
	 *
	 * @param commonData
	 *            Common data
	 */
	public CreatePropertyTemplateAction(CommonData commonData, String objectStoreName, List<PropertyTemplate> propertyTemplates) {
		super(commonData, false);

		this.objectStoreName = objectStoreName;
		this.propertyTemplates = propertyTemplates;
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
		// Each template is converted through PropertyTemplate.toJSON, in list order.
		JSONArray propTemplates = new JSONArray();
		for (PropertyTemplate propTemplate : this.propertyTemplates) {
			propTemplates.put(propTemplate.toJSON());
		}

		JSONObject result = toJSONCommon();
		
		result.put("objectStoreName", this.objectStoreName);
		result.put("propertyTemplates", propTemplates);

		return result;
	}

	@Override
	protected String getSubActionLabel(Class clazz) {
		String superLabel = super.getSubActionLabel(clazz);
		// The label names the object store rather than a template, because one action can create
		// several templates.
		return superLabel + " - " + "ObjectStore=" + this.objectStoreName;
	}
	
	@Override
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String,String> globalContext,
			Map<String, Object> internalContext) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final String indentStr = getIndent(indent);
		final long start = System.currentTimeMillis();

		// Returns before the try block, so a disabled sub-action prints neither start nor
		// completion.
		if (handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr) != null) {
			return AutomationActionStatus.SKIP;
		}

		printStartSubAction(debug, isFineLoggable, getClass(), indentStr);

		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();

		// Stays null when login fails, which tells the finally block there is nothing to close.
		CPEConnection cpeConnection = null;
		try {
			try {
				cpeConnection = CPEManagerUtil.connectToCPEObjectStore(debug, rConfig, cpeUrlPrefix, this.objectStoreName);
			} catch (RuntimeException e) {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "run", "Failure - Logging into object store '" + this.objectStoreName + "' failed - " + e);
				}
				SysOut.println(indentStr + "Failure - Logging into object store '" + this.objectStoreName + "' failed - " + e);
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;
			}
			
			// Counts templates that already existed; it is compared with the list size at the end
			// to choose between SKIP and SUCCESS.
			int numSkipped = 0;
			
			// Read once before the loop, and every existence check below is made against this
			// result.
			PropertyTemplates propTemplates = CPEManagerUtil.getPropertyTemplates(debug, cpeConnection);

			if (!propTemplates.isSucess()) {
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "run", "Failure to retrieve property templates - Error: '" + propTemplates.getErrorMessage() + "'");
				}
				SysOut.println(indentStr + "Failure to retrieve property templates - Error: '" + propTemplates.getErrorMessage() + "'");
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;
			}

			for (PropertyTemplate propertyTemplate : this.propertyTemplates) {

				String name = propertyTemplate.name;
				String symbolicName = propertyTemplate.symbolicName;
				String description = propertyTemplate.description;
				PROPERTYDATATYPE dataType = propertyTemplate.dataType;
				PROPERTYCARDINALITY cardinality = propertyTemplate.cardinality;
				Map<String, Object> additionalProps = propertyTemplate.additionalProps;

				// Existence is decided by symbolic name only, so a template with the same symbolic
				// name is skipped even if its other settings differ.
				if (propTemplates.hasPropertyTemplate(symbolicName)) {
					if (isFineLoggable) {
						debug.log(LogLevel.FINE, CLASSNAME, "run", "Skipping creation of property template '" + symbolicName + "' - Property template already exists");
					}
					SysOut.println(indentStr + "Skipping creation of property template '" + symbolicName + "' - Property template already exists with Id '" + propTemplates.getPropertyTemplate(symbolicName).get_Id() + "'");
					++numSkipped;
					continue;
				}
				
				// Every field of the configured template is passed through unchanged, including
				// nulls from incomplete entries.
				PropertyTemplateCreationResult propTemplate = CPEManagerUtil.createPropertyTemplate(debug, cpeConnection, name, symbolicName,
						description, dataType, cardinality, additionalProps);
				// Returns at the first failure, so templates later in the list are not attempted;
				// earlier ones have already been handled.
				if (!propTemplate.isSucess()) {
					if (isFineLoggable) {
						debug.log(LogLevel.FINE, CLASSNAME, "run", "Failure to create property template '" + symbolicName + "' - Error: '" + propTemplate.getErrorMessage() + "'");
					}
					SysOut.println(indentStr + "Failure to create property template '" + symbolicName + "' - Error: '" + propTemplate.getErrorMessage() + "'");
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIP : AutomationActionStatus.FAILURE;
				}
				
				if (isFineLoggable) {
					debug.log(LogLevel.FINE, CLASSNAME, "run", "Successfully create property template '" + symbolicName + "' - Id '" + propTemplate.getPropertyTemplate().get_Id() + "'");
				}
				SysOut.println(indentStr + "Successfully create property template '" + symbolicName + "' - Id '" + propTemplate.getPropertyTemplate().get_Id() + "'");
			}
			
			// With three templates that all exist, numSkipped is 3, which equals the size, so the
			// result is SKIP. With two existing and one created, 2 is not 3, so the result is
			// SUCCESS. An empty list gives 0 equal to 0, which is also SKIP.
			if (numSkipped == this.propertyTemplates.size()) { // We skipped all of the properties?
				return AutomationActionStatus.SKIP;
			}

			return AutomationActionStatus.SUCCESS;
		} finally {
			// Closes the connection on every return after a successful login;
			// printCompleteSubAction then runs on every path that printed a start message.
			if (cpeConnection != null) {
				CPEManagerUtil.closeCPEConnection(debug, cpeConnection);
			}
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start);
		}
	}
}
