// Stand-in for the content engine client API (com.filenet.api): AccessPermission.
package com.filenet.api.security;

import com.filenet.api.constants.AccessType;
import com.filenet.api.constants.PermissionSource;
import com.filenet.api.constants.SecurityPrincipalType;
import com.filenet.api.core.EngineObject;

public interface AccessPermission extends EngineObject {
	Integer get_AccessMask();
	void set_AccessMask(Integer v);
	AccessType get_AccessType();
	void set_AccessType(AccessType v);
	String get_GranteeName();
	void set_GranteeName(String v);
	SecurityPrincipalType get_GranteeType();
	Integer get_InheritableDepth();
	void set_InheritableDepth(Integer v);
	PermissionSource get_PermissionSource();
}
