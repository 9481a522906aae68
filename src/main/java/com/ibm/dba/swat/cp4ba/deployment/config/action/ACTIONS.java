/*
 * Enumerates the container and leaf action kinds, each holding an id string equal to its constant
 * name.
 */
package com.ibm.dba.swat.cp4ba.deployment.config.action;

public enum ACTIONS {
	//Container Actions
	CONTAINER("CONTAINER"),
	ITERATOR("ITERATOR"),

	//Actions
	OCP("OCP"),
	UMS("UMS"),
	OPS("OPS"),
	ADS("ADS"),
	ADP("ADP"),
	RPA("RPA"),
	WF("WF"),
	FNCM("FNCM"),
	ICN("ICN"),
	BAA("BAA"),
	BAI("BAI"),
	
	;
	
	public final String id;
	
	ACTIONS(String id) {			
		this.id = id;		
	};
	
}
