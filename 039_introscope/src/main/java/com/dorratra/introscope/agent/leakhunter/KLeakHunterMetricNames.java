/*
 * Holds the metric names and name fragments used for leak reporting, and cannot be instantiated.
 */
package com.dorratra.introscope.agent.leakhunter;

final class KLeakHunterMetricNames
{
  public static final String kLeakHunterResource = "LeakHunter";
  /**
   * LeakHunterMetrics uses string literals equal to kTrackedLeakCount, kPotentialLeakCount and
   * kTrackedLeakAllocationRate rather than these constants, so renaming one here does not change
   * what it records.
   */
  public static final String kTrackedLeakCount = "LeakHunter:Tracked Collection Count";
  public static final String kPotentialLeakCount = "LeakHunter:Potential Leak Count";
  public static final String kTrackedLeakAllocationRate = "LeakHunter:Tracked Collection Allocate Rate";
  public static final String kPotentialLeakPrefix = "LeakHunter|";
  public static final String kPotentialLeakClassNameSuffix = ":Collection Class";
  public static final String kPotentialLeakAllocationMethodNameSuffix = ":Allocation Method";
  public static final String kPotentialLeakAllocationTimeSuffix = ":Allocation Time";
  public static final String kPotentialLeakAllocationStackTraceSuffix = ":Allocation Stack Trace";
  public static final String kPotentialLeakCurrentSizeSuffix = ":Size";
  public static final String kPotentialLeakCurrentlyLeakingSuffix = ":Currently Leaking";
  public static final String kPotentialLeakFieldNameSuffix = ":Field Name";
  public static final String kPotentialLeakFieldNameIndexSeparator = " #";

  /**
   * The private constructor keeps this class a holder of constants only.
   */
  private KLeakHunterMetricNames()
  {
  }
}
