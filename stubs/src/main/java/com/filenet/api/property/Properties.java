// Stand-in for the content engine client API (com.filenet.api): Properties.
package com.filenet.api.property;

import com.filenet.api.util.Id;
import java.util.Iterator;

public interface Properties {
	Iterator<Property> iterator();
	String getStringValue(String name);
	Id getIdValue(String name);
	Object getObjectValue(String name);
	void putValue(String name, Object value);
	boolean isPropertyPresent(String name);
}
