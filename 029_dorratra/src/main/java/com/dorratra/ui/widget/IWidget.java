package com.dorratra.ui.widget;

public interface IWidget {
}
