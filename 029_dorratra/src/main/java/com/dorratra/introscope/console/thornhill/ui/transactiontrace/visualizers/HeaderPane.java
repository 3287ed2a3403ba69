/*
 * Holds a header panel made by HeaderViewTitleComponentPairsPanel from event data, at the west of
 * a border layout, and rebuilds it whenever data or time units change. Constructors given data
 * build the panel at once; the others leave the pane empty until setData. reset discards the
 * children and rebuilds from the stored data, localizer and units helper.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers;

import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TimeUnitsHelper;
import com.dorratra.introscope.spec.server.beans.event.IEventData;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class HeaderPane extends JPanel
{
	private static final long serialVersionUID = -15385189857785871L;
	private IEventData[] fData;
  private final IStringLocalizer fLocalizer;
  private TimeUnitsHelper fTimeUnits;
	
	public HeaderPane(IEventData[] data, IStringLocalizer localizer)
	{
    setLayout(new BorderLayout());
		fData = data;
		fLocalizer = localizer;
		fTimeUnits = new TimeUnitsHelper();
		
		add(HeaderViewTitleComponentPairsPanel.createHeaderViewTitleComponentPairsPanel(fLocalizer, fData, fTimeUnits), BorderLayout.WEST);
	}
	
	/**
	 * The panel is built inside this(data, localizer) with a fresh TimeUnitsHelper before
	 * unitsHelper is stored, so it shows default units until the next reset.
	 */
	public HeaderPane(IEventData[] data, IStringLocalizer localizer, TimeUnitsHelper unitsHelper) {
		this(data, localizer);
		fTimeUnits = unitsHelper;
	}

	public HeaderPane(IStringLocalizer localizer)
  {
    setLayout(new BorderLayout());
    fLocalizer = localizer;
    fTimeUnits = new TimeUnitsHelper();
  }
	
	public HeaderPane(IStringLocalizer localizer, TimeUnitsHelper unitsHelper) {
		this(localizer);
		fTimeUnits = unitsHelper;
	}
  
  public void setData(IEventData[] transactionTraceData)
  {
    fData = transactionTraceData;
    reset();
  }
  
  public void reset()
  {
    removeAll();
    add(HeaderViewTitleComponentPairsPanel.createHeaderViewTitleComponentPairsPanel(fLocalizer, fData, fTimeUnits), BorderLayout.WEST);
  }
  
  public void changeHeaderPaneTimeUnits(long units) {
  	// The helper is changed in place; when it was passed in through a constructor, the caller
  	// holding it sees the new units as well.
  	fTimeUnits.setTimeUnits(units);
  	reset();
  }
}
