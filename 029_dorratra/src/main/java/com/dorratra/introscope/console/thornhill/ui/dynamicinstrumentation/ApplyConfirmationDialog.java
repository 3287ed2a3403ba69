/*
 * Builds a modal confirmation dialog that tells the user which tracer groups will be enabled and
 * which disabled for an agent, with a note and OK and Cancel buttons. The constructor stores the
 * agent, group list and note key, then initUI lays out a scrollable HTML label, a separator, the
 * note and the buttons. getGroupsConfirmationText sorts the groups by their active flag into two
 * comma-separated lists, and adjustLabelDimension sizes the label from its text length. The
 * buttons are wired to the accept and cancel actions supplied by the modal dialog superclass;
 * getProduction yields null and both validate methods do nothing.
 */
package com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation;

import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationCriteria;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.ui.swing.ExtendedJLabel;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class ApplyConfirmationDialog extends AValidatableProducingModalDialog<DynamicInstrumentationCriteria>
	implements KThornhillUserInterfaceConstants, IValidatable, KThornhillConsoleStringsKeys
{
	
	private DynamicInstrumentationUserInterface fUserInterface;
	
	private AgentName fAgentName;
	
	private List<DynamicInstrumentationCriteria> fTracerGroups;
	
	private JPanel fContentPanel;
	
	private ExtendedJLabel fConfirmationLabel;
	
	private JLabel fNoteLabel;
	
	private String fNoteString;
	
	private JButton fOkButton;
	
	private JButton fCancelButton;
	
	private Component fParentComponent;
	
	public ApplyConfirmationDialog(DynamicInstrumentationUserInterface pUserInterface, ThornhillUserProperties pProperties, 
			Component pParentComponent,
			AgentName pAgentName,
			List<DynamicInstrumentationCriteria> pUpdatedGroupsList, String noteString)
	{
		super(pUserInterface.getGenericServices(), pParentComponent, Messages.getString("ApplyConfirmationDialog.DialogName"));
		
		fUserInterface = pUserInterface;
		fParentComponent = pParentComponent;
		fAgentName = pAgentName;
		// The list is read only by getGroupsConfirmationText during construction; later changes to
		// it do not update the label text.
		fTracerGroups = pUpdatedGroupsList;
		// Holds a message key rather than display text; initUI resolves it through
		// Messages.getString.
		fNoteString = noteString;
		
		// The layout is built in the constructor, so every field it reads must already be set
		// above.
		initUI();
	}
	
	private void initUI()
	{
		fContentPanel = new JPanel(new BorderLayout());
		
		JPanel labelPanel = new JPanel(new GridBagLayout());
		
		String text = getGroupsConfirmationText();
		
		fConfirmationLabel = new ExtendedJLabel(text);
		fConfirmationLabel.setVerticalAlignment(SwingConstants.TOP);
		fConfirmationLabel.setPreferredSize(new Dimension(80, 50));
		JScrollPane fScrollPane = new JScrollPane(labelPanel,
		ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
		ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		fScrollPane.getViewport().setScrollMode(JViewport.BLIT_SCROLL_MODE);
		fScrollPane.setBorder(BorderFactory.createEmptyBorder());
		
		adjustLabelDimension(fConfirmationLabel, text);
		
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridheight = 2;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.insets = new Insets(6, 6, 3, 3);

		
		labelPanel.add(fConfirmationLabel, constraints);
		
		fContentPanel.add(fScrollPane, BorderLayout.CENTER);
		
		
		JPanel bottomPanel = new JPanel(new GridBagLayout());
		
		GridBagConstraints bottomPanelConstraints = new GridBagConstraints();
		bottomPanelConstraints.gridy = 0;
		bottomPanelConstraints.gridx = 0;
		bottomPanelConstraints.anchor = GridBagConstraints.NORTHWEST;
		bottomPanelConstraints.fill = GridBagConstraints.BOTH;
		bottomPanelConstraints.weightx = 1.0;
		bottomPanelConstraints.weighty = 1.0;
		bottomPanelConstraints.insets = new Insets(6, 6, 3, 3);
		
		JSeparator horzSep = new JSeparator();
		// The separator is given the label width after adjustLabelDimension has set it to 500
		// pixels.
		horzSep.setPreferredSize(new Dimension(fConfirmationLabel.getPreferredSize().width, 10));
		bottomPanel.add(horzSep, bottomPanelConstraints);
		
		fNoteLabel = new ExtendedJLabel();
		fNoteLabel.setText(Messages.getString(fNoteString));
		fNoteLabel.setPreferredSize(new Dimension(30, 30));
		bottomPanelConstraints.gridy = 1;
		bottomPanelConstraints.insets = new Insets(6, 6, 3, 3);
		bottomPanel.add(fNoteLabel, bottomPanelConstraints);
		
		bottomPanelConstraints.gridy = 2;
		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		fOkButton = new JButton(Messages.getString("ApplyConfirmationDialog.OkButton"));
		fOkButton.addActionListener(getAcceptAction());
		
		fCancelButton = new JButton(Messages.getString("ApplyConfirmationDialog.CancelButton"));
		fCancelButton.addActionListener(getCancelAction());
		
		// Both buttons get the larger preferred width and the larger preferred height of the two,
		// so they render the same size.
		int width = fOkButton.getPreferredSize().width > fCancelButton.getPreferredSize().width ? fOkButton.getPreferredSize().width : fCancelButton.getPreferredSize().width;
		int height = fOkButton.getPreferredSize().height > fCancelButton.getPreferredSize().height ? fOkButton.getPreferredSize().height : fCancelButton.getPreferredSize().height;
		
		fOkButton.setPreferredSize(new Dimension(width,height));
		fCancelButton.setPreferredSize(new Dimension(width,height));
		
		buttonPanel.add(fOkButton);
		buttonPanel.add(fCancelButton);
		
		bottomPanel.add(buttonPanel, bottomPanelConstraints);
		
		constraints.gridy = 2;
		constraints.gridheight = 1;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.insets = new Insets(6, 6, 3, 3);
		
		fContentPanel.add(bottomPanel, BorderLayout.SOUTH);
		
		setContentPane(fContentPanel);
		
		// pack() computes the natural size first; the check below only caps it when that height
		// exceeds 400 pixels, replacing both dimensions with 550 by 400 and letting the scroll
		// pane take the overflow.
		pack();
		
		Dimension prefSize = getPreferredSize();
		
		if(prefSize.getHeight() > 400)
		{
			prefSize = new Dimension(550, 400);
		}

		setSize(new Dimension((int)prefSize.getWidth(), (int)prefSize.getHeight()));
	}
	
	private String getGroupsConfirmationText()
	{
		StringBuffer confirmationMessage = new StringBuffer();
		
		String enabledGroupsList = null;
		String disabledGroupsList = null;
				
		// Groups keep their list order within each bucket; e.g. A active, B inactive, C active
		// yield disabled "B" and enabled "A, C". A list stays null while empty, so an empty bucket
		// adds no section.
		for (int index = 0; index < fTracerGroups.size(); index++)
		{
			DynamicInstrumentationCriteria criteria = fTracerGroups.get(index);
			if (criteria.isActiveGroup())
			{
				if(enabledGroupsList == null)
				{
					enabledGroupsList = criteria.getGroupName();
				}
				else
				{
					enabledGroupsList += ", " + criteria.getGroupName();
				}
			}
			else
			{
				if(disabledGroupsList == null)
				{
					disabledGroupsList = criteria.getGroupName();
				}
				else
				{
					disabledGroupsList += ", " + criteria.getGroupName();
				}
			}
		}
		confirmationMessage.append("<html><br>");
		
		confirmationMessage.append(MessageFormat.format(Messages.getString("ApplyConfirmationDialog.ConfirmationNote"), fAgentName.getAgentName()));
		// The disabled section is always placed before the enabled one; with an empty group list
		// the text holds only the agent note.
		if (disabledGroupsList != null)
		{
			confirmationMessage.append("<br><br><b>").append(Messages.getString("ApplyConfirmationDialog.DisabledString")).append("</b>").append(disabledGroupsList).append("</b>");
		}
		if (enabledGroupsList != null)
		{
			confirmationMessage.append("<br><br><b>").append(Messages.getString("ApplyConfirmationDialog.EnabledString")).append("</b>").append(enabledGroupsList).append("</b>");
		}
		
		return confirmationMessage.toString() + "</html>";
	}

	@Override
	public DynamicInstrumentationCriteria getProduction()
	{
		return null;
	}

	@Override
	public void IValidatable_validate() throws ValidationException
	{
		//We're skipping validation
	}

	@Override
	public void IValidatable_validate(int pValidationConstraintFlags) throws ValidationException
	{
		//We're skipping validation
	}
	
	private void adjustLabelDimension(ExtendedJLabel pLabel, String labelText)
	{
		int lines = 0;
		Font labelFont = pLabel.getFont();
		int fontHeight = pLabel.getFontMetrics(labelFont).getHeight();
		pLabel.getFontMetrics(labelFont).stringWidth(pLabel.getText());
		
		// The character count is divided by the current preferred width, 80 from initUI, and
		// floored; e.g. 400 characters gives 5, plus 5 is 10 lines, so the label becomes 500
		// pixels wide and ten font heights tall. At least 5 lines are always reserved.
		lines = (int)Math.floor(pLabel.getText().length() / pLabel.getPreferredSize().getWidth());
		lines = Math.max(1, lines + 5);
		pLabel.setPreferredSize(new Dimension(500, fontHeight * lines));
		
	}

}
