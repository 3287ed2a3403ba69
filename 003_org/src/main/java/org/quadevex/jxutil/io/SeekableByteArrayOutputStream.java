package org.quadevex.jxutil.io;

import java.io.ByteArrayOutputStream;

/**
 * Implements an <code>OutputStream</code> where access to the output buffer can
 * be done both reading and writing, in a random access way.
 */
public final class SeekableByteArrayOutputStream
   extends ByteArrayOutputStream {
   /**
    * Creates a new <code>SeekableByteArrayOutputStream</code> instance.
    */
   public SeekableByteArrayOutputStream() {
   }

   /**
    * Creates a new <code>SeekableByteArrayOutputStream</code> instance.
    * @param size initial size of output buffer.
    */
   public SeekableByteArrayOutputStream(int size) {
      super(size);
   }

   /**
    * <code>write</code> implements <code>OutputStream</code> abstract method.
    * <code>count</code> is increased if the write goes past its end.
    * @param b char to append.
    */
   public synchronized void write(int b) {
      int newPos = pos + 1;
      if (newPos > buf.length) {
         byte[] newBuf = new byte[Math.max(buf.length << 1, newPos)];
         System.arraycopy(buf, 0, newBuf, 0, count);
         buf = newBuf;
      }
      buf[pos] = (byte)b;
      pos = newPos;
      if (pos > count)
         count = pos;
   }

   /**
    * <code>write</code> implements <code>OutputStream</code> method.
    * <code>count</code> is increased if the write goes past its end.
    * @param b byte array to append.
    * @param off offset of data.
    * @param len length of data.
    */
   public synchronized void write(byte[] b, int off, int len) {
      if ((off < 0) || (off > b.length) || (len < 0) ||
         ((off + len) > b.length) || ((off + len) < 0)) {
         throw new IndexOutOfBoundsException();
      } else if (len == 0) {
         return;
      }
      int newPos = pos + len;
      if (newPos > buf.length) {
         byte[] newBuf = new byte[Math.max(buf.length << 1, newPos)];
         System.arraycopy(buf, 0, newBuf, 0, count);
         buf = newBuf;
      }
      System.arraycopy(b, off, buf, pos, len);
      pos = newPos;
      if (pos > count)
         count = pos;
   }

   /**
    * Resets <code>count</code> and <code>pos</code>, reusing buffer.
    */
   public synchronized void reset() {
      super.reset();
      pos = 0;
   }

   /**
    * Returns current read/write position inside buffer.
    * @return current read/write position inside buffer.
    */
   public synchronized int tell() {
      return pos;
   }

   /**
    * Sets read/write position inside buffer.
    * If <code>pos</code> is greater than current size, the buffer is expanded.
    * @param pos new read/write position inside buffer.
    */
   public synchronized void seek(int pos) {
      if (pos >= buf.length) {
         byte[] newBuf = new byte[pos];
         System.arraycopy(buf, 0, newBuf, 0, count);
         buf = newBuf;
      }
      this.pos = pos;
      if (this.pos > count)
         count = this.pos;
   }

   /**
    * Sets read/write position to the end of data in buffer.
    */
   public synchronized void seekEnd() {
      pos = count;
   }

   /**
    * Current read/write position in buffer.
    */
   private int pos = 0;
}
