/*
 * Registers the SYSVIEW transaction-trace filter types with the agent by extending
 * ATransactionTraceFilterRegistrationService and supplying their type codes.
 * getTransactionTraceFilterTypesToRegister creates one instance of each filter class only to ask
 * for its type code.
 */
package com.dorratra.introscope.ext.sysview.agent;

import com.dorratra.introscope.agent.transactiontrace.ATransactionTraceFilterRegistrationService;
import com.dorratra.introscope.ext.sysview.namefilter.CommunicationMethodTracerFilter;
import com.dorratra.introscope.ext.sysview.namefilter.JobNameTracerFilter;
import com.dorratra.introscope.ext.sysview.namefilter.PSBNameTracerFilter;
import com.dorratra.introscope.ext.sysview.namefilter.ProgramNameTracerFilter;
import com.dorratra.introscope.ext.sysview.namefilter.ServerNameTracerFilter;
import com.dorratra.introscope.ext.sysview.namefilter.TimeTracerFilter;
import com.dorratra.introscope.ext.sysview.namefilter.TransactionIDTracerFilter;
import com.dorratra.introscope.ext.sysview.namefilter.TransactionNameTracerFilter;
import com.dorratra.introscope.ext.sysview.namefilter.TransactionProcessorTracerFilter;
import com.dorratra.introscope.ext.sysview.namefilter.WebServiceNameTracerFilter;

public class SYSVIEWFilterService extends ATransactionTraceFilterRegistrationService
{		
	public SYSVIEWFilterService()
	{
		super();
	}

	public int[] getTransactionTraceFilterTypesToRegister()
	{
		// Each filter is built with its no-argument constructor, which leaves its name at "", but
		// the type code does not depend on the name. For example, JobNameTracerFilter gives
		// JobNameFilterType (185), PSBNameTracerFilter gives 186 and
		// CommunicationMethodTracerFilter gives 189. A filter class left out of this array is not
		// in the returned list.
		return new int[]{new TimeTracerFilter()
									.ITransactionTraceFilter_getFilterType(),
							    new TransactionNameTracerFilter()
		                                .ITransactionTraceFilter_getFilterType(),
		                        new ServerNameTracerFilter()
	                                    .ITransactionTraceFilter_getFilterType(),
								new ProgramNameTracerFilter()
						                .ITransactionTraceFilter_getFilterType(),
								new WebServiceNameTracerFilter()
						                .ITransactionTraceFilter_getFilterType(),
								new JobNameTracerFilter()
						                .ITransactionTraceFilter_getFilterType(),
								new PSBNameTracerFilter()
										.ITransactionTraceFilter_getFilterType(),
								new TransactionIDTracerFilter()
										.ITransactionTraceFilter_getFilterType(),
								new TransactionProcessorTracerFilter()
										.ITransactionTraceFilter_getFilterType(),
								new CommunicationMethodTracerFilter()
										.ITransactionTraceFilter_getFilterType()};
	}
}
