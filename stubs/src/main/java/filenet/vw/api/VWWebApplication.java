// Stand-in for the process engine client API (filenet.vw.api): VWWebApplication, the web application setting of one type.
package filenet.vw.api;

public class VWWebApplication implements java.io.Serializable {
	private final String type;
	private int id;
	private boolean isDefault;
	private String serverBaseURL;
	private String lspURLTemplate;
	private String spURLTemplate;

	VWWebApplication(String type) {
		this.type = type;
	}

	VWWebApplication(VWWebApplication o) {
		this(o.type);
		this.id = o.id;
		this.isDefault = o.isDefault;
		this.serverBaseURL = o.serverBaseURL;
		this.lspURLTemplate = o.lspURLTemplate;
		this.spURLTemplate = o.spURLTemplate;
	}

	public String getType() {
		return type;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public String getServerBaseURL() {
		return serverBaseURL;
	}

	public void setServerBaseURL(String url) {
		this.serverBaseURL = url;
	}

	public String getLSPURLTemplate() {
		return lspURLTemplate;
	}

	public void setLSPURLTemplate(String template) {
		this.lspURLTemplate = template;
	}

	public String getSPURLTemplate() {
		return spURLTemplate;
	}

	public void setSPURLTemplate(String template) {
		this.spURLTemplate = template;
	}
}
