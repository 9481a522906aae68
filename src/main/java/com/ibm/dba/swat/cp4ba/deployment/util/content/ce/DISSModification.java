package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.constants.SecurityPrincipalType;

import java.util.List;

/**
 * Helper class to record modifications to the DISS
 */
public class DISSModification {
	// group or user name
	public String granteeName;
	public boolean isNonCaseSensitive;
	public boolean applied = false; // set to true once the modification was applied

	public SECURITYACTION action;
	public GRANTEETYPE granteeType;
	public SECURITYINHERITABLEDEPTH inhertiableDepth;
	public ACCESSTYPE accessType;
	/**
	 * Combined into an int by getAccessMask. Null for a removal built by the three-argument
	 * constructor.
	 */
	public List<CLASSACCESSRIGHT> accessRights;

	/**
	 * Constructor for a modification that removes the grantee
	 * 
	 * @param granteeName            - the grantee name
	 * @param granteeType            - type of the grantee
	 * @param isNonCaseSensitive     - indicate if the name is not case sensitive
	 */
	public DISSModification(String granteeName, GRANTEETYPE granteeType, boolean isNonCaseSensitive) {
		// A removal carries no access type, depth or rights.
		this(granteeName, granteeType, isNonCaseSensitive, SECURITYACTION.REMOVE, null, null, null);
	}

	public DISSModification(String granteeName, GRANTEETYPE granteeType, boolean isNonCaseSensitive, SECURITYACTION action, ACCESSTYPE accessType,
			SECURITYINHERITABLEDEPTH inhertiableDepth, List<CLASSACCESSRIGHT> accessRights) {
		this.granteeName = granteeName;
		this.granteeType = granteeType;
		this.isNonCaseSensitive = isNonCaseSensitive;
		this.action = action;
		this.accessType = accessType;
		this.inhertiableDepth = inhertiableDepth;
		this.accessRights = accessRights;
	}

	/**
	 * Indicates whether the modification applies the given type of grantee
	 * 
	 * @param type - type of grantee
	 * @return true if the grantee has the same type
	 */
	public boolean applies(SecurityPrincipalType type) {
		// Only GROUP and USER can match. Any other principal type, or null, returns false.
		if ((type == SecurityPrincipalType.GROUP && granteeType == GRANTEETYPE.GROUP) || (type == SecurityPrincipalType.USER && granteeType == GRANTEETYPE.USER)) {
			return true;
		}
		return false;
	}

	/**
	 * Get the access mask from the current access rights
	 * 
	 * @return calculate the access mask
	 */
	public int getAccessMask() {
		return CLASSACCESSRIGHT.getAccessMask(accessRights);
	}
}
