/*
 * Reads the raw bytes of a compiled class as a resource, given either a Class or a class loader
 * plus a class name. Each public reader turns the dotted class name into a slash path ending in
 * .class, opens a stream from a class loader, and hands it to the private block-copying reader,
 * which enforces the size limit. A SecurityException is logged with a hint about policy files and
 * becomes a null result, while a resource that cannot be found surfaces as an IOException.
 */
package com.dorratra.introscope.agent.util;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ByteClassUtil {
	
	/**
	 * Magic number that begins every Java class file; byteArrayToInt(bytes, 0) on class data
	 * yields this value.
	 */
	public static final int CLASS_MAGIC = 0xcafebabe;
	
	private static char kDotSeparator = '.';
	private static char kJarSeparator = '/';
	private static String kClassExtension = ".class";
	
    /**
     * Reads the class file bytes of the given class, without falling back
     * to a search by simple class name.
     * 
     * @param cls the class to read
     * @param sizeLimit maximum number of 2 KB blocks to read
     * @param feedback feedback channel for logging
     * @return byte array, or null if the class file is too big or access was denied
     * @throws IOException
     */
	public static byte[] getBytesForClass(Class cls, int sizeLimit, IModuleFeedbackChannel feedback) throws IOException {
	    return getBytesForClass(cls, sizeLimit, feedback, false);
	}
	
	/**
	 * Uses the class's own loader and drops the leading slash, since ClassLoader resource names
	 * are already absolute. A null loader, as for classes from the bootstrap loader, falls back to
	 * getBytesForClassUsingClass and the system loader.
	 */
	public static byte[] getBytesForClass(Class cls, int sizeLimit, IModuleFeedbackChannel feedback,
	        boolean doSimpleClassNameSearch) throws IOException {
        InputStream is = null;
        String className = (cls != null) ? cls.getName() : "Unknown";
        try {
            feedback.debug("getting bytes for class -" + className);

            ClassLoader classLoader = cls.getClassLoader();
            if (classLoader != null) {
                String path = cls.getName().replace(kDotSeparator, kJarSeparator)
                        + kClassExtension;
                feedback.debug("searching for path -" + path);
                is = classLoader.getResourceAsStream(path);
                // Runs only on request: it looks up just SimpleName.class at the loader's root,
                // e.g. Foo.class for com.x.Foo.
                if (is == null && doSimpleClassNameSearch) {
                    URL url = classLoader.getResource(cls.getSimpleName()
                            + kClassExtension);
                    if (url != null) {
                        feedback.debug("Simple ClassName search succcessful. URL Path is: "
                                + url.getPath());
                        is = url.openStream();
                    }
                }
                // A missing resource throws rather than returning null, so null means a security
                // denial or the size limit.
                if (is == null) {
                    throw new IOException("input stream null");
                }
                return getBytesForClass(is, sizeLimit, feedback);
            } else {
                return getBytesForClassUsingClass(cls, sizeLimit, feedback);
            }
        } catch (SecurityException e) {
            logPotentialSecurityRestriction(feedback, e,
                    "getBytesForClass vis Class", className);
            return null;
        } finally {
            // Close failures are swallowed, including when no stream was opened.
            try {
                is.close();
            } catch (Exception e) {
                // ignored
            }
        }
	}

    public static byte[] getBytesForClass(ClassLoader cln, String className,
            int sizeLimit, IModuleFeedbackChannel feedback) throws IOException {
        InputStream is = null;
        try {
            feedback.debug("getting bytes for class -" + className);

            // A null loader is swapped for the system class loader, so the lookup always has a
            // loader to ask.
            if (cln == null) {
                // Use system classloader as a last ditch attempt
                cln = ClassLoader.getSystemClassLoader();
            }

            String path = className.replace(kDotSeparator, kJarSeparator)
                    + kClassExtension;
            feedback.debug("searching for path -" + path);

            is = cln.getResourceAsStream(path);
            if (is == null) {
                throw new IOException("input stream null");
            }
            return getBytesForClass(is, sizeLimit, feedback);
        } catch (SecurityException e) {
            logPotentialSecurityRestriction(feedback, e,
                    "getBytesForClass vis ClassLoader", className);
            return null;
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                // Ignored...
            }
        }
    }

	/**
	 * Ignores the class's own loader and searches only the system loader, so a class visible only
	 * to another loader ends in the "input stream null" IOException.
	 */
	public static byte[] getBytesForClassUsingClass(Class cls, int sizeLimit, IModuleFeedbackChannel feedback) throws IOException {
		InputStream is = null;
		String className = (cls!=null)?cls.getName():"Unknown";
		try {
			
			feedback.debug("getting bytes for class -" + className);
						
			ClassLoader cl = ClassLoader.getSystemClassLoader();
			String path = cls.getName().replace(kDotSeparator, kJarSeparator) + kClassExtension;
			feedback.debug("searching for path -" + path);
			is = cl.getResourceAsStream(path);
			if ( is == null ) {
				throw new IOException("input stream null");
			}
	
			return getBytesForClass(is, sizeLimit, feedback);
		} catch (SecurityException e) {
			logPotentialSecurityRestriction(feedback, e, "getBytesForClass vis Class 2", className);
            return null;
		} finally {
			try {
				is.close();
			} catch( Exception e ) {
				// ignored
			}
		}
	}
	
    /**
     * Converts 4-bytes to an int, starting at offset position of given byte
     * array.
     * 
     * @param b
     *            the byte array.
     * @param offset
     *            index in byte on where to start.
     * @return integer equivalent.
     */
    public static int byteArrayToInt(final byte[] b, int offset) {
        // Big-endian: byte i is shifted left by (3 - i) * 8, so CA FE BA BE gives CLASS_MAGIC. The
        // array needs offset + 3 < b.length.
        int value = 0;

        for (int i = 0; i < 4; i++) {
            int shift = (3 - i) * 8;
            // The 0xFF mask stops sign extension: byte 0xFE is -2 and would otherwise set every
            // upper bit.
            value += (b[i + offset] & 0x000000FF) << shift;
        }
        return value;
    }
    

	/**
	 * Counts reads of up to 2048 bytes, not bytes, and checks the limit before writing. With a
	 * limit of 2, reads one to three are kept and a fourth non-empty read returns null. The stream
	 * is closed here on every path, including that early return.
	 */
	private static byte[] getBytesForClass(InputStream is, int classFileSizeLimit, IModuleFeedbackChannel feedback) throws IOException {
				
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			byte buffer[] = new byte[2048];
			int read = 0;
			int counter = 0;
			while(true) {
				read = is.read(buffer);
				if (read<=0) {
					break;
				}
				
				if(counter > classFileSizeLimit) {
				    // Dividing by 512 turns 2 KB blocks into megabytes: a limit of 1024 logs as
				    // 2MB, and limits under 512 log as 0MB.
				    feedback.debug("Cannot read Class File bigger than configured size - " + classFileSizeLimit/(2*256) + "MB");
				    return null;
				}
				baos.write(buffer, 0, read);
				counter++;
			}
		} finally {
			try {
				is.close();
			} catch( Exception e ) {
				// ignored
			}
			
		}
		
		byte retArray[] = baos.toByteArray();
		feedback.trace("returning byte array of length ->" + retArray.length);
		return retArray;
	}
	
    /**
     * Logs three errors: the failing reader and class, a policy-file hint, then the stack trace.
     */
    private static void logPotentialSecurityRestriction(
            IModuleFeedbackChannel feedback, Exception e, String func,
            String className) {
        feedback.error(func + ": Failed to get class bytes for : " + className);
        feedback.error("Probable cause: If -Djava.security.manager is being passed to JVM arguments please check Java Runtime \n"
                       + "jre/lib/security/java.policy file which could have restricted read access to not found classes location.\n"
                       + "Additionally, if a custom policy file is being passed to -Djava.security.manager also check that file as well.");
        exceptionLogHelper(null, feedback, e);
    }

    private static void exceptionLogHelper(String customErrorMsg,
            IModuleFeedbackChannel feedback, Exception e) {
        if (customErrorMsg != null) {
            feedback.error(customErrorMsg);
        }
        if (e != null) {
            // Renders the stack trace into a string so it reaches the feedback channel as one
            // error message.
            java.io.StringWriter sWriter = new java.io.StringWriter();
            java.io.PrintWriter pWriter = new java.io.PrintWriter(sWriter);
            e.printStackTrace(pWriter);
            feedback.error(sWriter.toString());
        }
    }

	
}
