package com.dorratra.introscope.spec.server;

/**
 * KSnmpMibConsumerTypes:
 * Defines the consumer type for a mib. 
 *
 */

public interface KSnmpMibConsumerTypes 
{
  /**
   * Each type is a separate bit, so several can be combined with | in one int.
   */
  public static final int kHPOpenViewMibType = 1 << 0;
  public static final int kBMCKMMibType = 1 << 1;
  public static final int kMercuryLRMibType = 1 << 2;
  public static final int kOtherMibType = 1 << 3;
}
