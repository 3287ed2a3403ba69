/*
 * Receives ongoing-query callbacks and forwards each one to a single IMetricTreeNotification,
 * turning every Collection into an IAgentMetricTreeItem array. A caller that wants only paths
 * passes an IMetricPathsNotification instead. That listener is wrapped in an adapter that converts
 * items to MetricPrefix values, drops metric leaves, ignores change events and does not forward
 * empty batches.
 */
package com.dorratra.introscope.spec.server.beans.metricpath;

import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.descriptor.ESEResourceIntrinsics;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.postoffice.PostOffice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class MetricPathNotification extends AQueryNotification
{
	private static final long serialVersionUID = -5205046768866291471L;

	/**
	 * Not final, because the no-argument deserialization constructor leaves it unset.
	 */
	private IMetricTreeNotification fNotification;


	/**
	 * Do not use this constructor. It exists only for deserialization.
	 */
	@Deprecated
	public MetricPathNotification()
	{
		/* do nothing */
	}

	public MetricPathNotification(PostOffice po, IMetricPathsNotification notification)
	{
		super(po);
		fNotification = new DelegatingMetricPathsNotificationAdapter(notification);
	}

	public MetricPathNotification(PostOffice po, IMetricTreeNotification notification)
	{
		super(po);
		fNotification = notification;
	}


	public void dataAdded(Collection dataset) throws ConnectionException
	{
		// Every element of the collection must be an IAgentMetricTreeItem, or toArray fails with
		// ArrayStoreException.
		fNotification.itemsAdded((IAgentMetricTreeItem[])dataset.toArray(new IAgentMetricTreeItem[dataset.size()]));
	}

	public void dataChanged(Collection dataset) throws ConnectionException
	{
		fNotification.itemsChanged((IAgentMetricTreeItem[])dataset.toArray(new IAgentMetricTreeItem[dataset.size()]));
    }

	public void dataRemoved(Collection dataset) throws ConnectionException
	{
		fNotification.itemsRemoved((IAgentMetricTreeItem[])dataset.toArray(new IAgentMetricTreeItem[dataset.size()]));
	}

	public void initialMatchesFinished() throws ConnectionException
	{
		fNotification.initialMatchesFinished();
	}

	public void noticeException(Exception e) throws ConnectionException
	{
		fNotification.noticeException(e);
	}

	/**
	 * Keeps the input order and skips metric items, so three items of which one is a metric yield
	 * two prefixes. Each non-metric item is cast to ESEResourceIntrinsics, so any other non-metric
	 * type fails with ClassCastException.
	 */
	public static final MetricPrefix[] convertItemsToPaths(IAgentMetricTreeItem[] items)
	{
		List<MetricPrefix> prefixes = new ArrayList<MetricPrefix>(items.length);

		for (IAgentMetricTreeItem element : items)
        {
	        if (!element.isMetric())
	        {
	        	final ESEResourceIntrinsics path = (ESEResourceIntrinsics) element;
	        	prefixes.add(MetricPrefix.getMetricPrefix(path.getAgent(), path.getResource()));
	        }
        }
		return prefixes.toArray(new MetricPrefix[prefixes.size()]);
    }

	private class DelegatingMetricPathsNotificationAdapter implements IMetricTreeNotification
	{
		private final IMetricPathsNotification fMetricPathsNotification;

		public DelegatingMetricPathsNotificationAdapter(IMetricPathsNotification notification)
		{
			this.fMetricPathsNotification = notification;
		}

		public void initialMatchesFinished() throws ConnectionException
		{
			fMetricPathsNotification.initialMatchesFinished();
		}

		public void noticeException(Exception e) throws ConnectionException
		{
			fMetricPathsNotification.noticeException(e);
		}

		public void itemsAdded(IAgentMetricTreeItem[] paths) throws ConnectionException
		{

			MetricPrefix[] prefixes = convertItemsToPaths(paths);

			// A batch made only of metric items produces no paths and no callback.
			if (prefixes.length > 0)
			{
				fMetricPathsNotification.pathsAvailable(prefixes);
			}
		}

		/**
		 * A paths listener gets only availability events, so change events are discarded here.
		 */
		public void itemsChanged(IAgentMetricTreeItem[] paths) throws ConnectionException
		{
		}

		public void itemsRemoved(IAgentMetricTreeItem[] paths) throws ConnectionException
		{
			MetricPrefix[] prefixes = convertItemsToPaths(paths);

			if (prefixes.length > 0)
			{
				fMetricPathsNotification.pathsUnavailable(prefixes);
			}
		}



	}


}
