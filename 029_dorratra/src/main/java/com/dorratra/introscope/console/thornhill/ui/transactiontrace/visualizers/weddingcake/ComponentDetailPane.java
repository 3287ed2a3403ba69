/*
 * Swing panel that shows one selected transaction trace node: its type, name and resource path,
 * its timing relative to the trace root, and its remaining parameters in sorted order.
 * setTransactionComponent stores the trace and node, rebuilds every child through buildUI, then
 * merges a selectable for the node into the shared selection broker. Rebuilding with no node, or
 * removing the pane from its hierarchy, strips those selectables again. While building, every
 * title and value is also appended to fContent, which becomes the accessible name when the pane
 * gains focus. The time panel needs a TimeUnitsHelper, supplied by the three-argument constructor
 * or setTimeUnits.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers.weddingcake;

import com.dorratra.introscope.console.thornhill.manager.agent.AgentManager;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.linking.FigureLinksHelper;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TimeUnitsHelper;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TransactionTracerUserInterface;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentConstants;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.beans.event.IEventData;
import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.introscope.spec.server.transactiontrace.KTransactionTraceConstants;
import com.dorratra.introscope.spec.server.transactiontrace.ParameterValueTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.selection.ASelectable;
import com.dorratra.ui.selection.Selection;
import com.dorratra.ui.selection.SelectionEnumeration;
import com.dorratra.ui.selection.SelectionFactory;
import com.dorratra.ui.selection.StubSelectionChangeInitiator;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.ui.swing.layout.TitleComponentPair;
import com.dorratra.ui.swing.layout.YAlignedTitleComponentPairsPanel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.JTextComponent;

/**
 * 
 *  <P>
 *  Displays detailed information about the selected transaction trace component.
 *  </P>
 *
 */
public class ComponentDetailPane extends JPanel implements KThornhillConsoleStringsKeys, IDynamicInstrumentConstants {
		
	private static final long serialVersionUID = -481967879843498000L;
	private IGenericServices fGenericServices;
	private TransactionTracerUserInterface fTransactionTracerUserInterface;
	private IEventData fTransactionData;
	private IEventDataNode fComponentData;
	private AgentManager fAgentManager;

	private JPanel fPropertiesPanel = new JPanel();
	private JPanel fOverviewPanel;
	private JPanel fTimeAnalysisPanel = new JPanel();
	/**
	 * Holds all visible text, space-separated, gathered by addContent. It is replaced at the start
	 * of each buildUI.
	 */
	private StringBuilder fContent = new StringBuilder();
	/**
	 * Records the component focus arrived from, so Ctrl+Shift+Tab can send focus back to it.
	 */
	private Component fFocusFrom = null;
	private static final int kDefaultHeight = 120;
	/**
	 * This stays null after the two-argument constructor until setTimeUnits is called.
	 * buildTimeAnalysisPanel dereferences it whenever a node is shown.
	 */
	private TimeUnitsHelper fTimeUnits;

	/**
	 * Builds at once with no node, so the pane starts out showing the localized help message. The
	 * ancestor listener clears node selectables when the pane leaves the hierarchy.
	 */
	public ComponentDetailPane(IGenericServices genericServices, TransactionTracerUserInterface transactionTracerUserInterface) {
		fGenericServices = genericServices;
		fTransactionTracerUserInterface = transactionTracerUserInterface;
		fAgentManager = transactionTracerUserInterface.getThornhillUserInterface().getAllManagersHandle().getAgentManager();
		fComponentData = null;
		this.addAncestorListener(new VisibilityChanged());
		buildUI();
	}
	
	public ComponentDetailPane(IGenericServices genericServices, TransactionTracerUserInterface transactionTracerUserInterface, TimeUnitsHelper unitHelper) {
		// Delegating first means the initial buildUI runs before fTimeUnits is set. That works
		// only because no node is shown yet, so the time panel is not built.
		this(genericServices, transactionTracerUserInterface);
		fTimeUnits = unitHelper;
	}
	
	public TransactionTracerUserInterface getTransactionTracerUI() {
		return fTransactionTracerUserInterface;
	}
	
	/**
	 * Must run on the Swing event thread, which is asserted. A null componentData shows the help
	 * message and removes node selectables from the current selection.
	 */
	public void setTransactionComponent(IEventData transactionData, IEventDataNode componentData) {
		//ASSUME SWING SAFE
		SwingAssertion.assertSwingSafe();
		fTransactionData = transactionData;
		fComponentData = componentData;
		buildUI();
		// Runs after buildUI, so the selection change is announced once the pane already shows the
		// new node.
		fireSelectionChangeForMetric();
		this.revalidate();
	}

	/**
	 * With a node, merges one TransactionComponentDataSelectable into the broker's current
	 * selection. Without one, it falls back to resetSelection. It returns at once if no tracer
	 * interface was given.
	 */
	private void fireSelectionChangeForMetric() {
		
		if (fTransactionTracerUserInterface == null) {
			return;
		}
		Selection selection = null;
		if (fComponentData != null) {
			SelectionFactory selectionFactory = new SelectionFactory();
			selectionFactory.addTopLevelSelectable(this.getSelectableForComponent(fTransactionData, fComponentData));
			selection = selectionFactory.createSelection();
			fGenericServices.IGenericServices_getSelectionBroker().mergeWithCurrentSelection(this, selection, true, StubSelectionChangeInitiator.getStubSelectionChangeInitiator());
		}
		if (selection == null) {
			//check if there is selection for the component created by this class, if so remove it
			Selection repSelection = resetSelection();
			selection = repSelection;
		}
	}
	
	/**
	 * Copies every top-level selectable from the current selection except
	 * TransactionComponentDataSelectable instances, then replaces the broker's selection with that
	 * copy. This drops node selectables made by any instance of this pane, not only this one.
	 */
	private Selection resetSelection() {
		Selection selection = null;
		SelectionFactory selectionFactory = new SelectionFactory();		
		Selection currentSelection = fGenericServices.IGenericServices_getSelectionBroker().getCurrentSelection();
		SelectionEnumeration enumeration = currentSelection.selectionEnumeration();
		while (enumeration.hasMoreElements()) {
			ASelectable selectable = enumeration.nextSelectable();
			if (!(selectable instanceof TransactionComponentDataSelectable)) {
				selectionFactory.addTopLevelSelectable(selectable);				
			}				
		}
		selection = selectionFactory.createSelection();
		fGenericServices.IGenericServices_getSelectionBroker().replaceInCurrentSelection(this, fGenericServices.IGenericServices_getSelectionBroker().getCurrentSelection(), selection, StubSelectionChangeInitiator.getStubSelectionChangeInitiator());
		return selection;
	}

	/**
	 * Creates a fresh selectable on each call; its constructor performs the agent lookup.
	 */
	ASelectable getSelectableForComponent(IEventData transactionData, IEventDataNode componentData) {
		return new TransactionComponentDataSelectable(transactionData, componentData);
	}

	/**
	 * Discards all children and rebuilds from fComponentData. fContent must be replaced before any
	 * builder calls addContent, and removeAll must run before new children are added.
	 */
	private void buildUI() {
		fContent = null;
		fContent = new StringBuilder();
		JPanel surroundPanel = new JPanel(new BorderLayout());
		// getPanelBorder records the detail title in fContent in both branches, even when
		// surroundPanel is never added.
		surroundPanel.setBorder(getPanelBorder("ITTDetailPanelTitle"));
		
		this.setLayout(new BorderLayout());
		this.removeAll();

		// With a node, the overview sits above the time analysis at the top, and the properties
		// fill the rest.
		if (fComponentData != null) {
			buildOverviewPanel();
			buildTimeAnalysisPanel();
			buildPropertiesPanel();
			JPanel topPanel = new JPanel(new BorderLayout());
			topPanel.add(fOverviewPanel, BorderLayout.NORTH);
			topPanel.add(fTimeAnalysisPanel, BorderLayout.CENTER);
			surroundPanel.add(topPanel, BorderLayout.NORTH);
			surroundPanel.add(fPropertiesPanel, BorderLayout.CENTER);
			this.add(surroundPanel, BorderLayout.CENTER);
		}
		else {
			JLabel label = new JLabel(getStringLocalizer().IStringLocalizer_getLocalizedString("ITTDetailHelpMsg"), SwingConstants.CENTER);
			this.addContent(label.getText());
			this.add(label, BorderLayout.CENTER);
		}
		final Border emptyBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
		this.setBorder(emptyBorder);
		// Making the pane focusable lets keyboard users reach it; the dark selection border marks
		// it while focused.
		this.setFocusable(true);
		this.addFocusListener(new FocusListener(){
			public void focusGained(FocusEvent e) {
				ComponentDetailPane.this.setBorder(WilyBorderFactory.getDefaultDarkSelectionBorder());
				// Clearing the name first makes the next call a real change, so a property change
				// event fires even when the text is the same as before.
				ComponentDetailPane.this.getAccessibleContext().setAccessibleName("");
				ComponentDetailPane.this.getAccessibleContext().setAccessibleName(fContent.toString());
				fFocusFrom = e.getOppositeComponent();
			}
			public void focusLost(FocusEvent e) {
				ComponentDetailPane.this.setBorder(emptyBorder);
			}
		});
		this.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Ctrl+Shift+Tab returns focus to where it came from. Consuming the event stops
				// the default backward traversal.
				if (e.getKeyCode() == KeyEvent.VK_TAB && e.isControlDown() && e.isShiftDown() && fFocusFrom != null) {
					fFocusFrom.requestFocusInWindow();
					e.consume();
				}
			}
		});
		this.revalidate();
	}
	
	/**
	 * Never reports a minimum height below kDefaultHeight (120), whatever the children report.
	 */
	public Dimension getMinimumSize() {
		Dimension min = super.getMinimumSize();
		min.height = Math.max(min.height, kDefaultHeight);
		return min;
	}
	
	/**
	 * Parses the node's resource path: type is segment 0 and name is the last segment, so a
	 * three-segment path uses segments 0 and 2. A path with no segments shows empty strings. A
	 * badly formed path fires the assertion and leaves fOverviewPanel with only its border, which
	 * buildUI still adds.
	 */
	private void buildOverviewPanel() {
		
		fOverviewPanel = new JPanel();
		fOverviewPanel.setBorder(getPanelBorder("ITTDetailComponentPanelTitle"));
		
		try {
			AgentMetricPrefix path = AgentMetricPrefix.getAgentMetricPrefix(fComponentData.getResource());
			fOverviewPanel.setLayout(new BorderLayout());
			
			final TitleComponentPair[] pairs = new TitleComponentPair[3];
			
			String type;
			String name;
			if(path.getSegmentCount() > 0) {
				type = path.getSegment(0);
				name = path.getLastSegment();
			}
			else {
				type = "";
				name = "";
			}
		
			String typeTitle = getStringLocalizer().IStringLocalizer_getLocalizedString("ITTDetailTypeText");
			addContent(typeTitle);
			// The K constants fix the slot of each row in the three-element pairs array.
			pairs[KOverviewTypeComponentIndex] = new TitleComponentPair(typeTitle, newValueComponent(type));
	
			String nameTitle = getStringLocalizer().IStringLocalizer_getLocalizedString("ITTDetailNameText");
			addContent(nameTitle);
			pairs[KOverviewNameComponentIndex] = new TitleComponentPair(nameTitle, newValueComponent(name));
			
			String resourceNameTitle = getStringLocalizer().IStringLocalizer_getLocalizedString("ITTDetailResourceText");
			addContent(resourceNameTitle);
			pairs[KOverviewResourceNameComponentIndex] = new TitleComponentPair(resourceNameTitle, newValueComponent(fComponentData.getResource()));

			fOverviewPanel.add(new DetailViewTitleComponentPairsPanel(pairs, getStringLocalizer()), BorderLayout.WEST);
			// The empty centre panel takes the extra width, so the pairs stay at their preferred
			// width on the left.
			fOverviewPanel.add(new JPanel(), BorderLayout.CENTER);
			
		} catch (BadlyFormedNameException e) {
			Assertion.wilyAssert(false, Messages.getString("ComponentDetailPane.BadResourcePathError_Log", fComponentData.getResource()));
		}
	}
	
	/**
	 * Fills three grid rows: duration, start offset and share of the whole trace.
	 */
	private void buildTimeAnalysisPanel() {
		fTimeAnalysisPanel = new JPanel(new GridLayout(3, 1));
		fTimeAnalysisPanel.setBorder(getPanelBorder("ITTDetailTimePanelTitle"));
		long duration = fTimeUnits.getDuration(fComponentData);
		JLabel label = newLabel(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("ITTDetailDurationText", Long.toString(duration), fTimeUnits.getUnitsLabel()));
		fTimeAnalysisPanel.add(label);
		
		// Start offset of this node from the root node, in the helper's units. For example, a root
		// at 100 and a node at 130 give 30.
		long timestamp = fTimeUnits.getStartTime(fComponentData) - fTimeUnits.getStartTime(fTransactionData.getRootDataNode());
		label = newLabel(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("ITTDetailTimeStampText", Long.toString(timestamp) ));
		label = newLabel(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("ITTDetailTimeStampText", Long.toString(timestamp), fTimeUnits.getUnitsLabel()));
		fTimeAnalysisPanel.add(label);
		
		BigDecimal percentage = null;
		// Zero duration gives 0 percent directly. Otherwise the share of the root duration is
		// rounded half-up to a whole number: 25 of 80 is 31.25, shown as 31.
		if(duration == 0) {
			percentage = new BigDecimal(0);
		}
		else {
			percentage = new BigDecimal((new Long(duration)).doubleValue() * 100 / (new Long(fTimeUnits.getDuration(fTransactionData.getRootDataNode()))).doubleValue()).setScale(0, BigDecimal.ROUND_HALF_UP);
		}
		label = newLabel(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("ITTDetailPercentageText", percentage.toString()));
		fTimeAnalysisPanel.add(label);
	}
	
	/**
	 * Drops eight fixed parameter names, then sorts the rest by natural String order, which is
	 * case-sensitive. It then keeps only names that start with none of the prefixes in
	 * kIgnoreParametersWithPrefix.
	 */
	private void buildPropertiesPanel() {
		fPropertiesPanel = new JPanel();
		fPropertiesPanel.setBorder(getPanelBorder("ITTDetailPropertiesPanelTitle"));
		ArrayList parameterNames = new ArrayList(fComponentData.getParameterNames());
		parameterNames.remove("Resource Name");
		parameterNames.remove("Declaring Class");
		parameterNames.remove("Method Descriptor");
		parameterNames.remove("Is dynamic");
		parameterNames.remove("Is temporary");
		parameterNames.remove("Tracer Name");
		parameterNames.remove("Group Name");
		parameterNames.remove("Label");
		Collections.sort(parameterNames);

		//Remove all parameter names that start with a prefix in the ignore list
		ArrayList trimmedNames = new ArrayList();
		int i=0;
		int j=0;
		String parameterName;
		boolean isValidProperty;
		while (i<parameterNames.size()) {
			parameterName = (String) parameterNames.get(i);
			isValidProperty = true;
			// Every prefix is checked even after a match; any single match excludes the name.
			for (j=0; j<KTransactionTraceConstants.kIgnoreParametersWithPrefix.length; j++) {
				if (parameterName.startsWith(KTransactionTraceConstants.kIgnoreParametersWithPrefix[j])) {
					isValidProperty = false;
				}
			}
			if (isValidProperty) {
				trimmedNames.add(parameterName);
			}
			i++;
		}
		// The array is sized to the kept names. Each title is localized through
		// ParameterValueTransactionTraceFilter, and each value is read from the node under the raw
		// name.
		TitleComponentPair[] pairs = new TitleComponentPair[trimmedNames.size()];
		for(i = 0; i < trimmedNames.size(); i++) {
			parameterName = (String) trimmedNames.get(i);
			String localizedName = ParameterValueTransactionTraceFilter.getLocalizedParameterName(getStringLocalizer(), parameterName);
			addContent(localizedName);
			JComponent value = newValueComponent(fComponentData.getParameterValue(parameterName));
			pairs[i] = new TitleComponentPair(localizedName, value);
		}
		DetailViewTitleComponentPairsPanel panel = new DetailViewTitleComponentPairsPanel(pairs, getStringLocalizer());
		fPropertiesPanel.setLayout(new GridBagLayout());
		// The NORTHWEST anchor with fill NONE keeps the list at its preferred size in the top-left
		// corner. Insets are 6 on top and left, and 3 on bottom and right.
		fPropertiesPanel.add(panel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
	}

	/**
	 * Set this before a node is shown. A new helper takes effect only at the next rebuild.
	 */
	public void setTimeUnits(TimeUnitsHelper unitHelper) {
		fTimeUnits = unitHelper;
	}
	
	/**
	 * Besides building the border, this adds the localized title to fContent.
	 */
	private Border getPanelBorder(String titleKey) {
		String title = getStringLocalizer().IStringLocalizer_getLocalizedString(titleKey);
		addContent(title);
		return BorderFactory.createTitledBorder(title);
	}
	
	private IStringLocalizer getStringLocalizer() {
		return fGenericServices.IGenericServices_getStringLocalizer();
	}
	
	private JLabel newLabel(String title) {
		JLabel label = new JLabel(title);
		addContent(title);
		return label;
	}

	/**
	 * Each entry is followed by one space, so fContent always ends with a trailing space.
	 */
	private void addContent(String s) {
		fContent.append(s);
		fContent.append(" ");
	}
	
	/**
	 * Builds a read-only text area with the pane's background. It starts unfocusable, so focus
	 * traversal skips it. A mouse entering, pressing or clicking makes it focusable so text can be
	 * selected. Nothing sets it back afterwards.
	 */
	private JComponent newValueComponent(String value) {
		JTextArea result = new JTextArea(value);
		result.setEditable(false);
		result.setFocusable(false);
		result.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		result.setBackground(this.getBackground());
		result.addCaretListener(new TextSelectionListener());
		result.addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent e) {
				e.getComponent().setFocusable(true);
			}

			public void mouseEntered(MouseEvent e) {
				e.getComponent().setFocusable(true);
			}

			public void mouseExited(MouseEvent e) {
			}

			public void mousePressed(MouseEvent e) {
				e.getComponent().setFocusable(true);
			}

			public void mouseReleased(MouseEvent e) {
			}	
		});
		addContent(value);
		return result;
	}
		
	private static final int KOverviewTypeComponentIndex = 0;
	private static final int KOverviewNameComponentIndex = 1;
	private static final int KOverviewResourceNameComponentIndex = 2;
	/**
	 * Selectable for one trace node. If the trace's agent is known, its constructor builds a
	 * compound action that opens the node's metric path and shows the item in the explorer. The
	 * action is served under DisplayExplorerItemActionKey.
	 */
	private class TransactionComponentDataSelectable extends ASelectable {
	
		private CompoundExtendedAction fDisplayThornhillMetricPathAction;
		
		protected TransactionComponentDataSelectable(IEventData transactionData, IEventDataNode componentData) {
			super("ComponentDataSelectableSelectable", componentData);
			//reference the agent so we have an agent name and launch a lookup on the agent to get the MetricPath
			AgentName process = transactionData.getAgent();
			ThornhillAgent agent =  fAgentManager.lookupAgent(process);
			if (null != agent) {
				AgentMetricPrefix newMetricPath;
				try {
					String resourceName = componentData.getResource();
					// For browser response time metrics (BRTM), strip the trailing (...) portion of the resource path
					boolean isBrtm = false;
					if (transactionData instanceof TransactionTraceData) {
						isBrtm = ((TransactionTraceData)transactionData).isBrowserResponseTime();
					}
					// For browser response time traces, this cuts from the last "(" onward and
					// trims, so a resource ending in "Page (x)" ends in "Page". An index of 0 or
					// -1 leaves the name unchanged.
					if (isBrtm) {
						int idx = resourceName.lastIndexOf("(");
						if (idx > 0) {
							resourceName = resourceName.substring(0, idx).trim();
						}
					}
					newMetricPath = AgentMetricPrefix.getAgentMetricPrefix(resourceName);
					Icon icon = fGenericServices.IGenericServices_getImageBroker().getImageIcon("Reporting_Metric_Path_Image");
					IExtendedAction produceThornhillMetricPathAction = agent.getProduceThornhillMetricPathAction(newMetricPath, icon);
					String linkName = fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("SomeLinkInInvestigatorLinkMenuItemName", produceThornhillMetricPathAction.IExtendedAction_getName());
					//make compound, add everything we add
					fDisplayThornhillMetricPathAction = new CompoundExtendedAction(linkName, icon);
					fDisplayThornhillMetricPathAction.addExtendedAction(produceThornhillMetricPathAction);
					fDisplayThornhillMetricPathAction.addExtendedAction(FigureLinksHelper.getDisplayThornhillItemInExplorerAction(fTransactionTracerUserInterface.getThornhillUserInterface(), ComponentDetailPane.this));
				} 
				catch (BadlyFormedNameException ble) {
					// A bad path is reported through module feedback, and the action stays null.
					fGenericServices.IGenericServices_getModuleFeedback().error(ble);
				}
			}
			else if(fGenericServices.IGenericServices_getModuleFeedback().isDebugEnabled()) {
				if (null == process || null == process.getAgentName()) {
					fGenericServices.IGenericServices_getModuleFeedback().debug(Messages.getString("ComponentDetailPane.AgentNotFoundMessage_Log"));
				}
				else {
					fGenericServices.IGenericServices_getModuleFeedback().debug(Messages.getString("ComponentDetailPane.AgentNotFoundError_Log", process.getAgentName()));
				}
			} 
		}
	
		public Object getProperty(String propertyKey) {
			return null;
		}
		
		/**
		 * Advertises only the explorer key, matching getAction.
		 */
		public boolean hasAction(String actionKey) {
			return "DisplayExplorerItemActionKey".equals(actionKey);
		}
	
		public IExtendedAction getAction(String actionKey) {
			if ("DisplayExplorerItemActionKey".equals(actionKey)) {
				return fDisplayThornhillMetricPathAction;
			}
			return null;
		}
		
	}
	
	/**
	 * Variant of the pairs panel with no vertical gap between rows.
	 */
	private class DetailViewTitleComponentPairsPanel extends YAlignedTitleComponentPairsPanel {	

		private static final long serialVersionUID = -8895330323208838240L;
		public DetailViewTitleComponentPairsPanel(TitleComponentPair[] pairs, IStringLocalizer stringLocalizer) {
			super(pairs, stringLocalizer);
		}
		
		private static final int kSmallVerticalGap = 0;
		protected int getVerticalGap() {
			return kSmallVerticalGap;
		}
	
	}	
	
	private class TextSelectionListener implements CaretListener {
		public void caretUpdate(CaretEvent e) {
			if (((JTextComponent)e.getSource()).getSelectedText() != null 
			  && ((JTextComponent)e.getSource()).getSelectedText().length() > 0) {
				String textContent_selectedOnly = ((JTextComponent)e.getSource()).getSelectedText();
			} else {
				String textContent_notJustThisSelection = ((JTextComponent)e.getSource()).toString();
			}		
		}
	}
	
	/**
	 * Only removal matters. When this pane or an ancestor leaves the hierarchy, node selectables
	 * are stripped from the shared selection.
	 */
	private class VisibilityChanged implements AncestorListener{
		public void ancestorAdded(AncestorEvent event) {
		}

		public void ancestorRemoved(AncestorEvent event) {
			resetSelection();
		}

		public void ancestorMoved(AncestorEvent event) {
		}		
	}
}
