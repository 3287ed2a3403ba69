/*
 * Builds a counter name from invocation data by joining the business transaction's full name and
 * the counter suffix with a colon, then replacing every "{value}" with the attribute value.
 */
package com.dorratra.introscope.agent.external.biz.util;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;

public class HTTPSinglePerIntervalCounterFormatter implements INameFormatter {
	private IAgent fAgent;
	
	public static final String kValuePlaceHolder = "{value}";
	
	public HTTPSinglePerIntervalCounterFormatter(IAgent agent) {
		fAgent = agent;
	}
	
	
	@Override
	public String INameFormatter_format(String counterSuffix, InvocationData data) {
		// Stays empty unless the transaction, key and value are all present.
		String result = ""; //$NON-NLS-1$
		IBizTrx businessTransaction = (IBizTrx)data.get("BusinessTrxData"); //$NON-NLS-1$
		String attributeKey = (String) data.get("attributeKey"); //$NON-NLS-1$
		String attributeValue = (String) data.get("attributeValue"); //$NON-NLS-1$
		
		if (businessTransaction != null && attributeKey != null && attributeValue != null) {
			result = new StringBuilder(businessTransaction.getBizFullName()).append(":").append(counterSuffix).toString();  //$NON-NLS-1$
			// The replacement covers the whole joined string, so a "{value}" in the transaction
			// name is replaced too; for example, "Shop" and "Hits {value}" with "GET" give
			// "Shop:Hits GET".
			result = result.replace(kValuePlaceHolder, attributeValue);
		}
		
		return result;
	}
}
