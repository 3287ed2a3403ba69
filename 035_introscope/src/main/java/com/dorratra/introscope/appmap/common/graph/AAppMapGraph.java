package com.dorratra.introscope.appmap.common.graph;

import com.dorratra.apm.model.data.IApmEdge;
import com.dorratra.apm.model.data.IApmOwner;
import com.dorratra.apm.model.data.IApmVertex;
import com.dorratra.apm.model.data.types.HierarchyLevel;
import com.dorratra.apm.model.data.types.OwnerType;
import com.dorratra.introscope.spec.server.appmap.impl.AAppMapVertex;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app map graph groups app map vertices into logical "blame point" vertices, one per application, backend
 * client, database, socket, web service, JMS server, generic backend or other named vertex. Subclasses decide how
 * external and custom vertices are handled.
 */
public abstract class AAppMapGraph implements IGraph<ABlamePointVertex> {

    /** A class method pattern string. */
    public static String kClassMethodPatternString = "(.*)\\|(.*)"; //$NON-NLS-1$

    /** The pattern corresponding to a class method pattern. */
    public static Pattern kClassMethodPattern = Pattern.compile(kClassMethodPatternString);
    
    /**
     * "Factory" for constructing "blame stack" vertices.
     * Map of application name to application vertex
     */
    private Map<String, ApplicationVertex> fApplicationNameToVertexMap = new HashMap<String, ApplicationVertex>();

    /**
     * "Factory" for constructing "blame stack" vertices.
     * Map of ejb client name to ejb client vertex
     */
    private Map<String, EJBClientVertex> fEJBClientToVertexMap = new HashMap<String, EJBClientVertex>();

    /**
     * "Factory" for constructing "blame stack" vertices. Map of application name and client class name to backend
     * client vertex
     */
    private Map<String, BackendClientVertex> fApplicationToBackendClientMap = new HashMap<String, BackendClientVertex>();

    /**
     * "Factory" for constructing "blame stack" vertices.
     * Map of database name to database vertex
     */
    private Map<String, DatabaseVertex> fDatabaseNameToVertexMap = new HashMap<String, DatabaseVertex>();

    /**
     * "Factory" for constructing "blame stack" vertices.
     * Map of socket name to socket vertex
     */
    private Map<String, SocketVertex> fSocketNameToVertexMap = new HashMap<String, SocketVertex>();

    /**
     * "Factory" for constructing "blame stack" vertices.
     * Map of web service name to service vertex
     */
    private Map<String, WebServiceVertex> fWebServiceToVertexMap = new HashMap<String, WebServiceVertex>();

    /**
     * "Factory" for constructing "blame stack" vertices.
     * Map of jms server name to vertex
     */
    private Map<String, JMSServerVertex> fJMSServerToVertexMap = new HashMap<String, JMSServerVertex>();

    /**
     * "Factory" for constructing "blame stack" vertices.
     * Map of default name to vertex
     */
    private Map<String, DefaultBlamePointVertex> fDefaultNameToVertexMap = new HashMap<String, DefaultBlamePointVertex>();

    /**
     * "Factory" for constructing "blame stack" vertices.
     * Map of generic backend name to vertex
     */
    private Map<String, GenericBackendVertex> fGenericBackendNameToVertexMap = new HashMap<String, GenericBackendVertex>();

    /**
     * List of all vertices in the graph, in the order they were added.
     */
    private List<ABlamePointVertex> fVertices = new ArrayList<ABlamePointVertex>();
    
    /**
     * {@inheritDoc}
     */
    public boolean addEdge(IApmEdge edge) {
        // This returns true only when both ends resolve to a logical vertex. If just one end
        // resolves, that end's blame point vertex has still been created and added to the vertex
        // list, so a rejected edge can leave a vertex with no edges.
        boolean success = false;
        IApmVertex apmTailVertex = edge.getTailVertex();
        // Both endpoint vertices take the edge's update date before they are added to any blame
        // point vertex.
        apmTailVertex.setUpdateDate(edge.getUpdateDate());
        // The tail is resolved first because the head lookup receives it, and a web service head
        // is grouped by the tail's owning application.
        LogicalVertex tailVertex = getLogicalVertex(edge.getOwner().getType(), edge.getOwner(), edge.getTailOwner(), apmTailVertex, false, null);
        IApmVertex apmHeadVertex = edge.getHeadVertex();
        apmHeadVertex.setUpdateDate(edge.getUpdateDate());
        LogicalVertex headVertex = getLogicalVertex(edge.getOwner().getType(), edge.getOwner(), edge.getHeadOwner(), apmHeadVertex, true, tailVertex);
        if (tailVertex != null && headVertex != null) {
            tailVertex.addEdgeToTailVertex(headVertex, edge);
            success = true;
        }
        return success;
    }

    /**
     * Returns the vertices.
     * 
     * @return the list of vertices
     */
    public Collection<ABlamePointVertex> getVertices() {
        // This is the live list, not a copy. Callers that modify it change the graph, and teardown
        // empties it.
        return fVertices;
    }

    /**
     * Clears all of the mappings, tears down each of the vertices and empties the vertex list.
     */
    public void teardown() {
        // The maps are only lookup indexes, while fVertices holds every blame point vertex,
        // including ones added through addVertex. That is why the vertices are torn down by
        // walking the list rather than the maps.
        fApplicationNameToVertexMap.clear();
        fEJBClientToVertexMap.clear();
        fApplicationToBackendClientMap.clear();
        fDatabaseNameToVertexMap.clear();
        fSocketNameToVertexMap.clear();
        fWebServiceToVertexMap.clear();
        fJMSServerToVertexMap.clear();
        fDefaultNameToVertexMap.clear();
        fGenericBackendNameToVertexMap.clear();
        for (ABlamePointVertex vertex : fVertices) {
            vertex.teardown();
        }
        fVertices.clear();
    }

    /**
     * Gets the logical vertex corrisponding to the app map vertex
     * 
     * @param edgeOwnerType
     *            Type of the owner of the edge
     * @param edgeOwner
     *            Owner of the edge
     * @param nodeOwner
     *            Owner of the vertex
     * @param vertex
     *            Vertex to look up
     * @param head
     *            Whether it is a head vertex
     * @param tailVertex
     *            The logical tail vertex, or null when looking up the tail
     * @return
     *            logical vertex or null if it is an external vertex that should be ignored
     */
    protected LogicalVertex getLogicalVertex(OwnerType edgeOwnerType, IApmOwner edgeOwner,IApmOwner nodeOwner, IApmVertex vertex, boolean head, LogicalVertex tailVertex) {

        LogicalVertex logicalVertex = null;

        // Type names are compared ignoring case, so "servlet" and "SERVLET" take the same branch.
        // The vertex and its type must be non-null.
        String vertexType = vertex.getVertexType().getName();
        if ("Servlet".equalsIgnoreCase(vertexType) || "EJB".equalsIgnoreCase(vertexType) || "GenericFrontend".equalsIgnoreCase(vertexType)) { //$NON-NLS-1$ //$NON-NLS-2$            
            // Servlet, EJB and generic frontend vertices are all grouped under their owning
            // application.
            logicalVertex = getApplicationVertex(nodeOwner, vertex);
        } else if ("EJB-CLIENT".equalsIgnoreCase(vertexType)) { //$NON-NLS-1$
            // EJB-CLIENT vertices go to the backend client grouping, which is keyed by owner and
            // client class.
            logicalVertex = getBackendClientVertex(nodeOwner, vertex);
        } else if ("Database".equalsIgnoreCase(vertexType)) { //$NON-NLS-1$
            logicalVertex = getDatabaseVertex(vertex);
        } else if ("Socket".equalsIgnoreCase(vertexType)) { //$NON-NLS-1$
            logicalVertex = getSocketVertex(vertex);
        } else if ("WebService".equalsIgnoreCase(vertexType)) { //$NON-NLS-1$
            IApmOwner owner = nodeOwner;
            /* 
             * A web service called from an application is grouped under the calling application's owner.
             */
            if (head && tailVertex != null && tailVertex.getOwningBlamePointVertex() instanceof ApplicationVertex) {
                ApplicationVertex owningVertex = (ApplicationVertex)tailVertex.getOwningBlamePointVertex();
                owner = owningVertex.getOwner();
            }
            logicalVertex = getWebServiceVertex(owner, vertex);
        } else if ("JMSServer".equalsIgnoreCase(vertexType)) { //$NON-NLS-1$
            logicalVertex = getJMSServerVertex(vertex);
        } else if ("External".equalsIgnoreCase(vertexType)) { //$NON-NLS-1$        
            // Subclasses decide how external vertices map, and returning null makes addEdge reject
            // the edge.
            logicalVertex = getExternalLogicalVertex(edgeOwnerType, edgeOwner, nodeOwner, vertex);
        } else if ("GenericBackend".equalsIgnoreCase(vertexType)) { //$NON-NLS-1$
            logicalVertex = getGenericBackendVertex(vertex);
        } else {
            // A null from the subclass falls back to a default vertex keyed by vertex name, so
            // unlisted types are never dropped here.
            logicalVertex = getCustomVertex(edgeOwnerType, edgeOwner, nodeOwner, vertex, head, tailVertex);
            if (logicalVertex == null) {
                logicalVertex = getDefaultVertex(vertex);
            }
        }

        return logicalVertex;
    }

    /**
     * Gets the web application logical blame point vertex corrisponding to the app map vertex
     * 
     * @param nodeOwner
     *            The app map application where the vertex occured
     * @param vertex
     *            Vertex to add
     * @return the application vertex associated with the app map application
     */
    protected final LogicalVertex getApplicationVertex(IApmOwner nodeOwner, IApmVertex vertex) {
        
        LogicalVertex logicalVertex = null;
        if (nodeOwner != null) {

            // There is one ApplicationVertex per owner name. This lookup is case sensitive even
            // though the "Null" check below is not.
            ABlamePointVertex blameStackVertex = fApplicationNameToVertexMap.get(nodeOwner.getName());
            if (blameStackVertex == null) {
                // Owners named "Null" in any case get no vertex, so the method returns null and
                // addEdge rejects the edge.
                if (nodeOwner.getName().equalsIgnoreCase("Null") == false) {
                    blameStackVertex = new ApplicationVertex(nodeOwner);

                    fApplicationNameToVertexMap.put(nodeOwner.getName(), (ApplicationVertex)blameStackVertex);

                    // Each blame point vertex is added to fVertices only once, when it is first
                    // created and indexed.
                    fVertices.add(blameStackVertex);
                }
            }
            if (blameStackVertex != null) {
                // The app map vertex is passed on every call, including when the blame point
                // vertex already existed.
                logicalVertex = blameStackVertex.add(vertex);
            }
        }
        return logicalVertex;
    }

    /**
     * Gets the EJB client logical blame point vertex corrisponding to the app map EJB client vertex
     * 
     * @param nodeOwner
     *            The App map application being monitored
     * @param vertex
     *            EJB client vertex to add
     * @return the EJB client vertex associated with the  EJB client
     */
    private LogicalVertex getEJBClientVertex(IApmOwner nodeOwner, IApmVertex vertex) {
        
        LogicalVertex logicalVertex = null;
        if (nodeOwner != null) {

            EJBClientVertex blameStackVertex = fEJBClientToVertexMap.get(nodeOwner.getName());
            if (blameStackVertex == null) {
                if (nodeOwner.getName().equalsIgnoreCase("Null") == false) {
                    blameStackVertex = new EJBClientVertex(nodeOwner);

                    fEJBClientToVertexMap.put(nodeOwner.getName(), blameStackVertex);

                    fVertices.add(blameStackVertex);
                }
            }
            if (blameStackVertex != null) {
                logicalVertex = blameStackVertex.add(vertex);
            }
        }
        return logicalVertex;
    }

    /**
     * Gets the backend client logical blame point vertex corresponding to the App map vertex or null if nothing is
     * known
     * <p/>
     * The client class name is taken from the vertex name: the part before the '|' for a method level vertex, or the
     * whole name for a class level vertex.
     * 
     * @param nodeOwner
     *            the owner node to of the backend client
     * @param vertex
     *            part of the backend call
     * @return the backend client vertex associated with the node owner and client class, or null
     */
    protected LogicalVertex getBackendClientVertex(IApmOwner nodeOwner, IApmVertex vertex) {
        
        LogicalVertex logicalVertex = null;
        // This returns null for a null owner or vertex, and for hierarchy levels other than
        // METHOD_CLASS and CLASS.
        if (nodeOwner != null && vertex != null) {
            BackendClientVertex blameStackVertex;

            String vertexName = null;
            if (vertex.getHierarchyLevel() == HierarchyLevel.METHOD_CLASS) {
                // The pattern is greedy, so group 1 runs up to the last '|'. For example,
                // "com.acme.Client|send" gives "com.acme.Client" and "a|b|c" gives "a|b". A method
                // level name without '|' gives no client name and a null result.
                Matcher matcher = kClassMethodPattern.matcher(vertex.getName());
                if (matcher.find() && matcher.groupCount() == 2) {
                    vertexName = matcher.group(1);
                }
            } else if (vertex.getHierarchyLevel() == HierarchyLevel.CLASS) {
                vertexName = vertex.getName();
            }
            if (vertexName != null) {
                // The key joins owner and class, so owner "Shop" and "com.acme.Client" give
                // "Shop----com.acme.Client". As a result, the same client class under two
                // applications yields two vertices.
                String key = nodeOwner.getName() + "----" + vertexName;
                blameStackVertex = fApplicationToBackendClientMap.get(key);
                if (blameStackVertex == null) {
                    if (nodeOwner.getName().equalsIgnoreCase("Null") == false) {
                        blameStackVertex = new BackendClientVertex(nodeOwner, vertexName);

                        fApplicationToBackendClientMap.put(key, blameStackVertex);

                        fVertices.add(blameStackVertex);
                    }
                }
                if (blameStackVertex != null) {
                    logicalVertex = blameStackVertex.add(vertex);
                }
            }
        }
        return logicalVertex;
    }

    /**
     * Gets the database logical blame point vertex corrisponding to the app map database vertex
     * 
     * @param vertex
     *            Database vertex to lookup
     * @return the database vertex associated with the database vertex
     */
    private LogicalVertex getDatabaseVertex(IApmVertex vertex) {
        
        LogicalVertex logicalVertex = null;
        String label = vertex.getName();
        // Databases are keyed by vertex name alone, so the same database reached from several
        // applications collapses into one vertex.
        ABlamePointVertex blameStackVertex = fDatabaseNameToVertexMap.get(label);
        if (blameStackVertex == null) {
            blameStackVertex = new DatabaseVertex(label);

            fDatabaseNameToVertexMap.put(label, (DatabaseVertex)blameStackVertex);
            fVertices.add(blameStackVertex);
            
            // The connection URL is taken only from the first vertex seen for a label, and later
            // vertices with the same name don't change it. A missing property sets it to null.
            Properties vertexProperties = vertex.getProperties();
            if (vertexProperties != null) {
                String connectionURL = vertexProperties.getProperty(AAppMapVertex.OutOfTheBoxAppMapVertexProperty.DatabaseConnection.toString());
                ((DatabaseVertex)blameStackVertex).setDbUrl(connectionURL);
            }
        }
        logicalVertex = blameStackVertex.add(vertex);
        return logicalVertex;
    }

    /**
     * Gets the socket logical blame point vertex corrisponding to the app map vertex
     * 
     * @param vertex
     *            Socket vertex to lookup
     * @return the socket vertex associated with the app map vertex
     */
    private LogicalVertex getSocketVertex(IApmVertex vertex) {
        LogicalVertex logicalVertex = null;
        String label = vertex.getName();
        // Sockets are keyed by vertex name alone and have no "Null" owner filter, as with
        // databases.
        ABlamePointVertex blameStackVertex = fSocketNameToVertexMap.get(label);
        if (blameStackVertex == null) {
            blameStackVertex = new SocketVertex(label);

            fSocketNameToVertexMap.put(label, (SocketVertex)blameStackVertex);

            fVertices.add(blameStackVertex);
        }
        logicalVertex = blameStackVertex.add(vertex);
        return logicalVertex;
    }

    /**
     * Gets the Web service logical blame point vertex corrisponding to the app map vertex
     * 
     * @param nodeOwner
     *            The App map application being monitored
     * @param vertex
     *            Vertex the server vertex to add to
     * @return the server vertex associated with the server and type
     */
    private LogicalVertex getWebServiceVertex(IApmOwner nodeOwner, IApmVertex vertex) {
        
        LogicalVertex logicalVertex = null;
        if (nodeOwner != null) {

            // This is keyed by owner name only, so all web services under one owner, or under one
            // calling application, share one vertex regardless of vertex name.
            WebServiceVertex blameStackVertex = fWebServiceToVertexMap.get(nodeOwner.getName());
            if (blameStackVertex == null) {
                if (nodeOwner.getName().equalsIgnoreCase("Null") == false) {
                    blameStackVertex = new WebServiceVertex(nodeOwner);

                    fWebServiceToVertexMap.put(nodeOwner.getName(), blameStackVertex);

                    fVertices.add(blameStackVertex);
                }
            }
            if (blameStackVertex != null) {
                logicalVertex = blameStackVertex.add(vertex);
            }
        }
        return logicalVertex;
    }

    /**
     * Gets the JMS server logical blame point vertex corrisponding to the app map vertex
     * 
     * @param vertex
     *            JMS server vertex to lookup
     * @return the JMS server vertex associated with the app map vertex
     */
    private LogicalVertex getJMSServerVertex(IApmVertex vertex) {
        
        LogicalVertex logicalVertex = null;
        String label = vertex.getName();
        JMSServerVertex blameStackVertex = fJMSServerToVertexMap.get(label);
        if (blameStackVertex == null) {
            blameStackVertex = new JMSServerVertex(label);
            fJMSServerToVertexMap.put(label, blameStackVertex);
            fVertices.add(blameStackVertex);
        }
        logicalVertex = blameStackVertex.add(vertex);
        return logicalVertex;
    }

    /**
     * Gets the generic backend logical blame point vertex corrisponding to the app map vertex
     * 
     * @param vertex
     *            Generic backend vertex to lookup
     * @return the generic backend vertex associated with the app map vertex
     */
    private LogicalVertex getGenericBackendVertex(IApmVertex vertex) {
        LogicalVertex logicalVertex = null;
        String label = vertex.getName();
        ABlamePointVertex blamePointVertex = fGenericBackendNameToVertexMap.get(label);
        if (blamePointVertex == null) {
            blamePointVertex = new GenericBackendVertex(label);

            fGenericBackendNameToVertexMap.put(label, (GenericBackendVertex)blamePointVertex);

            fVertices.add(blamePointVertex);
        }
        logicalVertex = blamePointVertex.add(vertex);
        return logicalVertex;        
    }

    /**
     * Gets the default logical blame point vertex associated with the app map vertex
     * 
     * @param vertex
     *            the default vertex to add to
     * @return the vertex to add to the app map
     */
    private LogicalVertex getDefaultVertex(IApmVertex vertex) {

        LogicalVertex logicalVertex = null;
        String label = vertex.getName();
        ABlamePointVertex blameStackVertex = fDefaultNameToVertexMap.get(label);
        if (blameStackVertex == null) {
            blameStackVertex = new DefaultBlamePointVertex(label);

            fDefaultNameToVertexMap.put(label, (DefaultBlamePointVertex)blameStackVertex);

            fVertices.add(blameStackVertex);
        }
        logicalVertex = blameStackVertex.add(vertex);
        return logicalVertex;
    }

    /**
     * Add a logical blame point vertex to the blame point vertex list.
     * 
     * @param blameStackVertex
     *            A non-null blame point vertex to add to the vertices collection
     * @return the result of adding the blame stack vertex to the vertices collection
     */
    protected boolean addVertex(ABlamePointVertex blameStackVertex) {
        // This lets subclasses add vertices that none of the maps index. They are still torn down
        // and serialized with the list, but are never found again by name here.
        return fVertices.add(blameStackVertex);
    }

    /**
     * Gets the logical vertex for an external app map vertex.
     * 
     * @param vertex
     *            The non-null external vertex to convert to a blame stack representation
     * @return The logical vertex in the blame stack paradigm associated with the specified vertex, or null if it
     *         should be ignored
     */
    abstract protected LogicalVertex getExternalLogicalVertex(OwnerType edgeOwnerType, IApmOwner edgeOwner,IApmOwner nodeOwner, IApmVertex vertex);

    /**
     * Returns the logical vertex associated with a vertex of a type not handled by this class.
     * 
     * @param vertex
     *            The non-null vertex for which to find a logical vertex (or create).
     * @return The logical vertex associated with the specified vertex, or null to use the default vertex.
     */
    abstract protected LogicalVertex getCustomVertex(OwnerType edgeOwnerType, IApmOwner edgeOwner,IApmOwner nodeOwner, IApmVertex vertex, boolean head, LogicalVertex tailLogicalVertex);

    /**
     * Reads the object data into the app map graph. Reads a collection of object type data needed in the graph and sets
     * them to the appropriate data holders.
     * 
     * @param in
     *            the object data to be read
     * @throws IOException
     *             read failure
     * @throws ClassNotFoundException
     *             if the class of a read object is not found
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Fields must be read in exactly the order writeExternal writes them. A map added to one
        // method has to be added at the same position in the other.
        fApplicationNameToVertexMap = (Map)in.readObject();

        fEJBClientToVertexMap = (Map)in.readObject();

        fApplicationToBackendClientMap = (Map)in.readObject();

        fDatabaseNameToVertexMap = (Map)in.readObject();

        fSocketNameToVertexMap = (Map)in.readObject();

        fWebServiceToVertexMap = (Map)in.readObject();

        fJMSServerToVertexMap = (Map)in.readObject();

        fDefaultNameToVertexMap = (Map)in.readObject();

        fGenericBackendNameToVertexMap = (Map)in.readObject();

        fVertices = (List)in.readObject();
    }

    /**
     * Writes the object data from the app map graph. Writes each of the maps and the vertex list in the order they
     * are read back.
     * 
     * @param out
     *            the object data to be written
     * @throws IOException
     *             write failure
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // The order here defines the stream format read by readExternal, so reordering breaks
        // reading of already-written data.
        out.writeObject(fApplicationNameToVertexMap);
        out.writeObject(fEJBClientToVertexMap);
        out.writeObject(fApplicationToBackendClientMap);
        out.writeObject(fDatabaseNameToVertexMap);
        out.writeObject(fSocketNameToVertexMap);
        out.writeObject(fWebServiceToVertexMap);
        out.writeObject(fJMSServerToVertexMap);
        out.writeObject(fDefaultNameToVertexMap);
        out.writeObject(fGenericBackendNameToVertexMap);
        out.writeObject(fVertices);
    }
}
