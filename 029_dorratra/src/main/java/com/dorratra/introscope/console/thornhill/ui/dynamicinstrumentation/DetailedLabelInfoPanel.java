/*
 * Shows a searchable, alphabetically sorted list of label names for one agent beside a grid of the
 * instrumentation criteria of the chosen label. setLabels wraps each name in a WrapperLabel, which
 * caches criteria fetched on demand and holds the selected and tagged flags that the panel's
 * actions set. Choosing one label, or pressing the search button, calls updateInstrumentationInfo,
 * which either shows the cached criteria or starts a LabelInstrumentationInfoController lookup
 * under a progress monitor; choosing several labels shows a single placeholder row instead. The
 * lookup's status callback is posted to the event thread, where it caches the result and fills the
 * grid only if that label is still the one displayed. Callers read the outcome through
 * getSelectedLabels, getTaggedLabels and the exposed actions and grid.
 */
package com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation;

import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.DynamicInstrumentationCriteria;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.IDynamicInstrumentationStatusListener;
import com.dorratra.introscope.console.thornhill.manager.dynamicinstrumentation.LabelInstrumentationInfoController;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.org.apache.lucene.swing.models.ListSearcher;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.ui.swing.grid.Grid;
import com.dorratra.ui.swing.grid.GridColumnSpecification;
import com.dorratra.ui.swing.grid.GridTableCellRenderer;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DetailedLabelInfoPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	private DynamicInstrumentationUserInterface fUserInterface;
	private Component fParentComponent;
	private AgentName fAgentName;
	/**
	 * Every wrapper built by the last setLabels call, in the caller's order; getTaggedLabels scans
	 * this list rather than the searcher's possibly filtered view.
	 */
	private Vector<WrapperLabel> fLabels = new Vector<WrapperLabel>();
	private JTextField fSearchField;
	private JList fLabelList;
	/**
	 * Holds the sorted wrappers; the searcher built on it is the JList's model, so list indices
	 * refer to the current search result, not to this full model.
	 */
	private SortedListModel<WrapperLabel> fLabelListModel;
	private ListSearcher fLabelListSearcher;
	private Grid<DynamicInstrumentationCriteria> fInfoGrid;
	/**
	 * One-element array whose only row carries the multiple-labels message in its class column,
	 * shown whenever more than one label is highlighted.
	 */
	private DynamicInstrumentationCriteria[] fDummyCriterias;

	/**
	 * Monitor of the most recent lookup; each new lookup replaces it, and the helper's callback
	 * calls done on whichever monitor the field holds when the callback runs.
	 */
	private ProgressMonitor fProgressMonitor;
	
	/**
	 * Label whose criteria the grid should show now, or null while the placeholder row is shown;
	 * lookup callbacks compare against it so results for a label no longer displayed are cached
	 * but not drawn.
	 */
	private WrapperLabel fDisplayedItem;
	
	private SelectLabelAction fSelectLabelAction;
	private UnselectLabelAction fUnselectLabelAction;
	
	private TagLabelAction fTagLabelAction;
	
	/**
	 * True only when a non-null mouse listener is passed in; it must be set before initUI because
	 * configureInfoPanel reads it to decide whether to add the leading icon column.
	 */
	private boolean fIsListeningToGrid;
	
	/**
	 * Passes no grid listener, so the grid gets the three class, method and tracer columns.
	 */
	public DetailedLabelInfoPanel(DynamicInstrumentationUserInterface userInterface, Component parentComponent, AgentName agentName){
		fUserInterface = userInterface;
		fParentComponent = parentComponent;
		fAgentName = agentName;
		initUI(null);
	}
	
	public DetailedLabelInfoPanel(DynamicInstrumentationUserInterface userInterface, Component parentComponent, AgentName agentName, MouseListener infoGridListener){
		fUserInterface = userInterface;
		fParentComponent = parentComponent;
		fAgentName = agentName;
		if (infoGridListener != null) {
			fIsListeningToGrid = true;
		}
		initUI(infoGridListener);
	}
	
	/**
	 * Replaces the wrappers instead of updating them, so cached criteria and selected or tagged
	 * flags from an earlier call are lost. Names the collator treats as equal keep only the first
	 * in the list model, while fLabels keeps every copy.
	 */
	public void setLabels(List<String> labels){
		fLabels.clear();
		for(String label : labels){
			fLabels.add(new WrapperLabel(label));
		}
		fLabelListModel.clear();
		fLabelListModel.addAll(fLabels.toArray(new WrapperLabel[0]));
	}
	
	public void addLabelListListener(ListSelectionListener listener){
		fLabelList.addListSelectionListener(listener);
	}
	
	/**
	 * The search row spans four columns at the top; the label list sits in column 0 of the second
	 * row and the info panel spans columns 1 to 3 beside it.
	 */
	private void initUI(MouseListener infoGridListener){
		this.setLayout(new GridBagLayout());
		
		JPanel searchPanel = configureSearchPanel();
		JPanel labelPanel = configureLabelPanel();
		JPanel infoPanel = configureInfoPanel(infoGridListener);
		
		this.add(searchPanel, new GridBagConstraints(0,0,4,1,1.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(6,6,3,0),0,0));
		
		this.add(labelPanel, new GridBagConstraints(0,1,1,1,1.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,new Insets(6,6,3,0),0,0));
		this.add(infoPanel, new GridBagConstraints(1,1,3,1,1.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,new Insets(6,0,3,0),0,0));
		// Read only after all children are added, since the preferred size depends on them; a
		// preferred size of 600 by 250 becomes 650 by 300.
		Dimension prefSize = getPreferredSize();
		setSize(new Dimension(prefSize.width + 50, prefSize.height + 50));
		
		
	}
	
	private JPanel configureSearchPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		panel.add(new JLabel(Messages.getString("DetailedLabelInfoPanel.LabelSearch")), BorderLayout.WEST); //$NON-NLS-1$
		
		fSearchField = new JTextField();
		panel.add(fSearchField, BorderLayout.CENTER);
		
		JButton searchButton = new JButton(Messages.getString("DetailedLabelInfoPanel.GoButton")); //$NON-NLS-1$
		searchButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				try {
					// The text is trimmed and lower-cased before searching, so "  MyLabel " is
					// searched as "mylabel".
					String searchString = fSearchField.getText().trim().toLowerCase();
					fLabelListSearcher.search(searchString);
					
					//clear the instrumentation grid
					fInfoGrid.setData(new ArrayList<DynamicInstrumentationCriteria>());
					// When there are matches, the first match's criteria are loaded without
					// changing the list selection; with no matches the selection is cleared and
					// the grid stays empty.
					if (fLabelListSearcher.getSize() > 0) {
						WrapperLabel item = (WrapperLabel)fLabelListSearcher.getElementAt(0);
						updateInstrumentationInfo(item);
					} else {
						fLabelList.clearSelection();
					}
				} catch (Exception ex) {
				}
			}
			
		});
		panel.add(searchButton, BorderLayout.EAST);
		return panel;
	}

	@SuppressWarnings("unchecked")
	private JPanel configureLabelPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		panel.add(new JLabel(Messages.getString("DetailedLabelInfoPanel.LabelTags")), new GridBagConstraints(0,0,1,1,1.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,new Insets(6,6,3,3),0,0)); //$NON-NLS-1$

		fSelectLabelAction = new SelectLabelAction();
		fSelectLabelAction.setEnabled(false);
		fUnselectLabelAction = new UnselectLabelAction();
		
		fTagLabelAction = new TagLabelAction();
		fTagLabelAction.setEnabled(false);
		
		fLabelListModel = new SortedListModel<WrapperLabel>();
		fLabelListSearcher = new ListSearcher(fLabelListModel);
		fLabelList = new JList(fLabelListSearcher);
		fLabelList.addListSelectionListener(new ListSelectionListener(){

			public void valueChanged(ListSelectionEvent e) {
				JList list = (JList)e.getSource();
				int index = list.getSelectedIndex();
				int selectedLength = list.getSelectedValues().length;
				// An index of -1 means nothing is highlighted, for example after clearSelection;
				// the actions and grid then keep their last state.
				if(index != -1){
					// Enable states and grid contents change only once the selection has
					// settled; events with the adjusting flag true leave them as they are.
					if(!e.getValueIsAdjusting()){
						// getSelectedValue returns the lowest-index highlighted label, so with
						// several highlighted the enable states follow that one.
						WrapperLabel item = (WrapperLabel)list.getSelectedValue();
						// Select and Unselect are kept mutually exclusive from the label's flag;
						// running an action does not re-run this listener, so the states reflect
						// the flags as of the last selection change.
						if (item.isSelected()) {
							fSelectLabelAction.setEnabled(false);
							fUnselectLabelAction.setEnabled(true);
						} else {
							fSelectLabelAction.setEnabled(true);
							fUnselectLabelAction.setEnabled(false);
						}
						// Tag stays disabled once a label is tagged, since none of the panel's
						// actions clears the tag.
						if (item.isTagged()) {
							fTagLabelAction.setEnabled(false);
						} else {
							fTagLabelAction.setEnabled(true);
						}
						
						// One highlighted label shows its own criteria; two or more show the
						// placeholder row.
						if (selectedLength == 1) {
							updateInstrumentationInfo(item);
						} else {
							updateInstrumentationInfo();
						}
					}
				}
			}
			
		});
		fLabelList.setBorder(WilyBorderFactory.createDefaultTitledBorder("")); //$NON-NLS-1$
		fLabelList.setCellRenderer(new LabelListCellRenderer());

		JScrollPane scrollPane = new JScrollPane(fLabelList,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.getViewport().setScrollMode(JViewport.BLIT_SCROLL_MODE);
		// The custom viewport always reports a preferred size of 175 by 200, so the list area does
		// not grow with the number or length of labels; scroll bars appear instead.
		JViewport viewport = new JViewport(){
			private static final long serialVersionUID = 1L;
			public Dimension getPreferredSize() {
				return new Dimension(175,200);
			};
		};
		
		scrollPane.setViewport(viewport);
		// Must follow setViewport so the list is placed inside the custom viewport.
		scrollPane.setViewportView(fLabelList);
		
		panel.add(scrollPane, new GridBagConstraints(0,1,1,1,1.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(2,6,3,3),0,0));
		return panel;
	}

	private JPanel configureInfoPanel(MouseListener infoGridListener) {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		panel.add(new JLabel(Messages.getString("DetailedLabelInfoPanel.LabelInstrumentation")), new GridBagConstraints(0,0,1,1,1.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,new Insets(6,6,3,3),0,0)); //$NON-NLS-1$

		GridColumnSpecification[] colSpecs = null;
		
		GridColumnSpecification classGrid = new GridColumnSpecification(
				Messages.getString("DetailedLabelInfoPanel.TableHeaderClass"), "getClassName", false, null, GridColumnSpecification.HorizontalAlignment.LEFT, 0);  //$NON-NLS-1$ //$NON-NLS-2$
		GridColumnSpecification methodGrid = new GridColumnSpecification(
				Messages.getString("DetailedLabelInfoPanel.TableHeaderMethod"), "getMethodSignature", false, null, GridColumnSpecification.HorizontalAlignment.LEFT, 0);  //$NON-NLS-1$ //$NON-NLS-2$
		GridColumnSpecification tracerGrid = new GridColumnSpecification(
				Messages.getString("DetailedLabelInfoPanel.TableHeaderTracer"), "getTracerType", false, null, GridColumnSpecification.HorizontalAlignment.LEFT, 0);  //$NON-NLS-1$ //$NON-NLS-2$

		// The placeholder is built once here and reused on every multiple selection.
		fDummyCriterias = new DynamicInstrumentationCriteria[1];
		DynamicInstrumentationCriteria criteria = new DynamicInstrumentationCriteria();
		criteria.setClassName(Messages.getString("DetailedLabelInfoPanel.MultipleLabels")); //$NON-NLS-1$
		fDummyCriterias[0] = criteria;

		// With a grid listener, a 15-pixel centred column bound to getRemovedIcon is put before
		// the class, method and tracer columns, making four instead of three.
		if (!fIsListeningToGrid) {
			colSpecs = new GridColumnSpecification[3];
			
			colSpecs[0] = classGrid;
			colSpecs[1] = methodGrid;
			colSpecs[2] = tracerGrid;
		} else {
			colSpecs = new GridColumnSpecification[4];

			GridColumnSpecification blankCol = new GridColumnSpecification("", "getRemovedIcon", false, null, 
					GridColumnSpecification.HorizontalAlignment.CENTER, 15);  //$NON-NLS-1$
			
			colSpecs[0] = blankCol;
			colSpecs[1] = classGrid;
			colSpecs[2] = methodGrid;
			colSpecs[3] = tracerGrid;
		}
		
		fInfoGrid = new Grid<DynamicInstrumentationCriteria>("", colSpecs, true);  //$NON-NLS-1$
		fInfoGrid.setSelectionMode(999);
		if (infoGridListener != null) {
			// The caller's listener goes on the grid itself; getInstrumentionInfo lets it map a
			// click point back to a row's criteria.
			fInfoGrid.addMouseListener(infoGridListener);
		}
		fInfoGrid.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		// Its height of 200 matches the fixed viewport height of the label list.
		fInfoGrid.setPreferredSize(new Dimension(375, 200));
		
		panel.add(fInfoGrid, new GridBagConstraints(0,2,1,2,1.0,1.0,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,new Insets(1,1,1,1),0,0));
		return panel;
	}

	/**
	 * Clearing fDisplayedItem makes any pending lookup's result be cached without overwriting the
	 * placeholder row.
	 */
	private void updateInstrumentationInfo() {
		fDisplayedItem = null;
		fInfoGrid.setData(fDummyCriterias);
	}

	/**
	 * The item is recorded as displayed before any lookup starts, so the callback can tell whether
	 * it is still current. A null list means never fetched; an empty list counts as fetched and
	 * shows an empty grid. Each call on an unfetched label starts another lookup until one
	 * succeeds.
	 */
	private void updateInstrumentationInfo(WrapperLabel item){
		fDisplayedItem = item;
		if (item.getInstrumentationCriterias() == null) {
			fProgressMonitor = new ProgressMonitor(fParentComponent, 100, true, 0);
			fProgressMonitor.start(Messages.getString("DetailedLabelInfoPanel.InstrInfoProgressMsg")); //$NON-NLS-1$
			LabelInstrumentationInfoHelper infoHelper = new LabelInstrumentationInfoHelper(item);
			infoHelper.start();
		} else {
			fInfoGrid.setData(item.getInstrumentationCriterias());
		}
	}
	
	/**
	 * Returns the action that marks a label's selected flag, which is distinct from the list's
	 * highlight.
	 */
	public Action getSelectedAction() {
		return fSelectLabelAction;
	}
	
	/**
	 * Returns the names highlighted in the list, in list order, regardless of the flags the Select
	 * action sets; an empty list when nothing is highlighted.
	 */
	public List<String> getSelectedLabels() {
		List<String> selectedLabels = new ArrayList<String>();
		
		Object[] labels = fLabelList.getSelectedValues();
		for(Object obj : labels) {
			if (obj instanceof WrapperLabel) {
				selectedLabels.add(((WrapperLabel)obj).getLabel());
			}
		}
		
		return selectedLabels;
	}
	
	public Action getTagLabelAction() {
		return fTagLabelAction;
	}
	
	/**
	 * Scans fLabels, so tagged labels hidden by the current search are still returned, in the
	 * order setLabels received them.
	 */
	public List<String> getTaggedLabels() {
		List<String> taggedLabels = new ArrayList<String>();

		for(WrapperLabel label : fLabels) {
			if (label.isTagged()) {
				taggedLabels.add(label.getLabel());
			}
		}
		
		return taggedLabels;
	}

	public Grid getInstrumentationInfoGrid() {
		return fInfoGrid;
	}
	
	/**
	 * rowAtPoint gives -1 outside any row, so such points yield null; while the placeholder is
	 * shown, its dummy criteria can be returned.
	 */
	public DynamicInstrumentationCriteria getInstrumentionInfo(Point point) {
		DynamicInstrumentationCriteria criteria = null;
		 int row = fInfoGrid.rowAtPoint(point);
		 if (row >= 0 && row < fInfoGrid.getRowCount()) {
			 criteria = fInfoGrid.getItemAtRow(row);
		 }
		 return criteria;
	}
	
	/* Wrapper for label to keep the instrumentation info for the label */
	private class WrapperLabel {
		private String fLabel;
		private boolean fSelected;
		/**
		 * Stays null until a lookup succeeds, which is how updateInstrumentationInfo tells fetched
		 * from unfetched.
		 */
		private List<DynamicInstrumentationCriteria> fInstrumentationCriterias;
		private boolean fTagged;
		
		public WrapperLabel(String label){
			fLabel = label;
		}
		
		public String getLabel() {
			return fLabel;
		}
		
		public List<DynamicInstrumentationCriteria> getInstrumentationCriterias() {
			return fInstrumentationCriterias;
		}
		
		public void setInstrumentationCriterias(List<DynamicInstrumentationCriteria> instrumentationCriterias) {
			fInstrumentationCriterias = instrumentationCriterias;
		}
		
		public boolean isSelected() {
			return fSelected;
		}
		
		public void setSelected(boolean selected) {
			fSelected = selected;
		}
		
		public boolean isTagged() {
			return fTagged;
		}
		
		public void setTagged(boolean tagged) {
			fTagged = tagged;
		}
		
		public String toString(){
			return fLabel;
		}		
	}
	
	/* Displays labels in a sorted order, base on label name */
	@SuppressWarnings("unchecked")
	private class SortedListModel<T> extends AbstractListModel {
		
		private static final long serialVersionUID = 1L;
		
		private SortedSet<T> fModel;

		public SortedListModel() {
			fModel = new TreeSet<T>(new Comparator<T>() {
	            public int compare(T o1, T o2) {
	                String str1 = o1.toString();
	                String str2 = o2.toString();
	                java.text.Collator collator = java.text.Collator.getInstance();
	                return collator.compare(str1, str2);
	            }
	        });
		}

		public int getSize() {
			return fModel.size();
		}
 
		public Object getElementAt(int index) {
			// Copies the whole set into an array on every call, so each lookup costs time linear
			// in the size; an index outside 0 to size minus one throws
			// ArrayIndexOutOfBoundsException.
			return fModel.toArray()[index];
		}

		public void addElement(T element) {
			if (fModel.add(element)) {
				fireContentsChanged(this, 0, getSize());
			}
		}

		 public void addAll(T[] elements) {
		        Collection c = Arrays.asList(elements);
		        // Fires a change for the whole range even when every element was already present.
		        fModel.addAll(c);
		        fireContentsChanged(this, 0, getSize());
		 }

		 public void clear() {
			 fModel.clear();
			 // After clearing, the reported range is 0 to 0, since getSize is read after the set
			 // is emptied.
			 fireContentsChanged(this, 0, getSize()); 
		 }

		 public boolean contains(T element) {
		        return fModel.contains(element);
		 }

		 public Object firstElement() {
		        return fModel.first();
		 }

		 public Object lastElement() {
		        return fModel.last();
		 }

		 public Iterator iterator() {
		        return fModel.iterator();
		 }

		 public boolean removeElement(T element) {
		        boolean removed = fModel.remove(element);
		        if (removed) {
		            // Listeners are notified only when an element was actually removed.
		            fireContentsChanged(this, 0, getSize());
		        }
		        return removed;
		 }
	}
	
	/**
	 * Tagged labels draw in red italics whether highlighted or not; other labels draw white text
	 * on the selected background when highlighted, or selected-colour text on alternating stripes
	 * otherwise.
	 */
	private class LabelListCellRenderer extends GridTableCellRenderer implements ListCellRenderer {
		
		private static final long serialVersionUID = 1L;

		public LabelListCellRenderer() {
		   super(Style.BLUE);
		}

		public Component getListCellRendererComponent(
			 JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			
			boolean tagged = false;
			
			if (value instanceof WrapperLabel) {
				WrapperLabel label = (WrapperLabel)value;
				if (label.isTagged()) {
					tagged = true;
				}
			}
			
		   if (isSelected) {
			   setBackground(kSelectedColor);
			   if (tagged) {
				   fSelectedColor = Color.RED;
				   setForeground(Color.RED);
			   } else {
				   fSelectedColor = kUnSelectedColorWhite;
				   setForeground(kUnSelectedColorWhite);
			   }
		   }
		   else {
		   	// Stripes follow the row index: rows 0 and 2 get the blue background, rows 1 and 3 the
		   	// white one.
		   	if ((index % 2) == 0)
		   		setBackground(kUnSelectedColorBlue);
		   	else
		   		setBackground(kUnSelectedColorWhite);

		   	
			   if (tagged) {
				   fSelectedColor = Color.RED;
				   setForeground(Color.RED);
			   } else {
				   fSelectedColor = kSelectedColor;
				   setForeground(kSelectedColor);
			   }
		   }

		   setValue(value);

		   if (tagged) {
			   // The fonts are derived once from the first rendered font and kept in static
			   // fields, so every panel's renderer shares them and later font changes on the list
			   // do not affect them.
			   if (sItalicizedFont == null) {
					Font font = getFont();
					sItalicizedFont = new Font(font.getName(), Font.ITALIC, font.getSize());
			   }
			   setFont(sItalicizedFont);
		   } else {
			   if (sPlainFont == null) {
					Font font = getFont();
					sPlainFont = new Font(font.getName(), Font.PLAIN, font.getSize());
				}
				setFont(sPlainFont);
		   }

			   setBorder(BorderFactory.createEmptyBorder(0,6,0,6));
			   fSelected = isSelected;
			   return this;
        }
        
        /**
         * The tooltip repeats the cell text, so names clipped by the 175-pixel viewport can still
         * be read.
         */
        public String getToolTipText() {
            return getText();
        }
   }
 
	private class LabelInstrumentationInfoHelper {
		
		private WrapperLabel fItem;
		
		public LabelInstrumentationInfoHelper(WrapperLabel item) {
			fItem = item;
		}
		
		public void start(){
			SwingAssertion.assertSwingSafe();

			DynamicInstrumentationCriteria criteria = new DynamicInstrumentationCriteria();
			// The lookup criteria carry only the label name.
			criteria.setLabelName(fItem.toString());

			try {
				LabelInstrumentationInfoController controller = 
						new LabelInstrumentationInfoController(fUserInterface.getGenericServices(), 
								                               fUserInterface.getDynamicInstrumentationManager(), 
								                               fAgentName, 
								                               criteria);
				// The status callback hands off to closeProgressMonitor, which posts all Swing
				// work with invokeLater, so the callback's own thread never touches components.
				controller.addStatusListener(new IDynamicInstrumentationStatusListener(){
					public void statusUpdate(boolean success, String message, List<DynamicInstrumentationCriteria> criterias) {
						LabelInstrumentationInfoHelper.this.closeProgressMonitor(success, message, criterias);
					}
				});
				controller.startSession();
			} catch (Exception e) {
				// A failure to build or start the controller is only reported through the module
				// feedback's debug channel.
				fUserInterface.getGenericServices().IGenericServices_getModuleFeedback().debug(e);
			}			
		}
		
		protected void closeProgressMonitor(final boolean success, final String message, final List<DynamicInstrumentationCriteria> criterias) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run(){
					// Runs on the event thread and closes whichever monitor fProgressMonitor holds
					// when this task runs.
					fProgressMonitor.done();

					if (!success) {
						// On failure the message is shown and nothing is cached, so showing the
						// label again starts a fresh lookup.
						JOptionPane.showMessageDialog(fParentComponent, message);
					} else {
						// Caches the result on the wrapper that started the lookup, then shows it
						// only if that label is still the one most recently shown.
						fItem.setInstrumentationCriterias(criterias);
						if (fItem == fDisplayedItem) {
							fInfoGrid.setData(criterias);
						}
					}

				}
			});
		}
		
	}

   /**
    * Sets the selected flag only on the lowest-index highlighted label, even when several are
    * highlighted; does nothing when none is.
    */
   private class SelectLabelAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		
		public SelectLabelAction() {
           super(Messages.getString("DetailedLabelInfoPanel.OkAction"));  //$NON-NLS-1$
       }
		
		public void actionPerformed(ActionEvent e) {
			WrapperLabel label = (WrapperLabel)fLabelList.getSelectedValue();
			if (label != null) {
				label.setSelected(true);
			}
		}
   }

   /**
    * Clears the selected flag of the lowest-index highlighted label; its constructor gives it no
    * name.
    */
   private class UnselectLabelAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		
		public UnselectLabelAction() {
          
       }
		
		public void actionPerformed(ActionEvent e) {
			WrapperLabel label = (WrapperLabel)fLabelList.getSelectedValue();
			if (label != null) {
				label.setSelected(false);
			}
		}
  }
   
  /**
   * Marks the lowest-index highlighted label as tagged, which the renderer then draws in red
   * italics and getTaggedLabels reports.
   */
  private class TagLabelAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		
		public TagLabelAction() {
           super(Messages.getString("DetailedLabelInfoPanel.RemoveAction"));  //$NON-NLS-1$
      }
		
		public void actionPerformed(ActionEvent e) {
			WrapperLabel label = (WrapperLabel)fLabelList.getSelectedValue();
			if (label != null) {
				label.setTagged(true);
			}
		}
  }

	/**
	 * Shared by all renderer instances and created lazily on first use of each style.
	 */
	private static Font sPlainFont;
	private static Font sItalicizedFont;

}
