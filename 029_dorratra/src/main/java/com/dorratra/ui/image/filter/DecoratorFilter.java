package com.dorratra.ui.image.filter;

public class DecoratorFilter extends java.awt.image.RGBImageFilter {
}
