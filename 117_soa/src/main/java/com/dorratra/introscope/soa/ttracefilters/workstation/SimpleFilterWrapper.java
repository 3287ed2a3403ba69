package com.dorratra.introscope.soa.ttracefilters.workstation;

import com.dorratra.introscope.soa.ttracefilters.common.SoaTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Map;

/**
 * SimpleFilterWrapper wraps a "plain" SoaTransactionTraceFilter.  This class is required
 * so that the filter can be conveniently displayed and manipulated on the GUI.
 *
 */
public class SimpleFilterWrapper implements IWrapperFilter {
    /** Filter Type */
    public static final String SIMPLE_FILTER_TYPE = "SIMPLE";
    
    
    /** String for the filter represented by this wrapper. */
    private String wrapperFilterString = "";
    
    
    /** SoaTransactionTraceFilter associated with this wrapper. */
    private SoaTransactionTraceFilter simpleFilter = null;

    
    
    /**
     * Constructor for a SimpleFilterWrapper object.
     * 
     * @param simpleFilterParam
     */
    public SimpleFilterWrapper(SoaTransactionTraceFilter simpleFilterParam) {
        super();
        
        // The filter is stored as given. getIdentifier and getDisplayString call into it, so a
        // null filter makes them throw.
        simpleFilter = simpleFilterParam;
    }


    /**
     * Constructor for a SimpleFilterWrapper object.
     * 
     * @param dialogPropertyLookup
     */
    public SimpleFilterWrapper(Map dialogPropertyLookup) {
        super();
        
        // Builds the filter from the dialog property map rather than taking a finished one.
        simpleFilter = new SoaTransactionTraceFilter(dialogPropertyLookup);
    }
    

    /**
     * @see com.dorratra.introscope.soa.ttracefilters.workstation.IWrapperFilter#getFilter()
     */
    public ITransactionTraceFilter getFilter() {
        return simpleFilter;
    }


    /**
     * @see com.dorratra.introscope.soa.ttracefilters.workstation.IWrapperFilter#getComponentWrapperFilters()
     */
    public IWrapperFilter[] getComponentWrapperFilters() {
        // A simple filter has no children, and a new empty array is returned on each call.
        return new IWrapperFilter[0];
    }


    /**
     * @see com.dorratra.introscope.soa.ttracefilters.workstation.IWrapperFilter#getFilterType()
     */
    public String getFilterType() {
        return SimpleFilterWrapper.SIMPLE_FILTER_TYPE;
    }


    /**
     * @see com.dorratra.introscope.soa.ttracefilters.workstation.IWrapperFilter#getIdentifier()
     */
    public String getIdentifier() { 
        Object filterObject = getFilter();
        
        // The identifier is the wrapped filter's hash code as a decimal string. And and Or
        // wrappers fold it into their own identifiers.
        return filterObject.hashCode() + "";
    }
    
    
    /**
     * @see com.dorratra.introscope.soa.ttracefilters.workstation.IWrapperFilter#getDisplayString(com.dorratra.util.text.IStringLocalizer)
     */
    public String getDisplayString(IStringLocalizer stringLocalizer) {
        String simpleFilterDisplayString = simpleFilter.ITransactionTraceFilter_getLocalizedStatusMessage(stringLocalizer);
        
        // Removes every occurrence of "that " from the localized status message, not just the
        // first.
        return simpleFilterDisplayString.replace("that ", "");
    }
    
    
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) { 
        if (obj instanceof SimpleFilterWrapper) {
            // the filters represented by each SimpleFilterWrapper object should be equivalent
            SimpleFilterWrapper otherSimpleFilterWrapper = (SimpleFilterWrapper)obj;
            return getFilter().equals(otherSimpleFilterWrapper.getFilter());
        }
        
        return false;
    }
}
