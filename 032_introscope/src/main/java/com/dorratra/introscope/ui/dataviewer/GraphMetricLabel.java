/*
 * Builds one legend row for a graph metric. The row holds a check box (or a same-sized blank
 * filler when selection cannot change), a symbol, and a text label showing the metric name and, in
 * one constructor form, its current numeric value. All data and decisions come from the
 * IGraphLegendServices passed in, looked up by the metric's index. Toggling the check box, the
 * reorder menu actions and the keyboard menu key all call back into those services. updateState
 * must run whenever the index, loading state or dataset count may have changed, since it
 * re-derives the reorder actions and which of check box or filler fills the first slot.
 */
package com.dorratra.introscope.ui.dataviewer;

import com.klg.jclass.chart.JCSymbolStyle;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.ui.IGraphLegendServices;
import com.dorratra.introscope.ui.PrettyFullAttributeLabel;
import com.dorratra.introscope.ui.PrettyFullAttributeNumericalValueLabel;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AExtendedAction;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.context.ContextualMenuHelper;
import com.dorratra.ui.context.IContextualMenuProvider;
import com.dorratra.ui.mouse.LeftClickPropagator;
import com.dorratra.ui.swing.ExtendedActionAwareMenu;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class GraphMetricLabel extends JPanel implements IContextualMenuProvider {
	
	private static final long serialVersionUID = 1182388199597168129L;
	
	/**
	 * Width in pixels of each rigid spacer placed before and after the symbol.
	 */
	private static final int kSymbolTextGap = 3;
	
	private IGraphLegendServices fLegendServices;
	private int fMetricIndex;
	private ViewerCheckBox fSelected;
	/**
	 * Invisible spacer sized to the check box's preferred size at construction, so the symbol and
	 * text keep their column when the check box is removed.
	 */
	private Component fSelectedFiller;
	private JCSymbolStyle fStyle;
	private JComponent fSymbolPanel;
	private PrettyFullAttributeLabel fTextLabel;
	/**
	 * Same object as fTextLabel when the row shows values, otherwise null; updateValue relies on
	 * that null to skip value updates.
	 */
	private PrettyFullAttributeNumericalValueLabel fValueLabel;
	private IExtendedAction<String,Integer> fBringToFrontAction;
	private IExtendedAction<String,Integer> fSendToBackAction;
	private Action fShowHideAction;
	/**
	 * One menu reused for every context-menu request; its contents are rebuilt on each call to
	 * IContextualMenuProvider_getContextualMenu.
	 */
	private ExtendedActionAwareMenu fContextMenu;
	private final Locale fLocale;
	
	public GraphMetricLabel( IGraphLegendServices legendServices, int metricIndex, boolean showDomain, Locale locale )
		throws InvalidEventMarkerException
	{
		// Value-showing form: no postfix is set and the label also displays a numeric value.
		this( legendServices, metricIndex, true, null, showDomain, locale );
	}
	
	public GraphMetricLabel( IGraphLegendServices legendServices, int metricIndex, String initialPostfix, boolean showDomain, Locale locale )
		throws InvalidEventMarkerException
	{
		// Name-only form: the label shows the metric name with the given postfix and no numeric
		// value.
		this( legendServices, metricIndex, false, initialPostfix, showDomain, locale );
	}
	
	private GraphMetricLabel( IGraphLegendServices legendServices, int metricIndex, boolean hasValues, String initialPostfix, boolean showDomain, Locale locale  )
		throws InvalidEventMarkerException
	{
		// Legend services and locale are set first because the action labels, the style lookup and
		// createTextLabel below all read them.
		fLegendServices=legendServices;
		fLocale = locale;
		
		// Each reorder action calls a private helper that checks the index bounds again; undo and
		// redo do nothing.
		fBringToFrontAction = new AExtendedAction<String,Integer>(getLocalizedString("Bring_To_Front"), 1) {
			private static final long serialVersionUID = 8352233036698033172L;
			public void doTriggerAction(ActionEvent e) {
				bringToFront();
			}
			public void doUndoAction(){}
			public void doRedoAction(){}
		};
		fSendToBackAction  = new AExtendedAction<String,Integer>(getLocalizedString("Send_To_Back"), 1) {
			private static final long serialVersionUID = 1521545727987062734L;
			public void doTriggerAction(ActionEvent e) {
				sendToBack();
			}
			public void doUndoAction(){}
			public void doRedoAction(){}
		};
		fShowHideAction=new AbstractAction() {
			private static final long serialVersionUID = 3539405587801221436L;
			public void actionPerformed(ActionEvent e) {
				selectionChanged();
			}
		};
		
		// Set before getStyle and createTextLabel, which look up the style and the metric by this
		// index.
		fMetricIndex=metricIndex;
		
		setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
		setBorder(BorderFactory.createEmptyBorder(0,5,1,3));
		setOpaque(false);
		
		fSelected=new ViewerCheckBox(fLegendServices.IGraphLegendServices_getGenericServices().IGenericServices_getImageBroker());
		fSelected.setHorizontalTextPosition(SwingConstants.LEFT);
		fSelected.setHorizontalAlignment(SwingConstants.RIGHT);
		fSelected.setVerticalAlignment(SwingConstants.CENTER);
		// Rows start selected; the action listener reports later user toggles to the legend
		// services.
		fSelected.setSelected(true);
		fSelected.addActionListener(fShowHideAction);
		fSelected.setOpaque(false);
		AccessibilityUtils.setWilyOnFocusBorder(fSelected);
		fSelectedFiller=Box.createRigidArea(fSelected.getPreferredSize());
		
		fStyle=getStyle();
		// The symbol is sized from the label font's point size, so a 12-point font gives a 12 by
		// 12 symbol panel.
		fSymbolPanel=new SymbolPanel(fStyle,getLabelFont().getSize(), fLegendServices.IGraphLegendServices_shouldAntiAlias());
		
		fTextLabel=createTextLabel(hasValues, showDomain);
		
		fTextLabel.setFont(getLabelFont());
		fTextLabel.setForeground(getLabelColor());
		
		AccessibilityUtils.setWilyOnFocusBorder(fTextLabel);	
		
		// The check box is named for screen readers after the label's prefix text.
		fSelected.getAccessibleContext().setAccessibleName(fTextLabel.getPrefixText());
		
		// Only one of check box and filler is added here; updateState later swaps them at index 0
		// if the permission changes.
		if (canChangeSelection())
			add(fSelected);
		else
			add(fSelectedFiller);
		
		add(Box.createRigidArea(new Dimension(kSymbolTextGap,1)));
		add(fSymbolPanel);
		add(Box.createRigidArea(new Dimension(kSymbolTextGap,1)));	
		add(fTextLabel);
		
		
		// Runs after the children are added because it decides what to swap by checking whether
		// the check box's parent is this panel.
		updateState();
		
		// Name-only rows get their initial postfix, which also sets the accessible name and the
		// symbol's tooltip.
		if (!hasValues)
			updatePostfix(initialPostfix);
		
		fContextMenu = new ExtendedActionAwareMenu();
		
		LeftClickPropagator.propagateLeftClickPropagator(fTextLabel);
		ContextualMenuHelper.propogateContextualMenuHelper(fTextLabel);
		
		// v-pat: add context menu for right click events on check box.
		// using same code.
		
		fSelected.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent k) {
				// The keyboard menu key opens the same menu as a right click, anchored a quarter
				// across and halfway down the text label; a label at x 40, width 120, y 2, height
				// 16 gives (70, 10). An empty menu, as when reordering is not allowed, shows
				// nothing.
				if (KeyboardAccessDefinitions.isRightClickKey(k)) {
					Point p = new Point(
						fTextLabel.getX() + fTextLabel.getWidth() / 4,
						fTextLabel.getY() + fTextLabel.getHeight() / 2);
		
					ExtendedJMenu aMenu = IContextualMenuProvider_getContextualMenu(p);
					if (aMenu.getItemCount() > 0) {
						JPopupMenu aPopup = IContextualMenuProvider_getContextualMenu(p).getPopupMenu();
						if (aPopup != null) {
							aPopup.show(fTextLabel, p.x, p.y);
						}
					}
				}
			}
		});
	}

	private PrettyFullAttributeLabel createTextLabel(boolean hasValues,boolean showDomain) throws InvalidEventMarkerException
	{
		// Labels with values also display the numeric value; others only the metric name.
		if (hasValues) {
			// Both hole-value arguments receive the same value from the legend services.
			fValueLabel=new LegendNumericalValueLabel(getGenericServices(),getFullMetric(),getHoleValue(),getHoleValue(),false,showDomain, fLocale);
			return fValueLabel;
		}
		
		fValueLabel=null;
		return new LegendLabel(getGenericServices(),getFullMetric(),true,showDomain, fLocale);
	}
	
	/**
	 * Only the context menu is torn down; listeners and child components are left as they are.
	 */
	public void tearDown() {
		fContextMenu.tearDownExtendedJMenu(true);
	}

	private String getLocalizedString(String key) {
		return getStringLocalizer().IStringLocalizer_getLocalizedString(key);
	}
	
	private IStringLocalizer getStringLocalizer() {
		return fLegendServices.IGraphLegendServices_getStringLocalizer();
	}
	
	private IGenericServices getGenericServices() {
		return fLegendServices.IGraphLegendServices_getGenericServices();
	}
	
	private Font getLabelFont() {
		return fLegendServices.IGraphLegendServices_getLabelFont();
	}
	
	private Color getLabelColor() {
		return fLegendServices.IGraphLegendServices_getLabelColor();
	}
	
	public Metric getFullMetric() throws InvalidEventMarkerException {
		return fLegendServices.IGraphLegendServices_getFullMetric(fMetricIndex);
	}
	
	public JCSymbolStyle getSymbolStyle() {
		return fStyle;
	}
	
	public double getHoleValue() {
		return fLegendServices.IGraphLegendServices_getHoleValue();
	}
	
	public boolean isLoading() {
		return fLegendServices.IGraphLegendServices_isLoading();
	}
	
	private JCSymbolStyle getStyle() {
		return fLegendServices.IGraphLegendServices_getStyle(fMetricIndex);
	}
	
	public int getDatasetCount() throws InvalidEventMarkerException {
		return fLegendServices.IGraphLegendServices_getDatasetCount();
	}
	
	public void updateState() throws InvalidEventMarkerException {
		// Bring to front needs a row above and send to back a row below, and neither is allowed
		// while loading; with 3 datasets, index 0 enables only send to back, index 2 only bring to
		// front, and index 1 both.
		fBringToFrontAction.setEnabled(!isLoading() && fMetricIndex>0);
		fSendToBackAction.setEnabled(!isLoading() && fMetricIndex<getDatasetCount()-1);
		
		// The check box's parent tells whether it is currently in the row. When selection becomes allowed the check
		// box returns at position 0 and is reset to selected; when it is disallowed the filler
		// takes its place.
		if (canChangeSelection()&&fSelected.getParent()!=this) { // Can change?
			// Re-adding the check box always resets it to selected, whatever state it had before
			// it was removed.
			fSelected.setSelected(true);
			remove(fSelectedFiller);
			add(fSelected,0);
		} else {
			if (!canChangeSelection()&&fSelected.getParent()==this) { // Showing,but can't change?
				remove(fSelected);
				add(fSelectedFiller,0);
			}
		}
	}
	
	/**
	 * The reorder actions are re-evaluated against the new position, but the symbol style and
	 * label metric chosen at construction are not reloaded.
	 */
	public void setMetricIndex( int metricIndex ) throws InvalidEventMarkerException {
		fMetricIndex = metricIndex;
		updateState();
	}
	
	public boolean canReorder() {
		return fLegendServices.IGraphLegendServices_canReorder();
	}

	public boolean canChangeSelection() {
		return fLegendServices.IGraphLegendServices_canChangeSelection();
	}
	
	private void bringToFront() {
		// Index 0 is already at the front, so nothing is sent to the services.
		if (fMetricIndex>0)
			fLegendServices.IGraphLegendServices_bringToFront(fMetricIndex);
	}
	
	private void sendToBack() {
		try {
			// The last index, dataset count minus one, is already at the back, so nothing is sent.
			if (fMetricIndex < getDatasetCount()-1)
				fLegendServices.IGraphLegendServices_sendToBack(fMetricIndex);
		} catch (InvalidEventMarkerException e) {
			// ignore
		}
	}
		
	public ExtendedJMenu IContextualMenuProvider_getContextualMenu(Point p) {
		// The menu is emptied and refilled on every request, so its items follow canReorder at
		// that moment; copies of the actions are added rather than the originals.
		fContextMenu.removeAll();
		if (canReorder()) {
			try {
				fContextMenu.add((Action)fSendToBackAction.clone());
				fContextMenu.add((Action)fBringToFrontAction.clone());
			} catch (CloneNotSupportedException e) {
				// A clone failure only raises the assertion; the menu is still returned, possibly
				// with fewer items.
				Assertion.wilyAssert(false, "Action could not be cloned");
			}
		}
		return fContextMenu;
	}
	
	private void selectionChanged() {
		// Runs when the user toggles the check box: the row looks disabled when unchecked, and the
		// services learn the new state for this index.
		setEnabled(fSelected.isSelected());
		fLegendServices.IGraphLegendServices_selectionChanged(fMetricIndex,fSelected.isSelected());
	}
	
	/**
	 * Programmatic counterpart of selectionChanged: it updates the check box and the row's look,
	 * but Swing fires no action event for setSelected, so the legend services are not told.
	 */
	public void setSelected(boolean selected) {
		fSelected.setSelected(selected);
		setEnabled(selected);
	}
	
	public void setInteractionEnabled(boolean interactionEnabled) {
		// Has no effect when selection cannot change, since the filler then stands in for the
		// check box.
		if (canChangeSelection())
			fSelected.setEnabled(interactionEnabled);
	}
	
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		fSymbolPanel.setEnabled(enabled);
		// Enabled rows use the legend's label colour, disabled rows a fixed colour from
		// KMetricViewerConstants.
		fTextLabel.setForeground(enabled?getLabelColor():KMetricViewerConstants.kDashboardDisabledLabelForegroundColor);
	}
	
	public void updatePostfix(String postfix) {
		fTextLabel.setPostfixText(postfix);
		// After a postfix change the accessible name is the full label text, and the symbol shares
		// the label's tooltip.
		fTextLabel.getAccessibleContext().setAccessibleName(fTextLabel.getText());
		fSymbolPanel.setToolTipText(fTextLabel.getToolTipText());
	}
	
	public void updateValue(double value) {
		// Name-only rows have no value label, so their values are dropped; the accessible name is
		// refreshed only while the label holds focus.
		if (fValueLabel!=null) {
			fValueLabel.setAttributeValue(value);
			if (fTextLabel.isFocusOwner())
				fTextLabel.getAccessibleContext().setAccessibleName(fValueLabel.getText());
		}
	}
	
	public void setPreferredSize(Dimension preferredSize) {
		super.setPreferredSize(preferredSize);
		// The text label gets the width left after the check box, the symbol, one gap and the 5
		// and 3 pixel side insets of the border; 200 wide with a 20-pixel check box and a 12-pixel
		// symbol leaves 200-20-12-3-5-3 = 157.
		fTextLabel.setPreferredSize(new Dimension(preferredSize.width - fSelected.getPreferredSize().width-fSymbolPanel.getPreferredSize().width-kSymbolTextGap-getInsets().left-getInsets().right,preferredSize.height));	
	}
	
	public void setMinimumSize(Dimension minimumSize) {
		super.setMinimumSize(minimumSize);
		// Same subtraction as setPreferredSize, applied to the minimum sizes.
		fTextLabel.setMinimumSize(new Dimension(minimumSize.width - fSelected.getMinimumSize().width-fSymbolPanel.getMinimumSize().width-kSymbolTextGap-getInsets().left-getInsets().right,minimumSize.height));	
	}
	

	 private class LegendLabel extends PrettyFullAttributeLabel {

		public LegendLabel(IGenericServices legendServices, Metric fullAttribute, boolean includePostfixInToolTip,boolean showDomain, Locale locale) {
			super(legendServices, fullAttribute, includePostfixInToolTip, showDomain, locale);
		}
		/*
			Legend text is painted with text antialiasing turned off.
		*/
		public void paint(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			// The hint is set on the Graphics passed in before the inherited painting runs, so it
			// covers this label's text.
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			super.paint(g);
		}
	} 
	 
	 private class LegendNumericalValueLabel extends PrettyFullAttributeNumericalValueLabel {

		public LegendNumericalValueLabel(IGenericServices genericServices,
				Metric fullMetric, double holeValue, double otherHoleValue,
				boolean includePostfixInToolTip, boolean showDomain, Locale locale) {
			super(genericServices, fullMetric, holeValue, otherHoleValue,
					includePostfixInToolTip, showDomain, locale);
		}
		/*
			Legend text is painted with text antialiasing turned off.
		*/
		public void paint(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			super.paint(g);
		}
	 }
	 
	private class SymbolPanel extends JPanel {
		
		private static final long serialVersionUID = 6119689186680781615L;
		
		private JCSymbolStyle fSymbolStyle;
		private int fSymbolSize;
		private boolean fShouldAntiAlias;
		
		public SymbolPanel(JCSymbolStyle symbolStyle, int symbolSize, boolean  shouldAntiAlias) {
			fSymbolStyle = symbolStyle;
			fSymbolSize  = symbolSize;
			fShouldAntiAlias = shouldAntiAlias;
		}
		
		 /**
		  * Keeps the symbol out of focus traversal, so keyboard focus skips it.
		  */
		 public boolean isFocusTraversable() {
		        return false;
		    }
		
	    protected void paintComponent(Graphics g){
	    	// The branch tests the chart style's own symbol size, but the drawn size always comes
	    	// from fSymbolSize, the label font size; style size 8 draws at that size, and any
	    	// other style size draws at fSymbolSize/1.4 truncated, so a 12-point font draws at 8.
	    	SwingAssertion.assertSwingSafe("must paint from swing thread");
	        
	        // The legend symbol is drawn directly, honouring the anti-aliasing setting.
	        
	        if (fSymbolStyle.getSize() == 8)
	        	fSymbolStyle.draw(g, getSize().height/2, getSize().width/2, fSymbolSize, fShouldAntiAlias);
	        
	        else
	        {
	        	// Other sizes are scaled down by 1.4, so 10 becomes 7.
	        	
	        	fSymbolStyle.draw(g, getSize().height/2, getSize().width/2, (int)(fSymbolSize/1.4), fShouldAntiAlias);
	        }
	    }
	    
	    public Dimension getMinimumSize() {
	    	return getPreferredSize();
	    }
	    
	    /**
	     * Minimum, preferred and maximum are the same square, so BoxLayout never stretches or
	     * shrinks the symbol.
	     */
	    public Dimension getPreferredSize() {
	    	return new Dimension(fSymbolSize,fSymbolSize);
	    }
	    
	    public Dimension getMaximumSize() {
	    	return getPreferredSize();
	    }
	    
	}

	public void focusNextComponent() {
	    // Focus moves to whatever the enclosing focus cycle's traversal policy places after the
	    // text label; if the policy returns null, focus stays where it is.
	    final Container root = fTextLabel.getFocusCycleRootAncestor();
	    final FocusTraversalPolicy policy = root.getFocusTraversalPolicy();
	    final Component nextFocus = policy.getComponentAfter(root, fTextLabel);
	    if (nextFocus != null)
	    {
	      nextFocus.requestFocusInWindow();
	    }
	  }
}
