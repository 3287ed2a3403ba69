package com.dorratra.introscope.soa.ttracefilters.workstation;

import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.OrTransactionTraceFilter;
import com.dorratra.util.text.IStringLocalizer;

/**
 * OrFilterWrapper wraps an OrTransactionTraceFilter built from one or more IWrapperFilter
 * objects.  This class is required in order to conveniently display and manipulate this
 * type of filter on the GUI.
 *
 */
public class OrFilterWrapper implements IWrapperFilter {
    /** Filter type */
    public static final String OR_FILTER_TYPE = "OR";
    

    /** Array of WrapperFilters for this complex filter. */
    private IWrapperFilter[] wrapperFilters = null;
   
    
    /** OrTransactionTraceFilter associated with this wrapper. */
    private ITransactionTraceFilter orFilter = null;

    
    
    /**
     * Constructor for an OrFilterWrapper object.
     * 
     * @param wrapperFiltersParam
     */
    public OrFilterWrapper(IWrapperFilter[] wrapperFiltersParam) {
        super();

        // The caller's array is kept as given and not copied. getIdentifier and getDisplayString
        // read it again on every call.
        wrapperFilters = wrapperFiltersParam;
        
        // The combined filter is built only once, here, so later changes to the array's elements
        // never reach getFilter. A null array throws NullPointerException in createFilter.
        orFilter = createFilter();
    }

    
    /**
     * @return new OrTransactionTraceFilter containing all of the specified wrapper filters'
     * respective component filters.
     */
    private ITransactionTraceFilter createFilter() {
        // Children keep their order: tmpComponentFilters[i] is the filter of wrapperFilters[i].
        ITransactionTraceFilter[] tmpComponentFilters = new ITransactionTraceFilter[wrapperFilters.length];
            
        for (int i=0; i < wrapperFilters.length; i++) {
            tmpComponentFilters[i] = wrapperFilters[i].getFilter();
        }
        
        return new OrTransactionTraceFilter(tmpComponentFilters);
    }
    

    /**
     * @see com.dorratra.introscope.soa.ttracefilters.workstation.IWrapperFilter#getFilter()
     */
    public ITransactionTraceFilter getFilter() {
        return orFilter;
    }


    /**
     * @see com.dorratra.introscope.soa.ttracefilters.workstation.IWrapperFilter#getComponentWrapperFilters()
     */
    public IWrapperFilter[] getComponentWrapperFilters() {
        return wrapperFilters;
    }


    /**
     * @see com.dorratra.introscope.soa.ttracefilters.workstation.IWrapperFilter#getFilterType()
     */
    public String getFilterType() {
        return OrFilterWrapper.OR_FILTER_TYPE;
    }


    /**
     * @see com.dorratra.introscope.soa.ttracefilters.workstation.IWrapperFilter#getIdentifier()
     */
    public String getIdentifier() { 
        String foundIdentifier = OrFilterWrapper.OR_FILTER_TYPE;

        for (int i=0; i < wrapperFilters.length; i++) {
            foundIdentifier = foundIdentifier + wrapperFilters[i].getIdentifier();        
        }
        
        // The identifier is the decimal hash of "OR" followed by each child's identifier. Children
        // with identifiers "12" and "34" hash the string "OR1234". With no children it is the hash
        // of "OR".
        return foundIdentifier.hashCode() + "";
    }
    
    
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) { 
        if (obj instanceof OrFilterWrapper) {
            // the filters represented by each OrFilterWrapper object should be equivalent
            OrFilterWrapper otherOrWrapper = (OrFilterWrapper)obj;
            // Equality rests on the built filters, not on the wrapper arrays. An OrFilterWrapper
            // is never equal to an And or Simple wrapper.
            return getFilter().equals(otherOrWrapper.getFilter());
        }
        
        return false;
    }


    /**
     * @see com.dorratra.introscope.soa.ttracefilters.workstation.IWrapperFilter#getDisplayString(com.dorratra.util.text.IStringLocalizer)
     */
    public String getDisplayString(IStringLocalizer localizableStringParam) {
        String foundOrString = localizableStringParam.IStringLocalizer_getLocalizedString("Or");
        String constructedDisplayStringString = "";
       
        // Every non-simple child is wrapped in parentheses so nesting stays readable, e.g. "A Or (
        // B And C )". An empty array yields "".
        for (int i=0; i < wrapperFilters.length; i++) {
            if (i > 0) {
                constructedDisplayStringString = constructedDisplayStringString + " " + foundOrString + " ";
            }

            if (! wrapperFilters[i].getFilterType().equals(SimpleFilterWrapper.SIMPLE_FILTER_TYPE)) {
                constructedDisplayStringString = constructedDisplayStringString + "( ";
            }
           
            constructedDisplayStringString = constructedDisplayStringString + wrapperFilters[i].getDisplayString(localizableStringParam);

            if (! wrapperFilters[i].getFilterType().equals(SimpleFilterWrapper.SIMPLE_FILTER_TYPE)) {
                constructedDisplayStringString = constructedDisplayStringString + " )";
            }
        }
    
        return constructedDisplayStringString;
    }
}
