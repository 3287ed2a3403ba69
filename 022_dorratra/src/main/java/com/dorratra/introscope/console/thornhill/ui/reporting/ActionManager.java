/*
 * Builds the Swing actions of the report editor and the popup menu that shows them, and switches
 * those actions on and off. The constructor binds each fixed action to the SmartReportGUI it is
 * given. It also makes one add-element action per report element provider: five built-in providers
 * when the GUI has no template manager UI, otherwise the providers from that UI's element factory.
 * It then lays all actions out in the popup menu. enableActions is called with the current
 * template, selected index and cut buffer to set each action's state, and fApplyFlag keeps the
 * apply state so enableApplyAction can switch apply and revert on once edits start.
 */
package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.reporting.common.IReportElementUIProvider;
import com.dorratra.reporting.common.ReportElementProvider;
import com.dorratra.reporting.common.SmartReportsTemplate;
import com.dorratra.reporting.common.elements.BarchartElement;
import com.dorratra.reporting.common.elements.GraphElement;
import com.dorratra.reporting.common.elements.PiechartElement;
import com.dorratra.reporting.common.elements.TableElement;
import com.dorratra.reporting.common.elements.TimeseriesBarchartElement;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Manages available actions for the SmartReport editor.  
 */
class ActionManager {

    /**
     * Each action is created once in the constructor with the GUI as its target; later calls only
     * change its enabled state.
     */
    final SRAction okAction;
    final SRAction cancelAction;
    final SRAction applyAction;
    final SRAction revertAction;
    final SRAction cutAction;
    final SRAction copyAction;
    final SRAction pasteAction;
    final SRAction moveUpAction;
    final SRAction moveDownAction;

    /**
     * One entry per provider, in provider order, which is also the order of the Add submenu.
     */
    final List<SRAction> addElementActions = new ArrayList<SRAction>();
   
    JPopupMenu popupMenu;     // the main popup menu
    private JMenu addPopupMenu;
    
    private SmartReportGUI parent;
    /**
     * Mirrors whether apply and revert were last enabled, so isApplyEnabled does not have to query
     * the actions.
     */
    private boolean fApplyFlag;
    
    /**
     * Create and prepare actions for the associated listener.
     * @param listener The SmartReportsGUI object for which to prepare actions.
     */
    @SuppressWarnings("unchecked")
    public ActionManager(SmartReportGUI listener)  {
        parent = listener;
        
        applyAction = new SRAction.Apply(parent);
        revertAction = new SRAction.Revert(parent);
        cutAction = new SRAction.Cut(parent);
        copyAction = new SRAction.Copy(parent);
        pasteAction = new SRAction.Paste(parent);
        cancelAction = new SRAction.Close(parent);
        okAction = new SRAction.Ok(parent);
        moveUpAction = new SRAction.MoveUp(parent);
        moveDownAction = new SRAction.MoveDown(parent);
        
        
        // A raw iterator is used because the two sources hold different element types; each item
        // is cast to IReportElementUIProvider below.
        Iterator i;
        if (parent.getReportTemplateManagerUI() == null){
        	//use default
        	i = Collections.EMPTY_LIST.iterator();
	        ArrayList<ReportElementProvider> l = new ArrayList<ReportElementProvider>();
	       
            l.add(new ReportElementProvider(GraphElement.class,Messages.getString("ActionManager.AddGraph")));
            l.add(new ReportElementProvider(TableElement.class,Messages.getString("ActionManager.AddTable")));    
            l.add(new ReportElementProvider(BarchartElement.class,Messages.getString("ActionManager.AddBarChart")));
            l.add(new ReportElementProvider(PiechartElement.class, Messages.getString("ActionManager.AddPieChart")));
            l.add(new ReportElementProvider(TimeseriesBarchartElement.class, Messages.getString("ActionManager.TimeSeriesBarChart")));
           
            i = l.iterator();
        }else{
        	i = parent.getReportTemplateManagerUI().getReportTemplateManager().getReportElementUIFactory().getAllProviders().iterator();
        }
        
        while(i.hasNext()) {
        	IReportElementUIProvider provider = (IReportElementUIProvider) i.next();
        	//This NewElement is a class in a class
        	addElementActions.add(new SRAction.NewElement(parent, provider));
        }
            
        // Must run after addElementActions is filled, since the Add submenu is built from that
        // list.
        createElementPopupMenu();
    }

    /**
     * Index 0 can be pasted after but not cut, copied or moved; move up needs index 2 or more, and
     * move down needs an element after the selection. With four elements, selection 3 enables cut,
     * copy, paste and move up but not move down, since 3 < 4-1 fails. A selection of -1 disables
     * every add-element action.
     */
    void enableActions(boolean connected, SmartReportsTemplate currentFile, int selection,  Object cutBuffer) {
        boolean isDirty = (currentFile != null) && currentFile.isDirty(); 
        
        applyAction.setEnabled(isDirty);
        revertAction.setEnabled(isDirty);
        fApplyFlag = isDirty;
        // Ok is enabled whatever the template or selection.
        okAction.setEnabled(true);
        cutAction.setEnabled((currentFile != null) && selection > 0);
        copyAction.setEnabled((currentFile != null) && selection > 0);
        pasteAction.setEnabled((currentFile != null) && (selection >= 0) && cutBuffer != null);
        moveDownAction.setEnabled((currentFile != null) && (selection > 0) && selection < currentFile.getElements().size()-1);
        moveUpAction.setEnabled((currentFile != null) && (selection > 1));
        
        Iterator i = addElementActions.iterator();
        while(i.hasNext()) {
            ((SRAction)i.next()).setEnabled(selection >= 0);
        }
    }
    
    /**
     * Acts only while apply is off, so repeated edits do not set the actions again each time.
     */
    void enableApplyAction() {
    	if (!isApplyEnabled() ) {
	    	applyAction.setEnabled(true);
	        revertAction.setEnabled(true);
	        fApplyFlag = true;
    	}
    }

    public boolean isApplyEnabled() {
    	return fApplyFlag;
    }

    /**
     * Layout: an Add submenu with mnemonic A holding the add-element actions, then cut, copy and
     * paste, a separator, then move up and move down.
     */
    private void createElementPopupMenu() {
        popupMenu = new JPopupMenu();
        
        addPopupMenu = createSubmenu(popupMenu, Messages.getString("ActionManager.AddMenuItem"), KeyEvent.VK_A);
        Iterator i = addElementActions.iterator();
       
        while(i.hasNext()) {
            addMenuItem(addPopupMenu, (SRAction) i.next());
        }
        
        addMenuItem(popupMenu, cutAction);
        addMenuItem(popupMenu, copyAction);
        addMenuItem(popupMenu, pasteAction);
        popupMenu.addSeparator();
        addMenuItem(popupMenu, moveUpAction);
        addMenuItem(popupMenu, moveDownAction);
    }
    
    /**
     * Overload for the submenu; neither overload's return value is used here.
     */
    private SRAction addMenuItem(JMenu menu, SRAction action) {
        JMenuItem item = new JMenuItem(action);
        menu.add(item);
        return action;
    }
    
    private JMenuItem addMenuItem(JPopupMenu menu, SRAction action) {
        JMenuItem item = new JMenuItem(action);
        
        menu.add(item);
        return item;
    }

    private JMenu createSubmenu(JPopupMenu menu, String label, int mneumonic) {
        JMenu submenu = new JMenu(label);
        submenu.setMnemonic(mneumonic);
        menu.add(submenu);
        return submenu;
    }


	/**
	 * Returns the field itself, so a caller that changes the list changes this manager's actions.
	 */
	public List getAddElementActions() {
		return addElementActions;
	}

}
