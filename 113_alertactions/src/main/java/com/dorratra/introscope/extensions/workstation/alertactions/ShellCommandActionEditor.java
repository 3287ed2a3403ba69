/*
 * Edits a shell-command alert action through a text field for the command, a free-text
 * user-defined parameter, and a two-table chooser for picking which ShellCommandData.ParameterType
 * values are included. initUI creates all widgets and must run before any other method. Descriptor
 * and saved state arrive as a ShellCommandData that setShellCommandData spreads over the widgets,
 * while getShellCommandData rebuilds a fresh ShellCommandData from the current widgets for
 * createDescriptorFromEditorState and saveState.
 */
package com.dorratra.introscope.extensions.workstation.alertactions;

import com.dorratra.introscope.console.thornhill.manager.alertaction.AAlertActionEditor;
import com.dorratra.introscope.console.thornhill.ui.util.GenericTwoTableChooser;
import com.dorratra.introscope.extensions.shared.alertactions.ShellCommandActionDescriptor;
import com.dorratra.introscope.extensions.shared.alertactions.schema.ShellCommandData;
import com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyTextField;
import com.dorratra.ui.swing.grid.GridColumnSpecification;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class ShellCommandActionEditor extends AAlertActionEditor
{
	@Override
	public JPanel initUI(IGenericServices genericServices)
	{
		// Inner grid: labels sit right-aligned in column 0 and inputs left-aligned in column 1,
		// with the command on row 0 and the user-defined parameter on row 1.
		JPanel shellCmdPanel = new JPanel(new GridBagLayout());
		
		// Both labels end with this localized separator appended after the title.
		String separator 
			= genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("TitleComponentPairTitleSeparatorString"); //$NON-NLS-1$

		String shellCommandTitle = genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("Shell_Command_Which_Command"); //$NON-NLS-1$
		
		shellCmdPanel.add( 
			new JLabel(shellCommandTitle + separator), 
				new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(6,6,3,3),0,0) );
		
		fShellCommandTextField = new WilyTextField(genericServices, 20);
		shellCmdPanel.add( 
			fShellCommandTextField, 
				new GridBagConstraints(1,0,1,1,0.0,0.0,GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(6,6,3,3),0,0) );
		
		String userDefinedParameterTitle 
			= Messages.getString("ShellCommandActionEditor.UserDefinedParameter"); //$NON-NLS-1$
		
		shellCmdPanel.add( 
			new JLabel(userDefinedParameterTitle + separator), 
				new GridBagConstraints(0,1,1,1,0.0,0.0,GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(6,6,3,3),0,0) );

		fUserDefinedParameterTextField = new JTextField(20);

		shellCmdPanel.add( 
				fUserDefinedParameterTextField, 
					new GridBagConstraints(1,1,1,1,0.0,0.0,GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(6,6,3,3),0,0) );
		
		// The test button is optional; when present it sits in column 2 beside the user-defined
		// parameter.
		if ( getTestNowButton() != null )
		{
			shellCmdPanel.add ( getTestNowButton(), new GridBagConstraints(2,1,1,1,0.0,0.0,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6,6,3,3),0,0));
		}
		
		// The outer grid stacks the inner panel, a separator and the chooser in rows 0, 1 and 2.
		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( shellCmdPanel, new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.NORTHWEST, 
			GridBagConstraints.NONE, new Insets(6,6,3,3),0,0));

		JSeparator horzSep= new JSeparator();
		// Weight 1.0 with HORIZONTAL fill stretches the separator across the panel width.
		panel.add( horzSep, new GridBagConstraints(0,1,1,1,1.0,0.0,GridBagConstraints.NORTHWEST,
			GridBagConstraints.HORIZONTAL, new Insets(6,6,3,3),0,0) );
		
		String paramTypeTitle = Messages.getString("ShellCommandActionEditor.ParameterName"); //$NON-NLS-1$
				
		// A single left-aligned column headed by the parameter-name title.
		GridColumnSpecification[] colSpecs =	
			new GridColumnSpecification[] { 
					new GridColumnSpecification(paramTypeTitle, 
							"getLabel", false, null, GridColumnSpecification.HorizontalAlignment.LEFT, //$NON-NLS-1$
								 0) };
		
		String shellCommandPickerTitle = Messages.getString("ShellCommandActionEditor.CommandParameters"); //$NON-NLS-1$
		
		fShellCommandParameterPicker = 
			new GenericTwoTableChooser<ShellCommandData.ParameterType>( genericServices, 
				colSpecs, shellCommandPickerTitle, false);
		
		fShellCommandParameterPicker.setPreferredSize( new Dimension(600, 150) );
		
		// The chooser spans four rows with both weights 1.0 and BOTH fill, so it absorbs any extra
		// space when the panel grows beyond its preferred size.
		panel.add(fShellCommandParameterPicker, new GridBagConstraints(0,2,1,4,1.0,1.0,GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(6,6,3,3),0,0));
		
		return panel;
	}

	/**
	 * Orders parameters by the enum's natural order, which is declaration order, for the chooser's
	 * addItems call.
	 */
	private class ParameterTypeComparator implements Comparator<ShellCommandData.ParameterType>
	{
		@Override
		public int compare( ShellCommandData.ParameterType arg0, ShellCommandData.ParameterType arg1 )
		{
			return arg0.compareTo( arg1 );
		}
	}
		
	@Override
	public void syncToDescriptor(AAlertActionDescriptor newDescriptor)
	{
		// The cast assumes a descriptor from the shell-command module; other types throw
		// ClassCastException.
		ShellCommandActionDescriptor typedDescriptor = (ShellCommandActionDescriptor) newDescriptor;
		// The command string is set separately, because setShellCommandData only fills the
		// user-defined field and the chooser.
		setShellCommandString( typedDescriptor.getCommandString() );
		setShellCommandData(typedDescriptor.getShellCommandData());
	}
	
	@Override
	public AAlertActionDescriptor createDescriptorFromEditorState(
			ESEBootstrapDescriptor sharedInfo) throws ESEDescriptorException
	{
		// The command text reaches the descriptor only inside the ShellCommandData, which
		// getShellCommandData builds from the current widgets.
		return new ShellCommandActionDescriptor ( sharedInfo, getShellCommandData() );
	}
	
	// IStateSaver methods
	
	public void IStateSaver_saveState(Map stateContainer, String keyPrefix)
	{
		// Keys are the caller's prefix plus a fixed suffix; the command is stored twice, as a
		// plain string and inside the ShellCommandData.
		stateContainer.put( keyPrefix + kShellCommandStateKey, getShellCommandString() );
		stateContainer.put( keyPrefix + kShellCommandDataKey, getShellCommandData() );
	}
	
	private static final String kShellCommandStateKey = "ShellCommandAlarmEditor_ShellCommand"; //$NON-NLS-1$
	private static final String kShellCommandDataKey = "ShellCommandAlarmEditor_ShellCommandData"; //$NON-NLS-1$

	public void IStateSaver_restoreState(Map stateContainer, String keyPrefix)
	{
		setShellCommandString( (String) stateContainer.get(keyPrefix + kShellCommandStateKey));
		// The data entry must be present, because setShellCommandData reads from it directly.
		setShellCommandData((ShellCommandData) stateContainer
				.get(keyPrefix + kShellCommandDataKey));
	}

	private WilyTextField fShellCommandTextField;
	private JTextField fUserDefinedParameterTextField;
	private GenericTwoTableChooser<ShellCommandData.ParameterType> fShellCommandParameterPicker;
	
	private void setShellCommandString( String newCommand )
	{
		fShellCommandTextField.setText(newCommand);
	}
	
	private String getShellCommandString()
	{
		return fShellCommandTextField.getText();
	}
	
	private ShellCommandData getShellCommandData()
	{
		// A new object is built on each call, so later widget edits do not change a
		// ShellCommandData already returned.
		ShellCommandData shellCmdData = new ShellCommandData( 
			getShellCommandString(), getShellCommandParameters() );
		shellCmdData.setUserDefinedParameter( fUserDefinedParameterTextField.getText() );
		return shellCmdData;
	}
	
	private ShellCommandData.ParameterType[] getShellCommandParameters()
	{
		// Copies the included items into a list and then an exactly sized array; with nothing
		// included the result is an empty array.
		List<ShellCommandData.ParameterType> parameters = new ArrayList<ShellCommandData.ParameterType>();
		Collection<ShellCommandData.ParameterType> includedCmdList 
				= fShellCommandParameterPicker.getIncludedItems();
		
		parameters.addAll( includedCmdList );
		
		return parameters.toArray( new ShellCommandData.ParameterType[0] );
	}
	
	private void setShellCommandData( ShellCommandData shellCmdData )
	{
		fUserDefinedParameterTextField.setText( 
			shellCmdData.getUserDefinedParameter() );

		// Every enum constant is offered to the chooser, and the descriptor's parameters form the
		// included subset.
		ShellCommandData.ParameterType[] allCmds 
			= ShellCommandData.ParameterType.values();

		for ( int i = 0 ; i < allCmds.length; i++ )
		{
		}
		
		// Copying into a list and then a correctly sized array turns whatever collection
		// getParameters returns into the array addItems takes.
		List<ShellCommandData.ParameterType> includedCmdList 
			= new ArrayList<ShellCommandData.ParameterType>();
		includedCmdList.addAll( shellCmdData.getParameters() );

		ShellCommandData.ParameterType[] includedCmds 
			= new ShellCommandData.ParameterType[includedCmdList.size()];

		includedCmds = includedCmdList.toArray(includedCmds);

		fShellCommandParameterPicker.addItems( allCmds, includedCmds, 
				new ParameterTypeComparator() );
	}

}
