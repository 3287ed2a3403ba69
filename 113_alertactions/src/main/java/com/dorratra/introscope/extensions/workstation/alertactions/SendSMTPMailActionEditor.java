/*
 * Edits an SMTP mail alert action through a form of sender, recipient and host text fields plus a
 * short-text check box. initUI builds the widgets, and every other method reads or writes them
 * through the private accessors, so initUI must run before syncToDescriptor,
 * createDescriptorFromEditorState or either state method. Descriptor values flow into the widgets
 * on sync and back out into a new descriptor on creation, while the state methods copy the same
 * four values to and from a caller's map.
 */
package com.dorratra.introscope.extensions.workstation.alertactions;

import com.dorratra.introscope.console.thornhill.manager.alertaction.AAlertActionEditor;
import com.dorratra.introscope.extensions.shared.alertactions.SendSMTPMailActionDescriptor;
import com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyTextField;
import com.dorratra.ui.swing.layout.TitleComponentPair;
import com.dorratra.ui.swing.layout.TitleComponentPairsPanelFactory;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class SendSMTPMailActionEditor extends AAlertActionEditor
{
	@Override
	public JPanel initUI( IGenericServices genericServices )
	{
		// Counts filled slots; after the three text rows it is 3, which is why the check box goes
		// into the last of the four slots without a further increment.
		int cols = 0;
		TitleComponentPair data[] = new TitleComponentPair[4];
		// Row titles come from the shared localizer, not from this package's Messages bundle.
		IStringLocalizer local = genericServices.IGenericServices_getStringLocalizer();
		
		String fromTitle = local.IStringLocalizer_getLocalizedString( "SendSMTPMail_Command_From" );
		fSenderField = new WilyTextField ( genericServices, 16 );
		data [cols++] = new TitleComponentPair ( fromTitle, fSenderField);
		
		String toTitle = local.IStringLocalizer_getLocalizedString( "SendSMTPMail_Command_To" );
		fRecipientField = new WilyTextField ( genericServices, 16 );
		data [cols++] = new TitleComponentPair ( toTitle, fRecipientField);
		
		String hostTitle = local.IStringLocalizer_getLocalizedString( "SendSMTPMail_Command_SMTPHost" );
		fSMTPHostField = new WilyTextField (genericServices, 16);
		data [cols++] = new TitleComponentPair ( hostTitle, fSMTPHostField );
		
		String shortTextTitle = local.IStringLocalizer_getLocalizedString( "SendSMTPMail_Command_UseShortText" );
		fSendShortText = new JCheckBox(); 
		data [cols] = new TitleComponentPair ( shortTextTitle, fSendShortText );
		
		// Rows appear in array order: From, To, SMTP host, then the short-text option.
		JPanel thePanel = TitleComponentPairsPanelFactory.getDefaultTitleComponentPairsPanel(data, local);
		
		return thePanel;
	}
	@Override
	public void syncToDescriptor( AAlertActionDescriptor newDescriptor )
	{
		// The cast assumes the descriptor came from the SMTP module; any other type throws
		// ClassCastException.
		SendSMTPMailActionDescriptor typedDescriptor = (SendSMTPMailActionDescriptor) newDescriptor;
		setSender( typedDescriptor.getSender() );
		setRecipient( typedDescriptor.getRecipient() );
		setSMTPHost( typedDescriptor.getSMTPHost() );
		setSendShortText( typedDescriptor.getSendShortMessage() );
	}
	@Override
	public AAlertActionDescriptor createDescriptorFromEditorState( ESEBootstrapDescriptor sharedInfo ) throws ESEDescriptorException
	{
		// The descriptor is built from the current widget contents, so edits made since the last
		// sync are what get saved.
		return new SendSMTPMailActionDescriptor ( sharedInfo, getSender(), getRecipient(),
			getSMTPHost(), getSendShortText() );
	}
	// IStateSaver methods

	public void IStateSaver_saveState(Map stateContainer, String keyPrefix) 
	{
        // Each key is the caller's prefix plus a fixed suffix, e.g. prefix "a." gives
        // "a.SendSMTPMailAlarmEditor_Sender", so editors using different prefixes can share one
        // map.
        stateContainer.put(keyPrefix + kSenderStateKey, getSender() );
        stateContainer.put(keyPrefix + kRecipientStateKey, getRecipient() );
        stateContainer.put(keyPrefix + kSMTPHostStateKey, getSMTPHost() );
        // The flag is boxed because the map holds objects; restoreState unboxes it again.
        stateContainer.put(keyPrefix + kSendShortTextStateKey, Boolean.valueOf( getSendShortText() ) );
    }

	private static final String kSenderStateKey = "SendSMTPMailAlarmEditor_Sender";
	private static final String kRecipientStateKey = "SendSMTPMailAlarmEditor_Recipient";
	private static final String kSMTPHostStateKey = "SendSMTPMailAlarmEditor_Host";
	private static final String kSendShortTextStateKey = "SendSMTPMailAlarmEditor_SendShortText";
	
	public void IStateSaver_restoreState(Map stateContainer, String keyPrefix) 
	{
        setSender( (String) stateContainer.get(keyPrefix + kSenderStateKey) );
        setRecipient( (String) stateContainer.get(keyPrefix + kRecipientStateKey) );
        setSMTPHost( (String) stateContainer.get(keyPrefix + kSMTPHostStateKey) );
        // This entry must be present in the map, since the stored Boolean is unboxed directly.
        setSendShortText( ( (Boolean) stateContainer.get(keyPrefix + kSendShortTextStateKey) ).booleanValue() );
    }

	private void setSender( String newCommand )
	{
		fSenderField.setText( newCommand );
	}
	private String getSender()
	{
		return fSenderField.getText();
	}
	private void setRecipient ( String newCommand )
	{
		fRecipientField.setText ( newCommand );
	}
	private String getRecipient()
	{
		return fRecipientField.getText();
	}
	private void setSMTPHost ( String newCommand )
	{
		fSMTPHostField.setText ( newCommand );
	}
	private String getSMTPHost()
	{
		return fSMTPHostField.getText();
	}
	private void setSendShortText ( boolean newValue )
	{
		fSendShortText.setSelected ( newValue );
	}
	private boolean getSendShortText(  )
	{
		return fSendShortText.isSelected();
	}
	private WilyTextField fSenderField;
	private WilyTextField fRecipientField;
	private WilyTextField fSMTPHostField;
	private JCheckBox fSendShortText;
}
