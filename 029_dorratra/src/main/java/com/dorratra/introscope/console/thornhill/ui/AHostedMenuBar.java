package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.console.thornhill.ui.jhotdraw.JHotDrawMenuBuilder;
import com.dorratra.ui.swing.ExtendedJFrame;

import javax.swing.JMenuBar;

/**
 * JMenuBar that is hosted in an ExtendedJFrame, and has the ability to find out
 * what that host is, and whether JHotDraw menu functionality will be available.
 */
public abstract class AHostedMenuBar extends JMenuBar
{
    /**
     * Returns the JHotDrawMenuBuilder that is associated with this AHostedMenuBar,
     * or null if there is none.
     * 
     *  @return null or the JHotDrawMenuBuilder that is associated with this AHostedMenuBar
     */
    public JHotDrawMenuBuilder getJHotDrawMenuBuilder()
    {
        // This is null until a subclass assigns the protected field, so callers must check it
        // before relying on JHotDraw menu features.
        return fJHotDrawMenuBuilder;
    }
                                    
    /**
     * Returns the ExtendedJFrame that is hosting this menu bar.
     * 
     *  @return The ExtendedJFrame that is hosting this menu. 
     */
    public ExtendedJFrame getHostingFrame()
    {
        // There is no setter; subclasses assign the protected field directly, and it is null until
        // they do.
        return fHostingFrame;
    }
    
    /**
     * JHotDrawMenuBuilder that is associated with this AHostedMenuBar.
     */
    protected JHotDrawMenuBuilder    fJHotDrawMenuBuilder;
    /**
     * ExtendedJFrame that is hosting the AHostedMenuBar.
     */
    protected ExtendedJFrame               fHostingFrame;
}
