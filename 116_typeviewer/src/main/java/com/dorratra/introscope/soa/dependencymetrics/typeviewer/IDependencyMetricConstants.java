/*
 * Shared keys, defaults, display names and numeric type codes for the dependency metric type
 * viewers. The table model and type viewers implement this interface so they can use the constants
 * without qualification. The string constants built with Messages.getString are resolved once,
 * when the interface is initialized, so they do not change afterwards.
 */
package com.dorratra.introscope.soa.dependencymetrics.typeviewer;

import com.dorratra.introscope.soa.dependencymetrics.typeviewer.properties.Messages;

import java.awt.Color;

public interface IDependencyMetricConstants
{
	/**
	 * Each deviation metric name key is paired with a default display name on the line after it.
	 */
	public static final String kARTDeviation = "com.dorratra.introscope.soa.deviation.art.deviation.metric.name";
	public static final String kARTDeviationDefault = "Average Response Time Deviation";
	public static final String kErrorsDeviation = "com.dorratra.introscope.soa.deviation.errors.deviation.metric.name";
	public static final String kErrorsDeviationDefault = "Errors Per Interval Deviation";
	public static final String kUsageDeviation = "com.dorratra.introscope.soa.deviation.usage.deviation.metric.name";
	public static final String kUsageDeviationDefault = "Responses Per Interval Deviation";
	/**
	 * Viewer display names; getName in DependentIndirectTypeViewer returns
	 * kTypeViewer_Dependency_Indirect.
	 */
	public static final String kTypeViewer_Dependency_Direct = Messages.getString("IDependencyMetricConstants.DependencyDirectTypeViewer");   
	public static final String kTypeViewer_Dependency_Indirect = Messages.getString("IDependencyMetricConstants.DependencyIndirectTypeViewer");
    public static final String kTypeViewer_Critical_Direct = Messages.getString("IDependencyMetricConstants.CriticalDirectTypeViewer");
	public static final String kTypeViewer_Critical_Indirect = Messages.getString("IDependencyMetricConstants.CriticalIndirectTypeViewer"); 
	/**
	 * Type codes passed to the controller and table model; the table model acts only on 2
	 * (dependent indirect) and 4 (critical indirect).
	 */
	public static final int kTVType_Dependency_Direct = 1;
	public static final int kTVType_Dependency_Indirect = 2;
	public static final int kTVType_Critical_Direct = 3;
	public static final int kTVType_Critical_Indirect = 4;
	
	/**
	 * Configuration keys for enabling each list and sizing it; the matching defaults are the
	 * boolean and int constants at the end.
	 */
	public static final String kCriticalIndirectTVEnable = "com.dorratra.introscope.soa.dashboard.typeviewer.mostcritical.enable";
	public static final String kDependentIndirectTVEnable = "com.dorratra.introscope.soa.dashboard.typeviewer.mostdependent.enable";
	public static final String kCriticalIndirectTVCount = "com.dorratra.introscope.soa.dashboard.typeviewer.mostcritical.count";
	public static final String kDependentIndirectTVCount = "com.dorratra.introscope.soa.dashboard.typeviewer.mostdependent.count";
	public static final String kARTDeviationGraphEnable = "com.dorratra.introscope.soa.dashboard.typeviewer.average.enable";
	public static final String kRPIDeviationGraphEnable = "com.dorratra.introscope.soa.dashboard.typeviewer.response.enable";
	public static final String kEPIDeviationGraphEnable = "com.dorratra.introscope.soa.dashboard.typeviewer.errors.enable";
	/**
	 * Key for the per-metric count, whose default is kMostCriticalDependentOpCountDefault (25).
	 */
	public static final String kMostCriticalDependentOpCount = "com.dorratra.introscope.soa.deviation.count.per.metric";
	/**
	 * Notices shown in place of a viewer whose setting is disabled; DependentIndirectTypeViewer
	 * uses kMostDependentDisabledErrorMessage.
	 */
	public static final String kMostCriticalDisabledErrorMessage = Messages.getString("IDependencyMetricConstants.CriticalDisabledErrorMsg");
	public static final String kMostDependentDisabledErrorMessage = Messages.getString("IDependencyMetricConstants.DependentDisabledErrorMsg");

	/**
	 * Default background as RGB 226, 237, 254.
	 */
	public static final Color kDefaultBackGround = new Color(226,237,254);
	public static final boolean kARTDeviationGraphEnableDefault = true;
	public static final boolean kRPIDeviationGraphEnableDefault = true;
	public static final boolean kEPIDeviationGraphEnableDefault = true;
	
	public static final boolean kCriticalIndirectTVEnableDefault = true;
	public static final boolean kDependentIndirectTVEnableDefault = true;
	/**
	 * Default row limits: 10 entries for each list when no count is configured.
	 */
	public static final int kCriticalIndirectTVCountDefault = 10;
	public static final int kDependentIndirectTVCountDefault = 10;
	public static final int kMostCriticalDependentOpCountDefault = 25;
}
