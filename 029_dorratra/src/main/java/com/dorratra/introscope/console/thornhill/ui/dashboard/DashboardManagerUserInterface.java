/*
 * Builds the console's dashboard user interface. The constructor registers Eclipse adapter
 * factories that turn dashboards and drawing figures into selectables and labels. It then reads
 * the dashboard extension point to collect widget types, property editors and figure adaptors
 * contributed by plug-ins. These three sets are the shared state: reloadDashboardWidgetExtensions
 * empties them, unregistering each figure adaptor from the figure adaptor factory first, and
 * refills them with the same load pass. Property panel factories are instead created afresh from
 * the extension point on every request. Editor panels and creation actions for dashboards are
 * built on top of the inherited manager user interface.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.BundledConstructSimpleCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.dashboard.DashboardManager;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.ui.ABundledConstructManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemAdapterFactory;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dashboard.editor.AFigurePropertyPanelFactory;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.AToolFactory;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.HistoricalGraphSelectable;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.IntroscopeFigureSelectable;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.FigureAdaptor;
import com.dorratra.introscope.console.thornhill.ui.util.AEditorPanel;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.UnknownItemTypeException;
import com.dorratra.introscope.spec.server.type.DashboardItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.ui.dataviewer.historical.HistoricalGraphMetricViewerFigure;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.jhotdraw.FigureAlreadyReleasedException;
import com.dorratra.ui.jhotdraw.FigureSelectable;
import com.dorratra.ui.selection.ASelectable;
import com.dorratra.ui.swing.IPrettyLabel;

import java.awt.Component;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

public class DashboardManagerUserInterface extends ABundledConstructManagerUserInterface {

    /**
     * Extension point id read by both the load pass and getFigurePropertyPanelFactories; only its
     * figureTool, propertyEditor, figureAdapter and propertyPanelFactory elements are acted on
     * here, and other element names are ignored.
     */
    public static final String DASHBOARD_WIDGET_EXTENSION_POINT_NAME = "com.dorratra.introscope.workstation.dashboard";

    /**
     * Widget types from figureTool elements; because DashboardWidgetType equality uses only its
     * ID, two entries with the same ID collapse into one.
     */
    private final Set<DashboardWidgetType> fDashboardWidgetTypes = new HashSet<DashboardWidgetType>();

    private final Set<PropertyEditor> fPropertyEditors = new HashSet<PropertyEditor>();

    /**
     * Figure adaptors this instance registered with the figure adaptor factory, kept so a reload
     * can unregister exactly those before loading again.
     */
    private final Set<FigureAdaptor> fFigureAdaptors = new HashSet<FigureAdaptor>();

    public DashboardManagerUserInterface(IGenericServices genericServices,
            ThornhillUserInterface userInterface,
            DashboardManager dashboardManager)
    {
        // The base class is set up first because the extension loading at the end calls
        // getThornhillUserInterface, which comes from the base class.
        super(genericServices, userInterface, dashboardManager);
        // Two factories are registered for dashboards, one supplying selectables and one supplying
        // IPrettyLabel text; figures get FigureSelectable adapters, with historical graph figures
        // getting their own factory alongside the general Figure one.
        Platform.getAdapterManager().registerAdapters(
                new DashboardAdapterFactory(), ThornhillDashboard.class);
        Platform.getAdapterManager().registerAdapters(
                new DashboardLabelAdapterFactory(), ThornhillDashboard.class);

        Platform.getAdapterManager().registerAdapters(
                new HistoricalFigureSelectableAdapterFactory(),
                HistoricalGraphMetricViewerFigure.class);

        Platform.getAdapterManager().registerAdapters(
                new IntroscopeFigureSelectableAdapterFactory(), Figure.class);

        loadDashboardWidgetExtensions();
    }

    /**
     * Create a management panel for the provided item within this console
     * module.
     */
    @Override
    public AEditorPanel getEditorPanel(IThornhillItem item) {
        // The item is cast without a check, so callers must pass a ThornhillDashboard or a
        // ClassCastException results.
        return new DashboardEditorPanel(getGenericServices(),
                getThornhillUserInterface(), (ThornhillDashboard) item);
    }

    public Collection<DashboardWidgetType> getDashboardWidgetTypes() {
        // Read-only view of the live set, so it reflects later reloads rather than being a
        // snapshot.
        return Collections.unmodifiableCollection(fDashboardWidgetTypes);
    }

    public Collection<? extends AFigurePropertyPanelFactory> getFigurePropertyPanelFactories()
    {
        // Scans the extension point on every call, so each call instantiates new factory objects;
        // an element whose class cannot be created is reported through module feedback and
        // skipped, while the rest are still collected.
        Collection<AFigurePropertyPanelFactory> panels = new ArrayList<AFigurePropertyPanelFactory>();
        for (IExtension extension : getDashboardExtensionPoint()
                .getExtensions())
        {
            for (IConfigurationElement element : extension
                    .getConfigurationElements())
            {
                String name = element.getName();
                if ("propertyPanelFactory".equals(name)) {
                    try {
                        panels.add(getFigurePropertyPanel(element));
                    }
                    catch (CoreException e) {
                        getModuleFeedback().error(e.toString());
                        getModuleFeedback().verbose(e);
                    }
                }
            }
        }
        return panels;
    }

    private AFigurePropertyPanelFactory getFigurePropertyPanel(IConfigurationElement element) throws CoreException
    {
        // Instantiates the class named by the element's class attribute through the plug-in
        // registry.
        AFigurePropertyPanelFactory factory = (AFigurePropertyPanelFactory) element
                .createExecutableExtension("class");
        return factory;
    }

    public Collection<PropertyEditor> getPropertyEditors() {
        return Collections.unmodifiableCollection(fPropertyEditors);
    }

    public IExtensionPoint getDashboardExtensionPoint() {
        // Looked up from the registry each time instead of being cached.
        return Platform.getExtensionRegistry().getExtensionPoint(
                DASHBOARD_WIDGET_EXTENSION_POINT_NAME);
    }

    /**
     * Throws away all widget registrations and rechecks the extension point to
     * get any new extensions added after startup.
     */
    public void reloadDashboardWidgetExtensions() {
        // Widget types and property editors live only in these sets, so clearing them is enough;
        // figure adaptors were also registered with the shared factory and must be unregistered
        // there before their set is cleared.
        fDashboardWidgetTypes.clear();
        fPropertyEditors.clear();
        for (FigureAdaptor adaptor : fFigureAdaptors) {
            getThornhillUserInterface().getFigureAdaptorFactory()
                    .unregisterFigureAdaptor(adaptor);
        }
        fFigureAdaptors.clear();
        // Refills all three sets from the current extension point contents.
        loadDashboardWidgetExtensions();
    }

    private void loadDashboardWidgetExtensions() {

        IExtensionPoint extensionPoint = getDashboardExtensionPoint();
        IExtension[] extensions = extensionPoint.getExtensions();
        for (IExtension extension : extensions) {
            IConfigurationElement[] elements = extension
                    .getConfigurationElements();
            for (IConfigurationElement element : elements) {
                String name = element.getName();
                // Element names are matched exactly, and each element is handled on its own, so
                // one failing contribution does not stop the others.
                if ("figureTool".equals(name)) {
                    addDashboardWidgetType(element);
                }
                else if ("propertyEditor".equals(name)) {
                    addPropertyEditor(element);
                }
                else if ("figureAdapter".equals(name)) {
                    addFigureAdapter(element);
                }
            }
        }

    }

    private void addFigureAdapter(IConfigurationElement element) {
        try {
            // The adaptor is recorded only after registration succeeds; a creation failure or a
            // class of the wrong type prints a stack trace and the element is skipped.
            FigureAdaptor figureAdaptor = (FigureAdaptor) element
                    .createExecutableExtension("class");
            getThornhillUserInterface().getFigureAdaptorFactory()
                    .registerFigureAdaptor(figureAdaptor);
            fFigureAdaptors.add(figureAdaptor);
        }
        catch (CoreException e) {
            e.printStackTrace();
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    private void addPropertyEditor(IConfigurationElement element) {
        // Name, label and icon are read as-is; null values pass straight into the PropertyEditor.
        String iconLocation = element.getAttribute("icon");
        String name = element.getAttribute("name");
        String label = element.getAttribute("label");
        try {
            TableCellEditor cellEditor = null;
            // The cell editor and renderer are created only when their attribute is present,
            // otherwise they stay null.
            if (element.getAttribute("cellEditor") != null) {
                cellEditor = (TableCellEditor) element
                        .createExecutableExtension("cellEditor");
            }
            TableCellRenderer cellRenderer = null;
            if (element.getAttribute("cellRenderer") != null) {
                cellRenderer = (TableCellRenderer) element
                        .createExecutableExtension("cellRenderer");
            }
            Icon icon = null;
            if (iconLocation != null) {
                // The icon path is resolved inside the contributing bundle; when a path is given
                // but the resource is not found, the whole editor is dropped rather than kept
                // without an icon.
                URL imageResource = Platform.getBundle(
                        element.getNamespaceIdentifier()).getResource(
                        iconLocation);
                if (imageResource == null) {
                    return;
                }
                icon = new ImageIcon(imageResource);
            }

            PropertyEditor editor = new PropertyEditor(name, label, icon,
                    cellRenderer, cellEditor);
            fPropertyEditors.add(editor);
        }
        catch (CoreException e) {
            e.printStackTrace();
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }

    }

    private void addDashboardWidgetType(IConfigurationElement element) {
        String iconLocation = element.getAttribute("icon");
        String title = element.getAttribute("name");
        try {
            // The tool factory is created before the icon checks, so a bad toolFactory class fails
            // the element even if its icon is fine.
            AToolFactory toolFactory = (AToolFactory) element
                    .createExecutableExtension("toolFactory");
            // The ID is the identity hash code of the configuration element object, boxed to an
            // Integer; widget type equality rests entirely on this number.
            Object id = System.identityHashCode(element);
            // Unlike property editors, a widget type needs an icon: no icon attribute, or one
            // pointing at a missing resource, means the widget type is silently not added.
            if (iconLocation == null) {
                return;
            }
            URL imageResource = Platform.getBundle(
                    element.getNamespaceIdentifier()).getResource(iconLocation);
            if (imageResource == null) {
                return;
            }
            Icon icon = new ImageIcon(imageResource);

            DashboardWidgetType type = new DashboardWidgetType(id, title, icon,
                    toolFactory);
            fDashboardWidgetTypes.add(type);
        }
        catch (CoreException e) {
            e.printStackTrace();
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IExtendedAction getPromptAndCreateNewConstructAction(
            Component parentComponent, ItemType itemType,
            String actionName, String dialogTitle) {

        // Initial creation parameters are always requested for the dashboard item type, whatever
        // itemType is passed, while itemType itself goes on to getPromptAndCreateAction.
        ABundledConstructTrackingConsoleManager mgr = getBundledConstructTrackingConsoleManager();
        try {
            BundledConstructSimpleCreationParameters initialCreationParams
                = mgr.getInitialSimpleCreationParams(DashboardItemType.kDashboardItemType, actionName, 1);
            return getPromptAndCreateAction(parentComponent, itemType,
                    actionName, initialCreationParams, dialogTitle);
        }
        catch (UnknownItemTypeException e) {
            // The helper's result is thrown here so the compiler sees this branch as ending, with
            // the reporting done inside the helper.
            throw reportAndThrowUnknownItemTypeException(parentComponent, e);
        }
    }

    public DashboardManager getDashboardManager() {
        return (DashboardManager) getThornhillConsoleManager();
    }

    private class HistoricalFigureSelectableAdapterFactory extends
            AFigureSelectableAdapterFactory
    {
        @Override
        protected FigureSelectable getFigureSelectable(Object adaptableObject) {
            try {
                // Wraps the historical graph figure with a null second argument; a figure already
                // released yields null after a debug-level log, so callers of the adapter manager
                // must handle a missing adapter.
                return new HistoricalGraphSelectable(
                        (HistoricalGraphMetricViewerFigure) adaptableObject,
                        null);
            }
            catch (FigureAlreadyReleasedException e) {
                getModuleFeedback().debug(e);
                return null;
            }
        }
    }

    private class DashboardAdapterFactory extends AThornhillItemAdapterFactory {
        @Override
        protected ASelectable getSelectable(Object adaptableObject) {
            // Each request builds a new selectable that keeps a reference back to this manager UI
            // through the outer instance.
            return new ThornhillDashboardSelectable(
                    (ThornhillDashboard) adaptableObject, getGenericServices(),
                    null, DashboardManagerUserInterface.this);
        }
    }

    private class DashboardLabelAdapterFactory implements IAdapterFactory {

        /**
         * adapterType is ignored, since IPrettyLabel is the only type this factory lists.
         */
        public Object getAdapter(Object adaptableObject, Class adapterType) {
            final ThornhillDashboard dashboard = ((ThornhillDashboard) adaptableObject);
            return new IPrettyLabel() {
                /* (non-Javadoc)
                 * @see com.dorratra.ui.swing.IPrettyLabel#getText()
                 */
                public String getText() {
                    boolean isFullName;
                    try {
                        // Evaluated on every getText call, so the label follows the logged-in
                        // user's current setting; if the server is unavailable it falls back to
                        // the simple name.
                        isFullName = getConsole().getAllManagersHandle()
                                .getNexusManager().getLoginSession()
                                .getLoggedInThornhillUser()
                                .getThornhillUserProperties()
                                .hasFullNameSpecified();
                    }
                    catch (ServerNotAvailableException e) {
                        isFullName = false;
                    }
                    return isFullName ? dashboard.getFullName() : dashboard
                            .getSimpleName();
                }

            };
        }

        public Class[] getAdapterList() {
            return new Class[] { IPrettyLabel.class };
        }

    }

    private abstract class AFigureSelectableAdapterFactory implements
            IAdapterFactory
    {
        public Object getAdapter(Object adaptableObject, Class adapterType) {
            // Subclasses decide the concrete selectable; the requested adapter type is not
            // consulted.
            return getFigureSelectable(adaptableObject);
        }

        protected abstract FigureSelectable getFigureSelectable(
                Object adaptableObject);

        public Class[] getAdapterList() {
            return new Class[] { FigureSelectable.class };
        }
    }

    private class IntroscopeFigureSelectableAdapterFactory extends
            AFigureSelectableAdapterFactory
    {
        @Override
        protected FigureSelectable getFigureSelectable(Object adaptableObject) {
            // Applies to any Figure; historical graph figures also have their own factory
            // registered in the constructor.
            return new IntroscopeFigureSelectable((Figure) adaptableObject,
                    null);
        }
    }
}
