/*
 * Keeps a weakly referenced set of managed threads and, on each heartbeat tick, publishes how many
 * are alive per thread class name plus a JVM-wide live-thread count as average metrics. The
 * constructor registers a counting behavior with the agent's thread-monitor heartbeat and a hot
 * configuration property that can change the set size limit. Calls to add and remove change the
 * set under the monitor lock. The heartbeat copies the set under that lock, walks the copy, and
 * calls remove for entries that are null or no longer alive. If the agent could not be obtained
 * when the class loaded, the constructor returns early and add ignores every thread.
 */
package com.dorratra.introscope.agent.probe.lang;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.adt.WeakHashSet;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.wilyassert.Assertion;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ThreadMonitor {
  
  private final WeakHashSet fThreads;  
  /**
   * Set only by the static block when the agent cannot be obtained; the factory and feedback
   * channel then stay null.
   */
  private static boolean fAgentNotAvailable = false; 
  
  private  static IAgent fAgent = null;
  private  static DataAccumulatorFactory sFactory = null;
  private  static IModuleFeedbackChannel fFeedback;  
  private  final static Module sModule = new Module("ThreadMonitor");
  
  /**
   * Bound checked by add. It is replaced from indexed properties in the constructor and later by
   * the hot property's set.
   */
  private  static int fMaxThreadsLimit = 5000;
  private  static int fDefaultMaxThreadsLimit = 5000;  
  private  static String kMaxThreadMonitoringLimitProperty = "com.dorratra.introscope.agent.threadMonitor.maxThreadsLimit";    
  /**
   * 1000 * 60 * 5 = 300000 ms, the minimum gap between repeated limit-exceeded errors from add.
   */
  private  static int kThreadMonitoringStopWarnInterval = 1000 *  60 * 5; //5 Minutes          
  /**
   * Kept per instance; zero means no warning yet, so the first overflow always logs.
   */
  private  long fLastWarningLogTime = 0;
  /**
   * Found lazily and cached by getTotalThreadCount on its first call.
   */
  private  static ThreadGroup fRootThreadGroup = null;
  
  
  static{
	  try{  
		  fAgent = AgentShim.getAgent();
		  sFactory = fAgent.IAgent_getDataAccumulatorFactory();
		  fFeedback = fAgent.IAgent_getModuleFeedback();
	  }catch(AgentNotAvailableException e){
	      fAgentNotAvailable = true;
	  }    

  }
 
  public ThreadMonitor() {
	  
	  fThreads = new WeakHashSet();	  
	  
	  if(fAgentNotAvailable){
		  return;
	  }
	  
	  try{
		  
		  // A null heartbeat registers no counting behavior, but the limit property below is still
		  // set up.
		  IntervalHeartbeat heartBeat = fAgent.IAgent_getThreadMonitorHeartbeat();
		  
		  if(heartBeat != null){
			  ThreadCountingBehavior heartbeatBehavior = new ThreadCountingBehavior();
			  heartBeat.addBehavior(heartbeatBehavior, "Introscope Thread Monitor", true, 7500L, false);	    
		  }
	  } catch (Exception e){
		  // Returning here skips the limit property, so fMaxThreadsLimit keeps whatever value it
		  // already holds.
		  fFeedback.error("Cannot run Thread Monitor", e);
		  //without a heartbeat the max thread limit setup below is skipped
		  return;
	  }
	  
	  
    try{    
    	// Registering the property routes later configuration changes to set(). The starting value
    	// is read separately and falls back to 5000 if either step throws.
    	fAgent.IAgent_getConfigurationManager().add(new ThreadMonitorMaxThreadLimitProperty(fAgent));        
    	fMaxThreadsLimit = fAgent.IAgent_getIndexedProperties().getIntProperty(kMaxThreadMonitoringLimitProperty, fDefaultMaxThreadsLimit);        
    }catch(Exception e){
    	fMaxThreadsLimit = fDefaultMaxThreadsLimit;    	
    }
    
  }
  
  /**
   * Heartbeat callback that turns the current set into per-class and total "Active Threads" data
   * points.
   */
  public class ThreadCountingBehavior implements ITimestampedRunnable {    
	  
	@Override
	public void ITimestampedRunnable_execute(long nowInMillis) {

		    // In these two low-overhead modes the tick does nothing, so no data points are
		    // recorded for it.
		    if(OverheadMode.ABSOLUTE_LOW == OverheadAdministrator.getOverheadMode() ||
		    		OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND == OverheadAdministrator.getOverheadMode()){
		    	return;
		    }
		    
		    boolean isVerboseEnabled = fFeedback.isVerboseEnabled(); 
		    WeakHashSet listCopy;
		    // Iterating a copy keeps the lock short and lets remove() change the real set inside
		    // the loop without disturbing this iterator.
		    synchronized(getThreadMonitorLock()){		    	
		    	listCopy = new WeakHashSet(fThreads);		    	
		    }    

		    HashMap threadCounts = new HashMap(16);
		    Iterator iter = listCopy.iterator();
		    
		    StringBuilder monitoredThreads = new StringBuilder();
		    		
		    while (iter.hasNext()) {
		    	// Each element's exception is swallowed so one bad entry does not stop counting
		    	// the rest.
		    	try{
		    	ManagedThread t = (ManagedThread) iter.next();		    		
		    	
		    	if (t != null && t.isAlive()) {		    		
		    		
		    		// Counts are keyed by thread class name. For example, three live threads of
		    		// class A and one of class B give {A=3, B=1}.
		    		Integer tCount = (Integer) threadCounts.get(t.getfThreadClassName());
		    		
		    		if (tCount == null) {
		    			threadCounts.put(t.getfThreadClassName(), 1);
		    		}else{
		    			threadCounts.put(t.getfThreadClassName(), tCount.intValue() + 1);
		    		}
		    		
		    		if(isVerboseEnabled){
		    			monitoredThreads.append("[").append(t.getName()).append(", ").append(t.getfThreadClassName()).append("]");
		    		}
		    	}else{
		    		remove(t);
		    	}
		    	
		    	}catch(Exception e){//Non harmful
		    	}
		    }
		    
		    if(fFeedback.isVerboseEnabled()){
		    	fFeedback.verbose(sModule ,"Monitored Threads are :" + monitoredThreads.toString());
		    }

		    Iterator entries = threadCounts.entrySet().iterator();
		    
		    while( entries.hasNext() ){
			    try{
					Map.Entry entry = (Map.Entry) entries.next();									
					String className = (String) entry.getKey();
					int tCount = ((Integer) entry.getValue()).intValue();
					
					// For the example above, "Threads|A:Active Threads" records 3 and
					// "Threads|B:Active Threads" records 1.
					IIntegerAverageDataAccumulator accumulator =
					sFactory.safeGetIntegerAverageDataAccumulator
					("Threads|"+ className + ":" + "Active Threads");
					
					accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(tCount);
			    }catch(Exception e){
			    }
		    }

		    int totalThreadCount = 0;
		    
		    try{
		    	// A failure leaves the total at zero, which skips the total metric for this tick.
		    	totalThreadCount = getTotalThreadCount();
		    }catch(Exception e){
		    	
		    }
		    
		    if(totalThreadCount > 0){
			    //update the "Threads:Active Threads" metric
				IIntegerAverageDataAccumulator tC =
				  sFactory.safeGetIntegerAverageDataAccumulator("Threads:Active Threads");				
				tC.IIntegerAggregatingDataAccumulator_recordDataPoint(totalThreadCount);		    	
		    }
		    
	}    
  }
  
  private static int getTotalThreadCount(){
	  int totalThreadCount = 0;
	  
	  // The root group is found by walking parent groups up from the current thread's group until
	  // getParent returns null.
	  if(fRootThreadGroup == null){
		  //Find the root thread group
		  ThreadGroup rootGroup = Thread.currentThread().getThreadGroup();
		  ThreadGroup parentGroup = null;
		  
		  while ( (parentGroup = rootGroup.getParent()) != null) {
			  rootGroup = parentGroup;
		  }

		  fRootThreadGroup = rootGroup;
		  
		  if(fFeedback.isDebugEnabled()){
			  fFeedback.debug(sModule, "Root ThreadGroup is" + fRootThreadGroup.getName());
		  }		  
	  }
	  

	  // activeCount gives an estimate of live threads in the root group and all of its subgroups.
	  totalThreadCount =  fRootThreadGroup.activeCount();	  
	  
	  return totalThreadCount;
  }
  
  
  public void add(IManagedThread t) {
	  if(!fAgentNotAvailable && (fThreads != null)) {
		  synchronized (getThreadMonitorLock()) {
			  int size = fThreads.size();             
			  
			  // Past the limit the thread is not added, and an error is logged at most once per
			  // five-minute interval per monitor.
			  if(size <= fMaxThreadsLimit){
				  fThreads.add(t);
			  }else{
				  
				  long currentTime = System.currentTimeMillis();
				  
				  if( (fLastWarningLogTime == 0)|| 
						  (currentTime - fLastWarningLogTime > kThreadMonitoringStopWarnInterval)){
					  
					  WilyStringBuilder msgBfr = new WilyStringBuilder(400);
					  msgBfr.append("Total number of threads (");
					  msgBfr.append(size);
					  msgBfr.append(") being monitored exceeded the threshold limit of ");
					  msgBfr.append(fMaxThreadsLimit);
					  msgBfr.append(" . This situation will lead to inaccurate thread count values. Set higher value for ");
					  msgBfr.append(kMaxThreadMonitoringLimitProperty);
					  msgBfr.append(" to monitor more number of threads and restart the application");
					  fFeedback.error(msgBfr.toString());
					  fLastWarningLogTime = currentTime;   	    		    		
				  }
			  }			  
		  }
	  }
  }
  
  
  public void remove(IManagedThread t) {    
	  synchronized (getThreadMonitorLock()) {      
		  // The assertion expects the thread to have been in the set.
		  boolean wasThere = fThreads.remove(t);
		  Assertion.wilyAssert(wasThere);
	  }
  }
  
  /**
   * The monitor itself is the lock shared by add, remove and the heartbeat's copy step; a subclass
   * override changes it for all three.
   */
  protected Object getThreadMonitorLock(){
	  return this;
  }
  
  static final class ThreadMonitorMaxThreadLimitProperty extends IntegerConfigurationProperty {
    
	  public ThreadMonitorMaxThreadLimitProperty(IAgent agent){
		  // The property starts at the default of 5000 and uses the class's feedback channel and
		  // module.
		  super(ThreadMonitor.kMaxThreadMonitoringLimitProperty, 
				  Integer.valueOf(fDefaultMaxThreadsLimit), 
				  fFeedback, 
				  sModule, 
				  fAgent.IAgent_getStringLocalizer());
	  }

	  @Override
	  public void set(Object newValue) {
		  try{
			  // A value that is not an Integer throws, and the exception is caught. The limit is
			  // then left unchanged and a debug message is logged.
			  fMaxThreadsLimit = ((Integer)newValue).intValue();
		  }catch(Exception e){
			  fFeedback.debug(sModule, "An exception occured in setting Max Thread Limit for thread montor");
		  }
	  }

  }

}
