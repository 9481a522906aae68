// Stand-in for the content engine client API (com.filenet.api): Realm.
package com.filenet.api.security;

import com.filenet.api.collection.GroupSet;
import com.filenet.api.collection.UserSet;
import com.filenet.api.constants.PrincipalSearchAttribute;
import com.filenet.api.constants.PrincipalSearchSortType;
import com.filenet.api.constants.PrincipalSearchType;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.property.PropertyFilter;

public interface Realm extends IndependentObject {
	UserSet findUsers(String pattern, PrincipalSearchType type, PrincipalSearchAttribute attr, PrincipalSearchSortType sort, Integer pageSize, PropertyFilter filter);
	GroupSet findGroups(String pattern, PrincipalSearchType type, PrincipalSearchAttribute attr, PrincipalSearchSortType sort, Integer pageSize, PropertyFilter filter);
}
