package com.dorratra.ui.util;

public class BrowserControl {
}
