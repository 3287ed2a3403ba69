package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.util.ByteClassUtil;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Classloader that gets it's bytecodes from an in-memory, synchronized hashmap.
 */
public class BytecodeClassLoader extends ClassLoader {

	/**
	 * A weak reference to this classloader's parent. Nulled when parent is garbage
	 * collected.
	 */
	private final WeakReference<ClassLoader> parentReference;

	/**
	 * The repository of classname to class bytecodes
	 */
	private static final Map<String, byte[]> repository = Collections.synchronizedMap(new HashMap<String, byte[]>());

	/**
	 * @param parent           The parent classloader of this classloader
	 * @param classClassLoader The classloader to read the class bytecodes from
	 * @param classnameset     Classnames that we need to find bytecodes for.
	 * @param out              Javaagent feedback channel
	 */
	public BytecodeClassLoader(ClassLoader parent, ClassLoader classClassLoader, String[] classnameset,
			IModuleFeedbackChannel out) {
		// The given parent is held only through a weak reference, so this loader does not keep it
		// from being collected.
		super();
		parentReference = new WeakReference<ClassLoader>(parent);
		if (classnameset != null) {
			for (int i = 0; i < classnameset.length; i++) {
				out.debug("ByteCodeClassLoader looking for helper class: " + classnameset[i]);
				try {
					// The repository is static and shared by every instance. A name already
					// present is never read again, even from a different classClassLoader. On
					// IOException the name stays absent, and lookups for it go to the parent.
					if (!repository.containsKey(classnameset[i])) {
						out.debug("Loading helper class bytes for class: " + classnameset[i]);
						out.debug("Helper Classloader: " + classClassLoader);
						byte[] code = ByteClassUtil.getBytesForClass(classClassLoader, classnameset[i], Integer.MAX_VALUE,
								out);
						repository.put(classnameset[i], code);
					}
				} catch (IOException ioe) {
					out.error("Failed to load helper class bytes for class: " + classnameset[i]);
					StringWriter stack = new StringWriter();
					ioe.printStackTrace(new PrintWriter(stack));
					out.error(stack.toString());
				}
			}
		}
	}

	/**
	 * @see java.lang.ClassLoader#findClass(java.lang.String)
	 */
	protected Class findClass(String name) throws ClassNotFoundException {
		if (repository.containsKey(name)) {
			Class loaded = findLoadedClass(name);
			if (loaded != null) {
				return loaded;
			}
			byte[] code = repository.get(name);
			return defineClass(name, code, 0, code.length);
		} else {
			ClassLoader parent = parentReference.get();
			if (parent == null) {
				throw new ClassNotFoundException(name);
			}
			return parent.loadClass(name);
		}
	}

	/**
	 * @see java.lang.ClassLoader#loadClass(java.lang.String)
	 */
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		Class<?> result = findClass(name);
		if (result != null) {
			return result;
		} else {
			ClassLoader parent = parentReference.get();
			if (parent == null) {
				throw new ClassNotFoundException(name);
			}
			return parent.loadClass(name);
		}
	}
}
