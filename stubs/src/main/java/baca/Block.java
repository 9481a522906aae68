package baca;

/**
 * Stand-in for a text block of a document-extraction result's page (outside code, not served by any
 * registry): holds the block's lines of text.
 */
public class Block {

	private final String[] lines;

	public Block(String... lines) {
		this.lines = lines;
	}

	/** The block's lines joined by a space. */
	public String getCompleteText() {
		return String.join(" ", lines);
	}
}
