package com.dorratra.ui.widget;

public interface IAlertState {
}
