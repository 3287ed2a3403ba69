/*
 * A Swing frame for editing a SmartReports template: a list of report elements with an edit
 * toolbar, tabbed property panels for the selected element, a preview pane, and
 * OK/Apply/Cancel/Revert buttons. The constructor works on a copy of the template, taken from the
 * construct's stored descriptor or newly created when there is none, then builds the window. A
 * list selection goes through selectElement, which commits the open panels with finishEditing,
 * binds the panels to the chosen element and shows its preview. applyChanges writes the working
 * copy back through the construct and keeps a snapshot, which getProduction returns. actionManager
 * must exist before layoutMainWindow, and layoutMainWindow must run before configureGUI, which
 * fills panels that layoutMainWindow created.
 */
package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.introscope.console.thornhill.manager.reporting.ThornhillReportTemplate;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.reporting.common.IReportService;
import com.dorratra.reporting.common.ReportingException;
import com.dorratra.reporting.common.SmartReportsTemplate;
import com.dorratra.reporting.common.elements.AElement;
import com.dorratra.reporting.descriptor.ESESmartReportTemplateDescriptor;
import com.dorratra.reporting.workstation.internal.Activator;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.SimpleFileFilter;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.ui.swing.WilyFocusableToolbarButton;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultFocusManager;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/*
 * Provides editing/viewing services for reports based on SmartReports
 */
public class SmartReportGUI extends JFrame implements ActionListener {
	/**
	 * Extension of template files; kXMLFilter uses it to filter file choosers.
	 */
	public static final String kSRFileExtension = ".srxml";

	// ========================
	// Constants

	static final FileFilter kXMLFilter = new SimpleFileFilter(kSRFileExtension,
			Messages.getString("SmartReportGUI.TemplateFilesName"));

	// ========================
	// Member variables

	ActionManager actionManager;

	private final IGenericServices fGenericServices;
	private IModuleFeedbackChannel fFeedback;
	private final Window fParentWindow;
	protected ReportTemplateManagerUserInterface fReportTemplateManagerUI;

	JPopupMenu popupMenu;

	DataPropertiesPanel qpPanel;
	TextPropertiesPanel headerPanel;
	DisplayPropertiesPanel attributePanel;
	/**
	 * Working copy of the template that all edits change. It must still be null when setDescriptor
	 * runs, because setDescriptor throws otherwise.
	 */
	SmartReportsTemplate fCurrentTemplate = null;
	/**
	 * Index of the element bound to the property panels, or -1 when none is bound. It can differ
	 * from the list selection for a moment while selectElement undoes a move that failed to
	 * commit.
	 */
	int selectedElement = -1;

	/**
	 * Copy taken after setup and on each apply of a dirty template. getProduction returns it,
	 * cancel clears it, and revertChanges does nothing while it is null.
	 */
	SmartReportsTemplate appliedSnapshot = null;

	// ========================
	// Jnit components

	protected JTabbedPane tabbedAttributePane;
	protected JList elementList;
	protected JButton previewUpdateButton;
	private JSplitPane baseSplitPane;
	private JSplitPane mainWindowSplitPane;
	/**
	 * Parallel to the list selection at the last cut or copy. A slot is null where the cover page
	 * (index 0) was selected, and paste skips those slots.
	 */
	private Object[] cutBuffer = null;
	private JPanel chartPanel;
	private JPanel selectionPanel;
	private JButton okButton;
	private IReportService fReportService;
	private ReportViewer fJasperViewer;
	private DefaultListModel fListModel;
	private DefaultPropertiesPanel defaultAttributePanel;
	private final ThornhillReportTemplate fReportTemplateConstruct;
	private ESESmartReportTemplateDescriptor fStartingDescriptor;
	/**
	 * The last toolbar button that gained focus; Ctrl+B moves focus back to it.
	 */
	private Component fLastFocusedButton;

	// ========================
	// Construction/Destruction

	public SmartReportGUI(ReportTemplateManagerUserInterface reportTemplateManagerUI, IGenericServices genericServices,
			ThornhillReportTemplate thornhillBundledConstruct, Window w) {
		// The title starts with an empty name and is set again once the template is known.
		super(Messages.getString("SmartReportGUI.EditWindowTitle", ""));
		this.fFeedback = genericServices.IGenericServices_getModuleFeedback();
		this.fParentWindow = w;
		fReportTemplateManagerUI = reportTemplateManagerUI;
		this.fGenericServices = genericServices;

		this.fReportTemplateConstruct = thornhillBundledConstruct;

		if (this.fReportTemplateConstruct != null) {
			setDescriptor(this.fReportTemplateConstruct.getCurrentESEDescriptor());
			// Edits go to a copy, so the stored descriptor's template is untouched until
			// applyChanges.
			fCurrentTemplate = fStartingDescriptor.getSmartReportsTemplate().copy();
		} else {
			// No construct (the editor run on its own, as main does): a new template, kept nowhere.
			fCurrentTemplate = new SmartReportsTemplate("");
		}

		// Must do this before any GUI is created, so that GUI can draw from target
		// units
		// also note that the registry might not be available
		if (getReportTemplateManagerUI() != null) {
			// Placeholders are substituted only when a manager UI supplies the element UI
			// providers. This is done before the panels read the template.
			List providers = getReportTemplateManagerUI().getReportTemplateManager().getReportElementUIFactory()
					.getAllProviders();
			fCurrentTemplate.substitutePlaceholders(providers, getModuleFeedback());
		}

		setTitle(Messages.getString("SmartReportGUI.EditWindowTitle", ((fCurrentTemplate == null) ? ""
				: fCurrentTemplate.getName())));

		// Every field that initializeApplication reads is assigned above, fCurrentTemplate
		// included.
		initializeApplication();
	}

	/**
	 * Builds, sizes and positions the window. Selecting index 0 fires the list listener, so the
	 * cover page is bound before the dirty flag is cleared and the baseline snapshot is taken.
	 */
	private void initializeApplication() {
		actionManager = new ActionManager(this);

		layoutMainWindow();

		configureGUI();

		pack();

		appliedSnapshot = null;

		updateListModel();

		elementList.setSelectedIndex(0);

		// Discards dirty state left by placeholder substitution or by binding the panels, so only
		// later edits count as changes.
		fCurrentTemplate.clearDirtyFlag();

		// Note: this listener removed when window closes
		fCurrentTemplate.addUpdateListener(this);
		appliedSnapshot = fCurrentTemplate.copy();

		enableActions();

		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				doRespondToCloseRequest();
			}
		});

		// Worked example on a 1920x1080 screen: the shrunk screen is (0,26,1920,1028) and its
		// intersection with (0,0,800,880) is 800x854. With no parent, centring gives origin
		// (960-400, 540-427) = (560,113).
		final Rectangle defaultSize = new Rectangle(800, 880);

		Rectangle screenSize = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		// shrink the screen size a bit to account for the task bar.
		screenSize.grow(0, -26);

		Rectangle actualSize = defaultSize.intersection(screenSize);

		// Centres the window on the parent (on the screen when there is none, as in main). A parent
		// must be showing on screen. The origin is clamped only at the left and top edges, never
		// at the right or bottom.
		Rectangle parent = (fParentWindow != null) ? new Rectangle(fParentWindow.getLocationOnScreen(), fParentWindow.getSize()) : screenSize;
		Point origin = new Point(parent.getLocation());
		origin.translate(parent.width / 2, parent.height / 2);
		origin.translate(-actualSize.width / 2, -actualSize.height / 2);

		// A negative coordinate would place the title bar off screen, so it is pinned to 0.
		if (origin.x < 0) {
			origin.x = 0;
		}

		if (origin.y < 0) {
			origin.y = 0;
		}

		this.setSize(actualSize.getSize());
		this.setLocation(origin);

	}

	/**
	 * Creates the preview viewer, the element list and toolbar, the tabbed property panels, both
	 * split panes and the button row, and registers the keyboard shortcuts. The data properties
	 * panel is added later, in configureGUI.
	 */
	private void layoutMainWindow() {
		// ---
		// Build chart panel
		fJasperViewer = new ReportViewer(null);
		fJasperViewer.setFitPageSelected(true);
		chartPanel = new JPanel();
		chartPanel.setLayout(new BorderLayout(0, 0));
		chartPanel.add(fJasperViewer, "Center");

		// ---
		// Build Components for top bar of chart panel
		{
			// ---
			// Preview update button
			previewUpdateButton = new JButton();
			previewUpdateButton.setText(Messages.getString("SmartReportGUI.UpdateButtonLabel"));
			// The button forces a new preview; showPreview first commits the open panels.
			previewUpdateButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					showPreview(true);
				}
			});

			// buildup
			JPanel chartHeaderPanel = new JPanel();
			chartHeaderPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
			chartHeaderPanel.add(previewUpdateButton, "West");

			// add to chart panel
			JPanel previewPanel = new JPanel();
			previewPanel.setLayout(new BorderLayout(0, 0));
			previewPanel.add(chartPanel, "Center");
			previewPanel.add(chartHeaderPanel, "North");

			// Layout left side panels
			JPanel selectionControlPanel = new JPanel();
			selectionControlPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
			selectionPanel = new JPanel();
			selectionPanel.setLayout(new BorderLayout(0, 0));
			selectionPanel.add(selectionControlPanel, "North");

			// ---
			// General attributes of element
			attributePanel = new DisplayPropertiesPanel(this, getModuleFeedback());

			defaultAttributePanel = new DefaultPropertiesPanel(this, getModuleFeedback());

			// ---
			// header/title panel
			headerPanel = new TextPropertiesPanel(this, getModuleFeedback());

			// ---
			// Tabbed pane on right side
			{
				// Tab order is 0 header, 1 data (selectionPanel), 2 display attributes.
				// selectElement adds defaultAttributePanel as tab 3 for the cover page only, and
				// it sets the tab titles.
				tabbedAttributePane = new JTabbedPane();
				tabbedAttributePane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
				tabbedAttributePane.setSelectedIndex(-1);
				tabbedAttributePane.add(headerPanel);
				tabbedAttributePane.add(selectionPanel);
				tabbedAttributePane.add(attributePanel);
			}

			JPanel detailPanel = new JPanel();
			detailPanel.setLayout(new BorderLayout(0, 0));
			detailPanel.add(tabbedAttributePane, "Center");

			// ---
			// List control, for the list of elements in the report
			fListModel = new DefaultListModel();
			elementList = new JList(fListModel);

			final JScrollPane elementScrollPanel = new JScrollPane();
			elementScrollPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			final JViewport elementScrollViewport = elementScrollPanel.getViewport();
			elementScrollViewport.setView(elementList);

			// ---
			// Layout the new button bar

			final JToolBar toolbar = new JToolBar(JToolBar.VERTICAL);
			// Toolbar buttons are made with makeButton, so they track focus for Ctrl+B and show
			// icons only.
			toolbar.add(makeButton(actionManager.cutAction));
			toolbar.add(makeButton(actionManager.copyAction));
			toolbar.add(makeButton(actionManager.pasteAction));
			toolbar.addSeparator();
			Iterator i = actionManager.getAddElementActions().iterator();
			while (i.hasNext()) {
				toolbar.add(makeButton((SRAction) i.next()));
			}
			toolbar.addSeparator();
			toolbar.add(makeButton(actionManager.moveUpAction));
			toolbar.add(makeButton(actionManager.moveDownAction));

			final JPanel elementPanel = new JPanel();
			elementPanel.setLayout(new BorderLayout(0, 0));
			elementPanel.add(elementScrollPanel, "Center");
			elementPanel.add(toolbar, "West");

			// ---
			// Button bar split pane
			baseSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			baseSplitPane.setResizeWeight(0.1);
			baseSplitPane.setDividerLocation(-1);
			baseSplitPane.setLastDividerLocation(0);
			baseSplitPane.setOneTouchExpandable(false);
			baseSplitPane.add(elementPanel, "left");
			baseSplitPane.add(detailPanel, "right");
			// The divider is placed 200 pixels from the left after both sides are added.
			baseSplitPane.setDividerLocation(200);

			// ---
			// Layout ok/cancel and save button panel
			JPanel buttons = new JPanel(new GridLayout(1, -1, 6, 2));
			// OK, Apply, Cancel and Revert take their enablement and handlers from actionManager's
			// actions.
			okButton = new JButton(actionManager.okAction);
			buttons.add(okButton);

			JButton applyButton = new JButton(actionManager.applyAction);
			buttons.add(applyButton);
			buttons.add(new JButton(actionManager.cancelAction));

			JButton revertButton = new JButton(actionManager.revertAction);
			buttons.add(revertButton);

			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			buttonPanel.add(buttons);

			// ---
			// Main content split pane
			mainWindowSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			mainWindowSplitPane.add(baseSplitPane, "top");
			mainWindowSplitPane.add(previewPanel, "bottom");
			mainWindowSplitPane.setOneTouchExpandable(true);
			// Editor on top, preview below; the divider starts 300 pixels down, and a resize
			// weight of 0 gives all extra height to the preview.
			mainWindowSplitPane.setDividerLocation(300);
			mainWindowSplitPane.setResizeWeight(0.0);

			// --
			// Main window panel

			final JPanel basePanel = new JPanel();
			basePanel.setLayout(new BorderLayout(0, 0));
			basePanel.add(mainWindowSplitPane, "Center");
			basePanel.add(buttonPanel, "South");

			this.getContentPane().add(basePanel);

			// Ctrl+B anywhere in the window returns focus to the last focused toolbar button, or
			// to the toolbar when none has had focus yet.
			basePanel.registerKeyboardAction(new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					if (fLastFocusedButton != null)
						fLastFocusedButton.requestFocusInWindow();
					else
						toolbar.requestFocusInWindow();
				}
			}, "", KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_MASK),
					JComponent.WHEN_IN_FOCUSED_WINDOW);

			// Ctrl+L anywhere in the window moves focus to the element list.
			basePanel.registerKeyboardAction(new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					elementList.requestFocusInWindow();
				}
			}, "", KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_MASK),
					JComponent.WHEN_IN_FOCUSED_WINDOW);

			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					DefaultFocusManager.getCurrentManager().getFocusOwner();
				}

			});
		}
	}

	String getLocalizedString(final String key) {
		return getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(key);
	}

	/**
	 * Creates the data properties panel and wires the list. qpPanel is assigned only here, and
	 * finishEditing and selectElement dereference it, so this must run before any element is
	 * selected.
	 */
	public void configureGUI() {
		this.popupMenu = actionManager.popupMenu;

		this.qpPanel = new DataPropertiesPanel(this, getGenericServices().IGenericServices_getModuleFeedback());

		// Layout preview, set components to look good
		selectionPanel.add(qpPanel.getBasePanel(), "Center");
		chartPanel.setBorder(new EtchedBorder());
		previewUpdateButton.setEnabled(false);

		elementList.setBackground(Color.WHITE);
		elementList.setForeground(Color.BLACK);
		Border border = elementList.getBorder();
		Border margin = new EmptyBorder(2, 2, 2, 2);
		elementList.setBorder(new CompoundBorder(border, margin));
		elementList.setCellRenderer(new MyCellRenderer());
		// With multiple selection, cut, copy, paste and move act on every selected row. The
		// property panels bind only when exactly one row is selected.
		elementList.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		elementList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Right click opens the element popup at the pointer.
				if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) == MouseEvent.BUTTON3_MASK) {
					showListPopupMenu(e.getPoint());
				}
			}

			public void mousePressed(MouseEvent e) {
			}

		});

		elementList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Events are handled only once a selection change has finished, so a drag does not
				// rebind the panels on every step.
				if (!e.getValueIsAdjusting()) {
					int[] selections = elementList.getSelectedIndices();
					if (selections.length != 1) {
						selectElement(-1);
					} else {
						selectElement(elementList.getSelectedIndex());
					}
				}
			}
		});

		elementList.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// The keyboard popup key opens the menu beside the selected row, 50 pixels to the
				// right of its top-left corner. Nothing opens when no row is selected.
				if (KeyboardAccessDefinitions.isRightClickKey(e)) {
					int index = elementList.getSelectedIndex();
					if (index >= 0) {
						Point p = elementList.indexToLocation(index);
						if (p != null) {
							// For keyboard accessibility, getting the selected JList item's
							// Point(top left corner) and nudging the x coordinate so that
							// the popup is close to the item that's selected.

							p.setLocation(p.x + 50, p.y);
							showListPopupMenu(p);
						}
					}
				}
			}
		});

		// Titles of the data and attributes tabs for an element that is not the cover page;
		// selectElement changes them for index 0.
		tabbedAttributePane.setTitleAt(1, Messages.getString("SmartReportGUI.DataParametersLabel"));
		tabbedAttributePane.setTitleAt(2, Messages.getString("SmartReportGUI.ElementAttrsLabel"));

		enableActions();
	}

	// ========================
	// Public Interface

	public void refreshElementList() {
		elementList.repaint();
	}

	/**
	 * Commits the panels first. A panel that refuses to commit makes this return false, so callers
	 * treat the template as unchanged.
	 */
	public boolean isTemplateChanged() {
		if (!finishEditing())
			return false;

		return fCurrentTemplate.isDirty();
	}

	ReportTemplateManagerUserInterface getReportTemplateManagerUI() {
		return fReportTemplateManagerUI;
	}

	public void setReportTemplateManagerUI(ReportTemplateManagerUserInterface reportTemplateManagerUI) {
		fReportTemplateManagerUI = reportTemplateManagerUI;
	}

	// ========================
	// Action pass through command stubs

	public void selectionResetAction() {
	}

	public void selectionClearAction() {
	}

	// ========================
	// Component Initialization

	private void setDescriptor(ESESmartReportTemplateDescriptor template) {
		if (template == null)
			throw new IllegalArgumentException(Messages.getString("SmartReportGUI.NullTemplateError"));

		if (fCurrentTemplate != null)
			throw new IllegalStateException(Messages.getString("SmartReportGUI.NullCurrentTemplate"));

		fStartingDescriptor = template;
	}

	private void init() {
	}

	public void packAndShow() {
	}

	/**
	 * The snapshot from the last apply, or the setup baseline, or null after cancel.
	 */
	public Object getProduction() {
		return appliedSnapshot;
	}

	// ========================
	// Private Implementation

	/**
	 * Commit fields into datastructure.
	 * 
	 * @return true if all components were valid.
	 */
	private boolean finishEditing() {
		boolean allValid = defaultAttributePanel.stopEditing() & attributePanel.stopEditing()
				& headerPanel.stopEditing() & qpPanel.stopEditing();
		enableActions();

		return allValid;
	}

	/**
	 * Binds the property panels to element ndx, where -1 means none. An index outside the element
	 * list binds nothing but is still recorded in selectedElement. If the current element's edits
	 * fail to commit, the list selection is put back and nothing else changes.
	 */
	private void selectElement(int ndx) {
		AElement rec = null;

		if ((ndx >= 0) && (ndx < fCurrentTemplate.getElements().size()))
			rec = fCurrentTemplate.getElement(ndx);

		if ((ndx != selectedElement) && (getElementBeingEdited() != null) && !finishEditing()) {
			// A fresh selection model restores the previous selection before setSelectedIndex; the
			// early return leaves selectedElement unchanged.
			int oldSelection = elementList.getSelectedIndex();
			DefaultListSelectionModel model = new DefaultListSelectionModel();
			model.setSelectionInterval(oldSelection, oldSelection);
			elementList.setSelectionModel(model);
			elementList.setSelectedIndex(selectedElement);
			return;
		}

		// cycle listeners to ensure none are cross linked
		qpPanel.setMGnameAsTitleListener(null);
		headerPanel.setMGReceiver(null);

		attributePanel.setElementRec(rec);
		qpPanel.setElementRec(rec);
		headerPanel.setElementRec(rec);

		// relink listeners
		selectedElement = ndx;
		qpPanel.setMGnameAsTitleListener(headerPanel.getMGnameAsTitleListener());
		headerPanel.setMGReceiver(qpPanel.getMGChangeReciever());

		// Index 0 is the cover page. It gets a fourth tab for default display properties and
		// renamed tabs; any other element drops that tab.
		if (ndx == 0) {
			previewUpdateButton.setText(Messages.getString("SmartReportGUI.PreviewReport"));
			tabbedAttributePane.setTitleAt(0, Messages.getString("SmartReportGUI.CoverPage"));

			// The tab count check stops a second copy of defaultAttributePanel being added when
			// the cover page is selected again.
			if (tabbedAttributePane.getTabCount() == 3) {
				tabbedAttributePane.add(defaultAttributePanel);
			}
			tabbedAttributePane.setTitleAt(3, Messages.getString("SmartReportGUI.DefaultDisplayProperties"));
			tabbedAttributePane.setTitleAt(2, Messages.getString("SmartReportGUI.ReportProperties"));
			tabbedAttributePane.setTitleAt(1, Messages.getString("SmartReportGUI.DefaultDataProperties"));
			defaultAttributePanel.setElementRec(rec);
		} else {
			previewUpdateButton.setText(Messages.getString("SmartReportGUI.PreviewElement"));
			tabbedAttributePane.setTitleAt(0, Messages.getString("SmartReportGUI.IntroLabel"));

			if (tabbedAttributePane.getTabCount() == 4) {
				tabbedAttributePane.removeTabAt(3);
			}
			tabbedAttributePane.setTitleAt(1, Messages.getString("SmartReportGUI.DataParametersLabel"));
			tabbedAttributePane.setTitleAt(2, Messages.getString("SmartReportGUI.ElementAttrsLabel"));
			defaultAttributePanel.setElementRec(null);
		}

		// Without forcing, this shows the element's cached preview, or an empty viewer if none has
		// been made.
		showPreview(false);

		// With no element bound, the data panel is disabled and the display panel's reset action
		// is off.
		if (ndx == -1) {
			qpPanel.disableAllElements();
			attributePanel.disableResetAction();
		} else {
			qpPanel.enableAllElements();
			attributePanel.enableResetAction();
		}

		enableActions();
	}

	/**
	 * Toolbar button that shows only the action's icon. It records itself as the Ctrl+B target
	 * when it gains focus, and pressing Enter clicks it when the key is released.
	 */
	private JButton makeButton(SRAction action) {
		final WilyFocusableToolbarButton aButton = new WilyFocusableToolbarButton();
		aButton.setAction(action);
		aButton.setHideActionText(true);
		aButton.setHorizontalTextPosition(SwingConstants.CENTER);
		aButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		aButton.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
				fLastFocusedButton = e.getComponent();
			}

			public void focusLost(FocusEvent e) {
			}

		});
		aButton.addKeyListener(new KeyAdapter() {

			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					aButton.doClick();
				}
			}

		});
		return aButton;
	}

	/**
	 * Generates the preview, if needed
	 * 
	 * @param forceUpdate force creation of new preview if true
	 */
	private void showPreview(final boolean forceUpdate) {

		// disallow certain update during edit
		if (forceUpdate) {
			if (!finishEditing())
				return;
		}

		AElement currentElement = getElementBeingEdited();

		if ((currentElement != null) && (fCurrentTemplate != null)) {

			if (forceUpdate) {
				// The service fills a copy, so trimming it to one page does not touch the working
				// template.
				SmartReportsTemplate onePageTemplate = fCurrentTemplate.copy();

				// ensure that the template is not empty (from the user standpoint, empty lead
				// page don't
				// count as empty reports)
				if ((onePageTemplate != null)
						& ((onePageTemplate != null) && (onePageTemplate.getElements().size() <= 1))) {
					GUIUtils.errorMsg(getGenericServices(), Messages.getString("SmartReportGUI.MissingElements"),
							getDialog());
					return;
				} else {

					ArrayList elements = new ArrayList();
					elements.add(onePageTemplate.getReportElement());

					// The cover page previews the whole template copy. Any other element is
					// previewed as the cover element plus a copy of that element, with title page
					// and table of contents turned off.
					if (currentElement != fCurrentTemplate.getReportElement()) {
						elements.add(currentElement.copy());
						onePageTemplate.setElements(elements);
						onePageTemplate.getReportElement().setUseTitlePage(false);
						onePageTemplate.getReportElement().setUseTOC(false);
					}

					try {
						// With no manager UI, getReportService throws ConnectionException before
						// the session token argument is evaluated, so the preview fails in the
						// first catch.
						currentElement.preview = getReportService().fillSmartReport(
								fReportTemplateManagerUI.getThornhillUserInterface().getCurrentSessionToken(),
								onePageTemplate);
					} catch (ConnectionException e) {
						// Uses the cause's message when there is one, since the wrapper's message
						// may be less specific.
						Throwable cause = e.getCause() == null ? e : e.getCause();
						GUIUtils.errorMsg(getGenericServices(),
								Messages.getString("SmartReportGUI.AccessError", cause.getMessage()), getDialog());
						getModuleFeedback().error(Messages.getString("SmartReportGUI.PreviewErrorForLog"), e);
					} catch (ReportingException e) {
						GUIUtils.errorMsg(getGenericServices(),
								Messages.getString("SmartReportGUI.PreviewError", e.getMessage()), getDialog());
						getModuleFeedback().error(Messages.getString("SmartReportGUI.GenerateError"), e);
					} catch (ServiceException e) {
						GUIUtils.errorMsg(getGenericServices(),
								Messages.getString("SmartReportGUI.ReportServiceInaccessible"), getDialog());
						getModuleFeedback().error(Messages.getString("SmartReportGUI.ReportServiceError"), e);
					} catch (IsengardException e) {
						GUIUtils.errorMsg(getGenericServices(),
								Messages.getString("SmartReportGUI.ServerPreviewError"), getDialog());
						getModuleFeedback().error(Messages.getString("SmartReportGUI.ServerAccessError"), e);
					}
				}
			}

			fJasperViewer.reloadReport(currentElement.preview);
		} else {
			fJasperViewer.reloadReport(null);
		}
	}

	// ========================
	// File related actions

	public boolean applyChanges() {
		if (!finishEditing())
			return false;

		if ((fCurrentTemplate != null) && fCurrentTemplate.isDirty() && (fReportTemplateConstruct != null)) {
			// The snapshot is taken before the store, so it changes even when the store then
			// fails.
			appliedSnapshot = fCurrentTemplate.copy();
			ESESmartReportTemplateDescriptor newDescriptor = new ESESmartReportTemplateDescriptor(fStartingDescriptor,
					fCurrentTemplate);
			try {
				// On success the starting descriptor is re-read, so the next apply builds on the
				// stored descriptor. On failure the dirty flag stays set and the method returns
				// false, so accept keeps the window open after a save error.
				fReportTemplateConstruct.changeDescriptor(fStartingDescriptor, newDescriptor);
				fStartingDescriptor = fReportTemplateConstruct
						.getCurrentESEDescriptor();
				fCurrentTemplate.clearDirtyFlag();
			} catch (ESEPermissionException e) {
				GUIUtils.errorMsg(fGenericServices, Messages.getString("SmartReportGUI.PermissionsErrorMsg"),
						getDialog());
				fGenericServices.IGenericServices_getModuleFeedback()
						.error(Messages.getString("SmartReportGUI.PermissionsErrorMsgForLog"), e);
			} catch (ESEException e) {
				GUIUtils.errorMsg(fGenericServices, Messages.getString("SmartReportGUI.SystemErrorSavingMsg"),
						getDialog());
				fGenericServices.IGenericServices_getModuleFeedback()
						.error(Messages.getString("SmartReportGUI.SystemErrorSavingMsgForLog"), e);
			}
			enableActions();
			return !fCurrentTemplate.isDirty();
		}

		return true;
	}

	/**
	 * Reloads from the construct's current stored descriptor rather than from appliedSnapshot, and
	 * clears the list selection and panel bindings. Without a construct this does nothing.
	 */
	public void revertChanges() {
		if ((fCurrentTemplate != null) && (appliedSnapshot != null) && (fReportTemplateConstruct != null)) {
			fCurrentTemplate = fReportTemplateConstruct.getCurrentESEReportTemplateDescriptor().getSmartReportsTemplate()
					.copy();
			fStartingDescriptor = fReportTemplateConstruct.getCurrentESEDescriptor();
			fCurrentTemplate.clearDirtyFlag();
			selectedElement = -1;
			updateListModel();
			elementList.setSelectedIndices(new int[0]);
			selectElement(-1);
			enableActions();
		}
	}

	/**
	 * The window stays open when applying fails.
	 */
	public void accept() {
		if (applyChanges())
			dispose();
	}

	/**
	 * Asks for confirmation only when Activator.getDefault() is non-null and the template has
	 * changed. If the user declines, closing is switched to do nothing and the window stays.
	 * Otherwise the update listener is removed and getProduction returns null from then on.
	 */
	public void cancel() {
		if ((Activator.getDefault() != null) && isTemplateChanged()
				&& !GUIUtils.yesNoQuery(Messages.getString("SmartReportGUI.ConfirmClose"),
						Messages.getString("SmartReportGUI.ConfirmCloseTitle"), getDialog(), getGenericServices(),
						this))
			setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		else {
			fCurrentTemplate.removeUpdateListener(this);
			appliedSnapshot = null;

			dispose();
		}
	}

	public void doRespondToCloseRequest() {
		cancel();
	}

	/**
	 * The window is de-iconified first so the query is visible. Saving keeps the window open;
	 * declining or having no changes disposes it. Every branch clears the dirty flag, whether or
	 * not the apply succeeded.
	 */
	public void saveChanges() {
		this.setState(Frame.NORMAL);
		if (isTemplateChanged()) {
			// Ask user for save
			if (GUIUtils.yesNoQuery(Messages.getString("SmartReportGUI.ConfirmSave"),
					Messages.getString("SmartReportGUI.ConfirmSaveTitle"), getDialog(), getGenericServices(), this)) {
				applyChanges();
				fCurrentTemplate.clearDirtyFlag();
			} else {
				fCurrentTemplate.clearDirtyFlag();
				dispose();
			}
		} else {
			fCurrentTemplate.clearDirtyFlag();
			dispose();
		}
	}

	// ========================
	// Element related actions

	void addElement(AElement rec, String title) {
		int pos = elementList.getSelectedIndex();
		if (pos >= 0)
			pos++;

		fCurrentTemplate.insertElement(rec, title, pos);

		updateListModel();

		if (pos == -1)
			pos = fCurrentTemplate.getElements().size() - 1;

		elementList.setSelectedIndex(pos);
		elementList.requestFocusInWindow();
	}

	/**
	 * Removes in reverse order so lower indices stay valid. Example: selection [1,3] removes 3 and
	 * then 1. The cover page at index 0 is never removed and leaves a null slot, and the removed
	 * elements become the paste buffer.
	 */
	void deleteElement() {
		int ndx[] = elementList.getSelectedIndices();
		cutBuffer = new Object[ndx.length];
		for (int i = ndx.length - 1; i >= 0; i--) {
			if (ndx[i] != 0) // Users can't delete Cover Page element
				cutBuffer[i] = fCurrentTemplate.removeElement(ndx[i]);
			else
				cutBuffer[i] = null;
		}

		selectedElement = -1;
		updateListModel();
		elementList.setSelectedIndices(new int[0]);
		selectElement(-1);
		elementList.requestFocusInWindow();
		enableActions();
	}

	/**
	 * Stores references to the elements; pasteElement copies them on insert, so the buffer can be
	 * pasted more than once.
	 */
	void copyElement() {
		int ndx[] = elementList.getSelectedIndices();
		cutBuffer = new Object[ndx.length];

		for (int i = 0; i < ndx.length; i++) {
			if (ndx[i] != 0)
				cutBuffer[i] = fCurrentTemplate.getElement(ndx[i]);
			else
				cutBuffer[i] = null;
		}

		enableActions();
	}

	/**
	 * Pastes after the selected row, or at the end when nothing is selected. Example: selection 2
	 * with two buffered elements inserts at 3 and 4, insertPoint ends at 5, and the decrement
	 * selects 4.
	 */
	void pasteElement() {
		if (cutBuffer != null) {
			int insertPoint = elementList.getSelectedIndex() + 1;
			if (insertPoint <= 0)
				insertPoint = fCurrentTemplate.getElements().size();
			for (Object element : cutBuffer) {
				if (element != null)
					fCurrentTemplate.addElement(((AElement) element).copy(), insertPoint++);
			}

			updateListModel();

			insertPoint--;

			if (insertPoint < fCurrentTemplate.getElements().size()) {
				elementList.setSelectedIndex(insertPoint);
			}
		}

		enableActions();
	}

	/**
	 * Preview is available only while an element is bound to the panels.
	 */
	void enableActions() {
		actionManager.enableActions(true, fCurrentTemplate, elementList.getSelectedIndex(), cutBuffer);

		boolean templateAvailable = fCurrentTemplate != null;
		tabbedAttributePane.setEnabled(templateAvailable);

		boolean previewAvailable = (selectedElement != -1);
		previewUpdateButton.setEnabled(previewAvailable);
	}

	void enableApplyAction() {
		actionManager.enableApplyAction();
	}

	// ========================
	// Private helper classes

	class MyCellRenderer extends JLabel implements ListCellRenderer {
		private static final long serialVersionUID = 1L;

		// This is the only method defined by ListCellRenderer.
		// We just reconfigure the JLabel each time we're called.

		public Component getListCellRendererComponent(JList list, Object value, // value to display
				int index, // cell index
				boolean isSelected, // is the cell selected
				boolean cellHasFocus) // the list and the cell have the focus
		{
			AElement element = (AElement) value;
			String s = element.getTitle();
			setText(s);

			URL iconLocation = element.getIconLocation();
			if (iconLocation != null) {
				setIcon(IconMgr.get(iconLocation));
			} else {
				setIcon(null);
			}

			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			setEnabled(list.isEnabled());
			setFont(list.getFont());
			setOpaque(true);

			// A focused cell gets a light border if it is selected and a dark border if not, so
			// the keyboard position stays visible.
			if (cellHasFocus) {
				if (isSelected) {
					setBorder(WilyBorderFactory.getDefaultLightSelectionBorder());
				} else {
					setBorder(WilyBorderFactory.getDefaultDarkSelectionBorder());
				}
			} else {
				setBorder(null);
			}

			return this;
		}
	}

	// ========================
	// testing

	public JFrame getDialog() {
		return this;
	}

	/**
	 * Runs the editor alone on the event thread with test services loaded by reflection. There is
	 * no manager UI, construct or parent window, so the template is new, apply stores nothing, and
	 * preview reports the service as unavailable.
	 */
	public static void main(String[] args) throws InterruptedException, InvocationTargetException {
		SwingUtilities.invokeAndWait(new Runnable() {

			public void run() {
				IGenericServices mockServices = null;
				try {
					mockServices = (IGenericServices) Class.forName("com.dorratra.util.unittests.TestGenericServices")
							.newInstance();
				} catch (Exception e) {
					e.printStackTrace(System.err);
					return;
				}

				ThornhillUserInterface.setupLookAndFeel();

				SmartReportGUI gui = new SmartReportGUI(null, mockServices, null, null);
				gui.setVisible(true);
			}
		});
	}

	// ========================
	// related objects

	public IReportService getReportService() throws IsengardException, ServiceException {
		if (fReportService == null) {
			if (fReportTemplateManagerUI == null) {
				throw new ConnectionException(Messages.getString("SmartReportGUI.ReportServiceUnavailable"));
			}
			fReportService = MessageServiceFactory.getService(
					fReportTemplateManagerUI.getThornhillUserInterface().getMainPO(), IReportService.class);
		}

		return fReportService;
	}

	// ------------------------------------
	// Utility Methods

	public IGenericServices getGenericServices() {
		return fGenericServices;
	}

	/**
	 * Null when the editor was opened without a descriptor.
	 */
	public ESEModuleID getModuleID() {
		if (fStartingDescriptor != null) {
			return fStartingDescriptor.getModuleID();
		} else {
			return null;
		}
	}

	// ========================
	// Listner methods

	public void actionPerformed(ActionEvent e) {
		enableActions();
	}

	public void moveElementDown() {
		moveElement(1);
	}

	public void moveElementUp() {
		moveElement(-1);
	}

	// ========================
	// Private helper methods

	private AElement getElementBeingEdited() {
		if ((selectedElement < 0) || (fCurrentTemplate == null))
			return null;

		return fCurrentTemplate.getElement(selectedElement);
	}

	/**
	 * Resizes the model and overwrites each slot in template order, so the list always mirrors the
	 * template's element order.
	 */
	private void updateListModel() {
		// Rebuilds the list model

		if (fCurrentTemplate != null) {
			fListModel.setSize(fCurrentTemplate.getElements().size());
			int j = 0;
			for (Iterator i = fCurrentTemplate.getElements().iterator(); i.hasNext();) {
				AElement rec = (AElement) i.next();
				fListModel.set(j++, rec);
			}
		} else {
			fListModel.clear();
		}
	}

	/**
	 * The template checks the move; when it refuses, nothing changes. selectedElement shifts only
	 * when above 0, so a bound cover page stays at 0. Example: selection [2,3] moved up becomes
	 * [1,2].
	 */
	private void moveElement(int direction) {
		int selections[] = elementList.getSelectedIndices();

		if (fCurrentTemplate.moveElements(selections, direction) == false)
			return;

		if (selectedElement > 0)
			selectedElement += direction;

		updateListModel();

		DefaultListSelectionModel model = new DefaultListSelectionModel();
		for (int i = 0; i < selections.length; i++)
			selections[i] += direction;
		elementList.setSelectedIndices(selections);
	}

	/**
	 * Right-clicking an unselected row selects just that row; clicking inside a multiple selection
	 * keeps it, so popup actions apply to all selected rows.
	 */
	private void showListPopupMenu(Point p) {
		if (fCurrentTemplate != null) {
			int index = elementList.locationToIndex(p);
			if (!elementList.isSelectedIndex(index)) {
				elementList.setSelectedIndex(index);
			}
			popupMenu.show(elementList, p.x, p.y);
		}
	}

	// ========================
	// Interface Methods

	public IModuleFeedbackChannel getModuleFeedback() {
		return this.fFeedback;
	}
}
