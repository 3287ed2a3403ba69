package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.images.properties.KThornhillConsoleImagesKeys;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.swing.grid.Grid;
import com.dorratra.ui.swing.grid.GridColumnSpecification;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * User-interface component to accept input from a user regarding a set of items. On the left is displayed a
 * table of items which are available for inclusion. On the right is displayed a table of items which are included.
 * The user may use terse buttons in the middle of the panel in order to move items between the tables. The user may
 * also select items from a table and sort according to the column headings.
 * <br /><br />
 * There are two constructors, and one of them will allow you to disable sorting.
 */
public class GenericTwoTableChooser <T> extends JPanel implements KCoreCommonStringsKeys, KWilyUserInterfaceConstants, KThornhillConsoleStringsKeys, KThornhillConsoleImagesKeys
{
	/**
	 * UID for serializable object compatibility
	 */
	private static final long serialVersionUID = 1L;

	private IGenericServices fGenericServices;
	/**
	 * Name of the specific item, such as 'Computer' or 'Group' 
	 */
	private String fItemName;

    private Grid<T> fAvailableGrid;
    private Grid<T> fIncludedGrid;
    
    private JButton fAddButton;
    private JButton fAddAllButton;

    private JButton fRemoveButton;
    private JButton fRemoveAllButton;

    /**
     * fAllItems holds every item given to addItems; fAvailableItems and fIncludedItems split it
     * between the two grids and are what the grids are given.
     */
    private java.util.List<T> fAllItems = new ArrayList<T>();
    private java.util.List<T> fAvailableItems = new ArrayList<T>();
    private java.util.List<T> fIncludedItems = new ArrayList<T>();
    
    /**
     * Stays null until addItems gets a non-null comparator. A later addItems without one keeps the
     * earlier comparator, so the initial load is unsorted but later moves are sorted.
     */
    private Comparator<? super T> fComparator;
    
    /**
     * Constructor.
     */
    public GenericTwoTableChooser(IGenericServices gs, GridColumnSpecification[] colSpecs, String itemName)
    {
    	// Sorting by column heading is enabled by default.
    	this(gs, colSpecs, itemName, true);
    }
    
    /**
     * Constructor with ability to turn off sorting.
     */
    public GenericTwoTableChooser(IGenericServices gs, GridColumnSpecification[] colSpecs, String itemName, boolean sortable)
    {
    	fGenericServices = gs;
    	fItemName = itemName;
    	initUI(colSpecs, sortable);
    }

    /**
     * Initialize the UI.
     */
    private void initUI(GridColumnSpecification[] colSpecs, boolean sortable)
    {
    	setLayout(new GridBagLayout());

    	// first column: available items
    	
    	// available items label
    	JLabel availableLabel = new JLabel(fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("AvailableItems", fItemName, false));
    	// Column 0 holds the available items, column 1 the buttons and column 2 the included
    	// items. Labels sit in row 0 with zero weight; the grids span rows 1 and 2 with weight 1
    	// so they take all extra space.
    	add(availableLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // available items grid
        fAvailableGrid = new Grid<T>("", colSpecs, sortable);
        add(fAvailableGrid, new GridBagConstraints(0, 1, 1, 2, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // second column: buttons     
        JPanel buttonPanel = configureButtonsPanel();
        // Zero horizontal weight and no fill keep the button column at its preferred width.
        add(buttonPanel, new GridBagConstraints(1, 1, 1, 2, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        // third column: included items

    	// included items label
    	JLabel includedLabel = new JLabel(fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("IncludedItems", fItemName, false));
    	add(includedLabel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        
    	// included items grid
        fIncludedGrid = new Grid<T>("", colSpecs, sortable);
        add(fIncludedGrid, new GridBagConstraints(2, 1, 1, 2, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // process selection events
        ListSelectionListener listSelectionListener = new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // Button states are recomputed whenever the selection changes in either grid.
                resetButtonEnabledStates();
            }
        };
        fAvailableGrid.addListSelectionListener(listSelectionListener);
        fIncludedGrid.addListSelectionListener(listSelectionListener);
        
        // process table model events
        TableModelListener tableModelListener = new TableModelListener()
		{
            public void tableChanged(TableModelEvent e)
            {
                // Also recomputed when grid data changes, since every move replaces the data with
                // setData.
                resetButtonEnabledStates();
            }
        };
        fAvailableGrid.addTableModelListener(tableModelListener);
        fIncludedGrid.addTableModelListener(tableModelListener);
    }
    
    /**
     * Configure panel of buttons for selecting matches from the available grid.
     */
    private JPanel configureButtonsPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        
        // Applies a 5-pixel empty border on the left and right of the whole chooser.
        setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        
        // move selection right button

        fAddButton = new JButton(fGenericServices.IGenericServices_getImageBroker().getImageIcon("MoveSelectionRightImage"));
        fAddButton.setToolTipText(fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("AddSelected"));
        fAddButton.setMargin(kEmptyInsets);
        fAddButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
            	moveItemsFromAvailableToIncluded();
                // Listeners are notified only after both lists and grids hold the moved items.
                fireStateChanged();
            }
        });
        panel.add(fAddButton, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        // move all right button
        
        fAddAllButton = new JButton(fGenericServices.IGenericServices_getImageBroker().getImageIcon("MoveAllRightImage"));
        fAddAllButton.setToolTipText(fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("AddAll"));
        fAddAllButton.setMargin(kEmptyInsets);
        fAddAllButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
            	moveAllItemsFromAvailableToIncluded();
                fireStateChanged();
            }
        });
        panel.add(fAddAllButton, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        
        // vertical spacer
        
        panel.add(Box.createRigidArea(new Dimension(0, 5)), new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));

        // move selection left button
        
        fRemoveButton = new JButton(fGenericServices.IGenericServices_getImageBroker().getImageIcon("MoveSelectionLeftImage"));
        fRemoveButton.setToolTipText(fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("RemoveSelected"));
        fRemoveButton.setMargin(kEmptyInsets);
        fRemoveButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
            	moveItemsFromIncludedToAvailable();
                fireStateChanged();
            }
        });
        panel.add(fRemoveButton, new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        // move all left button
        
        fRemoveAllButton = new JButton(fGenericServices.IGenericServices_getImageBroker().getImageIcon("MoveAllLeftImage"));
        fRemoveAllButton.setToolTipText(fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("RemoveAll"));
        fRemoveAllButton.setMargin(kEmptyInsets);
        fRemoveAllButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
            	moveAllItemsFromIncludedToAvailable();
                fireStateChanged();
            }
        });
        panel.add(fRemoveAllButton, new GridBagConstraints(0, 4, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        return panel;
    }
    
    /**
     * Add items to both panels in the chooser.
     */
    public void addItems(Collection<T> allItems, Collection<T> includedItems, Comparator<? super T> comparator)
    {
		// Each call replaces any previous content rather than appending to it.
		fAllItems.clear();
		fAvailableItems.clear();
		fIncludedItems.clear();
    	
    	// Duplicates in allItems are kept as separate entries.
    	for (T item : allItems)
    	{
    		fAllItems.add(item);
    		fAvailableItems.add(item);
    	}
    	
    	for (T item : includedItems)
    	{
    		// Included items that are not in allItems, by equals, are ignored. An item listed
    		// twice in includedItems is added twice, but only one copy is removed from the
    		// available list.
    		if (fAllItems.contains(item))
    		{
    			fIncludedItems.add(item);
    			fAvailableItems.remove(item);
    		}
    	}
    	
    	// With a null comparator, items stay in their given order.
    	if (comparator != null)
    	{
    		fComparator = comparator;
        	Collections.sort(fAvailableItems, comparator);
        	Collections.sort(fIncludedItems, comparator);
    	}
    	
        fAvailableGrid.setData(fAvailableItems);
        fIncludedGrid.setData(fIncludedItems);
    }

    /**
     * Add items to both panels in the chooser.
     */
    public void addItems(Collection<T> allItems, Collection<T> includedItems)
    {
        addItems(allItems, includedItems, null);
    }
    
    /**
     * Add items to both panels in the chooser.
     */
    public void addItems(T[] allItems, T[] includedItems, Comparator<? super T> comparator)
    {
    	Collection<T> allItemsList = new ArrayList<T>();
    	// A null array makes Collections.addAll throw NullPointerException.
    	Collections.addAll(allItemsList, allItems);
        
    	Collection<T> includedItemList = new ArrayList<T>();
    	Collections.addAll(includedItemList, includedItems);
        
        addItems(allItemsList, includedItemList, comparator);
    }
    
    /**
     * Add items to both panels in the chooser.
     */
    public void addItems(T[] allItems, T[] includedItems)
    {
        addItems(allItems, includedItems, null);
    }
    
    /** 
     * Return the items in the available grid.
     */
    public Collection<T> getAvailableItems()
    {
        return fAvailableGrid.getAllItems();
    }
    
    /** 
     * Return the items in the included grid.
     */
    public Collection<T> getIncludedItems()
    {
        return fIncludedGrid.getAllItems();
    }
    
    /**
     * Reset button enabled states.
     */
    private void resetButtonEnabledStates()
    {
    	// Add needs a selection in the available grid; Add All only needs that grid to be
    	// non-empty. The same rules apply to the remove buttons on the included side.
    	fAddButton.setEnabled(fAvailableGrid.hasSelectedItems());
    	fAddAllButton.setEnabled(!fAvailableGrid.isEmpty());
    	
    	fRemoveButton.setEnabled(fIncludedGrid.hasSelectedItems());
    	fRemoveAllButton.setEnabled(!fIncludedGrid.isEmpty());
    }
    
    /**
     * Move items from the available table to the included table.
     */
    private void moveItemsFromAvailableToIncluded()
    {
    	Collection<T> selectedItems = fAvailableGrid.getSelectedItems();
    	
    	for (T item : selectedItems)
    	{
    		// remove drops only the first equal element.
    		fAvailableItems.remove(item);
    		fIncludedItems.add(item);
    	}
    	
    	// Both lists are resorted because both have changed.
    	if (fComparator != null)
    	{
        	Collections.sort(fAvailableItems, fComparator);
        	Collections.sort(fIncludedItems, fComparator);
    	}
    	
    	fAvailableGrid.setData(fAvailableItems);
    	fIncludedGrid.setData(fIncludedItems);
    }
    
    /**
     * Move all items from the available table to the included table.
     */
    private void moveAllItemsFromAvailableToIncluded()
    {
    	// The list is cleared after the loop rather than inside it; removing during the for-each
    	// loop would throw ConcurrentModificationException.
    	for (T item : fAvailableItems)
    	{
    		fIncludedItems.add(item);
    	}
    	
    	fAvailableItems.clear();
    	
    	if (fComparator != null)
    	{
        	// Sorting the now-empty available list does nothing; the included list needs sorting
        	// because the moved items were appended at its end.
        	Collections.sort(fAvailableItems, fComparator);
        	Collections.sort(fIncludedItems, fComparator);
    	}
    	
    	fAvailableGrid.setData(fAvailableItems);
    	fIncludedGrid.setData(fIncludedItems);
    }
    
    /**
     * Move items from the included table to the available table.
     */
    private void moveItemsFromIncludedToAvailable()
    {
    	Collection<T> selectedItems = fIncludedGrid.getSelectedItems();
    	
    	for (T item : selectedItems)
    	{
    		fIncludedItems.remove(item);
    		fAvailableItems.add(item);
    	}
    	
    	if (fComparator != null)
    	{
        	Collections.sort(fAvailableItems, fComparator);
        	Collections.sort(fIncludedItems, fComparator);
    	}
    	
    	fAvailableGrid.setData(fAvailableItems);
    	fIncludedGrid.setData(fIncludedItems);
    }
    
    /**
     * Move all items from the included table to the available table.
     */
    private void moveAllItemsFromIncludedToAvailable()
    {
    	// Copied first and cleared afterwards, for the same reason as
    	// moveAllItemsFromAvailableToIncluded.
    	for (T item : fIncludedItems)
    	{
    		fAvailableItems.add(item);
    	}
    	
    	fIncludedItems.clear();
    	
    	if (fComparator != null)
    	{
        	Collections.sort(fAvailableItems, fComparator);
        	Collections.sort(fIncludedItems, fComparator);
    	}
    	
    	fAvailableGrid.setData(fAvailableItems);
    	fIncludedGrid.setData(fIncludedItems);
    }

    //
    // Handle listeners
    //

    public void addChangeListener(ChangeListener listener)
    {
        listenerList.add(ChangeListener.class, listener);
    }

    public void removeChangeListener(ChangeListener listener)
    {
        listenerList.remove(ChangeListener.class, listener);
    }

    private void fireStateChanged()
    {
        // The array alternates listener class and listener instance, so the loop steps by 2 from
        // the last pair.
        Object[] listeners = listenerList.getListenerList();

        // Process the listeners last to first, notifying those that are interested in this event.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == ChangeListener.class) 
            {
            	// A new event is created for each ChangeListener notified.
            	ChangeEvent event = new ChangeEvent(this);
                ((ChangeListener) listeners[i + 1]).stateChanged(event);
            }
        }
    }
}
