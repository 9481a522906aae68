/*
 * Wraps one row of a navigator result as a folder, reading name, id and class name from the row's
 * "name", "id" and "template" columns. The error constructor leaves the row null, and toString
 * then prints only the error text, chosen by the inherited success flag.
 */
package com.ibm.dba.swat.cp4ba.deployment.util.nav;

import com.ibm.dba.swat.cp4ba.tools.result.AbstractBaseResult;

public class Folder extends AbstractBaseResult {
	private ICNManagerP8Util.Row row;

	protected Folder(ICNManagerP8Util.Row row) {
		super();
		this.row = row;
	}

	public Folder(String errorMessage) {
		super();
		this.setError(errorMessage);
	}

	public String getName() {
		return row.getString("name");
	}

	public String getId() {
		return row.getString("id");
	}

	public String getClassName() {
		return row.getString("template");
	}


	@Override
	public String toString() {
		if (success) {
			return new StringBuilder("Name '").append(getName()).append("' (").append(getId()).append("), className '")
					.append(getClassName()).append("'").toString();
		} else {
			return new StringBuilder("Error: ").append(getErrorMessage()).toString();
		}
	}

}
