package com.dorratra.ui.swing;

public class DelegatingTreeCellRenderer implements javax.swing.tree.TreeCellRenderer {
}
