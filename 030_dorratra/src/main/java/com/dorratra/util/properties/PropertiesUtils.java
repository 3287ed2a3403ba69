/*
 * Gathers static helpers for property data: renumbering indexed keys in a properties file, reading
 * String values and lists from a map, and turning passwords into reversible Base64 text and back.
 * Encoding prepends a fixed marker, puts a one-byte checksum in front, runs SimpleEncryptor keyed
 * by the shared constant OR-ed with a seed, then Base64-encodes; decoding reverses these steps and
 * checks both marker and checksum. The ENC( variants add or strip a text prefix around that, and
 * main exposes encryption and random password generation on the command line.
 */
package com.dorratra.util.properties;

import com.dorratra.util.Base64;
import com.dorratra.util.obfuscation.SimpleDecryptor;
import com.dorratra.util.obfuscation.SimpleEncryptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

public class PropertiesUtils {
    /**
     * Named values for the ignoreComments flag of renumberIndexedPropertiesInFile.
     */
    public static final boolean kIgnoreComments = true;

    public static final boolean kIncludeComments = false;

    private static final String DECRYPTION_PREFIX = "ENC(";

    public static final String[] kNoStringArrayProperties = new String[0];

    public static final String kDefaultDelimiter = ",";

    private static final int kSharedSecret = 0x3ee59d;

    private static final String kSharedPrefix = "Wp:";

    private static final int kSeed = 1074047;

    private PropertiesUtils() {
    }

    /**
     * Rewrites each key whose last dot segment is an integer so that keys sharing the part before
     * it are numbered 0, 1, 2 in file order; other lines are copied unchanged. Example: a.5=x,
     * b.3=y, a.9=z become a.0=x, b.0=y, a.1=z. Both files use the platform default charset.
     */
    public static void renumberIndexedPropertiesInFile(File inFile, File outFile, boolean ignoreComments) throws IOException {
        FileInputStream inStream = new FileInputStream(inFile);
        LineNumberReader in = new LineNumberReader(new InputStreamReader(inStream));
        FileOutputStream outStream = new FileOutputStream(outFile);
        PrintStream out = new PrintStream(outStream);
        Map keyMap = new HashMap();

        String line;
        while ((line = in.readLine()) != null) {
            // With ignoreComments false, comment lines also go through the parsing below.
            if ((ignoreComments) && !line.isEmpty() && (line.charAt(0) == '#')) {
                out.println(line);
            } else {
                int equalsIndex = line.indexOf('=');
                if (equalsIndex != -1) {
                    String key = line.substring(0, equalsIndex);
                    int lastDotIndex = key.lastIndexOf('.');
                    if (lastDotIndex != -1) {
                        String lastSegment = key.substring(lastDotIndex + 1);
                        try {
                            // Only checks that the segment is numeric; its value is discarded and
                            // replaced by the counter.
                            Integer.parseInt(lastSegment);
                            String linePrefix = key.substring(0, lastDotIndex);
                            String lineSuffix = line.substring(equalsIndex);
                            // The counter key drops everything up to the last '#', so #a.4=z after
                            // a.0 and a.1 shares a's counter and becomes #a.2=z, keeping the '#'
                            // in the output.
                            String keyPrefix = linePrefix.substring(linePrefix.lastIndexOf('#') + 1);
                            Integer lastIndex = (Integer) keyMap.remove(keyPrefix);
                            int nextIndex = 0;
                            if (lastIndex != null) {
                                nextIndex = lastIndex.intValue() + 1;
                            }
                            keyMap.put(keyPrefix, nextIndex);
                            out.println(linePrefix + '.' + nextIndex + lineSuffix);
                        } catch (NumberFormatException e) {
                            out.println(line);
                        }
                    } else {
                        out.println(line);
                    }
                } else {
                    out.println(line);
                }
            }
        }
        inStream.close();
        outStream.close();
    }

    /**
     * Derive a String from properties.
     */
    public static String getProperty(Map properties, String propertyKey) {
        return (String) properties.get(propertyKey);
    }

    /**
     * Derive a String from properties.
     */
    public static String getProperty(Map properties, String propertyKey, String defaultValue) {
        String value = getProperty(properties, propertyKey);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    //////////////////////////////////////////////////////////////////////////
    // Derived properties
    //////////////////////////////////////////////////////////////////////////
    /**
     * Derive a String array from a String (property).
     */
    public static String[] getStringArray(String propertyValue, String delimiter) {
        // StringTokenizer treats each character of the delimiter as a separator and skips empty
        // tokens, so "a, b,,c" with "," gives {"a","b","c"}; a blank token such as " " still
        // yields "".
        StringTokenizer tokenizer = new StringTokenizer(propertyValue, delimiter);
        List elements = new ArrayList();
        while (tokenizer.hasMoreElements()) {
            String element = (String) tokenizer.nextElement();
            elements.add(element.trim());
        }
        return (String[]) elements.toArray(kNoStringArrayProperties);
    }

    /**
     * Derive a HashSet of String from a String (property).
     */
    public static HashSet getStringHashSet(String propertyValue, String delimiter) {
        StringTokenizer tokenizer = new StringTokenizer(propertyValue, delimiter);
        // Splits the same way as getStringArray, but duplicates collapse after trimming.
        HashSet elements = new HashSet(0);
        while (tokenizer.hasMoreElements()) {
            String element = (String) tokenizer.nextElement();
            elements.add(element.trim());
        }
        return elements;
    }

    /**
     * Stops at the first entry whose key or value is not a String; a null value also fails, since
     * null is not an instance of String.
     */
    public static void checkEntryTypes(Map properties) throws Exception {
        Iterator iter = properties.entrySet().iterator();
        Map.Entry entry;
        while (iter.hasNext()) {
            entry = (Map.Entry) iter.next();
            if (!(entry.getKey() instanceof String)) {
                throw new Exception("Entry key is not a string: " + entry.getKey());
            }
            if (!(entry.getValue() instanceof String)) {
                throw new Exception("Entry value is not a string: " + entry.getValue());
            }
        }
    }

    /**
     * Each step XORs the next byte into the running value and shifts it left one bit, keeping 8
     * bits. Example for "A" (0x41): 0 ^ 0x41 = 0x41, shifted gives 0x82. Bytes come from the
     * platform default charset.
     */
    private static byte simpleOneByteChecksum(String clear) {
        byte ck = 0;
        byte mixed;
        if (clear == null) {
            return 0;
        }
        byte[] bytes = clear.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            mixed = (byte) (ck ^ bytes[i]);
            ck = (byte) (mixed << 1);
        }
        return ck;
    }

    // Seeded passwords
    /**
     * Encrypt the password using the default seed.
     */
    public static String encryptPassword(String clear) {
        return encryptPassword(clear, kSeed);
    }

  /**
   * Encrypt the password using the default seed and prepend the DECRYPTION_PREFIX,
   * unless the value already has that prefix.
   */
  public static String encryptPasswordWithPrefix(String clear) {
    // A null input is encrypted too, since StringBuilder.append turns it into the text "null".
    // Already-prefixed values are returned as they are, so applying this twice does not encrypt
    // twice.
    if( clear == null || ( clear != null && !clear.startsWith( DECRYPTION_PREFIX ) ))
      return DECRYPTION_PREFIX + encryptPassword(clear, kSeed);

    return clear;
  }

  /**
   * If an encrypted password has the DECRYPTION_PREFIX, decrypt the password with the default known key.
   */
  public static String decryptPasswordWithPrefix(String value ) {
    // Values without the prefix, including plain passwords, come back unchanged.
    if( value != null && value.startsWith(DECRYPTION_PREFIX)) {
      String substring = value.substring( DECRYPTION_PREFIX.length() );
      return decryptPassword(substring, kSeed);
    }
    return value;
  }


    /**
     * Decrypt the password using the known seed.
     */
    public static String decryptPassword(String value) {
        return decryptPassword(value, kSeed);
    }

    /**
     * Encrypt the password using a known key passed as an argument.
     */
    public static String encryptPassword(String clear, int seed) {
        StringBuilder builder = new StringBuilder(kSharedPrefix);
        builder.append(clear);
        // The checksum covers the marker plus the password, which is what decryptPassword
        // recomputes over the decoded text.
        byte checksum = simpleOneByteChecksum(builder.toString());
        byte[] buf = new byte[builder.length() + 1];
        buf[0] = checksum;
        System.arraycopy(builder.toString().getBytes(), 0, buf, 1, builder.length());
        // The key is the shared constant OR-ed with the seed, so decryption must use the same
        // seed.
        SimpleEncryptor encryptor = new SimpleEncryptor(kSharedSecret | seed);
        encryptor.transformInPlace(buf);
        return Base64.encodeBytes(buf);
    }

    /**
     * Decrypt the password using a specific seed.
     */
    public static String decryptPassword(String value, int seed) {
        SimpleDecryptor decryptor = new SimpleDecryptor(kSharedSecret | seed);
        // Inputs shorter than four characters are returned as given.
        if (value == null || value.length() < 4) {
            return value;
        }
        try {
            byte[] buf = Base64.decode(value);
            decryptor.transformInPlace(buf);
            //take off the checksum
            byte checksum = buf[0];
            String clear = new String(buf, 1, buf.length - 1);
            // Both the marker and the checksum must match before the marker is stripped; any
            // mismatch, bad Base64 or other exception returns the input unchanged, so a value that
            // was never encrypted passes through.
            if (clear.startsWith(kSharedPrefix)) {
                if (checksum == simpleOneByteChecksum(clear)) {
                    return clear.substring(kSharedPrefix.length());
                } else {
                    return value;
                }
            } else {
                return value;
            }
        } catch (Exception ex) {
        }
        return value;
    }

    /**
     * Generate a random password using alphanumeric characters.
     *
     * @param len - password length
     * @return a random password
     */
    public static String generatePassword(int len) {
        char c;
        Random random = new SecureRandom();
        StringBuilder rStr = new StringBuilder();
        int i = 0;
        while (i < len) {
            // nextInt(74) + 48 spans character codes 48 to 121, '0' through 'y'; punctuation
            // between the digit and letter ranges is rejected and redrawn, so i counts only kept
            // characters. A len of zero or less returns "".
            c = (char) (random.nextInt(74) + 48);
            if (!Character.isLetterOrDigit(c)) {
                continue;
            }
            rStr.append(c);
            i++;
        }
        return rStr.toString();
    }

    /**
     * Print usage instructions
     */
    public static void printUsage() {
        System.out.println("Usage: PropertiesUtil encrypt <password>");
        System.out.println("           (to encrypt a password for agent profile entry)");
        System.out.println("   or  PropertiesUtil genpwd <length>");
        System.out.println("           (to generate a random password)");
        System.out.println( "Usage: PropertiesUtil apmiaencrypt <password>");
        System.out.println( "           (to encrypt a password for apmia agent profile entry with prefix)");
    }

  /**
   * Command line utility that encrypts a password or generates a random one.
   */
    public static void main(String[] args) {
        if (args.length == 2) {
            if (args[0].equals("genpwd")) {
                try {
                    int len = Integer.parseInt(args[1]);
                    // Lengths outside 1..512 and non-numeric lengths print the same error; encrypt
                    // and apmiaencrypt print their result with no such check.
                    if (len >= 1 && len <= 512) {
                        System.out.println(generatePassword(len));
                    }else {
                        System.out.println("Error: Invalid password length. It must an integer between 1 and 512");
                    }
                    return;
                } catch (NumberFormatException e) {
                    System.out.println("Error: Invalid password length. It must an integer between 1 and 512");
                    return;
                }

            } else if (args[0].equals("encrypt")) {
                System.out.println(encryptPassword(args[1]));
            } else if( args[0].equals( "apmiaencrypt") ) {

              System.out.println( encryptPasswordWithPrefix( args[1]) );
            }
            else {
                printUsage();
            }
        } else {
            printUsage();
        }
    }

}
