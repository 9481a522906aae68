package com.ibm.dba.swat.cp4ba.deployment.util.nav.desktop;

import org.json.JSONObject;

/**
 * Reply of the desktop import check: the navigator keeps the uploaded file under an import id and
 * lists what the import would bring in. The import itself is then made for that id.
 */
public class DesktopImportCheckResult {

	private JSONObject checkResult;

	public DesktopImportCheckResult(JSONObject checkResult) {
		this.checkResult = checkResult;
	}

	public String getImportId() {
		return this.checkResult.has("importId") ? this.checkResult.getString("importId") : null;
	}

	public JSONObject getJSON() {
		return this.checkResult;
	}

	@Override
	public String toString() {
		return "Desktop import check: " + this.checkResult;
	}
}
