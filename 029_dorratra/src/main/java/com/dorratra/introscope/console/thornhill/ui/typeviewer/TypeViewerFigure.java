/*
 * Wraps a type viewer in a dashboard figure and shows it as a Swing panel built from a map of
 * widget properties. buildComponent creates the viewer through a factory chosen from those
 * properties, resolves the item to display and applies any agent lens, then hands the item and a
 * historical range to the viewer. If any step fails, an error panel is shown instead. Attribute
 * reads and writes are either handled here, forwarded to the viewer's state properties, or passed
 * to the superclass. Changing the viewer class name only sets a flag, and the change listener
 * rebuilds the component on the next figureChanged notification.
 */
package com.dorratra.introscope.console.thornhill.ui.typeviewer;

import CH.ifa.draw.framework.FigureChangeEvent;
import CH.ifa.draw.framework.FigureChangeListener;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator.TypeViewerFigureAdaptorUtils;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ItemTypeInfo;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.ui.dataviewer.IHistoricalViewerFigure;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.ui.jhotdraw.ComponentFigure;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * TypeViewer widget for Thornhill dashboard. 
 * 
 */
public class TypeViewerFigure extends ComponentFigure implements IHistoricalViewerFigure
{
    private static final long serialVersionUID = -4799657264438023887L;

    /**
     * Attribute name for item-name visibility; its value travels as a string, written through
     * Boolean.toString and read back with Boolean.parseBoolean.
     */
    public static final String kShowItemNameProperty = "TypeViewerFigureShowItemName";

    private IUserInterfaceServices fUserInterfaceServices;

    private String fTypeViewerClassName;

    private IThornhillItem fThornhillItem;

    /**
     * Widget configuration read by every build and display step (item description,
     * AgentLensSpecifier, HistoricalQueryRange, factory selection); setAttribute adds to it and
     * setThornhillItem replaces it.
     */
    private Map fWidgetProperties;

    /**
     * Viewer currently shown; set by each buildComponent call that gets past the class-name check,
     * and null after a failed creation.
     */
    protected ITypeViewer fTypeViewer = null;

    private boolean fShowItemName = false;

    /**
     * Set when the TypeViewerClassName attribute really changes; TypeViewerChangeListener rebuilds
     * the component and then clears it.
     */
    private boolean fDataSourceChanged = false;

    /**
     * Stays null until an ATypeViewer has been created, and until then no attribute name is
     * forwarded to the viewer.
     */
    private Collection<String> fTypeViewerSupportedProperties;

    private ATypeViewerFactory fTypeViewerFactory;
    
    /**
     * One label reused in every bordered panel; Swing gives a component only one parent, so adding
     * it to a new panel takes it out of the previous one.
     */
    private JLabel fItemNameLabel;

    public TypeViewerFigure(IUserInterfaceServices uiServices, Container parent, Map properties)
    {
        super(parent);

        addSupportedAttribute(kShowItemNameProperty);

        // Shallow copy, so later puts here do not alter the caller's map.
        fWidgetProperties = new HashMap(properties);

        fUserInterfaceServices = uiServices;

        fTypeViewerClassName = (String) fWidgetProperties
                .get("TypeViewerClassName");

        // Must exist before buildComponent runs, because buildComponent sets its text first.
        fItemNameLabel = new JLabel();
        fItemNameLabel.setVisible(false);
        
        // Builds the first panel here; later rebuilds happen only through the change listener
        // below.
        setComponent(buildComponent());

        addFigureChangeListener(new TypeViewerChangeListener());
    }

    protected IUserInterfaceServices getUIServices()
    {
        return fUserInterfaceServices;
    }

    /**
     * Also called from buildComponent to dispose of the old viewer before a new one replaces it,
     * so it runs the superclass teardown as well.
     */
    protected void teardownComponentFigure()
    {
        super.teardownComponentFigure();

        if (fTypeViewer != null)
        {
            fTypeViewer.teardown();
        }
    }

    protected void setDataSourceChanged(boolean bChanged)
    {
        fDataSourceChanged = bChanged;
    }

    /**
     * Important simple attribute hiding for type viewer. For example, we don't want to have links
     * to any other figure.
     */
    public Object getAttribute(String name)
    {
        if ("CanHaveLinks".equals(name))
        {
            return null; // must not have any links OUT of this figure
        }

        // Answers from the field rather than the map, as the string "true" or "false".
        if (kShowItemNameProperty.equals(name))
        {
            return Boolean.toString(fShowItemName);
        }

        if ("TypeViewerClassName".equals(name))
        {
            return fTypeViewerClassName;
        }

        // Viewer state properties are checked before the superclass, so a viewer property hides a
        // superclass attribute of the same name; non-ATypeViewer viewers yield null and fall
        // through.
        Object value = getTypeViewerProperty(name);
        if (value != null)
        {
            return value;
        }

        return super.getAttribute(name);
    }

    public void setAttribute(String name, Object value)
    {
        if ("ThornhillItem".equals(name))
        {
            // Swaps the displayed item in the existing viewer immediately, with no rebuild.
            setThornhillItem((IThornhillItem) value);
        }
        else if (kShowItemNameProperty.equals(name))
        {
            setShowItemName(Boolean.parseBoolean((String) value));
            fWidgetProperties.put(kShowItemNameProperty, value);
        }
        else if ("HistoricalQueryRange".equals(name))
        {
            // Only stored; the new range takes effect on the next applyThornhillItemToTypeViewer
            // call, for example through refreshQuery.
            fWidgetProperties.put(name, value);
        }
        else if ("TypeViewerClassName".equals(name))
        {
            // Setting the same name again is ignored, so it triggers no rebuild; a new name is
            // only recorded and flagged here.
            if (fTypeViewerClassName == null || !fTypeViewerClassName.equals((String) value))
            {
                fTypeViewerClassName = (String) value;
                fWidgetProperties.put(name, fTypeViewerClassName);

                setDataSourceChanged(true);
            }
        }
        else if (isPropertySupportedByTypeViewer(name))
        {
            // Names reach this branch only after createTypeViewer has registered them; the value
            // is also kept in the map so it is part of the saved widget properties.
            setTypeViewerProperty(name, value);
            fWidgetProperties.put(name, value);
        }
        else
        {
            super.setAttribute(name, value);
        }
    }

    private void setShowItemName(boolean show)
    {
        fShowItemName = show;
        fItemNameLabel.setVisible(show);
        // Marks the figure as changed so the drawing is repainted with the label shown or hidden.
        changed();
    }

    private boolean isPropertySupportedByTypeViewer(String name)
    {
        if (fTypeViewerSupportedProperties != null && fTypeViewerSupportedProperties.contains(name))
        {
            return true;
        }
        return false;
    }

    /**
     * Only ATypeViewer exposes state properties; any other viewer, or no viewer, gives null.
     */
    private Object getTypeViewerProperty(String name)
    {
        if (fTypeViewer instanceof ATypeViewer)
        {
            return ((ATypeViewer) fTypeViewer).getStateProperty(name);
        }
        return null;
    }

    private void setTypeViewerProperty(String name, Object value)
    {
        if (fTypeViewer instanceof ATypeViewer)
        {
            ((ATypeViewer) fTypeViewer).setStateProperty(name, value);

            // if there is a change in property, the drawing area needs to be repainted
            changed();
        }
    }

    protected JComponent buildComponent()
    {
        // Set before any early return, but only the bordered panels built at the end contain the
        // label; the error panels do not.
        fItemNameLabel.setText(TypeViewerFigureAdaptorUtils.getItemDescription(fWidgetProperties));
        // With no class name, any previous viewer is neither torn down nor replaced.
        if (fTypeViewerClassName == null)
        {
            getModuleFeedback().error(Messages.getString("TypeViewerFigure.UnknownClassNameError_Log")); //$NON-NLS-1$
            return buildInvalidTypeViewerPanel();
        }

        // Teardown previous Type Viewer
        if (fTypeViewer != null)
        {
            teardownComponentFigure();
        }

        // Create the appropriate Type Viewer
        fTypeViewer = createTypeViewer(fTypeViewerClassName);
        // Null when the UI has no factory for these widget properties, or when the factory returns
        // no viewer.
        if (fTypeViewer == null)
        {
            getModuleFeedback().error(Messages.getString("TypeViewerFigure.CreateTypeViewerError_Log", fTypeViewerClassName)); //$NON-NLS-1$
            return buildInvalidTypeViewerPanel();
        }

        // Create the Thornhill Item the viewer is configured to display
        try
        {
            // Each failure shows the item-error panel. ConstructNotFoundException is logged at
            // debug level, while ESEException and any other exception are logged at verbose level.
            fThornhillItem = TypeViewerFigureAdaptorUtils.getThornhillItem(fUserInterfaceServices, fWidgetProperties);
        }
        catch (ConstructNotFoundException cnfEx)
        {
            getModuleFeedback().debug(cnfEx);
            return buildInvalidThornhillItemPanel();
        }
        catch (ESEException eseEx)
        {
            getModuleFeedback().verbose(eseEx);
            return buildInvalidThornhillItemPanel();
        }
        catch (Exception e)
        {
            // Catch unexpected exceptions
            getModuleFeedback().verbose(e);
            return buildInvalidThornhillItemPanel();
        }

        // Apply the agent lens if the widget is so configured
        IAgentNameSpecifierIgnoringDomain processSpec = (IAgentNameSpecifierIgnoringDomain) fWidgetProperties.get("AgentLensSpecifier");
        // The lens is applied only when a specifier is configured and an item was resolved. If it
        // fails, the item is never displayed, and the disabled viewer is shown under a titled
        // border carrying the lens message.
        if (processSpec != null)
        {
            try
            {
                if (fThornhillItem != null)
                {
                    fThornhillItem = TypeViewerFigureAdaptorUtils.applyAgentLens(fUserInterfaceServices, fThornhillItem, processSpec);
                }
            }
            catch (Exception agentLensException)
            {
                getModuleFeedback().debug(agentLensException);
                Component component = fTypeViewer.getComponent();
                component.setEnabled(false);
                JComponent panel = getTitledBorderedPanel(component, getStringLocalizer().IStringLocalizer_getLocalizedString("TypeViewerFigureLensMessageKey"));
                panel.setEnabled(false);
                return panel;
            }
        }

        // Apply the Thornhill Item that the Type Viewer should display
        applyThornhillItemToTypeViewer();

        // Normal result: the viewer in the center, with the item-name label above it.
        JComponent panel = getBorderedPanel(fTypeViewer.getComponent());

        return panel;
    }

    /**
     * Display step shared by buildComponent, setThornhillItem and refreshQuery; it enables or
     * disables the viewer component according to the outcome.
     */
    private void applyThornhillItemToTypeViewer()
    {
        // This is called from setThornhillItem and refreshQuery as well as from buildComponent,
        // and it does nothing when fTypeViewer is not set.
        if (fTypeViewer == null)
        {
            return;
        }
        HistoricalQueryRange historicalRange = (HistoricalQueryRange) fWidgetProperties.get("HistoricalQueryRange");
        if (historicalRange == null)
        {
            // When no range is configured, the viewer gets
            // HistoricalQueryRange.getNowIntoTheFuture().
            historicalRange = HistoricalQueryRange.getNowIntoTheFuture();
        }

        // The viewer decides whether it supports the item; a null item is passed to it as is.
        if (fTypeViewer.isSupported(fThornhillItem))
        {
            try
            {
                fTypeViewer.displayItem(fThornhillItem, historicalRange);
                fTypeViewer.getComponent().setEnabled(true);
            }
            catch (ConnectionException ex)
            {
                getModuleFeedback().debug(ex);
                // The log names an empty item type when no item is set, so the message can still
                // be built.
                getModuleFeedback().error(Messages.getString("TypeViewerFigure.DashboardDisplayItemError_Log", fThornhillItem == null ? "" : fThornhillItem.getType(), fTypeViewerClassName)); //$NON-NLS-1$ //$NON-NLS-2$ 
                fTypeViewer.getComponent().setEnabled(false);
            }
        }
        else
        {
            // An unsupported item leaves the viewer visible but disabled and writes an error to
            // the log.
            getModuleFeedback().error(Messages.getString("TypeViewerFigure.DashboardUnsupportedItemError_Log", fThornhillItem == null ? "" : fThornhillItem.getType(), fTypeViewerClassName)); //$NON-NLS-1$ //$NON-NLS-2$ 
            fTypeViewer.getComponent().setEnabled(false);
        }
    }

    private JComponent getBorderedPanel(Component component)
    {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createLoweredBevelBorder());
        panel.add(component, BorderLayout.CENTER);
        panel.add(fItemNameLabel, BorderLayout.NORTH);
        return panel;
    }

    private JComponent getTitledBorderedPanel(Component component, String title)
    {
        JPanel panel = new JPanel(new BorderLayout());
        // Same layout as getBorderedPanel, but with a title on the lowered bevel border.
        panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLoweredBevelBorder(), title));
        panel.add(component, BorderLayout.CENTER);
        panel.add(fItemNameLabel, BorderLayout.NORTH);
        return panel;
    }

    private JComponent buildInvalidThornhillItemPanel()
    {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createLoweredBevelBorder());

        int itemType = TypeViewerFigureAdaptorUtils.getItemType(fWidgetProperties);
        // The item type number from the properties is turned into a localized singular type name.
        String itemTypeString = getStringLocalizer().IStringLocalizer_getLocalizedString(ItemTypeInfo.getTypeNameSingularLocalizationKeyFromTypeCookie(itemType));

        String errorMessage = null;
        try
        {
            String itemDescription = TypeViewerFigureAdaptorUtils.getItemDescription(fWidgetProperties);
            errorMessage = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("TypeViewerFigureItemErrorMessageKey", itemTypeString, itemDescription);
        }
        catch (IllegalArgumentException ex)
        {
            // Used when the item description cannot be built from the properties; the message then
            // names only the item type.
            errorMessage = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("TypeViewerFigureItemTypeErrorMessageKey", itemTypeString);
        }
        JComponent label = getLabelComponent(errorMessage);

        panel.add(label, BorderLayout.CENTER);
        panel.setEnabled(false);

        return panel;
    }

    protected JComponent getLabelComponent(String text)
    {
        // A JTextArea of 5 rows with no preferred column count, made non-editable, transparent and
        // word-wrapped, so long messages wrap like a multi-line label.
        JTextArea label = new JTextArea(null, text, 5, 0);
        label.setEditable(false);
        label.setWrapStyleWord(true);
        label.setLineWrap(true);
        label.setOpaque(false);
        label.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        label.setFont(new Font("Dialog", Font.PLAIN, 12));
        return label;
    }

    protected IModuleFeedbackChannel getModuleFeedback()
    {
        // Feedback and localizer are fetched from the UI services on every call rather than
        // cached.
        return fUserInterfaceServices.getGenericServices().IGenericServices_getModuleFeedback();
    }

    protected IStringLocalizer getStringLocalizer()
    {
        return fUserInterfaceServices.getGenericServices().IGenericServices_getStringLocalizer();
    }

    private JComponent buildInvalidTypeViewerPanel()
    {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createLoweredBevelBorder());

        // Generic creation-error panel, used when there is no class name or the viewer could not
        // be created.
        JComponent label = getLabelComponent(getStringLocalizer().IStringLocalizer_getLocalizedString("TypeViewerFigureCreationErrorMessageKey"));
        label.setFont(new Font("Dialog", Font.PLAIN, 12));
        panel.add(label, BorderLayout.CENTER);

        return panel;
    }

    private ITypeViewer createTypeViewer(String typeViewerClassname)
    {
        // The factory is chosen from the widget properties and kept in a field.
        fTypeViewerFactory = fUserInterfaceServices.getTypeViewerUI().getTypeViewerFactory(fWidgetProperties);

        if (fTypeViewerFactory == null)
            return null;

        ITypeViewer tv = fTypeViewerFactory.getTypeViewer(fUserInterfaceServices.getGenericServices(), fWidgetProperties);
        if (tv != null && tv instanceof ATypeViewer)
        {
            // The viewer's state property names are registered as figure attributes, so
            // setAttribute forwards them and getAttribute reads them back from the viewer.
            fTypeViewerSupportedProperties = ((ATypeViewer) tv).getSupportedStateProperties();

            // Add the supported properties of the currently displayed type viewer
            for (String prop : fTypeViewerSupportedProperties)
            {
                addSupportedAttribute(prop);
            }
            return tv;
        }

        // A viewer that is not an ATypeViewer is returned unchanged, and no state properties are
        // registered for it.
        return tv;
    }

    public String getTypeViewerClassName()
    {
        return fTypeViewerClassName;
    }

    protected void setTypeViewerClassName(String className)
    {
        fTypeViewerClassName = className;
    }

    public Object getTypeViewerItem()
    {
        // Returns the class name string, the same value as getTypeViewerClassName.
        return fTypeViewerClassName;
    }

    private void setThornhillItem(IThornhillItem item)
    {
        fThornhillItem = item;

        // A fresh map is built, so a map handed out earlier by getWidgetProperties does not
        // receive the new item's keys.
        Map newPropertyMap = new HashMap(this.fWidgetProperties);
        newPropertyMap.putAll(TypeViewerFigureAdaptorUtils.getThornhillItemMap(item));
        fWidgetProperties = newPropertyMap;

        applyThornhillItemToTypeViewer();
    }

    public IThornhillItem getThornhillItem()
    {
        return fThornhillItem;
    }

    public Map getWidgetProperties()
    {
        return fWidgetProperties;
    }

    public void refreshQuery()
    {
        // Displays the current item again with whatever range is now stored, without rebuilding
        // the component.
        applyThornhillItemToTypeViewer();
    }

    /**
     * Only figureChanged acts; the other callbacks do nothing.
     */
    private class TypeViewerChangeListener implements FigureChangeListener
    {
        public void figureChanged(FigureChangeEvent e)
        {
            // Type viewer change handling

            if (fDataSourceChanged) // datasource changed, so we should force the type viewer to be re-created
            {
                // A full rebuild tears down the old viewer and creates one for the new class name;
                // the flag is cleared only after the new component is set.
                setComponent(buildComponent());
                fDataSourceChanged = false;
            }
        }

        public void figureRemoved(FigureChangeEvent e)
        {
        }

        public void figureRequestRemove(FigureChangeEvent e)
        {
        }

        public void figureRequestUpdate(FigureChangeEvent e)
        {
        }

        public void figureInvalidated(FigureChangeEvent e)
        {
        }
    }
}
