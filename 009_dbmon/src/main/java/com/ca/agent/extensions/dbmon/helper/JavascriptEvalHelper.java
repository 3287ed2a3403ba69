/*
 * Evaluates an arithmetic expression string with the JDK's JavaScript script engine and returns
 * the result truncated to a long.
 */
package com.ca.agent.extensions.dbmon.helper;

import com.ca.agent.extensions.dbmon.DBMonMetricsContext;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class JavascriptEvalHelper {
	private static final Object TEMP_LOCK_VARIABLE = new Object();
	private static ScriptEngine engine;
	public long evaluateExpression(IModuleFeedbackChannel logger,String metricExpression) throws ScriptException {
    	// The whole evaluation runs under one static lock, and a new engine is fetched into the
    	// shared static field on every call, so concurrent calls run one at a time.
    	synchronized (TEMP_LOCK_VARIABLE) {
    	ScriptEngineManager manager = new ScriptEngineManager();
    	 engine = manager.getEngineByName("js");
    	if (logger.isDebugEnabled()) {
			logger.debug(DBMonMetricsContext.DBMON_MODULE,
					"Evaluating expression using javascript:" + metricExpression);
		}
        Object result  = engine.eval(metricExpression);
        // The result's text goes through Double: "7.9" gives 7 and "-2.5" gives -2, while a
        // non-numeric result throws NumberFormatException.
        return Double.valueOf(result.toString()).longValue();
		}
	}

}
