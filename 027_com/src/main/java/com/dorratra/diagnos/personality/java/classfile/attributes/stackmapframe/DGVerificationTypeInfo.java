/*
 * Base of the verification type entries used in stack map frames. It defines the tag byte values
 * they are written with, plus helpers that map a field descriptor to a tag and to the argument an
 * object entry needs.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;
import com.dorratra.util.classfile.java.ClassFileFieldDescriptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class DGVerificationTypeInfo {

  public static final byte kITEMTop = 0;
  
  public static final byte kITEMInteger = 1;
  
  public static final byte kITEMFloat = 2;
  
  public static final byte kITEMDouble = 3;
  
  public static final byte kITEMLong = 4;
  
  public static final byte kITEMNull = 5;
  
  public static final byte kITEMUninitializedThis = 6;
  
  public static final byte kITEMObject = 7;
  
  public static final byte kITEMUnitinialized = 8;

  /**
   * The stream is not read here; subclasses read any payload that follows the tag.
   */
  public DGVerificationTypeInfo(DataInputStream data) {
    
  }

  @Override
  public String toString() {
    return "TypeInfo";
  }

  public abstract void write(DataOutputStream out) throws IOException;

  public abstract int size();

  /**
   * Any reference maps to Object, and char, boolean and the SInt8, SInt16 and SInt32 checks all
   * map to Integer; anything not matched falls back to Top.
   */
  public static byte getTypeInfo(ClassFileFieldDescriptor argType) {
    if(argType.isAnyReference())
      return kITEMObject;
    if(argType.isChar() ||
       (argType.isSInt8()) ||
       (argType.isBoolean()) ||
       (argType.isSInt16()) ||
       (argType.isSInt32()))
      return kITEMInteger;
    if(argType.isFloat())
      return kITEMFloat;
    if(argType.isDouble())
      return kITEMDouble;
    if(argType.isSInt64())
      return kITEMLong;
    if(argType.isAnyReference())
      return kITEMObject;
    return kITEMTop;
  }

  /**
   * Returns 0 for non-reference types and when adding the class entry to the pool throws.
   */
  public static int getTypeArg(ClassFileFieldDescriptor argType, DGConstantPool cp) {
    int cpi = 0;
    if(argType.isAnyReference()) {
      if(argType.isNonArrayReference()){
        String descriptor = argType.toString();
        // Strips the leading and trailing characters, e.g. Ljava/lang/String; becomes
        // java/lang/String.
        String className = descriptor.substring(1, descriptor.length() - 1);
        try {
          cpi = cp.addClassReferenceIfNecessary(className);
        } catch (DGClassModificationException e) {
          cpi = 0;
        }
      }
      else {
        String descriptor = argType.toString();
        String className = descriptor;
        try {
          cpi = cp.addClassReferenceIfNecessary(className);
        } catch (DGClassModificationException e) {
          cpi = 0;
        }
      }
    }
    return cpi;
  }

  public abstract int getNumSlotsUsed();
}
