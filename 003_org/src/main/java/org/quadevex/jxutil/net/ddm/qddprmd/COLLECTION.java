/*
 * Base for objects made of nested items keyed by codepoint. The reading constructor parses
 * length-prefixed entries into a map through DDM.read. Subclasses get and put members by
 * codepoint, and write emits the collection's codepoint and then each stored item through
 * DDM.write.
 */
package org.quadevex.jxutil.net.ddm.qddprmd;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.quadevex.jxutil.net.ddm.DDM;

/**
 * COLLECTION
 */
public abstract class COLLECTION extends OBJECT
{
  public static final short CP= 0x000D;

  /**
   * Keys are Short codepoints and values are DATA items; when a codepoint repeats, only the last
   * item read is kept.
   */
  private Map map;

  protected COLLECTION()
  {
    this.map= new HashMap();
  }

  protected COLLECTION(Map map)
  {
    this.map= map;
  }

  public COLLECTION(DDM ddm, int len)
  throws IOException
  {
    this.map= new HashMap();

    // The do-while parses at least one entry, even when len is zero.
    do
    {
      short ln= ddm.din.readShort();
      // ln counts its own 4-byte header, so the body passed to ddm.read is ln-4 bytes. Example:
      // len 10 with entries of ln 6 and 4 stops once len reaches 0.
      if (ln < 4)
      {
        throw new IOException("invalid length: " + ln);
      }
      short cp= ddm.din.readShort();
      DATA data= ddm.read(cp, ln-4);
      map.put(new Short(cp), data);
      len-= ln;
    }
    while (len > 0);
  }

  protected DATA get(short id)
  {
    return (DATA) map.get(new Short(id));
  }

  protected void put(short id, DATA data)
  {
    // A null item removes the codepoint, so a later get returns null.
    if (null == data)
    {
      map.remove(new Short(id));
    }
    else
    {
      map.put(new Short(id), data);
    }
  }

  public final void write(DDM ddm)
  throws IOException
  {
    ddm.dout.writeShort(getCP());

    // HashMap iteration order is unspecified, so the order of members on output need not match the
    // order in which they were read.
    for (Iterator it=map.entrySet().iterator();it.hasNext();)
    {
      Map.Entry entry=(Map.Entry)it.next();
      DATA data=(DATA)entry.getValue();
      ddm.write(data);
    }
  }

  public String toString()
  {
    return super.toString()+map.values();
  }

  protected void writeMembers(DDM ddm, DATA[] members)
  throws IOException
  {
    // Keeps the array's order and skips null slots.
    for (int i=0;i<members.length;i++)
    {
      if (null != members[i])
      {
        ddm.write(members[i]);
      }
    }
  }
}
