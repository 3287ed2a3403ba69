/*
 * Builds a fixed, vertical toolbar of toggle buttons: one for each built-in drawing tool and one
 * for each dashboard widget type the dashboard UI reports. Each button's action asks the editor to
 * switch to that tool by ID and then moves focus to the viewer. All buttons share one ButtonGroup,
 * and a map from tool ID to button lets the editor's tool-status callbacks move the toolbar's
 * selection to match the editor. The constructor builds the buttons before it registers that
 * callback. teardown unregisters the callback and tears down every button action.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import CH.ifa.draw.framework.Tool;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.images.properties.KThornhillConsoleImagesKeys;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.dashboard.DashboardWidgetType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class ThornhillFullDrawingEditorToolBar extends JToolBar implements KThornhillConsoleImagesKeys, KThornhillConsoleStringsKeys
{
    private static final long serialVersionUID = -2748217135492045132L;
    /**
     * One shared instance gives every button a 2-pixel margin on each side.
     */
    private static final Insets kMarginInsets = new Insets(2,2,2,2);
    
    private IGenericServices fGenericServices;
    private ThornhillFullDrawingEditor fThornhillFullDrawingEditor;
    /**
     * Every button action is kept here so teardown can release each one.
     */
    private Collection<IExtendedAction> fToolActions;
    /**
     * Maps each tool ID to its button; if two buttons share an ID, the later one replaces the
     * earlier entry, so selectButtonForToolId only finds the later button.
     */
    private Map fButtonMap;
    private IToolStatusChangeListener fToolStatusChangeListener;
    private JToggleButton fSelectionToolButton;
    private ButtonGroup fToolButtonGroup;
    private IUserInterfaceServices fUserInterfaceServices;
    /**
     * Set by each button's focus listener and null until some button first gains focus.
     */
    private Component fLastFocusedButton;
    
    public ThornhillFullDrawingEditorToolBar(IUserInterfaceServices uiServices, ThornhillFullDrawingEditor ThornhillFullDrawingEditor) 
    {
        fGenericServices = uiServices.getGenericServices();
        fUserInterfaceServices = uiServices;
        fThornhillFullDrawingEditor = ThornhillFullDrawingEditor;
        // initializeUI must run first because the registered handler's toolDone clicks
        // fSelectionToolButton, which only exists after the buttons are built.
        initializeUI();
        initializeToolStatusChangeListener();
    }
    
    protected void initializeUI()
    {
        setFloatable(false);
        setOrientation(JToolBar.VERTICAL);
        Border border = new LineBorder(Color.black);
        setBorder(border);
        setBorderPainted(true);
        
        fToolActions = new HashSet<IExtendedAction>();
        fButtonMap = new HashMap();
        
        // Every button joins this group, so selecting one deselects all the others.
        fToolButtonGroup = new ButtonGroup();
        // Create the selection button first, so we can
        // select it afterward
        JToggleButton aButton = createButton("SelectionToolImage", "SelectionToolName", 
                                   "TrueView_Selection");

        // Kept so the final click below and the toolDone handler can both return to the selection
        // tool.
        fSelectionToolButton = aButton;        

        createButton ("RectangleToolImage", "RectangleToolName", "TrueView_Rectangle");
        createButton ("RoundedRectangleToolImage", "RoundedRectangleToolName", 
                "TrueView_RoundedRectangle");
        createButton ("OvalToolImage", "OvalToolName", "TrueView_Oval");
        createButton ("PolygonToolImage", "PolygonToolName", "TrueView_Polygon");
        createButton ("ScribbleToolImage", "ScribbleToolName", "TrueView_Scribble");
        createButton ("LineToolImage", "LineToolName", "TrueView_Line");
        createButton ("ConnectionToolImage", "ConnectionToolName", "TrueView_Connection");
        createButton ("ElbowConnectionToolImage", "ElbowConnectionToolName", 
                "TrueView_ElbowConnection");
        createButton ("LabelToolImage", "LabelToolName", "TrueView_Text");
        
        // Widget buttons take their tooltip from widget-name string keys rather than tool-name
        // keys.
        createButton("TrafficLightToolImage", "TrafficLightWidgetNameKey", 
                "TrueView_AlertViewer");
        createButton("GraphToolImage", "GraphWidgetNameKey", 
                "TrueView_LiveGraphViewer");
        createButton("BarChartToolImage", "BarChartWidgetNameKey", 
                "TrueView_LiveBarChartViewer");
        createButton("DialMeterToolImage", "DialMeterWidgetNameKey", 
                "TrueView_LiveDialMeterViewer");
        createButton("EqualizerToolImage", "EqualizerWidgetNameKey", 
                "TrueView_LiveEqualizerViewer");
        createButton("StringViewerToolImage", "StringViewerWidgetNameKey", 
                "TrueView_LiveStringViewer");
        createButton("TextViewerToolImage", "TextViewerWidgetNameKey", 
                "TrueView_LiveTextViewer");
        createButton("TriageMapToolImage", "TriageMapWidgetNameKey", 
                "TrueView_TriageMapViewer");
        
        //Add custom dashboard widgets to the same toolbar now
        for (DashboardWidgetType widgetType : fUserInterfaceServices.getThornhillUserInterface()
                                                                    .getDashboardUI()
                                                                    .getDashboardWidgetTypes()) {
            // Widget types supply a ready icon and name, so the Icon overload is used and the
            // image broker and localizer are skipped; the ID is whatever object getID returns.
            createButton(widgetType.getIcon(), widgetType.getName(), widgetType.getID());
        }
        
        // doClick selects the button and runs its action, so the editor starts on the selection
        // tool and the viewer gets focus.
        fSelectionToolButton.doClick();
    }
    
    private JToggleButton createButton(String imageKey, String titleKey, String toolID)
    {        
        // Resolves the image key through the broker and the title key through the localizer, then
        // builds the button from those values.
        return createButton(getImageBroker().getImageIcon(imageKey), 
                            getStringLocalizer().IStringLocalizer_getLocalizedString(titleKey), 
                            toolID);
    }

    private JToggleButton createButton(Icon icon, String title, Object toolID) {
        
        // Buttons are added to the toolbar in creation order, so the order of createButton calls
        // sets their top-to-bottom order.
        final JToggleButton aButton = new JToggleButton(icon);
        aButton.setToolTipText(title);
        aButton.setMargin(kMarginInsets);
        
        // Records the last focused button so requestFocusInWindow can return focus to it later.
        aButton.addFocusListener(new FocusListener() 
        {
            @Override
            public void focusGained(FocusEvent e) 
            {
                fLastFocusedButton = e.getComponent();
            }
            
            @Override
            public void focusLost(FocusEvent e) {}
        });
        // Releasing Enter clicks the button, so the keyboard selects a tool the same way the mouse
        // does.
        aButton.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    aButton.doClick();
                }
            }
        });

        IExtendedAction buttonAction = new SetThornhillFullDrawingEditorToolByIDAction(toolID);
        WilyUIUtilities.setActionForButton(buttonAction, aButton);
        fToolActions.add(buttonAction);
        // The map entry lets a later toolChanged callback find this button by the same ID the
        // action sends to the editor.
        fButtonMap.put(toolID, aButton);

        add(aButton);
        fToolButtonGroup.add(aButton);
        
        return aButton;
    }
    
    private void initializeToolStatusChangeListener()
    {
        fToolStatusChangeListener = new ReselectSelectionToolHandler();
        fThornhillFullDrawingEditor.addToolStatusChangeListener(fToolStatusChangeListener);
    }
    
    // ----------------------- Properties ---------------------------
    
    private IGenericServices getGenericServices()
    {
        return fGenericServices;
    }
    
    private IStringLocalizer getStringLocalizer()
    {
        return getGenericServices().IGenericServices_getStringLocalizer();
    }
    
    private ImageBroker getImageBroker()
    {
        return getGenericServices().IGenericServices_getImageBroker();
    }
    
    /**
     * Sets the selection through the group model rather than clicking, so no action fires and the
     * editor is not told to switch again; an unknown ID leaves the selection unchanged.
     */
    public void selectButtonForToolId(String id)
    {
        JToggleButton button = (JToggleButton)fButtonMap.get(id);
        if (button != null) {
            fToolButtonGroup.setSelected(button.getModel(), true);
        }
    }
    
    public void teardown() 
    {
        // The listener is removed while the editor reference is still set, because removal goes
        // through the editor.
        fThornhillFullDrawingEditor.removeToolStatusChangeListener(fToolStatusChangeListener);
        fToolStatusChangeListener = null;
        
        fThornhillFullDrawingEditor = null;
        // Each recorded action gets its own tear-down call before the collection is dropped.
        if (fToolActions != null && fToolActions.size() > 0) {
            Iterator<IExtendedAction> i = fToolActions.iterator();
            while (i.hasNext()) {
                IExtendedAction action = i.next();
                action.IExtendedAction_tearDown();
            }
        }
        fToolActions = null;
    }
    
    @Override
    public boolean requestFocusInWindow()
    {
        // Returns focus to the last used button, or falls back to the toolbar's default focus
        // handling if no button has had focus yet.
        if (fLastFocusedButton != null) {
            return fLastFocusedButton.requestFocusInWindow();
        } else {
            return super.requestFocusInWindow();
        }
    }
    
    // ---------------------------- Actions -------------------------------------
    
    private class SetThornhillFullDrawingEditorToolByIDAction extends AOneWayExtendedAction
    {
        private static final long serialVersionUID = -6513052690525498764L;
        private Object fToolID;
        
        public SetThornhillFullDrawingEditorToolByIDAction(Object toolID)
        {
            super();
            fToolID = toolID;
        }
        
        protected void doTriggerAction(ActionEvent actionEvent)
        {
            // Switches the editor's tool first and then focuses the viewer, so the chosen tool is
            // ready for the viewer's next input.
            fThornhillFullDrawingEditor.setCurrentToolByID(fToolID);
            fThornhillFullDrawingEditor.setFocusOnViewer();
        }
    }
    
    // ---------------------- Nested Classes ---------------------------
    
    private class ReselectSelectionToolHandler implements IToolStatusChangeListener
    {
        @Override
        public void toolDone()
        {
            // When done with the tool, reselect the SELECTION tool
            fSelectionToolButton.doClick();
        }
        
        @Override
        public void toolChanged(String id, Tool tool)
        {
            // Mirrors a tool change made elsewhere into the toolbar without firing any button
            // action.
            selectButtonForToolId(id);
        }
    }
    
    @Override
    public void setEnabled(boolean b)
    {
        // Swing does not pass setEnabled on to child components, so the loop below disables each
        // button's Action listeners as well.
        super.setEnabled(b);
        
        Component[] components = getComponents();
        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof JToggleButton) {
                JToggleButton aButton = (JToggleButton)components[i];
                ActionListener[] actionListeners = aButton.getActionListeners();
                for (int j = 0; j < actionListeners.length; j++) {
                    // Only listeners that are also Actions are toggled; other listeners are left
                    // as they are.
                    if (actionListeners[j] instanceof Action) {
                        ((Action)actionListeners[j]).setEnabled(b);
                    }
                }
            }
        }
       
    }     
}
