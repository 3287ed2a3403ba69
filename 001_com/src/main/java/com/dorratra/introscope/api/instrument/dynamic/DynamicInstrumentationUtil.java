/*
 * Fetches a loaded class's class-file bytes as a resource and decodes big-endian ints. The public
 * getBytesForClass turns the class name into a resource path and opens it through the class's
 * loader, or through the system loader when that loader is null. It passes the stream to the
 * private reader, which copies it and returns null past a size limit.
 */
package com.dorratra.introscope.api.instrument.dynamic;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DynamicInstrumentationUtil {

  public final static int CLASS_MAGIC = 0xCAFEBABE;
  private static String kDotSeparator = ".";
  private static String kJarSeparator = "/";
  private static String kClassExtension = ".class";

  public static byte[] getBytesForClass(Class clazz, int classFileSizeLimit, IModuleFeedbackChannel feedback) throws IOException {
    feedback.debug("getting bytes for class -" + clazz.getName());
    InputStream is = null;
    ClassLoader cl = clazz.getClassLoader();
    //the class loader for system-classes is null
    if (cl == null) {
      return getBytesForClassUsingClass(clazz, classFileSizeLimit, feedback);
    }
    // java.util.Map becomes java/util/Map.class, and nested classes keep their $ name.
    String path = clazz.getName().replace(kDotSeparator, kJarSeparator) + kClassExtension;
    feedback.debug("searching for path -" + path);
    try {
      is = cl.getResourceAsStream(path);
      // A missing resource throws IOException, so the caller can tell it apart from the null
      // returned for an oversize file.
      if (is == null) {
        throw new IOException("input stream null");
      }
      return getBytesForClass(is, classFileSizeLimit, feedback);
    } finally {
      // The reader already closes the stream, and any exception from closing it again is
      // swallowed.
      try {
        is.close();
      } catch (Exception ignore) {
      }
    }
  }

  public static byte[] getBytesForClassUsingClass(Class clazz, int classFileSizeLimit, IModuleFeedbackChannel feedback) throws IOException {
    feedback.debug("getting bytes for class -" + clazz.getName());
    InputStream is = null;
    ClassLoader cl = ClassLoader.getSystemClassLoader();
    String path = clazz.getName().replace(kDotSeparator, kJarSeparator) + kClassExtension;
    feedback.debug("searching for path -" + path);
    try {
      is = cl.getResourceAsStream(path);
      if (is == null) {
        throw new IOException("input stream null");
      }
      return getBytesForClass(is, classFileSizeLimit, feedback);
    } finally {
      try {
        is.close();
      } catch (Exception ignore) {
      }
    }
  }

  /**
   * Combines four bytes big-endian from offset, so bytes 00 00 01 02 give 258; offset+3 must be
   * inside the array.
   */
  public static int byteArrayToInt(byte[] b, int offset) {
    int value = 0;
    for (int i = 0; i < 4; i++) {
      int shift = (4 - 1 - i) * 8;
      // Masking stops sign extension, so byte 0xFF adds 255 rather than -1.
      value += (b[i + offset] & 0x000000FF) << shift;
    }
    return value;
  }

  private static byte[] getBytesForClass(InputStream is, int classFileSizeLimit, IModuleFeedbackChannel feedback) throws IOException {
    ByteArrayOutputStream baos = null;
    try {
      baos = new ByteArrayOutputStream();
      byte[] byteArray = new byte[2048];
      int i = is.read(byteArray);
      int counter = 0;
      while (i > 0) {
        // The limit counts reads of up to 2048 bytes, not bytes, and is checked before writing, so
        // limit+1 reads are kept before null is returned.
        if (counter > classFileSizeLimit) {
          feedback.debug("Cannot read Class File bigger than configured size - " + classFileSizeLimit / (2 * 256) + "MB");
          return null;
        }
        baos.write(byteArray, 0, i);
        i = is.read(byteArray);
        counter++;
      }
    } finally {
      try {
        is.close();
      } catch (Exception ignore) {
      }
    }
    byte[] retArray = baos.toByteArray();
    feedback.debug("returning byte array of length ->" + retArray.length);
    return retArray;
  }
}
