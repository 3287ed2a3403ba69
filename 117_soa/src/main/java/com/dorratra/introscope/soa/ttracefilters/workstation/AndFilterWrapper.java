/*
 * Combines several child IWrapperFilter objects with logical AND. The constructor pulls each
 * child's ITransactionTraceFilter once and builds a single AndTransactionTraceFilter from them,
 * which getFilter and equals then use. The children array is kept for display and identity:
 * getIdentifier hashes the type tag joined with each child's identifier, and getDisplayString
 * joins the children's display strings with a localized "And". Children may themselves be And or
 * Or wrappers, so both methods recurse through the whole tree.
 */
package com.dorratra.introscope.soa.ttracefilters.workstation;

import com.dorratra.introscope.spec.server.transactiontrace.AndTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.util.text.IStringLocalizer;

/**
 * AndFilterWrapper wraps an AndTransactionTraceFilter.  This class is required
 * so that the filter can be conveniently displayed and manipulated on the GUI.
 *
 */
public class AndFilterWrapper implements IWrapperFilter {
    /** Filter Type */
    public static final String AND_FILTER_TYPE = "AND";
    
    
    /** Array of WrapperFilters for this complex filter. */
    private IWrapperFilter[] wrapperFilters = null;

    
    /** AndTransactionTraceFilter associated with this wrapper. */
    private ITransactionTraceFilter andFilter = null;
    
    

    /**
     * Constructor for an IWrapperFilter object.
     * 
     * @param wrapperFiltersParam
     */
    public AndFilterWrapper(IWrapperFilter[] wrapperFiltersParam) {
        super();
        
        // The array is kept as given, not copied. It must be set before createFilter runs, since
        // that method reads it, and a null array would fail there.
        wrapperFilters = wrapperFiltersParam;
        
        andFilter = createFilter();
    }
    
    
    /**
     * @return new AndTransactionTraceFilter containing all of the specified wrapper filters'
     * respective component filters.
     */
    private ITransactionTraceFilter createFilter() {
        // There is one component per child, in the same order. Child filters are fetched only
        // here, so replacing an element of the array afterwards does not change andFilter.
        ITransactionTraceFilter[] tmpComponentFilters = new ITransactionTraceFilter[wrapperFilters.length];
            
        for (int i=0; i < wrapperFilters.length; i++) {
            tmpComponentFilters[i] = wrapperFilters[i].getFilter();
        }
        
        return new AndTransactionTraceFilter(tmpComponentFilters);
    }
    
    
    /**
     * @see com.dorratra.introscope.soa.ttracefilters.workstation.IWrapperFilter#getFilter()
     */
    public ITransactionTraceFilter getFilter() {
        return andFilter;
    }


    /**
     * @see com.dorratra.introscope.soa.ttracefilters.workstation.IWrapperFilter#getComponentWrapperFilters()
     */
    public IWrapperFilter[] getComponentWrapperFilters() {
        return wrapperFilters;
    }

    
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) { 
        if (obj instanceof AndFilterWrapper) {
            // the filters represented by each AndFilterWrapper object should be equivalent
            AndFilterWrapper otherAndWrapper = (AndFilterWrapper)obj;
            // Two wrappers are equal exactly when their AndTransactionTraceFilter objects are
            // equal, so equality rests on that class's equals and not on the child wrappers.
            return  getFilter().equals(otherAndWrapper.getFilter());
        }
        
        return false;
    }


    /**
     * @see com.dorratra.introscope.soa.ttracefilters.workstation.IWrapperFilter#getFilterType()
     */
    public String getFilterType() {
        return AndFilterWrapper.AND_FILTER_TYPE;
    }


    /**
     * @see com.dorratra.introscope.soa.ttracefilters.workstation.IWrapperFilter#getIdentifier()
     */
    public String getIdentifier() { 
        String foundIdentifier = AndFilterWrapper.AND_FILTER_TYPE;

        for (int i=0; i < wrapperFilters.length; i++) {
            foundIdentifier = foundIdentifier + wrapperFilters[i].getIdentifier();        
        }
        
        // The result is the decimal hash code. For example, children with identifiers "12" and
        // "-7" give "AND12-7".hashCode() as a string. Changing the child order changes the value,
        // and distinct trees may share a hash.
        return foundIdentifier.hashCode() + "";
    }
    
    
    /**
     * @see com.dorratra.introscope.soa.ttracefilters.workstation.IWrapperFilter#getDisplayString(com.dorratra.util.text.IStringLocalizer)
     */
    public String getDisplayString(IStringLocalizer stringLocalizer) {
       String foundAndString = stringLocalizer.IStringLocalizer_getLocalizedString("And");
       String constructedDisplayStringString = "";
       
       for (int i=0; i < wrapperFilters.length; i++) {
           if (i > 0) {
               constructedDisplayStringString = constructedDisplayStringString + " " + foundAndString + " ";
           }

           // Non-simple children are put in parentheses so nesting stays readable. A simple child
           // A followed by an Or of B and C renders as "A And ( B Or C )", with "And" in its
           // localized form.
           if (! wrapperFilters[i].getFilterType().equals(SimpleFilterWrapper.SIMPLE_FILTER_TYPE)) {
               constructedDisplayStringString = constructedDisplayStringString + "( ";
           }
           
           constructedDisplayStringString = constructedDisplayStringString + wrapperFilters[i].getDisplayString(stringLocalizer);

           if (! wrapperFilters[i].getFilterType().equals(SimpleFilterWrapper.SIMPLE_FILTER_TYPE)) {
               constructedDisplayStringString = constructedDisplayStringString + " )";
           }
       }
    
       return constructedDisplayStringString;
    }
}
