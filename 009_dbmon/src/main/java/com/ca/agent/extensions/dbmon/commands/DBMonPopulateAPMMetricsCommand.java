/*
 * Turns stored query results into APM metrics appended to the context's metric list. Each result
 * set is serialized with Gson and parsed by JsonPath, and each metric mapping with the same query
 * text is applied to it. A metric whose path has any JsonPath segment becomes one metric per
 * value, with its name built from the matching row. Any other metric becomes a single metric named
 * by its first path segment. A failure in one result set is logged without stopping the others.
 */
package com.ca.agent.extensions.dbmon.commands;

import com.ca.agent.extensions.dbmon.DBMonAPMMetric;
import com.ca.agent.extensions.dbmon.DBMonCommand;
import com.ca.agent.extensions.dbmon.DBMonException;
import com.ca.agent.extensions.dbmon.DBMonMetricsContext;
import com.ca.agent.extensions.dbmon.entity.DBMonResultSet;
import com.ca.agent.extensions.dbmon.helper.DBMonJsonPathHelper;
import com.ca.agent.extensions.dbmon.helper.FileHelper;
import com.ca.agent.extensions.dbmon.schema.DBMonMetricPath;
import com.ca.agent.extensions.dbmon.schema.DBMonMetrics;
import com.ca.agent.extensions.dbmon.schema.DBMonSQLMetricMapping;
import com.google.gson.Gson;
import com.jayway.jsonpath.Configuration;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.ca.agent.extensions.dbmon.DBMonMetricsContext.DBMON_MODULE;

public class DBMonPopulateAPMMetricsCommand implements DBMonCommand {

	private IModuleFeedbackChannel logger;
	private DBMonMetricsContext dbContext;
	private DBMonJsonPathHelper jsonPathHelper=new DBMonJsonPathHelper();
	private FileHelper fileHelper=new FileHelper();

	@Override
	public boolean execute(DBMonMetricsContext dbContext) throws DBMonException {
		this.dbContext = dbContext;
		logger=dbContext.getAgent().IAgent_getModuleFeedback();

		Gson gson = new Gson();

		for (Map.Entry<String, DBMonResultSet> entrySet : dbContext.getDbResultSet().entrySet()) {
			try {
				DBMonResultSet dbMonResultSet = entrySet.getValue();
				String strResultSet = gson.toJson(dbMonResultSet);
				if(logger.isDebugEnabled()) {
                    logger.debug(DBMON_MODULE, "Query key:" + entrySet.getKey());
                    logger.debug(DBMON_MODULE, "result set json object:" + strResultSet);
				}
				Configuration conf = Configuration.defaultConfiguration();
				Object document = conf.jsonProvider().parse(strResultSet);
				for (DBMonSQLMetricMapping sqlMetrics : dbContext.getDbDetailsSchema().getSqlMetricMappings()) {
					if (sqlMetrics.getQuery().equals(entrySet.getKey())) {
						generateAPMMetric(document, sqlMetrics);
					}
				}
			} catch (Exception exe) {
				logger.error(DBMON_MODULE,"",exe);
			}
		}

		return true;
	}

	private void generateAPMMetric(Object document, DBMonSQLMetricMapping sqlMetrics) {
		for (DBMonMetrics dbMonMetric : sqlMetrics.getMetrics()) {
			if(isMetricPathDynamic(dbMonMetric)) {
							generateMultipleAPMMetrics(document, dbMonMetric);
			}else{
							appendValuesToSingleMetric(document, dbMonMetric);
			}
		}
	}

	/**
	 * Values ["3"] give "3", values ["3", "5"] give the list text "[3, 5]", and no values give a
	 * metric with a null value.
	 */
	private void appendValuesToSingleMetric(Object document, DBMonMetrics dbMonMetric) {
		List<String> metricVals = jsonPathHelper.evaluate(document, dbMonMetric.getMetricValue());
		List<DBMonMetricPath> paths=dbMonMetric.getMetricPath();

		// The values are copied into a separate list before being logged and stored.
		List<String> metricValues = new ArrayList<String>();
		for (int i = 0; i < metricVals.size(); i++) {
			metricValues.add(metricVals.get(i));
		}

        logger.debug(DBMON_MODULE, "Metric Path:" + paths.get(0).getName());
        logger.debug(DBMON_MODULE, "Metric Type:" + dbMonMetric.getMetricType());
        logger.debug(DBMON_MODULE, "Metric Value:" + metricValues.toString());
		//Need to make list comma seperated string as apm metric value is string
		if(metricValues.size()==0)
			dbContext.getApmMetrics().add(new DBMonAPMMetric(paths.get(0).getName(), dbMonMetric.getMetricType(), null));
		else if(metricValues.size()==1)
			dbContext.getApmMetrics().add(new DBMonAPMMetric(paths.get(0).getName(), dbMonMetric.getMetricType(), metricValues.get(0)));
		else
			dbContext.getApmMetrics().add(new DBMonAPMMetric(paths.get(0).getName(), dbMonMetric.getMetricType(), metricValues.toString()));
	}

	/**
	 * The i-th value is named from row i. If that name cannot be built, only this value is
	 * skipped, at debug level.
	 */
	private void generateMultipleAPMMetrics(Object document, DBMonMetrics dbMonMetric) {
		List<String> metricVals = jsonPathHelper.evaluate(document, dbMonMetric.getMetricValue());

		for (int i = 0; i < metricVals.size(); i++) {
			try {
				String metricPath = extractMetricName(document, dbMonMetric, i);
                logger.debug(DBMON_MODULE, "Metric Path:" + metricPath);
                logger.debug(DBMON_MODULE, "Metric Type:" + dbMonMetric.getMetricType());
                logger.debug(DBMON_MODULE, "Metric Value:" + metricVals.get(i));

                dbContext.getApmMetrics().add(new DBMonAPMMetric(metricPath, dbMonMetric.getMetricType(), metricVals.get(i)));
			} catch (DBMonException e) {
                logger.debug("Couldn't create metric with name: " + dbMonMetric.getMetricPath() + ", for metricValue: " + metricVals.get(i));
                logger.debug(e);
			}
		}
	}

	/**
	 * The path counts as dynamic when any one of its segments holds a JsonPath.
	 */
	private boolean isMetricPathDynamic(DBMonMetrics dbMonMetric) {
		for(DBMonMetricPath path:dbMonMetric.getMetricPath()) {
			if(path.containsJsonPath()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Joins the segments with no separator. Static segments are used as written. A JsonPath
	 * segment is evaluated at the row index, mapped through its alias, and cut down to a file name
	 * when fileHelper sees a path: a static "A|" followed by a segment yielding "X" gives "A|X".
	 */
	private String extractMetricName(Object document, DBMonMetrics dbMonMetric, int index) throws DBMonException {
		StringBuilder metricPath = new StringBuilder();
		for(DBMonMetricPath path:dbMonMetric.getMetricPath()) {
			if(path.containsJsonPath()) {
				String evaluatedPath = jsonPathHelper.evaluate(logger, document, index, path.getName());
				evaluatedPath=replaceWithAlias(evaluatedPath,path);
				if(fileHelper.ifMetricContainsPath(evaluatedPath)) {
					metricPath.append(fileHelper.extractFileName(evaluatedPath));
				}else{
					metricPath.append(evaluatedPath);
				}
			}else{
				metricPath.append(path.getName());
			}
		}
		return metricPath.toString();
	}

	/**
	 * The from and to lists are parallel: with from [a, b], to [x, y] and evaluated value b, the
	 * result is y. With no from list or no match, the value is returned unchanged.
	 */
	private String replaceWithAlias(String evaluatedPath, DBMonMetricPath path) {
		if(path.getFrom()!=null && !path.getFrom().isEmpty()) {
			for(int i=0;i<path.getFrom().size();i++) {
				String key=path.getFrom().get(i);
				if(key.equals(evaluatedPath)) {
					return path.getTo().get(i);
				}
			}
		}
		return evaluatedPath;
	}
}
