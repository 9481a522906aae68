/*
 * Wraps one content-class JSON object and reads its fields on demand, with no validation at
 * construction. Missing string keys yield null and missing boolean keys yield false, so callers
 * see absent fields rather than JSON exceptions.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.entryTemplate;

import org.json.JSONObject;

public class P8ContentClass {

	private JSONObject contentClass;
	
	public P8ContentClass(JSONObject json) {
		contentClass = json;
	}

	public String getTemplateName() {
		return contentClass.has("template_name") ? contentClass.getString("template_name") : null;
	}

	public String getParentClassId() {
		return contentClass.has("parentClassId") ? contentClass.getString("parentClassId") : null;
	}
	
	public boolean allowsInstances() {
		return contentClass.has("allowsInstances") ? contentClass.getBoolean("allowsInstances") : false;
	}
	
	public boolean textSearchable() {
		return contentClass.has("textSearchable") ? contentClass.getBoolean("textSearchable") : false;
	}

	public String getTemplateLabel() {
		return contentClass.has("template_label") ? contentClass.getString("template_label") : null;
	}
	
	public String getTemplateDesc() {
		return contentClass.has("template_desc") ? contentClass.getString("template_desc") : null;
	}

	public String toString() {
		// An absent label, name or description prints as the text null, and allowsInstances prints
		// false when absent.
		return new StringBuilder("ContentClass: '").append(getTemplateLabel()).append(" (").append(getTemplateName()).append("), allowsInstances '").append(allowsInstances()).append("', description '").append(getTemplateDesc()).append("'").toString();
	}
	
}
