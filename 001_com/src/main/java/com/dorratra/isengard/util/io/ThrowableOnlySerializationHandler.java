/*
 * Serializes only Throwables. It writes the class loader key for the object's class, followed by a
 * CustomSerializationThrowableCarrier holding the class name, message, cause and stack trace.
 * deserialize reads the same two items in the same order and rebuilds the Throwable through the
 * carrier using that key. Any other object is rejected with SerializationNotSupportedException.
 * The feedback channel and module given at construction are used for logging and are passed on to
 * the carrier's reconstitute.
 */
package com.dorratra.isengard.util.io;

import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.IKeyedClassLoader;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ThrowableOnlySerializationHandler implements ISerializationHandler {

    private static final String kLineSeparator = System
            .getProperty("line.separator");

    private final IModuleFeedbackChannel fFeedback;
    private final Module fModule;

    /**
     * Both arguments are required; deserialize logs through them and hands them to reconstitute.
     */
    public ThrowableOnlySerializationHandler(IModuleFeedbackChannel feedback,
            Module module) {
        CheckParameter.notNull("Feedback Channel", feedback);
        CheckParameter.notNull("Module", module);

        this.fFeedback = feedback;
        this.fModule = module;
    }

    /**
     * @see com.dorratra.isengard.util.io.ISerializationHandler#serialize(java.io.ObjectOutput,
     *      java.lang.Object, com.dorratra.util.io.IKeyedClassLoader)
     */
    public void serialize(ObjectOutput output, Object object,
            IKeyedClassLoader keyedClassLoader) throws IOException {

        // This check runs before anything is written, so a rejected object leaves the output
        // untouched.
        if (!(object instanceof Throwable)) {
            throw new SerializationNotSupportedException(object);
        }

        // Write out the classloader key to which this class belongs
        String classLoaderName = keyedClassLoader.getClassLoaderKey(object
                .getClass());

        Assertion.wilyAssert(classLoaderName != null, "Classloader for class "
                + object.getClass().getName() + " was not registered.");

        // The key goes first because deserialize reads it with readUTF before the carrier and
        // needs it to choose the class loader.
        output.writeUTF(classLoaderName);

        Throwable throwable = (Throwable) object;
        CustomSerializationThrowableCarrier carrier = new CustomSerializationThrowableCarrier(
                throwable);

        // Write an object which represents the external entity.
        output.writeObject(carrier);
    }

    /**
     * @see com.dorratra.isengard.util.io.ISerializationHandler#deserialize(java.io.ObjectInput,
     *      com.dorratra.util.io.IKeyedClassLoader)
     */
    public Object deserialize(ObjectInput input,
            IKeyedClassLoader keyedClassLoader) throws ClassNotFoundException,
            IOException {
        String classLoaderName = input.readUTF();

        // Read an object which represents the external entity.
        CustomSerializationThrowableCarrier carrier = (CustomSerializationThrowableCarrier) input
                .readObject();

        // debugging information for when explicit deserialization of the
        // Throwable object is required.
        if (carrier.atTopOfChain()) {
            // Only a carrier written at cause depth 0 is logged, so a chain of causes is reported
            // once, for its outermost Throwable. A null message gets the shorter log line.
            if (carrier.getMessage() == null) {
                this.fFeedback.verbose(this.fModule,
                        "Explicit Deserialization required for Throwable: "
                                + carrier.getClassName());
            } else {
                this.fFeedback.verbose(this.fModule,
                        "Explicit Deserialization required for Throwable: "
                                + carrier.getClassName() + "; with Message: "
                                + carrier.getMessage());
            }

            // The stack trace is appended only when debug output is enabled and the carrier has
            // one.
            if (this.fFeedback.isDebugEnabled()
                    && carrier.getStackTrace() != null) {
                this.fFeedback.debug(this.fModule, "Stacktrace: "
                        + kLineSeparator + carrier.getStackTrace());
            }
        }

        // Reconstitute the Throwable using this classloader.
        Throwable throwable = carrier.reconstitute(keyedClassLoader,
                classLoaderName, this.fFeedback, this.fModule);

        // This may be a CannotDeserializePlaceholderException rather than the sent class when the
        // carrier could not build the original.
        return throwable;
    }
}
