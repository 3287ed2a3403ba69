/*
 * Stacks the event grid above the denied-agent grid in a vertical BoxLayout panel, building each
 * from its model and the shared UI services, and passes teardown on to both.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IDeniedAgentModel;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IEventDataModel;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class FeedbackGridUI extends JPanel {

	
	private IEventDataModel fEventDataModel;
	private IDeniedAgentModel fDeniedAgentModel;
	private EventGridUI fEventGridUI;
	private DeniedGridUI fDeniedAgentGrid;
	private IUserInterfaceServices fUserInterfaceServices;

	public FeedbackGridUI(IEventDataModel eventDataModel, IDeniedAgentModel agentModel, IUserInterfaceServices userInterfaceServices) {
		fEventDataModel = eventDataModel;
		fDeniedAgentModel = agentModel;
		fUserInterfaceServices = userInterfaceServices; 
		initUI();
	}
	
	private void initUI() {
				
				BoxLayout bl = new BoxLayout(this, BoxLayout.PAGE_AXIS);
			    setLayout(bl);
			    
			    fEventGridUI = new EventGridUI(fEventDataModel,fUserInterfaceServices);
				fDeniedAgentGrid = new DeniedGridUI(fDeniedAgentModel, fUserInterfaceServices);
				
				// Both grids ask for the same 30 by 25 preferred size, and the panel's 30 by 70
				// minimum below reserves room for the two of them.
				fDeniedAgentGrid.setPreferredSize(new Dimension(30,25));
				fEventGridUI.setPreferredSize(new Dimension(30,25));
				add(fEventGridUI);
				add(fDeniedAgentGrid);
				
				// keep the panel from being compressed on screen
				this.setMinimumSize(new Dimension(30,70));
		
	}
	
	/**
	 * Tears down the event grid and then the denied grid; both of their teardown methods have
	 * empty bodies.
	 */
	public void teardown(){
		fEventGridUI.teardown();
		fDeniedAgentGrid.teardown();

	}
	
}
