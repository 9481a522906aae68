// Stand-in for the content engine client API (com.filenet.api): RepositoryRow.
package com.filenet.api.query;

import com.filenet.api.property.Properties;

public interface RepositoryRow {
	Properties getProperties();
}
