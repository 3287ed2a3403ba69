package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.spec.server.appmap.IAppMapProperty;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base of the app map's extensible enumerations (property keys, vertex types, levels, owner
 * types, permissions): each constant is a named instance of a subclass. Constants travel between
 * agent, server and console by name, so two constants are equal when they are of the same class
 * and have the same name.
 */
public abstract class AAppMapPropertyEnum implements IAppMapProperty, Externalizable
{
  private static final long serialVersionUID = 1L;

  private String fName;

  /**
   * For deserialization only.
   */
  protected AAppMapPropertyEnum()
  {
  }

  protected AAppMapPropertyEnum(final String name)
  {
    fName = name;
  }

  public String name()
  {
    return fName;
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    fName = (String) in.readObject();
  }

  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeObject(fName);
  }

  @Override
  public boolean equals(Object other)
  {
    if (this == other)
    {
      return true;
    }
    if (other == null || other.getClass() != getClass())
    {
      return false;
    }
    String otherName = ((AAppMapPropertyEnum) other).fName;
    return fName == null ? otherName == null : fName.equals(otherName);
  }

  @Override
  public int hashCode()
  {
    return fName == null ? 0 : fName.hashCode();
  }

  @Override
  public String toString()
  {
    return fName;
  }
}
