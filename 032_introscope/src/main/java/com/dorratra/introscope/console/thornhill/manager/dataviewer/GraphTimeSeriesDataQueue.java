package com.dorratra.introscope.console.thornhill.manager.dataviewer;

import java.util.ArrayList;

/**
 * 
 * This class is responsible for maintaining queues of data points for each metric.
 */
public class GraphTimeSeriesDataQueue{
	
	// The metric identifier of this list of data points.
	private Object fMetricIdentifier;
	
	// The metric string of this list of data points.
	private String fMetricString;
	
	// The producer for this data queue.
	private IGraphTimeSeriesDataProducer fProducer;
	
	// The list of data points.
	private ArrayList fQueue = new ArrayList();
	
	/** Public constructor.
	 *
	 * @param theMetricIdentifier - the metric identifier of this list of data points.
	 * @param theMetricString - the metric string of this list of data points.
	 * @param theProducer - the producer implementation for the data.
	 */
	public GraphTimeSeriesDataQueue(Object theMetricIdentifier, String theMetricString, IGraphTimeSeriesDataProducer theProducer){
		fMetricIdentifier = theMetricIdentifier;
		fMetricString = theMetricString;
		fProducer = theProducer;
	}
	
	/** Returns whether the data point queue is empty.
 	 *
	 * @return <code>true</code> if the queue is empty.
	 */
	public boolean isEmpty(){
		if( fQueue.size() == 0)
			return true;
		return false;
	}
	
	/** Returns the size of the data point queue.
 	 *
	 * @return int - the size of the data point queue.
	 */
	public int size(){
		return fQueue.size();
	}
	
	/** Returns the next value on the queue without removing it.
	 *
	 * @return AGraphTimeSeriesDataPoint - the next date point in the queue.
	 */
	public synchronized AGraphTimeSeriesDataPoint element(){
		// Throws IndexOutOfBoundsException on an empty queue; peek() returns null instead.
		return (AGraphTimeSeriesDataPoint)fQueue.get(0);
	}
	
	/** Inserts the specified element into this queue if it is possible to do so immediately without violating capacity restrictions.
	 *
	 * @param theDataPoint - the data point to add to the queue.
	 * @return <code>true</code> if the element was added to this queue, else <code>false</code>.
	 */
	public synchronized boolean offer(AGraphTimeSeriesDataPoint theDataPoint){
		
		boolean offerSucess = true;
		
		try{
			// The list has no capacity limit, so false is returned only if add throws.
			fQueue.add(theDataPoint);
		}
		catch(Exception theException){
			offerSucess = false;
		}
		
		return offerSucess;
	}
	
	/** Returns the next value on the queue without removing it, or null if this queue is empty.
	 *
	 * @return AGraphTimeSeriesDataPoint - the next date point in the queue, returns <code>null</code> if the queue is empty.
	 */
	public synchronized AGraphTimeSeriesDataPoint peek(){
		
		if(fQueue.size() == 0)
			return null;
		
		return (AGraphTimeSeriesDataPoint)fQueue.get(0);
	}
	
	/** Returns an array containing all of the elements in this queue.
	 *
	 * @return AGraphTimeSeriesDataPoint[] - the data points in the queue.
	 */
	public synchronized AGraphTimeSeriesDataPoint[] toArray(){
		
		if(fQueue.size() == 0)
			return new AGraphTimeSeriesDataPoint[0];
		
		// Returns a new array; changing it does not alter the queue.
		AGraphTimeSeriesDataPoint[] dataPoints = (AGraphTimeSeriesDataPoint[])fQueue.toArray( new AGraphTimeSeriesDataPoint[0] );
		return dataPoints;
	}
	
	/** Retrieves and removes the head of this queue, or returns null if this queue is empty.
	 *
	 * @return AGraphTimeSeriesDataPoint - the first element or <code>null</code> if empty.
	 */
	public synchronized AGraphTimeSeriesDataPoint poll(){
		
		if(fQueue.size() == 0)
			return null;
		
		// The head is index 0 and offer() appends at the end, giving first-in, first-out order.
		// Removing index 0 shifts every remaining element.
		AGraphTimeSeriesDataPoint dataPoint = (AGraphTimeSeriesDataPoint)fQueue.get(0);
		fQueue.remove(0);
		
		return dataPoint;
	}
	
	/** Retrieves and removes the head of this queue. Unlike poll, this method throws an exception if this queue is empty.
	 *
	 * @return AGraphTimeSeriesDataPoint - the first element.
	 */
	public synchronized AGraphTimeSeriesDataPoint remove(){
		
		// On an empty queue, get(0) throws IndexOutOfBoundsException.
		AGraphTimeSeriesDataPoint dataPoint = (AGraphTimeSeriesDataPoint)fQueue.get(0);
		fQueue.remove(0);
		
		return dataPoint;
	}
	
	/** Removes and returns all elements in the queue, or returns an empty array if the queue is empty.
	 *
	 * @return AGraphTimeSeriesDataPoint - the enties poped off the queue.
	 */
	public synchronized AGraphTimeSeriesDataPoint[] pollAll(){
		
		if(fQueue.size() == 0){
			
			return new AGraphTimeSeriesDataPoint[0];
		}
		
		// Copy and clear happen under the same monitor as offer(), so a point offered meanwhile
		// cannot be cleared without being returned.
		AGraphTimeSeriesDataPoint[] dataPoints = (AGraphTimeSeriesDataPoint[])fQueue.toArray( new AGraphTimeSeriesDataPoint[0] );
		fQueue.clear();
		
		return dataPoints;
	}
	
	
	/** Returns the metric ID associated with this data queue.
	 *
	 * @return Object - the metric identifier.
	 */
	public Object getMetricIdentifier(){
		
		return fMetricIdentifier;
	}
	/** Returns the metric String associated with this data queue.
	 *
	 * @return String - the metric.
	 */
	public String getMetricString(){
		
		return fMetricString;
	}
	/** Returns the producer associated with the data points.
	 *
	 * @return IGraphTimeSeriesDataProducer - the producer associated with the data points.
	 */
	public IGraphTimeSeriesDataProducer getProducer(){
		
		return fProducer;
	}
}
