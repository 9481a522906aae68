// Stand-in for the process engine client API (filenet.vw.api): VWWorkBasketColumnDefinition, a column of a work basket.
package filenet.vw.api;

public class VWWorkBasketColumnDefinition implements java.io.Serializable {
	private final String name;
	private String prompt;
	private boolean sortable;

	VWWorkBasketColumnDefinition(String name) {
		this.name = name;
	}

	VWWorkBasketColumnDefinition(VWWorkBasketColumnDefinition o) {
		this(o.name);
		this.prompt = o.prompt;
		this.sortable = o.sortable;
	}

	public String getName() {
		return name;
	}

	public String getPrompt() {
		return prompt;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public boolean isSortable() {
		return sortable;
	}

	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}
}
