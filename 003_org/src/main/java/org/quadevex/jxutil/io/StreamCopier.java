package org.quadevex.jxutil.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility static class for copying from an input to an output stream.
 */
public final class StreamCopier
   implements Runnable {
   /**
    * Creates a new <code>StreamCopier</code> instance.
    * @param is an <code>InputStream</code> for bytes. Bytes are read from this.
    * @param inputLength if known.
    * @param os an <code>OutputStream</code> for bytes.
    * Bytes are written to this.
    */
   public StreamCopier(InputStream is, long inputLength, OutputStream os) {
      this.is = is;
      this.os = os;
      this.inputLength = inputLength;
      this.ex = null;
      this.transferred = 0;
      this.bufSize = StreamCopier.defaultBufSize;
   }

   /**
    * Creates a new <code>StreamCopier</code> instance.
    * @param is an <code>InputStream</code> for bytes. Bytes are read from this.
    * @param os an <code>OutputStream</code> for bytes.
    * Bytes are written to this.
    */
   public StreamCopier(InputStream is, OutputStream os) {
      this(is, -1, os);
   }

   /**
    * Queries buffer size.
    * @return Buffer size.
    */
   public final int getBufSize() {
      return this.bufSize;
   }

   /**
    * Sets buffer size.
    * @param bufSize Buffer size.
    */
   public final void setBufSize(int bufSize) {
      this.bufSize = bufSize;
   }

   /**
    * Queries bytes transferred.
    * @return Bytes transferred.
    */
   public final long getTransferred() {
      return this.transferred;
   }

   /**
    * Checks exception.
    * @exception IOException if the data transfer ended with an IO error.
    */
   public final void check()
      throws IOException {
      if (null != ex)
         throw ex;
   }

   /**
    * Implements <code>Runnable</code> interface. Transfers bytes.
    */
   public final synchronized void run() {
      byte[] buffer = new byte[bufSize];
      try {
         if (-1 == inputLength) {
            for (int read; -1 != (read = is.read(buffer)); ) {
               os.write(buffer, 0, read);
               transferred += read;
            }
         } else {
            while (transferred < inputLength) {
               int read =
                  is.read(buffer, 0, (int)Math.min(bufSize, inputLength - transferred));
               if (-1 == read)
                  throw new EOFException("input ended before " + inputLength + " bytes");
               os.write(buffer, 0, read);
               transferred += read;
            }
         }
      } catch (IOException e) {
         System.out.println("copy:" + e);
         ex = e;
      }
   }

   /**
    * Copies data from a stream to another with a thread.
    * @param is Input.
    * @param inputLength if known.
    * @param os Output.
    * @exception IOException if an IO error occurs.
    * @exception InterruptedException.
    */
   public static void copyThread(InputStream is, long inputLength, OutputStream os)
      throws IOException, InterruptedException {
      StreamCopier copier = new StreamCopier(is, inputLength, os);
      Thread t = new Thread(copier);
      t.start();
      t.join();
      copier.check();
   }

   /**
    * Copies data from a stream to another with a thread.
    * @param is Input.
    * @param os Output.
    * @exception IOException if an IO error occurs.
    * @exception InterruptedException.
    */
   public static void copyThread(InputStream is, OutputStream os)
      throws IOException, InterruptedException {
      StreamCopier.copyThread(is, -1, os);
   }

   /**
    * Copies data from a stream to another.
    * @param is Input.
    * @param inputLength if known.
    * @exception IOException if an IO error occurs.
    * @param os Output.
    */
   public static void copy(InputStream is, long inputLength, OutputStream os)
      throws IOException {
      StreamCopier copier = new StreamCopier(is, inputLength, os);
      copier.run();
      copier.check();
   }

   /**
    * Copies data from a stream to another.
    * @param is Input.
    * @param os Output.
    * @exception IOException if an IO error occurs.
    */
   public static void copy(InputStream is, OutputStream os)
      throws IOException {
      StreamCopier.copy(is, -1, os);
   }

   /**
    * Input.
    */
   private final InputStream is;

   /**
    * Length of input, or infinite if -1.
    */
   private final long inputLength;

   /**
    * Output.
    */
   private final OutputStream os;

   /**
    * IO exception, if occurs.
    */
   private IOException ex;

   /**
    * Default buffer size.
    */
   public static int defaultBufSize = 1024;

   /**
    * Buffer size.
    */
   private int bufSize;

   /**
    * Bytes transferred.
    */
   private long transferred;
}
