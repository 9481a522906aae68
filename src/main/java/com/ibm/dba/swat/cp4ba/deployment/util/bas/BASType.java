package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import com.ibm.dba.swat.cp4ba.tools.util.bas.BAS_PROJECT_TYPE;

/**
 * A project of the studio repository, as a search or create returns it.
 */
public interface BASType {
	public BAS_PROJECT_TYPE getType();
	public String getDisplayName();
	public String getAcronym();
	public String getId();
	public String getDefaultBranchId();
	public String getDefaultBranchName();
	public String getRepoId();
	public String getLastModifiedUserName();
	public String getLastModifiedFullUserName();
	public boolean isSuccess();
	public String getError();
}
