package com.dorratra.introscope.ui.dataviewer;

import com.klg.jclass.chart.ChartDataView;
import com.klg.jclass.chart.ChartDataViewSeries;
import com.klg.jclass.chart.JCAxis;
import com.klg.jclass.chart.JCChart;
import com.klg.jclass.chart.JCTimeSeriesDataIndex;
import com.dorratra.ui.context.ContextualMenuHelper;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.JComponent;

/**
 * <code>KeyboardAccessibleJCChart</code> is a KeyboardAccessible version of the
 * Quest JCChart.
 */
public class KeyboardAccessibleJCChart
      extends JCChart
      implements Accessible {
   private static final long serialVersionUID = 7305539229091874473L;

   /**
    * Starts at -1 so the first forward step, with no shift pending, lands on index 0.
    */
   private int fCurrentDataView = 0;
   private int fCurrentDataSeries = 0;
   private int fCurrentDataPoint = -1;
   /**
    * Last axis position returned by doTimeSeries; null means the next scan returns the first hit
    * it meets.
    */
   private Point fCurrentTimePoint = null;
   private int fShift;
   private IModuleFeedbackChannel fFeedback;
   private AccessibleContext fAccessibleContext = null;
   private boolean fDoTimeSeries = false;
   
   /**
    * Constructor.
    * 
    * @param theFeedback the channel for warnings and debug output
    */
   public KeyboardAccessibleJCChart( IModuleFeedbackChannel theFeedback ) {
      fFeedback = theFeedback;
      getAccessibleContext().setAccessibleName(com.dorratra.ui.vpat.Messages.getString("JCChart.Title"));
      addFocusListener(new FocusAdapter() {
         @Override
         public void focusLost(FocusEvent theFocusEvent) {
            AccessibilityUtils.hideStandardToolTip(KeyboardAccessibleJCChart.this);
         }
      });
   }

   /**
    * Adds a custom border to the view to indicate when it has the focus.
    */
   public void addBorderFocus() {
      AccessibilityUtils.setWilyOnFocusBorder( this );
   }

   /** 
    * Returns the super's AccessibleContext, or, if there is none, a custom one
    * whose accessible role is PANEL.
    * @see java.awt.Component#getAccessibleContext()
    */
   @Override
   public AccessibleContext getAccessibleContext() {
      // Built once and cached. The constructor already calls this, so the fallback context is in
      // place before any listener runs.
      if (fAccessibleContext == null) {
         fAccessibleContext = super.getAccessibleContext();
         if (fAccessibleContext == null) {
            fAccessibleContext = new JCChartAccessibleContext();
         }
      }
      return fAccessibleContext;
   }
   
   private class JCChartAccessibleContext extends JComponent.AccessibleJComponent {
      
      /* (non-Javadoc)
       * @see javax.accessibility.AccessibleContext#getAccessibleRole()
       */
      @Override
      public javax.accessibility.AccessibleRole getAccessibleRole() {
         return AccessibleRole.PANEL;
      }
   }
   
	/**
	 * This method will select the next point in the chart
	 * and display the tool tip for the point.
	 */
	private void selectNextPoint(int theDirection) {
		// Only -1 (back) and 1 (forward) are accepted; anything else is logged and ignored.
		if (theDirection != -1 && theDirection != 1) {
			fFeedback.warn(Messages.getString("KeyboardAccessibleJCChart.InvalidDirectionParam"));
			return;
		}
		// While in time-series mode, axis annotations are stepped first. When none is left,
		// doTimeSeries clears the mode and stepping falls through to data points.
		if (fDoTimeSeries) {
			boolean result = doTimeSeries(theDirection);
			if (result)
				return;
		}
		int totalViews = getNumData();
		if (totalViews <= 0) {
			return;
		}

		ChartDataView aView = getDataView(fCurrentDataView);
		int totalSeries = aView.getNumSeries();
		if (totalSeries <= 0) {
			return;
		}

		// get the current tool tip
		ChartDataViewSeries aSeries = aView.getSeries(fCurrentDataSeries);
		int first = aSeries.getFirstPoint();
		int last = aSeries.getLastPoint();
		Point p = null;
		int loopCount = 0;
		while (p == null) {
			// there are not tool tips for the current point in the series,
			// advance to the next one (if the direction is forward)
			// previous one (if the direction is backward)
			if (++loopCount > 1000 ) {
				fFeedback.warn(com.dorratra.ui.vpat.Messages.getString("Log.DataPointNotFound"));
				return;
			}
			
			// the previous point may have been offset when searching
			// for the next point. so offset the current one before
			// incrementing from the original point to the next point.
			fCurrentDataPoint -= getShift();
			resetShift();

			// now increment to the desired point
			fCurrentDataPoint += theDirection;
			// Stepping before the first point moves to the last point of the previous series, then
			// the previous view. Wrapping past view 0 goes to the last view and tries the axis
			// annotations. If one is found, its tool tip is already shown, so the method returns.
			if (fCurrentDataPoint < first) {
				fCurrentDataSeries--;
				if (fCurrentDataSeries < 0) {
					fCurrentDataView--;
					if (fCurrentDataView < 0) {
						fCurrentDataView = totalViews - 1;
						boolean result = doTimeSeries(theDirection);
						if (result)
							fDoTimeSeries = true; 
					}
				}
				aView = getDataView(fCurrentDataView);
				if (fCurrentDataSeries < 0)
					fCurrentDataSeries = aView.getNumSeries() - 1;
				aSeries = aView.getSeries(fCurrentDataSeries);
				fCurrentDataPoint = aSeries.getLastPoint();
				if (fDoTimeSeries) 
					return;
			} else if (fCurrentDataPoint > last) {
				fCurrentDataSeries++;
				if (fCurrentDataSeries >= totalSeries) {
					fCurrentDataSeries = 0;
					fCurrentDataView++;
					if (fCurrentDataView >= totalViews) {
						fCurrentDataView = 0;
						boolean result = doTimeSeries(theDirection);
						if (result)
							fDoTimeSeries = true; 
					}
				}
				aView = getDataView(fCurrentDataView);
				aSeries = aView.getSeries(fCurrentDataSeries);
				fCurrentDataPoint = aSeries.getFirstPoint();		
				if (fDoTimeSeries) 
					return;
			}
			if (fFeedback.isDebugEnabled()) {
				fFeedback.debug(Messages.getString("KeyboardAccessibleJCChart.FirstLastPoint", new Object[] { //$NON-NLS-1$
					Integer.valueOf(aSeries.getFirstPoint()), 
					Integer.valueOf(aSeries.getLastPoint()) } ) );
				
				fFeedback.debug(Messages.getString("KeyboardAccessibleJCChart.DataViewSeriesPoint", new Object[] { //$NON-NLS-1$
					Integer.valueOf(fCurrentDataView), 
					Integer.valueOf(fCurrentDataSeries),
					Integer.valueOf(fCurrentDataPoint) } ) );
			}
			// An invalid index makes unpick throw. That counts as no point and the loop steps
			// again.
			try {
				p = unpick(fCurrentDataPoint, aSeries);
			}
			catch (Throwable e) {
				// the chart may throw if the point is invalid
				p = null;
			}
		}
		if (p != null) {
			// display the tool tip for the current point in the series
			AccessibilityUtils.showStandardToolTip( this, p );
		}
	}

	/**
	 * Steps along x-axis time-series annotations and shows the tool tip of the one found. Returns
	 * false, and leaves time-series mode, when there is none.
	 */
	private boolean doTimeSeries(int theDirection) {
		JCAxis xAxis = getChartArea().getXAxis(0);
		if (!xAxis.getHasTimeSeriesAnnotationData())
			return false;
		Rectangle bounds = xAxis.getAxisBounds();
		int charSize = xAxis.getDataView(0).getChartStyle(0).getSymbolSize();
		// Probes just below the axis middle. Example: y=200, height=20, symbol size 6 gives y=216.
		int y = bounds.y + (bounds.height/2) + charSize;
		int xStart = bounds.x;
		int xEnd = bounds.width + bounds.x;
		// scan the axis one pixel at a time
		int totalPoints = xEnd - xStart;
		Point pointFound = null;
		boolean doReturnPoint = false;
		// One pixel per step, left to right when forward and right to left when backward. Example:
		// x=10, width=100 scans 10..109 or 110..11.
		for (int i=0; i<totalPoints; i++) {
			int x;
			if (theDirection == 1)
				x = xStart + i;
			else
				x = xEnd - i;
			Point point = new Point(x, y);
			JCTimeSeriesDataIndex[] tsDataIndexes = xAxis.pick(point, 1);
			if (tsDataIndexes != null) {
				JCTimeSeriesDataIndex tsDataIndex = tsDataIndexes[0];
				int ind = tsDataIndex.getSeriesIndex();
				int dist = tsDataIndex.getDistance();
				// Only exact hits with a valid series count. Once the current point is passed, the
				// next hit is returned. If the current point is never met, nothing is returned and
				// the state resets.
				if (dist == 0 && ind > -1) {
	 				if (fCurrentTimePoint == null || doReturnPoint) {
						fCurrentTimePoint = point;
						pointFound = point;
						break;
					} else if (fCurrentTimePoint.equals(point)) {
						// then next point is a rollover too, return it
						doReturnPoint = true;
					}
				}
			}
		}
		if (pointFound != null) {
			AccessibilityUtils.showStandardToolTip( this, pointFound );
			return true;
		}
		fCurrentTimePoint = null;
		fDoTimeSeries = false;
		return false;
	}
	
	/**
	 * Increment the shift for arrow key amount after a failed attempt to go to next one
	 */
	protected synchronized void addShift() {
		fShift++;
	}
	
	/**
	 * Return the shift for arrow key amount
	 * @return the current shift
	 */
	protected synchronized int getShift() {
		return fShift;
	}
	
	/**
	 * Reset the shift from arrow key
	 */
	protected synchronized void resetShift() {
		fShift = 0;
	}
	
	/**
	 * This method will setup the key listener to capture certain keys and operate
	 * on certain keys in the UI.
	 */
	public void addKeyboardAccessibilityListener( final ContextualMenuHelper theHelper ) {
		addKeyListener(new KeyAdapter() {			
			/* (non-Javadoc)
			 * @see java.awt.event.KeyAdapter#keyPressed(java.awt.event.KeyEvent)
			 */
			@Override
			public void keyPressed( KeyEvent theKeyEvent ) {
				if (KeyboardAccessDefinitions.isPrevKey(theKeyEvent)) {
					selectNextPoint(-1);
				} else if (KeyboardAccessDefinitions.isNextKey(theKeyEvent)) {
					selectNextPoint(1);
				} else if (KeyboardAccessDefinitions.isRightClickKey(theKeyEvent)) {
					// Opens the context menu at the point computed from this chart's bounds.
					theHelper.showContextMenuIfNecessarySync(KeyboardAccessibleJCChart.this, 
								new Point(getX() + getWidth() / 2, getY() + getHeight() / 2));
				}
			}
		});
	}
	
	/**
	 * Returns the next point string x^y^series^point, where x, y are the coordinates, and series, point
	 * are indices of the data series represented by this view
	 * 
	 * @param series - the series index
	 * @param dataPt - the data point index
	 * @param direction - the direction of traversal
	 */
	public String getPoint(int series, int dataPt, int direction) {
		String nextPt = "";
		int totalViews = getNumData();
		if( totalViews <= 0 ) {
			return nextPt;
		}

		ChartDataView aView = getDataView(0);
		int totalSeries = aView.getNumSeries();
		if( totalSeries <= 0 ) {
			return nextPt;
		}

		// get the current tool tip
		ChartDataViewSeries aSeries  = aView.getSeries(series);
		int first = aSeries.getFirstPoint();
		int last  = aSeries.getLastPoint();
		Point p = null;

		// increment to the desired point
		dataPt = dataPt + direction;
		// Forward wrap goes to the next series, or series 0 after the last, and restarts at index
		// 0.
		if( direction == 1 && dataPt > last )	{
			if( ++series >= totalSeries )
				series = 0;
			aSeries = aView.getSeries(series);
			dataPt = 0;
		} else if( direction == -1 && dataPt < first )	{
			if( --series < 0 )
				series = totalSeries-1;
			aSeries = aView.getSeries(series);
			dataPt = aSeries.getLastPoint();
		}

		try	{ p = unpick(dataPt, aSeries); }
		catch (Throwable e)	{ p = null; }

		if (p != null)
			nextPt = p.x + "^" + p.y + "^" + series + "^" + dataPt;
		return nextPt;
	}
}
