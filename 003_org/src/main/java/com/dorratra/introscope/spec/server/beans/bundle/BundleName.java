/*
 * Holds the identity of a bundle as a value object that can be externalized: its domain name, jar
 * file name, bundle name and active flag. Equality and hashing use all four fields. The stream
 * form writes the fields in the same order that the ObjectInput constructor reads them.
 */
package com.dorratra.introscope.spec.server.beans.bundle;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Objects;

public class BundleName
  implements IConstructorExternalizable
{
  private String fDomainName;
  private String fJarFileName;
  private String fBundleName;
  private boolean fActive;
  
  public BundleName(ObjectInput oi)
    throws IOException, ClassNotFoundException
  {
    // These reads must stay in the order that writeExternal writes: three UTF strings, then the
    // boolean.
    this.fDomainName = oi.readUTF();
    this.fJarFileName = oi.readUTF();
    this.fBundleName = oi.readUTF();
    this.fActive = oi.readBoolean();
  }
  
  public BundleName(String domainName, String jarFileName, String bundleName, boolean active)
  {
    this.fDomainName = domainName;
    this.fJarFileName = jarFileName;
    this.fBundleName = bundleName;
    this.fActive = active;
  }
  
  public String getDomainName()
  {
    return this.fDomainName;
  }
  
  public String getJarFileName()
  {
    return this.fJarFileName;
  }
  
  public String getFBundleName()
  {
    return this.fBundleName;
  }
  
  public boolean isFActive()
  {
    return this.fActive;
  }
  
  public int hashCode()
  {
    // Adds each non-null string hash to 17, then adds 1 when the bundle is inactive. Example:
    // domain "a", jar "b", bundle "c" and active give 17+97+98+99+0 = 311, and the same values
    // when inactive give 312. Addition ignores which field holds which string, so swapped values
    // hash alike, but equals still tells them apart.
    int result = 17;
    if (this.fDomainName != null) {
      result += this.fDomainName.hashCode();
    }
    if (this.fJarFileName != null) {
      result += this.fJarFileName.hashCode();
    }
    if (this.fBundleName != null) {
      result += this.fBundleName.hashCode();
    }
    result += (this.fActive ? 0 : 1);
    return result;
  }
  
  public boolean equals(Object obj)
  {
    boolean retValue = false;
    if (this == obj)
    {
      retValue = true;
    }
    else if ((obj instanceof BundleName))
    {
      BundleName other = (BundleName)obj;
      // Objects.equals treats two null fields as equal, which matches hashCode skipping nulls.
      retValue = (Objects.equals(this.fDomainName, other.fDomainName)) && (Objects.equals(this.fJarFileName, other.fJarFileName)) && (Objects.equals(this.fBundleName, other.fBundleName)) && (this.fActive == other.fActive);
    }
    return retValue;
  }
  
  public String toString()
  {
    StringBuilder strBldr = new StringBuilder("Class:  BundleName");
    strBldr.append(new StringBuilder("\n\tDomain Name:    [").append(this.fDomainName).append("]").toString());
    strBldr.append(new StringBuilder("\n\tJar File Name: [").append(this.fJarFileName).append("]").toString());
    strBldr.append(new StringBuilder("\n\tBundle Name:   [").append(this.fBundleName).append("]").toString());
    strBldr.append(new StringBuilder("\n\tActive:        [").append(this.fActive).append("]").toString());
    return strBldr.toString();
  }
  
  public void writeExternal(ObjectOutput oo)
    throws IOException
  {
    // Each string must be non-null here, because writeUTF throws NullPointerException on null.
    oo.writeUTF(this.fDomainName);
    oo.writeUTF(this.fJarFileName);
    oo.writeUTF(this.fBundleName);
    oo.writeBoolean(this.fActive);
  }
}
