/*
 * Holds six release and build string identifiers as interface constants, implicitly public static
 * final and inlined into users at compile time. Two of the values end in Override_String.
 */
package com.dorratra.introscope.properties;

public interface KIntroscopeReleaseStringsKeys {
  public static final String kReleaseStringKey = "Release_String_Key";
  public static final String kBuildNumberStringKey = "Build_Number_String_Key";
  public static final String kBuildNameStringKey = "Build_Name_String_Key";
  public static final String kDocOpsReleaseSpaceStringKey = "DocOps_Release_Space_Override_String";
  public static final String kDXIDocOpsReleaseSpaceStringKey = "DXI_DocOps_Release_Space_Override_String";
  public static final String kCopyrightStringKey = "Copyright_String_key";
}
