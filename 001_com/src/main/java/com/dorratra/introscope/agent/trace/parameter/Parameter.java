package com.dorratra.introscope.agent.trace.parameter;

/**
 * One slot of an invocation's parameters or its return value. Each subclass in CoreParameters
 * holds one type: it overrides the setValue and isExpectedType of that type, and setting a value
 * of another type throws. toString gives the text that metric names substitute for the slot.
 */
public abstract class Parameter
{
    /**
     * @return the type the slot holds, e.g. "SInt32" or "object".
     */
    public abstract String getExpectedType();

    /**
     * @return the value as an object, e.g. an Integer for an int slot.
     */
    public abstract Object toObject();

    /**
     * Clears the value, so the slot can be reused.
     */
    public abstract void reset();

    public void setValue(byte value)
    {
        throw wrongType("SInt8");
    }

    public void setValue(short value)
    {
        throw wrongType("SInt16");
    }

    public void setValue(int value)
    {
        throw wrongType("SInt32");
    }

    public void setValue(long value)
    {
        throw wrongType("SInt64");
    }

    public void setValue(float value)
    {
        throw wrongType("float");
    }

    public void setValue(double value)
    {
        throw wrongType("double");
    }

    public void setValue(boolean value)
    {
        throw wrongType("boolean");
    }

    public void setValue(char value)
    {
        throw wrongType("char");
    }

    public void setValue(Object value)
    {
        throw wrongType("object");
    }

    public boolean isExpectedType(byte value)
    {
        return false;
    }

    public boolean isExpectedType(short value)
    {
        return false;
    }

    public boolean isExpectedType(int value)
    {
        return false;
    }

    public boolean isExpectedType(long value)
    {
        return false;
    }

    public boolean isExpectedType(float value)
    {
        return false;
    }

    public boolean isExpectedType(double value)
    {
        return false;
    }

    public boolean isExpectedType(boolean value)
    {
        return false;
    }

    public boolean isExpectedType(char value)
    {
        return false;
    }

    public boolean isExpectedType(Object value)
    {
        return false;
    }

    private IllegalArgumentException wrongType(String givenType)
    {
        return new IllegalArgumentException("A " + getExpectedType() + " parameter cannot take a " + givenType + " value");
    }
}
