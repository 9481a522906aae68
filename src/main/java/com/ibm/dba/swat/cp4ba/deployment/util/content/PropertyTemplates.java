/*
 * Collects property templates in a list that keeps insertion order, plus a map keyed by symbolic
 * name for lookups. It also keeps a success flag and an error message that setError sets.
 * hasPropertyTemplate and getPropertyTemplate use only the map, with exact string keys.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content;

import com.filenet.api.admin.PropertyTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class just holds a set of property templates, indexed by symbolic name.
 */
public class PropertyTemplates
{
	private boolean success = true;
	private String errorMessage;
	private List<PropertyTemplate> propertyTemplates = new ArrayList<PropertyTemplate>();
	private Map<String, PropertyTemplate> propertyTemplatesBySymbolicName = new HashMap<String, PropertyTemplate>();

	public PropertyTemplates(){}

	public void setError(String errorMessage)
	{
		this.success = false;
		this.errorMessage = errorMessage;
	}

	/**
	 * If two templates share a symbolic name, both stay in the list, but the map keeps only the
	 * later one, so lookups return the last template added.
	 */
	public void addPropertyTemplate(PropertyTemplate propTemplate)
	{
		propertyTemplates.add(propTemplate);
		propertyTemplatesBySymbolicName.put(propTemplate.get_SymbolicName(), propTemplate);
	}

	public boolean hasPropertyTemplate(String symbolicName)
	{
		return propertyTemplatesBySymbolicName.containsKey(symbolicName);
	}

	public PropertyTemplate getPropertyTemplate(String symbolicName)
	{
		return propertyTemplatesBySymbolicName.get(symbolicName);
	}

	public boolean isSucess() {
		return success;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

}
