package Node;

/**
 * An error reported from Node.js, identified by its class name and message.
 * It carries no Java stack trace.
 */
public class Error extends Throwable {

	private static final StackTraceElement[] kEmptyStackTrace = new StackTraceElement[0];
	private static final long serialVersionUID = 8121524829324041324L;

	/**
	 * Produces "classname: message", or just the class name when message is null.
	 */
	public Error(String classname, String message) {
		super(classname + ((message != null) ? (": " + message) : ""));
	}

	/**
	 * Always the same empty array, so no Java frames are shown.
	 */
	@Override
	public StackTraceElement[] getStackTrace() {
		return kEmptyStackTrace;
	}
}
