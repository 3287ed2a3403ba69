package org.quadevex.jxutil.net.ddm.qddbasd;

import java.io.IOException;

import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddprmd.DATA;

/**
* Class <code>MANAGER</code> describes the results to specifying the <b>Manager (MANAGER)</b> parameter on the EXCSAT or EXCSATRD commands.
*
* @see DATA
*/
public abstract class MANAGER extends DATA
{
   /**
    * 0x1456 is 5206 in decimal, the key under which InitCP registers this class.
    */
   public static final short CP = 0x1456;

   /**
   * <b>Manager-Level Number (MGRLVLN)</b>.
   * This parameter identifies the level of manager being used by the target server.
   * The first part of the value identifies the level of processing used by the server or the target server for the associated manager class.
   * The decimal point indicates decimal alignment only, it should not be interpreted as a radix point.
   */
   protected short mgrlvln;

   /**
   * Constructor.
   *
   * @param ddm the DDM stream (<code>DDM</code> object).
   * @param length the parameter length (not used).
   * @throws IOException on error.
   */
   protected MANAGER(DDM ddm, int length) throws IOException
   {
      // Reads exactly two bytes whatever length says. Because short is signed, a level above
      // 0x7FFF comes back negative.
      mgrlvln = ddm.din.readShort();
   }

   /**
    * Sets the level directly without reading any stream.
    */
   protected MANAGER(short mgrlvln)
   {
      this.mgrlvln = mgrlvln;
   }

   /**
   * Return MANAGER as string.
   *
   * @return MANAGER as string.
   */
   public String toString()
   {
      StringBuffer sb = new StringBuffer().append(super.toString());
      // The level is appended as signed decimal directly after the superclass text, with no
      // separator.
      sb.append(mgrlvln);
      return sb.toString();
   }
}
/*
Manager_class_name (manager):
   four-byte value
   length, manager
   binary 1 binary 2
   Manager_level
*/
