/*
 * Builds the Swing menu entries for a figure-drawing editor and keeps them in step with the shared
 * selection broker. The constructor creates every action once. Each action gets two outer layers,
 * a monitored-reporting wrapper and a force-queue-selection-changes wrapper, and many of them hold
 * MutableExtendedActionWrapper slots. On each selection change, handleSelectionChange rebinds
 * those slots to actions supplied by the selected items and recomputes enabled states. JHotDraw
 * commands are adapted by JHotDrawCommandBridgingAction so they can be undone and redone. Callers
 * insert the prebuilt actions with the add...MenuActions methods, and teardown or
 * tearDownCommonActions releases everything under a lock, after which selection events are
 * ignored.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import CH.ifa.draw.figures.GroupCommand;
import CH.ifa.draw.figures.UngroupCommand;
import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.standard.AlignCommand;
import CH.ifa.draw.standard.BringToFrontCommand;
import CH.ifa.draw.standard.DeleteCommand;
import CH.ifa.draw.standard.SendToBackCommand;
import CH.ifa.draw.util.Command;
import CH.ifa.draw.util.Undoable;
import CH.ifa.draw.util.UndoableCommand;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.manager.dataviewer.GraphTimeSeriesFilterContainer;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.agent.ThornhillMetricSelectable;
import com.dorratra.introscope.console.thornhill.ui.dashboard.editor.DataViewingWidgetPropertiesDialog;
import com.dorratra.introscope.console.thornhill.ui.dashboard.editor.DataViewingWidgetScaleDialog;
import com.dorratra.introscope.console.thornhill.ui.dashboard.editor.WidgetObjectLinksDialog;
import com.dorratra.introscope.console.thornhill.ui.dashboard.editor.WidgetPropertiesDialog;
import com.dorratra.introscope.console.thornhill.ui.dataviewer.GraphTimeSeriesDataFilterDialog;
import com.dorratra.introscope.console.thornhill.ui.linking.FigureLinksHelper;
import com.dorratra.introscope.console.thornhill.ui.linking.FigureLinksMenuBuilder;
import com.dorratra.introscope.console.thornhill.ui.util.FrequencyPickerDialog;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalWindow;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.CustomLinks;
import com.dorratra.introscope.spec.server.KESEUIConstants;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.ui.dataviewer.IDataViewingFigure;
import com.dorratra.introscope.ui.dataviewer.KViewableMetricTypes;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ATwoWayExtendedAction;
import com.dorratra.ui.action.ChooseFileAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.DummyProducingExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.MultiplexedExtendedAction;
import com.dorratra.ui.action.MutableExtendedActionWrapper;
import com.dorratra.ui.datatransfer.Clipboard;
import com.dorratra.ui.jhotdraw.ComponentDrawingView;
import com.dorratra.ui.jhotdraw.FigureSelectable;
import com.dorratra.ui.jhotdraw.IGeneralPropertiesFigure;
import com.dorratra.ui.jhotdraw.KFigureAttributeConstants;
import com.dorratra.ui.jhotdraw.SelectionAwareArrowsMenuBuilder;
import com.dorratra.ui.jhotdraw.SelectionAwareColorMenuBuilder;
import com.dorratra.ui.jhotdraw.SelectionAwareTextAlignMenuBuilder;
import com.dorratra.ui.jhotdraw.SelectionAwareTextFontMenuBuilder;
import com.dorratra.ui.jhotdraw.SelectionAwareTextSizeMenuBuilder;
import com.dorratra.ui.jhotdraw.SelectionAwareTextStyleMenuBuilder;
import com.dorratra.ui.selection.ANonVetoingSelectionChangeListener;
import com.dorratra.ui.selection.ASelectable;
import com.dorratra.ui.selection.ISelectionChangeListener;
import com.dorratra.ui.selection.Selection;
import com.dorratra.ui.selection.SelectionChangedEvent;
import com.dorratra.ui.selection.SelectionEnumeration;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.ui.swing.ExtendedActionAwareMenu;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.ui.swing.KSwingPropertyNames;
import com.dorratra.ui.swing.filechooser.PNGAndImageFileFilter;
import com.dorratra.util.KeyValuePair;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.xml.bind.JAXBException;

/**
 * Class which builds menu items for the editor menu bar.
 * JHotDraw commands are bridged into extended actions through the
 * {@link JHotDrawCommandBridgingAction} class to get Undo/Redo support.
 */
public class JHotDrawMenuBuilder
    implements KThornhillConsoleStringsKeys, KCoreCommonStringsKeys, KSwingPropertyNames, KFigureAttributeConstants,
        KESEUIConstants
{
    /**
     * Supplies the string localizer, the selection broker and the module feedback channel to
     * nearly every method. It is nulled during teardown, so any localizer or broker lookup made
     * after that fails with a NullPointerException.
     */
    private IGenericServices fGenericServices;
    
    private ThornhillUserInterface fThornhillUI;

    private ThornhillDomain fThornhillDomain;
    
    /**
     * Used as the owner of every dialog opened here. ChangeGlobalTimeRangeAction also casts its
     * Swing root to IHistoricalWindow.
     */
    private Component fParentComponent;
    
    /**
     * May be null. In that case initBridgedJHotDrawCommands builds nothing, handleSelectionChange
     * skips the bridged actions, and tearDownCommon skips their release.
     */
    private ComponentDrawingView fComponentDrawingView;

    private IExtendedAction fChangeTimeSeriesDataFilterOptionsAction;

    /**
     * Parallel to fHistoricalZoomActionWrappers. Entry i is the fully wrapped form of wrapper i,
     * and updateZoomActions binds wrapper i to the selection's action for
     * kHistoricalZoomActionKeys[i].
     */
    private IExtendedAction [] fHistoricalZoomActions;

    private MutableExtendedActionWrapper [] fHistoricalZoomActionWrappers;

    /**
     * The wrapped form of fSetTimeRangeFromZoomActionWrapper. The public getter exposes it, and
     * teardown nulls it.
     */
    private IExtendedAction fSetTimeRangeFromZoomAction;

    private MutableExtendedActionWrapper fSetTimeRangeFromZoomActionWrapper;

    private IExtendedAction fChangeScaleOptionsAction;

    private IExtendedAction fCopyToClipboardAsImageAction;

    private MutableExtendedActionWrapper fCopyToClipboardAsImageActionWrapper;
    
    private IExtendedAction fExportDataAction;
    
    private MutableExtendedActionWrapper fExportDataActionWrapper;

    private IExtendedAction fFullPromptAndInsertImageAction;

    /**
     * Second step of the insert-image compound. It runs after the file chooser, and
     * changeInsertImageStateBasedOnSelection rebinds it to a multiplexed image-creating action on
     * every selection change.
     */
    private MutableExtendedActionWrapper fCreateAndInsertImageActionWrapper;

    private IExtendedAction fFullCutAction;
    
    private MutableExtendedActionWrapper fCutActionWrapper;

    private IExtendedAction fFullCopyAction;
    
    private MutableExtendedActionWrapper fCopyActionWrapper;

    private IExtendedAction fFullPasteAction;

    private MutableExtendedActionWrapper fPasteActionWrapper;

    private IExtendedAction fFullDuplicateAction;
    
    private MutableExtendedActionWrapper fDuplicateActionWrapper;

    /**
     * Holds the raw JHotDrawCommandBridgingAction instances, not their wrapped forms. They are
     * kept so that selection changes can be forwarded straight to them and so that tearDownCommon
     * can release them. It is set to null during teardown.
     */
    private Collection fBridgedJHotDrawActions;

    private IExtendedAction fFullDeleteAction;

    private IExtendedAction fFullGroupAction;

    private IExtendedAction fFullUngroupAction;

    private IExtendedAction fFullBringToFrontAction;

    private IExtendedAction fFullSentToBackAction;
    
    private IExtendedAction fFullTopAlignAction;

    private IExtendedAction fFullMiddleAlignAction;

    private IExtendedAction fFullBottomAlignAction;

    private IExtendedAction fFullLeftAlignAction;

    private IExtendedAction fFullCenterAlignAction;

    private IExtendedAction fFullRightAlignAction;

    private SelectionAwareColorMenuBuilder fFillColorMenuBuilder;

    private SelectionAwareColorMenuBuilder fPenColorMenuBuilder;
    
    private SelectionAwareColorMenuBuilder fTextColorMenuBuilder;
    
    private SelectionAwareTextSizeMenuBuilder fTextSizeMenuBuilder;

    private SelectionAwareTextStyleMenuBuilder fTextStyleMenuBuilder;

    private SelectionAwareTextAlignMenuBuilder fTextAlignMenuBuilder;

    private SelectionAwareTextFontMenuBuilder fTextFontMenuBuilder;

    private SelectionAwareArrowsMenuBuilder fArrowsMenuBuilder;

    private FigureLinksMenuBuilder fLinkMenuBuilder;

    private IExtendedAction fFullChangePropertiesAction;

    private IExtendedAction fFullChangeDataOptionsAction;

    private IExtendedAction fFullPromptAndChangeScaleAction;

    private IExtendedAction fFullPromptAndChangeQueryRangeAction;

    private IExtendedAction fFullTopNAction;

    private IExtendedAction fEditObjectLinksAction;

    private IExtendedAction fFullShowLabelsAction;
    
    private MutableExtendedActionWrapper fShowLabelsActionWrapper;

    private IExtendedAction fFullDoNotShowLabelsAction;

    private MutableExtendedActionWrapper fDoNotShowLabelsActionWrapper;

    /**
     * Its items are rebuilt from scratch for each selection, so any item added to it by hand is
     * lost on the next change.
     */
    private ViewAsSubMenu fViewAsSubMenu;

    /**
     * Built once in initAlertOptionsActions with its two alert-type entries and reused by every
     * call to addDataViewingWidgetChangingActions.
     */
    private ExtendedActionAwareMenu fAlertTypeSubMenu;

    private IExtendedAction fFullAlertIsSingleLightAction;

    private MutableExtendedActionWrapper fAlertIsSingleLightActionWrapper;

    private IExtendedAction fFullAlertIsTrafficLightAction;

    private MutableExtendedActionWrapper fAlertIsTrafficLightActionWrapper;

    private IExtendedAction fFullFrequencyAction;
    
    private MutableExtendedActionWrapper fChangeFrequencyActionWrapper;

    private IExtendedAction fFullShowMinMaxAction;
    
    private MutableExtendedActionWrapper fShowMinMaxActionWrapper;

    /**
     * Single checkbox item shared by several add...MenuActions methods. Its checked state is set
     * by updateShowMinMaxAction, not by the action it wraps.
     */
    private JCheckBoxMenuItem fShowMinMaxMenuItem;

    private IExtendedAction fWrapTextAction;

    private MutableExtendedActionWrapper fWrapTextActionWrapper;

    private JCheckBoxMenuItem fWrapTextMenuItem;


    /**
     * Submenu listing the other viewer types the single selected data-viewing figure can be
     * switched to. Each entry chains a producer of the target type string with the selection's
     * transmute action.
     */
    private final class ViewAsSubMenu extends ExtendedActionAwareMenu
    {
        private static final long serialVersionUID = -4109968986904809476L;

        public ViewAsSubMenu()
        {
            super(getStringLocalizer().IStringLocalizer_getLocalizedString(
                "View_as_Submenu_Name"));
        }

        public void setSelection(Selection selection)
        {
            // Drops the entries built for the previous selection. Without this, entries would pile
            // up on every selection change.
            removeAll();
            
            // Unless some selectable offers the transmute action, the menu stays empty whatever
            // else is selected.
            boolean hasTransmuteSelectionAction =
                selection.atLeastOneSelectableSupportsAction("TransmuteSelectedFiguresActionKey");

            ASelectable selectedFigure =
                selection.getFirstSelectableByType("FigureSelectable", true);
            ASelectable selectedItem =
                selection.getFirstSelectableByType("ThornhillItemSelectable", true);
            MetricDataSource dataProvider = null;
            HistoricalQueryRange historicalQueryRange = null;
            
            // Both values are read only from the first figure selectable. With no figure selected,
            // dataProvider stays null and no entries are built.
            if (selectedFigure != null)
            {
                dataProvider =
                    (MetricDataSource)selectedFigure.getProperty("DataProvider");
                historicalQueryRange =
                    (HistoricalQueryRange)selectedFigure.getProperty(
                    "HistoricalQueryRange");
            }

            if ((dataProvider != null) && hasTransmuteSelectionAction)
            {
                IDataViewingFigure dataViewingFigure = (IDataViewingFigure)selectedFigure.getUserObject();
                Collection compatableWidgetTypes;
                // An empty provider offers only the current viewer type. That type is removed
                // further down, so the menu ends up empty. For example, the candidates start as
                // [current type], the removal leaves [], and the loop adds nothing.
                if (dataProvider.isEmpty())
                {
                    String currentViewerType = dataViewingFigure.IDataViewingFigure_getViewerType();
                    // Copied into an ArrayList because the singleton list is immutable, and the
                    // remove call below would otherwise throw UnsupportedOperationException.
                    compatableWidgetTypes = new ArrayList((Collection)Collections.singletonList(currentViewerType));
                }
                else
                {
                    ItemType itemType;
                    KViewableMetricTypes.ViewableMetricType metricType = KViewableMetricTypes.ViewableMetricType.kNoViewableMetricType;
                    
                    // For a single metric, the metric type decides which live viewers are
                    // compatible. It comes from the selected item when that item is a metric
                    // selectable, and otherwise from the attribute type of the provider's agent
                    // metric.
                    if (dataProvider.containsMetric())
                    {
                        itemType = MetricItemType.kMetricItemType;
                        
                        // prefer the metric type of the selected item when there is one
                        
                        if ((selectedItem != null) && (selectedItem instanceof ThornhillMetricSelectable))
                        {
                            IThornhillItem item = ((ThornhillMetricSelectable)selectedItem).getThornhillMetric();
                            metricType = DefaultWidgetFactory.calculateViewableMetricTypeForItem(item);
                        }
                        else
                        {
                            metricType = DefaultWidgetFactory.viewableMetricTypeFromMetricType(
                                dataProvider.getContainedMetric().getAgentMetric().getAttributeType());
                        }

                        compatableWidgetTypes =
                            DataViewingFigureInquisitor.getLiveViewerTypesForItemTypeAndMetricType(itemType, metricType);
                    }
                    else if (dataProvider.containsConstruct())
                    {
                        itemType = dataProvider.getContainedConstruct().getItemType();
                        compatableWidgetTypes =
                            DataViewingFigureInquisitor.getLiveViewerTypesForItemType(itemType);
                    }
                    else if (dataProvider.containsFullMetricSpecifier())
                    {
                        String currentViewerType = dataViewingFigure.IDataViewingFigure_getViewerType();
                        compatableWidgetTypes =
                            new ArrayList((Collection)Collections.singletonList(currentViewerType));
                    }
                    else
                    {
                        itemType = MetricGroupingItemType.kMetricGroupingItemType;
                        compatableWidgetTypes =
                            DataViewingFigureInquisitor.getLiveViewerTypesForItemType(itemType);
                    }
                }
                
                // A null range counts as live. Only a non-live range maps the live viewer types
                // onto their historical counterparts.
                if ((historicalQueryRange != null) && !historicalQueryRange.isLive())
                {
                    compatableWidgetTypes =
                        DataViewingFigureInquisitor.getHistoricalViewersTypesForLiveTypes(compatableWidgetTypes);
                }

                // remove the current dataViewingFigure type
                compatableWidgetTypes.remove(dataViewingFigure.IDataViewingFigure_getViewerType());

                // now, for each type left, make an action for it
                Iterator compatibleWidgetTypesIterator = compatableWidgetTypes.iterator();
                // Each remaining type becomes one menu entry, whose label comes from the
                // viewer-name key for that type.
                while (compatibleWidgetTypesIterator.hasNext())
                {
                    String compatibleType = (String)compatibleWidgetTypesIterator.next();
                    
                    String actionName =
                        getStringLocalizer().IStringLocalizer_getLocalizedString(
                        DataViewingFigureInquisitor.getViewerNameKey(compatibleType));
                    
                    // The transmute action is looked up again on every pass, and the assertion
                    // requires that exactly one selectable supplies it.
                    Collection actions =
                        selection.getAllExtendedActionsOfKey("TransmuteSelectedFiguresActionKey");
                    Assertion.wilyAssert(actions.size() == 1);
                    IExtendedAction transmuteSelectionAction =
                        (IExtendedAction)actions.iterator().next();
                    // The compound runs the producing step first, so its product, the target type
                    // string, is available to the transmute action that follows.
                    CompoundExtendedAction viewAsAction = new CompoundExtendedAction(actionName);
                    viewAsAction.addExtendedAction((IExtendedAction)new DummyProducingExtendedAction(compatibleType));
                    viewAsAction.addExtendedAction(transmuteSelectionAction);
                    // Wrapped like every top-level action here, so the entry gets the monitoring
                    // and queued-selection behaviour.
                    add(addTopLevelExtendedActionWrappers((IExtendedAction)viewAsAction)); 
                }
            }
        }
        
        @Override
        public void tearDownExtendedJMenu()
        {
            // nothing to release
        }
    };

    /**
     * Returns the wrapped set-time-range action. It is null once teardown has run.
     */
    public IExtendedAction getSetTimeRangeFromZoomAction()
    {
        return fSetTimeRangeFromZoomAction;
    }

    /**
     * Fields are assigned before init because init reads them through the getters. The selection
     * listener and the bridged-action list must also exist before init, which registers the
     * listener and fills the list.
     */
    public JHotDrawMenuBuilder(IGenericServices genericServices,
        ThornhillUserInterface thornhillUI,
        ThornhillDomain thornhillDomain,
        Component parentComponent,
        ComponentDrawingView componentDrawingView,
        FigureLinksMenuBuilder figureLinksMenuBuilder)
    {
        fLinkMenuBuilder = figureLinksMenuBuilder;

        fGenericServices = genericServices;

        fThornhillUI = thornhillUI;

        fThornhillDomain = thornhillDomain;
        
        fParentComponent = parentComponent;

        fComponentDrawingView = componentDrawingView;

        fSelectionListener = new DashboardEditorMenuBarSelectionListener();

        fBridgedJHotDrawActions = new ArrayList();

        init();
    }

    /**
     * Creates every action and menu builder, registers for selection changes, and then syncs the
     * insert-image and cut/copy/paste/duplicate slots with the current selection. All other
     * enabled states keep their initial values until the first selection change arrives.
     */
    private void init()
    {
        // Stored without the top-level wrappers, unlike most actions here. Teardown calls it
        // directly.
        fChangeTimeSeriesDataFilterOptionsAction =
            new ChangeTimeSeriesDataFilterFromDialogAction(getStringLocalizer().IStringLocalizer_getLocalizedString(
            "GraphTimeSeriesChangeFilterOptionsActionNameKey"));
        
        String localizedInsertImageString =
            getStringLocalizer().IStringLocalizer_getLocalizedString("InsertImageMenuItemName");

        CompoundExtendedAction promptAndInsertImageAction =
            new CompoundExtendedAction(localizedInsertImageString);

        // First step of the insert-image compound. It prompts for a PNG or image file, starting in
        // an installation subdirectory chosen by the given number.
        IExtendedAction dialogAction =
            new ChooseFileAction(getParentComponent(), new PNGAndImageFileFilter(getStringLocalizer()),
                getThornhillUserInterface().getAllManagersHandle().getPreferencesManager().getInstallation().
                getInstallationSubDirectory(21));
        
        promptAndInsertImageAction.addExtendedAction(dialogAction);        

        // the wrapped image-creating action is set on each selection change
        fCreateAndInsertImageActionWrapper = new MutableExtendedActionWrapper();
        promptAndInsertImageAction.addExtendedAction(fCreateAndInsertImageActionWrapper);
        fFullPromptAndInsertImageAction =
            addTopLevelExtendedActionWrappers(promptAndInsertImageAction);
        
        String localizedCutString =
            getStringLocalizer().IStringLocalizer_getLocalizedString("Cut");
        // Starts disabled. Its real action is supplied by updateCutCopyDuplActionWrappers.
        fCutActionWrapper = new MutableExtendedActionWrapper(localizedCutString);
        fCutActionWrapper.setEnabled(false);
        fFullCutAction =
            addTopLevelExtendedActionWrappers(fCutActionWrapper);

        String localizedCopyString =
            getStringLocalizer().IStringLocalizer_getLocalizedString("Copy");
        fCopyActionWrapper = new MutableExtendedActionWrapper(localizedCopyString);
        fCopyActionWrapper.setEnabled(false);
        fFullCopyAction =
            addTopLevelExtendedActionWrappers(fCopyActionWrapper);

        String localizedPasteString =
            getStringLocalizer().IStringLocalizer_getLocalizedString("Paste");
        fPasteActionWrapper = new MutableExtendedActionWrapper(localizedPasteString);
        // Paste starts enabled only if the clipboard already holds contents when this builder is
        // created.
        fPasteActionWrapper.setEnabled(Clipboard.getClipboard().getContents() != null);
        fFullPasteAction =
            addTopLevelExtendedActionWrappers(fPasteActionWrapper);

        String localizedDuplicateString =
            getStringLocalizer().IStringLocalizer_getLocalizedString("Duplicate");
        fDuplicateActionWrapper = new MutableExtendedActionWrapper(localizedDuplicateString);
        fDuplicateActionWrapper.setEnabled(false);
        fFullDuplicateAction =
            addTopLevelExtendedActionWrappers(fDuplicateActionWrapper);
        
        // Does nothing without a drawing view. In that case the delete, group, order and align
        // fields stay null.
        initBridgedJHotDrawCommands();

        // Each selection-aware builder is tied to the single figure attribute name it edits, here
        // the fill colour.
        fFillColorMenuBuilder = new SelectionAwareColorMenuBuilder(getGenericServices(), getParentComponent(),
            "FillColor");
        fPenColorMenuBuilder = new SelectionAwareColorMenuBuilder(getGenericServices(), getParentComponent(),
            "FrameColor");
        fTextFontMenuBuilder = new SelectionAwareTextFontMenuBuilder(getGenericServices(), getParentComponent(),
            "FontName");
        fTextColorMenuBuilder = new SelectionAwareColorMenuBuilder(getGenericServices(), getParentComponent(),
            "TextColor");
        fTextSizeMenuBuilder = new SelectionAwareTextSizeMenuBuilder(getGenericServices(), getParentComponent(),
            "FontSize");
        fTextStyleMenuBuilder = new SelectionAwareTextStyleMenuBuilder(getGenericServices(), getParentComponent(),
            "FontStyle");
        fTextAlignMenuBuilder = new SelectionAwareTextAlignMenuBuilder(getGenericServices(), getParentComponent(),
            "TextAlign");

        IExtendedAction editObjectAction = new ObjectLinksFromDialogAction(getStringLocalizer().
            IStringLocalizer_getLocalizedString(
            "Object_Links_Submenu_Name"));
        // The wrapped form is what gets disabled. updateEditObjectLinksBasedOnSelection enables it
        // only when some selectable can have links.
        fEditObjectLinksAction = addTopLevelExtendedActionWrappers(editObjectAction);
        fEditObjectLinksAction.setEnabled(false);

        fArrowsMenuBuilder = new SelectionAwareArrowsMenuBuilder(getGenericServices(), getParentComponent(),
            "ArrowMode");

        initDataViewingWidgetOptions();

        // The listener is registered before the initial sync below. tearDownCommon removes it.
        getGenericServices().IGenericServices_getSelectionBroker().addSelectionChangeListener(fSelectionListener);

        // Applies the selection that existed before this builder was created, so insert-image and
        // clipboard entries are correct from the start.
        Selection currentSelection =
            getGenericServices().IGenericServices_getSelectionBroker().getCurrentSelection();
        changeInsertImageStateBasedOnSelection(currentSelection);
        updateCutCopyDuplActionWrappers(currentSelection);
    }

    /**
     * Initialize the data viewing widget actions, including those that trigger the data options
     * dialog with various tabs pre-selected.
     */
    private void initDataViewingWidgetOptions()
    {
        // Opens the full data-options dialog with no preselected tab and applies only to a single
        // data-viewing figure.
        ChangeDataOptionsFromDialogAction changeDataOptionsAction =
            new ChangeDataOptionsFromDialogAction(getStringLocalizer().IStringLocalizer_getLocalizedString(
            "DataOptionsMenuItemName"));
        fFullChangeDataOptionsAction = addTopLevelExtendedActionWrappers(changeDataOptionsAction);

        ChangeFigurePropertiesFromDialogAction changePropertiesAction =
            new ChangeFigurePropertiesFromDialogAction(getStringLocalizer().IStringLocalizer_getLocalizedString(
            "WidgetPropertiesMenuItemName"));
        fFullChangePropertiesAction = addTopLevelExtendedActionWrappers(changePropertiesAction);

        String localizedScaleName =
            getStringLocalizer().IStringLocalizer_getLocalizedString("ScaleOptionsMenuItemName");
        // The second argument names the property whose tab the dialog opens on. The same dialog
        // action is reused below for the query-range and top-N tabs.
        IExtendedAction scaleDialogAction = new ChangeDataOptionsFromDialogWithPreselectedTabAction(
            localizedScaleName, "Scale");
        fFullPromptAndChangeScaleAction = addTopLevelExtendedActionWrappers(scaleDialogAction);

        String localizedQueryRangeName =
            getStringLocalizer().IStringLocalizer_getLocalizedString("QueryRangeOptionsMenuItemName");
        IExtendedAction queryRangeDialogAction = new ChangeDataOptionsFromDialogWithPreselectedTabAction(
            localizedQueryRangeName, "HistoricalQueryRange");
        fFullPromptAndChangeQueryRangeAction = addTopLevelExtendedActionWrappers(queryRangeDialogAction);

        String localizedTopNName = getStringLocalizer().IStringLocalizer_getLocalizedString("TopNOptionsMenuItemName");
        IExtendedAction topNDialogAction = new ChangeDataOptionsFromDialogWithPreselectedTabAction(
            localizedTopNName, "TopNFilter");
        fFullTopNAction = addTopLevelExtendedActionWrappers(topNDialogAction);

        initLabelsVisibleActions();

        // Created here because its constructor calls the localizer through the outer instance,
        // which needs fGenericServices already set.
        fViewAsSubMenu = new ViewAsSubMenu();
        
        initShowMinMaxAction();

        initWrapTextAction();

        initAlertOptionsActions();

        String localizedFrequencyName =
            getStringLocalizer().IStringLocalizer_getLocalizedString("FrequencyOptionsMenuItemName");
        // The frequency change is a two-step compound: a dialog step that produces a Frequency
        // key/value pair, then a slot that handleSelectionChange binds to the selection's single
        // change-property action.
        CompoundExtendedAction promptAndChangeFrequencyAction =
            new CompoundExtendedAction(localizedFrequencyName);
        IExtendedAction frequencyDialogAction = new ProduceFrequencyFromDialogAction();
        promptAndChangeFrequencyAction.addExtendedAction(frequencyDialogAction);
        fChangeFrequencyActionWrapper = new MutableExtendedActionWrapper();
        promptAndChangeFrequencyAction.addExtendedAction(fChangeFrequencyActionWrapper);
        fFullFrequencyAction =
            addTopLevelExtendedActionWrappers(promptAndChangeFrequencyAction);

        // The zoom wrappers must exist before any selection change arrives, because
        // updateZoomActions and updateSetTimeRangeFromZoomAction index into these arrays.
        initZoomActions();
        
        initSetTimeRangeFromZoomAction();

        initChangeScaleOptionsAction();

        initCopyToClipboardAsImageAction();

        initExportDataAction();
    }

    /**
     * The checkbox item is built on the fully wrapped action. updateShowMinMaxAction sets its
     * checked state separately on each selection change.
     */
    private void initShowMinMaxAction()
    {
        fShowMinMaxActionWrapper =
            new MutableExtendedActionWrapper(getStringLocalizer().IStringLocalizer_getLocalizedString(
                "ShowMinMaxMenuItemName"));
        fFullShowMinMaxAction =
            addTopLevelExtendedActionWrappers(fShowMinMaxActionWrapper);
        fShowMinMaxMenuItem = new JCheckBoxMenuItem(fFullShowMinMaxAction);
    }
    
    /**
     * Same structure as show min/max: a slot filled per selection and a checkbox item whose
     * checked state is set by updateWrapTextAction.
     */
    private void initWrapTextAction()
    {
        fWrapTextActionWrapper =
            new MutableExtendedActionWrapper(getStringLocalizer().IStringLocalizer_getLocalizedString(
            "WrapTextMenuItemName"));
        fWrapTextAction =
            addTopLevelExtendedActionWrappers(fWrapTextActionWrapper);
        fWrapTextMenuItem = new JCheckBoxMenuItem(fWrapTextAction);
    }

    /**
     * Builds two compounds that write fixed string values to LabelsVisible, "true" and "false"
     * respectively. Each ends in its own slot bound to the selection's change-property action.
     */
    private void initLabelsVisibleActions()
    {
        fShowLabelsActionWrapper = new MutableExtendedActionWrapper();
        fDoNotShowLabelsActionWrapper = new MutableExtendedActionWrapper();
        fFullShowLabelsAction = initPropertyValueChangeAction(fShowLabelsActionWrapper, "ShowLabelsMenuItemName",
            "LabelsVisible", Boolean.TRUE.toString());
        fFullDoNotShowLabelsAction = initPropertyValueChangeAction(fDoNotShowLabelsActionWrapper,
            "DoNotShowLablsMenuItemName",
            "LabelsVisible", Boolean.FALSE.toString());
    }

    private void initSetTimeRangeFromZoomAction()
    {
        String localizedName =
            getStringLocalizer().IStringLocalizer_getLocalizedString("SetTimeRangeFromZoomMenuItemName");
        fSetTimeRangeFromZoomActionWrapper = new MutableExtendedActionWrapper(localizedName);
        fSetTimeRangeFromZoomAction =
            addTopLevelExtendedActionWrappers(fSetTimeRangeFromZoomActionWrapper);
    }

    private void initChangeScaleOptionsAction()
    {
        String localizedScaleName =
            getStringLocalizer().IStringLocalizer_getLocalizedString("ScaleOptionsMenuItemName");
        IExtendedAction scaleDialogAction = new ChangeScaleOptionsFromDialogAction(localizedScaleName);
        fChangeScaleOptionsAction = addTopLevelExtendedActionWrappers(scaleDialogAction);
    }

    private void initCopyToClipboardAsImageAction()
    {
        fCopyToClipboardAsImageActionWrapper = new MutableExtendedActionWrapper(
            getStringLocalizer().IStringLocalizer_getLocalizedString(
            "CopyToClipboardAsImageMenuItemName"));
        
        fCopyToClipboardAsImageAction =
            addTopLevelExtendedActionWrappers(fCopyToClipboardAsImageActionWrapper);
    }

    private void initExportDataAction()
    {
        fExportDataActionWrapper = new MutableExtendedActionWrapper(
            getStringLocalizer().IStringLocalizer_getLocalizedString(
            "ExportDataMenuItemName"));
        fExportDataAction = addTopLevelExtendedActionWrappers(fExportDataActionWrapper);
    }

    /**
     * The alert-type submenu holds two entries that write different Integer values to
     * TristateViewerType through their own slots.
     */
    private void initAlertOptionsActions()
    {
        fAlertTypeSubMenu =
            new ExtendedActionAwareMenu(getStringLocalizer().IStringLocalizer_getLocalizedString(
                "ViewSingleOrTrafficLightMenuItemName"));
        fAlertIsSingleLightActionWrapper = new MutableExtendedActionWrapper();
        fAlertIsTrafficLightActionWrapper = new MutableExtendedActionWrapper();
        fFullAlertIsSingleLightAction = initPropertyValueChangeAction(fAlertIsSingleLightActionWrapper,
            "SingleLightWidgetNameKey",
            "TristateViewerType",
            new Integer(341));

        fFullAlertIsTrafficLightAction = initPropertyValueChangeAction(fAlertIsTrafficLightActionWrapper,
            "MultipleLightWidgetNameKey",
            "TristateViewerType",
            new Integer(340));

        // The entries are added once here. The submenu is not rebuilt per selection.
        fAlertTypeSubMenu.add(fFullAlertIsSingleLightAction);
        fAlertTypeSubMenu.add(fFullAlertIsTrafficLightAction);
    }

    /**
     * Builds a compound that first produces the fixed key/value pair and then runs the given slot,
     * which consumes it. The slot is empty until updateActionWrappersForDataViewingProperty binds
     * it, so the returned action does nothing beyond producing the pair before then.
     */
    private IExtendedAction initPropertyValueChangeAction(MutableExtendedActionWrapper wrapper,
        String localizedNameKey, String propertyKey, Object propertyValue)
    {
        String localizedName = getStringLocalizer().IStringLocalizer_getLocalizedString(localizedNameKey);
        KeyValuePair propertyToProduce = new KeyValuePair(propertyKey, propertyValue);
        IExtendedAction producePropertyAction =
            (IExtendedAction)new DummyProducingExtendedAction(propertyToProduce);
        CompoundExtendedAction compoundAction = new CompoundExtendedAction(localizedName);
        compoundAction.addExtendedAction(producePropertyAction);
        compoundAction.addExtendedAction(wrapper);
        return addTopLevelExtendedActionWrappers((IExtendedAction)compoundAction);
    }

    /**
     * Sizes both arrays by the localized menu-name list. updateZoomActions indexes the wrappers by
     * position in kHistoricalZoomActionKeys, so that list must not be longer than the menu-name
     * list.
     */
    private void initZoomActions()
    {
        String menuNames[] = KThornhillConsoleStringsKeys.kHistoricalZoomOptionsMenuItemNames;

        fHistoricalZoomActions = new IExtendedAction[menuNames.length];

        fHistoricalZoomActionWrappers = new MutableExtendedActionWrapper[menuNames.length];

        for (int i = 0; i < menuNames.length; i++)
        {
            String name = getStringLocalizer().IStringLocalizer_getLocalizedString(menuNames[i]);
            fHistoricalZoomActionWrappers[i] =
                new MutableExtendedActionWrapper(name);
            fHistoricalZoomActions[i] =
                addTopLevelExtendedActionWrappers(fHistoricalZoomActionWrappers[i]);
        }
    }

    /**
     * Bridges JHotDraw's delete, group, ungroup, bring-to-front, send-to-back and the six
     * alignment commands. The English names given to the commands are internal, and the menu
     * labels come from the localized keys.
     */
    private void initBridgedJHotDrawCommands()
    {
        // tearDownCommon and handleSelectionChange test the same field, so the null case is
        // consistent across build, update and release.
        if (fComponentDrawingView == null)
        {
            // without a drawing view there is no editor to bridge commands to
            return;
        }

        // Every bridged command goes through the two helpers below, which also register the raw
        // action for selection forwarding.
        fFullDeleteAction =
            getActionForJHotDrawCommand(new DeleteCommand("Delete", getDrawingEditor()), "Delete");

        fFullGroupAction =
            getActionForJHotDrawCommand(new GroupCommand("Group", getDrawingEditor()), "GroupMenuItemName");
        
        fFullUngroupAction =
            getActionForJHotDrawCommand(new UngroupCommand("Ungroup", getDrawingEditor()),
            "UngroupMenuItemName");

        fFullBringToFrontAction =
            getActionForJHotDrawCommand(new BringToFrontCommand("Bring to front", getDrawingEditor()),
                "BringToFrontMenuItemName");

        fFullSentToBackAction =
                getActionForJHotDrawCommand(new SendToBackCommand("Send to back", getDrawingEditor()),
                "SendToBackMenuItemName");
        
        fFullTopAlignAction =
            getAlignmentAction(AlignCommand.Alignment.TOPS, "TopAlignMenuItemName");

        fFullMiddleAlignAction =
            getAlignmentAction(AlignCommand.Alignment.MIDDLES, "MiddleAlignMenuItemName");

        fFullBottomAlignAction =
            getAlignmentAction(AlignCommand.Alignment.BOTTOMS, "BottomAlignMenuItemName");

        fFullLeftAlignAction =
            getAlignmentAction(AlignCommand.Alignment.LEFTS, "LeftAlignMenuItemName");

        fFullCenterAlignAction =
            getAlignmentAction(AlignCommand.Alignment.CENTERS, "CenterAlignMenuItemName");

        fFullRightAlignAction =
            getAlignmentAction(AlignCommand.Alignment.RIGHTS, "RightAlignMenuItemName");
    }

    /**
     * Wraps the command in a bridging action labelled with the localized name. The raw action is
     * stored in fBridgedJHotDrawActions so it receives selection changes directly, and the wrapped
     * form is returned for menus.
     */
    private IExtendedAction getActionForJHotDrawCommand(Command command, String localizedNameKey)
    {
        String localizedName = getStringLocalizer().IStringLocalizer_getLocalizedString(localizedNameKey);
        JHotDrawCommandBridgingAction action =
            new JHotDrawCommandBridgingAction(command, localizedName);
        fBridgedJHotDrawActions.add(action);
        return addTopLevelExtendedActionWrappers((IExtendedAction)action);
    }

    /**
     * Same as getActionForJHotDrawCommand, but builds a JHotDraw AlignCommand for the given
     * alignment against the current editor.
     */
    private IExtendedAction getAlignmentAction(AlignCommand.Alignment alignmentType, String localizedNameKey)
    {
        String localizedName = getStringLocalizer().IStringLocalizer_getLocalizedString(localizedNameKey);
        JHotDrawCommandBridgingAction action = new JHotDrawCommandBridgingAction(
            new AlignCommand(alignmentType, getDrawingEditor()), localizedName);
        fBridgedJHotDrawActions.add(action);
        return addTopLevelExtendedActionWrappers((IExtendedAction)action);
    }

    private ThornhillUserInterface getThornhillUserInterface()
    {
        return fThornhillUI;
    }

    private IGenericServices getGenericServices()
    {
        return fGenericServices;
    }

    /**
     * Requires fGenericServices, so inner actions that localize strings cannot run after teardown.
     */
    private IStringLocalizer getStringLocalizer()
    {
        return getGenericServices().IGenericServices_getStringLocalizer();
    }

    private IModuleFeedbackChannel getModuleFeedback()
    {
        return getGenericServices().IGenericServices_getModuleFeedback();
    }
    
    private Component getParentComponent()
    {
        return fParentComponent;
    }

    /**
     * Asserts on a null view, so callers such as forceFigureChangeNotice and getDrawingEditor need
     * a drawing view.
     */
    private ComponentDrawingView getComponentDrawingView()
    {
        Assertion.wilyAssert(fComponentDrawingView != null,
            Messages.getString("JHotDrawMenuBuilder.NullComponentDrawingView_Log")); //$NON-NLS-1$
        return fComponentDrawingView;
    }

    private DrawingEditor getDrawingEditor()
    {
        return getComponentDrawingView().editor();
    }

    /**
     * The monitored-reporting layer is applied first and the force-queue-selection-changes layer
     * wraps it. The outer object is what menus show, what enabled state is set on, and what
     * teardown releases.
     */
    private IExtendedAction addTopLevelExtendedActionWrappers(IExtendedAction extendedAction)
    {
        IExtendedAction monitoredReportingAction =
            WilyUIUtilities.makeMonitoredReportingAction(extendedAction,
            getGenericServices(), getParentComponent());

		IExtendedAction forceQueueSelectionChangesAction = 
			getGenericServices().IGenericServices_getSelectionBroker().makeForceQueueSelectionChangesAction(monitoredReportingAction);
		
		return forceQueueSelectionChangesAction;
    }
    
    
    /**
     * Set the domain passed to the property and link dialogs.
     */
    public void setDomain(ThornhillDomain thornhillDomain)
    {
    	fThornhillDomain = thornhillDomain;
    }


    /**
     * Adds each entry through addBasedOnEnabledState. When an entry is added it is the menu's last
     * item, so its mnemonic and accelerator are set on the item at getItemCount() - 1. A skipped
     * entry gets neither.
     */
    public void addEditMenuActions(JMenu editMenu, boolean includeDisabledActions)
    {
        boolean tempAdded =
            addBasedOnEnabledState(editMenu, fFullPromptAndInsertImageAction, includeDisabledActions);
        if (tempAdded)
        {
            WilyUIUtilities.setLocalizedMnemonic(editMenu.getItem(editMenu.getItemCount() - 1),
                "InsertImageMenuItemName_Mnemonic", getStringLocalizer());
            WilyUIUtilities.setLocalizedAccelerator(editMenu.getItem(editMenu.getItemCount() - 1),
                "InsertImageMenuItemName_Accelerator", getStringLocalizer());
        }
        
        tempAdded =
            addBasedOnEnabledState(editMenu, fFullCutAction, includeDisabledActions);
        if (tempAdded)
        {
			WilyUIUtilities.setLocalizedMnemonic(editMenu.getItem(editMenu.getItemCount() - 1),
                "Cut_Mnemonic", getStringLocalizer());
			WilyUIUtilities.setLocalizedAccelerator(editMenu.getItem(editMenu.getItemCount() - 1),
                "Cut_Accelerator", getStringLocalizer());
        }
        
        tempAdded =
            addBasedOnEnabledState(editMenu, fFullCopyAction, includeDisabledActions);
        if (tempAdded)
        {
			WilyUIUtilities.setLocalizedMnemonic(editMenu.getItem(editMenu.getItemCount() - 1),
                "Copy_Mnemonic", getStringLocalizer());
			WilyUIUtilities.setLocalizedAccelerator(editMenu.getItem(editMenu.getItemCount() - 1),
                "Copy_Accelerator", getStringLocalizer());
        }

        tempAdded =
            addBasedOnEnabledState(editMenu, fFullPasteAction, includeDisabledActions);
        if (tempAdded)
        {
			WilyUIUtilities.setLocalizedMnemonic(editMenu.getItem(editMenu.getItemCount() - 1),
                "Paste_Mnemonic", getStringLocalizer());
			WilyUIUtilities.setLocalizedAccelerator(editMenu.getItem(editMenu.getItemCount() - 1),
                "Paste_Accelerator", getStringLocalizer());
        }

        tempAdded =
            addBasedOnEnabledState(editMenu, fFullDuplicateAction, includeDisabledActions);
        if (tempAdded)
        {
			WilyUIUtilities.setLocalizedMnemonic(editMenu.getItem(editMenu.getItemCount() - 1),
                "Duplicate_Mnemonic", getStringLocalizer());
			WilyUIUtilities.setLocalizedAccelerator(editMenu.getItem(editMenu.getItemCount() - 1),
                "Duplicate_Accelerator", getStringLocalizer());
        }

        // The delete, group, order and align fields are null without a drawing view, so this
        // method expects one to exist.
        tempAdded =
            addBasedOnEnabledState(editMenu, fFullDeleteAction, includeDisabledActions);

        if (tempAdded)
        {
			WilyUIUtilities.setLocalizedMnemonic(editMenu.getItem(editMenu.getItemCount() - 1),
                "Delete_Mnemonic", getStringLocalizer());
			WilyUIUtilities.setLocalizedAccelerator(editMenu.getItem(editMenu.getItemCount() - 1),
                "Delete_Accelerator", getStringLocalizer());
        }

        tempAdded =
            addBasedOnEnabledState(editMenu, fFullGroupAction, includeDisabledActions);
        if (tempAdded)
        {
            WilyUIUtilities.setLocalizedMnemonic(editMenu.getItem(editMenu.getItemCount() - 1),
                "GroupMenuItemName_Mnemonic", getStringLocalizer());
            WilyUIUtilities.setLocalizedAccelerator(editMenu.getItem(editMenu.getItemCount() - 1),
                "GroupMenuItemName_Accelerator", getStringLocalizer());
        }

        tempAdded =
            addBasedOnEnabledState(editMenu, fFullUngroupAction, includeDisabledActions);
        if (tempAdded)
        {
            WilyUIUtilities.setLocalizedMnemonic(editMenu.getItem(editMenu.getItemCount() - 1),
                "UngroupMenuItemName_Mnemonic", getStringLocalizer());
            WilyUIUtilities.setLocalizedAccelerator(editMenu.getItem(editMenu.getItemCount() - 1),
                "UngroupMenuItemName_Accelerator", getStringLocalizer());
        }
        
        tempAdded =
            addBasedOnEnabledState(editMenu, fFullBringToFrontAction, includeDisabledActions);
        if (tempAdded)
        {
            WilyUIUtilities.setLocalizedMnemonic(editMenu.getItem(editMenu.getItemCount() - 1),
                "BringToFrontMenuItemName_Mnemonic", getStringLocalizer());
            WilyUIUtilities.setLocalizedAccelerator(editMenu.getItem(editMenu.getItemCount() - 1),
                "BringToFrontMenuItemName_Accelerator", getStringLocalizer());
        }

        tempAdded =
            addBasedOnEnabledState(editMenu, fFullSentToBackAction, includeDisabledActions);
        if (tempAdded)
        {
            WilyUIUtilities.setLocalizedMnemonic(editMenu.getItem(editMenu.getItemCount() - 1),
                "SendToBackMenuItemName_Mnemonic", getStringLocalizer());
            WilyUIUtilities.setLocalizedAccelerator(editMenu.getItem(editMenu.getItemCount() - 1),
                "SendToBackMenuItemName_Accelerator", getStringLocalizer());
        }

        // The six alignment items are always added to the submenu. Only the submenu as a whole is
        // filtered by enabled state, and only it then gets a mnemonic.
        ExtendedJMenu aslignSubMenu = 
            new ExtendedJMenu(getStringLocalizer().IStringLocalizer_getLocalizedString(
            "AlignSubMenuName"));
        
        aslignSubMenu.add(fFullTopAlignAction);
        WilyUIUtilities.setLocalizedMnemonic(aslignSubMenu.getItem(aslignSubMenu.getItemCount() - 1),
            "TopAlignMenuItemName_Mnemonic", getStringLocalizer());

        aslignSubMenu.add(fFullMiddleAlignAction);
        WilyUIUtilities.setLocalizedMnemonic(aslignSubMenu.getItem(aslignSubMenu.getItemCount() - 1),
            "MiddleAlignMenuItemName_Mnemonic", getStringLocalizer());

        aslignSubMenu.add(fFullBottomAlignAction);
        WilyUIUtilities.setLocalizedMnemonic(aslignSubMenu.getItem(aslignSubMenu.getItemCount() - 1),
            "BottomAlignMenuItemName_Mnemonic", getStringLocalizer());

        aslignSubMenu.add(fFullLeftAlignAction);
        WilyUIUtilities.setLocalizedMnemonic(aslignSubMenu.getItem(aslignSubMenu.getItemCount() - 1),
            "LeftAlignMenuItemName_Mnemonic", getStringLocalizer());

        aslignSubMenu.add(fFullCenterAlignAction);
        WilyUIUtilities.setLocalizedMnemonic(aslignSubMenu.getItem(aslignSubMenu.getItemCount() - 1),
            "CenterAlignMenuItemName_Mnemonic", getStringLocalizer());

        aslignSubMenu.add(fFullRightAlignAction);
        WilyUIUtilities.setLocalizedMnemonic(aslignSubMenu.getItem(aslignSubMenu.getItemCount() - 1),
            "RightAlignMenuItemName_Mnemonic", getStringLocalizer());

        tempAdded =
            addBasedOnEnabledState(editMenu, aslignSubMenu, includeDisabledActions);
        if (tempAdded)
        {
            WilyUIUtilities.setLocalizedMnemonic(editMenu.getItem(editMenu.getItemCount() - 1),
                "AlignSubMenuName_Mnemonic", getStringLocalizer());
        }
    }

    /**
     * Zoom and set-time-range entries are filtered by enabled state. Clipboard-image, export and
     * scale entries are always added.
     */
    public void addViewerMenuActions(JMenu viewerMenu, boolean includeDisabledActions)
    {
        for (int i=0; i < fHistoricalZoomActions.length; ++i)
            addBasedOnEnabledState(viewerMenu, fHistoricalZoomActions[i], includeDisabledActions);
        addBasedOnEnabledState(viewerMenu, fSetTimeRangeFromZoomAction, includeDisabledActions);

        // if there weren't any historical actions, don't put in a separator, we don't want
        // any leading separators in menus
        if (viewerMenu.getMenuComponentCount() > 0)
            viewerMenu.addSeparator();

        // Added without the enabled filter, so these three appear even when disabled.
        viewerMenu.add(fCopyToClipboardAsImageAction);
        viewerMenu.add(fExportDataAction);
        
        viewerMenu.add(fChangeScaleOptionsAction);
    }

    /**
     * Offers the link menu and the show min/max checkbox. The time-series filter entry is offered
     * only when time-series data producers exist.
     */
    public void addConsolePropertiesMenuActions(JMenu propertiesMenu, boolean includeDisabledActions)
    {
        addBasedOnEnabledState(propertiesMenu, fLinkMenuBuilder.getLinkMenu(), includeDisabledActions);

        addBasedOnEnabledState(propertiesMenu, fShowMinMaxMenuItem, includeDisabledActions);

        // only include time series filter options if time series data producers are available
        if (getThornhillUserInterface().getAllManagersHandle().getGraphTimeSeriesDataManager().areProducersAvailable())
        {
            addBasedOnEnabledState(propertiesMenu, fChangeTimeSeriesDataFilterOptionsAction, includeDisabledActions);
        }
    }

    /**
     * Builds fresh submenus on every call from the long-lived selection-aware builders. The five
     * text submenus are always added to the text-properties submenu, while wrap text and each
     * top-level entry are filtered by enabled state.
     */
    public void addEditorPropertiesMenuActions(JMenu propertiesMenu, boolean includeDisabledActions)
    {
        ExtendedJMenu fillColorSubMenu = new ExtendedJMenu(getStringLocalizer().IStringLocalizer_getLocalizedString(
            "Fill_Color_Submenu_Name"));
        fFillColorMenuBuilder.addMenuActions(fillColorSubMenu);
        boolean tempAdded = addBasedOnEnabledState(propertiesMenu, fillColorSubMenu, includeDisabledActions);
        if (tempAdded)
        {
            WilyUIUtilities.setLocalizedMnemonic(propertiesMenu.getItem(propertiesMenu.getItemCount() - 1),
                "Fill_Color_Submenu_Name_Mnemonic", getStringLocalizer());
        }
        
        ExtendedJMenu penColorSubMenu = new ExtendedJMenu(getStringLocalizer().IStringLocalizer_getLocalizedString(
            "Pen_Color_Submenu_Name"));
        fPenColorMenuBuilder.addMenuActions(penColorSubMenu);
        tempAdded = addBasedOnEnabledState(propertiesMenu, penColorSubMenu, includeDisabledActions);
        if (tempAdded)
        {
            WilyUIUtilities.setLocalizedMnemonic(propertiesMenu.getItem(propertiesMenu.getItemCount() - 1),
                "Pen_Color_Submenu_Name_Mnemonic", getStringLocalizer());
        }

        tempAdded = addBasedOnEnabledState(propertiesMenu, fEditObjectLinksAction, includeDisabledActions);
        if (tempAdded)
        {
            WilyUIUtilities.setLocalizedMnemonic(propertiesMenu.getItem(propertiesMenu.getItemCount() - 1),
                "Object_Links_Submenu_Name_Mnemonic", getStringLocalizer());
        }

        ExtendedJMenu textPropertiesSubMenu =
            new ExtendedJMenu(getStringLocalizer().IStringLocalizer_getLocalizedString("Text_Properties_Submenu_Name"));

        ExtendedJMenu textFontSubMenu = new ExtendedJMenu(getStringLocalizer().IStringLocalizer_getLocalizedString(
            "Text_Font_Submenu_Name"));
        fTextFontMenuBuilder.addMenuActions(textFontSubMenu);
        textPropertiesSubMenu.add(textFontSubMenu);
        WilyUIUtilities.setLocalizedMnemonic(
            textPropertiesSubMenu.getItem(textPropertiesSubMenu.getItemCount() - 1), 
            "Text_Font_Submenu_Name_Mnemonic", getStringLocalizer());
        
        ExtendedJMenu textColorSubMenu = new ExtendedJMenu(getStringLocalizer().IStringLocalizer_getLocalizedString(
            "Text_Color_Submenu_Name"));
        fTextColorMenuBuilder.addMenuActions(textColorSubMenu);
        textPropertiesSubMenu.add(textColorSubMenu);
        WilyUIUtilities.setLocalizedMnemonic(
            textPropertiesSubMenu.getItem(textPropertiesSubMenu.getItemCount() - 1), 
            "Text_Color_Submenu_Name_Mnemonic", getStringLocalizer());
        
        ExtendedJMenu textSizeSubMenu = new ExtendedJMenu(getStringLocalizer().IStringLocalizer_getLocalizedString(
            "Text_Size_Submenu_Name"));
        fTextSizeMenuBuilder.addMenuActions(textSizeSubMenu);
        textPropertiesSubMenu.add(textSizeSubMenu);
        WilyUIUtilities.setLocalizedMnemonic(
            textPropertiesSubMenu.getItem(textPropertiesSubMenu.getItemCount() - 1), 
            "Text_Size_Submenu_Name_Mnemonic", getStringLocalizer());
        
        ExtendedJMenu textStyleSubMenu = new ExtendedJMenu(getStringLocalizer().IStringLocalizer_getLocalizedString(
            "Text_Style_Submenu_Name"));
        fTextStyleMenuBuilder.addMenuActions(textStyleSubMenu);
        textPropertiesSubMenu.add(textStyleSubMenu);
        WilyUIUtilities.setLocalizedMnemonic(
            textPropertiesSubMenu.getItem(textPropertiesSubMenu.getItemCount() - 1), 
            "Text_Style_Submenu_Name_Mnemonic", getStringLocalizer());
        
        ExtendedJMenu textAlignSubMenu = new ExtendedJMenu(getStringLocalizer().IStringLocalizer_getLocalizedString(
            "Text_Align_Submenu_Name"));
        fTextAlignMenuBuilder.addMenuActions(textAlignSubMenu);
        textPropertiesSubMenu.add(textAlignSubMenu);
        WilyUIUtilities.setLocalizedMnemonic(
                textPropertiesSubMenu.getItem(textPropertiesSubMenu.getItemCount() - 1), 
                "Text_Align_Submenu_Name_Mnemonic", getStringLocalizer());
               

        tempAdded = addBasedOnEnabledState(textPropertiesSubMenu, fWrapTextMenuItem, includeDisabledActions);
        if (tempAdded)
        {
            WilyUIUtilities.setLocalizedMnemonic(
                textPropertiesSubMenu.getItem(textPropertiesSubMenu.getItemCount() - 1), 
                "WrapTextMenuItemName_Mnemonic", getStringLocalizer());
        }
        
        tempAdded = addBasedOnEnabledState(propertiesMenu, textPropertiesSubMenu, includeDisabledActions);
        if (tempAdded)
        {
            WilyUIUtilities.setLocalizedMnemonic(propertiesMenu.getItem(propertiesMenu.getItemCount() - 1), 
                "Text_Properties_Submenu_Name_Mnemonic", getStringLocalizer());        
        }


        ExtendedJMenu arrowsSubMenu = new ExtendedJMenu(getStringLocalizer().IStringLocalizer_getLocalizedString(
            "Arrows_Submenu_Name"));
        fArrowsMenuBuilder.addMenuActions(arrowsSubMenu);
        tempAdded = addBasedOnEnabledState(propertiesMenu, arrowsSubMenu, includeDisabledActions);
        if (tempAdded)
        {
            WilyUIUtilities.setLocalizedMnemonic(propertiesMenu.getItem(propertiesMenu.getItemCount() - 1), 
                "Arrows_Submenu_Name_Mnemonic", getStringLocalizer());        
        }
        
        tempAdded = addBasedOnEnabledState(propertiesMenu, fFullChangeDataOptionsAction, includeDisabledActions);
        if (tempAdded)
        {
            WilyUIUtilities.setLocalizedMnemonic(propertiesMenu.getItem(propertiesMenu.getItemCount() - 1), 
                "DataOptionsMenuItemName_Mnemonic", getStringLocalizer());        
        }
        
        tempAdded = addBasedOnEnabledState(propertiesMenu, fFullChangePropertiesAction, includeDisabledActions);
        if (tempAdded)
        {
            WilyUIUtilities.setLocalizedMnemonic(propertiesMenu.getItem(propertiesMenu.getItemCount() - 1), 
                "WidgetPropertiesMenuItemName_Mnemonic", getStringLocalizer());        
        }
        
        tempAdded = addBasedOnEnabledState(propertiesMenu, fFullPromptAndChangeScaleAction, includeDisabledActions);
        if (tempAdded)
        {
            WilyUIUtilities.setLocalizedMnemonic(propertiesMenu.getItem(propertiesMenu.getItemCount() - 1), 
                "ScaleOptionsMenuItemName_Mnemonic", getStringLocalizer());        
        }
        
        tempAdded = addBasedOnEnabledState(propertiesMenu, fFullTopNAction, includeDisabledActions);
        if (tempAdded)
        {
            WilyUIUtilities.setLocalizedMnemonic(propertiesMenu.getItem(propertiesMenu.getItemCount() - 1), 
                "TopNOptionsMenuItemName_Mnemonic", getStringLocalizer());        
        }
        
        tempAdded = addBasedOnEnabledState(propertiesMenu, fFullPromptAndChangeQueryRangeAction, includeDisabledActions);
        if (tempAdded)
        {
            WilyUIUtilities.setLocalizedMnemonic(propertiesMenu.getItem(propertiesMenu.getItemCount() - 1), 
                "QueryRangeOptionsMenuItemName_Mnemonic", getStringLocalizer());        
        }
        
        tempAdded = addBasedOnEnabledState(propertiesMenu, fViewAsSubMenu, includeDisabledActions);
        if (tempAdded)
        {
            WilyUIUtilities.setLocalizedMnemonic(propertiesMenu.getItem(propertiesMenu.getItemCount() - 1), 
                "View_as_Submenu_Name_Mnemonic", getStringLocalizer());        
        }
                
        tempAdded = addBasedOnEnabledState(propertiesMenu, fShowMinMaxMenuItem, includeDisabledActions);
        if (tempAdded)
        {
            WilyUIUtilities.setLocalizedMnemonic(propertiesMenu.getItem(propertiesMenu.getItemCount() - 1), 
                "ShowMinMaxMenuItemName_Mnemonic", getStringLocalizer());        
        }
    }

    /**
     * Same as the three-argument form, with the view-as submenu included.
     */
    public void addDataViewingWidgetChangingActions(JMenu menu, boolean includeDisabledActions)
    {
        addDataViewingWidgetChangingActions(menu, includeDisabledActions, true);
    }
    
    /**
     * Adds the link menu, optionally the view-as submenu, the time-series filter entry when
     * producers exist, the alert-type submenu and the show min/max checkbox, each filtered by
     * enabled state.
     */
    public void addDataViewingWidgetChangingActions(JMenu menu, boolean includeDisabledActions, boolean
        includeViewAsOptions)
    {
        addBasedOnEnabledState(menu, fLinkMenuBuilder.getLinkMenu(), includeDisabledActions);
        if (includeViewAsOptions)
        {
            addBasedOnEnabledState(menu, fViewAsSubMenu, includeDisabledActions);
        }

        // only include time series filter options if time series data producers are available
        if (getThornhillUserInterface().getAllManagersHandle().getGraphTimeSeriesDataManager().areProducersAvailable())
        {
            addBasedOnEnabledState(menu, fChangeTimeSeriesDataFilterOptionsAction, includeDisabledActions);
        }

        addBasedOnEnabledState(menu, fAlertTypeSubMenu, includeDisabledActions);
        addBasedOnEnabledState(menu, fShowMinMaxMenuItem, includeDisabledActions);
    }

    /**
     * Adds the component when it is enabled or when addIfDisabled is true, and returns whether it
     * was added. For example, a disabled component with addIfDisabled false is skipped and false
     * is returned, so the caller sets no mnemonic.
     */
    private boolean addBasedOnEnabledState(JMenu menu, Component componentToAdd, boolean addIfDisabled)
    {
        boolean addIt = componentToAdd.isEnabled() ? true : addIfDisabled;
        if (addIt)
            menu.add(componentToAdd);
        return addIt;
    }

    /**
     * Action overload with the same rule. JMenu turns the action into a menu item.
     */
    private boolean addBasedOnEnabledState(JMenu menu, Action actionToAdd, boolean addIfDisabled)
    {
        boolean addIt = actionToAdd.isEnabled() ? true : addIfDisabled;
        if (addIt)
            menu.add(actionToAdd);
        return addIt;
    }

    /**
     * Clients can call this to perform all necessary tearDowns.
     */
    public void teardown()
    {
        // The lock makes teardown and tearDownCommonActions mutually exclusive. isTornDown takes
        // the same lock again, which Java monitors allow from the same thread.
        synchronized(kInstanceTeardownLock)
        {
            if (isTornDown())
                return;

            // Both teardown entry points share the torn-down check, so whichever runs first does
            // the work and the later one returns at that check.
            tearDownCommon();

            tearDownTimeRangeActions();
        }
    }

    /**
     * Releases the wrapped set-time-range action and drops both references. Calling
     * getSetTimeRangeFromZoomAction afterwards returns null.
     */
    private void tearDownTimeRangeActions()
    {
        fSetTimeRangeFromZoomAction.IExtendedAction_tearDown();
        fSetTimeRangeFromZoomAction = null;
        fSetTimeRangeFromZoomActionWrapper = null;
    }

    /**
     * Releases every action, builder and submenu and then nulls the references. fSelectionListener
     * is nulled last, and that null is what isTornDown reports, so the torn-down state only
     * becomes visible once everything above has finished.
     */
    private void tearDownCommon()
    {
        for (int i=0; i < fHistoricalZoomActions.length; ++i)
            fHistoricalZoomActions[i].IExtendedAction_tearDown();
        
        fCopyToClipboardAsImageAction.IExtendedAction_tearDown();
        fExportDataAction.IExtendedAction_tearDown();

        // The listener is taken off the broker before any action is released, so no new selection
        // event starts updating the slots while they are being torn down.
        getGenericServices().IGenericServices_getSelectionBroker().removeSelectionChangeListener(fSelectionListener);

        fFullPromptAndInsertImageAction.IExtendedAction_tearDown();

        fFullCutAction.IExtendedAction_tearDown();
        fFullCopyAction.IExtendedAction_tearDown();
        fFullPasteAction.IExtendedAction_tearDown();
        fFullDuplicateAction.IExtendedAction_tearDown();

        // Releases the raw bridging actions, which drops any JHotDraw undo activities they still
        // own.
        for (Iterator it = fBridgedJHotDrawActions.iterator(); it.hasNext(); /**/)
        {
            IExtendedAction bridgedAction = (IExtendedAction)it.next();
            bridgedAction.IExtendedAction_tearDown();
        }
        fBridgedJHotDrawActions = null;
        
        fFillColorMenuBuilder.teardown();
        fPenColorMenuBuilder.teardown();
        fTextColorMenuBuilder.teardown();
        fTextSizeMenuBuilder.teardown();
        fTextStyleMenuBuilder.teardown();
        fTextAlignMenuBuilder.teardown();
        fTextFontMenuBuilder.teardown();
        fArrowsMenuBuilder.teardown();
        fLinkMenuBuilder.teardown();
        
        fFullChangeDataOptionsAction.IExtendedAction_tearDown();
        fFullChangePropertiesAction.IExtendedAction_tearDown();
        fFullPromptAndChangeScaleAction.IExtendedAction_tearDown();
        fFullPromptAndChangeQueryRangeAction.IExtendedAction_tearDown();
        fFullTopNAction.IExtendedAction_tearDown();
        
        fFullShowLabelsAction.IExtendedAction_tearDown();
        fFullDoNotShowLabelsAction.IExtendedAction_tearDown();
        fFullFrequencyAction.IExtendedAction_tearDown();
        fFullShowMinMaxAction.IExtendedAction_tearDown();
        fWrapTextAction.IExtendedAction_tearDown();

        fEditObjectLinksAction.IExtendedAction_tearDown();
        fChangeTimeSeriesDataFilterOptionsAction.IExtendedAction_tearDown();

        fViewAsSubMenu.tearDownExtendedJMenu();
        // Guarded because the field is nulled right after release.
        if (fAlertTypeSubMenu != null)
        {
            fAlertTypeSubMenu.tearDownExtendedJMenu();
            fAlertTypeSubMenu = null;
        }

        // These fields were only created when a drawing view existed.
        if (fComponentDrawingView != null)
        {
            fFullDeleteAction.IExtendedAction_tearDown();
            
            fFullGroupAction.IExtendedAction_tearDown();
            fFullUngroupAction.IExtendedAction_tearDown();
    
            fFullBringToFrontAction.IExtendedAction_tearDown();
            fFullSentToBackAction.IExtendedAction_tearDown();
    
            fFullTopAlignAction.IExtendedAction_tearDown();
            fFullMiddleAlignAction.IExtendedAction_tearDown();
            fFullBottomAlignAction.IExtendedAction_tearDown();
            fFullLeftAlignAction.IExtendedAction_tearDown();
            fFullCenterAlignAction.IExtendedAction_tearDown();
            fFullRightAlignAction.IExtendedAction_tearDown();

            fComponentDrawingView = null;
        }

        fGenericServices = null;
        fThornhillUI = null;
        fCutActionWrapper = null;
        fFullCopyAction = null;
        fCopyActionWrapper = null;
        fFullPasteAction = null;
        fPasteActionWrapper = null;
        fFullDuplicateAction = null;
        fDuplicateActionWrapper = null;
        fFullDeleteAction = null;
        fFullGroupAction = null;
        fFullUngroupAction = null;
        fFullBringToFrontAction = null;
        fFullSentToBackAction = null;
        fFullTopAlignAction = null;
        fFullMiddleAlignAction = null;
        fFullBottomAlignAction = null;
        fFullLeftAlignAction = null;
        fFullCenterAlignAction = null;
        fFullRightAlignAction = null;
        fFillColorMenuBuilder = null;
        fPenColorMenuBuilder = null;
        fTextColorMenuBuilder = null;
        fTextSizeMenuBuilder = null;
        fTextStyleMenuBuilder = null;
        fTextAlignMenuBuilder = null;
        fTextFontMenuBuilder = null;
        fArrowsMenuBuilder = null;
        fFullChangeDataOptionsAction = null;
        fFullPromptAndChangeScaleAction = null;
        fFullPromptAndChangeQueryRangeAction = null;
        fFullTopNAction = null;
        
        fFullShowLabelsAction = null;
        fShowLabelsActionWrapper = null;
        fFullDoNotShowLabelsAction = null;
        fDoNotShowLabelsActionWrapper = null;
        fFullShowMinMaxAction = null;
        fShowMinMaxActionWrapper = null;
        fShowMinMaxMenuItem = null;
        fWrapTextAction = null;
        fWrapTextActionWrapper = null;
        fWrapTextMenuItem = null;
        
        fCopyToClipboardAsImageAction = null;
        fCopyToClipboardAsImageActionWrapper = null;
        fExportDataAction = null;
        fExportDataActionWrapper = null;
        fChangeTimeSeriesDataFilterOptionsAction = null;
        fFullAlertIsSingleLightAction = null;
        fAlertIsSingleLightActionWrapper = null;
        fFullAlertIsTrafficLightAction = null;
        fAlertIsTrafficLightActionWrapper = null;
        fViewAsSubMenu = null;
        fFullFrequencyAction = null;
        fChangeFrequencyActionWrapper = null;
        fSelectionListener = null;
    }

    public void tearDownCommonActions()
    {
        synchronized(kInstanceTeardownLock)
        {
            if (isTornDown())
                return;
            
            tearDownCommon();
        }
    }

    /**
     * Adapts a plain JHotDraw Command to a two-way action. Triggering executes the command and
     * keeps its undo activity, undo and redo delegate to that activity, and the enabled state
     * follows the command's executability on every forwarded selection change.
     */
    private class JHotDrawCommandBridgingAction
        extends ATwoWayExtendedAction
        implements ISelectionChangeListener
    {
        private static final long serialVersionUID = -2161838999274580259L;

        private Undoable fJHotDrawUndoable;

        private Command fJHotDrawCommand;
        
        public JHotDrawCommandBridgingAction(Command command, String name)
        {
            super(name);

            Assertion.wilyAssert(command != null);
            // Commands wrapped in JHotDraw's UndoableCommand are rejected. The plain command's own
            // getUndoActivity supplies the undo state instead.
            Assertion.wilyAssert(!(command instanceof UndoableCommand));
    
            fJHotDrawCommand = command;
            // Stays disabled until handleSelectionChange forwards the first selection change.
            setEnabled(false);
        }

        protected void doTriggerAction(ActionEvent actionEvent)
            throws ExtendedActionException
        {
            // An instance may hold at most one undo activity. The field is null again only after
            // clone hands it over, or after doTearDown.
            Assertion.wilyAssert(fJHotDrawUndoable == null);
            fJHotDrawCommand.execute();
            fJHotDrawUndoable = fJHotDrawCommand.getUndoActivity();
            // The command must leave an undo activity behind, or undo and redo would have nothing
            // to act on.
            Assertion.wilyAssert(fJHotDrawUndoable != null);
        }

        protected void doUndoAction()
            throws ExtendedActionException
        {
            Assertion.wilyAssert(fJHotDrawUndoable != null);
            fJHotDrawUndoable.undo();
        }

        public void doRedoAction()
            throws ExtendedActionException
        {
            Assertion.wilyAssert(fJHotDrawUndoable != null);
            fJHotDrawUndoable.redo();
        }

        public void ISelectionChangeListener_selectionChanged(SelectionChangedEvent selectionChangedEvent)
        {
            // Executability is judged by JHotDraw from the editor's own view selection, not from
            // the selection passed in.
            setEnabled(fJHotDrawCommand.isExecutable());
        }

        public boolean ISelectionChangeListener_vetoSelectionChange(Selection currentSelection)
        {
            return false;
        }

        /**
         * Copies the command and moves ownership of the undo activity to the clone. This instance
         * then holds none, so its doTearDown releases nothing and it may be triggered again.
         */
        public Object clone() throws CloneNotSupportedException
        {
            JHotDrawCommandBridgingAction action =
                (JHotDrawCommandBridgingAction)super.clone();

            action.fJHotDrawCommand = this.fJHotDrawCommand;

            action.fJHotDrawUndoable = this.fJHotDrawUndoable;
            
            // hand the undoable over to the clone so this action no longer releases it
            
            this.fJHotDrawUndoable = null;
            
            return action;
        }

        @Override
        public void doTearDown()
        {
            if (fJHotDrawUndoable != null)
            {
                fJHotDrawUndoable.release();
                fJHotDrawUndoable = null;
            }

            super.doTearDown();
        }
        
    }

    private boolean isSingleFigureSelected(Selection selection)
    {
        int figureCount = selection.selectableTypeCount("FigureSelectable", true);

        if (figureCount == 1)
            return true;

        return false;
    }

    /**
     * Getting null from the helper makes the instanceof test false, so zero figures or more than
     * one figure both give false.
     */
    private boolean isSingleDataViewingFigureSelected(Selection selection)
    {
        Figure figure = getSingleFigureFromSelection(selection);
        return (figure instanceof IDataViewingFigure);
    }

    private boolean isSingleGeneralPropertiesFigureSelected(Selection selection)
    {
        Figure figure = getSingleFigureFromSelection(selection);
        return (figure instanceof IGeneralPropertiesFigure);
    }

    /**
     * Returns the figure only when exactly one figure selectable is present. For example, two
     * selected figures give a count of 2 and the method returns null.
     */
    private Figure getSingleFigureFromSelection(Selection selection)
    {
        int figureCount = selection.selectableTypeCount("FigureSelectable", true);

        if (figureCount == 1)
        {
            FigureSelectable figureSelectable =
                (FigureSelectable)selection.getFirstSelectableByType(
                "FigureSelectable", true);
            Figure figure = (Figure)figureSelectable.getUserObject();

            return figure;
        }

        return null;
    }

    /**
     * Properties need a single figure that has general properties. Data options need a single
     * data-viewing figure. Scale, query range and top-N each also need some selectable with that
     * property. For example, one data-viewing figure without TopNFilter enables data options but
     * disables top-N.
     */
    private void updateDataViewingOptionsTabbedDialog(Selection selection)
    {
        fFullChangePropertiesAction.setEnabled(isSingleGeneralPropertiesFigureSelected(selection));
        fFullChangeDataOptionsAction.setEnabled(isSingleDataViewingFigureSelected(selection));

        fFullPromptAndChangeScaleAction.setEnabled(isSingleDataViewingFigureSelected(selection) && 
            selection.atLeastOneSelectableHasProperty(
                "Scale"));
        
        fFullPromptAndChangeQueryRangeAction.setEnabled(isSingleDataViewingFigureSelected(selection) && 
            selection.atLeastOneSelectableHasProperty(
            "HistoricalQueryRange"));
        
        fFullTopNAction.setEnabled(isSingleDataViewingFigureSelected(selection) && 
            selection.atLeastOneSelectableHasProperty(
            "TopNFilter"));
    }

    /**
     * For each of cut, copy, duplicate and paste, the action previously wrapped is torn down
     * first. The slot is then given a fresh multiplexed action over every selectable's action for
     * that key, or emptied when no selectable supports it.
     */
    private void updateCutCopyDuplActionWrappers(Selection selection)
    {
        fCutActionWrapper.tearDownWrappedExtendedAction();
        if (selection.atLeastOneSelectableSupportsAction("CutActionKey"))
        {
            MultiplexedExtendedAction action =
                new MultiplexedExtendedAction(selection.getAllExtendedActionsOfKey("CutActionKey"));
            fCutActionWrapper.setExtendedAction(action);
        }
        else
        {
            fCutActionWrapper.setExtendedAction(null);
        }
        
        fCopyActionWrapper.tearDownWrappedExtendedAction();
        if (selection.atLeastOneSelectableSupportsAction("CopyActionKey"))
        {
            MultiplexedExtendedAction action =
                new MultiplexedExtendedAction(selection.getAllExtendedActionsOfKey("CopyActionKey"));
            fCopyActionWrapper.setExtendedAction(action);
        }
        else
        {
            fCopyActionWrapper.setExtendedAction(null);
        }
        
        fDuplicateActionWrapper.tearDownWrappedExtendedAction();
        if (selection.atLeastOneSelectableSupportsAction("DuplicateActionKey"))
        {
            MultiplexedExtendedAction action =
                new MultiplexedExtendedAction(selection.getAllExtendedActionsOfKey("DuplicateActionKey"));
            fDuplicateActionWrapper.setExtendedAction(action);
        }
        else
        {
            fDuplicateActionWrapper.setExtendedAction(null);
        }
        
        fPasteActionWrapper.tearDownWrappedExtendedAction();
        if (selection.atLeastOneSelectableSupportsAction("PasteActionKey"))
        {
            MultiplexedExtendedAction action =
                new MultiplexedExtendedAction(selection.getAllExtendedActionsOfKey("PasteActionKey"));
            fPasteActionWrapper.setExtendedAction(action);
        }
        else
        {
            fPasteActionWrapper.setExtendedAction(null);
        }
    }

    /**
     * Requires a drawing view, because getComponentDrawingView asserts it is non-null.
     */
    private void forceFigureChangeNotice(Figure figure)
    {
        // Setting an attribute doesn't notify listeners; re-selecting the figure does.

        getComponentDrawingView().removeFromSelection(figure);
        getComponentDrawingView().addToSelection(figure);
    }

    /**
     * Consumer step of the set-time-range compound. It receives the HistoricalQueryRange produced
     * by the step before it and applies that range to the window at the root of the parent
     * component.
     */
    private class ChangeGlobalTimeRangeAction
        extends AOneWayExtendedAction
    {
        private static final long serialVersionUID = 4996383989919520394L;

        private HistoricalQueryRange fHistoricalQueryRange;

        public ChangeGlobalTimeRangeAction()
        {
            setIsConsumer(true);
        }

        protected void doTriggerAction(ActionEvent actionEvent)
            throws ExtendedActionException
        {
            // Assumes the Swing root of the parent implements IHistoricalWindow. Any other root
            // makes this cast throw ClassCastException.
            IHistoricalWindow historicalWindow =
                (IHistoricalWindow)SwingUtilities.getRoot(fParentComponent);

            historicalWindow.
                getHistoricalQueryRangeControl().setHistoricalQueryRange(fHistoricalQueryRange);
        }

        public void IExtendedAction_setConsumable(Object consumable)
            throws ExtendedActionException
        {
            fHistoricalQueryRange = (HistoricalQueryRange)consumable;
        }
    }
    
    /**
     * Two-way action that records the single selected data-viewing figure and that figure's
     * HistoricalQueryRange attribute when triggered.
     */
    public class SetTimeRangeFromZoomAction
        extends ATwoWayExtendedAction
    {
        private static final long serialVersionUID = 357465480478379583L;

        private Figure fFigure;

        private HistoricalQueryRange fNewHistoricalQueryRange;

        private HistoricalQueryRange fOldHistoricalQueryRange;
        
        public SetTimeRangeFromZoomAction(String name)
        {
            super(name);
            setEnabled(false);
        }

        /**
         * Returns null unless exactly one figure is selected and it is a data-viewing figure.
         */
        protected Figure getSingleSelectedFigure()
        {
            // Get selection from our selection broker rather than via the drawing
            Selection selection = getGenericServices().IGenericServices_getSelectionBroker().getCurrentSelection();
            int figureCount = selection.selectableTypeCount("FigureSelectable", true);

            if (figureCount == 1)
            {
                FigureSelectable figureSelectable =
                    (FigureSelectable)selection.getFirstSelectableByType(
                    "FigureSelectable", true);
                Figure figure = (Figure)figureSelectable.getUserObject();
                if (figure instanceof IDataViewingFigure)
                {
                    return figure;
                }
            }

            return null;
        }

        public void doTriggerAction(ActionEvent actionEvent)
            throws ExtendedActionException
        {
            // With no suitable figure, fFigure is null and the attribute read throws. That
            // exception, like any other here, is only logged verbosely.
            try
            {
                fFigure = getSingleSelectedFigure();

                fNewHistoricalQueryRange = (HistoricalQueryRange)fFigure.getAttribute(
                    "HistoricalQueryRange");
            }
            catch (Exception e)
            {
                getModuleFeedback().verbose(e);
            }
        }

        protected Figure getFigure()
        {
            return fFigure;
        }

        protected void doUndoAction()
            throws ExtendedActionException
        {
            setHistoricalQueryRange(fOldHistoricalQueryRange);
        }

        public void doRedoAction()
            throws ExtendedActionException
        {
            setHistoricalQueryRange(fNewHistoricalQueryRange);
        }

        private void setHistoricalQueryRange(HistoricalQueryRange range)
        {
            Assertion.wilyAssert(fFigure != null);
            Assertion.wilyAssert(fOldHistoricalQueryRange != null);
            Assertion.wilyAssert(fNewHistoricalQueryRange != null);

            JHotDrawMenuBuilder.this.forceFigureChangeNotice(fFigure);
        }
    }

    /**
     * Opens the scale dialog for the single data-viewing figure, applies the key/value pairs it
     * produces, and keeps the previous values so undo and redo can swap between them.
     */
    public class ChangeScaleOptionsFromDialogAction
        extends ATwoWayExtendedAction
    {
        private static final long serialVersionUID = 6945862142461334578L;

        private Figure fFigure;

        private KeyValuePair fOldPairs[];

        private KeyValuePair fNewPairs[];

        public ChangeScaleOptionsFromDialogAction(String name)
        {
            super(name);
            setEnabled(false);
        }

        protected Figure getSingleSelectedFigure()
        {
            // Get selection from our selection broker rather than via the drawing
            Selection selection = getGenericServices().IGenericServices_getSelectionBroker().getCurrentSelection();
            int figureCount = selection.selectableTypeCount("FigureSelectable", true);

            if (figureCount == 1)
            {
                FigureSelectable figureSelectable =
                    (FigureSelectable)selection.getFirstSelectableByType(
                    "FigureSelectable", true);
                Figure figure = (Figure)figureSelectable.getUserObject();
                if (figure instanceof IDataViewingFigure)
                {
                    return figure;
                }
            }
            
            return null;
        }

        public void doTriggerAction(ActionEvent actionEvent)
            throws ExtendedActionException
        {
            try
            {
                fFigure = getSingleSelectedFigure();

                DataViewingWidgetScaleDialog dialog = makeDialog();
                dialog.display();
                if (dialog.accepted())
                {
                    // The old values are captured per key before anything is written. For example,
                    // a production of [("Scale", s2)] on a figure holding s1 records [("Scale",
                    // s1)] for undo.
                    fNewPairs = (KeyValuePair [])dialog.getProduction();
                    fOldPairs = new KeyValuePair[fNewPairs.length];

                    for (int i=0; i < fNewPairs.length; ++i)
                    {
                        String key = fNewPairs[i].getKey();
                        fOldPairs[i] =
                            new KeyValuePair(key, fFigure.getAttribute(key));
                    }

                    setValues(fNewPairs);
                }
                else
                {
                    // A dismissed dialog only marks the action cancelled, and no attribute is
                    // changed.
                    setCancelled(true);
                }
            }
            catch (Exception e)
            {
                getModuleFeedback().verbose(e);
            }
        }

        protected DataViewingWidgetScaleDialog makeDialog()
        {
            return new DataViewingWidgetScaleDialog(getGenericServices(),
                getParentComponent(),
                getStringLocalizer().IStringLocalizer_getLocalizedString("DataOptionsDialogTitle"), fFigure,
                fThornhillUI);
        }

        protected Figure getFigure()
        {
            return fFigure;
        }

        protected void doUndoAction()
            throws ExtendedActionException
        {
            setValues(fOldPairs);
        }

        public void doRedoAction()
            throws ExtendedActionException
        {
            setValues(fNewPairs);            
        }

        /**
         * Writes each pair to the figure, then reselects it so listeners see the change. Unlike
         * the base dialog action, it does not call changed().
         */
        private void setValues(KeyValuePair[] pairs)
        {
            Assertion.wilyAssert(fFigure != null);
            Assertion.wilyAssert(fOldPairs != null);
            Assertion.wilyAssert(fNewPairs != null);
            Assertion.wilyAssert(fOldPairs.length == fNewPairs.length);

            for (int i=0; i < pairs.length; ++i)
            {
                fFigure.setAttribute(pairs[i].getKey(), pairs[i].getValue());
            }

            JHotDrawMenuBuilder.this.forceFigureChangeNotice(fFigure);
        }
    }

    /**
     * Template for dialog-driven attribute edits. Subclasses choose the figure and build and show
     * the dialog, and this class records the old and new key/value pairs and applies them for
     * trigger, undo and redo.
     */
    public abstract class AChangeFigureAttributesFromDialogAction
        extends ATwoWayExtendedAction
    {
        private static final long serialVersionUID = 927234630105445394L;

        private Figure fFigure;

        private KeyValuePair fOldPairs[];

        private KeyValuePair fNewPairs[];

        public AChangeFigureAttributesFromDialogAction(String name)
        {
            super(name);
            setEnabled(false);
        }

        protected Figure getSingleSelectedFigure()
        {
            // Get selection from our selection broker rather than via the drawing
            Selection selection = getGenericServices().IGenericServices_getSelectionBroker().getCurrentSelection();
            int figureCount = selection.selectableTypeCount("FigureSelectable", true);

            if (figureCount == 1)
            {
                FigureSelectable figureSelectable =
                    (FigureSelectable)selection.getFirstSelectableByType(
                    "FigureSelectable", true);
                return (Figure)figureSelectable.getUserObject();
            }

            return null;
        }

        protected Figure getSingleSelectedDataViewingFigure()
        {
            Figure figure = getSingleSelectedFigure();
            if (figure instanceof IDataViewingFigure)
                return figure;
            return null;
        }

        protected abstract Figure getFigureFromSelection();

        public void doTriggerAction(ActionEvent actionEvent)
            throws ExtendedActionException
        {
            try
            {
                fFigure = getFigureFromSelection();

                // With no suitable figure, the action returns quietly without being marked
                // cancelled.
                if (fFigure == null)
                {
                    return;
                }

                // Subclass implementations display the dialog before returning, so accepted() and
                // the production reflect the user's answer.
                AValidatableProducingModalDialog<KeyValuePair[]> dialog = makeAndDisplayDialog();
                if (dialog.accepted())
                {
                    fNewPairs = dialog.getProduction();
                    // The old array has the same keys, in the same order, as the new one, which
                    // the length assertion in setValues relies on.
                    fOldPairs = new KeyValuePair[fNewPairs.length];

                    for (int i=0; i < fNewPairs.length; ++i)
                    {
                        String key = fNewPairs[i].getKey();
                        fOldPairs[i] =
                            new KeyValuePair(key, fFigure.getAttribute(key));
                    }

                    setValues(fNewPairs);
                }
                else
                {
                    setCancelled(true);
                }
            }
            catch (Exception e)
            {
                getModuleFeedback().error(e.toString());
                getModuleFeedback().verbose(e);
            }
        }

        protected abstract AValidatableProducingModalDialog<KeyValuePair[]> makeAndDisplayDialog();

        protected Figure getFigure()
        {
            return fFigure;
        }

        protected void doUndoAction()
            throws ExtendedActionException
        {
            setValues(fOldPairs);
        }

        public void doRedoAction()
            throws ExtendedActionException
        {
            setValues(fNewPairs);
        }

        /**
         * After the attributes are written, the figure is reselected and then told it changed, so
         * both selection listeners and figure listeners are notified.
         */
        private void setValues(KeyValuePair[] pairs)
        {
            Assertion.wilyAssert(fFigure != null);
            Assertion.wilyAssert(fOldPairs != null);
            Assertion.wilyAssert(fNewPairs != null);
            Assertion.wilyAssert(fOldPairs.length == fNewPairs.length);

            for (int i=0; i < pairs.length; ++i)
            {
                fFigure.setAttribute(pairs[i].getKey(), pairs[i].getValue());
            }

            JHotDrawMenuBuilder.this.forceFigureChangeNotice(fFigure);
            fFigure.changed();
        }
    }

    /**
     * Edits general widget properties of any single selected figure. The dialog gets the domain
     * current at the time it is opened.
     */
    public class ChangeFigurePropertiesFromDialogAction
        extends JHotDrawMenuBuilder.AChangeFigureAttributesFromDialogAction
    {
        private static final long serialVersionUID = -750565719274415114L;

        public ChangeFigurePropertiesFromDialogAction(String name)
        {
            super(name);
        }

        protected WidgetPropertiesDialog makeAndDisplayDialog()
        {
            WidgetPropertiesDialog dialog =
                new WidgetPropertiesDialog(getGenericServices(),
                getParentComponent(),
                getStringLocalizer().IStringLocalizer_getLocalizedString("WidgetPropertiesDialogTitle"), getFigure(),
                    fThornhillUI, JHotDrawMenuBuilder.this.fThornhillDomain);
            dialog.display();
            return dialog;
        }

        protected Figure getFigureFromSelection()
        {
            return getSingleSelectedFigure();
        }
    }

    /**
     * Edits data options and accepts only a single data-viewing figure. With any other selection
     * the base action returns without opening the dialog.
     */
    public class ChangeDataOptionsFromDialogAction
        extends JHotDrawMenuBuilder.AChangeFigureAttributesFromDialogAction
    {
        private static final long serialVersionUID = -4640191506988338862L;

        public ChangeDataOptionsFromDialogAction(String name)
        {
            super(name);
        }

        protected DataViewingWidgetPropertiesDialog makeAndDisplayDialog()
        {
            DataViewingWidgetPropertiesDialog dialog =
                new DataViewingWidgetPropertiesDialog(getGenericServices(),
                getParentComponent(),
                getStringLocalizer().IStringLocalizer_getLocalizedString("DataOptionsDialogTitle"),
                    getFigure(), fThornhillUI,
                    JHotDrawMenuBuilder.this.fThornhillDomain);
            dialog.display();
            return dialog;
        }

        protected Figure getFigureFromSelection()
        {
            return getSingleSelectedDataViewingFigure();
        }

    }

    /**
     * Same dialog, opened on the tab for one property. It is used for Scale, HistoricalQueryRange
     * and TopNFilter.
     */
    public class ChangeDataOptionsFromDialogWithPreselectedTabAction
        extends JHotDrawMenuBuilder.ChangeDataOptionsFromDialogAction
    {
        private static final long serialVersionUID = 158913084363764934L;

        private String fPropertyToEdit;

        public ChangeDataOptionsFromDialogWithPreselectedTabAction(String actionName,
            String propertyForTabPreselection)
        {
            super(actionName);
            fPropertyToEdit = propertyForTabPreselection;
        }

        protected DataViewingWidgetPropertiesDialog makeAndDisplayDialog()
        {
            DataViewingWidgetPropertiesDialog dialog =
                new DataViewingWidgetPropertiesDialog(getGenericServices(),
                getParentComponent(),
                getStringLocalizer().IStringLocalizer_getLocalizedString("DataOptionsDialogTitle"),
                    getFigure(), fThornhillUI, fThornhillDomain,
                fPropertyToEdit);
            dialog.display();
            return dialog;
        }
    }


    /**
     * One-way edit of a data-viewing figure's time-series filter. It has no undo, and the dialog
     * is prefilled with the figure's existing filter container when one is present.
     */
    public class ChangeTimeSeriesDataFilterFromDialogAction
        extends AOneWayExtendedAction
    {
        private static final long serialVersionUID = -8084838879249558171L;

        private Figure fFigure;

        private KeyValuePair fNewPair;

        public ChangeTimeSeriesDataFilterFromDialogAction(String name)
        {
            super(name);
            setEnabled(false);
        }

        protected Figure getSingleSelectedFigure()
        {
            Selection selection = getGenericServices().IGenericServices_getSelectionBroker().getCurrentSelection();
            int figureCount = selection.selectableTypeCount("FigureSelectable", true);

            if (figureCount == 1)
            {
                FigureSelectable figureSelectable =
                    (FigureSelectable)selection.getFirstSelectableByType(
                    "FigureSelectable", true);
                Figure figure = (Figure)figureSelectable.getUserObject();
                
                if (figure instanceof IDataViewingFigure)
                {
                    return figure;
                }
            }

            return null;
        }

        public void doTriggerAction(ActionEvent actionEvent)
            throws ExtendedActionException
        {
            // initialize our dialog with the old figure's filter
            fFigure = getSingleSelectedFigure();
            
            GraphTimeSeriesDataFilterDialog dlg = null;

            Object obj = fFigure.getAttribute(
                "GraphTimeSeriesFilter");
            
            // The instanceof test alone already rules out null.
            if ((obj != null) && (obj instanceof GraphTimeSeriesFilterContainer))
            {
                dlg = makeDialog((GraphTimeSeriesFilterContainer)obj);
            }
            else
            {
                dlg = makeDialog();            
            }

            dlg.show();
            if (dlg.accepted())
            {
                fNewPair = (KeyValuePair)dlg.getProduction();

                setValue(fNewPair);
            }
        }

        protected GraphTimeSeriesDataFilterDialog makeDialog()
        {
            return new GraphTimeSeriesDataFilterDialog(getGenericServices(),
                getThornhillUserInterface().getAllManagersHandle().getGraphTimeSeriesDataManager(),
                getParentComponent());
        }

        protected GraphTimeSeriesDataFilterDialog makeDialog(GraphTimeSeriesFilterContainer existingFilter)
        {
            return new GraphTimeSeriesDataFilterDialog(getGenericServices(),
            	getThornhillUserInterface().getAllManagersHandle().getGraphTimeSeriesDataManager(),
            	getParentComponent(),
            	existingFilter);
        }

        protected Figure getFigure()
        {
            return fFigure;
        }

        private void setValue(KeyValuePair pair)
        {
            Assertion.wilyAssert(fFigure != null);
            Assertion.wilyAssert(fNewPair != null);

            // The new filter is applied and the figure reselected in the drawing view so listeners
            // notice the change.
            fFigure.setAttribute(pair.getKey(), pair.getValue());

            ComponentDrawingView drawingView = JHotDrawMenuBuilder.this.getComponentDrawingView();
            if (drawingView != null)
            {
                drawingView.removeFromSelection(fFigure);
                drawingView.addToSelection(fFigure);
            }
        }
    }

    /**
     * Base for dialog steps that produce a data-viewing option value. It finds the option's
     * current value in the broker's current selection.
     */
    private abstract class AProduceDataViewingOptionFromDialogAction
        extends AOneWayExtendedAction
    {
        private static final long serialVersionUID = 5463820035846144612L;

        public AProduceDataViewingOptionFromDialogAction()
        {
            setIsProducer(true);
        }

        /**
         * Scans each top-level selectable and then its children, overwriting the value at every
         * match, so the last match wins. For example, Frequency values of 15 on one selectable and
         * 60 on a later child give 60. The method returns null when no selectable has the
         * property.
         */
        protected Object getPropertyValueFromSelection(String propertyName)
        {
            Object value = null;
            Selection selection = getGenericServices().IGenericServices_getSelectionBroker().getCurrentSelection();
            for (SelectionEnumeration selectEnum = selection.selectionEnumeration(); selectEnum.hasMoreElements(); )
            {
                ASelectable sel = selectEnum.nextSelectable();
                if (sel.hasProperty(propertyName))
                    value = sel.getProperty(propertyName);

                for (SelectionEnumeration childEnum = sel.getChildSelectables().selectionEnumeration();
                    childEnum.hasMoreElements(); )
                {
                    ASelectable sel2 = childEnum.nextSelectable();
                    if (sel2.hasProperty(propertyName))
                        value = sel2.getProperty(propertyName);
                }
            }

            return value;
        }
    }

    /**
     * First step of the frequency compound. It prompts with the current frequency and produces a
     * Frequency key/value pair in seconds for the slot that follows.
     */
    private class ProduceFrequencyFromDialogAction
        extends AProduceDataViewingOptionFromDialogAction
    {
        private static final long serialVersionUID = 6771361878204076322L;

        private Integer fProducedFrequency;
        
        public ProduceFrequencyFromDialogAction()
        {
            super();
        }
        
        public void doTriggerAction(ActionEvent actionEvent)
            throws ExtendedActionException
        {
            // Expects some selectable to carry an Integer Frequency property. A null here fails on
            // intValue.
            Integer startingFrequencyInSeconds = (Integer)getPropertyValueFromSelection("Frequency");
            Frequency startingFrequency =
                Frequency.getFrequencyInSeconds(startingFrequencyInSeconds.intValue());

            Frequency freq =
                FrequencyPickerDialog.promptUserForFrequency(JHotDrawMenuBuilder.this.getGenericServices(),
                    JHotDrawMenuBuilder.this.getParentComponent(), 
                    JHotDrawMenuBuilder.this.getStringLocalizer().IStringLocalizer_getLocalizedString("ChangeFrequencyActionName"),
                    15, startingFrequency);
            // A null result means the picker was dismissed. The action is marked cancelled and
            // fProducedFrequency keeps any earlier value.
            if (freq == null)
                this.setCancelled(true);
            else
                fProducedFrequency = new Integer(freq.getPeriodInSeconds());
        }

        /**
         * The product pairs the Frequency key with the chosen period in seconds.
         */
        public Object IExtendedAction_getProduct()
            throws ExtendedActionException
        {
            return new KeyValuePair("Frequency", fProducedFrequency);
        }
    }

    /**
     * Edits the link list of the first selectable that can have links. It applies the new list
     * directly and keeps the old one so undo and redo can swap them.
     */
    private class ObjectLinksFromDialogAction
        extends ATwoWayExtendedAction
    {
        private static final long serialVersionUID = 1190580915111577588L;

        private Figure fFigure;
        
        private CustomLinks fOldESECustomLinks;
        private CustomLinks fNewESECustomLinks;

        public ObjectLinksFromDialogAction(String name)
        {
            super(name);
            setIsProducer(true);
        }

        public void doTriggerAction(ActionEvent actionEvent)
            throws ExtendedActionException
        {
            Selection selection = getGenericServices().IGenericServices_getSelectionBroker().getCurrentSelection();

            // assume only one figure of interest is selected and take the first one
            // that can have links
            
            Iterator figureLinkSelectables = selection.getAllSelectablesWithProperty(
                "CanHaveLinks").iterator();
            if (figureLinkSelectables.hasNext())
            {
                // The first selectable carrying CanHaveLinks is cast to FigureSelectable, so that
                // property is expected only on figure selectables.
                FigureSelectable figureSelectable = (FigureSelectable)figureLinkSelectables.next();
                fFigure = (Figure)figureSelectable.getUserObject();
                fOldESECustomLinks =
                    (CustomLinks)fFigure.getAttribute("LinkList");
                
                ThornhillDashboard dashboard = null;
                
                // When several selectables carry a dashboard, the last one wins. With none, the
                // dialog gets a null dashboard.
                Iterator iter = selection.getAllSelectablesWithProperty("ThornhillDashboardProperty").iterator();
                while (iter.hasNext())
                {
                	dashboard = 
                		(ThornhillDashboard) ((ASelectable) iter.next()).
                		getProperty("ThornhillDashboardProperty");
                }

                try
                {
                    fNewESECustomLinks =
                        WidgetObjectLinksDialog.editFigureLinks(JHotDrawMenuBuilder.this.getGenericServices(),
							getParentComponent(),
						    getStringLocalizer().IStringLocalizer_getLocalizedString("Object_Links_Dialog_Title"),
                            fOldESECustomLinks, fThornhillUI,
                            JHotDrawMenuBuilder.this.fThornhillDomain,
                            dashboard);
                }
                catch (JAXBException e)
                {
                    // The XML binding failure is rethrown as an ExtendedActionException with its
                    // message.
                    throw new ExtendedActionException(this, e, e.toString(), null);
                }

                // A null result from the dialog means no edit: the action is marked cancelled and
                // the figure is left untouched.
                if (fNewESECustomLinks != null)
                {
                    fFigure.setAttribute(
					    "LinkList",
						fNewESECustomLinks);
                    JHotDrawMenuBuilder.this.forceFigureChangeNotice(fFigure);
                }
                else
                    setCancelled(true);
            }
        }

        protected void doUndoAction()
            throws ExtendedActionException
        {
            // adjust the attribute to put the list back to what it was before the change
            fFigure.setAttribute(
	            "LinkList",
		        fOldESECustomLinks);
            JHotDrawMenuBuilder.this.forceFigureChangeNotice(fFigure);
        }

        public void doRedoAction()
            throws ExtendedActionException
        {
            // reapply the edited list
            fFigure.setAttribute(
	            "LinkList",
		        fNewESECustomLinks);
            JHotDrawMenuBuilder.this.forceFigureChangeNotice(fFigure);            
        }

        /**
         * Produces the new list under the LinkList key. The value is null if the dialog was
         * cancelled or the action never found a linkable figure.
         */
        public Object IExtendedAction_getProduct()
            throws ExtendedActionException
        {
            return new KeyValuePair("LinkList", fNewESECustomLinks);
        }
    }

    
    /**
     * Never vetoes a selection change and forwards each change to handleSelectionChange.
     */
    private class DashboardEditorMenuBarSelectionListener
    	extends ANonVetoingSelectionChangeListener
    {
        public void ISelectionChangeListener_selectionChanged(SelectionChangedEvent selectionChangedEvent)
        {
            JHotDrawMenuBuilder.this.handleSelectionChange(selectionChangedEvent);
        }
    }    

    /**
     * Also serves as the torn-down flag: isTornDown reports true once tearDownCommon has nulled
     * it.
     */
    private DashboardEditorMenuBarSelectionListener fSelectionListener;

    /**
     * Final, so it stays usable for locking even after every other field has been nulled.
     */
    private final Object kInstanceTeardownLock = new Object();

    /**
     * Refreshes every slot and enabled state for the new selection. The order matters in one
     * place: updateZoomActions runs before updateSetTimeRangeFromZoomAction, which reads the
     * enabled state of the first two zoom actions.
     */
    private void handleSelectionChange(SelectionChangedEvent selectionEvent)
    {
        if (isTornDown())
            return;

        Selection selection = selectionEvent.getCurrentSelection();
        // Drops events whose selection is no longer the broker's current one, so a stale queued
        // event cannot overwrite state built for a newer selection.
        if (!selection.equals(getGenericServices().IGenericServices_getSelectionBroker().getCurrentSelection()))
            return;

        changeInsertImageStateBasedOnSelection(selection);
        updateCutCopyDuplActionWrappers(selection);
        updateEditObjectLinksBasedOnSelection(selection);

        // The two label slots share the LabelsVisible property, and the two alert slots share
        // TristateViewerType, so each pair is bound or emptied together.
        updateActionWrappersForDataViewingProperty(selection, fChangeFrequencyActionWrapper, "Frequency");
        updateActionWrappersForDataViewingProperty(selection, fShowLabelsActionWrapper, "LabelsVisible");
        updateActionWrappersForDataViewingProperty(selection, fDoNotShowLabelsActionWrapper, "LabelsVisible");
        updateActionWrappersForDataViewingProperty(selection, fAlertIsSingleLightActionWrapper,
            "TristateViewerType");
        updateActionWrappersForDataViewingProperty(selection, fAlertIsTrafficLightActionWrapper,
            "TristateViewerType");

        if (fComponentDrawingView != null)
        {
            // Forwards the event straight to each raw bridging action so it can re-evaluate
            // JHotDraw's executability.
            for (Iterator it = fBridgedJHotDrawActions.iterator(); it.hasNext(); /**/)
            {
                ISelectionChangeListener listener = (ISelectionChangeListener)it.next();
                listener.ISelectionChangeListener_selectionChanged(selectionEvent);
            }
        }

        updateChangeTimeSeriesFilterOptionsAction(selection);
        updateShowMinMaxAction(selection);
        updateWrapTextAction(selection); 
        updateZoomActions(selection);
        updateSetTimeRangeFromZoomAction(selection);
        fViewAsSubMenu.setSelection(selection);
        updateDataViewingOptionsTabbedDialog(selection);
        updateChangeScaleOptionsAction(selection);
        updateCopyToClipboardAsImageAction(selection);
        updateExportDataAction(selection);
    }

    protected boolean isTornDown()
    {
        synchronized (kInstanceTeardownLock)
        {
            return (fSelectionListener == null);
        }
    }

    /**
     * Tears down the previously wrapped image-creating action, then wraps a fresh multiplexed one
     * over all selectables that support it, or empties the slot.
     */
    private void changeInsertImageStateBasedOnSelection(Selection selection)
    {
        fCreateAndInsertImageActionWrapper.tearDownWrappedExtendedAction();
        
        if (selection.atLeastOneSelectableSupportsAction("CreateImageFigureActionKey"))
        {
            MultiplexedExtendedAction action =
                new MultiplexedExtendedAction(selection.getAllExtendedActionsOfKey(
                "CreateImageFigureActionKey"));
                
            fCreateAndInsertImageActionWrapper.setExtendedAction(action);
        }
        else
        {
            fCreateAndInsertImageActionWrapper.setExtendedAction(null);
        }        
    }

    private void updateEditObjectLinksBasedOnSelection(Selection selection)
    {
        fEditObjectLinksAction.setEnabled(FigureLinksHelper.atLeastOneSelectableCanHaveLinks(selection));
    }

    /**
     * Binds the slot only when some selectable has the property and the whole selection yields
     * exactly one change-property action. For example, two figures that each offer one give an
     * array of length 2, and the slot is emptied.
     */
    private void updateActionWrappersForDataViewingProperty(Selection selection,
        MutableExtendedActionWrapper wrapper, String propertyName)
    {
        wrapper.tearDownWrappedExtendedAction();
        if (selection.atLeastOneSelectableHasProperty(propertyName))
        {
            IExtendedAction[] actions = selection.
                getAllExtendedActionsOfKey("ChangeFigurePropertyAction").
                toArray(new IExtendedAction[0]);

            if (actions.length == 1)
            {
                wrapper.setExtendedAction(actions[0]);
            }
            else
            {
                // don't use this action if multiplexing may be involved
                wrapper.setExtendedAction(null);
            }
        }
        else
            wrapper.setExtendedAction(null);
    }

    /**
     * Enabled only when some selectable supports the filter-change key, exactly one data-viewing
     * figure is selected, and some selectable has a GraphTimeSeriesFilter property.
     */
    private void updateChangeTimeSeriesFilterOptionsAction(Selection selection)
    {
        String changeFilterActionKey =
            "ChangeTimeSeriesFilterOptionsActionKey";
        
        if (selection.atLeastOneSelectableSupportsAction(changeFilterActionKey))
        {
            fChangeTimeSeriesDataFilterOptionsAction.setEnabled(isSingleDataViewingFigureSelected(selection) && 
                selection.atLeastOneSelectableHasProperty(
                "GraphTimeSeriesFilter"));
        }
        else
            fChangeTimeSeriesDataFilterOptionsAction.setEnabled(false);
    }

    /**
     * Pairs zoom key i with wrapper i. Each supported key gets a multiplexed action over all
     * selectables that offer it, and each unsupported key gets an empty slot.
     */
    private void updateZoomActions(Selection selection)
    {
        String[] actionKeys = kHistoricalZoomActionKeys;

        for (int i=0; i < actionKeys.length; ++i)
        {
            if (selection.atLeastOneSelectableSupportsAction(actionKeys[i]))
            {
                MultiplexedExtendedAction action =
                    new MultiplexedExtendedAction(selection.getAllExtendedActionsOfKey(
                    actionKeys[i]));

                fHistoricalZoomActionWrappers[i].setExtendedAction(action);
            }
            else
            {
                fHistoricalZoomActionWrappers[i].setExtendedAction(null);
            }
        }
    }

    /**
     * Builds a compound in which the first selectable offering the key produces a query range and
     * ChangeGlobalTimeRangeAction consumes it. Enabling requires a single data-viewing figure and
     * the first or second zoom action enabled, so at least two zoom actions must exist.
     */
    private void updateSetTimeRangeFromZoomAction(Selection selection)
    {
        String setTimeRangeFromZoomActionKey = "SetTimeRangeFromZoom";

        if (selection.atLeastOneSelectableSupportsAction(setTimeRangeFromZoomActionKey))
        {
            CompoundExtendedAction action = new CompoundExtendedAction();

            // the first supporting action supplies the historical query range
            IExtendedAction getTimeRangeAction =
                selection.getAllExtendedActionsOfKey(setTimeRangeFromZoomActionKey).iterator().next();

            action.addExtendedAction(getTimeRangeAction);
            action.addExtendedAction(new ChangeGlobalTimeRangeAction());
            
            fSetTimeRangeFromZoomActionWrapper.setExtendedAction(action);

            fSetTimeRangeFromZoomAction.setEnabled(isSingleDataViewingFigureSelected(selection) &&
                (fHistoricalZoomActions[0].isEnabled() || fHistoricalZoomActions[1].isEnabled()));
        }
        else
        {
            fSetTimeRangeFromZoomActionWrapper.setExtendedAction(null);            
        }
    }
    
    /**
     * Enabled only for a single data-viewing figure when some selectable has a Scale property.
     */
    private void updateChangeScaleOptionsAction(Selection selection)
    {
        fChangeScaleOptionsAction.setEnabled(isSingleDataViewingFigureSelected(selection) && 
            selection.atLeastOneSelectableHasProperty("Scale"));
    }

    /**
     * Uses the first supplied action, and only when at most one item selectable is present. The
     * wrapped entry's enabled state then mirrors that action. For example, two selected items give
     * a count of 2, so the slot stays empty.
     */
    private void updateCopyToClipboardAsImageAction(Selection selection)
    {
        fCopyToClipboardAsImageActionWrapper.tearDownWrappedExtendedAction();
        fCopyToClipboardAsImageActionWrapper.setExtendedAction(null);
        
        String actionKey = "CopyToClipboardAsImageActionKey";

        // this command is not multiplexed over several items
        if (selection.atLeastOneSelectableSupportsAction(actionKey) &&
            (selection.selectableTypeCount("ThornhillItemSelectable", true) <= 1))
        {
            Collection actions = selection.getAllExtendedActionsOfKey(actionKey);

            if (actions.size() >= 1)
            {
                IExtendedAction action = (IExtendedAction)actions.iterator().next();

                fCopyToClipboardAsImageActionWrapper.setExtendedAction(action);

                fCopyToClipboardAsImageAction.setEnabled(action.isEnabled());
            }
            else
            {
                fCopyToClipboardAsImageActionWrapper.setExtendedAction(null);                
            }
        }
        else
        {
            fCopyToClipboardAsImageActionWrapper.setExtendedAction(null);
        }
    }
    
    /**
     * Same rule as the clipboard-image action, for the export-data key.
     */
    private void updateExportDataAction(Selection selection)
    {
        fExportDataActionWrapper.tearDownWrappedExtendedAction();
        fExportDataActionWrapper.setExtendedAction(null);
        
        String actionKey = "ExportDataActionKey";

        // this command is not multiplexed over several items
        if (selection.atLeastOneSelectableSupportsAction(actionKey) &&
            (selection.selectableTypeCount("ThornhillItemSelectable", true) <= 1))
        {
            Collection actions = selection.getAllExtendedActionsOfKey(actionKey);

            if (actions.size() >= 1)
            {
                IExtendedAction action = (IExtendedAction)actions.iterator().next();

                fExportDataActionWrapper.setExtendedAction(action);

                fExportDataAction.setEnabled(action.isEnabled());
            }
            else
            {
                fExportDataActionWrapper.setExtendedAction(null);                
            }
        }
        else
        {
            fExportDataActionWrapper.setExtendedAction(null);
        }
    }

    /**
     * The checkbox is ticked only when every figure selectable has a WrapText value and all values
     * agree. The bound action then writes the opposite value to all of them. For example, all
     * "true" ticks the box and produces "false".
     */
    private void updateWrapTextAction(Selection selection)
    {
        fWrapTextActionWrapper.tearDownWrappedExtendedAction();
        fWrapTextActionWrapper.setExtendedAction(null);
        fWrapTextMenuItem.setSelected(false);
        
        List selectables = selection.getAllSelectablesOfType("FigureSelectable");
        if (selectables.size() > 0)
        {
            ASelectable firstSelectable = (ASelectable)selectables.get(0);
            String wrapTextProperty = (String)firstSelectable.getProperty("WrapText");
            boolean firstWrappingText =
                (wrapTextProperty == null) ? false : Boolean.valueOf(wrapTextProperty).booleanValue();
            boolean consistent = true;
            // A missing WrapText on any figure, including the first, sets consistent to false on
            // that pass. The box then stays unticked and the slot stays empty.
            for (Iterator i = selectables.iterator(); i.hasNext() && consistent; /**/)
            {
                ASelectable selectable = (ASelectable)i.next();
                wrapTextProperty = (String)selectable.getProperty("WrapText");
                boolean wrappingText =
                    (wrapTextProperty == null) ? false : Boolean.valueOf(wrapTextProperty).booleanValue();
                consistent = ((wrapTextProperty != null) && (wrappingText == firstWrappingText));
            }

            if (consistent)
            {
                fWrapTextMenuItem.setSelected(firstWrappingText);
                
                KeyValuePair propertyToProduce = 
                    new KeyValuePair("WrapText", 
                    		(firstWrappingText ? false : true) ? Boolean.TRUE.toString() : Boolean.FALSE.toString());                
                IExtendedAction producePropertyAction = 
                    (IExtendedAction)new DummyProducingExtendedAction(propertyToProduce);

                // Collects the change-property action from each figure that offers one and skips
                // those that don't, then multiplexes the collected actions behind the producer of
                // the new value.
                List changePropertyActions = new ArrayList(selectables.size());
                for (Iterator it = selectables.iterator(); it.hasNext(); /**/)
                {
                    ASelectable selectable = (ASelectable)it.next();
                    IExtendedAction action =
                        selectable.getAction("ChangeFigurePropertyAction");
                    if (action != null)
                    {
                        changePropertyActions.add(action);
                    }
                }

                MultiplexedExtendedAction changePropertiesAction =
                    new MultiplexedExtendedAction(changePropertyActions);

                CompoundExtendedAction changeWrapTextAction = new CompoundExtendedAction();
                changeWrapTextAction.addExtendedAction(producePropertyAction);
                changeWrapTextAction.addExtendedAction(changePropertiesAction);

                fWrapTextActionWrapper.setExtendedAction(changeWrapTextAction);
            }
        }        
    }

    /**
     * Same consistency rule as wrap text, for ShowMinMax. A selection where all figures agree
     * ticks the checkbox to match and binds an action that writes the opposite value.
     */
    private void updateShowMinMaxAction(Selection selection)
    {
        fShowMinMaxActionWrapper.tearDownWrappedExtendedAction();
        fShowMinMaxActionWrapper.setExtendedAction(null);
        fShowMinMaxMenuItem.setSelected(false);
        
        List selectables = selection.getAllSelectablesOfType("FigureSelectable");
        if (selectables.size() > 0)
        {
            ASelectable firstSelectable = (ASelectable)selectables.get(0);
            String minMaxProperty = (String)firstSelectable.getProperty("ShowMinMax");
            boolean firstShowingMinMax =
                (minMaxProperty == null) ? false : Boolean.valueOf(minMaxProperty).booleanValue();
            boolean consistent = true;
            for (Iterator i = selectables.iterator(); i.hasNext() && consistent; /**/)
            {
                ASelectable selectable = (ASelectable)i.next();
                minMaxProperty = (String)selectable.getProperty("ShowMinMax");
                boolean showingMinMax =
                    (minMaxProperty == null) ? false : Boolean.valueOf(minMaxProperty).booleanValue();
                consistent = ((minMaxProperty != null) && (showingMinMax == firstShowingMinMax));
            }

            if (consistent)
            {
                fShowMinMaxMenuItem.setSelected(firstShowingMinMax);
                KeyValuePair propertyToProduce = 
                    new KeyValuePair("ShowMinMax", 
                    		(firstShowingMinMax ? false : true) ? Boolean.TRUE.toString() : Boolean.FALSE.toString());                
                IExtendedAction producePropertyAction = 
                    (IExtendedAction)new DummyProducingExtendedAction(propertyToProduce);

                List changePropertyActions = new ArrayList(selectables.size());
                for (Iterator it = selectables.iterator(); it.hasNext(); /**/)
                {
                    ASelectable selectable = (ASelectable)it.next();
                    IExtendedAction action =
                        selectable.getAction("ChangeFigurePropertyAction");
                    if (action != null)
                    {
                        changePropertyActions.add(action);
                    }
                }

                MultiplexedExtendedAction changePropertiesAction =
                    new MultiplexedExtendedAction(changePropertyActions);

                CompoundExtendedAction changeShowMinMaxAction = new CompoundExtendedAction();
                changeShowMinMaxAction.addExtendedAction(producePropertyAction);
                changeShowMinMaxAction.addExtendedAction(changePropertiesAction);

                fShowMinMaxActionWrapper.setExtendedAction(changeShowMinMaxAction);
            }
        }        
    }

}
