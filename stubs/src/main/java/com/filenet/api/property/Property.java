// Stand-in for the content engine client API (com.filenet.api): Property.
package com.filenet.api.property;

public interface Property {
	String getPropertyName();
	Object getObjectValue();
}
