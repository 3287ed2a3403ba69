package com.dorratra.ui;

public class TreeModelEnumerator implements java.util.Enumeration {
}
