package com.dorratra.util.classfile;

/**
 * The parameter and return types of a method, independent of underlying form.
 */
public interface IMethodSignature
{
    int getParameterCount();

    /**
     * @param index from 0 to getParameterCount() - 1
     */
    ISlotSignature getParameterSignatureByIndex(int index);

    ISlotSignature getReturnSlotSignature();

    /**
     * @return the parameter list in source form, e.g. "(java.lang.String[], int)"
     */
    String getSignatureString();
}
