/*
 * Draws the time ruler shown above the wedding cakes, using a shared ZoomHelper to turn timestamps
 * into x positions. paint fills the background and draws a baseline. It then draws tick marks from
 * the entry timestamp at the helper's tick interval until a tick falls at or past the right edge,
 * and finally prints the units label at the top left. drawCursor draws a short marker straight
 * onto the component, and resetCursor forgets that marker and asks for a full repaint.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers.weddingcake;

import com.dorratra.ui.IGenericServices;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * This class is responsible for displaying the custom Time Axis in the Snapshot
 * Viewer.
 */
class TimeAxisView extends JComponent {
    private static final long serialVersionUID = 149250381955685193L;

    /**
     * Also used by drawHash as the bottom of each tick, so ticks line up with the baseline only
     * while the component is this tall, as its preferred size asks.
     */
    private static final int kTimeAxisHeight = 32;
    private final ZoomHelper fZoom;
    private final IGenericServices fGenericServices;
    private static final Color kTickColor = new Color(100, 100, 255);
    private static final Color kBackgroundColor = new Color(240, 240, 240);

    public TimeAxisView(IGenericServices genericServices, ZoomHelper zoom) {
        fZoom = zoom;
        fGenericServices = genericServices;
        setBackground(new Color(253, 253, 253));
        setPreferredSize(new Dimension(100, kTimeAxisHeight));
    }

    @Override
    public void paint(Graphics g) {
        Dimension size = getSize();
        g.setColor(kBackgroundColor);
        g.fillRect(0, 0, size.width, size.height);
        g.setColor(kTickColor);
        g.drawLine(0,
                   size.height - 1,
                   size.width - 1,
                   size.height - 1);

        final int interval = fZoom.getTickInterval();
        long ts = fZoom.getEntryTimeStamp();

        // The do-while always draws at least the entry tick, even if the next one is already off
        // screen.
        do {
            drawHash(g,
                     ts);
            ts += interval;
        } while (fZoom.timeStampToXValue(ts) < size.width);

        g.setColor(Color.black);

        String unitsLabel = "(" + fZoom.getSnapshotPane().getTimeUnitsHelper().getUnitsLabel() + ")";
        g.drawString(unitsLabel,
                     4,
                     g.getFontMetrics().getAscent());
    }

    private void drawHash(Graphics g,
                          long ts) {
        final int x = fZoom.timeStampToXValue(ts);
        g.setColor(kTickColor);
        g.drawLine(x,
                   kTimeAxisHeight - 6,
                   x,
                   kTimeAxisHeight);

        FontMetrics metrics = g.getFontMetrics();
        // Labels are offsets from the entry timestamp, not absolute times: with entry 1000 and
        // interval 50 the ticks read 0, 50, 100 and so on.
        String label = Long.toString(ts - fZoom.getEntryTimeStamp());
        final int labelWidth = metrics.stringWidth(label);

        g.setColor(Color.black);
        // Centres the label on the tick, with its baseline one pixel above where the 6-pixel tick
        // begins.
        g.drawString(label,
                     x - labelWidth / 2,
                     kTimeAxisHeight - 7);
    }

    /**
     * Starts at -1 before any cursor has been drawn, and is set back to -1 by resetCursor.
     */
    private int fLastCursorX = -1;

    public void drawCursor(int x) {
        // getGraphics yields null while the component is not displayable, so no cursor is drawn
        // then.
        Graphics g = getGraphics();
        if (g == null) { 
            return; 
        }
        // Erases the previous marker by drawing over it in the background colour, so no full
        // repaint is needed on each mouse move.
        g.setColor(kBackgroundColor);
        g.drawLine(fLastCursorX,
                   1,
                   fLastCursorX,
                   10);
        g.setColor(Color.black);
        fLastCursorX = x;
        g.drawLine(fLastCursorX,
                   1,
                   fLastCursorX,
                   10);
    }

    public void resetCursor() {
        fLastCursorX = -1;
        repaint();
    }
}
