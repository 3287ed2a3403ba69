/*
 * Shows the nodes currently visible in a tree as a vertical list of horizontal bars, longest
 * first, each bar sized by the node's display duration under the model's duration style. The outer
 * panel holds a title and a scroll pane around an inner chart widget. updateBarChart rebuilds the
 * widget's bar list and the data-to-path map, and painting, tooltips, clicks and key navigation
 * all read that list. Clicks and up/down keys turn a row index back into a node and select it in
 * the tree through the shared path map. Painting highlights whichever node the model reports as
 * selected, so bars appear and change only after a rebuild or repaint is triggered.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers;

import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/*******************************************************************************
 * <code>CrossprocessTraceChartPanel</code> displays the visible tree nodes as a bar chart.
 *****************************************************************************/

public class CrossprocessTraceChartPanel extends JPanel {
  
  /** Serialization identifier */
  private static final long serialVersionUID = 3293459259201222940L;
  
  /**
   * Put in front of the label of a node flagged with a negative duration, and only while the net
   * duration style is active.
   */
  private static final String kBarNegativePrefix = CrossprocessUtils.makeString("CrossProcess_Bar_Negative_Prefix");

  /**
   * Links each bar's data object to its tree path so a chart row can select the matching tree
   * node; it is rebuilt together with the bar list and holds only visible nodes.
   */
  private final HashMap<CrossprocessTreeData, TreePath> fPathMap = new HashMap<CrossprocessTreeData, TreePath>();

  private JScrollPane fScrollPane;

  /**
   * Supplies the model (root, selected node, duration style) and the underlying tree that decides
   * which nodes are visible.
   */
  private CrossprocessTree         fTree;

  /**
   * The style string is compared against "Selection_Label_Net" and "Selection_Label_Full", and the
   * comparator also reads it when sorting.
   */
  private String         fDurationStyle;
  /**
   * Divisor for bar widths: in net style the sum of the visible rows' display durations, in full
   * style the duration of the bar sorted first.
   */
  private long           fTotalDuration;

  private CrossprocessChartWidget  fChart;
  
  /***************************************************************************
   * Constructor
   **************************************************************************/
  public CrossprocessTraceChartPanel(CrossprocessTree model) {
    
    fTree = model;

    setLayout( new BorderLayout() );
    JPanel titlePanel = new JPanel(new BorderLayout());

    String chartPanelTitle = CrossprocessUtils.makeString("Chart_Panel_Title");
    JLabel label = new JLabel(chartPanelTitle);
    label.setFont(CrossprocessUtils.getBoldFont());
    titlePanel.add(label, BorderLayout.WEST);
    add(titlePanel, BorderLayout.NORTH);

    fChart = new CrossprocessChartWidget();

    // There is no horizontal scrollbar because bars are drawn to the viewport's width rather than
    // to the widget's preferred width.
    fScrollPane = new JScrollPane(fChart, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, 
                                          ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    
    add(fScrollPane, BorderLayout.CENTER);

    // Only the starting value; each rebuild reads the style again.
    fDurationStyle = fTree.getModel().getDurationStyle();

    AccessibilityUtils.setWilyOnFocusBorder(this);
    // Assistive technologies announce the panel by its title text.
    getAccessibleContext().setAccessibleName(label.getText());
  }
  
  /**
   * The scroll pane is revalidated after the rebuild so it picks up the new preferred height; for
   * example, 12 bars give 12*20+5 = 245 px.
   */
  protected void updateBarChart() {
    fChart.updateWidgetData();
    fScrollPane.revalidate();
  }

  protected void repaintBarChart() {
    fChart.repaint();
  }
  
  protected void makeRowVisible( DefaultMutableTreeNode node ) {
    fChart.makeRowVisible(node);
  }

  /**
   * Only data registered in the latest rebuild has a path, so any other data object passes a null
   * path on to the tree.
   */
  protected void selectTreeNode(CrossprocessTreeData data) {
    TreePath path = fPathMap.get(data);
    fTree.selectNode(path);
  }
  
  /***************************************************************************
   * Draws the visible tree nodes as horizontal bars
   **************************************************************************/
  private class CrossprocessChartWidget extends JPanel {

    /** Serialization identifier */
    private static final long serialVersionUID = 8321231234534645767L;

    /** private constants*/
    private static final int kBarHeight = 20;
    /**
     * Used both as extra height below the last bar and as the left inset of bar labels.
     */
    private static final int kBottomMargin = 5;
    /**
     * Every bar gets at least this many pixels of fill, so zero-duration rows still show a sliver.
     */
    private static final int kMinWidth = 10;
    
    private ArrayList<DefaultMutableTreeNode>  fBars = new ArrayList<DefaultMutableTreeNode>();
    /**
     * Falls back to 16 when the look and feel defines no scrollbar width; it is subtracted from
     * the 900 px preferred width.
     */
    private int                                   fScrollBarWidth = 16;
    private boolean                               fFocus = false; // Whether the chart has keyboard focus
    
    private CrossprocessChartWidget() {
      addMouseListener(new ChartMouseAdapter());
      addKeyListener(new ChartKeyAdapter());
      setFocusable( true );
      addFocusListener( new FocusListener(){

        public void focusGained(FocusEvent e) {
          fFocus = true;
          // Update accessible component name for assistive technologies
          int selected = findSelectedRow();
          if ( selected >= 0 ) {
          CrossprocessTreeData data = findDataForRow(selected);
          getAccessibleContext().setAccessibleName(data.getBarTextSelected()); 
          }
          repaint();
        }

        public void focusLost(FocusEvent e) {
          fFocus = false;
          repaint();
        }});
      
      // Registering makes Swing ask getToolTipText(MouseEvent) for hover text, which maps the
      // pointer to a row.
      ToolTipManager.sharedInstance().registerComponent(this);
      Integer scrollBarWidth = (Integer)UIManager.get("ScrollBar.width");
      if (scrollBarWidth != null)
        fScrollBarWidth = scrollBarWidth.intValue();
    }
    
    /***************************************************************************
     * paint each tree node as horizontal bar 
     **************************************************************************/
    @Override
    public void paintComponent(Graphics g) {
      super.paintComponent(g);
      if (fBars == null) return;
      int y = 0;
      for (DefaultMutableTreeNode node : fBars){
        CrossprocessTreeData data = (CrossprocessTreeData) node.getUserObject();
        Graphics2D g2d = (Graphics2D) g;
        // outside
        g2d.setColor( Color.black );
        // The viewport's width minus one keeps the outline inside the visible area, so bars always
        // span what the user can see.
        int width = fScrollPane.getViewportBorderBounds().width-1;
        g2d.drawRect(0, y, width, kBarHeight);
        // fill
        g2d.setColor(KCrossprocessConstants.kChartBarColorFiller);
        g2d.fillRect(1, y + 1, width - 1, kBarHeight - 1);
        // main bar fill
        int duration = (int)(kMinWidth + (width - kMinWidth) * ((double)data.getDisplayDuration(fDurationStyle) / fTotalDuration));
        
        // When selected then use a different fill
        Paint paint = null;
        Color fontColor = null;
        String labelText = null;
        boolean selected = false;
        
        // Selection is decided by identity with the model's selected node; the selected bar gets a
        // solid colour and its selected label text.
        if (data == fTree.getModel().getSelectedNode() ) {
          g2d.setColor( KCrossprocessConstants.kChartBarColorSelected );
          fontColor = KCrossprocessConstants.kChartBarFontColorSelected;
          labelText = data.getBarTextSelected();
          selected = true;
        } else {
          // The gradient is cyclic, so the colour runs from edge to mid over 8 px and back,
          // repeating down the 20 px bar.
          paint  = new GradientPaint(0, y + 1, KCrossprocessConstants.kChartBarColorEdge, 0, y + 9, KCrossprocessConstants.kChartBarColorMid, true); 
          g2d.setPaint( paint );
          fontColor = KCrossprocessConstants.kChartBarFontColor;
          labelText = data.getBarText();
        }
        
        // The fill width is kMinWidth plus the remaining width scaled by the node's share of
        // fTotalDuration; e.g. width 899 and 250 of 1000 gives 10 + 889*0.25 = 232 px.
        g2d.fillRect(1, y+1, duration, kBarHeight-1);
        
        // Dashed bar when selected and focused
        if ( selected && fFocus ) {
          g2d.setColor(Color.white);
          // The dashed rectangle sits one pixel inside the fill and appears only while the chart
          // has focus, showing which bar the arrow keys move from.
          BasicGraphicsUtils.drawDashedRect(g, 2, y + 2, duration - 1, kBarHeight - 2);
        }
        
        // Label in the bar remains the original color
        // If node signifies an artificial or negative duration use italic font
        if (data.isNegativeDuration() && fDurationStyle.equals("Selection_Label_Net"))
          {
            // Italics plus the prefix mark rows whose children add up to more than the node
            // itself, where the full duration was shown instead.
            g2d.setFont(CrossprocessUtils.getItalicFont());
            labelText = kBarNegativePrefix + labelText;
          }
        else
          g2d.setFont(CrossprocessUtils.getBaseFont());
        
        g2d.setColor(fontColor);
        // The baseline sits 5 px above the bar's bottom edge.
        g2d.drawString(labelText, kBottomMargin, y+kBarHeight-5);

        // Every row is exactly kBarHeight tall, which findRow, findRowCenter and makeRowVisible
        // rely on to turn a y coordinate into a row index.
        y += kBarHeight;
      }
    }
    
    /***************************************************************************
     * define size of chart
     **************************************************************************/
    @Override
    public Dimension getPreferredSize() {
      // Height grows with the row count, so the scroll pane scrolls vertically once bars exceed
      // the viewport.
      int height = (fBars == null) ? kBottomMargin : (fBars.size() * kBarHeight + kBottomMargin);
      return new Dimension(900 - fScrollBarWidth, height);
    }

    
    private void updateWidgetData() {      
      // Both collections are cleared before the root check, so a missing root leaves an empty
      // chart with no stale paths.
      fBars.clear();
      fPathMap.clear();

      DefaultMutableTreeNode root = (DefaultMutableTreeNode) fTree.getModel().getRoot();
      
      // Re-reading the style here lets a change of style take effect on the next rebuild.
      fDurationStyle = fTree.getModel().getDurationStyle();
      
      if (root == null) return;
      
      fTotalDuration = 0;
      
      // run through the tree and store all the nodes in bar data structure
      for  ( Enumeration e = root.breadthFirstEnumeration(); e.hasMoreElements(); ) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
        CrossprocessTreeData data = (CrossprocessTreeData) node.getUserObject();
        
        // Flags are reset on every node, visible or not, before visible ones are recomputed.
        data.setSlow(false);
        data.setNegativeDuration(false);
        
        // A node whose ancestors are collapsed is not visible, so it gets no bar and no path
        // entry.
        TreePath path = new TreePath(node.getPath());
        // show only nodes that are visible on the tree
        if ( fTree.getTree().isVisible( path )) {
      
          fBars.add( node );
          fPathMap.put( data, path);

          // calculate net duration
          setNodeNetDuration( data, node);        
                
          // In net style the total is the sum over visible rows; display durations 40, 30 and 30
          // give 100, so the bars take 40%, 30% and 30% of the spare width.
          if ( fDurationStyle.equals("Selection_Label_Net") ) {
              fTotalDuration += data.getDisplayDuration(fDurationStyle);
          }

          // calculate tooltip for node
          data.makeToolTipText();
        }
      }
      
      // sort nodes in descending order of duration
      Collections.sort( fBars, new DurationComparator() );
      
      // Calculate the total duration for full duration style
      if ( fDurationStyle.equals("Selection_Label_Full") ) {
        // In full style the longest bar is the reference; a root of 1000 ms sorted first fills the
        // full width and others scale against it.
        CrossprocessTreeData data = (CrossprocessTreeData) fBars.get(0).getUserObject();
        fTotalDuration = data.getDuration(); 
      }
      
      // Determine which nodes are slow
      HashMap<Integer,Long> levelMap = new HashMap<Integer,Long>();
      // Walks bars longest first, keeping the first display duration seen on each tree level as
      // that level's reference.
      for (  DefaultMutableTreeNode node : fBars ) {  
        CrossprocessTreeData data = (CrossprocessTreeData) node.getUserObject();
        
        long durationAtCurrentNode = data.getDisplayDuration(fDurationStyle);
        int  level = node.getLevel();
        
        Long durationForLevel = levelMap.get(level);

        // A different duration on an already seen level is skipped, or ends the search for net durations
        if ( ( durationForLevel != null ) && ( durationForLevel != durationAtCurrentNode ) ) {
          // In full style such a node is skipped; in net style the whole search ends.
          if ( !fDurationStyle.equals("Selection_Label_Net") )
            continue;
          break;
        }
          
        // For net durations stop at the first node on a new level
        if ( fDurationStyle.equals("Selection_Label_Net") && (levelMap.size() > 0) 
                                                           && (durationForLevel == null) )
          break;
        
        // Only the full style is measured against the total duration
        float percent = 100.0f;
        // In full style with a total of 1000, a level-1 child of 500 is 50% and marked slow, while
        // a first level-2 node of 90 is exactly 9% and not marked.
        if ( fDurationStyle.equals("Selection_Label_Full") )
          percent = data.getDuration() * 100.0f / fTotalDuration;
        
        // In net style percent stays at 100, so each node that reaches this point is marked slow.
        if (  percent > 9.0f )
          data.setSlow(true);  
        
        // The level's reference is recorded even for nodes not marked slow, so later
        // equal-duration nodes on that level are still checked.
        levelMap.put( new Integer(level), new Long(durationAtCurrentNode));
      }
      
      repaint(); 
    }
    
    /**
     * Net duration is the node's own duration minus the durations of its blocking children,
     * counted whether or not those children are visible; 100 with a child of 30 and a non-blocking
     * child of 50 gives 70.
     */
    private void setNodeNetDuration( CrossprocessTreeData data, DefaultMutableTreeNode node) {
      // step through the children and total the duration
      long netDuration = 0;
      if ( node.getChildCount() > 0 ) {
        long childTotal = 0;
        for ( Enumeration en = node.children(); en.hasMoreElements(); ) {
          DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) en.nextElement();
          CrossprocessTreeData childData = (CrossprocessTreeData) childNode.getUserObject();
          if (!childData.isNonBlocking())
            childTotal += childData.getDuration();
        }
        // If the children exceed the parent, e.g. 100 against 60+70, the difference of -30 is
        // replaced by the full 100 and the node is flagged.
        netDuration = data.getDuration() - childTotal;
        // if negative, log message and set net duration equal to actual duration
        if (netDuration < 0) {
          // The guard keeps the message from being built when debug output is off.
          if (CrossprocessUtils.getOutput().isDebugEnabled())
            CrossprocessUtils.getOutput().debug("Negative duration for thread:" + data.getTraceData().getDescription()  +
                " Total:" + data.getDuration() + " Children:" + childTotal);
          
          netDuration = data.getDuration();
          data.setNegativeDuration(true);
          }   
      }
      else
        netDuration = data.getDuration();
      data.setNetDuration(netDuration);
    }
    
    /**
     * Finds the node by identity in the sorted list and scrolls its 20 px band into view; a node
     * without a bar causes no scrolling.
     */
    private void makeRowVisible( DefaultMutableTreeNode node ) {
      //scroll to the specific node
      int y = 0;
      for ( DefaultMutableTreeNode b : fBars) {
        if ( node == b ) 
          scrollRectToVisible( new Rectangle(0, y, getWidth(), kBarHeight));
        y += kBarHeight;
      }
    }
    
    /***************************************************************************
     * Show tooltip when required
     **************************************************************************/
    @Override
    public String getToolTipText(MouseEvent evt){  
      int row = findRow( evt );
      if ( row < 0 ) return null;
      
      CrossprocessTreeData data = (CrossprocessTreeData) fBars.get(row).getUserObject();
      return data.getToolTipText();
    }
    
    private int findRow( MouseEvent evt ) {
      // Integer division gives the row, e.g. y 45 is row 2; a point below the last bar returns -1.
      int row = evt.getY() / kBarHeight;
      if (row >= fBars.size())  return -1;
      return row;
    }
    
    private Point findRowCenter( int rowIdx ) {
      // Row 3 centres at 3*20+10 = 70 px, horizontally halfway across the viewport.
      int y = rowIdx * kBarHeight + kBarHeight/2 ;
      int width = (fScrollPane.getViewportBorderBounds().width-1);
      return new Point( width / 2, y );
    }
      
    /***************************************************************************
     * Look for selected row
     **************************************************************************/
    private int findSelectedRow() {
      // Returns the index of the selected bar, or the last index when no bar is selected, and -1
      // only when the list is empty.
      int row = -1;
      for ( DefaultMutableTreeNode node : fBars ) {
        CrossprocessTreeData data = (CrossprocessTreeData) node.getUserObject();
        row++;
        if ( data == fTree.getModel().getSelectedNode()) {
          break;
        }
      }
      return row;
    }
    
    
    private CrossprocessTreeData findDataForRow( int index ) {
      return (CrossprocessTreeData)fBars.get( index ).getUserObject();
    }
      
    /***************************************************************************
     * Select node in tree
     **************************************************************************/
    private void selectTreeNode( int row ) {
      CrossprocessTreeData data = findDataForRow( row );
      // Reselecting the node that is already selected is skipped.
      if ( data != fTree.getModel().getSelectedNode()) {
        CrossprocessTraceChartPanel.this.selectTreeNode( data );
      }
    }
    
    /***************************************************************************
     * Handle mouse clicks so that selection is made in the tree 
     **************************************************************************/
    private class ChartMouseAdapter extends MouseAdapter{

      @Override
      public void mouseClicked(MouseEvent evt) {
        int row = findRow( evt );
        // Clicks below the last bar are ignored.
        if (row < 0) return;
        selectTreeNode(row);
      }
    }
    
    /***************************************************************************
     * Handle keyboard 
     **************************************************************************/
    private class ChartKeyAdapter extends KeyAdapter {

      /**
       * Set while a keyboard-triggered tooltip is showing, so the next key release hides it.
       */
      private boolean  fShowTooltip = false;

      @Override
      public void keyReleased(KeyEvent e) {
        // Hide tooltip when a key is released
        if ( fShowTooltip ) {
          AccessibilityUtils.hideStandardToolTip( CrossprocessChartWidget.this );
          fShowTooltip = false;
        }
        // Handle event when user uses the <down> <up> keys
        if ( (e.getKeyCode() == KeyEvent.VK_DOWN)  || (e.getKeyCode() == KeyEvent.VK_UP) ) {
          int offset = 1;  // Move down if <down>
          int def = 0;
          if ( e.getKeyCode() == KeyEvent.VK_UP )  {
            offset = -1;
            def = fBars.size() - 1;
          }
          
          // Default when up or down is the bottom or top of list           
          int row = findSelectedRow();
          if ( row == -1 ) 
            row = def;
          
          int nextRow = row + offset; 
          
          // Beyond limits so set to default
          if ((nextRow < 0) || (nextRow >= fBars.size()))
            nextRow = def;

          // Moving down from the last row or up from the first lands on def, the first row for
          // down and the last for up, so navigation wraps around.
          selectTreeNode( nextRow );
          
          // Update accessible component name for assistive technologies
          CrossprocessTreeData data = findDataForRow( nextRow );
          // Clearing the name first makes the following set a real change, so a property change is
          // fired even if the text repeats the old name.
          getAccessibleContext().setAccessibleName("");
          getAccessibleContext().setAccessibleName(data.getBarTextSelected()); 
          
        }
        // Show the tooltip of the selected row when the VPAT info key is released
        else if (KeyboardAccessDefinitions.isVpatInfoKey(e)) {
          int row = findSelectedRow();
          if ( row >= 0) {
            // The tooltip is anchored at the centre of the selected row, as if the mouse were
            // hovering there.
            AccessibilityUtils.showStandardToolTip( CrossprocessChartWidget.this, findRowCenter(row));
            fShowTooltip = true;
          }
        }
      }
      
    }
  }
   
  /***************************************************************************
   * Comparator used to sort nodes by their duration in descending order
   **************************************************************************/  
  private class DurationComparator implements Comparator<DefaultMutableTreeNode> {

    public int compare (DefaultMutableTreeNode n1, DefaultMutableTreeNode n2)  {
      int duration1 = getDuration(n1);
      int duration2 = getDuration(n2);
      // Subtraction sorts longest first; Collections.sort is stable, so equal durations keep their
      // breadth-first order.
      return duration2-duration1;
    }
    
    private int getDuration(DefaultMutableTreeNode node) {
      // A node with no user object counts as zero and sorts after any positive duration.
      int retValue = 0;
      CrossprocessTreeData n1Data = (CrossprocessTreeData) node.getUserObject();
      if (n1Data != null)
        retValue = (int)n1Data.getDisplayDuration(fDurationStyle);
      
      return retValue;
    }
  }

}
