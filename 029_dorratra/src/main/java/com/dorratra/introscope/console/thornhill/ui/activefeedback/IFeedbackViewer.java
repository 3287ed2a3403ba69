package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.apm.monitor.CollectorInfo;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.service.interfaces.IMapSelectionListener;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.ui.IGenericServices;

import javax.swing.JComponent;

/**
 * Interface for Feed back viewer component.
 */
public interface IFeedbackViewer  {


	/**
	 * FeedbackViewersController fetches this once at load. It forwards map selections here only
	 * when this viewer is selected or is the fallback.
	 */
	public IMapSelectionListener getMapSelectionListener();
	/**
	 * Initialize a feedback data viewer
	 * 
	 * @param genericServices
	 * @param feedbackUi
	 */
	void initialize(IGenericServices genericServices, FeedbackUserInterface feedbackUi);

	/**
	 * Register model change listener
	 */
	void registerModelChangeListener();

	/**
	 * Sets user interface services instance
	 * @param userInterfaceServices
	 */
	void setUserInterfaceServices(IUserInterfaceServices userInterfaceServices);

	/**
	 * FeedbackViewersController.teardown calls this only for the selected or fallback viewer.
	 */
	void tearDown();
	/**
	 * Get Component
	 */
	JComponent getComponent();

	/**
	 * Get Name
	 */
	String getName();
	/**
	 * Set Selected EM
	 * 
	 * @param collectorInfo
	 */
	public void setSelectedEM(CollectorInfo collectorInfo);
}
