package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.selection.ASelectable;
import com.dorratra.ui.selection.IComponentChildSelectable;
import com.dorratra.ui.selection.Selection;
import com.dorratra.ui.selection.SelectionFactory;
import com.dorratra.wilyassert.Assertion;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.runtime.Platform;

/**
 * AThornhillItemSelectable exposes an IThornhillItem for the purpose
 * of interacting with user interface features supported at the ThornhillComponent
 * level.
 */
public abstract class AThornhillItemSelectable extends ASelectable implements IComponentChildSelectable
{
    /**
     * Constant key value whose presence in the selection,
     * in addition to the presence other selectables, is an indication that
     * the name of an item should be included.
     */
    public final static String  kThornhillItemNamePropertyKey           = "ThornhillItemNameProperty";
    
    /**
     * Constant key value whose presence in the selection,
     * in addition to the presence other selectables, is an indication that
     * the type of an item should be included.
     */
    public final static String  kThornhillItemTypePropertyKey           = "ThornhillItemTypeProperty";
    
    /**
     * Constant key value whose presence in the selection,
     * in addition to the presence other selectables, is an indication that
     * the shutoff state of an item should be included.
     */
    public final static String  kShutoffStateProeprtyKey                = "ShutoffStateProperty";
    
    /**
     * Constant key value whose presence in the selection,
     * indicates that the state of an items shutoff state should be changed
     */
    public final static String kToggleShutoffStateActionKey            = "ToggleShutoffStateAction";
    
    /**
     * Constant key value whose presence in the selection,
     * indicates that metrics for the selectable should be purged
     */
    public final static String kPurgeMetricsActionKey            = "PurgeMetricsAction";
    
    /**
     * Constant key value whose presence in the selection,
     * indicates that an instrument session should be initialized
     */
    public final static String kDynamicInstrumentActionKey            = "DynamicInstrumentActionKey";

    /**
     * Constant key value whose presence in the selection,
     * indicates that exporting of dynamic instrumentation should be initialized
     */
    public final static String kExportDynamicInstrumentActionKey            = "ExportDynamicInstrumentActionKey";
    
    /**
     * Constant key value whose presence in the selection,
     * indicates that a dynamic instrument session should be removed
     */
    public final static String kRemoveDynamicInstrumentActionKey        = "RemoveDynamicInstrumentActionKey";

    /**
     * Constant key value whose presence in the selection,
     * indicates that a dynamic instrument session should be made permanent.
     */
    public final static String kMakeInstrumentPermanentActionKey        = "MakeInstrumentPermanentActionKey";
    
    /**
     * Constant key value whose presence in the selection,
     * indicates that the instrumentation level of a dynamic instrument session should be made permanent.
     */
    public final static String kMakeInstrumentLevelPermanentActionKey        = "MakeInstrumentLevelPermanentActionKey";
 
    /**
     * Constant key value whose presence in the selection,
     * indicates that a dynamic instrument session should change the level of instrumentation.
     */
    public final static String kChangeInstrumentationLevelActionKey          = "ChangeInstrumentationLevelActionKey";
    
    /**
     * The constant type associated with AThornhillItemSelectable.
     */
    public final static String kThornhillItemSelectableType =
        "ThornhillItemSelectable";
    
    /**
     * Constructor for AThornhillItemSelectable.
     * 
     *  @param thornhillItem     The IThornhillItem exposed by this Selectable
     *  @param genericServices   The IGenericServices used to enable viewer support 
     *                           from within these selectables
     *  @param parentComponent   Parent component for viewers sourced by selectable
     *  @param managerUI         The ManagerUserInterface under whose auspices
     *                           the selectable is created.
     */
    public AThornhillItemSelectable(
            IThornhillItem thornhillItem, 
            IGenericServices      genericServices,
            Component             parentComponent,
            AManagerUserInterface     managerUI)
    {
        // The item becomes the user object; getThornhillItem casts it back.
        super(kThornhillItemSelectableType, thornhillItem);
        fGenericServices = genericServices;
        fParentComponent = parentComponent;
        fManagerUI = managerUI;
    }
    
    /** Return this instance's IGenericServices */
    protected IGenericServices getGenericServices()
    {
        return fGenericServices;
    }
    
    /** Return this instance's parentComponent, the guy who'll swallow
     *  up windows happening within this context.
     */
    public Component getParentComponent()
    {
        return fParentComponent;
    }
    
    /** Assign the parent component for the selectable */
    public void setParentComponent(Component parentComponent)
    {
        // This field is not final, unlike the others, because getSelectionForItems re-parents
        // selectables after the adapter has created them.
        fParentComponent = parentComponent;
    }
    
    /**
     * Implementation of ASelectable#getProperty().  This implementation
     * has support for kThornhillItemNamePropertyKey, which
     * will result in the full name of the IThornhillItem, and for
     * kThornhillItemTypePropertyKey, which will result in its item type.
     */
    public Object getProperty(String key)
    {
        // key must not be null. Any other key, the shutoff and action keys included, returns null
        // here unless a subclass handles it.
        if (key.equals(kThornhillItemNamePropertyKey))
        {
            return getThornhillItem().getFullName();
        }
        else if (key.equals(kThornhillItemTypePropertyKey))
        {
            return getThornhillItem().getItemType();
        }
        return null;
    }

    /**
     * Returns the IThornhillItem which is the user
     * object of this AThornhillItemSelectable.
     * 
     * @return  The IThornhillItem exposed by this selectable
     * @see com.dorratra.introscope.console.thornhill.manager.IThornhillItem
     */
    protected IThornhillItem getThornhillItem()
    {
        // The cast relies on the user object being the IThornhillItem passed to the constructor.
        return (IThornhillItem) getUserObject();
    }
    
    /**
     * Returns the AManagerUserInterface for the console manager
     * being directed by this selectable.  This is useful
     * for getting contextual commands.
     * 
     *  @return The AManagerUserInterface that is associated with
     *          the user interface that created this Selectable.
     * @see com.dorratra.introscope.console.thornhill.ui.AManagerUserInterface#getContextualCommands(Component, IThornhillItem)
     */
    protected AManagerUserInterface getManagerUI()
    {
        return fManagerUI;
    }
    
    /**
     * Creates a list of the given Selectables, leaving out the AThornhillItemSelectables
     * whose parent Component is not of the given class.  Other selectables are kept.
     * 
     * @param   selectables        The selectables to filter
     * @param   parentComponent    The class the parent Component must have
     * @return  The filtered list of selectables
     */
    public static List<ASelectable> getSelectablesForParentComponent(List<ASelectable> selectables,
                                                                                Class parentComponent)
    {
        // The caller's list is copied and left unchanged. Iteration runs over the original while
        // removals hit the copy, which avoids ConcurrentModificationException.
        List<ASelectable> parentSelectables = new ArrayList<ASelectable>(selectables);
        ListIterator<ASelectable> i  = selectables.listIterator();
        
        while (i.hasNext())
        {
            ASelectable selectable = i.next();
            if (!(selectable instanceof AThornhillItemSelectable))
            {
                continue;
            }
            
            AThornhillItemSelectable      thornhillSelectable     = (AThornhillItemSelectable) selectable;
            // The comparison is an exact class match, so a parent that is a subclass of the given
            // class is removed too. A selectable with a null parent component throws
            // NullPointerException. A selectable listed twice is seen twice, so both copies are
            // removed.
            if (thornhillSelectable.getParentComponent().getClass() != parentComponent)
                parentSelectables.remove(thornhillSelectable);
        }
        
        return parentSelectables;
    }
    
    /** Method for obtaining the AThornhillItemSelectable objects obtaining the preloaded 
     *  IThornhillItem objects given.  Note that if the given preloaded objects are invalid 
     *  if/when the AThornhillItemSelectable objects obtained in this process are used, the
     *  ISelectionManager will probably need to be refreshed.
     *  
     *  @param preloadedThornhillItems   A array containing some of the objects being preloaded.
     *  
     *  @return A Selection with the AThornhillItemSelectable objects providing access
     *  to the preloaded items with the given item types.
     *
     */
    public static Selection getSelectionForItems(
            IThornhillItem[]   preloadedThornhillItems, 
            IGenericServices genericServices,
            Component        parentComponent)
    {
        SelectionFactory                selectionFactory        = new SelectionFactory();
    
        for (IThornhillItem thornhillItem : preloadedThornhillItems)
        {
            // The lookup goes through the Eclipse platform adapter manager, so an adapter factory
            // must be registered for the item's class.
            ASelectable selectable = Platform.getAdapterManager().getAdapter(thornhillItem, ASelectable.class);
            if (selectable == null)
            {
                // An item with no ASelectable adapter is logged as an error and reported through
                // an assertion. It is never added to the selection.
                genericServices.IGenericServices_getModuleFeedback().error(
                        Messages.getString("AThornhillItemSelectable.UnselectableItemError_Log",thornhillItem.getType()));
                Assertion.unimplemented(Messages.getString("AThornhillItemSelectable.UnselectableConstructError_Log", thornhillItem));
            }
            else
            {
                // Only selectables that accept a parent are re-parented, and this replaces
                // whatever parent the adapter factory set.
                if (selectable instanceof IComponentChildSelectable) 
                {
                    ((IComponentChildSelectable)selectable).setParentComponent(parentComponent);
                }
                // Selectables are added as top-level entries in the order of the input array.
                selectionFactory.addTopLevelSelectable(selectable);
            }
        }
        
        return selectionFactory.createSelection();
    }
    

    /**
     * Returns whether the passed action is enabled, by
     * default, this just returns true.  Subclasses should override this method
     * to exert the appropriate control over enabling of actions.
     */
    public boolean isActionEnabled(String actionKey)
    {
        // The default is true for every key, unknown keys included.
        return true;
    }

    private Component fParentComponent;
    private final IGenericServices      fGenericServices;
    private final AManagerUserInterface fManagerUI;
}
