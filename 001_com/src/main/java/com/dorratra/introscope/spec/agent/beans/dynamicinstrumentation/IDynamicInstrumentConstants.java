/*
 * Holds shared string keys, bit-flag values and marker values for dynamic instrumentation.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

public interface IDynamicInstrumentConstants
{

  public static final String kClassKey             = "Class";
  public static final String kSourceLineKey        = "Source Line";
  public static final String kMethodScoreLevel     = "Method Score Level";
  public static final String kMethodKey            = "Method";
  public static final String kMethodDescriptorKey  = "Method Descriptor";
  public static final String kResourceNameKey      = "Resource Name";
  public static final String kIsDynamicKey         = "Is dynamic";
  public static final String kIsTemporaryKey       = "Is temporary";
  public static final String kTracerNameKey        = "Tracer Name";
  public static final String kGroupNameKey         = "Group Name";
  public static final String kLabelKey             = "Label";
  public static final String kDeclaringClassKey    = "Declaring Class";
  public static final String kCallingClassKey      = "Calling Class";
  public static final String kCallingMethodKey     = "Calling Method";
  
  /**
   * kFlagDIActive through kFlagMakePermanentGroupInstrumentationLevelActive, plus kFlagDIBusy and
   * kLimitedDIOperations, are distinct powers of two, so any of them can be OR-ed into one int and
   * tested with &: 1 | 8 = 9, and 9 & 8 is nonzero.
   */
  public static final int kFlagDIActive    = 1;
  public static final int kFlagExportActive    = 2;
  public static final int kFlagRemoveActive    = 4;
	public static final int kFlagMakePermanentActive = 8;
	public static final int kFlagMakePermanentGroupInstrumentationLevelActive = 16;

  public static final int  kFlagDIBusy  = 256;
  
  public static final int kLimitedDIOperations = 128;
  
  /**
   * Not a bit: 0 and -1 are whole values, and -1 has every bit set.
   */
  public static final int kValueDINotActive    = 0;
  public static final int kValueDIUndefined    = -1;
  
  /**
   * The group name given to temporary instrumentation.
   */
  public static final String kDefaultTemporaryGroup = "TemporaryGroup"; // This is the group name for temporary instrumentation
  
}
