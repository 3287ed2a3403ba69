/*
 * Parses a single JVM field descriptor such as "I" or "[[Ljava/lang/String;" from a
 * StringTokenizer, validates it, and answers type questions about it. Static tables built at class
 * load map each one-character type token to an int code, which drives the parser's switch, and to
 * a readable name, which getSignatureString uses. getFieldDescriptor and the tokenizer
 * constructors call loadFromTokenizer. That method calls parseSingleElement to read one element,
 * interns the result and caches whether it is a reference, then validateFieldDescriptor checks
 * array depth and class names. The tokenizer only advances past one element, so a caller can hand
 * the same tokenizer to successive constructors. A ")" ends such a run by yielding an invalid
 * descriptor, and return-value mode accepts "V" in its place.
 */
package com.dorratra.util.classfile.java;

import com.dorratra.util.StringUtils;
import com.dorratra.util.classfile.ISlotSignature;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidFieldDescriptorException;
import com.dorratra.util.text.FormattedLocalizableMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class ClassFileFieldDescriptor implements ISlotSignature {

    /**
     * Upper bound on leading "[" characters; validateFieldDescriptor throws when an array
     * descriptor has more, so 255 brackets pass and 256 fail.
     */
    public final static int kMaximumAllowableJavaArrayDimensionality = 255;

	final public static String kByteType = "B";
	final public static String kCharType = "C";
	final public static String kDoubleType = "D";
	final public static String kFloatType = "F";
	final public static String kIntegerType = "I";
	final public static String kLongType = "J";
	final public static String kShortType = "S";
	final public static String kBooleanType = "Z";
	final public static String kReferenceType = "L";
	final public static String kReferenceTypeSuffix = ";";
	final public static String kArrayType = "[";
	final public static String kStringParameterType = "Ljava/lang/String;";
	final public static String kObjectParameterType = "Ljava/lang/Object;";
	final public static String kVoidType = "V";
	final public static String kEndParameterListType = ")";

	/**
	 * Delimiter set for fields and parameters: with returnDelims on, each of these characters
	 * comes back as its own one-character token, while a run of any other characters comes back as
	 * one token and fails lookup. ")" is included so the end of a parameter list arrives as a
	 * token.
	 */
	private final static String kInternalTypeList = 
		kByteType + kCharType + kDoubleType + kFloatType + kIntegerType + kLongType + kReferenceType + kShortType + kBooleanType + kArrayType + kEndParameterListType;
	
	/**
	 * Delimiter set for return values: the same characters but with "V" in place of ")", so void
	 * is split out as its own token and ")" is not.
	 */
	private final static String kReturnTypeList = 
		kByteType + kCharType + kDoubleType + kFloatType + kIntegerType + kLongType + kReferenceType + kShortType + kBooleanType + kArrayType + kVoidType;
	
	/**
	 * Codes start at 10 and rise by one, so each token has a distinct switch label; the -1 that
	 * lookupCode gives for unknown tokens can never match one and reaches the default branch.
	 */
	private final static int kByteTypeCode = 10;
	private final static int kCharTypeCode = kByteTypeCode + 1;
	private final static int kDoubleTypeCode = kCharTypeCode + 1;
	private final static int kFloatTypeCode = kDoubleTypeCode + 1;
	private final static int kIntegerTypeCode = kFloatTypeCode + 1;
	private final static int kLongTypeCode = kIntegerTypeCode + 1;
	private final static int kReferenceTypeCode = kLongTypeCode + 1;
	private final static int kReferenceTypeSuffixCode = kReferenceTypeCode + 1;
	private final static int kShortTypeCode = kReferenceTypeSuffixCode + 1;
	private final static int kBooleanTypeCode = kShortTypeCode + 1;
	private final static int kArrayTypeCode = kBooleanTypeCode + 1;
	private final static int kVoidTypeCode = kArrayTypeCode + 1;
	private final static int kEndParameterListTypeCode = kVoidTypeCode + 1;
	
	/**
	 * Readable names that lookupString returns for primitives and void; the array string is
	 * appended once per dimension in getSignatureString.
	 */
	private final static String kByteTypeString = "byte";
	private final static String kCharTypeString = "char";
	private final static String kDoubleTypeString = "double";
	private final static String kFloatTypeString = "float";
	private final static String kIntegerTypeString = "int";
	private final static String kLongTypeString = "long";
	private final static String kReferenceTypeString = "java.lang.Object";
	private final static String kShortTypeString = "short";
	private final static String kBooleanTypeString = "boolean";
	private final static String kArrayTypeString = "[]";
	private final static String kVoidTypeString = "void";
	
	/**
	 * Both tables are filled once by the static initializer before any descriptor is parsed, and
	 * are only read afterwards.
	 */
	private static Map<String, Integer> fLookupTypeCodeTable;
	private static Map<String, String> fLookupTypeStringTable;

	static {
		buildTypeCodeTable();
		buildTypeStringTable();
	}
	
	private static void buildTypeCodeTable()
	{
		fLookupTypeCodeTable = new HashMap<String, Integer>();
		fLookupTypeCodeTable.put(kByteType, new Integer(kByteTypeCode));
		fLookupTypeCodeTable.put(kCharType, new Integer(kCharTypeCode));
		fLookupTypeCodeTable.put(kDoubleType, new Integer(kDoubleTypeCode));
		fLookupTypeCodeTable.put(kFloatType, new Integer(kFloatTypeCode));
		fLookupTypeCodeTable.put(kIntegerType, new Integer(kIntegerTypeCode));
		fLookupTypeCodeTable.put(kLongType, new Integer(kLongTypeCode));
		fLookupTypeCodeTable.put(kReferenceType, new Integer(kReferenceTypeCode));
		fLookupTypeCodeTable.put(kReferenceTypeSuffix, new Integer(kReferenceTypeSuffixCode));
		fLookupTypeCodeTable.put(kShortType, new Integer(kShortTypeCode));
		fLookupTypeCodeTable.put(kBooleanType, new Integer(kBooleanTypeCode));
		fLookupTypeCodeTable.put(kArrayType, new Integer(kArrayTypeCode));
		fLookupTypeCodeTable.put(kVoidType, new Integer(kVoidTypeCode));
		fLookupTypeCodeTable.put(kEndParameterListType, new Integer(kEndParameterListTypeCode));
	}
	
	private static void buildTypeStringTable()
	{
		fLookupTypeStringTable = new HashMap<String, String>();
		fLookupTypeStringTable.put(kByteType, kByteTypeString);
		fLookupTypeStringTable.put(kCharType, kCharTypeString);
		fLookupTypeStringTable.put(kDoubleType, kDoubleTypeString);
		fLookupTypeStringTable.put(kFloatType, kFloatTypeString);
		fLookupTypeStringTable.put(kIntegerType, kIntegerTypeString);
		fLookupTypeStringTable.put(kLongType, kLongTypeString);
		fLookupTypeStringTable.put(kReferenceType, kReferenceTypeString);
		fLookupTypeStringTable.put(kShortType, kShortTypeString);
		fLookupTypeStringTable.put(kBooleanType, kBooleanTypeString);
		fLookupTypeStringTable.put(kArrayType, kArrayTypeString);
		fLookupTypeStringTable.put(kVoidType, kVoidTypeString);
	}

	/**
	 * Returns the switch code for a token, or -1 when the token is not exactly one of the keys,
	 * for example a run such as "XY".
	 */
	private static int lookupCode(String value)
	{
		Integer result = fLookupTypeCodeTable.get(value);
		if(result != null)
			return result.intValue();
		return -1;
	}
	
	/**
	 * Returns null for text that has no entry, such as a full reference descriptor;
	 * getSignatureString formats references separately.
	 */
	private static String lookupString(String value)
	{
		return fLookupTypeStringTable.get(value);
	}
	
	/**
	 * Uses the non-validating constructor on the constant "V", so isVoid is true and
	 * isAnyReference is false.
	 */
	public static ClassFileFieldDescriptor getVoidDescriptor() {
		return new ClassFileFieldDescriptor(kVoidType);
	}

	/**
	 * The tokenizer starts with an empty delimiter set, and the first nextToken(delimiters) call
	 * in parseSingleElement installs the real set. An empty string or a leading ")" leaves the
	 * descriptor invalid and is reported here, while malformed elements throw from the parser or
	 * the validator. Example: "[I" yields the descriptor "[I".
	 */
	public static ClassFileFieldDescriptor getFieldDescriptor(String descriptor) throws InvalidFieldDescriptorException { 
		StringTokenizer tokenizer = new StringTokenizer(descriptor, "", true);
		ClassFileFieldDescriptor desc = new ClassFileFieldDescriptor(tokenizer);
		if(!desc.isValid())
		{
			throw new InvalidFieldDescriptorException(
					new FormattedLocalizableMessage("Class_File_Field_Descriptor_Invalid_Character",	descriptor, kEndParameterListType),
					descriptor
			);
		}
		return desc;
	}

	/**
	 * False only when loadFromTokenizer found no element: either no tokens were left, or a ")" was
	 * read with no array prefix.
	 */
	public boolean isValid()
	{
		return fIsValid;
	}
    
    /**
     * Constructs a ClassFieldDescriptor from the given field descriptor.
     * <p>
     * CAUTION: This constructor does NO VALIDATION! It should only be used from contexts where the given field descriptor is known to be correct.
     * @param fieldDescriptor
     */
    protected ClassFileFieldDescriptor(String fieldDescriptor) {
    		// Interning lets equal descriptors share one String instance; calculateIsObject reads
    		// the descriptor, so it must run after this assignment.
    		fFieldDescriptor = fieldDescriptor == null ? null : fieldDescriptor.intern();
    		fIsObject = calculateIsObject();
    		fIsValid = true;
    }
    
    /**
     * Leaves the descriptor null. The null-checked equality queries then return false, but the
     * reference tests, getSignatureString and hashCode need the descriptor set first, for example
     * by loadFromTokenizer.
     */
    protected ClassFileFieldDescriptor() {
    		fIsValid = true;
    }

    ClassFileFieldDescriptor(StringTokenizer tokenizer) throws InvalidFieldDescriptorException {
        this(tokenizer, false);
    }

    /**
     * isReturnValue selects the return-type delimiter set, which admits "V".
     */
    ClassFileFieldDescriptor(StringTokenizer tokenizer, boolean isReturnValue) throws InvalidFieldDescriptorException {
        this(tokenizer, isReturnValue, true);
    }

    /**
     * Advances the tokenizer past one element; doValidate false skips the array-depth and
     * class-name checks but not the parser's own syntax checks.
     */
    ClassFileFieldDescriptor(StringTokenizer tokenizer, boolean isReturnValue, boolean doValidate) throws InvalidFieldDescriptorException {
    		fIsValid = loadFromTokenizer(tokenizer, isReturnValue, doValidate);
    }

    /**
     * Compares descriptor text exactly, the same test equals uses; the cast throws
     * ClassCastException for any other ISlotSignature implementation.
     */
    public boolean looselyMatches(ISlotSignature candidate) {
        ClassFileFieldDescriptor other = (ClassFileFieldDescriptor)candidate;
        return fFieldDescriptor == null ? other.fFieldDescriptor == null : fFieldDescriptor.equals(other.fFieldDescriptor);
    }

    /**
     * True only for "Ljava/lang/Object;", not for arrays or for other classes.
     */
    public boolean isExactlyObject() {
        return fFieldDescriptor.equals(kObjectParameterType);
    }

    protected boolean loadFromTokenizer(StringTokenizer tokenizer, boolean isReturnValue) throws InvalidFieldDescriptorException {
    		return loadFromTokenizer(tokenizer, isReturnValue, true);
    }
    
    protected boolean loadFromTokenizer(StringTokenizer tokenizer, boolean isReturnValue, boolean doValidate) throws InvalidFieldDescriptorException
    {
    		// Return values use the delimiter set containing "V"; every other element uses the one
    		// containing ")".
    		if(!isReturnValue)
    		{
	    		fFieldDescriptor = parseSingleElement(tokenizer, "", kInternalTypeList, false);
    		}
    		else
    		{
    			fFieldDescriptor = parseSingleElement(tokenizer, "", kReturnTypeList, true);
    		}
    		
    		// The flag is cleared before the null check so that a null result does not keep a flag
    		// from an earlier load on the same object.
    		fIsObject = false;
    		if(fFieldDescriptor != null)
    		{
    			fFieldDescriptor = fFieldDescriptor.intern();
    			fIsObject = calculateIsObject();
    		}
    	
    		// A null element means the list ended; it is reported as invalid rather than thrown.
    		if(fFieldDescriptor == null)
    			return false;
    		
    		if(doValidate)
    		{
    			validateFieldDescriptor();
    		}
    		
    		return true;
    }

	/**
	 * For "[[Ljava/lang/String;", lastBracket is 1, so allBrackets is "[[" (two dimensions) and
	 * the element type "Ljava/lang/String;" has its class name checked; primitive element types
	 * need no further check.
	 */
	private void validateFieldDescriptor() throws InvalidFieldDescriptorException {
		if(isArrayReference())
		{
			int lastBracket = fFieldDescriptor.lastIndexOf(kArrayType);
			
			String allBrackets = fFieldDescriptor.substring(0, lastBracket + 1);
			String dimensionType = fFieldDescriptor.substring(lastBracket + 1);
			
			if(allBrackets.length() > kMaximumAllowableJavaArrayDimensionality)
				throw new InvalidFieldDescriptorException(
						new FormattedLocalizableMessage("Class_File_Field_Descriptor_Maximum_Array_Dimensions_Exceeded", fFieldDescriptor, String.valueOf(kMaximumAllowableJavaArrayDimensionality), String.valueOf(allBrackets.length())),
						fFieldDescriptor
				);
			
			if(dimensionType.startsWith(kReferenceType))
			{
				validateReferenceDescriptor(dimensionType);
			}
		}
		else if(isNonArrayReference())
		{
			validateReferenceDescriptor(fFieldDescriptor);
		}
	}

	/**
	 * On the tokenizer path the parser already guarantees the "L" prefix and ";" suffix, and these
	 * checks hold the stored text to the same form. The inner name is checked in slash form, e.g.
	 * "java/lang/String". A class-name failure is rethrown with its own message but tied to the
	 * whole descriptor.
	 */
	private void validateReferenceDescriptor(String descriptor) throws InvalidFieldDescriptorException 
	{
		if(!descriptor.startsWith(kReferenceType))
		{
			throw new InvalidFieldDescriptorException(
					new FormattedLocalizableMessage("Class_File_Field_Descriptor_Invalid_Reference_Type_Prefix", fFieldDescriptor, kReferenceType),
					fFieldDescriptor
			);
		}
		
		if(!descriptor.endsWith(kReferenceTypeSuffix))
		{
			throw new InvalidFieldDescriptorException(
					new FormattedLocalizableMessage("Class_File_Field_Descriptor_Invalid_Reference_Type_Suffix", fFieldDescriptor, kReferenceTypeSuffix),
					fFieldDescriptor
			);
		}
		
		try {
			String classReference = descriptor.substring(1, descriptor.length() - 1);
			ClassFileValidationUtilities.validateFullyQualifiedSlashSeparatedClassName(classReference);
		} catch (InvalidClassNameException icne) {
			throw new InvalidFieldDescriptorException(
					icne.ILocalizableException_getLocalizableMessage(),
					fFieldDescriptor
			);
		}
	}

    /**
     * Reads one element recursively: each "[" is appended to prefix and the call repeats, so "[[I"
     * returns "[[I" after three tokens. With an empty prefix, end of input or ")" returns null to
     * end a list; a non-empty prefix there means a dangling "[" and throws Incomplete.
     */
    private String parseSingleElement(StringTokenizer tokenizer, String prefix, String delimiters, boolean isReturnValue) throws InvalidFieldDescriptorException 
    {
        if (!tokenizer.hasMoreTokens()) 
        {
        		if(!prefix.isEmpty())
        		{
                throw new InvalidFieldDescriptorException(
            				new FormattedLocalizableMessage("Class_File_Field_Descriptor_Incomplete", prefix),
                			prefix
                );
        		}
        		else
        		{
        			return null;
        		}
        }
        
        // Passing delimiters reinstalls the type-character set, which the reference branch may
        // have replaced with ";" on an earlier call.
        String token = tokenizer.nextToken(delimiters);
        int value = lookupCode(token);
        
        // Return mode skips this test, so a ")" token there reaches the default branch and throws.
        if(!isReturnValue && value == kEndParameterListTypeCode) // end of descriptor, 
        {	
        	if(!prefix.isEmpty()) // incomplete
        	{	
        		 throw new InvalidFieldDescriptorException(
             				new FormattedLocalizableMessage("Class_File_Field_Descriptor_Incomplete", prefix),
                 			 prefix
                 );
        	} else {
                return null;
        	}
        }
        
        switch(value) {
        case kByteTypeCode:
            return prefix + kByteType;
            
        case kCharTypeCode:
            return prefix + kCharType;

        case kDoubleTypeCode:
            return prefix + kDoubleType;

        case kFloatTypeCode:
            return prefix + kFloatType;

        case kIntegerTypeCode:
            return prefix + kIntegerType;

        case kLongTypeCode:
            return prefix + kLongType;

        // Switching the delimiters to ";" makes the whole class name, slashes included, a single
        // token, and the next call returns the ";" itself. For "L;" the name token is ";", which
        // is rejected as a missing class name.
        case kReferenceTypeCode:
            String classname = null;
            if (tokenizer.hasMoreTokens()) {
                classname = tokenizer.nextToken(kReferenceTypeSuffix);
            }
            
            if (classname == null || classname.isEmpty() || classname.equals(kReferenceTypeSuffix)) {
            	String descriptor = prefix + token + (classname == null ? "" : classname);
                throw new InvalidFieldDescriptorException(
        			new FormattedLocalizableMessage("Class_File_Field_Descriptor_Missing_Reference_Type_Class_Name", descriptor),
        			descriptor 
                );
            }
            
            // Input that ends right after the name, as in "Ljava/lang/String", has no suffix token
            // left.
            if (!tokenizer.hasMoreTokens())
            {
            	String descriptor = prefix + token + classname;
            	throw new InvalidFieldDescriptorException(
        				new FormattedLocalizableMessage("Class_File_Field_Descriptor_Invalid_Reference_Type_Suffix", descriptor, kReferenceTypeSuffix),
                    	descriptor
            	);
            }
            
            String suffix = tokenizer.nextToken(kReferenceTypeSuffix);
            if(lookupCode(suffix) != kReferenceTypeSuffixCode)
            {
            	String descriptor = prefix + token + classname + suffix;
            	throw new InvalidFieldDescriptorException(
        				new FormattedLocalizableMessage("Class_File_Field_Descriptor_Invalid_Reference_Type_Suffix", descriptor, kReferenceTypeSuffix),
                    	descriptor
            	);
            }
            
            return prefix + token + classname + kReferenceTypeSuffix;

        case kShortTypeCode:
            return prefix + kShortType;

        case kBooleanTypeCode:
            return prefix + kBooleanType;

        // prefix carries the brackets read so far into both the result and any error message.
        case kArrayTypeCode:
		    return parseSingleElement(tokenizer, prefix + token, delimiters, isReturnValue);

        // Void is only accepted as a bare return type: "V" as a parameter or "[V" anywhere throws.
        case kVoidTypeCode:
	        	if(!isReturnValue)
	        	{
	        		throw new InvalidFieldDescriptorException(
	    					new FormattedLocalizableMessage("Class_File_Field_Descriptor_Invalid_Void_Parameter", prefix + token),
	    					prefix + token
	    			);
	        	}
	        	
	        	if(!prefix.isEmpty())
	        	{
	        		throw new InvalidFieldDescriptorException(
	    					new FormattedLocalizableMessage("Class_File_Field_Descriptor_Invalid_Void_Array", prefix + token),
	    					prefix + token
	    			);
	        	}
	        	
	        	return kVoidType;
	        	
        // Unknown tokens land here, including a ")" in return mode and any run of characters
        // outside the delimiter set.
        default:
            throw new InvalidFieldDescriptorException(
				new FormattedLocalizableMessage("Class_File_Field_Descriptor_Invalid_Character", prefix + token, token),
				prefix + token
            );
        }
    }
    
    public String toString() {
    		return fFieldDescriptor;
    }

    /**
     * Strips the leading "L" and the trailing ";" and turns slashes into dots, so
     * "Ljava/lang/String;" becomes "java.lang.String".
     */
    private String formatReferenceDescriptor(String descriptor) {
		String desc = descriptor.substring(1, descriptor.length() - 1);
		return StringUtils.replace(desc, "/", ".");
	}
	
	/**
	 * Renders the descriptor the way Java source writes the type: "[[Ljava/lang/String;" becomes
	 * "java.lang.String[][]", "[I" becomes "int[]" and "J" becomes "long". The element type is
	 * written first, then one "[]" for each bracket.
	 */
	public String getSignatureString() {
		// The capacity is only a sizing hint for the builder.
		StringBuilder formatted = new StringBuilder(fFieldDescriptor.length() * 3);
		if(isArrayReference())
		{
			int lastBracket = fFieldDescriptor.lastIndexOf(kArrayType);
			
			String allBrackets = fFieldDescriptor.substring(0, lastBracket + 1);
			String dimensionType = fFieldDescriptor.substring(lastBracket + 1);

			String dimensionTypeString;
			if(dimensionType.startsWith(kReferenceType))
			{
				dimensionTypeString = formatReferenceDescriptor(dimensionType);
			}
			else 
			{
				dimensionTypeString = lookupString(dimensionType);
			}
				
			formatted.append(dimensionTypeString);
			
			for(int i = 0; i < allBrackets.length(); i++)
			{	
				formatted.append(kArrayTypeString);
			}
		}
		else if(isNonArrayReference())
		{
			formatted.append(formatReferenceDescriptor(fFieldDescriptor));
		} 
		else 
		{
			formatted.append(lookupString(fFieldDescriptor));
		}
		return formatted.toString();
	}

    /**
     * Collapses every class and array type to "Ljava/lang/Object;" and returns primitive and void
     * descriptors unchanged.
     */
    public String getGenericType() {
        if (isAnyReference()) {
        		return kObjectParameterType;
        } else {
            return fFieldDescriptor;
        }
    }

	public boolean isSInt8() 
	{
        if(fFieldDescriptor != null && fFieldDescriptor.equals(kByteType))
        {
    			return true;
        }
		return false;
	}

	public boolean isChar() 
	{
        if(fFieldDescriptor != null && fFieldDescriptor.equals(kCharType))
        {
    			return true;
        }
		return false;
	}

	public boolean isDouble() 
	{
        if(fFieldDescriptor != null && fFieldDescriptor.equals(kDoubleType))
        {
    			return true;
        }
		return false;
	}

	public boolean isFloat() 
	{
        if(fFieldDescriptor != null && fFieldDescriptor.equals(kFloatType))
        {
    			return true;
        }
		return false;
	}

	public boolean isSInt32() 
	{
        if(fFieldDescriptor != null && fFieldDescriptor.equals(kIntegerType))
        {
    			return true;
        }
		return false;
	}

	public boolean isSInt64() 
	{
        if(fFieldDescriptor != null && fFieldDescriptor.equals(kLongType))
        {
    			return true;
        }
		return false;
	}

	/**
	 * Needs a non-null descriptor, unlike the null-checked equality queries.
	 */
	public boolean isNonArrayReference() 
	{
		return fFieldDescriptor.startsWith(kReferenceType);
	}

	public boolean isString() 
	{
        if(fFieldDescriptor != null && fFieldDescriptor.equals(kStringParameterType))
        {
    			return true;
        }
		return false;
	}
	
	/**
	 * Runs only after the descriptor is set; its result is cached in fIsObject.
	 */
	private boolean calculateIsObject() 
	{
		if(isNonArrayReference() || isArrayReference())
		{
			return true;
		}
		return false;
	}

	/**
	 * Reads the flag cached at construction or load rather than rescanning the descriptor.
	 */
	public boolean isAnyReference() 
	{
        return fIsObject;
	}

	public boolean isSInt16() 
	{
        if(fFieldDescriptor != null && fFieldDescriptor.equals(kShortType))
        {
    			return true;
        }
		return false;
	}

	/**
	 * This query and the three that follow return false for every descriptor.
	 */
	public boolean isUInt8() 
	{
		return false;
	}

	public boolean isUInt16() 
	{
		return false;
	}

	public boolean isUInt32() 
	{

		return false;
	}

	public boolean isUInt64() 
	{
		return false;
	}

	/**
	 * True for any leading "[", whatever the element type.
	 */
	public boolean isArrayReference() 
	{
		return fFieldDescriptor.startsWith(kArrayType);
	}
	
	public boolean isBoolean() {
		if(fFieldDescriptor != null && fFieldDescriptor.equals(kBooleanType))
        {
   			return true;
        }
		return false;
	}
	
	public boolean isVoid() {
		if(fFieldDescriptor != null && fFieldDescriptor.equals(kVoidType))
        {
   			return true;
        }
		return false;
	}

    /**
     * Compares descriptors by their text; two null descriptors count as equal.
     */
    public boolean equals(Object obj) {
        if(obj instanceof ClassFileFieldDescriptor) {
            ClassFileFieldDescriptor o = (ClassFileFieldDescriptor)obj;
            return fFieldDescriptor == null ? o.fFieldDescriptor == null : fFieldDescriptor.equals(o.fFieldDescriptor);
        } else
            return false;
    }

    /**
     * Agrees with equals for non-null descriptors and needs the descriptor to be set.
     */
    public int hashCode() {
        return fFieldDescriptor.hashCode();
    }

    /**
     * Interned descriptor text, or null after an empty parse or the no-argument constructor.
     */
    private String fFieldDescriptor;
    /**
     * Cached result of calculateIsObject, which isAnyReference returns.
     */
    private boolean fIsObject;
    /**
     * Set by the constructors; false when no element was parsed.
     */
    private boolean fIsValid;
}
