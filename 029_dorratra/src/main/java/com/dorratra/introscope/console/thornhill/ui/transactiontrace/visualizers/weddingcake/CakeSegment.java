/*
 * Draws one call from a transaction trace as a horizontal bar in a layered timeline and gives it a
 * mouse and keyboard context menu. computeBounds and getPreferredSize turn the call's start offset
 * and duration into pixels through the snapshot pane's zoom helper, and the nesting depth picks
 * the row. paint fills the top half as a title bar and either fills the lower half or, when the
 * cake is expanded and the call has children, draws a gap under each called component.
 * IContextualMenuProvider_getContextualMenu clears and refills the cake's shared links menu from
 * the call's parameters: explorer link, correlated-traces navigation, HotLinks, session launch and
 * dynamic-instrumentation actions. The dynamic-instrumentation actions are then disabled by a
 * controller listener when the session stops or expires. Focus and key handlers mirror mouse
 * behaviour for keyboard users.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers.weddingcake;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.images.properties.KThornhillConsoleImagesKeys;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.ITransactionTraceControllerListener;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.dynamicinstrumentation.DynamicInstrumentationUserInterface;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TimeUnitsHelper;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers.ATransactionTraceViewer;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers.VisualizerNavigationAction;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentConstants;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.introscope.util.ToolTipFactory;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.context.ContextualMenuHelper;
import com.dorratra.ui.context.IContextualMenuProvider;
import com.dorratra.ui.selection.ASelectable;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.ui.util.BrowserControl;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A Swing component positioned by the caller through computeBounds; it is also Accessible, with an
 * accessible context whose role is LABEL.
 */
class CakeSegment extends JComponent
	implements IContextualMenuProvider, KThornhillConsoleStringsKeys,
	IDynamicInstrumentConstants, KThornhillConsoleImagesKeys, Accessible
{
	
	private static final long serialVersionUID = 233558861325039447L;
	/**
	 * Row height in pixels, used both as the preferred height and as the vertical step per depth
	 * in computeBounds; for example, depth 3 gives y = 60.
	 */
	private static final int kLayerHeight = 20;
	/**
	 * Exposed only through getPaddingWidth for callers; the painting here does not read it.
	 */
	private static final int kPaddingWidth = 1;
	/**
	 * Selection fill for plain segments; kRedHighlight is the selection fill for error segments.
	 */
	private static final Color kBlueHighlight = new Color(180, 180, 255);
	private static final Color kRedHighlight = new Color(255, 180, 180);
	/**
	 * Pure blue outline for key segments without errors.
	 */
	private static final Color kLightBlue = new Color( 0, 0, 255 );
        /**
         * kLightGreen is the unselected fill for dynamically instrumented segments, and
         * kGreenHighlight is their selection fill.
         */
        private static final Color kLightGreen = new Color( 204, 255, 204 );
        private static final Color kGreenHighlight = new Color( 128, 255, 128 );
	private TransactionSnapshotPane fSnapshotPane;
	private TransactionTraceController fController;
	/**
	 * Set by mouse enter and exit; when the segment is not selected it switches the fill to the
	 * lighter focus colour.
	 */
	private boolean fMoused = false;
	private String fLabel;
	private TransactionComponentData fComponentData;
	private TransactionTraceData fTransactionTraceData;
	private WeddingCake fCake;
	private boolean fIsKey;
	/**
	 * Only changed through setSelected; it has top priority when choosing the fill colour.
	 */
	private boolean fSelected = false;
	/**
	 * True when the call carries an "Exception" or "Error Message" parameter; it turns outlines
	 * red or pink and the highlight red.
	 */
	private boolean fError = false;
	/**
	 * True when the call has a "Label" parameter; fTemporary is true only when the call is also
	 * flagged as temporary.
	 */
	private boolean fDynamicallyInstrumented;
	private boolean fTemporary;
        /**
         * Row index in the cake, multiplied by kLayerHeight to give the top edge.
         */
        private int fDepth;
	private TimeUnitsHelper fTimeUnits;

	private ImageBroker fImageBroker;
	/**
	 * fFocused switches fills to a striped texture; fShowingToolTip records a tooltip opened from
	 * the keyboard, so a later key press or focus loss can hide it.
	 */
	private boolean fFocused;
	private boolean fShowingToolTip;

	/**
	 * snapshotPane, cake and componentTraceData are dereferenced at once, so none may be null; the
	 * controller fetched here may be null, in which case dynamic-instrumentation items are left
	 * out of the menu.
	 */
	public CakeSegment( TransactionSnapshotPane snapshotPane,
		WeddingCake cake,
		TransactionComponentData componentTraceData,
		int depth,
		boolean isKey )
	{
		super();
		fSnapshotPane = snapshotPane;
		fController = fSnapshotPane.getViewer().getTransactionTraceViewController().getTransactionTraceController();
		fCake = cake;
		fTransactionTraceData = fCake.getTransactionData();
		fComponentData = componentTraceData;
		fDepth = depth;
	  // Only whether either parameter is present counts, not its value.
	  fError = componentTraceData.getParameterValue("Exception") != null ||
	  						componentTraceData.getParameterValue("Error Message") != null;
	  fIsKey = isKey;
        String label = fComponentData.getParameterValue("Label");
        if(label != null) {
            fDynamicallyInstrumented = true;
            String temporary = fComponentData.getParameterValue("Is temporary");
            // Only the text "true" in any letter case marks a temporary instrumentation; for
            // example "TRUE" counts and "yes" does not.
            if(temporary != null && "true".equalsIgnoreCase(temporary)) {
                fTemporary = true;
            }
        }
		
		fImageBroker = fSnapshotPane.getDetailPane().getTransactionTracerUI().getThornhillUserInterface().getGenericServices().IGenericServices_getImageBroker();

		setBackground(Color.white);
		setFont(fSnapshotPane.getFont());
		ContextualMenuHelper.propogateContextualMenuHelper(this );
		addMouseListener( new MouseEventHandler() );
		addFocusListener(new FocusEventHandler());
		addKeyListener(new KeyEventHandler());
		// The resource string becomes the centred label and, on focus, the accessible name.
		fLabel = fComponentData.getResource();
		// Must be assigned before generateToolTipText below, which reads the time units.
		fTimeUnits = snapshotPane.getTimeUnitsHelper();
		
		generateToolTipText();
	}
	
	/**
	 * The menu object belongs to the cake and is shared, so removeAll drops items left from an
	 * earlier opening before the groups are appended in order: explorer, correlated threads,
	 * HotLinks, launch session, then dynamic instrumentation.
	 */
	public ExtendedJMenu IContextualMenuProvider_getContextualMenu(Point p ){
		ExtendedJMenu linksMenu = fCake.getLinksMenu();
		linksMenu.removeAll();
		
		// add go to explorer action
		
		ASelectable selectable = fSnapshotPane.getDetailPane().getSelectableForComponent(fTransactionTraceData, fComponentData);
		// The explorer item appears only when the detail pane has a selectable for this call and
		// that selectable has an action under the display-explorer key.
		if (selectable != null) {
			Action action = selectable.getAction("DisplayExplorerItemActionKey");
			if(action!= null){
				linksMenu.add(action);
			}
		}
		
		// add correlated traces action if it is available
		String aTabName = fSnapshotPane.getGenericServices().IGenericServices_getStringLocalizer().
									 IStringLocalizer_getLocalizedString("CorrelatedThreadsView");
		
		// The correlated-traces item appears only when a viewer is registered under the localized
		// tab name.
		ATransactionTraceViewer aViewer = fSnapshotPane.getViewer().getTransactionTraceViewController().getTraceViewer(aTabName);
		if (aViewer != null) {
			JMenuItem item = new JMenuItem();
			item.setAction(new VisualizerNavigationAction(aViewer, fTransactionTraceData));
			item.setText(fSnapshotPane.getGenericServices().IGenericServices_getStringLocalizer().
			             IStringLocalizer_getFormattedLocalizedString(
			             "TraceNavigationItemName", aTabName));
			linksMenu.add(item);	
		}
	    
	    // add HotLink menu items
	    boolean isSeparatorAdded = false;
	    // The parameter names are copied into a list that both the HotLink pass and the
	    // LaunchSession pass walk.
	    ArrayList parameterNames = new ArrayList(fComponentData.getParameterNames());
	    String hotLinkName;
	    String hotLinkValue;	    
	    for(int i=0; i < parameterNames.size(); i++){
	    	String parameterName = (String)parameterNames.get(i);
	    	// Each parameter whose name starts with "HotLink" becomes one browser item, with a
	    	// single separator before the first one; for example "HotLinkDocs" gives an item
	    	// "Docs" that opens the parameter's value, which also serves as its tooltip.
	    	if ( parameterName.startsWith("HotLink") ){
	    		
	    		if (!isSeparatorAdded) {
	    		    
	    			linksMenu.addSeparator();
	    			isSeparatorAdded = true;
	    		}
	    		
	    		// Remove "HotLink" from hot link menu item name
	    		hotLinkName = parameterName.substring("HotLink".length());
	    		hotLinkValue = fComponentData.getParameterValue(parameterName);
	    		JMenuItem item = new JMenuItem();
	    		item.setAction(new BrowserOpenAction(hotLinkValue));
	    		item.setText(hotLinkName);
	    		item.setToolTipText(hotLinkValue);
	    		linksMenu.add(item);	    		
	    	}
	    }
        boolean isAddLaunchMenu = false;
        HashMap customFilterValues = new HashMap();
        String agentExpresion = null;
	    
	    // "LaunchSessionWithAgents" supplies the agent expression, and any other "LaunchSession"
	    // name feeds the filter map; for example "LaunchSessionHost" maps "Host" to its value. The
	    // expression stays null when no WithAgents parameter exists.
	    for(int i = 0; i < parameterNames.size(); i++)
	    {
	      String parameterName = (String)parameterNames.get(i);
          if(parameterName.startsWith("LaunchSession"))
          {
            isAddLaunchMenu = true;
            if(parameterName.equals ("LaunchSessionWithAgents"))
            {
              agentExpresion =  fComponentData.getParameterValue(parameterName);
            }
            else
            {
              String launchSessionParam = parameterName.substring("LaunchSession".length());
              String launchSesionValue = fComponentData.getParameterValue(parameterName);
              customFilterValues.put(launchSessionParam, launchSesionValue);
            }
          }
        }
	    // One launch item is added when at least one LaunchSession parameter was found, even if
	    // the filter map is empty.
	    if(isAddLaunchMenu)
	    {
	      linksMenu.addSeparator();
	      JMenuItem item = new JMenuItem();
	      item.setAction(fSnapshotPane.getViewer().getTransactionTracerUserInterface().getPromptSetFilterValuesAndCreateSessionAction(this,
	          agentExpresion, customFilterValues));
	      linksMenu.add(item);
	    }
	    
	    // Dynamic Instrumentation
            if (fController != null)
              createDynamicInstrumentationContextualMenu(linksMenu);

		return linksMenu;
	}

	/**
	 * Looks up the trace's agent; if the lookup throws ConstructNotFoundException, the three flags
	 * stay false and no items are added.
	 */
	private void createDynamicInstrumentationContextualMenu(
	    ExtendedJMenu linksMenu) {
	  
	  DynamicInstrumentationUserInterface dynamicInstrumentationUI = 
	    fSnapshotPane.getDetailPane().getTransactionTracerUI().getThornhillUserInterface().getDynamicInstrumentationUI();
	  
	  boolean agentConnected = false;
	  boolean dynamicInstrumentable = false;
		boolean limitedDIOperationsEnabled = false;
	  ThornhillAgent agent = null;
	  try
    {
      agent = dynamicInstrumentationUI.getAgentManager().findAgent(fTransactionTraceData.getAgent());
                        agentConnected = agent.getCurrentESEAgentIntrinsics().isConnected();
                        dynamicInstrumentable = agent.getCurrentESEAgentIntrinsics().isDynamicInstrumentable();
			limitedDIOperationsEnabled = agent.getCurrentESEAgentIntrinsics().isLimitedDIOperations();
    }
    catch (ConstructNotFoundException e)
    {
      // do nothing. agent not found
    }
    String method = fComponentData.getParameterValue("Method");
    String methodDescriptor = fComponentData.getParameterValue("Method Descriptor");
    String className = fComponentData.getParameterValue("Class");
    String declaringClassName = fComponentData.getParameterValue("Declaring Class");
    // The declaring class falls back to the runtime class; the remove and make-permanent actions
    // use it, while the view and temporary actions use className.
    if(declaringClassName == null) {
       declaringClassName = className;
    }
    
    // The dynamic-instrumentation group is built only for a connected, instrumentable agent and a
    // call with non-blank method, descriptor and class.
    if(agentConnected && dynamicInstrumentable && method != null && !method.trim().isEmpty() && methodDescriptor != null && !methodDescriptor.trim().isEmpty() && className != null && !className.trim().isEmpty()) {
      ArrayList<Action> actions = new ArrayList<Action>();
      linksMenu.addSeparator();
      Action viewAllCalledMethodsAction = 
    	  dynamicInstrumentationUI.getViewAllCalledMethodsAction(this, fTransactionTraceData.getAgent(), className, method, methodDescriptor, fController);
      // Each action is disabled when the controller is not running at menu-build time; the
      // listener registered below covers sessions that end later.
      if (!fController.isRunning())
    	  viewAllCalledMethodsAction.setEnabled(false);
      linksMenu.add(viewAllCalledMethodsAction);
      actions.add(viewAllCalledMethodsAction);
      
      String resourceName = fComponentData.getParameterValue("Resource Name");
      
      // Bulk temporary instrumentation is hidden when the agent reports limited
      // dynamic-instrumentation operations.
      if (!limitedDIOperationsEnabled) {
	      Action addTempInstrCalledMethodsAction = 
	    	  dynamicInstrumentationUI.getTemporaryInstrumentAllCalledMethodsAction(this, fTransactionTraceData.getAgent(), className, 
	  	  		   			method, methodDescriptor, resourceName, fController);
	      if (!fController.isRunning())
	    	  addTempInstrCalledMethodsAction.setEnabled(false);
	      linksMenu.add(addTempInstrCalledMethodsAction);
	      actions.add(addTempInstrCalledMethodsAction);
      }      

      String tracerType = fComponentData.getParameterValue("Tracer Name");
      String groupName = fComponentData.getParameterValue("Group Name");
      String label = fComponentData.getParameterValue("Label");
      // Removal of instrumentation is only offered when resource name, tracer type, group name and label are all present
      if(resourceName != null && !resourceName.trim().isEmpty() && tracerType != null && !tracerType.trim().isEmpty() && groupName != null && !groupName.trim().isEmpty() && label != null && !label.trim().isEmpty()) {
          linksMenu.addSeparator();
          Action removeInstrumentationAction = dynamicInstrumentationUI.getRemoveInstrumentationAction(this, fTransactionTraceData.getAgent(), declaringClassName, method, methodDescriptor, resourceName, tracerType, groupName);
          if (!fController.isRunning())
        	  removeInstrumentationAction.setEnabled(false);
          linksMenu.add(removeInstrumentationAction);
          actions.add(removeInstrumentationAction);
          if(fTemporary) { // show only for temp instrumentations
              // The calling class and method come straight from the parameters and are passed on
              // even when absent.
              String callingClass = fComponentData.getParameterValue("Calling Class");
              String callingMethod = fComponentData.getParameterValue("Calling Method");
              Action addPermInstrAction =
            	  dynamicInstrumentationUI.getPermanentInstrumentationAction(this, fTransactionTraceData.getAgent(), callingClass, callingMethod, declaringClassName, className, method, methodDescriptor, resourceName, fController);
              if (!fController.isRunning())
            	  addPermInstrAction.setEnabled(false);
              linksMenu.add(addPermInstrAction);
              actions.add(addPermInstrAction);
          }
      }
      // The listener only ever disables the collected actions, on stop or expiry; it never
      // re-enables them.
      TransactionTraceControllerListener listener = new TransactionTraceControllerListener(actions);
      fController.addTransactionTraceControllerListener(listener);
    }
	}

	
	/**
	 * Action that opens a link in an operating system web browser.
	 */
	private class BrowserOpenAction extends AOneWayExtendedAction
	{		
		private static final long serialVersionUID = 3698765525482635554L;
		private String fURL;
		
		/**
		 * Constructs a new action that opens a link in a web browser.
		 * 
		 * @param url The URL to open in a web browser.
		 */
		public BrowserOpenAction(String url)
		{
			super();
			fURL = url;
		}
		
		/** 
		 * Opens a link in a web browser.
		 */
		protected void doTriggerAction(ActionEvent actionEvent)
			throws ExtendedActionException
		{
			// The parameter value is passed as-is.
			BrowserControl.displayURL(fURL);
		}		
	}
	
	/**
	 * The percentage is the call's duration times 100, divided by the root duration with integer
	 * division; for example 333 out of 1000 gives 33. A zero root duration is replaced by 1 to
	 * avoid dividing by zero. The timestamp is the offset from the root's start.
	 */
	private void generateToolTipText() {
		long rootComponentDuration = fTimeUnits.getDuration(fTransactionTraceData.getRootComponent() );
		if( rootComponentDuration == 0 )rootComponentDuration = 1;
		long percentage = ( fTimeUnits.getDuration( fComponentData )*100 ) / rootComponentDuration;
		long timeStamp = fTimeUnits.
			getStartTime( fComponentData ) - fTimeUnits.getStartTime( fTransactionTraceData.getRootComponent() );
		String toolTip = fSnapshotPane.getGenericServices().IGenericServices_getStringLocalizer()
		   .IStringLocalizer_getFormattedLocalizedString(
		      "ITTComponentToolTipText",
		      fComponentData.getResource() ,
		      Long.toString( fTimeUnits.getDuration( fComponentData ) ),
		      fTimeUnits.getUnitsLabel(),
		      Long.toString(timeStamp),
		      fTimeUnits.getUnitsLabel(),
		      Long.toString(percentage) );
		String tipTextHtml = ToolTipFactory.getFormattedToolTipText(
				"Dialog",
				toolTip,
				"\n");
		setToolTipText( tipTextHtml );
	}
	
	public void paint(Graphics g)
	{
		// Regenerated on every paint, so the text follows the current time units.
		generateToolTipText();
		
		int calledComponentCount = fComponentData.getCalledComponentCount();

		Dimension size = getSize();

		// Fill priority is selected, then hovered, then dynamically instrumented, then white.
		if (isSelected())
			g.setColor(getHighlightColor());
		else if (fMoused)
			g.setColor(getLineFocusColor());
		else if (fDynamicallyInstrumented)
			g.setColor(kLightGreen);
		else
			g.setColor(Color.white);

        // Title bar: with a height of 20 it fills rows 0 to 7.
        fillTraceRectangle(g, 0, 0, size.width, (size.height / 2) - 2);

        // The lower half is filled only when collapsed or childless; otherwise drawCalledTraceGap
        // paints under each child.
        if(!fCake.isExpanded() || calledComponentCount == 0)
        {
        	fillTraceRectangle(g, 0, (size.height / 2) + 2, size.width, (size.height / 2) + 2);
        }


		g.setColor(getLineColor());

		// Only the root draws a top edge.
		if (isRootComponent())
			g.drawLine(0, 0, size.width, 0);

		// The outline encloses the whole row, or only the title bar when expanded with children,
		// so for a height of 20 the bottom line sits at 19 or 10.
		int height = size.height - 1;

		if( fCake.isExpanded() && calledComponentCount > 0 )
		{
			height = size.height / 2;// title bar
		}
		
		g.drawLine(0, height, size.width, height);
		g.drawLine(0, 0, 0, height);// left
		g.drawLine(size.width - 1, 0, size.width - 1, height);// right

		// One gap is drawn per called component; with zero children nothing is drawn.
		if( fCake.isExpanded() )// Draw trace gap between components
		{
			for( int i = 0; i < calledComponentCount; i++ )
			{
				TransactionComponentData calledComponentData =
					fComponentData.getCalledComponent(i);
				drawCalledTraceGap( g, calledComponentData );
			}
		}
		// Horizontal space reserved around the label: 10 pixels normally, or 3 plus the height
		// when the temporary icon is drawn, so 23 for a height of 20.
		int widthToDeduct = 10;
                //Notify with non-permanent icon if instrumentation is temporary
                if(fDynamicallyInstrumented && fTemporary)
                {
                    Image img = fImageBroker.getImage("Temporary_Dynamic_Instrumentation_Icon");
                    if(img != null)
                    {
                        Graphics2D g2 = (Graphics2D) g;
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                        g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                        RenderingHints.VALUE_RENDER_QUALITY);
                        // The icon is drawn as a square of height minus 4, which is 16 pixels for
                        // a 20-pixel row, inset 3 pixels from the left and 2 from the top.
                        g2.drawImage(img, 3, 2, size.height -4, size.height -4, this);
                        widthToDeduct = 3 + size.height;
                    }
                }
		
		FontMetrics metrics = g.getFontMetrics();
		int labelWidth = metrics.stringWidth(fLabel);

		// The label is drawn only when it fits in the remaining width; otherwise the bar has no
		// text. It sits on a white backing 4 pixels wider on the left, with its baseline 6 pixels
		// above the bottom.
		if (labelWidth < size.width - widthToDeduct)
		{
			// center component name.
			int x = (size.width - labelWidth) / 2;
			g.setColor(Color.white);
			g.fillRect(x - 4, 1, labelWidth + 6, size.height - 3);
			g.setColor(Color.black);
			g.drawString(fLabel, x, size.height - 6);
		}
	}

       /**
        * Unfocused, this is a plain fill in the current colour. Focused, it tiles a 5x5 image of
        * the current colour crossed by a white diagonal, giving a striped look; the Graphics must
        * therefore be a Graphics2D.
        */
       private void fillTraceRectangle( Graphics g, int x, int y, int width, int height )
        {
            int patWidth = 5;
            int patHeight = 5;
            
            if (!fFocused) {
                g.fillRect( x, y, width, height );            
            } else {
            
                Graphics2D g2d = ( Graphics2D )g;

                BufferedImage bi = new BufferedImage( patWidth, patHeight, BufferedImage.TYPE_INT_RGB );
                Graphics2D big = bi.createGraphics();

                Rectangle r = new Rectangle( 0, 0, patWidth, patHeight );
                big.setColor( g.getColor() );
                big.fill( r );
                big.setColor( Color.white );

                big.drawLine( 0, patHeight, patWidth, 0 );

                g2d.setPaint( new TexturePaint( bi, r ) );

                Rectangle rect = new Rectangle( x, y, width, height );
                g2d.fill(rect);
            }
    }
	
	/**
	 * Compares by identity with the trace's root component object.
	 */
	private boolean isRootComponent()
	{
		if( fComponentData == fTransactionTraceData.getRootComponent() )
			return true;
		return false;
	}

	/**
	 * @return The outline color, depending on whether this segment is key and has an error.
	 */
	public Color getLineColor()
	{
		// Key segments get red or blue and other segments pink or gray, with the first of each
		// pair used for errors.
		if( fIsKey == true )
		{
			return fError ? Color.red : kLightBlue;
		}
		else
		{
			return fError ? Color.pink : Color.gray;
		}
	}

	/**
	 * The hover fill: pink for errors, light gray otherwise.
	 */
	private Color getLineFocusColor()
	{
		return fError ? Color.pink : Color.lightGray;
	}

	/**
	 * Errors always get the red highlight, even when the call is dynamically instrumented.
	 */
	private Color getHighlightColor()
	{
		Color highLightColor = kRedHighlight;
		
                //apply red to errors, green to dynamically instrumented items, and the normal highlight in other cases
		if (!fError)
		{
                    if(fDynamicallyInstrumented) { // green
                        highLightColor = kGreenHighlight;
                    } else {
                        highLightColor = kBlueHighlight;
                    }
		}
		return highLightColor;
	}

	public static int getLayerHeight()
	{
		return kLayerHeight;
	}
	
	public static int getPaddingWidth()
	{
		return kPaddingWidth;
	}
	
	/**
	 * The child's x is its start relative to this call's start, and its width is its duration,
	 * both run through the zoom helper; for example, at one pixel per unit a child starting 40
	 * units later gets x = 40. The lower-half fill starts 3 pixels below the midline, and the
	 * colour is restored at the end.
	 */
	private void drawCalledTraceGap(Graphics g, TransactionComponentData componentTraceData)
	{
		Color oldColor = g.getColor();
		int thisWidth = getSize().width - 1;
	    int x = fSnapshotPane.getZoomHelper().durationToWidth(
	    			fTimeUnits.getStartTime(componentTraceData) - fTimeUnits.getStartTime(fComponentData));
	    int width = fSnapshotPane.getZoomHelper().durationToWidth(
	    			fTimeUnits.getDuration(componentTraceData));
		int height = getSize().height;

                if (isSelected())
                        g.setColor(getHighlightColor());
	        else if (fMoused)
        	        g.setColor(getLineFocusColor());
		else
        	        g.setColor(Color.white);

                fillTraceRectangle(g, x, (height/2) + 3, width-1, (height/2));

                g.setColor(oldColor);
		g.drawLine(x, (height/2), x, height);
	    	// Clamped so a child ending past this segment's width still draws its right edge
	    	// inside the bar.
	    	g.drawLine(Math.min(x + width, thisWidth), (height/2), Math.min(x + width, thisWidth), height);

                // call gap line uses the focus line color
        	g.setColor(getLineFocusColor());
                // The top edge of the gap uses the focus line colour.
                g.drawLine(x, (height/2), x + width - 1, height/2);
                g.setColor(oldColor);
	}
	
	/**
	 * @return Returns the fSelected.
	 */
	public boolean isSelected()
	{
		return fSelected;
	}

	/**
	 * @param selected The fSelected to set.
	 */
	public void setSelected(boolean selected)
	{
		// Does not repaint by itself; the caller must trigger a repaint to show the change.
		this.fSelected = selected;
	}
	
	private class MouseEventHandler extends MouseAdapter
	{
		public void mouseEntered(MouseEvent evt)
		{
			fMoused = true;
			repaint();
		}
		public void mouseExited(MouseEvent evt)
		{
			fMoused = false;
			repaint();
		}
		/**
		 * Requesting focus on release fires focusGained, which reports this segment as selected to
		 * the snapshot pane.
		 */
		public void mouseReleased(MouseEvent evt)
		{
			requestFocusInWindow();
		}
	}

	/**
	 * Gets the preferred size of this component.
	 *
	 * @return The preferred size of this component.
	 */
	public Dimension getPreferredSize()
	{
		// Width comes from the call's duration at the current zoom and may be 0 here, unlike
		// computeBounds, which forces at least 1.
		ZoomHelper zoom = fSnapshotPane.getZoomHelper();
		int width = zoom.durationToWidth(fTimeUnits.getDuration(fComponentData)); 
		return new Dimension(width, kLayerHeight);
	}

	/**
	 * Gets the minimum size of this component.
	 *
	 * @return The minimum size of this component.
	 */
	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	/**
	 * Gets the maximum size of this component.
	 *
	 * @return The maximum size of this component.
	 */
	public Dimension getMaximumSize()
	{
		return getPreferredSize();
	}

	/**
	 * Gets the current size for this component.
	 *
	 * @return The current size for this component.
	 */
	public Dimension getSize()
	{
		// Returns the duration-derived size rather than the laid-out bounds, so paint and the gap
		// drawing scale with zoom.
		return getPreferredSize();
	}	
	
	/**
	 * Computes the rectangle in which this item will display.
	 *
	 * @return The bounds of this item's Graphics2D context.
	 */
	public Rectangle computeBounds()
	{
		// x is the start offset from the root, and y is depth times the layer height; for example,
		// a start 30 units after the root at one pixel per unit and depth 2 gives (30, 40, width,
		// 20).
		ZoomHelper zoom = fSnapshotPane.getZoomHelper();
		int x = zoom.durationToWidth(
				fTimeUnits.getStartTime(fComponentData) - fTimeUnits.getStartTime(fTransactionTraceData.getRootComponent()));
		int width = zoom.durationToWidth(fTimeUnits.getDuration(fComponentData));
		
		// Force width to be at least 1 pixel
		if(width == 0)
		{
			width = 1;
		}			     
		int y = fDepth * kLayerHeight;
		int height = kLayerHeight;
		return new Rectangle(x, y, width, height);
	}
	
	private class FocusEventHandler extends FocusAdapter {
	  /**
	   * Hides a keyboard-opened tooltip and drops the striped fill.
	   */
	  public void focusLost(FocusEvent evt) {
	    if (fShowingToolTip) {
		  	AccessibilityUtils.hideStandardToolTip(CakeSegment.this);
		  	fShowingToolTip = false;
		  }
      fFocused = false;
      repaint();      
	  }
	  /**
	   * Gaining focus turns on the striped fill, selects this call in the snapshot pane and sets
	   * the accessible name to the label.
	   */
	  public void focusGained(FocusEvent evt) {
      fFocused = true;
      fSnapshotPane.setSelectedComponentView(CakeSegment.this, fTransactionTraceData, fComponentData);
      getAccessibleContext().setAccessibleName(fLabel);     
      repaint();      
	  }
	}
	
	private class KeyEventHandler extends KeyAdapter {
		  public void keyPressed(KeyEvent e) {
		  	// Any key other than the info key first closes a tooltip opened from the keyboard.
		  	if (fShowingToolTip && !KeyboardAccessDefinitions.isVpatInfoKey(e)) {
		  		AccessibilityUtils.hideStandardToolTip(CakeSegment.this);
		  		fShowingToolTip = false;
		  	}
		    // Ctrl+Tab is consumed and moves focus out to the detail pane; the right and left
		    // arrows expand or collapse the cake and then revalidate.
		    if (e.getKeyCode() == KeyEvent.VK_TAB && e.isControlDown()) {
		      e.consume();
		      fCake.getSnapShotPane().getDetailPane().requestFocusInWindow();
		    } else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
		      fCake.expand();
		      CakeSegment.this.revalidate();
		    } else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
		      fCake.collapse();
		      CakeSegment.this.revalidate();
				} else if (KeyboardAccessDefinitions.isRightClickKey(e)) {
					// Right-click menu. Show the menu roughly in the middle of the segment.
					Point p = new Point(CakeSegment.this.getX() + CakeSegment.this.getWidth() / 2,
									    CakeSegment.this.getY() + CakeSegment.this.getHeight() / 2);
                    ExtendedJMenu aMenu = CakeSegment.this.IContextualMenuProvider_getContextualMenu(p);
                    if (aMenu.getItemCount() > 0) {
                    	JPopupMenu aPopup = CakeSegment.this.IContextualMenuProvider_getContextualMenu(p).getPopupMenu();
                    	if (aPopup != null) {
                    		aPopup.show(CakeSegment.this, p.x, p.y);
                    	}
                    }					
				} else if (KeyboardAccessDefinitions.isVpatInfoKey(e)) { 
					AccessibilityUtils.showStandardToolTip(CakeSegment.this);
					fShowingToolTip = true;
				}	    
		  }
		}
	
	/**
	 * Holds the dynamic-instrumentation actions created for one menu build; session start and
	 * running updates are ignored.
	 */
	private class TransactionTraceControllerListener 
               implements ITransactionTraceControllerListener {
    private ArrayList<Action> fActions;
    public TransactionTraceControllerListener(ArrayList<Action> actions) {
      this.fActions = actions;
    }
    public void ITransactionTraceControllerListener_sessionExpired(TransactionTraceController controller) {
      for(Action action : fActions) {
        action.setEnabled(false);
      }
    }

    public void ITransactionTraceControllerListener_sessionRunning(
        TransactionTraceController controller, long timeRemainingMillis) {
      // do nothing
    }

    public void ITransactionTraceControllerListener_sessionStarted(
        TransactionTraceController controller) {
      // do nothing
    }

    public void ITransactionTraceControllerListener_sessionStopped(
        TransactionTraceController controller) {
      for(Action action : fActions) {
        action.setEnabled(false);
      }
    }
	}	
	
	@Override
	public AccessibleContext getAccessibleContext() {
		// Created lazily on first request and stored in the accessibleContext field inherited from
		// JComponent.
		if (accessibleContext == null) {
			accessibleContext = new AccessibleCakeSegment();
		}
		return accessibleContext;
	}

	protected class AccessibleCakeSegment extends JComponent.AccessibleJComponent {
		private static final long serialVersionUID = 2337812253838650637L;

		protected AccessibleCakeSegment() {
			super();
		}
		
		@Override
		public AccessibleRole getAccessibleRole() {
			// Screen readers treat the segment as a label, whose name is set to the resource text
			// when it gains focus.
			return AccessibleRole.LABEL;
		}
	}
}
