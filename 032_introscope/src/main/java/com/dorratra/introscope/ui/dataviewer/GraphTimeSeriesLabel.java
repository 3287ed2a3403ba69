package com.dorratra.introscope.ui.dataviewer;

import com.klg.jclass.chart.JCSymbolStyle;
import com.dorratra.introscope.ui.IGraphLegendServices;
import com.dorratra.introscope.ui.PrettyDateValueLabel;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AExtendedAction;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.context.ContextualMenuHelper;
import com.dorratra.ui.context.IContextualMenuProvider;
import com.dorratra.ui.mouse.LeftClickPropagator;
import com.dorratra.ui.swing.ExtendedActionAwareMenu;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A GraphTimeSeriesLabel displays the name and other time series-specific state for a time series in
 * a graph.  Layed out side-by-side are the following items:<br>
 * <ul>
 *   <li>A checkbox representing the selectedness of a time series in a graph, or a blank filler
 *       when the selection cannot be changed.</li>
 *   <li>The symbol of the time series</li>
 *   <li>The name of the time series</li>
 * </ul>
 */
public class GraphTimeSeriesLabel extends JPanel implements IContextualMenuProvider
{
	// Static Variables ---------------------------------------------------------------------------
	private static final long serialVersionUID = -4520401742322437240L;

	/**
	 * Horizontal gap in pixels on each side of the symbol. It is also subtracted when sizing the
	 * text label.
	 */
	private static final int kSymbolTextGap = 3;

	// Instance Variables -------------------------------------------------------------------------
	private IGraphLegendServices fLegendServices;

	/**
	 * index for this time series into the service's graph time series data
	 */
	private int fTimeSeriesIndex;

	/**
	 * a checkbox for selectedness
	 */
	private ViewerCheckBox fSelected;
	
	/**
	 * a blank region used as a filler when the checkbox is not present.
	 */
	private Component fSelectedFiller;

	/**
	 * our cached JCChart symbol style, fetched from the legend services when the label is created.
	 */
	private JCSymbolStyle fStyle;
	
	/**
	 * A panel that draws the symbol of our time series
	 */
	private JComponent fSymbolPanel;

	/**
	 * A text label that describes our time series
	 */
	private PrettyDateValueLabel fTextLabel;
	
	/**
	 * a date value label for the current time series, only non-null if the label was created
	 * with values.
	 */
	private PrettyDateValueLabel fValueLabel;
	
	/**
	 * Extended Action to bring a time series to the front
	 */
	private IExtendedAction fBringToFrontAction;

	/**
	 * Extended Action to send a time series to the back
	 */
	private IExtendedAction fSendToBackAction;

	/**
	 * Action that gets invoked when user toggles selection state of the datasets interested in showing or hiding.
	 */
	private Action fShowHideAction;

	/**
	 * Context menu
	 */
	private ExtendedActionAwareMenu fContextMenu;

	// Constructors -------------------------------------------------------------------------------
	/**
	 * Creates a new time series label for the presentation of a time series.
	 * 
	 * @param legendServices the services interface our graph's legend
	 * @param timeSeriesIndex the index of the time series this label shows into the legend services time series data
	 */
	public GraphTimeSeriesLabel(IGraphLegendServices legendServices, int timeSeriesIndex, Locale locale)
	{
		// Labels built this way keep fValueLabel, so updateValue has an effect. No postfix pass
		// runs.
		this(legendServices, timeSeriesIndex, true, null, locale);
	}

	/**
	 * Creates a new time series label for the presentation of a time series that has no
	 * values.
	 *
	 * @param legendServices the services interface our graph's legend
	 * @param timeSeriesIndex the index of the time series this label shows into the legend services time series data
	 * @param initialPostfix the initial state of the postfix text
	 */
	public GraphTimeSeriesLabel(IGraphLegendServices legendServices, int timeSeriesIndex, String initialPostfix, Locale locale)
	{
		// Labels built this way have no value label, so updateValue does nothing. The postfix pass
		// runs once at the end of construction.
		this(legendServices, timeSeriesIndex, false, initialPostfix, locale);
	}

	/**
	 * Creates an instance either with or without values to display.
	 *
	 * @param legendServices the services interface our graph's legend
	 * @param timeSeriesIndex the index of the time series this label shows into the legend services time series data
	 * @param hasValues whether this label shows values
	 * @param initialPostfix the initial postfix, used when hasValues is false
	 * @see #GraphTimeSeriesLabel(IGraphLegendServices, int, Locale)
	 * @see #GraphTimeSeriesLabel(IGraphLegendServices, int, String, Locale)
	 */
	private GraphTimeSeriesLabel(IGraphLegendServices legendServices, int timeSeriesIndex, boolean hasValues, String initialPostfix, Locale locale)
	{
		// Must be assigned first, because getLocalizedString below reads the localizer through the
		// legend services.
		fLegendServices = legendServices;
		// Triggering goes through bringToFront, which rechecks the index, so the front series is
		// never asked to move.
		fBringToFrontAction = new AExtendedAction(getLocalizedString("Bring_To_Front"), 1)
		{
			private static final long serialVersionUID = -7782031267316044678L;
			@Override
			public void doTriggerAction(ActionEvent e)
			{
				bringToFront();
			}

			@Override
			public void doUndoAction()
			{
			}

			@Override
			public void doRedoAction()
			{
			}
		};
		fSendToBackAction = new AExtendedAction(getLocalizedString("Send_To_Back"), 1)
		{
			private static final long serialVersionUID = 5017913045244302319L;
			@Override
			public void doTriggerAction(ActionEvent e)
			{
				sendToBack();
			}

			@Override
			public void doUndoAction()
			{
			}

			@Override
			public void doRedoAction()
			{
			}
		};
		// Swing fires the action listener after the checkbox has toggled, so selectionChanged
		// reads the new state.
		fShowHideAction = new AbstractAction()
		{
			private static final long serialVersionUID = 8084055777777794862L;
			@Override
			public void actionPerformed(ActionEvent e)
			{
				selectionChanged();
			}
		};

		// Must be set before getStyle and createTextLabel, which both read this index.
		fTimeSeriesIndex = timeSeriesIndex;

		// Create layout for the label
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		// Insets are top 0, left 5, bottom 1 and right 3 pixels. setPreferredSize and
		// setMinimumSize subtract left and right.
		setBorder(BorderFactory.createEmptyBorder(0, 5, 1, 3));
		setOpaque(false);

		fSelected = new ViewerCheckBox(fLegendServices.IGraphLegendServices_getGenericServices().IGenericServices_getImageBroker());
		fSelected.setHorizontalTextPosition(SwingConstants.LEFT);
		fSelected.setHorizontalAlignment(SwingConstants.RIGHT);
		fSelected.setVerticalAlignment(SwingConstants.CENTER);
		// The checkbox starts checked. Callers use setSelected to show a series as hidden.
		fSelected.setSelected(true);
		fSelected.addActionListener(fShowHideAction);
		fSelected.setOpaque(false);
		AccessibilityUtils.setWilyOnFocusBorder(fSelected);
		// The filler matches the checkbox size, so labels line up whether or not the checkbox is
		// shown.
		fSelectedFiller = Box.createRigidArea(fSelected.getPreferredSize());

		fStyle = getStyle();
		// The symbol is drawn at the label font's point size, so it scales with the text.
		fSymbolPanel = new SymbolPanel(fStyle, getLabelFont().getSize(), fLegendServices.IGraphLegendServices_shouldAntiAlias());

		fTextLabel = createTextLabel(hasValues, locale);
		fTextLabel.setFont(getLabelFont());
		fTextLabel.setForeground(getLabelColor());
		AccessibilityUtils.setWilyOnFocusBorder(fTextLabel);
		// The checkbox is given no text, so it takes the series name as its accessible name.
		fSelected.getAccessibleContext().setAccessibleName(fTextLabel.getPrefixText());
		
		// Slot 0 holds either the checkbox or the filler. updateState swaps them at that index.
		if (canChangeSelection())
			add(fSelected);
		else
			add(fSelectedFiller);
		
		// gaps on either side of the symbol
		add(Box.createRigidArea(new Dimension(kSymbolTextGap, 1)));
		add(fSymbolPanel);
		add(Box.createRigidArea(new Dimension(kSymbolTextGap, 1)));
		add(fTextLabel);
		
		// Enables the reorder actions from the current index and loading state.
		updateState();
		
		if (!hasValues)
		{
			// Labels with values set their accessible name in updateValue instead, and only while
			// focused.
			updatePostfix(initialPostfix);
		}
		
		// One menu instance is reused. It is rebuilt on each request and released in tearDown.
		fContextMenu = new ExtendedActionAwareMenu();
		LeftClickPropagator.propagateLeftClickPropagator(fTextLabel);
		ContextualMenuHelper.propogateContextualMenuHelper(fTextLabel);
	}

	/**
	 * Only the values variant is kept in fValueLabel. A null fValueLabel is what makes updateValue
	 * do nothing.
	 */
	private PrettyDateValueLabel createTextLabel(boolean hasValues, Locale locale)
	{
		if (hasValues)
		{
			String name = getTimeSeriesMetricName(fTimeSeriesIndex);
			fValueLabel = new PrettyDateValueLabel(getGenericServices(), name, locale);
			return fValueLabel;
		}
		else
		{
			fValueLabel = null;
			return new PrettyDateValueLabel(getGenericServices(), getTimeSeriesMetricName(fTimeSeriesIndex),locale);
		}
	}

	/**
	 * tears down the context menu of this label.
	 */
	public void tearDown()
	{
		fContextMenu.tearDownExtendedJMenu(true);
	}
	/**
	 * @return name of series
	 */
	public String getTimeSeriesMetricName(int index)
	{
		return fLegendServices.IGraphLegendServices_getTimeSeriesMetricString(index);
	}
	
	private String getLocalizedString(String id)
	{
		return getStringLocalizer().IStringLocalizer_getLocalizedString(id);
	}

	private IStringLocalizer getStringLocalizer()
	{
		return fLegendServices.IGraphLegendServices_getStringLocalizer();
	}

	private IGenericServices getGenericServices()
	{
		return fLegendServices.IGraphLegendServices_getGenericServices();
	}

	private Font getLabelFont()
	{
		return fLegendServices.IGraphLegendServices_getLabelFont();
	}

	private Color getLabelColor()
	{
		return fLegendServices.IGraphLegendServices_getLabelColor();
	}

	/**
	 * @return the cached symbol style object for the time series of this label
	 */
	public JCSymbolStyle getSymbolStyle()
	{
		return fStyle;
	}

	/**
	 * returns the legend services interface's isLoading() value.
	 * 
	 * @see IGraphLegendServices#IGraphLegendServices_isLoading()
	 * @return whether the legend services are loading
	 */
	public boolean isLoading()
	{
		return fLegendServices.IGraphLegendServices_isLoading();
	}

	/**
	 * Returns the JCSymbolStyle to use with the specified timeSeries
	 * @see IGraphLegendServices#IGraphLegendServices_getTimeSeriesStyle(int)
	 */
	private JCSymbolStyle getStyle()
	{
		// Reads fTimeSeriesIndex. The result is cached in fStyle, and setTimeSeriesIndex does not
		// refresh it.
		return fLegendServices.IGraphLegendServices_getTimeSeriesStyle(fTimeSeriesIndex);
	}

	/**
	 * @return the number of datasets rendered into the graph
	 */
	public int getDatasetCount()
	{
		return fLegendServices.IGraphLegendServices_getTimeSeriesDatasetCount();
	}

	/**
	 * Updates the state of the UI components based on the context of this legend entry and its supporting data.
	 */
	public void updateState()
	{
		// Index 0 is already at the front, so bring-to-front is disabled there. Both actions are
		// disabled while loading.
		fBringToFrontAction.setEnabled(!isLoading() && fTimeSeriesIndex > 0);
		// The last index, count - 1, is already at the back. With 3 datasets this is enabled for
		// indices 0 and 1 only. With 0 or 1 dataset it is never enabled.
		fSendToBackAction.setEnabled(!isLoading() && fTimeSeriesIndex < (getDatasetCount() - 1));
		
		// swap our displayed UI to match our current ability to change selection
		if (canChangeSelection() && fSelected.getParent() != this)
		{
			fSelected.setSelected(true);
			remove(fSelectedFiller);
			add(fSelected, 0);
		}
		else if (! canChangeSelection() && fSelected.getParent() == this)
		{
			remove(fSelected);
			add(fSelectedFiller, 0);
		}
	}

	/**
	 * sets the index of the time series in the legend services with which this label is associated
	 * and calls <code>updateState()</code>.
	 * 
	 * @param timeSeriesIndex the index of this timeseries in the services
	 * @see IGraphLegendServices#IGraphLegendServices_getTimeSeriesDatasetCount()
	 */
	public void setTimeSeriesIndex(int timeSeriesIndex)
	{
		// Only the actions and the selection slot are refreshed. The cached style and the text
		// label keep their values from construction.
		fTimeSeriesIndex = timeSeriesIndex;
		updateState();
	}

	/**
	 * @see IGraphLegendServices#IGraphLegendServices_canReorder()
	 * @return <tt>true</tt> if we can re-order our dataset and thus build the
	 *         context menu on-demand for a right click; <tt>false</tt> otherwise
	 */
	public boolean canReorder()
	{
		return fLegendServices.IGraphLegendServices_canReorder();
	}

	/**
	 * @see IGraphLegendServices#IGraphLegendServices_canChangeSelection()
	 * @return <tt>true</tt> if the selection of our dataset can be changed and thus
	 *         the checkbox is shown; <tt>false</tt> otherwise
	 */
	public boolean canChangeSelection()
	{
		return fLegendServices.IGraphLegendServices_canChangeSelection();
	}
	
	/**
	 * brings our dataset to the front of the visual order of the plottable objects.
	 */
	private void bringToFront()
	{
		// Repeats the enabled check, so a trigger never asks the services to move the front
		// series.
		if (fTimeSeriesIndex > 0)
		{
			fLegendServices.IGraphLegendServices_bringTimeSeriesToFront(fTimeSeriesIndex);
		}
	}

	/**
	 * sends our dataset to the back of the visual order of the plottable objects.
	 */
	private void sendToBack()
	{
		// Repeats the enabled check, so a trigger never asks the services to move the last series.
		if (fTimeSeriesIndex < getDatasetCount()-1)
		{
			fLegendServices.IGraphLegendServices_sendTimeSeriesToBack(fTimeSeriesIndex);
		}
	}

	/* ***************************************#
	 * IContextualMenuProvider             #
	 *****************************************#
	 */
	/**
	 * re-builds our context menu and returns it. adds clones of the send to back and bring to
	 * front actions if our dataset can be re-ordered.
	 *
	 * @see #canReorder()
	 * @see #fBringToFrontAction
	 * @see #fSendToBackAction
	 */
	public ExtendedJMenu IContextualMenuProvider_getContextualMenu(Point location)
	{
		// Rebuilt on every request, so the items follow the current canReorder answer.
		fContextMenu.removeAll();

		if (canReorder())
		{
			try
			{
				IExtendedAction sendToBackItem = (IExtendedAction)fSendToBackAction.clone();
				IExtendedAction bringToFrontItem = (IExtendedAction)fBringToFrontAction.clone();
				
				fContextMenu.add(sendToBackItem);
				fContextMenu.add(bringToFrontItem);
			}
			catch (CloneNotSupportedException e)
			{
				// If cloning fails, the menu is returned without reorder items.
				Assertion.wilyAssert(false, "Action could not be cloned");
			}
		}

		return fContextMenu;
	}

	/* ***************************************#
	 * selection state                     #
	 *****************************************#
	 */
	/**
	 * enables this label according to the fSelected ViewerCheckBox and notifies the legend
	 * services of the selection change.
	 * 
	 * @see #setSelected(boolean)
	 * @see #setEnabled(boolean)
	 * @see #setInteractionEnabled(boolean)
	 */
	private void selectionChanged()
	{
		// JPanel.setEnabled does not cascade to children, so the checkbox stays clickable and can
		// re-select the series.
		setEnabled(fSelected.isSelected());
		
		// Services are told after the label has been greyed or restored.
		fLegendServices.IGraphLegendServices_timeSeriesSelectionChanged(fTimeSeriesIndex, fSelected.isSelected());
	}
	
	/**
	 * sets the fSelected check box value to the argument's value and then
	 * calls setEnabled(selected).
	 * @see #setEnabled(boolean)
	 */
	public void setSelected(boolean selected)
	{
		// Unlike a click, this fires no action event, so the legend services are not notified.
		fSelected.setSelected(selected);
		setEnabled(selected);
	}
	
	/**
	 * enables or disables interaction with the checkbox if the legend says we can change
	 * the selection.
	 * 
	 * @param interactionEnabled whether fSelected should enable interaction
	 * @see #setSelected(boolean)
	 * @see #setEnabled(boolean)
	 * @see #selectionChanged()
	 */
	public void setInteractionEnabled(boolean interactionEnabled)
	{
		// When the filler is shown instead of the checkbox, the call is ignored.
		if (canChangeSelection())
		{
			fSelected.setEnabled(interactionEnabled);
		}
	}
	           
	/**
	 * sets the enabled state of this time series label and sets the foreground state of its
	 * text and symbol presentation panels appropriately.
	 * @param enabled whether this time series is enabled
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		
		fSymbolPanel.setEnabled(enabled);
		// Deselected series show gray text. The symbol greys through its own enabled state.
		fTextLabel.setForeground(enabled ? getLabelColor() : KMetricViewerConstants.kDashboardDisabledLabelForegroundColor);
	}

	/**
	 * copies the text label's tooltip to the symbol panel and sets the text label's accessible
	 * name to its text. the postfix itself is not used.
	 * @param postfix the string postfix value of the item's metric string
	 */
	public void updatePostfix(String postfix)
	{
		// Hovering the symbol shows the same tooltip as the text.
		fSymbolPanel.setToolTipText(fTextLabel.getToolTipText());
		fTextLabel.getAccessibleContext().setAccessibleName(fTextLabel.getText());
	}

	/**
	 * updates this item's value label to display the given date, if this label has values.
	 * 
	 * @param dateOrNull <tt>Date</tt> value for the time series value currently displayed by the graph
	 */
	public void updateValue(Date dateOrNull)
	{
		if (fValueLabel != null)
		{
			fValueLabel.setDate(dateOrNull);
			// The accessible name follows the value only while the text label has focus. Unfocused
			// labels keep the name set earlier.
			if (fTextLabel.isFocusOwner())
			{
				fTextLabel.getAccessibleContext().setAccessibleName(fValueLabel.getText());
			}
		}
	}

	// overrides -----------------------------------------------------------------------------------------------------
	/**
	 * sets the preferred size and also sets the preferred size of the text component, reduced
	 * by the preferred widths of the checkbox and the symbol, the symbol gap and the insets.
	 * @param newSize the new size to set
	 * @see javax.swing.JComponent#setPreferredSize(java.awt.Dimension)
	 */
	@Override
	public void setPreferredSize(Dimension newSize)
	{
		super.setPreferredSize(newSize);
		// Example: with width 200, a checkbox preferring 20 and a symbol of 12, the text gets 200 -
		// 20 - 12 - 3 - 5 - 3 = 157 pixels, using the constructor's insets. Height is passed through
		// unchanged.
		fTextLabel.setPreferredSize(new Dimension(newSize.width - fSelected.getPreferredSize().width - fSymbolPanel.getPreferredSize().width - kSymbolTextGap - getInsets().left - getInsets().right, newSize.height));
	}

	/**
	 * sets the minimum size and also sets the minimum size of the text component, reduced
	 * by the minimum widths of the checkbox and the symbol, the symbol gap and the insets.
	 * @param min the minimum size of this label as a whole
	 */
	@Override
	public void setMinimumSize(Dimension min)
	{
		super.setMinimumSize(min);
		// Same arithmetic as setPreferredSize, using minimum widths instead of preferred widths.
		fTextLabel.setMinimumSize(new Dimension(min.width - fSelected.getMinimumSize().width - fSymbolPanel.getMinimumSize().width - kSymbolTextGap - getInsets().left - getInsets().right, min.height));
	}

	// Inner Classes ------------------------------------------------------------------------------
	private class SymbolPanel extends JPanel
	{
		private static final long serialVersionUID = -4275308041276600117L;

		private JCSymbolStyle fSymbolStyle;
		private int fSymbolSize;
		private boolean fShouldAntiAlias;
		
		/**
		 * Creates a panel which contains the specified symbol.
		 * 
		 * @param symbolStyle the symbol style to draw
		 * @param symbolSize the desired size of the symbol
		 * @param shouldAntiAlias true if the graphics context should be configured
		 *        with antialiasing on, false to turn antialiasing off
		 */
		public SymbolPanel(JCSymbolStyle symbolStyle, int symbolSize, boolean shouldAntiAlias)
		{
			fSymbolStyle = symbolStyle;
			fSymbolSize = symbolSize;
			fShouldAntiAlias = shouldAntiAlias;
		}

		/**
		 * Returns <code>false</code> so the panel is skipped by keyboard traversal.
		 */
		@Override
		public boolean isFocusTraversable()
		{
			return false;
		}

		/**
		 * Draws our symbol in the center of the panel
		 * 
		 * @param g the graphics object to draw with
		 */
		@Override
		protected void paintComponent(Graphics g)
		{
			// Painting from any thread other than the event thread fails this assertion.
			SwingAssertion.assertSwingSafe("must paint from swing thread");
			// Half height and half width give the midpoint. With the fixed size, both equal
			// fSymbolSize / 2.
			fSymbolStyle.draw(g, getSize().height / 2, getSize().width / 2, fSymbolSize, fShouldAntiAlias);
		}

		@Override
		public Dimension getMinimumSize()
		{
			return getPreferredSize();
		}

		@Override
		public Dimension getPreferredSize()
		{
			// Minimum, preferred and maximum are the same square, so BoxLayout never stretches the
			// symbol.
			return new Dimension(fSymbolSize, fSymbolSize);
		}

		@Override
		public Dimension getMaximumSize()
		{
			return getPreferredSize();
		}
	}
}
