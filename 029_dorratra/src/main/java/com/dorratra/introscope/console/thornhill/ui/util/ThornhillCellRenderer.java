/*
 * A label that renders Thornhill items and plain named nodes for trees, lists and tables. One
 * instance is reused for every cell. Each renderer entry point loads the five colours and the
 * selected and focus flags into shared fields, then calls setupLabel. setupLabel either binds an
 * IThornhillItem or shows a name with a folder icon, chosen by matching the name against localized
 * plural nouns. paint reads the same fields to fill the background and draw a dashed focus border
 * before the label's own painting. For trees built off the event dispatch thread, setup is queued,
 * and the component is returned before it is configured.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.images.properties.KThornhillConsoleImagesKeys;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

/**
 * A cell renderer for Thornhill items in trees, tables, and lists.
 */
public class ThornhillCellRenderer
extends ThornhillItemLabel
implements TreeCellRenderer, ListCellRenderer, TableCellRenderer, KThornhillConsoleStringsKeys, KThornhillConsoleImagesKeys  {
    private static final long serialVersionUID = 8736276292152943376L;

    // ================================
    // ===== Instance Variables =======
    // ================================

	/** String localizer */
    private IStringLocalizer    fStringLocalizer;

    // default tree colors
    private static final Color  kTreeTextSelectionColor          = UIManager.getColor ( "Tree.selectionForeground" );
	/**
	 * These tree colours are read once, when the class loads, so a later look-and-feel change does
	 * not alter them.
	 */
	private static final Color  kTreeTextNonselectionColor       = UIManager.getColor ( "Tree.textForeground" );
    private static final Color  kTreeBackgroundSelectionColor    = UIManager.getColor ( "Tree.selectionBackground" );
    private static final Color  kTreeBackgroundNonselectionColor = UIManager.getColor ( "Tree.textBackground" );
    private static final Color  kTreeBorderSelectionColor        = UIManager.getColor ( "Tree.selectionBorderColor" );

    private Color               fTextSelectionColor;
    private Color               fTextNonselectionColor;
    private Color               fBackgroundSelectionColor;
    private Color               fBackgroundNonselectionColor;
    private Color               fBorderSelectionColor;
    /**
     * Set once in the constructor; when true, the focus border starts at x = 0 and takes in the
     * icon too.
     */
    private boolean             fDrawsFocusBorderAroundIcon;
    private boolean             fSelected;
    private boolean             fHasFocus;
    /**
     * Non-null only right after a table cell is rendered; the list and tree paths reset it, so
     * getToolTipText checks for overflow only in tables.
     */
    private Rectangle           fCellRect;
    private boolean             fLeafOnlySelection;
    /**
     * Set only on the tree path; paint reads it together with fLeafOnlySelection.
     */
    private boolean             fLeaf;



    // ===========================
    // ===== Constructors ========
    // ===========================

    /**
     * Create a cell renderer with no item set.
     *
     * @param imageBroker The image broker
     *
     */
    public ThornhillCellRenderer(
                                 IStringLocalizer                 stringLocalizer,
                                 ImageBroker       imageBroker,
                                 boolean                          useFullName
                                 )
    {
        // Passes autoUpdate false, so the base label creates no property listener and never
        // re-renders itself from item changes; each cell is configured afresh.
        super (
            imageBroker,
            false,
            useFullName,
            false );

    	fStringLocalizer = stringLocalizer;

        // save defaults
        Object tempVal = UIManager.get ( "Tree.drawsFocusBorderAroundIcon" );
        // True only when UIManager holds a Boolean true; a missing key gives false.
        fDrawsFocusBorderAroundIcon = ( ( tempVal != null ) && ( ( ( Boolean ) tempVal ).booleanValue () == true ) );
    }

    // ===========================
    // ===== Getters / Setters ===
    // ===========================

	/**
	 * @return The string localizer
	 */
	public IStringLocalizer getStringLocalizer() { return fStringLocalizer; }

    // ===========================
    // ===== Inherited Methods ===
    // ===========================

    // INHERITDOC
    public Component getListCellRendererComponent (
												JList   list, 
												Object  value, 
												int     index, 
												boolean isSelected, 
												boolean cellHasFocus )
    {
        SwingAssertion.assertSwingSafe ( this );

        fTextSelectionColor          = list.getSelectionForeground ();
        fTextNonselectionColor       = list.getForeground ();
        fBackgroundSelectionColor    = list.getSelectionBackground ();
        fBackgroundNonselectionColor = list.getBackground ();
        // Lists borrow the tree selection border colour for their focus border.
        fBorderSelectionColor        = UIManager.getColor ( "Tree.selectionBorderColor" );

        fSelected = isSelected;
        fHasFocus = cellHasFocus;

        // List entries are always treated as leaves and not tree-driven, so a selected entry
        // always gets the selection foreground.
        setupLabel ( value, true /* leaf */, false );

        // No cell bounds are kept for lists, so getToolTipText falls back to the label's own tool
        // tip.
        fCellRect = null;
        return this;
    }


    public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        fTextSelectionColor          = table.getSelectionForeground ();
        fTextNonselectionColor       = table.getForeground ();
        fBackgroundSelectionColor    = table.getSelectionBackground ();
        fBackgroundNonselectionColor = table.getBackground ();
        // Tables take the focus border colour from Table.focusCellForeground.
        fBorderSelectionColor        = UIManager.getColor ( "Table.focusCellForeground" );

        fSelected  = isSelected;
        fHasFocus  = hasFocus;

        setupLabel ( value, true /* leaf */, false );
        // Cell bounds are stored so getToolTipText can compare them with the preferred width.
        fCellRect = table.getCellRect (row, column, false);
        return this;
    }
    

    /**
     * With autoUpdate false there is no listener to remove, so this mainly marks the label as torn
     * down.
     */
    public void tearDownCellRenderer () {
    	super.tearDownItemLabel ();
    }

    // INHERITDOC
    public Component getTreeCellRendererComponent (
												final JTree		tree, 
												final Object 	value, 
												final boolean 	selected, 
												final boolean 	expanded, 
												final boolean 	isLeaf, 
												final int 		row, 
												final boolean 	hasFocus)
    {
    	// Set up the label on the event dispatch thread; off it, the setup is queued
    	if (SwingUtilities.isEventDispatchThread ()) {
    		// On the event dispatch thread, the label is fully set up for this cell before it is
    		// returned.
    		doGetTreeCellRendererComponent (tree, value, selected, expanded, isLeaf, row, hasFocus);
    	} else {
    		// Off that thread, setup runs later, so the returned component still shows whatever
    		// the previous cell left, and this queued setup may overwrite a cell configured in
    		// between.
    		SwingUtilities.invokeLater (new Runnable () {
    			public void run () {
    				doGetTreeCellRendererComponent (tree, value, selected, expanded, isLeaf, row, hasFocus);
    			}
    		});
    	}

    	return this;
    }
    
    private void doGetTreeCellRendererComponent (
    		final JTree tree,
    		final Object value,
    		final boolean selected,
    		final boolean expanded,
    		final boolean isLeaf,
    		final int row,
    		final boolean hasFocus) {
        // The assertion acts only with assertions enabled; otherwise the cast below throws on any
        // other node type.
        assert (value instanceof DefaultMutableTreeNode);

        // Trees use the static UIManager colours instead of the JTree's own, unlike the list and
        // table paths.
        fTextSelectionColor          = kTreeTextSelectionColor;
        fTextNonselectionColor       = kTreeTextNonselectionColor;
        fBackgroundSelectionColor    = kTreeBackgroundSelectionColor;
        fBackgroundNonselectionColor = kTreeBackgroundNonselectionColor;
        fBorderSelectionColor        = kTreeBorderSelectionColor;

        DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;

        fSelected = selected;
        fHasFocus = hasFocus;
        fLeaf = isLeaf;

        // The node's user object is what gets rendered; passing drivenByTree true turns on the
        // selectability check in setupLabel.
        setupLabel ( node.getUserObject (), isLeaf, true );
        
        
        fCellRect = null;
    }

    /**
     * Subclasses may override in order to customize which nodes are selectable.
     */
    public boolean isNodeSelectable(boolean isThornhillRenderer, Object node) {
        // Only tree rendering rejects nodes; for example, a tree folder whose user object is a
        // String is not selectable, while the same value in a list or table is.
        if (isThornhillRenderer && !(node instanceof IThornhillItem)) {
            return false;
        }
        return true;
    }

    // ===========================
    // ===== Protected Methods ===
    // ===========================


    /**
     * Called to set the label details (for the list, table and tree
     * renderer interface methods).
     * 
     * @param drivenByTree Whether this is being driven by the tree renderer.
     */
    private void setupLabel (
    						Object  node, 
    						boolean isLeaf,
    						boolean drivenByTree) {
    	
        // For an item, text, icon and tool tip all come from the base label's setThornhillItem.
        if (node instanceof IThornhillItem) {
            setupLabelForThornhillItem ( (IThornhillItem) node);
        }
        else {
            // A null value is shown as an empty name.
            setupLabelForNamedNode ( node == null ? "" : node.toString (),isLeaf);
        }

        // Validate the current state of the node: if this is the tree driving the renderer,
        // make sure the currently highlighted node is selectable, and if not, don't display
        // the selection information.
        if (!isNodeSelectable(drivenByTree, node) && fSelected) {
            // Turning a selection into focus makes paint skip the filled highlight and instead
            // draw a dashed border in the background selection colour.
            fSelected = false;
            fHasFocus = true;
        }

        // With leaf-only selection on, a selected non-leaf keeps the normal text colour, which
        // matches the background paint uses for it.
        if ( fSelected && ( !fLeafOnlySelection || isLeaf ) ) {
            setForeground ( fTextSelectionColor );
        }
        else {
            setForeground ( fTextNonselectionColor );
        }
        
    }


    /**
     * Reset the label for display of an item.
     *
     *  @param thornhillItem item with which to associate this label renderer
     */
    private void setupLabelForThornhillItem (IThornhillItem thornhillItem) {
        setThornhillItem ( thornhillItem );
    }
    



    /**
     * Reset the label for display of a named node.
     *
     *  @param nodeName name of the node to display
     *  @param isLeaf whether the node is a leaf
     */
    private void setupLabelForNamedNode (
    									String 	nodeName, 
    									boolean isLeaf) {

        setThornhillItem (null);
        setToolTipText  (null);
        
        // Names are matched by exact, case-sensitive equality with each localized plural noun in
        // turn, and the first match picks the icon; a name that matches nothing falls to the
        // default branch.
        if ( nodeName.equals( getStringLocalizer().IStringLocalizer_getLocalizedString( "Alert_Plural_Noun" )) ) {
        	setText (nodeName);
        	setIcon (getImageBroker().getImageIcon( "AlertFolderImage" ));
        } else 
        if ( nodeName.equals( getStringLocalizer().IStringLocalizer_getLocalizedString( "Alert_Downtime_Schedule_Plural_Noun" )) ) {
        	setText (nodeName);
        	setIcon (getImageBroker().getImageIcon( "AlertDowntimeFolderImage" ));
        } else 
        if ( nodeName.equals( getStringLocalizer().IStringLocalizer_getLocalizedString( "Alarm_Plural_Noun" )) ) {
        	setText (nodeName);
        	setIcon (getImageBroker().getImageIcon( "AlarmFolderImage" ));
        } else 
        if ( nodeName.equals( getStringLocalizer().IStringLocalizer_getLocalizedString( "Calculator_Plural_Noun" )) ) {
        	setText (nodeName);
        	setIcon (getImageBroker().getImageIcon( "CalculatorFolderImage" ));
        } else 
        if ( nodeName.equals( getStringLocalizer().IStringLocalizer_getLocalizedString( "MetricGrouping_Plural_Noun" )) ) {
        	setText (nodeName);
        	setIcon (getImageBroker().getImageIcon( "MetricGroupFolderImage" ));
        } else
        if ( nodeName.equals( getStringLocalizer().IStringLocalizer_getLocalizedString( "SnmpCollection_Plural_Noun" )) ) {
        	setText (nodeName);
        	setIcon (getImageBroker().getImageIcon( "SnmpCollectionFolderImage" ));
        } else
        if ( nodeName.equals( getStringLocalizer().IStringLocalizer_getLocalizedString( "Report_Template_Plural_Noun" )) ) {
        	setText (nodeName);
        	setIcon (getImageBroker().getImageIcon( "ReportTemplateFolderImage" ));
        } else
        if ( nodeName.equals( getStringLocalizer().IStringLocalizer_getLocalizedString( "Metric_Plural_Noun" )) ) {
        	setText (nodeName);
        	setIcon (getImageBroker().getImageIcon( "Reporting_Metric_Path_Image" ));
        } else
        if ( nodeName.equals( getStringLocalizer().IStringLocalizer_getLocalizedString( "Dashboard_Plural_Noun" )) ) {
        	setText (nodeName);
        	setIcon (getImageBroker().getImageIcon( "DashboardFolderImage" ));
        } else
        if ( nodeName.equals( getStringLocalizer().IStringLocalizer_getLocalizedString( "Alert_Plural_Noun" )) ) {
        	setText (nodeName);
        	setIcon (getImageBroker().getImageIcon( "AlertFolderImage" ));
        } else
        if ( nodeName.equals( getStringLocalizer().IStringLocalizer_getLocalizedString( "Bundle_Plural_Noun" )) ) {
        	setText (nodeName);
        	setIcon (getImageBroker().getImageIcon( "BundleFolderImage" ));
        } else
        if ( nodeName.equals( getStringLocalizer().IStringLocalizer_getLocalizedString( "Domains_Plural_Noun" )) ) {
        	setText (nodeName);
        	setIcon (getImageBroker().getImageIcon( "DomainsFolderImage" ));
        } else
        if ( nodeName.equals( getStringLocalizer().IStringLocalizer_getLocalizedString( "SuperUserFolderName" )) ) {
        	setText (nodeName);
        	setIcon (getImageBroker().getImageIcon( "SuperDomainFolderImage" ));
        }
        else {
        	// Unmatched leaves get no icon and other nodes get the default folder icon; list and
        	// table entries pass isLeaf true, so they never show that folder icon.
        	setText (nodeName);
        	if ( isLeaf)
        		setIcon(null);
        	else
        		setIcon (getImageBroker().getImageIcon( "Default_Folder_Image" ));
        }
    }


    // INHERITDOC
    public void paint (Graphics g) {
        Color bColor;

        if (fSelected) {
            // A selected non-leaf under leaf-only selection is painted as if unselected.
            if (fLeafOnlySelection && !fLeaf) {
                bColor = fBackgroundNonselectionColor;
            }
            else {
                bColor = fBackgroundSelectionColor;
            }
        } 
        else {
                bColor = fBackgroundNonselectionColor;
        }

        // A value of -1 means the label start has not been computed yet.
        int imageOffset = -1;
        if (bColor != null) {
            // The fill starts after the icon, so the icon itself is never highlighted.
            imageOffset = getLabelStart();
            g.setColor(bColor);
            g.fillRect(imageOffset,0,getWidth() - 1 - imageOffset,getHeight());
        }

        if (fHasFocus) {
            if (fDrawsFocusBorderAroundIcon) {
                // When the border also surrounds the icon, it starts at x = 0 whatever the fill
                // offset was.
                imageOffset = 0;
            }
            else if (imageOffset == -1) {
                imageOffset = getLabelStart();
            }
            Color bsColor = fBorderSelectionColor;
            // Unselected or suppressed cells get a border in the background selection colour
            // instead of the border colour.
            if (!fSelected || (fLeafOnlySelection && !fLeaf)) {
                bsColor = fBackgroundSelectionColor;
            }

            if (bsColor != null) {
                g.setColor(bsColor);
                BasicGraphicsUtils.drawDashedRect(g, imageOffset, 0,
                                                  getWidth() - 1 - imageOffset, getHeight());
            }
        }

        // Text and icon are drawn last, over the fill and the border.
        super.paint(g);
    }


    private int getLabelStart() {
        Icon currentI = getIcon();
        if(currentI != null && getText() != null) {
            // For example, a 16-pixel icon with a gap of 4 gives 16 + 3 = 19; a gap of 0 gives 16
            // because the reduced gap is clamped at 0; with no icon or no text, the start is 0.
            return currentI.getIconWidth() + Math.max(0, getIconTextGap() - 1);
        }
        return 0;
    }


    // INHERITDOC
    public Dimension getPreferredSize() {
        Dimension retDimension = super.getPreferredSize();

        if(retDimension != null) {
            // Adds 2 pixels to each side of the size, so 100x18 becomes 102x20; the tool tip
            // overflow check uses this enlarged width.
            retDimension = new Dimension(retDimension.width + 2, retDimension.height + 2);
        }
        return retDimension;
    }


    /** Shows the full text as tool tip when a named node is wider than its table cell. */
    public String getToolTipText() {
        // Only named nodes just rendered in a table cell qualify, since item labels and the other
        // paths leave fCellRect null or an item set.
        if(fCellRect != null && getThornhillItem() == null) {
            Dimension pSize = getPreferredSize();

            // For example, a cell 80 pixels wide with a preferred width of 102 returns the full
            // text as the tool tip.
            if(fCellRect.width < pSize.width) {
                return getText();
            }
        }
        return super.getToolTipText();
    }
    
    /**
     * If true, only Tree nodes that are leaf nodes can be selected.  Default is to allow all selections.
     */
    public void setLeafOnlySelection(boolean leafOnlySelection) {
        // Read by setupLabel and paint; it only changes tree rendering, because list and table
        // entries are always passed as leaves.
        this.fLeafOnlySelection = leafOnlySelection;
    }

}
