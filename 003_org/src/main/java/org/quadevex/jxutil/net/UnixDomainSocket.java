package org.quadevex.jxutil.net;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;

import org.quadevex.jxutil.io.UnixIO;

/**
 * Class for accessing an unix domain socket.
 */
public final class UnixDomainSocket
   extends Socket {
   /**
    * Creates a new socket with an already binded file descriptor.
    * @param fd socket's file descriptor.
    * @param name binded name.
    */
   UnixDomainSocket(int fd, File name) {
      this.name = name;
      this.fd = fd;
   }

   /**
    * Creates a new <code>UnixDomainSocket</code> connected to the given path.
    * @param path path to connect to.
    * @exception IOException.
    */
   public UnixDomainSocket(String path)
      throws IOException {
      super((SocketImpl)null);
      this.name = new File(path);
      this.fd = UnixDomain.connect(path.toString());
   }

   /**
    * Queries binding path.
    * @return binding path.
    */
   public String getPath() {
      return name.toString();
   }

   /**
    * @see Object#finalize
    * @exception Throwable.
    */
   public void finalize()
      throws Throwable {
      try {
         close();
      } finally {
         super.finalize();
      }
   }

   /**
    * Gets an InputStream for this socket.
    * @return InputStream for this socket.
    */
   public InputStream getInputStream() {
      FileDescriptor fd = UnixIO.fd(this.fd);
      return new FileInputStream(fd) {
         public void close()
            throws IOException {
            UnixDomainSocket.this.close();
         }

         protected void finalize() {
         }
      };
   }

   /**
    * Gets an OutputStream for this socket.
    * @return OutputStream for this socket.
    */
   public OutputStream getOutputStream() {
      FileDescriptor fd = UnixIO.fd(this.fd);
      return new FileOutputStream(fd) {
         public void close()
            throws IOException {
            UnixDomainSocket.this.close();
         }

         protected void finalize() {
         }
      };
   }

   /**
    * Tests if <code>SO_KEEPALIVE</code> is enabled.
    * @return a <code>boolean</code> indicating if <code>SO_KEEPALIVE</code> is enabled.
    * @exception SocketException.
    */
   public boolean getKeepAlive()
      throws SocketException {
      return UnixDomain.getKeepAlive(fd);
   }

   /**
    * Enables/disables <code>SO_KEEPALIVE</code>.
    * @param on whether or not to have socket keep alive turned on.
    * @exception SocketException.
    */
   public void setKeepAlive(boolean on)
      throws SocketException {
      UnixDomain.setKeepAlive(fd, on);
   }

   /**
    * Gets the value of the <code>SO_RCVBUF</code> option for this socket,
    * that is the buffer size used by the platform for input on this socket.
    * @return the value of the <code>SO_RCVBUF</code> option for this socket.
    */
   public int getReceiveBufferSize()
      throws SocketException {
      return UnixDomain.getReceiveBufferSize(fd);
   }

   /**
    * Sets the <code>SO_RCVBUF</code> option to the specified value for this socket.
    * @param size the size to which to set the receive buffer size.
    * This value must be greater than 0.
    * @exception SocketException.
    */
   public void setReceiveBufferSize(int size)
      throws SocketException {
      UnixDomain.setReceiveBufferSize(fd, size);
   }

   /**
    * Gets the value of the <code>SO_SNDBUF</code> option for this socket,
    * that is the buffer size used by the platform for output on this socket.
    * @return the value of the <code>SO_SNDBUF</code> option for this socket.
    */
   public int getSendBufferSize()
      throws SocketException {
      return UnixDomain.getSendBufferSize(fd);
   }

   /**
    * Sets the <code>SO_SNDBUF</code> option to the specified value for this socket.
    * @param size the size to which to set the send buffer size.
    * This value must be greater than 0.
    * @exception SocketException.
    */
   public void setSendBufferSize(int size)
      throws SocketException {
      UnixDomain.setSendBufferSize(fd, size);
   }

   /**
    * Returns setting for <code>SO_LINGER</code>.
    * @return <code>-1</code> means that <code>SO_LINGER</code> is disabled.
    * The maximum timeout value is platform specific.
    * @exception SocketException.
    */
   public int getSoLinger()
      throws SocketException {
      return UnixDomain.getSoLinger(fd);
   }

   /**
    * Specify a linger-on-close timeout.
    * <code>setSoLinger(false,0)</code> disables this option.
    * @param on whether or not linger on close.
    * @param linger how many seconds to linger for.
    * @exception SocketException.
    */
   public void setSoLinger(boolean on, int linger)
      throws SocketException {
      UnixDomain.setSoLinger(fd, on, linger);
   }

   /**
    * Returns string representing this object.
    * @return string representing this object.
    */
   public String toString() {
      StringBuffer str = new StringBuffer("UnixDomainSocket(fd=");
      str.append(fd);
      str.append(",name=").append(name);
      if (-1 != fd) {
         try {
            str.append(",KeepAlive=").append(getKeepAlive());
            str.append(",ReceiveBuffer=").append(getReceiveBufferSize());
            str.append(",SendBuffer=").append(getSendBufferSize());
            str.append(",SoLinger=").append(getSoLinger());
         } catch (SocketException e) {
            str.append(e.toString());
         }
      }
      str.append(")");
      return str.toString();
   }

   /**
    * Closes this socket.
    * @exception IOException.
    */
   public synchronized void close()
      throws IOException {
      if (-1 == fd)
         return;
      UnixIO.close(fd);
      fd = -1;
   }

   /**
    * Unix special file info.
    */
   private final File name;

   /**
    * Unix socket file descriptor.
    */
   private int fd;
}
