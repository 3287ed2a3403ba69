package com.dorratra.util.classfile;

/**
 * A field together with the class that declares it and its type. Its string form is the class in
 * class file form, a '.', the field name, a ':' and the type descriptor, e.g.
 * "java/lang/System.out:Ljava/io/PrintStream;".
 */
public final class FullyQualifiedFieldName
{
    private final IClassName fClassName;
    private final FieldName fFieldName;

    public FullyQualifiedFieldName(IClassName className, String fieldName, ISlotSignature fieldSignature)
    {
        fClassName = className;
        fFieldName = new FieldName(fieldName, fieldSignature);
    }

    public IClassName getClassName()
    {
        return fClassName;
    }

    public FieldName getFieldName()
    {
        return fFieldName;
    }

    @Override
    public String toString()
    {
        return fClassName.getPackageAndNameString() + '.' + fFieldName;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof FullyQualifiedFieldName)
        {
            FullyQualifiedFieldName other = (FullyQualifiedFieldName) obj;
            return fClassName.equals(other.fClassName) && fFieldName.equals(other.fFieldName);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return fClassName.hashCode() * 31 + fFieldName.hashCode();
    }

    /**
     * The name of a field with its type.
     */
    public static final class FieldName
    {
        private final String fName;
        private final ISlotSignature fSignature;

        FieldName(String name, ISlotSignature signature)
        {
            fName = name;
            fSignature = signature;
        }

        public String getNameString()
        {
            return fName;
        }

        public ISlotSignature getSignature()
        {
            return fSignature;
        }

        /**
         * @return the name, a ':' and the type descriptor, e.g. "out:Ljava/io/PrintStream;"
         */
        @Override
        public String toString()
        {
            return fName + ':' + fSignature;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof FieldName)
            {
                FieldName other = (FieldName) obj;
                return fName.equals(other.fName) && fSignature.equals(other.fSignature);
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            return fName.hashCode() * 31 + fSignature.hashCode();
        }
    }
}
