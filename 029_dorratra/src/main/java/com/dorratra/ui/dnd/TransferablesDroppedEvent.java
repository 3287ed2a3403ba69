package com.dorratra.ui.dnd;

public class TransferablesDroppedEvent extends java.util.EventObject {
}
