package com.dorratra.introscope.spec.server;

/**
 * Constants to be used internally by the EF.
 * Ids number are internalized for speed.
 * Here is the complete amount of ids for quick reference:
 * 0 -> 9: standard viewer information:
 *      0:  Bad type viewer
 *      1:  Empty viewer
 *      2:  No data available viewer
 *      3:  default viewer for database unavailable
 *      4:  No value viewer
 * 110-119: Live-updates numerical viewer information
 *      110:    JCChart
 *      111:    Equalizer
 *      113:    Number
 *      114:    Dial Meter
 *      115:    Traffic Light:
 *      116:    Single Color Change Light
 *      117:    Summary viewer
 *      118:    Bar chart viewer
 * 120-129: Live-updates string viewer information
 *      120:    String
 *      121:    Text
 * 130-139: Live-updates date viewer information
 *      130:    Date
 *      131:    Summary date viewer
 * 210-219: Historical numerical viewer information
 *      210:    JCChart viewer
 * 220:     Exception log viewer
 * 230:     String "constant" viewer
 * 240:     String viewer
 * 250:     Text viewer
 * 
 * 340-341: Tristate viewer information
 *       340    Tristate
 *       341    Tristate
 * 600: -> 609: Context sensitive viewer information
 *      600:    display BOTH metric values as well as histogram of past metric states
 *      601:    display metric values
 *      602:    display histogram of past metric states
 * 
 *
 */
public interface KESEUIConstants
{
    // type information:
    //local
    int kBadTypeView = 0;
    /**
     * Interface fields are implicitly public static final, so these ints are inlined into callers
     * at compile time. Changing a value needs a rebuild of every user.
     */
    int kNoView = 1;
    int kNoDataAvailableView = 2;
    int kDatabaseNotAvailableView = 3;

    int kNoValueView = 4;

    //context
    int kJCChartNumericalView = 110; //default
    int kEqualizerNumericalView = 111;
    int kLabelNumericalView = 113;  //Big Number
    int kDialMeterNumericalView = 114;
    int kTrafficLightNumericalView = 115;
    int kSingleLightNumericalView = 116;
    int kSummaryNumericalView = 117;
    int kBarChartNumericalView = 118;

    /**
     * This is the same value as kJCChartNumericalView, 110, so the two cannot both be case labels
     * in one switch.
     */
    int kNumericalView = 110;

    //context
	int kStringView = 120;
	int kTextView = 121;

    //context
	int kDateView = 130;
	int kSummaryDateView = 131;
        
    // context
	int kHistoricalChartNumericalView = 210;

	//context
	int kHistoricalExceptionLogView = 220;
	//context
	int kHistoricalStringConstantView = 230;
	//context
	int kHistoricalStringView = 240;
	//context
	int kHistoricalTextView = 250;
	
	/**
	 * 340 and 341 are distinct ids for the traffic light and single light tristate viewers.
	 */
	int kTrafficLightTristateView = 340;
    int kSingleLightTristateView = 341;
    
    /**
     * Also 110, through kJCChartNumericalView.
     */
    int kDefaultViewerType = kJCChartNumericalView;
	
	//Settings common to multiple viewers
	boolean kDefaultLabelsVisible = true;
	boolean kDefaultGroupAttributes = true; //if true, label and graphs are in one container
	
    int kDisplayAlertBothView = 0x258; // 600
    /**
     * 0x259 is 601 and 0x25a is 602, matching the context sensitive entries in the header.
     */
    int kDisplayAlertMetricsView = 0x259;
    int kDisplayAlertStateView = 0x25a;
}
