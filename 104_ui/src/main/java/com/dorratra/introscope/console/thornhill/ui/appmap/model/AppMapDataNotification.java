package com.dorratra.introscope.console.thornhill.ui.appmap.model;

import com.dorratra.apm.model.data.IApmEdge;
import com.dorratra.apm.model.data.IApmVertex;
import com.dorratra.apm.model.data.exception.TooManyRowsRetrievedException;
import com.dorratra.introscope.appmap.common.AppMapAndApmDataObjectBuilder;
import com.dorratra.introscope.appmap.common.graph.AAppMapGraph;
import com.dorratra.introscope.console.thornhill.ui.appmap.IDiagrammingTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.spec.server.appmap.IAppMapEdge;
import com.dorratra.introscope.spec.server.beans.apm.DataRetrievalFailureException;
import com.dorratra.introscope.spec.server.beans.apm.notification.AApmEdgeDataNotification;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * Routes edge subscription results for one type viewer either into its model or into its buffer,
 * depending on the viewer state. fID only labels the debug messages.
 */
public class AppMapDataNotification extends AApmEdgeDataNotification
{
	private final AAppMapGraph fModel;
	private final IModuleFeedbackChannel fFeedback;
	private final IDiagrammingTypeViewer fTypeView;
	private long fID;
    
	public AppMapDataNotification(IDiagrammingTypeViewer typeView, AAppMapGraph model, IModuleFeedbackChannel feedback, long id)
	{
		fTypeView = typeView;
		fModel = model;
		fFeedback = feedback;
		fID = id;
	}

	/**
	 * Iterates through a collection of {@code IApmEdge} and converts them into
	 * {@code IAppMapEdge} objects.
	 * 
	 * @param edges Collection of {@code IApmEdge} to convert.
	 * @return Array of {@code IAppMapEdge}.
	 */
	private IAppMapEdge[] createAppMapEdges(Collection <? extends IApmEdge> edges)
	{
		// The array is sized from size() before iterating and keeps the collection's iteration
		// order; an empty collection gives an empty array.
		IAppMapEdge[] ret = new IAppMapEdge[edges.size()];
		Iterator<? extends IApmEdge> iter = edges.iterator();
		int count = 0;
		while(iter.hasNext())
		{
			IApmEdge current = iter.next();
			ret[count] = AppMapAndApmDataObjectBuilder.buildAppMapEdge(current);
			count++;
		}
		
		return ret;
	}
	
	@Override
	public void handleEdges(Collection <? extends IApmEdge> edges) throws ConnectionException
	{
		if(fFeedback.isDebugEnabled())
		{
			String message = Messages.getString("AppMapDataNotification.DebugSubscriptionReceived",
					                             Long.valueOf(fID),
					                             Integer.valueOf(edges.size()),
					                             new Date(System.currentTimeMillis()));
			fFeedback.debug(message);
		}

		// Edges that arrive while the viewer is not accepting them and no initial retrieval is
		// running are buffered. The incremental load banner is shown instead of redrawing.
		if (!fTypeView.isAcceptingEdges() && !fTypeView.isInitialRetrievalInProgress()) 
		{
			fTypeView.bufferEdges(edges.toArray(new IApmEdge[edges.size()]));
			
			// Toggle on the incremental load banner here
			if ( !fTypeView.isBannerDisplayed() ) 
			{
				fTypeView.setBannerVisible(true);
			}
			else if ( fTypeView.isBannerDisplayed() && !fTypeView.isAcceptingEdges()) 
			{
			   fTypeView.setBannerVisible(true);
			}
		}
		else
		{
			// If the initial perspectives have not yet been built, go ahead and buffer and
			// don't try to build a model or else that won't work since layout will
			// not yet be able to be accomplished until vertices are retrieved.
			// Queries can/do return edges before vertices and seeing as it is more
			// expensive to retrieve vertices vs edges, return edges first. This data
			// will just be buffered until such time as the perspectives are created
			// and the vertices retrieved.
			if (!fTypeView.isPerspectiveBuildInProgress() && fTypeView.isShowing()) 
			{
				// Only add if the initial perspective building has completed, otherwise buffer the edges.
				// That will trigger a rebuilding of the initial perspective upon receipt.
				fTypeView.addEdgesToModel(edges.toArray(new IApmEdge[edges.size()]), true);
				// Once this flag is cleared, any later batch that arrives while the viewer is not
				// accepting edges takes the banner path above.
				fTypeView.setInitialRetrievalInProgress(false);
			}
			else 
			{
				// May need to buffer edges because The initial perspective building is in
				// progress or TypeViewer is not active.
				fTypeView.bufferEdges(edges.toArray(new IApmEdge[edges.size()]));
			}
		}
	}

	@Override
	public void handleUpdatedEdges(Collection <? extends IApmEdge> edges) throws ConnectionException
	{
		if (fFeedback.isDebugEnabled()) 
		{
			String message = Messages.getString("AppMapDataNotification.DebugSubscriptionReceivedUpdate",
                                                 Long.valueOf(fID),
                                                 Integer.valueOf(edges.size()));
			fFeedback.debug(message);
		}

		// Anticipate a long wait period for tracking purposes.
		long startTime = System.currentTimeMillis();
		// Holding the viewer lock keeps this add or buffer in step with other holders of the lock.
		// The first debug line reports the wait for the lock, in milliseconds.
		synchronized (fTypeView.getLock()) 
		{
			fFeedback.debug(Messages.getString("AppMapDataNotification.DebugTypeviewerLock",
                                                 Long.valueOf(fID),
                                                 Long.valueOf(System.currentTimeMillis() - startTime)));

			// The timer is restarted so that the second timing covers only the add or buffer, not
			// the wait for the lock.
			startTime = System.currentTimeMillis();
			fFeedback.debug(Messages.getString("AppMapDataNotification.DebugBuildingLogicalModel",
			                                     Long.valueOf(fID)));

            // Adding updated stuff because we need the layout and it might not have been performed yet.
            // Only add if the initial perspective building has completed, otherwise buffer the edges.
            // That will trigger a rebuilding of the initial perspective upon receipt.
            
			// May need to buffer edges because The initial perspective building is in
			// progress or TypeViewer is not active.
            if (!fTypeView.isPerspectiveBuildInProgress() && fTypeView.isShowing()) 
            {
                // Unlike handleEdges, updates skip the accepting-edges check and never show the
                // banner.
                fTypeView.addEdgesToModel(edges.toArray(new IApmEdge[edges.size()]), true);
                fTypeView.setInitialRetrievalInProgress(false);
            }
            else 
            {
                fTypeView.bufferEdges(edges.toArray(new IApmEdge[edges.size()]));
            }
            
			fFeedback.debug(Messages.getString("AppMapDataNotification.DebugBuiltLogicalModel",
                                                     Long.valueOf(fID),
                                                     Long.valueOf(System.currentTimeMillis() - startTime)));
		}
	}
	
	@Override
	public void handleUpdatedVertices(Collection <? extends IApmVertex> vertices) throws ConnectionException
	{
		super.handleUpdatedVertices(vertices);
	}
	
	@Override
	public void queryComplete() throws ConnectionException
	{
		// Completion is only logged; buffered edges are not flushed here.
		fFeedback.debug(Messages.getString("AppMapDataNotification.DataModelUpdateStatus_Log"));
	}

	@Override
	public void reportException(Exception e) throws ConnectionException
	{
		fFeedback.debug(Messages.getString("AppMapDataNotification.DataModelUpdateException_Log"));
		// Only these two failure types reach the viewer. Any other exception is only logged at
		// debug level.
		if(e instanceof DataRetrievalFailureException)
		{
			fTypeView.handleDBError();
		}
		else if (e instanceof TooManyRowsRetrievedException)
		{
			fTypeView.handleTooManyRowsRetrievedException();
		}
	}
	
	@Override
	public void closing() throws ConnectionException
	{
		fFeedback.debug(Messages.getString("AppMapDataNotification.ConnectionCloseMessage_Log"));
		
	}
}
