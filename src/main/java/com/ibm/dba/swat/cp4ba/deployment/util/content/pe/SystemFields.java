package com.ibm.dba.swat.cp4ba.deployment.util.content.pe;

import java.util.ArrayList;
import java.util.List;

/**
 * Target set of exposed system fields of a queue, or of columns of a work basket. With
 * onlySpecifiedOptionalSystemFields, fields not listed are removed.
 */
public class SystemFields {

	public static class SystemField {
		public final ACTION action;
		public final String name;
		public final String columnLabel;
		public final boolean isSortable;

		public SystemField(ACTION action, String name) {
			this(action, name, null, false);
		}

		public SystemField(ACTION action, String name, String columnLabel, boolean isSortable) {
			this.action = action;
			this.name = name;
			this.columnLabel = columnLabel;
			this.isSortable = isSortable;
		}
	}

	public final boolean onlySpecifiedOptionalSystemFields;
	public final List<SystemField> systemFields = new ArrayList<SystemField>();

	public SystemFields(boolean onlySpecifiedOptionalSystemFields) {
		this.onlySpecifiedOptionalSystemFields = onlySpecifiedOptionalSystemFields;
	}

	public void addSystemField(SystemField systemField) {
		systemFields.add(systemField);
	}
}
