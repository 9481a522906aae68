// Stand-in for the process engine client API (filenet.vw.api): VWQueueDefinition, a queue with its security, exposed system fields and work baskets.
package filenet.vw.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class VWQueueDefinition implements java.io.Serializable {
	private final String name;
	private VWSecurityEntry[] securityEntries = new VWSecurityEntry[0];
	private String[] exposedSystemFieldNames = new String[0];
	private final Map<String, VWWorkBasketDefinition> workBaskets = new LinkedHashMap<String, VWWorkBasketDefinition>();

	VWQueueDefinition(String name) {
		this.name = name;
	}

	VWQueueDefinition(VWQueueDefinition o) {
		this(o.name);
		this.securityEntries = o.securityEntries.clone();
		this.exposedSystemFieldNames = o.exposedSystemFieldNames.clone();
		for (VWWorkBasketDefinition w : o.workBaskets.values()) {
			workBaskets.put(w.getName(), new VWWorkBasketDefinition(w));
		}
	}

	public String getName() {
		return name;
	}

	public VWSecurityEntry[] getSecurityEntries() {
		return securityEntries.clone();
	}

	public void setSecurityEntries(VWSecurityEntry[] entries) {
		this.securityEntries = entries.clone();
	}

	public String[] getExposedSystemFieldNames() {
		return exposedSystemFieldNames.clone();
	}

	public void setExposedSystemFieldNames(String[] names) {
		this.exposedSystemFieldNames = names.clone();
	}

	public VWWorkBasketDefinition[] getWorkBasketDefinitions() {
		return workBaskets.values().toArray(new VWWorkBasketDefinition[0]);
	}

	public VWWorkBasketDefinition createWorkBasketDefinition(String name) {
		VWWorkBasketDefinition w = new VWWorkBasketDefinition(name);
		workBaskets.put(name, w);
		return w;
	}

	public void deleteWorkBasketDefinition(String name) {
		workBaskets.remove(name);
	}
}
