package com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.content.ce;

import com.filenet.api.admin.ChoiceList;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationActionStatus;
import com.ibm.dba.swat.cp4ba.deployment.config.action.AutomationScriptValidationStats;
import com.ibm.dba.swat.cp4ba.deployment.config.action.IAction;
import com.ibm.dba.swat.cp4ba.deployment.config.action.impl.AbstractActionSubActionBase;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.ISubAction;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CEManagerUtil;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CPEConnection;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ChoiceLists;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.PROPERTYCARDINALITY;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.PROPERTYDATATYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.PropertyTemplateCreationResult;
import com.ibm.dba.swat.cp4ba.deployment.util.content.PropertyTemplates;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.tools.util.ILocalConfig;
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
 * Subaction that connects to one object store and creates each configured property template that
 * does not already exist there. It stops at the first failure.
 */
public class CreatePropertyTemplateAction extends AbstractActionSubActionBase implements ISubAction {
	//------------------------------------
	//				Constants
	//------------------------------------
	@SuppressWarnings("hiding")
	public static final String CLASSNAME = CreatePropertyTemplateAction.class.getName();
	public static final String IDENTIFIER = "CREATEPROPERTYTEMPLATE"; // $NON-NLS-1$
	private static final String USERNAME = "username"; // $NON-NLS-1$
	private static final String PASSWORD = "password"; // $NON-NLS-1$
	
	//------------------------------------
	//				Constants
	//------------------------------------

	private static final List<String> EXPECTEDCONFIGPARAMSWITHPARENT = Arrays.asList(new String[] {"objectStoreName"});
	private static final List<String> EXPECTEDCONFIGPARAMS = Arrays.asList(new String[] {"propertyTemplates"});
	
	public static CreatePropertyTemplateAction createFromJSON(ILog debug, int indent 
			, ILocalConfig localConfig, IAction parent, AutomationScriptValidationStats stats, JSONObject config
			) {
		
		CommonData commonData = getCommonData(debug, parent, localConfig, config);
		// A value in this action's own config wins and is resolved; otherwise the parent's value
		// is used as is, and it may be null.
		String objectStoreName = config.has("objectStoreName") ? resolve(debug, localConfig, config.getString("objectStoreName")) : parent.getValue("objectStoreName"); // $NON-NLS-1$ $NON-NLS-2$
		String username = config.has(USERNAME) ? resolve(debug, localConfig, config.getString(USERNAME)) : parent.getValue(USERNAME); 
		String password = config.has(PASSWORD) ? resolve(debug, localConfig, config.getString(PASSWORD)) : parent.getValue(PASSWORD); 
		
		// In validation-only mode, missing parameters are reported through validateConfig and
		// stats instead of being thrown.
		if (localConfig.isOnlyValidation()) { 
			//only validate configuration
			validateConfig(debug.isInfoLoggable(CLASSNAME) ? debug : null, indent, false, "CreatePropertyTemplateAction", localConfig.isOnlyValidationWithInfo(), stats, parent, localConfig, config //$NON-NLS-1$
					, EXPECTEDCONFIGPARAMSWITHPARENT, EXPECTEDCONFIGPARAMS, null
					, null);
		} else {
			//check all parameters			
			Boolean isEnabled = isEnabled(debug, parent, localConfig, config);
			// A null enabled status counts as disabled, so the required-parameter checks run only
			// for an explicitly enabled subaction.
			if (isEnabled!=null && isEnabled.booleanValue()==true) {
				if (objectStoreName==null) {
					throw new IllegalArgumentException("Parameter 'objectStoreName' is missing");
				}
				if (config.has("propertyTemplates")==false) {
					throw new IllegalArgumentException("Parameter 'propertyTemplates' is missing");
				}
			}
		}	
		// "propertyTemplates" is read only when present, and org.json's getJSONArray throws
		// JSONException when the value is not an array.
		JSONArray propTemplates = config.has("propertyTemplates") ? config.getJSONArray("propertyTemplates") : new JSONArray();
		List<PropertyTemplate> propertyTemplates = new ArrayList<PropertyTemplate>();
		for (int i=0,size=propTemplates.length(); i<size; i++) {
			propertyTemplates.add(PropertyTemplate.fromJSON(propTemplates.getJSONObject(i)));
		}
		return new CreatePropertyTemplateAction(commonData, objectStoreName, username, password, propertyTemplates);
	}
	
	/**
	 * One property template definition as read from and written to the JSON config;
	 * additionalProps carries extra settings keyed by name.
	 */
	public static class PropertyTemplate {
		public String name; // e.g. Cardinality
		public String symbolicName; // the symbolic name for programmatical access
		public String description;
		public PROPERTYDATATYPE dataType;
		public PROPERTYCARDINALITY cardinality;
		public Map<String, Object> additionalProps = new HashMap<String, Object>();
		
		public PropertyTemplate(String name, String symbolicName, String description, PROPERTYDATATYPE dataType, PROPERTYCARDINALITY cardinality,
				Map<String, Object> additionalProps) {
			super();
			this.name = name;
			this.symbolicName = symbolicName;
			this.description = description;
			this.dataType = dataType;
			this.cardinality = cardinality;
			this.additionalProps = additionalProps;
		}
		
		/**
		 * Absent keys give null fields; a present key whose value is not a string makes getString
		 * throw JSONException.
		 */
		public static PropertyTemplate fromJSON(JSONObject config) {
			String name = config.has("name") ? config.getString("name") : null;
			String symbolicName = config.has("symbolicName") ? config.getString("symbolicName") : null;
			String description = config.has("description") ? config.getString("description") : null;
			PROPERTYDATATYPE dataType = config.has("dataType") ? PROPERTYDATATYPE.parse(config.getString("dataType")) : null;
			PROPERTYCARDINALITY cardinality = config.has("cardinality") ? PROPERTYCARDINALITY.parse(config.getString("cardinality")) : null;
			
			Map<String, Object> additionalProps = new HashMap<String, Object>();
			JSONArray addProps = config.has("additionalProperties") ? config.getJSONArray("additionalProperties") : null;
			// A missing "additionalProperties" array gives an empty map, never null, which run()
			// relies on when it looks up "ChoiceList".
			int size = addProps!=null ? addProps.length() : 0;
			for (int i=0;i<size;i++) {
				JSONObject entry = addProps.getJSONObject(i);
				Iterator<String> keys = entry.keys();
				// Only the first key of each array entry is taken and any further keys in that
				// entry are ignored; an empty object adds nothing, and a key repeated in a later
				// entry overwrites the earlier value.
				if (keys.hasNext()==true) {
					String key = keys.next();
					additionalProps.put(key, entry.get(key));
				}
			}
			
			return new PropertyTemplate(name, symbolicName, description, dataType, cardinality, additionalProps);
		}

		public JSONObject toJSON() {
			JSONArray addProps = new JSONArray();
			for (Iterator<Map.Entry<String, Object>> entryIter= additionalProps.entrySet().iterator(); entryIter.hasNext();) {
				Map.Entry<String, Object> entry = entryIter.next();
				// Each entry becomes its own single-key object, the same shape that fromJSON reads
				// back.
				addProps.put(new JSONObject().put(entry.getKey(), entry.getValue()));
			}
			
			JSONObject result = new JSONObject();
			result.put("name",name);
			result.put("symbolicName",symbolicName);
			if (description!=null) {
				result.put("description",description);
			}
			// dataType and cardinality must be non-null here or this throws NullPointerException.
			// A null name or symbolicName just leaves the key out, because org.json's put with a
			// null value removes the key.
			result.put("dataType",dataType.getLabel());
			result.put("cardinality",cardinality.getLabel());
			result.put("additionalProperties",addProps);
			return result;
		}
	}	
	
	//------------------------------------
	//				Class variables
	//------------------------------------
	private String objectStoreName;
	private String username;
	private String password;
	private List<PropertyTemplate> propertyTemplates = new ArrayList<PropertyTemplate>();
	
	//------------------------------------
	//				Constructor
	//------------------------------------

	public CreatePropertyTemplateAction(CommonData commonData, String objectStoreName, String username, String password, List<PropertyTemplate> propertyTemplates) {
		super(commonData, false);
		this.objectStoreName = objectStoreName;
		this.username = username;
		this.password = password;
		this.propertyTemplates = propertyTemplates;
	}

	//------------------------------------
	//				Methods
	//------------------------------------

	public String getIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public boolean isDownloadResourceSubAction() {
		return false;
	}
	
	public boolean isTestConnectionSubAction() {
		return false;
	}
	
	public JSONObject toJSON() {
		JSONArray propTemplates = new JSONArray();
		for (PropertyTemplate propTemplate : propertyTemplates) {
			propTemplates.put(propTemplate.toJSON());
		}
		
		JSONObject result = toJSONCommon();
		result.put("objectStoreName",objectStoreName);
		// username and password are written only when set, so a value inherited as null from the
		// parent does not appear in the output.
		if (username!=null) {
			result.put(USERNAME,username);
		}
		if (password!=null) {
			result.put(PASSWORD,password);
		}
		result.put("propertyTemplates",propTemplates);
		return result;
	}

	/**
	 * Returns the label for this subaction (e.g. used in the progress log output)
	 * 
	 * @param debug			The logger
	 * @param clazz The corresponding subaction class
	 * @param isDisabled	the disabled status for the subaction
	 * @param localConfig    The local configuration
	 * @param globalContext The global context valid during entire setup
	 * @param internalContext The context related specific to this subaction
	 * @return				The label to be used for the output
	 */	
	protected String getSubActionLabel(ILog debug, @SuppressWarnings("rawtypes") Class clazz, boolean isDisabled, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		
		String superLabel = super.getSubActionLabel(debug, clazz, isDisabled, localConfig, globalContext, internalContext);
		
		// The object store name is appended so that progress output tells apart several instances
		// of this subaction.
		return superLabel + " - ObjectStore="+objectStoreName;
	}
	
	public AutomationActionStatus run(ILog debug, int indent, RetrievalConfig rConfig, ILocalConfig localConfig, Map<String, Object> globalContext, Map<String, Object> internalContext) {
		boolean isFineLoggable = debug.isFineLoggable(CLASSNAME); 
		String indentStr = getIndent(indent);
		long start = System.currentTimeMillis();
		
		AutomationActionStatus disabledCheckResult = handleTestForDisabledSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		if (disabledCheckResult!=null) {
			return disabledCheckResult;
		}
		printStartSubAction(debug, isFineLoggable, getClass(), indentStr, localConfig, globalContext, internalContext);
		
		String cpeUrlPrefix = localConfig.getCPEUrlPrefix();
		CPEConnection cpeConnection = null;
		try {
			try {
				cpeConnection = CEManagerUtil.connectToCPEObjectStore(debug, rConfig, cpeUrlPrefix, username, password, objectStoreName);			
			} catch (RuntimeException e) {
				//exception is thrown if username / password is invalid
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure - Logging into object store '"+objectStoreName+"' failed - "+e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// The connection is still null here, so the finally block prints completion but
				// closes nothing.
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			// A login can succeed while the named object store is missing, so this is checked
			// separately from the login failure above.
			if (cpeConnection.isConnectedToObjectStore()==false) {
				printFineMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure creating property template - Object store '"+objectStoreName+"' does not exist"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
			}
			//now create properties
			int numSkipped = 0;
			// The existing templates are retrieved once, before any creation, and failing to
			// retrieve them fails the whole subaction.
			PropertyTemplates propTemplates = CEManagerUtil.getPropertyTemplates(debug, cpeConnection);
			if (propTemplates.isSucess()==false) {
				printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to retrieve property templates - Error: '"+propTemplates.getErrorMessage()+"'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;				
			}
			
			ChoiceLists choiceLists = null;
			for (PropertyTemplate propertyTemplate : propertyTemplates) {
				String name = propertyTemplate.name;
				String symbolicName = propertyTemplate.symbolicName;
				String description = propertyTemplate.description;
				PROPERTYDATATYPE dataType = propertyTemplate.dataType;
				PROPERTYCARDINALITY cardinality = propertyTemplate.cardinality;
				
				Map<String, Object> additionalProps = propertyTemplate.additionalProps;
				
				// Existence is checked by symbolic name, not display name, so a template with an
				// existing symbolic name is skipped even if its other settings differ.
				if (propTemplates.hasPropertyTemplate(symbolicName)) {
					printFineSkipMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder("Skipping creation of property template '").append(symbolicName).append("' - Property template already exists").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					numSkipped++;
					continue; //property template already exists
				}
				// A "ChoiceList" entry is expected to be a String naming an existing choice list;
				// any other value type makes this cast throw ClassCastException.
				String choiceListName = (String) additionalProps.get("ChoiceList");
				if (choiceListName!=null) {
					// Choice lists are fetched lazily, at most once per run, and only if some
					// template references one.
					if (choiceLists==null) {
						choiceLists = CEManagerUtil.getChoiceLists(debug, cpeConnection);
						if (choiceLists.isSucess()==false) {
							printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", "Failure to determine choice lists - Error: '"+choiceLists.getErrorMessage()+"'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;							
						}
					}
					ChoiceList choiceList = choiceLists.getChoiceList(choiceListName);
					if (choiceList==null) {
						printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder("Failure to find referenced choice list '").append(choiceListName).append("' for property '").append(name).append("'").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
					}
					// This overwrites the configured name with the resolved ChoiceList object in
					// the template's own map, so afterwards additionalProps holds a ChoiceList
					// under this key rather than a String.
					additionalProps.put("ChoiceList", choiceList);
				}
				PropertyTemplateCreationResult propTemplate = CEManagerUtil.createPropertyTemplate(debug, cpeConnection, name, symbolicName, description, dataType, cardinality, additionalProps);
				if (propTemplate.isSucess()==false) {
					printFineFailureMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder("Failure to create property template '").append(symbolicName).append("' - Error: '").append(propTemplate.getErrorMessage()).append("'").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					return isSkipSubactionsOnFailure ? AutomationActionStatus.FAILUREANDSKIPREMAINING : AutomationActionStatus.FAILURE;
				}
				printFineSuccessMsg(debug, isFineLoggable, indentStr, CLASSNAME, "run", new StringBuilder("Successfully created property template '").append(symbolicName).append("' - Id '").append(propTemplate.getPropertyTemplate().get_Id()).append("'").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
			// SKIP is reported only when every template already existed; an empty template list
			// also yields SKIP, because 0 == 0.
			return numSkipped==propertyTemplates.size() ? AutomationActionStatus.SKIP : AutomationActionStatus.SUCCESS;
		} finally {
			// The connection is closed on every return path, including the early failures; it
			// stays null only when the login itself threw.
			if (cpeConnection!=null) {
				CEManagerUtil.closeCPEConnection(debug, cpeConnection);
			}
			printCompleteSubAction(debug, isFineLoggable, getClass(), indentStr, start, localConfig, globalContext, internalContext);
		}
	}
}
