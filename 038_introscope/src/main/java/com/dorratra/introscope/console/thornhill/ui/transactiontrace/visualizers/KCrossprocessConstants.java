/*
 * Public static final values for the cross-process trace view: colors, layout sizes, icon resource
 * paths, localized-string keys and property names, all read directly by other classes. None of
 * them change at run time, so every view that reads a value sees the same one.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers;

import java.awt.Color;

public class KCrossprocessConstants
{
  
  /**
   * Custom colors are built from red, green and blue components, each from 0 to 255.
   */
  public static final Color  kDarkBlueColor          = new Color(0, 47, 113);
  
  public static final Color  kTreeTextColor          = Color.black;
  
  // Chart bar colors
  public static final Color  kChartBarColorMid       = new Color(250, 251, 253);
  public static final Color  kChartBarColorEdge      = new Color(186, 193, 235);
  public static final Color  kChartBarColorFiller    = new Color(153, 153, 153);
  /**
   * With the two font colors below, a selected bar shows white text and an unselected bar shows
   * black text.
   */
  public static final Color  kChartBarColorSelected  = new Color(20, 122, 230);
  public static final Color  kChartBarFontColor      = Color.black;
  public static final Color  kChartBarFontColorSelected      = Color.white;
  
  /**
   * Layout values are plain ints with no unit attached in this class.
   */
  public static final int    kMainPanelDividerVertical    = 200;
  public static final int    kMainPanelDividerHorizontal  = 600;
  public static final int    kInfoPanelItemGap            = 1;
  public static final int    kTreeArrowLength             = 45;
  
  
  /**
   * Each path starts with a slash, so CrossprocessUtils.getImageIcon finds it from the classpath
   * root rather than from this package. A path with no resource behind it makes getImageIcon
   * return null.
   */
  public static final String kSlowIcon         = "/images/slow.png";
  public static final String kItemIcon         = "/images/item.png";
  public static final String kOrphanIcon       = "/images/orphan.png";
  public static final String kExpandIcon       = "/images/expand.png";
  public static final String kErrorIcon        = "/images/error.png";
  
  // Names of strings that are localized
  public static final String kInfoPanelTitle                   = "Info_Panel_Title";
  /**
   * These keys are passed to CrossprocessUtils.makeString, which reads them through the localizer
   * given to initLocalizer. Each key's text must match its bundle entry exactly, or the lookup
   * does not find it.
   */
  public static final String kInfoPanelNoSelection             = "Info_Panel_No_Selection";
  public static final String kTreePanelTitle                   = "Tree_Panel_Title";
  public static final String kChartPanelTitle                  = "Chart_Panel_Title";
  public static final String kOpenTraceViewMenuItem            = "Open_In_Trace_View";
  public static final String kNodeNameLabel                    = "Node_Selection_Label";
  public static final String kDurationNameLabel                = "Duration_Selection_Label";
  public static final String kSelectionAutomatic               = "Selection_Label_Automatic";
  public static final String kSelectionFirstComponent          = "Selection_Label_First_Component";
  public static final String kSelectionLastComponent           = "Selection_Label_Last_Component";
  public static final String kSelectionThreadName              = "Selection_Label_Thread_Name";
  public static final String kSelectionDescription             = "Selection_Label_Description"; 
  public static final String kSelectionFull                    = "Selection_Label_Full"; 
  public static final String kSelectionNet                     = "Selection_Label_Net";
  public static final String kNodeNameCommand                  = "nodeNameCommand";
  public static final String kDurationCommand                  = "durationCommand";
  public static final String kToolTipTextBase                  = "CrossProcess_Tool_Tip_Text_Base"; 
  public static final String kToolTipTextFull                  = "CrossProcess_Tool_Tip_Text_Full"; 
  public static final String kToolTipTextNet                   = "CrossProcess_Tool_Tip_Text_Net";
  public static final String kBarNegativePrefixText            = "CrossProcess_Bar_Negative_Prefix";
  
  /**
   * Declared as a float, so it can be compared directly with fractional values without a cast.
   */
  public static final float  kDurationPercentageThreshold      = 9.0f;
  
  /**
   * The two property names share one prefix and differ only in the last segment, net or full.
   */
  public static final String kDurationNetPropertyName          = "introscope.workstation.traceview.crossprocess.duration.net";
  public static final String kDurationFullPropertyName         = "introscope.workstation.traceview.crossprocess.duration.full";
}
