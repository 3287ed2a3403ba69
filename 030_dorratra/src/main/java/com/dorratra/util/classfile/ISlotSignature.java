package com.dorratra.util.classfile;

/**
 * The type of one slot (a field, a parameter or a return value), independent of underlying form.
 */
public interface ISlotSignature
{
    /**
     * @return the type in source form, e.g. "java.lang.String[]" or "int"
     */
    String getSignatureString();

    boolean isVoid();

    /**
     * @return true for any object or array type
     */
    boolean isAnyReference();

    /**
     * @return true for java.lang.Object itself only
     */
    boolean isExactlyObject();
}
