/*
 * Builds a logical graph in which business-transaction component edges are grouped under one
 * vertex per business process and one per business transaction. addEdge copies the edge's update
 * date onto both endpoints, then resolves the tail and then the head through getLogicalVertex, the
 * head call receiving the tail's result. getExternalLogicalVertex splits the owner name into
 * process and transaction, reuses or creates the matching vertices, and links freshly cloned
 * transaction and process app-map vertices by an edge. The clone it stores in
 * fClonedTransactionVertex is read by addEdge to redirect the tail of edges leaving a business
 * transaction, and addEdge clears it before returning.
 */
package com.dorratra.introscope.appmap.common.graph;

import com.dorratra.apm.model.data.IApmEdge;
import com.dorratra.apm.model.data.IApmOwner;
import com.dorratra.apm.model.data.IApmVertex;
import com.dorratra.apm.model.data.impl.Edge;
import com.dorratra.apm.model.data.impl.Vertex;
import com.dorratra.apm.model.data.types.AbstractionLevel;
import com.dorratra.apm.model.data.types.OwnerType;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A BusinessProcessGraph represents a graph of Logical Vertices and relationships between those Logical Vertices.
 */
public class BusinessProcessGraph extends AAppMapGraph
{
    public static final String kBusinessProcessAppMapType = "BusinessProcess";
    public static final String kBusinessTransactionAppMapType = "BusinessTransaction";
    /**
     * Three pipe-separated groups, each greedy, so extra pipes fall into the first group: "A|B|C"
     * gives process "A" and transaction "B", while "A|B|C|D" gives process "A|B", transaction "C"
     * and "D" as the ignored third group.
     */
    public static String kBizNamePatternString = "(.*)\\|(.*)\\|(.*)";
    public static Pattern kBizNamePattern = Pattern.compile(kBizNamePatternString);

    /**
     * One vertex per process name, created only alongside a new transaction; cleared by teardown.
     */
    private Map<String, BusinessProcessVertex> fBusinessProcessToVertexMap = new HashMap<String, BusinessProcessVertex>();
    /**
     * Keyed by "process|transaction" rather than transaction name, so equal transaction names
     * under different processes stay separate vertices.
     */
    private Map<String, BusinessTransactionVertex> fBusinessTransactionToVertexMap = new HashMap<String, BusinessTransactionVertex>();
    /**
     * Non-null only from a getExternalLogicalVertex match until the end of the addEdge that
     * follows; it is also externalized.
     */
    private IApmVertex fClonedTransactionVertex;


    public BusinessProcessGraph()
    {
        super();
    }

    public boolean addEdge(IApmEdge edge)
    {
        boolean success = false;
        IApmVertex apmTailVertex = edge.getTailVertex();
        // The date is set before resolution so any app-map vertex cloned from this endpoint
        // carries the edge's update date.
        apmTailVertex.setUpdateDate(edge.getUpdateDate());
        // The tail is resolved first because its logical vertex is handed to the head resolution
        // as the last argument.
        LogicalVertex tailVertex = getLogicalVertex(edge.getOwner().getType(), edge.getOwner(), edge.getTailOwner(), apmTailVertex, false, null);
        IApmVertex apmHeadVertex = edge.getHeadVertex();
        apmHeadVertex.setUpdateDate(edge.getUpdateDate());
        LogicalVertex headVertex = getLogicalVertex(edge.getOwner().getType(), edge.getOwner(), edge.getHeadOwner(), apmHeadVertex, true, tailVertex);

        if (tailVertex != null && headVertex != null)
        {
            ABlamePointVertex blamePointVertex = tailVertex.getOwningBlamePointVertex();
            // Redirection happens only when the tail belongs to a business transaction and a clone
            // was produced while resolving this edge; otherwise the incoming edge is attached
            // unchanged.
            if (blamePointVertex instanceof BusinessTransactionVertex && fClonedTransactionVertex != null )
            {
                // The tail node is a business transaction and we have cloned the logical transaction vertex.
                // Now, we have to rescue the original transaction vertex that is used by all children vertices.
                // So we create a new edge where the head is the current child vertex and the tail the original
                // logical transaction vertex that is used as a template. So instead of copying the same edge
                // for each vertex, the tail node is always the right logical transaction node among the collection
                // contained in the business process.
                IApmEdge clonedEdge = buildAppMapEdge(edge.getHeadVertex(), fClonedTransactionVertex, edge.getOwner(), edge.getHeadOwner(), edge.getTailOwner());
                tailVertex.addEdgeToTailVertex(headVertex, clonedEdge);
            }
            else
            {
                tailVertex.addEdgeToTailVertex(headVertex, edge);
            }
            success = true;
        }
        // Cleared whether or not both endpoints resolved, so a later edge never reuses a clone
        // from an earlier one.
        fClonedTransactionVertex = null;
        return success;
    }

    public void teardown()
    {
        // Local maps are cleared before the superclass teardown; after this, a repeated owner name
        // creates new process and transaction vertices.
        fBusinessProcessToVertexMap.clear();
        fBusinessTransactionToVertexMap.clear();
        super.teardown();
    }


    protected LogicalVertex getExternalLogicalVertex(OwnerType edgeOwnerType, IApmOwner edgeOwner, IApmOwner nodeOwner, IApmVertex vertex)
    {
        LogicalVertex logicalProcessVertex = null;
        LogicalVertex logicalTransactionVertex = null;

        // Any other owner type, or a name the pattern does not match, leaves both locals null, so
        // null is returned.
        if (OwnerType.BIZTRANSACTIONCOMPONENT == edgeOwnerType)
        {

            String ownerName = edgeOwner.getName();


            Matcher matcher = kBizNamePattern.matcher(ownerName);

            // A name with fewer than two pipes makes find() fail; groupCount is always 3 for this
            // pattern.
            if (matcher.find() && matcher.groupCount() == 3)
            {
                String processName = matcher.group(1);
                String transactionName = matcher.group(2);
                String transactionPath = processName + "|" + transactionName;
                IApmEdge edge;

                BusinessProcessVertex bizProcessVertex = fBusinessProcessToVertexMap.get(processName);
                BusinessTransactionVertex bizTransactionVertex = fBusinessTransactionToVertexMap.get(transactionPath);

                // When the transaction already exists, the process vertex found by the earlier
                // lookup is kept.
                if (null == bizTransactionVertex)
                {
                    bizTransactionVertex = new BusinessTransactionVertex(transactionName, transactionPath, edgeOwner);
                    fBusinessTransactionToVertexMap.put(transactionPath, bizTransactionVertex);
                    addVertex(bizTransactionVertex);
                    bizProcessVertex = fBusinessProcessToVertexMap.get(processName);
                    if (null == bizProcessVertex)
                    {
                        bizProcessVertex = new BusinessProcessVertex(processName, edgeOwner);
                        fBusinessProcessToVertexMap.put(processName, bizProcessVertex);
                        addVertex(bizProcessVertex);
                    }
                }


                // build edge type : LogicalBusinesstransaction -> LogicalBusinessProcess
                // allocate new app map vertices for the new edge  ...
                IApmVertex processVertex = cloneAppMapVertex(processName, kBusinessProcessAppMapType, vertex);
                // New clones are built on every call, one pair per resolved edge, and labelled
                // with the process or transaction name and the matching app-map type.
                IApmVertex transactionVertex = cloneAppMapVertex(transactionName, kBusinessTransactionAppMapType, vertex);
                fClonedTransactionVertex = transactionVertex;
                // ... and edge
                edge = buildAppMapEdge(transactionVertex, processVertex, edgeOwner, nodeOwner,nodeOwner );

                logicalProcessVertex = bizProcessVertex.add(processVertex);
                logicalTransactionVertex = bizTransactionVertex.add(transactionVertex);

                // The process-to-transaction link is added only when both add calls returned a
                // logical vertex; the transaction vertex is returned either way.
                if (logicalProcessVertex != null && logicalTransactionVertex != null)
                {
                    logicalProcessVertex.addEdgeToTailVertex(logicalTransactionVertex, edge);

                }
            }
        }
        return logicalTransactionVertex;
    }

    private IApmVertex cloneAppMapVertex (String newLabel, String type, IApmVertex vertex)
    {
        // The clone is always at the LOGICAL abstraction level, while hierarchy level and agent
        // are copied from the source vertex.
        Vertex clonedVertex = new Vertex( newLabel, AbstractionLevel.LOGICAL, vertex.getHierarchyLevel(), vertex.getAgent(), type );
        clonedVertex.setCreationDate(vertex.getCreationDate());
        clonedVertex.setUpdateDate(vertex.getUpdateDate());
        return clonedVertex;
    }

    private IApmEdge buildAppMapEdge (IApmVertex headVertex, IApmVertex tailVertex,IApmOwner edgeOwner, IApmOwner headOwner, IApmOwner tailOwner)
    {
        Edge edge;
        edge = new Edge(headVertex,tailVertex, edgeOwner);
        // Both dates come from the head vertex, not from any edge.
        edge.setCreationDate(headVertex.getCreationDate());
        edge.setUpdateDate(headVertex.getUpdateDate());
        return edge;
    }

    protected LogicalVertex getCustomVertex(OwnerType edgeOwnerType, IApmOwner edgeOwner, IApmOwner nodeOwner, IApmVertex vertex,
                                            boolean head, LogicalVertex tailVertex)
    {
        // This graph creates no custom vertices.
        return null;
    }


    //-------------------------------------------------------------------------
    //  Implementation of Externalizable interface
    //-------------------------------------------------------------------------

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        super.readExternal(in);
        // Fields are read back in exactly the order writeExternal writes them, after the
        // superclass state.
        fBusinessProcessToVertexMap = (Map<String, BusinessProcessVertex>)in.readObject();
        fBusinessTransactionToVertexMap = (Map<String, BusinessTransactionVertex>)in.readObject();
        fClonedTransactionVertex = (IApmVertex)in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);
        out.writeObject(fBusinessProcessToVertexMap);
        out.writeObject(fBusinessTransactionToVertexMap);
        out.writeObject(fClonedTransactionVertex);
    }
}
