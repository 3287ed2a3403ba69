package com.dorratra.ui.linking;

public interface ILinkTarget {
}
