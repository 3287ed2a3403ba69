/*
 * Adapts a Blob's random-access getBytes and setBytes into buffered streams, each with its own
 * position so successive reads or writes continue where the last stopped. SQLExceptions from the
 * blob become IOExceptions through reThrow. Because both streams are buffered, written bytes reach
 * setBytes only when the buffer fills or the stream is flushed or closed.
 */
package org.quadevex.jxutil.sql.type;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

public abstract class AbstractBLOB implements Blob {

	public InputStream getBinaryStream() throws SQLException {
		return new BufferedInputStream (
			new InputStream() {

				// pos counts the bytes already returned; getBytes is 1-based, so it is passed
				// pos + 1 and the first call passes 1.
				private long pos;

				public final synchronized int available() throws IOException {
					try {
						// Remaining bytes are the blob length minus pos, cast to int.
						return (int)(length() - pos);
					} catch (SQLException e) {
						reThrow (e);
					};
					// Not reached when reThrow runs, since it always throws; the return satisfies
					// the compiler.
					return 0;
				}

				public final synchronized int read() throws IOException {
					try {
						byte [] b = getBytes (pos + 1, 1);
						// A null or empty chunk is taken as end of data.
						if (null == b || 0 == b.length) {
							return -1;
						}
						pos++;
						// Masking makes the byte unsigned, so byte -1 returns 255, keeping -1 free
						// to mean end of stream.
						return (0xff & (int)b[0]);
					} catch (SQLException e) {
						reThrow (e);
					};
					return 0;
				}

				public final synchronized int read (byte [] b) throws IOException {
					try {
						byte[] buf = getBytes (pos + 1, b.length);
						if (null == buf || 0 == buf.length) {
							// A zero-length request returns 0 rather than end of stream.
							return 0 == b.length ? 0 : -1;
						}
						System.arraycopy (buf, 0, b, 0, buf.length);
						pos += buf.length;
						return buf.length;
					} catch (SQLException e) {
						reThrow (e);
					};
					return 0;
				}

				public final synchronized int read (byte [] b, int off, int len) throws IOException {
					try {
						byte[] buf = getBytes (pos + 1, len);
						if (null == buf || 0 == buf.length) {
							return 0 == len ? 0 : -1;
						}
						System.arraycopy (buf, 0, b, off, buf.length);
						pos += buf.length;
						return buf.length;
					} catch (SQLException e) {
						reThrow (e);
					};
					return 0;
				}
			}
		);
	}

	public OutputStream setBinaryStream (final long opos) throws SQLException {

		return new BufferedOutputStream (
			new OutputStream() {

				// Unlike the input stream, this position goes to setBytes unchanged, so opos must
				// already be in the numbering setBytes expects.
				private long pos = opos;

				public final synchronized void write (int b) throws IOException {
					try {
						setBytes (pos, new byte [] { (byte)b });
						pos += 1;
					} catch (SQLException e) {
						reThrow (e);
					};
				}

				public final synchronized void write (byte [] b) throws IOException {
					try {
						setBytes (pos, b);
						pos += b.length;
					} catch (SQLException e) {
						reThrow (e);
					};
				}

				public final synchronized void write (byte [] b, int off, int len) throws IOException {
					try {
						// The slice is copied because setBytes takes a whole array.
						byte [] buf = new byte [len];
						System.arraycopy (b, off, buf, 0, len);
						setBytes (pos, buf);
						pos += len;
					} catch (SQLException e) {
						reThrow (e);
					};
				}
			}
		);
	}

	final static void reThrow (SQLException e) throws IOException {
		throw new IOException ("..." + e);
	}

	public abstract int setBytes (long pos, byte[] bytes) throws SQLException;

   //---- JDBC 4 ------------------------------------------------------------

   public InputStream getBinaryStream(long pos,long length) throws SQLException
   {
      // length is cast to int before the bytes are fetched in one call.
      return new java.io.ByteArrayInputStream(getBytes(pos, (int) length));
   }

   public void free() throws SQLException
   {
      // nothing is held outside the object
   }
}
