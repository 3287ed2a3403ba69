/*
 * Provides an editable text field for an agent specifier, with a button that opens a selection
 * dialog. The button's action parses the current text into a specifier and resolves it into an
 * AgentLens. It opens SetDataLensDialog seeded with that lens and the historical range. If the
 * dialog is accepted, it writes the chosen lens's regex back into the field, and the next press
 * parses that text again.
 */
package com.dorratra.introscope.console.thornhill.ui.lens;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.util.text.SimpleLocalizableMessage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AgentLensField extends JPanel
{
	private static final long	serialVersionUID	= 5755683292807506330L;

	private IUserInterfaceServices fUserInterfaceServices;
	private JTextField fAgentLensTextField;
	private JButton fSelectAgentButton;
	/**
	 * Passed unchanged to each dialog the button opens, so the dialog works over the same time
	 * range.
	 */
	private HistoricalQueryRange fHistoricalQueryRange;
	
	public AgentLensField (final IUserInterfaceServices uiServices, final HistoricalQueryRange historicalRange)
	{
		super (new BorderLayout ());
		
		fUserInterfaceServices = uiServices;
		
		fHistoricalQueryRange = historicalRange;
		
		fAgentLensTextField = new JTextField ();
		add (fAgentLensTextField, BorderLayout.CENTER);
	
		// The action's constructor calls getLocalizedString, which reads fUserInterfaceServices,
		// so the services field must be assigned before this line.
		fSelectAgentButton = new JButton (new SelectAgentExpression ());
		
		add (fSelectAgentButton, BorderLayout.EAST);	
	}

	/**
	 * Enablement is forwarded to the children by hand, because disabling a Swing container does
	 * not disable its child components.
	 */
	public void setEnabled (boolean enabled)
	{
		super.setEnabled (enabled);
		fAgentLensTextField.setEnabled (enabled);
		fSelectAgentButton.setEnabled (enabled);
	}	
	public void setText (String text)
	{
		fAgentLensTextField.setText (text);
	}
	public String getText ()
	{
		return fAgentLensTextField.getText ();
	}
	public JTextField getAgentLensTextField ()
	{
		return fAgentLensTextField;
	}

	private class SelectAgentExpression extends AOneWayExtendedAction
	{
		private static final long	serialVersionUID	= 414999233710934440L;

		public SelectAgentExpression ()
		{
			super (getLocalizedString (/*NOI18N*/"Edit_Object_Link_Select_Agent_Lens_Button_Key"));
		}

		protected void doTriggerAction (ActionEvent actionEvent) throws ExtendedActionException
		{
			// Whatever the user typed is parsed as a specifier, so text written back by an earlier
			// accepted dialog round-trips here.
			final String spec = fAgentLensTextField.getText ();
			AgentLens lens;
			try
			{
				lens = new AgentLens (fUserInterfaceServices, 
					AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier (spec));
			}
			catch (BadlyFormedNameException e)
			{
				// Text that cannot be parsed does not abort the action; the dialog is opened with
				// a null lens instead.
				lens = null;
			}
			SetDataLensDialog dlg = 
				new SetDataLensDialog (
						fUserInterfaceServices.getGenericServices (),
						AgentLensField.this,
						getLocalizedString ("EditObjectLinkSelectAgentLensDialogKey"),
						fUserInterfaceServices.getAllManagersHandle (),
						lens,
						fHistoricalQueryRange);
			dlg.packAndShow ();
			// A dismissed dialog marks the action cancelled and leaves the field text as it was.
			setCancelled (!dlg.accepted ());
			if (dlg.accepted ())
			{
				// The dialog's production is cast to AgentLens, so the dialog must return an
				// AgentLens when accepted.
				lens = (AgentLens) dlg.getProduction ();
				try
				{
					fAgentLensTextField.setText (lens.getRegex ());
				}
				catch (InvalidRegexException e)
				{
					// A lens whose regex cannot be built is reported through a localized
					// ExtendedActionException, and the field keeps its previous text.
					throw new ExtendedActionException (this, e, e.getMessage (), new SimpleLocalizableMessage ("Edit_Object_Link_Agent_Lens_Error_Key"));
				}
			}
		}
	}	
	private String getLocalizedString (String key)
	{
		return fUserInterfaceServices.getGenericServices ().IGenericServices_getStringLocalizer ().IStringLocalizer_getLocalizedString (key);
	}
}
