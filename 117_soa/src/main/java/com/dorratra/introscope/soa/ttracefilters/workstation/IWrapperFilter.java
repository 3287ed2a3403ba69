package com.dorratra.introscope.soa.ttracefilters.workstation;

import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Interface specification used by all of the filter wrapper classes for this plugin.  This interface
 * is required because the 'simple' and 'complex' filters do not extend a common filter class.  These
 * concrete filter classes must be wrapped in order for this plugin to display and manipulate them
 * conveniently on the GUI.
 *
 */
public interface IWrapperFilter {
    /**
     * @return the String identifier associated with this filter.
     */
    public String getIdentifier(); 
        
    
    /**
     * @return the filter associated with this wrapper. 
     */
    public ITransactionTraceFilter getFilter();


    /**
     * @return the filter type.
     */
    public String getFilterType();


    /**
     * @return array of filter wrappers associated with this wrapper.
     */
    public IWrapperFilter[] getComponentWrapperFilters();


    /**
     * @param localizableStringParam
     * @return the display string associated with this filter wrapper.
     */
    public String getDisplayString(IStringLocalizer localizableStringParam);
}
