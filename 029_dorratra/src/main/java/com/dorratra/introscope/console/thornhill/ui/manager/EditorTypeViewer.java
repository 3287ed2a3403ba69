/*
 * Builds an editor tab that stacks a preview panel above an item editor panel in a vertical split
 * pane, and passes each displayed item to both. Dirty-state checks, the apply and revert actions
 * and the synchronous save prompt are all answered by the editor panel alone. Teardown of the base
 * viewer is followed by teardown of both child panels.
 */
package com.dorratra.introscope.console.thornhill.ui.manager;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewer;
import com.dorratra.introscope.spec.server.type.IContainableType;
import com.dorratra.introscope.spec.server.type.ManagementModuleItemType;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class EditorTypeViewer extends ATypeViewer
{
    private final JPanel fPanel;
    private final ItemEditorPanel fItemEditorPanel;
    private final ManagerItemViewerPanel fItemPreviewPanel;


    /** Constructor. */
    public EditorTypeViewer(ManagerPanel managerPanel, IGenericServices genericServices, ThornhillUserInterface uiServices)
    {
        // Runs first, so the base viewer has the services before either child panel is built.
        initialize(uiServices, genericServices);

        fPanel = new JPanel(new BorderLayout());

        fItemEditorPanel = new ItemEditorPanel(genericServices, uiServices, managerPanel);
        fItemPreviewPanel = new ManagerItemViewerPanel(genericServices, uiServices, managerPanel);
        
        // The editor's preferred 330x300 size and 50x50 minimum set the starting and smallest size
        // of the lower half of the split.
        fItemEditorPanel.setPreferredSize(new Dimension(330, 300));
        fItemEditorPanel.setMinimumSize(new Dimension(50, 50));

        JSplitPane tbSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, fItemPreviewPanel, fItemEditorPanel);
        tbSplit.setOneTouchExpandable(true);
        // With continuous layout off, the two panels are laid out again only when the divider is
        // released, not while it is dragged.
        tbSplit.setContinuousLayout(false);
        // A weight of .5 shares any extra height equally between preview and editor.
        tbSplit.setResizeWeight(.5d);
        fPanel.add(tbSplit, BorderLayout.CENTER);
    }

    public void displayItem(IThornhillItem item, HistoricalQueryRange historicalRange)
        throws ConnectionException
    {
    	// Only the preview gets the historical range; the editor gets just the item. A
    	// ConnectionException from either call reaches the caller, and if the preview throws, the
    	// editor is not updated.
    	fItemPreviewPanel.setItem(item, historicalRange);
    	fItemEditorPanel.setItem(item);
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
        return Messages.getString("EditorTypeViewer.EditorTypeViewerTabName"); //$NON-NLS-1$
    }


    public boolean isSupported(IThornhillItem item)
    {
    	// only valid containable types and management modules are supported
    	//
    	if (!item.isValid() 
    			|| 
    			!(	(item.getType() instanceof IContainableType) 
    					|| 
    					ManagementModuleItemType.kManagementModuleItemType.equals(item.getType())))
    	{
    		return false;
    	}

        return true;
    }


    public void reset()
    {
        super.reset();
    }


    public void teardown()
    {
        super.teardown();
        fItemEditorPanel.teardown();
        fItemPreviewPanel.teardown();
    }


    boolean isDirty()
    {
        // Dirty state lives only in the editor panel; the preview never makes this viewer dirty.
        return fItemEditorPanel.isDirty();
    }



    IExtendedAction getRevertAction()
    {
        return fItemEditorPanel.getRevertAction();
    }


    IExtendedAction getApplyAction()
    {
        return fItemEditorPanel.getApplyAction();
    }


    boolean promptToSaveDirtyStateSync()
    {
        return fItemEditorPanel.promptToSaveDirtyStateSync();
    }
}
