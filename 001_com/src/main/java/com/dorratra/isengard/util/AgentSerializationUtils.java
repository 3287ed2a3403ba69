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

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Utilities that agents can use to help with common tasks.
 *
 */
public class AgentSerializationUtils
{

	private static final IModuleFeedbackChannel kDebugFeedback = new SystemOutFeedbackChannel(
		"DEFAULT", SeverityLevel.DEBUG);

	/**
	 * The ClassLoaderManager to associate with an agent.
	 */
	public static final ClassLoaderManager kClassLoaderManager;

	/**
	 * A handy class loader that can be used for serializing and deserializing objects
	 */
	public static final IKeyedClassLoader kKeyedClassLoader;
	static
	{
		PostOfficeHub hub = new PostOfficeHub(new TransportConfiguration(),
			kDebugFeedback, new DefaultThreadFactory(true));
		kClassLoaderManager = hub.getClassLoaderManager();
		kKeyedClassLoader = kClassLoaderManager.getKeyedClassLoader();
	}

	private AgentSerializationUtils()
	{
	}

	/**
	 * Converts an object into a string that can then be sent over isengard for use by another
	 * agent. Currently it uses Java serialization to achieve this.
	 *
	 * @param serializableObject
	 *            the object to convert
	 * @return a string representing the object created.
	 */
	@SuppressWarnings("resource") // we are ignoring resource warnings
	public static String serializableObjectToString(Object serializableObject) throws IOException
	{
		NonSyncByteArrayOutputStream byteArrayOutputStream = new NonSyncByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
		objectOutputStream.writeObject(serializableObject);
		String result = StringUtils.byteArrayToString(byteArrayOutputStream.toByteArray());
		objectOutputStream.close();
		byteArrayOutputStream.close();
		return result;
	}

	/**
	 * Creates an object from the serialized string we received from the serializableObjectToString
	 * method. It makes assumptions about the objects you are creating (expecting that you are
	 * creating classes and subclasses that can be found within the classpath as that's what
	 * serializableObjectToString does).
	 *
	 * @param objectString
	 *            the object we are deserializing
	 * @return the object
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static Object getSerializableObjectFromString(String objectString) throws IOException,
		ClassNotFoundException
	{
		return getSerializableObjectFromString(objectString, null);
	}

	/**
	 * Creates an object from the serialized string we received from the serializableObjectToString
	 * method. It makes assumptions about the objects you are creating (expecting that you are
	 * creating classes and subclasses that can be found within the classpath as that's what
	 * serializableObjectToString does).
	 *
	 * @param objectString
	 *            the object we are deserializing
	 * @param cl
	 *            the class loader to use for the serialized class
	 * @return the object
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static Object getSerializableObjectFromString(String objectString, ClassLoader cl)
		throws IOException, ClassNotFoundException
	{
		return getSerializableObjectFromString(objectString, cl, null, null);
	}

	/**
	 * Creates an object from the serialized string we received from the serializableObjectToString
	 * method. It makes assumptions about the objects you are creating (expecting that you are
	 * creating classes and subclasses that can be found within the classpath as that's what
	 * serializableObjectToString does).
	 *
	 * @param objectString
	 *            the object we are deserializing
	 * @param cl
	 *            the class loader to use for the serialized class; the context class loader if null
	 * @param allowed
	 *            the array of class names allowed to be deserialized, may be null
	 * @param denied
	 *            the array of class names denied from being deserialized, may be null
	 * @return the object
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @exception SecurityException
	 * 					Thrown when deserializing a class that is denied
	 */
	@SuppressWarnings("resource") // we are ignoring resource warnings
	public static Object getSerializableObjectFromString(String objectString, ClassLoader cl,
		String[] allowed, String[] denied) throws IOException, ClassNotFoundException,
		SecurityException
	{
		byte[] byteArray = StringUtils.stringToByteArray(objectString);

		if (cl == null)
		{
			cl = Thread.currentThread().getContextClassLoader();
		}
		NonSyncByteArrayInputStream byteArrayInputStream = new NonSyncByteArrayInputStream(
			byteArray);
		ObjectInputStream objectInputStream = new SanitizingClassLoaderObjectInputStream(cl,
			byteArrayInputStream, allowed, denied);
		Object result = objectInputStream.readObject();
		objectInputStream.close();
		byteArrayInputStream.close();

		return result;
	}

	/**
	 * Converts an object into a byte array that can then be sent over isengard for use by
	 * another agent, using the IsengardObjectOutputStream.
	 *
	 * @param serializable
	 *            the object to convert
	 * @return a byte array representing the object.
	 */
	public static byte[] serializableObjectToByteArray(Object serializable) throws IOException
	{
		NonSyncByteArrayOutputStream byteOutputStream = new NonSyncByteArrayOutputStream();
		IsengardObjectOutputStream objectOutputStream = new IsengardObjectOutputStream(
			byteOutputStream, 2, kKeyedClassLoader, kDebugFeedback);
		objectOutputStream.writeObject(serializable);
		return byteOutputStream.toByteArray();
	}

	/**
	 * Creates an object from the serialized byte data we received from the
	 * serializableObjectToByteArray method.
	 *
	 * @param objectByteData
	 *            the data we are deserializing
	 * @return the object
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	@SuppressWarnings("resource") // we are ignoring resource warnings
	public static Object getSerializableObjectFromByteArray(byte[] objectByteData)
		throws IOException, ClassNotFoundException
	{
		NonSyncByteArrayInputStream byteInputStream = new NonSyncByteArrayInputStream(
			objectByteData);
		IsengardObjectInputStream objectInputStream = new IsengardObjectInputStream(
			kKeyedClassLoader, byteInputStream, kDebugFeedback);
		return objectInputStream.readObject();
	}

	/**
	 * Converts an object into a GZipped byte array. In addition the object will be serialized using
	 * the IsengardObjectOutputStream.
	 *
	 * @param parentObjectOutputStream
	 *            the parent stream the compressed stream is derived from
	 * @param object
	 *            the object to convert
	 * @return a compressed byte array representing the object.
	 */
	public static byte[] serializeObjectToCompressedByteArray(
		IsengardObjectOutputStream parentObjectOutputStream, Object object) throws IOException
	{
		NonSyncByteArrayOutputStream byteOutput = new NonSyncByteArrayOutputStream();
		GZIPOutputStream gzipOutput = new GZIPOutputStream(byteOutput)
		{
			{ // init block
				def.setLevel(java.util.zip.Deflater.BEST_SPEED);
			}
		};
		NonSyncBufferedOutputStream fastOutput = new NonSyncBufferedOutputStream(gzipOutput);
		IsengardObjectOutputStream zipObjectOut = new IsengardObjectOutputStream(
			parentObjectOutputStream, fastOutput);
		zipObjectOut.writeObject(object);
		zipObjectOut.close();

		return byteOutput.toByteArray();
	}

	/**
	 * Converts an Gzipped serialized byte array (which was serialized using the
	 * IsengardObjectOutputStream) into its corresponding java object.
	 *
	 * @param parentObjectInputStream
	 *            the parent stream the compressed stream is derived from
	 * @param inData
	 *            the compressed data
	 * @return the object
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static Object getCompressedSerializedObjectFromByteArray(
		IsengardObjectInputStream parentObjectInputStream, byte[] inData) throws IOException,
		ClassNotFoundException
	{
		NonSyncByteArrayInputStream byteInput = new NonSyncByteArrayInputStream(inData);
		FastGZIPInputStream gzipInput = new FastGZIPInputStream(byteInput);
		NonSyncBufferedInputStream fastInput = new NonSyncBufferedInputStream(gzipInput);
		IsengardObjectInputStream zipObjectInput = new IsengardObjectInputStream(
			parentObjectInputStream, fastInput);
		Object result = zipObjectInput.readObject();
		zipObjectInput.close();
		return result;
	}
}
