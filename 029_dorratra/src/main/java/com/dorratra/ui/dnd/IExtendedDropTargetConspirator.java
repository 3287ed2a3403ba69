package com.dorratra.ui.dnd;

public interface IExtendedDropTargetConspirator {
}
