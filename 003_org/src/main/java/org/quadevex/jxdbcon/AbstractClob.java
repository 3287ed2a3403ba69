/*
 * Builds JDBC streams and writers on three primitives a subclass supplies: length, getSubString
 * and the two-argument setString. Each reader or input stream keeps its own one-based position,
 * fetches characters with getSubString from there and advances by the number returned. Each writer
 * or output stream stores text with setString at its own position and advances by what it wrote.
 * SQLExceptions from the primitives surface as IOException through reThrow.
 */
package org.quadevex.jxdbcon;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

public abstract class AbstractClob
	implements Clob
{
	public InputStream getAsciiStream ()
		throws SQLException
	{
		return new BufferedInputStream(
			new InputStream() {

				// One-based position of the next character. It is handed straight to getSubString as
				// the position.
				private long pos = 1;
				public final synchronized int available()
					throws IOException
				{
					try {
						// Characters left from the current position: with length 10, pos 1 gives
						// 10 and pos 11 gives 0.
						return (int)(AbstractClob.this.length() - pos + 1);
					}
					catch (SQLException e) {
						reThrow(e);
						// reThrow always throws, but the compiler cannot see that, so this return
						// only satisfies it.
						return 0;
					}
				}
				public final synchronized int read()
					throws IOException
				{
					try {
						// An empty or null substring means the position is past the end, which
						// ends the stream with -1; pos advances only when a character was found.
						String s = AbstractClob.this.getSubString(pos,1);
						if (null==s || 0==s.length())
							return -1;
						pos++;
						return s.getBytes("ASCII")[0];
					}
					catch (SQLException e) {
						reThrow(e);
						return 0;
					}
				}
				public final synchronized int read(byte[] buf)
					throws IOException
				{
					try {
						// Up to buf.length characters are fetched in one call, and both the return
						// value and the position step equal the number actually received. For
						// example, an 8-byte buffer with 3 characters left copies 3, moves pos
						// from 8 to 11 and returns 3.
						String s = AbstractClob.this. getSubString(pos, buf.length);
						int     l = s.length();
						if (null == s || 0 == l)
							return -1;
						byte[] b = s.getBytes("ASCII");
						System.arraycopy(b, 0, buf, 0, b.length);
						pos += l;
						return l;
					}
					catch (SQLException e) {
						reThrow(e);
						return 0;
					}
				}
				public final synchronized int read(char[] buf, int start, int length)
					throws IOException
				{
					try {
						String s = AbstractClob.this. getSubString(pos, length);
						int     l = s.length();
						if (null == s || 0 == l)
							return -1;
						byte[] b = s.getBytes("ASCII");
						System.arraycopy(b, 0, buf, start, b.length);
						pos += l;
						return l;
					}
					catch (SQLException e) {
						reThrow(e);
						return 0;
					}
				}
			}
		);
	}

	public Reader getCharacterStream ()
		throws SQLException
	{
		return new BufferedReader(
			new Reader() {

				private long pos = 1;
				public final synchronized int available()
					throws IOException
				{
					try {
						return (int)(AbstractClob.this.length() - pos + 1);
					}
					catch (SQLException e) {
						reThrow(e);
						return 0;
					}
				}
				public final synchronized int read()
					throws IOException
				{
					try {
						String s = AbstractClob.this.getSubString(pos,1);
						if (null==s || 0==s.length())
							return -1;
						pos++;
						return s.charAt(0);
					}
					catch (SQLException e) {
						reThrow(e);
						return 0;
					}
				}
				public final synchronized int read(char[] buf)
					throws IOException
				{
					try {
						String s = AbstractClob.this.getSubString(pos, buf.length);
						int     l = s.length();
						if (null == s || 0 == l)
							return -1;
						s.getChars(0, l, buf, 0);
						pos += l;
						return l;
					}
					catch (SQLException e) {
						reThrow(e);
						return 0;
					}
				}
				public final synchronized int read(char[] buf, int start, int length)
					throws IOException
				{
					try {
						String s = AbstractClob.this. getSubString(pos, length);
						int     l = s.length();
						if (null == s || 0 == l)
							return -1;
						s.getChars(0, l, buf, start);
						pos += l;
						return l;
					}
					catch (SQLException e) {
						reThrow(e);
						return 0;
					}
				}
				// Closing releases nothing; the Clob stays usable and other streams on it are
				// unaffected.
				public final void close()
				{
				}
			}
		);
	}


	public abstract int setString(long pos, String string)
		throws SQLException;

	public int setString(long pos, String string,int offset,int len)
		throws SQLException
	{
		// Stores the slice from offset up to but excluding offset+len; "abcdef" with offset 1 and
		// len 3 writes "bcd". Offsets outside the string raise StringIndexOutOfBoundsException
		// from substring.
		return setString(pos,string.substring(offset,offset+len));
	}


	public OutputStream setAsciiStream(long pos)
		throws SQLException
	{
		// Because of the BufferedOutputStream, bytes reach setString only when its buffer fills or
		// the returned stream is flushed or closed.
		return new BufferedOutputStream(
			new OutputStream() {

				// Mutable copy of the start position, since the captured parameter cannot change;
				// each write stores at pos2 and advances it by the count written, one character
				// per ASCII byte.
				long pos2 = pos;

				public final synchronized void write(int b)
					throws IOException
				{
					try {
						setString(pos2, new String(new byte[] {(byte)b},"ASCII"));
						pos2++;
					}
					catch (SQLException e) {
						reThrow(e);
					}
				}
				public final synchronized void write(byte[] buf)
					throws IOException
				{
					try {
						setString(pos2, new String(buf,"ASCII"));
						pos2+=buf.length;
					}
					catch (SQLException e) {
						reThrow(e);
					}
				}
				public final synchronized void write(byte[] buf, int start, int length)
					throws IOException
				{
					try {
						setString(pos2, new String(buf,start,length,"ASCII"));
						pos2+=length;
					}
					catch (SQLException e) {
						reThrow(e);
					}
				}
			}
		);
	}

	public Writer setCharacterStream(long pos)
		throws SQLException
	{
		// Text written to the returned BufferedWriter reaches setString only when its buffer
		// fills, or on flush or close, which first push the buffer into this inner writer.
		return new BufferedWriter(
			new Writer() {

				long pos2 = pos;

				public final synchronized void write(int c)
					throws IOException
				{
					try {
						setString(pos2, new String(new char[] { (char)c }));
						pos2++;
					}
					catch (SQLException e) {
						reThrow(e);
					}
				}
				public final synchronized void write(char[] buf)
					throws IOException
				{
					try {
						setString(pos2, new String(buf));
						pos2+=buf.length;
					}
					catch (SQLException e) {
						reThrow(e);
					}
				}
				public final synchronized void write(char[] buf, int start, int length)
					throws IOException
				{
					try {
						setString(pos2, new String(buf,start,length));
						pos2+=length;
					}
					catch (SQLException e) {
						reThrow(e);
					}
				}
				public final void flush() {}
				public final void close() {}
			}
		);
	}

	/**
	 * Only the SQLException's text is carried into the new IOException, after a "..." prefix.
	 */
	static final void reThrow(SQLException e) throws IOException {
		throw new IOException("..."+e);
	}

   //---- JDBC 4 ------------------------------------------------------------

   public Reader getCharacterStream(long pos,long length) throws SQLException
   {
      // Reads the whole range with one getSubString call, the length narrowed to int first, and
      // serves it from memory.
      return new java.io.StringReader(getSubString(pos, (int) length));
   }

   public void free() throws SQLException
   {
      // nothing is held outside the object
   }
}
