package com.dorratra.ui.vpat;

public class KeyboardAccessDefinitions {
}
