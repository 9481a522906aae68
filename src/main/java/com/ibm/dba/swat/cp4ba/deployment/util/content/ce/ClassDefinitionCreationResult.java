/*
 * Specializes AbstractClassDefinitionResult so that isDeleted always returns false.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

public class ClassDefinitionCreationResult extends AbstractClassDefinitionResult {

	@Override
	public boolean isDeleted() {
		return false;
	}

}
