/*
 * Converts transaction traces in both directions between the JAXB binding objects (session, trace,
 * called component, parameter) and the TransactionTraceData and TransactionComponentData model.
 * Reading goes from the static getTransactionTraceData into the recursive
 * getTransactionComponentData, which rebuilds each component tree from the trace's start date plus
 * each component's relative timestamp. Writing starts at getTransactionTracerSession, which sets
 * the isMicroSecondSupport field and then calls getTransactionTrace for every trace;
 * getTransactionTrace hands each root to getComponentInfo, which builds the CalledComponent tree
 * with two stacks. getTransactionTrace reads the flag left by the last session built on the same
 * instance, so calling it alone sees false or that earlier value.
 */
package com.dorratra.introscope.util.transactiontrace;

import com.dorratra.introscope.server.enterprise.entity.transactiontrace.binding.CalledComponent;
import com.dorratra.introscope.server.enterprise.entity.transactiontrace.binding.CalledComponents;
import com.dorratra.introscope.server.enterprise.entity.transactiontrace.binding.ObjectFactory;
import com.dorratra.introscope.server.enterprise.entity.transactiontrace.binding.Parameter;
import com.dorratra.introscope.server.enterprise.entity.transactiontrace.binding.Parameters;
import com.dorratra.introscope.server.enterprise.entity.transactiontrace.binding.TransactionTrace;
import com.dorratra.introscope.server.enterprise.entity.transactiontrace.binding.TransactionTracerSession;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.wilyassert.Assertion;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TimeZone;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class JAXBUtilities {
    
    /**
     * Creates every binding object this instance builds while writing a session.
     */
    private final ObjectFactory fObjectFactory = new ObjectFactory();

    /**
     * the package name of the java binding classes
     */    
    public static final String kTransactionTraceJAXBBindingPackage =  ObjectFactory.class.getPackage().getName();

    /**
     * the current schema version number for transaction tracer data
     */
    public static final String kSchemaVersionNumber = "0.1";
    
    /**
     * Unit labels for the session's timeUnits attribute: kMillis is compared on reading, and
     * kMicros or kSeconds is written depending on the session's mode.
     */
    public static final String kMillis = "";
    public static final String kMicros = "";
    public static final String kSeconds = "";

    /**
     * Shared between getTransactionTracerSession, which sets it, and getTransactionTrace, which
     * reads it, so once one root in a session is microsecond data, every trace of that session is
     * written in microseconds.
     */
    private boolean isMicroSecondSupport;
    /**
     * @return the JAXB context to use for marshalling and unmarshalling
     * the transaction data
     * @throws JAXBException
     */
    public static JAXBContext getJAXBContext() throws JAXBException {
        // A new context is created on each call, from the binding package name, with the class
        // loader of the binding classes so that package can be found.
        return JAXBContext.newInstance(kTransactionTraceJAXBBindingPackage, ObjectFactory.class.getClassLoader());
    }
    /**
     * converts the JAXB of the session to the actual transaction trace data
     * @param session
     * @return the trace data of the session
     * @throws BadlyFormedNameException
     */
    public static TransactionTraceData[] getTransactionTraceData(TransactionTracerSession session) throws BadlyFormedNameException{
        List traces  = session.getTransactionTrace();
        String timeUnits = session.getTimeUnits();
        int count = traces.size();
        TransactionTraceData[] transactionTraceData = new TransactionTraceData[count];
        // Read once so every trace in the loop gets its offset for the same instant.
        long now = MasterClock.currentTimeMillis();
		for(int i=0;i<count; i++){
            TransactionTrace transactionTrace = (TransactionTrace)traces.get(i);
            XMLGregorianCalendar calendar =  transactionTrace.getStartDate(); 
            TimeZone timeZone = calendar.toGregorianCalendar().getTimeZone();
    		TimeZone tz = TimeZone.getDefault();
    		// Offset of the default zone in minutes, the unit XMLGregorianCalendar uses for its
    		// timezone; for example 3600000 ms gives 60.
    		int offset = tz.getOffset(now) / 60000;
    		// Only a start date without a zone gets the local offset, and the change is made on
    		// the trace's own date object, so the getStartDate calls below see it.
    		if (calendar.getTimezone() == DatatypeConstants.FIELD_UNDEFINED)
    			transactionTrace.getStartDate().setTimezone(offset);
            // The whole component tree is converted from the root, with the trace's start date as
            // the common base time.
            TransactionComponentData  componentData = 
                getTransactionComponentData(
                    transactionTrace.getCalledComponent(), transactionTrace.getStartDate(), timeUnits, timeZone);
            
        	// A BadlyFormedNameException here aborts the conversion of the whole session, not just
        	// this trace.
        	AgentName process = 
                AgentName.getAgentName (
	                transactionTrace.getDomain(),
	                transactionTrace.getHost(),
	                transactionTrace.getProcess(),
	                transactionTrace.getAgentName ()
	            );
            // The output array keeps the order of the session's trace list.
            transactionTraceData[i] = new TransactionTraceData(process, componentData);
        }

        return transactionTraceData;
    } 
    /**
     * converts a transaction component and all its sub components recursively into 
     * transaction component data
     * @param calledComponent
     * @param calendar
     * @param units the time units of the session
     * @param timeZone
     * @return a transaction component data
     */
    private static TransactionComponentData getTransactionComponentData(CalledComponent calledComponent, XMLGregorianCalendar calendar, String units, TimeZone timeZone){
        // Each component in the tree recomputes this base from the same trace calendar, not from
        // its parent.
        long startTime = calendar.toGregorianCalendar().getTimeInMillis();
        
        // For sessions whose units match kMillis, the base becomes microseconds: the millisecond
        // time times 1000 plus the microsecond digits of the fractional second.
        if(units!=null && units.trim().equalsIgnoreCase(kMillis))
        {
	        startTime = startTime * 1000;
	        // For example, a fractional second of 0.123456 moves to 123456, and 123456 % 1000
	        // gives 456; a base of 1000 ms then becomes 1000000 + 456 = 1000456.
	        long microsecs = (calendar.getFractionalSecond().movePointRight(6).longValue())%1000;
	        startTime += microsecs;
        }
        

        String metricPath = calledComponent.getMetricPath();
        // The relative timestamp is added in the same unit as the base, so for kMillis sessions it
        // is treated as microseconds.
        long componentStartTime = startTime + calledComponent.getRelativeTimestamp();
        long duration = calledComponent.getDuration();
        TransactionComponentData[] componentsArray;
        // Children are converted depth first and keep their order in the array; a component with
        // no called components gets an empty array rather than null.
        if(calledComponent.getCalledComponents()!=null){
            List calledComponents = calledComponent.getCalledComponents().getCalledComponent();
            componentsArray = new TransactionComponentData[calledComponents.size()];
            for(int i=0; i<componentsArray.length; i++){
                componentsArray[i] = getTransactionComponentData((CalledComponent)calledComponents.get(i), calendar, units, timeZone);
            }
        } else {
            componentsArray = new TransactionComponentData[0];
        }
        
        // With a HashMap, a parameter name that occurs twice keeps only its last value.
        HashMap<String,String> parameters = new HashMap<String,String>();
        if (calledComponent.getParameters () != null)
        {
	        Iterator parameterIterator = calledComponent.getParameters().getParameter().iterator();
	        while(parameterIterator.hasNext()){
	            Parameter parameter = (Parameter)parameterIterator.next();           
	            parameters.put(parameter.getName(), parameter.getValue());              
	        }
        }
        TransactionComponentData componentData = null;

        // The DataCreationType parameter chooses the factory: 0 gives millisecond data, 1 gives
        // microsecond data, and a missing parameter is handled like 0.
        if(parameters.get("DataCreationType") !=null)
        {
        	// A value that is not a decimal integer makes the Integer constructor throw
        	// NumberFormatException.
        	int unitGranularity = new Integer(parameters.get("DataCreationType")).intValue(); 
        	if (unitGranularity == 0)
            {
	        	if(units != null && units.equalsIgnoreCase(kMillis))
	        	{
		        	// Millisecond data from a kMillis session is divided back by 1000 with
		        	// truncation, so 1000456 becomes 1000 and the sub-millisecond digits are
		        	// dropped.
		        	componentStartTime = componentStartTime / 1000;
		        	duration = duration / 1000;
	        	}
	        	componentData = TransactionComponentData.createMilliSecTransactionComponentData
	        	            (metricPath,componentStartTime, timeZone.getDisplayName(),duration, parameters, componentsArray);
            } 
        	else if (unitGranularity == 1)
            {
        		// Microsecond data is passed on unscaled.
        		componentData = TransactionComponentData.createMicroSecTransactionComponentData
        		  			(metricPath,componentStartTime, timeZone.getDisplayName(),duration, parameters, componentsArray);
            }
        }
        else
        {
        	// Same rescaling as the DataCreationType 0 branch, for components that carry no such
        	// parameter.
        	if(units != null && units.equalsIgnoreCase(kMillis))
            {
	        	componentStartTime = componentStartTime / 1000;
	        	duration = duration / 1000;
            }
        	componentData = TransactionComponentData.createMilliSecTransactionComponentData
            	    (metricPath,componentStartTime, timeZone.getDisplayName(),duration, parameters, componentsArray);
        }

        return componentData;
    }
    /**
     * @return the Gregorian Calendar for the given timestamp
     * @throws JAXBException 
     */
    private XMLGregorianCalendar getCalendar(long timestamp) throws JAXBException {
        // The calendar uses the default zone and locale, and the resulting XML calendar keeps that
        // zone.
        GregorianCalendar calendar = (GregorianCalendar)Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        
        try {
            // A DatatypeConfigurationException is wrapped so callers only deal with JAXBException.
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
        } catch (DatatypeConfigurationException e) {
            throw new JAXBException(e);
        }
    }
    /**
     * @param traces converts and sets the new transaction session with the transaction traces
     */
    public TransactionTracerSession getTransactionTracerSession(TransactionTraceData[] traces) throws BadlyFormedNameException, JAXBException {
    	
    	// Reset on every call so the mode of a session built earlier does not carry over.
    	isMicroSecondSupport = false;
        long starttime = 0;
        long duration = 0;
        XMLGregorianCalendar startDate = null;
        XMLGregorianCalendar endDate = null;
        
        //loop thru' the data to check for micro second trace data.
        for (TransactionTraceData element : traces)
        {
        	TransactionTraceData transactionTraceData = element;
        	// The first root with data creation type 1 switches the whole session to microseconds,
        	// and the scan stops there.
        	if(transactionTraceData.getRootComponent().getDataCreationType() == 1)
        	{
        		isMicroSecondSupport = true;
        		break;
        	}
        }
        
        // The session's start, duration and end come from the first trace's root only; an empty
        // array throws ArrayIndexOutOfBoundsException here.
        TransactionComponentData rootData = traces[0].getRootComponent();
        Assertion.wilyAssert (rootData != null);
        TransactionTracerSession transactionTracerSession = fObjectFactory.createTransactionTracerSession();        
        transactionTracerSession.setVersion(kSchemaVersionNumber);
        
        // In microsecond mode start and duration are in microseconds, otherwise in milliseconds,
        // and the end date is built by adding them in that same unit.
        starttime = getStartTime(rootData, isMicroSecondSupport);
        duration = getDuration(rootData, isMicroSecondSupport);
        
        if(isMicroSecondSupport)
        {
            startDate = getCalendarForMicrosecondUnits(starttime);
            endDate = getCalendarForMicrosecondUnits(starttime + duration);
        }
        else
        {
        	startDate = getCalendar(starttime);
        	endDate = getCalendar(starttime + duration);
        }
        transactionTracerSession.setStartDate(startDate);
        transactionTracerSession.setDuration(duration);
        transactionTracerSession.setEndDate(endDate);
       	// The units label written tells readers which of the two scales the durations use.
       	if(isMicroSecondSupport)
       	    transactionTracerSession.setTimeUnits(kMicros);
       	    
       	else
       		transactionTracerSession.setTimeUnits(kSeconds);
       			
        // Traces are converted in order, each using the mode that was just set in
        // isMicroSecondSupport.
        for (TransactionTraceData element : traces)
        {
        	TransactionTraceData transactionTraceData = element;
            TransactionTrace transactionTrace = getTransactionTrace(transactionTraceData);
            transactionTracerSession.getTransactionTrace().add(transactionTrace);
        }
        
        return transactionTracerSession;
    }
    public TransactionTrace getTransactionTrace(TransactionTraceData traceData) throws BadlyFormedNameException, JAXBException
    { 
        long starttime = 0;
        long duration = 0;
        boolean isMicroSecondLevelTrace = false;
        XMLGregorianCalendar startDate = null;
        XMLGregorianCalendar endDate = null;

        TransactionComponentData rootData = traceData.getRootComponent();
        Assertion.wilyAssert (rootData != null);
        
        // A trace is written in microseconds if the session flag is set or, without it, if its own
        // root has data creation type 1.
        if(!isMicroSecondSupport)
        {
        	if(rootData.getDataCreationType() == 1)
            isMicroSecondLevelTrace = true;
        }
        else
        	isMicroSecondLevelTrace = true;

        // The trace's start, duration and dates use the mode chosen above, which can differ from
        // the session's when the flag is false.
        starttime = getStartTime(rootData, isMicroSecondLevelTrace);
        duration = getDuration(rootData, isMicroSecondLevelTrace);
        
        if(isMicroSecondLevelTrace)
        {
            startDate = getCalendarForMicrosecondUnits(starttime);
            endDate = getCalendarForMicrosecondUnits(starttime + duration);
        }
        else
        {
        	startDate = getCalendar(starttime);
        	endDate = getCalendar(starttime + duration);
        }
                
        TransactionTrace transactionTrace = fObjectFactory.createTransactionTrace();
        
        AgentName agent = traceData.getAgent ();
        transactionTrace.setAgentName(agent.getAgentName ());
        transactionTrace.setDomain (agent.getDomain());
        transactionTrace.setHost (agent.getHost());
        transactionTrace.setProcess (agent.getProcess());
        transactionTrace.setDuration (duration);
        transactionTrace.setStartDate (startDate);
        transactionTrace.setEndDate (endDate);        
        
        // Every component's relative timestamp is measured from this trace's root.
        CalledComponent componentLevelTraceInformation = getComponentInfo (traceData, rootData, isMicroSecondLevelTrace);
        transactionTrace.setCalledComponent(componentLevelTraceInformation);
        return transactionTrace;                         
    }
    /**
     * Microsecond start times are only available on TransactionComponentData; any other
     * IEventDataNode falls back to getStartTime.
     */
    private long getStartTime(IEventDataNode component, boolean isMicroSecondTrace){
        long startTime = 0;
        if(isMicroSecondTrace && (component instanceof TransactionComponentData))
        {
        	startTime = ((TransactionComponentData)component).getStartTimeInMicrosecs();
        } else {
            startTime = component.getStartTime();
        }
        return startTime;
    }
 
    /**
     * @param microsecondsValue : timestamp with micro sec info.
     * @return the calendar for the timestamp, with microsecond fractional seconds
     * @throws JAXBException
     */
    private XMLGregorianCalendar getCalendarForMicrosecondUnits(long microsecondsValue) throws JAXBException {

    	// The whole milliseconds give the calendar, then the fractional second is rebuilt with six
    	// digits so the microseconds survive.
    	XMLGregorianCalendar startDate = getCalendar(microsecondsValue/1000);
    	long l = microsecondsValue/1000;
    	int millisecondvalue = startDate.getMillisecond();
    	
    	long microseconds = microsecondsValue % 1000;
		// For example 1234567 µs gives 1234 ms, a millisecond field of 234 and a remainder of 567,
		// so the fraction is 234567, written as 0.234567.
		long fractionalseconds = millisecondvalue * 1000L + microseconds;
		
		startDate.setFractionalSecond(new BigDecimal(fractionalseconds).movePointLeft(6));
			
        return startDate;
    }
    
    /**
     * Same fallback as getStartTime: only TransactionComponentData can report a microsecond
     * duration.
     */
    private long getDuration(IEventDataNode component, boolean isMicroSecondTrace){
        long duration = 0;
        if(isMicroSecondTrace && (component instanceof TransactionComponentData))
        {
        	duration = ((TransactionComponentData)component).getDurationInMicrosecs();
        } else {
            duration = component.getDuration();
        }
        return duration;
    } 
    /**
     * Builds the called component tree for the components, walking them with a stack. 
     * @param traceData : Data from which component information needs to be extracted.
     * @return CalledComponent with extracted information
     * @throws BadlyFormedNameException 
     */
    private CalledComponent getComponentInfo (TransactionTraceData traceData, IEventDataNode inComponentData, boolean isMicroSecondTrace) throws JAXBException, BadlyFormedNameException
    {
    	// The source stack holds nodes still to visit in pre-order; the result stack holds built
    	// parents that still have children to attach.
    	Stack<InternalCalledComponent> result = new Stack<InternalCalledComponent>();
        Stack<IEventDataNode> source = new Stack<IEventDataNode>();
        source.push (inComponentData);
        do {
            IEventDataNode componentData = source.pop ();
            getStartTime(componentData, isMicroSecondTrace);
            getDuration(componentData, isMicroSecondTrace);
            // Type and name start as "Unknown" and the raw resource, and are replaced only if the
            // resource parses as a metric prefix with at least one segment.
            CalledComponent componentLevelTraceInformation = fObjectFactory.createCalledComponent();
        	componentLevelTraceInformation.setComponentType ("Unknown");
	        componentLevelTraceInformation.setComponentName (componentData.getResource ());
	        try {
            AgentMetricPrefix path = AgentMetricPrefix.getAgentMetricPrefix (componentData.getResource ());
            // Checked for the length of the segment as some metric paths might contain only resource names and not metric path kind of
            // information. Example :- "Component Errors" metric
            if (path.getSegmentCount() > 0)
            {
	            // The first segment becomes the component type and the last segment the name; on a
	            // parse failure the defaults stay.
	            componentLevelTraceInformation.setComponentType (path.getSegment (0));
	            componentLevelTraceInformation.setComponentName (path.getLastSegment());
            }
	        } catch (BadlyFormedNameException e) {
			}
	        // The metric path always keeps the full resource string.
	        componentLevelTraceInformation.setMetricPath(componentData.getResource());
            componentLevelTraceInformation.setDuration (getDuration(componentData, isMicroSecondTrace));

            // The root's relative timestamp is 0, and every other component's offset is in the
            // unit of the trace's mode.
            long relativeTimestamp = getStartTime(componentData, isMicroSecondTrace) - getStartTime(traceData.getRootComponent(), isMicroSecondTrace);
            componentLevelTraceInformation.setRelativeTimestamp(relativeTimestamp);
            
            // Set Parameters information
            
            Set parameterNames = componentData.getParameterNames ();
            int parameterCount = parameterNames.size();
            // A Parameters element is only created and attached when the node has parameters.
            if (parameterCount > 0)
            {
	            Parameters parameters = fObjectFactory.createParameters ();
	            componentLevelTraceInformation.setParameters (parameters);
	            Iterator iter = parameterNames.iterator ();
	            while (iter.hasNext ())
	            {
	               String parameterName = iter.next().toString ();
	               String parameterValue = componentData.getParameterValue (parameterName);
	               Parameter parameter = fObjectFactory.createParameter ();
	               parameter.setName (parameterName);
	               parameter.setValue (parameterValue);
	               parameters.getParameter ().add (parameter);
	            }
            }
            // Adding links to the sub-components.
            int calledComponentCount = componentData.getSubNodeCount();
            // Each visited node is attached to the parent on top of the result stack, whose count
            // of pending children then drops by one.
            if (!result.isEmpty ())
            {
            	InternalCalledComponent internalCalledComponent = result.peek ();
            	internalCalledComponent.fCalledComponent.getCalledComponents().getCalledComponent ().add (componentLevelTraceInformation);
            	internalCalledComponent.fNoOfChildern --;
            	// A parent with no children left is popped so the next node attaches further up,
            	// but the bottom entry, the root, stays so it can be returned.
            	if (internalCalledComponent.fNoOfChildern == 0 && result.size () != 1)
            	{
            		result.pop ();
            	}
            }
            if (calledComponentCount > 0)
            {
            	CalledComponents components = fObjectFactory.createCalledComponents();
            	componentLevelTraceInformation.setCalledComponents (components);
            	// A node with children becomes the open parent; its children are pushed in
            	// reverse, so subnode 0 is popped first and attached first, which keeps their
            	// order.
            	result.push (new InternalCalledComponent (componentLevelTraceInformation, calledComponentCount));
//            	Adding to stack in reverse order so the components which needs to get attach in order are closer to the top of the stack
            	for (int i = calledComponentCount - 1; i >= 0; i--)
            	{
            		source.push (componentData.getSubNode (i));
            	}
            }
            else if (result.isEmpty ())
            {
            	// A root without children is pushed only so it can be returned below.
            	result.push (new InternalCalledComponent (componentLevelTraceInformation, calledComponentCount));
            }
            
        } while (!source.isEmpty ());
        
        // The root is at the bottom of the result stack and is never popped in the loop, so it is
        // what remains to return.
        return result.pop ().fCalledComponent;

    }
    
    /**
     * Pairs a built CalledComponent with the number of its children not yet attached, which
     * getComponentInfo decrements as each child arrives.
     */
    private static class InternalCalledComponent 
    {
    	public CalledComponent fCalledComponent;
    	public int fNoOfChildern;
    	
    	public InternalCalledComponent (CalledComponent calledComponent, int noOfChildern)
    	{
    		fNoOfChildern = noOfChildern;
    		fCalledComponent = calledComponent;
    	}
    }
    
}
