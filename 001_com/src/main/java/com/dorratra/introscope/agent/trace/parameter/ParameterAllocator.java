/*
 * Chooses the parameter slot for a method's parameter or return type by testing the signature in
 * order: void, then any reference type, then the signature string against each of the eight
 * primitive names, with an object slot as the fallback.
 */
package com.dorratra.introscope.agent.trace.parameter;

import com.dorratra.util.classfile.ISlotSignature;

/**
 * Makes the parameter slot that holds a value of a method's parameter or return type.
 */
public final class ParameterAllocator
{
    private ParameterAllocator()
    {
    }

    /**
     * @return the slot for the type, or null for void, which has no value.
     */
    public static Parameter allocateParameter(ISlotSignature signature)
    {
        // A null signature is handled like void, so callers must expect a null slot for both.
        if (signature == null || signature.isVoid())
        {
            return null;
        }
        if (signature.isAnyReference())
        {
            return new CoreParameters.ObjectParameter();
        }
        // For example, the string "int" matches below and yields an SInt32Parameter, whose
        // setValue(int) accepts the value.
        String type = signature.getSignatureString();
        if ("byte".equals(type))
        {
            return new CoreParameters.SInt8Parameter();
        }
        if ("short".equals(type))
        {
            return new CoreParameters.SInt16Parameter();
        }
        if ("int".equals(type))
        {
            return new CoreParameters.SInt32Parameter();
        }
        if ("long".equals(type))
        {
            return new CoreParameters.SInt64Parameter();
        }
        if ("float".equals(type))
        {
            return new CoreParameters.FloatParameter();
        }
        if ("double".equals(type))
        {
            return new CoreParameters.DoubleParameter();
        }
        if ("boolean".equals(type))
        {
            return new CoreParameters.BooleanParameter();
        }
        if ("char".equals(type))
        {
            return new CoreParameters.CharParameter();
        }
        // Any other string that none of the names above matches gets an object slot.
        return new CoreParameters.ObjectParameter();
    }
}
