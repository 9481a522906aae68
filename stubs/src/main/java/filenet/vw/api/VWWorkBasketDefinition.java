// Stand-in for the process engine client API (filenet.vw.api): VWWorkBasketDefinition, a work basket of a queue with its columns.
package filenet.vw.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class VWWorkBasketDefinition implements java.io.Serializable {
	private final String name;
	private String description;
	private final Map<String, VWWorkBasketColumnDefinition> columns = new LinkedHashMap<String, VWWorkBasketColumnDefinition>();

	VWWorkBasketDefinition(String name) {
		this.name = name;
	}

	VWWorkBasketDefinition(VWWorkBasketDefinition o) {
		this(o.name);
		this.description = o.description;
		for (VWWorkBasketColumnDefinition c : o.columns.values()) {
			columns.put(c.getName(), new VWWorkBasketColumnDefinition(c));
		}
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public VWWorkBasketColumnDefinition[] getColumnDefinitions() {
		return columns.values().toArray(new VWWorkBasketColumnDefinition[0]);
	}

	public VWWorkBasketColumnDefinition createColumnDefinition(String name) {
		VWWorkBasketColumnDefinition c = new VWWorkBasketColumnDefinition(name);
		columns.put(name, c);
		return c;
	}

	public void deleteColumnDefinition(String name) {
		columns.remove(name);
	}
}
