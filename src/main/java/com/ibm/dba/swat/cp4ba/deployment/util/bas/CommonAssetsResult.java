/*
 * Result type carrying a list of assets, stored by reference through setAssetList and null until
 * then.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.bas;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

import java.util.List;

public class CommonAssetsResult extends AbstractBaseResult {
	
	public List<Asset> assets;
	
	public CommonAssetsResult() {
	}
	
	public void setAssetList(List<Asset> assetList) {
		this.assets = assetList;
	}
}
