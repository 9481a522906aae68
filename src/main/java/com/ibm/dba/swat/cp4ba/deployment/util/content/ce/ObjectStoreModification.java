/*
 * Describes one requested security change on an object store for a single user or group: what to
 * do, the access type, inheritable depth and the rights involved. The fields are public and set
 * once by the constructors; applied starts false.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.constants.SecurityPrincipalType;

import java.util.List;

public class ObjectStoreModification {

	public String granteeName;
	public boolean caseInsenstivegranteeName;
	public SECURITYACTION action;
	public GRANTEETYPE granteeType;
	public SECURITYINHERITABLEDEPTH inheritableDepth;
	public ACCESSTYPE accessType;
	public List<OBJECTSTOREACCESSRIGHT> accessRights;
	public boolean applied = false;
	
	/**
	 * Shorthand for a removal: action REMOVE, with no access type, depth or rights.
	 */
	public ObjectStoreModification( String granteeName, boolean caseInsenstivegranteeName, GRANTEETYPE granteeType) {
		this(granteeName, caseInsenstivegranteeName, granteeType, SECURITYACTION.REMOVE, null, null, null);
	}

	public ObjectStoreModification( String granteeName, boolean caseInsenstivegranteeName, GRANTEETYPE granteeType, 
			SECURITYACTION action, ACCESSTYPE accessType, SECURITYINHERITABLEDEPTH inhertiableDepth, List<OBJECTSTOREACCESSRIGHT> accessRights) {
		this.granteeName = granteeName;
		this.caseInsenstivegranteeName= caseInsenstivegranteeName;
		this.granteeType  = granteeType;
		this.action = action;
		this.accessType = accessType;
		this.inheritableDepth = inhertiableDepth;
		this.accessRights = accessRights;
	}

	/**
	 * True only for a USER principal with a USER grantee or a GROUP principal with a GROUP
	 * grantee; any other principal type gives false.
	 */
	public boolean applies(SecurityPrincipalType secPrincType) {
		if ( (secPrincType == SecurityPrincipalType.GROUP && granteeType == GRANTEETYPE.GROUP)
			|| (secPrincType == SecurityPrincipalType.USER && granteeType == GRANTEETYPE.USER)) {
			return true;
		}
		return false;
	}

	/**
	 * Delegates to OBJECTSTOREACCESSRIGHT, ORing the bit of each right in accessRights.
	 */
	public int getAccessMask() {
		return OBJECTSTOREACCESSRIGHT.getAccessMask(accessRights);
	}
}
