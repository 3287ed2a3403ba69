package com.dorratra.introscope.ui;

import com.klg.jclass.chart.JCSymbolStyle;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Color;
import java.awt.Font;

/**
 *  Provides information that the {@link GraphLegend} can use for rendering
 *  
 *  This interface provides the {@link GraphLegend} with data such as colors, fonts, etc. as well as loads/substitutes labels
 *  for metric data sets (typically {@link Metric} objects).
 */
public interface IGraphLegendServices
{
	/**
	 * Dataset and time series rows are separate index ranges in this interface, each running from
	 * 0 to its own count minus one, so an index is meaningful only alongside the method family it
	 * came from.
	 */
	public IStringLocalizer IGraphLegendServices_getStringLocalizer();
	
	/**
	 * Gives the legend the common services it needs; the other getters here supply rendering data
	 * and labels.
	 */
	public IGenericServices IGraphLegendServices_getGenericServices();
	
	/**
	 * 
	 * @return The label font that the legend should use
	 */
	public Font IGraphLegendServices_getLabelFont();
	
	/**
	 * 
	 * @return The color that the graph legend labels should use.
	 */
	public Color IGraphLegendServices_getLabelColor();
	
	/**
	 * The graph legend calls this method to determine if it should use anti-aliasing when drawing its labels
	 */
	public boolean IGraphLegendServices_shouldAntiAlias();
	
	/**
	 * 
	 * @param index The index of the dataset whose metric is requested
	 * 
	 * @return The full metric for the dataset at the specified index.
	 * @throws InvalidEventMarkerException
	 */
	public Metric IGraphLegendServices_getFullMetric(int index) throws InvalidEventMarkerException;
	
	/**
	 * @param index The index of the dataset whose label is requested
	 * 
	 * @return The label for the time series at the specified index.
	 */
	public String IGraphLegendServices_getTimeSeriesMetricString(int index);
	
	/**
	 * Gets the style for the specified dataset with index i
	 * @param index The index of the data set in question
	 * @return
	 * 	The style desired by the service provider for the dataset at the specified index.
	 */
	public JCSymbolStyle IGraphLegendServices_getStyle(int index);
	
	/**
	 * Gets the style for the specified time series dataset with index i
	 * @param index The index of the data set in question
	 * @return
	 * 	The style desired by the service provider for the dataset at the specified index.
	 */
	public JCSymbolStyle IGraphLegendServices_getTimeSeriesStyle(int index);
	
	/**
	 * The graph legend calls this method to determine how many graph datasets (non-time series) this service provider is
	 * providing.  The graph legend should then call for metrics/styles at 0 through count-1.
	 * 
	 * @return
	 * 	The number of datasets being handled by this service provider.
	 * @throws InvalidEventMarkerException 
	 */
	public int IGraphLegendServices_getDatasetCount() throws InvalidEventMarkerException;
	
	/**
	 * The graph legend calls this method to determine how many time series datasets this service provider is
	 * providing.  The graph legend should then call for metrics/styles at 0 through count-1.
	 * 
	 * @return
	 * 	The number of time series datasets being handled by this service provider.
	 */
	public int IGraphLegendServices_getTimeSeriesDatasetCount();
	
	/**
	 * The graphlegend calls this method to determine if the graph is currently loading
	 * 
	 * @return
	 * 	True if the graph is currently loading, false otherwise
	 */
	public boolean IGraphLegendServices_isLoading();
	
	/**
	 * The graph legend calls this method to determine its hole value  An element with this value
	 * will be omitted from the labels.
	 * 
	 * @return
	 * 	The hole value
	 */
	public double IGraphLegendServices_getHoleValue();
	
	/**
	 * The graphlegend calls this method to determine if it can be reordered by the user
	 * 
	 * @return
	 * 	True if the legend can be reordered, false otherwise
	 */
	public boolean IGraphLegendServices_canReorder();
	
	/**
	 * The graph legend calls this method to determine if its rows have checkboxes that
	 * allow the selection of a row to be changed
	 * 
	 * @return True if the selection of the rows can be toggled.
	 */
	public boolean IGraphLegendServices_canChangeSelection();
	
	/**
	 * The graph legend calls this method to bring the selected row to the front of the list, if reordering is enabled.
	 * @param row The row to bring to the front
	 */
	public void IGraphLegendServices_bringToFront(int row);
	
	/**
	 * The graph legend calls this method to bring the selected row to the back of the list, if reordering is enabled.
	 * @param row The row to bring to the back
	 */
	public void IGraphLegendServices_sendToBack(int row);
	
	/**
	 * The graph legend calls this method to bring the selected row to the front of the list, if reordering is enabled.
	 * @param row The time series row to bring to the front
	 */
	public void IGraphLegendServices_bringTimeSeriesToFront(int row);
	
	/**
	 * The graph legend calls this method to bring the selected row to the back of the list, if reordering is enabled.
	 * @param row The time series row to bring to the back
	 */
	public void IGraphLegendServices_sendTimeSeriesToBack(int row);
	
	/**
	 * Notifies service provides that the selection of a row has been changed.
	 * 
	 * @param row The row in question
	 * @param isSelected Whether or not it is selected.
	 */
	public void IGraphLegendServices_selectionChanged(int row, boolean isSelected);

	/**
	 * Notifies service provides that the selection of a time series row has been changed.
	 * 
	 * @param row The row in question
	 * @param isSelected Whether or not it is selected.
	 */
	public void IGraphLegendServices_timeSeriesSelectionChanged(int row, boolean isSelected);
}
