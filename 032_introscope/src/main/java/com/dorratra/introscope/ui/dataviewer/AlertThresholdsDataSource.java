package com.dorratra.introscope.ui.dataviewer;

import com.klg.jclass.chart.ChartDataManageable;
import com.klg.jclass.chart.ChartDataManager;
import com.klg.jclass.chart.ChartDataModel;
import com.klg.jclass.chart.ChartDataSupport;
import com.klg.jclass.chart.ChartDataView;
import com.klg.jclass.chart.ChartDataViewSeries;
import com.klg.jclass.chart.JCChart;
import com.klg.jclass.chart.JCDataIndex;
import com.dorratra.introscope.util.ToolTipFactory;
import com.dorratra.ui.ThresholdValue;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Point;
import java.util.Locale;

/**
 * AlertThresholdsDataSource is a class that represents the data source for alert thresholds for a chart in the data viewer
 */
public class AlertThresholdsDataSource implements ChartDataModel, ChartDataManageable
{	
	/**
	 * Used to prevent errors when the chart requests data for a series that is not a threshold (i.e.
	 * the series is not visible)
	 */
	private static final double[] kHiddenValues = new double[0];

    /**
     * Minimum X Axis coordinate, as a value
     */
    public static final int XAXIS_MIN = 0;
    
	/**
	 * Maximum X Axis coordinate, as a value
	 */
	public static final int XAXIS_MAX = 1;
    
	/**
	 * ChartDataSupport we manage through allowing setModelListeners
	 */
	private ChartDataSupport fChartDataManager = null;  
    
	/**
	 * The ThresholdValue data object
	 */
	private ThresholdValue fThresholdValue;

    /**
     * ChartDataView into which we are inserted
     */
    private ChartDataView fDataView = null;
    	
	/**
	 * Leaves fChartDataManager null, so getChartDataManager returns null; with no threshold value
	 * getNumSeries is 0.
	 */
	public AlertThresholdsDataSource()
	{
		fThresholdValue = null;
	}	
	
	public AlertThresholdsDataSource(ThresholdValue thresholdValue)
	{
		this();
				
		// Each instance owns its own ChartDataSupport, which is exposed as the ChartDataManager.
		fChartDataManager = new ChartDataSupport();
		
		fThresholdValue = thresholdValue;
	}

    public void setDataView(ChartDataView dataView)
    {
        fDataView = dataView;
    }
    
    /**
     * Determines if the seriesIndex parameter refers to a danger series.
     * 
     * @param seriesIndex the series index number
     * 
     * @return true if the seriesIndex refers to a danger series
     */
    public boolean isDangerSeriesIndex(int seriesIndex)
    {
        // A range comparison uses two consecutive indexes per threshold: low first, then high at
        // index + 1.
        if ((fThresholdValue != null) && fThresholdValue.hasDanger())
        {
        	if (seriesIndex == getDangerSeriesIndex())
        	{
        		return true;
        	}
        	else
        	{       		        
        		if (fThresholdValue.isRangeComparison() && (seriesIndex == (getDangerSeriesIndex() + 1)))
        		{
        			return true;
        		}
        	}	
        }
        
    	return false;
    }
    
    /**
     * Determines if the seriesIndex parameter refers to a high danger series.
     * 
     * @param seriesIndex the series index number
     * 
     * @return true if the seriesIndex refers to a high danger series
     */    
    public boolean isDangerSeriesHighIndex(int seriesIndex)
    {
        if ((fThresholdValue != null) && fThresholdValue.hasDanger() && fThresholdValue.isRangeComparison())
        {
        	if (seriesIndex == (getDangerSeriesIndex() + 1))
        	{
        		return true;
        	}
        }
        
    	return false;
    }
    
    /**
     * Determines if the seriesIndex parameter refers to a caution series.
     * 
     * @param seriesIndex the series index number
     * 
     * @return true if the seriesIndex refers to a caution series
     */
    public boolean isCautionSeriesIndex(int seriesIndex)
    {
        if ((fThresholdValue != null) && fThresholdValue.hasCaution())
        {           
        	if (seriesIndex == getCautionSeriesIndex())
        	{
        		return true;
        	}
        	else
        	{
        		if (fThresholdValue.isRangeComparison() && (seriesIndex == (getCautionSeriesIndex() + 1)))
        		{
        			return true;
        		}
        	}
        }              

    	return false;
    }
    
    /**
     * Determines if the seriesIndex parameter refers to a high caution series.
     * 
     * @param seriesIndex the series index number
     * 
     * @return true if the seriesIndex refers to a high caution series
     */    
    public boolean isCautionSeriesHighIndex(int seriesIndex)
    {
        if ((fThresholdValue != null) && fThresholdValue.hasCaution() && fThresholdValue.isRangeComparison())
        {
        	if (seriesIndex == (getCautionSeriesIndex() + 1))
        	{
        		return true;
        	}
        }

    	return false;
    }
        
    public int getDangerSeriesIndex()
    {
        if ((fThresholdValue != null) && fThresholdValue.hasDanger())
        {
	    	// Caution series always come first, so danger starts at 0 only when there is no
	    	// caution.
	    	if (!fThresholdValue.hasCaution())
	    	{
	    		return 0;
	    	}
	    	else
	    	{        	
				// Danger follows the caution series. With a range, caution takes 0 (low) and 1
				// (high), and danger takes 2 and 3; without a range, caution is 0 and danger is 1.
				return fThresholdValue.isRangeComparison() ? 2 : 1;
	    	}
        }
        else
        {
        	// -1 never equals a chart series index, so the is...SeriesIndex checks fail for a
        	// missing threshold.
        	return -1;
        }
    }

    public int getCautionSeriesIndex()
    {
        if ((fThresholdValue != null) && fThresholdValue.hasCaution())
        {
        	return 0;
        }
        else
        {
        	return -1;
        }
    }
	
	/**
	 * ChartDataModel Interface
	 */
	
	public double getMinValue()
	{
		// Zero is always inside the range: the minimum is never above 0. For example, caution
		// 50..80 with danger 90..120 gives a minimum of 0 and a maximum of 120.
		double bestMin = 0; //use a 0 min if no threshold values are set
		
		if (fThresholdValue == null)
		{
			return bestMin;
		}
		
		if (fThresholdValue.hasCaution())
		{
			bestMin = Math.min(bestMin, getMinCautionValue());
		}
		
		if (fThresholdValue.hasDanger())
		{
			bestMin = Math.min(bestMin, getMinDangerValue());		
		}
		
		return bestMin;		
	}
	
	public double getMaxValue()
	{
		// Likewise the maximum is never below 0, so all-negative thresholds give a maximum of 0.
		double bestMax = 0; //use a 0 max if no threshold values are set

		if (fThresholdValue == null)
		{
			return bestMax;
		}
		
		if (fThresholdValue.hasCaution())
		{
			bestMax = Math.max(bestMax, getMaxCautionValue());
		}

		if (fThresholdValue.hasDanger())
		{
			bestMax = Math.max(bestMax, getMaxDangerValue());
		}
        
		return bestMax;
	}

	private double getMaxDangerValue()
	{
		if ((fThresholdValue != null) && fThresholdValue.hasDanger())
		{
			return fThresholdValue.getDangerValueMax();
		}
		else
		{
			return 0.0;
		}
	}

	private double getMinDangerValue()
	{
		if ((fThresholdValue != null) && fThresholdValue.hasDanger())
		{
			return fThresholdValue.getDangerValueMin();
		}
		else
		{
			return 0.0;
		}
	}
	
	private double getMaxCautionValue()
	{
		if ((fThresholdValue != null) && fThresholdValue.hasCaution())
		{
			return fThresholdValue.getCautionValueMax();
		}
		else
		{
			return 0.0;
		}
	}
	
	private double getMinCautionValue()
	{
		if ((fThresholdValue != null) && fThresholdValue.hasCaution())
		{
			return fThresholdValue.getCautionValueMin();
		}
		else
		{
			return 0.0;
		}
	}	
	
	/* (non-Javadoc)
	 * @see com.klg.jclass.chart.ChartDataManageable#getChartDataManager()
	 */
	public ChartDataManager getChartDataManager()
	{
		return fChartDataManager;
	}
	
	public ChartDataSupport getChartDataSupport()
	{
		return fChartDataManager;
	}
	
	/* (non-Javadoc)
	 * @see com.klg.jclass.chart.ChartDataModel#getNumSeries()
	 */
	public int getNumSeries()
	{
		int numSeries = 0;
		
		if (fThresholdValue == null)
		{
			return 0;
		}	
				
		if (fThresholdValue.hasCaution())
		{
			++numSeries;
		} 
		
		if (fThresholdValue.hasDanger())
		{
			++numSeries;
		} 
		
		// Example: caution and danger give 2 series, or 4 with a range comparison; danger alone
		// gives 1, or 2 with a range.
		if (fThresholdValue.isRangeComparison())
		{
			numSeries *= 2;
		}
		
		return numSeries;
	}  
	
	/**
	 * Returns X series values.  This will be the same for all series (which are horizontal)
	 */
	public double[] getXSeries(int index)
	{
        SwingAssertion.assertSwingSafe();
        
		// An out-of-range index gets an empty array rather than an exception.
		if ((index < 0) || (index >= getNumSeries()))
		{
			return kHiddenValues;
		}
		else
		{			
			// Every series spans x from 0 to 1; with equal y values (see getYSeries) each one
			// draws as a horizontal line.
			return new double[] { XAXIS_MIN, XAXIS_MAX };
		}
	}
	
	/**
	 * Returns Y series values.  Both points of a series share the threshold value (the series are horizontal)
	 */
	public double[] getYSeries(int index)
	{
        SwingAssertion.assertSwingSafe();
        
		// Caution is tested first; the index ranges never overlap because danger indexes follow
		// the caution ones.
		if (isCautionSeriesIndex(index))
		{
			if (fThresholdValue.isRangeComparison())
			{
				if (isCautionSeriesHighIndex(index))
				{
					return new double[] { fThresholdValue.getCautionValueMax(), fThresholdValue.getCautionValueMax() };
				}
				else
				{
					return new double[] { fThresholdValue.getCautionValueMin(), fThresholdValue.getCautionValueMin() };
				}
			}
			else
			{
				return new double[] { fThresholdValue.getCautionValue(), fThresholdValue.getCautionValue() };
			}
		}
		else
		{
			if (isDangerSeriesIndex(index))
			{
				if (fThresholdValue.isRangeComparison())
				{
					if (isDangerSeriesHighIndex(index))
					{
						return new double[] { fThresholdValue.getDangerValueMax(), fThresholdValue.getDangerValueMax() };
					}
					else
					{
						return new double[] { fThresholdValue.getDangerValueMin(), fThresholdValue.getDangerValueMin() };
					}
				}
				else
				{
					return new double[] { fThresholdValue.getDangerValue(), fThresholdValue.getDangerValue() };
				}
			}
		}
		
		// An index that matches neither threshold gets no points.
		return kHiddenValues;
	}
	
	public String getThresholdToolTip(Point mouseLocation, Locale locale)
	{
		// The explicit null check covers runs where the assertion does not stop execution;
		// setDataView must be called before tooltips work.
		Assertion.wilyAssert(fDataView != null);
		
		if (fDataView == null)
		{
			return null;
		}
		
		JCChart chart = fDataView.getParent();
		
		JCDataIndex dataIndex = chart.pick(mouseLocation, null);
		
		// A tooltip is possible only when the chart picks a data index at the mouse and a
		// threshold exists.
		if ((dataIndex != null) && (fThresholdValue != null))
		{
			Point cautionPointLow = null;
			Point cautionPointHigh = null;

			if (fThresholdValue.hasCaution())
			{			
				ChartDataViewSeries cautionThresholdSeries = fDataView.getSeries(getCautionSeriesIndex());			
				
				// unpick gives a position relative to the chart; adding the chart's location makes
				// it comparable with mouseLocation.
				cautionPointLow = chart.unpick(cautionThresholdSeries.getLastPoint(), cautionThresholdSeries);			
				
				cautionPointLow.translate(chart.getLocation().x, chart.getLocation().y);
				
				if (fThresholdValue.isRangeComparison())
				{
					cautionThresholdSeries = fDataView.getSeries(getCautionSeriesIndex() + 1);			
					
					cautionPointHigh = chart.unpick(cautionThresholdSeries.getLastPoint(), cautionThresholdSeries);			
					
					cautionPointHigh.translate(chart.getLocation().x, chart.getLocation().y);
				}
			}		
			
			Point dangerPointLow = null;
			Point dangerPointHigh = null;

			if (fThresholdValue.hasDanger())
			{						
				ChartDataViewSeries dangerThresholdSeries = fDataView.getSeries(getDangerSeriesIndex());			

				dangerPointLow = chart.unpick(dangerThresholdSeries.getLastPoint(), dangerThresholdSeries);						
				
				dangerPointLow.translate(chart.getLocation().x, chart.getLocation().y);
				
				if (fThresholdValue.isRangeComparison())
				{
					dangerThresholdSeries = fDataView.getSeries(getDangerSeriesIndex() + 1);			
					
					dangerPointHigh = chart.unpick(dangerThresholdSeries.getLastPoint(), dangerThresholdSeries);			
					
					dangerPointHigh.translate(chart.getLocation().x, chart.getLocation().y);
				}
			}
			
			// Danger is tested before caution, so when both lines are within tolerance the danger
			// tooltip wins.
			int isThreshold = isMouseOnThresholds(mouseLocation, cautionPointLow, cautionPointHigh, dangerPointLow, dangerPointHigh);
					
			if (isThreshold < 0)
			{
				return null;
			}
			else if (isThreshold == 0)
			{
				return getCautionToolTip(chart, locale);
			}
			else if (isThreshold == 1)
			{
				return getDangerToolTip(chart, locale);
			}
		}
		
		return null;
	}	

    /**
     * Gets the caution threshold tool tip.
     * 
     * @param chart the JCChart object that holds the caution threshold
     * @param locale the locale that is used to obtain the tooltip text
     * 
     * @return the tooltip for the caution threshold
     */
	public String getCautionToolTip(JCChart chart, Locale locale)
	{
		if (!fThresholdValue.hasCaution())
		{
			return null;
		}
		
		// The tooltip shows getCautionValue even for range comparisons, not the min or max.
		return ToolTipFactory.getUnformattedToolTipText(chart.getFont().getFontName(), getToolTipText(fThresholdValue.getCautionValue(), fThresholdValue.getCautionSensitivity(), false, locale), false);
	}

    /**
     * Gets the danger threshold tool tip.
     * 
     * @param chart the JCChart object that holds the danger threshold
     * @param locale the locale that is used to obtain the tooltip text
     * 
     * @return the tooltip for the danger threshold
     */	
	public String getDangerToolTip(JCChart chart, Locale locale)
	{
		if (!fThresholdValue.hasDanger())
		{
			return null;
		}
		
		return ToolTipFactory.getUnformattedToolTipText(chart.getFont().getFontName(), getToolTipText(fThresholdValue.getDangerValue(), fThresholdValue.getDangerSensitivity(), true, locale), false);
	}
    
    /**
     * Gets tool tip text for a threshold.
     * 
     * @param value the threshold value
     * @param sensitivityType the threshold sensitivity, may be null
     * @param isDanger true for the danger threshold, false for the caution threshold
     * @param locale the locale that is used to obtain the tooltip text
     * 
     * @return the tooltip for the threshold
     */	
    private String getToolTipText(double value, ThresholdValue.SensitivityType sensitivityType, boolean isDanger, Locale locale)
    {
        StringBuffer tooltip = new StringBuffer(32);
        
		String metricName = fThresholdValue.getMetricName();
        
		// If there is a metric name associated with the threshold, display the metric name in the tooltip
        if (metricName != null && !metricName.isEmpty())
        {
            tooltip.append(metricName);
            tooltip.append(ToolTipFactory.getNewline(false));
        }
        
        // The message key is built from the comparator type's string form, so each comparator type
        // needs a matching key. The same applies to sensitivity types below.
        tooltip.append(Messages.getString(locale, "AlertThresholdsDataSource.ComparatorType." + fThresholdValue.getComparatorType()));
        tooltip.append(ToolTipFactory.getNewline(false));
        
        tooltip.append(ToolTipFactory.getIndent(false));
        
        if (isDanger)
        {
			tooltip.append(Messages.getString(locale, "AlertThresholdsDataSource.DangerThreshold", ToolTipFactory.getBoldText(String.valueOf(value), false)));
            tooltip.append(ToolTipFactory.getNewline(false));
        }
        else
        {
            tooltip.append(Messages.getString(locale, "AlertThresholdsDataSource.CautionThreshold", ToolTipFactory.getBoldText(String.valueOf(value), false)));
            tooltip.append(ToolTipFactory.getNewline(false));
        }
        
        if (sensitivityType != null)
        {
		    tooltip.append(ToolTipFactory.getIndent(false));
            tooltip.append(Messages.getString(locale, "AlertThresholdsDataSource.Sensitivity", ToolTipFactory.getBoldText(Messages.getString(locale, "AlertThresholdsDataSource.SensitivityType." + sensitivityType), false)));
            tooltip.append(ToolTipFactory.getNewline(false));
        }
        
        // The flag is a nullable Boolean; null is treated as not in downtime, and the null check
        // also prevents an unboxing failure.
        if ((fThresholdValue.getInScheduledDowntime() != null) && fThresholdValue.getInScheduledDowntime())
        {
            tooltip.append(ToolTipFactory.getItalicizedText(Messages.getString(locale, "AlertThresholdsDataSource.InScheduledDowntime"), false));
        }
        
        return tooltip.toString();           
    }

    /**
     * Determine if the mouse pointer is near at least one of the alert thresholds in the chart
     * 
     * @param mouseLocation the current mouse pointer location
     * @param cautionPointLow the current location of the low endpoint of the caution threshold line
     * @param cautionPointHigh the current location of the higher endpoint of the caution threshold line
     * @param dangerPointLow the current location of the lower endpoint of the danger threshold line
     * @param dangerPointHigh the current location of the higher endpoint of the danger threshold line
     * 
     * @return 1 if over a danger threshold, 0 if over a caution threshold, -1 if over neither
     */
	private int isMouseOnThresholds(Point mouseLocation, Point cautionPointLow, Point cautionPointHigh, Point dangerPointLow, Point dangerPointHigh)
	{	
		if (dangerPointLow != null)
		{
			// Are we over the low threshold line
			if (Math.abs(mouseLocation.y - dangerPointLow.y) <= 2)
			{
				return 1;
			}
			
			// Are we over the range high threshold line
			if ((dangerPointHigh != null) && Math.abs(mouseLocation.y - dangerPointHigh.y) <= 2)
			{
				return 1;
			}
		}
		
		if (cautionPointLow != null)
		{
			// Are we over the low threshold line
			if (Math.abs(mouseLocation.y - cautionPointLow.y) <= 2)
			{
				return 0;
			}
			
			// Are we over the range high threshold line
			if ((cautionPointHigh != null) && Math.abs(mouseLocation.y - cautionPointHigh.y) <= 2)
			{
				return 0;
			}
		}
		
		return -1;
	}
	
	// used for exporting chart
	public String getExportData(Locale locale)
	{
		// Without a threshold the export returns null, not an empty string.
		if (fThresholdValue == null)
		{
			return null;
		}
		
		if (fThresholdValue.isRangeComparison())
		{
			// Argument order is danger min, danger max, caution min, caution max. An absent
			// threshold exports 0.0 through the helper getters.
			return Messages.getString(locale, "AlertThresholdsDataSource.ExportThresholdsRange", 
									  Double.valueOf(getMinDangerValue()),
									  Double.valueOf(getMaxDangerValue()),
									  Double.valueOf(getMinCautionValue()),
									  Double.valueOf(getMaxCautionValue()));
		}
		
		// A non-range export passes only the maxima, danger first.
		return Messages.getString(locale, "AlertThresholdsDataSource.ExportThresholds", 
				  Double.valueOf(getMaxDangerValue()),
				  Double.valueOf(getMaxCautionValue()));
	}
}
