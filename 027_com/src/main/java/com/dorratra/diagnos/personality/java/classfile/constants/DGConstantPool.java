/*
 * Holds a class file's constant pool as a Vector indexed by pool index, either read from a stream
 * or started empty, and appends new entries on request. Hash lookups over Utf8, Class, String,
 * NameAndType and field/method reference entries let the IfNecessary methods return an existing
 * index instead of appending. Slot 0 holds a placeholder Object, so every loop starts at 1 and the
 * vector size equals the class file's count. Each Long or Double read from the stream, and each
 * Long added, is followed by a second-slot entry, so vector positions match pool indices. While
 * fBuilding is set the value getters return null or 0, and write emits the count followed by every
 * entry in index order.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.diagnos.personality.java.classfile.DGClassConstants;
import com.dorratra.util.text.SimpleLocalizableMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class DGConstantPool implements DGClassConstants
{
	/**
	 * Plain message text that goes with the localizable key when addConstant refuses to grow the
	 * pool.
	 */
	private static final    String      kTooManyConstantPoolEntries = "Too many constant pool entries";

	private                 DGClass     fDGClass;
	/**
	 * Entries by pool index; element 0 is a placeholder Object rather than a DGConstant, so
	 * getConstantAt(0) would fail its cast.
	 */
	private                 Vector      fConstants;
	/**
	 * True only while a constructor is filling the pool; the getters then return null or 0 instead
	 * of reading entries that a reference may point at before they exist.
	 */
	private                 boolean     fBuilding;

	/**
	 * Maps keyed by class name, StringList of class/name/type, String text, StringList of
	 * name/type, and Utf8 text; put replaces older values, so after rebuildLookup the highest
	 * index wins among duplicates.
	 */
	private           Hashtable   fClassLookup = new Hashtable();
	private           Hashtable   fMethodLookup = new Hashtable();
	private           Hashtable   fStringLookup = new Hashtable();
	private           Hashtable   fNameAndTypeLookup = new Hashtable();
	private           Hashtable   fUTFLookup = new Hashtable();


	/**
	 * Main constructor
	 * 	@param in The input stream.
	 * 	@param cls The class owning this pool.
	 */
	public DGConstantPool(DataInputStream in, DGClass cls) throws DGUnknownConstantTypeException, IOException
	{
		fDGClass = cls;
		fBuilding = true;
		// The count read is one more than the highest index, so entries are read for indices 1 to
		// count-1.
		int count = in.readUnsignedShort();
		fConstants = new Vector(count);
		fConstants.addElement(new Object()); // index 0 is reserved and non-existent in the class file

		for (int i=1; i<count; i++)
		{
			// safeAddConstant skips the 65535 check here; a count read as an unsigned short cannot
			// exceed it anyway.
			DGConstant constant = DGConstant.createConstant(this, i, in);
			safeAddConstant(constant);
			// Tags 5 (Long) and 6 (Double) take two indices; bumping i keeps vector position equal
			// to pool index, e.g. a Long at 3 puts the placeholder at 4 and the next entry at 5.
			if (constant.getTag() == 6 || constant.getTag() == 5)
			{
				// Double and Long constants take up a dummy second slot
				i++;
				safeAddConstant(new DGSecondSlotConstant(this, i));
			}
		}
		fBuilding = false;
		// Lookups are built only once all entries exist, since Class and reference entries resolve
		// their strings through other indices.
		rebuildLookup();
	}

	public DGConstantPool()
	{
		fBuilding = true;
		fConstants = new Vector(100);
		fConstants.addElement(new Object()); // Index 0 is reserved--just an offset place holder
		fBuilding = false;
	}

	private void addConstant(DGConstant constant) throws DGClassModificationException
	{
		// Refuses once the vector holds 65535 elements, placeholder included, so the highest index
		// is 65534 and the written count still fits an unsigned short.
		if (fConstants.size() >= 65535)
			throw new DGClassModificationException(kTooManyConstantPoolEntries,
												   new SimpleLocalizableMessage("Diagnos_Exception_Too_Many_Constant_Pool_Entries"));

		safeAddConstant( constant );
	}

	private void safeAddConstant(DGConstant constant)
	{
		fConstants.addElement(constant);
	}

	private void rebuildLookup()
	{
		// Empties all five maps and refills them from entries 1 onward in ascending order, so the
		// maps follow any change to entry text.
		fClassLookup.clear();
		fMethodLookup.clear();
		fStringLookup.clear();
		fNameAndTypeLookup.clear();
		fUTFLookup.clear();
		int size = getNumConstants();
		for (int i=1; i<size; i++)
		{
			DGConstant constant = getConstantAt(i);
			addToLookup(constant.getTag(), constant);
		}
	}
	
	
	//------------------------------------------------------------
	// GETTERS / SETTERS
	//------------------------------------------------------------
	
	private int getNumConstants()
	{
		return fConstants.size();
	}
	
	private DGConstant getConstantAt(int index)
	{
		return (DGConstant)fConstants.elementAt(index);
	}

	//------------------------------------------------------------
	// MODIFICATION METHODS
	//------------------------------------------------------------

	public void renameUtf(String oldName, String newName) throws DGClassLoadingException
	{
		// Gives every Utf8 entry equal to oldName the new text, rebuilding the lookups after each
		// change; a value too long for a Utf8 entry leaves that entry as it was. Every entry is
		// validated in the same pass, so a validation failure stops the loop with earlier renames
		// kept.
		int size = getNumConstants();
		for (int i=1; i<size; i++) 
		{
			DGConstant constant = getConstantAt(i);
			if (constant instanceof DGUtf8Constant)
			{
				DGUtf8Constant utf = (DGUtf8Constant)constant;
				if (utf.getString().equals(oldName)) 
				{
					try
					{
						utf.validateAndSetStringValue(newName);
						rebuildLookup();
					}
					catch (DGUtfDataTooLongException tle)
					{
						// Don't change anything...
					}
				}
			}
			// Runs for every entry, not only renamed ones, and throws DGClassLoadingException on a
			// bad entry.
			constant.validate();
		}
	}

	//------------------------------------------------------------
	// VALIDATION METHODS
	//------------------------------------------------------------

	/**
	 * This will throw an exception if there are problems
	 */
	public void validate() throws DGClassLoadingException
	{
		// Validates entries in index order and stops at the first that throws.
		int size = getNumConstants();
		for (int i=1; i<size; i++) 
		{
			DGConstant constant = getConstantAt(i);
			constant.validate();
		}
	}

	public void validateType(int index, int tag) throws DGClassLoadingException
	{
		// Valid indices are 1 to size-1; 0 and anything past the last entry are rejected before
		// the tag is checked.
		if (index < 1 || index >= getNumConstants())
			throw new DGInvalidConstantPoolIndexException(index);

		DGConstant constant = getConstantAt(index);
		if (constant.getTag() != tag)
			throw new DGInvalidConstantPoolTypeException(index);
	}

	public void validateType(int index, int[] tag) throws DGClassLoadingException
	{
		if (index < 1 || index >= getNumConstants())
			throw new DGInvalidConstantPoolIndexException(index);

		DGConstant constant = getConstantAt(index);
		// Passes when the entry's tag equals any element of tag; an empty array always fails.
		boolean matchedTag=false;
		for (int i=0; i<tag.length; i++)
		{
			if (constant.getTag() == tag[i]) matchedTag=true;
		}
		if (!matchedTag) throw new DGInvalidConstantPoolTypeException(index);
	}

	public void disassemble(PrintStream ps)
	{
		int size = getNumConstants();
		// The printed count includes reserved slot 0, the same count that write emits.
		ps.println("Constant Pool Entries = " + size);
		ps.println();

		for (int i=1; i<size; i++) 
		{
			DGConstant constant = getConstantAt(i);
			ps.println(constant);
		}
	}

	public void write(DataOutputStream out) throws IOException
	{
		int count = getNumConstants();
		// Vector size is one more than the highest index, the count the class file format expects;
		// each entry then writes its own tag and body.
		out.writeShort(count);

		for (int i=1; i<count; i++)
			getConstantAt(i).write(out);
	}

	//------------------------------------------------------------
	// LOOK UP TABLE METHODS
	//------------------------------------------------------------
	
	void addToLookup(int tag, DGConstant constant)
	{
		// Any tag other than 1, 7, 8, 9 to 11 and 12 is not indexed, so such entries are never
		// found through the maps.
		switch (tag)
		{
			case 1: // Utf8
			{
				DGUtf8Constant utfConstant = (DGUtf8Constant)constant;
				fUTFLookup.put(utfConstant.getString(), constant);
				break;
			}
			case 7: // Class
			{
				DGClassConstant classConstant = (DGClassConstant)constant;
				fClassLookup.put(classConstant.getClassNameString(), constant);
				break;
			}
			case 8: // String
			{
				DGStringConstant stringConstant = (DGStringConstant)constant;
				fStringLookup.put(stringConstant.getString(), constant);
				break;
			}
			case 9:  // FieldRef
			case 10: // MethodRef
			case 11: // InterfaceMethodRef
			{
				DGFieldMethodRefConstant methodConstant = (DGFieldMethodRefConstant)constant;
				// The three reference tags share one map keyed only by class, name and type, so
				// entries of different kinds with the same triple replace one another.
				fMethodLookup.put(new StringList(methodConstant.getClassName(), methodConstant.getName(), methodConstant.getType()), constant);
				break;
			}
			case 12: // NameAndType
			{
				DGNameAndTypeConstant nameAndTypeConstant = (DGNameAndTypeConstant)constant;
				fNameAndTypeLookup.put(new StringList(nameAndTypeConstant.getName(), nameAndTypeConstant.getType()), constant);
				break;
			}
		}
	}


	//------------------------------------------------------------
	// INSERTION METHODS
	//------------------------------------------------------------

	public int addString(String s) throws DGClassModificationException
	{
		// Always appends a new Utf8 and then a new String entry, returning the String's index, one
		// above the Utf8's.
		return addString( addUtf(s) );
	}

	public int addString(int cpiUtf) throws DGClassModificationException
	{
		// Every add method takes the next index from the vector size before appending, so on a
		// pool of size 10 the new entry lands at index 10.
		int index = getNumConstants();
		DGStringConstant c = new DGStringConstant(this, index, cpiUtf);
		addConstant(c);
		addToLookup(8, c);
		return index;
	}

	public int addStringIfNecessary(String string) throws DGClassModificationException
	{
		// Reuses a String entry with the same text; otherwise the Utf8 is reused or added and a
		// String entry appended.
		DGStringConstant stringConstant = (DGStringConstant)fStringLookup.get(string);
		if (stringConstant == null)
		{
			int strCPI = addUtfIfNecessary(string);
			return addString(strCPI);
		}
		else
			return stringConstant.getIndex();
	}

	public int addUtfIfNecessary(String utfString) throws DGClassModificationException
	{
		DGUtf8Constant utfConstant = (DGUtf8Constant)fUTFLookup.get(utfString);
		if (utfConstant == null)
			return addUtf(utfString);
		else
			return utfConstant.getIndex();
	}

	public int addUtf(String utfString) throws DGClassModificationException
	{
		int index = getNumConstants();
		DGUtf8Constant c = new DGUtf8Constant(this, index, utfString);
		addConstant(c);
		addToLookup(1, c);
		return index;
	}

	private String fixClassName(String orig)
	{
		// Converts dotted names to internal form: "java.lang.String" becomes "java/lang/String",
		// and "java.lang.String[]" becomes "[Ljava/lang/String;" by dropping the last two
		// characters. A name with no dot after position 0, such as "int[]" or "java/lang/String",
		// comes back unchanged, so applying it twice gives the same result.
		boolean isArray = orig.endsWith("[]");
		boolean isObject = orig.indexOf('.') > 0;
		
		if (isArray && isObject)
		{
			int len = orig.length();
			return "[L" + orig.replace('.', '/').substring(0, len-2) + ";";
		}
		else if (isObject)
			return orig.replace('.', '/');

		return orig;
	}

	public int addClassReferenceIfNecessary(String className) throws DGClassModificationException
	{
		// Normalizing first lets dotted and slashed spellings find the same Class entry;
		// addClassReference normalizes again, which changes nothing.
		className = fixClassName(className);
		DGClassConstant classConstant = (DGClassConstant)fClassLookup.get(className);
		if (classConstant == null)
			return addClassReference(className);
		else
			return classConstant.getIndex();
	}

	public int addClassReference(String className) throws DGClassModificationException
	{
		className = fixClassName(className);
		// Always appends a new Utf8 even if the same name exists, then the Class entry, and
		// returns the Class entry's index.
		int cpiClassName = addUtf(className);
		int index = getNumConstants();
		DGClassConstant c = new DGClassConstant(this, index, cpiClassName);
		addConstant(c);
		addToLookup(7, c);
		return index;
	}

	public int addMethodReferenceIfNecessary(String className, String methodName, String methodType) throws DGClassModificationException
	{
		className = fixClassName(className);
		// A match of any reference kind in fMethodLookup is returned; on a miss the Class and
		// NameAndType are reused or added and a MethodRef (tag 10) is appended.
		DGFieldMethodRefConstant methodConstant = (DGFieldMethodRefConstant)fMethodLookup.get(new StringList(className, methodName, methodType));
		if (methodConstant == null)
		{
			int cpiClass = addClassReferenceIfNecessary(className);
			int cpiNameAndType = addNameAndTypeIfNecessary(methodName, methodType);
			return addMethodReference(cpiClass, cpiNameAndType);
		}
		else
			return methodConstant.getIndex();
	}

	public int addMethodReference(int cpiClass, int cpiNameAndType) throws DGClassModificationException
	{
		int index = getNumConstants();
		DGFieldMethodRefConstant c = new DGFieldMethodRefConstant(this, 10, index, cpiClass, cpiNameAndType);
		addConstant(c);
		addToLookup(10, c);
		return index;
	}

	public int addInterfaceMethodReferenceIfNecessary(String interfaceName, String methodName, String methodType) throws DGClassModificationException
	{
		interfaceName = fixClassName(interfaceName);
		// Same path as addMethodReferenceIfNecessary, but a miss appends an InterfaceMethodRef
		// (tag 11).
		DGFieldMethodRefConstant methodConstant = (DGFieldMethodRefConstant)fMethodLookup.get(new StringList(interfaceName, methodName, methodType));
		if (methodConstant == null)
		{
			int cpiClass = addClassReferenceIfNecessary(interfaceName);
			int cpiNameAndType = addNameAndTypeIfNecessary(methodName, methodType);
			return addInterfaceMethodReference(cpiClass, cpiNameAndType);
		}
		else
			return methodConstant.getIndex();
	}

	public int addInterfaceMethodReference(int cpiClass, int cpiNameAndType) throws DGClassModificationException
	{
		int index = getNumConstants();
		DGFieldMethodRefConstant c = new DGFieldMethodRefConstant(this, 11, index, cpiClass, cpiNameAndType);
		addConstant(c);
		addToLookup(11, c);
		return index;
	}

	public int addMethodReference(String className, String methodName, String methodType) throws DGClassModificationException
	{
		className = fixClassName(className);
		// Appends without reuse: a Utf8 and Class, two Utf8 and a NameAndType, then the MethodRef,
		// six entries in all.
		int cpiClass = addClassReference(className);
		int cpiNameAndType = addNameAndType(methodName, methodType);
		return addMethodReference(cpiClass, cpiNameAndType);
	}

	public int addFieldReference(int cpiClass, int cpiNameAndType) throws DGClassModificationException
	{
		int index = getNumConstants();
		// The FieldRef is not put in fMethodLookup here; it enters the map only when rebuildLookup
		// runs, as in renameUtf.
		DGFieldMethodRefConstant c = new DGFieldMethodRefConstant(this, 9, index, cpiClass, cpiNameAndType);
		addConstant(c);
		return index;
	}

	public int addNameAndTypeIfNecessary(String name, String type) throws DGClassModificationException
	{
		// The key is the ordered pair (name, type); on a miss each string's Utf8 is reused when
		// present.
		DGNameAndTypeConstant nameAndTypeConstant = (DGNameAndTypeConstant)fNameAndTypeLookup.get(new StringList(name, type));
		if (nameAndTypeConstant == null)
		{
			int cpiName = addUtfIfNecessary(name);
			int cpiType = addUtfIfNecessary(type);
			return addNameAndType(cpiName, cpiType);
		}
		else
			return nameAndTypeConstant.getIndex();
	}

	public int addNameAndType(String name, String type) throws DGClassModificationException
	{
		// Always appends two new Utf8 entries before the NameAndType.
		int cpiName = addUtf(name);
		int cpiType = addUtf(type);
		return addNameAndType(cpiName, cpiType);
	}

	public int addNameAndType(int cpiName, int cpiType) throws DGClassModificationException
	{
		int index = getNumConstants();
		DGNameAndTypeConstant c = new DGNameAndTypeConstant(this, index, cpiName, cpiType);
		addConstant(c);
		addToLookup(12, c);
		return index;
	}

	public int addInteger(int constantValue) throws DGClassModificationException
	{
		// Integer entries are kept in no lookup, so each call appends a new entry even for a
		// repeated value.
		int index = getNumConstants();
		DGIntegerConstant c = new DGIntegerConstant(this, index, constantValue);
		addConstant(c);
		return index;
	}

	public int addLong(long constantValue) throws DGClassModificationException
	{
		int index = getNumConstants();
		// A Long takes two indices: on a pool of size 5 the Long lands at 5, its second slot at 6,
		// and the next entry at 7.
		DGLongConstant c = new DGLongConstant(this, index, constantValue);
		addConstant(c);

		// for index positions in class file that are taken up but nonexistent
		addConstant( new DGSecondSlotConstant(this, getNumConstants()) );
		
		return index;
	}


	//------------------------------------------------------------
	// FIND METHODS
	//------------------------------------------------------------

	public DGFieldMethodRefConstant[] findFieldMethodReferences(String className, String memberName, String memberType)
	{
		// Scans every entry instead of using the map, so all matching FieldRef, MethodRef and
		// InterfaceMethodRef entries are returned in index order; no match gives an empty array.
		className = fixClassName(className);
		Vector matches = new Vector();

		int size = getNumConstants();
		for (int i=1; i<size; i++) 
		{
			DGConstant constant = getConstantAt(i);
			if (constant.getTag() == 10 || constant.getTag() == 11 || constant.getTag() == 9)
			{
				DGFieldMethodRefConstant member = (DGFieldMethodRefConstant)constant;
				String cName = member.getClassName();
				String mName = member.getName();
				String mType = member.getType();
				if (cName.equals(className) && mName.equals(memberName) && mType.equals(memberType))
					matches.addElement(member);
			}
		}
		DGFieldMethodRefConstant[] results = new DGFieldMethodRefConstant[matches.size()];
		matches.copyInto(results);
		return results;
	}

	public int findClassReference(String className)
	{
		// Returns the lowest matching index, or 0 when none matches, since 0 is never a real
		// entry.
		className = fixClassName(className);
		int size = getNumConstants();
		for (int i=1; i<size; i++) 
		{
			DGConstant constant = getConstantAt(i);
			if (constant.getTag() == 7)
			{
				DGClassConstant c = (DGClassConstant)constant;
				String cName = c.getClassNameString();
				if (cName.equals(className))
					return c.getIndex();
			}
		}
		return 0;
	}

	public Integer[] findAllClassReferences(String className)
	{
		className = fixClassName(className);
		int size = getNumConstants();
		// Collects every matching Class index in ascending order; no match gives an empty array.
		ArrayList referenceList = new ArrayList(1);
		for (int i = 1; i < size; i++)
		{
			DGConstant constant = getConstantAt(i);
			if (constant.getTag() == 7)
			{
				DGClassConstant c = (DGClassConstant) constant;
				String cName = c.getClassNameString();
				if (cName.equals( className ))
					referenceList.add(Integer.valueOf(c.getIndex()) );
			}
		}
		return (Integer[])referenceList.toArray(new Integer[referenceList.size()]);
	}

	public int findUTFIndex(String utfString)
	{
		// Compares the text exactly as given, with no class-name conversion, returning the first
		// match or 0.
		int size = getNumConstants();
		for (int i=1; i<size; i++) 
		{
			DGConstant constant = getConstantAt(i);
			if (constant.getTag() == 1)
			{
				DGUtf8Constant c = (DGUtf8Constant)constant;
				if (c.getString().equals(utfString))
					return c.getIndex();
			}
		}
		return 0;
	}


	//------------------------------------------------------------
	// PUBLIC INFORMATION RETRIEVAL METHODS
	//------------------------------------------------------------

	public DGClass getDGClass()
	{
		return fDGClass;
	}

	public String getFieldClass(int cpi)
	{
		// The field, method and interface-method getters all read through the same helpers because
		// the three kinds share DGFieldMethodRefConstant; an index holding another kind fails its
		// cast with ClassCastException.
		return getFieldMethodRefClass(cpi);
	}

	public String getFieldName(int cpi)
	{
		return getFieldMethodRefName(cpi);
	}
	
	public String getFieldType(int cpi)
	{
		return getFieldMethodRefType(cpi);
	}
	
	public String getMethodClass(int cpi)
	{
		return getFieldMethodRefClass(cpi);
	}
	
	public String getMethodName(int cpi)
	{
		return getFieldMethodRefName(cpi);
	}
	
	public String getMethodType(int cpi)
	{
		return getFieldMethodRefType(cpi);
	}
	
	public String getInterfaceMethodClass(int cpi)
	{
		return getFieldMethodRefClass(cpi);
	}
	
	public String getInterfaceMethodName(int cpi)
	{
		return getFieldMethodRefName(cpi);
	}
	
	public String getInterfaceMethodType(int cpi)
	{
		return getFieldMethodRefType(cpi);
	}
	
	//------------------------------------------------------------
	// Hidden utilities
	//------------------------------------------------------------

	private String getFieldMethodRefClass(int cpi)
	{
		// Returns null while the constructor is still reading, since the entry at cpi or the ones
		// it points to may not be in the vector yet.
		if (fBuilding) return null;
		
		DGFieldMethodRefConstant constant = (DGFieldMethodRefConstant)getConstantAt(cpi);
		return constant.getClassName();
	}

	private String getFieldMethodRefName(int cpi)
	{
		if (fBuilding) return null;
		
		DGFieldMethodRefConstant constant = (DGFieldMethodRefConstant)getConstantAt(cpi);
		return constant.getName();
	}

	private String getFieldMethodRefType(int cpi)
	{
		if (fBuilding) return null;
		
		DGFieldMethodRefConstant constant = (DGFieldMethodRefConstant)getConstantAt(cpi);
		return constant.getType();
	}

	public int getInteger(int constantPoolIndex)
	{
		// Returns 0 during construction; otherwise the entry must be a DGIntegerConstant or the
		// cast throws.
		if (fBuilding) return 0;
		
		DGIntegerConstant constant = (DGIntegerConstant)getConstantAt(constantPoolIndex);
		return constant.getInt();
	}

	public float getFloat(int constantPoolIndex)
	{
		if (fBuilding) return 0;
		
		DGFloatConstant constant = (DGFloatConstant)getConstantAt(constantPoolIndex);
		return constant.getFloat();
	}

	public long getLong(int constantPoolIndex)
	{
		if (fBuilding) return 0;
		
		DGLongConstant constant = (DGLongConstant)getConstantAt(constantPoolIndex);
		return constant.getLong();
	}

	public double getDouble(int constantPoolIndex)
	{
		if (fBuilding) return 0;
		
		DGDoubleConstant constant = (DGDoubleConstant)getConstantAt(constantPoolIndex);
		return constant.getDouble();
	}

	public String getString(int constantPoolIndex)
	{
		if (fBuilding) return null;
		
		DGStringConstant constant = (DGStringConstant)getConstantAt(constantPoolIndex);
		return constant.getString();
	}

	public String getUtf(int constantPoolIndex)
	{
		if (fBuilding) return null;
		
		DGUtf8Constant constant = (DGUtf8Constant)getConstantAt(constantPoolIndex);
		return constant.getString();
	}

	public String getName(int constantPoolIndex)
	{
		// Yields the name of a NameAndType or the text of a String entry; any other kind gives
		// null.
		String result = null;
		if (fBuilding) return null;
		
		DGConstant dgConstant = getConstantAt(constantPoolIndex);
		if (dgConstant instanceof DGNameAndTypeConstant)
		{
			result = ((DGNameAndTypeConstant)dgConstant).getName();
		}
		else if (dgConstant instanceof DGStringConstant)
		{
			result = ((DGStringConstant)dgConstant).getString();
		}

		return result;
	}

	public DGConstant getConstant(int constantPoolIndex)
	{
		if (fBuilding) return null;
		
		// Index 0 holds the non-DGConstant placeholder and fails the return cast.
		return getConstantAt(constantPoolIndex);
	}

	public String getType(int constantPoolIndex)
	{
		if (fBuilding) return null;
		
		DGNameAndTypeConstant constant = (DGNameAndTypeConstant)getConstantAt(constantPoolIndex);
		return constant.getType();
	}

	public String getClassName(int constantPoolIndex)
	{
		if (fBuilding) return null;
		
		DGClassConstant constant = (DGClassConstant)getConstantAt(constantPoolIndex);
		return constant.getClassNameString();
	}
	
	//-------------------------------------------------------------------------
	
	public boolean isConstructorCall(int cpiMethod, int cpiSuperClass)
	{
		// True only when the method's name is <init> and its class differs from the class at
		// cpiSuperClass; e.g. java/util/ArrayList.<init> with superclass java/lang/Object gives
		// true, while java/lang/Object.<init> gives false.
		DGFieldMethodRefConstant constant = (DGFieldMethodRefConstant)getConstantAt(cpiMethod);
		String superClassName = getClassName(cpiSuperClass);
		boolean isSuper = constant.getClassName().equals(superClassName);
		boolean isInit = constant.getName().equals("<init>");
		
		if (isInit && !isSuper)
			return true;
		else
			return false;
	}

	//-------------------------------------------------------------------------
	
	private static class StringList
	{
		/**
		 * Ordered strings used as a composite key in the reference and NameAndType maps.
		 */
		private Vector fList = new Vector();
		
		public StringList()
		{
		}

		public StringList(String str1, String str2)
		{
			this();
			addString(str1);
			addString(str2);
		}

		public StringList(String str1, String str2, String str3)
		{
			this();
			addString(str1);
			addString(str2);
			addString(str3);
		}
		
		private void addString(String str)
		{
			fList.addElement(str);
		}
		
		public int size()
		{
			return fList.size();
		}
		
		public String stringAt(int index)
		{
			return (String)fList.elementAt(index);
		}
		
		public int hashCode()
		{
			// Sums the element hashes, so order does not change the hash; equals compares in
			// order, so ("a","b") and ("b","a") share a hash but are different keys.
			int result = 0;
			int count = size();
			for (int i=0; i<count; i++)
				result += stringAt(i).hashCode();
			return result;
		}
		
		public boolean equals(Object obj)
		{
			// Equal only to another StringList of the same length whose strings match position by
			// position.
			if (obj instanceof StringList)
			{
				StringList list = (StringList)obj;
				int count = size();
				if (count == list.size())
				{
					for (int i=0; i<count; i++)
					{
						if (!stringAt(i).equals(list.stringAt(i)))
							return false;
					}
					return true;
				}
			}
			return false;
		}
	}

}
