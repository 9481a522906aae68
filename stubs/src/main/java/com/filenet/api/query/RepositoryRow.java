package com.filenet.api.query;

import com.filenet.api.property.Properties;

/** Stand-in for the content engine client API (com.filenet.api): RepositoryRow. */
public interface RepositoryRow {
	Properties getProperties();
}
