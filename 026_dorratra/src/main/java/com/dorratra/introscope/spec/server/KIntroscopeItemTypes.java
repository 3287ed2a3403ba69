/*
 * Integer bit flags for the item types. Each primary type takes one bit in the low 28 bits, and
 * the top four bits carry secondary flags that refine a primary type. The composite masks below
 * are ORs of primary bits, and ItemTypeInfo tests them with a bitwise AND.
 */
package com.dorratra.introscope.spec.server;

/**
 * The representation in integers of the different
 * types Introscope supports.
 * 
 */
public interface KIntroscopeItemTypes
{

    /**
     * Keeps the low 28 bits, so getPrimaryType strips the secondary flags. For example, 0x10008000
     * & 0x0fffFFFF = 0x8000, which is kAlertType.
     */
    public static final int kPrimaryTypeMask = 0x0fffFFFF;

    /**
     * Top four bits, disjoint from kPrimaryTypeMask; together the two masks cover all 32 bits.
     */
    public static final int kSecondaryTypeMask = 0xf0000000;
    // primary types
    
    public static final int kMetricGroupingType = 2;
    public static final int kMetricType = 4;
    public static final int kCalculatorType = 8;
    public static final int kReportTemplateType = 16;
    public static final int kAlertActionType = 0x40;
    public static final int kDashboardType = 0x80;    
    public static final int kManagementModuleType = 0x100;
    public static final int kAgentType = 0x200;  // process in workstation
    public static final int kMetricPathType = 0x400;
    public static final int kFeatureType = 0x800;
    public static final int kHostType = 0x1000;
    public static final int kProcessType = 0x2000;  // agent in workstation
    public static final int kAlertDowntimeType = 0x4000;
    public static final int kAlertType = 0x8000;
    /**
     * Keeps the kAlertType bit, so an AND test against kAlertType or kContainableType still
     * matches both alert variants.
     */
    public static final int kSimpleAlertType = 0x10000000|kAlertType;
    public static final int kSummaryAlertType = 0x20000000|kAlertType;
    public static final int kPersistentCollectionType = 0x20000;
    public static final int kDataStashType = 0x40000;
    public static final int kSnmpCollectionType = 0x80000;
    public static final int kTransactionTraceType = 0x100000;
    public static final int kTransactionTraceSubscriptionType = 0x200000;
    public static final int kImageType = 0x400000;
    public static final int kDomainType = 0x800000;
    public static final int kAgentClusterType = 0x1000000;
    public static final int kApplicationType = 0x2000000;
    // these should never need to be combined with
    // other types.
    public static final int kNoTypes = 0;
    public static final int kAllPrimaryTypes = 0x02BCBFDE;
    /**
     * Same value as kAllPrimaryTypes.
     */
    public static final int kAnyPrimaryType = kAllPrimaryTypes;
    
    /**
     * The different types of containers containable
     * in a ESEItemSet.
     */
    public static final int kContainableType = 
        kMetricGroupingType |
        kCalculatorType |
        kReportTemplateType |
        kAlertActionType |
        kDashboardType |
        kAlertType |
        kSnmpCollectionType;

    /**
     * Includes every containable bit, so any type that isContained(int) accepts is also accepted
     * by isConstruct.
     */
    public static final int kConstructType =
        kManagementModuleType |
        kContainableType;


}
