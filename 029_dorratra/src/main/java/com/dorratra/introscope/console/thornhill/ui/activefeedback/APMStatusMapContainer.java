/*
 * Lays out a vertical split with a status map on top and, below it, a header row (a status label
 * and a Scope combo box) above the feedback viewers controller. The map and the combo box keep
 * each other in step. A map selection updates the combo box without firing its handler and
 * refreshes the label. A combo box choice pushes the collector to the controller and the map and
 * refreshes the label. teardown releases the map's and the controller's listeners.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.apm.monitor.CollectorInfo;
import com.dorratra.apm.monitor.EMMode;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.APMStatusModel;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.service.interfaces.IMapSelectionListener;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;

public class APMStatusMapContainer extends JPanel
{
	private static final long serialVersionUID = 8252486369494625114L;
	private APMStatusModel fAPMStatusModel;
	private IFeedbackViewer fFeedbackExtensions[];
	private APMStatusMap fAPMStatusMap;
	private FeedbackViewersController fFeedbackViewerController;
	private ArrayList<IFeedbackViewer> fFeedbackViewers;
	private IUserInterfaceServices fUserInterfaceServices;
	private JPanel bottomPanel;
	
	private JComboBox fScopeComboBox;
	private ActionListener fCombSelectionListener;
	private ClusterComboboxModel fClusterComboBoxModel  ;
	private JFrame fFrame;
	private JLabel fLabel;
	
	/**
	 * 
	 * @param frame
	 * @param apmStatusModel
	 * @param userInterfaceServices
	 */
	public APMStatusMapContainer(final JFrame frame, APMStatusModel apmStatusModel, IUserInterfaceServices userInterfaceServices)
	{
		fAPMStatusModel = apmStatusModel;
		fFeedbackViewers = new ArrayList<IFeedbackViewer>();
		fUserInterfaceServices = userInterfaceServices;
		// The combo handler and model are created before initUI, which builds the combo box on
		// this model; registering the model with the status model lets its entries follow model
		// changes.
		fCombSelectionListener = new SelectionHandleListener();
		fClusterComboBoxModel = new ClusterComboboxModel(fAPMStatusModel);
		fAPMStatusModel.addModelChangeListener(fClusterComboBoxModel);
		fFrame= frame;
		// initUI reads every field set above, so it must run last.
		initUI();
		
	}
	private void initUI()
	{
		fAPMStatusMap = new APMStatusMap(fAPMStatusModel);
		fFeedbackViewerController = new FeedbackViewersController(fUserInterfaceServices, fAPMStatusModel);
		fLabel = new JLabel();
		fScopeComboBox = new JComboBox(fClusterComboBoxModel);
		AccessibilityUtils.setWilyOnFocusBorder(fScopeComboBox);
		//tie them together
		fAPMStatusMap.addMapSelectionListener(new IMapSelectionListener()
		{
			// The combo handler is detached while the selection is set, because setSelectedItem
			// fires action events. Without this, the handler would push the map's own selection
			// back into the map and the controller.
			public void noticeSelectionChange(CollectorInfo collectorModel) {
				fScopeComboBox.removeActionListener(fCombSelectionListener);
				fScopeComboBox.setSelectedItem(collectorModel);
				fScopeComboBox.addActionListener(fCombSelectionListener);
				updateLabel(collectorModel);
			}
			
		});
		
		
		// The controller hears map selections directly; combo box choices reach it instead through
		// updateSelectedCollector in the combo handler.
		fAPMStatusMap.addMapSelectionListener(fFeedbackViewerController);
		
		//init ui
		this.setLayout(new BorderLayout());
		bottomPanel =new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		
		JPanel northPanel = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		northPanel.setLayout(gbl);

		// The status label sits at column 0, row 0, and its weight x of 1 lets it share extra
		// width with the east panel at column 1.
		GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1d, 0d, 
				GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(6,6,3,3), 
				0,0);

		Font labelFont = new Font("SansSerif", Font.BOLD, 12);

		fLabel.setText(Messages.getString("APMStatusMapContainer.APMStatusInfo_Initial")); 
		// The bold label font is skipped when the accessibility style is on, although the Scope
		// label below is always bold.
		if (!AccessibilityUtils.isVpatStyle())
			fLabel.setFont(labelFont);
		northPanel.add(fLabel, gc);
		
		JPanel eastPanel = new JPanel();
		GridBagLayout egbl = new GridBagLayout();
		eastPanel.setLayout(egbl);
		
		JLabel scopeLabel = new JLabel(Messages.getString("APMStatusMapContainer.Scope"), SwingConstants.RIGHT); 
		scopeLabel.setFont(labelFont);
		eastPanel.add(scopeLabel, 
				new GridBagConstraints(0, 0, 1,1, 1d, 0d, 
						GridBagConstraints.LINE_END, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 
						0,0));
		
		fScopeComboBox.setFocusable(true);
		fScopeComboBox.getAccessibleContext().setAccessibleName(Messages.getString("APMStatusMapContainer.Scope"));
		// A grid x and y of -1 equal GridBagConstraints.RELATIVE, which places the combo box right
		// after the Scope label in the same row.
		eastPanel.add(fScopeComboBox, 
				new GridBagConstraints(-1, -1, 1, 1, 1d, 0d, 
						GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(6,6,3,3), 
						0,0));
		
		northPanel.add(eastPanel, 
				new GridBagConstraints(1, 0, 1, 1, 1d, 0d, 
						GridBagConstraints.LINE_END, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 
						0,0));
		
		bottomPanel.add(northPanel, BorderLayout.NORTH);
		
		
		
		
		bottomPanel.add(fFeedbackViewerController, BorderLayout.CENTER);
		JSplitPane splitPane = new JSplitPane (JSplitPane.VERTICAL_SPLIT,
				fAPMStatusMap, bottomPanel);
		// The divider starts 350 pixels from the top, and a resize weight of 0.5 gives the map and
		// the lower panel equal shares of any size change.
		splitPane.setDividerLocation(350);
		splitPane.setLastDividerLocation(350);
		splitPane.setResizeWeight(0.5);
		add(splitPane, BorderLayout.CENTER);
		
		splitPane.setOneTouchExpandable(true);
		// The combo handler is attached only after the UI is built, so from here on only selection
		// changes made by the user or by the model drive the map and the controller.
		fScopeComboBox.addActionListener(fCombSelectionListener);
		setSize(new Dimension(600,700));
		setMinimumSize(new Dimension(60,70));
	}
	
	private IModuleFeedbackChannel getModuleFeedback() {
		return fUserInterfaceServices.getGenericServices().IGenericServices_getModuleFeedback();
	}
	
	/**
	 * update the label depending on the node selection
	 * @param collectorModel
	 */
	private void updateLabel(CollectorInfo collectorModel){
		// The EM mode is matched by case-insensitive text against Collector, MOM, StandAlone and
		// CDV, and the matching message fills APMStatusInfo; a StandAlone node, for example, shows
		// the EM message. Any other mode leaves the old text in place, but the label is still
		// revalidated.
		if(collectorModel.getEmMode().toString().equalsIgnoreCase(EMMode.Collector.toString())){
			fLabel.setText(Messages.getString("APMStatusMapContainer.APMStatusInfo", 
			Messages.getString("APMStatusMapContainer.Collector"))); 
		}else if(collectorModel.getEmMode().toString().equalsIgnoreCase(EMMode.MOM.toString())){
			fLabel.setText(Messages.getString("APMStatusMapContainer.APMStatusInfo", 
			Messages.getString("APMStatusMapContainer.MOM"))); 
		}else if(collectorModel.getEmMode().toString().equalsIgnoreCase(EMMode.StandAlone.toString())){
			fLabel.setText( Messages.getString("APMStatusMapContainer.APMStatusInfo", 
					Messages.getString("APMStatusMapContainer.EM")));	 
		}else if(collectorModel.getEmMode().toString().equalsIgnoreCase(EMMode.CDV.toString())){
			fLabel.setText( Messages.getString("APMStatusMapContainer.APMStatusInfo", 
					Messages.getString("APMStatusMapContainer.CDV")));	 
		}
		fLabel.revalidate();
	}
	/**
	 * Select the first node of the map.
	 */
	public void selectBaseNode(){
		// Asks the map to make its initial selection, which flows through the map selection
		// listeners to the combo box, the label and the controller.
		if (fAPMStatusMap != null) {
			fAPMStatusMap.triggerInitialSelection();
		}
	}
	private class SelectionHandleListener implements ActionListener{

		public void actionPerformed(ActionEvent e) {
			// The source is assumed to be the scope combo box holding CollectorInfo items; the
			// controller is updated first, then the map, then the label.
			JComboBox cmbBox = (JComboBox)e.getSource();
			CollectorInfo colModel = (CollectorInfo)cmbBox.getSelectedItem();
			fFeedbackViewerController.updateSelectedCollector(colModel);
			fAPMStatusMap.setSelectedNode(colModel);
			updateLabel(colModel);
		}
		
	}
	
	/**
	 * Release listeners in the status map and the viewer.
	 *
	 */
	public void teardown()
	{
		// The map and the controller are released in turn; the combo box model stays registered on
		// the status model.
		fAPMStatusMap.teardown();
		fFeedbackViewerController.teardown();
	}
}
