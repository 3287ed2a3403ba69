/*
 * Static helpers for a Swing graph canvas. They redraw it in full or in a faster form, scroll a
 * node into view, switch event coalescing on a graph manager, register and activate the viewing
 * tools, set the global tooltip HTML template, and pull typed values out of untyped attribute
 * maps. The draw methods catch every exception and print it to standard output, so callers never
 * see a failure. The typed getters, which the drawing builders use, share one pattern: null for a
 * missing or wrongly typed value, with a console note in the wrong-type case.
 */
package com.dorratra.introscope.ui.tomsawyer;

import com.tomsawyer.canvas.swing.TSBaseSwingCanvas;
import com.tomsawyer.drawing.TSDNode;
import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.graph.TSGraphManager;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.awt.TSEFont;
import com.tomsawyer.graphicaldrawing.awt.TSEImage;
import com.tomsawyer.graphicaldrawing.awt.TSESVGImage;
import com.tomsawyer.interactive.swing.TSSwingCanvas;
import com.tomsawyer.interactive.swing.viewing.tool.TSEInteractiveZoomTool;
import com.tomsawyer.interactive.swing.viewing.tool.TSEPanTool;
import com.tomsawyer.interactive.swing.viewing.tool.TSESelectRegionTool;
import com.tomsawyer.interactive.swing.viewing.tool.TSESelectTool;
import com.tomsawyer.interactive.swing.viewing.tool.TSEZoomTool;
import com.tomsawyer.interactive.swing.viewing.tool.TSViewingToolHelper;
import com.tomsawyer.interactive.tool.TSToolManager;

import javax.swing.border.Border;

public class TSUtils
{
  /**
   * Applies the centering flag only when the canvas is non-null, then does the full redraw below;
   * a null canvas is a no-op.
   */
  public static void draw(TSBaseSwingCanvas canvas, boolean center)
  {
    if (canvas != null)
    {
      canvas.centerGraph(center);
      draw(canvas);
    }
  }
  
  public static void draw(TSBaseSwingCanvas canvas)
  {
    // Full redraw order: reset the work bounds, update the scroll bars, draw the graph, then
    // repaint the component. A null canvas does nothing, and any exception is only printed.
    try
    {
      if (canvas != null)
      {
        canvas.resetWorkBounds();
        canvas.updateScrollBarValues();
        canvas.drawGraph();
        canvas.repaint();
      }
    }
    catch (Exception e)
    {
      System.out.println("error in drawing into canvas " + e.getMessage());
    }
  }
  
  public static void drawFast(TSBaseSwingCanvas canvas, boolean center)
  {
    // Lighter than draw: it skips the work-bounds reset and scroll-bar update and uses
    // fastRepaint. Unlike draw(canvas, center), centerGraph is called only when center is true, so
    // false leaves the current centering setting as it was.
    try
    {
      if (canvas != null)
      {
        if (center) {
          canvas.centerGraph(center);
        }
        canvas.drawGraph();
        canvas.fastRepaint();
      }
    }
    catch (Exception e)
    {
      System.out.println("error in drawing into canvas " + e.getMessage());
    }
  }
  
  public static void drawGraph(TSBaseSwingCanvas canvas, TSConstRect rect)
  {
    // Redraws only the given world rectangle, then fast-repaints; a null canvas does nothing and
    // exceptions are only printed.
    try
    {
      if (canvas != null)
      {
        canvas.drawGraph(rect);
        canvas.fastRepaint();
      }
    }
    catch (Exception e)
    {
      System.out.println("error in drawing into canvas " + e.getMessage());
    }
  }
  
  public static void slideToNode(TSBaseSwingCanvas canvas, TSDNode node)
  {
    // Scrolls only when the node's bounds are not wholly inside the canvas world bounds. A null
    // node is ignored, but canvas must be non-null because it is dereferenced. The scroll amount
    // is the gap between the two centers, with X taken as node minus view and Y as view minus
    // node.
    if (node != null)
    {
      TSConstRect mworldRect = canvas.getWorldBounds();
      
      TSConstRect mnodeWorldRect = node.getBounds();
      
      int tempX = 0;
      int tempY = 0;
      if (!mworldRect.contains(mnodeWorldRect))
      {
        // Example: a world center of (100, 50) and a node center of (300, 20) give tempX = 200 and
        // tempY = 30, and the int casts drop any fraction toward zero.
        tempX = (int)(mnodeWorldRect.getCenterX() - mworldRect.getCenterX());
        
        tempY = (int)(mworldRect.getCenterY() - mnodeWorldRect.getCenterY());
        
        Math.max((tempX < 0 ? -tempX : tempX) / 2, (tempY < 0 ? -tempY : tempY) / 2);
        
        canvas.scrollBy(tempX, tempY, true);
      }
    }
  }
  
  /**
   * Turns coalescing off on the manager's event manager and ignores a null manager;
   * enableEventCoalescing below turns it back on.
   */
  public static void disableEventCoalescing(TSGraphManager manager)
  {
    if (manager != null) {
      manager.getEventManager().setCoalesce(false);
    }
  }
  
  public static void enableEventCoalescing(TSGraphManager manager)
  {
    if (manager != null) {
      manager.getEventManager().setCoalesce(true);
    }
  }
  
  /**
   * Creates one instance of each of the five viewing tools and registers it with the canvas tool
   * manager. The activate methods below fetch tools from the same manager through the same helper.
   */
  public static final void registerViewingTools(TSSwingCanvas canvas)
  {
    TSToolManager manager = canvas.getToolManager();
    TSViewingToolHelper.registerSelectTool(manager, new TSESelectTool());
    TSViewingToolHelper.registerSelectRegionTool(manager, new TSESelectRegionTool());
    TSViewingToolHelper.registerPanTool(manager, new TSEPanTool());
    TSViewingToolHelper.registerInteractiveZoomTool(manager, new TSEInteractiveZoomTool());
    TSViewingToolHelper.registerZoomTool(manager, new TSEZoomTool());
  }
  
  /**
   * Changes a static format shared by all canvases. Example: ("Arial", 3) gives "<html><font
   * face=Arial size=3 >", then the placeholder, then "</font></html>".
   */
  public static void setHtmlTooltipFormat(String fontFace, int fontSize)
  {
    TSSwingCanvas.setTooltipFormat("<html><font face=" + fontFace + " size=" + fontSize + " >" + TSSwingCanvas.TOOLTIP_PLACEHOLDER + "</font></html>");
  }
  
  /**
   * Makes the registered interactive zoom tool the active tool on the canvas tool manager.
   */
  public static void activateInteractiveZoomTool(TSSwingCanvas canvas)
  {
    TSToolManager manager = canvas.getToolManager();
    
    manager.setActiveTool(TSViewingToolHelper.getInteractiveZoomTool(manager));
  }
  
  /**
   * Activates the tool returned by getZoomTool, which is a different tool from the interactive
   * zoom tool above.
   */
  public static void activateMarqueeZoomTool(TSSwingCanvas canvas)
  {
    TSToolManager manager = canvas.getToolManager();
    
    manager.setActiveTool(TSViewingToolHelper.getZoomTool(manager));
  }
  
  /**
   * Activates the registered pan tool on the canvas tool manager.
   */
  public static void activatePanningTool(TSSwingCanvas canvas)
  {
    TSToolManager manager = canvas.getToolManager();
    
    manager.setActiveTool(TSViewingToolHelper.getPanTool(manager));
  }
  
  /**
   * Returns the object cast to Double when it is one. Null input gives null silently, and any
   * other type gives null after a console message, so an Integer 5 is not converted and yields
   * null.
   */
  public static Double getDouble(Object object)
  {
    Double ret;
    if(object == null)
    {
      ret = null;
    }
    else if (object instanceof Double)
    {
      ret = (Double) object;
    }
    else
    {
      System.out.println("Object of type " + object.getClass().getName() + " is passed as argument where 'Double' type is expected. Returning null...");
      ret = null;
    }
    
    return ret;
  }

  /**
   * Same pattern for Boolean; a String such as "true" is not parsed and yields null.
   */
  public static Boolean getBoolean(Object object)
  {
    Boolean ret;
    if(object == null)
    {
      ret = null;
    }
    else if (object instanceof Boolean)
    {
      ret = (Boolean) object;
    }
    else
    {
      System.out.println("Object of type " + object.getClass().getName() + " is passed as argument where 'Boolean' type is expected. Returning null...");
      ret = null;
    }
    
    return ret;
  }

  /**
   * Same pattern for String; other types are not converted with toString.
   */
  public static String getString(Object object)
  {
    String ret;
    if(object == null)
    {
      ret = null;
    }
    else if (object instanceof String)
    {
      ret = (String) object;
    }
    else
    {
      System.out.println("Object of type " + object.getClass().getName() + " is passed as argument where 'String' type is expected. Returning null...");
      ret = null;
    }
    
    return ret;
  }

  /**
   * Same pattern for Integer; a Long or Double value yields null.
   */
  public static Integer getInteger(Object object)
  {
    Integer ret;
    if(object == null)
    {
      ret = null;
    }
    else if (object instanceof Integer)
    {
      ret = (Integer) object;
    }
    else
    {
      System.out.println("Object of type " + object.getClass().getName() + " is passed as argument where 'Integer' type is expected. Returning null...");
      ret = null;
    }
    
    return ret;
  }

  /**
   * Same pattern for TSEColor, which the node builder uses for each of its color keys.
   */
  public static TSEColor getTSEColor(Object object)
  {
    TSEColor ret;
    if(object == null)
    {
      ret = null;
    }
    else if (object instanceof TSEColor)
    {
      ret = (TSEColor)object;
    }
    else
    {
      System.out.println("Object of type " + object.getClass().getName() + " is passed as argument where 'TSEColor' type is expected. Returning null...");
      ret = null;
    }
    
    return ret;
  }
  
  /**
   * Same pattern for TSEFont.
   */
  public static TSEFont getTSEFont(Object object)
  {
    TSEFont ret;
    if(object == null)
    {
      ret = null;
    }
    else if (object instanceof TSEFont)
    {
      ret = (TSEFont)object;
    }
    else
    {
      System.out.println("Object of type " + object.getClass().getName() + " is passed as argument where 'TSEFont' type is expected. Returning null...");
      ret = null;
    }
    
    return ret;
  }
  
  /**
   * Same pattern for a Swing Border; any implementation of the interface passes the instanceof
   * test.
   */
  public static Border getBorder(Object object)
  {
    Border ret;
    if(object == null)
    {
      ret = null;
    }
    else if (object instanceof Border)
    {
      ret = (Border)object;
    }
    else
    {
      System.out.println("Object of type " + object.getClass().getName() + " is passed as argument where 'Border' type is expected. Returning null...");
      ret = null;
    }
    
    return ret;
  }
  
  /**
   * Same pattern for TSESVGImage.
   */
  public static TSESVGImage getSVGImage(Object object)
  {
    TSESVGImage ret;
    if(object == null)
    {
      ret = null;
    }
    else if (object instanceof TSESVGImage)
    {
      ret = (TSESVGImage)object;
    }
    else
    {
      System.out.println("Object of type " + object.getClass().getName() + " is passed as argument where 'TSESVGImage' type is expected. Returning null...");
      ret = null;
    }
    
    return ret;
  }
  
  /**
   * Same pattern for TSEImage; any subclass instance is returned unchanged.
   */
  public static TSEImage getImage(Object object)
  {
    TSEImage ret;
    if(object == null)
    {
      ret = null;
    }
    else if (object instanceof TSEImage)
    {
      ret = (TSEImage)object;
    }
    else
    {
      System.out.println("Object of type " + object.getClass().getName() + " is passed as argument where 'TSEImage' type is expected. Returning null...");
      ret = null;
    }
    
    return ret;
  }
}
