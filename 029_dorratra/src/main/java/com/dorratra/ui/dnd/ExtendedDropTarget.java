package com.dorratra.ui.dnd;

public class ExtendedDropTarget extends java.awt.dnd.DropTarget {
}
