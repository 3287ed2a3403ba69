package com.dorratra.ui.image.filter;

public class InactiveFilter extends java.awt.image.RGBImageFilter {
}
