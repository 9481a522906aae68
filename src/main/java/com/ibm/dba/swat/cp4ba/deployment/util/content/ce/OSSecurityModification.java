package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.collection.AccessPermissionList;

/**
 * A change SecurityChanger applies to the access permission list of each object store item it
 * visits. Returns true when the list was modified.
 */
public interface OSSecurityModification {

	boolean updateACE(AccessPermissionList apl, String classname, String identification);
}
