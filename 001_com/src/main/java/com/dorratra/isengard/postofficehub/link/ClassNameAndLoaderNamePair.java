/*
 * Immutable key that pairs a class loader ID with a class name, with value equality over both
 * strings, so it can serve as a key in hash-based collections.
 */
package com.dorratra.isengard.postofficehub.link;

public class ClassNameAndLoaderNamePair
{
    private final String fClassLoaderID;
    private final String fClassName;

    public ClassNameAndLoaderNamePair(String id,
                                      String className)
    {
        // Both fields must be non-null because equals and hashCode dereference them; the message
        // therefore always ends in null.
        if (id == null)
        {
            throw new NullPointerException("Classloader cannot be null: " + id);
        }
        if (className == null)
        {
            throw new NullPointerException("Class name cannot be null: " +
                    className);
        }

        this.fClassLoaderID = id;
        this.fClassName = className;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof ClassNameAndLoaderNamePair))
        {
            return false;
        }

        ClassNameAndLoaderNamePair compareTo = (ClassNameAndLoaderNamePair) obj;

        if ((this.fClassLoaderID.equals(compareTo.fClassLoaderID)) &&
                (this.fClassName.equals(compareTo.fClassName)))
        {
            return true;
        }

        return false;
    }

    public int hashCode()
    {
        // XOR of the two hashes keeps equal pairs equal, but a pair with loader ID and class name
        // swapped gets the same hash.
        return this.fClassLoaderID.hashCode() ^
                this.fClassName.hashCode();
    }
}
