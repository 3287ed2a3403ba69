/*
 * Turns the results of attribute queries into APM attributes held in the context. Each stored
 * attribute result set is serialized with Gson and parsed by JsonPath, and every attribute mapping
 * whose query text equals the result's key is then applied to it. For a non-cluster schema, or
 * when no CLUSTER_ID values are found, each attribute yields one entry in the flat APM attribute
 * list. Otherwise the values are grouped per instance in the cluster attribute map, keyed by the
 * CLUSTER_ID values. A failure in one result set is logged and the remaining result sets are still
 * processed.
 */
package com.ca.agent.extensions.dbmon.commands;

import com.ca.agent.extensions.dbmon.DBMonAPMAttribute;
import com.ca.agent.extensions.dbmon.DBMonCommand;
import com.ca.agent.extensions.dbmon.DBMonException;
import com.ca.agent.extensions.dbmon.DBMonMetricsContext;
import com.ca.agent.extensions.dbmon.entity.DBMonResultSet;
import com.ca.agent.extensions.dbmon.helper.DBMonJsonPathHelper;
import com.ca.agent.extensions.dbmon.schema.DBMonAttribute;
import com.ca.agent.extensions.dbmon.schema.DBMonSQLAttributeMapping;
import com.google.gson.Gson;
import com.jayway.jsonpath.Configuration;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.ca.agent.extensions.dbmon.DBMonMetricsContext.DBMON_MODULE;

public class DBMonPopulateAPMAttributesCommand implements DBMonCommand {

	private IModuleFeedbackChannel logger;
	private DBMonMetricsContext dbContext;
	private DBMonJsonPathHelper jsonPathHelper=new DBMonJsonPathHelper();

	@Override
	public boolean execute(DBMonMetricsContext dbContext) throws DBMonException {
		this.dbContext = dbContext;
		logger=dbContext.getAgent().IAgent_getModuleFeedback();

		Gson gson = new Gson();

		for (Map.Entry<String, DBMonResultSet> entrySet : dbContext.getDbAttributeResultSet().entrySet()) {
			try {
				DBMonResultSet dbMonResultSet = entrySet.getValue();
				String strResultSet = gson.toJson(dbMonResultSet);
				if(logger.isDebugEnabled()) {
                    logger.debug(DBMON_MODULE, "Query key:" + entrySet.getKey());
                    logger.debug(DBMON_MODULE, "result set json object:" + strResultSet);
				}
				// The JSON round trip lets mapping values be JsonPath expressions over the
				// serialized form of DBMonResultSet.
				Configuration conf = Configuration.defaultConfiguration();
				Object document = conf.jsonProvider().parse(strResultSet);
				for (DBMonSQLAttributeMapping sqlAttributes : dbContext.getDbDetailsSchema().getSqlAttributeMappings()) {
					if (sqlAttributes.getQuery().equals(entrySet.getKey())) {
						generateAPMAttribute(document, sqlAttributes);
					}
				}
			} catch (Exception exe) {
				logger.error(DBMON_MODULE,"",exe);
			}
		}

		return true;
	}


	
	/**
	 * Evaluates the first attribute named CLUSTER_ID and returns its values in order. The list is
	 * empty when there is no such attribute or it yields nothing.
	 */
	private List<String> getInstanceNameList(Object document, List<DBMonAttribute> dbMonAttributeList) {
		List<String> instanceNameList=new ArrayList<String>();
		for(DBMonAttribute dbMonAttribute : dbMonAttributeList) {
			if(!dbMonAttribute.getAttributeName().equals("CLUSTER_ID"))
				continue;
			List<String> metricVals = jsonPathHelper.evaluate(document, dbMonAttribute.getAttributeValue());
			if(metricVals==null || metricVals.size()==0)
				return instanceNameList; //No instance Name List
			if (metricVals.size()>0){
				for(int i=0;i<metricVals.size();i++){
					instanceNameList.add(metricVals.get(i));
				}
				break; //No Need to search for other attributes. Only one attribute should be mapped to CLUSTER ID
			}
		}
		return instanceNameList;
	}

	private void generateAPMAttribute(Object document, DBMonSQLAttributeMapping sqlMetrics) {
		// Cluster schemas try to split attributes per instance; the flat list is used only when no
		// instance names are found.
		if(dbContext.getDbDetailsSchema().isCluster()) {
			List<String> instanceNameList=getInstanceNameList(document, sqlMetrics.getAttributes());
			if(instanceNameList.size()==0){
				for (DBMonAttribute dbMonAttribute : sqlMetrics.getAttributes()) {
					appendValuesToSingleMetric(document, dbMonAttribute);
				}
			}else{
				for (DBMonAttribute dbMonAttribute : sqlMetrics.getAttributes()) {
					generateMultipleAPMAttributes(document, dbMonAttribute,instanceNameList);
				}
			}
		}else{
			for (DBMonAttribute dbMonAttribute : sqlMetrics.getAttributes()) {
				appendValuesToSingleMetric(document, dbMonAttribute);
			}
		}
	}

	/**
	 * Pairs values with instance names by position: instances [a, b] and values [10, 20] add the
	 * attribute with 10 to a and with 20 to b, creating an instance's list the first time it
	 * appears. The CLUSTER_ID attribute itself is stored the same way.
	 */
	private void generateMultipleAPMAttributes(Object document, DBMonAttribute dbMonAttribute, List<String> instanceNameList) {
		List<String> metricVals = jsonPathHelper.evaluate(document, dbMonAttribute.getAttributeValue());
		for (int i = 0; i < metricVals.size(); i++) {
            logger.debug(DBMON_MODULE, "Instance Name" + instanceNameList.get(i));
            logger.debug(DBMON_MODULE, "Attribute Name" + dbMonAttribute.getAttributeName());
            logger.debug(DBMON_MODULE, "Attribute Value:" + metricVals.get(i));
			if(dbContext.getAPMClusterAttributes().containsKey(instanceNameList.get(i)))
				dbContext.getAPMClusterAttributes().get(instanceNameList.get(i)).add(new DBMonAPMAttribute(dbMonAttribute.getAttributeName(),metricVals.get(i)));
			else{
				List<DBMonAPMAttribute> attributes=new ArrayList<DBMonAPMAttribute>();
				attributes.add(new DBMonAPMAttribute(dbMonAttribute.getAttributeName(),metricVals.get(i)));
				dbContext.getAPMClusterAttributes().put(instanceNameList.get(i),attributes);
			}
		}
	}

	/**
	 * Keeps only the first value of the expression's result; an empty or null result adds nothing.
	 */
	private void appendValuesToSingleMetric(Object document, DBMonAttribute dbMonAttribute) {
		List<String> metricVals = jsonPathHelper.evaluate(document, dbMonAttribute.getAttributeValue());
		if(metricVals==null || metricVals.size()==0){
			return;
		}
        logger.debug(DBMON_MODULE, "Attribute Name" + dbMonAttribute.getAttributeName());
        logger.debug(DBMON_MODULE, "Attribute Value:" + metricVals.toString());
        if(metricVals.size()>0)
            dbContext.getApmAttributes().add(new DBMonAPMAttribute(dbMonAttribute.getAttributeName(), metricVals.get(0)));
	}
}
