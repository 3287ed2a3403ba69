package com.dorratra.ui.util;

public interface IHeadlessContainer {
}
