package com.dorratra.ui.dnd;

public class DragBorder implements javax.swing.border.Border {
}
