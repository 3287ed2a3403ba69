package com.dorratra.introscope.agent.util;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;

/**
 * Helper to get the bytes of a classFile.
 * 
 */
public class ByteClassUtil {

	/**
	 * The first four bytes of every Java class file. byteArrayToInt on such a header yields this
	 * value.
	 */
	public static final int CLASS_MAGIC = 0XCAFEBABE;
	private static char kDotSeparator = '.';
	private static char kJarSeparator = '/';
	private static String kClassExtension = ".class";
	
	/**
	 * Get the bytes for a class based on the class.  If it cannot be found an IOException is thrown.  
	 * If a SecurityException is thrown, the function will display a potential security context 
	 * @param cls
	 * @return returns an array of bytes. Null if a security exception was thrown, which was printed, or the class file exceeds the limit. 
	 * @throws IOException
	 */
	public static byte[] getBytesForClass(Class cls, int classFileSizeLimit, IModuleFeedbackChannel feedback) throws IOException{
		return getBytesForClass ( cls, classFileSizeLimit, feedback, false);
	}
	/**
	 * Get the bytes for a class based on the class.  If it cannot be found an IOException is thrown.  
	 * If a SecurityException is thrown, the function will display a potential security context 
	 * @param cls
	 * @param doSimpleClassNameSearch
	 * @return returns an array of bytes. Null if a security exception was thrown, which was printed, or the class file exceeds the limit. 
	 * @throws IOException
	 */	
	public static byte[] getBytesForClass(Class cls, int classFileSizeLimit, IModuleFeedbackChannel feedback, boolean doSimpleClassNameSearch) throws IOException{
		InputStream is = null;
		// The name is only for logging. A null cls still throws NullPointerException at
		// getClassLoader, and that is not caught here.
		String className = cls != null? cls.getName() : "Unknown";
		try {
			feedback.debug("getting bytes for class -" + className );

			ClassLoader classLoader = cls.getClassLoader();

			// Classloader may be null, fall back to the system class loader
			if ( classLoader == null ) {
				return getBytesForClassUsingClass ( cls, classFileSizeLimit, feedback );
			}

			// java.util.Map$Entry becomes "java/util/Map$Entry.class". ClassLoader resource names
			// use '/' and have no leading slash.
			String path = cls.getName().replace(kDotSeparator, kJarSeparator)+ kClassExtension;
			feedback.debug("searching for path -"+ path);
			is = classLoader.getResourceAsStream(path);

			// fall back to a lookup by the simple class name
			if(is == null && doSimpleClassNameSearch){
				// Searches only the root of the loader's resources. Nested classes drop their
				// outer name, for example "Entry.class".
				URL url = classLoader.getResource(cls.getSimpleName() + kClassExtension);
				if(url != null) {
					feedback.debug("Simple ClassName search succcessful. URL Path is: " + url.getPath());
					is = url.openStream();
				}
			}
			
			// A missing resource is thrown, while null return values mean a security failure or
			// the size limit.
			if ( is == null)
				throw new IOException("input stream null");

			return getBytesForClass( is, classFileSizeLimit, feedback);
		} catch( SecurityException e ) {
			logPotentialSecurityRestriction(feedback, e, "getBytesForClass vis Class", className);
		} finally {
			// is may still be null here. Both that NullPointerException and any close failure are
			// swallowed.
			try {
				is.close();
			} catch ( Exception e ){}
		}
		return null;
	}

	/**
	 * Returns null if the classfile is larger than classFileSizeLimit.
	 * @param classLoader
	 * @param className
	 * @param classFileSizeLimit
	 * @param feedback
	 * @return the class bytes, or null
	 * @throws IOException
	 */
	public static byte[] getBytesForClass(ClassLoader classLoader, String className, int classFileSizeLimit, IModuleFeedbackChannel feedback) throws IOException{
		InputStream is = null;
		try {
			feedback.debug("getting bytes for class -" + className );

			// Classloader may be null, fall back to the system class loader
			if ( classLoader == null ) {
				classLoader = ClassLoader.getSystemClassLoader();
			}

			String path = className.replace(kDotSeparator, kJarSeparator)+ kClassExtension;
			feedback.debug("searching for path -"+ path);
			is = classLoader.getResourceAsStream(path);

			if ( is == null)
				throw new IOException("input stream null");

			return getBytesForClass(is, classFileSizeLimit, feedback);
		} catch( SecurityException e ) {
			logPotentialSecurityRestriction(feedback, e, "getBytesForClass vis ClassLoader", className);
		} finally {
			try {
				is.close();
			} catch ( Exception e ){}
		}
		return null;
	}
	
	/**
	 * Get the bytes for a class using the System classLoader. If it cannot be found an IOException is thrown.  If the classFile is larger than
	 * the limit return null.  If a SecurityException is thrown, the function will display a potential security context.
	 * @param cls
	 * @param classFileSizeLimit
	 * @return returns an array of bytes or null.  Null is either a security exception was thrown, or the classFile was larger than classFileSizeLimit chunks of 2048 bytes
	 */
	public static byte[] getBytesForClassUsingClass(Class cls, int classFileSizeLimit, IModuleFeedbackChannel feedback) throws IOException{
		InputStream is = null;
		String className = cls != null? cls.getName() : "Unknown";
		try {
			feedback.debug( "getting bytes for class -" + className );

			ClassLoader cl = ClassLoader.getSystemClassLoader();

			String path = cls.getName().replace(kDotSeparator, kJarSeparator)+ kClassExtension;
			feedback.debug("searching for path -"+ path);
			is = cl.getResourceAsStream(path);

			if ( is == null)
				throw new IOException("input stream null");

			return getBytesForClass( is, classFileSizeLimit, feedback  );
		} catch( SecurityException e ) {
			logPotentialSecurityRestriction(feedback, e, "getBytesForClass vis Class 2", className);
		} finally {
			try { 
				is.close();
			} catch ( Exception e ){}
		}
		return null;
	}
	
	/**
	 * Read 4 bytes from bytearray b into one int
	 */
	public static int byteArrayToInt(byte[] b, int offset) {
		// Big-endian: {0xCA,0xFE,0xBA,0xBE} gives CLASS_MAGIC. Needs offset + 3 < b.length,
		// otherwise it throws ArrayIndexOutOfBoundsException.
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int shift = (4 - 1 - i) * 8;
			value += (b[i + offset] & 0x000000FF) << shift;
		}
		return value;
	}

	/**
	 * Reads the stream fully in chunks of 2048 bytes and closes it. Returns null
	 * if more than classFileSizeLimit chunks would be read.
	 */
	private static byte[] getBytesForClass( InputStream is, int classFileSizeLimit, IModuleFeedbackChannel feedback ) throws IOException {
		ByteArrayOutputStream baos = null;
		try{
			baos =  new ByteArrayOutputStream();
			byte[] byteArray = new byte[2048];
			int counter = 0;
			// Stops at end of stream (-1), and also at a read that returns 0 bytes.
			for ( int i = is.read(byteArray); i > 0; i = is.read(byteArray) ) {
				//find a good size for the byte array.  at counter=128 have read 256k
				if ( counter > classFileSizeLimit) {
					// 512 chunks of 2048 bytes make one megabyte. Integer division rounds down.
					feedback.debug("Cannot read Class File bigger than configured size - " + (classFileSizeLimit/512) + "MB");
					return null;
				}
				baos.write( byteArray , 0, i );
				counter++;
			}
		}
		finally {
			try {
				// Closes the stream on every path, including the size-limit return and read
				// errors.
				is.close();				
			} catch ( Exception e ){}  			
		}
		byte[] retArray =baos.toByteArray();
		feedback.trace("returning byte array of length ->"+ retArray.length);
		return retArray;
	}

	private static void logPotentialSecurityRestriction(IModuleFeedbackChannel feedback, Exception e, String func, String className) {
		feedback.error(  func + ": Failed to get class bytes for : " + className );
		feedback.error(  "Probable cause: If -Djava.security.manager is being passed to JVM arguments please check Java Runtime \n"+
				"jre/lib/security/java.policy file which could have restricted read access to not found classes location.\n"+
				"Additionally, if a custom policy file is being passed to -Djava.security.manager also check that file as well." );
		// Logs the full stack trace at error level, because SecurityException here usually points
		// to a policy restriction.
		exceptionLogHelper( null, feedback, e);
	}
	
    /**
     * Log a custom message, and print the stack trace passed in. 
     * @param msg The message to print
     * @param ex The exception to print
     */
    private static void exceptionLogHelper(String msg, IModuleFeedbackChannel feedback, Exception ex ) {
    	
		if (msg != null){
			feedback.error( msg );
		}
		if (ex != null){
			StringWriter stack = new StringWriter();
			ex.printStackTrace(new PrintWriter(stack));
			feedback.error( stack.toString()  );
		}
    }
}
