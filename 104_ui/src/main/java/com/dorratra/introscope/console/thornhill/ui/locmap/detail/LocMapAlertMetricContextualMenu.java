/*
 * Builds the right-click menu for an alert metric, with one item that opens a URL in the desktop
 * browser and one that copies it to the system clipboard. setAlertSourceAndUrl sets the first
 * item's label, enables or disables both items according to which of the source and URL are
 * non-empty, and stores the URL. The two click listeners read that stored URL only when they fire,
 * so the latest call to setAlertSourceAndUrl decides what is opened or copied. getContextualMenu
 * can be called repeatedly, and each call wraps the same two item instances.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.detail;

import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class LocMapAlertMetricContextualMenu {
	private final JPanel fPanel;
	/**
	 * Written only by setAlertSourceAndUrl and read by both listeners at click time; it stays null
	 * until the first call.
	 */
	private String fBrowserUrl;
	
	private final JMenuItem openBrowserMenuItem;
	private final JMenuItem copyLinkMenuItem;

	private final TypeViewerHelper fHelper;
	private final IModuleFeedbackChannel fLog;
	
	
	public LocMapAlertMetricContextualMenu(JPanel panel, TypeViewerHelper helper) {
		fPanel = panel;
		
		fHelper = helper;
		fLog = fHelper.getFeedback();
		
		openBrowserMenuItem = new JMenuItem();
		// The item is created without text because setAlertSourceAndUrl always supplies the label;
		// only the font family is taken from the panel, with bold style and size 11 fixed.
		openBrowserMenuItem.setFont(new Font(fPanel.getFont().getFamily(), Font.BOLD, 11));
		copyLinkMenuItem = new JMenuItem(Messages.getString("LocMapAlertMetricContextualMenu.CopyLinkLocationMenuOption"));
		
		openBrowserMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// If launching fails with an IOException, the user gets an error dialog and
					// the failure is also logged through the helper's feedback channel.
					URI uri = URI.create(fBrowserUrl);
		            Desktop.getDesktop().browse(uri);
		            
				} catch (IOException ioe) {
					JOptionPane.showMessageDialog(null, 
							Messages.getString("LocMapAlertMetricContextualMenu.CannotLaunchBrowser"), Messages.getString("LocMapAlertMetricContextualMenu.ErrorMessageType"), JOptionPane.ERROR_MESSAGE);
					
					fHelper.getFeedback().error(String.format("Error in launching browser (%s", ioe.getLocalizedMessage()));
				}
			}
		});
		
		copyLinkMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// setContents throws IllegalStateException when the system clipboard is
					// unavailable, which is the only failure this handler catches.
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				    StringSelection ss = new StringSelection(fBrowserUrl);
				    
				    // A null owner means nothing is notified when another application later
				    // replaces the clipboard contents.
				    clipboard.setContents(ss, null);
				    
				} catch (IllegalStateException ise) {
					JOptionPane.showMessageDialog(null, Messages.getString("LocMapAlertMetricContextualMenu.CannotCopyLink"), 
							Messages.getString("LocMapAlertMetricContextualMenu.ErrorMessageType"), JOptionPane.ERROR_MESSAGE);
					
					fHelper.getFeedback().error(String.format("Error in setting System Clipboard (%s)", ise.getLocalizedMessage()));
				}
			}
		});			
	}

	public ExtendedJMenu getContextualMenu() {
		// A new menu is built on each call, but it holds the same two item objects, so the enabled
		// state and label set by setAlertSourceAndUrl carry over.
		ExtendedJMenu menu = new ExtendedJMenu();
		
		menu.add(openBrowserMenuItem);	
		menu.add(copyLinkMenuItem); 
	
		return menu;
	}
	
	public void setAlertSourceAndUrl(String alertSource, String url) {
		String alertSourceMenuOption = null;
		
		if (fLog.isDebugEnabled()) {
			fLog.debug(String.format("setAlertSourceAndUrl('%s','%s')", alertSource, url));
		}

		// The source and URL each count as present only when non-null and non-empty. For example,
		// source "X" with URL "" takes the second branch, which sets the no-URL label and disables
		// both items.
		if (alertSource != null && alertSource.length() != 0) {
			if (url != null && url.length() != 0) {
				// first case: source and URL
				alertSourceMenuOption = Messages.getString("LocMapAlertMetricContextualMenu.ViewDetailsMenuOption", alertSource);
				openBrowserMenuItem.setEnabled(true);
				copyLinkMenuItem.setEnabled(true);
				
			} else {
				// second case: source but no URL
				alertSourceMenuOption = Messages.getString("LocMapAlertMetricContextualMenu.ViewDetailsMenuOption.NoURL", alertSource);				
				openBrowserMenuItem.setEnabled(false);
				copyLinkMenuItem.setEnabled(false);
			}
			
		} else if (url != null && url.length() != 0) {
			// third case: no source but URL
			alertSourceMenuOption = Messages.getString("LocMapAlertMetricContextualMenu.ViewDetailsMenuOption.NoAlertSource");
			openBrowserMenuItem.setEnabled(true);
			copyLinkMenuItem.setEnabled(true);

		} else {
			// fourth case: no source and no URL
			alertSourceMenuOption = Messages.getString("LocMapAlertMetricContextualMenu.ViewDetailsMenuOption.NoAlertSourceAndURL");
			openBrowserMenuItem.setEnabled(false);
			copyLinkMenuItem.setEnabled(false);
		}
		
		// Every branch assigns the label, so it is never left stale from an earlier call.
		openBrowserMenuItem.setText(alertSourceMenuOption);
		// The URL is stored even when it is null or empty; in that case both items have just been
		// disabled.
		fBrowserUrl = url;
	}
	
}
