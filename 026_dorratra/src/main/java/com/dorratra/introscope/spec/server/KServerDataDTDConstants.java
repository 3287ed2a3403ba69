/*
 * Collects, in an abstract class used only for its static members, the version numbers, resource
 * names and element and attribute tag strings for management module data files. The version
 * doubles form an ascending series. Its newest value becomes the current version, which feeds the
 * schema name. The valid-version array repeats every value of the series from literals. The
 * resource names are concatenated when the class initialises, so changing a version constant also
 * changes any derived file name built from it.
 */
package com.dorratra.introscope.spec.server;

// A class to keep all the magic numbers related to the DTD for the Server Data Files.
public abstract class KServerDataDTDConstants {

  /**
   * Version values rise from 0.1 in steps of 0.1 up to 1.0, then to 2.0 and 3.0, giving twelve
   * constants in ascending order.
   */
  public static final double kDocTypeAttributeVersion2_0Introscope = 0.1;
  public static final double kDocTypeAttributeVersion2_5Introscope = 0.2;
  public static final double kDocTypeAttributeVersion4_0Introscope = 0.3;
  public static final double kDocTypeAttributeVersion5_0Introscope = 0.4;
  public static final double kDocTypeAttributeVersion6_0Introscope = 0.5;
  public static final double kDocTypeAttributeVersion7_0Introscope = 0.6;
  public static final double kDocTypeAttributeVersion8_0Introscope = 0.7;
  public static final double kDocTypeAttributeVersion9_0Introscope = 0.8;
  public static final double kDocTypeAttributeVersion10_0Introscope = 0.9;
  public static final double kDocTypeAttributeVersion10_1Introscope = 1.0;
  public static final double kDocTypeAttributeVersion20_0Introscope = 2.0;
  
  public static final double kDocTypeAttributeVersion30_0Introscope = 3.0;
  
  /**
   * Points at the newest constant, 3.0; kSchemaName is built from this value, so raising it
   * renames the schema file that constant refers to.
   */
  public static final double kDocTypeAttributeVersionCurrentValue = kDocTypeAttributeVersion30_0Introscope;
  /**
   * Lists the same twelve values as the constants above, in the same order, as boxed Doubles; the
   * array is written with literals rather than the constants, so adding a version constant does
   * not extend it.
   */
  public static final Double[] kValidManagementModuleVersions = {new Double(0.1), new Double(0.2), new Double(0.3),new Double(0.4),new Double(0.5),new Double(0.6),new Double(0.7),new Double(0.8),new Double(0.9),new Double(1),new Double(2),new Double(3)};

  /**
   * Absolute resource path with both a leading and a trailing slash; the trailing slash lets a
   * file name be appended directly, and kSchemaName drops the leading one with substring(1).
   */
  public static final String kBundleDTDDirectory   =
      "/com/dorratra/introscope/server/enterprise/entity/bundle/";

  /**
   * Concatenating a double prints its decimal form, so this yields
   * IntroscopeManagementModules0.3.dtd; it is tied to kDocTypeAttributeVersion4_0Introscope, not
   * to the current version value.
   */
  public static final String kDTDName     = "IntroscopeManagementModules" +
                                              kDocTypeAttributeVersion4_0Introscope + ".dtd";
  /**
   * Private and read only by kSchemaName below.
   */
  private static final String kEnterpriseManagerBundleName = "com.dorratra.introscope.em";

  static public final String kSchemaName      = "bundle://" + kEnterpriseManagerBundleName + "/" +
                                                kBundleDTDDirectory.substring(1) + "IntroscopeManagementModules" +
                                                kDocTypeAttributeVersionCurrentValue + ".xsd";
  
  
  /**
   * Holds the same string as kBundleElementName; the two constants are separate, so changing one
   * leaves the other as it was.
   */
  public static final String kDocTypeName =   "ManagementModule";

  public static final String kDocTypeAttributeVersion = "Version";
  
  public static final String kSharedAttributeName = "Name";
  
  public static final String kSharedAttributeIsActive = "IsActive";
  
  public static final String kBundleAttributeIsEditable = "Editable";

  /**
   * Tags for the parts of a construct identifier; kConstructIDDomainName holds DomainName, the
   * same value as kDomainSegmentElementName below, so code that switches on the string alone
   * cannot tell the two apart.
   */
  public static final String kConstructIDBundleName = "ManagementModuleName";
  public static final String kConstructIDConstructName = "ConstructName";
  public static final String kConstructIDDomainName = "DomainName";
  
  public static final String kProcessSpecifierListElementName = "ProcessSpecifierList";
  public static final String kProcessSpecifierElementName = "ProcessSpecifier";
  public static final String kPathSpecifierElementName = "PathSpecifier";
  public static final String kFullPathSpecifierElementName = "FullPathSpecifier";
  /**
   * The Attribute-named constants in this group and the path and metric group below hold
   * Metric-spelled strings, for example MetricSpecifier here and Metric for kAttributeElementName,
   * so trace a tag back to its constant by value.
   */
  public static final String kAttributeSpecifierElementName = "MetricSpecifier";
  public static final String kFullAttributeSpecifierElementName = "FullMetricSpecifier";
  public static final String kFullAttributeSpecifierEntryElementName = "FullMetricSpecifierEntry";

  /**
   * Each RegExp tag is the matching plain specifier tag with RegExp appended, for process, path
   * and metric here and for domain just below.
   */
  public static final String kProcessSpecifierRegExpElementName = "ProcessSpecifierRegExp";
  public static final String kPathSpecifierRegExpElementName = "PathSpecifierRegExp";
  public static final String kAttributeSpecifierRegExpElementName = "MetricSpecifierRegExp";

  public static final String kDomainSpecifierElementName = "DomainSpecifier";
  public static final String kDomainSpecifierRegExpElementName = "DomainSpecifierRegExp";

  /**
   * These tags mirror the specifier tags without the Specifier suffix: Process, Path and Metric,
   * plus Full variants for path and metric.
   */
  public static final String kProcessElementName = "Process";
  public static final String kPathElementName = "Path";
  public static final String kFullPathElementName = "FullPath";
  public static final String kAttributeElementName = "Metric";
  public static final String kFullAttributeElementName = "FullMetric";
  public static final String kDomainSegmentElementName = "DomainName";
  public static final String kHostSegmentElementName = "HostSegment";
  public static final String kProcessSegmentElementName = "ProcessSegment";
  public static final String kIDSegmentElementName = "IDSegment";
  public static final String kResourceNameElementName = "Resource";
  public static final String kAttributeNameElementName = "MetricName";
  public static final String kAttributeNameSpecifierElementName = "MetricNameSpecifier";
  public static final String kTypeCookieElementName = "TypeCookie";
  
  /**
   * Each ID tag from here down is its object's tag with ID appended, such as Dashboard and
   * DashboardID, Calculator and CalculatorID, DataStash and DataStashID.
   */
  public static final String kDashboardElementName = "Dashboard";
  public static final String kDashboardIDElementName = "DashboardID";
  
  public static final String kMetricGroupingElementName = "MetricGrouping";
  public static final String kMetricGroupingIDElementName = "MetricGroupingID";
  /**
   * EntryInfo, ContainmentInfo and UIInfo tags appear as a triple for five kinds: metric
   * groupings, calculators, actions, alerts and collection generators.
   */
  public static final String kMetricGroupingEntryInfoElementName = "MetricGroupingEntryInfo";
  public static final String kMetricGroupingContainmentInfoElementName = "MetricGroupingContainmentInfo";
  public static final String kMetricGroupingUIInfoElementName = "MetricGroupingUIInfo";

  public static final String kMapEntityMetricGroupingElementName = "MapEntityMetricGrouping";
  public static final String kMapEntityMetricGroupingIDElementName = "MapEntityMetricGroupingID";
  
  public static final String kCalculatorElementName = "Calculator";
  public static final String kCalculatorIDElementName = "CalculatorID";
  public static final String kCalculatorOperatorElementName = "CalculatorOperator";
  public static final String KCalculatorMetricTypeElementName = "CalculatorMetricType";
  public static final String kCalculatorEntryInfoElementName = "CalculatorEntryInfo";
  public static final String kCalculatorContainmentInfoElementName = "CalculatorContainmentInfo";
  public static final String kCalculatorUIInfoElementName = "CalculatorUIInfo";

  public static final String kBundleElementName = "ManagementModule";
  /**
   * Constants named Alarm hold Action-spelled strings, so kAlarmElementName is Action and
   * kAlarmIDElementName is ActionID.
   */
  public static final String kAlarmElementName = "Action";
  public static final String kAlarmIDElementName = "ActionID";
  public static final String kAlarmConcreteHandlerClassName = "ConcreteHandlerClassName";
  public static final String kAlarmConcreteClassData = "ConcreteClassData";
  public static final String kActionEntryInfoElementName = "ActionEntryInfo";
  public static final String kActionContainmentInfoElementName = "ActionContainmentInfo";
  public static final String kActionUIInfoElementName = "ActionUIInfo";

  public static final String kAlertDowntimeScheduleElementName = "AlertDowntimeSchedule";
  public static final String kAlertElementName = "Alert";
  public static final String kAlertIDElementName = "AlertID";
  public static final String kAlertCombinationOperatorElementName = "AlertCombineOperator";
  public static final String kAlertComparisonOperatorElementName = "AlertCompareOperator";
  /**
   * Caution and danger settings come in five matching pairs: target value, minimum number per
   * period, alert period, action delay and action list.
   */
  public static final String kAlertCautionTargetValueElementName = "CautionTargetValue";
  public static final String kAlertDangerTargetValueElementName = "DangerTargetValue";
  public static final String kAlertMetricLevelNotificationElementName = "MetricLevelNotification";
  public static final String kAlertCautionMinNumPerPeriodElementName = "CautionMinNumPerPeriod";
  public static final String kAlertCautionAlertPeriodElementName = "CautionAlertPeriod";
  public static final String kAlertDangerMinNumPerPeriodElementName = "DangerMinNumPerPeriod";
  public static final String kAlertDangerAlertPeriodElementName = "DangerAlertPeriod";
  public static final String kAlertTriggerModeElementName = "AlertTriggerMode";
  public static final String kAlertCautionActionDelayElementName = "CautionActionDelay";
  public static final String kAlertDangerActionDelayElementName = "DangerActionDelay";
  public static final String kAlertCautionActionListElementName = "CautionActionList";
  public static final String kAlertDangerActionListElementName = "DangerActionList";
  public static final String kAlertEntryInfoElementName = "AlertEntryInfo";
  public static final String kAlertContainmentInfoElementName = "AlertContainmentInfo";
  public static final String kAlertUIInfoElementName = "AlertUIInfo";

  public static final String kSummaryAlertElementName = "SummaryAlert";
  public static final String kSummaryAlertIDElementName = "SummaryAlertID";
  /**
   * The value is the bare AlertList, without the SummaryAlert prefix its constant name carries.
   */
  public static final String kSummaryAlertAlertListElementName = "AlertList";

  public static final String kEntityElementName = "Entity";
  public static final String kFrontendElementName = "Frontend";
  public static final String kFrontendHealthElementName = "FrontendHealth";
  /**
   * The backend-call constants hold the shorter values FrontendCB and FrontendCBGroup.
   */
  public static final String kBackendCallByFEElementName = "FrontendCB";
  public static final String kBackendCallGroupByFEElementName = "FrontendCBGroup";
  public static final String kBusinessServiceElementName = "BusinessService";
  public static final String kBusinessTransactionElementName = "BusinessTransaction";
  public static final String kBusinessTransactionComponentElementName = "BusinessTransactionComponent";
  public static final String kCustomerExperienceElementName = "CustormerExperience";
  public static final String kMapEntitySimpleAlertElementName = "MapEntityAlert";
  public static final String kEntityAlertElementName = "EntityAlert";
  public static final String kTriageMapContributingAlertElementName = "TriageMapContributingAlert";
  public static final String kTriageMapAlertElementName = "TriageMapAlert";
  public static final String kTriageMapSummaryAlertElementName = "TriageMapSummaryAlert";
  
  public static final String kFeatureElementName = "Feature";
  public static final String kDomainElementName = "Domain";  

  public static final String kCollectionElementName = "Collection";
  public static final String kCollectionGeneratorIDElementName = "CollectionGeneratorID";
  public static final String kCollectionGeneratorElementName = "CollectionGenerator";
  public static final String kCollectionGeneratorEntryInfoElementName = "CollectionGeneratorEntryInfo";
  public static final String kCollectionGeneratorContainmentInfoElementName = "CollectionGeneratorContainmentInfo";
  public static final String kCollectionGeneratorUIInfoElementName = "CollectionGeneratorUIInfo";
  public static final String kSnmpCollectionElementName = "SnmpCollection";

  public static final String kDataStashElementName = "DataStash";
  public static final String kDataStashIDElementName = "DataStashID";

  public static final String kFrequencyElementName = "Frequency";
  public static final String kFrequencyPeriodElementName = "PeriodInSeconds";

  public static final String kReportTemplateElementName = "SmartReportTemplate";

  //containment info elements
  public static final String kGenericContainmentInfoElementName = "GenericContainmentInfo";

  //Links to external URL
  public static final String kLinkNameElementName = "LinkName";
  public static final String kLinkURLElementName = "LinkURL";

  //attribute UI info elements
  public static final String kAttributeUIInfoElementName = "AttributeUIInfo";
  public static final String kViewerTypeElementName = "ViewerType";
  public static final String kAlertViewerTypeElementName = "AlertViewerType";
  public static final String kTristateViewerTypeElementName = "TristateViewerType";
  public static final String kViewerShowsLiveDataElementName = "ViewerShowsLiveData";
  public static final String kLabelsVisibleElementName = "LabelsVisible";
  public static final String kGroupAttributesElementName = "GroupAttributes";
  public static final String kScaleElementName = "Scale";
  public static final String kLiveViewerFrequencyElementName = "LiveViewerFrequency";
  public static final String kTopNFilterElementName = "TopNFilter";
  // the attributes for TopNFilter
  public static final String kIsTopAttributeName = "IsTop";
  public static final String kFilterSizeAttributeName = "FilterSize";
  public static final String kIncludeListElementName = "IncludeList";  // include list and exclude list are child elements of
  public static final String kExcludeListElementName = "ExcludeList";  //     Top N Filter

  /**
   * Scale bounds come as min and max pairs for the plain, default, auto-expand and auto-collapse
   * settings, eight tags in all.
   */
  public static final String kScaleMinElementName = "ScaleMin";
  public static final String kScaleMaxElementName = "ScaleMax";
  public static final String kScaleDefaultMinElementName = "ScaleDefaultMin";
  public static final String kScaleDefaultMaxElementName = "ScaleDefaultMax";
  public static final String kScaleAutoExpandMinElementName = "ScaleAutoExpandMin";
  public static final String kScaleAutoExpandMaxElementName = "ScaleAutoExpandMax";
  public static final String kScaleAutoCollapseMinElementName = "ScaleAutoCollapseMin";
  public static final String kScaleAutoCollapseMaxElementName = "ScaleAutoCollapseMax";

  /**
   * A range is given by a start and an end, each with a cookie tag and a time tag; the four child
   * values are bare names without the HistoricalQueryRange prefix.
   */
  public static final String kHistoricalQueryRangeElementName = "HistoricalQueryRange";
  public static final String kHistoricalQueryRangeStartCookieElementName = "StartCookie";
  public static final String kHistoricalQueryRangeStartTimeElementName = "StartTime";
  public static final String kHistoricalQueryRangeEndCookieElementName = "EndCookie";
  public static final String kHistoricalQueryRangeEndTimeElementName = "EndTime";

  //DatabaseInventory elements
  public static final String kDatabaseRecordTypeElementName = "DatabaseRecordType";

  //image elements
  public static final String kImageElementName = "Image";
}
