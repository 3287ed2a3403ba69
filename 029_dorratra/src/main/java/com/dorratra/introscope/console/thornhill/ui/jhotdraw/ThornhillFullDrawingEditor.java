/*
 * Acts as the drawing editor for a single dashboard view. Initialisation builds a map from tool ID
 * strings to tools, adds one tool per dashboard widget type from the UI services, and makes the
 * selection tool current. Tools other than the interaction tool are wrapped in UndoableTool. Each
 * undo activity they push passes through BridgingUndoManager into the generic services' extended
 * action monitor as an UndoableWrappingExtendedAction, so undo and redo are driven from there.
 * View change listeners are kept in an EventListenerList and called last to first. Tool status
 * listeners in a Vector receive toolDone and toolChanged calls.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import CH.ifa.draw.contrib.PolygonTool;
import CH.ifa.draw.figures.EllipseFigure;
import CH.ifa.draw.figures.GroupFigure;
import CH.ifa.draw.figures.LineConnection;
import CH.ifa.draw.figures.LineFigure;
import CH.ifa.draw.figures.RectangleFigure;
import CH.ifa.draw.figures.RoundRectangleFigure;
import CH.ifa.draw.figures.ScribbleTool;
import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.DrawingView;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.Tool;
import CH.ifa.draw.framework.ViewChangeListener;
import CH.ifa.draw.standard.ConnectionTool;
import CH.ifa.draw.standard.CreationTool;
import CH.ifa.draw.standard.TextHolder;
import CH.ifa.draw.util.UndoManager;
import CH.ifa.draw.util.Undoable;
import CH.ifa.draw.util.UndoableTool;

import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.KThornhillToolIDs;
import com.dorratra.introscope.console.thornhill.ui.dashboard.DashboardWidgetType;
import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.ATwoWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.jhotdraw.ContextualMenuAwareSelectionTool;
import com.dorratra.ui.jhotdraw.ExtendedElbowConnection;
import com.dorratra.ui.jhotdraw.ExtendedTextFigure;
import com.dorratra.ui.jhotdraw.FigureInteractionTool;
import com.dorratra.ui.jhotdraw.KFigureAttributeConstants;
import com.dorratra.ui.jhotdraw.MultilineTextTool;
import com.dorratra.ui.selection.SelectionBroker;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.event.EventListenerList;

public class ThornhillFullDrawingEditor
   implements DrawingEditor, KFigureAttributeConstants, KThornhillConsoleStringsKeys, KESEWidgetTypes,
      KThornhillToolIDs
{
   private IUserInterfaceServices fUserInterfaceServices;
   
   /**
    * Keys are tool ID strings such as "TrueView_Selection" plus widget type IDs, and values are
    * Tool instances. A later put with an existing key replaces the earlier tool.
    */
   private HashMap fToolIDToToolMap;
   private Tool fCurrentTool;
   private DrawingView fDrawingView;
   private EventListenerList fViewChangeListenerList;
   /**
    * Handed out by getUndoManager, so tools that push undo activity reach the extended action
    * monitor through it.
    */
   private BridgingUndoManager fUndoManager;
   private Vector fToolStatusChangeListeners;
   private IGenericServices fGenericServices;
   
   private IGenericServices getGenericServices()
   {
      return fGenericServices;
   }
   
   private IStringLocalizer getStringLocalizer()
   {
      return getGenericServices().IGenericServices_getStringLocalizer();
   }
   
   public SelectionBroker getSelectionBroker()
   {
      return getGenericServices().IGenericServices_getSelectionBroker();
   }
   
   // Constructors
   // ************
   public ThornhillFullDrawingEditor( 
      IUserInterfaceServices uiServices,
      IGenericServices genericServices )
   {
      fUserInterfaceServices = uiServices;
      fGenericServices = genericServices;
      // Both services must be assigned before initialize runs. The alert viewer and data viewer
      // tools read the UI services, and the undo bridge reads the generic services.
      initialize();
   }
   
   // Protected Instance Methods
   // **************************
   protected void initialize()
   {
      fViewChangeListenerList = new EventListenerList();
      fToolStatusChangeListeners = new Vector();
      fUndoManager = new BridgingUndoManager();
      fToolIDToToolMap = new HashMap();

      // Each tool is wrapped in UndoableTool so that the undo activity it produces reaches
      // fUndoManager. The interaction tool further down is registered unwrapped.
      fToolIDToToolMap.put( "TrueView_Selection", new UndoableTool(new MyContextualMenuAwareSelectionTool(this)) );
      fToolIDToToolMap.put( "TrueView_Text", new UndoableTool(new MultilineTextTool(this, new ExtendedTextFigure())) );
      fToolIDToToolMap.put( "TrueView_Rectangle", new UndoableTool(new CreationTool(this, new RectangleFigure())) );
      fToolIDToToolMap.put( "TrueView_RoundedRectangle", new UndoableTool(new CreationTool(this, new RoundRectangleFigure())) );
      fToolIDToToolMap.put( "TrueView_Oval", new UndoableTool(new CreationTool(this, new EllipseFigure())) );
      fToolIDToToolMap.put( "TrueView_Scribble", new UndoableTool(new ScribbleTool(this)) );
      
      fToolIDToToolMap.put( "TrueView_Polygon", new UndoableTool(new PolygonTool(this)) );
      fToolIDToToolMap.put( "TrueView_Line", new UndoableTool(new CreationTool(this, new LineFigure())) );
      fToolIDToToolMap.put( "TrueView_Connection", new UndoableTool(new ConnectionTool(this, new LineConnection())) );
      fToolIDToToolMap.put( "TrueView_ElbowConnection", new UndoableTool(new ConnectionTool(this, new ExtendedElbowConnection())) );
      
      fToolIDToToolMap.put( "TrueView_AlertViewer", 
         new UndoableTool(new AlertViewerCreationTool(this, fUserInterfaceServices.getAllManagersHandle().getAlertManager())) );
      fToolIDToToolMap.put( "TrueView_LiveBarChartViewer", 
            new UndoableTool(new DataViewerCreationTool(this, fUserInterfaceServices, "LiveBarChart")) );
      fToolIDToToolMap.put( "TrueView_LiveDialMeterViewer", 
            new UndoableTool(new DataViewerCreationTool(this, fUserInterfaceServices, "LiveDialMeter")) );
      fToolIDToToolMap.put( "TrueView_LiveEqualizerViewer", 
            new UndoableTool(new DataViewerCreationTool(this, fUserInterfaceServices, "LiveEqualizer")) );
      fToolIDToToolMap.put( "TrueView_LiveGraphViewer", 
            new UndoableTool(new DataViewerCreationTool(this, fUserInterfaceServices, "LiveGraph")) );
      fToolIDToToolMap.put( "TrueView_LiveStringViewer", 
            new UndoableTool(new DataViewerCreationTool(this, fUserInterfaceServices, "LiveString")) );
      fToolIDToToolMap.put( "TrueView_LiveTextViewer", 
            new UndoableTool(new DataViewerCreationTool(this, fUserInterfaceServices, "LiveText")) );
      fToolIDToToolMap.put( "TrueView_HistoricalGraphViewer", 
            new UndoableTool(new DataViewerCreationTool(this, fUserInterfaceServices, "HistoricalGraph")) );
      fToolIDToToolMap.put( "TrueView_TriageMapViewer", 
            new UndoableTool(new DataViewerCreationTool(this, fUserInterfaceServices, "TriageMap")) );

      fToolIDToToolMap.put( "TrueView_Interaction", 
         new com.dorratra.ui.jhotdraw.FigureInteractionTool(this) );
      
      // Runs after the built-in tools are registered, so a widget type whose ID matches a built-in
      // ID replaces that tool.
      getDashboardWidgetExtensions();
      
      // Ensures a tool is active from construction onward.
      setCurrentToolByID( "TrueView_Selection" );
   }

   private void getDashboardWidgetExtensions()
   {
      for (DashboardWidgetType widgetType : fUserInterfaceServices.getThornhillUserInterface().getDashboardUI().getDashboardWidgetTypes())
      {
         Tool tool = widgetType.getToolFactory().getTool(fUserInterfaceServices, this);
         fToolIDToToolMap.put(widgetType.getID(), new UndoableTool(tool));
      }
   }
   
   // Public Instance Methods
   // ************************
   public void setCurrentToolByID(Object theToolID)
   {
      // The same tool ID as the current tool does nothing, with no deactivate or activate. An
      // unknown ID maps to null, so the old tool is deactivated, fCurrentTool becomes null and the
      // assertion fails. Listeners are not told here; toolChanged is called only from the
      // double-click handler.
      Tool nextTool = (Tool)fToolIDToToolMap.get(theToolID);
      if (nextTool != fCurrentTool)
      {
         if (fCurrentTool != null)
         {
            fCurrentTool.deactivate();
         }
         fCurrentTool = nextTool;
         
         Assertion.wilyAssert(fCurrentTool != null);
         if (fCurrentTool != null)
         {
            fCurrentTool.activate();
         }
      }
   }

   public void setView(DrawingView theDrawingView)
   {
      fDrawingView = theDrawingView;
      // Listeners receive null as the old view, not the view that was replaced.
      fireViewSelectionChangedEvent(null, fDrawingView);
      figureSelectionChanged(theDrawingView);
   }

   public void addViewChangeListener(ViewChangeListener theViewChangeListener) 
   {
      fViewChangeListenerList.add(ViewChangeListener.class, theViewChangeListener);
   }

   public void removeViewChangeListener(ViewChangeListener theViewChangeListener) 
   {
      fViewChangeListenerList.remove(ViewChangeListener.class, theViewChangeListener);
   }

   public void figureSelectionChanged(DrawingView theDrawingView)
   {
   }

   public UndoManager getUndoManager()
   {
      return fUndoManager;
   }

   public void showStatus(String string)
   {
      // no implementation for now.
   }

   public DrawingView view()
   {
      return fDrawingView;
   }

   /**
    * Always a one-element array, and that element is null until setView is called.
    */
   public DrawingView[] views()
   {
      // only storing/returning up to one view for right now.
      return new DrawingView[]{fDrawingView};
   }

   public Tool tool()
   {
      return fCurrentTool;
   }
   
   public void toolDone()
   {
      // Listeners are called in the order they were added. The cast holds because
      // addToolStatusChangeListener accepts only IToolStatusChangeListener.
      for (int i = 0; i < fToolStatusChangeListeners.size(); i++)
      {
         ((IToolStatusChangeListener)fToolStatusChangeListeners.elementAt(i)).toolDone();
      }
   }
   
   private void toolChanged( String id, Tool newTool )
   {
      for (int i = 0; i < fToolStatusChangeListeners.size(); i++)
      {
         ((IToolStatusChangeListener)fToolStatusChangeListeners.elementAt(i)).toolChanged( id, newTool );
      }
   }
   
   public void addToolStatusChangeListener( IToolStatusChangeListener l )
   {
      fToolStatusChangeListeners.add( l );
   }

   public void removeToolStatusChangeListener( IToolStatusChangeListener l )
   {
      // Removing a listener that was never added returns false and fails the assertion.
      boolean wasThere = fToolStatusChangeListeners.remove( l );
      Assertion.wilyAssert( wasThere );
   }

   protected void fireViewSelectionChangedEvent(DrawingView theOldView, DrawingView theNewView)
   {
   // Get the listener list
   Object[] listeners = fViewChangeListenerList.getListenerList();
   // Process the listeners last to first
   ViewChangeListener viewChangeListener = null;
   // getListenerList returns a flat array of (class, listener) pairs, so stepping by two from
   // length-2 visits each class slot. Example: two listeners give length 4, and i takes the values
   // 2 and 0.
   for (int i = listeners.length-2; i >= 0; i -= 2) 
   {
      if (listeners[i] == ViewChangeListener.class) 
      {
         viewChangeListener = (ViewChangeListener)listeners[i+1];
         viewChangeListener.viewSelectionChanged(theOldView, theNewView);
         
      }
   }
   }

   protected void fireViewCreatedEvent(DrawingView theDrawingView)
   {
   // Get the listener list
   Object[] listeners = fViewChangeListenerList.getListenerList();
   // Process the listeners last to first
   ViewChangeListener viewChangeListener = null;
   for (int i = listeners.length-2; i >= 0; i -= 2) 
   {
      if (listeners[i] == ViewChangeListener.class) 
      {
         viewChangeListener = (ViewChangeListener)listeners[i+1];
         viewChangeListener.viewCreated(theDrawingView);
      }
   }
   }

   protected void fireViewDestroyingEvent(DrawingView theDrawingView)
   {
   // Get the listener list
   Object[] listeners = fViewChangeListenerList.getListenerList();
   // Process the listeners last to first
   ViewChangeListener viewChangeListener = null;
   for (int i = listeners.length-2; i >= 0; i -= 2) 
   {
      if (listeners[i] == ViewChangeListener.class) 
      {
         viewChangeListener = (ViewChangeListener)listeners[i+1];
         viewChangeListener.viewDestroying(theDrawingView);
      }
   }
   }

   public void setFocusOnViewer()
   {
      // The instanceof test already rejects null, so only a JComponent view is asked for focus.
      if (fDrawingView != null && fDrawingView instanceof JComponent)
      {
         JComponent aComponent = (JComponent)fDrawingView;
         aComponent.requestFocusInWindow();
      }
   }
   
   /**
    * Only view change listeners are removed here. Tool status listeners and the tool map are left
    * as they are.
    */
   public void teardown()
   {
      // Remove listeners from listener list.
      // Get the listener list
      Object[] listeners = fViewChangeListenerList.getListenerList();
      // Process the listeners last to first
      for (int i = listeners.length-2; i >= 0; i -= 2) 
      {
         fViewChangeListenerList.remove(ViewChangeListener.class, (ViewChangeListener)listeners[i+1]);
      }
   }
   
   
   // Private, helper class for bridging the old-style undoable activities to the new extended action infrastructure
   private class BridgingUndoManager
   extends UndoManager
   {
      public BridgingUndoManager()
      {
         
      }
      
      /**
       * Looked up on each call rather than cached, so whatever monitor the generic services
       * currently return receives the actions.
       */
      private ExtendedActionMonitor getMonitor()
      {
         return getGenericServices().IGenericServices_getExtendedActionMonitor();
      }
      
      //
      // UndoManager implementation
      //
      public void pushUndo(Undoable theUndoActivity)
      {
         // Every undo activity becomes one extended action in the monitor. The pop and redo
         // methods below are not expected to be called, and the clear methods do nothing, because
         // the history lives in the monitor.
         Assertion.wilyAssert(theUndoActivity != null);
         getMonitor().addExtendedAction(new UndoableWrappingExtendedAction(theUndoActivity));
      }
      
      public void pushRedo(Undoable theRedoActivity)
      {
         // no-op
         Assertion.wilyAssert(false);
      }
      
      public Undoable popUndo()
      {
         // no-op
         Assertion.wilyAssert(false);
         return null;
      }
      
      public Undoable popRedo()
      {
         // no-op
         Assertion.wilyAssert(false);
         return null;
      }
      
      public void clearUndos()
      {
         // no-op
      }
      
      public void clearRedos()
      {
         // no-op
      }   
   }
   
   // wraps an Undoable in the old drawing API into a new ExtendedAction.
   private class UndoableWrappingExtendedAction
   extends ATwoWayExtendedAction
   {
      private static final long serialVersionUID = -5913287382350933810L;
      
      private Undoable fUndoable;
      
      // must take an Undoable instance. If you don't want to pass one in,
      // just don't create this class at all.
      public UndoableWrappingExtendedAction(Undoable theUndoable)
      {
         // The action's name comes from UndoableToNameMapper using the editor's localizer. It is
         // marked triggered at construction, so doTriggerAction is not expected to run.
         super(UndoableToNameMapper.mapUndoableToLocalizedName(theUndoable, getStringLocalizer()));
         fUndoable = theUndoable;
         setTriggered(true);
      }
      
      //
      // ATwoWayExtendedAction implementation
      //

      // this action is always triggered.
      protected void doTriggerAction(ActionEvent theCause)
         throws ExtendedActionException
      {
         // should never be called
         Assertion.wilyAssert(false);
      }

      protected void doUndoAction()
         throws ExtendedActionException
      {
         Assertion.wilyAssert(fUndoable != null);
         // Undo and redo are passed straight to the wrapped activity.
         fUndoable.undo();
      }

      public void doRedoAction()
         throws ExtendedActionException
      {
         Assertion.wilyAssert(fUndoable != null);
         fUndoable.redo();
      }

      public Object clone()
         throws CloneNotSupportedException
      {
         // doesn't support cloning
         Assertion.wilyAssert(false);
         // The assertion fires, yet the superclass clone is still returned.
         return super.clone();
      }
      
      // override of ATwoWayExtendedAction
      public void doTearDown()
      {
         // The wrapped activity is released before the superclass teardown runs.
         fUndoable.release();
         super.doTearDown();
      }
   }
   

   
   // Special SelectionTool subclass that allocates to our tool-state mechanism for its contextual menu management.
   private class MyContextualMenuAwareSelectionTool 
      extends ContextualMenuAwareSelectionTool 
   {
      public MyContextualMenuAwareSelectionTool(DrawingEditor theEditor) 
      {
         super(theEditor);
      }
      
    /**
     * Handles mouse double clicks.
     */
    protected void handleMouseDoubleClick(MouseEvent e, int x, int y) 
    {
       // The superclass handles the double click first. The figure under the point is then
       // checked: a text holder whose listener is a GroupFigure is skipped. A standalone one that
       // accepts typing makes the text tool current, receives the same mouseDown so editing starts
       // at that point, and is reported to tool status listeners.
       super.handleMouseDoubleClick(e, x, y);
       //
       // will call setCurrentToolByID, so we can manage it via tool state
       //
          TextHolder textHolder= null;
          
         Figure pressedFigure = drawing().findFigureInside(x, y);
         if (pressedFigure instanceof TextHolder && !(pressedFigure.listener() instanceof GroupFigure)) 
         {
             textHolder= (TextHolder)pressedFigure;
             if (textHolder.acceptsTyping()) 
             {
                setCurrentToolByID("TrueView_Text");
                  Tool theTool = tool();
                  theTool.mouseDown(e, x, y);
                  toolChanged("TrueView_Text", theTool);
             }
         }
    }

      
   }

}
