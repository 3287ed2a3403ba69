package com.dorratra.introscope.ui.dataviewer;

import CH.ifa.draw.framework.FigureChangeListener;

import com.dorratra.introscope.flatfile.FlatFileEntry;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.ui.jhotdraw.IntroscopeComponentFigure;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.ui.jhotdraw.FigureAlreadyReleasedException;
import com.dorratra.ui.jhotdraw.KFigureAttributeConstants;
import com.dorratra.util.event.InvalidEventMarkerException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * The base class of all DataViewerFigures.
 */

public abstract class AMetricViewerFigure extends IntroscopeComponentFigure implements IDataViewingFigure, KFigureAttributeConstants, KMetricViewerConstants, KViewableMetricTypes
{
	/**
	 * The DataViewerServices which provides access to MOM
	 */
	private IDataViewerServices fDataViewerServices;

	/**
	 * The the metric data viewer which is used to display our data (in the form of actual data points).
	 */
	private AMetricViewer fMetricViewer;

	/**
	 * The DataProviderTracker is always responsible for the IDataProvider. Many DataViewerFigures can
	 * share these DataProviderTrackers to lookup the same data.
	 */
	private IDataProviderTracker fDataProviderTracker;

	/**
	 * The ESE Example (ESEDataProvider) or other IDataProvider.
	 */
	private MetricDataSource fDataProvider;

	/**
	 * used to indicate whether or not we want to see lables on the permanent overlays.
	 */
	private boolean fLabelsVisible;

	/**
	 * Should we show alert thresholds
	 */
	private boolean fHideAlertThresholds;

	/**
	 * Indicates whether this figure is owned by a container
	 */
	private boolean fInContainer;

	/**
	 * Whether the tracker of a data provider set after the MetricViewer was initialized, outside a
	 * container, waits to be started as the figure goes into its container.
	 */
	private boolean fTrackerAwaitsContainer;

	/**
	 * Indicates whether this figure's MetricViewer has run through each component initializer.
	 */
	private boolean fInitialized;

	/**
	 * Leaves every field at its Java default, so fDataProvider is null here, unlike the public
	 * constructor, which starts with an empty provider.
	 */
	protected AMetricViewerFigure()
	{
	}

	/**
	 * Construct a MetricViewerFigure with the given dataviewer services and container figure.
	 */
	public AMetricViewerFigure(IDataViewerServices dataViewerServices, Container parent)
	{
		super(parent);

		// Registering LabelsVisible lets the setAttribute and getAttribute overrides below handle
		// it as a String attribute.
		addSupportedAttribute("LabelsVisible");

		fDataViewerServices = dataViewerServices;
		fMetricViewer = null;
		fDataProviderTracker = null;
		// An empty provider, not null, so setDataProvider can call equals on it and setAttribute
		// can call isEmpty on the old provider without a null check.
		fDataProvider = MetricDataSource.createEmptyESEDataProvider();
		fLabelsVisible = true;
		fHideAlertThresholds = false;
		fInContainer = false;
		fInitialized = false;
	}

	/**
	 * Create the MetricViewer to display our metrics.
	 * 
	 * @return The new MetricViewer
	 */
	protected abstract AMetricViewer createMetricViewer();

	/**
	 * Return a new MetricViewer if not already instantiated.
	 * 
	 * @return This figure's MetricViewer
	 */
	protected final synchronized AMetricViewer getMetricViewer() throws FigureAlreadyReleasedException
	{
		// Builds the viewer on first use; a released figure makes initialization throw
		// FigureAlreadyReleasedException to the caller.
		if (!fInitialized)
		{
			initializeMetricViewer();
		}

		return fMetricViewer;
	}

	protected final IDataViewerServices getDataViewerServices()
	{
		return fDataViewerServices;
	}

	/**
	 * Allows the nominal type of ViewableMetricType[] to be converted to a runtime Set which is
	 * somewhat easier to manipulate.
	 */
	public Set<ViewableMetricType> getViewableMetricTypesSet()
	{
		// Duplicate types collapse into one entry and the array order is lost.
		return new HashSet<ViewableMetricType>(Arrays.asList(IDataViewingFigure_getViewableMetricTypes()));
	}

	public abstract ViewableMetricType[] IDataViewingFigure_getViewableMetricTypes();

	/**
	 * Convenience function for grabbing the whole buffered data set from IDataViewingFigures. The
	 * MetricViewerFigure will always delegate this to its MetricViewer.
	 */
	public final FlatFileEntry[] snapshotValues() throws InvalidEventMarkerException
	{
		try
		{
			return getMetricViewer().snapshotValues();
		}
		catch (FigureAlreadyReleasedException e)
		{
			// A released figure yields an empty array, never null.
			return new FlatFileEntry[0];
		}
	}

	public void setAttribute(String name, Object value)
	{
		try
		{
			if (name.equals("DataProvider"))
			{
				if (value == null)
				{
					// if the client passes in null, this means
					// reset.
					value = MetricDataSource.createEmptyESEDataProvider();
				}

				// Get the original DataProvider before its reset
				MetricDataSource oldDataProvider = getDataProvider();

				// reset the DataProvider.
				setDataProvider((MetricDataSource) value);

				// Is this a figure that was previously
				// connected and is now disconnected
				if (!oldDataProvider.isEmpty() && ((MetricDataSource) value).isEmpty())
				{
					// We need to reinitialize our MetricViewer to account
					// for the disconnect
					resetMetricViewer();
				}
			}
			else if (name.equals("LabelsVisible"))
			{
				// The value must be a String; null or anything other than "true" (any case) turns
				// labels off.
				setLabelsVisible(Boolean.valueOf((String) value).booleanValue());
			}
			else
			{
				super.setAttribute(name, value);
			}
		}
		catch (FigureAlreadyReleasedException e)
		{
			// If the figure that we are setting attributes for
			// has been released, don't set any more attributes.
		}
	}

	public Object getAttribute(String name)
	{
		if (name.equals("DataProvider"))
		{
			return getDataProvider();
		}
		else if (name.equals("LabelsVisible"))
		{
			// Returned as a String so it round-trips through setAttribute, which parses a String.
			return new Boolean(getLabelsVisible()).toString();
		}
		else if (name.equals("ViewableMetricTypes"))
		{
			return IDataViewingFigure_getViewableMetricTypes();
		}
		else
		{
			return super.getAttribute(name);
		}
	}

	public boolean getLabelsVisible()
	{
		return fLabelsVisible;
	}

	/**
	 * Handles setting of the LabelsVisible attribute on the figure. The MetricViewer is only
	 * updated when this figure is in a container.
	 */
	public void setLabelsVisible(boolean labelsVisible) throws FigureAlreadyReleasedException
	{
		if (labelsVisible != fLabelsVisible)
		{
			fLabelsVisible = labelsVisible;

			// Outside a container only the field changes; initializeMetricViewer pushes
			// fLabelsVisible to the viewer when it runs.
			if (isInContainer())
			{
				getMetricViewer().setLabelsVisible(labelsVisible);
			}

			// Listeners are notified only when the value actually changes.
			changed();
		}
	}

	public boolean getHideThresholdValues()
	{
		return fHideAlertThresholds;
	}
	
	public void setHideThresholdValues(boolean bHide) throws FigureAlreadyReleasedException
	{
		if (fHideAlertThresholds != bHide)
		{
			fHideAlertThresholds = bHide;
			
            if (isInContainer())
            {
                getMetricViewer().setHideThresholdValues(fHideAlertThresholds);
            }
			
			changed();
		}
	}
	
	protected MetricDataSource getDataProvider()
	{
		return fDataProvider;
	}

	/**
	 * When the data has changed underneath a data provider, we must reset it by going to null and
	 * then back to the original instance.
	 */
	protected synchronized void resetDataProvider()
	{
		MetricDataSource ds = getDataProvider();
		if (ds != null)
		{
			setDataProvider(null);
			fDataProvider = null;
			setDataProvider(ds);
		}
	}

	/**
	 * Assign a new DataProvider to this figure and discard our old
	 * IDataProviderTracker. NOTE: If you need to reset ourselves, call
	 * resetDataProvider instead, since this function will do nothing if the
	 * DataProvider is the same
	 */
	protected synchronized void setDataProvider(MetricDataSource dataProvider)
	{
		try
		{
			// If dataProvider is different from what we currently have...
			if ((fDataProvider == null) || !fDataProvider.equals(dataProvider))
			{
				// If we have an old DataProviderTracker, stop it if we are
				// in a container and notify our peers that it is being deleted.
				if (fDataProviderTracker != null)
				{
					// The tracker is only started while in a container, so it is only stopped
					// then.
					if (isInContainer())
					{
						fDataProviderTracker.IDataProviderTracker_stopTracking();
					}

					// Subclasses are notified before the field is cleared, so the hook still
					// receives the old tracker.
					noticeDataProviderTrackerDeleted(fDataProviderTracker);
					// A null argument ends here: the old tracker is discarded but fDataProvider
					// keeps its previous value.
					fDataProviderTracker = null;
				}

				// create a new DataProviderTracker if necessary
				if (dataProvider != null)
				{
					fDataProvider = dataProvider;
					// (the tracker's created notice may itself initialize the MetricViewer, which then starts it)
					boolean initializedBefore = fInitialized;

					// The services may return null; then no hook fires and nothing is tracked.
					fDataProviderTracker = getDataViewerServices().IDataViewerServices_createDataProviderTracker(fDataProvider);

					if (fDataProviderTracker != null)
					{
						noticeDataProviderTrackerCreated(fDataProviderTracker);

						// If we are in a container...
						if (isInContainer())
						{
							// Tracking needs the monitor, which createSubscriptionSetMonitor
							// builds during initialization.
							fDataProviderTracker.IDataProviderTracker_startTracking(getMonitor());
						}
						else
						{
							// addToContainer starts it when initializeMetricViewer no longer will
							fTrackerAwaitsContainer = initializedBefore;
						}
					}
				}

				// All done!
				changed();
			}
		}
		catch (FigureAlreadyReleasedException e)
		{
			// If the figure is dead, setting its data provider
			// is pretty uninteresting anyway.
		}

	}

	protected final IDataProviderTracker getDataProviderTracker()
	{
		return fDataProviderTracker;
	}

	protected final MetricDataSource getMetricDataSource()
	{
		return fDataProvider;
	}

	// Hooks for subclasses that want to know when IDataProviderTrackers
	// are created and destroyed.
	protected void noticeDataProviderTrackerCreated(IDataProviderTracker dataProviderTracker) throws FigureAlreadyReleasedException
	{
	}

	protected void noticeDataProviderTrackerDeleted(IDataProviderTracker dataProviderTracker) throws FigureAlreadyReleasedException
	{
	}

	protected final boolean isInContainer()
	{
		return fInContainer;
	}

	public final void addToContainer(FigureChangeListener c)
	{
		if (!isInContainer())
		{
			try
			{
				// Initialization comes first; if it throws, fInContainer stays false, so
				// removeFromContainer will not call release. super.addToContainer runs either way.
				initializeMetricViewer();
				if (fTrackerAwaitsContainer && (fDataProviderTracker != null))
				{
					fDataProviderTracker.IDataProviderTracker_startTracking(getMonitor());
				}
				fTrackerAwaitsContainer = false;
				fInContainer = true;
			}
			catch (FigureAlreadyReleasedException e)
			{
				// If we cannot initialize our MetricViewer, we're probably torn
				// down already. Since we'll never draw anything anyway, don't
				// actually consider ourselves in a container.
			}
		}

		super.addToContainer(c);
	}

	public final void removeFromContainer(FigureChangeListener c)
	{
		// release runs at most once per add, because fInContainer is cleared right after it.
		super.removeFromContainer(c);

		if (isInContainer())
		{
			release();
			fInContainer = false;
		}
	}

	/**
	 * On the first draw of the figure, initialize our contained MetricViewer.
	 */
	public void draw(Graphics g)
	{
		if (!fInitialized)
		{
			try
			{
				// A released figure still draws whatever component it already holds.
				initializeMetricViewer();
			}
			catch (FigureAlreadyReleasedException e)
			{
				// The figure has already been released; just draw what we have.
			}
		}

		super.draw(g);
	}

	/**
	 * Perform any component initialization required to complete our our MetricViewer. Remember that
	 * this needs to be idempotent, since its done lazily but only once.
	 */
	protected synchronized void initializeMetricViewer() throws FigureAlreadyReleasedException
	{
		if (!fInitialized)
		{
			// The monitor is created before tracking starts, because startTracking takes
			// getMonitor().
			createSubscriptionSetMonitor();

			if (fDataProviderTracker != null)
			{
				fDataProviderTracker.IDataProviderTracker_startTracking(getMonitor());
			}
			fTrackerAwaitsContainer = false;

			fMetricViewer = createMetricViewer();
			// The viewer copies the current controls and interaction settings; later changes reach
			// it through noticeControlsVisibleChange and noticeInteractionEnabledChange.
			fMetricViewer.setControlsVisible(isControlsVisible());
			fMetricViewer.setInteractionEnabled(isInteractionEnabled());
			// If the background color of this figure has been explicitly set,
			// assign this to the AMetricViewer
			Color backgroundColor = getBackColor();
			if (backgroundColor != null)
			{
				fMetricViewer.setBackground(backgroundColor);
			}
			else
			{
				fMetricViewer.setBackground(ESEWidget.kDefaultBackgroundColor);
			}
			// If the border of this figure has been explicitly set,
			// assign this to the AMetricViewer
			Border border = getBorder();
			if (border != null)
			{
				fMetricViewer.setBorder(border);
			}
			else
			{
				fMetricViewer.setBorder(ESEWidget.kDefaultBorder);
			}

			// Find out if we're disconnected. If so, we should show a
			// no data state instead of a completely blank metric viewer.
			if (((MetricDataSource) getAttribute("DataProvider")).isEmpty())
			{
				// A disconnected figure shows a no-data state instead of an empty viewer.
				fMetricViewer.enterNoDataStateIfNecessary();
			}

			setComponent(fMetricViewer);
			// Set only after every step completes; if any step throws, the next call repeats all
			// of them, including monitor creation.
			fInitialized = true;
		}

		// Runs on every call, even when already initialized, so each call re-applies the current
		// label setting.
		fMetricViewer.setLabelsVisible(fLabelsVisible);
	}

	protected synchronized void teardownMetricViewer()
	{
		if (fInitialized)
		{
			if (fDataProviderTracker != null)
			{
				// Tracking stops before the component is dropped and the monitor is torn down.
				fDataProviderTracker.IDataProviderTracker_stopTracking();
			}

			// Cause the MetricViewerFigure to break its association with its
			// MetricViewer. This will prevent any more attribute setting on
			// the AMetricViewer.
			setComponent(null);

			if (fMetricViewer != null)
			{
				fMetricViewer.teardownMetricViewer();
				fMetricViewer = null;
			}

			teardownSubscriptionSetMonitor();
			// Clearing the flag lets the next getMetricViewer or draw build a fresh viewer.
			fInitialized = false;
		}
	}

	/* Discard our current MetricViewer and create a new one */
	protected synchronized void resetMetricViewer() throws FigureAlreadyReleasedException
	{
		// teardownComponentFigure also runs teardownMetricViewer here, which already clears
		// fInitialized.
		teardownComponentFigure();
		fInitialized = false;
		initializeMetricViewer();
	}

	protected void noticeInteractionEnabledChange()
	{
		invalidate();

		// Before initialization there is no viewer; it picks up the setting when it is created.
		if (fMetricViewer != null)
		{
			fMetricViewer.setInteractionEnabled(isInteractionEnabled());
		}
	}

	protected void noticeControlsVisibleChange()
	{
		invalidate();

		// Before initialization there is no viewer; it picks up the setting when it is created.
		if (fMetricViewer != null)
		{
			fMetricViewer.setControlsVisible(isControlsVisible());
		}
	}

	/**
	 * Returns the tooltip of the component at the given point. If there is no
	 * JComponent at that point, returns null.
	 */
	public String getToolTipText(Point point) throws FigureAlreadyReleasedException
	{
		// Forces viewer initialization if it has not happened yet.
		Component component = getMetricViewer().findComponentAt(point);

		if ((component != null) && (component instanceof JComponent))
		{
			return ((JComponent) component).getToolTipText();
		}

		return null;
	}

	// We need a subscription set monitor so that we are aware of our query
	// parameters changing
	abstract public ISubscriptionSetMonitor getMonitor();

	abstract protected void createSubscriptionSetMonitor();

	abstract protected void teardownSubscriptionSetMonitor();

	protected void teardownComponentFigure()
	{
		super.teardownComponentFigure();
		teardownMetricViewer();
	}

	// Return the full preferred size for the component. Without a
	// MetricViewer we don't know our full, preferred size, so just
	// return what Figure.size() returns.
	public Dimension getFullSize()
	{
		if (fMetricViewer == null)
		{
			// Without a viewer only the figure's own size is known.
			return this.size();
		}
		else
		{
			return fMetricViewer.getFullSize();
		}
	}

	/**
	 * Used for csv exporting
	 */
	public String getPoint(int series, int dataPt, int direction)
	{
		// This base figure contributes no CSV data; it returns an empty string, not null.
		return "";
	}

	/**
	 * Used for csv exporting
	 */
	public String getExportHeader()
	{
		return "";
	}
}
