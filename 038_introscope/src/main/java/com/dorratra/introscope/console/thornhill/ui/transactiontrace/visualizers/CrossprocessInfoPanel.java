package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers;

import com.dorratra.introscope.spec.server.transactiontrace.ParameterValueTransactionTraceFilter;
import com.dorratra.ui.swing.layout.TitleComponentPair;
import com.dorratra.ui.swing.layout.YAlignedTitleComponentPairsPanel;
import com.dorratra.ui.vpat.AccessibilityUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/**
 * Panel that shows some details about the trace.
 * 
 * If no trace is selected, shows a message to that effect.
 * 
 */
public class CrossprocessInfoPanel extends JPanel {
	
	private static final long serialVersionUID = -853402234903235440L;
	private JPanel fContentPanel;
	private static final Dimension sGap = new Dimension(0, 1);
	private static final String kErrorFieldKey = "Error_Field_Key"; // pseudo tag only //$NON-NLS-1$
	private StringBuilder fAccessibleString = new StringBuilder();
	private String fPanelTitle;
	
	
	public CrossprocessInfoPanel() {
		initGUI();
	}
	
	protected void updateData(CrossprocessTreeData treeData) {
		fAccessibleString = null;
		fAccessibleString = new StringBuilder(fPanelTitle);

		
		// Clearing first keeps repeated updates from stacking old content.
		fContentPanel.removeAll();
		
		if (treeData == null) {
			JLabel label = new JLabel(CrossprocessUtils.makeString("Info_Panel_No_Selection"), SwingConstants.CENTER);
			fContentPanel.add(label);	
			fAccessibleString.append(label.getText());
		} else {
			TitleComponentPair[] content = makeContentList(treeData);
			YAlignedTitleComponentPairsPanel p = new YAlignedTitleComponentPairsPanel(content, CrossprocessUtils
					.getLocalizer());
			fContentPanel.add(p);
		}
		
		fContentPanel.revalidate();
		fContentPanel.repaint();
		// The accessible name is the title followed by either the no-selection text or each shown
		// title and value pair.
		getAccessibleContext().setAccessibleName(fAccessibleString.toString());		
	}
	private void initGUI() {
		setLayout(new BorderLayout());
		fContentPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// The title must be set before updateData(null) below, which starts the accessible text
		// with it.
		fPanelTitle= CrossprocessUtils.makeString("Info_Panel_Title");
		fContentPanel.setBorder(BorderFactory.createTitledBorder(fPanelTitle));
		
		// add the panel to a scroller to support getting to all of the data
		add(new JScrollPane(fContentPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED));

		updateData(null);
		AccessibilityUtils.setWilyOnFocusBorder(this);

	}
	private TitleComponentPair[] makeContentList(CrossprocessTreeData treeData) 
	{
		// only show tags that have valued data.
		
		// the array of tags that are candidates for display, in display order; null entries are gaps
		String[] contentKeys = new String[] { 
				"Thread Name",
				"Thread Group Name",
				null,
				"Application Name",
				"Class",
				"Method",
				"Method Descriptor",
				"Resource Name",
				kErrorFieldKey,									// may contain an error	 (pseudo tag for error message)
				null,
				"URL",			// may contain a URL
				"Normalized URL",	// may contain a Normalized URL 
				"Refering URL",	// may contain a Referring URL
				null, 
				"Server Name", 
				"Server Port",
				"Scheme", 
				"HTTP Method",
				null,
				"CorCrossProcessData",
				"Trace Type"
				}; 

		ArrayList<TitleComponentPair> content = new ArrayList<TitleComponentPair>(contentKeys.length);
		
		// add some attributes from the root node of the crossprocess tree data
		for (int i = 0; i < contentKeys.length; i++) {
			String key = contentKeys[i];
			String valueTitle = null; 
			String value = "";	 // need an empty string to be able to check validity of the data 
			JComponent contentComponent = null;
	
			// if this tag is null , create a filler.
			if (key == null)
				contentComponent = new Box.Filler(sGap, sGap, sGap);
			else if (key.equals(kErrorFieldKey))
			{
				valueTitle = ParameterValueTransactionTraceFilter.getLocalizedParameterName( CrossprocessUtils.getLocalizer(), "Error Message");
				value = treeData.getError();
				// An empty or missing error adds no row at all, not even a filler.
				if (value == null  || value.equals(""))
					continue;
				contentComponent = makeContentLabel(value);
			} 
			else
			{
				valueTitle = ParameterValueTransactionTraceFilter.getLocalizedParameterName( CrossprocessUtils.getLocalizer(), key);
			
				// Values come only from the root component of the trace.
				value = treeData.getTraceData().getRootComponent().getParameterValue(key);

				// If the value is null, or empty, do not create a component or place a label in the list.
				if (value == null || value.equals(""))
					continue;
				
				contentComponent = makeContentLabel(value);
			}
			content.add(new TitleComponentPair(valueTitle, contentComponent));
			
			// Filler rows have a null title, so they add nothing to the accessible text.
			if (valueTitle != null && value != null)
			{
				fAccessibleString.append(valueTitle);
				fAccessibleString.append( " " );
				fAccessibleString.append(value);
			}
		}
		return content.toArray(new TitleComponentPair[0]);
	}
	private JLabel makeContentLabel(String string) {
		JLabel l = new JLabel(string);
		l.setForeground(KCrossprocessConstants.kDarkBlueColor);
		return l;
	}
	
}
