package com.dorratra.introscope.console.thornhill.ui.util;

import com.klg.jclass.chart.JCAxis;
import com.klg.jclass.chart.JCChart;
import com.klg.jclass.chart.JCChartArea;
import com.dorratra.introscope.console.thornhill.manager.clock.ClockManager;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.AThornhillDrawingView;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.ui.dataviewer.historical.HistoricalGraphMetricViewer;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.MutableExtendedActionWrapper;
import com.dorratra.ui.jhotdraw.KFigureAttributeConstants;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.ui.swing.WilyFocusableToolbarButton;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Date;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

/**
 * Toolbar combining a time axis with a draggable overlay for the selected range, 
 * navigation buttons, the range chooser, the live toggle and the time resolution controls.
 */
public class HistoricalRangeTimeControl extends JToolBar implements 
	KThornhillConsoleStringsKeys, KFigureAttributeConstants, ActionListener, IHistoricalRangeListener
{
	// 1 month, in minute
	private static final int KLiveQueryTimeLimitInMinutes = (30 * 24 * 60); 
	
	private static final long serialVersionUID = -8001175375853670054L;

	private AThornhillDrawingView fDrawingView;

	// Time Range Control:

	/** 
	 * Page backward = 90% of time range 
	 */
	private JButton fReverseBlock;

	/**
	 *  Page forward = 90% of time range 
	 * */
	private JButton fForwardBlock;

	/**
	 * Step backward = 10% of time range 
	 */
	private JButton fReverseUnit;

	/**
	 * Step forward = 10% of time range 
	 */
	private JButton fForwardUnit;

	private HistoricalRangeChooser fRangeComboBox;
	
	/** Lets user choose metric resolution when this is selected. */
	private HistoricalRangeTimeResolutionChooser fHistoricalRangeTimeResolutionChooser;
	
	private TimeResolutionLabel fTimeResolutionLabel;
	
	private JButton fResetTimeRangeButton;

	private JButton fCopyTimeRangeButton;

	private MutableExtendedActionWrapper fSetTimeRangeFromZoomAction;
	
	/** Lets user lock metric resolution when this is selected. */
	private JToggleButton fLockResolutionCheckbox;

	int currentScrollValue = Integer.MAX_VALUE;

	int currentScrollOffset = 0;

	/**
	 * 90% of the range length per page. For example, a one-hour range moves 54 minutes.
	 */
	private static final float kScrollPageFactor = .90f;

	/**
	 * 10% of the range length per unit. For example, a one-hour range moves 6 minutes.
	 */
	private static final float kScrollUnitFactor = .10f;

	private static final int kForwardDirection = 1;

	private static final int kReverseDirection = -1;

	private static final int kDefaultAxisHeight = 25;

	/**
	 * An alpha of 40 out of 255 keeps the axis readable through the overlay.
	 */
	private static final Color overlayColor = new Color(100, 100, 240, 40);

	private static final Color disabledColor = new Color(120, 120, 120, 40);

	private IGenericServices fGenericServices;

	private RangeControlChart fChart;

	private JPanel fliveButtonPanel;

	private JToggleButton fToggleLiveButton;
	
	private boolean fShouldSupportOnly8MinsLive = false;

	private Border fDefaultLiveButtonBorder;

	private Border fDefaultOrigLivePanelBorder;
	
	public HistoricalRangeTimeControl(IGenericServices services, ThornhillUserInterface userInterface) {
		this(services, userInterface, null);
	}
	
	public HistoricalRangeTimeControl(IGenericServices services, ThornhillUserInterface userInterface, HistoricalQueryRange initialTimeRange) {
		fGenericServices = services;
		initUI(initialTimeRange);
		setHistoricalQueryRange(fRangeComboBox.getHistoricalQueryRange());	
		setHistoricalRange(initialTimeRange);
	}
	
	/**
	 * This component displays an x axis with no labels, and an overlay panel on top of it that 
	 * marks the currently selected time range on that axis.
	 * The overlay panel is manipulated in response to any events that affect the currently selected 
	 * time range. 
	 */
	private class RangeControlChart extends JCChart implements FocusListener
	{
		private static final long serialVersionUID = -4912726213744569L;

		private OverlayPanel fOverlay;

		/** Clients of this class should be in the EventDispatchThread. */
		public RangeControlChart()
		{
			// set up listener so we show/hide the focus border on the overlay.
			addFocusListener(this);

			JCChartArea chartArea = getChartArea();
			JCAxis xAxis = chartArea.getXAxis(0); 		
			
			// This is the overridden setVisible, so it hides only the x axis and its grid. The
			// chart component itself stays displayed.
			setVisible(false);
			xAxis.setAnnotationMethod(2);
			xAxis.setTimeBase(new Date(0)); 
			xAxis.setPlacement(2);

			// With no y axis, legend, header, footer or data view, the chart is reduced to a bare
			// x axis.
			chartArea.setYAxis(0, null);
			
			setLegend(null);
			setHeader(null);
			setFooter(null);
			//remove data views from the chart area
			removeDataView(0);

			// this gives us a component thin enough to be the height of the X axis.
			setPreferredSize(new Dimension(getPreferredSize().width, kDefaultAxisHeight));

			fOverlay = new OverlayPanel();
			add(fOverlay);

			DragKeyAdapter keyListener = new DragKeyAdapter(fOverlay);
			addKeyListener(keyListener);
		}

		/**
		 * This does not call super, so component visibility is untouched and only the axis and
		 * grid follow the flag.
		 */
		public void setVisible(boolean visible)
		{
			JCAxis xAxis = chartArea.getXAxis(0);
			xAxis.setGridVisible(visible);
			xAxis.setVisible(visible);
		}
		
		public void setEnabled(boolean enabled)
		{
			super.setEnabled(enabled);
			getChartArea().setEnabled(enabled);
			fOverlay.setEnabled(enabled);
		}
		
		/**
		 * @return the pixel distance between the left edge of the x axis and the start of its 
		 * axis bounds. 
		 */
		public int getXAxisOffset() {
			// This uses the outer fChart field, so it must not run before initUI has assigned the
			// chart.
			JCAxis xAxis = fChart.getChartArea().getXAxis(0);
			int xAxisStart =
				xAxis.getAxisBounds().x -
				xAxis.getLeft();
			return xAxisStart;
		}

		/** 
		 * Decide whether to show the overlay depending on whether or not we're in live mode. 
		 */
		public void showAxis() {
			// With a null range neither branch runs and the overlay keeps its current state.
			if (fRangeComboBox.getHistoricalQueryRange() != null && 
				!fRangeComboBox.getHistoricalQueryRange().isLive()) 
			{
				// The overlay is positioned only when it is hidden. After a range change it must
				// be hidden first, as setNewRange does, or it keeps its old place.
				if (!fOverlay.isVisible()) {
					// first resize the chart area to the height of the axis.
					JCAxis xAxis = fChart.getChartArea().getXAxis(0);

					// changing things behind jclass's back. Naughty naughty.
					Dimension d = getChartArea().getPreferredSize();
					getChartArea().setPreferredSize(new Dimension(d.width, xAxis.getHeight()));
					getChartArea().setMaximumSize(new Dimension(d.width, xAxis.getHeight()));

					// place the overlay over the selected range:
					long actualStart = fRangeComboBox.getHistoricalQueryRange().getStartTime();
					long actualEnd = fRangeComboBox.getHistoricalQueryRange().getEndTime();
					double startValue = xAxis.dateToValue(new Date(actualStart));
					double endValue = xAxis.dateToValue(new Date(actualEnd));
					int startPixel = xAxis.toPixel(startValue);
					int endPixel = xAxis.toPixel(endValue);

					// offset the y values so the overlay doesn't hide the top axis line. 
					fOverlay.setBounds(startPixel + getXAxisOffset(), 2, endPixel - startPixel, xAxis.getHeight() + 4);
					fOverlay.setVisible(true);
				}
			} else if (fRangeComboBox.getHistoricalQueryRange() != null && 
					fRangeComboBox.getHistoricalQueryRange().isLive()) 
			{
				fOverlay.setVisible(false);
			}	
		}
		
		/**
		 * The overlay is placed at paint time, so that it uses the final size of the chart.
		 */
		public void paint(Graphics g) {
			// Layout sizes are final at paint time, so the axis-to-pixel conversion in showAxis
			// uses the real chart width.
			super.paint(g);
			showAxis();
		}
		
		/** Only focusable while the overlay panel is visible. */
		public boolean isFocusable() {
			// While the overlay is hidden, for example in live mode, keyboard traversal skips the
			// chart.
			return fOverlay.isVisible();
		}
		
		/**
		 * The focus is represented by a border on the overlay; the accessible name of the 
		 * control is updated with the selected range. 
		 */
		public void focusGained(FocusEvent e) {
			// The range is read below without a null check. This relies on the chart having focus
			// only while the overlay, which showAxis shows only for a non-null range, is visible.
			Border inner = BorderFactory.createEtchedBorder();
			Border outer = WilyBorderFactory.getDefaultLightSelectionBorder(); 
			fOverlay.setBorder(new CompoundBorder(outer, inner));

			//update the accessible name
			long actualStart = fRangeComboBox.getHistoricalQueryRange().getStartTime();
			long actualEnd = fRangeComboBox.getHistoricalQueryRange().getEndTime();
			
			// Clearing the name first makes the next call a real change, so the new text is
			// reported even if it equals the old one.
			HistoricalRangeTimeControl.this.getAccessibleContext().setAccessibleName("");
			String accessibleName = com.dorratra.ui.vpat.Messages.getString("HistoricalTimeRange.Title", new Date(actualStart), new Date(actualEnd));
			HistoricalRangeTimeControl.this.getAccessibleContext().setAccessibleName(accessibleName);
			fChart.repaint();
		}

		/** Hide the focus border. */
		public void focusLost(FocusEvent e) {
			fOverlay.setBorder(BorderFactory.createEtchedBorder());
			fChart.repaint();
		}

		/**
		 * Called on mouse drags and shift+arrow key moves, this method shifts the overlay 
		 * unless its end would pass now, in which case the end time is set to now.
		 * Uses the axis pixel->time converter to see where the end of our overlay sits. 
		 */
		private void setOverlayLimits(int xCurrent, int xStart) {
			// this is the viewable rectangle.
			Rectangle bounds = fOverlay.getBounds();

			// try to move here unless Now is before the new end time. 
			int dx = xCurrent - xStart; 
			// The end pixel is the overlay's left edge plus its width plus dx, minus the axis
			// offset. For example, left 100, width 50, dx 5 and offset 10 give pixel 145, which is
			// then converted back to a time.
			long now = ClockManager.currentTimeMillis();
		
			// this looks horrid, but it means: find start position + distance from start + width - xaxis offset
			int currentEndTimePixelPosition =
				fOverlay.getLocation().x + bounds.width +
				dx - 
				fChart.getXAxisOffset();
	
			// find out what time is that pixel position;
			long axisTime =
				axisPixelsToTimeMillis(fChart.getChartArea().getXAxis(0), currentEndTimePixelPosition);
	
			// i.e. if the end is still before now, then set here in the chart area.
			if (axisTime <= now) {

				// first avoid disappearing off the left or the right edges, and also do nothing if the 
				// number of pixels moved would be 0.
				if (bounds.x + dx > 0 && bounds.x + dx + bounds.width < fChart.getWidth() && Math.abs(dx) > 0) {

					// The overlay moves only while its new end stays at or before now and the
					// whole panel stays strictly inside the chart. Otherwise the end time keeps
					// its last value.
					Point location = fOverlay.getLocation();
					fOverlay.setLocation(location.x + dx, location.y);

					fOverlay.setEndTime(axisTime);

				}
			} else if (axisTime > now) {
				// Past now the overlay does not move, but the end is pinned to now, so releasing
				// applies a range that ends now.
				fOverlay.setEndTime(now);
			}
		}

		/**
		 * Apply the range ending at the overlay's end time, if its start differs from the current one.
		 */
		private void setNewRange()
		{
			long axisEndTime = fOverlay.getEndTime();
			// The new start is the overlay end minus the range length. For example, an end of
			// 12:00 with a one-hour duration gives a start of 11:00.
			long computedStartTime = axisEndTime - fRangeComboBox.getHistoricalQueryRange().getDuration();

			long currentStartTime =
				getHistoricalQueryRange().computeActualStartTime(ClockManager.currentTimeMillis());
			// Nothing is applied when the start is unchanged, so a release with no move keeps the
			// overlay and range as they are.
			if (computedStartTime != currentStartTime) {

				setOffsetHistoricalQueryRange(computedStartTime);

				// reset & hide our overlay 
				fOverlay.setXPosition(null);
				// Clearing the start position makes mouseDragged ignore drags until the next
				// press. Hiding the overlay makes the next paint place it at the new range,
				// because showAxis only positions a hidden overlay.
				fOverlay.setVisible(false);
			}
		}

		/**
		 * Convert pixels to milliseconds from epoch. 
		 */
		public long axisPixelsToTimeMillis(JCAxis xAxis, int pixels) {
			double axisValue = xAxis.toData(pixels);
			Date timeValue = xAxis.valueToDate(axisValue);
			return timeValue.getTime();
		}
	}

	/**
	 * Panel marking the selected range on the axis; it only records the drag state, 
	 * the chart does the moving.
	 */
	private class OverlayPanel extends JPanel
	{
		private static final long serialVersionUID = -7283417966299798628L;
		
		DragMouseAdapter listener;
		long fEndTime;
		Integer fXPosition;

		public OverlayPanel() {
			setVisible(false);
			setBackground(overlayColor);
			setBorder(BorderFactory.createEtchedBorder());

			listener = new DragMouseAdapter(this);
			addMouseMotionListener(listener);
			addMouseListener(listener);
		}

		public void setEnabled(boolean enabled)
		{
			super.setEnabled(enabled);
			
			// The listener-count checks keep repeated enable calls from registering the same
			// adapter twice.
			if (enabled) {
				// re-add the listeners:
				if (getMouseMotionListeners().length < 1) {
					addMouseMotionListener(listener);
				}
				if (getMouseListeners().length < 1) {
					addMouseListener(listener);
				}
				setBackground(overlayColor);
			} else {
				// remove the listeners
				removeMouseMotionListener(listener);
				removeMouseListener(listener);
				setBackground(disabledColor);
			}
		}
		
		public long getEndTime() {
			return fEndTime;
		}
		public void setEndTime(long endTime) {
			fEndTime = endTime;
		}
		protected Integer getXPosition() {
			return fXPosition;
		}
		protected void setXPosition(Integer position) {
			fXPosition = position;
		}
	}

	/**
	 * Handle shift+arrow key events, and shift pressed on its own to record the starting position. 
	 * Releasing shift after a move applies the new range.
	 */
	private class DragKeyAdapter extends KeyAdapter 
	{
		private OverlayPanel fOverlay;
		private boolean fMoved = false; //whether control was used to move.
		
		// starting position recorded when shift is pressed.
		private int fCurrentX;

		public DragKeyAdapter(OverlayPanel overlay) {
			fOverlay = overlay;
		}
		
		public void keyPressed(KeyEvent e)
		{
			// shift records the start; shift+left and shift+right move the overlay.
			int key = e.getKeyCode();
			
			if (key == KeyEvent.VK_SHIFT) {
				// start moving our drag node. It hasn't actually moved, but this is as good a time as any to 
				// record our starting position.
				fCurrentX = fOverlay.getWidth()/2;
				// Pressing shift again resets the start to half the overlay's width, whatever the
				// overlay's current location.
				fOverlay.setXPosition(fCurrentX);
			
			} else if (e.isShiftDown() && (key == KeyEvent.VK_LEFT || key == KeyEvent.VK_RIGHT)) {
				// determine current and starting positions; move only if ok.
				int direction = 0;
				if (key == KeyEvent.VK_LEFT) {
					direction = fCurrentX - 1; 
				} else {
					direction = fCurrentX + 1;
				}

				fMoved = true;
				// The x position equals fCurrentX, so dx is exactly -1 or +1. Each shift+arrow
				// press moves the overlay one pixel from where it currently sits.
				fChart.setOverlayLimits(direction, fCurrentX);
				
			} else if (key == KeyEvent.VK_LEFT || key == KeyEvent.VK_RIGHT) {
				
				// consume the key event when the user presses an arrow, just so nothing happens.
				e.consume();
			}
		}
		
		// apply the new range once shift is released after a move.
		public void keyReleased(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_SHIFT && fMoved) {
				fChart.setNewRange();
				fMoved = false;
				
				// take focus back so that shift-tab behaves correctly.
				fChart.requestFocusInWindow();
			}
		}
	}

	/**
	 * Mouse dragging of the overlay: a press records the grab point, drags move the overlay, and a
	 * release applies the range.
	 */
	private class DragMouseAdapter extends MouseAdapter implements MouseMotionListener 
	{
		private OverlayPanel fOverlay;

		private final Cursor kDragCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

		public DragMouseAdapter(OverlayPanel overlay) {
			fOverlay = overlay;
		}

		public void mouseEntered(MouseEvent e) {
			// set to the hand cursor here. 
			HistoricalRangeTimeControl.this.setCursor(kDragCursor);
		}

		public void mouseExited(MouseEvent e) {
			// restore the default cursor here.
			HistoricalRangeTimeControl.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

		public void mousePressed(MouseEvent e) {
			// set my starting position here. 
			fOverlay.setXPosition(e.getX());
			e.consume();
			
			long currentEndTime = getHistoricalQueryRange().computeActualEndTime(ClockManager.currentTimeMillis());
			// The end time is seeded from the current range, so a press and release with no drag
			// starts setNewRange from the existing end.
			fOverlay.setEndTime(currentEndTime);
		}

		public void mouseDragged(MouseEvent e) {
			if (fOverlay.getXPosition() != null) {
				e.consume();
				// The start position and the event x are both relative to the overlay, which moves
				// by dx on each event. The grabbed point therefore stays under the cursor:
				// pressing at x=20 and dragging to x=25 moves the overlay 5 pixels, and the next
				// event measures from 20 again.
				fChart.setOverlayLimits(e.getX(), fOverlay.getXPosition());
			}
		}

		public void mouseMoved(MouseEvent e) {
		}

		/** Stop moving and apply the new range. */
		public void mouseReleased(MouseEvent e) {
			
			// Every release applies the range, whether or not a drag happened.
			e.consume();
			
			// set the new time range
			fChart.setNewRange();
		}
	}
	
	/**
	 * Notify those who wish to know that something in the Historical Range Chooser has shifted. 
	 */
	public void addHistoricalRangeListener(IHistoricalRangeListener listener) {
		fRangeComboBox.addHistoricalRangeListener(listener);
	}
	
	/**
	 * Notify those who wish to know that something in the Historical Range Chooser has shifted. 
	 */
	public void removeHistoricalRangeListener(IHistoricalRangeListener listener) {
		fRangeComboBox.removeHistoricalRangeListener(listener);
	}

	/** Listen for range changes and enable or disable the label.*/
	private class TimeResolutionLabel extends JLabel implements IHistoricalRangeListener
	{
		private static final long serialVersionUID = -1307863323501832098L;

		/**
		 * Constructor specifying the text of the label.
		 * 
		 * @param text
		 */
		public TimeResolutionLabel(String text)
		{
			super(text);
		}

		/**
		 * @see com.dorratra.introscope.console.thornhill.ui.util.IHistoricalRangeListener#setHistoricalRange(HistoricalQueryRange)
		 */
		public void setHistoricalRange(HistoricalQueryRange range) {
			// This sets the outer label field, which is this label. It expects a non-null range
			// and ignores the frequency lock.
			fTimeResolutionLabel.setEnabled(
				!range.isLive() 
				|| 
				!fShouldSupportOnly8MinsLive
			);
		}
		
	}
	
	/**
	 * Builds the toolbar: axis chart, navigation buttons, range chooser, live button, 
	 * time resolution controls, copy and reset buttons.
	 * 
	 * @param initialTimeRange range passed to the range chooser, may be null
	 */
    private void initUI(HistoricalQueryRange initialTimeRange) {

		// create the toolbar, representin'!
		setFloatable(false);
		setRollover(true);
		setOpaque(true);

		setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEtchedBorder(),
			getBorder() 
		));

		// declare child layout manually
		BoxLayout gbl = new BoxLayout(this, BoxLayout.X_AXIS);
		setLayout(gbl);

		// Here goes chart with overlay: 
		fChart = new RangeControlChart();
		fChart.setBorder(BorderFactory.createLoweredBevelBorder());
		
		add(fChart);

		add(Box.createHorizontalStrut(5));
		addSeparator();
		add(Box.createHorizontalStrut(5));

		//BACKWARD BUTTONS:
		fReverseBlock =
			new WilyFocusableToolbarButton(
			new ScrollButtonAction(
				"TimerangeBackwardBlock", 
				kReverseDirection, 
				kScrollPageFactor,
				"HistoricalMetricControllerJumpBackwardLabel"
			)
		);

		fReverseBlock.addActionListener(this);
		add(fReverseBlock);

		fReverseUnit =
			new WilyFocusableToolbarButton(
			new ScrollButtonAction(
				"TimerangeBackward", 
				kReverseDirection, 
				kScrollUnitFactor,
				"HistoricalMetricControllerStepBackwardLabel"
			)
		);
		fReverseUnit.addActionListener(this);
		add(fReverseUnit);

		fForwardUnit = 
			new WilyFocusableToolbarButton(
			new ScrollButtonAction(
				"TimerangeForward", 
				kForwardDirection, 
				kScrollUnitFactor, 
				"HistoricalMetricControllerStepForwardLabel"
			)
		);
		fForwardUnit.addActionListener(this);
		add(fForwardUnit); 
	
		fForwardBlock = 
			new WilyFocusableToolbarButton(
			new ScrollButtonAction(
				"TimerangeForwardBlock", 
				kForwardDirection, 
				kScrollPageFactor, 
				"HistoricalMetricControllerJumpForwardLabel"
			)
		);
		fForwardBlock.addActionListener(this);
		add(fForwardBlock);

		add(Box.createHorizontalStrut(10));
		addSeparator();
		add(Box.createHorizontalStrut(10));

		fRangeComboBox = 
			new HistoricalRangeChooser(
				fGenericServices, 
				"HistoricalMetricControllerLiveMenuItemName",
				initialTimeRange
			);
		fRangeComboBox.addActionListener(this);
		fRangeComboBox.addHistoricalRangeListener(this);
		// This matches the live button, which starts selected.
		fRangeComboBox.setShouldCreateLiveQuery(true);
		add(fRangeComboBox);
	
		add(Box.createHorizontalStrut(5));
		fliveButtonPanel = new JPanel();
		fliveButtonPanel.setLayout(new BoxLayout(fliveButtonPanel, BoxLayout.X_AXIS));
		fliveButtonPanel.setBorder(BorderFactory.createEmptyBorder());
		
		fToggleLiveButton = new JToggleButton(
			fGenericServices.
			IGenericServices_getStringLocalizer().
			IStringLocalizer_getLocalizedString(
				"HistoricalMetricControllerLiveMenuItemName"
			)
		);

		fToggleLiveButton.addActionListener(this);
		fToggleLiveButton.setSelected(true);
		String tooltipText = fGenericServices
								.IGenericServices_getStringLocalizer()
								.IStringLocalizer_getLocalizedString("Live_View_Tooltip_Text_Live_Button");
		fToggleLiveButton.setToolTipText(tooltipText);
		fliveButtonPanel.add(fToggleLiveButton);
		add(fliveButtonPanel);

		//Save this border so we can programatically set it back. 
		fDefaultLiveButtonBorder = fToggleLiveButton.getBorder();
		// The live button and panel borders are saved here, before any call to
		// setBorderForLiveButton, so live mode can restore them.
		fDefaultOrigLivePanelBorder = fliveButtonPanel.getBorder();
		
		// size the live button after the combo box.
		equalizeComponentHeight(fRangeComboBox.getComboBox(), fToggleLiveButton);

		// for separation.
		addSeparator();
		add(Box.createHorizontalStrut(5));

		// Metric resolution control. This is the label, and the combo box.
		final String resolutionLabelText = fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("HistoricalMetricControllerTimeResolutionLabel");
		fTimeResolutionLabel = new TimeResolutionLabel(resolutionLabelText + ":"); //$NON-NLS-1$
		fRangeComboBox.addHistoricalRangeListener(fTimeResolutionLabel);
		add(fTimeResolutionLabel);

		// The resolution chooser is created after the range chooser, whose frequency it starts
		// from.
		fHistoricalRangeTimeResolutionChooser = new HistoricalRangeTimeResolutionChooser(
			fGenericServices, 
			fRangeComboBox.getHistoricalQueryRange().getFrequency()
		);
		fHistoricalRangeTimeResolutionChooser.addActionListener(this);
		fRangeComboBox.addHistoricalRangeListener(fHistoricalRangeTimeResolutionChooser);

		// The 8-minute flag is still false here, so this reduces to "not frequency locked". The
		// constructor then reapplies the full rule through setHistoricalRange.
		fTimeResolutionLabel.setEnabled(
			!fRangeComboBox.isFrequencyLocked() && 
			(
				!fRangeComboBox.getHistoricalQueryRange().isLive() || 
				!fShouldSupportOnly8MinsLive
			)
		);
		// For the same reason this is always true at construction.
		fHistoricalRangeTimeResolutionChooser.setEnabled(
			!fRangeComboBox.getHistoricalQueryRange().isLive() || 
			!fShouldSupportOnly8MinsLive
		);
		// The accessible name uses the label text without the trailing colon.
		fHistoricalRangeTimeResolutionChooser.getAccessibleContext().setAccessibleName(resolutionLabelText);
		
		JPanel historicalRangeTimeResolutionPanel = new JPanel();
		historicalRangeTimeResolutionPanel.setLayout(new BoxLayout(historicalRangeTimeResolutionPanel, BoxLayout.X_AXIS));
		historicalRangeTimeResolutionPanel.setBorder(BorderFactory.createEmptyBorder());
		historicalRangeTimeResolutionPanel.add(fTimeResolutionLabel);
		historicalRangeTimeResolutionPanel.add(fHistoricalRangeTimeResolutionChooser);
		
		add(historicalRangeTimeResolutionPanel);
		
		// Metric resolution control - lock/unlock checkbox. 
		fLockResolutionCheckbox = new JToggleButton(new LockResolutionCheckboxAction());
		Icon lockedIcon = fGenericServices.IGenericServices_getImageBroker().getImageIcon("LockIcon");
		Icon unlockedIcon = fGenericServices.IGenericServices_getImageBroker().getImageIcon("UnlockIcon");
		fLockResolutionCheckbox.setIcon(unlockedIcon);
		fLockResolutionCheckbox.setSelectedIcon(lockedIcon);
		add(Box.createHorizontalStrut(2));
		add(fLockResolutionCheckbox);

		add(Box.createHorizontalStrut(5));
		addSeparator();
		add(Box.createHorizontalStrut(5));

		// This button has no action until setSetTimeRangeFromZoomAction supplies one.
		fCopyTimeRangeButton = new WilyFocusableToolbarButton();
		add(fCopyTimeRangeButton);
		
		add(Box.createHorizontalStrut(10));

		// reset time range button
		fResetTimeRangeButton = new WilyFocusableToolbarButton();
		add(fResetTimeRangeButton);
		fResetTimeRangeButton.setAction(fRangeComboBox.getResetTimeRangeAction());
    }


	/**
	 * Toggle control operation availability:
	 */
	public void setEnabled(boolean enabled) {
		// This does not call super, so isEnabled() keeps its previous value after this call.
		fChart.setEnabled(enabled);
		fRangeComboBox.setEnabled(enabled);
		fHistoricalRangeTimeResolutionChooser.setEnabled(enabled);
		fTimeResolutionLabel.setEnabled(enabled);
		fLockResolutionCheckbox.setEnabled(enabled);
		// This runs last so the range-dependent rules narrow the blanket enable above.
		setHistoricalControlsEnabled(enabled);
	}

	/**
	 * Set the navigation controls to existing state dependent on what type of range we have, and whether or not we're enabled. 
	 */
	private void setHistoricalControlsEnabled(boolean currentState) {

		long now = ClockManager.currentTimeMillis();
		// Live ranges disable every forward and backward move below.
		long rangeEnd = fRangeComboBox.getHistoricalQueryRange().computeActualEndTime(now);
		long duration = fRangeComboBox.getHistoricalQueryRange().getDuration();

		// backwards buttons are disabled for a live query
		fReverseBlock.setEnabled(currentState && !(fRangeComboBox.getHistoricalQueryRange().isLive()));
		fReverseUnit.setEnabled(currentState && !(fRangeComboBox.getHistoricalQueryRange().isLive()));

		// has to be in the past somewhere
		boolean futureTimeEnabled = 
			fRangeComboBox.getHistoricalQueryRange().isLive() ? 
				false : 
				rangeEnd + kScrollUnitFactor * duration < now; 
		// Forward moves are enabled only if the shifted end stays in the past. For a range ending
		// at 10:00 lasting one hour, a unit step needs now after 10:06 and a page needs now after
		// 10:54.
		fForwardUnit.setEnabled(currentState && futureTimeEnabled);

		futureTimeEnabled = 
			fRangeComboBox.getHistoricalQueryRange().isLive() ? 
				false : 
				rangeEnd + kScrollPageFactor * duration < now;
		fForwardBlock.setEnabled(currentState && futureTimeEnabled);
	
		fLockResolutionCheckbox.setEnabled(
			currentState && 
			(
				!fRangeComboBox.getHistoricalQueryRange().isLive() || 
				!fShouldSupportOnly8MinsLive
			)
		);
		fLockResolutionCheckbox.setSelected(fRangeComboBox.isFrequencyLocked());
		fTimeResolutionLabel.setEnabled(
			currentState && 
			(
				!fRangeComboBox.getHistoricalQueryRange().isLive() || 
				!fShouldSupportOnly8MinsLive
			)
		);
		
		// The chooser is never enabled if the resolution is locked.
		fHistoricalRangeTimeResolutionChooser.setEnabled(
			currentState && 
			(
				!fRangeComboBox.getHistoricalQueryRange().isLive() || 
				!fShouldSupportOnly8MinsLive
			) && 
			!fRangeComboBox.isFrequencyLocked()
		);
		// reset is only available for a non-custom, non-live selection outside live mode
		fRangeComboBox.getResetTimeRangeAction().setEnabled(
			!((HistoricalQueryRange) getHistoricalRangeChooser().getSelectedItem()).isCustomRange() &&
			!((HistoricalQueryRange) getHistoricalRangeChooser().getSelectedItem()).isLive() &&
			!fToggleLiveButton.isSelected()
		);
	}

	public void setVisible(boolean visible) {
		super.setVisible(visible);
	}

	/**
	 * Lock toggle action: applies the selected state as the frequency lock.
	 */
	private class LockResolutionCheckboxAction extends AbstractAction
	{
		private static final long serialVersionUID = 9186088069915796212L;

		public LockResolutionCheckboxAction()
		{
			super(""); //$NON-NLS-1$
			
			putValue(
				Action.SHORT_DESCRIPTION, 
				fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("HistoricalMetricControllerLockResolutionLabel")
			);
			
			// This reads fRangeComboBox, so the action must be built after the range chooser
			// exists.
			setEnabled(
				!fRangeComboBox.getHistoricalQueryRange().isLive() ||
				!fShouldSupportOnly8MinsLive
			);
		}
		
		public void actionPerformed(ActionEvent e) 
		{
			// The toggle's selected state becomes the lock for both the range chooser and the
			// resolution chooser.
			boolean isFrequencyLocked = ((JToggleButton) e.getSource()).isSelected();
			fRangeComboBox.setFrequencyLocked(isFrequencyLocked);
			
			fHistoricalRangeTimeResolutionChooser.setFrequencyLocked(isFrequencyLocked);
		}
	}

	/**
	 * Action for the navigation buttons, shifting the range by a factor of its length in a direction.
	 */
	public class ScrollButtonAction extends AbstractAction {

		private static final long serialVersionUID = 9104449956708747826L;
	
		public static final String kScrollDirectionKey = "ScrollButtonAction_scrollDirection";
		public static final String kScrollFactorKey = "ScrollButtonAction_scrollFactor";
	
		/**
		 * ScrollButtons hold their own values for direction and scroll-factor in action properties.
		 */
		public ScrollButtonAction(String iconPath, int direction, float factor, String toolTipKey) {
			// An empty name leaves the button showing only its icon.
			super("");
			putValue(kScrollDirectionKey, new Integer(direction));
			putValue(kScrollFactorKey, new Float(factor));
			
			if (iconPath != null) {
				Icon icon = fGenericServices.IGenericServices_getImageBroker().getImageIcon(iconPath);
				putValue(SMALL_ICON, icon);
			}
			putValue(SHORT_DESCRIPTION, fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(toolTipKey));
		}
	
		public void actionPerformed(ActionEvent e) {
			int direction = 0;
			float factor = 0f;
			
			// Direction and factor are read back from the action's properties, where the
			// constructor stored them.
			direction = ((Integer) getValue(kScrollDirectionKey)).intValue();
			factor = ((Float) getValue(kScrollFactorKey)).floatValue();
			
			setAndRefreshHistoricalQueryRange(factor, direction);
		}
	}
	
	/** Returns the given range padded by its own length on each side. */
	private HistoricalQueryRange extendHistoricalQueryRange(HistoricalQueryRange historicalRange) {
		// The axis shows the range padded by its own length on each side. For example, 10:00–11:00
		// becomes 09:00–12:00, with the selection in the middle third.
		long now = ClockManager.currentTimeMillis();
		long actualStartTime = historicalRange.computeActualStartTime(now);
		long actualEndTime = historicalRange.computeActualEndTime(now);
		long timeRange = actualEndTime - actualStartTime;
		HistoricalQueryRange newRange =
			new HistoricalQueryRange(
					33, 
					actualStartTime - timeRange, 
					33, 
					actualEndTime + timeRange
			);
		return newRange;
	}
	
	/** Shift the current range by a fraction of its length in the given direction. */
	private void setAndRefreshHistoricalQueryRange(float offsetRatio, int direction) {
		HistoricalQueryRange oldRange = fRangeComboBox.getHistoricalQueryRange();
		
		long now = ClockManager.currentTimeMillis();
		long actualStartTime = oldRange.computeActualStartTime(now);
		long actualEndTime = oldRange.computeActualEndTime(now);
		long timeRange = actualEndTime - actualStartTime;
		// For a one-hour range, a page back gives round(3,600,000 × 0.9) × -1 = -3,240,000 ms,
		// which is 54 minutes. A unit step gives 6 minutes.
		long timeOffsetMillis = Math.round((double) timeRange * offsetRatio) * direction;

		setOffsetHistoricalQueryRange(actualStartTime + timeOffsetMillis);
	}
	
	/**
	 * Set a fixed range of the current length starting at the given time, keeping 
	 * the name, frequency and frequency lock of the current range. 
	 */
	private void setOffsetHistoricalQueryRange(long newStartTimeMillis) {
		HistoricalQueryRange oldRange = fRangeComboBox.getHistoricalQueryRange();

		long now = ClockManager.currentTimeMillis();
		long actualStartTime = oldRange.computeActualStartTime(now);
		long actualEndTime = oldRange.computeActualEndTime(now);
		// The offset is applied to both ends, so the new range always keeps the current length.
		long timeOffsetMillis = newStartTimeMillis - actualStartTime;
		
		String selectedRange = fRangeComboBox.getHistoricalQueryRange().getNameKey();
		
		HistoricalQueryRange newRange =
			new HistoricalQueryRange(
					33, 
					actualStartTime + timeOffsetMillis, 
					33, 
					actualEndTime + timeOffsetMillis,
					selectedRange,
					false,
					oldRange.getFrequency()
			);
		// The frequency lock is copied separately because the constructor receives only the
		// frequency.
		newRange.setFrequencyLocked(oldRange.isFrequencyLocked());
		fRangeComboBox.setHistoricalQueryRange(newRange);
	}

	public AThornhillDrawingView getDrawingView() {
		return fDrawingView;
	}
	
	public void setDrawingView(AThornhillDrawingView drawingView) {
		fDrawingView = drawingView;
	}
	
	public HistoricalQueryRange getHistoricalQueryRange() {
		return fRangeComboBox.getHistoricalQueryRange();
	}

	public void setHistoricalQueryRange(HistoricalQueryRange range) {
		fRangeComboBox.setHistoricalQueryRange(range);
	}
	
	/**
	 * Update the controls and the axis for a changed range.
	 */
	public void setHistoricalRange(HistoricalQueryRange range) {
		setHistoricalControlsEnabled(range != null);
		fHistoricalRangeTimeResolutionChooser.setFrequencyLocked(fRangeComboBox.isFrequencyLocked());
		fTimeResolutionLabel.setEnabled(
			!fRangeComboBox.isFrequencyLocked() && 
			(
				!fRangeComboBox.getHistoricalQueryRange().isLive() || 
				!fShouldSupportOnly8MinsLive
			)
		);
		fHistoricalRangeTimeResolutionChooser.setEnabled(
			!fRangeComboBox.isFrequencyLocked() && 
			(
				!fRangeComboBox.getHistoricalQueryRange().isLive() || 
				!fShouldSupportOnly8MinsLive
			)
		);
		JCChartArea chartArea = fChart.getChartArea();
		JCAxis xAxis = chartArea.getXAxis(0);
		if (range != null && !range.isLive()) {
			// the axis shows the range with its own length on each side.
			HistoricalQueryRange extendedRange = extendHistoricalQueryRange(range);
			// Axis values are seconds from this time base. For example, a one-hour range extends
			// to three hours, so the axis runs from 0 to 10800.
			xAxis.setTimeBase(new Date(extendedRange.getStartTime()));
			xAxis.setMin(0.0);
			xAxis.setMax((extendedRange.getEndTime() - extendedRange.getStartTime()) / 1000L);
			// The label format is chosen from the selected range's length, not from the padded
			// axis length.
			xAxis.setTimeFormat(
				HistoricalGraphMetricViewer.getTimeFormatString(
					(range.getEndTime() - range.getStartTime()) / 1000L,
					fGenericServices.IGenericServices_getStringLocalizer(),
					Locale.getDefault()
				)
			);
			xAxis.setVisible(true);
		} else {
			xAxis.setVisible(false);
		}
		if (range != null && range.isCustomRange()) {
			// A custom range moves focus to the chart so it can be shifted with the keyboard at
			// once.
			fChart.requestFocus();
		}
	}
	
	/**
	 * Handle the resolution chooser and the live button.
	 */
	public void actionPerformed(ActionEvent event) 
	{
		Object src = event.getSource();
		// scrolling actions are handled elsewhere....
		if (src == fReverseBlock ||
			src == fReverseUnit || 
			src == fForwardUnit || 
			src == fForwardBlock) 
		{ 
			// The scroll buttons' own ScrollButtonAction performs the shift, so this listener
			// ignores them.
			return;
			
 		} else if (src == fHistoricalRangeTimeResolutionChooser) {

 			Frequency selectedFrequency = ((HistoricalRangeTimeResolutionChooser) src).getSelectedFrequency();
 			if (fRangeComboBox.getHistoricalQueryRange().getFrequency() != selectedFrequency) {

 				if (fToggleLiveButton.isSelected()) {
 					
 					// this should be 8, but check for all cases.
 					long durationMinutes = ((HistoricalQueryRange) fRangeComboBox.getSelectedItem()).getDurationMinutes();
					durationMinutes = (durationMinutes == 0) ? 8 : durationMinutes;
 					@SuppressWarnings("unused")
					long durationSeconds = (durationMinutes * 60) / selectedFrequency.getPeriodInSeconds();
 				}
	 			
 				fRangeComboBox.setFrequency(selectedFrequency);
 			}
			
 		} else if (src == fToggleLiveButton) {
			
 			// the tooltip description for the live button will be updated in the following method.
 			processLiveButtonEvent();
 		}
	}
	
	public HistoricalRangeChooser getHistoricalRangeChooser() {
		return fRangeComboBox;
	}

	public JButton getForwardBlock() {
		return fForwardBlock;
	}
	
	public JButton getForwardUnit() {
		return fForwardUnit;
	}

	public JButton getReverseBlock() {
		return fReverseBlock;
	}
	
	public JButton getReverseUnit() {
		return fReverseUnit;
	}
	
	public void setSetTimeRangeFromZoomAction(IExtendedAction setTimeRangeFromZoomAction) {
		// Each call wraps the given action in a new wrapper and replaces the copy button's action.
		fSetTimeRangeFromZoomAction = new MutableExtendedActionWrapper();
		fSetTimeRangeFromZoomAction.setExtendedAction(setTimeRangeFromZoomAction);
		fSetTimeRangeFromZoomAction.putValue(Action.SMALL_ICON, fGenericServices.IGenericServices_getImageBroker().getImageIcon("CopyIcon"));
		fSetTimeRangeFromZoomAction.putValue(Action.SHORT_DESCRIPTION, fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("SetTimeRangeFromZoomMenuItemName"));
		fCopyTimeRangeButton.setAction(fSetTimeRangeFromZoomAction);
	}

	/** Decides how to setup the historical controllers based on whether or not in live mode. */
	private void processLiveButtonEvent() {

		HistoricalQueryRange currentQuery = fRangeComboBox.getHistoricalQueryRange();	
		
		boolean buttonSelected = fToggleLiveButton.isSelected();
		
		// The chooser is told the mode before any range is set on it below.
		fRangeComboBox.setShouldCreateLiveQuery(buttonSelected);
		
		//Set border.
		setBorderForLiveButton(buttonSelected);
		
		if (fToggleLiveButton.isSelected()) {
			
			// In 8-minute-only mode the chooser receives null instead of a live range, and the
			// chooser and resolution controls are locked.
			currentQuery = fShouldSupportOnly8MinsLive ? null : createExtendedLiveQuery(currentQuery);
			// The frequency lock is carried from the chooser onto the new live query.
			if (currentQuery != null && fRangeComboBox.isFrequencyLocked()) {
				currentQuery.setFrequencyLocked(fRangeComboBox.isFrequencyLocked());
			}
			setHistoricalQueryRange(currentQuery);
			 
			if (fShouldSupportOnly8MinsLive) {
				fHistoricalRangeTimeResolutionChooser.setEnabled(false);
				fRangeComboBox.setEnabled(false);
			}
			
		} else {
			// a custom range is kept as it is.
			if (currentQuery.isCustomRange()) {
				fRangeComboBox.setHistoricalQueryRange(currentQuery);
			} else {

				// create a historical range of the same duration ending now;
				long durationInMins = currentQuery.getDurationMinutes();
				// A zero duration is treated as 8 minutes, matching createExtendedLiveQuery.
				if (durationInMins == 0){
					durationInMins = 8;
				}
				
				HistoricalQueryRange historicalQueryRange = null;
				// special case the 8 minutes to the past:
				if (durationInMins == HistoricalQueryRange.getLast8Minutes().getDurationMinutes()) {
					historicalQueryRange = new HistoricalQueryRange(
						32, 
						-495000L,
						31, 
						0L, 
						currentQuery.getFrequency()
					);					
				} else {				
					historicalQueryRange = 
						HistoricalQueryRange.getLastNMinutesWithFrequency(durationInMins, currentQuery.getFrequency());
				}
				String displayUnit = fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(HistoricalRangeChooser.getDisplayLabelKey(durationInMins));
				StringBuffer buffer = new StringBuffer();
				// This capitalizes the first letter of the unit. It requires a non-empty localized
				// string, or charAt(0) throws.
				buffer.append(Character.toUpperCase(displayUnit.charAt(0))).append(displayUnit.toCharArray(), 1, displayUnit.length()-1);
				
				// menu label: value followed by the capitalized unit
				String menuKey = HistoricalRangeChooser.getDisplayValue(durationInMins) + " " + buffer.toString();
				// The menu key is the display value, a space and the capitalized unit. For
				// example, value 2 with unit "hours" gives "2 Hours".
				fRangeComboBox.setHistoricalQueryRangeFromSelection(menuKey, historicalQueryRange);
			}
			// The resolution chooser stays disabled while the frequency is locked.
			if (!fRangeComboBox.isFrequencyLocked()) {
				fHistoricalRangeTimeResolutionChooser.setEnabled(true);
			}
			fRangeComboBox.setEnabled(true); 
		}
	}
	
	/**
	 * Set the border and the tooltip of the live button for live or historical mode.
	 * @param selected
	 */
	private void setBorderForLiveButton(boolean selected) {
		
		if (selected) {
			//Set the default border back.
			fToggleLiveButton.setBorder(fDefaultLiveButtonBorder);
			fliveButtonPanel.setBorder(fDefaultOrigLivePanelBorder);
			fToggleLiveButton.setSelected(true);
			String tooltipText = 
				fGenericServices.
					IGenericServices_getStringLocalizer().
					IStringLocalizer_getLocalizedString("Live_View_Tooltip_Text_Live_Button");
			fToggleLiveButton.setToolTipText(tooltipText);
		} else {
			
			//Set the button border, but can't figure out how to set the panel border. 
			Border defaultButtonBorder = UIManager.getDefaults().getBorder("Button.border");//NORMAL BUTTON BORDER
			// The look-and-feel's plain button border makes the historical state look like an
			// ordinary button.
			fToggleLiveButton.setBorder(defaultButtonBorder);
			
			String tooltipText =
				fGenericServices.IGenericServices_getStringLocalizer().			
					IStringLocalizer_getLocalizedString("Historical_View_Tooltip_Text_Live_Button");
			fToggleLiveButton.setToolTipText(tooltipText);
		}
		
		// This is reapplied after the border and tooltip change so the button keeps the combo
		// box's height.
		equalizeComponentHeight(fRangeComboBox.getComboBox(), fToggleLiveButton);
	}
	
	/**
	 * Create a live query covering the duration of the current query, or the 
	 * "into the future" query if that duration is more than a month.
	 *  
	 *  @return extendedQueryRange The live HistoricalQueryRange
	 */
	public static HistoricalQueryRange createExtendedLiveQuery(HistoricalQueryRange currentQuery) {
		//if selected duration is more than a month, return "into the future" 
		long duration = currentQuery.getDurationMinutes();
		// A zero duration is treated as 8 minutes. This is below the limit, so the check uses the
		// raw value with the same outcome.
		duration = (duration == 0)? 8 : duration; //hard coding to 8 minutes for now
		// The limit is 30 × 24 × 60 = 43,200 minutes. Exactly 43,200 still gets a bounded query,
		// and anything longer gets the open-ended one.
		if(currentQuery.getDurationMinutes() > KLiveQueryTimeLimitInMinutes) {
			return HistoricalQueryRange.getIntoTheFutureWithLastHistory();
		} else {
			// For a 60-minute query the start offset is -60 × 60 × 1000 = -3,600,000 ms.
			return new HistoricalQueryRange(
				37, 
				-1L * (duration * 60L * 1000L), 
				34, 
				0L, 
				currentQuery.getFrequency()
			);
		}
	}
	
	/** 
	 * Restricts live mode to 8 minutes when set.
	 * 
	 * @param shouldSupportOnly8MinsLive
	 */
	public void setShouldSupportOnly8MinsLive(boolean shouldSupportOnly8MinsLive) {
		fShouldSupportOnly8MinsLive = shouldSupportOnly8MinsLive;
		fHistoricalRangeTimeResolutionChooser.setShouldSupportOnly8MinsLive(shouldSupportOnly8MinsLive);
		
		//re-enable the disabled controls as needed.
		setEnabled(isEnabled());
		
		//If the current view is live then prepare the controls.
		if (fRangeComboBox.getHistoricalQueryRange().isLive()) {
			// When the view is live, the first entry is selected and the chooser is locked.
			fRangeComboBox.setSelectedIndex(0);
			fRangeComboBox.setEnabled(false);
		}
	}
	
	/**
	 * This is used to set state of the Live button.
	 * @param bln whether to open in live mode
	 */
	public void setSouldOpenInLiveMode(boolean bln) {
		fToggleLiveButton.setSelected(bln);
		// The chooser's live-query flag is kept in step with the button.
		fRangeComboBox.setShouldCreateLiveQuery(bln);
		if (bln) {
			String tooltipText =
				fGenericServices.IGenericServices_getStringLocalizer().			
					IStringLocalizer_getLocalizedString("Live_View_Tooltip_Text_Live_Button");
			fToggleLiveButton.setToolTipText(tooltipText);
		}
		if (!bln) {
			String tooltipText =
				fGenericServices.IGenericServices_getStringLocalizer().			
					IStringLocalizer_getLocalizedString("Historical_View_Tooltip_Text_Live_Button");
			fToggleLiveButton.setToolTipText(tooltipText);
		}
		setBorderForLiveButton(bln);
	}

	public void setShouldOnlySupportLive(boolean shouldOnlySupportsLiveData) {
		// The button is disabled only when it is already in live mode and only live data is
		// allowed. Any other call enables it again.
		if (fToggleLiveButton.isSelected() && shouldOnlySupportsLiveData) {
			fToggleLiveButton.setEnabled(false);
		} else {
			fToggleLiveButton.setEnabled(true);
		}
	}
	
	/**
	 * Sizes target from source's preferred size.
	 */
	private void equalizeComponentHeight(JComponent source, JComponent target) {
		Dimension componentPreferredSize = new Dimension(0,0);
	
		//Set the live button height same as the combobox, and half its width.
		componentPreferredSize = source.getPreferredSize();
		Dimension prefSize = new Dimension(0,0); //live panel size
		prefSize.height = componentPreferredSize.height; 
		// The button gets the combo box's height and half its width. For example, 120×24 gives
		// 60×24.
		prefSize.width = componentPreferredSize.width / 2;
		// Each setter gets its own copy so the preferred and maximum sizes do not share one
		// Dimension.
		target.setPreferredSize((Dimension) prefSize.clone());
		target.setMaximumSize((Dimension) prefSize.clone());
	}
}
