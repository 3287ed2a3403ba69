/*
 * Produces backend metric names for JDBC calls and always puts "Backends|" in front of the result.
 * When the invoked object is a Statement, SQLNameFormatterUtilities is asked for a
 * database-specific name. If there is no Statement, the utility returns null, or it throws
 * SQLException, the incoming name is used instead with every ':' turned into '%'. For example,
 * "db1:1521" becomes "Backends|db1%1521".
 */
package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.text.IStringLocalizer;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Formats backend metric names for JDBC statements.
 */
public class SQLBackendNameFormatter implements INameFormatter {
	private IAgent fAgent;
	
	private IDBNameFormatter fDefaultFormatter;
	/**
	 * The colon is swapped for this character in the fallback name.
	 */
	private static final char kColonReplaceChar = '%';
	
	public SQLBackendNameFormatter(IAgent agent){
		fAgent = agent;	
		
		//set up default formatter
		fDefaultFormatter = new IDBNameFormatter() {
			public String format(String inString, IStringLocalizer sl) {
				return inString.replace(':', kColonReplaceChar);
			}
		};
	}

	public String INameFormatter_format(String  returnedMetricName, InvocationData invocationData) {
		String formattedBackend = returnedMetricName;
		String dbSpecificFormat = null;
		
		//try and use the SQLNameFormatterUtilities, keying off the Statement
		Statement statement = null;
		Object o = invocationData.getInvocationObject();
		if (o instanceof Statement){
			statement = (Statement) o;
			SQLNameFormatterUtilities utils = SQLNameFormatterUtilities.getInstance();
			try {
				dbSpecificFormat = utils.getFormattedString(statement, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getStringLocalizer());
			} catch (SQLException e) {
				fAgent.IAgent_getModuleFeedback().error("An error occurred formatting SQL backend name");
				fAgent.IAgent_getModuleFeedback().verbose("An error occurred formatting SQL backend name", e);
			}
		}
		
		if (dbSpecificFormat != null){
			formattedBackend = dbSpecificFormat;
		} else {
			formattedBackend = fDefaultFormatter.format(returnedMetricName, fAgent.IAgent_getStringLocalizer());
		}
		
		//in any case, add "Backends|" as a prefix
		formattedBackend = "Backends|" + formattedBackend;
		
		return formattedBackend;
	}
	

}
