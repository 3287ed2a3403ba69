package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.introscope.console.thornhil.ui.feedbackui.service.interfaces.IMapSelectionListener;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.ui.IGenericServices;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Base for feedback viewers. Subclasses must supply the map selection listener, the name and
 * tearDown().
 */
public abstract class AFeedbackViewer extends JPanel implements IFeedbackViewer {

	protected IGenericServices fGenericServices;

	protected FeedbackUserInterface fFeedbackUserInterface;
	
	protected IUserInterfaceServices fUserInterfaceServices;
	
	/**
	 * This default implementation simply returns "this".
	 * 
	 * @return - itself as a Panel
	 */
	public JComponent getComponent() {
		return this;
	}

	/**
	 * Returns the listener for map selection changes.
	 * 
	 * @return the map selection listener of this viewer
	 */
	public abstract IMapSelectionListener getMapSelectionListener();
	/**
	 * get the name of the viewer.
	 * @return name of the pane
	 */
	public abstract String getName();

	/**
	 * This does not set fUserInterfaceServices. That field stays null until
	 * setUserInterfaceServices is called.
	 */
	public void initialize(IGenericServices genericServices, FeedbackUserInterface feedbackUI) {
		fGenericServices = genericServices;
		fFeedbackUserInterface = feedbackUI;
	}

	
	/**
	 * If there is a model associated with this viewer and the model sends out Change Events
	 * then the viewer will listen on these events here.
	 * 
	 * This method is a subordinate to {@link #initialize(IGenericServices, FeedbackUserInterface)}.
	 */
	public void registerModelChangeListener() {
		//See description above.
	}

	/**
	 * This is the only place fUserInterfaceServices is assigned.
	 */
	public void setUserInterfaceServices(IUserInterfaceServices userInterfaceServices)
	{
		fUserInterfaceServices = userInterfaceServices;
	}
	
	/**
	 * Puts the viewer into a quiescent state.  Any listeners on the viewer are removed.
	 * Furthermore, the viewer will not be used after a call to tearDown().
	 *  
	 */
	public abstract void tearDown();
}
