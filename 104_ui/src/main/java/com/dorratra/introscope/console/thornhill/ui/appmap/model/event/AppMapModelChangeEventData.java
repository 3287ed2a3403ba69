package com.dorratra.introscope.console.thornhill.ui.appmap.model.event;

import com.tomsawyer.util.event.TSSingleEventData;
import com.dorratra.introscope.appmap.common.graph.ApplicationGraph;

public class AppMapModelChangeEventData extends TSSingleEventData
{
	private static final long serialVersionUID = 6157853280374970496L;
	
	/**
	 * Constructor
	 * @param source
	 * @param oldObject
	 * @param newObject
	 */
	public AppMapModelChangeEventData(ApplicationGraph source, Object oldObject, Object newObject)
	{
		super(source, oldObject, newObject);
	}
	
	 /**
     * Returns the <code>ApplicationGraph</code> whose state has changed.
     * 
     * @return the <code>ApplicationGraph</code> whose state has changed.
     */
    public ApplicationGraph getSourceModel()
    {
    	{
    		// Returns null instead of throwing when the source is not an ApplicationGraph.
    		ApplicationGraph newModel = null;
        	
        	if (getSource() instanceof ApplicationGraph)
        		newModel = (ApplicationGraph) getSource();
        	
            return newModel;
    	}
    }
    
    public Object getOldObject()
    {
    	// Gives callers the replaced value that was passed to the constructor as oldObject.
    	return oldObject;
    }

}
