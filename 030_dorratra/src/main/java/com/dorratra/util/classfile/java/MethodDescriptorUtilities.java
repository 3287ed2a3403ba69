/*
 * Translates reflected Java types into class-file descriptor strings. getMethodDescriptor passes
 * each parameter type through getParamDescriptor, wraps the results in parentheses and appends the
 * getReturnDescriptor result. Both helpers send primitive classes to getPrimitiveDescriptor, which
 * maps the Java keyword name to its one-letter code, and send every other class to
 * getObjectDescriptor. The class keeps no state beyond constants, and ClassFileMethodDescriptor
 * reuses the parenthesis constants and the two helpers to build its own descriptor string.
 */
package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.InvalidFieldDescriptorException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.text.FormattedLocalizableMessage;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * This class contains utility methods for the method descriptor.
 * This class provides type strings for the primitive and reference types and
 * some utility methods for converting classes to these types.
 */

public abstract class MethodDescriptorUtilities
{
    /**
     * Single-letter base type codes returned by getPrimitiveDescriptor; long maps to J and boolean
     * to Z, so a code is not always the keyword's first letter.
     */
    public static final String kByteType                 = "B";
    public static final String kCharType                 = "C";
    public static final String kDoubleType               = "D";
    public static final String kFloatType                = "F";
    public static final String kIntegerType              = "I";
    public static final String kLongType                 = "J";
    public static final String kShortType                = "S";
    public static final String kBooleanType              = "Z";
    /**
     * A reference type is written as L, then the slash-separated class name, then the semicolon
     * suffix, as getObjectDescriptor assembles it.
     */
    public static final String kReferenceType            = "L";
    public static final String kReferenceTypeSuffix      = ";";
    public static final String kArrayType                = "[";
    public static final String kStringParameterType      = "Ljava/lang/String;";
    public static final String kObjectParameterType      = "Ljava/lang/Object;";    
    /**
     * The void code is returned for a void class or for the name void.
     */
    protected static final String kVoidType                 = "V";
    
    /**
     * These delimit the parameter list, and ClassFileMethodDescriptor appends them around the
     * parameter descriptors it builds.
     */
    public static final char   kEndParameterListType    = ')';
    public static final char   kStartParameterListType  = '(';
    /**
     * Class.getName uses dots, so getObjectDescriptor replaces each dot with the slash:
     * java.lang.String becomes java/lang/String.
     */
    public static final char   kClassSeparator          = '.';
    public static final char   kClassSeparatorSubstitute = '/';
    
    /**
     * Keyword names that getPrimitiveDescriptor and getReturnDescriptor compare against the
     * trimmed, lowercased class name.
     */
    private static final String kByteTypeString = "byte";
    private static final String kCharTypeString = "char";
    private static final String kDoubleTypeString = "double";
    private static final String kFloatTypeString = "float";
    private static final String kIntegerTypeString = "int";
    private static final String kLongTypeString = "long";
    private static final String kShortTypeString = "short";
    private static final String kBooleanTypeString = "boolean";
    private static final String kVoidTypeString = "void";

    
    
    public static String getMethodDescriptor(Method methodName) throws InvalidMethodDescriptorException
	{   
        // A null method fails here at once rather than inside the reflection calls.
        if (methodName == null) throw new NullPointerException();
	 
		///////////////////////////////////////////////////////////////////////
	    //
	    // Note: The format of the method descriptor name is
	    //       (params)rettype where params is a string that represents all the
	    //       parameters of the method and rettype is just the return value
	    //       string.
	    //
	    // Example: With the following java method
	    //
	    // void main(String[] arg) would be represented by
	    // ([Ljava/lang/String;)V
	    // (open parenthesis | array of strings | close parenthesis | void)
	    //
	    ///////////////////////////////////////////////////////////////////////   	

		StringBuilder methodDescriptorNameBuffer = new StringBuilder();

		try
		{		
			Class[] paramClasses = methodName.getParameterTypes();
			
			Class returnClass = methodName.getReturnType();
		
			methodDescriptorNameBuffer.append('(');
            String paramDescriptor = null;

            for (Class paramClass : paramClasses)
            {
			    paramDescriptor = MethodDescriptorUtilities.getParamDescriptor(paramClass);
			    methodDescriptorNameBuffer.append(paramDescriptor);
            }
		
			methodDescriptorNameBuffer.append(')');

			String returnDescriptor = MethodDescriptorUtilities.getReturnDescriptor(returnClass);
		
			methodDescriptorNameBuffer.append(returnDescriptor);
		}
    	catch(InvalidFieldDescriptorException e)
    	{
    	    // The message and the descriptor argument hold only the part of the buffer built
    	    // before the failing type; for example, a failure on the second parameter of f(int,
    	    // ...) reports just (I.
    	    throw new InvalidMethodDescriptorException(
                new FormattedLocalizableMessage(
                    "Class_File_Parsing_Invalid_Descriptor",
                    methodDescriptorNameBuffer.toString()),
                    methodDescriptorNameBuffer.toString());
    	}

		// For example, int f(long, String[]) gives (J[Ljava/lang/String;)I.
		return methodDescriptorNameBuffer.toString();	
	}

    
    public static String getParamDescriptor(Class<?> className) throws InvalidFieldDescriptorException
    {
        // isPrimitive yields false for null, so a null class goes to getObjectDescriptor and
        // raises NullPointerException there.
        if (MethodDescriptorUtilities.isPrimitive(className))
        {
            return MethodDescriptorUtilities.getPrimitiveDescriptor(className);
        }

        return MethodDescriptorUtilities.getObjectDescriptor(className);
    }

    public static String getReturnDescriptor(Class<?> className) throws InvalidFieldDescriptorException
    {
        if (MethodDescriptorUtilities.isPrimitive(className))
        {
            return MethodDescriptorUtilities.getPrimitiveDescriptor(className);
        }

        String returnName = className.getName().trim().toLowerCase(Locale.US);
        if (returnName.equals(kVoidTypeString))
        {
            return kVoidType;
        }

        return MethodDescriptorUtilities.getObjectDescriptor(className);
    }

    public static String getObjectDescriptor(Class<?> className)
    {
        if (className == null)
        {
            throw new NullPointerException();
        }

        String classString = className.getName();

        classString = classString.replace(kClassSeparator,
                                          kClassSeparatorSubstitute);

        if(className.isArray())
        {
            return classString;
        }

        // A non-array class such as java.util.List gives Ljava/util/List;.
        return new StringBuilder().append(kReferenceType).
                                   append(classString).
                                   append(kReferenceTypeSuffix).
                                   toString();
    }

    
    public static String getPrimitiveDescriptor(Class<?> className)
                                             throws InvalidFieldDescriptorException
    {
        if (className == null)
        {
            throw new NullPointerException();
        }

        // Matching is done on the class name, so int.class resolves through the string int.
        return getPrimitiveDescriptor(className.getName());
    }

    /**
     * Any name other than the nine keywords, java.lang.String for instance, raises
     * InvalidFieldDescriptorException carrying the normalized name.
     */
    public static String getPrimitiveDescriptor(String className)
                                             throws InvalidFieldDescriptorException
    {
        // Trimming and lowercasing make the match tolerant, so " INT " also yields I.
        className = className.trim().toLowerCase(Locale.US);

        if (className.equals(kByteTypeString))
        {
            return kByteType;
        }

        if (className.equals(kCharTypeString))
        {
            return kCharType;
        }

        if (className.equals(kDoubleTypeString))
        {
            return kDoubleType;
        }

        if (className.equals(kFloatTypeString))
        {
            return kFloatType;
        }

        if (className.equals(kIntegerTypeString))
        {
            return kIntegerType;
        }

        if (className.equals(kLongTypeString))
        {
            return kLongType;
        }

        if (className.equals(kShortTypeString))
        {
            return kShortType;
        }

        if (className.equals(kBooleanTypeString))
        {
            return kBooleanType;
        }

        // void is accepted here as well, so both getParamDescriptor and getReturnDescriptor return
        // V for void.class.
        if (className.equals(kVoidTypeString))
        {
            return kVoidType;
        }

        // Not a valid primitive, throw an Exception.

        throw new InvalidFieldDescriptorException(
            new FormattedLocalizableMessage(
                "Class_File_Field_Descriptor_Invalid_Character",
                "Base Type",
                className),
            className);
    }

    /**
     * Wraps Class.isPrimitive so that a null class counts as non-primitive instead of throwing.
     */
    public static boolean isPrimitive(Class<?> className)
    {
        if (className != null)
        {
            return className.isPrimitive();
        }

        return false;
    }

}
