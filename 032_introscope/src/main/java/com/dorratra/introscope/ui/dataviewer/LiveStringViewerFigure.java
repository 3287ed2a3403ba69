/*
 * Defines the diagram figure for the live string viewer. It declares which metric, item and data
 * kinds the viewer accepts, creates LiveStringMetricViewer instances for itself, and stores the
 * text style that those viewers copy from it. Font name, style and size, text alignment and text
 * color are exposed as named attributes. Setting one of them rebuilds the font or field, then
 * calls resetMetricViewer and changed(). A change of data provider also calls resetMetricViewer.
 */
package com.dorratra.introscope.ui.dataviewer;

import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.spec.server.type.CalculatorItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.spec.server.type.SimpleAlertItemType;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.ui.jhotdraw.FigureAlreadyReleasedException;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;

/**
 * Figure for single or multiple last value. Displays latest quantum on screen.
 * 
 */
public class LiveStringViewerFigure extends ALiveMetricViewerFigure implements KESEWidgetTypes
{
	private static final long serialVersionUID = 5502116432985600408L;

	/**
	 * Constructor.
	 * 
	 */
	public LiveStringViewerFigure()
	{
		super();
	}

	/**
	 * Constructor.
	 * 
	 * @param viewerServices
	 *            services the viewer will need to acquire, not <code>null</code>
	 * @param parent
	 *            object containing figure for model/view mapping
	 */
	public LiveStringViewerFigure(IDataViewerServices viewerServices, Container parent)
	{
		// The five names registered below are handled by this class's setAttribute and
		// getAttribute. The defaults then go through that overriding setAttribute, so they also
		// call resetMetricViewer.
		super(viewerServices, parent);
		
		/*
		 * set supported Attributes
		 */
		addSupportedAttribute("TextAlign"); //$NON-NLS-1$
		addSupportedAttribute("TextColor"); //$NON-NLS-1$
		addSupportedAttribute("FontName"); //$NON-NLS-1$
		addSupportedAttribute("FontStyle"); //$NON-NLS-1$
		addSupportedAttribute("FontSize"); //$NON-NLS-1$
		// set default values for new figures
		setAttribute("TextAlign", new Integer(0)); //$NON-NLS-1$
		// Only this constructor sets these defaults; the no-argument constructor leaves
		// fTextAlignment at 0 and fTextColor null until attributes are applied.
		setAttribute("TextColor", Color.black); //$NON-NLS-1$
	}

	protected void noticeDataProviderTrackerCreated(IDataProviderTracker dataProviderTracker) throws FigureAlreadyReleasedException
	{
		super.noticeDataProviderTrackerCreated(dataProviderTracker);

		// Marked after the superclass has handled the tracker, because this viewer shows only one
		// timeslice, the latest quantum.
		dataProviderTracker.setSingleTimesliceDataViewer(true);
	}

	/**
	 * Returns a unique name of the kind of viewer this is.
	 * 
	 * @see com.dorratra.introscope.ui.dataviewer.IDataViewingFigure#IDataViewingFigure_getViewerType()
	 * @return a unique name of the viewer, never <code>null</code>
	 */
	public String IDataViewingFigure_getViewerType()
	{
		return "LiveString"; //$NON-NLS-1$
	}

	public String IDataViewingFigure_getViewerNameKey()
	{
		// LiveStringMetricViewer uses the same key to name the widget in its no-data-provider
		// message.
		return "StringViewerWidgetNameKey"; //$NON-NLS-1$
	}

	public boolean IDataViewingFigure_canViewSingleMetric()
	{
		return true;
	}

	public boolean IDataViewingFigure_canViewMultipleMetrics()
	{
		return true;
	}

	public boolean IDataViewingFigure_canViewLiveData()
	{
		return true;
	}

	public boolean IDataViewingFigure_canViewHistoricalData()
	{
		return false;
	}

	public boolean IDataViewingFigure_canViewAlert()
	{
		return true;
	}

	public boolean IDataViewingFigure_alertMustAccompanyMetrics()
	{
		return true;
	}

	public boolean IDataViewingFigure_canViewMetricPath()
	{
		return false;
	}

	public KViewableMetricTypes.ViewableMetricType[] IDataViewingFigure_getViewableMetricTypes()
	{
		// A new array is built on each call, so each caller gets its own copy.
		KViewableMetricTypes.ViewableMetricType[] viewableMetricTypes =
		{ KViewableMetricTypes.ViewableMetricType.kStringMetricType,
				KViewableMetricTypes.ViewableMetricType.kDateMetricType,
				KViewableMetricTypes.ViewableMetricType.kNumericMetricType };
		return viewableMetricTypes;
	}

	protected ALiveMetricViewer createLiveMetricViewer(ISubscriptionSetMonitor monitor)
	{
		return new LiveStringMetricViewer(this, getDataViewerServices(), monitor);
	}

	public ItemType[] getSupportedItemTypes()
	{
		ItemType[] types =
		{ CalculatorItemType.kCalculatorItemType, MetricItemType.kMetricItemType,
				MetricGroupingItemType.kMetricGroupingItemType, SimpleAlertItemType.kSimpleAlertItemType };
		return types;
	}

	// #########################################################################################################################
	//
	// Attribute handling
	//
	// #########################################################################################################################

	public void setAttribute(String name, Object value)
	{
		// Each font attribute keeps the other two font properties; for example, FontSize 14
		// applied to Helvetica plain 12 gives Helvetica plain 14. The casts expect a String for
		// FontName, an Integer for style, size and alignment, and a Color for TextColor. The field
		// changes before resetMetricViewer can throw, so a released figure still keeps the new
		// value.
		try
		{
			if (name.equals("FontName")) //$NON-NLS-1$
			{
				fFont = new Font((String) value, fFont.getStyle(), fFont.getSize());
				resetMetricViewer();
				changed();
			}
			else if (name.equals("FontStyle")) //$NON-NLS-1$
			{
				fFont = new Font(fFont.getFamily(), ((Integer) value).intValue(), fFont.getSize());
				resetMetricViewer();
				changed();
			}
			else if (name.equals("FontSize")) //$NON-NLS-1$
			{
				fFont = new Font(fFont.getFamily(), fFont.getStyle(), ((Integer) value).intValue());
				resetMetricViewer();
				changed();
			}
			else if (name.equals("TextAlign")) //$NON-NLS-1$
			{
				fTextAlignment = ((Integer) value).intValue();
				resetMetricViewer();
				changed();
			}
			else if (name.equals("TextColor")) //$NON-NLS-1$
			{
				fTextColor = (Color) value;
				resetMetricViewer();
				changed();
			}
			else
			{
				// Names other than these five go to the superclass.
				super.setAttribute(name, value);
			}
		}
		catch (FigureAlreadyReleasedException e)
		{
			/*
			 * Even if we are released we remember the font.
			 */
		}
	}

	public Object getAttribute(String name)
	{
		// The int results are autoboxed to Integer, which matches the Integer casts in
		// setAttribute, so a value read here can be set back unchanged.
		if (name.equals("FontName")) //$NON-NLS-1$
			return getFont().getFamily();
		else if (name.equals("FontStyle")) //$NON-NLS-1$
			return getFont().getStyle();
		else if (name.equals("FontSize")) //$NON-NLS-1$
			return getFont().getSize();
		else if (name.equals("TextAlign")) //$NON-NLS-1$
			return getTextAlignment();
		else if (name.equals("TextColor")) //$NON-NLS-1$
			return getTextColor();
		else
			return super.getAttribute(name);
	}

	/**
	 * Returns the figure's text font, which LiveStringMetricViewer copies when it is constructed.
	 */
	public Font getFont()
	{
		return fFont;
	}

	private Font fFont = new Font("Helvetica", Font.PLAIN, 12); //$NON-NLS-1$

	public int getTextAlignment()
	{
		return fTextAlignment;
	}

	private int fTextAlignment;

	public Color getTextColor()
	{
		return fTextColor;
	}

	private Color fTextColor;
	

	protected synchronized void setDataProvider(MetricDataSource dataProvider)
	{
		// The old provider is read before super replaces it, and the viewer is reset only when the
		// new provider differs by equals.
		MetricDataSource oldDataProvider = getDataProvider();	
		super.setDataProvider(dataProvider);
		try
		{
			if (!(oldDataProvider.equals(dataProvider))) 			
			{
				resetMetricViewer();
			}
		}
		catch (FigureAlreadyReleasedException e)
		{
			// Do Nothing
		}
	}	
}
