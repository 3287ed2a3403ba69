/*
 * Adds six historical actions to the generic figure selectable for a historical graph figure. The
 * constructor caches the figure's viewer and that viewer's zoom stack. hasAction reports the six
 * keys while the figure is valid. getAction tries the historical lookup first and falls back to
 * the inherited lookup only when that returns null. Once the figure is invalid, the historical
 * lookup returns a disabled placeholder for every key, so the inherited lookup is never reached.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import CH.ifa.draw.framework.DrawingView;

import com.dorratra.introscope.ui.dataviewer.historical.HistoricalGraphMetricViewer;
import com.dorratra.introscope.ui.dataviewer.historical.HistoricalGraphMetricViewerFigure;
import com.dorratra.ui.ZoomStack;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.jhotdraw.FigureAlreadyReleasedException;

import java.awt.event.ActionEvent;

/**
 * Selectable for historical graph figures that adds the historical refresh
 * and zoom actions of the figure's viewer.
 */
public class HistoricalGraphSelectable extends IntroscopeFigureSelectable {
    
    private HistoricalGraphMetricViewer fHistoricalGraphMetricViewer;
    private ZoomStack fZoomStack = null;
    
    public HistoricalGraphSelectable(HistoricalGraphMetricViewerFigure figure, DrawingView owningDrawingView)
		throws FigureAlreadyReleasedException {
        super(figure, owningDrawingView);
        
        HistoricalGraphMetricViewerFigure historicalFigure = figure;
        // The cast throws ClassCastException if the figure's viewer is not a
        // HistoricalGraphMetricViewer.
        fHistoricalGraphMetricViewer = (HistoricalGraphMetricViewer)historicalFigure.getHistoricalMetricViewer();
        
        // Taken once here, so every zoom action created later is handed this same stack instance.
        fZoomStack = fHistoricalGraphMetricViewer.getZoomStack();
	}
    
    public boolean hasAction(String actionKey) {
        
		if (!isValid(getFigure()))
		{
			return false;
		}
        
        // actionKey must be non-null, since equals is called on it directly; these six keys must
        // match the branches in getHistoricalAction, or a key answered here would get null there
        // and fall through to the inherited lookup.
        if(actionKey.equals("HistoricalRefreshActionKey") ||
        		actionKey.equals("HistoricalZoomInActionKey") ||
        		actionKey.equals("HistoricalZoomOutActionKey") ||
        		actionKey.equals("HistoricalZoomToDataActionKey") ||
        		actionKey.equals("HistoricalZoomAllTheWayOutActionKey") ||
        		actionKey.equals("SetTimeRangeFromZoom")) {
            return true;
        }
        
        return super.hasAction(actionKey);
    }

    public IExtendedAction getAction(String actionKey) {
        // Null here means the figure is valid and the key is not one of the six historical keys.
        IExtendedAction action = getHistoricalAction(actionKey);
		if (action == null)
		{
			action = super.getAction(actionKey);
		}
		return action;	
    }

    private IExtendedAction getHistoricalAction(String actionKey) {
    	
    	if (!isValid(getFigure()))
		{
			// A disabled no-op action rather than null, so callers of getAction never receive null
			// for a released figure.
			return new DummyAction();
		}
        
        IExtendedAction action = null;
        
        if (actionKey.equals("HistoricalRefreshActionKey")) {
            // The viewer's existing refresh action is reused, while each zoom branch below creates
            // a new action bound to its key and the shared zoom stack.
            action = getHistoricalViewer().getRefreshAction();
        }
        else if (actionKey.equals("HistoricalZoomInActionKey")) {
            action = getHistoricalViewer().createZoomInAction("HistoricalZoomInActionKey", getZoomStack());
        }
        else if (actionKey.equals("HistoricalZoomOutActionKey")) {
            action = getHistoricalViewer().createZoomOutAction("HistoricalZoomOutActionKey", getZoomStack());
        }
        else if (actionKey.equals("HistoricalZoomToDataActionKey")) {
            action = getHistoricalViewer().createZoomToDataAction("HistoricalZoomToDataActionKey", getZoomStack());
        }
        else if (actionKey.equals("HistoricalZoomAllTheWayOutActionKey")) {
            action = getHistoricalViewer().createZoomAllTheWayOutAction("HistoricalZoomAllTheWayOutActionKey", getZoomStack());
        }
        else if (actionKey.equals("SetTimeRangeFromZoom")) {
            action = getHistoricalViewer().createSetTimeRangeFromZoomAction("SetTimeRangeFromZoom", getZoomStack());
        }
        
        return action;
    }
    
    private ZoomStack getZoomStack() {
        return fZoomStack;
    }
    
    private HistoricalGraphMetricViewer getHistoricalViewer() {
    	return fHistoricalGraphMetricViewer;
    }
    
	/**
	 * Placeholder that is disabled at construction and does nothing when triggered.
	 */
	private static class DummyAction extends AOneWayExtendedAction
	{
		private static final long serialVersionUID = -586200068985561082L;

		public DummyAction()
		{
			setEnabled(false);
			setIsProducer(true);
		}
		
		protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException { }
	}
}
