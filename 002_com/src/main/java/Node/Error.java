/*
 * A throwable that carries a remote exception's class name and message, with no stack trace of its
 * own.
 */
package Node;

public class Error extends Throwable
{
    private static final StackTraceElement[] kEmptyStackTrace = new StackTraceElement[0];
    private static final long serialVersionUID = 8121524829324041324L;

    public Error(String classname, String message)
    {
        // Produces "classname: message", or only the class name when message is null; a null
        // classname becomes the text "null".
        super(new StringBuilder(String.valueOf(classname)).append((message != null) ? (": " + message) : "").toString());
    }

    @Override
    public StackTraceElement[] getStackTrace()
    {
        return kEmptyStackTrace; // ignore local stack trace
    }
}
