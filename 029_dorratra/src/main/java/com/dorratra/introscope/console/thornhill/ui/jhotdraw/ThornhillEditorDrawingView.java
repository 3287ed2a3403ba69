/*
 * Provides the dashboard editor's drawing canvas, built on the drawing framework's standard view,
 * with editor behaviour added on top: mouse and key handling, a context menu, drag-and-drop, and
 * clipboard editing. Mouse and key events go to the current tool, and only reach it while the view
 * is enabled. Drops and clipboard commands are built as chains of small extended actions inside
 * compound actions, where one step's product becomes the next step's consumable, for example
 * Selection to Figures to Widgets to Clipboard. The view state these steps share is the paste
 * offset, the domain and the dashboard. The domain decides whether drops are accepted and whether
 * pasted data-source domains are checked.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import CH.ifa.draw.framework.ConnectionFigure;
import CH.ifa.draw.framework.DrawingChangeEvent;
import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.FigureEnumeration;
import CH.ifa.draw.framework.Painter;
import CH.ifa.draw.framework.PointConstrainer;
import CH.ifa.draw.standard.DeleteCommand;
import CH.ifa.draw.standard.FigureEnumerator;
import CH.ifa.draw.standard.StandardDrawingView;
import CH.ifa.draw.util.Command;
import CH.ifa.draw.util.UndoableCommand;

import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.agent.resource.DefaultInterestingMetricMapper;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.manager.image.ImageManager;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.datatransfer.ThornhillDataTransferUtils;
import com.dorratra.introscope.console.thornhill.ui.dnd.ADomainAwareLocalityAgnosticDropTargetConspirator;
import com.dorratra.introscope.console.thornhill.ui.dnd.MultiDropParser;
import com.dorratra.introscope.console.thornhill.ui.linking.FigureLinksMenuBuilder;
import com.dorratra.introscope.console.thornhill.ui.util.SimpleConstructFilter;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.AESEContainedConstructID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.CalculatorItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.spec.server.type.ProcessItemType;
import com.dorratra.introscope.spec.server.type.SimpleAlertItemType;
import com.dorratra.introscope.spec.server.type.SummaryAlertItemType;
import com.dorratra.introscope.ui.datatransfer.ESEWidgetDataFlavor;
import com.dorratra.introscope.ui.datatransfer.ESEWidgetTransferable;
import com.dorratra.introscope.ui.dataviewer.IDataViewerServices;
import com.dorratra.introscope.ui.dataviewer.IDataViewingFigure;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ATwoWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.DummyProducingExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.context.IContextualMenuProvider;
import com.dorratra.ui.datatransfer.Clipboard;
import com.dorratra.ui.datatransfer.DataTransferUtils;
import com.dorratra.ui.datatransfer.IClipboardListener;
import com.dorratra.ui.datatransfer.TransferableSet;
import com.dorratra.ui.datatransfer.TransferableSetDataFlavor;
import com.dorratra.ui.dnd.DragBorder;
import com.dorratra.ui.dnd.ExtendedDropTarget;
import com.dorratra.ui.dnd.TransferablesDroppedEvent;
import com.dorratra.ui.jhotdraw.ChangeFigureAttributeAction;
import com.dorratra.ui.jhotdraw.FigureHilitingUpdateStrategy;
import com.dorratra.ui.jhotdraw.FigureSelectable;
import com.dorratra.ui.jhotdraw.KFigureAttributeConstants;
import com.dorratra.ui.jhotdraw.MoveCommand;
import com.dorratra.ui.selection.ASelectable;
import com.dorratra.ui.selection.Selection;
import com.dorratra.ui.selection.SelectionEnumeration;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.ui.vpat.Messages;
import com.dorratra.util.KeyValuePair;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.border.CompoundBorder;

/**
 * A DrawingView which exhibits behavior specific to being a Dashboard Editor.
 */
public class ThornhillEditorDrawingView extends AThornhillDrawingView implements KFigureAttributeConstants,
        KCoreCommonStringsKeys, KThornhillConsoleStringsKeys, IContextualMenuProvider {

    private static final long serialVersionUID = -3670671344770345910L;

    /**
     * Property key that EditorTrueViewSelectable answers with the current dashboard, so holders of
     * the selection can reach the dashboard being edited.
     */
    public static final String kThornhillDashboardPropertyKey = "ThornhillDashboardProperty";

    private ImageManager fImageManager;

    private IDataViewerServices fDataViewerServices;

    private JHotDrawMenuBuilder fJHotDrawMenuBuilder;

    private ExtendedJMenu fContextMenu;

    private DragBorder fDrawingDragBorder;

    /**
     * May be null. With no domain, initialize registers no drop target and canPasteData skips the
     * domain check. It is volatile because the clipboard listener and setDomain both read or write
     * it.
     */
    private volatile ThornhillDomain fThornhillDomain;

    private ThornhillDashboard fThornhillDashboard;

    /**
     * Follows setEnabled. While false, double clicks, drags and moves are not passed to the tool,
     * and the context menu items are disabled. Single presses and releases still go through.
     */
    private boolean fContextMenuPermission = true;

    /**
     * Amount the paste offset grows on each insert. It is also the starting offset for Duplicate,
     * so copies land this far from the originals.
     */
    private static final int kDefaultOffsetX = 10;

    private static final int kDefaultOffsetY = 10;

    /**
     * Offset applied by the next InsertFiguresAction. Cut and Copy reset it to zero, each insert
     * raises it by the default offset, and undoing an insert lowers it again. Pastes of the same
     * clipboard contents therefore step down and to the right: offsets 0, 10, 20 and so on.
     */
    private int fPasteOffsetX = 0;

    private int fPasteOffsetY = 0;

    /**
     * Step between figures placed by StaggerFiguresAction when several figures are created from a
     * single drop.
     */
    private static final int kDefaultStaggerX = 10;

    private static final int kDefaultStaggerY = 10;

    /**
     * Size passed to the widget factory for widgets made from dropped items. It is static and
     * mutable, so it is shared by every view.
     */
    private static Dimension kDefaultDroppedWidgetSize = new Dimension(200, 200);

    /**
     * Per-instance lock that keeps teardown of the superclass and of the menu builders from
     * running twice at once.
     */
    private final Object kInstanceTeardownLock = new Object();

    private FigureLinksMenuBuilder fFigureLinksMenuBuilder;

    /**
     * Unconstrained location of the last mouse press, read through lastClick().
     */
    private Point fLastClick = new Point(0, 0);

    public ThornhillEditorDrawingView(IGenericServices genericServices, ThornhillUserInterface thornhillUI,
            ThornhillDomain thornhillDomain, ThornhillDashboard thornhillDashboard, DrawingEditor editor,
            ImageManager imageManager, int width, int height) {
        // The superclass is built first, so initialize can use its services and border. The
        // listeners are added last, after the builders they rely on exist.
        super(thornhillUI, genericServices, editor, width, height);
        fThornhillDashboard = thornhillDashboard;
        initialize(thornhillDomain, imageManager);
        addMouseListener(new ThornhillEditorMouseListener());
        addMouseMotionListener(new ThornhillEditorMouseMotionListener());
    }

    /**
     * Sends presses and releases to the current tool. Clicked, entered and exited events are
     * ignored.
     */
    private class ThornhillEditorMouseListener implements MouseListener {
        public void mouseClicked(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mousePressed(MouseEvent e) {
            // The only case skipped is a double click while the view is disabled. Single clicks
            // still reach the tool, for example to select.
            if (e.getClickCount() != 2 || fContextMenuPermission) {
                requestFocus();
                // The tool gets the point snapped by the view's constrainer, while fLastClick
                // keeps the raw position.
                Point p = constrainPoint(new Point(e.getX(), e.getY()));
                fLastClick = new Point(e.getX(), e.getY());
                tool().mouseDown(e, p.x, p.y);
                checkDamage();
            }
        }

        public void mouseReleased(MouseEvent e) {
            if (e.getClickCount() != 2 || fContextMenuPermission) {
                // Release coordinates are passed without the constrainer, unlike press and drag.
                Point p = new Point(e.getX(), e.getY());
                tool().mouseUp(e, p.x, p.y);
                checkDamage();
            }
        }
    }

    @Override
    public synchronized void addMouseListener(MouseListener l) {
        // Only this view's own listener class is let through. Any other MouseListener handed to
        // this method is silently dropped, so all press handling goes through
        // ThornhillEditorMouseListener and its enabled check.
        if (l instanceof ThornhillEditorMouseListener) {
            super.addMouseListener(l);
        }
    }

    private class ThornhillEditorMouseMotionListener implements MouseMotionListener {
        public void mouseDragged(MouseEvent e) {
            // Drags are constrained like presses. Both drags and plain moves are ignored while the
            // view is disabled.
            if (fContextMenuPermission) {
                Point p = constrainPoint(new Point(e.getX(), e.getY()));
                tool().mouseDrag(e, p.x, p.y);
                checkDamage();
            }
        }

        public void mouseMoved(MouseEvent e) {
            if (fContextMenuPermission) {
                tool().mouseMove(e, e.getX(), e.getY());
            }
        }
    }

    @Override
    public synchronized void addMouseMotionListener(MouseMotionListener l) {
        // Same filter as addMouseListener: only ThornhillEditorMouseMotionListener instances are
        // registered.
        if (l instanceof ThornhillEditorMouseMotionListener) {
            super.addMouseMotionListener(l);
        }
    }

    public Point lastClick() {
        return fLastClick;
    }

    public void teardown() {
        // The superclass is torn down first, then the menu builders and the context menu. The
        // edit-menu builder and the context menu are nulled, so a second call skips them.
        synchronized (kInstanceTeardownLock) {
            super.teardown();
            if (fJHotDrawMenuBuilder != null) {
                fJHotDrawMenuBuilder.teardown();
                fJHotDrawMenuBuilder = null;
            }
            if (fFigureLinksMenuBuilder != null) {
                fFigureLinksMenuBuilder.teardown();
            }
            if (fContextMenu != null) {
                fContextMenu.tearDownExtendedJMenu();
                fContextMenu = null;
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Also records the state so the mouse handlers and the context menu follow it.
        fContextMenuPermission = enabled;
    }

    private void initialize(ThornhillDomain thornhillDomain, ImageManager imageManager) {
        fImageManager = imageManager;
        fDataViewerServices = getThornhillUI().getDataViewerServices();
        fDrawingDragBorder = new DragBorder(this);
        // The drag border is added inside the existing border. It is painted again in
        // paintComponent so drop hiliting shows over the figures.
        setBorder(new CompoundBorder(getBorder(), fDrawingDragBorder));
        fThornhillDomain = thornhillDomain; // possible null value
        // without a domain no dropping is allowed upon the figures
        if (fThornhillDomain != null) {
            // The drop target is created only here. A later setDomain call does not create one, so
            // a view built without a domain never accepts drops. DropConspirator also calls
            // fThornhillDomain.getDomain(), so it needs the non-null domain checked here.
            new ExtendedDropTarget(getGenericServices(), this, new DropConspirator(fDrawingDragBorder));
        }
        // The links menu builder is made before the edit-menu builder, which receives it.
        fFigureLinksMenuBuilder = FigureLinksMenuBuilder.getDashboardFigureLinksMenuBuilder(getGenericServices(),
                getThornhillUI(), this);
        fJHotDrawMenuBuilder = new JHotDrawMenuBuilder(getGenericServices(), getThornhillUI(), thornhillDomain, this,
                this, fFigureLinksMenuBuilder);
        fContextMenu = new ExtendedJMenu();
        // Accessible name and focus border so the canvas can be told apart by assistive tools.
        getAccessibleContext().setAccessibleName(Messages.getString("DashboardEditor.Title"));
        AccessibilityUtils.setWilyOnFocusBorder(this);
    }

    private ExtendedActionMonitor getActionMonitor() {
        return getGenericServices().IGenericServices_getExtendedActionMonitor();
    }

    private IStringLocalizer getStringLocalizer() {
        return getGenericServices().IGenericServices_getStringLocalizer();
    }

    private ImageManager getImageManager() {
        return fImageManager;
    }

    /**
     * Updates the field read by the paste domain check and passes the domain on to the menu
     * builder. It does not add or remove the drop target.
     */
    public void setDomain(ThornhillDomain thornhillDomain) {
        fThornhillDomain = thornhillDomain;
        fJHotDrawMenuBuilder.setDomain(thornhillDomain);
    }

    /**
     * Two-step compound: a dummy producer emits the pair "DataProvider" to a MetricDataSource of
     * the construct's ID, and ChangeFigureAttributeAction takes that pair as its consumable and
     * sets it on the target figure. Used when a single construct is dropped onto an existing
     * figure.
     */
    private IExtendedAction getSetDataProviderPropertyAction(Figure targetFigure, AThornhillConstruct thornhillConstruct) {
        KeyValuePair propertyToProduce = new KeyValuePair("DataProvider", new MetricDataSource(
                thornhillConstruct.getConstructID()));
        IExtendedAction produceDataProviderPropertyAction = new DummyProducingExtendedAction(propertyToProduce);
        CompoundExtendedAction changeDataProviderPropertyAction = new CompoundExtendedAction();
        changeDataProviderPropertyAction.addExtendedAction(produceDataProviderPropertyAction);
        changeDataProviderPropertyAction.addExtendedAction(new ChangeFigureAttributeAction(targetFigure, this));
        return changeDataProviderPropertyAction;
    }

    /**
     * Same chain as the construct version, but the data source wraps the dropped metric.
     */
    private IExtendedAction getSetDataProviderPropertyAction(Figure targetFigure, ThornhillMetric thornhillMetric) {
        KeyValuePair propertyToProduce = new KeyValuePair("DataProvider", new MetricDataSource(
                thornhillMetric.getMetric()));
        IExtendedAction produceDataProviderPropertyAction = new DummyProducingExtendedAction(propertyToProduce);
        CompoundExtendedAction changeDataProviderPropertyAction = new CompoundExtendedAction();
        changeDataProviderPropertyAction.addExtendedAction(produceDataProviderPropertyAction);
        changeDataProviderPropertyAction.addExtendedAction(new ChangeFigureAttributeAction(targetFigure, this));
        return changeDataProviderPropertyAction;
    }

    /**
     * Chain used when the dropped data is already widgets. The anonymous producer hands the array
     * to the next steps, which turn it into figures, stagger them from the drop point within the
     * current view size, and insert them.
     */
    private IExtendedAction getCreateFiguresForWidgetsAction(ESEWidget[] widgets,
            DefaultWidgetFactory defaultWidgetFactory, Point startingPosition) {
        CompoundExtendedAction fullAction = new CompoundExtendedAction();
        // Does nothing when triggered; it exists only so the widgets become the chain's first
        // product.
        fullAction.addExtendedAction(new AOneWayExtendedAction() {
            private static final long serialVersionUID = -918397980875938142L;

            protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
            }

            public Object IExtendedAction_getProduct() throws ExtendedActionException {
                return widgets;
            }

            public boolean IExtendedAction_isProducer() {
                return true;
            }
        });
        fullAction.addExtendedAction(new WidgetsToFiguresAction(null));
        // The bounds are the view's size when the action is built, from the origin. Stagger steps
        // that would leave this area are not taken.
        fullAction.addExtendedAction(new StaggerFiguresAction(startingPosition, kDefaultStaggerX, kDefaultStaggerY,
                new Rectangle(new Point(0, 0), getSize())));
        fullAction.addExtendedAction(new InsertFiguresAction(null));
        return fullAction;
    }

    private IExtendedAction getCreateFiguresForItemsAction(IThornhillItem[] items,
            DefaultWidgetFactory defaultWidgetFactory, Point startingPosition) {
        CompoundExtendedAction fullAction = new CompoundExtendedAction();
        // The factory's action makes one widget per usable item at the default dropped size, and
        // that product feeds the same figure, stagger and insert steps as the widget chain.
        fullAction
                .addExtendedAction(defaultWidgetFactory.createCreateWidgetForItemsAction(items, kDefaultDroppedWidgetSize));
        fullAction.addExtendedAction(new WidgetsToFiguresAction(null));
        fullAction.addExtendedAction(new StaggerFiguresAction(startingPosition, kDefaultStaggerX, kDefaultStaggerY,
                new Rectangle(new Point(0, 0), getSize())));
        fullAction.addExtendedAction(new InsertFiguresAction(null));
        return fullAction;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Painted after the figures so the hilite frame of an active drag stays visible.
        fDrawingDragBorder.paintBorder(this, g, 0, 0, getSize().width, getSize().height);
    }

    public void keyPressed(KeyEvent e) {
        int code = e.getKeyCode();
        switch (code) {
            case KeyEvent.VK_BACK_SPACE:
            case KeyEvent.VK_DELETE:
                // Backspace and Delete both delete the current selection through an undoable
                // command, run only when the command reports it is executable, for example when
                // something is selected.
                Command cmd = new UndoableCommand(new DeleteCommand("Delete", editor()));
                if (cmd.isExecutable()) {
                    cmd.execute();
                }
                break;
            case KeyEvent.VK_DOWN:
            case KeyEvent.VK_UP:
            case KeyEvent.VK_RIGHT:
            case KeyEvent.VK_LEFT:
                // Arrow keys move the selection rather than going to the tool.
                handleCursorKey(code);
                break;
            default:
                tool().keyDown(e, code);
                break;
        }
        // Repaints whatever the key handling damaged, whichever branch ran.
        checkDamage();
    }

    /**
     * Picks the move step from the constrainer, or one pixel when there is none. For example, with
     * a constrainer step of 8, Up gives dx 0, dy -8. With no constrainer, Right gives dx 1, dy 0.
     */
    protected void handleCursorKey(int key) {
        int dx = 0;
        int dy = 0;
        int stepX = 1;
        int stepY = 1;
        PointConstrainer constrainer = getConstrainer();
        if (constrainer != null) {
            stepX = constrainer.getStepX();
            stepY = constrainer.getStepY();
        }

        switch (key) {
            case KeyEvent.VK_DOWN:
                dy = stepY;
                break;
            case KeyEvent.VK_UP:
                dy = -stepY;
                break;
            case KeyEvent.VK_RIGHT:
                dx = stepX;
                break;
            case KeyEvent.VK_LEFT:
                dx = -stepX;
                break;
        }
        moveSelection(dx, dy);
    }

    private void moveSelection(int dx, int dy) {
        // Runs without the isExecutable check that delete uses. The undoable wrapper lets the move
        // be undone.
        Command cmd = new UndoableCommand(new MoveCommand("Move", editor(), dx, dy));
        cmd.execute();
    }

    public ExtendedJMenu IContextualMenuProvider_getContextualMenu(Point p) {
        // The menu is rebuilt on each request, so it reflects the current selection and editor
        // state.
        fContextMenu.removeAll();
        fJHotDrawMenuBuilder.addEditMenuActions(fContextMenu, false);
        fJHotDrawMenuBuilder.addEditorPropertiesMenuActions(fContextMenu, false);
        // make sure the menu items are disabled when the dashboard is disabled
        for (Component menu : fContextMenu.getMenuComponents()) {
            // Applies the view's enabled state to every top-level entry, so a disabled dashboard
            // still shows the menu but nothing can be chosen.
            menu.setEnabled(fContextMenuPermission);
        }
        return fContextMenu;
    }

    // overridden here just so we can mark each figure as able to have links
    @Override
    public Figure add(Figure f) {
        // The attribute is set before the figure is added, so the figure already carries it when
        // the drawing registers it.
        f.setAttribute("CanHaveLinks", "CanHaveLinks");
        return super.add(f);
    }

    public void setThornhillDashboard(ThornhillDashboard thornhillDashboard) {
        fThornhillDashboard = thornhillDashboard;
    }

    /**
     * True only when the figure views data, declares supported item types, and at least one of
     * those types matches the offered flavors. A null figure, a figure of another kind, or null
     * types all give false.
     */
    public boolean figureIsInterested(Figure figure, List<DataFlavor[]> dataFlavorArrayList) {
        boolean isInterested = false;
        if (figure != null) {
            if (figure instanceof IDataViewingFigure) {
                ItemType[] figureTypes = ((IDataViewingFigure) figure).getSupportedItemTypes();
                if (figureTypes != null) {
                    isInterested = ThornhillDataTransferUtils.dataFlavorArrayContainsThornhillItemType(dataFlavorArrayList,
                            figureTypes);
                }
            }
        }
        return isInterested;
    }

    /**
     * Drop policy for the canvas. It accepts metric groupings, metrics, calculators, processes and
     * both alert types, filtered to the view's domain, and paints hilites through HiliteHandler.
     */
    private class DropConspirator extends ADomainAwareLocalityAgnosticDropTargetConspirator {
        private HiliteHandler fHiliteHandler;

        private final DataFlavor[] fTypeViewDataFlavors = new DataFlavor[] { new ESEWidgetDataFlavor() };

        public DropConspirator(DragBorder drawingDragBorder) {
            // The filter uses fThornhillDomain without a null check, so this conspirator is built
            // only when a domain is set.
            super(getActionMonitor(), new ItemType[] { MetricGroupingItemType.kMetricGroupingItemType,
                    MetricItemType.kMetricItemType, CalculatorItemType.kCalculatorItemType,
                    ProcessItemType.kProcessItemType, SimpleAlertItemType.kSimpleAlertItemType,
                    SummaryAlertItemType.kSummaryAlertItemType }, true, ThornhillEditorDrawingView.this,
                    new SimpleConstructFilter(fThornhillDomain.getDomain()),
                    ThornhillEditorDrawingView.this.getThornhillUI());
            fHiliteHandler = new HiliteHandler(drawingDragBorder);
        }

        public IExtendedAction IExtendedDropTargetConspirator_getItemsDroppedAction() {
            return new TransferablesDroppedAction();
        }

        public boolean IExtendedDropTargetConspirator_isInterested(Component targetComponent, Point targetComponentLocation,
                TransferableSetDataFlavor transferableSetDataFlavor) {
            // Drags that carry only widget flavors, such as widgets from another dashboard, are
            // always accepted, wherever they point.
            if (DataTransferUtils.interestedInAllDataFlavors(transferableSetDataFlavor.getContainedDataFlavors(),
                    fTypeViewDataFlavors)) {
                return true;
            }
            // If an empty area is targeted by the drop, it does not have to
            // support the items being
            // dropped
            Point localizedLocation = WilyUIUtilities.convertChildPointToParentPoint(targetComponent,
                    ThornhillEditorDrawingView.this, targetComponentLocation);
            // The target figure is found before the superclass check, in view coordinates
            // converted from the child component's location.
            Figure targetFigure = drawing().findFigure(localizedLocation.x, localizedLocation.y);
            // only checking that the items are interesting

            if (!super.IExtendedDropTargetConspirator_isInterested(targetComponent, targetComponentLocation,
                    transferableSetDataFlavor)) {
                return false;
            }
            // Over a figure, exactly one item that the figure supports is accepted. Two items, or
            // one unsupported item, are refused. Over empty space, anything the superclass
            // accepted is taken.
            if (targetFigure != null) {
                List<DataFlavor[]> dataFlavorsList = transferableSetDataFlavor.getContainedDataFlavors();
                // only a single item the figure supports can be dropped onto it
                if (dataFlavorsList.size() == 1 && figureIsInterested(targetFigure, dataFlavorsList)) {
                    return true;
                }
                return false;
            }
            else {
                // there is no targetFigure and locality agnostic drops are OK
                return true;
            }
        }

        public void IExtendedDropTargetConspirator_updateHilite(Component targetComponent, Point targetComponentLocation,
                boolean hilite) {
            // The location is passed on as given. HiliteHandler uses it directly for findFigure.
            fHiliteHandler.handleUpdateHilite(targetComponentLocation, hilite);
        }
    }

    /**
     * Switches the display update strategy during a drag: the figure under the cursor is hilited,
     * or the drag border when the cursor is over empty space.
     */
    private class HiliteHandler {
        private final DragBorder fDrawingDragBorder;

        private Figure fHiliteFigure;
        private final Painter fDefaultUpdateStrategy;
        private final FigureHilitingUpdateStrategy fFigureHilitingUpdateStrategy;

        public HiliteHandler(DragBorder drawingDragBorder) {
            fDrawingDragBorder = drawingDragBorder;
            fHiliteFigure = null;

            // Keeps the view's current update strategy so it can be restored when the hilite ends.
            fDefaultUpdateStrategy = getDisplayUpdate();
            fFigureHilitingUpdateStrategy = new FigureHilitingUpdateStrategy(fDefaultUpdateStrategy);
        }

        private void handleUpdateHilite(Point location, boolean hilite) {
            // With hilite off there is no next figure, which clears the hilite.
            Figure nextHiliteFigure = hilite ? drawing().findFigure(location.x, location.y) : null;

            setDisplayUpdate(hilite ? fFigureHilitingUpdateStrategy : fDefaultUpdateStrategy);
            // The border lights up only when a drag is over empty space. Over a figure, the figure
            // is hilited instead.
            fDrawingDragBorder.hilite(hilite && (nextHiliteFigure == null));
            fFigureHilitingUpdateStrategy.setHiliteFigure(hilite ? nextHiliteFigure : null);
            // the next 2 statements are to force figures to update themselves,
            // if their hilite state has changed
            // fake a DrawingChangeEvent because of the update strategy switch above
            fakeDrawingChangeEventForNonNullFigures(new Figure[] { fHiliteFigure, nextHiliteFigure });
            fHiliteFigure = nextHiliteFigure;
        }

        private void fakeDrawingChangeEventForNonNullFigures(Figure[] figureArray) {
            // Adds the display boxes of the non-null figures to one rectangle. The change event
            // then repaints that area through drawingInvalidated.
            Rectangle r = new Rectangle();
            for (int i = 0; i < figureArray.length; i++) {
                if (figureArray[i] != null) {
                    r.add(figureArray[i].displayBox());
                }
            }

            DrawingChangeEvent drawingChangeEvent = new DrawingChangeEvent(drawing(), r);
            drawingInvalidated(drawingChangeEvent);
        }
    }

    /**
     * Builds its child actions when it is triggered, from what was dropped and where, then runs
     * them through the superclass.
     */
    private class TransferablesDroppedAction extends CompoundExtendedAction {
        private static final long serialVersionUID = -3678477534561207645L;

        public TransferablesDroppedAction() {
            super(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                    "Formatted_Drop_Item__In_Item_Action_Name", "Item_Plural_Noun", true, "Dashboard_Noun", true));
        }

        public void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
            try {
                // The cast assumes the drop target always triggers this action with a
                // TransferablesDroppedEvent. Any other event type throws and is converted by the
                // catch below.
                TransferablesDroppedEvent transferablesDroppedEvent = (TransferablesDroppedEvent) actionEvent;
                Point dropLocation = WilyUIUtilities.convertChildPointToParentPoint(transferablesDroppedEvent
                        .getTargetComponent(), ThornhillEditorDrawingView.this, transferablesDroppedEvent
                        .getDropLocation());
                // The parser sorts the drop into single metric, single construct, general items,
                // or widgets.
                MultiDropParser parser = new MultiDropParser(transferablesDroppedEvent);
                parser.parse();
                // if anything was dropped onto a figure...
                Figure targetFigure = drawing().findFigure(dropLocation.x, dropLocation.y);
                // A drop onto a figure only sets its data provider. A single metric is checked
                // before a single construct. Any other mix over a figure adds no step, so the drop
                // has no effect.
                if (targetFigure != null) {
                    if (parser.hasSingleMetricOnly()) {
                        addExtendedAction(getSetDataProviderPropertyAction(targetFigure, parser.getSingleMetric()));
                    }
                    else if (parser.hasSingleContainableConstructOnly()) {
                        addExtendedAction(getSetDataProviderPropertyAction(targetFigure, parser
                                .getSingleContainableConstruct()));
                    }
                }
                // ...otherwise, create a figure(s) for what was dropped
                else {
                    // Over empty space, items take priority. Only when there are none are the
                    // dropped widgets used. Both paths create new figures staggered from the drop
                    // point.
                    IThornhillItem[] allItems = parser.getAllItems();
                    if (allItems.length > 0) {
                        addExtendedAction(getCreateFiguresForItemsAction(allItems, new DefaultWidgetFactory(
                                new DefaultInterestingMetricMapper(), getThornhillUI().getAllManagersHandle()
                                        .getMetricGroupingManager()), dropLocation));
                    }
                    else {
                        addExtendedAction(getCreateFiguresForWidgetsAction(parser.getESEWidgets(),
                                new DefaultWidgetFactory(new DefaultInterestingMetricMapper(), getThornhillUI()
                                        .getAllManagersHandle().getMetricGroupingManager()), dropLocation));
                    }
                }
            }
            catch (Exception e) {
                // consolidate any failure into one ExtendedAction friendly
                // exception
                throwExtendedActionExceptionFromGenericException(getStringLocalizer(), e);
            }
            // Runs the steps added above. When the try failed, the conversion call comes first, so
            // this line is reached only if that call does not throw.
            super.doTriggerAction(actionEvent);
        }
    }

    protected ASelectable[] createTopLevelSelectables(Collection<Figure> selectedFigures) {

        // The view always offers a single top-level selectable that wraps all selected figures.
        return new ASelectable[] { new EditorTrueViewSelectable(selectedFigures) };
    }

    /**
     * Adds editor actions to the selection: creating an image figure, cut, copy, paste and
     * duplicate. It also exposes the dashboard as a property.
     */
    protected class EditorTrueViewSelectable extends TrueViewSelectable {

        private final boolean fNonConnectionFigureSelected;

        public EditorTrueViewSelectable(Collection<Figure> selectedFiguresVector) {
            super(selectedFiguresVector);
            // Computed once, so the actions offered reflect the selection when this selectable was
            // created.
            fNonConnectionFigureSelected = nonConnectionFiguresPresent(selectedFiguresVector);
        }

        public boolean hasAction(String actionKey) {
            // Cut, Copy and Duplicate need at least one non-connection figure. A selection made
            // only of connections does not offer them and falls through to the superclass. Paste
            // and image creation are always offered.
            if (actionKey.equals("CreateImageFigureActionKey")
                    || actionKey.equals("CutActionKey") && fNonConnectionFigureSelected
                    || actionKey.equals("CopyActionKey") && fNonConnectionFigureSelected || actionKey.equals("PasteActionKey")
                    || actionKey.equals("DuplicateActionKey") && fNonConnectionFigureSelected) {
                return true;
            }
            return super.hasAction(actionKey);
        }

        @Override
        public IExtendedAction getAction(String actionKey) {
            if (actionKey.equals("CreateImageFigureActionKey")) {
                return new CreateImageFigureAction();
            }
            else if (actionKey.equals("CutActionKey") && fNonConnectionFigureSelected) {
                return getCutAction();
            }
            else if (actionKey.equals("CopyActionKey") && fNonConnectionFigureSelected) {
                return getCopyAction();
            }
            else if (actionKey.equals("PasteActionKey")) {
                return getPasteAction();
            }
            else if (actionKey.equals("DuplicateActionKey") && fNonConnectionFigureSelected) {
                return getDuplicateAction();
            }
            else {
                return super.getAction(actionKey);
            }
        }

        /**
         * Stops at the first figure that is not a ConnectionFigure. An empty collection gives
         * false.
         */
        private boolean nonConnectionFiguresPresent(Collection<Figure> figures) {
            Iterator iterator = figures.iterator();
            while (iterator.hasNext()) {
                Figure figure = (Figure) iterator.next();
                if (!(figure instanceof ConnectionFigure)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Order matters: figures are deleted before translation, so a translation failure leaves
         * the drawing changed until the override below undoes the earlier steps. Deletion produces
         * the same vector, so the deleted figures still reach the translator.
         */
        private IExtendedAction getCutAction() {
            String localizedCutString = getStringLocalizer().IStringLocalizer_getLocalizedString("Cut");
            CompoundExtendedAction cutAction = new CompoundExtendedAction(localizedCutString) {
                private static final long serialVersionUID = 1L;

                public void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
                    try {
                        super.doTriggerAction(actionEvent);
                    }
                    catch (ExtendedActionException e) {
                        // A failed translation puts the deleted figures back.
                        doUndoAction();
                        throw e;
                    }
                }
            };
            cutAction.addExtendedAction(new GetSelectionAction("GetSelectionActionKey"));
            cutAction.addExtendedAction(new SelectionToFiguresAction("SelectionToFiguresActionKey"));
            cutAction.addExtendedAction(new DeleteFiguresAction("DeleteFiguresAction"));
            cutAction.addExtendedAction(new FiguresToWidgetsAction("FiguresToWidgetsActionKey"));
            cutAction.addExtendedAction(new WidgetsToClipboardAction("WidgetsToClipboardActionKey"));
            // Zeroes the paste offset, so the first paste of the new contents is not shifted.
            cutAction.addExtendedAction(new ResetPasteOffsetAction("ResetPasteOffsetActionKey", 0, 0));
            return cutAction;
        }

        private IExtendedAction getCopyAction() {
            String localizedCopyString = getStringLocalizer().IStringLocalizer_getLocalizedString("Copy");
            CompoundExtendedAction copyAction = new CompoundExtendedAction(localizedCopyString);
            // Same chain as cut without the delete step, so the drawing is left unchanged.
            copyAction.addExtendedAction(new GetSelectionAction("GetSelectionActionKey"));
            copyAction.addExtendedAction(new SelectionToFiguresAction("SelectionToFiguresActionKey"));
            copyAction.addExtendedAction(new FiguresToWidgetsAction("FiguresToWidgetsActionKey"));
            copyAction.addExtendedAction(new WidgetsToClipboardAction("WidgetsToClipboardActionKey"));
            copyAction.addExtendedAction(new ResetPasteOffsetAction("ResetPasteOffsetActionKey", 0, 0));
            return copyAction;
        }

        private IExtendedAction getPasteAction() {
            String localizedPasteString = getStringLocalizer().IStringLocalizer_getLocalizedString("Paste");
            CompoundExtendedAction pasteAction = new CompoundExtendedAction(localizedPasteString);
            // Built first so the clipboard listener and its enabled state exist before the steps
            // that read the clipboard.
            pasteAction.addExtendedAction(new EnablePasteAction("EnablePasteActionKey"));
            pasteAction.addExtendedAction(new ClipboardToWidgetsAction("ClipboardToWidgetsActionKey"));
            pasteAction.addExtendedAction(new WidgetsToFiguresAction("WidgetsToFiguresActionKey"));
            // The relocate step has no coordinates, so pasted figures are centred in the view. The
            // insert step then adds the current paste offset.
            pasteAction.addExtendedAction(new RelocateFiguresAction("InsertFiguresActionKey"));
            pasteAction.addExtendedAction(new InsertFiguresAction("InsertFiguresActionKey"));
            return pasteAction;
        }

        private IExtendedAction getDuplicateAction() {
            String localizedDuplicateString = getStringLocalizer().IStringLocalizer_getLocalizedString("Duplicate");
            CompoundExtendedAction duplicateAction = new CompoundExtendedAction(localizedDuplicateString);
            // Setting the offset to one default step before inserting places each duplicate 10 by
            // 10 from its source. The offset is reset every time, so repeated duplicates of the
            // same figure are not shifted further each time.
            duplicateAction.addExtendedAction(new ResetPasteOffsetAction("ResetPasteOffsetActionKey", kDefaultOffsetX,
                    kDefaultOffsetY));
            duplicateAction.addExtendedAction(new GetSelectionAction("GetSelectionActionKey"));
            duplicateAction.addExtendedAction(new SelectionToFiguresAction("SelectionToFiguresActionKey"));
            duplicateAction.addExtendedAction(new FiguresToWidgetsAction("FiguresToWidgetsActionKey"));
            duplicateAction.addExtendedAction(new WidgetsToFiguresAction("WidgetsToFiguresActionKey"));
            duplicateAction.addExtendedAction(new InsertFiguresAction("InsertFiguresActionKey"));
            return duplicateAction;
        }

        @Override
        public Object getProperty(String propertyKey) {
            // Only the dashboard key is answered here. All other keys go to the superclass, and
            // hasProperty below keeps the same split.
            if (kThornhillDashboardPropertyKey.equals(propertyKey)) {
                return fThornhillDashboard;
            }
            else {
                return super.getProperty(propertyKey);
            }
        }

        @Override
        public boolean hasProperty(String propertyKey) {
            if (kThornhillDashboardPropertyKey.equals(propertyKey)) {
                return true;
            }
            else {
                return super.hasProperty(propertyKey);
            }
        }
    }

    /**
     * Side-effect-only step that sets the shared paste offset. It neither consumes nor produces,
     * so it does not break the chain it sits in.
     */
    private final class ResetPasteOffsetAction extends AOneWayExtendedAction {
        private static final long serialVersionUID = 6097421074243126024L;
        private int fResetX;
        private int fResetY;

        public ResetPasteOffsetAction(String name, int x, int y) {
            super(name);
            this.setIsConsumer(false);
            this.setIsProducer(false);
            this.fResetX = x;
            this.fResetY = y;
        }

        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
            fPasteOffsetX = fResetX;
            fPasteOffsetY = fResetY;
        }
    }

    /**
     * Undoable action that adds an image figure at the origin from a file name given as its
     * consumable, and selects only that figure.
     */
    private final class CreateImageFigureAction extends ATwoWayExtendedAction {
        private static final long serialVersionUID = -3417221464360395088L;
        private String fImageFilename;
        private IntroscopeImageFigure fImageFigure;

        public CreateImageFigureAction() {
            setIsConsumer(true);
            setIsProducer(false);
            fImageFilename = null;
            fImageFigure = null;
        }

        public void doTriggerAction(ActionEvent actionEvent) {
            // Needs fImageFilename to be set through the consumable first. With a null name,
            // constructing the File fails.
            File imageFile = new File(fImageFilename);
            Point defaultPoint = new Point(0, 0);
            fImageFigure = new IntroscopeImageFigure(imageFile, defaultPoint, getImageManager());
            add(fImageFigure);
            clearSelection();
            addToSelection(fImageFigure);
        }

        public void doUndoAction() {
            // The figure is deselected before removal. The reference is then dropped, so undo
            // needs a fresh trigger before it can run again.
            if (isFigureSelected(fImageFigure)) {
                removeFromSelection(fImageFigure);
            }
            remove(fImageFigure);
            fImageFigure = null;
        }

        public void IExtendedAction_setConsumable(Object consumable) {
            Assertion.wilyAssert(false); // Not currently Used.
            Assertion.wilyAssert(consumable != null);
            fImageFilename = (String) consumable;
        }

        /**
         * Copies the file name and the figure reference, so the clone refers to the same figure as
         * the original.
         */
        public Object clone() throws CloneNotSupportedException {
            CreateImageFigureAction action = (CreateImageFigureAction) super.clone();
            action.fImageFilename = this.fImageFilename;
            action.fImageFigure = this.fImageFigure;
            return action;
        }
    }

    // Produces the current Selection, taken from the selection broker when
    // the action is triggered.
    private final class GetSelectionAction extends AOneWayExtendedAction {
        private static final long serialVersionUID = -6807090810336276098L;
        private Selection fSelection;

        public GetSelectionAction(String name) {
            super(name);
            setIsConsumer(false);
            setIsProducer(true);
        }

        /**
         * Null until the action has been triggered.
         */
        public Object IExtendedAction_getProduct() throws ExtendedActionException {
            return fSelection;
        }

        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
            fSelection = getGenericServices().IGenericServices_getSelectionBroker().getCurrentSelection();
        }

        public Object clone() throws CloneNotSupportedException {
            GetSelectionAction action = (GetSelectionAction) super.clone();
            action.fSelection = this.fSelection;
            return action;
        }
    }

    // Translate the Selection consumable to a vector of Figures, taken from
    // the FigureSelectable children of each top-level selectable.
    private final class SelectionToFiguresAction extends AOneWayExtendedAction {
        private static final long serialVersionUID = -2094810205032148358L;
        private Selection fSelection;
        private Vector<Figure> fFigures;

        public SelectionToFiguresAction(String name) {
            super(name);
            setIsConsumer(true);
            setIsProducer(true);
        }

        public void IExtendedAction_setConsumable(Object selection) throws ExtendedActionException {
            assert (selection instanceof Selection);
            fSelection = (Selection) selection;
        }

        public Object IExtendedAction_getProduct() throws ExtendedActionException {
            return fFigures;
        }

        /**
         * Each top-level selectable's children must be FigureSelectable, whose user object is the
         * figure. The cast fails on any other child. An empty selection gives an empty vector.
         */
        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
            fFigures = new Vector<Figure>();
            SelectionEnumeration se = fSelection.selectionEnumeration();
            while (se.hasMoreElements()) {
                ASelectable rootSelectable = se.nextElement();
                Selection children = rootSelectable.getChildSelectables();
                SelectionEnumeration se2 = children.selectionEnumeration();
                while (se2.hasMoreElements()) {
                    FigureSelectable selectable = (FigureSelectable) se2.nextElement();
                    Figure figure = (Figure) selectable.getUserObject();
                    fFigures.add(figure);
                }
            }
        }

        public Object clone() throws CloneNotSupportedException {
            SelectionToFiguresAction action = (SelectionToFiguresAction) super.clone();
            action.fSelection = this.fSelection;
            action.fFigures = this.fFigures;
            return action;
        }
    }

    /**
     * Removes the consumed figures and passes the same vector on. Undo puts them back at their old
     * positions.
     */
    private final class DeleteFiguresAction extends ATwoWayExtendedAction {
        private static final long serialVersionUID = 6493362370427101034L;
        private Vector fFigures;

        public DeleteFiguresAction(String name) {
            super(name);
            setIsConsumer(true);
            setIsProducer(true);
        }

        public void IExtendedAction_setConsumable(Object figures) throws ExtendedActionException {
            assert (figures instanceof Vector);
            fFigures = (Vector) figures;
        }

        public Object IExtendedAction_getProduct() throws ExtendedActionException {
            return fFigures;
        }

        /**
         * Selection is cleared first, so no removed figure remains selected.
         */
        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
            assert (fFigures != null);
            // don't notify selections (the trueview) of the change
            clearSelection();
            drawing().removeAll(new FigureEnumerator(fFigures));
            checkDamage();
        }

        protected void doUndoAction() throws ExtendedActionException {
            assert (fFigures != null);
            // Zero offset restores the figures where they were, again without notifying selection
            // listeners.
            insertFigures(new FigureEnumerator(fFigures), 0, 0, false);
        }

        /**
         * The clone gets its own copy of the vector only when there are figures. Otherwise its
         * vector is null, and the assertions in trigger and undo expect it to be set again.
         */
        public Object clone() throws CloneNotSupportedException {
            DeleteFiguresAction action = (DeleteFiguresAction) super.clone();
            action.fFigures = null;
            if (fFigures != null && fFigures.size() > 0) {
                action.fFigures = new Vector<Figure>(fFigures);
            }
            return action;
        }
    }

    private final class FiguresToWidgetsAction extends AOneWayExtendedAction {
        private static final long serialVersionUID = 7581917088002609673L;
        private Vector fFigures;
        private ESEWidget[] fWidgets;

        public FiguresToWidgetsAction(String name) {
            super(name);
            setIsConsumer(true);
            setIsProducer(true);
        }

        public void IExtendedAction_setConsumable(Object figures) throws ExtendedActionException {
            assert (figures instanceof Vector);
            fFigures = (Vector) figures;
        }

        public Object IExtendedAction_getProduct() throws ExtendedActionException {
            return fWidgets;
        }

        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
            // The translator receives an empty module ID, so clipboard widgets are not tied to any
            // module.
            ESEModuleID moduleID = new ESEModuleID(); // the empty, not null, ModuleID
            try {
                fWidgets = WidgetTranslator.figuresToWidgets(getThornhillUI(), new FigureEnumerator(fFigures), moduleID,
                        false);
            }
            catch (WidgetTranslatorException e) {
                // On a translation failure the product becomes null and the action fails, so the
                // following steps do not run.
                fWidgets = null;
                throwExtendedActionExceptionFromGenericException(getStringLocalizer(), e);
            }
        }

        public Object clone() throws CloneNotSupportedException {
            FiguresToWidgetsAction action = (FiguresToWidgetsAction) super.clone();
            action.fFigures = this.fFigures;
            action.fWidgets = this.fWidgets;
            return action;
        }
    }

    /**
     * Wraps each consumed widget in its own transferable and puts them, as one set, onto the
     * application clipboard.
     */
    private final class WidgetsToClipboardAction extends AOneWayExtendedAction {
        private static final long serialVersionUID = -7342619893098533826L;
        private ESEWidget[] fWidgets;

        public WidgetsToClipboardAction(String name) {
            super(name);
            setIsConsumer(true);
            setIsProducer(false);
        }

        public void IExtendedAction_setConsumable(Object widgets) throws ExtendedActionException {
            assert (widgets instanceof ESEWidget[]);
            fWidgets = (ESEWidget[]) widgets;
        }

        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
            // With no widgets consumed the array stays null and is passed to the set as is.
            Transferable[] tList = (Transferable[]) null;
            if (fWidgets != null) {
                tList = new Transferable[fWidgets.length];
                for (int i = 0; i < fWidgets.length; i++) {
                    ESEWidgetTransferable w = new ESEWidgetTransferable(fWidgets[i]);
                    tList[i] = w;
                }
            }
            TransferableSet tSet = new TransferableSet(tList);
            Clipboard clipboard = Clipboard.getClipboard();
            // Replacing the contents notifies registered clipboard listeners, such as
            // EnablePasteAction.
            clipboard.setContents(tSet);
        }

        public Object clone() throws CloneNotSupportedException {
            WidgetsToClipboardAction action = (WidgetsToClipboardAction) super.clone();
            action.fWidgets = this.fWidgets;
            return action;
        }
    }

    /**
     * First step of Paste. It does nothing when triggered, but follows the clipboard and sets its
     * own enabled flag to whether the contents can be pasted into this view.
     */
    private final class EnablePasteAction extends AOneWayExtendedAction implements IClipboardListener {
        private static final long serialVersionUID = -6934364732553041455L;

        public EnablePasteAction(String name) {
            super(name);
            setIsConsumer(false);
            setIsProducer(false);
            Clipboard clipboard = Clipboard.getClipboard();
            clipboard.registerListener(this);
            // Registered at construction and unregistered in doTearDown. Each paste chain built
            // from getPasteAction therefore stays a listener until it is torn down.
            setEnabled(canPasteData(clipboard.getContents()));
        }

        public void IClipboardListener_clipboardChanged(Object contents) {
            if (canPasteData(contents)) {
                setEnabled(true);
            }
            else {
                setEnabled(false);
            }
        }

        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
        }

        public void doTearDown() {
            super.doTearDown();
            Clipboard clipboard = Clipboard.getClipboard();
            clipboard.unregisterListener(this);
        }

        // checks recursively that every data source of the widget and its
        // leaves lies within the given domain
        private boolean checkDataProviderDomain(ESEWidget widget, String domainToCheck) {
            Assertion.wilyAssert(widget != null);
            Assertion.wilyAssert(domainToCheck != null);
            // Leaves are checked first, recursively. A widget that lists itself among its leaves
            // is skipped, so the recursion does not loop on it.
            Iterator leavesListIterator = widget.getWidgetLeavesList().iterator();
            while (leavesListIterator.hasNext()) {
                ESEWidget leave = (ESEWidget) leavesListIterator.next();
                if (leave.equals(widget)) {
                    continue;
                }
                if (!checkDataProviderDomain(leave, domainToCheck)) {
                    return false;
                }
            }
            // Only non-empty MetricDataSource property values are examined. Other property values
            // never fail the check.
            for (Iterator propsIterator = widget.getProperties().values().iterator(); propsIterator.hasNext();) {
                Object nextObj = propsIterator.next();
                if (nextObj instanceof MetricDataSource && !((MetricDataSource) nextObj).isEmpty()) {
                    MetricDataSource dp = (MetricDataSource) nextObj;
                    if (dp.containsConstruct()) {
                        AESEConstructID ci = dp.getContainedConstruct();
                        Assertion.wilyAssert(ci instanceof AESEContainedConstructID);
                        // A construct that cannot be looked up passes. Only constructs that can be
                        // found are held to the domain.
                        AThornhillGizmo gizmo = getThornhillUI().lookupThornhillGizmo(ci);
                        if (gizmo != null) {
                            Assertion.wilyAssert(gizmo instanceof AThornhillBundledConstruct);
                            String dpDomain = ((AThornhillBundledConstruct) gizmo).getThornhillDomain().getName();
                            // This is a prefix test, so a data source in the domain itself, or in
                            // any domain whose name begins with the domain's name, passes.
                            if (dpDomain.startsWith(domainToCheck) == false) {
                                return false;
                            }
                        }
                    }
                    else if (dp.containsMetric()) {
                        Metric containedMetric = dp.getContainedMetric();
                        // For metrics the domain comes from the metric's agent name and uses the
                        // same prefix rule.
                        String dpDomain = (containedMetric.getAgentName()).getDomain();
                        if (!dpDomain.startsWith(domainToCheck)) {
                            return false;
                        }
                    }
                    else {
                        Assertion.wilyAssert(false, com.dorratra.introscope.workstation.properties.Messages
                                .getString("ThornhillEditorDrawingView.ESEDataProviderError_Log")); //$NON-NLS-1$
                    }
                }
            }
            return true;
        }

        /**
         * Null contents give false. Non-null contents must be a TransferableSet whose list holds
         * only widget transferables. Any cast failure or unsupported flavor gives false.
         */
        private boolean canPasteData(Object contents) {
            boolean canPaste = false;
            if (contents != null) {
                TransferableSet data = (TransferableSet) contents;
                ESEWidgetDataFlavor dataFlavor = ESEWidgetDataFlavor.getInstance();
                try {
                    // An empty list passes the loop and gives true.
                    List tList = (List) data.getTransferData(TransferableSetDataFlavor.getInstance());
                    ESEWidgetTransferable wt;
                    ESEWidget widget;
                    Iterator i = tList.iterator();
                    while (i.hasNext()) {
                        wt = (ESEWidgetTransferable) i.next();
                        widget = (ESEWidget) wt.getTransferData(dataFlavor);

                        // Without a domain, any widget passes. With one, the first widget that
                        // fails the check makes the whole paste unavailable.
                        if (fThornhillDomain != null
                                && checkDataProviderDomain(widget, fThornhillDomain.getName()) == false) {
                            return false;
                        }
                    }
                    canPaste = true;
                }
                catch (UnsupportedFlavorException e) {
                    canPaste = false;
                }
                catch (ClassCastException e) {
                    canPaste = false;
                }
            }
            return canPaste;
        }
    }

    /**
     * Reads the clipboard when triggered and produces its widgets in list order.
     */
    private final class ClipboardToWidgetsAction extends AOneWayExtendedAction {
        private static final long serialVersionUID = -7421907701842882172L;
        private ESEWidget[] fWidgets;

        public ClipboardToWidgetsAction(String name) {
            super(name);
            setIsConsumer(false);
            setIsProducer(true);
        }

        public Object IExtendedAction_getProduct() throws ExtendedActionException {
            return fWidgets;
        }

        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
            Clipboard clipboard = Clipboard.getClipboard();
            Object obj = clipboard.getContents();
            assert (obj instanceof TransferableSet);
            try {
                TransferableSet tSet = (TransferableSet) obj;
                List tList = (List) tSet.getTransferData(TransferableSetDataFlavor.getInstance());
                ESEWidgetTransferable wt;
                ESEWidgetDataFlavor dataFlavor;

                // If the list is null or reading fails, fWidgets keeps its earlier value, null on
                // first use. The next step then gets no widgets.
                if (tList != null) {
                    fWidgets = new ESEWidget[tList.size()];
                    dataFlavor = ESEWidgetDataFlavor.getInstance();
                    int index = 0;
                    Iterator i = tList.iterator();
                    while (i.hasNext()) {
                        wt = (ESEWidgetTransferable) i.next();
                        fWidgets[index++] = (ESEWidget) wt.getTransferData(dataFlavor);
                    }
                }

            }
            catch (UnsupportedFlavorException e) {
                // Failures are printed rather than thrown, so the paste chain goes on with
                // whatever fWidgets holds.
                e.printStackTrace();
            }
            catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns consumed widgets into new figures for this view. On failure it produces null instead
     * of failing the action.
     */
    private final class WidgetsToFiguresAction extends AOneWayExtendedAction {
        private static final long serialVersionUID = -947163261092791280L;
        private ESEWidget[] fWidgets;
        private Vector fFigures;

        public WidgetsToFiguresAction(String name) {
            super(name);
            setIsConsumer(true);
            setIsProducer(true);
        }

        public void IExtendedAction_setConsumable(Object widgets) throws ExtendedActionException {
            assert (widgets instanceof ESEWidget[]);
            fWidgets = (ESEWidget[]) widgets;
        }

        public Object IExtendedAction_getProduct() throws ExtendedActionException {
            return fFigures;
        }

        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {

            try {
                // Figures are built for this view, so they belong to the canvas they will be
                // inserted into.
                Vector v = WidgetTranslator.widgetsToFigures(getThornhillUI(), fWidgets, ThornhillEditorDrawingView.this);
                fFigures = v;
            }
            catch (WidgetTranslatorException e) {
                fFigures = null;
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves the consumed figures together so the centre of their combined bounding box lands on a
     * target point, by default the view's centre. It passes the same vector on.
     */
    private final class RelocateFiguresAction extends AOneWayExtendedAction {
        private static final long serialVersionUID = 2213795487152171510L;
        private Point fNewOrigin;
        private Vector fFigures;

        public RelocateFiguresAction(String name) {
            super(name);
            setIsConsumer(true);
            setIsProducer(true);
            // The pair (-1, -1) is a sentinel. An explicit origin of exactly (-1, -1) would also
            // be taken to mean the centre.
            fNewOrigin = new Point(-1, -1); // -1, -1 designates the center of the view
        }

        public RelocateFiguresAction(String name, int x, int y) {
            this(name);
            fNewOrigin.x = x;
            fNewOrigin.y = y;
        }

        public void IExtendedAction_setConsumable(Object figures) throws ExtendedActionException {
            assert (figures instanceof Vector);
            fFigures = (Vector) figures;
        }

        public Object IExtendedAction_getProduct() throws ExtendedActionException {
            return fFigures;
        }

        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
            // The extremes start at the opposite limits, so the first figure always sets all four.
            // With no figures nothing is moved later.
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;

            FigureEnumeration fe = new FigureEnumerator(fFigures);
            while (fe.hasMoreElements()) {
                Figure figure = fe.nextFigure();
                Rectangle displayBox = figure.displayBox();
                if (displayBox.x < minX) {
                    minX = displayBox.x;
                }
                if (displayBox.y < minY) {
                    minY = displayBox.y;
                }
                int rightX = displayBox.x + displayBox.width;
                if (rightX > maxX) {
                    maxX = rightX;
                }
                int bottomY = displayBox.y + displayBox.height;
                if (bottomY > maxY) {
                    maxY = bottomY;
                }
            }

            // The computed centre is written into fNewOrigin. After the first trigger the sentinel
            // is gone, and later triggers of the same instance reuse that point.
            if (fNewOrigin.x == -1 && fNewOrigin.y == -1) {
                // calculate center of DrawingView
                Dimension currentDBSize = getConstrainedSize();
                fNewOrigin.x = currentDBSize.width / 2;
                fNewOrigin.y = currentDBSize.height / 2;
            }

            // find center of bounding box
            int boundingBoxCenterX = (minX + maxX) / 2;
            int boundingBoxCenterY = (minY + maxY) / 2;

            // how much do we need to move the figures in order to
            // center the bounding box
            int dx = fNewOrigin.x - boundingBoxCenterX;
            int dy = fNewOrigin.y - boundingBoxCenterY;

            // Every figure moves by the same amount, so their layout is kept. For example, boxes
            // (10,10,20,20) and (50,40,30,30) give bounds 10..80 by 10..70 and centre (45,40). In
            // a 400 by 300 view the target is (200,150), so dx is 155 and dy is 110.
            fe = new FigureEnumerator(fFigures);
            while (fe.hasMoreElements()) {
                Figure figure = fe.nextFigure();
                figure.moveBy(dx, dy);
            }
        }
    }

    // Inserts the consumed Vector of Figures, offset by the current paste
    // offset, which advances with each insert.
    private final class InsertFiguresAction extends ATwoWayExtendedAction {
        private static final long serialVersionUID = 5304691292979533448L;
        private Vector fFigures;

        public InsertFiguresAction(String name) {
            super(name);
            setIsConsumer(true);
            setIsProducer(false);
        }

        public void IExtendedAction_setConsumable(Object figures) throws ExtendedActionException {
            assert (figures instanceof Vector);
            fFigures = (Vector) figures;
        }

        /**
         * Inserts at the current offset, then advances it by one step for the next insert. After a
         * copy, the first paste uses (0,0) and the second uses (10,10).
         */
        protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
            doInsert(fPasteOffsetX, fPasteOffsetY);
            fPasteOffsetX += kDefaultOffsetX;
            fPasteOffsetY += kDefaultOffsetY;
        }

        /**
         * Removes the inserted figures, deselecting any that are selected, and moves the offset
         * back one step so the next paste reuses this position.
         */
        protected void doUndoAction() throws ExtendedActionException {
            Assertion.wilyAssert(fFigures != null && fFigures.size() > 0);
            FigureEnumeration fe = new FigureEnumerator(fFigures);
            while (fe.hasMoreElements()) {
                Figure figure = fe.nextFigure();
                if (isFigureSelected(figure)) {
                    removeFromSelection(figure);
                }
            }
            drawing().removeAll(new FigureEnumerator(fFigures));
            checkDamage();
            fPasteOffsetX -= kDefaultOffsetX;
            fPasteOffsetY -= kDefaultOffsetY;
        }

        /**
         * Redo inserts without any offset and does not advance the paste offset.
         */
        protected void doRedoAction() throws ExtendedActionException {
            doInsert(0, 0);
        }

        private void doInsert(int dx, int dy) throws ExtendedActionException {
            // Selection is cleared first, and insertFigures is told not to notify selection
            // listeners.
            clearSelection();
            // don't notify selections (and thus the trueview) of the change
            insertFigures(new FigureEnumerator(fFigures), dx, dy, false);
        }

        /**
         * Like DeleteFiguresAction, the clone copies the vector only when it is non-empty.
         * Otherwise it is left null.
         */
        public Object clone() throws CloneNotSupportedException {
            InsertFiguresAction action = (InsertFiguresAction) super.clone();
            action.fFigures = null;
            if (fFigures != null && fFigures.size() > 0) {
                action.fFigures = new Vector<Figure>(fFigures);
            }
            return action;
        }
    }

    /**
     * Undoable step that places consumed figures diagonally from a starting point, keeping their
     * sizes. It remembers where they were so undo can put them back.
     */
    private final class StaggerFiguresAction extends ATwoWayExtendedAction {

        private static final long serialVersionUID = 3021437245756782439L;

        private Vector fFigureVector;

        private Point fStartingPosition;

        private int fStaggerX;

        private int fStaggerY;

        private Rectangle fBounds;

        private HashMap<Figure, Point> fRememberedFigurePositions;

        public StaggerFiguresAction(Point startingPosition, int staggerX, int staggerY, Rectangle bounds) {
            setIsConsumer(true);
            setIsProducer(true);
            fStartingPosition = startingPosition;
            fStaggerX = staggerX;
            fStaggerY = staggerY;
            fBounds = bounds;
            fRememberedFigurePositions = new HashMap<Figure, Point>();
        }

        /**
         * Positions are recorded before any move, since undo relies on them.
         */
        protected void doTriggerAction(ActionEvent actionEvent) {
            rememberCurrentPositions();
            staggerFigures();
        }

        /**
         * Each figure goes back to its remembered top-left corner with its current width and
         * height.
         */
        protected void doUndoAction() {
            FigureEnumeration figureEnumeration = new FigureEnumerator(fFigureVector);
            while (figureEnumeration.hasMoreElements()) {
                Figure aFigure = figureEnumeration.nextFigure();
                Point figurePosition = getRememberedFigurePosition(aFigure);
                Rectangle figureDisplayBox = aFigure.displayBox();
                aFigure.displayBox(new Rectangle(figurePosition.x, figurePosition.y, figureDisplayBox.width,
                        figureDisplayBox.height));
            }
        }

        /**
         * The vector is copied on the way in and again on the way out, so later steps cannot
         * change this action's list. The figures themselves are shared.
         */
        public void IExtendedAction_setConsumable(Object consumable) {
            fFigureVector = (Vector) ((Vector) consumable).clone();
        }

        public Object IExtendedAction_getProduct() {
            return fFigureVector.clone();
        }

        /**
         * The first figure goes exactly at the start point. Each later one goes one stagger step
         * further on, while that step stays inside the bounds.
         */
        private void staggerFigures() {
            Point nextFigurePosition = new Point(fStartingPosition);
            FigureEnumeration figureEnumeration = new FigureEnumerator(fFigureVector);
            while (figureEnumeration.hasMoreElements()) {
                Figure aFigure = figureEnumeration.nextFigure();
                Dimension figureSize = aFigure.displayBox().getSize();
                aFigure.displayBox(new Rectangle(nextFigurePosition, figureSize));
                ajdustPositionWithinBounds(nextFigurePosition);
            }
        }

        /**
         * The position advances only when the next point is inside the bounds. Otherwise it stays
         * put and the remaining figures stack on the last spot. For example, in a 250 by 250 view
         * starting at (225,225), figures go to (225,225), then (235,235), then (245,245). The
         * fourth also lands at (245,245), because (255,255) is outside.
         */
        private void ajdustPositionWithinBounds(Point position) {
            if (fBounds != null && fBounds.contains(position.x + fStaggerX, position.y + fStaggerY)) {
                position.translate(fStaggerX, fStaggerY);
            }
        }

        private void rememberCurrentPositions() {
            FigureEnumeration figureEnumeration = new FigureEnumerator(fFigureVector);
            while (figureEnumeration.hasMoreElements()) {
                Figure aFigure = figureEnumeration.nextFigure();
                fRememberedFigurePositions.put(aFigure, aFigure.displayBox().getLocation());
            }
        }

        /**
         * Returns null for a figure that was not recorded. Undo expects every figure to have been
         * recorded by the trigger.
         */
        private Point getRememberedFigurePosition(Figure figure) {
            return fRememberedFigurePositions.get(figure);
        }

        public Object clone() throws CloneNotSupportedException {
            StaggerFiguresAction action = (StaggerFiguresAction) super.clone();
            action.fFigureVector = this.fFigureVector;
            action.fStartingPosition = this.fStartingPosition;
            action.fStaggerX = this.fStaggerX;
            action.fStaggerY = this.fStaggerY;
            // The clone shares the figure vector, start point and bounds, and gets its own copy of
            // the map of remembered positions.
            action.fRememberedFigurePositions = (HashMap<Figure, Point>) this.fRememberedFigurePositions.clone();
            return action;
        }
    }
}
