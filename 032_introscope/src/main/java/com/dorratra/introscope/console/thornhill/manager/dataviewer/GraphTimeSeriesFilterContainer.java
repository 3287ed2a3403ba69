package com.dorratra.introscope.console.thornhill.manager.dataviewer;

import com.dorratra.introscope.console.thornhill.manager.dataviewer.filter.IGraphTimeSeriesFilterParameter;
import com.dorratra.introscope.spec.metric.Metric;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * A class that is used to hold the various
 * filters for a DataViewer instance.
 * 
 */
public class GraphTimeSeriesFilterContainer implements Cloneable,Serializable{

	private static final long serialVersionUID = -5086796983468625119L;
	private Metric[]  fMetrics;
	/**
	 * Maps each producer to its IGraphTimeSeriesFilterParameter[]; keys match by the producer's
	 * equals and hashCode.
	 */
	private HashMap fFilters = new HashMap(  );
	private ArrayList fProducersList;
	private boolean fListenToAllProducers;
	private boolean fNeedsMetricFiltersSet;
	/**
	 * True only after the metrics constructors or setMetricFilter. clone() carries fMetrics over
	 * only when this is true.
	 */
	private boolean fIsUsingDefaultOptions;
	
	/**
	 * The DV will listen to all producers unless some are selected or
	 * some metrics selected.
	 * 
	 */
   public GraphTimeSeriesFilterContainer () { 
	   // fMetrics and fProducersList stay null here.
	   fListenToAllProducers = true;
	   fNeedsMetricFiltersSet = false; 
	   fIsUsingDefaultOptions = false;
   }
   
   /**
    * This indicates the filters are all default and need to be
    * sent into the GraphTimeSeriesService with the metrics that
    * have been chosen by the user.
    * @param metrics Metric[]  -- Could be null
    * 
    */
   public GraphTimeSeriesFilterContainer (Metric[]  metrics) { this (metrics,false);}

   /**
    * Constructor
    * @param metrics Metric[] -- Could be null
    * @param needsFiltersSet boolean - to indicate that this will need to have the 
    * metrics filters set
    */
   public GraphTimeSeriesFilterContainer (Metric[]  metrics,boolean needsFiltersSet) { 
	   fMetrics = metrics;   
	   fListenToAllProducers = true;
	   fNeedsMetricFiltersSet = needsFiltersSet;
	   fIsUsingDefaultOptions = true;
   }
   
   /**
    * Constructor to call when the GraphTimeSeries is restricted to one or more
    * data producers.
    * 
    * @param producers IGraphTimeSeriesDataProducer[]
    * 
    */
   public GraphTimeSeriesFilterContainer(IGraphTimeSeriesDataProducer[] producers){
	   fListenToAllProducers = false;
	   // Copied into a new ArrayList, so later list changes do not write through to the caller's
	   // array.
	   fProducersList = new ArrayList(Arrays.asList(producers));
	   fNeedsMetricFiltersSet = false;
	   fIsUsingDefaultOptions = false;
   }
   
	/**
	 * Returns whether the dataViewer listens to all producers.
	 * 
	 * @return boolean of whether the dataViewer listens to all producers.
	 */
	public boolean isListeningToAllProducers(){
		
		return fListenToAllProducers;
	}
	
	/**
	 * Method to determine if the data viewer retrieves data from the given producer.
	 * @param producer - Data producer of interest
	 * @return <code>true</code> if the data viewer listens to the given producer.
	 */
	public boolean isListeningToProducer(IGraphTimeSeriesDataProducer producer){
		
		if(isListeningToAllProducers()){
			
			return true;
		}
		
		// Not listening to all producers and no list ever set: nothing matches.
		if(fProducersList == null){
			return false;
		}
		
		return fProducersList.contains(producer);
	}
	
	/**
	 * Set to listen to all producers.
	 */
	public synchronized void setAsListenToAllProducers(){
		
		fListenToAllProducers = true;
		
		if(fProducersList != null){
			// Cleared rather than nulled, so getProducersToListen() then returns an empty array.
			fProducersList.clear();
		}
	}
	
	/**
	 * Method to listen to specific producers of data.
	 * @param producers - Array of producers that the data viewer listens to.
	 */
	public synchronized void setProducersToListen(IGraphTimeSeriesDataProducer[] producers){
		
		fListenToAllProducers = false;
		fIsUsingDefaultOptions = false;
		
		if(fProducersList != null){
			fProducersList.clear();
		}
		else{
			fProducersList = new ArrayList();
		}
		
		for(int aCounter = 0; aCounter < producers.length; aCounter ++){
			
			fProducersList.add(producers[aCounter]);
		}
	}
	
	/**
	 * Method to retrieve the producers to listen for data.
	 * 
	 * @return Array of producers
	 */
	public IGraphTimeSeriesDataProducer[] getProducersToListen(){
		
		if(fProducersList == null){
			
			return new IGraphTimeSeriesDataProducer[0];
		}
		else{
			
			// Returns a new array; changing it does not alter the stored list.
			return (IGraphTimeSeriesDataProducer[])fProducersList.toArray( new IGraphTimeSeriesDataProducer[0] );
		}
	}
	
   /**
    * Return the metric filters.
    * This method can return null if the there are no filters.
    * @return An array of Metrics or null
    */ 
	public Metric[] getMetricFilter() {
		return fMetrics;
	}

	 /**
    * Set the metrics filter.  
    *@param metrics Array of metrics to set the Filter to.  
    */
	public void setMetricFilter(Metric[]  metrics) {
		// Switching to a metric filter resets to all producers and drops every per-producer
		// filter.
		fMetrics = metrics; 
		fNeedsMetricFiltersSet = false;
		fIsUsingDefaultOptions = true;
		
		/* The DV listens to all producers by default */
		fListenToAllProducers = true;
		
		/*Remove any references to previously set producer lists */
		if(fProducersList != null){
			
			fProducersList.clear();
		}
		
		/*Remove any references to previously set filters */
		fFilters.clear();
	}
	
	/**
	 * Tells this object whether it's metrics filters have been set.  
	 * This will need to be set when the filter is created before
	 * any metrics have been chosen.  Once metrics have been chosen
	 * this should be set to false and then set them to the Filters
	 * that have been created.
	 * @return boolean 
	 */
	public boolean needsMetricFiltersSet(){
		return fNeedsMetricFiltersSet;
	}
	
	/**
	 * Tells the FilterContainer that the filter has been set with chosen 
	 * metrics for the service filter
	 * @param v boolean 
	 */ 
	protected void setNeedsMetricFiltersSet(boolean v){
		fNeedsMetricFiltersSet = v;
	}
	
	/**
	 * Indicates that there are filters for the producer passed in
	 * 
	 * @param producer IGraphTimeSeriesDataProducer
	 * @return boolean
	 */
	public boolean hasFiltersForProducer(IGraphTimeSeriesDataProducer producer){
		// A producer mapped to a null array counts as having no filters here, yet still counts
		// toward hasProducerFilters().
		if(fFilters.get( producer ) != null){
			return true;
		}
		return false;
	}
	
	/**
	 * Indicates that there is at least one set of producer filters
	 * @return boolean
	 */
	public boolean hasProducerFilters(){
		if(fFilters.size()>0)
			return true;
		return false;
	}

	/**
	 * Get an array of all the filters that have been set for a given producer.
	 * 
	 * @param producer IGraphTimeSeriesDataProducer
	 * @return An array of IGraphTimeSeriesFilterParameters with zero-length or higher.  Never null.
	 */ 
	public IGraphTimeSeriesFilterParameter[] getFiltersForProducer(IGraphTimeSeriesDataProducer producer){
		
		IGraphTimeSeriesFilterParameter[] filters = (IGraphTimeSeriesFilterParameter[]) null;
		
		filters = (IGraphTimeSeriesFilterParameter[]) fFilters.get( producer );
		
		if(filters != null){
			
			// The stored array itself is returned, so changes to its elements alter this
			// container's filters.
			return filters;
		}
		else{
			
			return new IGraphTimeSeriesFilterParameter[0]; 
		}
	}

	/**
	 * Store a filter for a producer.
	 * 
	 * @param producer IGraphTimeSeriesDataProducer
	 * @param filters The array of filters to set for the producer.  Overwrites any filters that are there.
	 */
	public void setFiltersForProducer(IGraphTimeSeriesDataProducer producer,IGraphTimeSeriesFilterParameter[] filters){
		// Replaces any earlier array for an equal producer key.
		fFilters.put(producer,filters);
	}
	
	/**
	 * Returns whether the DV is using the default options.
	 * 
	 * @return boolean of whether of the DV is using the default options.
	 */
	public synchronized boolean isUsingDefaultOptions(){
		
		return fIsUsingDefaultOptions;
	}
	
	/**
	 * Overriding the clone to keep a set of filters and metrics 
	 * independent of the other.
	 */
	@Override
	public synchronized Object clone(){
		
		// Built from constructors rather than super.clone(). In default mode the metrics array is
		// shared by reference; otherwise the clone has no metrics. Filter arrays are shared by
		// reference, and a null mapping becomes an empty array.
		GraphTimeSeriesFilterContainer clone = null;
		
		if(isListeningToAllProducers()){
			
			if(isUsingDefaultOptions()){
				
				clone = new GraphTimeSeriesFilterContainer(fMetrics);
			}
			else{
				
				clone = new GraphTimeSeriesFilterContainer();
			}
		}
		else{
			
			clone = new GraphTimeSeriesFilterContainer(getProducersToListen());
		}
		// Restores the flag, since the constructors used above set it to false.
		clone.setNeedsMetricFiltersSet( needsMetricFiltersSet() );
    	
		//Add all the filters from the given container, to the cloned container.
		Set producerSet = fFilters.keySet();
    	Iterator iterator = producerSet.iterator();
    	
    	while(iterator.hasNext()){
    		
    		IGraphTimeSeriesDataProducer producer = (IGraphTimeSeriesDataProducer)iterator.next();
    		
    		clone.setFiltersForProducer(producer, getFiltersForProducer( producer ));
    	}
    	
    	return clone;
		
	}
}
