// Stand-in for the process engine client API (filenet.vw.api): VWSecurityEntry, read/write access of a user or group.
package filenet.vw.api;

public class VWSecurityEntry implements java.io.Serializable {
	private final String name;
	private final boolean read;
	private final boolean write;

	public VWSecurityEntry(String name, boolean read, boolean write) {
		this.name = name;
		this.read = read;
		this.write = write;
	}

	public String getName() {
		return name;
	}

	public boolean canRead() {
		return read;
	}

	public boolean canWrite() {
		return write;
	}
}
