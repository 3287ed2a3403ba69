/*
 * Shows a modal dialog that lists the methods called by one method. It splits them into an
 * instrumentable tab and an other tab, and returns the instrumentable method the user picks as
 * criteria marked for temporary instrumentation. The constructor sorts the supplied list,
 * registers a listener on the transaction trace controller and builds the UI; dispose removes that
 * listener. The Add button can only become enabled through resetButtonEnabledState, which needs a
 * selected instrumentable row while the controller is running. The listener disables Add when the
 * session stops or expires, and refreshes the remaining-time label while it runs.
 */
package com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation;

import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationCriteria;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.ITransactionTraceControllerListener;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.ui.WilyFixedWidthMultiLineLabel;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.ui.swing.ExtendedJLabel;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.ui.swing.WilyVPATInfoWindow;
import com.dorratra.ui.swing.grid.Grid;
import com.dorratra.ui.swing.grid.GridColumnSpecification;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Produces a DynamicInstrumentationCriteria and acts as its own IValidatable; both validate
 * methods are empty, so accepting never fails validation.
 */
public class ViewAllCalledMethodsDialog extends AValidatableProducingModalDialog<DynamicInstrumentationCriteria>
		implements KThornhillUserInterfaceConstants, IValidatable, KThornhillConsoleStringsKeys {

	private static final long serialVersionUID = 1L;

	private DynamicInstrumentationUserInterface fUserInterface;
	private AgentName fAgentName;
	private String fClassName;
	private String fMethod;
	private String fMethodDescriptor;
	/**
	 * The controller's running state gates the Add button, and its listener is registered in the
	 * constructor and removed in dispose, so every dialog instance must be disposed to detach it.
	 */
	private TransactionTraceController fTransactionTraceController;
	private TransactionTraceControllerListener fTransactionTraceControllerListener;

	/**
	 * The full caller-supplied list; the constructor partitions it into the two lists below
	 * without copying the criteria objects.
	 */
	private List<DynamicInstrumentationCriteria> fCalledMethods;

	/**
	 * Criteria whose isInstrumentable is true, shown in tab index 0; it is the only source for
	 * getProduction.
	 */
	private List<DynamicInstrumentationCriteria> fInstrumentableMethods;
	private Grid<DynamicInstrumentationCriteria> fInstrumentableGrid;

	/**
	 * The remaining criteria, shown read-only in tab index 1.
	 */
	private List<DynamicInstrumentationCriteria> fNonInstrumentableMethods;
	private Grid<DynamicInstrumentationCriteria> fNonInstrumentableGrid;

	private JTabbedPane fMethodsTabbedPane;
	private JPanel fContentPanel;
	private JScrollPane fViewScrollPane;
	private JButton fAddButton;
	private JButton fCloseButton;
	private JLabel fStatusLabel;
	private JLabel fExpirationStatusLabel;
	private Component fParentComponent;

	public ViewAllCalledMethodsDialog(DynamicInstrumentationUserInterface userInterface,
			ThornhillUserProperties userProperties, Component parentComponent, AgentName agentName, String className,
			String method, String methodDescriptor, List<DynamicInstrumentationCriteria> calledMethods,
			TransactionTraceController controller) {
		// The dialog title comes from the localized DialogName message and is reused later as the
		// accept action title and the info window title.
		super(userInterface.getGenericServices(), parentComponent,
				Messages.getString("ViewAllCalledMethodsDialog.DialogName")); //$NON-NLS-1$

		fUserInterface = userInterface;
		fParentComponent = parentComponent;
		fAgentName = agentName;
		fClassName = className;
		fMethod = method;
		fMethodDescriptor = methodDescriptor;
		fCalledMethods = calledMethods;
		fTransactionTraceController = controller;
		fTransactionTraceControllerListener = new TransactionTraceControllerListener();
		// Registering here pairs with the removal in dispose; a dialog that is never disposed
		// keeps receiving session callbacks.
		fTransactionTraceController.addTransactionTraceControllerListener(fTransactionTraceControllerListener);

		// Each criteria lands in exactly one list and keeps its original order; for example, five
		// called methods with three instrumentable give three rows in the first tab and two in the
		// second.
		fInstrumentableMethods = new ArrayList<DynamicInstrumentationCriteria>();
		fNonInstrumentableMethods = new ArrayList<DynamicInstrumentationCriteria>();
		for (DynamicInstrumentationCriteria criteria : fCalledMethods) {
			if (criteria.isInstrumentable()) {
				fInstrumentableMethods.add(criteria);
			} else {
				fNonInstrumentableMethods.add(criteria);
			}
		}

		// Must run after the partition, because initUI reads both lists to fill the grids and to
		// disable empty tabs.
		initUI();
	}

	private void initUI() {
		fContentPanel = new JPanel(new BorderLayout());

		// Creates both grids, the tabbed pane and the buttons, so it has to precede the addData
		// and setEnabledAt calls below that use those fields.
		JPanel viewPanel = configureViewPanel();

		JPanel statusPanel = configureStatusPanel();

		// add to parent
		fViewScrollPane = new JScrollPane(viewPanel);
		// On every resize, the viewport's view is forced to the viewport's size so the content
		// stretches with the scroll pane, then the content panel is asked to scroll a
		// viewport-sized rectangle at y=100 into view.
		fViewScrollPane.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				JScrollPane scrollPane = (JScrollPane) e.getComponent();
				JViewport viewport = scrollPane.getViewport();
				Dimension d = viewport.getSize();
				viewport.getView().setSize(new Dimension((int) d.getWidth(), (int) d.getHeight()));

				fContentPanel.scrollRectToVisible(
						new Rectangle(new Point(0, 100), new Dimension((int) d.getWidth(), (int) d.getHeight())));
			}
		});
		fContentPanel.add(fViewScrollPane, BorderLayout.CENTER);
		fContentPanel.add(statusPanel, BorderLayout.PAGE_END);

		// With no instrumentable methods, tab 0 is disabled and tab 1 selected; that selection
		// fires the change listener, which disables Add. If both lists are empty, both tabs end up
		// disabled.
		if (fInstrumentableMethods.size() > 0) {
			this.fInstrumentableGrid.addData(fInstrumentableMethods);
		} else {
			fMethodsTabbedPane.setEnabledAt(0, false);
			fMethodsTabbedPane.setSelectedIndex(1);
		}
		if (fNonInstrumentableMethods.size() > 0) {
			this.fNonInstrumentableGrid.addData(fNonInstrumentableMethods);
		} else {
			fMethodsTabbedPane.setEnabledAt(1, false);
		}

		setContentPane(fContentPanel);

		// The dialog icon is looked up by key from the image broker of the generic services.
		Image image = fUserInterface.getGenericServices().IGenericServices_getImageBroker().getImage("Permanent_Dynamic_Instrumentation_Icon"); //$NON-NLS-1$
		setImage(image);

		// pack sizes to preferred first; the dialog then grows 50 pixels each way and is fixed, so
		// a 600x400 preferred size becomes 650x450.
		pack();

		Dimension prefSize = getPreferredSize();
		setSize(new Dimension((int) (prefSize.getWidth() + 50), (int) (prefSize.getHeight() + 50)));
		setResizable(false);

	}

	/**
	 * GridBag layout: row 0 holds the calling-method label, rows 1 to 4 the tabbed pane, and row 5
	 * the buttons, all in one column.
	 */
	private JPanel configureViewPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(WilyBorderFactory.createDefaultBorder());

		// The message is formatted with the calling class name and method name as its two
		// arguments.
		String callingMethodText = Messages.getString(
				"ViewAllCalledMethodsDialog.LabelCallingMethod", new Object[] { fClassName, fMethod }); //$NON-NLS-1$
		JLabel callingMethodLabel = new JLabel(callingMethodText);

		panel.add(callingMethodLabel, new GridBagConstraints(0, 0, 1, 1, 1D, 1D, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(6, 6, 3, 3), 0, 0));

		fMethodsTabbedPane = new JTabbedPane();

		// The order in which tabs are added fixes the indices 0 (instrumentable) and 1 (other)
		// that initUI and the change listener rely on.
		fMethodsTabbedPane.addTab(Messages.getString("ViewAllCalledMethodsDialog.InstrumentableTab"), null, //$NON-NLS-1$
				configureInstrumentablePanel(), "");

		fMethodsTabbedPane.addTab(Messages.getString("ViewAllCalledMethodsDialog.OtherTab"), null, //$NON-NLS-1$
				configureNonInstrumentablePanel(), "");

		panel.add(fMethodsTabbedPane, new GridBagConstraints(0, 1, 1, 4, 1D, 1D, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(6, 6, 3, 3), 0, 0));

		// Selecting tab 0 re-evaluates Add from the current selection; any other tab disables it,
		// because only the instrumentable grid feeds getProduction.
		fMethodsTabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				JTabbedPane pane = (JTabbedPane) evt.getSource();
				int sel = pane.getSelectedIndex();
				if (sel == 0) {
					resetButtonEnabledState();
				} else {
					fAddButton.setEnabled(false);
				}
			}
		});

		// Add the buttons
		JPanel buttonPanel = configureButtonsPanel();

		panel.add(buttonPanel, new GridBagConstraints(0, 5, 1, 1, 1D, 1D, GridBagConstraints.SOUTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(6, 6, 3, 3), 0, 0));

		return panel;

	}

	/**
	 * Builds the first tab: an info label wrapped at width 300, a three-column grid, and two
	 * labels that show the full class name and signature of the selected row.
	 */
	private JPanel configureInstrumentablePanel() {
		JPanel panel = new JPanel(new GridBagLayout());

		WilyFixedWidthMultiLineLabel titleLabel = new WilyFixedWidthMultiLineLabel(
				Messages.getString("ViewAllCalledMethodsDialog.LabelInfo"), 300); //$NON-NLS-1$
		panel.add(titleLabel, new GridBagConstraints(0, 0, 1, 1, 1D, 1D, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(6, 6, 3, 3), 0, 0));

		// Each spec holds a header, an accessor name on the criteria, alignment and a width; the
		// widths are 140, 360 and 360.
		GridColumnSpecification[] colSpecs = new GridColumnSpecification[] {
				new GridColumnSpecification(
						Messages.getString("ViewAllCalledMethodsDialog.TableHeaderInstrumented"), "getInstrumentedIcon", false, null, //$NON-NLS-1$ //$NON-NLS-2$
						GridColumnSpecification.HorizontalAlignment.CENTER, 140),
				new GridColumnSpecification(Messages.getString("ViewAllCalledMethodsDialog.TableHeaderClass"), "getClassNameWithoutPackage", false, null, //$NON-NLS-1$ //$NON-NLS-2$
						GridColumnSpecification.HorizontalAlignment.LEFT, 360),
				new GridColumnSpecification(Messages.getString("ViewAllCalledMethodsDialog.TableHeaderMethod"), "getMethodWithoutSignature", false, null, //$NON-NLS-1$ //$NON-NLS-2$
						GridColumnSpecification.HorizontalAlignment.LEFT, 360) };
		fInstrumentableGrid = new Grid<DynamicInstrumentationCriteria>("", colSpecs, true); //$NON-NLS-1$

		fInstrumentableGrid.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		fInstrumentableGrid.setPreferredSize(new Dimension(500, 150));
		// Single selection ensures getSelectedItem and getProduction refer to exactly one row.
		fInstrumentableGrid.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		// Mouse and key listeners are attached only to this grid, so the popup menu and info
		// window exist only for instrumentable methods.
		fInstrumentableGrid.addMouseListener(new GridMouseAdapter());
		fInstrumentableGrid.addKeyListener(new GridKeyAdapter());

		panel.add(fInstrumentableGrid, new GridBagConstraints(0, 1, 1, 2, 1D, 1D, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(3, 6, 3, 3), 0, 0));

		// These labels start with just their localized prefix, are filled with prefix plus value
		// while a row is selected, and are emptied when the selection clears.
		final JLabel classNameLabel = new JLabel(Messages.getString("ViewAllCalledMethodsDialog.LabelQualifiedClassName")); //$NON-NLS-1$
		panel.add(classNameLabel, new GridBagConstraints(0, 3, 1, 1, 1D, 1D, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));

		final JLabel methodLabel = new JLabel(Messages.getString("ViewAllCalledMethodsDialog.LabelMethodSignature")); //$NON-NLS-1$
		panel.add(methodLabel, new GridBagConstraints(0, 4, 1, 1, 1D, 1D, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));

		// Passing null as the instrumentation label makes setLabelValues fill only the class and
		// method labels; each selection change then re-evaluates the Add button.
		ListSelectionListener listSelectionListener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (fInstrumentableGrid.hasSelectedItems()) {
					setLabelValues(null, classNameLabel, methodLabel);
				} else {
					classNameLabel.setText(""); //$NON-NLS-1$
					methodLabel.setText(""); //$NON-NLS-1$
				}
				resetButtonEnabledState();
			}
		};
		fInstrumentableGrid.addListSelectionListener(listSelectionListener);

		return panel;

	}
	
	/**
	 * Mirrors the first tab with two columns and no Instrumented column; its selection listener
	 * only updates its own labels and never touches Add.
	 */
	private JPanel configureNonInstrumentablePanel() {
		JPanel panel = new JPanel(new GridBagLayout());

		WilyFixedWidthMultiLineLabel titleLabel = new WilyFixedWidthMultiLineLabel(
				Messages.getString("ViewAllCalledMethodsDialog.OtherLabelInfo"), 300); //$NON-NLS-1$
		panel.add(titleLabel, new GridBagConstraints(0, 0, 1, 1, 1D, 1D, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(6, 6, 3, 3), 0, 0));

		GridColumnSpecification[] colSpecs = new GridColumnSpecification[] {
				new GridColumnSpecification(Messages.getString("ViewAllCalledMethodsDialog.TableHeaderClass"), "getClassNameWithoutPackage", false, null, //$NON-NLS-1$ //$NON-NLS-2$
						GridColumnSpecification.HorizontalAlignment.LEFT, 360),
				new GridColumnSpecification(Messages.getString("ViewAllCalledMethodsDialog.TableHeaderMethod"), "getMethodWithoutSignature", false, null, //$NON-NLS-1$ //$NON-NLS-2$
						GridColumnSpecification.HorizontalAlignment.LEFT, 360) };
		fNonInstrumentableGrid = new Grid<DynamicInstrumentationCriteria>("", colSpecs, true); //$NON-NLS-1$

		fNonInstrumentableGrid.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		fNonInstrumentableGrid.setPreferredSize(new Dimension(500, 150));
		fNonInstrumentableGrid.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		panel.add(fNonInstrumentableGrid, new GridBagConstraints(0, 1, 1, 2, 1D, 1D, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(3, 6, 3, 3), 0, 0));

		final JLabel classNameLabel = new JLabel(Messages.getString("ViewAllCalledMethodsDialog.LabelQualifiedClassName")); //$NON-NLS-1$
		panel.add(classNameLabel, new GridBagConstraints(0, 3, 1, 1, 1D, 1D, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));

		final JLabel methodLabel = new JLabel(Messages.getString("ViewAllCalledMethodsDialog.LabelMethodSignature")); //$NON-NLS-1$
		panel.add(methodLabel, new GridBagConstraints(0, 4, 1, 1, 1D, 1D, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 3), 0, 0));

		ListSelectionListener listSelectionListener = new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {
				if (fNonInstrumentableGrid.hasSelectedItems()) {
					// The selection was checked just above, so item is read from a selected row.
					DynamicInstrumentationCriteria item = fNonInstrumentableGrid.getSelectedItem();
					classNameLabel.setText(new StringBuilder(Messages.getString("ViewAllCalledMethodsDialog.LabelQualifiedClassName")).append(item.getClassName()).toString()); //$NON-NLS-1$
					methodLabel.setText(new StringBuilder(Messages.getString("ViewAllCalledMethodsDialog.LabelMethodSignature")).append(item.getMethodSignature()).toString()); //$NON-NLS-1$
				}
				else {
					classNameLabel.setText(""); //$NON-NLS-1$
					methodLabel.setText(""); //$NON-NLS-1$
				}
				
			}
		};
		fNonInstrumentableGrid.addListSelectionListener(listSelectionListener);

		return panel;
	}

	/**
	 * Reads the instrumentable grid's current selection and writes prefix plus value into each
	 * label that is not null. Callers must ensure a row is selected: one caller checks
	 * hasSelectedItems, the other checks for a non-null selected cell point.
	 */
	private void setLabelValues(JLabel instrumentationLabel, JLabel classNameLabel, JLabel methodLabel) {
		DynamicInstrumentationCriteria item = fInstrumentableGrid.getSelectedItem();
		if (classNameLabel != null) {
			classNameLabel.setText(new StringBuilder(Messages.getString("ViewAllCalledMethodsDialog.LabelQualifiedClassName")).append(item.getClassName()).toString()); //$NON-NLS-1$
		}
		if (methodLabel != null) {
			methodLabel.setText(new StringBuilder(Messages.getString("ViewAllCalledMethodsDialog.LabelMethodSignature")).append(item.getMethodSignature()).toString()); //$NON-NLS-1$
		}
		if (instrumentationLabel != null) {
			// This prefix comes from the vpat Messages bundle, not the dialog's own Messages
			// class.
			instrumentationLabel.setText(new StringBuilder(com.dorratra.ui.vpat.Messages.getString("DynamicInstrumentation.Instrumented.Header")).append(item.getInstrumentedIconAccessibleDescription()).toString()); //$NON-NLS-1$
		}
	}

	private JPanel configureButtonsPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		panel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

		fAddButton = new JButton(Messages.getString("ViewAllCalledMethodsDialog.ButtonAdd")); //$NON-NLS-1$
		fAddButton.setMargin(new Insets(2, 2, 2, 2));
		// Add runs the validate-and-accept action; because validation is empty, this accepts the
		// dialog, and the result is read through getProduction.
		fAddButton.addActionListener(getValidateAndAcceptAction(getTitle(), null));
		fAddButton.setEnabled(false); // Starts off disabled unless an item is selected in the grid.
		// As the default button, Add responds to Enter, but only while it is enabled.
		getRootPane().setDefaultButton(fAddButton);

		fCloseButton = new JButton(Messages.getString("ViewAllCalledMethodsDialog.ButtonClose")); //$NON-NLS-1$
		fCloseButton.setMargin(new Insets(2, 2, 2, 2));
		// Close uses the cancel action, so no production is accepted.
		fCloseButton.addActionListener(getCancelAction());

		// Normalize button sizes.
		Dimension okSize = fAddButton.getPreferredSize();
		Dimension cancelSize = fCloseButton.getPreferredSize();
		// Both buttons take the larger width and larger height; for example, 60x24 and 70x22 both
		// become 70x24.
		int width = okSize.width > cancelSize.width ? okSize.width : cancelSize.width;
		int height = okSize.height > cancelSize.height ? okSize.height : cancelSize.height;
		Dimension preferredSize = new Dimension(width, height);
		fAddButton.setPreferredSize(preferredSize);
		fCloseButton.setPreferredSize(preferredSize);

		panel.add(fAddButton);
		panel.add(fCloseButton);

		return panel;

	}

	/**
	 * The status row places fStatusLabel in the centre and the expiration label on the east side,
	 * each inside a lowered bevel border.
	 */
	private JPanel configureStatusPanel() {
		JPanel panel = new JPanel(new BorderLayout());

		JPanel statusPanel = new JPanel(new BorderLayout());
		statusPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(),
				BorderFactory.createEmptyBorder(0, 3, 0, 3)));
		fStatusLabel = new ExtendedJLabel();
		fStatusLabel.setFont(kStatusBarFont);
		fStatusLabel.setBorder(BorderFactory.createEmptyBorder());
		statusPanel.add(fStatusLabel, BorderLayout.CENTER);

		panel.add(statusPanel, BorderLayout.CENTER);

		JPanel expirationStatusPanel = new JPanel(new BorderLayout());
		expirationStatusPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(),
				BorderFactory.createEmptyBorder(0, 3, 0, 3)));
		fExpirationStatusLabel = new ExtendedJLabel();
		fExpirationStatusLabel.setFont(kStatusBarFont);
		fExpirationStatusLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		// Focusable so keyboard users can reach the remaining-time text; the listener swaps in a
		// dark selection border while focused, and the 1-pixel empty border otherwise keeps the
		// label's size stable.
		fExpirationStatusLabel.setFocusable(true);
		fExpirationStatusLabel.addFocusListener(new FocusListener() {

			public void focusLost(FocusEvent e) {
				fExpirationStatusLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			}

			public void focusGained(FocusEvent e) {
				fExpirationStatusLabel.setBorder(WilyBorderFactory.getDefaultDarkSelectionBorder());
			}
		});
		expirationStatusPanel.add(fExpirationStatusLabel, BorderLayout.CENTER);

		panel.add(expirationStatusPanel, BorderLayout.EAST);

		return panel;

	}

	/**
	 * Add is enabled only when the instrumentable grid has a selection, that item is
	 * instrumentable, and the controller reports running; any failed condition leaves it disabled.
	 */
	private void resetButtonEnabledState() {
		boolean enabled = false;

		// Instrumentable Grid
		if (fInstrumentableGrid.hasSelectedItems()) {
			DynamicInstrumentationCriteria item = fInstrumentableGrid.getSelectedItem();
			// and can be instrumented...
			if (item.isInstrumentable()) {
				// and running...
				if (fTransactionTraceController.isRunning()) {
					enabled = true;
				}
			}
		} else {
			fAddButton.setEnabled(false);
		}

		if (enabled) {
			fAddButton.setEnabled(true);
		} else {
			fAddButton.setEnabled(false);
		}
	}

	/**
	 * Splits milliseconds into zero-padded minutes and seconds and unpadded hours. For example,
	 * 3725500 ms gives 3725 s, so seconds are 3725%60=5, shown as "05"; minutes are 62%60=2, shown
	 * as "02"; hours are 62/60=1.
	 */
	private void updateExpirationStatus(long timeRemainingMillis) {
		// remove the milliseconds component
		long secondsRemaining = timeRemainingMillis / 1000;
		String secondsString = Long.toString(secondsRemaining % 60);

		// pad with leading zero where appropriate
		if (secondsString.length() == 1) {
			secondsString = "0".concat(secondsString); //$NON-NLS-1$
		}

		// remove the seconds component
		long minutesRemaining = (long) Math.floor(secondsRemaining / 60);
		String minutesString = Long.toString(minutesRemaining % 60);

		// pad with leading zero where appropriate
		if (minutesString.length() == 1) {
			minutesString = "0".concat(minutesString); //$NON-NLS-1$
		}

		// remove the minutes component
		long hoursRemaining = (long) Math.floor(minutesRemaining / 60);
		// Hours are neither padded nor wrapped, so they can grow beyond two digits.
		String hoursString = Long.toString(hoursRemaining);
		// The localized ITTSessionTimeRemaining pattern receives hours, minutes and seconds as its
		// three arguments.
		fExpirationStatusLabel.setText(fUserInterface.getGenericServices().IGenericServices_getStringLocalizer()
				.IStringLocalizer_getFormattedLocalizedString("ITTSessionTimeRemaining", //$NON-NLS-1$
						new Object[] { hoursString, minutesString, secondsString }));
	}

	/**
	 * Marks the selected criteria as TEMPORARY in place, which changes the same object held in the
	 * caller's list, and returns it; with no selection it returns null and changes nothing.
	 */
	@Override
	public DynamicInstrumentationCriteria getProduction() {
		DynamicInstrumentationCriteria criteria = fInstrumentableGrid.getSelectedItem();
		if (criteria != null) {
			criteria.setInstrumentationType(DynamicInstrumentationCriteria.InstrumentationType.TEMPORARY);
		}
		return fInstrumentableGrid.getSelectedItem();
	}

	/**
	 * Returns this dialog, whose two empty validate methods never throw.
	 */
	protected IValidatable getValidatable() {
		return this;
	}

	public void IValidatable_validate() throws ValidationException {
	}

	public void IValidatable_validate(int mask) throws ValidationException {
	}

	/**
	 * Detaches the listener before the superclass tears the dialog down, so later session
	 * callbacks no longer reach this dialog's buttons or labels.
	 */
	@Override
	public void dispose() {
		fTransactionTraceController.removeTransactionTraceControllerListener(fTransactionTraceControllerListener);
		super.dispose();
	}

	/**
	 * Maps the point to a row; rowAtPoint gives -1 outside any row, and such points are ignored. A
	 * menu appears only for rows already instrumented, with a single instrumentation-info action
	 * for that class and method signature.
	 */
	private void showPopup(Point point) {
		int row = fInstrumentableGrid.rowAtPoint(point);
		if (row >= 0 && row < fInstrumentableGrid.getRowCount()) {
			DynamicInstrumentationCriteria criteria = fInstrumentableGrid.getItemAtRow(row);
			if (criteria.isInstrumented()) {
				JPopupMenu contextMenu = new JPopupMenu();

				IExtendedAction action = fUserInterface.getInstrumentationInfoAction(getContainer(), fAgentName, criteria.getClassName(),
						criteria.getMethodSignature());

				contextMenu.add(action);

				// While the menu is visible, Escape is unregistered from closing the dialog so it
				// dismisses only the menu; it is registered again when the menu hides.
				contextMenu.addPopupMenuListener(new PopupMenuListener() {

					public void popupMenuCanceled(PopupMenuEvent e) {
						// Do nothing...
					}

					public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
						registerEscapeKeyToCloseDialog();
					}

					public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
						unregisterEscapeKeyToCloseDialog();
					}

				});

				contextMenu.show(fInstrumentableGrid, point.x, point.y);

			}
		}
	}

	/**
	 * Checks both press and release because Swing reports the popup trigger on different events on
	 * different platforms.
	 */
	private class GridMouseAdapter extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			showPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			showPopup(e);
		}

		private void showPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				Point point = new Point(e.getX(), e.getY());
				ViewAllCalledMethodsDialog.this.showPopup(point);
			}
		}
	}
	
	/**
	 * The right-click key opens the same popup at the selected cell's centre point. The VPAT info
	 * key opens an info window with the instrumented status, class and method of the selected row.
	 */
	private class GridKeyAdapter extends KeyAdapter {
		
         @Override
         public void keyPressed(KeyEvent e) {
             if (KeyboardAccessDefinitions.isRightClickKey(e)) {
                 Point cellCenterPoint = fInstrumentableGrid.getSelectedCellPoint();
                 if (cellCenterPoint != null) {
                     showPopup(cellCenterPoint);
                 }
             }
             else if (KeyboardAccessDefinitions.isVpatInfoKey(e)) {
                 Point cellCenterPoint = fInstrumentableGrid.getSelectedCellPoint();
                 if (cellCenterPoint != null) {
                     JLabel label1 = new JLabel();
                	 JLabel label2 = new JLabel();
                	 JLabel label3 = new JLabel();

                	 // Three fresh labels are filled for the window; the instrumentation label is
                	 // not null here, so all three are set.
                	 setLabelValues(label1,label2,label3);

                     // Define the window
                     WilyVPATInfoWindow aWindow = new WilyVPATInfoWindow(fUserInterface.getGenericServices(),getParentComponent(), getTitle());
                     aWindow.addContent(label1);
                     aWindow.addContent(label2);
                     aWindow.addContent(label3);

                     // The cell point is relative to the grid, so it is added to the grid's screen
                     // position; a grid at (200,300) and a cell point of (50,20) place the window
                     // at (250,320).
                     Point p = fInstrumentableGrid.getLocationOnScreen();
                     aWindow.setLocation(p.x + cellCenterPoint.x,
                             p.y + cellCenterPoint.y);
                     // Show the window
                     aWindow.showWindow();
                 }
             }

         }
	}

	/**
	 * Relays trace session events to the dialog: expiry and stop disable Add, and a running tick
	 * updates the time label. Start changes nothing, so Add stays disabled until a selection or
	 * tab change re-evaluates it.
	 */
	private class TransactionTraceControllerListener implements ITransactionTraceControllerListener {

		public void ITransactionTraceControllerListener_sessionExpired(TransactionTraceController controller) {
			fAddButton.setEnabled(false);
		}

		public void ITransactionTraceControllerListener_sessionRunning(TransactionTraceController controller, long timeRemainingMillis) {
			// Asserts the callback arrives on the Swing event thread before it touches the label.
			SwingAssertion.assertSwingSafe();
			updateExpirationStatus(timeRemainingMillis);
		}

		public void ITransactionTraceControllerListener_sessionStarted(TransactionTraceController controller) {
			// No UI changes that need to be handled.
		}

		public void ITransactionTraceControllerListener_sessionStopped(TransactionTraceController controller) {
			fAddButton.setEnabled(false);
		}
	}
}
