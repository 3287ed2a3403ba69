package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.ui.swing.ExtendedJLabel;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * A special label that has Thornhill item functionality.
 */
public class ThornhillItemLabel
    extends ExtendedJLabel
    implements KThornhillUserInterfaceConstants {

    private static final long serialVersionUID = 6783274158674277983L;

    // ================================
    // ===== Instance Variables =======
    // ================================

    /** Image broker */
    private ImageBroker    fImageBroker;

    /** The displayed item */
    private IThornhillItem fThornhillItem;

    /** Whether automatically update */
    private final boolean  fAutoUpdate;

    /** Whether to display full name */
    private boolean        fUseFullName;

    /** Whether this label has been torn down */
    private boolean		fTornDown;

    /** Property changed listener */
    private PropertyChangeListener
                           fThornhillItemChangeListener;


    // ===========================
    // ===== Constructors ========
    // ===========================

    /**
     * Protected constructor so that subclasses can create their own copy constructor.
     */
    protected ThornhillItemLabel () {
        // Reports the constructor as unimplemented. fAutoUpdate is final, so it must still be
        // assigned on this path.
        Assertion.unimplemented ( com.dorratra.introscope.workstation.properties.Messages.getString ( "ThornhillItemLabel.NoDefaultConstructorError_Log" ) );
        fAutoUpdate = false;
    }

    /**
     * Create an item label with no item set.
     *
     * @param imageBroker The image broker
     *
     */
    public ThornhillItemLabel (
        ImageBroker imageBroker,
        boolean        autoUpdate,
        boolean        useFullName,
        boolean        useToolTip) {

        fImageBroker      = imageBroker;
        fAutoUpdate       = autoUpdate;
        fUseFullName      = useFullName;
        fTornDown         = false;

        // The listener exists only when auto-update is on. Every add and remove below checks
        // fAutoUpdate, so a null listener is never passed.
        if (autoUpdate) {
            fThornhillItemChangeListener = new ThornhillItemChangeListener ();
        }

    }

    /**
     * Create an item label with an item set.
     *
     * @param imageBroker The image broker
     *
     */
    public ThornhillItemLabel (
        ImageBroker    imageBroker,
        IThornhillItem thornhillItem,
        boolean           autoUpdate,
        boolean           useFullName,
        boolean           useToolTip) {
        
        // Delegates first, so the listener exists before setThornhillItem registers it.
        this ( imageBroker, autoUpdate, useFullName, useToolTip);
        setThornhillItem (thornhillItem);

    }

    // ===========================
    // ===== Getters / Setters ===
    // ===========================

    /**
     * Get the image broker.
     *
     *  @return The image broker
     */
    protected ImageBroker getImageBroker () {
        return fImageBroker;
    }


    /**
     * Set the item label.
     *
     *  @param thornhillItem The item whose info (Name, etc.) should be displayed.
     */
    public void setThornhillItem (IThornhillItem thornhillItem) {
        SwingAssertion.assertSwingSafe ( this );

        // The old item is detached before being replaced. Otherwise it would keep refreshing this
        // label.
        if ( fThornhillItem != null ) {
            if ( fAutoUpdate ) {
                fThornhillItem.removePropertyChangeListener (fThornhillItemChangeListener);
            }
        }

        fThornhillItem = thornhillItem;
        // A null item leaves text, icon and tool tip as they were, so callers have to clear them.
        if (fThornhillItem != null) {
            if ( fAutoUpdate ) {
                fThornhillItem.addPropertyChangeListener (fThornhillItemChangeListener);
            }
            setLabelFromItem ();
        }
    }

    /** Just update the icon of this item label */
    public void updateIcon () {
    	setIcon(getImageIcon ());
    }
    
    /**
     * Set the label contents.
     */
    private void setLabelFromItem () {
        SwingAssertion.assertSwingSafe ( this );
        if ( fThornhillItem != null ) {
            // Tool tip
			// ==========================================
            setToolTipText (getToolTipTextForItem ());

            // Icon
			// ==========================================
            setIcon (getImageIcon ());

            // Text
			// ==========================================
            setText (getDisplayName ());
        }
    }


    /**
     * Get the item label.
     *
     *  @return The item displayed by this item label.
     */
    public IThornhillItem getThornhillItem () {
        return fThornhillItem;
    }

    public void tearDownItemLabel () {
        if (fThornhillItem != null) {
            if ( fAutoUpdate ) {
                fThornhillItem.removePropertyChangeListener ( fThornhillItemChangeListener );
            }
        }
        // Blocks updates that were queued before teardown. The item reference itself is kept.
        fTornDown = true;
    }

    /**
     * Get the display name for an item.
     *
     * may be full or partial.
     *
     *  @return The item display name
     */
    private String getDisplayName () {
        SwingAssertion.assertSwingSafe ( this );
        if ( fThornhillItem == null ) {
            return null;
        } else {
            if ( fUseFullName ) {
                return fThornhillItem.getFullName ();
            } else {
                return fThornhillItem.getSimpleName ();
            }
        }
    }



    /**
     * Get the tool tip text for any item.
     *
     *  @return The item tool tip text
     */
    private String getToolTipTextForItem () {
        SwingAssertion.assertSwingSafe ( this );

        if ( fThornhillItem == null ) {
            return null;
        } else {
            // Get the string
			// ==========================================
            return fThornhillItem.getToolTipText (getFont ().getFontName ());
        }
    }


    private Icon getImageIcon () {
        Icon retVal = null;
        SwingAssertion.assertSwingSafe ( this );
        if ( fThornhillItem == null ) {
            retVal = null;
        } else {
            retVal = getImageBroker ().getImageIcon ( fThornhillItem.getImageKey () );
        }

        return retVal;
    }

    private void itemPropertiesChangedSync () {
        SwingAssertion.assertSwingSafe ( this );
        // Checked again here because this method refreshes text, icon and tool tip and then
        // relayouts and repaints.
        if (fAutoUpdate) {
            setLabelFromItem ();
            revalidate ();
            repaint ();
        }
    }

    /**
     * Property changes can arrive on any thread, so the refresh is queued onto the event thread.
     * fTornDown is checked when the refresh runs, not when it is queued.
     */
    private void itemPropertiesChangedAsync () {
        SwingUtilities.invokeLater (
            new Runnable () {
                public void run () {
                	if (!fTornDown) {
                		itemPropertiesChangedSync ();
                	}
                }
            });
    }

    private class ThornhillItemChangeListener
        implements PropertyChangeListener {

        public void propertyChange (PropertyChangeEvent changeEvent) {
            itemPropertiesChangedAsync ();
        }
    }

}
