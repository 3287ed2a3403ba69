package com.dorratra.isengard.util.io;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.IKeyedClassLoader;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * This {@link Externalizable} transport for {@link Throwable}s carries the
 * class name, message, cause and stack trace of a <code>Throwable</code> so
 * that it can be reconstituted on the receiving side.
 */
public class CustomSerializationThrowableCarrier implements Externalizable {

    /** Serial UID for this <code>Exception</code> object. */
    private static final long serialVersionUID = 8356239793981136489L;

    private static final Class[] kThrowableParameterType = new Class[] { Throwable.class };
    private static final Class[] kStringParameterType = new Class[] { String.class };

    // Fields required for the emulation of Throwable transport.
    private static final Class[] kNoParameterTypes = new Class[0];
    private static final Object[] kNoArguments = new Object[0];
    private static final Integer kZero = Integer.valueOf(0);

    /**
     * This <code>ThreadLocal</code> variable keeps track of the current depth
     * within a chain of causes being written on this thread.
     */
    private static ThreadLocal sThrowableStackDepth = new ThreadLocal() {

        protected Object initialValue() {
            return kZero;
        }
    };

    // Throwable attributes persisted by this object.
    private String fClassName;
    private String fMessage;
    private Throwable fCause;
    private String fStackTrace;

    /**
     * The depth within the cause chain at which this carrier was written;
     * <code>0</code> for the outermost <code>Throwable</code> (used by
     * {@link #atTopOfChain()}).
     */
    private int fStackDepth;

    /**
     * Default constructor to be used by {@link #readExternal(ObjectInput)} only.
     */
    public CustomSerializationThrowableCarrier() {
    }

    /**
     * Create a new transport for the given <code>throwable</code>. This
     * <code>throwable</code> is used to initialize the fields to transport its
     * state.
     * 
     * @param throwable
     *            the <code>Throwable</code> to create the transport for
     */
    public CustomSerializationThrowableCarrier(Throwable throwable) {
        this.fClassName = throwable.getClass().getName();
        this.fMessage = throwable.getMessage();

        // Look up getCause() reflectively; on failure the cause stays unset.
        try {
            Method method = throwable.getClass().getMethod("getCause",
                    kNoParameterTypes);
            this.fCause = (Throwable) method.invoke(throwable, kNoArguments);
        } catch (Exception e) {
            // Ignored; the cause stays unset.
        }

        // Retrieve the stack trace.
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        throwable.printStackTrace(writer);
        this.fStackTrace = stringWriter.toString();
    }

    /**
     * Reconstitute the {@link Throwable} from the stored transport fields. If
     * it cannot be created, a {@link CannotDeserializePlaceholderException} is
     * returned instead.
     * 
     * @param keyedClassLoader
     *            the keyed class loader implementation to use.
     * @param classLoaderName
     *            the string representation of the {@link ClassLoader} to use
     *            for Throwable deserialization.
     * @param feedback
     *            a reference to the feedback channel for debugging information.
     * @param module
     *            the module representation for the request/response for which
     *            this method is being invoked.
     * @return the {@link Throwable} which was transported.
     */
    public Throwable reconstitute(IKeyedClassLoader keyedClassLoader,
            String classLoaderName, IModuleFeedbackChannel feedback,
            Module module) {
        // Construct an instance of the appropriate Throwable descendant.
        Throwable throwable = null;

        try {
            Class<?> clazz = keyedClassLoader.forName(classLoaderName,
                    getClassName());
            if (!Throwable.class.isAssignableFrom(clazz)) {
                throw new InvalidClassException("Class " + clazz
                        + " does not descend from Throwable");
            }

            Class<? extends Throwable> throwableClass = (Class<? extends Throwable>) clazz;

            if (getMessage() == null) {
                // An instance must be constructed with no-argument constructor.
                throwable = throwableClass.getConstructor().newInstance();
            } else {
                // An instance must be constructed with String constructor.
                Constructor<? extends Throwable> constructor = throwableClass
                        .getConstructor(kStringParameterType);
                throwable = constructor.newInstance(getMessage());
            }
        } catch (Throwable t) {
            // The Throwable could not be created; use a placeholder instead.
            throwable = new CannotDeserializePlaceholderException(
                    getClassName(), getMessage(), t.getMessage());
        }

        // Attempt to initialize the cause.
        tryInitCause(throwable, feedback, module);

        return throwable;
    }

    /**
     * Attempt to set the cause (if applicable) for the specified
     * <code>throwable</code>.
     * <p>
     * This method uses Java Reflection to invoke this method only in the case
     * that a cause is expected. This is because an existing invocation of
     * <code>Throwable.initCause()</code> makes it illegal to invoke it a second
     * time.
     * 
     * @param throwable
     *            the throwable to try setting the cause for.
     * @param feedback
     *            the feedback channel to log any debugging information
     *            concerning failed <code>Throwable.initCause()</code>
     *            invocations.
     * @param module
     *            the module representation for the request/response for which
     *            this method is being invoked.
     */
    private void tryInitCause(Throwable throwable,
            IModuleFeedbackChannel feedback, Module module) {
        if (getCause() != null) {
            try {
                Method method = throwable.getClass().getMethod("initCause",
                        kThrowableParameterType);
                method.invoke(throwable, getCause());
            } catch (Exception e) {
                feedback.debug(module,
                        "No initCause() for class: " + getClassName(), e);
            }
        }
    }

    /**
     * @return String encoded representation of the fully-qualified name of the
     *         throwable's class.
     */
    public String getClassName() {
        return this.fClassName;
    }

    /**
     * Return the message of the throwable.
     * 
     * @return String string representation of the message
     */
    public String getMessage() {
        return this.fMessage;
    }

    /**
     * Return the cause of the throwable, or <code>null</code> if there is none.
     * 
     * @return Throwable the throwable's cause
     */
    public Throwable getCause() {
        return this.fCause;
    }

    /**
     * Return the stack trace representation for the throwable.
     * 
     * @return String string representation of the stack trace
     */
    public String getStackTrace() {
        return this.fStackTrace;
    }

    /**
     * Return true if this carrier was written as the outermost
     * <code>Throwable</code> of a cause chain.
     * 
     * @return true if this carrier is at the top of the chain, false otherwise
     */
    public boolean atTopOfChain() {
        if (this.fStackDepth == 0) {
            return true;
        }

        return false;
    }

    /**
     * This is the deserialization method.
     */
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        this.fClassName = in.readUTF();

        this.fMessage = (String) in.readObject();

        // Read the stack depth for this object.
        this.fStackDepth = in.readInt();

        this.fCause = (Throwable) in.readObject();
        this.fStackTrace = in.readUTF();
    }

    /**
     * This is the serialization method.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.fClassName);
        out.writeObject(this.fMessage);

        // Store the current stack depth for this object.
        Integer stackDepth = (Integer) sThrowableStackDepth.get();
        this.fStackDepth = stackDepth.intValue();
        out.writeInt(this.fStackDepth);

        // Write the cause, if any, one level deeper.
        if (this.fCause != null) {
            // Increment the stack depth for this object.
            sThrowableStackDepth.set(this.fStackDepth + 1);
        }

        try {
            out.writeObject(this.fCause);
        } finally {
            // Restore the stack depth for this object after writing the cause.
            if (this.fCause != null) {
                sThrowableStackDepth.set(stackDepth);
            }
        }

        out.writeUTF(fitUTF(this.fStackTrace));

    }

    /**
     * Shorten the given string so that its modified UTF-8 encoding fits
     * within the 65535-byte limit of {@link ObjectOutput#writeUTF(String)}.
     */
    private static String fitUTF(String s) {
        int bytes = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            bytes += (c >= 0x0001 && c <= 0x007F) ? 1 : (c <= 0x07FF ? 2 : 3);
            if (bytes > 65535) {
                return s.substring(0, i);
            }
        }
        return s;
    }

}
