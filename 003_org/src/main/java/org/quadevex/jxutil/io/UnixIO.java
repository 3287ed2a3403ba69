package org.quadevex.jxutil.io;

import java.io.FileDescriptor;
import java.io.IOException;

import org.quadevex.jxutil.JNI;

/**
 * Class for Unix IO independently from <code>RandomAccessFile</code>.
 */
public final class UnixIO
   extends JNI {
   /**
    * Creates a new <code>UnixIO</code> instance.
    */
   private UnixIO() {
   }

   /**
    * Initializes the native JNI part.
    */
   private static native void init();

   /**
    * Creates a File Descriptor from a Unix file descriptor.
    * @param fd File Descriptor number.
    * @return File Descriptor created.
    */
   public static native FileDescriptor fd(int fd);

   /**
    * Closes a native unix file descriptor.
    * @param fd the native file descriptor.
    * @exception IOException.
    */
   public static native void close(int fd)
      throws IOException;

   /**
    * Static constructor that initializes the native JNI object.
    */
   static {
      UnixIO.init();
   }
}
