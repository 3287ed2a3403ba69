package com.dorratra.introscope.spec.server.beans.bundle;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This is a simple data class that stores the information associated with an Agents bundles and the
 * Collectors bundle service.
 *
 */
public class BundleName implements IConstructorExternalizable
{

    /**
     * Read constructor.
     */
    public BundleName(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Reads fields in the same order writeExternal writes them: domain, jar file, bundle, then
        // active.
        this(in.readUTF(), in.readUTF(), in.readUTF(), in.readBoolean());
    }


    /**
     * Create a new <code>BundleName</code>.
     * @param domainName  the name of the Domain to which this Bundle belongs
     * @param jarFileName the name of the jar file containing the actual Bundle
     * @param bundleName  the name of the bundle (aka Module name)
     * @param active      whether the bundle is active or not
     */
    public BundleName(String domainName, String jarFileName, String bundleName, boolean active)
    {
        fDomainName = domainName;
        fJarFileName = jarFileName;
        fBundleName = bundleName;
        fActive = active;
    }


    /**
     * Gets the <i> Domain Name </i> associated with this <i>BundleName</i>.
     *
     * @return the domain name
     */
    public String getDomainName()
    {
        return fDomainName;
    }


    /**
     * Gets the <i> Jar File Name </i> associated with this <i>BundleName</i>.
     *
     * @return the jar file name
     */
    public String getJarFileName()
    {
        return fJarFileName;
    }


    /**
     * Gets the <i> Bundle Name </i> associated with this <i>BundleName</i>.
     *
     * @return the bundle name
     */
    public String getFBundleName()
    {
        return fBundleName;
    }


    /**
     * Gets whether this Bundle has been enabled or not.
     *
     * @return whether the Bundle is enabled or not
     */
    public boolean isFActive()
    {
        return fActive;
    }


    /**
     * Calculates a hash code for this bundle name using all the attributes.
     *
     * @return the hash value
     */
    public int hashCode()
    {
        // Sums the hashes of the non-null names and adds 0 when active or 1 when inactive. For
        // example, with all names null and inactive the result is 18. Because a sum ignores order,
        // swapping two names gives the same hash, which equals still tells apart.
        int result = 17;
        
        if (fDomainName != null)
            result += fDomainName.hashCode();
        
        if (fJarFileName != null)
            result += fJarFileName.hashCode();
        
        if (fBundleName != null)
            result += fBundleName.hashCode();
        
        result += (fActive ? 0 : 1);

        return result;
    }


    /**
     * Calculates if the given object matches this one. Treats two <b>BundleName</b> objects
     * as being equal or the same if they have the same domain name, jar file name, bundle name,
     * and enabled attributes.
     *
     * @return whether the objects are equal
     */
    public boolean equals(Object obj)
    {
        boolean retValue = false;

        if (this == obj)
        {
            retValue = true;
        }
        else if (obj instanceof BundleName)
        {
            BundleName other = (BundleName)obj;

            // Requires this object's three names to be non-null. A null name on the other object
            // makes the result false.
            retValue = (fDomainName.equals(other.fDomainName) &&
                        fJarFileName.equals(other.fJarFileName) &&
                        fBundleName.equals(other.fBundleName) &&
                        (fActive == other.fActive));
        }

        return retValue;
    }


    /**
     * Returns a string representation of this <b>BundleName</b>.  This string contains the
     * domain name, jar file name, bundle name and active flag in the order and format shown:
     * <p><code>
     * Class:  BundleName<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;Domain Name:    [DomainName]<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;Jar File Name: [JarFileName]<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;Bundle Name:   [BundleName]<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;Active:        [Active]<br>
     * </code>
     *
     * @return a <i>BundleName</i> string representation
     */
    public String toString()
    {
        StringBuilder strBldr = new StringBuilder("Class:  BundleName");

        // Produces one tab-indented line per field, for example "\n\tActive:        [true]".
        strBldr.append(new StringBuilder("\n\tDomain Name:    [").append(fDomainName).append("]").toString()).
		        append(new StringBuilder("\n\tJar File Name: [").append(fJarFileName).append("]").toString()).
		        append(new StringBuilder("\n\tBundle Name:   [").append(fBundleName).append("]").toString()).
		        append(new StringBuilder("\n\tActive:        [").append(fActive).append("]").toString());

        return strBldr.toString();
    }


    // IConstructorExternalizable interface implementation ------------------------------

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // writeUTF throws NullPointerException for a null name and UTFDataFormatException when a
        // name encodes to more than 65535 bytes. All three names must therefore be set and short
        // enough to serialize.
        out.writeUTF(fDomainName);
        out.writeUTF(fJarFileName);
        out.writeUTF(fBundleName);
        out.writeBoolean(fActive);
    }


    private String fDomainName = null;
    private String fJarFileName = null;
    private String fBundleName = null;
    private boolean fActive = false;
}
