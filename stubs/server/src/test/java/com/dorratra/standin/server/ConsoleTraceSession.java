/*
 * The desktop console's trace session for ConsoleTraceSessionTest: a child JVM that starts the console as
 * its users do (ConsoleWindows) and starts a transaction trace session from its menu as a user would.
 */
package com.dorratra.standin.server;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Runs ConsoleWindows with its arguments; once the console's menu shows, clicks its new trace session item, types
 * the threshold that its first argument gives into the session dialog's threshold field and clicks OK. Then prints,
 * for the traces window, each row of its trace table ("trace <cells>", the first row selected) and each row of its
 * trees ("component <depth> <text>"), its last view tab selected.
 */
public final class ConsoleTraceSession {

	private static final String kNewSession = "ITTNew Session Action";
	/** the console's classes, which its bundles load: known here by their names **/
	private static final String kPackage = "com.dorratra.introscope.console.thornhill.ui.transactiontrace.";

	private ConsoleTraceSession() {
	}

	public static void main(String[] args) throws Exception {
		String threshold = args[0];
		String[] console = new String[args.length - 1];
		System.arraycopy(args, 1, console, 0, console.length);
		Thread windows = new Thread(() -> {
			try {
				ConsoleWindows.main(console);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "windows");
		windows.setDaemon(true);
		windows.start();
		boolean clicked = false;
		boolean accepted = false;
		Set<String> printed = new LinkedHashSet<String>();
		while (true) {
			Thread.sleep(500);
			List<Window> showing = new ArrayList<Window>();
			SwingUtilities.invokeAndWait(() -> {
				for (Window window : Window.getWindows()) {
					if (window.isShowing()) {
						showing.add(window);
					}
				}
			});
			for (Window window : showing) {
				if (!clicked) {
					JMenuItem item = find(window, JMenuItem.class, kNewSession);
					if (item != null) {
						clicked = true;
						// the dialog is modal: the click must not wait for it
						SwingUtilities.invokeLater(() -> item.doClick(0));
					}
				} else if (!accepted && window.getClass().getName().equals(kPackage + "TransactionTraceSessionDialog")) {
					accepted = true;
					SwingUtilities.invokeLater(() -> {
						thresholdField(window).setText(threshold);
						((JDialog)window).getRootPane().getDefaultButton().doClick(0);
					});
				} else if (window.getClass().getName().equals(kPackage + "TransactionTraceWindow")) {
					List<String> lines = new ArrayList<String>();
					SwingUtilities.invokeAndWait(() -> traces(window, lines));
					for (String line : lines) {
						if (printed.add(line)) {
							System.out.println(line);
						}
					}
					// a picture of the screen once the components show, where the SHOT environment variable names a file
					if (System.getenv("SHOT") != null && printed.stream().anyMatch(line -> line.startsWith("component "))
							&& printed.add("shot")) {
						ImageIO.write(new Robot().createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())),
								"png", new File(System.getenv("SHOT")));
					}
				}
			}
		}
	}

	private static void traces(Component component, List<String> lines) {
		if (component instanceof JTable) {
			JTable table = (JTable)component;
			if (table.getRowCount() > 0 && table.getSelectedRow() < 0) {
				table.setRowSelectionInterval(0, 0);
			}
			for (int row = 0; row < table.getRowCount(); row++) {
				StringBuilder cells = new StringBuilder("trace");
				for (int column = 0; column < table.getColumnCount(); column++) {
					Object cell = table.getValueAt(row, column);
					cells.append(" | ").append(cell instanceof JLabel ? ((JLabel)cell).getText() : cell);
				}
				lines.add(cells.toString());
			}
		}
		// the window's views of the selected trace are tabs: the summary first, then the trace's tree
		if (component instanceof JTabbedPane && ((JTabbedPane)component).getTabCount() > 1 && !lines.isEmpty()) {
			((JTabbedPane)component).setSelectedIndex(((JTabbedPane)component).getTabCount() - 1);
		}
		if (component instanceof JTree) {
			JTree tree = (JTree)component;
			for (int row = 0; row < tree.getRowCount(); row++) {
				tree.expandRow(row);
			}
			for (int row = 0; row < tree.getRowCount(); row++) {
				// the row as the tree shows it
				Component shown = tree.getCellRenderer().getTreeCellRendererComponent(tree,
						tree.getPathForRow(row).getLastPathComponent(), false, true, false, row, false);
				lines.add("component " + tree.getPathForRow(row).getPathCount() + " "
						+ (shown instanceof JLabel ? ((JLabel)shown).getText() : String.valueOf(shown)));
			}
		}
		if (component instanceof Container) {
			for (Component child : ((Container)component).getComponents()) {
				traces(child, lines);
			}
		}
	}

	/**
	 * @return the text field of the dialog's threshold filter panel
	 */
	private static JTextComponent thresholdField(Component component) {
		if (component.getClass().getName().equals("com.dorratra.ui.WilyTimeTextField")) {
			return (JTextComponent)component;
		}
		if (component instanceof Container) {
			for (Component child : ((Container)component).getComponents()) {
				JTextComponent found = thresholdField(child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * @return the first component of the type (with the text, where text is given), in the menus too, or null
	 */
	private static <T extends Component> T find(Component component, Class<T> type, String text) {
		if (type.isInstance(component) && (text == null || text.equals(((JMenuItem)component).getText()))) {
			return type.cast(component);
		}
		List<Component> children = new ArrayList<Component>();
		if (component instanceof JMenu) {
			for (MenuElement element : ((JMenu)component).getPopupMenu().getSubElements()) {
				children.add(element.getComponent());
			}
		}
		if (component instanceof Container) {
			for (Component child : ((Container)component).getComponents()) {
				children.add(child);
			}
		}
		for (Component child : children) {
			T found = find(child, type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
