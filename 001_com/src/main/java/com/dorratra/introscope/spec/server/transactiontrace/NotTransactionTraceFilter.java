package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;
import java.util.Map;

/**
 *	A NotTransactionTraceFilter wraps (decorates) and "inverts" the logic	of another
 *  ITransactionTraceFilter.  During filter execution (call to
 * 	ITransactionTraceFilter.ITransactionTraceFilter_passesFilter(), this filter will pass any
 * 	set of trace data that the contained ITransactionTraceFilter does NOT pass.
 */
public class NotTransactionTraceFilter extends ATransactionTraceFilter {

	/**
	 * Fixed so the serialized form stays tied to this value, not to the computed default.
	 */
	private static final long serialVersionUID = 7880702111843869665L;

	/**
	 * filter used to decorate / invert logic of
	 */
	private ITransactionTraceFilter fFilter;
		
	/**
	 * @param filter
	 */
	public NotTransactionTraceFilter (ITransactionTraceFilter filter)
	{
		// Not checked here. A null filter makes passesFilter, shouldCollect, isHeadFilter, equals,
		// hashCode and the description methods throw NullPointerException.
		fFilter = filter;
	}	//NotTransactionTraceFilter()
	
	
	/**
	 * For serialization only
	 */
	public NotTransactionTraceFilter()
	{
	}		//NotTransactionTraceFilter()
	
	
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_getFilterType()
	 */
	public int ITransactionTraceFilter_getFilterType() {
		// Returns the static code kNotFilterType, which is 6.
		return getFilterType();
	}	//ITransactionTraceFilter_getFilterType()
	
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#getContainedTransactionFilters()
	 */
	public ITransactionTraceFilter[] getContainedTransactionFilters() {
		// Always a one-element array. Its element is null on an instance built with the no-arg
		// constructor until readInternal has run.
		return new ITransactionTraceFilter[] {fFilter};
	}	//getContainedTransactionFilters()
	
	
	/**
	 * 
	 * @return	the serializable filter type code identifying this class
	 */
	public static int getFilterType()
	{
		return KTransactionTraceConstants.kNotFilterType;
	}	//getFilterType()
	
	
	/**
	 * @param	transactionData
	 * @return	true if the filter contained in this instance does NOT pass the specified
	 * 				transactionData
	 */
	public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData transactionData)
	{
		boolean returnStatus = false;
		
		// The inner filter runs on every call, and its answer is inverted below.
		boolean passedFilter = fFilter.ITransactionTraceFilter_passesFilter(transactionData);
		
			//	note well:  invert the status returned by the contained filter
		if (!passedFilter)
		{
				//	the contained filter did NOT pass - so this one should pass this
				//		particular transactionData
			returnStatus = true;
		}	//if (!passedFilter)
		else
		{
			returnStatus = false;
		}	//else
		
		return returnStatus;
	}	//ITransactionTraceFilter_passesFilter()

	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#shouldCollect(java.util.Map)
	 */
	public boolean shouldCollect(Map parameterValueMap) 
	{
		// Not inverted: returns the inner filter's answer unchanged, unlike passesFilter.
		return fFilter.shouldCollect(parameterValueMap);	// check Inner filter for value
	}

	@Override
	public boolean isHeadFilter()
	{
		// Also taken unchanged from the inner filter.
		return fFilter.isHeadFilter();
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_getLocalizedDescription(com.dorratra.util.text.IStringLocalizer)
	 */
	public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer) {	
		// The inner description is passed as the message argument, so nested Not filters give
		// nested descriptions.
		return 
			localizer.IStringLocalizer_getFormattedLocalizedString(
				"Transaction_Trace_Not_Filter_Description_Message", 
				fFilter.ITransactionTraceFilter_getLocalizedDescription(localizer));	
	}	//ITransactionTraceFilter_getLocalizedDescription()
	
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_write(java.io.DataOutput)
	 */
	public void ITransactionTraceFilter_write(DataOutput out)
			throws IOException {
		writeInternal(out);
	}	//ITransactionTraceFilter_write()

	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_getLocalizedStatusMessage(com.dorratra.util.text.IStringLocalizer)
	 */
	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer) {
		return 
			localizer.IStringLocalizer_getFormattedLocalizedString(
				"Transaction_Trace_Not_Status_Bar_Message", 
				fFilter.ITransactionTraceFilter_getLocalizedStatusMessage(localizer));
	}	//ITransactionTraceFilter_getLocalizedStatusMessage()

	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_getLocalizedStatusMessage(com.dorratra.util.text.IStringLocalizer, java.util.Locale)
	 */
	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale) {
		return 
			localizer.IStringLocalizer_getFormattedLocalizedString(
				locale,
				"Transaction_Trace_Not_Status_Bar_Message", 
				fFilter.ITransactionTraceFilter_getLocalizedStatusMessage(localizer, locale));
	}	//ITransactionTraceFilter_getLocalizedStatusMessage()

	
	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		writeInternal(out);
	}	//writeExternal()

	
	/**
	 * Writes the contained filter.
	 * @param out
	 * @throws IOException
	 */
	public void writeInternal(DataOutput out) throws IOException
	{
		// Writes only the wrapped filter, with no code of its own. readInternal must read back
		// exactly what writeFilter writes.
		TransactionFilterDeserializer.writeFilter(out, fFilter);
	}	//writeInternal()
	
	
	/**
	 * Used by:
	 * 	- read() - see below
	 *  - NotTransactionTraceFilter readExternal()
	 * 
	 * @param in
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	protected void readInternal(DataInput in) throws IOException, ClassNotFoundException {
		try
		{
			// A TransactionTraceException is rethrown as an IOException carrying only its toString
			// text; the original exception is not attached as the cause.
			fFilter = TransactionFilterDeserializer.readFilter(in);

		}	//try
		catch (TransactionTraceException tte)
		{
			throw new IOException(tte.toString());
		}	//catch (TransactionTraceException tte)
	}	//readInternal()
	
	
	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		readInternal(in);
	}	//readExternal()


	/**
	 * Reads in a NotTransactionTraceFilter and returns it
	 * @param in
	 * @return the read filter
	 * @throws IOException
	 */
	public static ITransactionTraceFilter read(DataInput in) throws IOException {
		// fFilter stays null until readInternal completes.
		NotTransactionTraceFilter filter = new NotTransactionTraceFilter();
		try {
			filter.readInternal(in);
		} catch (ClassNotFoundException x) {
			// Turns ClassNotFoundException into IOException to fit this method's signature,
			// keeping only the message.
			throw new IOException (x.getMessage());
		}
		return filter;
	}	//read()


	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		// instanceof is already false for null. Instances of subclasses also pass this check.
		if (obj==null || !(obj instanceof NotTransactionTraceFilter)) return false;
		NotTransactionTraceFilter f = (NotTransactionTraceFilter)obj;
		// Equality rests only on the wrapped filter, matching hashCode below.
		return f.fFilter.equals(this.fFilter);
	}	//equals()

	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return fFilter.hashCode();
	}	//hashCode()

}	//class NotTransactionTraceFilter
