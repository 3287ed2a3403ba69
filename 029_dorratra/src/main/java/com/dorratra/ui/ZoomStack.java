package com.dorratra.ui;

public class ZoomStack {
}
