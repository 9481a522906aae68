// Stand-in for the content engine client API (com.filenet.api): AccessPermissionList.
package com.filenet.api.collection;

import com.filenet.api.security.AccessPermission;

public interface AccessPermissionList extends java.util.List<AccessPermission> {
}
