package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.investigator.TypeViewerContainer;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewer;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.console.thornhill.ui.util.HistoricalRangeStatusPanel;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.BadDocumentException;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.TypeViewTreeNode;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.TypeViewerBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.util.HistoricalQueryRange;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

import org.w3c.dom.Element;

/**
 * This class implements the Show/Hide threshold toggle button in the data-driven topology view
 */
public class AlertThresholdToggleBuilder extends AComponentBuilder
implements ActionListener
{
	/* the typeviewbuilder that created this object */
	private TypeViewerBuilder fBuilder;

	/**
	 * constructor
	* @param prefix the metric prefix, with a valid agent name and resource at a minimum
	* @param item the component configuration node
	 */
    public AlertThresholdToggleBuilder (TypeViewerHelper helper, HistoricalQueryRange historicalRange, MetricPrefix prefix, IThornhillItem item, TypeViewerBuilder builder) {
        // Selecting the button means thresholds are hidden; this matches the value passed to
        // setHideAlertThresholds in actionPerformed.
        super ("AlertThresholdToggle", helper, historicalRange, prefix, item);
        fBuilder = builder;
    }

    

    /**
     * Initialize the button. States loaded the start are sticky.
     * Also, update the status bar for studies in the historical player session
     * 
     * {@inheritDoc}
     */
	@Override
	public TypeViewTreeNode createComponent(Element element) throws BadDocumentException {
		
		JToggleButton button = new JToggleButton();
		button.setText(Messages.getString("AlertThresholdToggleBuilder.ButtonTitle")); //$NON-NLS-1$
		button.setToolTipText(Messages.getString("AlertThresholdToggleBuilder.ButtonToolTip")); //$NON-NLS-1$
        // Focusable so keyboard users can reach and flip the toggle.
        button.setFocusable(true); 
        
        // check the parent for hide threshold state (starts show, but remembers hide)
        boolean bInitialState = false; 
        // The hide state lives in the parent container, not in this builder. A rebuilt view, after
        // a map change or a new historical query time, starts from the last choice. Without a
        // container it starts unselected, with thresholds shown.
        TypeViewerContainer parentContainer = ATypeViewer.getParentTypeViewerContainer(fBuilder.getTypeViewer().getComponent());
        if (parentContainer != null) {
        	bInitialState = parentContainer.getHideThresholdValues();
        	
        }
        // setSelected does not fire ActionEvents, and the listener is only added below. The status
        // bar therefore has to be set by hand here.
        button.setSelected(bInitialState);     
        
        // initialize the status bar
        updateStatusBar (button.isSelected()); 
        
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The listener is added last, so building the button never pushes state back into the view
        // or the container.
        button.addActionListener (this);
		return  new TypeViewTreeNode(button, element);
		
	}


	/**
	 *
	 * Set the visibility of all the threshold alertthresholds in the view
	 * Called when the user flips the toggle button
	 * {@inheritDoc}
	 */
	public void actionPerformed(ActionEvent e) {
		// The event source is the button built in createComponent, because this builder registers
		// only there.
		AbstractButton abstractButton = (AbstractButton) e.getSource(); 
		ButtonModel buttonModel = abstractButton.getModel(); 
		boolean bSelected = buttonModel.isSelected(); 
			
		// Order: the view is updated first, then the status text, then the sticky container state.
		// Later rebuilds read the container value.
		fBuilder.setHideAlertThresholds (bSelected);
		updateStatusBar (bSelected);
		
        // make the state sticky in the parent container, so it will be preserved when we switch map or historical query time 
        TypeViewerContainer parentContainer = ATypeViewer.getParentTypeViewerContainer(fBuilder.getTypeViewer().getComponent());
        if (parentContainer != null) {
        	parentContainer.setHideThresholdValues(bSelected); 
        }

	}
	
	/**
	 *
	 * When hiding alerts, present a message on the status bar that explains what the button does
	 * When showing alerts, clear the message.
	 *
	 */
	private void updateStatusBar (boolean bSelected) {

        // The viewer's status panel must be a HistoricalRangeStatusPanel, otherwise this cast
        // fails.
        HistoricalRangeStatusPanel statusBar = (HistoricalRangeStatusPanel)fBuilder.getTypeViewer().getStatusPanel();

        // The message appears only in historical mode while thresholds are shown; live mode and
        // the hidden state always clear it.
        if ((fBuilder.isLive() == true) || ( bSelected == true)) {
	        statusBar.setStatusText ("");  
        } else {
	        statusBar.setStatusText(Messages.getString("AlertThresholdToggleBuilder.ThresholdStatusMessage"));  //$NON-NLS-1$
        }
	
	}


	


}
