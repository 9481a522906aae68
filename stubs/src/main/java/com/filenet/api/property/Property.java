package com.filenet.api.property;

/** Stand-in for the content engine client API (com.filenet.api): Property. */
public interface Property {
	String getPropertyName();
	Object getObjectValue();
}
