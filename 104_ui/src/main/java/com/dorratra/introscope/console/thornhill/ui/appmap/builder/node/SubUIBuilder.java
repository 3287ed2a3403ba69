/*
 * A contract pairing default node attributes with a styled element tree whose expressions read
 * those attributes.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.builder.node;

import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyle;

public interface SubUIBuilder {
    void setAttributes(TSEObject node);

    TSUIElement getElementTree(TSUIStyle style);
}
