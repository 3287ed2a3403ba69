/*
 * A hideable dialog that hosts a MacroComponent showing a magnified part of the type viewer's
 * diagram canvas, centred wherever the tools report the mouse. Escape, whether through the root
 * pane binding or the key listener, hides the dialog, and so does the close button. Every hide
 * goes through the overridden setVisible, which tells the viewer's toolbar manager that the macro
 * window closed. The constructor needs the controller to also be an IDiagrammingTypeViewer,
 * because it casts the controller to get the canvas.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.tool;

import com.dorratra.introscope.console.thornhill.ui.appmap.IDiagrammingTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.appmap.IMacroWindowController;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class DockableMagnificationDialog extends JDialog implements KeyListener, HierarchyListener
{
    private static final long serialVersionUID = -8776554322172553454L;
    /**
     * The attached and docked flags are only stored and returned through their accessors; nothing
     * else in this class reads them.
     */
    boolean attached;
    boolean docked = false;
    /**
     * The docked size is kept apart from the dialog's real size and stays 0 by 0 until a setter is
     * called.
     */
    int dockedWidth;
    int dockedHeight;
    /**
     * Inside this class these shadow the inherited ImageObserver WIDTH and HEIGHT flags, and the
     * constructor sizes the dialog to 250 by 250 on its own terms.
     */
    public static final int WIDTH = 200;
    public static final int HEIGHT = 200;
    private MacroComponent fMacroComponent;
    private IMacroWindowController fTypeViewer;

    public DockableMagnificationDialog(Window owner, String title, IMacroWindowController typeViewer)
    {
        super(owner, title);
        fTypeViewer = typeViewer;
        // The MacroComponent adds itself as a mouse and wheel listener on this dialog, so wheel
        // scrolls and clicks anywhere on the dialog change its magnification.
        fMacroComponent = new MacroComponent(((IDiagrammingTypeViewer)fTypeViewer).getCanvas(), this);
        this.getContentPane().add(fMacroComponent, BorderLayout.CENTER);
        // With HIDE_ON_CLOSE, Swing closes the window by calling setVisible(false), so the close
        // button also reaches the notification in setVisible.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        addKeyListener(this);
        setSize(250,250);
        setLocationRelativeTo(owner);
    }


    // need to make sure the root pane handles the "ESC" key
    @Override
    protected JRootPane createRootPane()
    {
        // The JDialog constructor calls createRootPane before this class's fields are assigned, so
        // the listener only defers to onEscape when the key is actually pressed.
        ActionListener actionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                onEscape();
            }
        };
        JRootPane rootPane = new JRootPane();
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // WHEN_IN_FOCUSED_WINDOW fires even when a child component has focus, while the key
        // listener only sees keys aimed at the dialog itself.
        rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        return rootPane;
    }

    protected void onEscape()
    {
        setVisible(false);
    }

    public void setDockedSize(Dimension size)
    {
        setDockedSize((int)size.getWidth(), (int)size.getHeight());
    }

    public void setDockedSize(int width, int height)
    {
        this.dockedWidth = width;
        this.dockedHeight = height;
    }

    public Dimension getDockedSize()
    {
        return new Dimension(this.dockedWidth, this.dockedHeight);
    }

    public void setDockedWidth(int width)
    {
        this.dockedWidth = width;
    }

    public int getDockedWidth()
    {
        return this.dockedWidth;
    }

    public void setDockedHeight(int height)
    {
        this.dockedHeight = height;
    }

    public int getDockedHeight()
    {
        return this.dockedHeight;
    }

    public boolean isAttached()
    {
        return this.attached;
    }

    public void setAttached(boolean flag)
    {
        this.attached = flag;
    }

    public boolean isDocked()
    {
        return this.docked;
    }

    public void setDocked(boolean flag)
    {
        this.docked = flag;
    }

    public JComponent getMacroComponent()
    {
        return fMacroComponent;
    }

    public void setMacroCenter(MouseEvent event)
    {
        fMacroComponent.setCenter(event.getX(), event.getY());
        // setCenter has already stored the point and asked for a repaint; invalidate also marks
        // the dialog's layout as needing validation.
        invalidate();
    }
    
    /**
     * This returns the magnifier component, the same object as getMacroComponent, not the diagram
     * canvas.
     */
    public JComponent getCanvas()
    {
        return fMacroComponent;
    }

    public IDiagrammingTypeViewer getTypeViewer()
    {
        return (IDiagrammingTypeViewer)fTypeViewer;
    }
    
    public boolean isFocusable()
    {
        return true;
    }
    
    public void dispose() 
    {
        // After dispose, getTypeViewer returns null, which the check in hierarchyChanged guards
        // against.
        fTypeViewer = null;
        fMacroComponent = null;
        super.dispose();
    }

    /* (non-Javadoc)
     * @see java.awt.Component#setVisible(boolean)
     */
    @Override
    public void setVisible(boolean b)
    {
        // The guard skips a redundant show or hide, but the notification below still runs on every
        // false call, so hiding twice notifies twice.
        if (b != isVisible())
        {
            super.setVisible(b);
        }
        if (!b)
        {
            //let the window controller know that the window is closing
            fTypeViewer.getToolBarManager().macroWindowClosed();
        }
    }

    @Override public void keyPressed(KeyEvent e)
    {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
        {
            setVisible(false);
        }
        else
        {
            
            e.getKeyCode();
        }
    }

    @Override public void keyReleased(KeyEvent e)
    {
        e.getKeyCode();
    }

    @Override public void keyTyped(KeyEvent e)
    {
    }


    @Override
    public void hierarchyChanged(HierarchyEvent event)
    {
        // A null viewer, as after dispose, or a null canvas short-circuits the check; the dialog
        // hides only when the main canvas is no longer showing on screen.
        if(getTypeViewer() != null && getTypeViewer().getCanvas() != null && ! getTypeViewer().getCanvas().isShowing())
        {
            onEscape();
        }
    }
}
