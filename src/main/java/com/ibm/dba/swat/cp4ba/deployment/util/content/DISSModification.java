/*
 * Describes one security change for a single grantee: the grantee name and kind, an action, an
 * access type, an inheritable depth and a list of access rights. The applied flag starts false and
 * nothing in this class sets it.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content;

import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.ACCESSTYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.CLASSACCESSRIGHT;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.GRANTEETYPE;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.SECURITYACTION;
import com.ibm.dba.swat.cp4ba.deployment.util.content.ce.SECURITYINHERITABLEDEPTH;
import com.filenet.api.constants.SecurityPrincipalType;

import java.util.List;

public class DISSModification
{
	public String granteeName;
	public SECURITYACTION action;
	public GRANTEETYPE granteeType;
	public SECURITYINHERITABLEDEPTH inhertiableDepth;
	public ACCESSTYPE accessType;
	public List<CLASSACCESSRIGHT> accessRights;
	public boolean applied = false;
	
	/**
	 * This short form builds a REMOVE request and leaves the access type, depth and rights null.
	 */
	public DISSModification(String granteeName, GRANTEETYPE granteeType)
	{
		this(granteeName, granteeType, SECURITYACTION.REMOVE, null, null, null);
	}
	
	public DISSModification(String granteeName, GRANTEETYPE granteeType, SECURITYACTION action, ACCESSTYPE accessType, SECURITYINHERITABLEDEPTH inhertiableDepth, List<CLASSACCESSRIGHT> accessRights)
	{
		this.granteeName = granteeName;
		this.granteeType = granteeType;
		
		this.action = action;
		this.accessType = accessType;
		this.inhertiableDepth = inhertiableDepth;
		this.accessRights = accessRights;
	}
	
	/**
	 * Only two pairs give true: GROUP with GROUP and USER with USER. Any other principal type, or
	 * a null granteeType, gives false.
	 */
	public boolean applies(SecurityPrincipalType type)
	{
		if ((type == SecurityPrincipalType.GROUP && granteeType == GRANTEETYPE.GROUP) || (type == SecurityPrincipalType.USER && granteeType == GRANTEETYPE.USER))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Hands the stored rights list to CLASSACCESSRIGHT to build the integer mask, so the result
	 * depends only on accessRights.
	 */
	public int getAccessMask()
	{
		return CLASSACCESSRIGHT.getAccessMask(accessRights);
	}
	
}
