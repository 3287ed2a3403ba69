/*
 * The desktop console's run for ConsoleLoginTest: a child JVM that starts the console as its users do and
 * tells what it shows.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.workstation.launcher.WorkstationLauncher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the console through its launcher with the command line it is given, then prints a line for each window
 * that appears: "window <class> <title>: <texts of its labels and messages>".
 */
public final class ConsoleWindows {

	private ConsoleWindows() {
	}

	public static void main(String[] args) throws Exception {
		Thread console = new Thread(() -> {
			try {
				WorkstationLauncher.main(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "console");
		console.setDaemon(true);
		console.start();
		Set<String> seen = new HashSet<String>();
		while (true) {
			Thread.sleep(500);
			SwingUtilities.invokeAndWait(() -> {
				for (Window window : Window.getWindows()) {
					if (window.isShowing()) {
						StringBuilder texts = new StringBuilder();
						collectTexts(window, texts);
						String line = "window " + window.getClass().getName() + " " + title(window) + ":" + texts;
						if (seen.add(line)) {
							System.out.println(line);
						}
					}
				}
			});
		}
	}

	private static String title(Window window) {
		return (window instanceof Frame) ? ((Frame)window).getTitle() : (window instanceof Dialog) ? ((Dialog)window).getTitle() : "";
	}

	private static void collectTexts(Container container, StringBuilder texts) {
		for (Component component : container.getComponents()) {
			if (component instanceof JLabel && ((JLabel)component).getText() != null) {
				texts.append(" ").append(((JLabel)component).getText());
			} else if (component instanceof JOptionPane) {
				texts.append(" ").append(((JOptionPane)component).getMessage());
			}
			if (component instanceof Container) {
				collectTexts((Container)component, texts);
			}
		}
	}
}
