package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.server.id.ESEPersistentCollectionID;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This entity defines a graph. It contains the metadata needed to uniquely
 * identify the graph (title, description, and persistent collection to graph). 
 * The only
 * thing absent from this definition is any color or layout informations, these
 * are stored at a higher level object.
 */
public final class ESEGraph implements Externalizable 
{
	private static final long serialVersionUID = -8175929280627051187L;
	/**
	 * Shared by every call to the no-argument getDefaultGraph. Its strings are empty, and its
	 * collection ID is null.
	 */
	private static final ESEGraph kDefaultEmptyGraph = new ESEGraph("", "", null, "", false, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	
	/** @serial */
	private String fTitle;
	
	/** @serial */
	private String fDescription;
	
	/** @serial */
	private ESEPersistentCollectionID fPersistentCollectionID;
	
	/** @serial */
	private String fYAxisLabel;
	
	/** @serial */
	private boolean fShowLegend;
	
	/** @serial */
	private boolean fShowMinMax;
	
	/**
	 * @return Default empty graph.
	 */
	public static ESEGraph getDefaultGraph()
	{
		return kDefaultEmptyGraph;
	}
	
	/**
	 * @param pcID pcID
	 * @return Default Graph with pcID in it
	 */
	public static ESEGraph getDefaultGraph(ESEPersistentCollectionID pcID)
	{
		// A new instance on each call, since the collection ID varies. The other fields match the
		// shared default.
		return new ESEGraph("", "", pcID, "", false, false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
	
	/**
	 * Create an event graph.
	 */
	public ESEGraph()
	{
		// Strings start null here, unlike the empty strings of the default graphs. readExternal
		// fills them.
		fTitle = null;
		fDescription = null;
		fPersistentCollectionID = null;
		fYAxisLabel = null;
		fShowLegend = false;
		fShowMinMax = false;
	}

	
	
	/**
	 * Create an event graph.
	 * @param title title
	 * @param description description
	 * @param pcID persistence collection id.
	 * @param yAxisLabel y axis label.
	 * @param showLegend showLegend
	 * @param showMinMax showMinMax
	 */
	public ESEGraph(String title, String description, 
					ESEPersistentCollectionID pcID, String yAxisLabel, 
					boolean showLegend, boolean showMinMax)
	{
		fTitle = title;
		fDescription = description;
		fPersistentCollectionID = pcID;
		fYAxisLabel = yAxisLabel;
		fShowLegend = showLegend;
		fShowMinMax = showMinMax;
	}


	
	/**
	 * @return Returns the title.
	 */
	public String getTitle()
	{
		return fTitle;
	}
	
	/**
	 * @return Returns the description.
	 */
	public String getDescription()
	{
		return fDescription;
	}


	
	/**
	 * @return Returns the persistent collection ID.
	 */
	public ESEPersistentCollectionID getPersistentCollectionID()
	{
		return fPersistentCollectionID;
	}
	
	/**
	 * @return Returns the yAxisLabel.
	 */
	public String getYAxixLabel()
	{
		return fYAxisLabel;
	}
	


	/**
	 * @return Returns the legend visibility.
	 */
	public boolean showLegend()
	{
		return fShowLegend;
	}
	
	/**
	 * @return Returns the min/max/avg visibility.
	 */
	public boolean showMinMax()
	{
		return fShowMinMax;
	}
	
	/**
	 * @see Externalizable#readExternal(ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException
	{
		// Four objects and then two booleans, in exactly the order writeExternal writes them.
		fTitle = (String)in.readObject();
		fDescription = (String)in.readObject();
		fPersistentCollectionID = (ESEPersistentCollectionID)in.readObject();
		fYAxisLabel = (String)in.readObject();
		fShowLegend = in.readBoolean();
		fShowMinMax = in.readBoolean();
	}

	/**
	 * @see Externalizable#writeExternal(ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// This order is the stream format. Reordering or inserting fields breaks reading of
		// existing streams.
		out.writeObject(fTitle);
		out.writeObject(fDescription);
		out.writeObject(fPersistentCollectionID);
		out.writeObject(fYAxisLabel);
		out.writeBoolean(fShowLegend);
		out.writeBoolean(fShowMinMax);
	}
}
