/*
 * Represents one edge between two blame-point vertices that merges any number of LogicalEdge
 * objects, keeping the newest update date overall and per owner. Metric paths are only built when
 * the tail is an ApplicationVertex and the head is a backend, backend family, backend client,
 * application or socket group vertex. They are regular expressions matching the tail owner's name
 * and the head's label or family name; otherwise both paths stay null. addEdge feeds the dates and
 * owner map, and teardown clears them and tears down each merged edge. Equality and hashing use
 * only the two vertices, and externalization writes and reads every field in one fixed order.
 */
package com.dorratra.introscope.appmap.common.graph;

import com.dorratra.introscope.spec.metric.RegularExpressionBuilder;
import com.dorratra.introscope.spec.server.appmap.IMetricPath;
import com.dorratra.introscope.spec.server.appmap.impl.AMetricPath;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BlamePointEdge implements ILogicalEdge<ABlamePointVertex> {

	/**
	 * MessageFormat patterns where {0} is the converted application name and {1} the converted
	 * backend name; escaped pipes match literal segment separators and the trailing (.*) lets
	 * deeper segments match.
	 */
	private static String kGenericBackendAggregatedMetricPathSpec = "By Frontend\\|{0}\\|Backend Calls\\|{1}(.*)";
	private static String kGenericBackendAggregatedMetricPathSpecforSocketGroup = "By Frontend\\|{0}\\|Backend Calls\\|Socket Groups\\|{1}(.*)";
	/**
	 * The (.*) before Called Backends lets any number of segments sit between the application and
	 * that segment.
	 */
	private static String kGenericBackendMetricPathSpec = "Frontends\\|Apps\\|{0}\\|(.*)Called Backends\\|{1}(.*)";

	private ABlamePointVertex fTailVertex;
	private ABlamePointVertex fHeadVertex;
	private Date fUpdateDate;
	private Set<LogicalEdge> fEdges;
	private Map<String, Date> fOwnerToUpdateDate;
	private IMetricPath fAggregatedMetricPath;
	private IMetricPath fMetricPath;

	// Default Constructor
	public BlamePointEdge() {
	}

	/**
	 * Only this constructor allocates the edge set and owner map; the no-argument one leaves them
	 * null until readExternal fills them.
	 */
	public BlamePointEdge(final ABlamePointVertex tailVertex, final ABlamePointVertex headVertex) {
		fTailVertex = tailVertex;
		fHeadVertex = headVertex;
		fEdges = new HashSet<LogicalEdge>();
		fOwnerToUpdateDate = new HashMap<String, Date>();
		// Must run after both vertices are assigned, since it branches on their runtime types.
		initializeMetricPath();
	}

	private void initializeMetricPath() {
		if ((fTailVertex instanceof ApplicationVertex)
				&& ((fHeadVertex instanceof IBackendVertex) || (fHeadVertex instanceof IBackendFamilyVertex) || (fHeadVertex instanceof BackendClientVertex) || (fHeadVertex instanceof ApplicationVertex)||(fHeadVertex instanceof SocketGroupVertex))) {
			final ApplicationVertex appVertex = (ApplicationVertex) fTailVertex;
			// The head's label is the backend name unless the head is a family vertex.
			String backendParam = fHeadVertex.getLabel();
			// Backend families are matched by their family name.
			if (fHeadVertex instanceof IBackendFamilyVertex) {
				backendParam = ((IBackendFamilyVertex) fHeadVertex).getFamilyName();
			}
			// Both names go through convertClearTextToRegExp before being inserted into the regex
			// patterns.
			final String applicationName = RegularExpressionBuilder.convertClearTextToRegExp(appVertex.getOwner()
					.getName());
			final String backendName = RegularExpressionBuilder.convertClearTextToRegExp(backendParam);
			String aggregatedMetricPathSpec = MessageFormat.format(kGenericBackendAggregatedMetricPathSpec,
					applicationName, backendName);
			// A socket group head swaps in the pattern with the extra Socket Groups segment, e.g.
			// By Frontend\|A\|Backend Calls\|Socket Groups\|G(.*) for application A and group G.
			if(fHeadVertex instanceof SocketGroupVertex)
			{
				aggregatedMetricPathSpec = MessageFormat.format(kGenericBackendAggregatedMetricPathSpecforSocketGroup,
						applicationName, backendName);		
				
			}
			fAggregatedMetricPath = new AMetricPath(aggregatedMetricPathSpec);
			// The non-aggregated path uses the same pattern for every accepted head type, socket
			// groups included.
			final String metricPathSpec = MessageFormat.format(kGenericBackendMetricPathSpec, applicationName,
					backendName);
			fMetricPath = new AMetricPath(metricPathSpec);
		}
	}

	// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// START Implementation of the ILogicalEdge interface
	// ---------------------------------------------------------
	@Override
	public ABlamePointVertex getTailVertex() {
		return fTailVertex;
	}

	@Override
	public ABlamePointVertex getHeadVertex() {
		return fHeadVertex;
	}

	@Override
	public Set<String> getOwners() {
		// A read-only view backed by the live map, so owners added later show through.
		return Collections.unmodifiableSet(fOwnerToUpdateDate.keySet());
	}

	@Override
	public boolean isOwner(final String owner) {
		return fOwnerToUpdateDate.containsKey(owner);
	}

	/**
	 * Returns null for an owner that no merged edge contributed.
	 */
	public Date getUpdateDateforOwner(String owner) {
		return fOwnerToUpdateDate.get(owner);
	}

	@Override
	public Date getUpdateDate() {
		return fUpdateDate;
	}

	// ---------------------------------------------------------
	// END Implementation of the ILogicalEdge interface
	// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++

	public boolean addEdge(final LogicalEdge edge) {
		boolean success = false;
		if (null != edge) {
			// A duplicate edge makes add return false, yet its dates and owners are still merged
			// below.
			success = fEdges.add(edge);
			if (null == fUpdateDate) {
				fUpdateDate = edge.getUpdateDate();
			} else {
				// Keeps the latest date: merging dates 10 then 5 leaves 10; an equal date keeps
				// the existing object.
				if (fUpdateDate.getTime() < edge.getUpdateDate().getTime()) {
					fUpdateDate = edge.getUpdateDate();
				}
			}
			final Map<String, Date> ownerToUpdateDateMap = edge.getOwnerToUpdateDateMap();

			for (final String owner : ownerToUpdateDateMap.keySet()) {
				addOwner(owner, ownerToUpdateDateMap.get(owner));
			}
			return success;
		}
		return success;
	}

	/**
	 * Per owner the later date wins, e.g. stored 100 and new 50 keeps 100.
	 */
	private void addOwner(final String owner, final Date newDate) {
		if (!fOwnerToUpdateDate.containsKey(owner)) {
			fOwnerToUpdateDate.put(owner, newDate);
		} else {
			final Date oldDate = fOwnerToUpdateDate.get(owner);
			if (newDate.getTime() > oldDate.getTime()) {
				fOwnerToUpdateDate.put(owner, newDate);
			}
		}
	}

	/**
	 * Returns the live set, so callers see and can change the merged edges.
	 */
	public Set<LogicalEdge> getEdges() {
		return fEdges;
	}

	public boolean hasCalledBackend() {
		return false;
	}

	public IMetricPath getAggregatedMetricPath() {
		return fAggregatedMetricPath;
	}

	public IMetricPath getMetricPath() {
		return fMetricPath;
	}

	/**
	 * (non-Javadoc)
	 * <p>
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		int retValue = 17; // Prime
		long tailId = 0;
		long headId = 0;
		if (null != fTailVertex) {
			tailId = fTailVertex.hashCode();
		}
		if (null != fHeadVertex) {
			headId = fHeadVertex.hashCode();
		}
		// The two vertex terms are added, so an edge and its reverse hash alike; equals still
		// tells them apart.
		retValue = (retValue * 37) + (int) (tailId ^ (tailId >>> 32)) + (int) (headId ^ (headId >>> 32));
		return retValue;
	}

	/**
	 * (non-Javadoc)
	 * <p>
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		boolean retValue = false;
		if (this == obj) {
			retValue = true;
		} else if (obj instanceof BlamePointEdge) {
			final BlamePointEdge otherObj = (BlamePointEdge) obj;
			// Only the two ends matter; merged edges, dates, owners and metric paths are ignored,
			// matching hashCode.
			if (fTailVertex.equals(otherObj.fTailVertex) && fHeadVertex.equals(otherObj.fHeadVertex)) {
				retValue = true;
			}
		}
		return retValue;
	}

	/**
	 * (non-Javadoc)
	 * <p>
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuilder strBldr = new StringBuilder("Class:  BlamePointEdge");
		strBldr.append("\n\tTailVertex:         [").append(fTailVertex).append("]")
				.append("\n\tHeadVertex:         [").append(fHeadVertex).append("]");
		return strBldr.toString();
	}

	/**
	 * Each merged edge is torn down before the set is cleared, so none is dropped without its own
	 * teardown.
	 */
	protected void teardown() {
		fOwnerToUpdateDate.clear();
		for (final LogicalEdge edge : fEdges) {
			edge.teardown();
		}
		fEdges.clear();
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		// Fields are read in exactly the order writeExternal writes them; the casts rely on that
		// order.
		fTailVertex = (ABlamePointVertex) in.readObject();
		fHeadVertex = (ABlamePointVertex) in.readObject();
		fUpdateDate = (Date) in.readObject();
		fEdges = (Set<LogicalEdge>) in.readObject();
		fOwnerToUpdateDate = (Map<String, Date>) in.readObject();
		fAggregatedMetricPath = (IMetricPath) in.readObject();
		fMetricPath = (IMetricPath) in.readObject();
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		out.writeObject(fTailVertex);
		out.writeObject(fHeadVertex);
		out.writeObject(fUpdateDate);
		out.writeObject(fEdges);
		out.writeObject(fOwnerToUpdateDate);
		out.writeObject(fAggregatedMetricPath);
		out.writeObject(fMetricPath);
	}

}
