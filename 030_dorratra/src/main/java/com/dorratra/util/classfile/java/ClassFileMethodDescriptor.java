package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.ISlotSignature;
import com.dorratra.util.classfile.InvalidFieldDescriptorException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.LocalizedMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A ClassFile method descriptor stores the arguments and return value of a
 * method in a class file.
 *
 * <p>The descriptor can be built from a descriptor string, which is parsed
 * into argument and return field descriptors, or from a reflected method,
 * from which the descriptor string is computed.
 */
public class ClassFileMethodDescriptor implements IMethodSignature
{

    /**
     * Header string at start of every valid method descriptor string
     */
    private static final String kInitialTypeList = "(";

    /**
     * Whole method descriptor string
     */
    private String fMethodDescriptor;

    /**
     * Array of field descriptors, one per each argument.
     */
    private ClassFileFieldDescriptor[] fArguments;

    /**
     * Return value field descriptor.
     */
    private ClassFileFieldDescriptor fReturnValue;

    /**
     * Creates a descriptor with no arguments and a void return type.
     */
    public ClassFileMethodDescriptor()
    {
        // A null argument array stands for no arguments, and getArgumentCount reports it as zero.
        // No descriptor string is set here, so toString returns null.
        fArguments   = null;
        fReturnValue = ClassFileFieldDescriptor.getVoidDescriptor();
    }

    /**
     * Construct method descriptor from a reflected java.lang.reflect.Method
     * @param method the reflected method
     * @throws com.dorratra.util.classfile.InvalidMethodDescriptorException
     */
    public ClassFileMethodDescriptor(Method method)
        throws InvalidMethodDescriptorException
    {
        Class[] arguments   = method.getParameterTypes();
        Class returnValue = method.getReturnType();

        int argNum = arguments.length;
        try
        {
            // The descriptor string and the parsed fields are built in one pass, so the string is
            // never parsed back. For void main(String[] arg) this gives "([Ljava/lang/String;)V",
            // with one argument field and a void return field.
            StringBuilder descriptor = new StringBuilder();
			descriptor.append(MethodDescriptorUtilities.kStartParameterListType);
            // This path always allocates the array, empty when the method has no parameters.
            fArguments = new ClassFileFieldDescriptor[argNum];
            for(int i=0; i<argNum; i++)
            {
                String argDescriptor = MethodDescriptorUtilities.getParamDescriptor(arguments[i]);
                fArguments[i] = new ClassFileFieldDescriptor(argDescriptor);
                descriptor.append(argDescriptor);
            }
            descriptor.append(MethodDescriptorUtilities.kEndParameterListType);
            String retDescriptor = MethodDescriptorUtilities.getReturnDescriptor(returnValue);
            fReturnValue = new ClassFileFieldDescriptor(retDescriptor);
            descriptor.append(retDescriptor);
            fMethodDescriptor = descriptor.toString();
        }
        catch (InvalidFieldDescriptorException e)
        {
                // The failure is reported against the method name, since no complete descriptor
                // string exists yet.
                throw new InvalidMethodDescriptorException(
                    new LocalizedMessage(e.getLocalizedMessage()),
                    method.getName());
        }
    }

    /**
     * Constructor for reading an already existing method descriptor. This
     * constructor will set the array of argument fields and the return type.
     *
     * @param methodDescriptor The actual string containing the method
     * descriptor, usually stored as a UTF8 constant in a constant pool.
     */
    public ClassFileMethodDescriptor(String methodDescriptor)
                              throws InvalidMethodDescriptorException
    {
        this(methodDescriptor, true);
    }

    public ClassFileMethodDescriptor(String methodDescriptor, boolean doValidate)
        throws InvalidMethodDescriptorException
    {
        setMethodDescriptor(methodDescriptor, doValidate);
    }

    /**
     * Methods that can be used to modify or update the descriptor after the
     * fact.
     */
    protected void setMethodDescriptor(String methodDescriptor)
                              throws InvalidMethodDescriptorException
    {
        setMethodDescriptor(methodDescriptor, true);
    }

    /**
     * Stores the descriptor string and parses it into argument and return
     * fields.
     */
    protected void setMethodDescriptor(String methodDescriptor, boolean doValidate)
        throws InvalidMethodDescriptorException
    {
        // The string is stored before parsing so that every parse error can quote it.
        fMethodDescriptor = methodDescriptor;
        parseDescriptor(doValidate);
    }

    /**
     * The Method Descriptor is a string consisting of the ( character, any
     * number of field descriptors, a ) character and a field descriptor
     * denoting the return type.
     *
     * This method parses the method descriptor into the argument and return
     * fields.
     */
    private void parseDescriptor(boolean doValidate)
        throws InvalidMethodDescriptorException
    {
        List argList = new ArrayList();
        // A failed parse leaves the return field null, never the return type of an earlier
        // descriptor.
        fReturnValue = null;
        fArguments = null;

        // A null string gets the empty-descriptor error, quoting "" as the descriptor.
        if (fMethodDescriptor == null)
        {
            throw new InvalidMethodDescriptorException(
                    new SimpleLocalizableMessage("Class_File_Method_Descriptor_Empty"),
                    "");
        }

        // "(" is the only delimiter and is returned as its own token. The first token is therefore
        // "(" exactly when the string starts with it, so "foo(I)V" yields "foo" first and is
        // rejected. An empty string yields no tokens at all.
        StringTokenizer tokenizer =
            new StringTokenizer(fMethodDescriptor, kInitialTypeList, true);

        // The method string is a list of field descriptors. Any error
        // means the string is not a proper method descriptor.

        if (tokenizer.hasMoreTokens() == false)
        {
            throw new InvalidMethodDescriptorException(
                    new SimpleLocalizableMessage("Class_File_Method_Descriptor_Empty"),
                    fMethodDescriptor);
        }

        if (!(tokenizer.nextToken().equals(kInitialTypeList)))
        {
            throw new InvalidMethodDescriptorException(
                  new FormattedLocalizableMessage(
                      "Class_File_Method_Descriptor_Missing_Start_Parameter_List",
                      fMethodDescriptor),
                  fMethodDescriptor);
        }

        try
        {
            // while there are more fields to be parsed, add them to the list
            // for later conversion to an array.

            while (true)
            {

                // Argument fields are read one after another from the shared tokenizer, and the
                // first invalid field ends the list. The return type is then read from where the
                // tokenizer stopped, so the two reads must stay in this order.
                ClassFileFieldDescriptor field =
                        new ClassFileFieldDescriptor(tokenizer, false, doValidate);

                if (!field.isValid())
                {
                    // An empty argument list creates no array, and getArgumentCount treats null as
                    // zero.
                    if (argList.size() > 0)
                    {
                        fArguments = (ClassFileFieldDescriptor[])
                            argList.toArray(new ClassFileFieldDescriptor[argList.size()]);
                    }

                    break;
                }

                argList.add(field);
            }
        }
        catch (InvalidFieldDescriptorException e)
        {
            // Any argument error is reported with the whole descriptor, not the failing field.
            throw new InvalidMethodDescriptorException(
              new FormattedLocalizableMessage(
                  "Class_File_Method_Descriptor_Invalid_Parameter",
                  fMethodDescriptor),
              fMethodDescriptor);
        }

        try
        {
            // Return value.

            fReturnValue = new ClassFileFieldDescriptor(tokenizer, true);

            if (!fReturnValue.isValid())
            {
                throw new InvalidMethodDescriptorException(
                    new FormattedLocalizableMessage(
                        "Class_File_Method_Descriptor_Missing_Return_Type",
                        fMethodDescriptor),
                    fMethodDescriptor);
            }
        }
        catch (InvalidFieldDescriptorException e)
        {
            throw new InvalidMethodDescriptorException(
                new FormattedLocalizableMessage(
                    "Class_File_Method_Descriptor_Invalid_Return_Type",
                    fMethodDescriptor),
                fMethodDescriptor);
        }
    }

    /**
     * Returns the number of arguments that the described method takes.
     */
    public int getArgumentCount()
    {
        if (fArguments == null)
        {
            return 0;
        }

        return fArguments.length;
    }

    /**
     * Return the method argument that corresponds to the index.
     */
    public ClassFileFieldDescriptor getArgumentAt(int index)
    {
        // Valid indexes run from 0 to getArgumentCount()-1. With no arguments, every index throws.
        return fArguments[index];
    }

    /**
     * Return the field descriptor that represents the return
     * value of the method.
     */
    public ClassFileFieldDescriptor getReturnType()
    {
        return fReturnValue;
    }

    /******************************************************
     *		Implementation of interface IMethodSignature
     */

    /**
     * @see com.dorratra.util.classfile.IMethodSignature#getParameterCount()
     */
    @Override
    public int getParameterCount()
    {
        return getArgumentCount();
    }

    /**
     * @see com.dorratra.util.classfile.IMethodSignature#getParameterSignatureByIndex(int)
     */
    @Override
    public ISlotSignature getParameterSignatureByIndex(int index)
    {
        return getArgumentAt(index);
    }

    /**
     * @see com.dorratra.util.classfile.IMethodSignature#getReturnSlotSignature()
     */
    @Override
    public ISlotSignature getReturnSlotSignature()
    {
        return getReturnType();
    }

    /******************************************************
     *		Implementation of Object
     */

    @Override
    public boolean equals(Object obj)
    {
        // Equality compares the argument and return field descriptors one by one, not the stored
        // strings.
        if (obj instanceof ClassFileMethodDescriptor)
        {
            ClassFileMethodDescriptor desc = (ClassFileMethodDescriptor) obj;

            // check same number of arguments
            if(this.getArgumentCount() != desc.getArgumentCount())
            {
				return false;
            }
		
			// check argument types
			
			for (int i = 0; i < this.getArgumentCount(); i++)
			{
				if (!(this.getArgumentAt(i).equals(desc.getArgumentAt(i))))
				{
					return false;
				}
			}
			
            // check return type
			
            if(! this.getReturnType().equals(desc.getReturnType()))
			{
                return false;
			}		
				
			return true;			
		}
			
        return false;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        return this.fMethodDescriptor == null ? 0 : this.fMethodDescriptor.hashCode();
    }
    
    
    @Override
    public String toString()
    {
        return fMethodDescriptor;
    }    

    /******************************************************
     *		Implementation of interface IMethodSignature
     */

    /**
     * @see com.dorratra.util.classfile.IMethodSignature#getSignatureString()
     */
    @Override
    public String getSignatureString()
    {
        int argumentCount = this.getArgumentCount();
        // Thirty characters per argument is only a starting capacity; the builder grows as needed.
        StringBuilder formatted = new StringBuilder(argumentCount * 30);

        // Only the parameter list is formatted, in parentheses with ", " between entries. The
        // return type is left out.
        formatted.append("(");

        for(int i = 0; i < argumentCount; i++)
        {
            ClassFileFieldDescriptor field = this.getArgumentAt(i);
            formatted.append(field.getSignatureString());
            if(i+1 < argumentCount)
            {
                formatted.append(", ");
            }
        }

        formatted.append(")");

        return formatted.toString();
    }


}
