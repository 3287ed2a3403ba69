/*
 * Lays out trace wedding cakes in horizontal lanes, one per agent, stacked top to bottom in a
 * vertical box. addWeddingCake finds or creates the agent's lane, and each lane places its cakes
 * along the time axis shared through ZoomHelper, pushing overlapping cakes downward. The container
 * and every lane paint the same vertical tick grid over their own shade. Both register with the
 * zoom helper, so a zoom change revalidates and repaints them. fTimeUnits supplies the start times
 * that every cake position is computed from.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers.weddingcake;

import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TimeUnitsHelper;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.introscope.util.ToolTipFactory;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.WilyBorderFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

//-----------------------------------------------------------------------------
class WeddingCakeContainer extends Box
  {
  private static final long serialVersionUID = 8373982986989078014L;
  private static final Color kBackground1 = new Color(247,247,255);
  private static final Color kBackground2 = new Color(240,240,255);
  /**
   * Shade for a lane whose first cake turns on the ShiftAlignment parameter.
   */
  private static final Color kBackground3 = new Color(230,230,230);
  private static final Color kBlueTickLine = new Color(200,200,255);
  private static final Color kBlueSwimLaneLine = new Color(128,128,255);
  
  private IGenericServices fGenericServices;
  private ZoomHelper fZoom;
  /**
   * Maps AgentName to SwimLane, one lane per distinct agent as judged by the key's equals and
   * hashCode, so all cakes of an agent share a row.
   */
  private Map fAgentToContainerMap = new HashMap();
  /**
   * Fill of the area below the last lane; addWeddingCake flips it so it continues the lanes'
   * alternation of shades.
   */
  private Color fBackground = kBackground1;
  private TimeUnitsHelper fTimeUnits = null;	

  //---------------------------------------------------------------------------
  public WeddingCakeContainer(IGenericServices genericServices, ZoomHelper zoom)
    {
    super(BoxLayout.Y_AXIS);
    
    fGenericServices = genericServices;
    fZoom = zoom;
    fZoom.addZoomAffectedComponent(this);
    
    setOpaque(false);
    // The three-argument constructor replaces this helper right after with its own.
    fTimeUnits = new TimeUnitsHelper(0L);
    }
  //---------------------------------------------------------------------------
  
  public WeddingCakeContainer(IGenericServices genericServices, ZoomHelper zoom, TimeUnitsHelper untsHelper)
	{
	this(genericServices, zoom);
	fTimeUnits = untsHelper;
	}
  //---------------------------------------------------------------------------
  protected void paintComponent(Graphics g)
    {
    doPaintComponent(this, g, fBackground);
    };
  //---------------------------------------------------------------------------
  private void doPaintComponent(JComponent c, Graphics g, Color background)
    {
    // Shared by the container and each lane; only the fill colour differs.
    Dimension size = c.getSize();
    
    g.setColor(background);
    g.fillRect(0, 0, size.width, size.height);

    g.setColor(kBlueTickLine);
    
    int interval = fZoom.getTickInterval();
    
    // Starts three intervals before the entry time so lines also fall in the left margin, and
    // stops once a line would pass the right edge. Example: a scale of 32 ms per pixel gives a
    // 2000 ms interval; the first line is at entry minus 6000, x = -187 + 15 = -172, outside the
    // clip, and later lines are about 62 pixels apart.
    for (long ts = fZoom.getEntryTimeStamp() - 3 * interval; 
        fZoom.timeStampToXValue(ts) < size.width; 
        ts += interval)
      {
      int x = fZoom.timeStampToXValue(ts);
      
      g.drawLine(x, 0, x, size.height);
      }
    }
  //---------------------------------------------------------------------------
  public void addWeddingCake(WeddingCake cake)
    {
    AgentName agent = cake.getTransactionData().getRepresentedAgent();
    
    SwimLane sub = (SwimLane)fAgentToContainerMap.get(agent);
    
    if (sub == null)
      {
      // The shade is chosen from the count before adding: the first lane (count 0) gets
      // kBackground2, the second kBackground1, and so on.
      boolean alternateShade = (getComponentCount() % 2 == 0);
      
      sub = new SwimLane(agent, alternateShade);

      fZoom.addZoomAffectedComponent(sub);
      
      add(sub);
      
      fAgentToContainerMap.put(agent, sub);

      // The count now includes the new lane; an odd count means the last lane has kBackground2, so
      // the empty area below gets kBackground1 as the next shade.
      if ((getComponentCount() % 2) == 1)
        fBackground = kBackground1;
      else
        fBackground = kBackground2;
      }
    
    sub.addWeddingCake(cake);
    }

  //---------------------------------------------------------------------------
  WeddingCake findWeddingCake(TransactionTraceData theData)
	{
	// Finds the lane by the data's agent, then scans its cakes linearly with equals; returns null
	// when the agent has no lane or no cake in it matches.
	SwimLane aSwimLane = (SwimLane)fAgentToContainerMap.get(theData.getRepresentedAgent());
	WeddingCake aCake = null;
	
	if (aSwimLane == null)
	  return null;
	
	for (int i = 0; i < aSwimLane.fWeddingCakes.size(); ++i)
	  {
	  aCake = (WeddingCake)aSwimLane.fWeddingCakes.get(i);
	  if (aCake.getTransactionData().equals(theData))
	    return aCake;
	  }
	
	return null;	
	}
  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------
  private class SwimLane extends JPanel
    {
    private static final long serialVersionUID = -7566231741346733685L;
	private Color fBackground;
    /**
     * Cakes in insertion order; layout places them in this order, so earlier cakes keep the upper
     * rows.
     */
    private ArrayList fWeddingCakes = new ArrayList();
    /**
     * Both shift fields are set once, from the first cake added to the lane.
     */
    private boolean fIsShiftAlignmentEnabled;
	private long fShiftAlignmentValue;
	
	
    public SwimLane(AgentName agent, boolean alternateShade)
      {
      setOpaque(false);
      setLayout(new Layout());
      
      if (!alternateShade)
        fBackground = kBackground1;
      else
        fBackground = kBackground2;
      
      // The localized pattern is filled with the agent's host, process and agent name; the raw
      // text also becomes the accessible name when the lane gains focus.
      final String toolTip = fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("ITTAgentContainerToolTipText",
        agent.getHost(),
        agent.getProcess(),
        agent.getAgentName());
      
      String tipTextHtml = ToolTipFactory.getFormattedToolTipText("Dialog", toolTip, "\n");
            			  
      setToolTipText(tipTextHtml);
      
      setFocusable(true);
      
      setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
      // Focus swaps the 1-pixel empty border for the dark selection border, and losing focus swaps
      // it back.
      addFocusListener(new FocusListener()
        {
        public void focusGained(FocusEvent e)
          {
          setBorder(WilyBorderFactory.getDefaultDarkSelectionBorder());
          getAccessibleContext().setAccessibleName("");
          getAccessibleContext().setAccessibleName(toolTip);
          }
  
        public void focusLost(FocusEvent e)
          {
          setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
          }
        });
      }
  
    public void addWeddingCake(WeddingCake cake)
      {
      // Only the first cake decides whether the lane is shift aligned.
      if (fWeddingCakes.size() == 0)
      	{
    	TransactionTraceData tcData =  cake.getTransactionData();
    	Map tcMap = tcData.getRootComponent().getParameters();
        String shiftAlignmentparameter = (String)tcMap.get("ShiftAlignment");
        // Boolean parsing yields true only for the text true in any letter case; a missing
        // parameter (null) gives false.
        fIsShiftAlignmentEnabled = new Boolean(shiftAlignmentparameter).booleanValue() ? true:false;
        
    	if (fIsShiftAlignmentEnabled)
    	  {
    	  // The shift is the first cake's start minus the entry time, and layout subtracts it from
    	  // every cake's start, so the first cake lands at the entry position. Example: entry 1000
    	  // and first start 5000 give 4000; a later cake starting at 6000 is drawn at timestamp
    	  // 2000.
    	  fBackground = kBackground3;
  		  // The shift is taken from the first cake of this lane only
  		  fShiftAlignmentValue = fTimeUnits.getStartTime(tcData.getRootComponent()) - fZoom.getEntryTimeStamp();
    	  }
      	}

      fWeddingCakes.add(cake);
      
      // The cast requires each WeddingCake to be a JComponent.
      add((JComponent)cake);
      }
  
  	protected long getShiftAlignmentValue() {
		return fShiftAlignmentValue;
	}
  
  	protected boolean isShiftAlignmentEnabled() {
  		return fIsShiftAlignmentEnabled;
  	}
    protected void paintComponent(Graphics g)
      {
      doPaintComponent(this, g, fBackground);
      
      Dimension size = this.getSize();
      
      g.setColor(kBlueSwimLaneLine);
      // Bottom separator line, drawn over the grid.
      g.drawLine(0, size.height - 1, size.width, size.height - 1);
      }
      
    /**
     * Height is pinned to the preferred height so the vertical BoxLayout never stretches a lane;
     * width is at least the preferred width.
     */
    public Dimension getMaximumSize()
      {
      Dimension preferred = this.getPreferredSize();
      Dimension max = super.getMaximumSize();
      
      max.width = Math.max(max.width, preferred.width);
      
      max.height = super.getPreferredSize().height;
  
      return max;
      }
      
    public Dimension getPreferredSize()
      {
      // The union starts from an empty rectangle at the origin, so its height is the bottom edge
      // of the lowest cake, and 6 pixels more leave room below. Example: one cake at y 4 and 20
      // high gives 24 + 6 = 30. Width is the zoom helper's full time-axis width.
      Rectangle bounds = new Rectangle();
      
      for (int i = 0; i < fWeddingCakes.size(); i++)
        {
        WeddingCake cake = (WeddingCake)fWeddingCakes.get(i);
        
        bounds = bounds.union(cake.getBounds());
        }
      
      return new Dimension(fZoom.getPreferredWidth(), bounds.height + 6);
      }
    
    private class Layout implements LayoutManager
      {
      public void addLayoutComponent(String name, Component comp) {}
      
      public void removeLayoutComponent(Component comp) {}
      
      public Dimension preferredLayoutSize(Container parent)
        {
        // Lays the cakes out first so getPreferredSize, the lane's own method, reads current cake
        // bounds.
        layoutContainer(parent);
      
        return getPreferredSize();
        }

      public Dimension minimumLayoutSize(Container parent)
        {
        // Minimum equals preferred, which also redoes the layout.
        return preferredLayoutSize(parent);
        }
      
      public void layoutContainer(Container parent)
        {
        for (int i = 0; i < fWeddingCakes.size(); i++)
          layoutCake(i);
        }
      
      private void layoutCake(int index)
        {
        WeddingCake cake = (WeddingCake)fWeddingCakes.get(index);
        int x = 0;
        long startTime = fTimeUnits.getStartTime(cake.getTransactionData().getRootComponent());
        // Shift-aligned lanes move every cake left by the lane's shift, which keeps each cake's
        // spacing relative to the first one.
        if (isShiftAlignmentEnabled())
	  	{

          x = fZoom.timeStampToXValue(startTime - getShiftAlignmentValue()) - cake.getExpandButtonWidth();
	  	}
	  	else
	  	  {
          x = fZoom.timeStampToXValue(startTime) - cake.getExpandButtonWidth();
	  	  }
	  	
        // Every cake starts at y 4 with its preferred width plus segment padding; the loop below
        // may move it down.
        cake.setLocation(x, 4);
        cake.setSize(new Dimension(cake.getPreferredSize().width + CakeSegment.getPaddingWidth(), cake.getPreferredSize().height));

        // The first cake is never moved. For any later cake, each pass checks every earlier cake
        // and, on overlap, moves this cake down by that cake's height plus 3, repeating until a
        // pass finds no overlap. Each move is at least 3 pixels down. Example: A at y 4 and 20
        // high, with B overlapping it, moves B to y 27.
        boolean done = (index == 0);
        
        while (!done)
          {
          done = true;
          
          for (int i = 0; i < index; i++)
            {
            Rectangle otherCakeBounds = ((WeddingCake)fWeddingCakes.get(i)).getBounds();
              
            if (otherCakeBounds.intersects(cake.getBounds()))
              {
              Rectangle newBounds = cake.getBounds();
              
              // Add 3+ pixels to the Y-axis so that everybody on the swimlane is visible
              newBounds.translate(0, otherCakeBounds.height + 3);
              cake.setBounds(newBounds);
              done = false;
              }
            }
          }
        }
      }
    }
  //---------------------------------------------------------------------------
  }
//-----------------------------------------------------------------------------
