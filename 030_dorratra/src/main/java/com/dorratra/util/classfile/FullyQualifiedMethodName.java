package com.dorratra.util.classfile;

/**
 * A method together with the class that declares it. Its string form is the class in class file
 * form, a '.', then the name and signature, e.g. "java/lang/String.indexOf(I)I".
 */
public final class FullyQualifiedMethodName
{
    private final IClassName fClassName;
    private final IMethodName fMethodName;

    public FullyQualifiedMethodName(IClassName className, IMethodName methodName)
    {
        fClassName = className;
        fMethodName = methodName;
    }

    public IClassName getClassName()
    {
        return fClassName;
    }

    public IMethodName getMethodName()
    {
        return fMethodName;
    }

    /**
     * @return the same as toString()
     */
    public String getFullyQualifiedNameString()
    {
        return fClassName.getPackageAndNameString() + '.' + fMethodName.getNameAndSignatureString();
    }

    @Override
    public String toString()
    {
        return getFullyQualifiedNameString();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof FullyQualifiedMethodName)
        {
            FullyQualifiedMethodName other = (FullyQualifiedMethodName) obj;
            return fClassName.equals(other.fClassName) && fMethodName.equals(other.fMethodName);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return fClassName.hashCode() * 31 + fMethodName.hashCode();
    }
}
