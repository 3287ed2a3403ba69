/*
 * Rewrites the bytecode of a fixed set of JDK socket classes as they load, so that each class, its
 * constructors and static initializer, and two fields of java/net/SocketImpl become public. The
 * constructor builds a modifier that loads a helper class by reflection from a jar on disk. It
 * also sets a static store, which each new instance replaces. transform handles each listed class
 * name at most once per instance and hands its bytes to the modifier, which records the rewritten
 * bytes in the store before they go back to the JVM. Static methods report whether the store
 * exists, whether a class is in the list, and return the recorded bytes for a class.
 */
package com.dorratra.introscope.api.instrument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * This class implements a ClassFileTransformer. It is used to transform some of the Socket related classes.
 */
public class SocketCFT implements ClassFileTransformer {
	/**
	 * Prefix put in front of every line written by logMessage.
	 */
	public static final String AGENT_LOG = "[IntroscopeAgent.Agent] ";

	/**
	 * Internal slash-separated names, the form the JVM passes to transform, so they can be
	 * compared with className directly.
	 */
	static String[] socketClassesToModify = { "java/net/SocketInputStream", "java/net/SocketOutputStream",
			"java/net/PlainSocketImpl", "java/net/SocketImpl", "java/net/AbstractPlainSocketImpl" };

	/**
	 * Names not yet handled by this instance; transform removes each one on first sight, so a name
	 * is never rewritten twice.
	 */
	ArrayList<String> baseClassesToModify;
	/**
	 * Held weakly so this transformer does not keep the Instrumentation reachable; get() is used
	 * only to unregister.
	 */
	WeakReference<Instrumentation> instObj;

	WilySocketClassModifier modifier = null;

	/**
	 * Static so the static helpers below can reach it without an instance; it stays null until a
	 * constructor runs, which is what isDynamicSocketClassModificationEnabled tests.
	 */
	static ModifiedClassStore store;

	/**
	 * Any failure, such as the helper jar missing, is logged and rethrown, so no half-built
	 * transformer is returned.
	 */
	public SocketCFT(Instrumentation inst) throws Exception {
		try {
			instObj = new WeakReference<Instrumentation>(inst);
			// Copied into a mutable list because Arrays.asList gives a fixed-size view that does
			// not support remove.
			baseClassesToModify = new ArrayList<String>(Arrays.asList(socketClassesToModify));
			modifier = new WilySocketClassModifier();
			// Created after the modifier, so a modifier failure leaves any store from an earlier
			// instance untouched.
			store = new ModifiedClassStore();
			logMessage("Socket related ClassFileTransformation applied");
		} catch (Exception e) {
			logMessage("Failed to apply Class transformations for Socket tracing " + e);
			throw e;
		}
	} // end of SocketCFT constructor.

	/**
	 * Returning null tells the JVM to keep the original bytes; a non-null array replaces them.
	 */
	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
			byte[] classfileBuffer) throws IllegalClassFormatException {

		if (baseClassesToModify.contains(className)) {
			// Removed before modifying, so a class that fails is not retried on a later load or
			// redefinition.
			baseClassesToModify.remove(className);
			try {
				// On success this returns at once, and the pending list is not checked here.
				return modifier.modify(className, classfileBuffer);
			} catch (Exception e) {
				logMessage("Modifier failed to modify Socket class " + className + ". Reason " + e);
				// The transformer unregisters itself only on this failure path, and only once no
				// listed name remains pending.
				if (baseClassesToModify.size() == 0) {
					try {
						instObj.get().removeTransformer(this);
					} catch (Exception e1) {
					}
					logMessage("Done with Socket Transformations. Removing SocketCFT.. ");
				}
			}
		}
		return null;
	} // end of transform.

	/**
	 * This method checks that the class passed onto it is one of the Socket related class.
	 * 
	 * @param cls
	 *            The class being tested.
	 * @return returns true if the passed in class is one of the modified socket classes in the the JVM.
	 */
	public static boolean isSocketClass(Class cls) {
		// Answers false until a SocketCFT has been constructed; after that it checks membership in
		// the fixed list, not whether rewritten bytes were stored.
		return store == null ? false : store.isSocketClass(cls);
	} // end of isSocketClass.
	
	/**
	 * Silently does nothing before initialisation; name should be slash-separated to match the
	 * lookup in retrieve.
	 */
	public static void store(String name, byte[] data) throws Exception {
		if (store != null) {
			store.store(name, data);
		}
	}

	/**
	 * Unlike store, this throws when no instance exists, so callers can tell "not initialised"
	 * from "no bytes stored", which returns null.
	 */
	public static byte[] retrieve(Class cls) throws Exception {

		if (store != null) {
			return store.retrieve(cls);
		} else {
			throw new Exception("SocketCFT not initialized! ");
		}
	}
	/**
	 * True once any SocketCFT constructor has got past creating its modifier.
	 */
	public static boolean isDynamicSocketClassModificationEnabled() {
		if (store != null) {
			return true;
		}
		return false;
	}

	/**
	 * Holds the fixed list of socket class names and a map from slash-separated class name to
	 * rewritten class-file bytes.
	 */
	class ModifiedClassStore {

		private ArrayList<String> socketClassToValidate = new ArrayList<String>(Arrays.asList(socketClassesToModify));

		/**
		 * Plain HashMap; volatile only covers replacing the reference, not concurrent puts.
		 */
		private volatile Map<String, byte[]> modifiedBytes = new HashMap<String, byte[]>();

		/**
		 * This method checks that the class passed onto it is one of the Socket related class.
		 * 
		 * @param cls
		 *            The class being tested.
		 * @return returns true if the passed in class is one of the modified socket classes in the the JVM.
		 */
		public boolean isSocketClass(Class cls) {
			if (cls == null) {
				return false;
			}
			// Class.getName gives dotted names such as java.net.SocketImpl, which become
			// java/net/SocketImpl to match the list.
			String className = cls.getName().replace(".", "/");
			return socketClassToValidate.contains(className);
		} // end of isSocketClass.

		public boolean isSocketClass(String className) {
			if (className == null) {
				return false;
			}
			// Accepts either the dotted or the slash form; java.net.SocketImpl and
			// java/net/SocketImpl both match.
			className = className.replace(".", "/");
			return socketClassToValidate.contains(className);
		} // end of isSocketClass.

		/**
		 * A later store under the same name overwrites the earlier bytes.
		 */
		public void store(String name, byte[] data) {
			modifiedBytes.put(name, data);
		}

		public byte[] retrieve(String className) {
			if (className == null) {
				return null;
			}
			className = className.replace(".", "/");
			// Gives null both when nothing was stored and when null was stored under this name.
			if (modifiedBytes.containsKey(className)) {
				return modifiedBytes.get(className);
			}
			return null;
		}

		/**
		 * Same lookup as retrieve(String) but takes the name from the Class; a null class yields
		 * null.
		 */
		public byte[] retrieve(Class cls) {
			String className = cls != null ? cls.getName() : null;
			if (className == null) {
				return null;
			}
			className = className.replace(".", "/");
			if (modifiedBytes.containsKey(className)) {
				return modifiedBytes.get(className);
			}
			return null;
		}

	} // end of ModifiedClassStore class

	/**
	 * Performs the rewrite through methods of a helper class found by reflection in a separate
	 * class loader.
	 */
	class WilySocketClassModifier {

		ClassLoader customPBCL;

		Class _DGClass;

		/**
		 * Reflective handles resolved once in the constructor and reused for every class;
		 * resolving fails early if the helper lacks any of them.
		 */
		Method _makePublic;
		Method _makeConstructorsPublic;
		Method _makeFieldPublic;
		Method _write;

		public WilySocketClassModifier() throws Exception {
			// Must run first, because the helper class can only be found through this loader.
			customPBCL = getClassLoader();

			// Initialised on load (true), through the custom loader whose parent is the system
			// loader.
			_DGClass = Class.forName("com.dorratra.diagnos.personality.java.classfile.DGClass", true, customPBCL);

			_makePublic = _DGClass.getDeclaredMethod("makePublic");
			_makeConstructorsPublic = _DGClass.getDeclaredMethod("makeConstructorsPublic");
			_makeFieldPublic = _DGClass.getDeclaredMethod("makeFieldPublic", new Class[] { String.class });
			_write = _DGClass.getDeclaredMethod("write", new Class[] { OutputStream.class });

		}
	

		private ClassLoader getClassLoader() throws Exception {

			StringBuilder pbJarPathBuilder = new StringBuilder();

			// Locate ProbeBuilder.jar under the bootstrap home if one is set, otherwise next to the agent jar.
			String bootstrapHome = System.getProperty("introscope.agent.bootstrap.home");
			// The literal text "null" counts as unset as well as a missing property.
			if (bootstrapHome == null || bootstrapHome.trim().equals("null")) {			
				pbJarPathBuilder.append(getNonBootstrapProbeBuilderPath());
			} else {
				// Bootstrap layout: <home>/releases/<loaded version>/ followed by the common
				// core/ext suffix added below.
				pbJarPathBuilder.append(bootstrapHome);
				pbJarPathBuilder.append(File.separator);
				pbJarPathBuilder.append("releases");
				pbJarPathBuilder.append(File.separator);
				pbJarPathBuilder.append(System.getProperty("introscope.agent.bootstrap.version.loaded"));
				pbJarPathBuilder.append(File.separator);
			}

			// Both branches end in a directory prefix, so the jar path becomes prefix +
			// core/ext/<jar>.
			pbJarPathBuilder.append("core");
			pbJarPathBuilder.append(File.separator);
			pbJarPathBuilder.append("ext");
			pbJarPathBuilder.append(File.separator);
			pbJarPathBuilder.append("ProbeBuilder.jar");

			String pbJarPathString = pbJarPathBuilder.toString();
			try {
				File pbFile = new File(pbJarPathString);
				// Checked up front so a wrong location fails with the full path in the message
				// rather than at class lookup.
				if (!pbFile.exists()) {
					throw new Exception("Invalid Probe builder jar location: " + pbJarPathString);
				}

				URL[] urls = new URL[] { pbFile.toURI().toURL() };
				// A new loader per modifier; its parent is the system loader, not the loader of
				// this class.
				return new URLClassLoader(urls, ClassLoader.getSystemClassLoader());

			} catch (Exception e) {
				logMessage("Error in creating classloader " + e);
				throw e;
			}
		}
		
		/**
		 * Return path of ProbeBuilder.jar file for a normal launch of the JVM.
		 */
		private String getNonBootstrapProbeBuilderPath() {
			// Only file: URLs are handled; any other scheme makes the method return null.
			final String PATH_PREFIX_FILE = "file:/";
			URL url = SocketCFT.class.getResource("SocketCFT.class");
			if (url == null) {
                return null;
            }

		    // For a class inside a jar, the jar: URL path looks like
		    // file:/opt/agent/Agent.jar!/pkg/SocketCFT.class.
		    String urlPath = url.getPath();
			
		    try {
		    	// Decodes escapes such as %20 so spaces in the directory name survive into the
		    	// file path.
		    	urlPath = URLDecoder.decode(urlPath, "UTF-8");
		    } catch (UnsupportedEncodingException ueex) {
		    	
		    }
			
			// Everything before the jar name is its directory, e.g. file:/opt/agent/; if the class
			// was not loaded from that jar the result is null.
			int index = urlPath.indexOf("Agent.jar");
			if (index == -1) {
                return null;
            }

			String path = urlPath.substring(0, index);
			if (path.startsWith(PATH_PREFIX_FILE)) {
				// Windows drops "file:/" so file:/C:/agent/ becomes C:/agent/; elsewhere only
				// "file:" goes, so file:/opt/agent/ becomes /opt/agent/.
				if (System.getProperty("os.name").startsWith("Windows")) {
					path = path.substring(PATH_PREFIX_FILE.length());
				} else {
					path = path.substring("file:".length());
				}
			} else {
                return null;
            }

			return path;
		}

		
		/**
		 * The store receives the rewritten bytes before they are returned to transform, so
		 * retrieve can see them as soon as the class is defined.
		 */
		public byte[] modify(String className, byte[] classBytes) throws Exception {
			
			byte[] modifiedBytes = parseClassAndModifyAlt(className, classBytes);
			if(modifiedBytes != null){
				store(className, modifiedBytes);
			}
			return modifiedBytes;
		}

		private byte[] parseClassAndModifyAlt(String className, byte[] inputBytes) throws Exception {
			
			try{
				// The helper is built from the raw class-file bytes through its InputStream
				// constructor.
				Object DGClassInstance = _DGClass.getDeclaredConstructor(InputStream.class).newInstance(new ByteArrayInputStream(inputBytes));

				_makePublic.invoke(DGClassInstance);
				
				_makeConstructorsPublic.invoke(DGClassInstance);

				// Only this class gets field changes; the two field names are passed to the helper
				// one by one.
				if(className.equals("java/net/SocketImpl")){
					_makeFieldPublic.invoke(DGClassInstance, "socket");
					_makeFieldPublic.invoke(DGClassInstance, "serverSocket");
				}
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The helper writes the modified class file into the in-memory stream, which
				// becomes the result.
				_write.invoke(DGClassInstance,bos);

				return bos.toByteArray();
			}catch( Exception e){
				logMessage("Error modifying bytes for "+ className + ". Reason: " + e);
				throw e;
			}
		}

		
		/**
		 * Hand-written alternative that copies the class file item by item and changes only access
		 * flags while copying.
		 */
		private byte[] parseClassAndModify(String className, byte[] inputBytes) throws Exception {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bos);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(inputBytes));

			// reading main header
			in.readInt();
			// Header forwarding
			output.writeInt(0xcafebabe);
			// Versions are copied unchanged; the magic number above is read and a fixed 0xcafebabe
			// is written back.
			int fMinorVersion = in.readUnsignedShort();
			output.writeShort(fMinorVersion);
			int fMajorVersion = in.readUnsignedShort();
			output.writeShort(fMajorVersion);

			// read constants
			int constantPool_count = in.readUnsignedShort();
			output.writeShort(constantPool_count);
			// Index 0 is a placeholder because constant pool entries are numbered from 1, so
			// name_index can be used with get directly.
			Vector fConstants = new Vector(constantPool_count);
			fConstants.add(new Object()); // const. #0
			int tempInt;
			float tempFloat;
			long tempLong;
			double tempDouble;
			int temp1, temp2;
			Vector tempV;
			// Every tag byte is echoed before its payload, keeping output offsets in step with the
			// input.
			for (int i = 1; i < constantPool_count; i++) {
				int tag = in.readUnsignedByte();
				output.writeByte(tag);
				switch (tag) {
				case 1:
					String tempUTF = in.readUTF();
					output.writeUTF(tempUTF);
					fConstants.add(tempUTF);
					break;
				case 3:
					tempInt = in.readInt();
					output.writeInt(tempInt);
					fConstants.add(Integer.valueOf(tempInt));
					break;
				case 4:
					tempFloat = in.readFloat();
					output.writeFloat(tempFloat);
					fConstants.add(Float.valueOf(tempFloat));
					break;
				// Long and double take two slots, so a second placeholder is added and i skips
				// one; a pool count of 10 with one long at index 1 reads 8 entries.
				case 5:
					tempLong = in.readLong();
					output.writeLong(tempLong);
					fConstants.add(Long.valueOf(tempLong));
					fConstants.add(new Object());
					i++; // long constants occupy two pool slots
					break;
				case 6:
					tempDouble = in.readDouble();
					output.writeDouble(tempDouble);
					fConstants.add(Double.valueOf(tempDouble));
					fConstants.add(new Object());
					i++; // double constants occupy two pool slots
					break;
				// Tags 7, 8 and 16 carry one two-byte index.
				case 7:
				case 8:
				case 16:
					int tempShort = in.readUnsignedShort();
					output.writeShort(tempShort);
					fConstants.add(Integer.valueOf(tempShort));
					break;
				// These tags carry two two-byte indices, kept as a pair in a Vector.
				case 9:
				case 10:
				case 11:
				case 12:
                case 18:
					temp1 = in.readUnsignedShort();
					temp2 = in.readUnsignedShort();
					output.writeShort(temp1);
					output.writeShort(temp2);
					tempV = new Vector();
					tempV.add(Integer.valueOf(temp1));
					tempV.add(Integer.valueOf(temp2));
					fConstants.add(tempV);
					break;
				// Tag 15 carries a one-byte kind followed by a two-byte index.
				case 15:
					temp1 = in.readUnsignedByte();
					temp2 = in.readUnsignedShort();
					output.writeByte(temp1);
					output.writeShort(temp2);
					tempV = new Vector();
					tempV.add(Integer.valueOf(temp1));
					tempV.add(Integer.valueOf(temp2));
					fConstants.add(tempV);
					break;
				// Any tag not listed above stops the copy, since its payload length is unknown.
				default:
					throw new Exception("Exception Parsing Constant pool ");
				} // end of switch
			} // end of loop

			// access flags, this class index, superclass index...
			int fAccessFlags = in.readUnsignedShort();
			// The class itself is made public; the this-class and superclass indices that follow
			// are copied unchanged.
			fAccessFlags = makePublic(fAccessFlags);
			output.writeShort(fAccessFlags);
			output.writeShort(in.readUnsignedShort());
			output.writeShort(in.readUnsignedShort());

			// Forward interfaces
			int interface_count = in.readUnsignedShort();
			output.writeShort(interface_count);
			for (int i = 0; i < interface_count; i++) {
				output.writeShort(in.readUnsignedShort());
			}

			// modify Fields
			int fieldCount = in.readUnsignedShort();
			output.writeShort(fieldCount);

			// All the field attributes
			for (int i = 0; i < fieldCount; i++) {
				// name_index points at a Utf8 entry, which the pool Vector stores as a String.
				int field_fAccessFlags = in.readUnsignedShort();
				int name_index = in.readUnsignedShort();

				// A cast or lookup failure is only logged, and the original flags are still
				// written.
				if (className.equals("java/net/SocketImpl")) {
					try{
						String fieldName = (String) fConstants.get(name_index);
						if(fieldName.equals("socket") || fieldName.equals("serverSocket")){
							field_fAccessFlags = makePublic(field_fAccessFlags );						
						}
					}catch(Exception e){
						logMessage("Error in setting field access: " + e);
					}
				}
				output.writeShort(field_fAccessFlags);
				output.writeShort(name_index);
				output.writeShort(in.readUnsignedShort());
				int attributeCount = in.readUnsignedShort();
				output.writeShort(attributeCount);
				// Attributes are copied opaquely: two-byte name index, four-byte length, then that
				// many bytes.
				for (int j = 0; j < attributeCount; j++) {
					int cpi_name = in.readUnsignedShort();
					output.writeShort(cpi_name);
					int dataSize = in.readInt();
					output.writeInt(dataSize);
					byte data[] = new byte[dataSize];
					in.readFully(data);
					output.write(data);
				}
			}

			int methodCount = in.readUnsignedShort();
			output.writeShort(methodCount);

			// All the methods and methodattributes
			for (int i = 0; i < methodCount; i++) {
				int field_fAccessFlags = in.readUnsignedShort();
				int name_index = in.readUnsignedShort();
				try {
					String methodName = (String) fConstants.get(name_index);
					// Constructors (<init>) and the static initializer (<clinit>) are made public;
					// other methods keep their flags.
					if (methodName.equals("<clinit>") || methodName.equals("<init>")) {
						field_fAccessFlags = makePublic(field_fAccessFlags );
					}
				} catch (Exception e) {
					logMessage("Error in getting constructor ..: " + e);
				}
				output.writeShort(field_fAccessFlags);
				output.writeShort(name_index);
				output.writeShort(in.readUnsignedShort());
				int attributeCount = in.readUnsignedShort();
				output.writeShort(attributeCount);
				for (int j = 0; j < attributeCount; j++) {
					int cpi_name = in.readUnsignedShort();
					output.writeShort(cpi_name);
					int dataSize = in.readInt();
					output.writeInt(dataSize);
					byte data[] = new byte[dataSize];
					in.readFully(data);
					output.write(data);
				}
			}

			// Class attributes after the method table are copied as raw bytes to the end.
			output.write(readAllBytes(in));
			return bos.toByteArray();
		} // end of parseClassAndModify

		/**
		 * Reads to end of stream into a buffer that starts at 8192 bytes and grows as needed.
		 */
		private byte[] readAllBytes(InputStream is) throws IOException {
            final int DEFAULT_BUFFER_SIZE = 8192;
            final int MAX_BUFFER_SIZE = Integer.MAX_VALUE - 8;
        	
            byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
            int capacity = buf.length;
            int nread = 0;
            int n;
            for (;;) {
                // read to EOF which may read more or less than initial buffer size
                while ((n = is.read(buf, nread, capacity - nread)) > 0)
                    nread += n;

                // if the last call to read returned -1, then we're done
                if (n < 0)
                    break;

                // need to allocate a larger buffer
                if (capacity <= MAX_BUFFER_SIZE - capacity) {
                    // Doubling: 8192 becomes 16384, then 32768, while that stays within
                    // MAX_BUFFER_SIZE.
                    capacity = capacity << 1;
                } else {
                    // Once doubling would pass the limit, capacity jumps to the limit once; a
                    // further need for space throws.
                    if (capacity == MAX_BUFFER_SIZE)
                        throw new OutOfMemoryError("Required array size too large");
                    capacity = MAX_BUFFER_SIZE;
                }
                // The loop keeps reading into the larger buffer from offset nread.
                buf = Arrays.copyOf(buf, capacity);
            }
            // Trims to the bytes actually read unless the buffer is exactly full.
            return (capacity == nread) ? buf : Arrays.copyOf(buf, nread);
        }

		/**
		 * Uses the class-file access bits 1 (public), 2 (private) and 4 (protected); other bits
		 * are kept.
		 */
		private int makePublic(int AccessFlags) {
			// Already-public flags are returned unchanged.
			if ((AccessFlags & 1) == 0) {
				if ((AccessFlags & 2) != 0) {
                    AccessFlags ^= 2;
                } else if ((AccessFlags & 4) != 0) {
                    AccessFlags ^= 4;
                }
				// Private 0x0002 becomes 0x0001; protected static 0x000C becomes 0x0009.
				AccessFlags |= 1;
			}
			return AccessFlags;
		}

	} // end of WilySocketClassModifier class

    /**
     * Writes to standard output, not to a logging framework.
     */
    public static void logMessage(String message) {
        System.out.println(AGENT_LOG + message);
    }

}
