/*
 * Shows the latest value of each subscribed metric as one row per subscription, stacked in a
 * vertical BoxLayout panel inside a scroll pane. Subscription-set events arrive through the do*
 * callbacks on the Swing thread. Inserts and removals edit a single row, while changes, moves and
 * whole-set changes rebuild every row through resetLiveViewerSync. fLabels and the children of
 * fContainerPanel are kept index-aligned, and the no-data-provider message is cleared before rows
 * are added so it cannot shift that alignment. updateLabelFromValue turns each data value into
 * text and may swap the row's component between single-line, multi-line and value-only kinds
 * before it sets the text.
 */
package com.dorratra.introscope.ui.dataviewer;

import CH.ifa.draw.framework.Figure;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.introscope.ui.IStringValueHandler;
import com.dorratra.introscope.ui.PrettyFullAttributeMultiLineValueLabel;
import com.dorratra.introscope.ui.PrettyFullAttributeValueLabel;
import com.dorratra.introscope.util.subscription.ISubscriptionSetFilter;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.ui.swing.ExtendedJLabel;
import com.dorratra.ui.swing.ExtendedJScrollPane;
import com.dorratra.ui.swing.LeftClickProgagatingPanel;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.ArrayUtilities;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * Displays the last data quantum of an array of metrics. Uses labels
 * arranged in a column.
 * 
 */
public class LiveStringMetricViewer extends ALiveMetricViewer
{
	private static final long serialVersionUID = 1873148448106204738L;

	/**
	 * Scrollbar policy used while controls are visible; noticeControlsVisibleChange switches both
	 * scrollbars to NEVER otherwise.
	 */
	private static final int kHorizontalScrollbarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED;

	private static final int kVerticalScrollbarPolicy = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED;

	/**
	 * One handler per subscription, in subscription order, and entry i is also child i of
	 * fContainerPanel. The concrete class of each entry (single-line, multi-line or value-only)
	 * can change per update, as updateLabelFromValue decides.
	 */
	private IStringValueHandler[] fLabels;
	private JPanel	fContainerPanel;

	private ExtendedJScrollPane fScrollPane;
	
	/**
	 * True while the no-data-provider message sits at index 0 of fContainerPanel with no matching
	 * fLabels entry; insertLabel and resetLiveViewerSync clear it.
	 */
	private boolean fShowingEmptyDataProviderView;


	/**
	 * Constructor.
	 * 
	 * @param owningFigure
	 *            owning figure, not <code>null</code>
	 * @param viewerServices
	 *            services the viewer will need to acquire, not <code>null</code>
	 * @param monitor
	 *            monitor to notify changes to viewer, not <code>null</code>
	 */
	public LiveStringMetricViewer(Figure owningFigure, IDataViewerServices viewerServices,
			ISubscriptionSetMonitor monitor)
	{
		super(owningFigure, viewerServices, monitor);

		// The Y_AXIS BoxLayout stacks rows top to bottom and places each one by its alignmentX,
		// which the labels take from getComponentAlignment.
		fContainerPanel = new LeftClickProgagatingPanel();
		
		fContainerPanel.setLayout(new BoxLayout(fContainerPanel,BoxLayout.Y_AXIS));
		
		fContainerPanel.setBackground(getBackground());
		fContainerPanel.setBorder(null);
		
		fScrollPane = new ExtendedJScrollPane(fContainerPanel, kVerticalScrollbarPolicy,
				kHorizontalScrollbarPolicy);
		fScrollPane.setBorder(null);
		add(fScrollPane);

		// Starts empty rather than null, so the array is usable before resetViewerSync runs.
		fLabels = new IStringValueHandler[0];
		fShowingEmptyDataProviderView = false;

		// take text font, alignment and color from the owning figure
		Figure genericFigure = getOwningFigure();
		// Text style is copied here, before resetViewerSync. Labels built later by
		// createSingleLineLabel use these values; without a LiveStringViewerFigure the field
		// defaults (Helvetica plain 12, left, black) apply.
		if (genericFigure instanceof LiveStringViewerFigure)
		{
			LiveStringViewerFigure figure = (LiveStringViewerFigure) genericFigure;
			setTextFont(figure.getFont());
			setTextAlignment(figure.getTextAlignment());
			setTextColor(figure.getTextColor());
		}

		resetViewerSync();
	}

	@Override
	public void setBackground(Color bg)
	{
		super.setBackground(bg);

		// fContainerPanel is null if this runs before the constructor has assigned it, so the
		// panel is kept in step only once it exists.
		if (fContainerPanel != null)
			fContainerPanel.setBackground(getBackground());
	}

	@Override
	protected void doInitializeEmptyDataProviderView()
	{
		fShowingEmptyDataProviderView = true;
		
		IStringLocalizer localizer = getDataViewerServices().IDataViewerServices_getGenericServices()
				.IGenericServices_getStringLocalizer();
		String widgetName = localizer.IStringLocalizer_getLocalizedString(getClientLocale(),
				"StringViewerWidgetNameKey"); //$NON-NLS-1$
		String defaultTitle = localizer.IStringLocalizer_getFormattedLocalizedString(getClientLocale(),
				"Viewer_Message_No_Data_Provider", widgetName); //$NON-NLS-1$

		ExtendedJLabel label = new ExtendedJLabel(defaultTitle);
		
		label.setFont(getTextFont());
		label.setForeground(getTextColor());
		label.setAlignmentX(getComponentAlignment());
		
		AccessibilityUtils.setWilyOnFocusBorder(label);
		
		// Added at index 0 without an fLabels entry, which is why insertLabel empties the panel
		// while fShowingEmptyDataProviderView is set.
		fContainerPanel.add(label, 0);
	}

	protected final ISubscriptionSetFilter getMetricTypeFilter()
	{
		return null;
	}

	/**
	 * Whole-set changes, per-subscription changes and moves all rebuild every row through
	 * handleReset, whereas inserts and removals edit one row in place.
	 */
	public void doEntireSetChanged() throws InvalidEventMarkerException
	{
		SwingAssertion.assertSwingSafe();
		handleReset();
	}

	public void doSubscriptionChanged(int index) throws InvalidEventMarkerException
	{
		SwingAssertion.assertSwingSafe();
		handleReset();
	}

	public void doSubscriptionInserted(int index) throws InvalidEventMarkerException
	{
		SwingAssertion.assertSwingSafe();
		insertLabel(index);
	}

	public void doSubscriptionRemoved(int index)
	{
		SwingAssertion.assertSwingSafe();
		removeLabel(index);
	}

	public void doSubscriptionMoved(int oldIndex, int newIndex) throws InvalidEventMarkerException
	{
		SwingAssertion.assertSwingSafe();
		handleReset();
	}

	public void doDatasetChanged(int index) throws InvalidEventMarkerException
	{
		SwingAssertion.assertSwingSafe();
		// Only this subscription's row is refreshed, using its own latest quantum.
		long quantum = getLatestQuantumForSubscription(index);
		updateValue(index, quantum);
	}

	public void doQuantumChanged(long quantum) throws InvalidEventMarkerException
	{
		SwingAssertion.assertSwingSafe();
		int count = getSubscriptionCount();
		// The quantum argument is not used here; each row is refreshed with its own subscription's
		// latest quantum.
		for (int index = 0; index < count; index++)
			updateValue(index, getLatestQuantumForSubscription(index));
	}

	private void handleReset() throws InvalidEventMarkerException
	{
		resetLiveViewerSync();
	}

	protected void clearViewerSync()
	{
		SwingAssertion.assertSwingSafe();
		// removeAll on the viewer also drops the scroll pane, so it is added back before the row
		// panel is emptied.
		removeAll();
		add(fScrollPane); // always have scroll pane
		
		fContainerPanel.removeAll();
		fContainerPanel.revalidate();
	}

	protected void resetLiveViewerSync() throws InvalidEventMarkerException
	{
		clearViewerSync();
		/*
		 * It is possible we will now put stuff in the viewer, turn off the
		 * empty data provider view.
		 */
		fShowingEmptyDataProviderView = false;
		
		int count = getSubscriptionCount();
		
		// The array is sized to the current subscription count, so fLabels and the panel children
		// line up again; for example, three subscriptions give rows 0 to 2.
		fLabels = new IStringValueHandler[count];

		for (int i = 0; i < count; i++)
		{
			fLabels[i] = createSingleLineLabel(i);

			fContainerPanel.add((Component)fLabels[i], i);

			// Rows without data stay as blank single-line labels.
			if (hasData(i))
			{
				long quantum = getLatestQuantumForSubscription(i);
				updateValue(i, quantum);
			}
		}

		fContainerPanel.revalidate();
		fContainerPanel.repaint();
	}

	private PrettyFullAttributeValueLabel createSingleLineLabel(int index) throws InvalidEventMarkerException
	{
		PrettyFullAttributeValueLabel label = new PrettyFullAttributeValueLabel(getGenericServices(),
				getMetricForSubscription(index), false, getMetricDecorationServices().IMetricDecorationServices_shouldShowDomain(), getClientLocale());
		
		label.setFont(getTextFont());
		label.setAlignmentX(getComponentAlignment());
		label.setForeground(getTextColor());
		// The height is measured after the font is set, so a larger font gives a taller row. The
		// width is fixed at 200 pixels for both the minimum and the preferred size.
		int labelHeight= label.getPreferredSize().height;
		label.setMinimumSize(new Dimension(200,labelHeight));
		label.setPreferredSize(new Dimension(200,labelHeight));
		label.setOpaque(false);;

		return label;
	}

	private PrettyFullAttributeMultiLineValueLabel createMultiLineLabel(int index) throws InvalidEventMarkerException
	{
		PrettyFullAttributeMultiLineValueLabel label = new PrettyFullAttributeMultiLineValueLabel(
				getGenericServices(), getMetricForSubscription(index), getMetricDecorationServices()
						.IMetricDecorationServices_shouldShowDomain(), getClientLocale());
		/*
		 * Set fonts specifically as defaults.
		 */
		label.setFont(KMetricViewerConstants.kDashboardLabelFont);
		// Unlike single-line rows, these ignore the figure's text font, color and alignment.
		label.setForeground(KMetricViewerConstants.kDashboardLabelForegroundColor);
		label.setOpaque(false);;

		return label;
	}

	private void updateValue(int index, long quantum) throws InvalidEventMarkerException
	{
		// A null value from getQuantumValue is treated by updateLabelFromValue the same as absent
		// data.
		IMetricDataValue value = getQuantumValue(index, quantum);
		updateLabelFromValue(index, value);
	}

	@Override
	protected void noticeLiveInteractionEnabledChange() throws InvalidEventMarkerException
	{
		fScrollPane.setEnabled(isInteractionEnabled());
		super.noticeLiveInteractionEnabledChange();
	}

	@Override
	protected void noticeControlsVisibleChange()
	{
		// With controls hidden, both scrollbars are forced to NEVER; otherwise the as-needed
		// defaults return.
		fScrollPane.setHorizontalScrollBarPolicy(isControlsVisible() ? kHorizontalScrollbarPolicy
				: ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		fScrollPane.setVerticalScrollBarPolicy(isControlsVisible() ? kVerticalScrollbarPolicy
				: ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		super.noticeControlsVisibleChange();
	}

	protected void noticeLiveLabelsVisibleChanged() throws InvalidEventMarkerException
	{
		// Running updateLabelFromValue again for every row lets useLabelForValue choose the
		// value-only or labelled kind again under the new isLabelsVisible setting.
		for (int i = 0; i < fLabels.length; i++)
		{
			IMetricDataValue value = getQuantumValue(i, getLatestQuantumForSubscription(i));
			updateLabelFromValue(i, value);
		}
		fContainerPanel.invalidate();
	}

	/**
	 * Update the label with the given value. If value is <code>null</code> or
	 * absent in the data set then clear label.
	 * 
	 * @param index
	 * @param value
	 * @throws InvalidEventMarkerException
	 */
	private void updateLabelFromValue(int index, IMetricDataValue value) throws InvalidEventMarkerException
	{
		// Absent data always falls back to an empty single-line label, even when labels are
		// hidden.
		if (value == null || value.dataIsAbsent())
		{
			useSingleLineLabel(index);
			fLabels[index].IStringValueHandler_unsetValue();
		}
		else
		{
			// Timestamp metrics hold a long that java.util.Date reads as milliseconds since the
			// epoch; Date.toString renders it in the JVM's default time zone.
			if (TypeInquisitor.isTimestamp(getMetricForSubscription(index).getAttributeType()))
			{
				assert value instanceof LongTimeslicedValue;
				long longValue = ((LongTimeslicedValue) value).getValue();
				String stringValue = new Date(longValue).toString();
				// The row kind is switched before the value is set, because a switch puts a new,
				// empty handler in fLabels[index].
				useLabelForValue(index, stringValue);
				fLabels[index].IStringValueHandler_setValue(stringValue);
			}
			else
			{
				String stringValue = value.getValueAsString();
				useLabelForValue(index, stringValue);
				fLabels[index].IStringValueHandler_setValue(stringValue);
			}
		}
	}

	private void insertLabel(int index) throws InvalidEventMarkerException
	{
		if(fShowingEmptyDataProviderView) 
		{
			/*
			 * It is possible we could have been showing the no-DataProvider view, clear all our labels out
			 */
			fContainerPanel.removeAll();
			fLabels = new IStringValueHandler[0];
			fShowingEmptyDataProviderView = false;
		}
		
		PrettyFullAttributeValueLabel label = createSingleLineLabel(index);
		
		// The array and the panel both insert at index, shifting later rows down by one; for
		// example, inserting at 1 into rows [a, b] gives [a, new, b].
		fLabels = (IStringValueHandler[]) ArrayUtilities.insertElementIntoObjectArray(fLabels, label, index,
				IStringValueHandler.class);
		
		fContainerPanel.add((Component)fLabels[index],index);

		if (hasData(index))
		{
			long quantum = getLatestQuantumForSubscription(index);
			updateValue(index, quantum);
		}
				
		fContainerPanel.revalidate();
	}

	private void removeLabel(int index)
	{
		// Removes from fLabels and from the panel at the same index, so later rows shift up
		// together and stay aligned.
		fLabels = (IStringValueHandler[]) ArrayUtilities.removeIndexedElementFromObjectArray(fLabels, index,
				IStringValueHandler.class);
		fContainerPanel.remove(index);
	}

	private void useLabelForValue(int index, String value) throws InvalidEventMarkerException
	{
		// Hidden labels take priority over content. Otherwise any newline in the text, as in
		// "a\nb", selects the multi-line kind.
		if (!isLabelsVisible())
			useValueOnlyLabel(index);
		else if (value != null && value.indexOf('\n') != -1)
			useMultiLineLabel(index);
		else
			useSingleLineLabel(index);
	}

	private void useSingleLineLabel(int index) throws InvalidEventMarkerException
	{
		// The component is replaced only when its kind differs, so repeated updates reuse the same
		// row; removing and adding at the same index keeps the row's position.
		if (!(fLabels[index] instanceof PrettyFullAttributeValueLabel))
		{
			fLabels[index] = createSingleLineLabel(index);
			
			fContainerPanel.remove(index);
			fContainerPanel.add((Component)fLabels[index], index);
		}
	}

	private void useMultiLineLabel(int index) throws InvalidEventMarkerException
	{
		if (!(fLabels[index] instanceof PrettyFullAttributeMultiLineValueLabel))
		{
			fLabels[index] = createMultiLineLabel(index);

			fContainerPanel.remove( index);
			fContainerPanel.add((Component)fLabels[index], index);
			
			// Only multi-line rows get the focus border when they are swapped in.
			AccessibilityUtils.setWilyOnFocusBorder((JComponent)fLabels[index]);
		}
	}

	private void useValueOnlyLabel(int index)
	{
		if (!(fLabels[index] instanceof ValueOnlyLabel))
		{
			fLabels[index] = new ValueOnlyLabel();

			fContainerPanel.remove(index); 
			fContainerPanel.add((Component)fLabels[index], index);
		}
	}

	/**
	 * Plain JLabel row used when labels are hidden. It shows only the value text, in the dashboard
	 * font and color.
	 */
	private class ValueOnlyLabel extends JLabel implements IStringValueHandler
	{
		private static final long serialVersionUID = 2708297252928037331L;

		public void IStringValueHandler_setValue(String value)
		{
			setText(value);
		}

		public void IStringValueHandler_unsetValue()
		{
			setText(null);
		}

		public ValueOnlyLabel()
		{
			setFont(KMetricViewerConstants.kDashboardLabelFont);
			setForeground(KMetricViewerConstants.kDashboardLabelForegroundColor);
		}
	}

	/**
	 * @see com.dorratra.introscope.ui.dataviewer.ALiveMetricViewer#getFullSize()
	 */
	public Dimension getFullSize()
	{
		return getScrollPaneFullSize(fScrollPane);
	}
	
	/*
	 * map the text alignment (0 left, 1 center, 2 right) to a component alignment
	 */
	private float getComponentAlignment()
	{
		float alignment = JComponent.LEFT_ALIGNMENT;
		
		// Any value other than 0, 1 or 2 keeps the left default; for example, 1 gives
		// CENTER_ALIGNMENT (0.5f).
		switch(fTextAlignment)
		{
			case 0:
				alignment = JComponent.LEFT_ALIGNMENT;
				break;
			case 1:
				alignment = JComponent.CENTER_ALIGNMENT;
				break;
			case 2:
				alignment = JComponent.RIGHT_ALIGNMENT;
		}
		return alignment;
	}
	
	public Font getTextFont()
	{
		return fFont;
	}

	public void setTextFont(Font font)
	{
		this.fFont = font;
	}
	
	/**
	 * Default used unless the constructor copies the owning figure's font.
	 */
	private Font fFont = new Font("Helvetica", Font.PLAIN, 12); //$NON-NLS-1$

	public int getTextAlignment()
	{
		return fTextAlignment;
	}

	public void setTextAlignment(int textAlignment)
	{
		this.fTextAlignment = textAlignment;
	}

	/**
	 * Unboxes to 0, the left alignment code.
	 */
	private int fTextAlignment = new Integer(0);

	public Color getTextColor()
	{
		return fTextColor;
	}

	public void setTextColor(Color textColor)
	{
		this.fTextColor = textColor;
	}
	private Color fTextColor = Color.black;
}
