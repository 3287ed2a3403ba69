package com.dorratra.ui.dnd;

public abstract class AExtendedDropTargetConspirator implements IExtendedDropTargetConspirator {
}
