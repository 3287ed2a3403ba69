/*
 * Reports a fatal launch error: the messages always go to the console, and when a UI is available
 * they are also shown in an AWT frame whose OK button or close box ends the process with status 1.
 * Without a UI the process exits right after printing; with one, exit waits for the user.
 */
package com.dorratra.util;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class ApplicationUIHelper {

	// Handle a launch failure:
	// 1) If there's a UI, the messages are shown in a dialog
	// 2) The messages are always printed to the console
	public static void handleLaunchFailure(String [] errorStrings, boolean ui) {
		// The frame is shown before the console print, and because a plain Frame is not modal,
		// this method then returns to its caller while the frame stays open.
		if (ui) {
			showDialog(errorStrings);
		}
		
		ApplicationHelper.printToConsole(errorStrings);
		
		// If no UI, then fail in a friendly manner by quitting the process
		if (!ui) {
			System.exit(1);
		}
	}

    private static void showDialog(String [] errorStrings) {
    	DialogFrame dialog = new DialogFrame(errorStrings);
        dialog.setVisible(true);
    }

    static class DialogFrame extends Frame {
		private static final long serialVersionUID = -831288770640661754L;
		private Button fButton;
    	private static int kRows = 15;
    	private static int kColumns = 60;
    	    	
        public DialogFrame(String [] errInfos) {
            super("Error");

            setLayout(new BorderLayout());

            // Text area for error info
            TextArea text = new TextArea("", kRows, kColumns, TextArea.SCROLLBARS_VERTICAL_ONLY);
            text.setEditable(false);
            
            // Messages are separated by one blank line with none after the last, so {"a","b"}
            // yields "a\n\nb"; an empty array leaves the area blank.
            for (int i = 0; i < errInfos.length; i++) {
            	text.append(errInfos[i]);
				if (i != errInfos.length - 1) {
					text.append("\n\n");
				}
			}
            
            add(text, BorderLayout.CENTER);

            // Button at bottom
            fButton = new Button("Ok");
            Panel panel = new Panel(new FlowLayout());
            panel.add(fButton);
        	add(panel, BorderLayout.SOUTH);

            // Center in screen
            pack();
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Dimension screenDimension = toolkit.getScreenSize();
            Dimension frameDimension = getSize();
            // The halves use integer division, e.g. a 1920-wide screen and 500-wide frame give 960
            // - 250 = 710.
            double frameX = (screenDimension.width / 2) - (frameDimension.width / 2);
            double frameY = (screenDimension.height / 2) - (frameDimension.height / 2);
            setLocation((int) frameX, (int) frameY);

            // Closing the window exits with status 1, the same as pressing OK.
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent evt) {
                	DialogFrame.this.setVisible(false);
                	DialogFrame.this.dispose();
                	System.exit(1);
                }
            });
            
            fButton.addActionListener(new ActionListener() {
            	public void actionPerformed(ActionEvent e) {
            		DialogFrame.this.setVisible(false);
            		DialogFrame.this.dispose();
            		System.exit(1);
            	}
            });

        }
    }    
}
