package org.quadevex.jxutil.net;

import java.io.IOException;
import java.net.SocketException;

import org.quadevex.jxutil.JNI;

/**
 * This class provides a common layer over unix domain sockets.
 */
public final class UnixDomain
   extends JNI {
   /**
    * <code>Class</code> for <code>UnixIO</code> instances.
    */
   static
   private Class unixIOClass;

   /**
    * Loads and initializes the <code>UnixIO</code> class.
    */
   static
   private void clinit() {
      unixIOClass =
         unixIOClass == null ? UnixDomain.classForName("org.quadevex.jxutil.io.UnixIO") : unixIOClass;
   }

   /**
    * Creates a new <code>UnixDomain</code> instance.
    */
   private UnixDomain() {
   }

   /**
    * Initializes the native JNI part.
    */
   private static native void init();

   /**
    * Returns a <code>Class</code> for the class with the given name.
    * It throws a <code>NoClassDefFoundError</code> instead of a
    * <code>ClassNotFoundException</code> if the class is not found.
    * @param name class name.
    * @return the class, if exists, or throws a <code>NoClassDefFoundError</code>.
    */
   private static Class classForName(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * Creates an unix socket and connects to the given pathname.
    * @param path socket pathname.
    * @return the client's socket, that can be used in I/O calls.
    * @exception IOException.
    */
   public static native int connect(String path)
      throws IOException;

   /**
    * Creates an unix socket and binds it to the given pathname.
    * @param path socket pathname.
    * @return binded unix socket fd.
    */
   public static native int bind(String path)
      throws IOException;

   /**
    * Accepts an unix socket connection and yields the client's socket fd.
    * @param fd binded unix socket fd.
    * @return client's socket fd.
    */
   public static native int accept(int fd)
      throws IOException;

   /**
    * Gets socket keep alive status.
    * @param fd the native file descriptor.
    * @return true if <code>SO_KEEPALIVE</code> is set.
    * @exception SocketException.
    */
   public static native boolean getKeepAlive(int fd)
      throws SocketException;

   /**
    * Sets socket keep alive status.
    * @param fd the native file descriptor.
    * @param to true if <code>SO_KEEPALIVE</code> is set.
    * @exception SocketException.
    */
   public static native void setKeepAlive(int fd, boolean to)
      throws SocketException;

   /**
    * Queries socket info of a unix socket client.
    * @param fd the native file descriptor.
    * @return socket's out buffer size in bytes.
    * @exception SocketException.
    */
   public static native int getSendBufferSize(int fd)
      throws SocketException;

   /**
    * Sets socket info of a unix socket client.
    * @param fd the native file descriptor.
    * @param to socket's out buffer size in bytes.
    * @exception SocketException.
    */
   public static native void setSendBufferSize(int fd, int to)
      throws SocketException;

   /**
    * Queries socket info of a unix socket client.
    * @param fd the native file descriptor.
    * @return socket's in buffer size in bytes.
    * @exception SocketException.
    */
   public static native int getReceiveBufferSize(int fd)
      throws SocketException;

   /**
    * Sets socket info of a unix socket client.
    * @param fd the native file descriptor.
    * @param to socket's in buffer size in bytes.
    * @exception SocketException.
    */
   public static native void setReceiveBufferSize(int fd, int to)
      throws SocketException;

   /**
    * Gets socket linger duration.
    * @param fd the native file descriptor.
    * @return socket linger duration, in seconds.
    * -1 indicates no linger.
    * @exception SocketException.
    */
   public static native int getSoLinger(int fd)
      throws SocketException;

   /**
    * Sets socket linger duration.
    * @param fd the native file descriptor.
    * @param to true if the linger is enabled.
    * @param lingerSeconds socket linger duration, in seconds.
    * Irrelevant if linger is disabled.
    * @exception SocketException.
    */
   public static native void setSoLinger(int fd, boolean to, int lingerSeconds)
      throws SocketException;

   /**
    * Static constructor that loads <code>UnixIO</code> and initializes
    * the native JNI object.
    */
   static {
      UnixDomain.clinit();
      UnixDomain.init();
   }
}
