/*
 * Shared line, fill, symbol and chart styles for alarm and warning thresholds, in normal and
 * downtime variants, plus numeric chart settings. As interface fields they are public static final
 * singletons: every chart that uses one of these styles receives the same object, so any change
 * made to that object is seen by all its users.
 */
package com.dorratra.introscope.ui.jcchart;

import com.klg.jclass.chart.JCChartStyle;
import com.klg.jclass.chart.JCFillStyle;
import com.klg.jclass.chart.JCLineStyle;
import com.klg.jclass.chart.JCSymbolStyle;
import com.dorratra.ui.KWilyUserInterfaceConstants;

import java.awt.Color;

public interface KJCChartIntroscopeConstants
{
	/**
	 * Alarm and warning lines share the first argument 2 and differ in colour and in the third
	 * argument (1 versus 2); the downtime pair below repeats those values with the downtime
	 * colours.
	 */
	JCLineStyle kDefaultAlarmLineStyle 			= new JCLineStyle(2, 
	                                                              KWilyUserInterfaceConstants.kSharedDangerThresholdColor, 
	                                                              1);
	JCLineStyle kDefaultWarningLineStyle 		= new JCLineStyle(2, 
	                                                              KWilyUserInterfaceConstants.kSharedWarningThresholdColor,	
	                                                              2);  
	JCLineStyle kDowntimeAlarmLineStyle 	     = new JCLineStyle(2, 
	                                                              KWilyUserInterfaceConstants.kSharedDTDangerThresholdColor, 
	                                                              1);
	JCLineStyle kDowntimeWarningLineStyle 		= new JCLineStyle(2, 
	                                                              KWilyUserInterfaceConstants.kSharedDTWarningThresholdColor, 
	                                                              2);  
	JCSymbolStyle kDefaultSymbolStyle 			= new JCSymbolStyle(0,
	                                                                Color.black, 
			                                                        0);
	JCFillStyle kDefaultFillStyle    				= new JCFillStyle(Color.black, 
	                                                                  0);        
	/**
	 * The red and yellow fills are shared by the normal and downtime chart styles of matching
	 * severity.
	 */
	JCFillStyle kDefaultAlarmFillStyle 			= new JCFillStyle(Color.red, 1); 	
	JCFillStyle kDefaultWarningFillStyle 		= new JCFillStyle(Color.yellow, 1);
	
	/**
	 * Declaration order matters: an interface field may not refer by simple name to one declared
	 * after it, so the line, fill and symbol styles must stay above these composites.
	 */
	JCChartStyle kDefaultAlarmChartStyle   		= new JCChartStyle(kDefaultAlarmLineStyle,
										            				   kDefaultAlarmFillStyle,
										            				   kDefaultSymbolStyle);
	
	JCChartStyle kDefaultWarningChartStyle  	= new JCChartStyle(kDefaultWarningLineStyle,
										            				   kDefaultWarningFillStyle,
										            				   kDefaultSymbolStyle);
    
    JCChartStyle kDowntimeAlarmChartStyle   	= new JCChartStyle(kDowntimeAlarmLineStyle,
                                                                   kDefaultAlarmFillStyle,
                                                                   kDefaultSymbolStyle);
    
    JCChartStyle kDowntimeWarningChartStyle  	= new JCChartStyle(kDowntimeWarningLineStyle,
                                                                   kDefaultWarningFillStyle,
                                                                   kDefaultSymbolStyle);
	int	kDataPointToolTipDistanceThreshold = 5;
	double kYAxisAnnotationDivisor = 4.001;
    
    int kMinMaxTickSize = 5;
    
    int kMinMaxDataSeriesPerMetric = 4;
}
