/*
 * Paints a magnified copy of part of a Tom Sawyer Swing canvas around a stored device point.
 * setCenter records the point. paintComponent maps a shrunken rectangle around that point into
 * world coordinates using the main canvas's transform, then aims a private transform at that world
 * area across the owner's full size and renders the canvas drawing through it. Wheel events on the
 * owner dialog change the magnification factor, and any click resets it to 3.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.tool;

import com.tomsawyer.canvas.rendering.TSRenderingManager;
import com.tomsawyer.canvas.rendering.awt.TSEDefaultGraphics;
import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.graphicaldrawing.TSTransform;
import com.tomsawyer.graphicaldrawing.awt.TSEGraphics;
import com.tomsawyer.interactive.swing.TSSwingCanvas;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.JDialog;

public class MacroComponent extends JComponent implements MouseWheelListener, MouseListener
{
    private static final long serialVersionUID = -3098043793632931610L;
    
    private TSSwingCanvas fCanvas;
    /**
     * The transform is a clone, so changing its world bounds and zoom for the magnifier leaves the
     * main view's transform alone.
     */
    private TSTransform   fTransform;
    private int           fMouseX;
    private int           fMouseY;
    private final JDialog fOwner;
    /**
     * The factor stays positive, because the wheel handler only divides it by an exponential.
     */
    private double        fMagnificationValue;
    
    private static final double kSCROLL_FACTOR = 10.0;
    private static final double kZOOM_SENSITIVTY = 200.0;
    private static final double kDEFAULT_MAGNIFICATION = 3.0;

    public MacroComponent(TSSwingCanvas canvas, JDialog owner)
    {
        fCanvas = canvas;
        fOwner  = owner;
        fTransform = (TSTransform)fCanvas.getTransform().clone();
        
        fMagnificationValue = kDEFAULT_MAGNIFICATION;
        
        owner.addMouseListener(this);
        owner.addMouseWheelListener(this);
    }

    public void setCenter(int mouseX, int mouseY)
    {
        fMouseX = mouseX;
        fMouseY = mouseY;
        repaint();
    }

    @Override
    public void paintComponent(Graphics g)
    {
        int deviceHeight = fOwner.getHeight();
        int deviceWidth  = fOwner.getWidth();

        // For example, a 250 by 250 owner at factor 3 gives an 83 by 83 area; with the mouse at
        // (100,100), the rectangle starts at (59,59).
        int smallDeviceSizeX = (int)(deviceWidth / fMagnificationValue);
        int smallDeviceSizeY = (int)(deviceHeight / fMagnificationValue);
    
        Rectangle smallDeviceBounds = new Rectangle(fMouseX - smallDeviceSizeX / 2, fMouseY - smallDeviceSizeY / 2, 
                                                    smallDeviceSizeX, smallDeviceSizeY);
        TSConstRect worldBounds = fCanvas.getTransform().boundsToWorld(smallDeviceBounds);
        
        // The device bounds use the owner dialog's full size, decorations included, so the small
        // world area stretches to fill it.
        fTransform.setDeviceBounds(0, 0, deviceWidth, deviceHeight);
        fTransform.setWorldSize(worldBounds.getWidth(), worldBounds.getHeight());
        fTransform.setWorldTopLeft(worldBounds.getLeft(), worldBounds.getTop());
        TSEGraphics graphics = new TSEDefaultGraphics(g, fTransform);

        TSRenderingManager renderingManager = fCanvas.newRenderingManager(graphics);
        fTransform.setZoomLevel(0.8);
        renderingManager.draw();
        // Each magnifier paint also asks the main canvas's inner canvas to repaint.
        fCanvas.getInnerCanvas().repaint();
    }

    public void mouseWheelMoved(MouseWheelEvent e)
    {
        // For example, getUnitsToScroll of 3 gives dist -30, and exp(-0.15) is about 0.861, so
        // factor 3 becomes about 3.49. Scrolling the other way by 3 units gives about 2.58.
        double dist = -(e.getUnitsToScroll());
        dist *= kSCROLL_FACTOR;
        double zoomCount = Math.exp(dist / kZOOM_SENSITIVTY);
        fMagnificationValue /= zoomCount;
        repaint();
    }
    @Override
    public void mouseClicked(MouseEvent e)
    {
        // A click of any count resets the factor, not only a single click.
        fMagnificationValue = kDEFAULT_MAGNIFICATION;
        repaint();
        
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
    }
    @Override
    public void mouseExited(MouseEvent e)
    {
    }
    @Override
    public void mousePressed(MouseEvent e)
    {
    }
    @Override
    public void mouseReleased(MouseEvent e)
    {
    }
}
