/*
 * Shows a searchable, sortable table of constructs that belong to the selected domain or
 * management-module item, filled from broadcast listeners on each bundled-construct manager.
 * initialize builds the model chain (ConstructTableModel into TableSearcher into TableSorter_v2
 * into the table) and must run before displayItem, reset or teardown, which all use the model it
 * creates. displayItem picks a specifier from the item type, and listenForItems wraps the model's
 * basket listener in a FilteringBasketListener per manager, so only matching construct events
 * reach the table. Text typed in the field becomes a wildcard query for the searcher, and a
 * double-click or the single-click key opens the selected construct in the manager window.
 */
package com.dorratra.introscope.workstation.mmeditor.search;

import com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.ui.ABundledConstructManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.AManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ConstructTableModel;
import com.dorratra.introscope.console.thornhill.ui.ThornhillHyperlinkNavigatorItem;
import com.dorratra.introscope.console.thornhill.ui.manager.ManagerWindow;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewer;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.beans.IConstructSpecifier;
import com.dorratra.introscope.spec.server.beans.MatchAllConstructsSpecifier;
import com.dorratra.introscope.spec.server.type.DomainItemType;
import com.dorratra.introscope.spec.server.type.ManagementModuleItemType;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.org.apache.lucene.swing.models.TableSearcher;
import com.dorratra.ui.swing.grid.GridTableCellRenderer;
import com.dorratra.ui.swing.table.KeyboardAccessibleJTable;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;
import com.dorratra.util.event.AListenerEvent;
import com.dorratra.util.event.IBasketListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.apache.lucene.queryParser.ParseException;

public class ConstructSearchTypeViewer extends ATypeViewer {
	/**
	 * Created in initialize rather than the constructor, so it is null until initialize has run.
	 */
	private ConstructTableModel fConstructTableModel;
	private final KeyboardAccessibleJTable fConstructTable = new KeyboardAccessibleJTable();
	private final JPanel fPanel = new JPanel(new BorderLayout());
	private final JTextField fTextField;
	private TableSearcher fTableSearcher;
	private TableSorter_v2 fTableSorter;

	public ConstructSearchTypeViewer() {
		// Plain cells get the grid style; cells holding ConstructWrapper values get the model's
		// own renderer instead.
		fConstructTable.setDefaultRenderer(Object.class, new GridTableCellRenderer(GridTableCellRenderer.Style.BLUE));
		fConstructTable.setDefaultRenderer( ConstructTableModel.ConstructWrapper.class, ConstructTableModel.getConstructTableCellRenderer() );
		fConstructTable.addMouseListener(new ConstructClickListener());
		fConstructTable.addKeyListener(new ConstructKeyListener());
		
		JScrollPane scrollPane = new JScrollPane(fConstructTable);
		fPanel.add(scrollPane, BorderLayout.CENTER);

		JPanel fFilterPanel = new JPanel(new BorderLayout());

		fTextField = new JTextField();
		String filterLabel = Messages.getString("ConstructSearchTypeViewer.SearchTextBoxLabel");
		fFilterPanel.add(new JLabel(filterLabel), BorderLayout.WEST);
		fFilterPanel.add(fTextField, BorderLayout.CENTER);
		fFilterPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		scrollPane.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		fPanel.add(fFilterPanel, BorderLayout.NORTH);
	}

	protected void initialize() {
		super.initialize();
		
		fConstructTableModel = new ConstructTableModel(getGenericServices(), true, true);
		// The searcher starts with no table model; listenForItems attaches the construct model
		// once the listeners are in place.
		fTableSearcher = new TableSearcher(null, getGenericServices().IGenericServices_getModuleFeedback());
		fTableSorter = new TableSorter_v2(fTableSearcher);
		fConstructTable.setModel(fTableSorter);
		// The selection model comes from the sorter, so selected rows are view rows that must be
		// mapped back through the sorter before indexing the construct model.
		fConstructTable.setSelectionModel(fTableSorter.getSortedSelectionModel());
		fTableSorter.setTableHeader(fConstructTable.getTableHeader());

		fTextField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent ke) {
				String search = fTextField.getText().trim();

				// Modify the search string, swap out all whitespace with a wildcard string match
				// This allows us to do a search on something like:
				// "Frontends | AdvService1"
				// And have it match "Frontends | AdvService1234 | etc"
				search = search.replaceAll("\\s+", "* ");
				// Example: "Frontends | AdvService1" becomes "Frontends* |* AdvService1" before
				// the message-bundle suffix is appended.
				try {
					// An empty field passes null, which clears the filter rather than searching
					// for nothing.
					if (search.length() == 0) {
						fTableSearcher.search(null);
					} else if( ( search.charAt( 0 ) == '*' ) || ( search.charAt( 0 ) == '?' ) ) {
						// Text starting with '*' or '?' is refused before it reaches the query
						// parser: a warning is shown, the field is emptied and the filter is
						// cleared.
						JOptionPane.showMessageDialog( fPanel, 
							getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString( "ITTQueryValidationMessage" ),
							Messages.getString( "ConstructSearchTypeViewer.AlertDialogTitle" ),
							JOptionPane.WARNING_MESSAGE );
						fTextField.setText( "" );
						fTableSearcher.search( null );
					} else {
						fTableSearcher.search(search + Messages.getString("ConstructSearchTypeViewer.SearchAppendString"));
					}
				} catch (ParseException pe) {
					// The raw field text, not the rewritten query, is logged with the parser
					// message; the user is then warned and the field and filter are reset.
					getModuleFeedback().debug(Messages.getString("ConstructSearchTypeViewer.QueryParseExceptionMessageLog", fTextField.getText(), pe.getMessage()));

					String errorMessage = Messages.getString("ConstructSearchTypeViewer.QueryParseExceptionMessage");
					JOptionPane.showMessageDialog(fPanel, errorMessage, Messages.getString("ConstructSearchTypeViewer.AlertDialogTitle"), JOptionPane.WARNING_MESSAGE);
					fTextField.setText("");
					// search itself declares ParseException, so even clearing the filter is
					// guarded; a failure here is only logged.
					try {
						fTableSearcher.search(null);
					} catch (Exception e) {
						getModuleFeedback().debug(e);
					}
				}

			}
		});
	}

	/**
	 * Attaches one filtering listener to every bundled-construct manager; managers of any other
	 * kind are skipped. The selectedItem argument is not used by this method.
	 */
	private void listenForItems(IConstructSpecifier constructSpecifier, IThornhillItem selectedItem) {
		// The searcher is detached while each manager rewinds its existing constructs into the
		// model, and is attached again only after every manager has been registered.
		fTableSearcher.setTableModel(null);
		for (AManagerUserInterface managerUI : getUserInterfaceServices().getThornhillUserInterface().getManagerUserInterfaces().values()) {
			if (managerUI instanceof ABundledConstructManagerUserInterface) {
				ABundledConstructManagerUserInterface managerUserInterface = (ABundledConstructManagerUserInterface) managerUI;
				ABundledConstructTrackingConsoleManager manager = managerUserInterface.getBundledConstructTrackingConsoleManager();
				
				IBasketListener listener = new FilteringBasketListener(fConstructTableModel.getBasketListener(), constructSpecifier);
				// The handle returned for the listener is handed to the type-viewer helper as a
				// closeable, keeping the subscription's lifetime with the viewer's other
				// resources.
				getTypeViewerHelper().addCloseable(manager.addBroadcastListenerWithRewind(listener, true));
			}
		}
		fTableSearcher.setTableModel(fConstructTableModel);
	}

	public void displayItem(IThornhillItem item, HistoricalQueryRange historicalRange) throws ConnectionException {
		// Clears rows left from the previously displayed item before new listeners rewind their
		// constructs into the model.
		fConstructTableModel.reset();

		IConstructSpecifier constructSpecifier;
		// Domains and management modules get their own specifier; any other type falls back to
		// matching all constructs, although isSupported accepts only those two types.
		if (DomainItemType.kDomainItemType.equals(item.getType())) {
			constructSpecifier = new DomainConstructSpecifier((ThornhillDomain) item);
		} else if (ManagementModuleItemType.kManagementModuleItemType.equals(item.getType())) {
			constructSpecifier = new BundleConstructSpecifier((ThornhillBundle) item);
		} else {
			constructSpecifier = new MatchAllConstructsSpecifier();
		}
		listenForItems(constructSpecifier, item);
	}

	public void reset() {
		super.reset();
		fConstructTableModel.reset();
	}

	public void teardown() {
		super.teardown();
		fConstructTableModel.tearDownConstructTableModel();
	}

	public Component getComponent() {
		return fPanel;
	}

	public String getName() {
		return Messages.getString("ConstructSearchTypeViewer.TabName");
	}

	/**
	 * Returns true only for domain and management-module items.
	 */
	public boolean isSupported(IThornhillItem item) {
		if (DomainItemType.kDomainItemType.equals(item.getType()) || ManagementModuleItemType.kManagementModuleItemType.equals(item.getType())) {
			return true;
		} else {
			return false;
		}
	}

	private void navigateToItem() {
		// The selected view row is converted to a model row through the sorter; if the model
		// returns no construct for it, nothing is opened.
		int row = fConstructTable.getSelectedRow();
		int modelRow = fTableSorter.getWrappedModelRow(row);
		AThornhillConstruct construct = fConstructTableModel.getConstruct(modelRow);
		if (construct != null) {
			ThornhillHyperlinkNavigatorItem navItem = new ThornhillHyperlinkNavigatorItem(getUserInterfaceServices(), construct, ManagerWindow.class);
			getUserInterfaceServices().getHyperlinkDispatcher().displayHyperlinkNavigatorItem(navItem, false);
		}
	}

	/**
	 * Matches bundled constructs of one domain. Constructs whose bundle name equals the
	 * missing-construct name from the message bundle are excluded; if the domain's simple name
	 * equals the super-domain name, every other bundled construct matches. Constructs that are not
	 * bundled never match.
	 */
	private class DomainConstructSpecifier implements IConstructSpecifier {
		private final ThornhillDomain fDomain;

		public DomainConstructSpecifier(ThornhillDomain domain) {
			fDomain = domain;
		}

		public boolean matchesTrackedConstruct(IConstruct construct) {
			if (construct instanceof AThornhillBundledConstruct) {
				try {
					if (((AThornhillBundledConstruct) construct).getThornhillBundle().getName().equals(Messages.getString("ConstructSearchTypeViewer.MissingConstructMMName"))) {
						return false;
					}
				} catch (ConstructNotFoundException e) {
					// When the bundle cannot be found, the error is logged and matching continues
					// with the domain test.
					getModuleFeedback().debug(Messages.getString("ConstructSearchTypeViewer.ConstructError") + e, e);
				}
                if ( fDomain.getSimpleName().equals( Messages.getString( "ConstructSearchTypeViewer.SuperDomainName" ) ) ) {
                    return true;
                } else {
                    return fDomain.equals(((AThornhillBundledConstruct) construct).getThornhillDomain());
                }
			}
			return false;
		}
	}

	/**
	 * Matches bundled constructs whose owning module ID equals the bundle's module ID; constructs
	 * that are not bundled never match.
	 */
	private class BundleConstructSpecifier implements IConstructSpecifier {
		private final ThornhillBundle fBundle;

		public BundleConstructSpecifier(ThornhillBundle bundle) {
			fBundle = bundle;
		}

		public boolean matchesTrackedConstruct(IConstruct construct) {
			if (construct instanceof AThornhillBundledConstruct) {
				return fBundle.getModuleID().equals(((AThornhillBundledConstruct) construct).getOwningModuleID());
			}
			return false;
		}
	}

	/**
	 * Wraps the construct model's listener so that single-change events and available batches are
	 * filtered by the specifier before the model sees them.
	 */
	private class FilteringBasketListener implements IBasketListener {
		private IBasketListener fDelegateListener;
		private IConstructSpecifier fConstructSpecifier;

		public FilteringBasketListener(IBasketListener basketListener, IConstructSpecifier constructSpecifier) {
			fDelegateListener = basketListener;
			fConstructSpecifier = constructSpecifier;
		}

		public void basketableChanged(AListenerEvent changeEvent) {
			// Only deliver changes for Constructs of interest
			if (matches(changeEvent)) {
				fDelegateListener.basketableChanged(changeEvent);
			}
		}

		/**
		 * Events that are not ThornhillConstructEvent are dropped, since the specifier can only
		 * test a construct.
		 */
		private boolean matches(AListenerEvent event) {
			if (event instanceof ThornhillConstructEvent) {
				return fConstructSpecifier.matchesTrackedConstruct(((ThornhillConstructEvent) event).getThornhillConstruct());
			}
			return false;
		}

		public void basketablesAvailable(Collection availableEvents) {
			// Filter events
			fDelegateListener.basketablesAvailable(ThornhillConstructEvent.getFilteredEvents(availableEvents, fConstructSpecifier));
		}

		public void basketablesDisappeared(Collection disappearedEvents) {
			// Rely on the custom listener to remove existing basketables
			fDelegateListener.basketablesDisappeared(disappearedEvents);
		}

		public void rewound(AListenerEvent event) {
			// Rewind notifications pass through unfiltered.
			fDelegateListener.rewound(event);
		}
	}

	private class ConstructClickListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// Only multi-click events navigate; a single click just selects the row.
			if (e.getClickCount() > 1) {
				navigateToItem();
			}
		}
	}

	/**
	 * The single-click key is consumed on press, type and release so the table does not act on it
	 * as well, and navigation fires once, on release.
	 */
	private class ConstructKeyListener extends KeyAdapter {
		public void keyTyped(KeyEvent e) {
			if (KeyboardAccessDefinitions.isSingleClickKey(e)) {
				e.consume();
			}
		}

		public void keyReleased(KeyEvent e) {
			if (KeyboardAccessDefinitions.isSingleClickKey(e)) {
				navigateToItem();
				e.consume();
			}
		}

		public void keyPressed(KeyEvent e) {
			if (KeyboardAccessDefinitions.isSingleClickKey(e)) {
				e.consume();
			}
		}
	}
}
