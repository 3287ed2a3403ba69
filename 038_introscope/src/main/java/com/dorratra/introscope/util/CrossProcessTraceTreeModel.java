/*
 * Links transaction traces into a caller tree by reading string parameters from each trace's root
 * node. A trace's own ID becomes its node ID and its caller's ID becomes its parent ID.
 * TreeDataModel calls these hooks while it fills its ID map during construction.
 */
package com.dorratra.introscope.util;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;

public class CrossProcessTraceTreeModel extends TreeDataModel<TransactionTraceData>
{
  
  private static final String kTxnKey = "TxnTraceId";
  private static final String kCallerKey = "CallerTxnTraceId";
  private static final String kCallerTimestampKey = "CallerTimestamp";

  public CrossProcessTraceTreeModel (TransactionTraceData[] items)
  {
    super(items);
  }

  /**
   * If the ID is null or already seen, TreeDataModel puts the node in its duplicates list instead
   * of the map.
   */
  @Override
  public String createNodeId(TransactionTraceData underlyingTreeData)
  {
    String txnId = underlyingTreeData.getParameterValueFromRootNode(kTxnKey);
    return txnId;
  }

  @Override
  public String createParentNodeId(TransactionTraceData underlyingTreeData)
  {
    String callerTxnId = underlyingTreeData.getParameterValueFromRootNode(kCallerKey);

    return callerTxnId;
  }

  /**
   * NodeComparator compares these as strings, timestamp first and then sequence number, so "10"
   * sorts before "9".
   */
  @Override
  public String[] getNodeSortingValues(TransactionTraceData underlyingTreeData)
  {
    String timestamp = underlyingTreeData.getParameterValueFromRootNode(kCallerTimestampKey);
    String seqNumber = underlyingTreeData.getParameterValueFromRootNode("SeqNoCrossProcessData");
    return new String[] { timestamp, seqNumber };
  }
}
