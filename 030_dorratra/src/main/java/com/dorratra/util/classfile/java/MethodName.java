package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.InvalidIdentifierException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.text.FormattedLocalizableMessage;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A method name consists of a one-word name and optionally a 
 * method descriptor.  
 */
public final class MethodName implements IMethodName
{
    private final String fMethodName;
    private final ClassFileMethodDescriptor fMethodDescriptor;

    
    /**
     * Instances come only from the static factories, and both fields are final. A null descriptor
     * means the name was given without one.
     */
    private MethodName(String methodName, ClassFileMethodDescriptor methodDescriptor)
    {
        fMethodName = methodName;
        fMethodDescriptor = methodDescriptor;
    }
    
    public String getMethodName()
    {
        return fMethodName;
    }

    @Override
    public String getNameString()
    {
        return getMethodName();
    }

    public boolean hasMethodDescriptor()
    {
        // returns true if the method descriptor was created for this name
        if (this.getMethodDescriptor() != null)
            return true;
        else
            return false;
    }

    public ClassFileMethodDescriptor getMethodDescriptor()
    {
        return fMethodDescriptor;
    }

    @Override
    public boolean hasSignature()
    {
        return hasMethodDescriptor();
    }

    @Override
    public IMethodSignature getSignature()
    {
        return getMethodDescriptor();
    }

    @Override
    public String getNameAndSignatureString()
    {
        // The descriptor string follows the name directly: "main" with "([Ljava/lang/String;)V"
        // gives "main([Ljava/lang/String;)V".
        if (fMethodDescriptor != null)
            return fMethodName + fMethodDescriptor.toString();
        else
            return fMethodName;
    }
    
    
    @Override
    public String toString()
    {
        return getNameAndSignatureString();
    }

    
    @Override
    public boolean equals(Object obj)
    {
        // Equality and hash use the full name-and-descriptor string, so "foo" and "foo()V" are
        // different names.
        if(obj instanceof MethodName)
        {
            return this.toString().equals(obj.toString());
        }

        return false;
    }
    
    @Override
    public int hashCode()
    {
        return this.toString().hashCode();
    }

    /**
     * Returns a MethodName instance for the given name string. A descriptor
     * is only attached if the name string contains one.
     * 
     * @param name
     * @throws InvalidMethodDescriptorException
     * @throws InvalidMethodNameException
     */
    public static MethodName getMethodName(String name)
        throws InvalidMethodDescriptorException, InvalidMethodNameException 
    {
        return parseMethodName(name, false);
    }
    
    /**
     * Returns a MethodName instance for the given reflected method.
     * 
     * @param method
     * @param addDescriptor
     */
    public static MethodName getMethodName(

        Method method, boolean addDescriptor)
        throws InvalidMethodDescriptorException, InvalidMethodNameException
    {
        // validating the basic name string => exception if not OK
        
        String methodName = method.getName();
            
        try
        {
			// The name is validated before any descriptor is built.
			ClassFileValidationUtilities.validateRegularOrSpecialJavaMethodName(
				methodName);
        }
        catch(InvalidIdentifierException e)
        {
            throw new InvalidMethodNameException(
                new FormattedLocalizableMessage(
                    "Class_File_Invalid_Method_Name",
                    methodName),
                methodName);
        }
        
        ClassFileMethodDescriptor descriptor = null;
        
        if ( addDescriptor )
        {
            // build the descriptor string and parse it; if invalid, an exception gets thrown
            String methodDescriptor = MethodDescriptorUtilities.getMethodDescriptor(method);
            // The descriptor string is built and then parsed again into fields, whereas
            // getMethodNameFast builds the fields directly from the method.
            if (methodDescriptor != null) descriptor = new ClassFileMethodDescriptor(methodDescriptor);
        }
              
        return new MethodName(methodName, descriptor);
    }
    

    /**
     * Gives the same kind of result as getMethodName(Method, boolean) but skips name validation
     * and the string round trip.
     */
    public static MethodName getMethodNameFast(

          Method method, boolean addDescriptor)
          throws InvalidMethodDescriptorException, InvalidMethodNameException
      {
          // No validation of the method name is performed.
          
          String methodName = method.getName();

          ClassFileMethodDescriptor descriptor = null;
          
          if ( addDescriptor )
          {
              // the descriptor is built directly from the reflected method
              descriptor = new ClassFileMethodDescriptor(method);
          }
                
          return new MethodName(methodName, descriptor);
      }    
    
    /**
     * True if the method is protected, false otherwise
     * @param method Java java.lang.reflect.Method
     * @return True if method is protected
     */
    public static boolean isProtected(Method method)
    {
		int modifiers = method.getModifiers();
		return Modifier.isProtected(modifiers);        
    }
    
    
    /**
     * Returns a MethodName instance for the given name string, include the descriptor at 
     * all times
     * 
     * @param name
     * @throws InvalidMethodDescriptorException
     * @throws InvalidMethodNameException
     */
    public static MethodName getMethodNameWithDescriptor(String name)
        throws InvalidMethodDescriptorException, InvalidMethodNameException 
    {
        return parseMethodName(name, true);
    }    

    
    
    private static MethodName parseMethodName(String name, boolean descriptorIsRequired)
        throws InvalidMethodDescriptorException, InvalidMethodNameException 
    {
        // The name string in its original format includes the method name followed by the 
        // descriptor. The MethodName class separates these two parts. 
        String methodName = name;
        String methodDescriptor = null;

        
        // Splits at the first '('. "foo(I)V" gives name "foo" and descriptor "(I)V". Without '(',
        // the whole string is the name.
        int separator = name.indexOf('(');
        if (separator != -1)
        {
            methodName = name.substring(0, separator);
            methodDescriptor = name.substring(separator);
        }
        
        try
        {
            ClassFileValidationUtilities.validateRegularOrSpecialJavaMethodName(
                methodName);
        }
        catch(InvalidIdentifierException e)
        {
            // The error quotes the full input string, descriptor included.
            throw new InvalidMethodNameException(
                new FormattedLocalizableMessage(
                    "Class_File_Invalid_Method_Name",
                    name),
                name);
        }
        

        // If a descriptor is required but the input has none, a null string is passed on and
        // parsing fails with the empty-descriptor error.
        ClassFileMethodDescriptor descriptor = null;
        
        // Check for required descriptor.
        if (descriptorIsRequired || methodDescriptor !=null) descriptor = new ClassFileMethodDescriptor(methodDescriptor);
        
        return new MethodName(methodName, descriptor);
    }
}
