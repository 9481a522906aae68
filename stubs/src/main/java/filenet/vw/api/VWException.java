// Stand-in for the process engine client API (filenet.vw.api): VWException.
package filenet.vw.api;

public class VWException extends Exception {
	private static final long serialVersionUID = 1L;

	public VWException(String message) {
		super(message);
	}
}
