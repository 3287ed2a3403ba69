/*
 * Modal dialog that lets the user export either all instrumentation or only the changes tagged
 * with chosen labels, and produces the chosen label list. Two radio buttons switch a CardLayout
 * between a read-only grid of the labels and a DetailedLabelInfoPanel where labels can be
 * selected. The OK button is enabled whenever "all" is chosen, but in tagged mode only while at
 * least one label is selected. getProduction returns an empty list for "all" and the selected
 * labels otherwise. isAllInstrumentationSelected tells the caller which mode was used. Build order
 * matters: the option panel must create the radio buttons before the view panel uses them.
 */
package com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.ui.WilyFixedWidthMultiLineLabel;
import com.dorratra.ui.WilyMultiLineLabel;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.ui.swing.ExtendedJRadioButton;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.ui.swing.grid.Grid;
import com.dorratra.ui.swing.grid.GridColumnSpecification;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ExportInstrumentationDialog extends AValidatableProducingModalDialog<List<String>> {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * These card names also serve as the radio buttons' action commands.
	 */
	private static final String kAllInstrumentation = "All_Instrumentation";
	private static final String kTaggedChanges = "Tagged_Changes";
	
	private DynamicInstrumentationUserInterface fUserInterface;
	private AgentName fAgentName;
	/**
	 * Must be non-null, because configureViewPanel calls isEmpty on it and it fills both cards.
	 */
	private List<String> fLabels;
	
	private JPanel fInfoCards;
	private JPanel fAllInstrumentationPanel;
	private DetailedLabelInfoPanel fTaggedChangesPanel;
	
	private JButton fOkButton;
	private JButton fCloseButton;

	private ExtendedJRadioButton fAllInstrumentationRadioButton;
	private ExtendedJRadioButton fTaggedChangesRadioButton;
	
	public ExportInstrumentationDialog(DynamicInstrumentationUserInterface userInterface, Component parentComponent, AgentName agentName, List<String> labels) {
		super(userInterface.getGenericServices(), parentComponent, Messages.getString("ExportInstrumentationDialog.Title")); //$NON-NLS-1$
		
		fUserInterface = userInterface;
		fAgentName = agentName;	
		fLabels = labels;
		
		// Runs last so that the labels and agent name are already stored when the panels are
		// built.
		initUI();
	}


	private void initUI() {
		JPanel contentPanel = new JPanel(new BorderLayout());
				
		JPanel viewPanel = configureViewPanel();
		JScrollPane viewScrollPane = new JScrollPane(viewPanel); // the intent is to allow scroll bars appear
		
		contentPanel.add(viewScrollPane, BorderLayout.CENTER);
		
		setContentPane(contentPanel);
		pack();
		// Applied after pack so the window size matches the preferred size that pack computed.
		setSize(getPreferredSize());
	}
	
	private JPanel configureViewPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(WilyBorderFactory.createDefaultBorder());
		
		// Built first because it creates the radio buttons that this method uses later, when it
		// selects one and when it handles an empty label list.
		JPanel optionPanel = configureOptionPanel();
		panel.add(optionPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,	new Insets(6, 6, 3, 3), 0, 0));
		JSeparator horzSep1 = new JSeparator();
		panel.add(horzSep1, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,	GridBagConstraints.HORIZONTAL, new Insets(6, 6, 3, 3), 0, 0));
		fAllInstrumentationPanel = configureAllInstrumentationPanel();
		fTaggedChangesPanel = new DetailedLabelInfoPanel(fUserInterface, getContainer(), fAgentName);
		fTaggedChangesPanel.setLabels(fLabels);
		// This refers to fOkButton, which is only created further down. That is fine, because the
		// listener runs only on user selection after construction. A selected index of -1 means no
		// row is selected, which keeps OK disabled.
		fTaggedChangesPanel.addLabelListListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				fOkButton.setEnabled(fTaggedChangesRadioButton.isSelected() && (((JList)e.getSource()).getSelectedIndex() > -1));	
			}
			
		});
		CardLayout cardLayout = new CardLayout();
		fInfoCards = new JPanel(cardLayout);
		fInfoCards.add(fAllInstrumentationPanel, kAllInstrumentation);
		fInfoCards.add(fTaggedChangesPanel, kTaggedChanges);
		// Keeps the selected radio button and the visible card in step, so the dialog opens in
		// "all" mode.
		fAllInstrumentationRadioButton.setSelected(true);
		cardLayout.show(fInfoCards, kAllInstrumentation);
		// Rows 0, 1, 2, 4 and 7 are used. GridBagLayout gives empty rows no size, so the gaps only
		// fix the order.
		panel.add(fInfoCards, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 3, 3), 0, 0));		
		JSeparator horzSep2 = new JSeparator();
		panel.add(horzSep2, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 3, 3), 0, 0));
		JPanel buttonPanel = configureButtonsPanel();
		panel.add(buttonPanel, new GridBagConstraints(0, 7, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 3, 3), 0, 0));		

		// With no labels the tagged option cannot be chosen, so getProduction can only return an
		// empty list.
		if(fLabels.isEmpty()) {
			fTaggedChangesRadioButton.setEnabled(false);
		}
		
		return panel;
	}
	
	private JPanel configureAllInstrumentationPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		
		// One left-aligned column, 360 wide, that shows each label through its toString.
		GridColumnSpecification[] colSpecs = new GridColumnSpecification[] {
				new GridColumnSpecification(Messages.getString("ExportInstrumentationDialog.TableHeaderAllInstrumentation"), "toString", false, (String)null, GridColumnSpecification.HorizontalAlignment.LEFT, 360) //$NON-NLS-1$ //$NON-NLS-2$				
		};

		Grid<String> labelGrid = new Grid<String>("", colSpecs, true); //$NON-NLS-1$
		labelGrid.setSelectionMode(999);
		labelGrid.setAutoResizeMode(3);
		labelGrid.setPreferredSize(new Dimension(500, 150));
		panel.add(labelGrid, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(3, 6, 3, 3), 0, 0));

		// The "all" card lists the same labels as the tagged card, only for display.
		if (fLabels.size() > 0) {
			labelGrid.addData(fLabels);
		}
		
		return panel;
	}
	
	private JPanel configureOptionPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		
		String messageText = Messages.getString("ExportInstrumentationDialog.InfoMessage");
		// Wraps the info text at a fixed width of 600.
		WilyMultiLineLabel messageLabel = new WilyFixedWidthMultiLineLabel(messageText, 600);
		panel.add(messageLabel,  new GridBagConstraints(0, 0, 3, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));

		panel.add(new JLabel(Messages.getString("ExportInstrumentationDialog.ExportLabel")), new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0)); //$NON-NLS-1$

		fAllInstrumentationRadioButton = new ExtendedJRadioButton(Messages.getString("ExportInstrumentationDialog.AllRadioButton")); //$NON-NLS-1$
		fAllInstrumentationRadioButton.setSelected(true);
		fAllInstrumentationRadioButton.setActionCommand(kAllInstrumentation);
		fAllInstrumentationRadioButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				CardLayout cl = (CardLayout)fInfoCards.getLayout();
				cl.show(fInfoCards, kAllInstrumentation);
				// "All" needs no selection, so OK is always allowed in this mode.
				fOkButton.setEnabled(true);
			}
		});
		
		fTaggedChangesRadioButton = new ExtendedJRadioButton(Messages.getString("ExportInstrumentationDialog.TagRadioButton")); //$NON-NLS-1$
		fTaggedChangesRadioButton.setActionCommand(kTaggedChanges);
		fTaggedChangesRadioButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				CardLayout cl = (CardLayout)fInfoCards.getLayout();
				cl.show(fInfoCards, kTaggedChanges);
				// Switching to tagged mode disables OK until at least one label is selected. The
				// selection listener added in configureViewPanel keeps it up to date after that.
				fOkButton.setEnabled(fTaggedChangesPanel.getSelectedLabels().size() > 0);
			}
		});

		// The group makes the two choices mutually exclusive, so exactly one is selected at any
		// time.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(fAllInstrumentationRadioButton);
		buttonGroup.add(fTaggedChangesRadioButton);
		fAllInstrumentationRadioButton.setEnabled(true);
		
		panel.add(fAllInstrumentationRadioButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
		panel.add(fTaggedChangesRadioButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
		
		return panel;
	}
	
	private JPanel configureButtonsPanel() {
		
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		panel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		
		fOkButton = new JButton(Messages.getString("ExportInstrumentationDialog.OkButton")); //$NON-NLS-1$
		fOkButton.setMargin(new Insets(2, 2, 2, 2));
		fOkButton.setEnabled(true);
		fOkButton.addActionListener(getAcceptAction());
		
		// Clearing the default button means pressing Enter does not accept the dialog.
		getRootPane().setDefaultButton(null);
		
		fCloseButton = new JButton(Messages.getString("ExportInstrumentationDialog.CloseButton")); //$NON-NLS-1$
		fCloseButton.setMargin(new Insets(2, 2, 2, 2));
		fCloseButton.addActionListener(getCancelAction());

		// Both buttons get the larger width and the larger height. For example, OK at 40x24 and
		// Close at 60x22 both become 60x24.
		Dimension okSize = fOkButton.getPreferredSize();
		Dimension cancelSize = fCloseButton.getPreferredSize();
		int width = okSize.width > cancelSize.width ? okSize.width : cancelSize.width;
		int height = okSize.height > cancelSize.height ? okSize.height : cancelSize.height;
		Dimension preferredSize = new Dimension(width, height);
		fOkButton.setPreferredSize(preferredSize);
		fCloseButton.setPreferredSize(preferredSize);

		panel.add(fOkButton);
		panel.add(fCloseButton);
		
		return panel;
	}

	
	/**
	 * The caller uses this to choose between an ALL and a LABEL export.
	 */
	public boolean isAllInstrumentationSelected() {
		return fAllInstrumentationRadioButton.isSelected();
	}


	@Override
	public List<String> getProduction() {
		// Starts empty, so "all" mode produces an empty list. Tagged mode returns the panel's list
		// of selected labels instead.
		List<String> labels = new ArrayList<String>();
		
		if(fTaggedChangesRadioButton.isSelected()) {
			labels = fTaggedChangesPanel.getSelectedLabels();
		}
		
		return labels;
	}
}
