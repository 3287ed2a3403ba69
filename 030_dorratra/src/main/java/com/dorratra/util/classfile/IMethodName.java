package com.dorratra.util.classfile;

/**
 * Provides a means of specifying method names, with or without their signature, independent of
 * underlying form.
 */
public interface IMethodName
{
    /**
     * @return the name alone, e.g. "main"
     */
    String getNameString();

    boolean hasSignature();

    /**
     * @return the signature, or null when the name was given without one
     */
    IMethodSignature getSignature();

    /**
     * @return the name followed by the signature, e.g. "main([Ljava/lang/String;)V"
     */
    String getNameAndSignatureString();
}
