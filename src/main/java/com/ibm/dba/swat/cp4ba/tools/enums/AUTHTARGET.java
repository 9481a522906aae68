/*
 * Lists authentication targets, each paired with a readable label in a public field.
 */
package com.ibm.dba.swat.cp4ba.tools.enums;

public enum AUTHTARGET {
	COMMONSERVICES("Common Services"),
	AUTOMATIONFOUNDATION("Automation Foundation"),
	CP4BA("Cloud Pak for Business Automation"), 
	CMIS("CMIS"),
	AUTOMATIONSERVICE("Automation Service"),
	IAF_ES("IAF ElasticSearch"),
	ADS_RUNTIME_REST("ADS Runtime REST"),
	NONE("None"),
	COOKIES("Cookies");
	
	public final String label;
	private AUTHTARGET(final String _label) {
		this.label = _label;
	}
}
