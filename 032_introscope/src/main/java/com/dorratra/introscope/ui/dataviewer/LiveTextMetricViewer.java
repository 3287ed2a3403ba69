/*
 * Shows the latest value of each subscribed string, system log, collating or exception metric as a
 * vertical stack of TextualMetricHelperComponent rows inside a scroll pane. Font, alignment and
 * color are copied from the owning LiveTextViewerFigure when the viewer is built, and each row
 * gets them as it is created. Any insert, removal, move or change in the subscription set discards
 * and rebuilds every row. Dataset and quantum events only push new values into rows that already
 * exist. The row array is indexed in step with the subscription indices, which is why structural
 * changes need a full rebuild. Event handlers assert that they run on the Swing thread.
 */
package com.dorratra.introscope.ui.dataviewer;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.spec.metric.Metric;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.ui.TextualMetricHelperComponent;
import com.dorratra.introscope.util.subscription.ISubscriptionSetFilter;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.introscope.util.subscription.filter.ASubscriptionSetMetricBasedRemovalFilter;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.dnd.DnDUtils;
import com.dorratra.ui.swing.ExtendedJLabel;
import com.dorratra.ui.swing.ExtendedJScrollPane;
import com.dorratra.ui.swing.LeftClickProgagatingPanel;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

/**
 * A viewer for string or collating sequence data.
 */
public class LiveTextMetricViewer extends ALiveMetricViewer implements
		KCoreCommonStringsKeys, KWilyUserInterfaceConstants {

	private static final long serialVersionUID = 1847100862163184417L;
	/**
	 * Horizontal scrolling is never offered, so rows must fit the viewer width. Only the vertical
	 * policy is changed later, by noticeControlsVisibleChange.
	 */
	private static final int kHorizontalScrollbarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER;
	private static final int kVerticalScrollbarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED;
	/**
	 * Vertical box holding either the no-data-provider label or one row per subscription. It is
	 * null until initialize runs, which the setBackground override guards against.
	 */
	private JPanel fContainerPanel;
	/**
	 * Row i shows subscription i. The array starts empty so the loops over it do nothing before
	 * the first rebuild.
	 */
	private TextualMetricHelperComponent[] fTextualMetricHelpers;
	private ExtendedJScrollPane fScrollPane;
	private Font fFont = new Font("Helvetica", Font.PLAIN, 12); //$NON-NLS-1$
	/**
	 * Alignment code read by getComponentAlignment: 0 is left, 1 is center, 2 is right, and any
	 * other value falls back to left.
	 */
	private int fTextAlignment = new Integer(0);
	private Color fTextColor = Color.black;

	/**
	 * Constructor with specified figure and services.
	 */
	public LiveTextMetricViewer(Figure owningFigure, IDataViewerServices viewerServices, 
			ISubscriptionSetMonitor monitor) {
		super(owningFigure, viewerServices, monitor);
		initialize();
	}

	private void initialize() {
		fContainerPanel = new LeftClickProgagatingPanel();

		fContainerPanel.setLayout(new BoxLayout(fContainerPanel,
				BoxLayout.Y_AXIS));
		fContainerPanel.setBackground(getBackground());
		fContainerPanel.setBorder(null);
		fContainerPanel.setAlignmentX(LEFT_ALIGNMENT);

		
		fScrollPane = new ExtendedJScrollPane(fContainerPanel,
				kVerticalScrollbarPolicy, kHorizontalScrollbarPolicy);
		fScrollPane.setBorder(null);
		fScrollPane.setEnabled(isInteractionEnabled());


		add(fScrollPane);

		fTextualMetricHelpers = new TextualMetricHelperComponent[0];

		// Check the figure to see what the Font, Text Alignment or Text Color is. 
		if(getOwningFigure() instanceof LiveTextViewerFigure) {
			LiveTextViewerFigure figure = (LiveTextViewerFigure) getOwningFigure();
			setTextFont(figure.getFont());
			setTextAlignment(figure.getTextAlignment());
			setTextColor(figure.getTextColor());
		}

		resetViewerSync();

		// Drag and drop is only set up when not running headless.
		if( !Boolean.getBoolean("java.awt.headless") )
		{
            DnDUtils.propagateDefaultDropTargetSync(getGenericServices(), this);
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.Component#setBackground(java.awt.Color)
	 */
	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);
		// Swing may call setBackground before initialize has created the panel, for example during
		// the superclass constructor, so the null check avoids a NullPointerException.
		// getBackground() is read back instead of using bg, so a null argument gives the panel the
		// inherited color.
		if (fContainerPanel != null) {
			fContainerPanel.setBackground(getBackground());
		}
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.ALiveMetricViewer#doInitializeEmptyDataProviderView()
	 */
	@Override
	protected void doInitializeEmptyDataProviderView() {
		// Builds a single label saying no data provider is set, with the localized widget name
		// formatted into the message and styled like the text rows.
		IStringLocalizer localizer = getDataViewerServices()
				.IDataViewerServices_getGenericServices()
				.IGenericServices_getStringLocalizer();

		String widgetName = localizer.IStringLocalizer_getLocalizedString(
				getClientLocale(), "TextViewerWidgetNameKey"); //$NON-NLS-1$

		String defaultTitle = localizer.IStringLocalizer_getFormattedLocalizedString(
				getClientLocale(), "Viewer_Message_No_Data_Provider", widgetName); //$NON-NLS-1$

		ExtendedJLabel label = new ExtendedJLabel(defaultTitle);
		label.setFont(getTextFont());
		label.setForeground(getTextColor());
		// Maps the numeric alignment onto a BoxLayout X alignment; for example, code 1 becomes
		// 0.5, which centers the label.
		label.setAlignmentX(getComponentAlignment());
		// Index 0 puts the message above anything already in the panel.
		fContainerPanel.add(label, 0);
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.ALiveMetricViewer#noticeLiveInteractionEnabledChange()
	 */
	@Override
	protected void noticeLiveInteractionEnabledChange()
			throws InvalidEventMarkerException {
		fScrollPane.setEnabled(isInteractionEnabled());
		super.noticeLiveInteractionEnabledChange();
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.ALiveMetricViewer#noticeControlsVisibleChange()
	 */
	@Override
	protected void noticeControlsVisibleChange() {
		// With controls hidden the vertical bar is removed too, which leaves no scroll bars at all
		// because the horizontal one is never shown.
		fScrollPane
				.setVerticalScrollBarPolicy(isControlsVisible() ? ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
						: ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		super.noticeControlsVisibleChange();
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.ALiveMetricViewer#noticeLiveLabelsVisibleChanged()
	 */
	@Override
	protected void noticeLiveLabelsVisibleChanged() {
		// Label visibility is toggled on the existing rows in place, so no rebuild is needed.
		for (int i = 0; i < fTextualMetricHelpers.length; i++) {
			fTextualMetricHelpers[i].showLabelSync(isLabelsVisible());
		}
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.ALiveMetricViewer#getMetricTypeFilter()
	 */
	@Override
	final protected ISubscriptionSetFilter getMetricTypeFilter() {
		// Each call returns a new filter object. The filter accepts string, system log, collating
		// and exception metrics and returns false for every other attribute type.
		return new ASubscriptionSetMetricBasedRemovalFilter() {
			// Keep only string, system log, collating and exception metrics.
			protected boolean shouldShowMetric(Metric metric) {
				int metricType = metric.getAttributeType();
				if(TypeInquisitor.isString(metricType) ||
				   TypeInquisitor.isSystemLog(metricType) ||
				   TypeInquisitor.isCollating(metricType) ||
				   TypeInquisitor.isException(metricType)) {
					return true;
				}
				return false;
			}
			
		};
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.ISubscriptionSetListener#doEntireSetChanged()
	 */
	@Override
	public void doEntireSetChanged() throws InvalidEventMarkerException {
		SwingAssertion.assertSwingSafe();

		// Every structural event goes through handleReset and rebuilds all rows. An insert,
		// removal or move shifts subscription indices, and patching rows in place would leave the
		// array out of step.
		handleReset();
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.ISubscriptionSetListener#doSubscriptionChanged(int)
	 */
	@Override
	public void doSubscriptionChanged(int index)
			throws InvalidEventMarkerException {
		SwingAssertion.assertSwingSafe();

		handleReset();
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.ISubscriptionSetListener#doSubscriptionInserted(int)
	 */
	@Override
	public void doSubscriptionInserted(int index)
			throws InvalidEventMarkerException {
		SwingAssertion.assertSwingSafe();

		// For example, inserting at index 0 when there are three subscriptions makes a four-row
		// array in which the old row 0 becomes row 1.
		handleReset();
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.ISubscriptionSetListener#doSubscriptionRemoved(int)
	 */
	@Override
	public void doSubscriptionRemoved(int index)
			throws InvalidEventMarkerException {
		SwingAssertion.assertSwingSafe();

		handleReset();
	}

	@Override
	public void doSubscriptionMoved(int oldIndex, int newIndex)
			throws InvalidEventMarkerException {
		SwingAssertion.assertSwingSafe();

		handleReset();
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.ISubscriptionSetListener#doDatasetChanged(int)
	 */
	@Override
	public void doDatasetChanged(int index) throws InvalidEventMarkerException {
		SwingAssertion.assertSwingSafe();
		// Only the changed row is refreshed, at its own latest quantum. index must be below the
		// row count of the last rebuild.
		long quantum = getLatestQuantumForSubscription(index);
		updateValue(index, quantum);
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.ISubscriptionSetListener#doQuantumChanged(long)
	 */
	@Override
	public void doQuantumChanged(long quantum) throws InvalidEventMarkerException {
		SwingAssertion.assertSwingSafe();

		// The quantum passed in is not used; each row is refreshed at its own subscription's
		// latest quantum.
		int count = getSubscriptionCount();
		for (int index = 0; index < count; ++index) {
			updateValue(index, getLatestQuantumForSubscription(index));
		}
	}

	private void handleReset() throws InvalidEventMarkerException {
		resetLiveViewerSync();
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.ALiveMetricViewer#clearViewerSync()
	 */
	@Override
	protected void clearViewerSync() {
		SwingAssertion.assertSwingSafe();

		// removeAll clears every child of the viewer itself, then the scroll pane is added back so
		// the viewer keeps its single scrolling child. After that the panel's rows and label are
		// emptied.
		removeAll();
		add(fScrollPane);
		fContainerPanel.removeAll();

	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.ALiveMetricViewer#resetLiveViewerSync()
	 */
	@Override
	protected void resetLiveViewerSync() throws InvalidEventMarkerException {
		SwingAssertion.assertSwingSafe();
		clearViewerSync();

		int count = getSubscriptionCount();
		// The array is sized to the current subscription count. With zero subscriptions the panel
		// is left empty.
		fTextualMetricHelpers = new TextualMetricHelperComponent[count];
		for (int i = 0; i < count; ++i) {
			fTextualMetricHelpers[i] = new TextualMetricHelperComponent(
					getGenericServices(), getMetricForSubscription(i),
					isLabelsVisible(), getMetricDecorationServices()
							.IMetricDecorationServices_shouldShowDomain(),
					isControlsVisible(), getClientLocale());
			// The widget border is the outer border and the standard empty border is the inner
			// padding.
			fTextualMetricHelpers[i].setBorder(BorderFactory
					.createCompoundBorder(ESEWidget.kDefaultBorder,
							kStandardEmptyBorder));
			fTextualMetricHelpers[i].setTextAreaFont(getTextFont());
			fTextualMetricHelpers[i].setTextAlignment(getTextAlignment());
			fTextualMetricHelpers[i].setTextColor(getTextColor());
			fContainerPanel.add(fTextualMetricHelpers[i]);

			// Rows for subscriptions without data stay blank until a later dataset or quantum
			// event fills them.
			if (hasData(i)) {
				long quantum = getLatestQuantumForSubscription(i);
				updateValue(i, quantum);
			}
		}
		// revalidate makes the box layout and the scroll pane recompute sizes after the new
		// children are added.
		revalidate();
	}

	private void updateValue(int index, long quantum)
			throws InvalidEventMarkerException {
		// Fetches the subscription's value at that quantum and hands it to the row with the same
		// index.
		fTextualMetricHelpers[index].updateValue(getQuantumValue(index,
				quantum));
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.ui.dataviewer.IDataViewerEntity#getFullSize()
	 */
	@Override
	public Dimension getFullSize() {
		return getScrollPaneFullSize(fScrollPane);
	}

	/**
	 * Trace: code 2 matches case 2 and gives RIGHT_ALIGNMENT (1.0f). Code 7 matches no case and
	 * keeps the initial LEFT_ALIGNMENT (0.0f).
	 */
	private float getComponentAlignment() {
		float alignment = Component.LEFT_ALIGNMENT;
		switch (fTextAlignment) {
		case 0:
			alignment = Component.LEFT_ALIGNMENT;
			break;
		case 1:
			alignment = Component.CENTER_ALIGNMENT;
			break;
		case 2:
			alignment = Component.RIGHT_ALIGNMENT;
			break;
		}

		return alignment;
	}

	/**
	 * @return The font used for the text.
	 */
	public Font getTextFont() {
		return fFont;
	}

	/**
	 * @param font Font to use for the text display.
	 */
	public void setTextFont(Font font) {
		// The setters only store the value. Rows already built keep their old style until the next
		// rebuild reads these getters again.
		fFont = font;
	}

	/**
	 * Return the text alignment.
	 * @return The text alignment.
	 */
	public int getTextAlignment() {
		return fTextAlignment;
	}

	/** 
	 * Set the text alignment value.
	 * @param textAlignment The text alignment value to use.
	 */
	public void setTextAlignment(int textAlignment) {
		fTextAlignment = textAlignment;
	}

	/**
	 * @return The color used to display the text.
	 */
	public Color getTextColor() {
		return fTextColor;
	}

	/**
	 * @param textColor The color to use to display the text.
	 */
	public void setTextColor(Color textColor) {
		fTextColor = textColor;
	}
}
