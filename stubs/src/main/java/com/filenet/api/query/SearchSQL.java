// Stand-in for the content engine client API (com.filenet.api): SearchSQL, a query text given whole or in parts.
package com.filenet.api.query;

public class SearchSQL {
	private String sql;
	private String select = "*";
	private String from;
	private String where;

	public SearchSQL() {
	}

	public SearchSQL(String sql) {
		this.sql = sql;
	}

	public void setSelectList(String select) {
		this.select = select;
	}

	public void setFromClauseInitialValue(String className, String alias, boolean includeSubclasses) {
		this.from = className + (alias != null ? " " + alias : "") + (includeSubclasses ? "" : " WITH EXCLUDESUBCLASSES");
	}

	public void setWhereClause(String where) {
		this.where = where;
	}

	@Override
	public String toString() {
		return sql != null ? sql : "SELECT " + select + " FROM " + from + (where != null ? " WHERE " + where : "");
	}
}
