/*
 * Search result: it exists when a class definition was found, and it never reports a deletion.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

public class ClassDefinitionSearchResult extends AbstractClassDefinitionResult {

	@Override
	public boolean isDeleted() {
		// search does not delete
		return false;
	}

	@Override
	public boolean doesExist() {
		if ( this.classDefinition != null ) {
			return true;
		} else {
			return false;
		}
	}
}
