/*
 * Holds one step of a SQL Server execution plan, filled from a map of column name to value rather
 * than from a live ResultSet. mapResultToPlan reads each column through getStep, which turns a
 * missing or null value into the text "NULL". Nullable numeric columns then become null, while Id
 * and NodeId are parsed unconditionally and text columns keep "NULL" as text. The method returns
 * this, so a caller can build and map the step in one expression.
 */
package com.ca.agent.extensions.dbmon.entity.query.plan;

import java.util.Map;

public class SQLServerQueryPlan extends DBMonQueryPlan {
	private Long ID;
	private String Statement_Type;
	private Long Node_Id;
	private Long Parent;
	private String Physical_Op;
	private String Logical_Op;
	private Long Parallel;
	private Double Estimate_Rows;
	private Double Estimate_IO;
	private String Estimate_CPU;
	private Long Avg_Row_Size;
	private String Estimated_Total_Subtree_Cost;
	private String Estimate_Executions;
	private String Estimated_Operator_Cost;
	private String Warnings;

	/**
	 * The map's keys have to be the exact names read in mapResultToPlan, such as "Id", "NodeId"
	 * and "EstimateRows".
	 */
	public SQLServerQueryPlan(Map<String, Object> planStep) {
		super(planStep);
	}

	public Long getId() { return ID; }

	public void setId(Long ID) {
		this.ID = ID;
	}

	public String getStatementType() { return Statement_Type; }

	public void setStatementType(String statementType) { Statement_Type = statementType; }

	public Long getNodeId() { return Node_Id; }
	
	public void setNodeId(Long nodeId) { Node_Id = nodeId; }

	public Long getParent() { return Parent; }

	public void setParent(Long parent) { Parent = parent; }

	public String getPhysicalOp() { return Physical_Op; }

	public void setPhysicalOp(String physicalOp) { Physical_Op = physicalOp; }

	public String getLogicalOp() { return Logical_Op; }

	public void setLogicalOp(String logicalOp) { Logical_Op = logicalOp; }

	public Long getParallel() { return Parallel; }

	public void setParallel(Long parallel) { Parallel = parallel; }

	public Double getEstimateRows() { return Estimate_Rows; }

	public void setEstimateRows(Double estimateRows) { Estimate_Rows = estimateRows; }

	public Double getEstimateIO() { return Estimate_IO; }

	public void setEstimateIO(Double estimateIO) { Estimate_IO = estimateIO; }

	public String getEstimateCPU() { return Estimate_CPU; }

	public void setEstimateCPU(String estimateCPU) { Estimate_CPU = estimateCPU; }

	public Long getAvgRowSize() { return Avg_Row_Size; }

	public void setAvgRowSize(Long avgRowSize) { Avg_Row_Size = avgRowSize; }

	public String getEstimatedTotalSubtreeCost() { return Estimated_Total_Subtree_Cost; }

	public void setEstimatedTotalSubtreeCost(String estimatedTotalSubtreeCost) { Estimated_Total_Subtree_Cost = estimatedTotalSubtreeCost; }

	public String getEstimateExecutions() { return Estimate_Executions; }

	public void setEstimateExecutions(String estimateExecutions) { Estimate_Executions = estimateExecutions; }

	public String getEstimatedOperatorCost() { return Estimated_Operator_Cost; }

	public void setEstimatedOperatorCost(String estimatedOperatorCost) { Estimated_Operator_Cost = estimatedOperatorCost; }

	public String getWarnings() { return Warnings; }

	public void setWarnings(String warnings) { Warnings = warnings; }

	@Override
	public DBMonQueryPlan mapResultToPlan() {

		// No "NULL" guard here: a missing Id makes new Long("NULL") throw NumberFormatException,
		// and so does a decimal such as "1.0".
		setId(new Long(getStep("Id")));
		setStatementType(getStep("StatementType"));
		setNodeId(new Long(getStep("NodeId")));
		// A value of 3 stored as an Integer becomes "3" and then 3L; an absent key or a stored
		// "NULL" string gives null.
		setParent("NULL".equals(getStep("Parent")) ? null : new Long(getStep("Parent")));
		setPhysicalOp(getStep("PhysicalOp"));
		setLogicalOp(getStep("LogicalOp"));
		setParallel("NULL".equals(getStep("Parallel")) ? null : new Long(getStep("Parallel")));
		// Parsed as Double, so "1.5E2" gives 150.0.
		setEstimateRows("NULL".equals(getStep("EstimateRows")) ? null : new Double(getStep("EstimateRows")));
		// Cost and execution estimates stay strings; when absent they hold the text "NULL", not
		// null.
		setEstimateCPU(getStep("EstimateCPU"));
		setEstimateIO("NULL".equals(getStep("EstimateIO")) ? null : new Double(getStep("EstimateIO")));
		setAvgRowSize("NULL".equals(getStep("AvgRowSize")) ? null : new Long(getStep("AvgRowSize")));
		setEstimatedTotalSubtreeCost(getStep("EstimatedTotalSubtreeCost"));
		setEstimateExecutions(getStep("EstimateExecutions"));
		setEstimatedOperatorCost(getStep("EstimatedOperatorCost"));
		setWarnings(getStep("Warnings"));
		return this;
	}

	/**
	 * Maps null or absent values to "NULL", which mapResultToPlan tests with equals before
	 * parsing.
	 */
	private String getStep(String key){
		Object value = resultMap.get(key);
		return value == null ? "NULL" : value.toString();
	}
}
