/*
 * Parses a list of address specs into units and reports whether an address falls inside any of
 * them. Each unit is either one exact address or an inclusive byte range. A range comes from "a-b"
 * or from "addr/mask", where the mask is a prefix length or a dotted mask and is expanded into the
 * lowest and highest covered address. Containment compares bytes as unsigned values, and units
 * whose address length differs from the target's (IPv4 against IPv6) are skipped.
 */
package com.dorratra.introscope.agent.brtm.utilities.common;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class IPGroupRule {

  /**
   * Starts as an empty array, so a definition with no tokens gives a rule that contains nothing;
   * it is also the typed template passed to toArray.
   */
  private IPGroupRuleUnit[] ruleUnits = new IPGroupRuleUnit[0];

  public IPGroupRule (String ruleDefinition)
  throws UnknownHostException {
    StringTokenizer strtok = new StringTokenizer (ruleDefinition, " ,\t", false);
    ArrayList rules = new ArrayList (strtok.countTokens()); // I expect to allocate enough here
    while (strtok.hasMoreTokens()){
      String nextTok = strtok.nextToken();
      // One bad spec aborts the whole rule with an exception, and the units already parsed are
      // discarded.
      rules.add(IPGroupRuleUnit.parseRuleUnit(nextTok));
    }
    ruleUnits = (IPGroupRuleUnit[])rules.toArray (ruleUnits);
  }

  public boolean contains (InetAddress address) {
    // Units are tried in order and the first covering unit ends the search; an empty rule returns
    // false.
    for (int i=0; i<ruleUnits.length; ++i) {
      try {
        if (ruleUnits[i].contains(address))
            return true;
      } catch (IllegalArgumentException e) {
        // A unit of the other address family cannot contain this address; try the next unit.
      }
    }
    return false;
  }

  public String toString () {
    StringBuffer result = new StringBuffer();
    // Unit strings are joined with no separator.
    for (int i=0; i<ruleUnits.length; ++i) {
      result.append(ruleUnits[i].toString());
    }
    return result.toString();
  }

  public static class IPGroupRuleUnit {

    /**
     * m_upperBound is null for a single-address unit, which is matched exactly against
     * m_lowerBound; for a range both bounds are inclusive and have the address family's length.
     */
    byte []m_lowerBound;
    byte []m_upperBound;
    private static final String kst_filler = "0.0.0.0.0";

    IPGroupRuleUnit (byte []lowerBound, byte []upperBound){
      m_lowerBound = lowerBound;
      m_upperBound = upperBound;
    }
    IPGroupRuleUnit (InetAddress address){
      m_lowerBound = address.getAddress();
      m_upperBound = null;
    }

    /**
     * Writes each byte as an unsigned decimal, separated by dots, after a fixed "IP Group Rule: "
     * prefix.
     */
    public static String byteArrayToString (byte []array) {
      StringBuffer result = new StringBuffer("IP Group Rule: ");
      for (int i=0; i<array.length; ++i){
        if (i>0) result.append ('.');
        result.append(Integer.toString(unsignedByteToInt(array[i])));
      }
      return result.toString();
    }

    public static String addMissingOctets(String ipString) {
      StringTokenizer strTok = new StringTokenizer (ipString, ".", true);
      StringBuffer result = new StringBuffer(ipString);
      int numTokens = 0;
      while (strTok.hasMoreTokens()) {
        strTok.nextToken();
        ++numTokens;
      }
      result.append(kst_filler.substring(numTokens+2));
      return result.toString();
    }

    private static IPGroupRuleUnit parseRuleUnit (String source)
    throws UnknownHostException {
      try {
        int dashIndex = source.indexOf('-');
        // A dash after the first character marks an explicit range; each end is resolved on its
        // own and kept as given, with no check that the start is below the end.
        if (dashIndex > 0) {
          String startAddress = source.substring (0, dashIndex);
          String endAddress = source.substring (dashIndex+1);
          InetAddress startInet = InetAddress.getByName(startAddress);
          InetAddress endInet = InetAddress.getByName(endAddress);
          byte []startAddr = startInet.getAddress();
          byte []endAddr = endInet.getAddress();
          return new IPGroupRuleUnit(startAddr, endAddr);
        }
        int slashIndex = source.indexOf('/');
        if (slashIndex > 0){
          String ipPart = source.substring (0, slashIndex);
          // IPv6 text contains ':' and passes through unchanged; only IPv4 text is padded to four
          // octets before it is resolved.
          String inetString = ipPart.indexOf(':') < 0 ? addMissingOctets (ipPart) : ipPart;
          String maskString = source.substring (slashIndex+1);
          InetAddress startInet = InetAddress.getByName(inetString);
          byte [] startAddr = startInet.getAddress();
          byte [] mask;
          // A mask containing a dot is read as a dotted address mask, otherwise as a prefix length
          // such as 24.
          if (maskString.indexOf('.')>0){
            InetAddress maskInet = InetAddress.getByName (maskString);
            mask = maskInet.getAddress();
          } else {
            int maskPos = Integer.parseInt (maskString);
            mask = generateSimpleMask (startAddr.length, maskPos);
          }
          startAddr = applyMask (startAddr, mask);
          byte []endAddr = applyMaxMask (startAddr, mask);
          return new IPGroupRuleUnit (startAddr, endAddr);
        }
        // With no dash or slash, the text is a single address, or a host name resolved by
        // InetAddress.getByName.
        InetAddress addr = InetAddress.getByName(source);
        return new IPGroupRuleUnit (addr);
      } catch (UnknownHostException e){
        // Rethrown with the failing spec as the message; a NumberFormatException from a bad prefix
        // length propagates unchanged.
        throw new UnknownHostException (source);
      }
    }

    /**
     * Determines if the given adress is within the bounds of this rule, inclusive.
     * @param target the address to be examined for containment
     * @return true if address is contained or matched by this rule; false otherwise.
     */
    boolean contains (InetAddress target){
      byte []targetBytes = target.getAddress();
      if (m_upperBound == null){
        if (byteArrayCompare (m_lowerBound, targetBytes) == 0)
            return true;
        return false;
      } else {
        // byteArrayCompare throws IllegalArgumentException when the lengths differ, and
        // IPGroupRule.contains absorbs it.
        if (byteArrayCompare (targetBytes, m_lowerBound)<0)
            return false;
        if (byteArrayCompare (targetBytes, m_upperBound)>0)
            return false;
        return true;
      }
    }

    private static int unsignedByteToInt (byte b) {
      return (((int) b) & 0xff);
    }

    /**
     * Lexicographic comparison that treats each byte as 0..255, so 200 sorts above 100 even though
     * its signed byte is negative.
     */
    private static int byteArrayCompare (byte []a, byte []b){
      if (a.length != b.length)
          throw new IllegalArgumentException ("Byte arrays must be of same length");
      for (int i=0; i<a.length; ++i) {
        int aval = unsignedByteToInt(a[i]);
        int bval = unsignedByteToInt(b[i]);
        if (aval > bval) return 1;
        if (aval < bval) return -1;
      }
      return 0;
    }

    private static byte [] applyMask (byte []source, byte []mask) {
      if (source.length != mask.length)
          throw new IllegalArgumentException ("Mask must be the same size as source");
      byte [] result = new byte [source.length];
      for (int i=0; i<source.length; ++i) {
        result[i] = (byte)(source[i] & mask[i]);
      }
      return result;
    }

    private static byte [] applyMaxMask (byte []source, byte []mask) {
      if (source.length != mask.length)
          throw new IllegalArgumentException ("Mask must be the same size as source");
      byte [] result = new byte [source.length];
      for (int i=0; i<source.length; ++i) {
        // ~mask[i] is computed as an int, but the cast back to byte keeps only the low eight bits,
        // so every bit outside the mask is set.
        result[i] = (byte)(source[i] | (~ mask[i]));
      }
      return result;
    }

    /**
     * Each full 0xff byte consumes eight bits, one partial byte takes the remainder, and the rest
     * stay zero: length 4 with 20 gives ff.ff.f0.00, and a prefix wider than the address gives all
     * ones.
     */
    public static byte [] generateSimpleMask (int maskLen, int maskPos) {
      byte []mask = new byte [maskLen]; // this will be initialized properly
      for (int i=0; i<maskLen; ++i) {
        if (maskPos >= 8){
          mask [i] = -1; // 0xff
          maskPos -= 8;
        } else if (maskPos <= 0) {
          mask[i] = 0;
        } else {
          mask [i] = (byte)(-1 << (8 - maskPos));
          maskPos = 0;
        }
      }
      return mask;
    }

    public String byteArrayToString2 (byte []source) {
      StringBuffer result = new StringBuffer();
      for (int i=0; i<source.length; ++i) {
        if (i>0) result.append('.');
        int temp;
        if (source[i] >=0) {
          temp = (int) source[i];
        } else {
          // For a negative byte b, ~b is -b-1, so 255 minus it gives 256+b, its unsigned value; -1
          // becomes 255.
          temp = ~ source[i];
          temp = 255 - temp; // 0xff
        }
        result.append (temp);
      }
      return result.toString();
    }

    public String toString (){
      StringBuffer result = new StringBuffer();
      result.append ("Rule Unit: Lower bound: ");
      result.append (byteArrayToString(m_lowerBound));
      result.append (" Upper bound: ");
      result.append (m_upperBound == null ? "null" : byteArrayToString(m_upperBound));
      return result.toString();
    }

  } // IPGroupRuleUnit

}
