/*
 * Server-side application-map edge: a directed link from a tail vertex to a head vertex, stored
 * entirely as entries in the inherited property map under the enum-like keys declared in the
 * nested classes. Getters read and cast those entries, and the unique key combines both vertices'
 * keys with the owner name and owner type. The cross-agent, cross-host and cross-process checks
 * treat any edge touching an External vertex as crossing, and otherwise compare the two vertices'
 * names with null-tolerant equality. Serialization delegates to the superclass, and clone also
 * copies the property map.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.spec.server.appmap.IAppMapComponentUniqueKey;
import com.dorratra.introscope.spec.server.appmap.IAppMapEdge;
import com.dorratra.introscope.spec.server.appmap.IAppMapEdgeUpdatable;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.introscope.spec.server.appmap.IAppMapProperty;
import com.dorratra.introscope.spec.server.appmap.IAppMapVertex;
import com.dorratra.introscope.spec.server.transactiontrace.IAppMapStackCollectDataStructure;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AAppMapEdge extends AbstractAppMapElement implements IAppMapEdgeUpdatable,Externalizable,IAppMapStackCollectDataStructure {
	/**
	 * Shared placeholder built with the no-argument constructor, so its properties hold the NOINFO
	 * values; getNullInstance hands out this one object.
	 */
	private static final AAppMapEdge kNullInstance = new AAppMapEdge();

	/**
	 * Property keys for the two end vertices, each a single static instance created from its name
	 * through the private constructor.
	 */
	public static class EdgeAppMapProperties extends AAppMapPropertyEnum implements IAppMapEdge.IAppMapEdgeProperty {
		public EdgeAppMapProperties() {
			super();
		}
		private EdgeAppMapProperties(String name) {
			super(name);
		}
		public static EdgeAppMapProperties Head = new EdgeAppMapProperties("Head");
		public static EdgeAppMapProperties Tail = new EdgeAppMapProperties("Tail");	
	}
	
	/**
	 * Keys for the edge's owner, the owners attached to each end, and the kind of owner.
	 */
	public static class OutOfTheBoxAppMapEdgeProperty extends AAppMapPropertyEnum implements IAppMapEdge.IAppMapEdgeProperty {
		public OutOfTheBoxAppMapEdgeProperty() {
			super();
		}
		private OutOfTheBoxAppMapEdgeProperty(String name) {
			super(name);
		}

		public static OutOfTheBoxAppMapEdgeProperty Owner = new OutOfTheBoxAppMapEdgeProperty("Owner");
		public static OutOfTheBoxAppMapEdgeProperty TailOwner = new OutOfTheBoxAppMapEdgeProperty("TailOwner");
		public static OutOfTheBoxAppMapEdgeProperty HeadOwner = new OutOfTheBoxAppMapEdgeProperty("HeadOwner");
		public static OutOfTheBoxAppMapEdgeProperty OwnerType = new OutOfTheBoxAppMapEdgeProperty("OwnerType");
	}
	
	/**
	 * Values stored under OwnerType, telling an edge owned by an application from one owned by a
	 * business transaction component.
	 */
	public static class OutOfTheBoxAppMapOwnerType extends AAppMapPropertyEnum implements IAppMapEdge.IAppMapEdgeOwnerType {
		public OutOfTheBoxAppMapOwnerType() {
			super();
		}
		private OutOfTheBoxAppMapOwnerType(String name) {
			super(name);
		}

		public static OutOfTheBoxAppMapOwnerType Application = new OutOfTheBoxAppMapOwnerType("Application");
		public static OutOfTheBoxAppMapOwnerType BusinessTransactionComponent = new OutOfTheBoxAppMapOwnerType("BusinessTransactionComponent");
	}
	
	/**
	 * Fills the owner type, both ends, owner, three dates and label with NOINFO placeholders so
	 * their getters return those rather than null; HeadOwner and TailOwner stay absent, so the
	 * secondary-owner getters return null.
	 */
	public AAppMapEdge(){
		getProperties().put(OutOfTheBoxAppMapEdgeProperty.OwnerType, NOINFO_EDGE_OWNER_TYPE);
		getProperties().put(EdgeAppMapProperties.Head, NOINFO_VERTEX);
		getProperties().put(EdgeAppMapProperties.Tail, NOINFO_VERTEX);
		getProperties().put(OutOfTheBoxAppMapEdgeProperty.Owner, NOINFO_EDGE_OWNER);
		getProperties().put(AbstractAppMapElement.CommonAppMapProperties.CreationDate, NOINFO_DATE);
		getProperties().put(AbstractAppMapElement.CommonAppMapProperties.UpdateDate,NOINFO_DATE);
		getProperties().put(AbstractAppMapElement.CommonAppMapProperties.LastReportedDate,NOINFO_DATE);
		getProperties().put(AbstractAppMapElement.CommonAppMapProperties.Label,NOINFO_STRING);		
	}

	/**
	 * Stores the six values as given; unlike the no-argument constructor it sets no dates or
	 * label, so those keys stay absent unless set later, for example through setCreationDate.
	 */
	public AAppMapEdge(IAppMapVertex head, IAppMapVertex tail, 
									IAppMapOwner owner, IAppMapEdge.IAppMapEdgeOwnerType ownerType, IAppMapOwner headOwner, IAppMapOwner tailOwner){
		getProperties().put(EdgeAppMapProperties.Head, head);
		getProperties().put(EdgeAppMapProperties.Tail, tail);
		getProperties().put(OutOfTheBoxAppMapEdgeProperty.Owner, owner);
		getProperties().put(OutOfTheBoxAppMapEdgeProperty.HeadOwner, headOwner);
		getProperties().put(OutOfTheBoxAppMapEdgeProperty.TailOwner, tailOwner);
		getProperties().put(OutOfTheBoxAppMapEdgeProperty.OwnerType, ownerType);
	}
	
	
	public IAppMapVertex getHeadNode() {
		return (IAppMapVertex)getProperties().get(EdgeAppMapProperties.Head);
	}
	public IAppMapOwner getOwner() {
		return (IAppMapOwner) getProperties().get(OutOfTheBoxAppMapEdgeProperty.Owner);
	}
	public String getOwnedId() {
		// Calls getId directly on the stored owner, so this needs an owner to be present; an id of
		// 42 gives "42".
		return (Long.toString (((IAppMapOwner)getProperties().get(OutOfTheBoxAppMapEdgeProperty.Owner)).getId()));
	}
	public String getOwnerName() {
		return  ((IAppMapOwner)getProperties().get(OutOfTheBoxAppMapEdgeProperty.Owner)).getName();
	}
	public IAppMapEdge.IAppMapEdgeOwnerType getOwnerType() {
		return (IAppMapEdge.IAppMapEdgeOwnerType)getProperties().get(OutOfTheBoxAppMapEdgeProperty.OwnerType);
	}
	public IAppMapVertex getTailNode() {
		return (IAppMapVertex)getProperties().get(EdgeAppMapProperties.Tail);
	}

	public IAppMapComponentUniqueKey getUniqueKey() {
		// Key parts in order: head key, tail key, owner name, owner type; the owner's id is not
		// included, only its name.
		return new AAppMapComponentUniqueKey(new Object[]{getHeadNode().getUniqueKey(),getTailNode().getUniqueKey(),getOwnerName(),getOwnerType()});
	}

	public Object getUniqueKeyObject() {
		return getUniqueKey();
	}

	public int getWeight() {
		return 0;
	}

	/**
	 * Adds nothing beyond the superclass's serialized form, and writeExternal matches it.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
	}
	
	public String toString(){
		// Builds for example "[tailLabel[tailOwner] --(owner;type)--> headLabel[headOwner]", then
		// the full tail and head vertices on tab-indented lines; an absent secondary owner prints
		// as null.
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		sb.append(getTailNode().getLabel());
		sb.append("[");
		sb.append(getSecondaryTailOwner());
		sb.append("]");
		sb.append(" --(");
		sb.append(getOwner());
		sb.append(";");
		sb.append(getOwnerType());
		sb.append(")--> ");
		sb.append(getHeadNode().getLabel());
		sb.append("[");
		sb.append(getSecondaryHeadOwner());
		sb.append("]");
		sb.append("\n\t");
		sb.append(getTailNode());
		sb.append("\n\t");
		sb.append(getHeadNode());
		return sb.toString();
	}
	
	public Map<IAppMapProperty,Object> getParameters(){
		return getProperties();
	}
	
	public void setCreationDate(AAppMapDate creationDate){
		getProperties().put(AbstractAppMapElement.CommonAppMapProperties.CreationDate, creationDate);
	}
	
	public Object clone(){
		AAppMapEdge aclone = (AAppMapEdge)super.clone();
		// Gives the clone its own shallow copy of the property map, so later puts on either edge
		// stay separate while vertex and owner values remain shared; the cast requires the map to
		// be a HashMap.
		aclone.setProperties((Map)((HashMap)getProperties()).clone());
		return aclone;
	}

	public Object cloneObject() {
		return this.clone();
	}
	
	public boolean isCrossAgents(){
		IAppMapVertex headNode = getHeadNode();
		IAppMapVertex tailNode = getTailNode();
		// An External vertex at either end counts as crossing without comparing names; the same
		// rule opens the host and process checks.
		if(checkExternals(headNode,tailNode)){
			return true;
		}
		// Two null agent names count as the same agent; agents "A" and null differ, so such an
		// edge is cross-agent.
		return(!safeEquals(headNode.getAgentName(),tailNode.getAgentName()));
	}

	public boolean isCrossHosts(){
		IAppMapVertex headNode = getHeadNode();
		IAppMapVertex tailNode = getTailNode();
		if(checkExternals(headNode,tailNode)){
			return true;
		}
		return(!safeEquals(headNode.getHostName(),tailNode.getHostName()));
	}
	
	public boolean isCrossProcess(){
		IAppMapVertex headNode = getHeadNode();
		IAppMapVertex tailNode = getTailNode();
		if(checkExternals(headNode,tailNode)){
			return true;
		}		
		return(!safeEquals(headNode.getProcessName(),tailNode.getProcessName()));
	}
	
	/**
	 * True when both are null or when a.equals(b); a null on one side only gives false.
	 */
	private boolean safeEquals(Object a, Object b){
		if (a != null){
			return (b != null ? a.equals(b) : false);
		}
		return (b == null);
	}
	private boolean checkExternals(IAppMapVertex headNode, IAppMapVertex tailNode){
		// Calls getVertexType on both ends, so each vertex must report a non-null type.
		if(headNode.getVertexType().equals(AAppMapVertex.OutOfTheBoxAppMapVertexType.External)){
			return true;
		}
		if(tailNode.getVertexType().equals(AAppMapVertex.OutOfTheBoxAppMapVertexType.External)){
			return true;
		}
		
		return false;
	}

	/**
	 * Returns the one shared placeholder, not a copy, so a change made through it is seen by every
	 * caller.
	 */
	public static IAppMapStackCollectDataStructure getNullInstance() {
		return kNullInstance;
	}
	
	public IAppMapOwner getSecondaryHeadOwner(){
		return (IAppMapOwner)getProperties().get(OutOfTheBoxAppMapEdgeProperty.HeadOwner);
	}
	
	public IAppMapOwner getSecondaryTailOwner(){
		return (IAppMapOwner)getProperties().get(OutOfTheBoxAppMapEdgeProperty.TailOwner);
	}
	
	public void setCreationDate(Date creationDate){
		// Wraps the Date in an AAppMapDate and stores it through the other overload.
		this.setCreationDate(new AAppMapDate(creationDate));
	}


}
