package baca;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a table of a document-extraction result's page (outside code, not served by any
 * registry): its rows, top to bottom, in a list its readers may change.
 */
public class Table {

	public List<TableRow> RowList;

	public Table(TableRow... rows) {
		RowList = new ArrayList<TableRow>(Arrays.asList(rows));
	}
}
