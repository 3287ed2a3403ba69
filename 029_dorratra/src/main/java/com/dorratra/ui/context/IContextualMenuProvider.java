package com.dorratra.ui.context;

public interface IContextualMenuProvider {
}
