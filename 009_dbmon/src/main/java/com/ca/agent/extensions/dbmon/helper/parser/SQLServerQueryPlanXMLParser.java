/*
 * Turns a SQL Server XML showplan into a flat, ordered list of plan steps. parse finds each simple
 * statement and records its attributes as one step, then walks its RelOp operator tree depth-first
 * through parseOps, which adds one step per operator with its parent's node id and its share of
 * the cost. Every step is a string map whose Id is the shared list's size plus one when the map is
 * created, so each step must be appended before the next one is created. Finally the maps are
 * wrapped by SQLServerQueryPlan and returned in list order.
 */
package com.ca.agent.extensions.dbmon.helper.parser;

import com.ca.agent.extensions.dbmon.entity.query.plan.DBMonQueryPlan;
import com.ca.agent.extensions.dbmon.entity.query.plan.SQLServerQueryPlan;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses SQL Server query plan XML and returns the list of query plan steps.
 * */
public class SQLServerQueryPlanXMLParser implements QueryPlanXMLParser{
	/**
	 * Absolute XPath to every simple statement; statements of other kinds are not selected.
	 */
	public static final String SIMPLE_STATEMENT = "//ShowPlanXML/BatchSequence/Batch/Statements/StmtSimple";
	/**
	 * Relative to a statement, this selects the RelOp elements directly under any QueryPlan
	 * descendant, which are the operator trees' roots.
	 */
	public static final String PLAN_RELOP_PATH = ".//QueryPlan/RelOp";
	/**
	 * Relative to an operator, this selects the child operators nested one element down, inside
	 * the operator-specific element.
	 */
	public static final String CURRENT_RELOP_PATH = "./*/RelOp";
	public static final String LEVEL_WARNINGS_PATH = "./Warnings";

	/**
	 * The attribute names copied into every step, in this order. A missing attribute is stored as
	 * "NULL", except for the fallbacks for NodeId in statements and Parent in operators.
	 */
	private final String[] attribs = new String[] {"StatementType",
			"StatementId",
			"NodeId", "Parent",
			"PhysicalOp", "LogicalOp",
			"EstimateRows", "EstimateIO",
			"EstimateCPU", "AvgRowSize",
			"EstimatedTotalSubtreeCost",
			"Parallel", "EstimateExecutions"};
	@Override public List<Object> parse(String xml) throws ParserConfigurationException, IOException, SAXException, XPathExpressionException {
		final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		builderFactory.setIgnoringElementContentWhitespace(true);
		// reject DOCTYPE declarations so no external entities are resolved
		builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		builderFactory.setExpandEntityReferences(false);
		final DocumentBuilder builder = builderFactory.newDocumentBuilder();
		// The string is turned into bytes with the platform default charset before the parser
		// reads it.
		Document xmlDocument = builder.parse(new ByteArrayInputStream(xml.getBytes()));
		
		final XPath xPath = XPathFactory.newInstance().newXPath();
		List<Map<String, Object>> planStepsMap = new ArrayList<>();
		List<Object> sqlServerQueryPlan = new ArrayList<>();

		NodeList statementList = retrieveStatements(xmlDocument, xPath);
		
		// loop to handle multiple statements in the query plan.
		for (int s = 0; s < statementList.getLength(); s++) {
			Node stmt = statementList.item(s);
			NamedNodeMap attributes = stmt.getAttributes();
			// Steps go into planStepsMap, which both parse and parseOps append to, so the
			// statement row is numbered before its operators.
			Map<String, Object> planStep = initPlanStep(planStepsMap);

			// A statement has no node id of its own to pass on, so its operators receive parent 0;
			// the statement row stores "0" as its NodeId when the attribute is absent, which links
			// its top operators to it.
			int parent = 0;
			for (String attr : attribs) {
				Node attrNode = attributes.getNamedItem(attr);
				if (attrNode != null) {
					planStep.put(attr, attrNode.getNodeValue());
				} else {
					if (attr.equalsIgnoreCase("NodeId")) {
						parent = 0;
						planStep.put(attr, ""+parent);
					} else {
						planStep.put(attr, "NULL");
					}
				}
			}
			// This subtree cost of the whole statement is the denominator for each operator's
			// percentage; a missing or non-numeric value becomes 0.
			double totalCost = getValueFromAttribute(attributes, "StatementSubTreeCost");
			// Added before its operators are parsed, so the Ids keep statement-then-operators
			// order.
			planStepsMap.add(planStep);
			
			NodeList opList = (NodeList) xPath.compile(PLAN_RELOP_PATH).evaluate(stmt, XPathConstants.NODESET);

			for (int i = 0; i < opList.getLength(); i++) {
				// Each root operator starts with parent 0 and the statement's total cost.
				parseOps(xPath, opList.item(i), attribs, totalCost, parent, planStepsMap);
			}
		}
		for (Map<String, Object> planStep : planStepsMap) {
			// Each attribute map is mapped to a plan object in list order.
			DBMonQueryPlan dbMonXMLQueryPlanStep = new SQLServerQueryPlan(planStep).mapResultToPlan();
			sqlServerQueryPlan.add(dbMonXMLQueryPlanStep);
		}
		return sqlServerQueryPlan;
	}
	
	private NodeList retrieveStatements(Document xmlDocument, XPath xPath) throws XPathExpressionException {
		return (NodeList) xPath.compile(SIMPLE_STATEMENT).evaluate(xmlDocument, XPathConstants.NODESET);
	}

	/**
	 * A missing attribute goes through "NULL", which getAsDouble turns into 0.
	 */
	private double getValueFromAttribute(NamedNodeMap attributes, String costAttributeName) {
		Node attribNode = attributes.getNamedItem(costAttributeName);
		String stringValue = attribNode != null ? attribNode.getNodeValue() : "NULL";
		return getAsDouble(stringValue);
	}
	
	private double getAsDouble(String stringValue) {
		try {
			return Double.parseDouble(stringValue);
		// non-numeric values such as "NULL" count as 0
		} catch (RuntimeException e) {	
			return 0.0;
		}
	}

	/**
	 * Adds one step for operator n, then recurses into its child operators with this operator's
	 * shifted node id as their parent. Each operator's step is appended before its children's
	 * steps, giving depth-first pre-order.
	 */
	private void parseOps(XPath xPath, Node n, String[] attribs, Double totalCost, int parent, List<Map<String, Object>> planSteps) throws XPathExpressionException {
		// Computed before anything else because it serves two purposes: summing the children's
		// costs and driving the recursion.
		NodeList nodes = (NodeList) xPath.compile(CURRENT_RELOP_PATH).evaluate(n, XPathConstants.NODESET);

		int nodeId = 0;

		Map<String, Object> planStep = initPlanStep(planSteps);

		// Both parse and the recursion pass only RelOp elements, so this branch runs for every
		// call made in this file.
		if (n.getNodeName().equals("RelOp")) {
			NamedNodeMap attributes = n.getAttributes();
			for (String attr : attribs) {
				Node attrNode = attributes.getNamedItem(attr);
				if (attrNode != null) {
					String attrValue = attrNode.getNodeValue();
					if (attr.equalsIgnoreCase("NodeId")) {
						// Node ids are shifted up by one, so RelOp NodeId 0 becomes 1, and 0 stays
						// free for the statement row. If NodeId is absent, nodeId stays 0.
						nodeId = Integer.parseInt(attrValue) + 1;
						planStep.put(attr, "" + nodeId);
					} else
						planStep.put(attr, attrValue);
				}
				else {
					// Operators carry no Parent attribute of this name in the lookup, so the id
					// passed down by the caller is recorded instead.
					if (attr.equalsIgnoreCase("Parent")) {
						planStep.put(attr, "" + parent);
					} else {
						planStep.put(attr, "NULL");
					}
				}
			}
			double totalChildCost = 0;
			// Children recursed into below receive this operator's shifted id as their Parent.
			parent = nodeId;
			for (int ni = 0; ni < nodes.getLength(); ni++) {
				totalChildCost += getValueFromAttribute(nodes.item(ni).getAttributes(), 
					"EstimatedTotalSubtreeCost");
			}
			// The operator's own cost is its subtree cost minus its direct children's subtree
			// costs. With a subtree cost of 0.5, children at 0.2 and 0.1, and a statement total of
			// 1.0, this gives "0.20000000 ( 20 %)"; the percentage is truncated by the int cast.
			double totalOperatorCost = getValueFromAttribute(attributes, "EstimatedTotalSubtreeCost") - totalChildCost;
			planStep.put("EstimatedOperatorCost", String.format("%.8f", totalOperatorCost) +  " ( "+
					(int) ((totalOperatorCost)/totalCost *100) + " %)");
		}

		// Takes the Warnings element that is a direct child of this node, so that warnings of
		// nested operators stay with those operators.
		Node warnings = (Node) xPath.compile(LEVEL_WARNINGS_PATH).evaluate(n, XPathConstants.NODE);
		// Steps without a Warnings child get no Warnings key at all.
		if (warnings != null && warnings.getChildNodes().getLength() > 0) {
			StringBuffer warnStr = new StringBuffer();
			NodeList warningSet = warnings.getChildNodes();
			for (int w = 0; w < warningSet.getLength(); w++) {
				Node child = warningSet.item(w);
				// Whitespace text nodes can sit among the children, so only elements are counted;
				// for example <NoJoinPredicate/> gives "NoJoinPredicate ;".
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					warnStr.append(warningSet.item(w).getNodeName()).append(" ;");
				}
			}
			planStep.put("Warnings", (warnStr.length() > 0 ? warnStr.toString() : "NULL"));
		}
		// Appended before recursing, so this step's Id, taken from the list size at creation,
		// stays unique and in order.
		planSteps.add(planStep);

		// A leaf operator ends the recursion here.
		if (nodes.getLength() < 1)
			return;

		for (int i = 0; i < nodes.getLength(); i++) {
			Node nextOp = nodes.item(i);
			parseOps(xPath, nextOp, attribs, totalCost, parent, planSteps);
		}

	}

	/**
	 * The Id is the list's current size plus one, as a string, so the map must be added to the
	 * list before the next one is created, or two steps would get the same Id.
	 */
	private HashMap<String, Object> initPlanStep(final List<Map<String, Object>> planSteps) {
		return new HashMap<String, Object>() {
			{
				put("Id", planSteps.size() + 1 + "");
			}
		};
	}
}
