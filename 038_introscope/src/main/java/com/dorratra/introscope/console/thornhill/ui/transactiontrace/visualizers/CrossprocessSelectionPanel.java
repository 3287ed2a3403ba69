/*
 * Builds a row of combo boxes that choose how tree nodes are named and whether full or net
 * duration is shown, and pushes each choice into the parent viewer's tree model, tree and bar
 * chart. Which duration options exist, and the default one, live in static state set by
 * setDurationOptions, which initGUI reads once during construction, so it must be called before
 * the panel is built. Both combo boxes use this panel as their listener, and the action command
 * tells them apart. Option pairs each unlocalized key with its localized display text.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This is the panel that has the options to display duration and node selection
 */
public class CrossprocessSelectionPanel extends JPanel implements ActionListener
{
	private static final long serialVersionUID = -294232344127347L;

	private CrossprocessTransactionTraceViewer fParent;

	/**
	 * Static, so the values are shared by every panel and only read when a panel is constructed;
	 * later changes do not alter panels already built.
	 */
	private static boolean sShowDurationFull;
	private static boolean sShowDurationNet;
	private static String sDefaultDuration;

	public CrossprocessSelectionPanel(CrossprocessTransactionTraceViewer parent)
	{
		fParent = parent;
		initGUI();
	}

	private void initGUI()
	{
		setLayout(new FlowLayout(FlowLayout.LEFT, 10, 0));

		Option[] options = { new Option("Selection_Label_Automatic"),
				new Option("Selection_Label_First_Component"),
				new Option("Selection_Label_Last_Component"),
				new Option("Selection_Label_Thread_Name"),
				new Option("Selection_Label_Description") };

		add(initSelectionPanel("nodeNameCommand", CrossprocessUtils.makeString("Node_Selection_Label"), options));

		// The duration picker appears only when both kinds are available; the default goes first
		// so the combo box starts with it selected.
		if (sShowDurationFull && sShowDurationNet)
		{
			Option option1 = new Option(sDefaultDuration);
			Option option2 = null;

			if ("Selection_Label_Full".equals(sDefaultDuration))
				option2 = new Option("Selection_Label_Net");
			else
				option2 = new Option("Selection_Label_Full");
			
			Option[] durationOptions = { option1, option2 };
			
			add(initSelectionPanel("durationCommand", CrossprocessUtils.makeString("Duration_Selection_Label"),
					durationOptions));
		}

		// The model gets the default duration even when no duration picker is shown.
		fParent.getTreePanel().getModel().setDurationStyle(sDefaultDuration);
	}

	private JPanel initSelectionPanel(String actionCommand, String label, Option[] options)
	{
		JPanel selectionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 1));
		
		JLabel selectionLabel = new JLabel(label);
		selectionPanel.add(selectionLabel);
		
		JComboBox comboBox = new JComboBox(options);
		comboBox.setActionCommand(actionCommand);
		comboBox.addActionListener(this);
		
		selectionLabel.setLabelFor(comboBox);
		
		selectionPanel.add(comboBox);

		return selectionPanel;
	}

	public void actionPerformed(ActionEvent e)
	{
		String action = e.getActionCommand();

		if (action == null)
			return;

		// The cast holds because only the combo boxes built in initSelectionPanel register this
		// listener.
		JComboBox picker = (JComboBox) e.getSource();
		Option option = (Option) picker.getSelectedItem();
		String key = option.getKey();

		if (action.equals("nodeNameCommand")) //$NON-NLS-1$
		{
			// A naming change alters node labels, so the tree is refreshed; a duration change
			// below only needs a repaint.
			fParent.getTreePanel().getModel().setDisplayStyle(key);
			
			fParent.getTreePanel().refreshTree();
			fParent.getChartPanel().updateBarChart();
		}
		else if (action.equals("durationCommand")) //$NON-NLS-1$
		{
			fParent.getTreePanel().getModel().setDurationStyle(key);
			
			fParent.getChartPanel().updateBarChart();
			fParent.getTreePanel().getTree().repaint();
		}
	}

	/**
	 * Examples: (5, 3) shows both and defaults to Net since 5 > 3; (3, 3) defaults to Full; (0, 4)
	 * shows Net only; (0, 0) or negatives fall back to both with Full.
	 */
	protected static void setDurationOptions(int durationFull, int durationNet)
	{
		if (durationFull > 0 || durationNet > 0)
		{
			if (durationFull > 0 && durationNet > 0)
			{
				sShowDurationFull = true;
				sShowDurationNet = true;

				if (durationFull <= durationNet)
				{
					sDefaultDuration = "Selection_Label_Full";
				}
				else
				{
					sDefaultDuration = "Selection_Label_Net";
				}
			}
			else if (durationFull <= 0)
			{
				sShowDurationFull = false;
				sShowDurationNet = true;
				sDefaultDuration = "Selection_Label_Net";
			}
			else
			{
				sShowDurationNet = false;
				sShowDurationFull = true;
				sDefaultDuration = "Selection_Label_Full";
			}
		}
		else
		{
			setDefaultDurationOptions();
		}
	}

	protected static boolean isShowDurationFull()
	{
		return sShowDurationFull;
	}

	protected static boolean isShowDurationNet()
	{
		return sShowDurationNet;
	}

	private static void setDefaultDurationOptions()
	{
		sShowDurationFull = true;
		sShowDurationNet = true;
		sDefaultDuration = "Selection_Label_Full";
	}

	/*
	 * Pairs the localized string shown to the user with the unlocalized key
	 * used for comparisons.
	 */
	private static class Option
	{
		private String fKey;
		private String fName;

		public Option(String key, String name)
		{
			fName = name;
			fKey = key;
		}

		public Option(String key)
		{
			fName = CrossprocessUtils.makeString(key);
			fKey = key;
		}

		protected String getName()
		{
			return fName;
		}

		protected String getKey()
		{
			return fKey;
		}

		/**
		 * JComboBox renders items through toString, so the user sees the localized name while
		 * actionPerformed reads the key.
		 */
		public String toString()
		{
			return fName;
		}

	}
}
