package com.dorratra.ui;

public class Bounds {
}
