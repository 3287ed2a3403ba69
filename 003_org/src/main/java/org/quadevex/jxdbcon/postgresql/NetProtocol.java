package org.quadevex.jxdbcon.postgresql;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * Implements the PGProtocol to exchange messages with the server backend.
 *
 */
public abstract class NetProtocol implements PGProtocol,PGConstants,PGInfoKeys
{
   protected Socket socket;
   protected String messageEncoding = "ASCII";
   protected DataInputStream in;
   protected DataOutputStream out;
   protected java.io.InputStream copyInStream = null;
   protected java.io.OutputStream copyOutStream = null;
	protected Object lock = new Object();

   /**
    * Write a <code>String</code> as <em>LimString</em>.
    * @param limit maximum length of <em>utf8</em> in bytes to write
    */
   protected final void limString(int limit, byte[] utf8)
      throws java.io.IOException
   {
      // This always writes exactly limit bytes, truncating or zero-padding. For example, limit 8
      // with 3 bytes writes the 3 bytes followed by 5 zero bytes.
      if (utf8.length>=limit)
         out.write(utf8, 0, limit);
      else {
         out.write(utf8);
         out.write(new byte[limit-utf8.length]);
      }
   }

   /**
    * Read a <em>CString</em> up to and including the terminating
    * NUL byte.
    * @return all characters read up to the terminating NUL byte 
    * (this byte is consumed from the stream but not returned).
    */
   protected final byte[] readCString() throws java.io.IOException {
      ByteArrayOutputStream str = new ByteArrayOutputStream();
      int b=in.read();
      while (0!=b) {
         // End of stream before the NUL byte throws instead of returning a partial string.
         if (-1==b) throw new java.io.EOFException();
         str.write(b); b=in.read();
      }
      return str.toByteArray();
   }

   public void setMessageEncoding(String encoding) {
      messageEncoding = encoding;
   }

   public void setCopyInStream(java.io.InputStream inStream) {
      copyInStream = inStream;
   }

   public void setCopyOutStream(java.io.OutputStream outStream) {
      copyOutStream = outStream;
   }

	/**
	 * Try to connect to the backend. If HOST is not specified, uses the Unix domain
	 * socket '/tmp/.s.PGSQL.&lt;port&gt;' when available, otherwise 'localhost'.
	 */
   protected void connectSocket(java.util.Properties props)
		throws java.io.IOException, java.net.UnknownHostException
	{
		// The default port is stored in props so that later lookups and the caller see it.
		if (!props.containsKey("PORT")) props.put("PORT", "5432");
		socket=null;
		if (!props.containsKey("HOST")) { // Unix domain socket
			// The Unix domain socket is used only when native support has loaded. Otherwise HOST
			// is stored as localhost.
			if (org.quadevex.jxutil.net.UnixDomain.loaded) {
				String path = "/tmp/.s.PGSQL."+props.get("PORT");
				socket=new org.quadevex.jxutil.net.UnixDomainSocket(path);
			} else {
				props.put("HOST", "localhost");
			}
		}
		if (null==socket) {
			socket = new Socket(props.getProperty("HOST"),
										  Integer.parseInt(props.getProperty("PORT")));
		}
		// use DataInputStream for correct handling of short/long integers
		in = new DataInputStream(socket.getInputStream());
		// Output is buffered, so each message must be flushed before a reply is awaited.
		out = new DataOutputStream(
										new java.io.BufferedOutputStream(
													socket.getOutputStream()
										 )
									);
	}
}
