package com.dorratra.introscope.spec.server.appmap.impl;

import java.io.Serializable;
import java.util.Date;

/**
 * A date of an app map element (creation, update, last reported), kept as a property value.
 */
public class AAppMapDate implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Date fDate;

  /**
   * A date that is not known; see AbstractAppMapElement.NOINFO_DATE.
   */
  protected AAppMapDate()
  {
  }

  public AAppMapDate(final Date date)
  {
    fDate = date;
  }

  public Date getDate()
  {
    return fDate;
  }

  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof AAppMapDate))
    {
      return false;
    }
    Date otherDate = ((AAppMapDate) other).fDate;
    return fDate == null ? otherDate == null : fDate.equals(otherDate);
  }

  @Override
  public int hashCode()
  {
    return fDate == null ? 0 : fDate.hashCode();
  }

  @Override
  public String toString()
  {
    return String.valueOf(fDate);
  }
}
