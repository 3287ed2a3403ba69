package com.dorratra.ui.dnd;

public class DnDUtils {
}
