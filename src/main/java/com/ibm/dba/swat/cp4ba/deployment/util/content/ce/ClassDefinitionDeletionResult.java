/*
 * Deletion result: it exists when the inherited class definition is set, and it counts as deleted
 * when the inherited success flag is true.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import com.filenet.api.admin.ClassDefinition;

public class ClassDefinitionDeletionResult extends AbstractClassDefinitionResult {
	
	private ClassDefinition classDefinition;
	
	@Override
	public boolean doesExist() {
		if ( super.classDefinition != null ) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isDeleted() {
		return this.success;
	}
	
}
