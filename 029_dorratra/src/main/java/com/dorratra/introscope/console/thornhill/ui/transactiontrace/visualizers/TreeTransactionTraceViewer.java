/*
 * Shows one or more transaction traces as a Swing tree of called components, with a header pane
 * above and a split pane below that puts the tree over a detail pane. displayTransactionTraceData
 * stores the traces and calls refreshTransactionTraceData. That method builds the root tree node
 * from a summary, which is either the single trace or one aggregate tree merged by resource across
 * all traces. Child nodes are created only when LazyLoadingTraceNode.expand runs, and expand calls
 * generateComponentTraceTree again for each sub node. A node's bullet colour depends on its
 * percentage: above 25 is red, above 9 is yellow, and anything else is green; a keyboard toggle
 * replaces the bullets with colour words. Selecting a node passes its trace and node to the detail
 * pane.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers;

import com.dorratra.introscope.console.thornhill.ui.agent.ILazyLoadingTreeNode;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.ComponentNode;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TimeUnitsHelper;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TransactionTraceViewController;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers.weddingcake.ComponentDetailPane;
import com.dorratra.introscope.console.thornhill.ui.util.LazyExpandingTreeListener;
import com.dorratra.introscope.spec.server.beans.event.IEventData;
import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;
import com.dorratra.wilyassert.Assertion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class TreeTransactionTraceViewer extends ATransactionTraceViewer {

	private static final long serialVersionUID = 4119936895373331040L;

	/**
	 * A node whose percentage is strictly above this value is shown as red, so exactly 25 is still
	 * yellow.
	 */
	private static final int kComponentDurationThresholdRed = 25;

	/**
	 * Percentages from 10 to 25 are yellow, and 9 or less is green.
	 */
	private static final int kComponentDurationThresholdYellow = 9;

	private static final Color kColorGreen = KWilyUserInterfaceConstants.kSharedUnderThresholdColor;

	private static final Color kColorYellow = KWilyUserInterfaceConstants.kSharedWarningThresholdColor;

	private static final Color kColorRed = KWilyUserInterfaceConstants.kSharedDangerThresholdColor;

	/**
	 * Painted in front of each label in the node's colour, but only when VPAT mode is off.
	 */
	private static final String kBulletString = "\u2022";    // "U+2022";

	/**
	 * Points added to the label font size to size the bullet; paintComponent and getPreferredSize
	 * both use it, so the width reserved matches what is drawn.
	 */
	private static final int kLargeFontPointIncrement = 16;

	/**
	 * Pixel position of the split divider, which gives the height of the tree area before the user
	 * moves it.
	 */
	private static final int kDefaultHeight = 200;

	/**
	 * Replaced with a newly built tree on every refresh.
	 */
	private LazyLoadingTraceNode fComponentTreeRoot;

	private JTree fComponentTree;

	private HeaderPane fHeaderPane;

	/**
	 * Stays null until the first non-empty display call and again after teardown; while it is
	 * null, refresh does nothing.
	 */
	private IEventData[] fEventData = null;

	private ComponentDetailPane fDetailPane;

	/**
	 * Shared between the renderer's two halves: doGetTreeCellRendererComponent sets it and
	 * paintComponent reads it. It therefore holds the state of whichever row was configured last.
	 */
	private Color fBorderFocusColor = null;

    /**
     * When true, labels start with a colour word and no bullet is painted; the key listener flips
     * it.
     */
    private boolean fVpatMode;

	@Override
	protected void noticeInitialized() {
		setName(fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("TreeView"));
		setMultipleTransactionViewingSupported(true);
		setBorder(new EmptyBorder(2, 2, 2, 2));

		this.setLayout(new BorderLayout());
		this.fHeaderPane = new HeaderPane(this.fGenericServices.IGenericServices_getStringLocalizer(), this.fTimeUnits);
		
		add(this.fHeaderPane, BorderLayout.NORTH);
        AccessibilityUtils.setWilyOnFocusBorder(this.fHeaderPane);

		fComponentTree = new JTree();
		JScrollPane treeScrollPane = new JScrollPane(fComponentTree,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		((javax.swing.tree.DefaultTreeModel) fComponentTree.getModel()).setRoot(null);
		fComponentTree.setCellRenderer(new ComponentNodeCellRenderer());
		fDetailPane = new ComponentDetailPane(this.fGenericServices, this.getTransactionTracerUserInterface(), this.fTimeUnits);

		TreeSelectionModel treeSelectionModel = new DefaultTreeSelectionModel();
		treeSelectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		fComponentTree.setSelectionModel(treeSelectionModel);
		fComponentTree.addTreeSelectionListener(new ComponentTreeSelectionListener());

        // If the tree gains focus with nothing selected, row 0 is selected, so keyboard users land
        // on a node and the selection listener fills the detail pane.
        fComponentTree.addFocusListener( new FocusListener() {
                public void focusGained(FocusEvent e) {
                    if (fComponentTree.getSelectionCount() == 0 ) {
                        fComponentTree.setSelectionRow(0);
                    }
                }
                public void focusLost(FocusEvent e) {
                }
	    } );
	    
        fComponentTree.addKeyListener( new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                /* toggle VPAT mode each time the VPAT info key is entered */
                if( KeyboardAccessDefinitions.isVpatInfoKey( e ))
                {
                    // After the flip, row 0 is selected again and updateUI is called so that every
                    // row is re-rendered with or without colour words.
                    TreeTransactionTraceViewer.this.fVpatMode = !TreeTransactionTraceViewer.this.fVpatMode;
                    TreeTransactionTraceViewer.this.fComponentTree.clearSelection();
                    TreeTransactionTraceViewer.this.fComponentTree.setSelectionRow(0);
                    TreeTransactionTraceViewer.this.fComponentTree.updateUI();
                    TreeTransactionTraceViewer.this.fComponentTree.repaint();
                    TreeTransactionTraceViewer.this.revalidate();
                }
            }
        });
		
		JScrollPane detailScroller = new JScrollPane(this.fDetailPane,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
				treeScrollPane, detailScroller);
		split.setOneTouchExpandable(true);
		// Setting the last location as well means a one-touch collapse and restore returns to the
		// same 200 pixels.
		split.setDividerLocation(kDefaultHeight);
		split.setLastDividerLocation(kDefaultHeight);
		this.add(split, BorderLayout.CENTER);
	}

	/**
	 * The time units are taken from the data model first, so labels built during refresh use the
	 * console's current units.
	 */
	@Override
	public void displayTransactionTraceData(TransactionTraceData[] data) {
		// make sure time units helper is in sync with the console
		this.fTimeUnits = this.getViewController().getTransactionTraceDataModel().getTimeUnitsHelper();
		// Array equals is a reference comparison, so a new array holding the same traces still
		// triggers a rebuild. An empty array leaves the current view unchanged.
		if ((data.length > 0) && !data.equals(fEventData)) {
			fEventData = (IEventData[]) data;
			this.fHeaderPane.setData(fEventData);
			Component[] componentPairPanels = this.fHeaderPane.getComponents();
			// The header pane is expected to have at least one child after setData. The first
			// child's accessible name is copied onto the pane so that screen readers announce it.
			if (componentPairPanels[0].getAccessibleContext().getAccessibleName() != null) {
				AccessibilityUtils.setAccessibleName(this.fHeaderPane, componentPairPanels[0].getAccessibleContext().getAccessibleName());
			}
			refreshTransactionTraceData();
		}
	}

	@Override
	public void refreshTransactionTraceData() {
		if (fEventData != null) {
			IEventData summaryData = getEventsSummary();
			// The summary root acts both as the node and as the reference duration for
			// percentages.
			fComponentTreeRoot = generateComponentTraceTree(summaryData.getRootDataNode(), summaryData.getRootDataNode(), summaryData);
			// The root's children are built straight away. Afterwards the first child's path is
			// expanded, so two levels are visible after every refresh and any earlier expansion
			// state is lost.
			fComponentTreeRoot.expand(true);
			javax.swing.tree.DefaultTreeModel treeModel = (javax.swing.tree.DefaultTreeModel) fComponentTree.getModel();
			treeModel.setRoot(fComponentTreeRoot);
			fComponentTree.addTreeWillExpandListener(new LazyExpandingTreeListener());
			if (fComponentTreeRoot.getChildCount() > 0) {
				fComponentTree.expandPath(new TreePath(((javax.swing.tree.DefaultMutableTreeNode)fComponentTreeRoot.getFirstChild()).getPath()));
			}
		}
	}

	/**
	 * Returns a IEventData that, if necessary, aggregates and summarizes
	 * the data of all selected traces, assumes that the selected data will be from the same transaction,
	 * that is, the root of all trees will be the same
	 * @return IEventData the data to be displayed in this view
	 */
	private IEventData getEventsSummary() {
		// With a single trace no aggregation happens, and its own root is returned unchanged.
		if (fEventData.length == 1) {
			return fEventData[0];
		}

		TimeUnitsHelper unitHelper = new TimeUnitsHelper(1L);
		// always want root duration and timestamp in millisecs
		AggregateEventDataNode root = new AggregateEventDataNode("Root", 0L, Long.MAX_VALUE, true);

		// copy the root name, duration and timestamp, etc
		for (int i = 0; i < fEventData.length; i++) {
			// Each trace's tree is merged under the synthetic root, and the root also gathers that
			// trace's root duration and start time in milliseconds.
			addEventDataToTree(root, fEventData[i].getRootDataNode());
			root.addDuration(unitHelper.getDuration(fEventData[i].getRootDataNode()));
			root.addTimestamp(unitHelper.getStartTime(fEventData[i].getRootDataNode()));
		}

		// if all traces share a single top-level node, use it as the root
		if (root.getSubNodeCount() == 1) {
			// For example, if three traces all start at the same resource, the synthetic root has
			// one sub node and that node becomes the root. If two traces start at different
			// resources, the synthetic "Root" stays on top with two children.
			root = (AggregateEventDataNode)root.getSubNode(0);
		}
		
		return new AggregateEventData(null, (IEventDataNode)root, unitHelper.getDuration((IEventDataNode)root));
	}

	/**
	 * Adds another transaction trace data as a subtree to a summary of all traces.  The added subtree may have a duplicate
	 * stem of the same component so these can become a single aggregate data node.
	 * @param parent the node to become the new parent of the subtree
	 * @param newNode the new data to be added to the summarized tree
	 */
	private void addEventDataToTree(AggregateEventDataNode parent, IEventDataNode newNode) {
		AggregateEventDataNode subNode = parent.getSubNode(newNode.getResource());
		if (subNode == null) {
			subNode = new AggregateEventDataNode(newNode);
			parent.addSubNode(subNode);
		} else {
			subNode.addNodeToAggregate(newNode);
		}

		int subnodeCount = newNode.getSubNodeCount();
		for (int i=0; i < subnodeCount; i++) {
			addEventDataToTree(subNode, newNode.getSubNode(i));
		}
	}
	
	/**
	 * Builds a single tree node, not a subtree. Its call text starts with the Method parameter
	 * unless the resource string already contains it. URL and SQL values are then added with '|'
	 * as separator, and the URL Query is added after '?'.
	 */
	private LazyLoadingTraceNode generateComponentTraceTree(IEventDataNode eventData, IEventDataNode rootEventData, IEventData summaryData) {
		Assertion.wilyAssert(eventData != null);

		long duration = this.fTimeUnits.getDuration(eventData);
		BigDecimal percentage = getDurationPercentage(duration, this.fTimeUnits.getDuration(rootEventData));

		StringBuffer sbComponentCall = new StringBuffer();
		String resource = eventData.getResource();
		String methodCall = eventData.getParameterValue("Method");
		// Needs a non-null resource, because indexOf is called on it whenever a Method parameter
		// exists.
		if ((methodCall != null) && resource.indexOf(methodCall) == -1) {
			sbComponentCall.append(methodCall);
		}

		// The parts appear in the order getParameterNames iterates, so the URL Query only follows
		// its URL if the names come in that order.
		Iterator it = eventData.getParameterNames().iterator();
		while (it.hasNext()) {
			String paramName = it.next().toString();
			if (paramName.equals("URL") || paramName.equals("Prepared SQL") || paramName.equals("Dynamic SQL")) {
                if(sbComponentCall.length() > 0) {
                    sbComponentCall.append('|');
                }
				sbComponentCall.append(eventData.getParameterValue(paramName));
			} else if (paramName.equals("URL Query")) {
				sbComponentCall.append('?').append(eventData.getParameterValue(paramName));
			}
		}

		Object userObject = new ComponentNode(summaryData,
											  eventData,
											  sbComponentCall.toString(),
											  percentage.toString(),
											  String.valueOf(this.fTimeUnits.getDuration(eventData)),
											  eventData.getResource());

		// The node starts without children; expand adds them later.
		return new LazyLoadingTraceNode(userObject, rootEventData, eventData, summaryData);
	}

	/**
	 * One renderer instance draws every row. The configure step stores the colour, percentage and
	 * selection, and paintComponent draws the bullet and text itself from those values.
	 */
	private class ComponentNodeCellRenderer extends DefaultTreeCellRenderer {

		private static final long serialVersionUID = -1025099561150759516L;

		/**
		 * Only the colour constructor sets this. The viewer uses the no-argument constructor, so
		 * here it stays null and the background is never overridden.
		 */
		Color backgroundColor;

		int percentage;

		private Color fColor;

		public ComponentNodeCellRenderer(Color color) {
			this();
			backgroundColor = color;
		}

		public ComponentNodeCellRenderer() {
			super();
			return;
		}

		/**
		 * When called off the event dispatch thread, configuration is queued onto it, and this
		 * renderer is returned still holding the previous row's state.
		 */
		public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
			if (SwingUtilities.isEventDispatchThread())
				return this.doGetTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			else {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						doGetTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
					}
				});
				return this;
			}
		}

		public Component doGetTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			// Stored in the inherited protected field that paintComponent reads to choose the text
			// colour.
			super.selected = selected;

			// There is no focus border without focus. A focused, selected row uses the selection
			// border colour, and a focused, unselected row uses the selection background colour.
			if (!hasFocus)
				TreeTransactionTraceViewer.this.fBorderFocusColor = null;
			else if (selected)
				TreeTransactionTraceViewer.this.fBorderFocusColor = UIManager.getColor("Tree.selectionBorderColor");
			else
				TreeTransactionTraceViewer.this.fBorderFocusColor = UIManager.getColor("Tree.selectionBackground");

			Component returnValue = null;

			if ((value != null) && (value instanceof DefaultMutableTreeNode)) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
				Object userObject = node.getUserObject();

				String colorText = "";
				//
				// Configure the label in our own specific way
				//
				if (userObject instanceof ComponentNode) {
					ComponentNode snThisNode = (ComponentNode) userObject;
					// The percentage string is parsed as an integer, so a string that is not an
					// integer throws NumberFormatException.
					percentage = new Integer(snThisNode.getPercentage()).intValue();

					// set bullet and text color
					if (percentage > kComponentDurationThresholdRed) {
						// In VPAT mode fColor is left as it was, but no bullet is painted then.
						if (fVpatMode) {
							colorText = com.dorratra.ui.vpat.Messages.getString("TransactionTree.RedColor");
						}
						else {
						fColor = kColorRed;
						}
					} else if (percentage > kComponentDurationThresholdYellow) {
						if (fVpatMode) {
							colorText = com.dorratra.ui.vpat.Messages.getString("TransactionTree.YellowColor");
						}
						else {
							fColor = kColorYellow;
						}
					} else {
						if (fVpatMode) {
							colorText = com.dorratra.ui.vpat.Messages.getString("TransactionTree.GreenColor");
						}
						else {
							fColor = kColorGreen;
						}
					}
					
                    // The '|' separator is only added when there is a colour word.
                    if(!colorText.equals(""))
                    	colorText += " |";
					
					// set text
					if (snThisNode.getPath().indexOf(snThisNode.getCall()) > -1)
						super.setText(colorText + " " + snThisNode.getPercentage() + "% - " + snThisNode.getPath() + " " + fTimeUnits.getDuration(snThisNode.getEventDataNode()) + "(" + fTimeUnits.getUnitsLabel() + ")");
					else {
						// The label has the form "<colour |> <pct>% - <path> <duration>(<units>)",
						// and the call is added after '|' only when the path does not already
						// contain it.
						String str = colorText + " " + snThisNode.getPercentage() + "% - " + snThisNode.getPath() + "|"
						+ snThisNode.getCall() + " " + fTimeUnits.getDuration(snThisNode.getEventDataNode()) + "(" + fTimeUnits.getUnitsLabel() + ")";
						super.setText(str.toString());
					}
				}

				if (this.backgroundColor != null)
					this.setBackground(this.backgroundColor);

				// The border is cleared because focus is drawn by hand in paintComponent.
				this.setBorder(BorderFactory.createEmptyBorder());

				this.repaint();
			}

			returnValue = this;

			return returnValue;
		}

		/**
		 * Draws everything itself without calling super, so no icons or default background appear.
		 * In normal mode the bullet is drawn in the enlarged font and the text starts after the
		 * bullet width plus 2 pixels. In VPAT mode the text starts at 2 pixels.
		 */
		public void paintComponent(final Graphics g) {
			Font font;
			FontMetrics fm;
			int h = 0;
			int w = 0;
			int x = 0;

			font = this.getFont();
			fm = this.getFontMetrics(font);
			h = fm.getAscent();
			x = 0;

			// draw bullet
			if(!TreeTransactionTraceViewer.this.fVpatMode) {
				g.setColor(fColor);
				Font largeFont = new Font(font.getName(), font.getStyle(), font.getSize() + kLargeFontPointIncrement);
				g.setFont(largeFont);
				fm = this.getFontMetrics(largeFont);
				// The bullet baseline is half the large font's ascent plus 4. For example, a
				// 12-point font gives a 28-point bullet, and if that font's ascent is 26, the
				// baseline is at 17.
				h = fm.getAscent() / 2 + 4;
				g.drawString(kBulletString, x, h);
				// compute width and set position for drawing text
				w = fm.stringWidth(kBulletString) + 2;
				x += w;
			}
			else {
				x += 2;
			}

			// draw text
			Color fontColor = (super.selected) ? getTextSelectionColor() : getTextNonSelectionColor();
			g.setColor(fontColor);
			g.setFont(font);
			fm = this.getFontMetrics(font);
			h = fm.getAscent() + 1;
			g.drawString(getText(), x, h);

			if (TreeTransactionTraceViewer.this.fBorderFocusColor != null) {
				g.setColor(TreeTransactionTraceViewer.this.fBorderFocusColor);
				int thisWidth = getWidth();
				int thisHeight = getHeight();
				// The dashed rectangle shows the focus border chosen during configuration.
				BasicGraphicsUtils.drawDashedRect(g, 0, 0, thisWidth - 1, thisHeight);
			}
		}

		/**
		 * The width is the text width plus the bullet width plus 2, even in VPAT mode. The height
		 * is the normal font's height plus 1.
		 */
		public Dimension getPreferredSize() {
			String text = getText();
			int w = 0;
			int h = 0;
			int w2 = 0;

			Font font = this.getFont();
			Font largeFont = new Font(font.getName(), font.getStyle(), font.getSize() + kLargeFontPointIncrement);
			FontMetrics fm = this.getFontMetrics(font);
			h = fm.getHeight() + 1;
			w = fm.stringWidth(text);
			fm = this.getFontMetrics(largeFont);
			w2 = fm.stringWidth(kBulletString) + 2;
			return new Dimension (w + w2, h);
		}
	}

	/**
	 * Drops the tree and data references, so later refresh calls do nothing; the header and detail
	 * panes are not touched.
	 */
	@Override
	public void teardown() {
		this.fComponentTree = null;
		this.fComponentTreeRoot = null;
		this.fEventData = null;
		
		return;
	}

	public boolean isTransactionFilterSupported() {
		return true;
	}

	/**
	 * Clears the detail pane when the selection becomes empty; otherwise it passes the selected
	 * node's trace and event node. The cast relies on every user object being a ComponentNode,
	 * which is true for nodes built by generateComponentTraceTree.
	 */
	private class ComponentTreeSelectionListener implements TreeSelectionListener {

		public void valueChanged(javax.swing.event.TreeSelectionEvent e) {
			TreePath path = e.getNewLeadSelectionPath();
			if (path == null) {
				TreeTransactionTraceViewer.this.fDetailPane.setTransactionComponent(null, null);
				return;
			}
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)path.getLastPathComponent();
			ComponentNode node = (ComponentNode) treeNode.getUserObject();
			TreeTransactionTraceViewer.this.fDetailPane.setTransactionComponent(node.getEventData(), node.getEventDataNode());
		}
	}
	
	/**
	 * Holds its event node, the root node used for percentages, and the summary. Its children are
	 * built once, on the first expand.
	 */
	private class LazyLoadingTraceNode extends DefaultMutableTreeNode implements ILazyLoadingTreeNode {

		private static final long serialVersionUID = 3220722650280102706L;

		private final IEventDataNode fRootEventDataNode;
		
		private final IEventDataNode fEventDataNode;
		
		private final IEventData fSummaryData;
		
		/**
		 * Starts as true for leaves, so expanding a leaf adds nothing, and it stops children from
		 * being added twice.
		 */
		private volatile boolean fExpanded = false;
		
		private final boolean fLeaf;

		public LazyLoadingTraceNode(Object userObject, IEventDataNode rootEventData, IEventDataNode eventData, IEventData summaryData) {
			super(userObject, /*allowChildren = */true);
			this.fSummaryData = summaryData;
			this.fEventDataNode = eventData;
			this.fRootEventDataNode = rootEventData;
			
			// Leaf status comes from the data rather than the current child count, so an
			// unexpanded node with sub nodes still shows an expand handle.
			this.fLeaf = (eventData.getSubNodeCount() == 0);
			this.fExpanded = this.fLeaf;
		}
		
		/**
		 * @return true if the underlying event data node has no sub nodes
		 */
		public boolean isLeaf() {
			return this.fLeaf;
		}
		/**
		 * @see ILazyLoadingTreeNode#expand(boolean)
		 */
		public void expand(boolean synchronous) {
			// The synchronous flag is ignored. When the controller filters zero-duration
			// components, children whose percentage parses to 0 are skipped. Afterwards the model
			// is notified with an empty index array.
			if (this.fExpanded)
				return;
			this.fExpanded = true;
			int calledTraceCount = this.fEventDataNode.getSubNodeCount();
			TransactionTraceViewController viewController = TreeTransactionTraceViewer.this.getTransactionTraceViewController();
			for (int i = 0; i < calledTraceCount; i++) {
				IEventDataNode calledComponentData = this.fEventDataNode.getSubNode(i);
				DefaultMutableTreeNode childNode = generateComponentTraceTree(calledComponentData, this.fRootEventDataNode, this.fSummaryData);
				if ((viewController != null) && viewController.isFilterZeroDurationComponents()) {
					if (Integer.parseInt(((ComponentNode)childNode.getUserObject()).getPercentage()) > 0) this.add(childNode);
				} else {
					this.add(childNode);
				}
			}
			((javax.swing.tree.DefaultTreeModel)TreeTransactionTraceViewer.this.fComponentTree.getModel()).nodesWereInserted(this, new int[0]);
		}


	}
	
	/**
	 * Updates the header's units and rebuilds the whole tree, so every label shows the new units
	 * and expansion returns to the first two levels.
	 */
	@Override
	public void noticeDurationUnitsChange(TimeUnitsHelper fUnits) {
		super.noticeDurationUnitsChange(fUnits);
		this.fHeaderPane.changeHeaderPaneTimeUnits(fUnits.getTimeUnits());
		refreshTransactionTraceData();
		this.revalidate();
		this.repaint();
	}
}
