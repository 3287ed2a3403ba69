package com.dorratra.ui.widget;

public abstract class AContinuousValueDisplayWidget implements IWidget {
}
