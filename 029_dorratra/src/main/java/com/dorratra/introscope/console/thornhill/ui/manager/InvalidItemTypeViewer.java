/*
 * Shows a missing item's type in a label and lists, in a table, the constructs that still refer to
 * it. The table and its model come from initialize, so displayItem depends on initialize having
 * run first. displayItem clears the model, gathers references through the dashboard manager into a
 * set, sorts them with a locale-aware comparator and hands the list to the model asynchronously.
 * Double-clicking a row opens that construct in the manager window. Every invalid item is
 * supported, whatever its type.
 */
package com.dorratra.introscope.console.thornhill.ui.manager;

import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.ui.ConstructTableModel;
import com.dorratra.introscope.console.thornhill.ui.ThornhillHyperlinkNavigatorItem;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewer;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillObjectComparator;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Type viewer for items that are no longer valid. It shows a message naming the missing item's type and a
 * table of the constructs that still reference the item (or, for a bundle, its member constructs).
 */
public class InvalidItemTypeViewer extends ATypeViewer
{
    private final JPanel fPanel = new JPanel(new BorderLayout());
    
    private ConstructTableModel fConstructTableModel;
    
    private final JLabel fLabel = new JLabel();


    /** Constructor. */
    public InvalidItemTypeViewer()
    {
        // Only the label is placed here; the table's scroll pane joins the center region in
        // initialize.
        fPanel.add(fLabel, BorderLayout.NORTH);
    }


    /**
     * Builds the table of referencing constructs; double-clicking a row navigates to that construct.
     */
    protected void initialize()
    {
        super.initialize();

        // The model is first created here, so fConstructTableModel is null until initialize runs.
        fConstructTableModel = new ConstructTableModel(getGenericServices(), true, true);
        final JTable table = new JTable(fConstructTableModel);
        // Cells holding ConstructWrapper values use the model's construct renderer instead of the
        // default one.
        table.setDefaultRenderer(ConstructTableModel.ConstructWrapper.class, ConstructTableModel.getConstructTableCellRenderer());
        table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        
        table.setCellSelectionEnabled(false);
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(true);
        // Single selection only
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent e) 
            {
            	// Only the second click of a double-click navigates; the first click has already
            	// selected the row that getSelectedRow returns.
            	if (e.getClickCount() == 2)
            	{
            		int selectedRow = table.getSelectedRow();
            		AThornhillConstruct construct = fConstructTableModel.getConstruct(selectedRow);
            	    ThornhillHyperlinkNavigatorItem navItem = new ThornhillHyperlinkNavigatorItem(getUserInterfaceServices(), 
                                                                                               construct, 
                                                                                               ManagerWindow.class);
            	    getUserInterfaceServices().getHyperlinkDispatcher().displayHyperlinkNavigatorItem(navItem, false);
            	}
            }});

        JScrollPane scrollPane = new JScrollPane(table);
        fPanel.add(scrollPane, BorderLayout.CENTER);
    }


    public void displayItem(IThornhillItem item, HistoricalQueryRange historicalRange)
        throws ConnectionException
    {
        // Clears the previous item's rows first, so an item with no references leaves the table
        // empty rather than stale.
        fConstructTableModel.noticeConstructsResetAsync();
        
        // The message is filled with the item's singular type name, localized through the generic
        // services' string localizer.
        fLabel.setText(MessageFormat.format(Messages.getString("InvalidItemTypeViewer.SelectedItemMissing"),  //$NON-NLS-1$ 
                item.getTypeNameSingularLocalizedString(getGenericServices().IGenericServices_getStringLocalizer())));


        // A set, so a construct that refers to several members of one bundle is listed once, as
        // long as its references are equal objects.
        Set<AThornhillConstruct> constructs = new HashSet<AThornhillConstruct>();

        if (item instanceof ThornhillBundle)
        {
            // For a bundle, the references of each member construct are gathered, not references
            // to the bundle itself.
            for (AThornhillBundledConstruct construct : ((ThornhillBundle) item).getMemberConstructs())
            {
                AThornhillConstruct[] references = getUserInterfaceServices().getAllManagersHandle().getDashboardManager().lookForServerReferences(construct);
                constructs.addAll((Collection) Arrays.asList(references));
            }
        }
        else if (item instanceof AThornhillConstruct)
        {
            AThornhillConstruct[] references = getUserInterfaceServices().getAllManagersHandle().getDashboardManager().lookForServerReferences((AThornhillConstruct)item);
            constructs.addAll((Collection) Arrays.asList(references));
        }
        
        // With no references the sort is skipped and the model keeps the empty state set above.
        if (constructs.size() > 0)
        {
        	// Rows are ordered by the comparator, built from the default-locale Collator and the
        	// string localizer, so the listing order does not depend on the set's iteration order.
        	ThornhillObjectComparator comparator = new ThornhillObjectComparator(Collator.getInstance(), getGenericServices().IGenericServices_getStringLocalizer()); 
        	List<AThornhillConstruct> sortedList = new ArrayList<AThornhillConstruct>(constructs);
        	Collections.sort(sortedList, comparator);
        	fConstructTableModel.noticeConstructsAvailableAsync(sortedList);
        }
    }


    public Component getComponent()
    {
        return fPanel;
    }


    /* (non-Javadoc)
     * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewer#getName()
     */
    public String getName()
    {
        return Messages.getString("InvalidItemTypeViewer.MissingItemMessage");  //$NON-NLS-1$
    }


    public boolean isSupported(IThornhillItem item)
    {
        // Validity alone decides support; the item's type is not checked.
        return !item.isValid();
    }
}
