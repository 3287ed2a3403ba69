package com.dorratra.isengard.postofficehub.link.v1;

import com.dorratra.isengard.data.IIsengardReadResolve;
import com.dorratra.isengard.data.IIsengardStaticExternalizable;
import com.dorratra.isengard.messageprimitives.InterfaceUtilities;
import com.dorratra.isengard.messageprimitives.InterfaceVersionException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postofficehub.link.NonTerminalIOException;
import com.dorratra.isengard.util.io.DefaultSerializationHandler;
import com.dorratra.isengard.util.io.ISerializationHandler;
import com.dorratra.isengard.util.io.WireFormatClassNameMapper;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.org.apache.commons.io.input.CountingInputStream;
import com.dorratra.util.adt.IntHashMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.IConstructorExternalizable;
import com.dorratra.util.io.IKeyedClassLoader;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * Deserializes objects sent over an Isengard connection.
 */
public class IsengardObjectInputStream implements ObjectInput {
	private static Module sModule = new Module("IsengardObjectInputStream");
	private static Class[] kZeroLengthClassArray = new Class[0];
	private IModuleFeedbackChannel fFeedback;
	/** Used to create classes from class names as the stream is deserialized. */
	private final IKeyedClassLoader fKeyedClassLoader;
	private final ISerializationHandler fSerializationHandler;

	private DataInputStream fIn;
	
	/** Used to keep track of how many bytes have been read from the stream **/
	private CountingInputStream fCountingInputStream;
	
	/**
	 * Keeps track of variables used for streams in the stream object
	 */
	private StreamState fStreamState;

	private Address fLastMessageSourceAddress;
	
	/*
	 * Saves the version of this stream object.
	 * 
	 * The first byte read from the stream is the packet format, which is saved as the stream version.
	 */
	private int fStreamVersion;

	/** Used to pass this object to external objects when deserializing them. */
	private Object[] fThisAsObjectArray;

	public IsengardObjectInputStream(IKeyedClassLoader classLoader, InputStream in, IModuleFeedbackChannel feedback)
			throws IOException {
		this(classLoader, in, new DefaultSerializationHandler(), feedback);
	}
	
	public IsengardObjectInputStream(IsengardObjectInputStream ioStreamObj, InputStream in) throws IOException {
		this(ioStreamObj.getKeyedClassLoader(),
			 in,
			 ioStreamObj.getSerializationHandler(), 
			 ioStreamObj.getModuleFeedback(),
			 ioStreamObj.getStreamState()
		);
	}
	
	private StreamState getStreamState() {
		return fStreamState;
	}

	public IsengardObjectInputStream(IKeyedClassLoader classLoader, InputStream in, ISerializationHandler serializationHandler, IModuleFeedbackChannel feedback)
			throws IOException {
		this(classLoader,in,serializationHandler,feedback,new StreamState());
	}

	public IsengardObjectInputStream(IKeyedClassLoader classLoader, InputStream in, ISerializationHandler serializationHandler, IModuleFeedbackChannel feedback, StreamState streamState)
			throws IOException {
		CheckParameter.notNull("Input Stream", in);
		CheckParameter.notNull("KeyedClassloader", classLoader);
		CheckParameter.notNull("Serialization Handler", serializationHandler);
		CheckParameter.notNull("Feedback Channel", feedback);
		
		fStreamState = streamState;

		fFeedback = feedback;
		fKeyedClassLoader = classLoader;
		
		// The first byte is the packet format version; only versions 1 and 2 are supported.
		fStreamVersion = in.read();
		if ( fStreamVersion < 1 || fStreamVersion > 2 ) {
			throw new IOException("Expected Isengard v1 protocol instead of version " + fStreamVersion);
		}

		fSerializationHandler = serializationHandler;
		
		/*
		 * Count the bytes read so the rest of a bad object graph can be skipped.
		 */
		fCountingInputStream = new CountingInputStream(in);
		fIn = new DataInputStream(fCountingInputStream);

		fThisAsObjectArray = new Object[] { this };
	}

	/** Used to reset the underlying input stream if required */
	public void updateInputStream(InputStream in) {
		CheckParameter.notNull("Input Stream", in);
		fCountingInputStream = new CountingInputStream(in);
		fIn = new DataInputStream(fCountingInputStream);
	}

	public IKeyedClassLoader getKeyedClassLoader() {
		return fKeyedClassLoader;
	}

	@Override
	public int available() throws IOException {
		return fIn.available();
	}

	@Override
	public int read() throws IOException {
		return fIn.read();
	}

	@Override
	public void close() throws IOException {
		fIn.close();
	}

	@Override
	public long skip(long n) throws IOException {
		return fIn.skip(n);
	}

	/**
	 * Should not be called; readFully should be used instead, since this may
	 * not return all of the requested data.
	 */
	@Override
	public int read(byte[] b) throws IOException {
		Assertion.unimplemented("Introscope code should use readFully() - this call doesn't always return all " +
				"the data that you want");
		return fIn.read(b);
	}

	/**
	 * Should not be called; readFully should be used instead, since this may
	 * not return all of the requested data.
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		Assertion.unimplemented("Introscope code should use readFully() - this call doesn't always return all " +
		"the data that you want");
		return fIn.read(b, off, len);
	}

	/**
	 * Clears the object map.
	 */
	private void reset() {
		fStreamState.fObjectMap = new IntHashMap();
	}

	/**
	 * Clears the cached maps.
	 */
	private void resetCache() {
		if (getFeedbackChannel().isVerboseEnabled()) {
			getFeedbackChannel().verbose(
					"Resetting the IsengardObjectInputStream Cache:  " +
					"fCachedObjects Size before the reset= " + fStreamState.fCachedObjects.size()
					+ " for Message Source Address: " + getLastMessageSourceAddress());
		}
		fStreamState.fCachedObjects = new IntHashMap();
		fStreamState.fCachedStrings = new IntHashMap();
	}

	/*
	 * This deserializes an object sent by IsengardObjectOutputStream.
	 * (non-Javadoc)
	 * @see java.io.ObjectInput#readObject()
	 */
	@Override
	public Object readObject() throws ClassNotFoundException, IOException {

		if (isStartObjectGraph()) {
			setUpStartObjectGraph();
		}

		// Keep track of whether the payload was parsed successfully, so we know
		// whether to reset the cache and object count.
		boolean throwingException = false;
		int control = readByte();

        // 74 clears the object map, 86 clears the cached maps
        if (control == 74) {
        	reset();
            control = readByte();
        }
        if (control == 86) {
        	resetCache();
            control = readByte();
        }

		try {
			if (control != 72) {
				throw new StreamCorruptedException("Invalid control byte: " + control);
			}

			int code = readByte();
			if (code == 67) {
				return null;
			} else if (code == 84) {
				// Retrieve a previously cached object.
				int key = readInt();
				Object result = fStreamState.fCachedObjects.get(key);

				if (result == null) {
					throw new InvalidClassException("Invalid object cached object reference (" + key
							+ ") due to previous bad object.");
				}

				if (IsengardObjectStreamConstants.kDebugStream) {
					getFeedbackChannel().warn(sModule, "Read cached object " + key + ": " + result.getClass());
				}

				return result;
			} else if (code == 64) {
				// Retrieve an object from the object cache.
				int key = readInt();
				Object result = fStreamState.fObjectMap.get(key);

				if (result == null) {
					throw new InvalidClassException("Invalid object cache reference (" + key
							+ ") due to previous bad object.");
				}

				if (IsengardObjectStreamConstants.kDebugStream) {
					getFeedbackChannel().warn(sModule, "Read cached object " + key + ": " + result.getClass());
				}

				return result;
			} else if (code == 83) {
				// Read a completely new Isengard Externalizable object.
				int key = readInt();

				Object result = readIsengardDataObject(key, fStreamState.fCachedObjects);
				fStreamState.fCachedObjects.put(key, result);
				return result;
			} else if (code == 65) {
				// Read a completely new Isengard Externalizable object.
				int key = readInt();
				
				Object result = readIsengardDataObject(key, fStreamState.fObjectMap);
				fStreamState.fObjectMap.put(key, result);
				return result;
				
			} else if (code == 85) {
				// Handle a serializable object
				int key = readInt();
				Object result = readSerializable(key, fStreamState.fCachedObjects);
				fStreamState.fCachedObjects.put(key, result);
				return result;
			} else if (code == 66) {
				// Handle a serializable object
				int key = readInt();
				Object result = readSerializable(key, fStreamState.fObjectMap);
				fStreamState.fObjectMap.put(key, result);
				return result;
			} else if (code == 68) {
				// Read in the description.
				ClassDescriptor classDesc = readClass();

				if (IsengardObjectStreamConstants.kDebugStream) {
					getFeedbackChannel().warn(sModule, "Read object array " + classDesc.getUnderlyingClass());
				}

				int size = readInt();
				Object result[] = (Object[]) Array.newInstance(classDesc.getUnderlyingClass().getComponentType(), size);

				// Read in each object. Serialization works this way.
				for (int i = 0; i < size; i++) {
					result[i] = readObject();
				}

				return result;
			}

			throw new StreamCorruptedException("Invalid control code: " + code);
		} catch (ClassNotFoundException cnfe) {
			getFeedbackChannel().warn(sModule, cnfe.getMessage());
			throwingException = true;
			throw cnfe;
		} catch (NoClassDefFoundError ncfe) {
			getFeedbackChannel().warn(sModule, ncfe.getMessage());
			throwingException = true;
			throw ncfe;
		} catch (IOException ioe) {
			getFeedbackChannel().warn(sModule, ioe.getMessage());
			throwingException = true;
			throw ioe;
		} catch (InstantiationException e) {
			getFeedbackChannel().warn(sModule, e.getMessage());
			throwingException = true;
			throw new IOException(e.toString());
		} catch (IllegalAccessException e) {
			getFeedbackChannel().warn(sModule, e.getMessage());
			throwingException = true;
			throw new IOException(e.toString());
		} catch (StackOverflowError soe) {
			getFeedbackChannel().warn(sModule, soe.getMessage());
			throwingException = true;
			throw new NonTerminalIOException(soe.toString(), true);
		} finally {
			if ( throwingException ) {
				resetObjectCount();
				skipToNextObjectGraph();
			} else {
				decrementObjectCount();
			}
		}

	}

	/**
	 * Returns true if the current nested object count is 0, indicating that we
	 * are about to start reading an object graph.
	 */
	private boolean isStartObjectGraph() {
		if (fStreamState.fNestedObjectCount++ == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Sets the proper values at the start of an object graph. This handles:
	 * 1. Reading the object graph length and setting the length accordingly.
	 * 2. Resetting the count of bytes read from the underlying layer.
	 * 3. Resetting the top-level object.
	 */
	private void setUpStartObjectGraph() throws IOException {

		fStreamState.fCurrentObjectGraphLength = readInt();
		fCountingInputStream.resetCount();
		fStreamState.fTopLevelObject = null;
	}

	/**
	 * Decrements the current object count.
	 */
	private void decrementObjectCount() {
		--fStreamState.fNestedObjectCount;
	}

	/**
	 * Resets the object count. This should occur when we are skipping past
	 * remaining bytes
	 */
	private void resetObjectCount() {
		fStreamState.fNestedObjectCount = 0;
	}

	/**
	 * Skips to the next object graph.
	 */
	private void skipToNextObjectGraph() throws IOException {

		if (fStreamState.fCurrentObjectGraphLength > 0) {
			
			//If correctly deserialized, fCurrentObjectGraphLength is equal to fCountingInputStream.getCount()
			//In case of message corruption, current objectGraph length is less than or greater than fCountingInputStream.getCount()
			//So, we should skip up to the current object graph's length from fCountingInputStream.getCount()
			//In case the fCountingInputStream.getCount() > current objectGraph length, we should not skip
			int expectedSkippedBytes = Math.max(fStreamState.fCurrentObjectGraphLength - fCountingInputStream.getCount(), 0);
			long actualSkippedBytes = 0;
			
			actualSkippedBytes = fIn.skip(expectedSkippedBytes);
			if(IsengardObjectStreamConstants.kDebugStream){
				getFeedbackChannel().warn(sModule, "Expected skipped bytes= " + expectedSkippedBytes
						+ ", actual skipped bytes= " + actualSkippedBytes);
			}
			
			//Reset the counter and the object graph length
			fCountingInputStream.resetCount();
			fStreamState.fCurrentObjectGraphLength = -1;
		}
	}

	/**
	 * Read the next class from the stream.
	 */
	public ClassDescriptor readClass() throws IOException, ClassNotFoundException {
		int code = readByte();
		int id = readInt();
		
		ClassDescriptor desc = null;
		Class clazz = null;
		
		if ( code == 69 ) {
			desc = (ClassDescriptor)fStreamState.fCachedObjects.get(id);
			if(desc == null) {
				printObjectMap();
				printCachedObjects();
				boolean temp = fStreamState.fCachedObjects.containsKey(id);
				String message = "Internal cache is corrupt. Cannot determine class type for Object " + id + ". " + "A prior class deserialization error may have corrupted the cache. And fStreamState.fCachedObjects.containsKey(id) returned:"+temp;
	
				throw new CacheCorruptionException(message);
			}
		} else if ( code == 70 ) {
			// Read the class loader name.
			String classLoaderName = fIn.readUTF();

			// Read the class name.
			String className = fIn.readUTF();

			// Map the wire format class name to the internal class name.
			className = WireFormatClassNameMapper.mapWireToInternal(className);
			
			try {
				if (className.equals("long")) {
					clazz = Long.TYPE;
				} else if (className.equals("int")) {
					clazz = Integer.TYPE;
				} else if (className.equals("boolean")) {
					clazz = Boolean.TYPE;
				} else if (className.equals("short")) {
					clazz = Short.TYPE;
				} else if (className.equals("char")) {
					clazz = Character.TYPE;
				} else if (className.equals("byte")) {
					clazz = Byte.TYPE;
				} else if (className.equals("double")) {
					clazz = Double.TYPE;
				} else if (className.equals("float")) {
					clazz = Float.TYPE;
				} else {
					clazz = fKeyedClassLoader.forName(classLoaderName, className);
				}
				
			} catch (ClassNotFoundException e) {
				if (className.equals("long")) {
					clazz = Long.TYPE;
				} else if (className.equals("int")) {
					clazz = Integer.TYPE;
				} else if (className.equals("boolean")) {
					clazz = Boolean.TYPE;
				} else if (className.equals("short")) {
					clazz = Short.TYPE;
				} else if (className.equals("char")) {
					clazz = Character.TYPE;
				} else if (className.equals("byte")) {
					clazz = Byte.TYPE;
				} else if (className.equals("double")) {
					clazz = Double.TYPE;
				} else if (className.equals("float")) {
					clazz = Float.TYPE;
				} else {
					StringBuilder messageBuffer = new StringBuilder();
					
					if ( classLoaderName != null && !classLoaderName.isEmpty() ) {
						messageBuffer.append("Classloader \"");
						messageBuffer.append(classLoaderName);
						messageBuffer.append("\" is not registered.  ");
					} 

					messageBuffer.append("Object of type \"");
					messageBuffer.append(className);
					messageBuffer.append("\" cannot be deserialized from loader: ");
					messageBuffer.append(classLoaderName);
					
					getFeedbackChannel().error(sModule, messageBuffer.toString());
					throw new ClassNotFoundException(messageBuffer.toString());
				}
			}
			
			desc = new ClassDescriptor(clazz);
			fStreamState.fCachedObjects.put(id, desc);
		}
		else {
			throw new StreamCorruptedException("Invalid class code: " + code);
		}
		return desc;
	}

	/**
	 * For debugging purposes, we write all objects for logs, to check for the contents of fCachedObjects
	 */
	private void printCachedObjects() {
		Iterator it = fStreamState.fCachedObjects.entrySet().iterator();
		StringBuilder buf = new StringBuilder("Dumping contents of fCachedObjects:\n");
		while (it.hasNext()) {
			IntHashMap.Entry entry = (IntHashMap.Entry)it.next();
			buf.append(entry.getKey());
			buf.append(" -> ");
			try {
				buf.append(entry.getValue());
			} catch (Exception ex) {
				buf.append("?");
			}
			buf.append("\n");
		}
		getFeedbackChannel().info(sModule, buf.toString());
	}

	/**
	 * Read the next method from the stream.
	 */
	public Method readMethod(int interfaceVersion) throws IOException, ClassNotFoundException,
			InterfaceVersionException {
		Method method = null;

		int code = readByte();
		int id = readInt();

		if (code == 88) {
			method = (Method) fStreamState.fCachedObjects.get(id);
		} else if (code == 87) {
			// Read the class.
			ClassDescriptor clazz = readClass();

			// Read the method name.
			String methodName = fIn.readUTF();

			// Read the parameter types as an object array.
			Class paramTypes[] = (Class[]) readObject();

			int version = InterfaceUtilities.getInterfaceVersion(clazz.getUnderlyingClass());

			if (version != interfaceVersion) {
				throw new InterfaceVersionException(methodName, interfaceVersion);
			}

			// The class must exist. Try to find the method.
			try {
				method = clazz.getUnderlyingClass().getDeclaredMethod(methodName, paramTypes);

				Assertion.wilyAssert(method != null);
				fStreamState.fCachedObjects.put(id, method);
			} catch (SecurityException e) {
				throw new IOException("Caught exception: " + e.getMessage());
			} catch (NoSuchMethodException e) {
				throw new IOException("No method exception: " + e.getMessage());
			}
		} else {
			throw new StreamCorruptedException("Invalid method code: " + code);
		}

		return method;
	}

	/**
	 * Reads an Isengard Externalizable data object from the stream.
	 */
	private Object readIsengardDataObject(int key, IntHashMap cache) throws IOException, ClassNotFoundException {
		ClassDescriptor descriptor = readClass();
		
		Class clazz = descriptor.getUnderlyingClass();
		Object result = null;

		if (IsengardObjectStreamConstants.kDebugStream) {
			getFeedbackChannel().warn(sModule, "Read new Isengard object " + key + ": " + clazz);
		}
		if (descriptor.isConstructorExternalizable()) {
			
			try {
				// invoke the constructor and cache the object in case there is a problem reading it
				result = descriptor.getDeserializeConstructor().newInstance(fThisAsObjectArray);
				cache.put(key, result);
				
			} catch (IllegalAccessException t) {
				// Most probably there is a private constructor. Can't do much
				// about this.
				getFeedbackChannel().error(
						"Illegal Access Exception trying to construct class " + clazz
								+ ". The class is probably private.");
				throw (IOException) new IOException(
						"Illegal Access Exception trying to construct class " + clazz
								+ ". The class is probably private.").initCause(t);
				
			} catch (InvocationTargetException t) {
				// This means there was an error in the constructor. Throw
				// up this exception.
				Throwable targetException = t.getTargetException();
				if(targetException instanceof IOException)
				{
					throw (IOException)targetException;
				}
				else if(targetException instanceof ClassNotFoundException)
				{
					throw (ClassNotFoundException)targetException;
				}
				else
				{
					throw (IOException) new IOException("Unexpected constructor exception " +  targetException).initCause(t);
				}
			}catch(Throwable t){
				throw (IOException) new IOException("Caught unexpected exception " +
						t + " while deserializing class " + clazz).initCause(t);
			}
		} else if( descriptor.isStaticConstructor() ) {
			
			try {
				// Invoke the static method readExternal in the class and cache it in case there is a problem
				Method m = clazz.getMethod("readExternal", new Class[]{ObjectInput.class});
				m.setAccessible(true);
				result = m.invoke(null, this);
				cache.put(key, result);
				
			} catch (NoSuchMethodException t) {
				getFeedbackChannel().error("Failed to find static readExternal() method in class " + clazz, t);
				throw new IOException("Failed to find static readExternal() method in class " + clazz, t);
			}catch (InvocationTargetException t) {
				Throwable caught = t.getTargetException();
				if(caught instanceof IOException) {
					throw (IOException)caught;
				} else if(caught instanceof ClassNotFoundException) {
					throw(ClassNotFoundException)caught;
				} else {
					getFeedbackChannel().error("Unexpected InvocationTargetException while deserializing class " + clazz, t);
					throw new IOException("Unexpected exception caught while deserializing class " + clazz, t);
				}
			} catch (Throwable t) {
				getFeedbackChannel().error("Unexpected exception caught while deserializing class " + clazz, t);
				throw new IOException("Unexpected exception caught while deserializing class " + clazz, t);
			}
		}
		//If not instanceof IConstructorExternalizable or IIsengardStaticExternalizable, then try and invoke the zero-arg constructor
		else {
			if (!Externalizable.class.isAssignableFrom(clazz)) {
				throw new InvalidClassException(clazz.getName(), "Class is not Externalizable");
			}
			try {
				result = descriptor.getDeserializeConstructor().newInstance(null);
			} catch (IllegalAccessException t) {
				// Most probably there is a private constructor. Can't do much about this.
				getFeedbackChannel().error("Illegal Access Exception trying to construct class " + clazz + ". The class is probably private.");
				throw (IOException) new IOException("Illegal Access Exception trying to construct class " + clazz + ". The class is probably private.").initCause(t);
			} catch (InvocationTargetException e) {
				getFeedbackChannel().error("Exception in constructor of " + clazz, e);
				throw (InvalidClassException) new InvalidClassException("Unable to create instance of " + clazz).initCause(e);
			} catch(Exception e){
				throw (InvalidClassException)new InvalidClassException("Unable to create instance of " + clazz.getName()
						+ ": " + e.toString()).initCause(e);
			}
			
			cache.put(key, result);
			
			//For debugging purposes..
			if(fStreamState.fTopLevelObject == null)
			{
				fStreamState.fTopLevelObject = result;
			}
			
			try {
				((Externalizable) result).readExternal(this);
			} catch (IOException e) {
				getFeedbackChannel().debug("Caught IO Exception while deserializing object. Stream probably corrupt. Last deserialized class: " + fStreamState.fLastClassDeserialized.getClass().getName(), e);
				throw e;
			}

		}
		
		if (descriptor.isReadResolve()) {
			result = ((IIsengardReadResolve) result).readResolve();
			cache.put(key, result);
		}

		if (IsengardObjectStreamConstants.kDebugStream) {
			if ( result != null )
				getFeedbackChannel().warn(sModule, "  Object Value: " + result);
			else
				getFeedbackChannel().warn(sModule, "  Object Value: null" );
		}

		if(result != null)
			fStreamState.fLastClassDeserialized = result; //So that we can use this later when we get an IOException due to corrupt stream.

		return result;
	}

	private ArrayList readArrayList(int key, IntHashMap cache) throws ClassNotFoundException, IOException {
		ArrayList result = new ArrayList();
		cache.put(key, result);

		int size = readInt();

		for (int i = 0; i < size; i++) {
			Object obj = readObject();
			result.add(obj);
		}

		return result;
	}

	private LinkedList readLinkedList(int key, IntHashMap cache) throws ClassNotFoundException, IOException {
		LinkedList result = new LinkedList();
		cache.put(key, result);

		int size = readInt();

		for (int i = 0; i < size; i++) {
			Object obj = readObject();
			result.add(obj);
		}

		return result;
	}

	private HashMap readHashMap(int key, IntHashMap cache) throws ClassNotFoundException, IOException {
		HashMap result = new HashMap();
		cache.put(key, result);

		int size = readInt();

		for (int i = 0; i < size; i++) {
			Object hashKey = readObject();
			Object hashValue = readObject();

			result.put(hashKey, hashValue);
		}

		return result;
	}

	private TreeMap readTreeMap(int key, IntHashMap cache) throws ClassNotFoundException, IOException {
		TreeMap result = new TreeMap(readHashMap(key, cache));
		cache.put(key, result);
		return result;
	}

	private Collection readCollection(Class clazz, int key, IntHashMap cache) throws ClassNotFoundException, IOException,
			InstantiationException, IllegalAccessException {

		int size = readInt();
		Collection list = (Collection) clazz.newInstance();
		for (int x = 0; x < size; x++) {
			list.add(readObject());
		}

		cache.put(key, list);
		return list;
	}

	private HashSet readHashSet(int key, IntHashMap cache) throws ClassNotFoundException, IOException {
		HashSet result = new HashSet();
		cache.put(key, result);

		int size = readInt();

		for (int i = 0; i < size; i++) {
			result.add(readObject());
		}

		return result;
	}

	private Object readSerializable(int key, IntHashMap cache) throws IOException, ClassNotFoundException,
			InstantiationException, IllegalAccessException {
		// Handles objects that are serializable, such as strings, doubles,
		// integers, collections and primitive arrays.
		Class clazz = readClass().getUnderlyingClass();
		Object result;

		if (IsengardObjectStreamConstants.kDebugStream) {
			getFeedbackChannel().warn(sModule, "Read new Serializable object " + key + ": " + clazz);
		}

		if (clazz == Integer.class) {
			result = readInt();
		} else if (clazz == Long.class) {
			result = readLong();
		} else if (clazz == Double.class) {
			result = readDouble();
		} else if (clazz == String.class) {
			result = fIn.readUTF();
		} else if (clazz == ArrayList.class) {
			return readArrayList(key, cache);
		} else if (clazz == LinkedList.class) {
			return readLinkedList(key, cache);
		} else if (clazz == HashMap.class) {
			return readHashMap(key, cache);
		} else if (Collection.class.isAssignableFrom(clazz)) {
			return readCollection(clazz, key, cache);
		} else if (clazz == HashSet.class) {
			return readHashSet(key, cache);
		} else if (clazz == TreeMap.class) {
			return readTreeMap(key, cache);
		} else if (clazz == Class.class) {
			result = readClass().getUnderlyingClass();
		} else if (clazz == Boolean.class) {
			boolean b = readBoolean();
			if (b)
				result = Boolean.TRUE;
			else
				result = Boolean.FALSE;
		} else if (isArrayOfPrimitivesClass(clazz)) {
			result = readArrayOfPrimitives(key, cache);
		} else if (Serializable.class.isAssignableFrom(clazz)) {
			result = fSerializationHandler.deserialize(this, fKeyedClassLoader);
		} 
		else {
			throw new ClassNotFoundException("Didn't know how to deserialize class " + clazz);
		}

		if (IsengardObjectStreamConstants.kDebugStream) {
			getFeedbackChannel().warn(sModule, "  Object: " + result);
		}

		cache.put(key, result);
		return result;
	}

	public Object readArrayOfPrimitives(int key, IntHashMap cache) throws IOException {

		int type = readByte();

		// Type codes as returned by getPrimitiveClassType
		switch (type) {
		case 75:
			return readIntegerArray(key);
		case 76:
			return readBooleanArray(key);
		case 77:
			return readLongArray(key);
		case 78:
			return readDoubleArray(key);
		case 79:
			return readByteArray(key);
		case 80:
			return readFloatArray(key);
		case 81:
			return readShortArray(key);
		case 82:
			return readCharArray( key );
		default:
			throw new IllegalArgumentException("Unknown primitive array type");
		}
	}

	public int[] readIntegerArray(int key) throws IOException {
		int length = readInt();
		int[] ints = new int[length];
		for (int x = 0; x < length; x++) {
			ints[x] = readInt();
		}
		return ints;
	}

	public byte[] readByteArray(int key) throws IOException {
		int length = readInt();
		byte[] bytes = new byte[length];
		for (int x = 0; x < length; x++) {
			bytes[x] = readByte();
		}
		return bytes;
	}

	public char[] readCharArray( int key ) throws IOException {
		if ( fStreamVersion == 1 )
		{
			int length = readInt();
			char[] prims = new char[length];
			for (int x = 0; x < length; x++) {
				prims[x] = readChar();
			}
			return prims;
		}
		else
		{
			int byteArrayLen = readInt();
			byte[] input = new byte[byteArrayLen];

			readFully(input);

			char[] charArray = new char[byteArrayLen>>1];

			int index = 0;
			for ( int i = 0; i < charArray.length; i++)
			{
				charArray[i] = (char) ((input[index++] & 0xff) << 8 | (input[index++] & 0xff));
			}

			return charArray;
		}
	}

	public long[] readLongArray(int key) throws IOException {
		int length = readInt();
		long[] prims = new long[length];
		for (int x = 0; x < length; x++) {
			prims[x] = readLong();
		}
		return prims;
	}

	public float[] readFloatArray(int key) throws IOException {
		int length = readInt();
		float[] prims = new float[length];
		for (int x = 0; x < length; x++) {
			prims[x] = readFloat();
		}
		return prims;
	}

	public double[] readDoubleArray(int key) throws IOException {
		int length = readInt();
		double[] prims = new double[length];
		for (int x = 0; x < length; x++) {
			prims[x] = readDouble();
		}
		return prims;
	}

	public short[] readShortArray(int key) throws IOException {
		int length = readInt();
		short[] prims = new short[length];
		for (int x = 0; x < length; x++) {
			prims[x] = readShort();
		}
		return prims;
	}

	public boolean[] readBooleanArray(int key) throws IOException {
		int length = readInt();
		boolean[] prims = new boolean[length];
		for (int x = 0; x < length; x++) {
			prims[x] = readBoolean();
		}
		return prims;
	}

	public static final boolean isArrayOfPrimitivesClass(Class clazz) {
		if (getPrimitiveClassType(clazz) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the type code of a primitive array class, or 0 if the class is
	 * not a primitive array.
	 */
	public static int getPrimitiveClassType(Class clazz) {

		if (clazz == int[].class) {
			return 75;
		} else if (clazz == boolean[].class) {
			return 76;
		} else if (clazz == byte[].class) {
			return 79;
		} else if (clazz == long[].class) {
			return 77;
		} else if (clazz == double[].class) {
			return 78;
		} else if (clazz == char[].class) {
			return 82;
		} else if (clazz == float[].class) {
			return 80;
		} else if (clazz == short[].class) {
			return 81;
		} else {
			return 0;
		}
	}

	@Override
	public byte readByte() throws IOException {
		return fIn.readByte();
	}

	@Override
	public char readChar() throws IOException {
		return fIn.readChar();
	}

	@Override
	public double readDouble() throws IOException {
		return fIn.readDouble();
	}

	@Override
	public float readFloat() throws IOException {
		return fIn.readFloat();
	}

	@Override
	public int readInt() throws IOException {
		return fIn.readInt();
	}

	@Override
	public int readUnsignedByte() throws IOException {
		return fIn.readUnsignedByte();
	}

	@Override
	public int readUnsignedShort() throws IOException {
		return fIn.readUnsignedShort();
	}

	@Override
	public long readLong() throws IOException {
		return fIn.readLong();
	}

	@Override
	public short readShort() throws IOException {
		return fIn.readShort();
	}

	@Override
	public boolean readBoolean() throws IOException {
		return fIn.readBoolean();
	}

	@Override
	public int skipBytes(int n) throws IOException {
		return fIn.skipBytes(n);
	}

	@Override
	public void readFully(byte[] b) throws IOException {
		fIn.readFully(b);
	}

	@Override
	public void readFully(byte[] b, int off, int len) throws IOException {
		fIn.readFully(b, off, len);
	}

	@Override
	public String readLine() throws IOException {
		return fIn.readLine();
	}

	@Override
	public String readUTF() throws IOException {
		if ( fStreamVersion == 1 )
		{
			return fIn.readUTF();
		}
		else
		{
			return readReferencedString();
		}
	}

	private String readReferencedString() throws IOException {
		int code = readByte();
		int id = readInt();

		// 89 refers to a previously read string
		if (code == 89) {
			String s = (String) fStreamState.fCachedStrings.get(id);
			if (s == null)
				s = "";
			return s;
		} else {
			String s = fIn.readUTF();
			fStreamState.fCachedStrings.put(id, s);
			return s;
		}
	}

	private IModuleFeedbackChannel getFeedbackChannel() {
		return fFeedback;
	}

	public IModuleFeedbackChannel getModuleFeedback() {
		return fFeedback;
	}

	public ISerializationHandler getSerializationHandler() {
		return fSerializationHandler;
	}

	//For logging purposes, this writes all the instances from fObjectMap in the log
	private void printObjectMap() {
		Iterator it = fStreamState.fObjectMap.entrySet().iterator();
		StringBuilder buf = new StringBuilder("Dumping contents of fObjectMap:\n");
		while (it.hasNext()) {
			IntHashMap.Entry entry = (IntHashMap.Entry)it.next();
			buf.append(entry.getKey());
			buf.append(" -> ");
			try {
				buf.append(entry.getValue());
			} catch (Exception ex) {
				buf.append("?");
			}
			buf.append("\n");
		}
		getFeedbackChannel().info(sModule, buf.toString());
	}

	private static class StreamState {
		public IntHashMap fObjectMap;
		public IntHashMap fCachedObjects;
		public IntHashMap fCachedStrings;
		public int fCurrentObjectGraphLength = -1;
		/** Value used to determine when to reset the input stream. */
		public int fNestedObjectCount;
		public Object fTopLevelObject;
		public Object fLastClassDeserialized;
		
		public StreamState() {
			fObjectMap = new IntHashMap();
			fCachedObjects = new IntHashMap();
			fCachedStrings = new IntHashMap();
			fLastClassDeserialized = new Object();
		}
	}
	
	//Used for more explicit logging of which source's objects failed to deserialize
	public void setLastMessageSourceAddress(Address sourceAddress) {
		fLastMessageSourceAddress = sourceAddress;
	}
	
	public Address getLastMessageSourceAddress() {
		return fLastMessageSourceAddress;
	}
	
	public final class ClassDescriptor {
		public Class fClass;
		public boolean fIsConstructorExternalizable;
		public boolean fIsStaticConstructor;
		
		public boolean fReadResolve;
		
		// Cached values
		public Constructor fDeserializeConstructor;
		
		public ClassDescriptor(Class clazz) {
			fClass = clazz;
			fIsConstructorExternalizable = IConstructorExternalizable.class.isAssignableFrom(clazz);
			if( !fIsConstructorExternalizable ) {
				fIsStaticConstructor = IIsengardStaticExternalizable.class.isAssignableFrom(clazz);
			}
			fReadResolve = IIsengardReadResolve.class.isAssignableFrom(clazz);
		}
		
		public boolean isStaticConstructor() {
			return fIsStaticConstructor;
		}

		public Constructor getDeserializeConstructor() throws SecurityException, NoSuchMethodException {
			if( fDeserializeConstructor == null ) {
				// no constructor caching yet, get one from the underlying class
				if( fIsConstructorExternalizable ) {
					fDeserializeConstructor = fClass.getConstructor(new Class[] { ObjectInput.class });
				} else {
					fDeserializeConstructor = fClass.getConstructor(kZeroLengthClassArray);
				}
				// finally,  we need this constructor to be accessible to the current class
				// but we may not have sufficient rights to do this,  so it's "best effort"
				try {
					fDeserializeConstructor.setAccessible(true);
				}
				catch (Throwable t) {
					// IGNORE
				}
			}
			
			return fDeserializeConstructor;
		}

		public boolean isConstructorExternalizable() {
			return fIsConstructorExternalizable;
		}
		
		public boolean isReadResolve() {
			return fReadResolve;
		}
		
		
		public Class getUnderlyingClass() { return fClass; }
	}
	
	public int getStreamVersion ()
	{
		return fStreamVersion;
	}
}
