package com.dorratra.introscope.spec.server.beans.metricannotation;

import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

/**
 *	Holds the annotation properties for a metric path.
 */

public class MetricPathAnnotation implements IConstructorExternalizable 
{
	private final MetricPrefix fESEFullPath;
	/**
	 * The map is kept as given, not copied, so later changes by its owner show through here.
	 */
	private final Map fAnnotation;	
	
	/**
	 * Construct a MetricPathAnnotation bean from the info in the stream
	 * 
	 * @param theObjectInput in which the info has been encoded
	 * @throws ClassNotFoundException some temp objects could not be decoded
	 * @throws IOException some info could not bot be read from the stream
	 */
	public MetricPathAnnotation(ObjectInput theObjectInput) throws ClassNotFoundException, IOException
	{
		// Path is read before the map, matching the order in writeExternal.
		this((MetricPrefix) theObjectInput.readObject(), (Map) theObjectInput.readObject());
	}
	
	/**
	 * Contructs a new MetricPathAnnotation bean with the given annotation properties
	 * 
	 * @param theESEFullPath the metric path 
	 * @param theAnnotationProperties the annotation properties name to value map for the specified metric path
	 */
	public MetricPathAnnotation(MetricPrefix theESEFullPath, Map theAnnotationProperties)
	{
		fAnnotation = theAnnotationProperties;
		fESEFullPath = theESEFullPath;
	}
	
	/**
	 * @return the annotation property name to value map
	 */
	public Map getAnnotation()
	{
		return fAnnotation;
	}
	
	/**
	 * @return the metric path
	 */
	public MetricPrefix getESEFullPath()
	{
		return fESEFullPath;
	}
		
	public boolean equals(Object theObject)
   {
      if (theObject instanceof MetricPathAnnotation)
      {
         MetricPathAnnotation tMetricPathAnnotation = (MetricPathAnnotation) theObject;
     
			// Equal size plus containsAll on the entry sets means both maps hold exactly the same
			// key and value pairs.
			if  (tMetricPathAnnotation.fESEFullPath.equals(fESEFullPath) &&
				  fAnnotation.size() == tMetricPathAnnotation.fAnnotation.size() &&
				  fAnnotation.entrySet().containsAll(tMetricPathAnnotation.fAnnotation.entrySet())) 
			{
            return (true);
         }
         else
         {
            return false;
         }            
      }

      // For any other type this is the Object identity check, which is false here.
      return super.equals(theObject);
   }
	
	public int hashCode()
	{
		// Hashes only the path; this agrees with equals, because equal annotations always have
		// equal paths.
		return fESEFullPath.hashCode();
	}	

	public String toString()
	{
		return fESEFullPath.getFullPathURL();
	}	
	
	/**
	 * Encodes the given metric path annotation into the given stream
	 * 
	 * @param theObjectOutput an object output stream inot wich the metric annotation is to be encoded 
	 * @throws IOException some of the metric annotation properties could not be written into the stream
	 */
	public void writeExternal(ObjectOutput theObjectOutput)
			throws IOException
	{
			theObjectOutput.writeObject(fESEFullPath);
			theObjectOutput.writeObject(fAnnotation);
	}
}
