/*
 * Converts graph elements between the App Map model and the APM data model in both directions.
 * buildVertex and buildEdge go from App Map to APM, and buildAppMapVertex and buildAppMapEdge go
 * back. Each edge builder hands its head and tail nodes to the matching vertex builder, and
 * buildVertex also calls itself for each ancestor in the parent chain. All methods are static and
 * share no state. Each public builder rethrows whatever it catches in its try block as
 * BadlyFormedObjectException.
 */
package com.dorratra.introscope.appmap.common;

import com.dorratra.apm.model.data.IApmAgent;
import com.dorratra.apm.model.data.IApmEdge;
import com.dorratra.apm.model.data.IApmMetricPath;
import com.dorratra.apm.model.data.IApmOwner;
import com.dorratra.apm.model.data.IApmVertex;
import com.dorratra.apm.model.data.IPermissable;
import com.dorratra.apm.model.data.impl.Agent;
import com.dorratra.apm.model.data.impl.Edge;
import com.dorratra.apm.model.data.impl.MetricPath;
import com.dorratra.apm.model.data.impl.Owner;
import com.dorratra.apm.model.data.impl.Vertex;
import com.dorratra.apm.model.data.types.AbstractionLevel;
import com.dorratra.apm.model.data.types.HierarchyLevel;
import com.dorratra.apm.model.data.types.OwnerType;
import com.dorratra.apm.model.data.types.PermissionType;
import com.dorratra.introscope.appmap.common.properties.Messages;
import com.dorratra.introscope.spec.server.appmap.IAppMapEdge;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.introscope.spec.server.appmap.IAppMapVertex;
import com.dorratra.introscope.spec.server.appmap.IAppMapVertexUpdatable;
import com.dorratra.introscope.spec.server.appmap.IMetricPath;
import com.dorratra.introscope.spec.server.appmap.impl.AAppMapDate;
import com.dorratra.introscope.spec.server.appmap.impl.AAppMapEdge;
import com.dorratra.introscope.spec.server.appmap.impl.AAppMapOwner;
import com.dorratra.introscope.spec.server.appmap.impl.AAppMapVertex;
import com.dorratra.introscope.spec.server.appmap.impl.AMetricPath;
import com.dorratra.introscope.spec.server.appmap.impl.AbstractAppMapElement;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class AppMapAndApmDataObjectBuilder {

    /**
     * Unchecked, so callers are not forced to catch it; the throws clauses on the builders only
     * document it.
     */
    public static class BadlyFormedObjectException extends RuntimeException {
		
		
		static final long serialVersionUID = -1l;
		
		public BadlyFormedObjectException(String message) {
			super(message);
		}
		
		public BadlyFormedObjectException(String message, Throwable cause) {
			super(message, cause);
		}
	}
    
	/**
	 * Builds an APM vertex with its agent, abstraction and hierarchy levels, user-defined
	 * properties, parent and metric paths. A missing agent field or an unmapped level aborts the
	 * whole build.
	 */
	public static IApmVertex buildVertex(IAppMapVertex appMapVertex)
			throws BadlyFormedObjectException {
		IApmVertex vertex = null;
		try {
			String agentName = appMapVertex.getAgentName();
			String processName = appMapVertex.getProcessName();
			String hostName = appMapVertex.getHostName();
			IApmAgent agent = null;

			// A vertex is only accepted when agent, process and host names are all present; if any
			// one is null, the build fails with a message naming all three values.
			if (agentName != null && processName != null && hostName != null) {
				agent = new Agent(agentName, hostName,
						processName);
				// For environment identifier vertices the fully qualified host name is assembled
				// from user properties: HostName "web01" and DomainName "corp" give "web01.corp",
				// and HostName alone gives "web01". Without HostName it is not set.
				if ("ENVIRONMENT_IDENTIFIERS_HEAD".equals(appMapVertex.getLabel()) || "ENVIRONMENT_IDENTIFIERS_TAIL".equals(appMapVertex.getLabel())) {
					/*
					 * Environment identifier vertices carry the host and domain names as user defined properties.
					 */
					Map<String, String> userDefinedProps = appMapVertex.getUserDefinedProperties();
					String hostNameCatalyst = userDefinedProps.get("HostName");
					String domainNameCatalyst = userDefinedProps.get("DomainName");
					if (hostNameCatalyst != null) {
						StringBuilder fqdn = new StringBuilder();
						fqdn.append(hostNameCatalyst);
						if (domainNameCatalyst != null) {
							fqdn.append(".");
							fqdn.append(domainNameCatalyst);
						}
						agent.setFullyQualifiedHostName(fqdn.toString());
					}
				} else {
					// Every other vertex takes the fully qualified host name straight from the App
					// Map vertex.
					agent.setFullyQualifiedHostName(appMapVertex.getFullyQualifiedHostName());
				}
			} else {
				throw new BadlyFormedObjectException(Messages
						.getString(
								"AppMapAndApmDataObjectBuilder.InvalidAgentInfoError_Log",agentName , processName , hostName));
			}

			String label = appMapVertex.getLabel();
			AbstractionLevel abstractionLevel = null;
			IAppMapVertex.IAppMapVertexAbstractionLevel appMapAbstractLevel = appMapVertex.getLevel();
			// Only the two out-of-the-box levels, Physical and Logical, are mapped. A null level,
			// another implementation of the interface or any other constant leaves the level null
			// and the build fails.
			if (appMapAbstractLevel != null && appMapAbstractLevel instanceof AAppMapVertex.OutOfTheBoxAppMapVertexAbstractionLevel) {
				if (appMapAbstractLevel.equals(AAppMapVertex.OutOfTheBoxAppMapVertexAbstractionLevel.Physical))
					abstractionLevel = AbstractionLevel.PHYSICAL;
				else if (appMapAbstractLevel.equals(AAppMapVertex.OutOfTheBoxAppMapVertexAbstractionLevel.Logical))
					abstractionLevel = AbstractionLevel.LOGICAL;
			}
			if (abstractionLevel == null) {
				throw new BadlyFormedObjectException(Messages.getString("AppMapAndApmDataObjectBuilder.InvalidVertexAbstractionLevelError_Log",appMapAbstractLevel,appMapVertex));
			}
			
			HierarchyLevel hierarchyLevel = null;
			IAppMapVertex.IAppMapVertexHierarchyLevel appmapHiLevel =appMapVertex.getParentHierarchyLevel();
			// Maps each of the six out-of-the-box hierarchy levels to its APM counterpart. As with
			// abstraction level, anything unmapped leads to the exception below.
			if (appmapHiLevel != null && appmapHiLevel instanceof AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel) {
				if (appmapHiLevel.equals(AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel.MethodClass))
					hierarchyLevel =HierarchyLevel.METHOD_CLASS;
				else if (appmapHiLevel.equals(AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel.Class))
					hierarchyLevel =HierarchyLevel.CLASS;
				else if (appmapHiLevel.equals(AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel.Process))
					hierarchyLevel =HierarchyLevel.PROCESS;
				else if (appmapHiLevel.equals(AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel.JVM))
					hierarchyLevel =HierarchyLevel.JVM;
				else if (appmapHiLevel.equals(AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel.Cluster))
					hierarchyLevel =HierarchyLevel.CLUSTER;
				else if (appmapHiLevel.equals(AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel.Custom))
					hierarchyLevel =HierarchyLevel.CUSTOM;
			}
			if (hierarchyLevel == null) {
				throw new BadlyFormedObjectException(Messages.getString("AppMapAndApmDataObjectBuilder.InvalidHierarchyLevelError_Log",appmapHiLevel,appMapVertex));
			}

			vertex = new Vertex(label, abstractionLevel,
					hierarchyLevel, agent,
					appMapVertex.getVertexType().toString());
			Map<String, String> userDefinedProperties = appMapVertex
					.getUserDefinedProperties();

			// Properties are only set when at least one user-defined property exists; otherwise
			// the vertex keeps whatever the Vertex constructor gave it.
			if (userDefinedProperties != null && userDefinedProperties.size() > 0) {
				Properties props = new Properties();
				props.putAll(userDefinedProperties);
				vertex.setProperties(props);
			}

			// The parent is built by a recursive call, so the whole ancestor chain is converted,
			// ending at a null parent or a NoInfo placeholder. A failure anywhere up that chain is
			// caught here and the vertex is returned without a parent.
			IAppMapVertex parent = appMapVertex.getParent();
			if (parent != null
					&& !(parent instanceof AbstractAppMapElement.NoInfoAppMapVertex)) {
				try {
					IApmVertex parentVertex = buildVertex(parent);
					if (parentVertex!=null)
						vertex.setParent(parentVertex);
				} catch (BadlyFormedObjectException e) {
					// A malformed parent is ignored; the vertex is built without it
					new BadlyFormedObjectException(Messages.getString("AppMapAndApmDataObjectBuilder.InvalidParentVertexError_Log"), e);
				}
			}
			// A NoInfo metric-path collection is skipped. Otherwise null entries and entries with
			// a null path string are dropped, and the rest are gathered into a set before being
			// added.
			if (!(appMapVertex.getMetricPaths() instanceof AbstractAppMapElement.INoInfo)) {
				MetricPath path = null;
				Set<IApmMetricPath> metricPaths = new HashSet<IApmMetricPath>();
				for (IMetricPath metricPath : appMapVertex.getMetricPaths()) {
					if (metricPath != null && metricPath.getMetricPath()!=null) {
						path = new MetricPath(metricPath.getMetricPath());
						metricPaths.add(path);
					}
				}
				vertex.addMetricPaths(metricPaths);
			}
		} catch (Exception e) {
			// Any exception from the steps above, including the BadlyFormedObjectExceptions thrown
			// deliberately, is wrapped again, keeping its message and the original as cause.
			throw new BadlyFormedObjectException(e.getMessage(), e);
		} catch (Throwable e) {
			// Errors and other non-Exception throwables are printed before being wrapped, so they
			// leave a trace even if the caller discards the exception.
			e.printStackTrace();
			throw new BadlyFormedObjectException(e.getMessage(), e);
		}
		return vertex;
	}

	/**
	 * Builds an APM edge from the owner type and name, an optional transaction id, optional
	 * secondary head and tail owners, and both end vertices converted by buildVertex.
	 */
	public static IApmEdge buildEdge(IAppMapEdge appMapEdge)
			throws BadlyFormedObjectException {
		IApmEdge edge = null;
		try {

			IApmOwner owner, tailOwnerEntity = null;
			IApmOwner headOwnerEntity = null;
			IAppMapOwner appMapOwner = appMapEdge.getOwner();
			IAppMapEdge.IAppMapEdgeOwnerType  appMapOwnerType  = appMapEdge.getOwnerType();
			OwnerType ownerType = getRelevantOwnerType(appMapOwnerType);
			// Owner types other than the two out-of-the-box values make the edge invalid.
			if (ownerType == null) 
				throw new BadlyFormedObjectException(Messages.getString("AppMapAndApmDataObjectBuilder.InvalidEdgeOwnerError_Log",appMapOwnerType,appMapEdge));
			
			String ownerName = appMapEdge.getOwnerName();
			// Business transaction component names lose their segment prefix here, before the
			// Owner is created.
			ownerName = trimBizOwnerName(ownerName, ownerType);
			
			owner = new Owner(ownerName, ownerType);
			// The transaction id is copied only from a real owner with a positive id; an id of
			// zero or less leaves it unset.
			if (appMapOwner != null && !appMapOwner.isNullInstance() && appMapOwner.getId() > 0) {
				owner.setTransactionId(appMapOwner.getId());
			}
			
			// Secondary owners, when present, are always typed as applications, whatever the edge
			// owner's type is.
			IAppMapOwner tailOwner = appMapEdge.getSecondaryTailOwner();
			if (!tailOwner.isNullInstance()) {
				tailOwnerEntity = new Owner(tailOwner.getName(),
						OwnerType.APPLICATION);
			}
			IAppMapOwner headOwner = appMapEdge.getSecondaryHeadOwner();
			if (!headOwner.isNullInstance()) {
				headOwnerEntity = new Owner(headOwner.getName(),
						OwnerType.APPLICATION);
			}

			// Head is converted before tail. Unlike a parent failure inside buildVertex, a failure
			// on either end is not caught locally, so the whole edge fails.
			IApmVertex headVertex = buildVertex(appMapEdge.getHeadNode());
			IApmVertex tailVertex =  buildVertex(appMapEdge.getTailNode());
			edge = new Edge(headVertex , tailVertex , owner);
			if (headOwnerEntity != null) {
				edge.setHeadOwner(headOwnerEntity);
			}

			if (tailOwnerEntity != null) {
				edge.setTailOwner(tailOwnerEntity);
			}
		} catch (Exception e) {
			throw new BadlyFormedObjectException(e.getMessage(), e);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new BadlyFormedObjectException(e.getMessage(), e);
		}
		return edge;
	}

	/**
	 * Returns null for a null type, a non-out-of-the-box implementation, or any other constant;
	 * buildEdge treats that null as an error.
	 */
	private static OwnerType getRelevantOwnerType(
			IAppMapEdge.IAppMapEdgeOwnerType appMapOwnerType) {
		OwnerType ownerType = null;
		if (appMapOwnerType != null
				&& appMapOwnerType instanceof AAppMapEdge.OutOfTheBoxAppMapOwnerType) {
			if (appMapOwnerType.equals(AAppMapEdge.OutOfTheBoxAppMapOwnerType.Application))
				ownerType = OwnerType.APPLICATION;
			else if (appMapOwnerType.equals(AAppMapEdge.OutOfTheBoxAppMapOwnerType.BusinessTransactionComponent))
				ownerType = OwnerType.BIZTRANSACTIONCOMPONENT;
		}
		return ownerType;
	}

	/**
	 * For business transaction components, drops everything up to and including the first
	 * "Business Segment|". For example "Business Segment|Shop|Checkout" becomes "Shop|Checkout".
	 * Names without the marker, and application owners, are returned unchanged.
	 */
	private static String trimBizOwnerName(String ownerName,OwnerType type){
		String result = ownerName;
		if(OwnerType.BIZTRANSACTIONCOMPONENT.equals(type)){
			final int index = ownerName.indexOf("Business Segment|");
			if (index != -1) {
				result = ownerName.substring(index + "Business Segment|".length());

			}
		}
		
		return result;
	}
	
	/**
	 * Reverse of buildEdge: converts both end vertices back, builds owners with permissions, picks
	 * the owner type and stamps the edge with the APM edge's dates.
	 */
	public static IAppMapEdge buildAppMapEdge(IApmEdge edge)
			throws BadlyFormedObjectException {
		IAppMapEdge appMapEdge = null;
		try {
			IAppMapVertex headVertex = buildAppMapVertex(edge.getHeadVertex());
			IAppMapVertex tailVertex = buildAppMapVertex(edge.getTailVertex());
			IApmOwner edgeOwner =  edge.getOwner();
			// Owners are created with id 0, so no transaction id travels back. A missing head or
			// tail owner yields an owner with a null name and no permission.
			AAppMapOwner aAppMapOwner = AAppMapOwner.getInstance(0, edgeOwner.getName());
			setPermission(aAppMapOwner, edgeOwner);
			AAppMapOwner aAppMapHeadOwner  = AAppMapOwner.getInstance(0,edge.getHeadOwner()!=null?edge.getHeadOwner().getName():null);
			setPermission(aAppMapHeadOwner,edge.getHeadOwner());
			AAppMapOwner aAppMapTailOwner  = AAppMapOwner.getInstance(0, edge.getTailOwner()!=null?edge.getTailOwner().getName():null);
			setPermission(aAppMapTailOwner,edge.getTailOwner());
			// Only APPLICATION maps to Application; every other APM owner type becomes
			// BusinessTransactionComponent.
			AAppMapEdge.OutOfTheBoxAppMapOwnerType type = edge.getOwner()
					.getType().equals(OwnerType.APPLICATION) ? AAppMapEdge.OutOfTheBoxAppMapOwnerType.Application
					: AAppMapEdge.OutOfTheBoxAppMapOwnerType.BusinessTransactionComponent ;
			appMapEdge = new AAppMapEdge(headVertex,tailVertex ,aAppMapOwner,
										type,aAppMapHeadOwner,aAppMapTailOwner);

			// Both the last-reported and update dates come from the APM update date.
			appMapEdge.getProperties().put(AbstractAppMapElement.CommonAppMapProperties.LastReportedDate,
					new AAppMapDate(edge.getUpdateDate()));
			appMapEdge.getProperties().put(AbstractAppMapElement.CommonAppMapProperties.CreationDate,
					new AAppMapDate(edge.getCreationDate()));
			appMapEdge.getProperties().put(AbstractAppMapElement.CommonAppMapProperties.UpdateDate,
					new AAppMapDate(edge.getUpdateDate()));
		} catch (Exception e) {
			throw new BadlyFormedObjectException(e.getMessage(), e);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new BadlyFormedObjectException(e.getMessage(), e);
		}
		return appMapEdge;
	}

	/**
	 * Copies the READ, WRITE, ALL or NONE permission onto the App Map owner. If either owner or
	 * the permission is null, or the value is another one, nothing is set.
	 */
	private static void setPermission(AAppMapOwner aOwner , IPermissable owner){
	 if(aOwner !=null && owner!=null && owner.getPermission()!=null){
		if(owner.getPermission().equals(PermissionType.READ))
			aOwner.setPermisson(AAppMapOwner.OutOfTheBoxAppMapPermission.Read);
		else if(owner.getPermission().equals(PermissionType.WRITE))
			aOwner.setPermisson(AAppMapOwner.OutOfTheBoxAppMapPermission.Write);
		else if(owner.getPermission().equals(PermissionType.ALL))
			aOwner.setPermisson(AAppMapOwner.OutOfTheBoxAppMapPermission.All);
		else if(owner.getPermission().equals(PermissionType.NONE))
			aOwner.setPermisson(AAppMapOwner.OutOfTheBoxAppMapPermission.None);
	 }
	}
	/**
	 * Reverse of buildVertex: fills a new App Map vertex with type name, label, dates, both
	 * levels, agent fields and metric paths. Parents are not carried back.
	 */
	public static IAppMapVertex buildAppMapVertex(IApmVertex vertex)
			throws BadlyFormedObjectException {
		
		IAppMapVertexUpdatable result = new AAppMapVertex();
		try {
				
			result.setType(vertex.getVertexType().getName());
			result.getProperties().put(
					AbstractAppMapElement.CommonAppMapProperties.Label,
					vertex.getName());
			result.getProperties().put(
					AbstractAppMapElement.CommonAppMapProperties.CreationDate,
					new AAppMapDate(vertex.getCreationDate()));
			result.getProperties().put(AbstractAppMapElement.CommonAppMapProperties.LastReportedDate,
					new AAppMapDate(vertex.getUpdateDate()));
			result.getProperties().put(
					AbstractAppMapElement.CommonAppMapProperties.UpdateDate,
					new AAppMapDate(vertex.getUpdateDate()));
			
			// Only LOGICAL and PHYSICAL are accepted. Any other level throws, and the catch below
			// turns it into BadlyFormedObjectException.
			switch (vertex.getAbstractionLevel()) {
			case LOGICAL:
				result.getProperties()
				.put(AAppMapVertex.VertexAppMapProperties.AbstractionLevel,
						AAppMapVertex.OutOfTheBoxAppMapVertexAbstractionLevel.Logical);
				break;
			case PHYSICAL:
				result.getProperties()
				.put(AAppMapVertex.VertexAppMapProperties.AbstractionLevel,
						AAppMapVertex.OutOfTheBoxAppMapVertexAbstractionLevel.Physical);

				break;
			default:
				throw new Exception( Messages
						.getString("AppMapAndApmDataObjectBuilder.IllegalAbstractionLevelError_Log")
						+ vertex.getAbstractionLevel());
			}
			
			// The hierarchy constant is looked up by name, so the APM level's value() string must
			// exactly match a constant name of OutOfTheBoxAppMapVertexHierarchyLevel. Any mismatch
			// throws IllegalArgumentException, which is then wrapped.
			result.getProperties()
					.put(AAppMapVertex.VertexAppMapProperties.HierarchyLevel,
							AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel.valueOf(AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel.class,
									vertex.getHierarchyLevel().value()));
			
			IApmAgent agent = vertex.getAgent();
			// Host, process, agent and fully qualified host names are only set when the vertex has
			// an agent.
			if (agent != null) {
				result.getProperties().put(
						AAppMapVertex.OutOfTheBoxAppMapVertexProperty.HostName,
						agent.getHostName());
				result.getProperties().put(
						AAppMapVertex.OutOfTheBoxAppMapVertexProperty.ProcessName,
						agent.getProcessName());
				result.getProperties().put(
						AAppMapVertex.OutOfTheBoxAppMapVertexProperty.AgentName,
						agent.getName());
				result.getProperties().put(
						AAppMapVertex.OutOfTheBoxAppMapVertexProperty.FullyQualifiedHostName,
						agent.getFullyQualifiedHostName());
			}

			// Each APM metric path is copied one-for-one into the result's own metric-path
			// collection.
			Collection<IApmMetricPath> metricPaths = vertex.getMetricPaths();
			for (IApmMetricPath metricPath : metricPaths) {
				IMetricPath path = new AMetricPath(metricPath.getMetricPath());
				result.getMetricPaths().add(path);
			}
		} catch (Exception e) {
			throw new BadlyFormedObjectException(e.getMessage(), e);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new BadlyFormedObjectException(e.getMessage(), e);
		}
		return result;
	}
	
}
