/*
 * Splits the window horizontally into the status map container on the left and the feedback grid
 * on the right, both built from the models carried in the params. After building the split, it
 * asks the map for its initial selection, and teardown forwards to both halves.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.APMStatusModel;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IDeniedAgentModel;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IEventDataModel;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class ActiveFeedbackWindowContent extends JPanel{

	private static final long serialVersionUID = 4503925014471064562L;
	private JPanel fWestPanel;
	private JPanel fEastPanel;
	private IEventDataModel fEventDataModel;
	private IDeniedAgentModel fDeniedAgentModel;
	private APMStatusModel fClusterStatusModel;
	private APMStatusMapContainer fAPMStatusMapContainer;
	private JSplitPane fSplitPane;
	private EventGridUI fEventGridUI;
	private FeedbackGridUI fFeedbackGridUI;
	
	private IUserInterfaceServices fUserInterfaceServices;
	private JFrame fFrame;
	
	public ActiveFeedbackWindowContent(JFrame frame, FeedbackUIParams params, IUserInterfaceServices userInterfaceServices){
		// All three models come from the params and are stored before initUI, which reads them.
		fEventDataModel = params.getEventDataModel();
		fDeniedAgentModel = params.getDeniedAgentModel();
		fClusterStatusModel = params.getAPMStatusModel();
		fUserInterfaceServices = userInterfaceServices;
		fFrame = frame;
		initUI();
	}
	protected void initUI(){
		this.setLayout(new BorderLayout());
		
//		center panel
		fAPMStatusMapContainer = new APMStatusMapContainer(fFrame, fClusterStatusModel, fUserInterfaceServices);
	
		fFeedbackGridUI = new FeedbackGridUI(fEventDataModel, fDeniedAgentModel, fUserInterfaceServices);
		
		// The divider starts 600 pixels from the left, matching the map container's own 600-pixel
		// width, and a resize weight of 0.5 shares size changes equally between the two halves.
		fSplitPane = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT, fAPMStatusMapContainer, fFeedbackGridUI);
		fSplitPane.setOneTouchExpandable(true);
		fSplitPane.setDividerLocation(600);
		fSplitPane.setLastDividerLocation(600);
		fSplitPane.setResizeWeight(0.5);
		this.add(fSplitPane, BorderLayout.CENTER);
		// The initial selection is triggered only after both halves are built and added, so it
		// reaches a map container whose combo box, label and viewers controller are already wired.
		fAPMStatusMapContainer.selectBaseNode();
	}
	
	public void teardown()
	{
		// The map container is released before the feedback grid.
		fAPMStatusMapContainer.teardown();
		fFeedbackGridUI.teardown();
	}
}
