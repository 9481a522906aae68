/*
 * Collects the entry templates in a reply's "list" array into a map keyed by template name, so
 * setJSON has to run before getEntryTemplateByName finds anything.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.entryTemplate;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The entry templates of a repository from the reply's "list" array, by name.
 */
public class P8EntryTemplates extends AbstractBaseResult {

	/**
	 * A HashMap, so the templates keep no order and each name maps to at most one template.
	 */
	private Map<String, P8EntryTemplate> entryTemplatesByName = new HashMap<String, P8EntryTemplate>();

	public P8EntryTemplates() {
	}

	public void setJSON(JSONObject json) {
		// A reply without "list" adds nothing. Repeated calls add to the existing entries without
		// clearing them, and for a duplicate name the later template replaces the earlier one.
		JSONArray arr = json.has("list") ? json.getJSONArray("list") : new JSONArray();
		for (int i = 0; i < arr.length(); i++) {
			P8EntryTemplate entryTemplate = new P8EntryTemplate(arr.getJSONObject(i));
			entryTemplatesByName.put(entryTemplate.getName(), entryTemplate);
		}
	}

	public P8EntryTemplate getEntryTemplateByName(String name) {
		return entryTemplatesByName.get(name);
	}
}
