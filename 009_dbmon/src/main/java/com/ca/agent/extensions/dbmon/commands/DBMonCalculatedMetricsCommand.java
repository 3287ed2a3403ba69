/*
 * Turns each stored metric query result into calculated metrics. Each result set is serialized to
 * JSON with Gson and parsed into a JsonPath document. It is then matched to the schema mappings
 * whose query string equals the result's key. For each calculated metric, a JSON path expression
 * yields one expression string per match, the JavaScript helper evaluates each string to a long,
 * and a metric name is built for the same index. The resulting DBMonAPMMetric is appended to the
 * context. execute stores dbContext and logger in fields that the private helpers read, so it must
 * run before them.
 */
package com.ca.agent.extensions.dbmon.commands;

import com.ca.agent.extensions.dbmon.DBMonAPMMetric;
import com.ca.agent.extensions.dbmon.DBMonCommand;
import com.ca.agent.extensions.dbmon.DBMonException;
import com.ca.agent.extensions.dbmon.DBMonMetricsContext;
import com.ca.agent.extensions.dbmon.entity.DBMonResultSet;
import com.ca.agent.extensions.dbmon.helper.DBMonJsonPathHelper;
import com.ca.agent.extensions.dbmon.helper.FileHelper;
import com.ca.agent.extensions.dbmon.helper.JavascriptEvalHelper;
import com.ca.agent.extensions.dbmon.schema.DBMonCalcMetrics;
import com.ca.agent.extensions.dbmon.schema.DBMonMetricPath;
import com.ca.agent.extensions.dbmon.schema.DBMonSQLMetricMapping;
import com.google.gson.Gson;
import com.jayway.jsonpath.Configuration;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DBMonCalculatedMetricsCommand implements DBMonCommand {
	
	/**
	 * Replaced on every execute call and used by generateAPMCalculatedMetric to reach the shared
	 * metric list.
	 */
	private DBMonMetricsContext dbContext;
	private DBMonJsonPathHelper jsonPathHelper = new DBMonJsonPathHelper();
	private JavascriptEvalHelper evalHelper = new JavascriptEvalHelper();
	private FileHelper fileHelper = new FileHelper();

	private IModuleFeedbackChannel logger;

	/**
	 * This method will execute calculated metrics command. It will combine the
	 * results with metric schema and add the metrics to the context
	 */
	public boolean execute(DBMonMetricsContext dbContext) throws DBMonException {
		this.dbContext = dbContext;
		logger = dbContext.getAgent().IAgent_getModuleFeedback();
		Gson gson = new Gson();
		// Each query result is handled inside its own try, so an error in one result set is logged
		// and the remaining ones still run.
		for (Map.Entry<String, DBMonResultSet> entrySet : dbContext.getDbResultSet().entrySet()) {
			try {
				DBMonResultSet dbMonResultSet = entrySet.getValue();
				// The Gson round-trip turns the result set object into JSON text so JsonPath
				// expressions from the schema can query it.
				String strResultSet = gson.toJson(dbMonResultSet);
				if (logger.isDebugEnabled()) {
					logger.debug(DBMonMetricsContext.DBMON_MODULE, "Query key:" + entrySet.getKey());
					logger.debug(DBMonMetricsContext.DBMON_MODULE, "result set json object:" + strResultSet);
				}
				Configuration conf = Configuration.defaultConfiguration();
				Object document = conf.jsonProvider().parse(strResultSet);
				for (DBMonSQLMetricMapping sqlMetrics : dbContext.getDbDetailsSchema().getSqlMetricMappings()) {
					// check by same query key
					if (sqlMetrics.getQuery().equals(entrySet.getKey())) {
						// Mappings for the same query that define no calculated metrics are
						// skipped.
						if (sqlMetrics.getCalculatedMetrics() == null || sqlMetrics.getCalculatedMetrics().isEmpty()) {
							continue;
						}
						generateAPMCalculatedMetric(document, sqlMetrics);
					}
				}
			} catch (Exception exe) {
				this.logger.error(DBMonMetricsContext.DBMON_MODULE, "", exe);
			}
		}
		// Returns true whether or not any metric was produced; failures only reach the log.
		return true;
	}

	/**
	 * Generates metric data on the basis of information provided in metrics
	 * schema. It uses JavascriptEvalHelper to evaluate expressions provided in
	 * calculated metrics as metric values
	 */
	private void generateAPMCalculatedMetric(Object document, DBMonSQLMetricMapping sqlMetrics) {
		for (DBMonCalcMetrics dbMonCalcMetric : sqlMetrics.getCalculatedMetrics()) {
			try {
				// The number of expression strings returned here decides how many metrics this
				// calculated metric emits.
				List<String> metricExpressionList = jsonPathHelper.evaluateMultipleExpressions(logger, document,
						dbMonCalcMetric.getCalculation());
				// Names are built for the same count, so name i pairs with expression i.
				List<String> metricPathList = extractMetricName(document, dbMonCalcMetric,
						metricExpressionList.size());
				for (int loopVar = 0; loopVar < metricExpressionList.size(); loopVar++) {
					String metricPath = metricPathList.get(loopVar);
					// Each expression is evaluated on its own; one that throws aborts the
					// remaining values of this calculated metric but not the others.
					long metricValue = evalHelper.evaluateExpression(logger, metricExpressionList.get(loopVar));
					if (logger.isDebugEnabled()) {
						logger.debug("Metric Expression:" + metricExpressionList.get(loopVar));
						logger.debug(DBMonMetricsContext.DBMON_MODULE, "Metric Value:" + metricValue);
						logger.debug(DBMonMetricsContext.DBMON_MODULE,
								"Metric Type:" + dbMonCalcMetric.getMetricType());
						logger.debug(DBMonMetricsContext.DBMON_MODULE, "Metric Path:" + metricPath);
					}
					dbContext.getApmMetrics().add(
							new DBMonAPMMetric(metricPath, dbMonCalcMetric.getMetricType(), metricValue));
				}

			} catch (Exception exe) {
				this.logger.error(DBMonMetricsContext.DBMON_MODULE, "", exe);
			}
		}
	}

	/**
	 * extracts metric name from schema. Metric name can be a combination of
	 * string and json paths. This function evaluates the json paths and returns
	 * the metric name
	 */
	private List<String> extractMetricName(Object document, DBMonCalcMetrics dbMonMetric, int resultSetLength) {
		// Pre-filling with empty strings lets every schema part be appended by index.
		List<String> metricPathList = new ArrayList<>();
		for (int itr = 0; itr < resultSetLength; itr++) {
			metricPathList.add("");
		}
		// Parts are concatenated in schema order. For example, with parts "Tablespace|", a JSON
		// path matching A and B, and ":Used", and two expressions, the names are
		// "Tablespace|A:Used" and "Tablespace|B:Used".
		for (DBMonMetricPath path : dbMonMetric.getMetricPath()) {
			if (path.containsJsonPath()) {
				List<String> evaluatedPaths = jsonPathHelper.evaluate(document, path.getName());
				for (int itr = 0; itr < evaluatedPaths.size(); itr++) {
					String metricPath;
					// When the helper reports that the value holds a path, the value from
					// extractFileName is used instead of the full string.
					if (fileHelper.ifMetricContainsPath(evaluatedPaths.get(itr))) {
						metricPath = fileHelper.extractFileName(evaluatedPaths.get(itr));
					} else {
						metricPath = evaluatedPaths.get(itr);
					}
					// Path matches beyond the expression count are dropped. If there are fewer
					// matches, the later names simply lack this part.
					if (itr < resultSetLength) {
						metricPathList.set(itr, metricPathList.get(itr) + metricPath);
					}
				}
			} else {
				String metricPath = path.getName();
				// A literal part is appended to every name.
				for (int itr = 0; itr < resultSetLength; itr++) {
					metricPathList.set(itr, metricPathList.get(itr) + metricPath);
				}
			}
		}
		return metricPathList;
	}
}
