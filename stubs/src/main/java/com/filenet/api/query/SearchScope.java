// Stand-in for the content engine client API (com.filenet.api): SearchScope, running queries over one object store of the in-memory store.
package com.filenet.api.query;

import com.filenet.api.collection.CmAbstractSearchResultSet;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.collection.RepositoryRowSet;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.property.PropertyFilter;
import standin.FileNetStore;

public class SearchScope {
	private final ObjectStore os;

	public SearchScope(ObjectStore os) {
		this.os = os;
	}

	public IndependentObjectSet fetchObjects(SearchSQL sql, Integer pageSize, PropertyFilter filter, Boolean continuable) {
		return FileNetStore.set(CmAbstractSearchResultSet.class, FileNetStore.query(os, sql.toString(), false));
	}

	public RepositoryRowSet fetchRows(SearchSQL sql, Integer pageSize, PropertyFilter filter, Boolean continuable) {
		return FileNetStore.set(RepositoryRowSet.class, FileNetStore.query(os, sql.toString(), true));
	}
}
