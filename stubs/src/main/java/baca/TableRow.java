package baca;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a row of a table in a document-extraction result (outside code, not served by any
 * registry): the text of its cells, left to right.
 */
public class TableRow {

	public List<String> CellList;

	public TableRow(String... cells) {
		CellList = new ArrayList<String>(Arrays.asList(cells));
	}

	/** The cells' text joined by commas. */
	public String getCompleteText() {
		return getCompleteText(",");
	}

	/** The cells' text joined by the given delimiter. */
	public String getCompleteText(String delim) {
		return String.join(delim, CellList);
	}
}
