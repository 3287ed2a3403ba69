/*
 * Shows one error snapshot trace as a panel, with a shared header on top and a tree below. The
 * tree's root names the trace start time, and its children are the components reached by following
 * the first called component downward, each with its parameters as leaves. The subtype flag set in
 * the constructor decides whether Error Message leaves show the Extra Error Message value. A
 * nested renderer bolds inner nodes, colors Error Message leaves red and draws a dashed focus
 * border whose color it keeps in a field of the outer panel.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers.HeaderPane;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A special viewer for Error Snapshot traces.
 * Shows the trace as a tree, with red-colored Error Message elements.
 * 
 */
public class ErrorSnapshotViewer
    extends JPanel   
{
    private static final long serialVersionUID = 3227990084882812226L;
    private final TransactionTraceData data;
    private final IStringLocalizer localizer;
    private boolean fExtra;
    private Color fBorderFocusColor = null;
    
    public ErrorSnapshotViewer(TransactionTraceData data, IStringLocalizer localizer) {
        this.data = data;
        this.localizer = localizer;
        // True only when the root node carries a non-empty Trace SubType; null data gives false.
        fExtra = data != null && data.getParameterValueFromRootNode("Trace SubType") != null && !data.getParameterValueFromRootNode("Trace SubType").equals("");
        
        // Must run after the fields are set, since makeNode reads data and fExtra.
        initUI();
    }
    private void initUI() {
        this.setLayout(new BorderLayout());
        // draw the header - common to all trace viewers
        HeaderPane headerPane = new HeaderPane(new TransactionTraceData[] {data}, localizer);
        add(headerPane, BorderLayout.NORTH);
        
        //set the focus border on the header pane, but get the name from component 0
        AccessibilityUtils.setWilyOnFocusBorder(headerPane);
		// Needs the header to have at least one child; its accessible name, when present, is
		// copied onto the whole header.
		Component componentPairPanels[] = headerPane.getComponents();
		if (componentPairPanels[0].getAccessibleContext().getAccessibleName() != null) {
			AccessibilityUtils.setAccessibleName(headerPane, componentPairPanels[0].getAccessibleContext().getAccessibleName());
		}

        this.setBorder(new EmptyBorder(2, 2, 2, 2));
        // With null data the header is still shown, the center stays a blank white panel and no
        // tree is built.
        if (data == null) {
            JPanel panel = new JPanel();
            panel.setBackground(Color.white);
            add(panel, BorderLayout.CENTER);
            return;
        }
        // The root component was read for the start time, so levels holds at least one entry and
        // the first and last child lookups below find a node; with one level both expand the same
        // node.
        TransactionComponentData levels[] = makeLevels();
        // draw the tree
        SimpleDateFormat format = new SimpleDateFormat(localizer.IStringLocalizer_getLocalizedString("ITTTableCellDateFormat"));
        String startTimeString = format.format(new Date(data.getRootComponent().getStartTime()));
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(Messages.getString("ErrorSnapshotViewer.StartTimeError", startTimeString));
        // Children follow call depth, with the root component first and the deepest reached
        // component last.
        for (int i = 0; i < levels.length; ++i) {
            DefaultMutableTreeNode kid = makeNode(levels[i]);
            root.add(kid);
        }
        JTree tree = new JTree(root);
        // Angled connecting lines are honored by the Metal look and feel; others may ignore this
        // property.
        tree.putClientProperty("JTree.lineStyle", "Angled");
        tree.setCellRenderer(new SpecialCellRenderer());
        final JScrollPane treePanel = new JScrollPane(tree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // expand the last node
        DefaultMutableTreeNode lastnode = (DefaultMutableTreeNode) root.getChildAt(root.getChildCount() - 1);
        tree.expandPath(new TreePath(lastnode.getPath()));
        // expand first node
        DefaultMutableTreeNode firstnode = (DefaultMutableTreeNode) root.getChildAt(0);
        tree.expandPath(new TreePath(firstnode.getPath()));
        // add to JPanel
        add(treePanel, BorderLayout.CENTER);
                                
        // When the tree gains focus with nothing selected, the first row (the root) is selected so
        // keyboard users land on a row.
        tree.addFocusListener(new FocusAdapter() {

			public void focusGained(FocusEvent e) {
				if (tree.getSelectionCount() == 0) {
					tree.setSelectionRow(0);
				}
			}
        	
        });
    }
    
    /** 
     * Make a tree node out of the given component.
     * Append all of the node's parameters as its children.
     */
    private DefaultMutableTreeNode makeNode(TransactionComponentData curNode) {
        // Time is the offset from the trace start, e.g. a component starting at 1050 in a trace
        // starting at 1000 shows "(50 ms)"; the root itself shows 0 ms.
        DefaultMutableTreeNode ret = new DefaultMutableTreeNode(curNode.getResource() + " (" + (curNode.getStartTime() - data.getRootComponent().getStartTime()) + " ms)");
        // TreeSet sorts the names in String order and drops duplicates; each name must be a String
        // for the cast below.
        for (Iterator j = new TreeSet(curNode.getParameterNames()).iterator(); j.hasNext();) {
            // add the parameters IN ALPHABETICAL ORDER
            String key = (String) j.next();
            String value = null;
            // Extra Error Message never gets its own leaf; at most it replaces the Error Message
            // value.
            if (key.equals("Extra Error Message")) {
                continue;
            } else if (key.equals("Error Message")) {
                // traces with a subtype show the extra error message instead
                if (fExtra) {
                    // If the trace has a subtype but this component lacks Extra Error Message,
                    // value stays null and the ordinary Error Message value is used below.
                    value = curNode.getParameterValue("Extra Error Message");
                }
            }
            
            if (value == null) {
                value = curNode.getParameterValue(key);
            }

            // The leaf text starts with the key, which the renderer uses to color Error Message
            // leaves red.
            ret.add(new DefaultMutableTreeNode(key + ": " + value));
        }
        return ret;
    }
    
    /**
     * Extract the nodes from the trace.
     * DO NOT assume this is a linear list.
     * DO believe that the 0th sub-component of each element is the one to use.
     */
    private TransactionComponentData[] makeLevels() {
        // Only index 0 is followed at each step, so other called components are left out; the walk
        // ends at a component with no called components.
        ArrayList l = new ArrayList();
        TransactionComponentData cur = data.getRootComponent();
        while (cur != null) {
            l.add(cur);
            if (cur.getCalledComponentCount() == 0) {
                cur = null;
            } else {
                cur = cur.getCalledComponent(0);
            }
        }
        return (TransactionComponentData[]) l.toArray(new TransactionComponentData[l.size()]);
    }

    /**
     * A renderer showing inner nodes in bold and Error Message entries in red.
     */
    private class SpecialCellRenderer extends DefaultTreeCellRenderer {
    	private static final long serialVersionUID = -5077142371461342495L;
    	private Font plain, bold;
    	
        /**
         * Icons are removed so rows show text only; both fonts derive from the look and feel's
         * Label.font.
         */
        public SpecialCellRenderer() {
            super();
            setOpenIcon(null);
            setClosedIcon(null);
            setLeafIcon(null);
            plain = UIManager.getFont("Label.font").deriveFont(Font.PLAIN);
            bold = plain.deriveFont(Font.BOLD);
        }
        
        public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected, final boolean expanded, final boolean leaf,
			final int row, final boolean hasFocus)
		{
        	// On the event thread the renderer is set up at once; otherwise the setup is queued
        	// and this renderer is returned still holding its previous state.
        	if(SwingUtilities.isEventDispatchThread())
        	{
        		doGetTreeCellRendererComponent(tree, value, selected, expanded, leaf,
            			row, hasFocus);
        	}
        	else
        	{
        		SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						doGetTreeCellRendererComponent(tree, value, selected, expanded, leaf,
		            			row, hasFocus);
					}
        		});
        	}
        	
        	return this;
        }
        
        public Component doGetTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        	// The focus color is null without focus, the selection border color when focused and
        	// selected, and the selection background when focused but not selected; paintComponent
        	// reads it.
        	if(!hasFocus)
        	{
        		fBorderFocusColor = null;
        	}
        	else
        	{
        		if(sel)
        		{
        			fBorderFocusColor = UIManager.getColor("Tree.selectionBorderColor");
        		}
        		else
        		{
	        		fBorderFocusColor = UIManager.getColor("Tree.selectionBackground");
        		}
        	}
            if (!leaf) {
            	setFont(bold);
            } else {
            	setFont(plain);                
            }
            // Red is applied after the superclass call so the default foreground it sets does not
            // override it.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            if (getText() != null && getText().startsWith("Error Message")) {
                setForeground(Color.red);
            }
            return this;
        }

    	public void paintComponent(Graphics g) {
    		super.paintComponent(g);
	    	if(fBorderFocusColor != null) {
	    		g.setColor(fBorderFocusColor);
	    		// The dashed border spans the cell's full width less one pixel and its full
	    		// height.
	    		BasicGraphicsUtils.drawDashedRect(g, 0, 0, getWidth() - 1, getHeight());
	    	}
    	}
    }
}
