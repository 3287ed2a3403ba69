package com.dorratra.util.classfile;

/**
 * Method model that can be queried without loading the class that declares it.
 */
public interface IModeledMethod
{
    /**
     * @return the class that declares the method
     */
    IModeledClass getModeledClass();

    /**
     * @return the name of the method with its signature
     */
    IMethodName getMethodName();

    IMethodSignature getSignature();

    /**
     * @return true for a constructor ("&lt;init&gt;")
     */
    boolean isInstanceConstructor();

    /**
     * @return true for the static initializer ("&lt;clinit&gt;")
     */
    boolean isClassConstructor();

    boolean isStatic();

    /**
     * @return true for "public static void main(String[])"
     */
    boolean isEntryPoint();

    /**
     * @return false for abstract and native methods
     */
    boolean hasBytecode();

    /**
     * Same as isComplex(false).
     */
    boolean isComplex();

    /**
     * @param considerRestrictedMethods whether private and protected methods can count
     * @return whether the method is worth tracing as a whole; constructors, static initializers and
     *         synthetic methods never are
     */
    boolean isComplex(boolean considerRestrictedMethods);

    /**
     * @return true when the method declares java.rmi.RemoteException
     */
    boolean isRemote();

    /**
     * @return true when the method is annotated with the given annotation class
     */
    boolean containsAnnotation(IClassName annotationName);
}
