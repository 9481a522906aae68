package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;
import com.filenet.api.admin.ChoiceList;
import com.filenet.api.admin.LocalizedString;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.admin.PropertyTemplateBinary;
import com.filenet.api.admin.PropertyTemplateBoolean;
import com.filenet.api.admin.PropertyTemplateDateTime;
import com.filenet.api.admin.PropertyTemplateFloat64;
import com.filenet.api.admin.PropertyTemplateId;
import com.filenet.api.admin.PropertyTemplateInteger32;
import com.filenet.api.admin.PropertyTemplateObject;
import com.filenet.api.admin.PropertyTemplateString;
import com.filenet.api.collection.LocalizedStringList;
import com.filenet.api.collection.PropertyTemplateSet;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Factory;
import com.filenet.api.util.Id;
import com.ibm.dba.swat.cp4ba.deployment.util.content.CPEJavaBase;
import com.ibm.dba.swat.cp4ba.tools.enums.LogLevel;
import com.ibm.dba.swat.cp4ba.tools.logging.ILog;
import com.ibm.dba.swat.cp4ba.util.Util;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class CEManagerUtil extends CPEJavaBase {
	public static final String CLASSNAME = CEManagerUtil.class.getName();
	
	/** 
	 * get the property templates of the object store
	 * @param debug logger
	 * @param cpeConnection the cpe connection
	 * @return the property templates of the object store
	 */
	public static PropertyTemplates getPropertyTemplates(ILog debug, CPEConnection cpeConnection) {
		// Log levels are checked once per call so the detail strings are not built when logging is
		// off.
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
		
		final long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "getPropertyTemplates", "> Entering");
		
		PropertyTemplates propertyTemplates = new PropertyTemplates();
		
		try {
			if (isFinestLoggable) debug.log(LogLevel.FINEST, CLASSNAME, "getPropertyTemplates", "------ Object Store - Property Templates ------");
			// The set may be fetched lazily while iterating, so server errors can surface inside
			// the loop, not only at this call.
			PropertyTemplateSet propTemplates = cpeConnection.getObjStore().get_PropertyTemplates();
			Iterator<PropertyTemplate> itps = propTemplates.iterator();
			while(itps.hasNext()) {
				PropertyTemplate propTemplate = itps.next();
				
				// Templates added before an exception stay in the result. A caller can therefore
				// receive a partial set together with an error.
				propertyTemplates.addPropertyTemplate(propTemplate);
				if (isFinestLoggable) debug.log(LogLevel.FINEST, CLASSNAME, "getPropertyTemplates", new StringBuilder()
						.append("Name='").append(propTemplate.get_Name())
						.append("', Display name='").append(propTemplate.get_DisplayName())
						.append("', Symbolic name='").append(propTemplate.get_SymbolicName())
						.append("', Descriptive text='").append(propTemplate.get_DescriptiveText())
						.append("', Id='").append(propTemplate.get_Id())
						.append("', Owner='").append(propTemplate.get_Owner())
						.append("', Creator='").append(propTemplate.get_Creator())
						.append("', Created='").append(propTemplate.get_DateCreated())
						.append("', Last modifier='").append(propTemplate.get_LastModifier())
						.append("', Last modified='").append(propTemplate.get_DateLastModified())
						.append("', Data type='").append(PROPERTYDATATYPE.parse(propTemplate.get_DataType()))
						.append("', Cardinality='").append(PROPERTYCARDINALITY.parse(propTemplate.get_Cardinality()))
						.append("', Required='").append(propTemplate.get_IsValueRequired())
						.append("', Hidden='").append(propTemplate.get_IsHidden())
						.append("'")
						.toString());
			}
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "getPropertyTemplates", new StringBuilder()
					.append("Error retrieving property templates ").append(e).append("\n")
					.append(Util.getStacktrace(e))
					.toString());
			// The error is stored as text on the result instead of being rethrown. Callers must
			// check it to tell an empty store from a failed read.
			propertyTemplates.setError(new StringBuilder("Error retrieving property templates ").append(e).toString());
		} finally {
			// The exit log runs in finally so the elapsed time is recorded on both success and
			// failure.
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "getPropertyTemplates", System.currentTimeMillis() - start, "< Exiting");
		}
		return propertyTemplates;
	}
	
	/** 
	 * create property template
	 * 
	 * @param debug  the logger
	 * @param cpeConnection  the cpe connection
	 * @param name  the name of the property template
	 * @param symbolicName  the symbolic name of the property template
	 * @param description  the description of the property template
	 * @param dataType  the data type of the property template 
	 * @param cardinality  the cardinality of the property template
	 * @param additionalProps  additional properties of the property template
	 * @return the result holding the created property template or the error
	 */
	public static PropertyTemplateCreationResult createPropertyTemplate(
			ILog debug, CPEConnection cpeConnection, 
			String name,
			String symbolicName,
			String description,
			PROPERTYDATATYPE dataType,
			PROPERTYCARDINALITY cardinality,
			Map<String,Object> additionalProps) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final boolean isFinestLoggable = debug.isFinestLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "createPropertyTemplate", "> Entering");
		
		// The result carries either the saved template or an error message, never an exception.
		PropertyTemplateCreationResult result = new PropertyTemplateCreationResult();
		StringBuilder finestDebug = new StringBuilder();
		// Every failure below ends in the catch and is reported through the result, never thrown.
		// That includes a null dataType in the switch, a null additionalProps, a value of the
		// wrong type in the map, or a rejected save.
		try {
			PropertyTemplate template = null;
			
			// general data type dependent properties
			switch (dataType) {
				case BINARY:
					PropertyTemplateBinary binaryPropTemplate = Factory.PropertyTemplateBinary.createInstance(cpeConnection.getObjStore());
					template = binaryPropTemplate;
					if (isFinestLoggable) {
						finestDebug.append("Creating binary property template");
					}
					// Values in additionalProps are cast to exact types, so "MaximumLength" must
					// be an Integer here, not a Long. A mismatch raises ClassCastException, which
					// the catch turns into an error result.
					if (additionalProps.containsKey("MaximumLength")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting maximum length '").append(additionalProps.get("MaximumLength")).append("'").toString());
						binaryPropTemplate.set_MaximumLengthBinary((Integer) additionalProps.get("MaximumLength"));
					}
					if (additionalProps.containsKey("IsReadProtected")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting is read protected '").append(additionalProps.get("IsReadProtected")).append("'").toString());
						binaryPropTemplate.set_IsReadProtected((Boolean) additionalProps.get("IsReadProtected"));
					}
					break;
				case BOOLEAN:
					PropertyTemplateBoolean booleanPropTemplate = Factory.PropertyTemplateBoolean.createInstance(cpeConnection.getObjStore());
					template = booleanPropTemplate;
					if (isFinestLoggable) finestDebug.append("Creating boolean property template");
					if (additionalProps.containsKey("PropertyDefault")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder("Setting property default protected '").append(additionalProps.get("PropertyDefault")).append("'").toString());
						booleanPropTemplate.set_PropertyDefaultBoolean((Boolean) additionalProps.get("PropertyDefault"));
					}
					break;
				case DATE:
					PropertyTemplateDateTime datePropTemplate = Factory.PropertyTemplateDateTime.createInstance(cpeConnection.getObjStore());
					template = datePropTemplate;
					if (isFinestLoggable) finestDebug.append("Creating date property template");
					if (additionalProps.containsKey("IsDateOnly")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting is date only '").append(additionalProps.get("IsDateOnly")).append("'").toString());
						datePropTemplate.set_IsDateOnly((Boolean) additionalProps.get("IsDateOnly"));
					}
					if (additionalProps.containsKey("MinimumValue")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting minimum value '").append(additionalProps.get("MinimumValue")).append("'").toString());
						datePropTemplate.set_PropertyMinimumDateTime((Date) additionalProps.get("MinimumValue"));
					}
					if (additionalProps.containsKey("MaximumValue")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting maximum value '").append(additionalProps.get("MaximumValue")).append("'").toString());
						datePropTemplate.set_PropertyMaximumDateTime((Date) additionalProps.get("MaximumValue"));
					}
					if (additionalProps.containsKey("PropertyDefault")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting property default '").append(additionalProps.get("PropertyDefault")).append("'").toString());
						datePropTemplate.set_PropertyDefaultDateTime((Date) additionalProps.get("PropertyDefault"));
					}
					break;
				case FLOAT:
					PropertyTemplateFloat64 floatPropTemplate = Factory.PropertyTemplateFloat64.createInstance(cpeConnection.getObjStore());
					template = floatPropTemplate;
					if (isFinestLoggable) finestDebug.append("Creating float property template");
					if (additionalProps.containsKey("MinimumValue")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting minimum value '").append(additionalProps.get("MinimumValue")).append("'").toString());
						// FLOAT bounds and defaults must be Double objects. An Integer such as 5
						// fails the cast, while 5.0 is accepted.
						floatPropTemplate.set_PropertyMinimumFloat64((Double) additionalProps.get("MinimumValue"));
					}
					if (additionalProps.containsKey("MaximumValue")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting maximum value '").append(additionalProps.get("MaximumValue")).append("'").toString());
						floatPropTemplate.set_PropertyMaximumFloat64((Double) additionalProps.get("MaximumValue"));
					}
					if (additionalProps.containsKey("PropertyDefault")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting property default '").append(additionalProps.get("PropertyDefault")).append("'").toString());
						floatPropTemplate.set_PropertyDefaultFloat64((Double) additionalProps.get("PropertyDefault"));
					}
					break;
				case ID:
					PropertyTemplateId idPropTemplate = Factory.PropertyTemplateId.createInstance(cpeConnection.getObjStore());
					template = idPropTemplate;
					if (isFinestLoggable) finestDebug.append("Creating id property template");
					if (additionalProps.containsKey("PropertyDefault")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting property default '").append(additionalProps.get("PropertyDefault")).append("'").toString());
						// The ID default is given as a String and parsed into an Id. A string that
						// Id cannot parse fails the whole creation.
						idPropTemplate.set_PropertyDefaultId(new Id((String) additionalProps.get("PropertyDefault")));
					}
					break;
				case INTEGER:
					PropertyTemplateInteger32 integerPropTemplate = Factory.PropertyTemplateInteger32.createInstance(cpeConnection.getObjStore());
					template = integerPropTemplate;
					if (isFineLoggable) finestDebug.append("Creating integer property template");
					if (additionalProps.containsKey("MinimumValue")) {
						if (isFineLoggable) finestDebug.append(new StringBuilder(", Setting minimum value '").append(additionalProps.get("MinimumValue")).append("'").toString());
						integerPropTemplate.set_PropertyMinimumInteger32((Integer) additionalProps.get("MinimumValue"));
					}
					if (additionalProps.containsKey("MaximumValue")) {
						if (isFineLoggable) finestDebug.append(new StringBuilder(", Setting maximum value '").append(additionalProps.get("MaximumValue")).append("'").toString());
						integerPropTemplate.set_PropertyMaximumInteger32((Integer) additionalProps.get("MaximumValue"));
					}
					if (additionalProps.containsKey("PropertyDefault")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting property default '").append(additionalProps.get("PropertyDefault")).append("'").toString());
						integerPropTemplate.set_PropertyDefaultInteger32((Integer) additionalProps.get("PropertyDefault"));
					}
					if (additionalProps.containsKey("ChoiceList")) {
						// The choice list is read twice: once for its display name in the log, and
						// once to assign it. A non-ChoiceList value fails at the log line only
						// when finest logging is on, otherwise at the setter.
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting choice list '").append(((ChoiceList) additionalProps.get("ChoiceList")).get_DisplayName()).append("'").toString());
						integerPropTemplate.set_ChoiceList((ChoiceList) additionalProps.get("ChoiceList"));
					}
					break;
				case OBJECT:
					PropertyTemplateObject guidPropTemplate = Factory.PropertyTemplateObject.createInstance(cpeConnection.getObjStore());
					template = guidPropTemplate;
					
					if (isFinestLoggable) {
						finestDebug.append("Creating object property template");
						if (isFinestLoggable) {
							finestDebug.append("Creating binary property template");
						}
					}
					
					break;
				case STRING:
					PropertyTemplateString stringPropTemplate = Factory.PropertyTemplateString.createInstance(cpeConnection.getObjStore());
					template = stringPropTemplate;
					if (isFinestLoggable) finestDebug.append("Creating string property template");
					if (additionalProps.containsKey("MaximumLength")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting MaximumLength '").append(additionalProps.get("MaximumLength")).append("'").toString());
						stringPropTemplate.set_MaximumLengthString((Integer) additionalProps.get("MaximumLength"));
					}
					if (additionalProps.containsKey("PropertyDefault")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting property default '").append(additionalProps.get("PropertyDefault")).append("'").toString());
						stringPropTemplate.set_PropertyDefaultString((String) additionalProps.get("PropertyDefault"));
					}
					if (additionalProps.containsKey("UseLongColumn")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting use long column '").append(additionalProps.get("UseLongColumn")).append("'").toString());
						stringPropTemplate.set_UsesLongColumn((Boolean) additionalProps.get("UseLongColumn"));
					}
					if (additionalProps.containsKey("ChoiceList")) {
						if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting choice list '").append(((ChoiceList) additionalProps.get("ChoiceList")).get_DisplayName()).append("'").toString());
						stringPropTemplate.set_ChoiceList((ChoiceList) additionalProps.get("ChoiceList"));
					}
					break;
				default:
					break;
			}
			
			// general properties
			if (additionalProps.containsKey("IsValueRequired")) {
				if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting is value required '").append(additionalProps.get("IsValueRequired")).append("'").toString());
				template.set_IsValueRequired((Boolean) additionalProps.get("IsValueRequired"));
			}
			
			// set localized name
			LocalizedStringList localizedNameStringList = Factory.LocalizedString.createList();
			// Display name and description are each stored under the object store's own locale,
			// one entry per list.
			LocalizedString localizedNameString = Factory.LocalizedString.createInstance(cpeConnection.getObjStore());
			localizedNameString.set_LocaleName(cpeConnection.getObjStore().get_LocaleName());
			localizedNameString.set_LocalizedText(name);
			localizedNameStringList.add(localizedNameString);
			template.set_DisplayNames(localizedNameStringList);
			
			// set localized description
			LocalizedStringList localizedDescriptionStringList = Factory.LocalizedString.createList();
			LocalizedString localizedDescriptionString = Factory.LocalizedString.createInstance(cpeConnection.getObjStore());
			localizedDescriptionString.set_LocaleName(cpeConnection.getObjStore().get_LocaleName());
			// A null or blank (whitespace-only) description falls back to the name, so a
			// description of "   " with name "Invoice Number" is stored as "Invoice Number".
			// Because of this the descriptive text is never empty.
			if (description==null || description.trim().length()==0) description = name;
			localizedDescriptionString.set_LocalizedText(description);
			localizedDescriptionStringList.add(localizedDescriptionString);
			template.set_DescriptiveTexts(localizedDescriptionStringList);

			if (isFinestLoggable) finestDebug.append(" - SymbolicName '").append(symbolicName).append("', name '").append(name).append("', description '").append(description).append("', cardinality '").append(cardinality).append("', dataType '").append(dataType).append("'");
			template.set_Cardinality(cardinality.getCardinality());
			template.set_SymbolicName(symbolicName);
			// SINGLE cardinality always forces RequiresUniqueElements to false and ignores any
			// "RequiresUniqueElements" entry in additionalProps. Only LIST-style cardinalities
			// take the caller's value.
			if (cardinality == PROPERTYCARDINALITY.SINGLE) {
				if (isFinestLoggable) finestDebug.append(", Setting required unique elements 'false'");
				template.set_RequiresUniqueElements(false);
			} else if (additionalProps.containsKey("RequiresUniqueElements")) {
				if (isFinestLoggable) finestDebug.append(new StringBuilder(", Setting required unique elements '").append(additionalProps.get("RequiresUniqueElements")).append("'").toString());
				template.set_RequiresUniqueElements((Boolean) additionalProps.get("RequiresUniqueElements"));
			}
			
			// The collected settings are logged before save, so the attempted values appear in the
			// log even when the save fails.
			if (isFinestLoggable) debug.log(LogLevel.FINEST, CLASSNAME, "createPropertyTemplate", finestDebug.toString());
			
			// save property
			template.save(RefreshMode.REFRESH);
			
			// The template is set on the result only after a successful save. On failure the
			// result holds just the error text.
			result.setPropertyTemplate(template);
		} catch (Exception e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "createPropertyTemplate", new StringBuilder()
					.append("Error creating property template ").append(e).append("\n")
					.append(Util.getStacktrace(e))
					.toString());
			result.setError(new StringBuilder("Error creating property template ").append(e).toString());
		} finally {
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "createPropertyTemplate", System.currentTimeMillis() - start, "< Exiting");
		}
		return result;
	}
	
	/** 
	 * delete property template
	 * 
	 * @param debug  the logger
	 * @param cpeConnection  the cpe connection
	 * @param propertyTemplate  the property template to delete
	 * @return the result of the deletion operation
	 */
	public static PropertyTemplateDeletionResult deletePropertyTemplate(
			ILog debug, CPEConnection cpeConnection, 
			PropertyTemplate propertyTemplate) {
		final boolean isFineLoggable = debug.isFineLoggable(CLASSNAME);
		final long start = System.currentTimeMillis();
		if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "deletePropertyTemplate", "> Entering");
		
		PropertyTemplateDeletionResult result = new PropertyTemplateDeletionResult();
		
		try {
			// delete() only marks the object for deletion; the save that follows sends the
			// deletion to the object store.
			propertyTemplate.delete();
			propertyTemplate.save(RefreshMode.REFRESH);
			// On success the result holds the deleted template object, which no longer exists in
			// the store.
			result.setPropertyTemplate(propertyTemplate);
		} catch (RuntimeException e) {
			debug.log(LogLevel.SEVERE, CLASSNAME, "deletePropertyTemplate", new StringBuilder()
					.append("Error deleting property template ").append(e).append("\n")
					.append(Util.getStacktrace(e))
					.toString());
			result.setError(new StringBuilder("Error deleting property template ").append(e).toString());
		} finally {
			if (isFineLoggable) debug.log(LogLevel.FINE, CLASSNAME, "deletePropertyTemplate", System.currentTimeMillis() - start, "< Exiting");
		}
		return result;
	}
}
