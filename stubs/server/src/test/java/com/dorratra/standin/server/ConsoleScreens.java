/*
 * The desktop console's screens for ConsoleScreensTest (issue 12): a child JVM that starts the console as its users
 * do (ConsoleWindows) and works its menus as a user would, on the commands it reads.
 */
package com.dorratra.standin.server;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/**
 * Runs ConsoleWindows with its arguments, then reads commands, one a line, and answers each with lines that start
 * with "> ": "menus" (the menu items of the showing windows), "menu TEXT" (clicks the first menu item whose text is
 * TEXT), "tree" (expands the trees of the showing windows and prints their rows), "select TEXT" (selects the first
 * tree row whose item ends with TEXT), "tabs" (the tabs of the showing windows), "shot FILE" (a picture of the
 * screen).
 */
public final class ConsoleScreens {

	private ConsoleScreens() {
	}

	public static void main(String[] args) throws Exception {
		Thread windows = new Thread(() -> {
			try {
				ConsoleWindows.main(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "windows");
		windows.setDaemon(true);
		windows.start();
		BufferedReader commands = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String command = commands.readLine(); command != null; command = commands.readLine()) {
			String[] words = command.split(" ", 2);
			List<String> answer = new ArrayList<String>();
			if (words[0].equals("shot")) {
				Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
				ImageIO.write(new Robot().createScreenCapture(screen), "png", new File(words[1]));
				answer.add("shot " + words[1]);
			} else {
				SwingUtilities.invokeAndWait(() -> {
					for (Window window : Window.getWindows()) {
						if (window.isShowing()) {
							walk(window, words, answer);
						}
					}
				});
			}
			for (String line : answer) {
				System.out.println("> " + line);
			}
			System.out.println("> done " + command);
		}
	}

	private static void walk(Component component, String[] command, List<String> answer) {
		if (component instanceof JTree && command[0].equals("tree")) {
			JTree tree = (JTree) component;
			for (int row = 0; row < tree.getRowCount(); row++) {
				tree.expandRow(row);
			}
			for (int row = 0; row < tree.getRowCount(); row++) {
				answer.add("tree " + tree.getPathForRow(row));
			}
		}
		if (component instanceof JTree && command[0].equals("select") && answer.isEmpty()) {
			JTree tree = (JTree) component;
			for (int row = 0; row < tree.getRowCount() && answer.isEmpty(); row++) {
				if (tree.getPathForRow(row).getLastPathComponent().toString().endsWith(command[1])) {
					tree.setSelectionRow(row);
					answer.add("selected " + tree.getPathForRow(row));
				}
			}
		}
		if (component instanceof JTabbedPane && command[0].equals("tabs")) {
			JTabbedPane tabs = (JTabbedPane) component;
			for (int tab = 0; tab < tabs.getTabCount(); tab++) {
				answer.add("tab " + tabs.getTitleAt(tab) + (tab == tabs.getSelectedIndex() ? " (selected)" : ""));
			}
		}
		if (component instanceof JMenuItem && !(component instanceof JMenu) && command[0].startsWith("menu")) {
			JMenuItem item = (JMenuItem) component;
			if (command[0].equals("menus")) {
				answer.add("item " + item.getText());
			} else if (item.getText() != null && item.getText().equals(command[1]) && answer.isEmpty()) {
				answer.add("clicked " + item.getText());
				item.doClick(0);
			}
		}
		if (component instanceof JMenu) {
			for (MenuElement element : ((JMenu) component).getPopupMenu().getSubElements()) {
				walk(element.getComponent(), command, answer);
			}
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				walk(child, command, answer);
			}
		}
	}
}
