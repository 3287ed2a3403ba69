/*
 * The desktop console's screens for ConsoleScreensTest: a child JVM that starts the console as its users
 * do (ConsoleWindows) and works its menus as a user would, on the commands it reads.
 */
package com.dorratra.standin.server;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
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
 * Runs ConsoleWindows with its arguments, then reads commands, one a line, and answers each with lines that start
 * with "> ": "menus" (the menu items of the showing windows), "menu TEXT" (clicks the first menu item whose text is
 * TEXT), "click TEXT" (clicks the first button whose text, or action's name, is TEXT), "tree" (expands the trees of the showing
 * windows and prints their rows), "select TEXT" (selects the first tree row whose item ends with TEXT), "tabs" (the
 * tabs of the showing windows), "tables" (the rows of their tables), "charts" (the values of each series of
 * their charts), "open TEXT" (opens and closes the menu whose text is TEXT, so that it fills its items),
 * "row TEXT", "tab TEXT", "popup CLASS", "popup CLASS TEXT", "popuprow TEXT", "type CLASS TEXT", "typeat N CLASS TEXT", "enter LABEL=TEXT", "tool TIP", "drag CLASS X1 Y1 X2 Y2", "list TEXT", "pick TEXT", "selectpath TEXT",
 * "combo TEXT", "combos" (the items of the showing combo boxes), "spin" (steps the showing number spinners up), "tips CLASS" (the tool tips of the showing components of the class), "lamps CLASS" (the lamp colours lit where they show), "texts CLASS" (the texts of its showing fields), "choose FILE", "check CLASS", "graph" (see below), "shot FILE" (a picture of the screen),
 * "clicknode DY TEXT" (the mouse clicks the map node, or a node nested in one, whose text is TEXT, DY of its height above its centre;
 * "popupnode DY TEXT": with its right button), "nodetip TEXT" (that node's tool tip), "labels" (the
 * trees' rows as their renderers draw them). Clicks
 * run after the answer, so that a modal dialog they open does not hold it up.
 */
public final class ConsoleScreens {

	private ConsoleScreens() {
	}

	/** where the mouse clicks after the answer ("clicknode"), or null **/
	private static java.awt.Point sClick;

	/** the mouse button that clicks there ("popupnode": the right one) **/
	private static int sButton;

	/** the showing text fields of the class that "typeat" has passed in this command **/
	private static int sFields;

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
			sFields = 0;
			if (words[0].equals("shot")) {
				Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
				ImageIO.write(new Robot().createScreenCapture(screen), "png", new File(words[1]));
				answer.add("shot " + words[1]);
			} else {
				// "last COMMAND": the command in the newest showing window only (a dialog, not the window under it)
				String[] act = words[0].equals("last") ? words[1].split(" ", 2) : words;
				try {
					SwingUtilities.invokeAndWait(() -> {
						Window newest = null;
						for (Window window : Window.getWindows()) {
							if (window.isShowing() && act == words) {
								walk(window, words, answer);
							}
							newest = window.isShowing() ? window : newest;
						}
						if (act != words && newest != null) {
							walk(newest, act, answer);
						}
					});
				} catch (java.lang.reflect.InvocationTargetException e) {
					// a screen that changed while it was read: the command is answered with the error (and may be repeated)
					Throwable cause = e.getCause();
					while (cause.getCause() != null) {
						cause = cause.getCause();
					}
					answer.add("error " + cause + (cause.getStackTrace().length > 0 ? " at " + cause.getStackTrace()[0] : ""));
				}
			}
			for (String line : answer) {
				System.out.println("> " + line);
			}
			System.out.println("> done " + command);
			if (sClick != null) {
				Robot mouse = new Robot();
				mouse.mouseMove(sClick.x, sClick.y);
				mouse.mousePress(sButton);
				mouse.mouseRelease(sButton);
				sClick = null;
			}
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
		if (component instanceof JTree && command[0].equals("labels")) {
			JTree tree = (JTree) component;
			for (int row = 0; row < tree.getRowCount(); row++) {
				Component label = tree.getCellRenderer().getTreeCellRendererComponent(tree, tree.getPathForRow(row).getLastPathComponent(),
						false, tree.isExpanded(row), false, row, false);
				answer.add("label " + (label instanceof JLabel ? ((JLabel) label).getText() : label));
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
		// "selectpath TEXT": selects (after the answer, as a click: a dialog it opens does not hold it up) the first tree
		// row whose whole path, as "tree" prints it, ends with TEXT
		if (component instanceof JTree && command[0].equals("selectpath") && answer.isEmpty()) {
			JTree tree = (JTree) component;
			for (int row = 0; row < tree.getRowCount() && answer.isEmpty(); row++) {
				if (tree.getPathForRow(row).toString().endsWith(command[1])) {
					int selected = row;
					SwingUtilities.invokeLater(() -> tree.setSelectionRow(selected));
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
		// "enter LABEL=TEXT": types TEXT into the text field beside the label LABEL (key released after it, as typed)
		if (component instanceof javax.swing.JLabel && command[0].equals("enter") && answer.isEmpty()
				&& command[1].startsWith(((javax.swing.JLabel) component).getText() + "=")) {
			for (Component sibling : component.getParent().getComponents()) {
				if (sibling instanceof javax.swing.JTextField && answer.isEmpty()) {
					((javax.swing.JTextField) sibling).setText(command[1].substring(((javax.swing.JLabel) component).getText().length() + 1));
					sibling.dispatchEvent(new java.awt.event.KeyEvent(sibling, java.awt.event.KeyEvent.KEY_RELEASED,
							System.currentTimeMillis(), 0, java.awt.event.KeyEvent.VK_END, java.awt.event.KeyEvent.CHAR_UNDEFINED));
					answer.add("entered " + command[1]);
				}
			}
		}
		// "set LABEL=TEXT": the component that follows the label LABEL in its panel (or that the label is for): a text field
		// gets TEXT (key released after it), a check box is clicked (later) unless it already is TEXT ("true"/"false")
		if (component instanceof JLabel && command[0].equals("set") && answer.isEmpty()
				&& command[1].startsWith(((JLabel) component).getText() + "=")) {
			String value = command[1].substring(((JLabel) component).getText().length() + 1);
			List<Component> siblings = java.util.Arrays.asList(component.getParent().getComponents());
			int index = siblings.indexOf(component) + 1;
			Component field = ((JLabel) component).getLabelFor() != null ? ((JLabel) component).getLabelFor()
					: index < siblings.size() ? siblings.get(index) : null;
			if (field instanceof javax.swing.JCheckBox) {
				answer.add("set " + command[1]);
				if (((javax.swing.JCheckBox) field).isSelected() != Boolean.parseBoolean(value)) {
					SwingUtilities.invokeLater(() -> ((javax.swing.JCheckBox) field).doClick(0));
				}
			} else if (field instanceof JTextComponent) {
				((JTextComponent) field).setText(value);
				field.dispatchEvent(new java.awt.event.KeyEvent(field, java.awt.event.KeyEvent.KEY_RELEASED,
						System.currentTimeMillis(), 0, java.awt.event.KeyEvent.VK_END, java.awt.event.KeyEvent.CHAR_UNDEFINED));
				answer.add("set " + command[1]);
			}
		}
		// "combo TEXT": chooses the item TEXT in the first enabled combo box that holds it (a user can't choose in a disabled one)
		if (component instanceof javax.swing.JComboBox && command[0].equals("combo") && answer.isEmpty() && component.isEnabled()) {
			javax.swing.JComboBox<?> combo = (javax.swing.JComboBox<?>) component;
			for (int item = 0; item < combo.getItemCount() && answer.isEmpty(); item++) {
				if (String.valueOf(combo.getItemAt(item)).equals(command[1])) {
					combo.setSelectedIndex(item);
					answer.add("chose " + command[1]);
				}
			}
		}
		// "texts CLASS": the texts of the showing text fields whose class's simple name is CLASS
		if (component instanceof JTextComponent && command[0].equals("texts") && component.isShowing()
				&& command[1].equals(component.getClass().getSimpleName())) {
			answer.add("text " + ((JTextComponent) component).getText());
		}
		// "combos": the items of the showing combo boxes
		if (component instanceof javax.swing.JComboBox && command[0].equals("combos") && component.isShowing()) {
			javax.swing.JComboBox<?> combo = (javax.swing.JComboBox<?>) component;
			List<String> items = new ArrayList<String>();
			for (int item = 0; item < combo.getItemCount(); item++) {
				items.add(String.valueOf(combo.getItemAt(item)));
			}
			answer.add("combo " + items);
		}
		// "choose FILE": the showing file chooser takes FILE and is approved (later, as a click)
		if (component instanceof javax.swing.JFileChooser && command[0].equals("choose") && answer.isEmpty()) {
			javax.swing.JFileChooser chooser = (javax.swing.JFileChooser) component;
			chooser.setSelectedFile(new File(command[1]));
			answer.add("chose " + command[1]);
			SwingUtilities.invokeLater(chooser::approveSelection);
		}
		if (component instanceof JTable && command[0].equals("tables")) {
			JTable table = (JTable) component;
			for (int row = 0; row < table.getRowCount(); row++) {
				List<Object> cells = new ArrayList<Object>();
				for (int column = 0; column < table.getColumnCount(); column++) {
					cells.add(table.getValueAt(row, column));
				}
				answer.add("row " + cells);
			}
		}
		// "row TEXT": selects the first table row that has a cell whose text holds TEXT
		if (component instanceof JTable && command[0].equals("row") && answer.isEmpty()) {
			JTable table = (JTable) component;
			for (int row = 0; row < table.getRowCount() && answer.isEmpty(); row++) {
				for (int column = 0; column < table.getColumnCount() && answer.isEmpty(); column++) {
					Object cell = table.getValueAt(row, column);
					if (String.valueOf(cell instanceof JLabel ? ((JLabel) cell).getText() : cell).contains(command[1])) {
						table.setRowSelectionInterval(row, row);
						answer.add("row " + row + " selected");
					}
				}
			}
		}
		// "popup CLASS": right-clicks (after the answer) the first showing component whose class's simple name is CLASS
		// ("popup CLASS TEXT": the first of them whose tool tip holds TEXT)
		String[] popup = command[0].equals("popup") ? command[1].split(" ", 2) : null;
		if (popup != null && answer.isEmpty() && component.isShowing() && popup[0].equals(component.getClass().getSimpleName())
				&& (popup.length == 1 || String.valueOf(((javax.swing.JComponent) component).getToolTipText()).contains(popup[1]))) {
			answer.add("popup " + command[1]);
			rightClick(component, component.getWidth() / 2, component.getHeight() / 2);
		}
		// "popuprow TEXT": right-clicks (after the answer) the first tree row whose whole path, as "tree" prints it, ends with TEXT
		if (component instanceof JTree && command[0].equals("popuprow") && answer.isEmpty()) {
			JTree tree = (JTree) component;
			for (int row = 0; row < tree.getRowCount() && answer.isEmpty(); row++) {
				if (tree.getPathForRow(row).toString().endsWith(command[1])) {
					Rectangle bounds = tree.getRowBounds(row);
					answer.add("popup " + tree.getPathForRow(row));
					rightClick(tree, bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
				}
			}
		}
		// "type CLASS TEXT": sets the text of the first text field whose class's simple name, or its parent's (such as an
		// editable combo box's), is CLASS
		String typed = !(component instanceof JTextComponent && command[0].equals("type")) ? null
				: command[1].startsWith(component.getClass().getSimpleName() + " ") ? component.getClass().getSimpleName()
				: component.getParent() == null ? null : component.getParent().getClass().getSimpleName();
		if (typed != null && answer.isEmpty() && !typed.isEmpty() && command[1].startsWith(typed + " ")) {
			((JTextComponent) component).setText(command[1].substring(typed.length() + 1));
			// as the last key of the typing is let go (for fields that listen to keys; told directly: the field may not
			// hold the focus, to which the keyboard focus manager would send the event)
			for (java.awt.event.KeyListener listener : component.getKeyListeners()) {
				listener.keyReleased(new java.awt.event.KeyEvent(component, java.awt.event.KeyEvent.KEY_RELEASED,
						System.currentTimeMillis(), 0, java.awt.event.KeyEvent.VK_END, java.awt.event.KeyEvent.CHAR_UNDEFINED));
			}
			answer.add("typed " + command[1]);
		}
		// "typeat N CLASS TEXT": sets the text of the Nth (from 1) showing text field whose class's simple name is CLASS
		String[] nth = command[0].equals("typeat") ? command[1].split(" ", 3) : null;
		if (nth != null && component instanceof JTextComponent && answer.isEmpty() && component.isShowing()
				&& nth[1].equals(component.getClass().getSimpleName()) && ++sFields == Integer.parseInt(nth[0])) {
			((JTextComponent) component).setText(nth[2]);
			answer.add("typed " + command[1]);
		}
		// "check CLASS": clicks (after the answer) the check box in the panel of the first showing component whose class's simple
		// name is CLASS (a check box that selects the panel beside it)
		if (command[0].equals("check") && answer.isEmpty() && component.isShowing() && component.getParent() != null
				&& command[1].equals(component.getClass().getSimpleName())) {
			for (Component sibling : component.getParent().getComponents()) {
				if (sibling instanceof javax.swing.JCheckBox && answer.isEmpty()) {
					answer.add("checked " + command[1]);
					SwingUtilities.invokeLater(() -> ((javax.swing.JCheckBox) sibling).doClick(0));
				}
			}
		}
		// "tab TEXT": selects the first tab whose title is TEXT
		if (component instanceof JTabbedPane && command[0].equals("tab") && answer.isEmpty()
				&& ((JTabbedPane) component).indexOfTab(command[1]) >= 0) {
			((JTabbedPane) component).setSelectedIndex(((JTabbedPane) component).indexOfTab(command[1]));
			answer.add("tab " + command[1] + " selected");
		}
		// "tips CLASS": the tool tips that the showing components whose class's simple name is CLASS show under the mouse
		if (command[0].equals("tips") && component.isShowing() && command[1].equals(component.getClass().getSimpleName())) {
			answer.add("tip " + ((javax.swing.JComponent) component).getToolTipText(new MouseEvent(component, MouseEvent.MOUSE_MOVED,
					System.currentTimeMillis(), 0, 1, 1, 0, false)));
		}
		// "lamps CLASS": the lamp colours lit (red, yellow, green) on the screen where the showing components of the class are
		if (command[0].equals("lamps") && component.isShowing() && command[1].equals(component.getClass().getSimpleName())) {
			java.util.Set<String> lit = new java.util.TreeSet<String>();
			try {
				java.awt.image.BufferedImage shown = new Robot().createScreenCapture(new Rectangle(component.getLocationOnScreen(), component.getSize()));
				for (int x = 0; x < shown.getWidth(); x++) {
					for (int y = 0; y < shown.getHeight(); y++) {
						java.awt.Color pixel = new java.awt.Color(shown.getRGB(x, y));
						if (pixel.getBlue() < 60 && Math.max(pixel.getRed(), pixel.getGreen()) > 120) {
							lit.add(pixel.getGreen() < 60 ? "red" : pixel.getRed() < 60 ? "green" : "yellow");
						}
					}
				}
			} catch (java.awt.AWTException e) {
				throw new IllegalStateException(e);
			}
			answer.add("lamps " + lit);
		}
		// "graph": the nodes and edges of the showing drawing canvases (components with a getGraph(): the maps)
		if (command[0].equals("graph") && component.isShowing() && hasMethod(component, "getGraph") && call(component, "getGraph") != null) {
			Object graph = call(component, "getGraph");
			nodes(graph, "", answer);
			for (Object edge : (List<?>) call(graph, "edges")) {
				answer.add("edge " + call(call(edge, "getSourceNode"), "getText") + " -> " + call(call(edge, "getTargetNode"), "getText"));
			}
		}
		// "clicknode DY TEXT": the point of the showing map's node whose text is TEXT, DY of its height above its centre, on
		// the screen, where the mouse clicks after the answer
		if ((command[0].equals("clicknode") || command[0].equals("popupnode")) && sClick == null && component.isShowing() && hasMethod(component, "getGraph")
				&& call(component, "getGraph") != null) {
			String[] at = command[1].split(" ", 2);
			List<Object> nodes = new ArrayList<Object>((List<?>) call(call(component, "getGraph"), "nodes"));
			for (int n = 0; n < nodes.size(); n++) {
				Object node = nodes.get(n);
				// the nodes nested in it too (a location map's agents, frontends and backends)
				if (hasMethod(node, "getChildGraph") && call(node, "getChildGraph") != null) {
					nodes.addAll((List<?>) call(call(node, "getChildGraph"), "nodes"));
				}
				if (at[1].equals(call(node, "getText")) && sClick == null) {
					Object transform = call(component, "getTransform");
					double y = (Double) call(node, "getCenterY") + Double.parseDouble(at[0]) * (Double) call(node, "getHeight");
					sClick = ((Component) call(component, "getInnerCanvas")).getLocationOnScreen();
					sClick.translate((Integer) call(transform, "xToDevice", call(node, "getCenterX")), (Integer) call(transform, "yToDevice", y));
					sButton = command[0].equals("popupnode") ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
					answer.add("clicked node " + at[1]);
				}
			}
		}
		// "nodetip TEXT": the tool tip of the showing map's node whose text is TEXT (its metrics and alert state)
		if (command[0].equals("nodetip") && component.isShowing() && hasMethod(component, "getGraph") && call(component, "getGraph") != null) {
			for (Object node : (List<?>) call(call(component, "getGraph"), "nodes")) {
				if (command[1].equals(call(node, "getText"))) {
					answer.add("tip " + call(node, "getTooltipText"));
				}
			}
		}
		if (command[0].equals("charts") && isA(component.getClass(), "com.klg.jclass.chart.JCChart")) {
			// the chart classes the console loads may be other than this class path's: read them by reflection
			for (Object view : (List<?>) call(component, "getDataView")) {
				Object data = call(view, "getDataSource");
				boolean model = data != null && java.util.Arrays.stream(data.getClass().getMethods()).anyMatch(method -> method.getName().equals("getYSeries"));
				for (int series = 0; model && series < (Integer) call(data, "getNumSeries"); series++) {
					answer.add("series " + series + ": " + java.util.Arrays.toString((double[]) call(data, "getYSeries", series)));
				}
			}
		}
		if (component instanceof JMenuItem && !(component instanceof JMenu) && command[0].equals("menus")) {
			answer.add("item " + ((JMenuItem) component).getText());
		}
		if (component instanceof JMenu && command[0].equals("open") && answer.isEmpty() && command[1].equals(((JMenu) component).getText())) {
			// a menu that fills its items as it opens
			answer.add("opened " + command[1]);
			((JMenu) component).setPopupMenuVisible(true);
			((JMenu) component).setPopupMenuVisible(false);
		}
		// "pick TEXT": picks the item TEXT from the drop-down list of the first combo box that holds it, as a user does
		// (list shown, item chosen, list hidden)
		if (component instanceof javax.swing.JComboBox && command[0].equals("pick") && answer.isEmpty() && component.isShowing()) {
			javax.swing.JComboBox<?> combo = (javax.swing.JComboBox<?>) component;
			for (int item = 0; item < combo.getItemCount() && answer.isEmpty(); item++) {
				if (String.valueOf(combo.getItemAt(item)).equals(command[1])) {
					combo.showPopup();
					combo.setSelectedIndex(item);
					combo.hidePopup();
					answer.add("picked " + command[1]);
				}
			}
		}
		// "list TEXT": selects the first item whose text is TEXT in a list
		if (component instanceof javax.swing.JList && command[0].equals("list") && answer.isEmpty()) {
			javax.swing.JList<?> list = (javax.swing.JList<?>) component;
			for (int item = 0; item < list.getModel().getSize() && answer.isEmpty(); item++) {
				if (String.valueOf(list.getModel().getElementAt(item)).equals(command[1])) {
					list.setSelectedIndex(item);
					answer.add("listed " + command[1]);
				}
			}
		}
		// "spin": steps each showing number spinner up, as its up arrow does ("spun BEFORE AFTER")
		if (component instanceof javax.swing.JSpinner && command[0].equals("spin") && component.isShowing()
				&& ((javax.swing.JSpinner) component).getModel() instanceof javax.swing.SpinnerNumberModel) {
			javax.swing.JSpinner spinner = (javax.swing.JSpinner) component;
			Object before = spinner.getValue();
			spinner.setValue(spinner.getNextValue());
			answer.add("spun " + before + " " + spinner.getValue());
		}
		// "drag CLASS X1 Y1 X2 Y2": drags the mouse (after the answer) over the first component whose class's simple name
		// is CLASS, from (X1, Y1) to (X2, Y2): pressed, dragged, released, as a drawing tool takes it
		if (command[0].equals("drag") && answer.isEmpty() && command[1].startsWith(component.getClass().getSimpleName() + " ")) {
			String[] at = command[1].split(" ");
			answer.add("dragged " + command[1]);
			SwingUtilities.invokeLater(() -> {
				int[][] points = { { 1, 2, MouseEvent.MOUSE_PRESSED }, { 3, 4, MouseEvent.MOUSE_DRAGGED }, { 3, 4, MouseEvent.MOUSE_RELEASED } };
				for (int[] point : points) {
					component.dispatchEvent(new MouseEvent(component, point[2], System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
							Integer.parseInt(at[point[0]]), Integer.parseInt(at[point[1]]), 1, false, MouseEvent.BUTTON1));
				}
			});
		}
		// "tool TIP": clicks (after the answer) the first button whose tool tip is TIP (tool bars' buttons show no text)
		if (component instanceof AbstractButton && command[0].equals("tool") && answer.isEmpty()
				&& command[1].equals(((AbstractButton) component).getToolTipText())) {
			answer.add("clicked " + command[1]);
			SwingUtilities.invokeLater(() -> ((AbstractButton) component).doClick(0));
		}
		boolean clickable = (component instanceof JMenuItem) ? command[0].equals("menu") && !(component instanceof JMenu)
				: command[0].equals("click");
		// a toolbar button that hides its action's text is found by the action's name
		if (component instanceof AbstractButton && clickable && answer.isEmpty() && (command[1].equals(((AbstractButton) component).getText())
				|| ((AbstractButton) component).getAction() != null && command[1].equals(((AbstractButton) component).getAction().getValue(javax.swing.Action.NAME)))) {
			answer.add("clicked " + command[1]);
			SwingUtilities.invokeLater(() -> {
				// a menu item's click closes its menu first (a popup menu too, which would stay open over the window)
				if (component instanceof JMenuItem) {
					javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
				}
				((AbstractButton) component).doClick(0);
			});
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

	/**
	 * "node TEXT" for each node of the graph, then the nodes nested in it (its child graph's, at any depth: an application's
	 * components in a detailed map, a host's agents and their frontends in a location map) as "node OUTER > TEXT"; a text
	 * of several lines is given on one
	 */
	private static void nodes(Object graph, String outer, List<String> answer) {
		for (Object node : (List<?>) call(graph, "nodes")) {
			String text = outer + String.valueOf(call(node, "getText")).replace('\n', ' ');
			answer.add("node " + text);
			Object child = hasMethod(node, "getChildGraph") ? call(node, "getChildGraph") : null;
			if (child != null) {
				nodes(child, text + " > ", answer);
			}
		}
	}

	/**
	 * Presses and lets go the mouse's right button over the component at (x, y), later (a popup menu's trigger)
	 */
	private static void rightClick(Component component, int x, int y) {
		SwingUtilities.invokeLater(() -> {
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
				component.dispatchEvent(new MouseEvent(component, id, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
						x, y, 1, true, MouseEvent.BUTTON3));
			}
		});
	}

	private static boolean isA(Class<?> type, String name) {
		return type != null && (type.getName().equals(name) || isA(type.getSuperclass(), name));
	}

	private static boolean hasMethod(Object target, String name) {
		for (java.lang.reflect.Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == 0) {
				return true;
			}
		}
		return false;
	}

	private static Object call(Object target, String name, Object... arguments) {
		try {
			for (java.lang.reflect.Method method : target.getClass().getMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
					method.setAccessible(true);
					return method.invoke(target, arguments);
				}
			}
			throw new NoSuchMethodException(name);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
