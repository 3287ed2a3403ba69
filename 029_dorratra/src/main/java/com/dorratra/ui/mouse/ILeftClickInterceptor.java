package com.dorratra.ui.mouse;

public interface ILeftClickInterceptor {
}
