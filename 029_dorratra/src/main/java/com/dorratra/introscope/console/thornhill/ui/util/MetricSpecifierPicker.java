/*
 * Shows a Swing panel where the user builds a metric specifier as a list of rows, each pairing an
 * agent-name expression field with a metric expression field and a remove button. The rows are
 * kept in fSpecifierPairs, with one fewer horizontal separator than rows. Each change rebuilds the
 * GridBagLayout constraints and notifies the registered change listeners. The MM/MG flag decides
 * whether rows show their own agent field or share a read-only agent summary, which is fed by a
 * bundle set through setBundle. Rows can also be saved to and restored from a state map, replaced
 * by drag and drop, and added or removed through undoable actions.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.ConstructEventAdapter;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillHost;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillProcess;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.ThornhillMetricGrouping;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dnd.ADomainAwareLocalityAgnosticDropTargetConspirator;
import com.dorratra.introscope.console.thornhill.ui.dnd.AStateToggleTransferablesDroppedAction;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.AgentMetricSpecifier;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.DomainSpecifier;
import com.dorratra.introscope.spec.server.OldMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.descriptor.ESEBundleDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.type.AgentItemType;
import com.dorratra.introscope.spec.server.type.HostItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.spec.server.type.MetricPathItemType;
import com.dorratra.introscope.spec.server.type.ProcessItemType;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyMultiLineLabel;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.ATwoWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.dnd.DnDUtils;
import com.dorratra.util.ArrayUtilities;
import com.dorratra.util.IStateSaver;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.util.validate.ValidationUtilities;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A subclass of JPanel that allows the user to select a metric
 * attribute for another bit of Thornhill UI, as a list of
 * agent expression / metric expression pairs.
 */

@SuppressWarnings("unchecked")
public class MetricSpecifierPicker extends JPanel
	implements IStateSaver, KThornhillConsoleStringsKeys {

	private static final long serialVersionUID = 6782864489450438250L;

	private IGenericServices fGenericServices = null;
	/**
	 * Rows in display order; grid row k holds fSpecifierPairs[k]. Every add, remove and restore
	 * goes through insertESESpecifier or removeESESpecifierPair so that this array, the panel's
	 * children and the separator list stay in step.
	 */
	private SpecifierPair [] fSpecifierPairs = new SpecifierPair[0];
	/**
	 * Holds max(0, rows - 1) separators, drawn between rows. They are interchangeable, so new ones
	 * go in at index 0 and removals take index 0; their grid positions come only from array order
	 * in rearrangeComponentsDueToAddOrRemove.
	 */
	private SeparatorPanel [] fHorizontalSeparators = new SeparatorPanel[0];
	/**
	 * Sits in column 1, between the agent summary and the metric column, and is shown only in MM
	 * mode.
	 */
	private SeparatorPanel fVerticalSeparator;
	/**
	 * Listeners are called in the order they were added. A listener added twice is called twice.
	 */
	private Vector<IMetricSpecifierChangeListener> fMetricSpecifierChangeListeners;
	private ThornhillUserInterface fThornhillUI;
	private IConstructFilter fFilter;
	/**
	 * When true, the per-row agent fields and the row separators are hidden, the shared agent
	 * summary is shown, and each row's specifier uses an empty agent name in place of the typed
	 * one.
	 */
	private boolean fUsingMMAgentExpr = false;
	/**
	 * Fixed at construction. It decides whether the panel and every row field created later are
	 * set up as drop targets.
	 */
	private boolean fIncludeDropTarget;
	
	private GridBagLayout fGBL;
	private JButton fAddButton;
	/**
	 * Wraps the multi-line agent label in a scroll pane. It is visible only in MM mode.
	 */
	private JPanel fAgentSummary;
	
	/**
	 * Together with the next two, these are the suffixes of the keys written by
	 * IStateSaver_saveState. The caller's keyPrefix is put in front of each one.
	 */
	private static final String kFullAttributeSpecifierPartsCountStateKey = "MetricSpecifierPicker_FullAttributeSpecifierPartCount";
	private static final String kFullAttributeSpecifierPartStateKeyPrefix = "MetricSpecifierPicker_FullAttributeSpecifierPart";
	private static final String kFullAttributeUseMMAgentExprsKey = "MetricSpecifierPicker_FullAttributeUseMMAgentExprsKey";
	
	/**
	 * Pixel width of the invisible struts that hold columns 0 and 2 open when the fields are
	 * empty.
	 */
	private final int FIELD_WIDTH = 225;

	private WilyMultiLineLabel fAgentLabel;
	private ThornhillBundle fThornhillBundle;
	/**
	 * Keeps one listener for the picker's whole life, so that setBundle and teardown can remove
	 * the same instance they registered.
	 */
	private ConstructEventAdapter fBundleListener;
	private JLabel fLabelProcessExpressions;	
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//
//	Constructors
//
////////////////////////////////////////////////////////////////////////////////////////////////////

	public MetricSpecifierPicker(
		IGenericServices genericServices,
		ThornhillUserInterface thornhillUI,
		IConstructFilter filter,
		boolean includeDropTarget) {
		
		// Delegates with a null specifier, so initUI builds no rows. The caller has to follow up
		// with setMetricSpecifier, setNoFullAttributeSpecifier, setFromMetric or a state restore
		// to get the first row.
		this(genericServices, null, thornhillUI, filter, includeDropTarget);
	}
	

	/**
	 * The layout constants near the end of the class are instance field initializers. Java runs
	 * them after super() and before this body, so initUI can already read them here.
	 */
	private MetricSpecifierPicker(
		IGenericServices genericServices,
		OldMetricSpecifier fullAttributeSpecifier,
		ThornhillUserInterface thornhillUI,
		IConstructFilter filter,
		boolean includeDropTarget) {
			
		super();
		
		fMetricSpecifierChangeListeners = new Vector<IMetricSpecifierChangeListener>();
		fGenericServices = genericServices;
		fThornhillUI = thornhillUI;
		fFilter = filter;
		fIncludeDropTarget = includeDropTarget;
		// Bundle events may arrive off the event thread, so the label update is posted with
		// invokeLater. The event's current state is cast to ESEBundleDescriptor without a check.
		fBundleListener = new ConstructEventAdapter() {
			public void IGizmoEventListener_gizmoDescriptorChanged(final ThornhillGizmoEvent event) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Object currentState = event.getCurrentState();
						updateAgentSummary((ESEBundleDescriptor)currentState);
					}
				});
			}
		};
		// Runs last, because initUI reads the filter, drop-target flag and services set just
		// above.
		initUI(fullAttributeSpecifier);
	}
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//
//	public methods
//
////////////////////////////////////////////////////////////////////////////////////////////////////
	


	private void initUI(OldMetricSpecifier fullAttributeSpecifier) {
		// The layout is stored in fGBL because the rearrange methods later update constraints on
		// it directly instead of re-adding components.
		fGBL = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();

		setLayout(fGBL);
		
		// Rows are built before fAddButton is created. This branch is reached only through the
		// private constructor.
		if (fullAttributeSpecifier != null) {
			setMetricSpecifier(fullAttributeSpecifier);
		}
		
		//add, no x,y
		String addActionName = this.getStringLocalizer().IStringLocalizer_getLocalizedString("Add");
		// Wrapping the action through makeMonitoredReportingAction ties it to the generic services
		// and to this panel. AddAction itself only handles the add and its undo.
		Action wrappedAddAction = WilyUIUtilities.makeMonitoredReportingAction(
			new AddAction(addActionName), this.getGenericServices(), this);
		fAddButton = new JButton(wrappedAddAction);
		// Added without constraints. arrangeAddButton sets them whenever rows are added or removed
		// or the mode changes.
		add(fAddButton);

		
		// process/agent and attribute labels
		gbc.insets = new Insets(1,1,1,1);
		gbc.gridx = PROCESS_FIELD_X;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
		// Blank text for now. setUseMMAgentExpressions replaces it with the localized MM or MG
		// heading.
		String labelString =  "                      ";
		fLabelProcessExpressions = new JLabel(labelString);
		fGBL.setConstraints(fLabelProcessExpressions, gbc);
		add(fLabelProcessExpressions);

		gbc.gridx = ATTRIBUTE_FIELD_X;
		JLabel labelAttribute = new JLabel(this.getStringLocalizer().IStringLocalizer_getLocalizedString("MetricExpressions"));
		fGBL.setConstraints(labelAttribute, gbc);
		add(labelAttribute);
		
		//width-setters
		gbc.gridy++;
		// Row 1 holds this strut in column 0 and the second strut in column 2. Each is FIELD_WIDTH
		// wide, so both field columns keep at least that width even when empty.
		Component horizontalStrutLeft = Box.createHorizontalStrut(FIELD_WIDTH);
		gbc.gridx = START_WIDTHSETTORS_X;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		fGBL.setConstraints(horizontalStrutLeft, gbc);
		add(horizontalStrutLeft);
		
		//summary agenthost/agentname
		fAgentLabel = new WilyMultiLineLabel("");
		JScrollPane scrollAgentSummary = new JScrollPane(fAgentLabel);
		// Overrides only the preferred width, fixing it at 205 pixels. The height still follows
		// the scrolled label.
		fAgentSummary = new JPanel(new BorderLayout()) {
			private static final long serialVersionUID = 6889914924844445331L;

			public Dimension getPreferredSize() {
				Dimension preferredSize = super.getPreferredSize();
				preferredSize.width = 205;
				return preferredSize;
			}
		};
		
		fAgentSummary.add(scrollAgentSummary, BorderLayout.CENTER);
		// Starts hidden. rearrangeComponentsDueToMMvsMG shows it only when the MM flag is set.
		fAgentSummary.setVisible(false);
		gbc.gridx = PROCESS_FIELD_X;
		gbc.gridy = START_FIELDS_Y;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 1;
		// A gridheight of 0 is GridBagConstraints.REMAINDER, so the summary spans from the first
		// field row down to the last row, whatever the row count.
		gbc.gridheight = 0;
		fGBL.setConstraints(fAgentSummary, gbc);
		add(fAgentSummary);

		// width-setters
		Component horizontalStrutRight = Box.createHorizontalStrut(FIELD_WIDTH);
		gbc.gridx = START_SECONDWIDTHSETTORS_X;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		fGBL.setConstraints(horizontalStrutRight, gbc);
		add(horizontalStrutRight);

		//vertical separator
		gbc.gridx = PROCESS_FIELD_X + 1;
		gbc.gridy = START_FIELDS_Y;
		gbc.gridwidth = 1;
		gbc.gridheight = 0;
		gbc.fill = GridBagConstraints.VERTICAL;
		fVerticalSeparator = new SeparatorPanel(SeparatorPanel.VERTICAL, false);
		fGBL.setConstraints(fVerticalSeparator, gbc);
		add(fVerticalSeparator);

		
		// Installs a drop target only when asked. Drops are then handled by DropConspirator and
		// TransferablesDroppedAction.
		if (fIncludeDropTarget) {
			DnDUtils.initTopLevelDragAndDrop(getGenericServices(),this, new DropConspirator());
		}
	}
	
	/**
	 * Switching the mode changes three things: the column heading text, which components are
	 * visible and where the add button sits. Listeners are then told, because getMetricSpecifier
	 * now builds its agent part differently.
	 */
	public void setUseMMAgentExpressions(boolean useMMAgentExpr) {
		fUsingMMAgentExpr = useMMAgentExpr;
		fLabelProcessExpressions.setText(getStringLocalizer().IStringLocalizer_getLocalizedString(fUsingMMAgentExpr ? "MMAgentExpressions" : "MGAgentExpressions"));
		rearrangeComponentsDueToMMvsMG();
		notifyMetricSpecifierChanged();
	}
	
////////////////////////////////////////////////////////////////////////////////////////////////////	
//
//	Protected services
//
////////////////////////////////////////////////////////////////////////////////////////////////////	
	
	protected IGenericServices getGenericServices() {
		return fGenericServices;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////	
//
//	Services
//
////////////////////////////////////////////////////////////////////////////////////////////////////	

	public IModuleFeedbackChannel getModuleFeedback() {
		return getGenericServices().IGenericServices_getModuleFeedback();
	}

	/**
	 * Return the provider of string localization.
	 */
	public IStringLocalizer getStringLocalizer() {
		return getGenericServices().IGenericServices_getStringLocalizer();
	}
	
	/**
	 * Get the monitor to be used when issuing unbundled requests.
	 */
	public ExtendedActionMonitor getActionMonitor() {
		return getGenericServices().IGenericServices_getExtendedActionMonitor();
	}

////////////////////////////////////////////////////////////////////////////////////////////////////	
//
//	Teardown (remove manager registration)
//
////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Call this before throwing away this MetricSpecifierPicker.
	 */
	public void teardown() {
		//remove ConstructEventListener to prevent memory leak
		if(fThornhillBundle != null && fBundleListener != null) {
			// Unregisters from the current bundle, if there is one, so that the bundle no longer
			// holds this picker through fBundleListener.
			fThornhillBundle.removeBroadcastListener(fBundleListener);
		}
		// Once this is null, a later setBundle would register and remove a null listener. Teardown
		// is meant to be the last call.
		fBundleListener = null;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
//
//	Broadcasting methods
//
////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Called by client when it wants to be notified when the metric specifier changes.
	 */
	public void addIMetricSpecifierChangeListener(IMetricSpecifierChangeListener l) {
		fMetricSpecifierChangeListeners.add(l);
	}	
	/**
	 * Called by client when it no longer wants to be notified when the metric specifier changes.
	 */
	public void removeIMetricSpecifierChangeListener(IMetricSpecifierChangeListener l) {
		fMetricSpecifierChangeListeners.remove(l);
	}
	/**
	 * Fires the change event.
	 */
	private void notifyMetricSpecifierChanged() {
		// Each notification runs synchronously on the caller's thread, once per registered
		// listener.
		for (Enumeration<IMetricSpecifierChangeListener> listeners = fMetricSpecifierChangeListeners.elements(); listeners.hasMoreElements();) {
			IMetricSpecifierChangeListener listener = listeners.nextElement();
			listener.IMetricSpecifierChangeListener_valueChanged();
		}
	}
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//
//	Implementation
//
////////////////////////////////////////////////////////////////////////////////////////////////////
		
	/**
	 * Call this if you want the fields to be empty when you set the FullAttributeSpecifier.
	 */
	public void setNoFullAttributeSpecifier() {
		// Passing null makes setMetricSpecifier leave exactly one empty row, not zero.
		setMetricSpecifier(null);
	}
	
	/**
	 * Replaces every row. With null, one empty row is added. Otherwise one row is added per entry
	 * of the given specifier, in entry order; a specifier with three entries yields three rows.
	 */
	public void setMetricSpecifier(OldMetricSpecifier fullAttributeSpecifier) {
		removeAllESESpecifierPairs();
		if (fullAttributeSpecifier == null) {
			addMetricSpecifierPart();
		} else {
			addMetricSpecifierParts(fullAttributeSpecifier);
		}
	}
	
	/**
	 * Builds one OldMetricSpecifier per row, in row order, and combines them. Any row whose text
	 * fails to parse throws BadlyFormedNameException, and no partial result is returned.
	 */
	public OldMetricSpecifier getMetricSpecifier() throws BadlyFormedNameException, ESEDescriptorException {
		OldMetricSpecifier [] specifierParts = new OldMetricSpecifier[getESESpecifierPairsCount()];
		for (int i=0; i<getESESpecifierPairsCount(); ++i) {
			specifierParts[i] = getMetricSpecifierPart(i);
		}
		return new OldMetricSpecifier(specifierParts);
	}
	
	/**
	 * The bundle must not be null, since it is used right away. Any earlier bundle is detached
	 * first, so the picker listens to at most one bundle.
	 */
	public void setBundle(ThornhillBundle thornhillBundle) {
		if (fThornhillBundle != null) {
			fThornhillBundle.removeBroadcastListener(fBundleListener);
		}
		fThornhillBundle = thornhillBundle;
		// Fills the summary from the bundle's current descriptor at once, before any broadcast
		// arrives.
		updateAgentSummary(thornhillBundle.getCurrentESEBundleDescriptor());
		fThornhillBundle.addBroadcastListenerWithRewind(fBundleListener);
	}

	/**
	 * Builds one line per agent expression, each the expression's agent-name specifier URL
	 * followed by a newline. For two expressions the label shows two lines. The buffer reserves
	 * 150 characters per expression.
	 */
	private synchronized void updateAgentSummary(ESEBundleDescriptor currentESEBundleDescriptor) {
		// A null descriptor leaves the previous summary text unchanged.
		if (currentESEBundleDescriptor == null) {
			return;
		}
		
		IAgentNameSpecifierIgnoringDomain [] agentExpressions = currentESEBundleDescriptor.getAgentExpressions();
		StringBuffer strAgentSummary = new StringBuffer(agentExpressions.length * 150);
		for (int i=0; i<agentExpressions.length; ++i) {
			IAgentNameSpecifierIgnoringDomain agentExpression = agentExpressions[i];
			String nextString = agentExpression.getAgentNameSpecifierURL();
			strAgentSummary.append(nextString);
			strAgentSummary.append("\n");
		}
		fAgentLabel.setText(strAgentSummary.toString());
	}
	
	/**
	 * Turns a single metric into a one-entry specifier. If its name can't be parsed, the picker
	 * shows the match-none specifier, so a bad metric never leaves the picker empty or
	 * half-filled.
	 */
	public void setFromMetric(Metric attribute) {
		try {
			setMetricSpecifier(new OldMetricSpecifier(attribute));
		} catch (BadlyFormedNameException e) {
			setMetricSpecifier(OldMetricSpecifier.getMatchNoneMetricSpecifier());
		}
	}
	
	/**
	 * The casts select the two-argument overload. Two nulls give a row with empty fields.
	 */
	private void addMetricSpecifierPart() {
		addMetricSpecifierPart((IAgentNameSpecifierIgnoringDomain)null, (AgentMetricSpecifier)null);
	}

	/**
	 * Appends rows without clearing the existing ones. setMetricSpecifier clears them first, while
	 * drop handling relies on this to gather rows from several dropped items.
	 */
	private void addMetricSpecifierParts(OldMetricSpecifier fullAttributeSpecifier) {
		for (int i=0; i<fullAttributeSpecifier.getEntryCount(); ++i) {
			addMetricSpecifierPart(fullAttributeSpecifier.getAgentNameSpecifierIgnoringDomainByIndex(i), fullAttributeSpecifier.getAgentMetricSpecifierByIndex(i));
		}
	}
	
	/**
	 * Both fields get the same services, UI, filter and drop-target flag as the panel. The pair is
	 * then appended at the end.
	 */
	private void addMetricSpecifierPart(IAgentNameSpecifierIgnoringDomain processSpecifier, AgentMetricSpecifier attributeSpecifier) {
		FullAttributeAgentNameSpecifierTextField processSpecifierTextField = new FullAttributeAgentNameSpecifierTextField(getGenericServices(),
		processSpecifier,  fThornhillUI, fFilter, fIncludeDropTarget);
		ThornhillAgentMetricSpecifierTextField attributeSpecifierTextField = new ThornhillAgentMetricSpecifierTextField(getGenericServices(),
		attributeSpecifier,  fThornhillUI, fFilter, fIncludeDropTarget);
		
		addNewESESpecifierPair(new SpecifierPair(processSpecifierTextField, attributeSpecifierTextField));
		// Refreshes every row's remove button, because removal depends on the total row count.
		syncActionStates();
	}

	/**
	 * Creates a blank row through addNewESESpecifierPair, then lets the pair restore both fields
	 * from the map under the given prefix.
	 */
	private void addMetricSpecifierPart(Map stateContainer, String keyPrefix) {
		SpecifierPair newSpecifierPair = addNewESESpecifierPair();
		newSpecifierPair.IStateSaver_restoreState(stateContainer, keyPrefix);
	
		syncActionStates();
	}	

	/**
	 * Each call queues one deferred enable check per row. See RemoveAction.syncState.
	 */
	private void syncActionStates() {
		for (int i=0; i<fSpecifierPairs.length; ++i) {
			SpecifierPair specifierPair = fSpecifierPairs[i];
			specifierPair.getRemoveAction().syncState();
		}
	}


	/**
	 * Always removes the first row until none are left. Each removal also drops surplus separators
	 * and fires a change notification, so listeners hear once per removed row.
	 */
	private void removeAllESESpecifierPairs() {
		while (getESESpecifierPairsCount() > 0) {
			removeESESpecifierPair(fSpecifierPairs[0]);
		}
	}
	
	
	/**
	 * The caller must pass an index below the row count. A larger one fails on the array access.
	 */
	private OldMetricSpecifier getMetricSpecifierPart(int i) throws BadlyFormedNameException {
		assert(i <= getESESpecifierPairsCount());
		
		return fSpecifierPairs[i].getMetricSpecifier();
	}
				
////////////////////////////////////////////////////////////////////////////////////////////////////
//
//	IStateSaver
//
////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	
	/**
	 * @see com.dorratra.util.IStateSaver#IStateSaver_saveState(Map, String)
	 */
	public void IStateSaver_saveState(Map stateContainer, String keyPrefix) {
		// Writes the row count first. Restore reads it to know how many indexed row prefixes to
		// look for.
		stateContainer.put(
			keyPrefix+kFullAttributeSpecifierPartsCountStateKey, new Integer(getESESpecifierPairsCount()));
		for (int i=0; i<getESESpecifierPairsCount(); ++i) {
			// Each row gets its own prefix. With keyPrefix "P" and i = 0, the row saves under
			// "PMetricSpecifierPicker_FullAttributeSpecifierPart0_", and SpecifierPair adds
			// "SpecifierPair_" to that.
			fSpecifierPairs[i].IStateSaver_saveState(
				stateContainer,
				keyPrefix+kFullAttributeSpecifierPartStateKeyPrefix+i+"_");
		}

		// The mode flag is saved after the rows, and restore reads it after rebuilding the rows.
		stateContainer.put(
			keyPrefix+kFullAttributeUseMMAgentExprsKey, new Boolean(fUsingMMAgentExpr));
	}

	/**
	 * @see com.dorratra.util.IStateSaver#IStateSaver_restoreState(Map, String)
	 */
	public void IStateSaver_restoreState(Map stateContainer, String keyPrefix) {
		// Must run on the Swing event thread, because it adds and removes components.
		SwingAssertion.assertSwingSafe(this);
		
		removeAllESESpecifierPairs();
		// The map must hold the count key written by IStateSaver_saveState. A missing key makes
		// the cast yield null, and intValue then throws NullPointerException. The mode key below
		// has the same requirement.
		int partCount = ((Integer)stateContainer.get(keyPrefix+kFullAttributeSpecifierPartsCountStateKey)).intValue();
		for (int i=0; i<partCount; ++i) {
			// Rebuilds row i under the same prefix that saveState used for index i, so rows come
			// back in their saved order.
			addMetricSpecifierPart(
				stateContainer, keyPrefix+kFullAttributeSpecifierPartStateKeyPrefix+i+"_");
		}
		
		// The flag is set after the rows are inserted. Those rows took their visibility from the
		// previous flag, which is why the visibility pass below runs afterward.
		fUsingMMAgentExpr = ((Boolean)stateContainer.get(keyPrefix+kFullAttributeUseMMAgentExprsKey)).booleanValue();
		
		rearrangeComponentsDueToAddOrRemove();
		// Reapplies the restored mode to every row, separator, summary and the add button. The
		// heading label text is not touched here.
		rearrangeComponentsDueToMMvsMG();
		syncActionStates();
		
		revalidate();
} 
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//
//	Private classes
//
////////////////////////////////////////////////////////////////////////////////////////////////////

	private class DropConspirator extends ADomainAwareLocalityAgnosticDropTargetConspirator {
		/**
		 * Accepts six kinds of dragged items: metrics, metric paths, processes, hosts, agents and
		 * metric groupings. Each kind has its own handler in TransferablesDroppedAction.
		 */
		public DropConspirator() {
			super(
				getActionMonitor(),
				new ItemType[] {
					MetricItemType.kMetricItemType,
					MetricPathItemType.kMetricPathItemType,
					ProcessItemType.kProcessItemType,
					HostItemType.kHostItemType,
					AgentItemType.kAgentItemType,
					MetricGroupingItemType.kMetricGroupingItemType},
				true,
				MetricSpecifierPicker.this, 
				fFilter, 
				fThornhillUI);									
		}

		/**
		 * Returns a new action for each drop, so no state carries over from one drop to the next.
		 */
		public IExtendedAction IExtendedDropTargetConspirator_getItemsDroppedAction() {
			return new TransferablesDroppedAction();
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
	protected class TransferablesDroppedAction extends AStateToggleTransferablesDroppedAction {
		
		private static final long serialVersionUID = 1893248679217621371L;

		public TransferablesDroppedAction() {
			super(getStringLocalizer(), 
				"Drop Items",
				MetricSpecifierPicker.this);
		}
		
		
		/**
		 * A drop replaces the picker's contents. All rows are cleared first, and then each dropped
		 * item appends its rows through the handlers below.
		 */
		public void beginTransferablesDropped(Component targetComponent, Point targetComponentLocation, int droppedItemCount) {
			removeAllESESpecifierPairs();
		}
		
		public void endTransferablesDropped() {
			// Runs after every dropped item has been handled, and passes this picker as the state
			// saver once the rows have been rebuilt.
			setNewStateFromStateSaver(MetricSpecifierPicker.this);
			
			// A drop that produced no rows leaves the picker empty, and this assertion reports it.
			Assertion.wilyAssert(getESESpecifierPairsCount() > 0, Messages.getString("MetricSpecifierPicker.NoElementsDropError_Log")); //$NON-NLS-1$
		}
		
		/**
		 * Each handler appends all entries of the item's specifier. Dropping two metrics therefore
		 * gives the combined rows of both.
		 */
		public void metricDropped(ThornhillMetric metric, int index) {
			addMetricSpecifierParts(metric.getNewMetricSpecifier());
		}
		
		public void resourceDropped(ThornhillMetricPath resource, int index) {
			addMetricSpecifierParts(resource.getNewMetricSpecifier());
		}
		
		public void hostDropped(ThornhillHost host, int index) {
			addMetricSpecifierParts(host.getNewMetricSpecifier());
		}

		public void processDropped(ThornhillProcess process, int index) {
			addMetricSpecifierParts(process.getNewMetricSpecifier());
		}
		
		public void agentDropped(ThornhillAgent agent, int index) {
			addMetricSpecifierParts(agent.getNewMetricSpecifier());
		}
		
		public void metricGroupingDropped(ThornhillMetricGrouping metricGrouping, int index) {
			addMetricSpecifierParts(metricGrouping.getMetricSpecifier());
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
//
//	private class SpecifierPair
//
////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private class SpecifierPair implements IStateSaver {
		private FullAttributeAgentNameSpecifierTextField fProcessSpecifierTextField;
		private ThornhillAgentMetricSpecifierTextField fAttributeSpecifierTextField; 
		private RemoveAction fRemoveAction;
		private JButton fRemoveButton;
		
		/**
		 * Each field adds this segment to the per-row prefix. Both fields of a pair share the same
		 * prefix.
		 */
		private static final String kSpecifierPairStateKeyPrefix = "SpecifierPair_";
		
		protected SpecifierPair(
			FullAttributeAgentNameSpecifierTextField processSpecifierTextField, 
			ThornhillAgentMetricSpecifierTextField attributeSpecifierTextField) {
				
			fProcessSpecifierTextField = processSpecifierTextField;
			fAttributeSpecifierTextField = attributeSpecifierTextField;
			//remove button
			fRemoveAction = new RemoveAction(
				getStringLocalizer().IStringLocalizer_getLocalizedString("Remove"), //$NON-NLS-1$
				SpecifierPair.this);
			// The remove button gets the same monitored, reporting wrapper as the add button. The
			// RemoveAction is also kept unwrapped, so syncActionStates can reach its syncState.
			Action wrappedRemoveAction = WilyUIUtilities.makeMonitoredReportingAction(
				fRemoveAction,
				getGenericServices(),
				MetricSpecifierPicker.this);
			fRemoveButton = new JButton(wrappedRemoveAction);
				
		}
		
		
		public OldMetricSpecifier getMetricSpecifier() throws BadlyFormedNameException {
				
			// Always matches any domain. In MM mode the typed agent text is ignored and an empty
			// agent name is used, so hidden process fields never affect the result.
			return new OldMetricSpecifier(
				DomainSpecifier.getMatchAnyDomainSpecifier(),
				fUsingMMAgentExpr ? AgentNameSpecifierIgnoringDomain.getEmptyAgentNameSpecifier() : fProcessSpecifierTextField.getAgentNameSpecifierValue(),
				fAttributeSpecifierTextField.getAgentMetricSpecifierValue());
		}


		public ThornhillAgentMetricSpecifierTextField getAttributeSpecifierTextField() {
			return fAttributeSpecifierTextField;
		}
			
		public FullAttributeAgentNameSpecifierTextField getProcessSpecifierTextField() {
			return fProcessSpecifierTextField;
		}
			
		public RemoveAction getRemoveAction() {
			return fRemoveAction;
		}
			
		public JButton getRemoveButton() {
			return fRemoveButton;
		}
			
		public void IStateSaver_restoreState(Map stateContainer, String keyPrefix) {
			// Both fields read from the same prefix. Restore and save must call them the same way,
			// which they do here.
			fProcessSpecifierTextField.IStateSaver_restoreState(
				stateContainer, keyPrefix+kSpecifierPairStateKeyPrefix);
			fAttributeSpecifierTextField.IStateSaver_restoreState(
				stateContainer, keyPrefix+kSpecifierPairStateKeyPrefix);
		}
		
		public void IStateSaver_saveState(Map stateContainer, String keyPrefix) {
			fProcessSpecifierTextField.IStateSaver_saveState(
				stateContainer, keyPrefix+kSpecifierPairStateKeyPrefix);
			fAttributeSpecifierTextField.IStateSaver_saveState(
				stateContainer, keyPrefix+kSpecifierPairStateKeyPrefix);
		}
	}
	
	
	/**
	 * Creates a pair with two empty fields and appends it at the end. The new pair is returned so
	 * the caller can fill it, as state restore does, or undo it, as AddAction does.
	 */
	protected SpecifierPair addNewESESpecifierPair() {
		FullAttributeAgentNameSpecifierTextField processField = new FullAttributeAgentNameSpecifierTextField(getGenericServices(),
		null, fThornhillUI, fFilter, fIncludeDropTarget);
		ThornhillAgentMetricSpecifierTextField attributeField = new ThornhillAgentMetricSpecifierTextField(getGenericServices(),
		null, fThornhillUI, fFilter, fIncludeDropTarget);
		
		SpecifierPair newSpecifierPair = new SpecifierPair(
			processField, 
			attributeField);
		addNewESESpecifierPair(newSpecifierPair);
		
		return newSpecifierPair;
	}	
	
	/**
	 * Appending is just an insert at index = current count. With 2 rows, the new pair goes in at
	 * index 2.
	 */
	private void addNewESESpecifierPair(SpecifierPair newSpecifierPair) {
		int newIndex = getESESpecifierPairsCount();
		insertESESpecifier(newIndex, newSpecifierPair);
	}
	
	/**
	 * Only sets constraints on components already added. Callers must revalidate to see the
	 * result. Rows take grid rows START_FIELDS_Y, +2, +4 and so on, leaving odd rows for the
	 * separators.
	 */
	private void rearrangeComponentsDueToAddOrRemove() {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = START_FIELDS_Y;
		gbc.insets = new Insets(1,1,1,1);
		gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
		
		// With START_FIELDS_Y = 2, row 0 is on grid row 2, row 1 on grid row 4 and row 2 on grid
		// row 6. Agent fields go in column 0, metric fields in column 2 and remove buttons in
		// column 3.
		for (int i=0; i<fSpecifierPairs.length; ++i) {
			SpecifierPair specifierPair = fSpecifierPairs[i];
			
			gbc.gridx = PROCESS_FIELD_X;
			fGBL.setConstraints(specifierPair.getProcessSpecifierTextField(), gbc);
			gbc.gridx = ATTRIBUTE_FIELD_X;
			fGBL.setConstraints(specifierPair.getAttributeSpecifierTextField(), gbc);
			gbc.gridx = REMOVEBUTTON_FIELD_X;
			fGBL.setConstraints(specifierPair.getRemoveButton(), gbc);
			gbc.gridy += 2;
		}
		
		gbc.gridx = HORIZONTAL_SEPARATORS_X;
		gbc.gridwidth = HORIZONTAL_SEPARATORS_WIDTH;
		// Separators start on grid row 3 and step by 2, so with three rows they take grid rows 3
		// and 5, between the field rows. Each spans 4 columns.
		gbc.gridy = HORIZONTAL_SEPARATORS_START_Y;
		gbc.insets = new Insets(1,1,1,1);
		gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
		
		for (int i=0; i<fHorizontalSeparators.length; ++i) {
			SeparatorPanel horizontalSeparator = fHorizontalSeparators[i];
			fGBL.setConstraints(horizontalSeparator, gbc);
			gbc.gridy += 2;
		}
		// The add button's row depends on the row count, so it has to move after every add or
		// remove.
		arrangeAddButton();
	}
	
	private void arrangeAddButton() {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(1,1,1,1);
		// Places the button on the odd grid row just after the last field row. With n = 1 that is
		// 2 + 2 - 1 = 3. With n = 3 it is 7, after the last row on grid row 6. With n = 0 it is
		// grid row 1, the strut row.
		gbc.gridy = START_FIELDS_Y + 2 * fSpecifierPairs.length - 1;
 		gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gbc.fill = java.awt.GridBagConstraints.NONE;
		
		// In MM mode the agent column is hidden, so the button sits under the metric column and
		// spans one cell. In MG mode it starts at column 0 and spans three cells.
		if (fUsingMMAgentExpr) {
			gbc.gridx = ADDBUTTON_SINGLEFIELD_X;
			gbc.gridwidth = ADDBUTTON_SINGLEFIELD_GRIDWIDTH;
		} else {
			gbc.gridx = ADDBUTTON_MULTIFIELD_X;
			gbc.gridwidth = ADDBUTTON_MULTIFIELD_GRIDWIDTH;
		}
		fGBL.setConstraints(fAddButton, gbc);
	}

	/**
	 * Only changes visibility and the add button's constraints. Grid positions are left alone, so
	 * hidden components keep their cells.
	 */
	private void rearrangeComponentsDueToMMvsMG() {
		for (int i=0; i<fSpecifierPairs.length; ++i) {
			SpecifierPair specifierPair = fSpecifierPairs[i];
			specifierPair.getProcessSpecifierTextField().setVisible(!fUsingMMAgentExpr);
		}

		for (int i=0; i<fHorizontalSeparators.length; ++i) {
			SeparatorPanel horizontalSeparator = fHorizontalSeparators[i];
			horizontalSeparator.setVisible(!fUsingMMAgentExpr);
		}
		// The summary and the vertical separator are the opposite of the per-row agent fields:
		// exactly one of the two groups is visible.
		fAgentSummary.setVisible(fUsingMMAgentExpr);
		fVerticalSeparator.setVisible(fUsingMMAgentExpr);
		arrangeAddButton();
	}

	/**
	 * Finds the pair by identity, takes its three components off the panel, drops it from the
	 * array and trims the separators to rows - 1. It returns the pair's former index, which
	 * RemoveAction uses to undo.
	 */
	protected int removeESESpecifierPair(SpecifierPair specifierPairToRemove) {
		int index = -1;
		for (int i=0; i<fSpecifierPairs.length; ++i) {
			SpecifierPair nextSpecifierPair = fSpecifierPairs[i];
			// Compares by reference, so only the very instance stored in the array matches.
			if (nextSpecifierPair == specifierPairToRemove) {
				index = i;
				break;
			}
		}
		Assertion.wilyAssert(index != -1, Messages.getString("MetricSpecifierPicker.RemoveSpecifierError_Log")); //$NON-NLS-1$
		remove(specifierPairToRemove.getProcessSpecifierTextField());
		remove(specifierPairToRemove.getAttributeSpecifierTextField());
		remove(specifierPairToRemove.getRemoveButton());
		// Must come after the index search, because the index refers to the array before removal.
		fSpecifierPairs = (SpecifierPair []) ArrayUtilities.removeIndexedElementFromObjectArray(
			fSpecifierPairs,
			index,
			SpecifierPair.class);
		// Removing the last row leaves zero separators, not -1, because of the max.
		int numHorizontalSeparatorsNeeded = Math.max(0,fSpecifierPairs.length - 1);
		while (fHorizontalSeparators.length > numHorizontalSeparatorsNeeded) {
			// Since separators are interchangeable, taking them from the front is enough. Their
			// positions are recomputed just below.
			SeparatorPanel separatorPanel = fHorizontalSeparators[0];
			remove(separatorPanel);
			fHorizontalSeparators = (SeparatorPanel []) ArrayUtilities.removeIndexedElementFromObjectArray(
				fHorizontalSeparators,
				0,
				SeparatorPanel.class);
		}
		// Closes the gap left by the removed row by reassigning every remaining row's grid
		// position.
		rearrangeComponentsDueToAddOrRemove();
		
		notifyMetricSpecifierChanged();
		syncActionStates();
		revalidate();
	
		return index;
	}

	/**
	 * These values are instance fields, not static constants. Their initializers run before each
	 * constructor body, and the derived ones depend on declaration order.
	 */
	int START_WIDTHSETTORS_Y = 0;
	int START_WIDTHSETTORS_X = 0;
	int START_SECONDWIDTHSETTORS_X = 2;
	/**
	 * Field rows start at grid row 2, because row 0 holds the headings and row 1 the width struts.
	 */
	int START_FIELDS_Y = 2;
	int PROCESS_FIELD_X = 0;
	/**
	 * Equals 3: the first separator goes between the first two field rows.
	 */
	int HORIZONTAL_SEPARATORS_START_Y = START_FIELDS_Y + 1;
	int HORIZONTAL_SEPARATORS_X = PROCESS_FIELD_X;
	int HORIZONTAL_SEPARATORS_WIDTH = 4;
	/**
	 * Equals 2, which leaves column 1 for the vertical separator between the agent and metric
	 * columns.
	 */
	int ATTRIBUTE_FIELD_X = PROCESS_FIELD_X + 2;
	int REMOVEBUTTON_FIELD_X = ATTRIBUTE_FIELD_X + 1;
	int START_SUMMARYPANEL_X = 0;
	int START_SUMMARYPANEL_Y = START_FIELDS_Y;
	/**
	 * The add button's placement in each mode. See arrangeAddButton.
	 */
	final int ADDBUTTON_SINGLEFIELD_X = ATTRIBUTE_FIELD_X;
	final int ADDBUTTON_SINGLEFIELD_GRIDWIDTH = 1;
	final int ADDBUTTON_MULTIFIELD_X = PROCESS_FIELD_X;
	final int ADDBUTTON_MULTIFIELD_GRIDWIDTH = 3;
	

	/**
	 * The index must be between 0 and the current count inclusive; inserting at count appends.
	 * Used both for plain appends and by RemoveAction's undo, which puts a pair back where it was.
	 */
	protected void insertESESpecifier(int index, SpecifierPair newSpecifierPair) {
		Assertion.wilyAssert(index >= 0 && index <= fSpecifierPairs.length, Messages.getString("MetricSpecifierPicker.InsertSpecifierError_Log", Integer.valueOf(index))); //$NON-NLS-1$
		fSpecifierPairs = (SpecifierPair[]) ArrayUtilities.insertElementIntoObjectArray(
			fSpecifierPairs,
			newSpecifierPair,
			index,
			SpecifierPair.class);
		// Adds separators until there are rows - 1. Going from 1 row to 2 adds one, while going
		// from 0 to 1 adds none.
		int numHorizontalSeparatorsNeeded = Math.max(0,fSpecifierPairs.length - 1);
		while (fHorizontalSeparators.length < numHorizontalSeparatorsNeeded) {
			SeparatorPanel separatorPanel = new SeparatorPanel(SeparatorPanel.HORIZONTAL, false);
			separatorPanel.setVisible(!fUsingMMAgentExpr);
			add(separatorPanel);
			// New separators go in at the front. Any slot serves, since all separators look alike
			// and are positioned by index.
			fHorizontalSeparators = (SeparatorPanel []) ArrayUtilities.insertElementIntoObjectArray(
				fHorizontalSeparators,
				separatorPanel,
				0,
				SeparatorPanel.class);
		}
		
		FullAttributeAgentNameSpecifierTextField processField = newSpecifierPair.getProcessSpecifierTextField();
		ThornhillAgentMetricSpecifierTextField attributeField = newSpecifierPair.getAttributeSpecifierTextField();
		JButton removeButton = newSpecifierPair.getRemoveButton();
		
		// A new agent field takes its visibility from the current mode, so rows added in MM mode
		// stay hidden.
		processField.setVisible(!fUsingMMAgentExpr);
		add(processField);
		add(attributeField);
		add(removeButton);
		
		rearrangeComponentsDueToAddOrRemove();
		
		// The new fields are made drop targets only if the panel was built with drop support.
		if (fIncludeDropTarget) {
			DnDUtils.propagateDefaultDropTargetSync(getGenericServices(),processField);
			DnDUtils.propagateDefaultDropTargetSync(getGenericServices(),attributeField);
		}
		
		notifyMetricSpecifierChanged();
		revalidate();
		repaint();
		syncActionStates();
	}
	
	/**
	 * Enables or disables only the metric fields and the add button. Agent fields and remove
	 * buttons keep their state.
	 */
	public void setMetricSpecifierEnabled(boolean enabled) {
		for (SpecifierPair pair : fSpecifierPairs) {
			pair.getAttributeSpecifierTextField().setEnabled(enabled);
		}
		fAddButton.setEnabled(enabled);
	}

	
	protected int getESESpecifierPairsCount() {
		return fSpecifierPairs.length;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
//
//	private inner classes
//
////////////////////////////////////////////////////////////////////////////////////////////////////

	private class AddAction 
		extends ATwoWayExtendedAction {
			
		private static final long serialVersionUID = 7941863099844118197L;
		/**
		 * The pair created by the last trigger. Undo removes exactly that instance.
		 */
		private SpecifierPair fSpecifierPair;
			
		public AddAction(String name) {
			super(name);
		}
							
		public void doTriggerAction(ActionEvent actionEvent) 
			throws ExtendedActionException {
			
			// addNewESESpecifierPair already syncs action states through insertESESpecifier. The
			// call below queues a second, harmless check.
			fSpecifierPair = addNewESESpecifierPair();
			syncActionStates();
		}
		
		public void doUndoAction() {
			// Removes by identity, so the undo still works after other rows have been added or
			// moved.
			removeESESpecifierPair(fSpecifierPair);
			syncActionStates();
		}
	}

	private class RemoveAction 
		extends ATwoWayExtendedAction {
		private static final long serialVersionUID = 82787956001140356L;
		private SpecifierPair fSpecifierPair;
		/**
		 * Set by the trigger, from the index removeESESpecifierPair returns, so that undo puts the
		 * pair back in the same place.
		 */
		private int fIndex;
			
		public RemoveAction(String name, SpecifierPair specifierPair) {
			super(name);
			fSpecifierPair = specifierPair;
		}
				
		public void doTriggerAction(ActionEvent actionEvent) 
			throws ExtendedActionException {
			
			// The return value is kept as fIndex. That value must stay valid until undo, which
			// assumes nothing else has changed the row count in between.
			fIndex = removeESESpecifierPair(fSpecifierPair);
			syncActionStates();
		}

		public void doUndoAction() {
			// Re-inserts the same pair, with its original fields and typed text, at its former
			// index.
			insertESESpecifier(fIndex, fSpecifierPair);
			syncActionStates();
		}

		public void syncState() {
			// The enable check is deferred to the event thread, so it reads the row count when it
			// runs. Several queued checks all settle on the final count.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					doTheSync();
				}
			});
		}
		
		// the last remaining pair cannot be removed
		private void doTheSync() {
			int count = getESESpecifierPairsCount();
			setEnabled(count > 1);
		}
	}

	
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//
//	private classes
//
////////////////////////////////////////////////////////////////////////////////////////////////////

	private class FullAttributeAgentNameSpecifierTextField  extends ThornhillAgentNameSpecifierTextField {
		private static final long serialVersionUID = -6114993292735883313L;

		public FullAttributeAgentNameSpecifierTextField(
			IGenericServices genericServices,
			IAgentNameSpecifierIgnoringDomain initialValue,
			ThornhillUserInterface thornhillUI,
			IConstructFilter filter,
			boolean initDragAndDrop) {
		
			super(genericServices, initialValue, thornhillUI, filter, initDragAndDrop);
		}
		
		/**
		 * In MM mode the field is hidden and ignored by getMetricSpecifier, so validation is
		 * skipped.
		 */
		public void IValidatable_validate(int validationConstraints) throws ValidationException {
			if (fUsingMMAgentExpr) {
				return;
			}
			// Drops the requirement that the field have contents, so an empty agent field passes
			// validation in MG mode. Any other constraints still apply.
			validationConstraints = ValidationUtilities.removeValidationRequiresContentsExistFromConstraints(validationConstraints);
			super.IValidatable_validate(validationConstraints);
		}

		public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierValue() throws BadlyFormedNameException {
			String text = getText();
			// A null text is treated as empty before parsing. An empty field then yields whatever
			// getAgentNameSpecifier makes of an empty string.
			if (text == null) {
				text = new String(); 
			}
			return AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(text);
		}
	}

	private static class SeparatorPanel extends JPanel {
		private static final long serialVersionUID = -748934772365699513L;
		/**
		 * HORIZONTAL and VERTICAL select which dimension fixSize pins to 1 pixel.
		 */
		static int HORIZONTAL = 0;
		static int VERTICAL = 1;
		private int fType;
	
		public SeparatorPanel(int type, boolean isVisible) {
			super();
			fType = type;
			// Black is painted only while the panel is opaque. The setVisible override below
			// toggles opacity and never hides the component.
			setBackground(Color.black);
			setVisible(isVisible);
		}
	
		// visibility is shown through opacity; the panel itself stays in the layout
		public void setVisible(boolean aFlag) {
			// The component stays visible to Swing, so it keeps its grid cell and the layout never
			// shifts when the mode changes.
			if (aFlag) {
				setOpaque(true);
			} else {
				setOpaque(false);
			}

			// The parent is null during construction, so no repaint is requested from the
			// constructor. Once the panel is added, only its own bounds are repainted.
			Container parent = getParent();
			if (parent != null) {
				Rectangle r = getBounds();
				parent.repaint(r.x, r.y, r.width, r.height);
			}
		}
			
		/**
		 * Preferred and minimum sizes are both pinned, so GridBagLayout never gives the line more
		 * than 1 pixel of thickness.
		 */
		public Dimension getPreferredSize() {
			Dimension preferredSize = super.getPreferredSize();
			fixSize(preferredSize);
			return preferredSize;
		}
		
		public Dimension getMinimumSize() {
			Dimension minimumSize = super.getMinimumSize();
			fixSize(minimumSize);
			return minimumSize;
		}
		
		/**
		 * Horizontal separators get a height of 1 and vertical ones a width of 1. The other
		 * dimension comes from the layout's fill setting.
		 */
		private void fixSize(Dimension preferredSize) {
			if (fType == HORIZONTAL) {
				preferredSize.height = 1;
			} else {
				preferredSize.width = 1;
			}
		}
	}
}
