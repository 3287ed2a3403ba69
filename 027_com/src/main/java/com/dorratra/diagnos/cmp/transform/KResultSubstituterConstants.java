/*
 * Holds the name and JVM descriptor of a method that takes two Objects and a String and returns an
 * Object.
 */
package com.dorratra.diagnos.cmp.transform;

public abstract class KResultSubstituterConstants
{
    public static final String kSubstituteResultMethodName      = "ProbeBuilderEntryPoint_substituteResult";
    public static final String kSubstituteResultMethodSignature = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;";
}
