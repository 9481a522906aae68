/*
 * Holds the settings of a FileNet document class (display name, symbolic name, superclass, CBR
 * flag, property template names, default storage area and policy), converts them to and from JSON,
 * and either reads them from an existing ClassDefinition or builds a new subclass from them. A
 * definition parsed from JSON carries only names, so the caller passes the matching server objects
 * to setResolvedValues before getClassDefinition(CPEConnection) can create the subclass. When
 * wrapped around an existing ClassDefinition, the setters compare against the current values,
 * write each change through to that object and raise isModified.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.LocalizedString;
import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.admin.PropertyDefinitionObject;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.admin.StorageArea;
import com.filenet.api.admin.StoragePolicy;
import com.filenet.api.collection.LocalizedStringList;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.core.Factory;
import com.ibm.dba.swat.cp4ba.deployment.config.action.subaction.common.ACTION_ADD_DELETE_UPDATE_DISPLAY;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassDefinitionDefinition {
	
	/**
	 * Keys of the JSON object written by toJSON and read by fromJSON; renaming one stops fromJSON
	 * from reading JSON written with the old key.
	 */
	protected static final String ACTION = "action";
	protected static final String ISENABLED = "isEnabled";
	protected static final String CLASSNAME = "className";
	protected static final String CLASSSYMBOLICNAME = "classSymbolicName";
	protected static final String BASECLASSSYMBOLICNAME = "baseClassSymbolicName";
	protected static final String PROPERTYTEMPLATENAMES = "propertyTemplateNames";
	protected static final String ENABLECBR = "enableCBR";
	protected static final String DEFAULTSTORAGEAREANAME = "defaultStorageAreaName";
	protected static final String DEFAULTSTORAGEPOLICYNAME = "defaultStoragePolicyName";

	/**
	 * Only the JSON constructor sets this; toJSON writes its label and fromJSON parses that label
	 * back.
	 */
	protected ACTION_ADD_DELETE_UPDATE_DISPLAY action;
	/**
	 * Raised by setClassName, setClassDescription, setIsEnableCBR and the two storage setters only
	 * when the new value differs from the held one; only setModified resets it.
	 */
	protected boolean isModified = false;

	/**
	 * Server object this definition was read from; it is null for definitions built from JSON or
	 * from storage objects, and then the setters change only the fields.
	 */
	protected ClassDefinition classDefinition;

	/**
	 * Boolean rather than boolean so that a missing JSON key stays null, which toJSON leaves out
	 * and the merging constructor ignores.
	 */
	protected Boolean isEnabled;
	private String baseClassSymbolicName;
	/**
	 * baseClass and propertyTemplates are filled only by setResolvedValues and are required by
	 * getClassDefinition(CPEConnection).
	 */
	private ClassDefinition baseClass;
	private String className;
	private String classSymbolicName;
	private String classDescription;
	private Boolean enableCBR;
	private List<String> propertyTemplateNames;
	private List<PropertyTemplate> propertyTemplates;
	
	/**
	 * Each storage setting is kept as a display name, which is what JSON carries, and as the
	 * server object; the object-taking constructor and the storage setters derive the name from
	 * the object's display name.
	 */
	private String defaultStorageAreaName;
	private StorageArea defaultStorageArea;
	
	private String defaultStoragePolicyName;
	private StoragePolicy defaultStoragePolicy;

	/**
	 * Builds a definition from storage objects that are already known, deriving their names; a
	 * null area or policy leaves its name null, and no action is set.
	 */
	public ClassDefinitionDefinition(Boolean isEnabled, String className, String classSymbolicName, String baseClassSymbolicName, Boolean enableCBR, List<String> propertyTemplateNames, StorageArea defaultStorageArea, StoragePolicy defaultStoragePolicy) {
		this.isEnabled = isEnabled;
		this.className = className;
		this.classSymbolicName = classSymbolicName;
		this.baseClassSymbolicName = baseClassSymbolicName;
		this.enableCBR = enableCBR;
		this.propertyTemplateNames = propertyTemplateNames;
		
		this.defaultStorageArea = defaultStorageArea;
		this.defaultStorageAreaName = defaultStorageArea != null ? defaultStorageArea.get_DisplayName(): null;
		
		this.defaultStoragePolicy = defaultStoragePolicy;
		this.defaultStoragePolicyName = defaultStoragePolicy != null ? defaultStoragePolicy.get_DisplayName() : null;
	}
	
	/**
	 * Used by fromJSON: only names are known, so the storage objects, base class and templates
	 * stay null until setResolvedValues is called.
	 */
	public ClassDefinitionDefinition(ACTION_ADD_DELETE_UPDATE_DISPLAY action, Boolean isEnabled, String className, String classSymbolicName, String baseClassSymbolicName, Boolean enableCBR, List<String> propertyTemplateNames, String defaultStorageAreaName, String defaultStoragePolicyName) {
		this.action = action;
		this.isEnabled = isEnabled;
		this.className = className;
		this.classSymbolicName = classSymbolicName;
		this.baseClassSymbolicName = baseClassSymbolicName;
		this.enableCBR = enableCBR;
		this.propertyTemplateNames = propertyTemplateNames;
		
		this.defaultStorageAreaName = defaultStorageAreaName;
		this.defaultStoragePolicyName = defaultStoragePolicyName;
	}
		
	/**
	 * Reads every setting from an existing class, sets isEnabled to true, and takes the property
	 * template names from the symbolic names of all property definitions the class reports.
	 */
	public ClassDefinitionDefinition(ClassDefinition classDefinition) {
		this.classDefinition = classDefinition;
		
		// determined
		this.isEnabled = true;
		this.className = classDefinition.get_DisplayName();
		this.classSymbolicName = classDefinition.get_SymbolicName();
		this.baseClassSymbolicName = classDefinition.get_SuperclassDefinition().get_SymbolicName();
		this.enableCBR = classDefinition.get_IsCBREnabled();
		this.propertyTemplateNames = getPropertyTemplateNames(classDefinition.get_PropertyDefinitions());
		// Needs this.classDefinition assigned first, because it scans that object's property
		// definitions.
		determineDefaultStorageAreaAndPolicy();
	}
	
	/**
	 * Merges a requested definition into an existing class: it loads the class's current values,
	 * then applies each non-null requested setting through the setters, so a real change is
	 * written to classDefinition and flags isModified while an equal value leaves both untouched.
	 * Symbolic name, base class and property template names always come from the existing class.
	 */
	public ClassDefinitionDefinition(CPEConnection cpeConnection, ClassDefinitionDefinition definition, ClassDefinition classDefinition) {
		// Assigned before the setters below run so that they write their changes through to this
		// object.
		this.classDefinition = classDefinition;
		
		// existing.
		this.isEnabled = true;
		this.className = classDefinition.get_DisplayName();
		this.classSymbolicName = classDefinition.get_SymbolicName();
		this.baseClassSymbolicName = classDefinition.get_SuperclassDefinition().get_SymbolicName();
		this.enableCBR = classDefinition.get_IsCBREnabled();
		this.propertyTemplateNames = getPropertyTemplateNames(classDefinition.get_PropertyDefinitions());
		determineDefaultStorageAreaAndPolicy();
		
		// new
		if ( definition.isEnabled != null ) {
			this.setEnabled(definition.isEnabled);
		}
		if ( definition.getClassName() != null ) {
			this.setClassName(cpeConnection, definition.getClassName());
		}
		if ( definition.getClassDescription() != null ) {
			this.setClassDescription(cpeConnection, definition.getClassDescription());
		}
		if ( definition.isEnableCBR() != null ) {
			this.setIsEnableCBR(definition.isEnableCBR() );
		}
		// Checks the requested policy name but passes the requested policy object, which comes
		// from the request's setResolvedValues; if that object is null while the existing class
		// has a policy, setDefaultStoragePolicy sets the default to null.
		if ( definition.getDefaultStoragePolicyName() != null) {
			this.setDefaultStoragePolicy( definition.getDefaultStoragePolicy());
		}
		if ( definition.getDefaultStorageAreaName() != null ) {
			this.setDefaultStorageArea(definition.getDefaultStorageArea());
		}
	}
	
	
	/**
	 * Collects the symbolic name of each definition in iteration order; an empty list gives an
	 * empty result, never null.
	 */
	private static List<String> getPropertyTemplateNames(PropertyDefinitionList propList) {
		List<String> result = new ArrayList<String>();
		Iterator iter = propList.iterator();
		while( iter.hasNext() ) {
			PropertyDefinition propDef = (PropertyDefinition) iter.next();
			result.add(propDef.get_SymbolicName());
		}
		return result;
	}

	/**
	 * Scans for object-valued property definitions named StorageArea and StoragePolicy and takes
	 * their default objects and display names. If either is absent, its fields keep their previous
	 * value, which is null in the constructors; if several match, the last one wins.
	 */
	private void determineDefaultStorageAreaAndPolicy() {
		PropertyDefinitionList pdl = this.classDefinition.get_PropertyDefinitions();
		Iterator iter = pdl.iterator();
		while ( iter.hasNext() ) {
			PropertyDefinition pd = (PropertyDefinition) iter.next();
			if ( pd instanceof PropertyDefinitionObject ) {
				if ( pd.get_SymbolicName().equals("StorageArea") ) {
					PropertyDefinitionObject pdo = (PropertyDefinitionObject)pd;
					StorageArea storageArea = (StorageArea)pdo.get_PropertyDefaultObject();
					this.defaultStorageArea = storageArea;
					this.defaultStorageAreaName = this.defaultStorageArea != null ? this.defaultStorageArea.get_DisplayName() : null;
				} else if ( pd.get_SymbolicName().equals("StoragePolicy") ) {
					PropertyDefinitionObject pdo = (PropertyDefinitionObject)pd;
					StoragePolicy storagePolicy = (StoragePolicy)pdo.get_PropertyDefaultObject();
					this.defaultStoragePolicy = storagePolicy;
					this.defaultStoragePolicyName = this.defaultStoragePolicy != null ? this.defaultStoragePolicy.get_DisplayName() : null;
				}
			}
		}
	}
	
	/**
	 * Returns the default object of the first StorageArea object property, or null when there is
	 * no such property or it has no default; the cast expects that property to hold a StorageArea.
	 */
	public static StorageArea getDefaultStorageArea(ClassDefinition classDefinition) {
		PropertyDefinitionList pdl = classDefinition.get_PropertyDefinitions();
		Iterator iter = pdl.iterator();
		while ( iter.hasNext() ) {
			PropertyDefinition pd = (PropertyDefinition) iter.next();
			if ( pd instanceof PropertyDefinitionObject ) {
				if ( pd.get_SymbolicName().equals("StorageArea") ) {
					PropertyDefinitionObject pdo = (PropertyDefinitionObject)pd;
					return (StorageArea)pdo.get_PropertyDefaultObject();
				}
			}
		}
		return null;
	}
	
	/**
	 * Sets the default on every matching StorageArea property; with no such property nothing
	 * changes, and no save is done here.
	 */
	public static void setDefaultStorageArea(ClassDefinition classDefinition, StorageArea storageArea) {
		PropertyDefinitionList pdl = classDefinition.get_PropertyDefinitions();
		Iterator iter = pdl.iterator();
		while ( iter.hasNext() ) {
			PropertyDefinition pd = (PropertyDefinition) iter.next();
			if ( pd instanceof PropertyDefinitionObject ) {
				if ( pd.get_SymbolicName().equals("StorageArea") ) {
					PropertyDefinitionObject pdo = (PropertyDefinitionObject)pd;
					pdo.set_PropertyDefaultObject(storageArea);
				}
			}
		}
	}

	/**
	 * Same lookup as getDefaultStorageArea, but for the StoragePolicy property.
	 */
	public static StoragePolicy getDefaultStoragePolicy(ClassDefinition classDefinition) {
		PropertyDefinitionList pdl = classDefinition.get_PropertyDefinitions();
		Iterator iter = pdl.iterator();
		while ( iter.hasNext() ) {
			PropertyDefinition pd = (PropertyDefinition) iter.next();
			if ( pd instanceof PropertyDefinitionObject ) {
				if ( pd.get_SymbolicName().equals("StoragePolicy") ) {
					PropertyDefinitionObject pdo = (PropertyDefinitionObject)pd;
					return (StoragePolicy)pdo.get_PropertyDefaultObject();
				}
			}
		}
		return null;
	}
	
	/**
	 * Same as setDefaultStorageArea, but for the StoragePolicy property; passing null sets the
	 * default to null.
	 */
	public static void setDefaultStoragePolicy(ClassDefinition classDefinition, StoragePolicy storagePolicy) {
		PropertyDefinitionList pdl = classDefinition.get_PropertyDefinitions();
		Iterator iter = pdl.iterator();
		while ( iter.hasNext() ) {
			PropertyDefinition pd = (PropertyDefinition) iter.next();
			if ( pd instanceof PropertyDefinitionObject ) {
				if ( pd.get_SymbolicName().equals("StoragePolicy") ) {
					PropertyDefinitionObject pdo = (PropertyDefinitionObject)pd;
					pdo.set_PropertyDefaultObject(storagePolicy);
				}
			}
		}
	}
	
	/**
	 * Supplies the server objects that this definition's names refer to; the storage names are
	 * left as they were, so toJSON keeps writing the names read from JSON.
	 */
	public void setResolvedValues(ClassDefinition baseClass, List<PropertyTemplate> propertyTemplates, StorageArea defaultStorageArea, StoragePolicy defaultStoragePolicy) {
		this.baseClass = baseClass;
		this.propertyTemplates = propertyTemplates;
		this.defaultStorageArea = defaultStorageArea;
		this.defaultStoragePolicy = defaultStoragePolicy;
	}
	
	/**
	 * Requires a default storage policy and a property template list, which may be empty; the
	 * default storage area and baseClass are not checked here.
	 */
	public boolean isCompleteForCreation() {
		// check if all required informations are available
		if ( this.defaultStoragePolicy != null && this.propertyTemplates != null ) {
			return true;
		}
		return false;
	}
	
	protected ClassDefinition getClassDefinition() {
		return this.classDefinition;
	}
	
	public ACTION_ADD_DELETE_UPDATE_DISPLAY getAction() {
		return this.action;
	}
	
	public boolean isModified() {
		return this.isModified;
	}
	
	protected void setModified(boolean isModified) {
		this.isModified = isModified;
	}

	public boolean isEnabled() {
		return this.isEnabled;
	}
	
	public void setEnabled( boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public String getClassSymbolicName() {
		return this.classSymbolicName;
	}
	
	public String getClassName() {
		return this.className;
	}
	
	public void setClassName(CPEConnection cpeConnection, String className) {
		// True when exactly one side is null, or both are set and differ. For example, held
		// "Invoice" with new "Invoice" gives false, held null with new "Invoice" gives true, and
		// null with null gives false.
		boolean modified = (className != null && this.className == null) || (this.className != null && className == null) || (this.className != null && ! this.className.equals(className));
		if ( modified ) {

			this.className = className;
			// set display name
			if ( classDefinition != null ) {
				// The display names are replaced by a single entry in the object store's locale,
				// so names in other locales are dropped from the class.
				LocalizedStringList displayNameLocalizedNameStringList = Factory.LocalizedString.createList();
				LocalizedString displayNameLocalizedStr = Factory.LocalizedString.createInstance(cpeConnection.getObjStore());
				displayNameLocalizedStr.set_LocaleName(cpeConnection.getObjStore().get_LocaleName());
				displayNameLocalizedStr.set_LocalizedText(className);
				displayNameLocalizedNameStringList.add(displayNameLocalizedStr);
				classDefinition.set_DisplayNames(displayNameLocalizedNameStringList);
			}
			this.isModified = true;
		}
		
	}
	
	public String getClassDescription() {
		return this.classDescription;
	}
	
	public void setClassDescription(CPEConnection cpeConnection, String classDescription) {
		// Same null-aware change test as setClassName; the descriptive texts are likewise replaced
		// by one entry in the store's locale.
		boolean modified = (classDescription != null && this.classDescription == null) || (this.classDescription != null && classDescription == null) || (this.classDescription != null && ! this.classDescription.equals(classDescription));
		if ( modified ) {
			this.classDescription = classDescription; 
			// set descriptive text
			if ( classDefinition != null ) {
				LocalizedStringList descriptionLocalizedNameStringList = Factory.LocalizedString.createList();
				LocalizedString descriptionLocalizedStr = Factory.LocalizedString.createInstance(cpeConnection.getObjStore());
				descriptionLocalizedStr.set_LocaleName(cpeConnection.getObjStore().get_LocaleName());
				descriptionLocalizedStr.set_LocalizedText(classDescription);
				descriptionLocalizedNameStringList.add(descriptionLocalizedStr);
				classDefinition.set_DescriptiveTexts(descriptionLocalizedNameStringList);
			}
			this.isModified = true;
		}
	}
	
	public String getBaseClassSymbolicName() {
		return this.baseClassSymbolicName;
	}
	
	public Boolean isEnableCBR() {
		return this.enableCBR;
	}
	
	public void setIsEnableCBR(boolean isEnableCBR) {
		// XOR is true only when the values differ, e.g. held true with new false gives true; the
		// held value is unboxed, so it has to be non-null.
		boolean modified = (this.enableCBR ^ isEnableCBR ) ;
		if ( modified ) {
			this.enableCBR = isEnableCBR;
			if ( this.classDefinition != null ) {
				this.classDefinition.set_IsCBREnabled(this.enableCBR);
			}
			this.isModified = true;
		}
		
	}
	
	public List<String> getPropertyTemplateNames() {
		return this.propertyTemplateNames;
	}
	

	public String getDefaultStorageAreaName() {
		return this.defaultStorageAreaName;
	}
	
	public StorageArea getDefaultStorageArea() {
		return this.defaultStorageArea;
	}
	
	public void setDefaultStorageArea(StorageArea storageArea) {
		// Compares by display name, not identity, so a different StorageArea with the same display
		// name counts as unchanged. Because of short-circuiting, the third test runs only when
		// both values are non-null.
		boolean modified = (storageArea != null && this.defaultStorageArea == null) || ( this.defaultStorageArea != null && storageArea == null) || ( this.defaultStorageArea != null && ! this.defaultStorageArea.get_DisplayName().equals(storageArea.get_DisplayName()));
		if ( modified ) {
			this.defaultStorageArea = storageArea;
			this.defaultStorageAreaName = storageArea != null ? storageArea.get_DisplayName() : null;
			if ( this.classDefinition != null ) {
				// Calls the static overload to write the new default into the class's StorageArea
				// property definitions.
				setDefaultStorageArea(this.classDefinition, storageArea);
			}
			this.isModified = true;
		}
	}
	
	public String getDefaultStoragePolicyName() {
		return this.defaultStoragePolicyName;
	}
	
	public StoragePolicy getDefaultStoragePolicy() {
		return this.defaultStoragePolicy;
	}
	
	public void setDefaultStoragePolicy(StoragePolicy storagePolicy) {
		// Same display-name comparison as setDefaultStorageArea.
		boolean modified = (storagePolicy != null && this.defaultStoragePolicy == null) || ( this.defaultStoragePolicy != null && storagePolicy == null) || ( this.defaultStoragePolicy != null && ! this.defaultStoragePolicy.get_DisplayName().equals(storagePolicy.get_DisplayName()));
		if ( modified ) {
			this.defaultStoragePolicy = storagePolicy;
			this.defaultStoragePolicyName = storagePolicy != null ? storagePolicy.get_DisplayName() : null;
			if ( this.classDefinition != null ) {
				setDefaultStoragePolicy(this.classDefinition, storagePolicy);
			}
			this.isModified = true;
		}
	}

	/**
	 * Builds a new subclass of baseClass from this definition, and nothing here saves it.
	 * setResolvedValues must have supplied baseClass and propertyTemplates first, or the calls on
	 * them throw.
	 */
	public ClassDefinition getClassDefinition(CPEConnection cpeConnection) {
		
		ClassDefinition objClassDefNew = this.baseClass.createSubclass();
		objClassDefNew.set_SymbolicName(this.classSymbolicName);

		// set display name
		LocalizedStringList displayNameLocalizedNameStringList = Factory.LocalizedString.createList();
		LocalizedString displayNameLocalizedStr = Factory.LocalizedString.createInstance(cpeConnection.getObjStore());
		displayNameLocalizedStr.set_LocaleName(cpeConnection.getObjStore().get_LocaleName());
		displayNameLocalizedStr.set_LocalizedText(className);
		displayNameLocalizedNameStringList.add(displayNameLocalizedStr);
		objClassDefNew.set_DisplayNames(displayNameLocalizedNameStringList);

		// set descriptive text
		
		if ( this.classDescription == null || this.classDescription.trim().length() == 0 ) {
			this.classDescription = className;
		}
		LocalizedStringList descriptionLocalizedNameStringList = Factory.LocalizedString.createList();
		LocalizedString descriptionLocalizedStr = Factory.LocalizedString.createInstance(cpeConnection.getObjStore());
		descriptionLocalizedStr.set_LocaleName(cpeConnection.getObjStore().get_LocaleName());
		descriptionLocalizedStr.set_LocalizedText(classDescription);
		descriptionLocalizedNameStringList.add(descriptionLocalizedStr);
		objClassDefNew.set_DescriptiveTexts(descriptionLocalizedNameStringList);

		// set is CBR enabled
		objClassDefNew.set_IsCBREnabled(this.enableCBR);
				
		// add property templates
		PropertyDefinitionList pdl = objClassDefNew.get_PropertyDefinitions();
		// Each template adds a new class property to the subclass's list, and the list is then set
		// back on the subclass.
		for ( PropertyTemplate propertyTemplate : this.propertyTemplates) {
			pdl.add(propertyTemplate.createClassProperty());
		}
		objClassDefNew.set_PropertyDefinitions(pdl);

		// default storage area and default storage policy
		if ( this.defaultStorageArea != null ) {
			setDefaultStorageArea(objClassDefNew, this.defaultStorageArea);
		}
		
		if ( this.defaultStoragePolicy != null ) {
			setDefaultStoragePolicy(objClassDefNew, this.defaultStoragePolicy);
		}
		
		return objClassDefNew;
	}
	
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		
		// Each key is written only when its value is set, so no null value appears in the output.
		if ( this.isEnabled != null  ) {
			result.put(ISENABLED, this.isEnabled);
		}
		if ( this.action != null  ) {
			result.put(ACTION, this.action.label);
		}
		if( this.className != null ) {
			result.put(CLASSNAME, this.className);
		}
		if( this.classSymbolicName != null) {
			result.put(CLASSSYMBOLICNAME, this.classSymbolicName);
		}
		if( this.baseClassSymbolicName != null) {
			result.put(BASECLASSSYMBOLICNAME, this.baseClassSymbolicName);
		}
		if( this.propertyTemplateNames != null) {
			JSONArray propNamesArr = new JSONArray();
			for( String propertyTemplateName : this.propertyTemplateNames) {
				propNamesArr.put(propertyTemplateName);
			}
			result.put(PROPERTYTEMPLATENAMES, propNamesArr);
		}
		if( this.enableCBR != null) {
			result.put(ENABLECBR, this.enableCBR);					
		}
		// Prefers the stored name and falls back to the object's display name when only the object
		// is known.
		if( this.defaultStorageAreaName != null) {
			result.put(DEFAULTSTORAGEAREANAME, this.defaultStorageAreaName);
		} else if ( this.defaultStorageArea != null) {
			result.put(DEFAULTSTORAGEAREANAME, this.defaultStorageArea.get_DisplayName());
		}
		if( this.defaultStoragePolicyName != null) {
			result.put(DEFAULTSTORAGEPOLICYNAME, this.defaultStoragePolicyName);
		} else if ( this.defaultStoragePolicy != null) {
			result.put(DEFAULTSTORAGEPOLICYNAME,  this.defaultStoragePolicy.get_DisplayName());
		}	
		return result;
	}
	
	public static ClassDefinitionDefinition fromJSON(JSONObject json) {
		
		// Missing keys become null, so the matching fields stay unset and toJSON omits them again.
		ACTION_ADD_DELETE_UPDATE_DISPLAY action = json.has(ACTION) ? ACTION_ADD_DELETE_UPDATE_DISPLAY.parse(json.getString(ACTION)) : null;
		Boolean isEnabled = json.has(ISENABLED) ? json.getBoolean(ISENABLED) : null;
		String className = json.has(CLASSNAME) ? json.getString(CLASSNAME) : null;
		String classSymbolicName = json.has(CLASSSYMBOLICNAME) ? json.getString(CLASSSYMBOLICNAME) : null;
		String baseClassSymbolicName = json.has(BASECLASSSYMBOLICNAME) ? json.getString(BASECLASSSYMBOLICNAME) : null;
		Boolean enableCBR = json.has(ENABLECBR) ? json.getBoolean(ENABLECBR) : null;
		String defaultStorageAreaName = json.has(DEFAULTSTORAGEAREANAME) ? json.getString(DEFAULTSTORAGEAREANAME) : null;
		String defaultStoragePolicyName = json.has(DEFAULTSTORAGEPOLICYNAME) ? json.getString(DEFAULTSTORAGEPOLICYNAME) : null;
		

		// Unlike the other fields, the property template names are never null: an absent or empty
		// array gives an empty list.
		List<String> propertyTemplateNames = new ArrayList<String>();
		JSONArray propNamesArr = json.has(PROPERTYTEMPLATENAMES) ? json.getJSONArray(PROPERTYTEMPLATENAMES) : null;
		int size = propNamesArr != null ? propNamesArr.length() : 0;
		for(int i=0; i < size ; i++) {
			propertyTemplateNames.add(propNamesArr.getString((i)));
		}

		return new ClassDefinitionDefinition(action, isEnabled, className, classSymbolicName, baseClassSymbolicName, enableCBR, propertyTemplateNames, defaultStorageAreaName, defaultStoragePolicyName);
		
	}
	
}
