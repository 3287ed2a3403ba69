/*
 * Shows the parameters of an event's root data node as a scrollable list of "key: value" lines.
 * The list sits inside a single panel owned by the viewer, and each getEventViewer call rebuilds
 * the panel's contents.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.api;

import com.dorratra.introscope.spec.server.beans.event.IEventData;

import java.awt.GridLayout;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SimpleEventViewer extends AEventViewer
{
    private JPanel fPanel;
    
    public SimpleEventViewer ()
    {
        fPanel = new JPanel();
        // A 1x1 grid makes the single scroll pane fill the whole panel.
        fPanel.setLayout(new GridLayout(1,1));
    }
    
    public JComponent getEventViewer (IEventData eventData)
    {
        Vector<String> listData = new Vector<String>();
        Map eventParams = eventData.getRootDataNode().getParameters();
        
        Iterator it = eventParams.keySet().iterator();
        while (it.hasNext())
        {
            String key = (String)it.next();
            // Keys and values are cast to String, so a parameter map holding any other type throws
            // ClassCastException here.
            String value = (String)eventParams.get(key);
            
            listData.add(key + ": " + value);
        }
            
        JList list = new JList(listData);
        JScrollPane scroller = new JScrollPane(list);
        
        // Clearing first keeps only the newest list; without it each call would stack another
        // scroller in the shared panel.
        fPanel.removeAll();
        fPanel.add(scroller);
        
        // Every call returns the same panel instance, now holding the list for this event.
        return fPanel;
    }
}
