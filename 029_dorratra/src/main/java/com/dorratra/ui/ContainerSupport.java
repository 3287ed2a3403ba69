package com.dorratra.ui;

public class ContainerSupport {
}
