// Stand-in for the process engine client API (filenet.vw.api): VWSystemConfiguration
package filenet.vw.api;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.FileNetStore;

/**
 * Stand-in for the process engine client API (filenet.vw.api): VWSystemConfiguration, the queues and application spaces
 * of an isolated region. A fetched configuration is a copy; commit makes it the region's configuration.
 */
public class VWSystemConfiguration implements java.io.Serializable {
	/** The connection point of a fetched copy, null for the region's own. */
	private final String connectionPoint;
	private final Map<String, VWQueueDefinition> queues = new LinkedHashMap<String, VWQueueDefinition>();
	private final Map<String, VWApplicationSpaceDefinition> appSpaces = new LinkedHashMap<String, VWApplicationSpaceDefinition>();

	/** The region's own configuration, kept by the stand-in store. */
	public VWSystemConfiguration() {
		this.connectionPoint = null;
	}

	VWSystemConfiguration(String connectionPoint, VWSystemConfiguration source) {
		this.connectionPoint = connectionPoint;
		copy(source, this);
	}

	private static void copy(VWSystemConfiguration from, VWSystemConfiguration to) {
		to.queues.clear();
		to.appSpaces.clear();
		for (VWQueueDefinition q : from.queues.values()) {
			to.queues.put(q.getName(), new VWQueueDefinition(q));
		}
		for (VWApplicationSpaceDefinition a : from.appSpaces.values()) {
			to.appSpaces.put(a.getName(), new VWApplicationSpaceDefinition(a));
		}
	}

	public VWQueueDefinition getQueueDefinition(String name) {
		return queues.get(name);
	}

	public VWApplicationSpaceDefinition getApplicationSpaceDefinition(String name) {
		return appSpaces.get(name);
	}

	public VWQueueDefinition createQueueDefinition(String name) {
		VWQueueDefinition q = new VWQueueDefinition(name);
		queues.put(name, q);
		return q;
	}

	public VWApplicationSpaceDefinition createApplicationSpaceDefinition(String name) {
		VWApplicationSpaceDefinition a = new VWApplicationSpaceDefinition(name);
		appSpaces.put(name, a);
		return a;
	}

	public void commit() throws VWException {
		if (connectionPoint != null) {
			FileNetStore.commit(connectionPoint, new VWSystemConfiguration(null, this));
		}
	}
}
