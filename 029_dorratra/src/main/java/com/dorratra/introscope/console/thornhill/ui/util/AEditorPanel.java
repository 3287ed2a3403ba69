package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.spec.server.id.AESEID;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.ValidateAction;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.FlowLayout;
import java.util.Map;

import javax.swing.JPanel;

/*
 * Base class for all editor panels 
 * 
 */

@SuppressWarnings("serial")
public abstract class AEditorPanel extends JPanel implements KThornhillConsoleStringsKeys, KThornhillUserInterfaceConstants
{
	private IGenericServices fGenericServices;
	private int fInfoToEditFlag;
	private boolean fDecorateSubPanels;
	private boolean fTornDown;

	/**
	 * State, if any, currently being edited.
	 */
	private Map<String, Object> fStateMap;

	
	
	
	/*
	 * Meta info is information common to a set of related constructs but usually not part of any
	 * ESEDescriptor.
	 */
	final static public int kMetaInfo = 1;
	
	/**
	 * The k*Info values are distinct bits and may be ORed together into infoToEditFlag.
	 */
	final static public int kInputInfo = 2;
	
	/*
	 * Control Info is information that controls what the panel shows, but isn't displayed itself.
	 * It also controls how the results are interpreted.
	 */
	final static public int kControlInfo = 4;

	final static public int kOutputInfo = 8;
	
	/**
	 * All four bits set, giving 1|2|4|8 = 15.
	 */
	final static public int kAllInfo = kMetaInfo | kInputInfo | kControlInfo | kOutputInfo;
	
	protected static final int kEditorVerticalGap = 5; 
	
	/**
	 * By default the panel edits every kind of information and decorates its sub panels.
	 */
	protected AEditorPanel(IGenericServices genericServices)
	{
		this(genericServices, kAllInfo, true);
	}

	/**
	 * infoToEditFlag is a bitmask of the k*Info values. For example, kMetaInfo | kOutputInfo = 9
	 * makes only editMetaInfo() and editOutputInfo() return true.
	 */
	protected AEditorPanel(IGenericServices genericServices, int infoToEditFlag, boolean decorateSubPanels)
	{
		fGenericServices = genericServices;
		fInfoToEditFlag = infoToEditFlag;
		fDecorateSubPanels = decorateSubPanels;
		fTornDown = false;
	}

	/**
	 * Subclasses should not override this method for the purpose of supplying a "Apply" action.  Instead,
	 * the subclass should override the other apply action methods.
	 * 
	 * @return an action which will apply what is on the panel to the AEditorPanel.
	 * also validates input first 
	 */
	public IExtendedAction getApplyAction()
	{
		return getValidateAndApplyAction();
	}
	
	/**
	 * @return an action that collects information from the sub panels and
	 * applies it to this editor panel
	 * also validates input first 
	 */
	public IExtendedAction getValidateAndApplyAction()
	{
		// The validate action is added before the non-validating apply, giving the
		// validate-then-apply order.
		CompoundExtendedAction validateAndApplyAction = new CompoundExtendedAction(getStringLocalizer().
				IStringLocalizer_getLocalizedString("Apply"));
		validateAndApplyAction.addExtendedAction(getValidateAndThrowErrorAction());
		validateAndApplyAction.addExtendedAction(getNonValidatingApplyAction());
		return validateAndApplyAction;
	}


	/**
	 * @return an action that collects information from the sub panels and
	 * applies it without validating
	 */
	public abstract IExtendedAction getNonValidatingApplyAction();

	
	/**
	 * @return the action to validate the information in the panel
	 */
	protected IExtendedAction getValidateAndThrowErrorAction()
	{
		IExtendedAction validateAction = null;
		IValidatable validatable =getValidatable();
		// This is a string key, localized by ValidateAction through the string localizer passed to
		// it.
		ILocalizableMessage validationFaileMessagePrefix = 
				new SimpleLocalizableMessage("Item_Editor_Validation_Error_Prefix");
		validateAction = new ValidateAction(getStringLocalizer(),validatable, validationFaileMessagePrefix );
		return validateAction;
	}
	
	/**
	 * Gets the AEditorPanel as the validatable type.
	 * Some types need to override this, because they perform extra validation
	 * @return the IValidatable instance
	 */
	protected IValidatable getValidatable()
	{
		// Subclasses that neither implement IValidatable nor override this method get a
		// ClassCastException here.
		return (IValidatable) this;
	}


	/**
	 * @return an action which will reset the AEditorPanel information which appears on the
	 * panel - from the AEditorPanel.
	 */
	public abstract IExtendedAction getRevertAction();

	/**
	 * @return the id of the ese, if any, being edited here
	 */
	public AESEID getEditedItemID()
	{
		// Null means no ESE is being edited.
		return null; // override to provide more
	}

	
	/**
	 * @return whether we've changed information since we last applied
	 */
	public abstract boolean isDirty();


	protected IGenericServices getGenericServices()
	{
		return fGenericServices;
	}

	protected IStringLocalizer getStringLocalizer()
	{
		return getGenericServices().IGenericServices_getStringLocalizer();
	}
	
	protected ExtendedActionMonitor getActionMonitor()
	{
		return getGenericServices().IGenericServices_getExtendedActionMonitor();
	}
	
	public IModuleFeedbackChannel getModuleFeedback(){
		return getGenericServices().IGenericServices_getModuleFeedback();
	}
	
	protected ImageBroker getImageBroker(){
		return getGenericServices().IGenericServices_getImageBroker();
	}
	
	/**
	 * Is meta information for the panel displayed?
	 * 
	 * @return True if we want meta information editing for this panel
	 */
	protected boolean editMetaInfo()
	{	
		// True when the kMetaInfo bit is set, regardless of the other bits.
		if ((fInfoToEditFlag & kMetaInfo)!= 0)
		{
			return true;
		}
		return false;
	}

	protected boolean editInputInfo()
	{	
		if ((fInfoToEditFlag & kInputInfo)!= 0)
		{
			return true;
		}
		return false;
	}	
	
	protected boolean editControlInfo()
	{	
		if ((fInfoToEditFlag & kControlInfo)!= 0)
		{
			return true;
		}
		return false;
	}
	
	protected boolean editOutputInfo()
	{	
		if ((fInfoToEditFlag & kOutputInfo)!= 0)
		{
			return true;
		}
		return false;
	}	

	/**
	 * @return whether the sub components will be decorated
	 */
	private boolean decorateSubPanels()
	{
		return fDecorateSubPanels;
	}
	
	/**
	 * Set flow layout
	 * Set a default border, if appropriate
	 * 
	 * @param panel
	 */
	protected void setupPanel(JPanel panel)
	{
		
		// The border depends on the constructor flag. The left-aligned flow layout is always
		// applied.
		if(decorateSubPanels())
		{
			panel.setBorder(WilyBorderFactory.createDefaultBorder());
		}

		panel.setLayout(new FlowLayout(FlowLayout.LEFT));
	}


	/*
	 * Tell the editor panels that they are being torn down.
	 * Now is the time to remove one-off listeners from shared objects and
	 *  generally do cleanup. This is done on the swing thread.
	 */
	public void tearDownEditorPanelSync()
	{
		// Must run on the Swing thread. Here it only marks the panel torn down; subclasses extend
		// it to do their own cleanup.
		SwingAssertion.assertSwingSafe();
		
		fTornDown = true;
	}

	protected  boolean isTornDown()
	{
		return fTornDown;
	}
	
	/** 
	 * @return 	whether this panel supports editing a historical query/range
	 * 
	 * By default, all panels do not support historical time ranges.
	 */
	public boolean isHistoricalRangeSupported()
	{
		return false;
	}



	/**
	 * The map is stored before noticeStateMap() runs, so overrides can also read it through
	 * getStateMap().
	 */
	public final void setStateMap(Map<String, Object> editorPanelStateMap)
	{
		fStateMap = editorPanelStateMap;
		noticeStateMap(editorPanelStateMap);
	}
	
	/**
	 * Notice a state map to be applied to the editor panel
	 * @param editorPanelStateMap
	 */
	protected void noticeStateMap(Map<String, Object>  editorPanelStateMap)
	{
	
	}
	
	/**
	 * @return the state map given to the panel
	 */
	protected Map<String, Object> getStateMap()
	{
		return fStateMap;
	}


}
