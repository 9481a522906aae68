/*
 * Adds a skip flag, which starts false, to the AbstractResult outcome.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

public class UpdateGenAIConfigResult extends AbstractResult{

	boolean isSkip;

	public void setSkipped() {
		this.isSkip = true;
	}

	public boolean isSkipped() {
		return isSkip;

	}

}
