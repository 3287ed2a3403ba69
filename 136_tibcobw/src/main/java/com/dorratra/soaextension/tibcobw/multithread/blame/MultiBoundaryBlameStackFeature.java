/*
 * Tracks which frontend component belongs to each correlation ID and keeps the pairs in the shared
 * MultiThreadBoundaryCollector. setFrontBoundary must run before enable, because enable records
 * whatever fFrontEndComponent holds at that moment, which is null if it was never set.
 * updateCorrelationInfo moves a frontend entry from an old ID to a new one.
 */
package com.dorratra.soaextension.tibcobw.multithread.blame;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class MultiBoundaryBlameStackFeature implements IMultiThreadFeature
{
	private String fFrontEndComponent;
	
	/**
	 * Each constructor stores the new instance here, so instance.get() on a thread returns the
	 * last instance built on that thread.
	 */
	public static ThreadLocal instance = new ThreadLocal();
    private IModuleFeedbackChannel fLogger;
    private boolean isDebugEnabled = false;
    
    public MultiBoundaryBlameStackFeature()
	{
		instance.set(this);
		fLogger = TibcoBWUtils.getLogger();
		// The debug state is read once, so later changes to the logger level are not seen by this
		// instance.
		isDebugEnabled = fLogger.isDebugEnabled();
	}
	
	public MultiThreadBoundaryCollector getCollector()
	{
		return MultiThreadBoundaryCollector.getCollector();
	}

	public void enable(String correlationID) 
	{
		// An ID that already has a frontend keeps it; only IDs without one get the current
		// component.
		if(!isFrontendAvailable(correlationID))
			getCollector().addFrontend(correlationID,fFrontEndComponent);
	}

	public void onAfterPop(BlameStackFeatureStackEntry poppedEntry,BlameStackFeatureStackEntry newTopEntry) 
	{	
	}

	public void onBeforePush(BlameStackFeatureStackEntry entry)
	{
	}

	public void registerMultiBoundaryError()
	{		
	}

	public boolean registeredError() 
	{
		return false;
	}

	public void reset() 
	{			
	}

	public void setEndBoundary(String component) 
	{
	}

	public void setFrontBoundary(String component) 
	{
		fFrontEndComponent = component;
		if(isDebugEnabled)
			fLogger.debug("Tibco Frontend Component:  "+component);
	}
	
	public boolean isFrontendAvailable(String correlationID)
	{
		return getCollector().isFrontendAvailable(correlationID);
	}

	public void tearDown() 
	{		
	}

	public String getFrontendComponent() 
	{
		return fFrontEndComponent;
	}
	
	public void updateCorrelationInfo(String prevCorID, String newCorID)
	{
		// If either ID is null or blank, the collector is left untouched.
		if(newCorID==null || newCorID.trim().length()==0 || prevCorID==null || prevCorID.trim().length()==0)
				return;
		// A frontend already on the new ID wins over the old one. For example, with old "A" mapped
		// to "X" and new "B" unset, B gets "X" and then A is removed.
		String frontend2 = getCollector().getFrontend(newCorID);
		if( frontend2!=null)
			getCollector().addFrontend(newCorID,frontend2);
		else
		{
			String frontend1 = getCollector().getFrontend(prevCorID);
			if( frontend1!=null)
				getCollector().addFrontend(newCorID,frontend1);
		}
		// The old ID is removed in both branches, even when neither ID had a frontend.
		getCollector().removeFrontend(prevCorID);
	}
	
}
