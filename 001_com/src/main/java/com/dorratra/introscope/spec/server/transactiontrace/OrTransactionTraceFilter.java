package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * OrTransactionTraceFilter is a transaction filter that chains transaction filters together and allows the transactions that match any of the filters.
 */
public final class OrTransactionTraceFilter extends AFilterListTransactionTraceFilter implements IStatefulTransactionTraceFilter {
	private static final long serialVersionUID = 8070737195773704097l;
	/**
	 * Shared map that is never filled, handed to plain head filters during the final pass;
	 * sub-filters must not modify it.
	 */
	private static final Map kEmptyMap = new HashMap<>(0);

    /**
     * Default constructor.
     */
    public OrTransactionTraceFilter() {
    	
    }

    /**
     * Create a transaction trace filter by combining the passed in filters with an "Or' condition. 
     * @param filters
     * 		  filters to combine into this filter. 
     */    
    public OrTransactionTraceFilter(ITransactionTraceFilter[] filters) {
        super(filters);
    }

    /** 
     * Whether this filter intercepts the transaction in the passed TransactionComponentData.
     * True if the transaction is intercepted by this filter; false otherwise.
     */
    public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root) {
    	Assertion.wilyAssert(false);
        // With no sub-filters nothing matches, so this returns false.
        for (int i = 0; i < fFilters.length; i++) {
            if (fFilters[i].ITransactionTraceFilter_passesFilter(root)) {
                return true;
            }
        }
        
        return false;
    }
    
    public static int getFilterType() {
        // Type code 5 identifies this class; ParameterValueTransactionTraceFilter uses 2.
        return 5;
    }    

    /** 
     * Return the type of this filter.  
     * Type of this filter, which is 5 for this filter type.
     */
    public int ITransactionTraceFilter_getFilterType() {
        return getFilterType();
    }
    
	/** 
	 * Return a localized description message to display in the status bar above the transaction trace viewer table.
	 * Localized description message to display in the status bar above the transaction trace viewer table.

	 * @param localizer
	 * 		  string localizer. 
	 */
	public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer) {
		return localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Generic_Filter_Description_Message", 
	                                                ITransactionTraceFilter_getLocalizedStatusMessage(localizer));
	}
    
    /**
     * Read from the DataInput to the transaction trace filter object.
     * Transaction trace filter with information from the stream.
     */
    public static OrTransactionTraceFilter read(DataInput in) throws IOException, ClassNotFoundException {
        // Fills a no-argument instance from the stream, so the sub-filter list comes entirely from
        // readInternal.
        OrTransactionTraceFilter filter = new OrTransactionTraceFilter();
        filter.readInternal(in);
        
        return filter;
    }
    
	/** 
	 * Return the hash code for this object.
	 * The hash code for this object.
	 */
    public int hashCode() {
    	return super.hashCode();
    }

	/** 
	 * Check whether this object is equal to another object.
	 * True if the objects are equal, else False.
	 * 
	 * @param obj
	 * 		  The object to be compared with this object. 
	 */
    public boolean equals(Object obj) {
        // Only another OrTransactionTraceFilter can be equal; comparison of the sub-filter lists
        // is left to the superclass.
        if (obj instanceof OrTransactionTraceFilter) {
            return super.equals(obj);
        }
        
        return false;
    }

	/** 
	 * Return the string that represents the transaction trace filter.
	 * String that represents the transaction trace filter.
	 */
    @Override
    public String toString() {
      StringBuilder tmp = new StringBuilder();
      tmp.append("{");
      // Example: sub-filters printing "a" and "b" give "{a OR b}"; an empty list gives "{}".
      for (int i = 0; i < fFilters.length; i++) {
        if (i > 0) 
          tmp.append(" OR ");
        tmp.append(fFilters[i].toString());
      }
      tmp.append("}");
      return tmp.toString();
    }

	/** 
	 * Return the localized status message for display in the status bar.
	 * Localized status message with the filter details.
	 * 
	 * @param localizer
	 *        string localizer. 
	 */
    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer) {
        // Sub-filter messages are joined by the localized "Or" with a space on each side; an empty
        // list gives "".
        String and = " " + localizer.IStringLocalizer_getLocalizedString("Or") + " ";
        StringBuilder tmp = new StringBuilder();
        for (int i = 0; i < fFilters.length; i++) {
          if (i > 0) tmp.append(and);
          tmp.append(fFilters[i].ITransactionTraceFilter_getLocalizedStatusMessage(localizer));
        }
        return tmp.toString();
    }
    
	/** 
	 * Return the localized status message for display in the status bar.
	 * Localized status message with the filter details.
	 * 
	 * @param localizer
	 *        string localizer. 
	 * @param locale
	 *        locale.
	 */
    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale) {
        String and = " " + localizer.IStringLocalizer_getLocalizedString(locale, "Or") + " ";
        StringBuilder tmp = new StringBuilder();
        for (int i = 0; i < fFilters.length; i++) {
          if (i > 0) tmp.append(and);
          tmp.append(fFilters[i].ITransactionTraceFilter_getLocalizedStatusMessage(localizer, locale));
        }
        return tmp.toString();
    }
    
	/** 
	 * Check whether to collect trace data for a transaction in the profile agent.
	 * True if the transaction trace for the transaction should be collected, else False.
	 * 
	 * @param parameters
	 *        map of the parameters of the transaction. 
	 */	
    public boolean shouldCollect(Map parameters) {
    	Assertion.wilyAssert(false);
		for ( int i = 0; i < fFilters.length; i++ )
		{
			// Only head filters take part here; non-head ones are evaluated on the component tree
			// in passesTailFilter.
			if (fFilters[i].isHeadFilter())
			{

				if (fFilters[i].shouldCollect(parameters))
					return true;
			}
		}
		return false;	
		
    }

	/** 
	 * Check whether to collect trace data for a transaction in the profile agent.
	 * True, if the tail component of the transaction trace for the transaction should be collected, else False.
	 * 
	 * @param root
	 *             TransactionComponentData that represents the transaction. 
	 */	
    public boolean passesTailFilter(TransactionComponentData root) {
    	Assertion.wilyAssert(false);
        for (int i = 0; i < fFilters.length; i++) {
        	if (!fFilters[i].isHeadFilter())
        	{
        		if (fFilters[i].ITransactionTraceFilter_passesFilter(root))
					return true;
        	}

		}
		
		return false;	
    }    

	/** 
	 * Check whether the transaction trace for the transaction should be collected in the profile agent.
	 * Indicated whether the transaction trace for the transaction should be collected.
	 * True: the transaction trace for the transaction should be collected;
	 * false: the transaction trace for the transaction should not be collected.
	 * null: the head filter can not filter conclusively
	 * 
	 * @param parameters
	 *        map of the parameters of the transaction. 
	 */	
    public Boolean shouldCollectHead(Map parameters) {
    	// Any TRUE decides the OR. FALSE from one fail-fast sub-filter decides nothing, since a
    	// later one may still say TRUE. A null is remembered, so the whole result becomes null
    	// when no TRUE turns up.
    	Assertion.wilyAssert(false);
    	boolean inconclusive = false;
		for ( int i = 0; i < fFilters.length; i++ )
		{
			
			if (fFilters[i].isHeadFilter())
			{
				/*
				 * if the fail-fast was inconclusive then roll this up to the next level
				 * if no fail-fast filter then treat the original shouldCollect() as though fail-fast
				 * so anything returning true returns true
				 */
				if (fFilters[i] instanceof IFailFastTransactionTraceFilter)
				{
					Boolean result = ((IFailFastTransactionTraceFilter)fFilters[i]).shouldCollectHead(parameters);
					if (null != result && result)
						return result;	// false and null are hung onto and passed up
					if (null == result)
						inconclusive = true;
				}
				else 
				{
					if (fFilters[i].shouldCollect(parameters))
						return Boolean.TRUE;
				}


				
			}
		}
		if (inconclusive)
			return null;
		return Boolean.FALSE;
		
    }
    
    
    /**
     * Allow a stateful filter to determine its final state, which
     * is only necessary if there are no obvious TRUEs during evaluation.
     */
    public boolean shouldCollectFinal() {
    	// Stateless final pass: every head sub-filter is evaluated again, since nothing from
    	// shouldCollectHead was kept.
    	Assertion.wilyAssert(false);
		for ( int i = 0; i < fFilters.length; i++ )
		{
			if (fFilters[i].isHeadFilter())
			{
				boolean result = false;
				if (fFilters[i] instanceof IFailFastTransactionTraceFilter)
					result = ((IFailFastTransactionTraceFilter)fFilters[i]).shouldCollectFinal();
				else
					result = fFilters[i].shouldCollect(OrTransactionTraceFilter.kEmptyMap);
				if ( result ) 
					return true;
			}
		}
		return false;					// return false because there are no TRUEs
	}    


    public boolean ITailParameterTransactionTraceFilter_passesFilter(Map parameters) {
		for (int i = 0; i < fFilters.length; i++) 
		{
			if (!fFilters[i].isHeadFilter())
			{
				boolean result = false;
				// A tail sub-filter that cannot check a parameter map counts as not matching here.
				if (fFilters[i] instanceof ITailParameterTransactionTraceFilter)
					result = ((ITailParameterTransactionTraceFilter)fFilters[i]).ITailParameterTransactionTraceFilter_passesFilter(parameters);
				
				if ( result ) 
					return true;	
        	}    
		}
		
		return false;	
	}

	/**
	 * Returns the per-evaluation state: a Boolean[] with one slot per sub-filter, where null means
	 * not yet decided.
	 */
	public Object initializeFilterState(Object reusableStatusObject) 
	{
		/*
		 * one status slot per sub-filter
		 */
		if (null == reusableStatusObject)
		{
			return new Boolean[ fFilters.length ];
		}
		else
		{
			// A reused array is cleared in place instead of being reallocated. It must be a
			// Boolean[] at least fFilters.length long, or the cast here or the indexing in the
			// stateful methods throws.
			Arrays.fill((Boolean[])reusableStatusObject, null);
			return reusableStatusObject;
		}
	}

	/**
	 * Stateful variant of shouldCollectHead. state is the Boolean[] from initializeFilterState,
	 * indexed like fFilters. A conclusive TRUE or FALSE from a head sub-filter is stored in its
	 * slot so later calls skip that sub-filter. A null result is not stored, so that sub-filter is
	 * asked again on the next call. A null state is accepted and only turns the bookkeeping off.
	 */
	public Boolean shouldCollectHead(Map parameters, Object state) 
	{
		/*
		 * this filter can contain in index sub-filters
		 * for any fail -fast index sub filters update
		 * the status array position by index so we 
		 * don't call it again
		 */
    	Assertion.wilyAssert(false);
		Boolean status[] = (Boolean[])state;
    	boolean inconclusive = false;    
    	for ( int i = 0; i < fFilters.length; i++ )
		{
			if (fFilters[i].isHeadFilter())
			{
				/*
				 * status[i] is non-null if we've already called this filter and it returned TRUE or FALSE
				 */
				if (null != status && null != status[i])
				{
					// A decided slot is not evaluated again; shouldCollectFinal(Object) reads the
					// recorded value instead.
					continue;
				}
				
				if (fFilters[i] instanceof IFailFastTransactionTraceFilter)
				{
					Boolean result = ((IFailFastTransactionTraceFilter)fFilters[i]).shouldCollectHead(parameters);
					/*
					 * result can be true, false or null
					 */
					if (null != result)
					{
						if (null != status)
							status[i] = result;
						// result is non-null here, so the unboxing comparison cannot throw.
						if (true == result)
							return result;
					} 
					if (null == result)
						inconclusive = true;
					
				} 
				else
				{
					// Plain head filters answer only true or false. False is not recorded and
					// counts as no opinion, not as inconclusive.
					if (fFilters[i].shouldCollect(parameters))
					{
						if (null != status)
							status[i] = Boolean.TRUE;	// keep track
						return Boolean.TRUE;
					}
				}

			}
		}
		if (inconclusive)
			return null;
		return Boolean.FALSE;

	}

	/**
	 * Settles the OR at the end using the history kept by shouldCollectHead(Map, Object). A
	 * recorded TRUE wins at once, a recorded FALSE is skipped, and every undecided head sub-filter
	 * gives its own final verdict.
	 */
	public boolean shouldCollectFinal(Object state) 
	{
		/*
		 * the state object may contain a partial history of the status of sub-filters
		 */
    	Assertion.wilyAssert(false);
		Boolean status[] = (Boolean[])state;
		for ( int i = 0; i < fFilters.length; i++ )
		{
			if (fFilters[i].isHeadFilter())
			{		
				/*
				 * already evaluated - use the recorded status
				 */
				if (null != status && null != status[i])
				{
					if (null != status && true == status[i])
						return true;
					else
						continue;
				}
				
				boolean result = false;
				if (fFilters[i] instanceof IFailFastTransactionTraceFilter)
					result = ((IFailFastTransactionTraceFilter)fFilters[i]).shouldCollectFinal();
				else
					result = fFilters[i].shouldCollect(OrTransactionTraceFilter.kEmptyMap);
				if ( result ) 
					return true;
			}
		}
		return false;						// return false because there are no TRUEs
	}

    
}
