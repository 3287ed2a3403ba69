/*
 * Evaluates JsonPath expressions against a query result document to build metric path segments and
 * metric expressions. The indexed evaluate picks one value and replaces punctuation in it with
 * underscores so it can be used in a path. The two-argument evaluate returns all values of an
 * expression as strings when the document's resultSet is non-empty. evaluateMultipleExpressions
 * uses it to expand an expression holding several $.resultSet[...] references into one string per
 * result row.
 */
package com.ca.agent.extensions.dbmon.helper;

import com.ca.agent.extensions.dbmon.DBMonException;
import com.ca.agent.extensions.dbmon.DBMonMetricsContext;
import com.jayway.jsonpath.JsonPath;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBMonJsonPathHelper {
	/**
	 * The set includes '.', '/', '|', ':' and the other characters that would clash with metric
	 * path syntax.
	 */
	private static final Pattern regex = Pattern.compile("[$&+,:;=\\\\?@#|/'<>.^*()%!-]");
	
    
	public String evaluate(IModuleFeedbackChannel logger,Object document ,int index, String expression) throws DBMonException {
		if (logger.isDebugEnabled()) {
			logger.debug(DBMonMetricsContext.DBMON_MODULE,
					"Printing index and expression:" + index + " " + expression);
		}
        // The expression must yield a list here; index is zero-based into that list.
        List<String> returnVals = JsonPath.read(document,expression);
        if (index >= returnVals.size( )) {
        	throw new DBMonException("Can't find index: "+ index +" while generating metricPath. returnVals is : " + returnVals);
        }
        if(regex.matcher((returnVals.get(index))).find()) {
        // The pattern's own source is reused as the replacement regex, so each listed character
        // becomes "_": "db.prod:1" turns into "db_prod_1".
        return returnVals.get(index).replaceAll(regex.toString(), "_");
        }else
        {
        return returnVals.get(index);	
        }
	}
	
	public List<String> evaluate(Object document ,String expression) {
		List<String> returnData = new ArrayList<>();
		// When resultSet is empty, the expression is not evaluated and an empty list is returned.
		int resultSetLength = Integer.valueOf(JsonPath.read(document,"$.resultSet.length()").toString());
		if(resultSetLength > 0) {
			Object returnValue = JsonPath.read(document,expression);
			// Only list and string results are kept; any other result type leaves the list empty.
			if (returnValue instanceof List) {
				for (Object obj : (List<?>) returnValue) {
					 returnData.add(obj.toString());
				}
			} else if (returnValue instanceof String) {
				returnData.add(returnValue.toString());
			}

		}
        return returnData;
	}
	
	/**
	 * Each reference runs from "$.resultSet[" up to the next space. The value count of the first
	 * reference sets how many strings are produced, and for row itr every reference is replaced by
	 * its itr-th value. For "$.resultSet[*].a / $.resultSet[*].b" with a = [1,2] and b = [3,4],
	 * the result is ["1 / 3", "2 / 4"].
	 */
	public List<String> evaluateMultipleExpressions(IModuleFeedbackChannel logger,Object document, String expression) {
		List<String> evaluatedExpressions = new ArrayList<>();
		Pattern pattern = Pattern.compile("\\$\\.resultSet\\[[^]]+\\][^ ]+");
		Matcher originalMatcher = pattern.matcher(expression);
		StringBuffer sb = new StringBuffer();
		if (originalMatcher.find()) {
			String group = originalMatcher.group();
			List<String> resultSet = evaluate(document, group);
			for (int itr = 0; itr < resultSet.size(); itr++) {
				Matcher matcher = pattern.matcher(expression);
				// The buffer is shared across rows, so it is emptied before each row's
				// substitution.
				sb.delete(0, sb.length());
				while (matcher.find()) {
					group = matcher.group();
					List<String> evaluated = evaluate(document, group);
					// A reference with too few values gets no replacement, so its text is copied
					// through literally by the next append.
					if (evaluated != null && itr < evaluated.size()) {
						// Values are quoted, so '$' or '\' in data is inserted literally and not
						// read as a group reference.
						matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(evaluated.get(itr))));
					} else {
						logger.warn("Log as error...unable to evaluate expression:" + group);
					}
				}
				matcher.appendTail(sb);						
				evaluatedExpressions.add(sb.toString());
			}
		}
		return evaluatedExpressions;
	}

}
