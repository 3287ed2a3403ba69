/*
 * Builds a composite node UI: a root group holding the MetricNodeBody element tree, with that
 * tree's styles registered in a new style installed on the UI. Attribute defaults are not applied
 * here.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.builder.node;

import com.tomsawyer.graphicaldrawing.ui.composite.TSCompositeNodeUI;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSGroupUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyle;

public class MetricNodeUI extends TSCompositeNodeUI {
    private SubUIBuilder body;

    public MetricNodeUI() {
        super();

        //Style
        TSUIStyle style = new TSUIStyle();
        TSGroupUIElement rootEle = new TSGroupUIElement("root");

        //Body
        body = new MetricNodeBody();
        rootEle.addElement(body.getElementTree(style));

        this.setRootElement(rootEle);
        this.setStyle(style);
    }
}
