/*
 * Update result whose modified flag is held here; the flag is false until setModified is called,
 * and it never reports a deletion.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

public class ClassDefinitionUpdateResult extends AbstractClassDefinitionResult {
	private boolean modified = false;
	
	public void setModified(boolean value) {
		this.modified = value;
	}
	
	@Override
	public boolean isModified() {
		return modified;
	}

	@Override
	public boolean isDeleted() {
		return false;
	}

}
