package com.dorratra.ui.swing;

public class CoalescedTreeModel extends SynchronizedTreeModel {
}
