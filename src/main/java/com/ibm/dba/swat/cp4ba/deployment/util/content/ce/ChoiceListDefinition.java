/*
 * Collects a choice list's display name, description, data type and ordered choices, then builds
 * an unsaved ChoiceList from them on request. The data type fixed in the constructor decides
 * whether getChoiceList reads each stored value as a string or an integer.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.Choice;
import com.filenet.api.admin.ChoiceList;
import com.filenet.api.constants.ChoiceType;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;

import java.util.ArrayList;
import java.util.List;

/**
 * A choice list to create: display name, description, data type and its choices in order.
 */
public class ChoiceListDefinition {

	private final String displayName;
	private final String description;
	private final CHOICELISTDATATYPE dataType;
	/**
	 * Each entry is {displayName, value}; list order becomes the choice order.
	 */
	private final List<Object[]> choices = new ArrayList<Object[]>();

	public ChoiceListDefinition(String displayName, String description, CHOICELISTDATATYPE dataType) {
		this.displayName = displayName;
		this.description = description;
		this.dataType = dataType;
	}

	/**
	 * The value must match the data type: getChoiceList casts it to String for STRING lists and to
	 * Integer otherwise, whichever overload added it.
	 */
	public void addChoice(String displayName, String value) {
		choices.add(new Object[] { displayName, value });
	}

	public void addChoice(String displayName, Integer value) {
		choices.add(new Object[] { displayName, value });
	}

	/**
	 * Builds the unsaved choice list in the object store.
	 */
	@SuppressWarnings("unchecked")
	public ChoiceList getChoiceList(ObjectStore objectStore) {
		ChoiceList choiceList = Factory.ChoiceList.createInstance(objectStore);
		choiceList.set_DisplayName(displayName);
		// A null description leaves the descriptive text unset.
		if (description != null) {
			choiceList.set_DescriptiveText(description);
		}
		choiceList.set_DataType(dataType.getTypeID());
		// The collection type is written in full because the imported admin ChoiceList shares its
		// simple name.
		com.filenet.api.collection.ChoiceList values = Factory.Choice.createList();
		for (Object[] entry : choices) {
			Choice choice = Factory.Choice.createInstance();
			choice.set_DisplayName((String) entry[0]);
			// Every type other than STRING, which is only INTEGER, takes the integer branch.
			if (dataType == CHOICELISTDATATYPE.STRING) {
				choice.set_ChoiceType(ChoiceType.STRING);
				choice.set_ChoiceStringValue((String) entry[1]);
			} else {
				choice.set_ChoiceType(ChoiceType.INTEGER);
				choice.set_ChoiceIntegerValue((Integer) entry[1]);
			}
			values.add(choice);
		}
		// With no choices added, the list gets an empty value collection.
		choiceList.set_ChoiceValues(values);
		return choiceList;
	}
}
