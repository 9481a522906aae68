/*
 * Result of creating a viewer mapping, built either with nothing set or with an error message.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav.viewerMapping;

import com.ibm.dba.swat.cp4ba.deployment.util.nav.AbstractResult;

public class CreateViewerMapResult extends AbstractResult {

	/**
	 * Sets nothing beyond what the implicit parent constructor does.
	 */
	public CreateViewerMapResult (){

	}

    /**
     * Records the message through the setter inherited from AbstractResult.
     */
    public CreateViewerMapResult(String errorMessage){
        setError(errorMessage);
    }
}
