/*
 * Groups typed parameter wrappers: one nested Parameter subclass for each of the listed primitive
 * types and one for Object. Each wrapper holds a single value that can be set, boxed, turned into
 * a string and reset to its zero value. The static helper replaces ':' and '|' with '_' and trims
 * trailing spaces, and it is applied in toString by the byte, char and Object wrappers only. Each
 * isExpectedType returns true, because the overload's parameter type already matches the stored
 * field.
 */
package com.dorratra.introscope.agent.trace.parameter;

import com.dorratra.util.StringUtils;

/**
 * This class wraps the primitive datatypes and objects as parameters
 */
public abstract class CoreParameters
{
    /**
     * A private constructor on an abstract class means no instance can exist, so the class only
     * serves as a namespace.
     */
    private CoreParameters() 
    {
        // this should never be called
    }
    
    /**
     * For example, "a:b|c" becomes "a_b_c" before StringUtils.removeTrailingSpaces runs. A null
     * argument throws NullPointerException at the first replace.
     */
    public static String replacePipesColonsWithUnderscoreAndRemoveTrailingSpaces(String str)
    {
    	str = str.replace(':', '_');
    	str = str.replace('|', '_');
    	str = StringUtils.removeTrailingSpaces(str);
    	return(str);
    }
    
    /**
     * Of the numeric wrappers, this is the only one whose toString goes through the pipe and colon
     * helper.
     */
    public static final class SInt8Parameter extends Parameter
    {
        private byte fValue;
    
        public void setValue(byte value)
        {   
            fValue = value;
        }
        
        public boolean isExpectedType(byte value)
        { 
            return(true); 
        }
        
        public String getExpectedType() 
        { 
            return("SInt8"); 
        }
        
        public Object toObject()
        {
            // Byte.valueOf returns cached instances for every byte value, so boxing here does not
            // allocate.
            return(Byte.valueOf(fValue));
        }
                

        public String toString()
        {
        	return replacePipesColonsWithUnderscoreAndRemoveTrailingSpaces(String.valueOf(fValue));
        }
        
        
        public void reset() 
        { 
            // Resetting to zero lets a wrapper be reused for another value.
            fValue = 0; 
        }
    }
            
    
    

    /**
     * toString is plain String.valueOf with no character replacement, for example "-300".
     */
    public static final class SInt16Parameter extends Parameter
    {
        private short fValue;
    
        public void setValue(short value)
        {   
            fValue = value;
        }
        
        public boolean isExpectedType(short value)
        { 
            return(true); 
        }
        
        public String getExpectedType() 
        { 
            return("SInt16"); 
        }
        
        public Object toObject()
        {
            return(Short.valueOf(fValue));
        }
        
        public String toString()
        {
            return(String.valueOf(fValue));
        }
        
        
        public void reset() 
        { 
            fValue = 0; 
        }
    }
    
    
    
    /**
     * Stores a 32-bit int and boxes it with Integer.valueOf.
     */
    public static final class SInt32Parameter extends Parameter
    {
        private int fValue;
    
        public void setValue(int value)
        {   
            fValue = value;
        }
        
        public boolean isExpectedType(int value)
        { 
            return(true); 
        }
        
        public String getExpectedType() 
        { 
            return("SInt32"); 
        }
        
        public Object toObject()
        {
            return(Integer.valueOf(fValue));
        }
        
        public String toString()
        {
            return(String.valueOf(fValue));
        }
        
        
        public void reset() 
        { 
            fValue = 0; 
        }
    }
    
    
    
    /**
     * Stores a 64-bit long and boxes it with Long.valueOf.
     */
    public static final class SInt64Parameter extends Parameter
    {
        private long fValue;
    
        public void setValue(long value)
        {   
            fValue = value;
        }
        
        public boolean isExpectedType(long value)
        { 
            return(true); 
        }
        
        public String getExpectedType() 
        { 
            return("SInt64"); 
        }
        
        public Object toObject()
        {
            return(Long.valueOf(fValue));
        }
        
        public String toString()
        {
            return(String.valueOf(fValue));
        }
        
        
        public void reset() 
        { 
            fValue = 0; 
        }
    }
    
    
    
    /**
     * toString follows Float.toString, so 1.5f gives "1.5" and NaN gives "NaN".
     */
    public static final class FloatParameter extends Parameter
    {
        private float fValue;
    
        public void setValue(float value)
        {   
            fValue = value;
        }
        
        public boolean isExpectedType(float value)
        { 
            return(true); 
        }
        
        public String getExpectedType() 
        { 
            return("float"); 
        }
        
        public Object toObject()
        {
            return(Float.valueOf(fValue));
        }
        
        public String toString()
        {
            return(String.valueOf(fValue));
        }
        
        
        public void reset() 
        { 
            // The int literal 0 widens to 0.0f.
            fValue = 0; 
        }
    }
            
    
    
    /**
     * Stores a double and boxes it with Double.valueOf; toString follows Double.toString.
     */
    public static final class DoubleParameter extends Parameter
    {
        private double fValue;
    
        public void setValue(double value)
        {   
            fValue = value;
        }
        
        public boolean isExpectedType(double value)
        { 
            return(true); 
        }
        
        public String getExpectedType() 
        { 
            return("double"); 
        }
        
        public Object toObject()
        {
            return(Double.valueOf(fValue));
        }
        
        public String toString()
        {
            return(String.valueOf(fValue));
        }
        
        
        public void reset() 
        { 
            fValue = 0; 
        }
    }
            

    
    public static final class BooleanParameter extends Parameter
    {
        private boolean fValue;
    
        public void setValue(boolean value)
        {   
            fValue = value;
        }
        
        public boolean isExpectedType(boolean value)
        { 
            return(true); 
        }
        
        public String getExpectedType() 
        { 
            return("boolean"); 
        }
        
        public Object toObject()
        {
            // Returns the shared Boolean constants rather than creating new objects.
            return((fValue ? Boolean.TRUE : Boolean.FALSE));
        }
        
        public String toString()
        {
            return(String.valueOf(fValue));
        }
        
        
        public void reset() 
        { 
            fValue = false; 
        }
    }
            

    
    /**
     * toString goes through the helper, so a ':' or '|' character is rendered as "_".
     */
    public static final class CharParameter extends Parameter
    {
        private char fValue;
    
        public void setValue(char value)
        {   
            fValue = value;
        }
        
        public boolean isExpectedType(char value)
        { 
            return(true); 
        }
        
        public String getExpectedType() 
        { 
            return("char"); 
        }
        
        public Object toObject()
        {
            return(Character.valueOf(fValue));
        }
        
        public String toString()
        {
        	return replacePipesColonsWithUnderscoreAndRemoveTrailingSpaces(String.valueOf(fValue));
        }
        
        
        public void reset() 
        { 
            // Resets to the char with code 0.
            fValue = 0; 
        }
    }
            
    
    
    /**
     * Keeps a reference to the given object, not a copy.
     */
    public static final class ObjectParameter extends Parameter
    {
        private Object fValue;
    
        public void setValue(Object value)
        {   
            fValue = value;
        }
        
        public boolean isExpectedType(Object value)
        { 
            return(true); 
        }
        
        public String getExpectedType() 
        { 
            return("object"); 
        }
        
        public Object toObject()
        {
            return(fValue);
        }
        
        public String toString()
        {
            // A null value throws NullPointerException at fValue.toString(); it is caught below
            // and gives the fallback text.
            try 
            {
            	String retVal = fValue.toString();
            	return replacePipesColonsWithUnderscoreAndRemoveTrailingSpaces(retVal);
            } catch (ThreadDeath td) { throw td; }
            catch (Throwable t)
            {
                return("unable to get toString value");
            }
        }
        
        
        public void reset() 
        { 
            // Clearing the reference lets the old value be collected while the wrapper is kept.
            fValue = null; 
        }
    }
}
