package com.dorratra.isengard.util;

import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.postoffice.ClassLoaderManager;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.isengard.postofficehub.link.v1.IsengardObjectInputStream;
import com.dorratra.isengard.postofficehub.link.v1.IsengardObjectOutputStream;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.io.FastGZIPInputStream;
import com.dorratra.util.io.IKeyedClassLoader;
import com.dorratra.util.io.NonSyncBufferedInputStream;
import com.dorratra.util.io.NonSyncBufferedOutputStream;
import com.dorratra.util.io.NonSyncByteArrayInputStream;
import com.dorratra.util.io.NonSyncByteArrayOutputStream;
import com.dorratra.util.thread.DefaultThreadFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.input.ClassLoaderObjectInputStream;

/**
 * Basic static methods which can be used to manipulate serializable objects.
 * <p>
 * SerializationUtils can perform operations on strings, byte arrays, and
 * objects, returning references to different representations of the object.
 */
public class SerializationUtils {

    private static final IModuleFeedbackChannel kDebugFeedback = new SystemOutFeedbackChannel(
            "DEFAULT", SeverityLevel.DEBUG);

    public static final ClassLoaderManager kClassLoaderManager;
    @Deprecated
    public static final Map kRegisteredClassLoaders = Collections
            .unmodifiableMap(Collections.EMPTY_MAP);
    @Deprecated
    public static final Map kRegisteredClassLoadersByClassName = Collections
            .unmodifiableMap(Collections.EMPTY_MAP);
    public static final IKeyedClassLoader kKeyedClassLoader;

    static {
        PostOfficeHub hub = new PostOfficeHub(new TransportConfiguration(),
                kDebugFeedback, new DefaultThreadFactory(true));
        kClassLoaderManager = hub.getClassLoaderManager();
        kKeyedClassLoader = kClassLoaderManager.getKeyedClassLoader();
    }

    /** Utility class; not instantiable. */
    private SerializationUtils() {
    // Does nothing.
    }

    /**
     * Return a String encoded representation of a serializable object.
     * 
     * @param serializableObject
     *        object which implements the Serializable interface
     * @return String string encoded representation of the given object
     */
    public static String serializableObjectToString(Object serializableObject)
            throws IOException {
        NonSyncByteArrayOutputStream byteArrayOutputStream = null;
        ObjectOutputStream objectOutputStream = null;

        try {
            byteArrayOutputStream = new NonSyncByteArrayOutputStream();
            objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);

            objectOutputStream.writeObject(serializableObject);
            String result = StringUtils.byteArrayToString(byteArrayOutputStream
                    .toByteArray());
            return result;
        }

        finally {
            if (objectOutputStream != null) {
                objectOutputStream.close();
            }

            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }
        }

    }

    /**
     * Given a Base64-encoded string representation return an object
     * reconstructed from such.
     * <p>
     * This method should not be used when there is a possibility of
     * deserializing untrusted input, as the class loader used will be the
     * default ClassLoader returned by the current thread. Use one of the
     * following methods instead:
     * <ul>
     * <li>{@link #getSerializableObjectFromBase64String(String, ClassLoader)}</li>
     * <li>
     * {@link #getSerializableObjectFromBase64String(String, ClassLoader, String[], String[])}
     * </li>
     * </ul>
     * 
     * @param objectString
     *        String representation of the object to be restored (must be in a
     *        Base64 format)
     * @return Object object reconstructed from the given string
     * @throws IllegalArgumentException
     *         if the string is not a Base64 encoded string
     * @deprecated use the following methods within this class instead:
     *             <ul>
     *             <li>
     *             {@link #getSerializableObjectFromBase64String(String, ClassLoader)}
     *             </li>
     *             <li>
     *             {@link #getSerializableObjectFromBase64String(String, ClassLoader, String[], String[])}
     *             </li>
     *             </ul>
     */
    @Deprecated
    public static Object getSerializableObjectFromBase64String(String objectString)
            throws IllegalArgumentException, IOException,
            ClassNotFoundException {
        return getSerializableObjectFromBase64String(objectString, null);
    }

    /**
     * Given a Base64-encoded string representation return an object
     * reconstructed from such.
     * <p>
     * This method should not be used when there is a possibility of
     * deserializing untrusted input, as a malicious object may be constructed
     * within any class which has been loaded by the provided ClassLoader.
     * 
     * @param objectString
     *        String representation of the object to be restored (must be in a
     *        Base64 format)
     * @param cl
     *        ClassLoader used to load classes as they are deserialized from the
     *        provided String.
     * @return Object object reconstructed from the given string
     * @throws IllegalArgumentException
     *         if the string is not a Base64 encoded string
     */
    public static Object getSerializableObjectFromBase64String(
            String objectString, ClassLoader cl) throws IllegalArgumentException,
            IOException, ClassNotFoundException {
        // use the current thread's class loader if none was passed in
        if (cl == null) {
            cl = Thread.currentThread().getContextClassLoader();
        }
        byte[] encoded = objectString.getBytes();

        // check if the string argument is not Base64 encoded string and throw
        // an Exception if that is the case.
        if (!Base64.isBase64(encoded)) {
            throw new IllegalArgumentException(
                    "string array is not base 64 encoded: " + objectString);
        }

        byte[] byteArray = Base64.decodeBase64(encoded);

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                byteArray);
        ObjectInputStream objectInputStream = new ClassLoaderObjectInputStream(
                cl, byteArrayInputStream);

        return objectInputStream.readObject();
    }
    
    /**
     * Return an Object reconstructed from a given String representation which
     * is in a Base64-encoded format.
     * <p>
     * 
     * @param objectString
     *        String representation of the object to be restored (must be in a
     *        Base64 format)
     * @param cl
     *        ClassLoader used to load classes as they are deserialized from the
     *        provided String.
     * @param allowedClasses
     *        an array of fully-qualified class names which may be deserialized.
     * @param deniedClasses
     *        an array of fully-qualified class names which will <em>not</em> be
     *        deserialized.
     * @return Object object reconstructed from the given string
     * @throws IllegalArgumentException
     *         if the string is not a Base64 encoded string
     * @throws SecurityException
     *         if an attempt is made to deserialize a class which is not allowed
     *         or is explicitly denied.
     */
    public static Object getSerializableObjectFromBase64String(
            String objectString, ClassLoader cl, String[] allowedClasses,
            String[] deniedClasses) throws IllegalArgumentException,
            IOException, ClassNotFoundException, SecurityException {
        // use the current thread's class loader if none was passed in
        if (cl == null) {
            cl = Thread.currentThread().getContextClassLoader();
        }
        byte[] encoded = objectString.getBytes();

        // check if the string argument is not Base64 encoded string and throw
        // an Exception if that is the case.
        if (!Base64.isBase64(encoded)) {
            throw new IllegalArgumentException(
                    "string array is not base 64 encoded: " + objectString);
        }

        byte[] byteArray = Base64.decodeBase64(encoded);

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                byteArray);
        ObjectInputStream objectInputStream = new SanitizingClassLoaderObjectInputStream(
                cl, byteArrayInputStream, allowedClasses, deniedClasses);

        return objectInputStream.readObject();
    }

    /**
     * Return a Base64-encoded string representation of a serializable object.
     * 
     * @param serializableObject
     *        object which implements the Serializable interface
     * @return String string representation of the given object
     */
    public static String serializableObjectToBase64String(
            Serializable serializableObject) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(
                byteArrayOutputStream);

        objectOutputStream.writeObject(serializableObject);

        byte[] byteArray = byteArrayOutputStream.toByteArray();

        byte[] encoded = Base64.encodeBase64(byteArray);

        return new String(encoded);
    }

    /**
     * Given a String representation, return an object reconstructed from such.
     * <p>
     * This method should not be used when there is a possibility of
     * deserializing untrusted input, as the class loader used will be the
     * default ClassLoader returned by the current thread. Use one of the
     * following methods instead:
     * <ul>
     * <li>{@link #getSerializableObjectFromString(String, ClassLoader)}</li>
     * <li>
     * {@link #getSerializableObjectFromString(String, ClassLoader, String[], String[])}
     * </li>
     * </ul>
     * 
     * @param objectString
     *        String representation of the object to be restored
     * @deprecated use the following methods within this class instead:
     *             <ul>
     *             <li>
     *             {@link #getSerializableObjectFromString(String, ClassLoader)}
     *             </li>
     *             <li>
     *             {@link #getSerializableObjectFromString(String, ClassLoader, String[], String[])}
     *             </li>
     *             </ul>
     * @return Object object reconstructed from the given string
     */
    @Deprecated
    public static Object getSerializableObjectFromString(String objectString)
            throws IOException, ClassNotFoundException {
        return getSerializableObjectFromString(objectString, null);
    }

    /**
     * Given a string representation return an object reconstructed from such.
     * <p>
     * This method should not be used when there is a possibility of
     * deserializing untrusted input, as a malicious object may be constructed
     * within any class which has been loaded by the provided ClassLoader.
     * 
     * @param objectString
     *        String representation of the object to be restored
     * @param cl
     *        ClassLoader used to load classes as they are deserialized from the
     *        provided String.
     * @return Object object reconstructed from the given string
     */
    public static Object getSerializableObjectFromString(
            String objectString, ClassLoader cl) throws IOException,
            ClassNotFoundException {
        byte[] byteArray = StringUtils.stringToByteArray(objectString);

        // Use the current thread's class loader if none was passed in.
        if (cl == null) {
            cl = Thread.currentThread().getContextClassLoader();
        }

        NonSyncByteArrayInputStream byteArrayInputStream = new NonSyncByteArrayInputStream(
                byteArray);
        ObjectInputStream objectInputStream = new ClassLoaderObjectInputStream(
                cl, byteArrayInputStream);

        return objectInputStream.readObject();
    }

    /**
     * Given a string representation return an object reconstructed from such.
     * <p>
     * 
     * @param objectString
     *        String representation of the object to be restored
     * @param cl
     *        ClassLoader used to load classes as they are deserialized from the
     *        provided String.
     * @param allowedClasses
     *        an array of fully-qualified class names which may be deserialized.
     * @param deniedClasses
     *        an array of fully-qualified class names which will <em>not</em> be
     *        deserialized.
     * @return Object object reconstructed from the given string
     * @throws SecurityException
     *         if an attempt is made to deserialize a class which is not allowed
     *         or is explicitly denied.
     */
    public static Object getSerializableObjectFromString(
            String objectString, ClassLoader cl, String[] allowedClasses,
            String[] deniedClasses) throws IOException, ClassNotFoundException,
            SecurityException {
        byte[] byteArray = StringUtils.stringToByteArray(objectString);

        // Use the current thread's class loader if none was passed in.
        if (cl == null) {
            cl = Thread.currentThread().getContextClassLoader();
        }

        NonSyncByteArrayInputStream byteArrayInputStream = new NonSyncByteArrayInputStream(
                byteArray);
        ObjectInputStream objectInputStream = new SanitizingClassLoaderObjectInputStream(
                cl, byteArrayInputStream, allowedClasses, deniedClasses);

        return objectInputStream.readObject();
    }

    /**
     * Return a byte array representation from a serializable object.
     * 
     * @param serializable
     *        a Serializable object
     * @return byte[] an array of bytes which represents the given object
     * @throws IOException
     *         if the serializable object cannot be represented with the
     *         current serialization format
     */
    public static byte[] serializableObjectToByteArray(Object serializable)
            throws IOException {
        NonSyncByteArrayOutputStream byteStream = new NonSyncByteArrayOutputStream();
        IsengardObjectOutputStream outputStream = new IsengardObjectOutputStream(
                byteStream, 2, kKeyedClassLoader, kDebugFeedback);
        outputStream.writeObject(serializable);
        return byteStream.toByteArray();
    }

    /**
     * Return an object representation from a byte array created by
     * {@link #serializableObjectToByteArray(Object)}.
     * 
     * @param bytes
     *        a byte array
     * @return an object the byte array represents
     * @throws IOException
     *         if the byte array cannot be deserialized with the current
     *         serialization format
     */
    public static Object getSerializableObjectFromByteArray(byte[] bytes)
            throws IOException, ClassNotFoundException {
        NonSyncByteArrayInputStream byteStream = new NonSyncByteArrayInputStream(
                bytes);
        IsengardObjectInputStream inputStream = new IsengardObjectInputStream(
                kKeyedClassLoader, byteStream, kDebugFeedback);
        return inputStream.readObject();
    }

    public static byte[] serializeObjectToCompressedByteArray(
            IsengardObjectOutputStream parentOutStream, Object object)
            throws IOException {
        NonSyncByteArrayOutputStream byteOutput = new NonSyncByteArrayOutputStream();
        GZIPOutputStream gzipOutput = new GZIPOutputStream(byteOutput) {
            {
                // Use the fastest compression level.
                def.setLevel(Deflater.BEST_SPEED);
            }
        };

        NonSyncBufferedOutputStream fastOutput = new NonSyncBufferedOutputStream(
                gzipOutput);
        IsengardObjectOutputStream zipObjectOut = new IsengardObjectOutputStream(
                parentOutStream, fastOutput);

        zipObjectOut.writeObject(object);
        zipObjectOut.close();

        return byteOutput.toByteArray();
    }

    public static Object getCompressedSerializedObjectFromByteArray(
            IsengardObjectInputStream parentInputStream, byte[] inData)
            throws IOException, ClassNotFoundException {
        NonSyncByteArrayInputStream byteInput = new NonSyncByteArrayInputStream(
                inData);
        FastGZIPInputStream gzipInput = new FastGZIPInputStream(byteInput);
        NonSyncBufferedInputStream fastInput = new NonSyncBufferedInputStream(
                gzipInput);

        IsengardObjectInputStream zipObjectInput = new IsengardObjectInputStream(
                parentInputStream, fastInput);

        Object result = zipObjectInput.readObject();
        zipObjectInput.close();

        return result;
    }
}
