package baca;

/**
 * Stand-in for one page of a document-extraction result (outside code, not served by any registry):
 * the page's text blocks and tables, as RemittanceAdvice reads them.
 */
public class Page {

	public Block[] BlockList;
	public Table[] TableList;

	public Page(Block[] blockList, Table[] tableList) {
		BlockList = blockList;
		TableList = tableList;
	}
}
