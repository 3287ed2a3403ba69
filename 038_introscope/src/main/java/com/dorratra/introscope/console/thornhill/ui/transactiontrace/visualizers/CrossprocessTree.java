/*
 * Builds a Swing tree of cross-process trace entries with its own tree UI and cell renderer, and
 * passes selection and expand/collapse events on to the owning viewer's detail pane and chart
 * panel. The constructor registers CrossprocessTreeUI in UIManager under a private UI class ID
 * before it creates the JTree, so the tree's UI lookup resolves to that class. refreshTree repeats
 * the registration and reapplies the icons, indent and line color. The nested model holds view
 * state: the selected node, a running total duration, and the display and duration style keys that
 * CrossprocessTreeData reads to build its labels. The renderer chooses each row's icon and tooltip
 * from the node's error, slow and orphan state.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers;

import com.dorratra.ui.vpat.Messages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class CrossprocessTree implements TreeSelectionListener, TreeExpansionListener {
	private JTree fTree;
	private CrossprocessTransactionTraceViewer fParent;
	private CrossprocessInputHandler fInputHandler;

	/**
	 * Static icons, loaded once and shared by every tree instance and renderer.
	 */
	private static final ImageIcon sSlowIcon =CrossprocessUtils.getImageIcon("/images/slow.png");
	private static final ImageIcon sItemIcon = CrossprocessUtils.getImageIcon("/images/item.png");
	private static final ImageIcon sOrphanIcon = CrossprocessUtils.getImageIcon("/images/orphan.png");
	private static final ImageIcon sErrorIcon = CrossprocessUtils.getImageIcon("/images/error.png");
	
	/**
	 * CrossProcessTreeImpl returns this from getUIClassID, and installNewUI maps it to
	 * CrossprocessTreeUI's class name, so UIManager builds the custom UI for this tree.
	 */
	private static final String kUIClassID = "SequenceTreeUI";
	

	public CrossprocessTree(CrossprocessTransactionTraceViewer parent) {
		fParent = parent;
		//Regular list tree
		installNewUI(CrossprocessTreeUI.class);
		fTree = new CrossProcessTreeImpl(new CrossprocessUITreeModel(null));
		setTreeUI();
		
		DefaultTreeCellRenderer renderer = new CrossprocessTreeCellRenderer();
		renderer.setTextNonSelectionColor(KCrossprocessConstants.kTreeTextColor);
		fTree.setCellRenderer(renderer);
		
		//Attach handlers
		fTree.addTreeSelectionListener(this);
		fTree.addTreeExpansionListener(this);
		
		// The one handler serves as both mouse and key listener, and the renderer also asks it
		// whether keyboard tooltips are on.
		fInputHandler = new CrossprocessInputHandler(fParent);
		fTree.addMouseListener(fInputHandler);
		fTree.addKeyListener(fInputHandler);
		// When the tree gains focus with nothing selected, row 0 is selected so keyboard
		// navigation has a starting point.
		fTree.addFocusListener( new FocusAdapter() {
				public void focusGained( FocusEvent e ) {
					if( fTree.getSelectionCount() == 0) {
						fTree.setSelectionRow( 0 );
					}
				}
			});
		// Without this registration, the tooltip text the renderer sets on each row would never be
		// shown.
		ToolTipManager.sharedInstance().registerComponent(fTree);
	}
	
	protected JTree getTree() {
		return fTree;
	}
	
	protected CrossprocessUITreeModel getModel() {
		return (CrossprocessUITreeModel)fTree.getModel();
	}
	
	protected void expandAll() {
		// getRowCount is read again on every pass, so rows revealed by expanding row i are visited
		// and expanded as well, and the loop ends with the whole tree open.
		for( int i = 0; i < fTree.getRowCount(); i++ ) {
	         fTree.expandRow( i );
		 }
	}
	
	protected void selectNode( TreePath treePath) {
		fTree.setSelectionPath( treePath );
		fTree.scrollPathToVisible( treePath );
	}

	private void setTreeUI() {
		final ImageIcon imageIcon = CrossprocessUtils.getImageIcon("/images/expand.png");
		// The cast holds only because installNewUI registered CrossprocessTreeUI before the
		// current UI was created.
		CrossprocessTreeUI ui = (CrossprocessTreeUI)fTree.getUI();
		//Never show the expanded icon.
		//Show a > icon when collapsed
		ui.setExpandedIcon(null);
		ui.setCollapsedIcon(imageIcon);
		// Children are indented 45 pixels to the right of their parent's leg.
		ui.setRightChildIndent(45);
		ui.setLineColor(KCrossprocessConstants.kDarkBlueColor);
	}
	
	protected void refreshTree() {
		installNewUI( CrossprocessTreeUI.class );
		// updateUI creates a fresh UI instance with default icons and colors, so setTreeUI has to
		// run after it, not before.
		fTree.updateUI();
		setTreeUI();
		fTree.repaint();
		fTree.revalidate();
	}
	
	private void installNewUI(Class<CrossprocessTreeUI> ui) {
		String name = ui.getName();
		// Two entries are set: the class name maps to the class object, and the UI class ID maps
		// to the class name. UIManager resolves the ID through both to find the class and calls
		// its static createUI.
		UIManager.put(name, ui);
		UIManager.put(kUIClassID, name);

	}
	
	public static class CrossprocessUITreeModel extends DefaultTreeModel {

		private static final long serialVersionUID = 1893212312903843757L;
		private long fTotalDuration;
		private CrossprocessTreeData fSelectedNode;
		/**
		 * The display style values are the keys under which CrossprocessTreeData stores its
		 * labels. For the duration style, "Selection_Label_Full" selects full duration and any
		 * other value selects net duration.
		 */
		private String fDisplayStyle = "Selection_Label_Automatic";
		private String fDurationStyle = "Selection_Label_Full";
		
		public CrossprocessUITreeModel(TreeNode root) {
			super(root);
		}
		
		public long getTotalDuration() {
			return fTotalDuration;
		}
		
		public void setTotalDuration(long duration) {
			fTotalDuration = duration;
		}
		
		/**
		 * Adds to the running total, while setTotalDuration replaces it, for example to reset it
		 * to 0.
		 */
		public void addDuration(long duration) {
			fTotalDuration += duration;
		}
		
		public CrossprocessTreeData getSelectedNode() {
			return fSelectedNode;
		}
		
		public void setSelectedNode(CrossprocessTreeData node) {
			fSelectedNode = node;
		}
		
		public String getDisplayStyle() {
			return fDisplayStyle;
		}
		
		public void setDisplayStyle( String style ) {
			fDisplayStyle = style;
		}
		
		public String getDurationStyle() {
			return fDurationStyle;
		}
		
		public void setDurationStyle( String style ) {
			fDurationStyle = style;
		}

	}

	public void valueChanged(TreeSelectionEvent e) {
		// This reads the tree's current last selected node rather than the event's path, so a
		// cleared selection arrives here as null.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)fTree.getLastSelectedPathComponent();
		if (node == null) return; // when list changed to null node
		CrossprocessTreeData nodeInfo = (CrossprocessTreeData) node.getUserObject();
		getModel().setSelectedNode( nodeInfo);
		// The chosen node's data is pushed to the detail pane, then the chart is repainted and
		// scrolled to the node's row.
		fParent.getDetailViewPane().updateData(nodeInfo);
		fParent.getChartPanel().repaintBarChart();
		fParent.getChartPanel().makeRowVisible( node );
	}

	@Override
	public void treeExpanded(TreeExpansionEvent event) {
		// Expanding or collapsing changes which rows are visible, so the bar chart is rebuilt to
		// match.
		fParent.getChartPanel().updateBarChart();
		
	}

	@Override
	public void treeCollapsed(TreeExpansionEvent event) {
		fParent.getChartPanel().updateBarChart();
	}
	

	public static class CrossprocessTreeUI extends BasicTreeUI {

		/**
		 * paintHorizontalPartOfLeg sets this just before calling super, which calls
		 * paintHorizontalLine, so the flag carries the node's orphan state between those two
		 * calls.
		 */
		private boolean fPaintDashedLine;
		/**
		 * UIManager calls this static factory by reflection through the registered class.
		 */
		public static ComponentUI createUI(JComponent c) {
			return new CrossprocessTreeUI();
		}

		public void installUI(JComponent c) {
			super.installUI(c);
		}

		public void uninstallUI(JComponent c) {
			super.uninstallUI(c);
		}

		protected int getHorizontalLegBuffer() {
			// Leaves a 4-pixel gap between the end of a horizontal leg and the node's icon.
			return 4;
		}

		protected void paintHorizontalLine(Graphics g, JComponent c, int y, int left, int right) {
			if (fPaintDashedLine) {
				super.drawDashedHorizontalLine(g, y, left, right );
			} else {
				super.paintHorizontalLine(g,c,y,left,right);
			}
			// After the line, a 4x4 dot is drawn at the left end and an arrowhead at the right.
			// For example, with y=10 and right=50, the segments run (50,10)-(48,12),
			// (50,10)-(48,8) and (48,8)-(48,12).
			g.fillOval(left - 2, y - 2, 4, 4);
			g.drawLine(right, y, right - 2, y + 2);
			g.drawLine(right, y, right - 2, y - 2);
			g.drawLine(right - 2, y - 2, right - 2, y + 2);
		}

		protected void paintVerticalLine(Graphics g, JComponent c, int x, int top, int bottom) {
			super.paintVerticalLine(g, c, x, top, bottom);
		}

		// Orphan nodes get a dashed horizontal leg
		protected void paintHorizontalPartOfLeg(Graphics g, Rectangle clipBounds,
				Insets insets, Rectangle bounds, TreePath path, int row,
				boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf) {

			DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
			// Every node's user object must be a CrossprocessTreeData here; unlike the renderer,
			// this method does no instanceof check.
			CrossprocessTreeData nodeInfo = (CrossprocessTreeData)node.getUserObject();		
			
			if (!nodeInfo.isOrphan()) {
				fPaintDashedLine = false;				
			} else {
				fPaintDashedLine = true;				
			}
			super.paintHorizontalPartOfLeg(g, clipBounds, insets, bounds, path, row, isExpanded, hasBeenExpanded , isLeaf);

		}

		// Orphan nodes get no vertical leg
		protected void paintVerticalPartOfLeg(Graphics g, Rectangle clipBounds,
				Insets insets, TreePath path) {

			DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
			CrossprocessTreeData nodeInfo = (CrossprocessTreeData)node.getUserObject();		
			
			// With the vertical part skipped, an orphan shows only its dashed horizontal leg.
			if (!nodeInfo.isOrphan()) {
				super.paintVerticalPartOfLeg(g, clipBounds, insets, path);				
			} 
		}
		
		public void setLineColor(Color color) {
			// BasicTreeUI's hash color is the color used for the tree's connecting lines.
			super.setHashColor(color);
		}
		
	}

	/**
	 * The only change from JTree is the UI class ID, so UIManager resolves CrossprocessTreeUI for
	 * this tree.
	 */
	private class CrossProcessTreeImpl extends JTree {

		private static final long serialVersionUID = 4174865521257173348L;

		public CrossProcessTreeImpl(CrossprocessUITreeModel treeModel) {
			super(treeModel);
		}

		public String getUIClassID() {
			return kUIClassID;
		}
	}
	
	public class CrossprocessTreeCellRenderer extends DefaultTreeCellRenderer {

		private static final long serialVersionUID = 1184203528392372224L;
		/**
		 * A null value means no dashed focus rectangle is drawn in paintComponent.
		 */
		private Color fBorderFocusColor;
		public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected,
        final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
			// Off the event thread, the configuration is deferred with invokeLater, and this
			// renderer is returned with whatever state it last held.
			if( SwingUtilities.isEventDispatchThread() ) {
				doGetTreeCellRendererComponent( tree, value, selected, expanded, leaf, row, hasFocus );
			} else {
				SwingUtilities.invokeLater( new Runnable() {
						public void run() {
							doGetTreeCellRendererComponent( tree, value, selected, expanded, leaf, row, hasFocus );
						}
						}
					);
			}
			return this;
		}
		 
		private void doGetTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
									boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			
			// No focus gives no rectangle. Focus on a selected row uses the selection border
			// color, and focus on an unselected row uses the selection background color.
			if (!hasFocus) {
				this.fBorderFocusColor = null;
			} else if (sel) {
				this.fBorderFocusColor = UIManager.getColor("Tree.selectionBorderColor");
			} else {
				this.fBorderFocusColor = UIManager.getColor("Tree.selectionBackground");
			}
		
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
			Object userObject = node.getUserObject();
			if (userObject instanceof CrossprocessTreeData) {
				CrossprocessTreeData nodeInfo = (CrossprocessTreeData) node.getUserObject();	
				String toolTipText;
				
				String error = nodeInfo.getError();
				
				// The checks run in order of precedence: an error wins over slow, and slow wins
				// over orphan. For example, a slow orphan gets the slow icon and tooltip.
				if (error != null && !error.equals("")) {
					setIcon(sErrorIcon);
					toolTipText = Messages.getString("SequenceView.ProcessType.Error");
				} else if (nodeInfo.isSlow()) {
					setIcon(sSlowIcon);
					toolTipText = Messages.getString("SequenceView.ProcessType.Slow");
				} else if (nodeInfo.isOrphan()) {
					setIcon(sOrphanIcon);
					toolTipText = Messages.getString("SequenceView.ProcessType.Orphan");
				} else {
					setIcon(sItemIcon);
					toolTipText = Messages.getString("SequenceView.ProcessType.Regular");
				}
				String attributeText = nodeInfo.getToolTipText();
				// In keyboard tooltip mode, an extra line naming the node type is inserted into
				// the attribute tooltip.
				if( fInputHandler.useKeyboardTooltip()) {
					String tooltipTypeName = Messages.getString("SequenceView.ProcessType.Name");
					attributeText = CrossprocessUtils.insertLineIntoToolTip( attributeText,
							CrossprocessUtils.makeToolTipLine(tooltipTypeName, toolTipText) );
				}
				setToolTipText(attributeText );
				
			} else {
				// For any other user object, the icon and tooltip are left as the superclass set
				// them, and only a warning is logged.
				CrossprocessUtils.getOutput().warn("Error: Node is a string:" + userObject);
			}
			
			int subItems = node.getChildCount();
			
			Font newFont = CrossprocessUtils.getBaseFont();
			// A collapsed node with children is shown in bold to signal hidden children.
			if (!expanded && subItems > 0) {
				newFont = CrossprocessUtils.getBoldFont();
			}
			setFont(newFont);	
		}
		
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (this.fBorderFocusColor != null) {
				g.setColor(this.fBorderFocusColor );
				// delta skips the icon and the gap so the dashed rectangle frames only the text.
				// For example, a 16-pixel icon with a gap of 4 starts the rectangle at x=20, with
				// width getWidth()-21.
				int delta = getIcon().getIconWidth() + getIconTextGap();
				BasicGraphicsUtils.drawDashedRect(g, delta, 1, getWidth() - delta - 1, getHeight() - 2);
			}
		}
	}

}
