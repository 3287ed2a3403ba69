/*
 * Builds a transaction-trace window with a query pane above the inherited trace content, titled
 * with the user name and the nexus host and port. The constructor wraps the superclass content
 * pane in a new panel and adds an open-session item to the third menu. That item turns a chosen
 * XML file into a scheme:path string and hands it to the query pane to requery. Once the window
 * opens, focus moves to the query field.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceDataModel;
import com.dorratra.introscope.console.thornhill.ui.ThornhillWindowBroker;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.SimpleFileFilter;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.swing.filechooser.WilyFileChooser;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * This UI encapsulates the top level window that holds data
 * as presented by the query pane and the subsequent sessions'
 * transaction trace views.
 * 
 * @see TransactionTraceWindow
 */
public class TransactionTraceQueryWindow extends TransactionTraceWindow {
    
	private static final long serialVersionUID = -3773321041931736208L;

    public TransactionTraceQueryWindow(
        IGenericServices genericServices,
        ThornhillWindowBroker windowBroker,
        TransactionTracerUserInterface ttUI,
        String initialQuery) {
        
        super(genericServices, windowBroker, ttUI);
        
        // The localized pattern receives three arguments in order: user name, nexus host name,
        // then nexus port string.
        setTitle(
            genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                        "ITTHistoricalQueryWindowNameKey",
                        new Object[] { 
                            ttUI.getThornhillUser().getUserName(),
                            ttUI.getThornhillUserInterface().getNexusUI().getNexusManager().getNexusLocator().getNexusHostName(),
                            ttUI.getThornhillUserInterface().getNexusUI().getNexusManager().getNexusLocator().getNexusPortString()
                        }
                    ));
        
        
        // Declared final because both the open-session action and the window listener below
        // capture it; it shares the window's data model and starts from the given initial query.
        final TransactionTraceQueryPane queryPane = 
            new TransactionTraceQueryPane(
                getGenericServices(), ttUI, this, getTransactionTraceDataModel(), initialQuery
            );
        
        JPanel queryAndResultsPanel = new JPanel(new BorderLayout());
        queryAndResultsPanel.add(queryPane, BorderLayout.NORTH);
        // The current content pane must be read here, before setContentPane runs at the end, so
        // the inherited trace content ends up in CENTER beneath the query pane.
        queryAndResultsPanel.add(getContentPane(), BorderLayout.CENTER);
        
        // we are going to add an action to the menu to open session files.
        getJMenuBar().getMenu(2).add(new JSeparator(), 2);
        
        // Menu index 2 is the third menu; this item is inserted at position 3, directly after the
        // separator just placed at position 2.
        JMenuItem openTT = new JMenuItem(
            new AOneWayExtendedAction(
                getStringLocalizer().IStringLocalizer_getLocalizedString("ITTOpenSessionActionName")) {
                
                private static final long serialVersionUID = -8249416989786046815L;

				@Override
                protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
                    WilyFileChooser fc = new WilyFileChooser();
                    // With accept-all disabled, the localized XML filter added below is the only
                    // filter the dialog offers.
                    fc.setAcceptAllFileFilterUsed(false);
                    fc.setDialogTitle(TransactionTraceQueryWindow.this.getStringLocalizer().IStringLocalizer_getLocalizedString("ITTOpenSessionActionName"));
                    SimpleFileFilter xmlFilter = new SimpleFileFilter(
                    	TransactionTraceQueryWindow.this.getStringLocalizer().IStringLocalizer_getLocalizedString("XMLFileFilterExtension"),
                    	TransactionTraceQueryWindow.this.getStringLocalizer().IStringLocalizer_getLocalizedString("XMLFileFilterDescription"));
                    fc.addChoosableFileFilter(xmlFilter);
                    // The chooser result is checked for null next, and a null result ends the
                    // action without touching the query pane.
                    File xmlFile = fc.getFileChooserResult(TransactionTraceQueryWindow.this);

                    if(xmlFile == null) return;
    	            
    	            
    	            // Builds the query text from the file URI's scheme and path, for example a
    	            // file at /tmp/s.xml gives "file:/tmp/s.xml", and makes the query pane run it.
    	            queryPane.setTextAndRequery(xmlFile.toURI().getScheme() + ":" + xmlFile.toURI().getPath());
                }
            }
        );
        
        getJMenuBar().getMenu(2).add(openTT, 3);
        
        // Mnemonic and accelerator are both looked up by key through the same localizer used for
        // the item's name.
        WilyUIUtilities.setLocalizedMnemonic(openTT, "ITTOpenSessionActionMnemonic", getStringLocalizer());
        WilyUIUtilities.setLocalizedAccelerator(openTT, "ITTOpenSessionActionKey", getStringLocalizer());
        
        // finally install the combined query and results panel
        setContentPane(queryAndResultsPanel);
        
        // Focus is requested once the window has opened, so typing goes straight into the query
        // text field.
        addWindowListener(
            new WindowAdapter() {
				@Override
				public void windowOpened(WindowEvent e) {
				    queryPane.getQueryTextField().requestFocusInWindow();
				}
            }
        );
    }
    
    /**
     * We don't connect to a data model up front for the query view.
     * 
     * @return a vanilla data model
     */
    @Override
    protected TransactionTraceDataModel createAndHookUpDataModel() {
        return new TransactionTraceDataModel();
    }
    
}
