/*
 * Gives each TSENode its own copy of a plain text-node UI, adjusted by the inherited
 * assignNodeUIAttributes step when options are present; geometry is left as is.
 */
package com.dorratra.introscope.ui.tomsawyer.drawing;

import com.tomsawyer.graph.TSNode;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.ui.simple.TSETextNodeUI;

import java.util.Map;

public class RectangularTextNodeBuilder extends ANodeBuilder{

    TSETextNodeUI nodeUI = new TSETextNodeUI();

    public RectangularTextNodeBuilder() {
        super("RectangularTextNode");
    }

    public TSNode assignGeometricAttributes(TSNode tsnode, Map<String,Object> options){
        return tsnode;
    }

    public TSNode assingGraphicalAttributes(TSNode tsnode, java.util.Map<String,Object> options){
        TSETextNodeUI contextUI = (TSETextNodeUI) nodeUI.clone();

        if(options != null){
            // If the attribute step throws, the exception is dropped and the node gets the
            // unmodified clone.
            try{
                contextUI = (TSETextNodeUI) assignNodeUIAttributes(contextUI, options);
            } catch (Exception ex) {
            }
        }

        if(tsnode instanceof TSENode){
            ((TSENode) tsnode).setUI(contextUI);
        }

        return tsnode;
    }
}
