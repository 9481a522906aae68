/*
 * Describes one security change for a single grantee at object store level: name, grantee kind,
 * action, access type, inheritable depth and a list of object store access rights. The applied
 * flag starts false and is not set here.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content;

import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ACCESSTYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.GRANTEETYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.OBJECTSTOREACCESSRIGHT;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.SECURITYACTION;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.SECURITYINHERITABLEDEPTH;
import com.filenet.api.constants.SecurityPrincipalType;

import java.util.List;

public class ObjectStoreModification
{
	public String granteeName;
	public SECURITYACTION action;
	public GRANTEETYPE granteeType;
	public SECURITYINHERITABLEDEPTH inhertiableDepth;
	public ACCESSTYPE accessType;
	public List<OBJECTSTOREACCESSRIGHT> accessRights;
	public boolean applied = false;

	/**
	 * This short form yields a REMOVE request with null access type, depth and rights.
	 */
	public ObjectStoreModification(String granteeName, GRANTEETYPE granteeType)
	{
		this(granteeName, granteeType, SECURITYACTION.REMOVE, null, null, null);
	}

	public ObjectStoreModification(String granteeName, GRANTEETYPE granteeType, SECURITYACTION action, ACCESSTYPE accessType, SECURITYINHERITABLEDEPTH inhertiableDepth,
			List<OBJECTSTOREACCESSRIGHT> accessRights)
	{
		this.granteeName = granteeName;
		this.granteeType = granteeType;

		this.action = action;
		this.accessType = accessType;
		this.inhertiableDepth = inhertiableDepth;
		this.accessRights = accessRights;
	}

	/**
	 * True only for GROUP with GROUP or USER with USER. Any other principal type, or a null
	 * granteeType, returns false.
	 */
	public boolean applies(SecurityPrincipalType type)
	{
		if ((type == SecurityPrincipalType.GROUP && granteeType == GRANTEETYPE.GROUP) || (type == SecurityPrincipalType.USER && granteeType == GRANTEETYPE.USER))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Delegates to OBJECTSTOREACCESSRIGHT to turn the stored rights list into the integer mask.
	 */
	public int getAccessMask()
	{
		return OBJECTSTOREACCESSRIGHT.getAccessMask(accessRights);
	}
}
