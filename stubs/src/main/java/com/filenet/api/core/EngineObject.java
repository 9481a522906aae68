// Stand-in for the content engine client API (com.filenet.api): EngineObject.
package com.filenet.api.core;

import com.filenet.api.property.Properties;

public interface EngineObject {
	String getClassName();
	Properties getProperties();
}
